/*
 * Runs a full-screen push-to-talk dialog that records a spoken message, confirms it with a spoken
 * prompt, plays the recording back and then closes. show(event, listener) opens it, and startAnim
 * plays a beep, starts a SpeechRecognition recording that reports to startRecordHandler, and
 * animates a row of level dots. Touches pass through delayTouchHandler, so a hold starts the
 * animation and recording again and a release reaches onTouchUp. When the recognizer reports a
 * file path, startAudioPlayer speaks a prompt, then play() starts an AudioTrackRunnable thread
 * that fetches the path over HTTP and streams it as 16 kHz mono 16-bit PCM into an AudioTrack.
 * isStop, audioThread, audioTrack and in are shared by the UI thread and that worker; writeTrack
 * and stop are synchronized on the dialog, and a worker acts only while it is still audioThread.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.databinding.DialogFeedbackBinding;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechRecognition;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * @ClassName: FeedbackDialog
 * @Description: 语音反馈弹窗
 */
public class FeedbackDialog extends FullScreenDialog implements View.OnTouchListener {
    private static Logger Log = Logger.getLogger(FeedbackDialog.class);

    DialogFeedbackBinding binding;

    /**
     * taskId is the id returned by SpeechRecognition.startRecord, or -1 when no recording is
     * active; code is the last code delivered for that task; onTouchUp treats taskId >= 0 with
     * code > 0 as a recording in progress.
     */
    int taskId = -1;
    int code = -1;

