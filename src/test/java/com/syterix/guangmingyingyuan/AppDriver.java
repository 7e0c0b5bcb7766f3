package com.syterix.guangmingyingyuan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;
import standin.TtsStandIn;
import standin.UpdateStandIn;

/**
 * Drives the app as a user would under Robolectric: starts the stand-ins and MainActivity, lets the
 * start video end, and then taps, holds while speaking, types, swipes and goes back; perceive() tells
 * what the user sees and hears. Used by the start command (StartHost) and by the app's tests.
 */
public class AppDriver {
    /** Media lengths the host's MediaPlayer reports: the start video, and any other media. */
    public static int startVideoMs = 1000, mediaMs = 600_000;
    public final StandIns standIns;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private byte[] micWords = new byte[0];
    private int micRead;
    private int toastsSeen, announcementsSeen, spokenSeen;

    public AppDriver(boolean accessibility) {
        standIns = StandIns.start();
        spokenSeen = TtsStandIn.spoken().size();
        // No newer version is offered unless a caller asks for one (UpdateStandIn.offer).
        UpdateStandIn.offer(1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device: shared storage is mounted, the installed app carries the build's signature,
        // and there is a microphone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(UpdateStandIn.signingCertificate())};
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(AccessibilityManager.class);
        shadowOf(am).setEnabled(accessibility);
        shadowOf(am).setTouchExplorationEnabled(accessibility);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(isStartVideo(ds) ? startVideoMs : mediaMs, 0));
        // The microphone gives the words a user says as UTF-8 bytes, then silence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (AppDriver.this) {
                    int n = Math.min(size, micWords.length - micRead);
                    if (n > 0) {
                        System.arraycopy(micWords, micRead, data, offset, n);
                        micRead += n;
                    }
                    for (int i = Math.max(n, 0); i < size; i++) data[offset + i] = 0;
                }
                // A microphone gives its bytes in real time (SystemClock.sleep only moves the
                // host's clock on, so the recorder would spin and fill memory).
                inRealTime(size, record.getSampleRate(), record.getChannelCount());
                return size;
            }
        });
        // A speaker plays what is written to it in real time: write returns once its bytes have been
        // heard, as a device's blocking write does, so a spoken text ends when it has been said.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                inRealTime(data.length, format.getSampleRate(), format.getChannelCount()));
    }

    /** Waits as long as that many bytes of 16-bit PCM take to record or play. */
    private static void inRealTime(int bytes, int sampleRate, int channels) {
        try {
            Thread.sleep(bytes * 1000L / (2L * sampleRate * channels));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The start video is the one medium opened from a file descriptor (a raw resource), not a URL. */
    private static boolean isStartVideo(DataSource ds) {
        return !ReflectionHelpers.<String>getField(ds, "dataSource").contains("://");
    }

    /** Starts MainActivity and lets the start video end. */
    public AppDriver start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // As on a device, music plays at a volume the user hears: the middle of its range.
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        for (int i = 0; i < 200 && !activity.root.mainView.isShown(); i++) idle(50);
        idle(500);
        return this;
    }

    /** Lets time pass for the app's main thread and for its background work. */
    public void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            deliverIntents();
            frame();
            SystemClock.sleep(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity is singleTask: an intent the app starts it with reaches the running one as onNewIntent. */
    private void deliverIntents() {
        if (activity == null) return;
        for (Intent i; (i = shadowOf(activity).peekNextStartedActivity()) != null && i.getComponent() != null
                && i.getComponent().getClassName().equals(MainActivity.class.getName()); ) {
            shadowOf(activity).getNextStartedActivity();
            if (!activity.isFinishing()) controller.newIntent(i);
        }
    }

    private Bitmap frame;

    /** Draws a frame of the screen as a device would, so scrolls and animations move on. */
    private void frame() {
        if (activity == null) return;
        View base = activity.getWindow().getDecorView();
        if (base.getWidth() == 0) return;
        if (frame == null || frame.getWidth() != base.getWidth() || frame.getHeight() != base.getHeight()) {
            frame = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(frame);
        for (View w : windows()) w.draw(canvas);
    }

    /** The windows on screen, bottom first: the activity, then each showing dialog. */
    public List<View> windows() {
        List<View> w = new ArrayList<>();
        w.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog shown again is listed again: it is one window.
            if (d.isShowing() && !w.contains(d.getWindow().getDecorView())) w.add(d.getWindow().getDecorView());
        }
        return w;
    }

    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    public View find(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            View v = onScreen(w.get(i), id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view on screen with id " + idName);
    }

    /** The first view with that id the user can see (not one on a pager's page beside the screen). */
    private static View onScreen(View v, int id) {
        if (!v.isShown() || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = onScreen(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog a finger went down on (null: the activity); the rest of that gesture goes there too. */
    private Dialog gestureDialog;

    private void touch(int action, float x, float y, long downTime) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        if (action == MotionEvent.ACTION_DOWN) gestureDialog = topDialog();
        Dialog d = gestureDialog;
        if (d != null) d.dispatchTouchEvent(ev);
        else activity.dispatchTouchEvent(ev);
        ev.recycle();
    }

    public void tap(String idName) {
        View v = find(idName);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (v.getWidth() == 0) {
            v.performClick();
        } else {
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, x, y, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            touch(MotionEvent.ACTION_UP, x, y, down);
        }
        idle(300);
    }

    /** Holds a finger on the screen for ms while saying words into the microphone. */
    public void hold(long ms, String words) {
        synchronized (this) {
            micWords = words.getBytes(StandardCharsets.UTF_8);
            micRead = 0;
        }
        View root = windows().get(windows().size() - 1);
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        idle(ms);
        touch(MotionEvent.ACTION_UP, x, y, down);
        idle(500);
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        idle(100);
    }

    /** Swipes a finger across the screen towards dir: left, right, up or down. */
    public void swipe(String dir) {
        View root = windows().get(windows().size() - 1);
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        float dx = dir.equals("left") ? -1 : dir.equals("right") ? 1 : 0, dy = dir.equals("up") ? -1 : dir.equals("down") ? 1 : 0;
        float len = Math.min(root.getWidth(), root.getHeight()) * 0.4f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(MotionEvent.ACTION_MOVE, x + dx * len * i / 5, y + dy * len * i / 5, down);
        }
        touch(MotionEvent.ACTION_UP, x + dx * len, y + dy * len, down);
        idle(500);
    }

    public void back() {
        Dialog d = topDialog();
        KeyEvent downEv = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent upEv = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (d != null) {
            d.dispatchKeyEvent(downEv);
            d.dispatchKeyEvent(upEv);
        } else {
            activity.dispatchKeyEvent(downEv);
            activity.dispatchKeyEvent(upEv);
        }
        idle(500);
    }

    /** Writes a PNG of the screen, the dialogs drawn over the activity. */
    public void shot(String file) throws IOException {
        frame();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Texts and content descriptions on screen, top window last. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View w : windows()) collect(w, texts);
        return texts;
    }

    /** Views the user can see: shown, and at least partly inside the screen (not a pager's other pages). */
    private static void collect(View v, List<String> texts) {
        if (!v.isShown() || v.getWidth() > 0 && !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) texts.add("[" + v.getContentDescription() + "]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Accessibility announcements since the last call. */
    public List<String> newAnnouncements() {
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(AccessibilityManager.class);
        List<AccessibilityEvent> events = shadowOf(am).getSentAccessibilityEvents();
        List<String> said = new ArrayList<>();
        for (int i = announcementsSeen; i < events.size(); i++) {
            if (events.get(i).getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) said.add(String.valueOf(events.get(i).getText()));
        }
        announcementsSeen = events.size();
        return said;
    }

    /** The latest toast, if one was shown since the last call. */
    public String newToast() {
        int n = ShadowToast.shownToastCount();
        String text = n > toastsSeen ? ShadowToast.getTextOfLatestToast() : null;
        toastsSeen = n;
        return text;
    }

    /** Texts the app had spoken through the TTS stand-in since the last call. */
    public List<String> newSpoken() {
        List<String> all = TtsStandIn.spoken();
        List<String> said = new ArrayList<>(all.subList(Math.min(spokenSeen, all.size()), all.size()));
        spokenSeen = all.size();
        return said;
    }

    /** What a user perceives now, as lines of text. */
    public String perceive() {
        StringBuilder sb = new StringBuilder();
        if (activity.isFinishing()) sb.append("app: closed\n");
        else sb.append("screen: ").append(String.join(" | ", screenTexts())).append('\n');
        for (String a : newAnnouncements()) sb.append("announced: ").append(a).append('\n');
        String toast = newToast();
        if (toast != null) sb.append("toast: ").append(toast).append('\n');
        for (String s : newSpoken()) sb.append("spoken: ").append(s).append('\n');
        // What the system's volume panel shows when the app sets the volume.
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volumeSeen >= 0 && volume != volumeSeen) {
            sb.append("volume: ").append(volume).append('/').append(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append('\n');
        }
        volumeSeen = volume;
        boolean muted = audio.isStreamMute(AudioManager.STREAM_MUSIC);
        if (muted != mutedSeen) sb.append("volume: ").append(muted ? "muted" : "unmuted").append('\n');
        mutedSeen = muted;
        return sb.toString();
    }

    private int volumeSeen = -1;
    private boolean mutedSeen;
}
