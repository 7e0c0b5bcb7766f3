/*
 * Drives the app, started with AppDriver(true), by holding the screen with words as if spoken. It
 * then checks what the app announces, shows and plays, and what it does to the music stream's
 * volume. waitFor polls a condition, idling the app between checks, and announcedUntil uses it to
 * gather announcements until an awaited one appears. logIn writes a user into the "user_data"
 * store and reruns UnionData.init. It is called before the driver starts, so the activity begins
 * with that user already current.
 */
package com.syterix.guangmingyingyuan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.mylibbase.MySysData;
import com.syterix.mymediaplayer.MyMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Voice jobs from the app's start: hold the screen, speak, and the app acts on the words. */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobsTest {
    /** Stores the catalogue user as a login does, and lets the app read it as it does at its start. */
    private static void logIn() {
        Application app = RuntimeEnvironment.getApplication();
        MySysData userData = new MySysData(app, "user_data");
        userData.putString(UnionData.KEY_USER_NAME, "11010119800101001211");
        userData.putString(UnionData.KEY_PASSWORD, "Gm001211");
        UnionData.init(app);
    }

    /**
     * Idles the app 250 ms after each failed check; the assertion fails the test on the 41st
     * check, so a wait lasts at most 40 idles, about 10 seconds.
     */
    private static void waitFor(AppDriver app, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 40);
            app.idle(250);
        }
    }

    /** The announcements made until the one awaited, that one included. */
    private static List<String> announcedUntil(AppDriver app, String last) {
        List<String> heard = new ArrayList<>();
        // newAnnouncements yields only those made since its previous call, so each check appends
        // fresh ones. Everything heard before the awaited entry is kept too, which lets callers
        // assert the whole sequence; entries are compared in their bracketed form.
        waitFor(app, () -> {
            heard.addAll(app.newAnnouncements());
            return heard.contains("[" + last + "]");
        });
        return heard;
    }

    @Test
    public void searchBySpeakingFindsAFilmAndSaysWhenNothingMatches() {
        AppDriver app = new AppDriver(true).start();
        // Drains the announcements made during start-up, so the sequence checked below holds only
        // those the spoken search causes.
        app.newAnnouncements();
        app.hold(2000, "山谷里的灯");
        assertTrue(app.screenTexts().contains("正在识别语音指令"));
        // Exactly two announcements, in this order: the search has started, then the film was
        // found.
        assertEquals(Arrays.asList("[正在为您搜索山谷里的灯]", "[为您搜索到山谷里的灯]"), announcedUntil(app, "为您搜索到山谷里的灯"));
        assertTrue(app.screenTexts().contains("一盏灯照亮山村的夜"));
        app.idle(2000);

        // A title with no match gives the searching announcement followed by the not-found one,
        // instead of a found announcement.
        app.hold(2000, "霸王别姬");
        assertEquals(Arrays.asList("[正在为您搜索霸王别姬]", "[未搜索到影片，您可以更换其他搜索词]"),
                announcedUntil(app, "未搜索到影片，您可以更换其他搜索词"));
    }

    @Test
    public void spokenSeekMovesThePlayerAndATimeOutOfRangeIsRefused() {
        logIn();
        AppDriver app = new AppDriver(true).start();
        app.tap("immta_asset_ll1");
        MyMediaPlayer player = (MyMediaPlayer) app.find("mdf_player_mmp");
        // Waits for the player to reach state 4, the state the seek check below requires, before
        // any command is spoken.
        waitFor(app, () -> player.getState() == 4);
        app.newAnnouncements();

        app.hold(2000, "跳到三十秒");
        assertEquals(Arrays.asList("[正在为您执行跳点]"), announcedUntil(app, "正在为您执行跳点"));
        app.idle(2000);
        // The window of 30 s up to under 40 s leaves room for playback running on after the seek,
        // during the announcement wait and the 2 s idle.
        assertTrue(player.getState() == 4 && player.getCurrentPosition() >= 30_000 && player.getCurrentPosition() < 40_000);

        app.hold(2000, "跳到三小时");
        assertEquals(Arrays.asList("[您指定的时间超出节目范围了]"), announcedUntil(app, "您指定的时间超出节目范围了"));
        // The position is still under one minute, so the refused three-hour target moved nothing;
        // before it the position was between 30 and 40 s.
        assertTrue(player.getCurrentPosition() < 60_000);
    }

    @Test
    public void aCommandSpokenRightAfterAnotherIsHeardToo() {
        AppDriver app = new AppDriver(true).start();
        app.hold(2000, "打开志愿者");
        announcedUntil(app, "进入志愿者");
        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        // The hold comes right after the navigation announcement, with no idle in between, and the
        // stream must still end up muted.
        app.hold(2000, "静音");
        waitFor(app, () -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void spokenNavigationVolumeAndExitWorkFromAnyScreen() {
        AppDriver app = new AppDriver(true).start();
        app.hold(2000, "打开志愿者");
        announcedUntil(app, "进入志愿者");
        // The navigation command leaves the root ViewPager on page index 1.
        assertEquals(1, app.activity.root.viewpager.getCurrentItem());
        app.idle(2000);

        AudioManager audio = app.activity.getSystemService(AudioManager.class);
        app.hold(2000, "把音量调到百分之五十");
        // Integer half of the stream's maximum; for example, a maximum of 15 gives a target of 7.
        waitFor(app, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
        app.idle(2000);
        // With no amount, louder is one step of the system's.
        app.hold(2000, "大声一点");
        // Exactly one above the half set before, for example 7 going to 8 with a maximum of 15.
        waitFor(app, () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 + 1);
        app.idle(2000);
        app.hold(2000, "静音");
        waitFor(app, () -> audio.isStreamMute(AudioManager.STREAM_MUSIC));
        app.idle(2000);

        app.hold(2000, "退出");
        // Exit shows as the activity entering the finishing state, polled like the other effects.
        waitFor(app, app.activity::isFinishing);
    }

    @Test
    public void spokenFeedbackIsStoredAndPlayedBack() {
        logIn();
        AppDriver app = new AppDriver(true).start();
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener recording = (track, data, format) -> {
            // Keeps only PCM written at 16 kHz with 16-bit samples; audio written in any other
            // format is not collected.
            if (format.getSampleRate() == 16000 && format.getEncoding() == AudioFormat.ENCODING_PCM_16BIT) {
                // The list is locked here and also where it is read below, so the callback's adds
                // and the test's read never overlap.
                synchronized (played) {
                    played.add(data);
                }
            }
        };
        // Registered before any tap so that no playback is missed. The finally block removes it
        // because the listener is registered through a static method and would otherwise outlive
        // this test.
        ShadowAudioTrack.addAudioDataListener(recording);
        try {
            app.tap("btn_mine");
            app.tap("jump_agreement_rl");
            waitFor(app, () -> app.newSpoken().contains("请长按, 在滴声后报出您的意见与反馈"));

            String words = "希望多上一些老电影";
            app.hold(3000, words);
            waitFor(app, () -> app.newSpoken().contains("您的意见与反馈已收到，您说的是："));
            // Waits for the confirmation and then for the voice-input dialog to close before the
            // played bytes are read.
            waitFor(app, () -> !app.screenTexts().contains("长按语音输入意见与反馈"));
            ByteArrayOutputStream heard = new ByteArrayOutputStream();
            synchronized (played) {
                for (byte[] b : played) heard.write(b, 0, b.length);
            }
            byte[] said = words.getBytes(StandardCharsets.UTF_8);
            // Only the first said.length bytes are compared, so anything played after the words is
            // ignored; playback must begin with exactly the UTF-8 bytes of the words held in.
            assertArrayEquals(said, Arrays.copyOf(heard.toByteArray(), said.length));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(recording);
        }
    }
}