    /**
     * msg.what carries the recording's task id, so messages from an older task, or any message
     * after hide() resets taskId to -1, are ignored.
     */
    final Handler startRecordHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("startRecordHandler msg.what=" + msg.what + "; taskId=" + taskId);
            if (taskId == msg.what) {
                Bundle bundle = msg.getData();
                // Any code is kept in the field, not only STOP and RESULT, so a positive progress
                // code is enough for onTouchUp to stop recording instead of closing.
                code = bundle.getInt("code", -1);
                Log.info("startRecordHandler code=" + code);
                switch (code) {
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_STOP_RECORD:
                        Log.info("startRecordHandler STOP");
                        break;
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECORD_RESULT:
                        //录音完毕回调
                        String filePath = bundle.getString("record_file_path", "");
                        Log.info("startRecordHandler RECORD_RESULT");
                        startAudioPlayer(filePath);
                        break;
                }
            }
            return false;
        }
    });

    MediaPlayer player;
    Handler animHandler;
    Runnable animRunnable;
    boolean isAniming;
    String recordFilePath;
    CallbackListener callbackListener;
    Thread audioThread;
    /**
     * Volatile so the audio thread sees stop() setting it on the UI thread without taking the lock
     * on every check.
     */
    volatile boolean isStop = false;

    /**
     * Stream of the current download, opened on the audio thread and closed by stop() or by the
     * worker that still owns it.
     */
    DataInputStream in = null;

    AudioTrack audioTrack;
    /**
     * Minimum buffer for 16 kHz mono 16-bit output; the worker also uses it as the size of each
     * full chunk it writes to the track.
     */
    private static final int bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

    public FeedbackDialog(Context context) {
        super(context);
        binding = DialogFeedbackBinding.inflate(LayoutInflater.from(context));
        ViewUtils.autoFit(binding.getRoot());
        binding.getRoot().setOnTouchListener(this);
        setContentView(binding.getRoot());

        // Both dismiss and cancel route through hide(), so closing the dialog by any means also
        // stops recording, TTS and playback and notifies the listener.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.info("onDismiss");
                hide();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.info("onCancel");
                hide();
            }
        });

        binding.getRoot().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public interface CallbackListener {
        void onOpen();

        void onClose();
    }

    /**
     * When not yet showing, the event is not read and a new session starts; when already showing,
     * only ACTION_UP from the caller's forwarded touch acts, ending the recording via onTouchUp.
     */
    public void show(MotionEvent event, CallbackListener listener) {
        if (!isShowing()) {
            show();

            callbackListener = listener;
            if (callbackListener != null) callbackListener.onOpen();

            binding.fbdUpMicIv.setVisibility(View.VISIBLE);
            binding.fbdUpBoWenIv.setVisibility(View.GONE);
            binding.fbdMicIv.setVisibility(View.VISIBLE);
            binding.fbdDownTipTv.setVisibility(View.VISIBLE);

            // Rebuilds exactly 10 dots, all grey, so each session starts with an empty level
            // meter.
            binding.fbdDotsLl.removeAllViews();
            for (int i = 0; i < 10; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.widthpx2px(32.0F), DisplayUtil.heightpx2px(20.0F)));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(R.drawable.dot_g);
                binding.fbdDotsLl.addView(imageView);
            }

            startAnim();
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.info("show ACTION_UP");
                onTouchUp();
            }
        }
    }

    @Override
    public void hide() {
        // Dismissing fires the dismiss listener, which calls hide() again, so each step below must
        // tolerate repeated runs; onClose can therefore be reached more than once.
        if (isShowing()) dismiss();

        Log.info("hide");
        stopAnim();
        // Resetting taskId makes startRecordHandler drop any late message from the stopped
        // recording.
        taskId = -1;
        code = -1;

        SpeechRecognition.stopRecord();
        // stop() clears audioThread, so a worker still running no longer matches and will neither
        // write audio nor call hide().
        stop();

        if (callbackListener != null) callbackListener.onClose();
    }

    //获取随机数
    private int getRandomNumber() {//1到count之间（含两端）
        // Returns a value from 1 to count inclusive, e.g. count 10 gives nextInt(10) = 0..9, plus
        // 1 = 1..10; the caller only calls it when count > 0.
        int count = binding.fbdDotsLl.getChildCount();
        Random rand = new Random();
        rand.setSeed(System.nanoTime());
        return rand.nextInt(count - 1 + 1) + 1;
    }

    //启动动画
    private void startAnim() {
        Log.info("startAnim");
        // The previous beep player is released before a new one is created, so repeated presses
        // keep only one player.
        if (null != player) player.release();
        player = MediaPlayer.create(getContext(), R.raw.di);
        player.start();

        // Each call starts a new recording and takes a new task id, which startRecordHandler then
        // matches against.
        taskId = SpeechRecognition.startRecord(false, startRecordHandler);

        // isAniming keeps a second animation loop from being posted when startAnim runs again
        // while one is active; the beep and recording still restart.
        if (!isAniming) {
            isAniming = true;
            binding.fbdDotsLl.setVisibility(View.VISIBLE);
            binding.fbdMicIv.setImageResource(R.drawable.icon_mic_red);
            binding.fbdDownTipTv.setText("松开结束语音输入");

            animHandler = new Handler();
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    // Every 200 ms the first number dots turn yellow and the rest grey, e.g.
                    // number 4 lights dots 0 to 3; the loop stops rescheduling if the row has no
                    // children.
                    if (binding.fbdDotsLl.getChildCount() > 0) {
                        int number = getRandomNumber();

                        for (int i = 0; i < binding.fbdDotsLl.getChildCount(); i++) {
                            ImageView imageView = (ImageView) binding.fbdDotsLl.getChildAt(i);
                            if (i < number) {
                                imageView.setImageResource(R.drawable.dot_y);
                            } else {
                                imageView.setImageResource(R.drawable.dot_g);
                            }
                        }

                        animHandler.postDelayed(animRunnable, 200);
                    }
                }
            };

            animHandler.postDelayed(animRunnable, 0);
        }
    }

    //停止动画
    private void stopAnim() {
        Log.info("stopAnim");

        // Releases the beep player, restores the idle mic image and hint, and removes the pending
        // animation step; clearing isAniming lets the next startAnim post a fresh loop.
        if (null != player) player.release();
        player = null;

        binding.fbdMicIv.setImageResource(R.drawable.icon_mic);
        binding.fbdDownTipTv.setText("按住开始语音输入");

        binding.fbdDotsLl.setVisibility(View.INVISIBLE);

        if (animHandler != null && animRunnable != null)
            animHandler.removeCallbacks(animRunnable);
        animHandler = null;
        animRunnable = null;
        isAniming = false;
    }

    //播报提示后播放录音结果
    private void startAudioPlayer(String filePath) {
        Log.info("startAudioPlayer filePath=" + filePath);

        // A non-empty path switches to the waveform view; making fbdMicIv invisible also makes
        // onTouch ignore presses during the prompt and playback, since it only acts while the mic
        // is visible.
        if (!TextUtils.isEmpty(filePath)) {
            recordFilePath = filePath;

            binding.fbdUpBoWenIv.setVisibility(View.VISIBLE);
            binding.fbdUpMicIv.setVisibility(View.GONE);
            binding.fbdMicIv.setVisibility(View.INVISIBLE);
            binding.fbdDownTipTv.setVisibility(View.INVISIBLE);

            SpeechTts.spoken("您的意见与反馈已收到，您说的是：", new SpeechTts.Callback() {
                @Override
                public void onSpoken(int seq, String text, String detail) {
                }

                @Override
                public void onCallback(int seq, int code) {
                    Log.info("SpeechTts.spoken onCallback seq=" + seq + "; code=" + code);
                    // Playback starts on either completion or error, so a failed prompt still
                    // plays the recording.
                    if (code == SpeechTts.Callback.COMPLETED || SpeechTts.Callback.ERROR == code) {
                        SpeechTts.stop(seq);
                        play();
                    }
                }
            });
        } else {
            // With no path, only the retry prompt is spoken and the mic stays visible, so the user
            // can press again.
            SpeechTts.spoken("请重新输入您的意见与反馈", null);
        }
    }

    /**
     * Body of audioThread: fetches recordFilePath, streams its bytes into audioTrack, then posts
     * hide() to the main thread if still current.
     */
    private class AudioTrackRunnable extends MyRunnable {
        @Override
        public void run() {
            // self is compared with audioThread later; stop() nulls that field and play() replaces
            // it, so a mismatch means this worker was superseded.
            final Thread self = Thread.currentThread();
            if (!TextUtils.isEmpty(recordFilePath)) {
                // Closes a stream left by an earlier session before opening a new connection.
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    }
                }

                BufferedReader reader = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(recordFilePath);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(3 * 1000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.connect();

                    // Checked again after connecting because stop() may have run while the
                    // connection was being made.
                    if (!isStop) {
                        Log.info("获取结果");
                        int responseCode = conn.getResponseCode();
                        Log.info("AudioTrackRunnable responseCode:" + responseCode);

                        // getErrorStream is non-null only when the server answered with an error
                        // and a body; that body is logged and nothing is played.
                        if (null != conn.getErrorStream()) {
                            String err = "";
                            reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                            while (true) {
                                String temp = reader.readLine();
                                if (null != temp) err += "\n" + temp;
                                else break;
                            }
                            Log.info("AudioTrackRunnable err:" + err);

                        } else {
                            if (!isStop) {//判断在突然按下语音输入或其他操作的处理
                                // Reuses an existing track by stopping it, otherwise creates a
                                // streaming track whose rate, channel and encoding match the
                                // recorded audio.
                                if (null != audioTrack) {
                                    audioTrack.stop();
                                } else {
                                    audioTrack = new AudioTrack(
                                            AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,//使用单声道模式
                                            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);//这里采样率和生成的音频采样率一致

                                }

                                in = new DataInputStream(conn.getInputStream());
                                if (!isStop) {
                                    audioTrack.play();
                                    // Bytes are gathered in tmp and written only in full
                                    // bufferSize chunks, e.g. with a 1000-byte buffer, reads of
                                    // 600 and 700 bytes give one 1000-byte write and leave 300
                                    // bytes pending.
                                    byte[] bytes = new byte[bufferSize];
                                    byte[] tmp = new byte[bufferSize];
                                    int len = 0;
                                    int tmpLen = 0;
                                    while ((len = in.read(bytes)) != -1) {
                                        if (isStop) break;

                                        Log.info("AudioTrackRunnable bytes.length=" + bytes.length + ";len=" + len);

                                        for (int i = 0; i < len; i++) {
                                            tmp[tmpLen] = bytes[i];
                                            ++tmpLen;

                                            if (tmpLen == bufferSize) {
                                                // A false return means this worker was stopped or
                                                // superseded; the break leaves only the for loop,
                                                // and the next read's isStop check ends the while
                                                // loop.
                                                if (!writeTrack(tmp, bufferSize)) break;
                                                tmpLen = 0;
                                            }
                                        }

                                        Log.info("AudioTrackRunnable tmpLen=" + tmpLen);
                                    }

                                    // Writes the leftover partial chunk after the stream ends.
                                    if (tmpLen < bufferSize && tmpLen > 0) writeTrack(tmp, tmpLen);
                                    // Uses the same lock as stop() so the track is stopped only if
                                    // stop() has not already released it and this worker is still
                                    // current.
                                    synchronized (FeedbackDialog.this) {
                                        if (!isStop && audioThread == Thread.currentThread()) audioTrack.stop();
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    ConfigureLog4J.printStackTrace(e, Log);
                } finally {
                    if (null != conn) conn.disconnect();

                    if (null != reader) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            ConfigureLog4J.printStackTrace(e, Log);
                        }
                    }
                    // The stream is closed only by the current worker, since a newer session may
                    // already own the field.
                    if (null != in && self == audioThread) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            ConfigureLog4J.printStackTrace(e, Log);
                        }
                    }
                }
            }

            // Runs on every path, including failures, so the dialog never stays open after the
            // current session's thread ends.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //播放结束，关闭弹窗
                    if (self == audioThread) hide();
                }
            });
        }
    }

    /**
     * stop() ends TTS, the old worker and the old track first and nulls audioThread, so a new
     * Thread is created here each time, as a Thread can be started only once.
     */
    private void play() {
        Log.info("play");
        stop();

        if (!TextUtils.isEmpty(recordFilePath)) {
            isStop = false;
            if (audioThread == null) audioThread = new Thread(new AudioTrackRunnable());
            audioThread.start();
        }
    }

    /**
     * Synchronized with stop(), so a write never reaches a track that stop() has released; returns
     * false once stopped or superseded.
     */
    private synchronized boolean writeTrack(byte[] data, int size) {
        if (isStop || audioThread != Thread.currentThread()) return false;
        audioTrack.write(data, 0, size);
        return true;
    }

    /**
     * isStop is set first so the worker's loops exit; the finally block nulls audioThread and
     * audioTrack even if releasing fails, which makes any running worker non-current.
     */
    private synchronized void stop() {
        Log.info("stop");
        try {
            isStop = true;
            SpeechTts.stop(-1);

            if (null != audioThread) {
                Log.info("audioThread.getState=" + audioThread.getState());
            }
            if (null != audioTrack) {
                Log.info("audioTrack.getState=" + audioTrack.getState());

                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.stop();
                }
                if (null != audioTrack) audioTrack.release();
            }

            if (null != in) in.close();
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
        } finally {
            audioThread = null;
            audioTrack = null;
        }
    }

    /**
     * With a task id and a positive code, the recording is stopped and code reset so a second
     * release closes the dialog; otherwise, e.g. releasing before any code arrived, the dialog
     * closes.
     */
    public void onTouchUp() {
        Log.info("onTouchUp taskId=" + taskId + "; code=" + code);
        if (taskId >= 0 && code > 0) {
            code = -1;
            SpeechRecognition.stopRecord();
        } else {
            hide();
        }
    }

    /**
     * what 0 starts recording after the hold delay; what 1 handles the release.
     */
    Handler delayTouchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("delayTouchHandler msg.what=" + msg.what);
            if (msg.what == 0) startAnim();
            else if (msg.what == 1) onTouchUp();
            return false;
        }
    });

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.info("onTouch event.getAction()=" + event.getAction());
        if (binding.fbdMicIv.getVisibility() == View.VISIBLE) {
            Message msg = new Message();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    msg.what = 0;
                    // A tap shorter than 250 ms is cancelled by removeMessages(0) on ACTION_UP, so
                    // it never restarts recording.
                    delayTouchHandler.sendMessageDelayed(msg, 250);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.info("onTouch ACTION_UP");
                    delayTouchHandler.removeMessages(0);
                    msg.what = 1;
                    delayTouchHandler.sendMessage(msg);
                    break;
            }
        }
        // Consumes every touch on the root so none pass to views behind the dialog.
        return true;
    }
}
