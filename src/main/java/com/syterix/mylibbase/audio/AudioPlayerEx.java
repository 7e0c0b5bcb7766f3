/*
 * Plays one audio source at a time through static methods that share a single AudioPlay held in
 * mAudioPlayer, with every access synchronized on it. audioStart stops whatever is held, builds a
 * new AudioPlay that configures and synchronously prepares a MediaPlayer, and keeps it only if it
 * received a non-negative seq. The other public methods act only when the given seq is -1 or
 * matches the held player's seq, then delegate to it. MediaPlayer events and user stops are posted
 * to the main looper and reach the Callback as a seq plus an event code.
 */
package com.syterix.mylibbase.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syterix.mylibbase.MyObject;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;

/**
 * 功能详述：简单的音频播放接口
 * <p/>
 * 优先级仅有：<b>暂停</b>，<b>继续</b>，两种
 * <p/>
 * <b>加载中</b>可以直接<b>暂停</b>或者<b>继续</b>
 */
public class AudioPlayerEx {

    private static Logger Log = Logger.getLogger(AudioPlayerEx.class);

    private static class AudioPlay implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener {

        /**
         * Next sequence number to hand out, incremented only after a successful prepare; the lock
         * in audioStart keeps concurrent constructions from racing on it. The first success gets 0
         * and the next gets 1.
         */
        private static int quanSeq;

        private enum State {
            NONE,
            READY,// 准备状态
            ALREADY,// 已经准备完成
            PLAYING,// 播放中
            PAUSE,// 暂停状态
            STOP// 停止状态
        }

        /**
         * Stays -1 when setup failed, which audioStart uses to reject the instance.
         */
        int seq;
        State state;
        /**
         * Request recorded while still preparing; onPrepared applies it (pause if true, start if
         * false) and then clears it.
         */
        boolean needPause;

        String url;
        Callback callback;
        boolean loop;
        float volumePercent;
        MediaPlayer mMediaPlayer;

        /**
         * Delivers codes on the main thread; seq is read when the message runs, and a null
         * callback simply drops the event.
         */
        private final Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Log.info("AudioPlay() callbackHandler() %d", msg.what);
                if (null != callback) callback.onCallback(seq, msg.what);
                return false;
            }
        });

        AudioPlay(String url, Callback callback, boolean loop, float volumePercent) {

            seq = -1;
            state = State.NONE;
            needPause = false;

            this.url = url;
            this.callback = callback;
            this.loop = loop;
            this.volumePercent = volumePercent;

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mMediaPlayer.setOnPreparedListener(this);// 准备完成回调
                mMediaPlayer.setOnCompletionListener(this);// 这里是播放完成
                mMediaPlayer.setOnErrorListener(this);
                mMediaPlayer.setDataSource(url);
                mMediaPlayer.setLooping(loop);
                mMediaPlayer.setVolume(volumePercent, volumePercent);
                // Blocking prepare; an IOException here leaves seq at -1 and the player released
                // and nulled, so every later call on this instance returns false or -1.
                mMediaPlayer.prepare();

                needPause = false;
                state = State.READY;
                this.seq = quanSeq++;

                Log.info("AudioPlay()url=%s", url);
            } catch (IOException e) {
                ConfigureLog4J.printStackTrace(e, Log);
                seq = -1;
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        /**
         * 调用暂停
         */
        protected boolean pause() {
            boolean ret;
            if (null != mMediaPlayer) {
                // Before onPrepared has run, the request is only stored and reported as true;
                // onPrepared then pauses instead of starting.
                if (state == State.NONE || state == State.READY || state == State.STOP) {// 准备阶段
                    needPause = true;
                    ret = true;
                } else {// 已经准备完成
                    mMediaPlayer.pause();
                    ret = !mMediaPlayer.isPlaying();
                }
            } else ret = false;

            Log.info("AudioPlay() pause() %b", ret);
            return ret;
        }

        protected boolean audioSetVolume(float volumePercent) {
            boolean ret;
            // Allowed from READY onward, so volume can change before playback starts; fails once
            // the player is released.
            if (null != mMediaPlayer && state != State.NONE && state != State.STOP) {
                mMediaPlayer.setVolume(volumePercent, volumePercent);
                ret = true;
            } else ret = false;

            Log.info("AudioPlay() audioSetVolume() %b", ret);
            return ret;
        }

        /**
         * 调用继续播放
         */
        protected boolean resume() {
            boolean ret;
            if (null != mMediaPlayer) {
                // Clearing the stored pause lets onPrepared start playback; true is returned
                // although nothing is playing yet.
                if (state == State.NONE || state == State.READY || state == State.STOP) {// 准备阶段
                    needPause = false;
                    ret = true;
                } else {// 已经准备完成
                    mMediaPlayer.start();
                    ret = mMediaPlayer.isPlaying();
                }
            } else {
                ret = false;
            }

            Log.info("AudioPlay() resume() %b", ret);
            return ret;
        }

        /**
         * 调用了停止
         */
        protected boolean stop() {
            boolean ret;
            if (null != mMediaPlayer) {
                // The player is released and nulled here, so a second stop returns false and later
                // pause, resume and position calls on this instance fail.
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;

                // USER_STOP is posted only when a live player was stopped, including when
                // audioStart replaces a running sound.
                callbackHandler.sendEmptyMessage(Callback.USER_STOP);

                state = State.STOP;
                ret = true;
            } else {
                ret = false;
            }

            Log.info("AudioPlay() stop() %b", ret);
            return ret;
        }

        /**
         * 这里准备完成的处理，主要就是暂停，和继续
         */
        @Override
        public void onPrepared(MediaPlayer arg) {
            Log.info("AudioPlay() onPrepared()");
            // Ignores events from a player other than the current one, for example after stop has
            // nulled the field.
            if (null != mMediaPlayer && arg == mMediaPlayer) {
                state = State.ALREADY;
                if (needPause) mMediaPlayer.pause();
                else mMediaPlayer.start();

                needPause = false;

                // State ends as PLAYING or PAUSE, after which pause and resume drive the
                // MediaPlayer directly.
                if (mMediaPlayer.isPlaying()) state = State.PLAYING;
                else state = State.PAUSE;
            }
        }

        /**
         * 这里是加载出错，回调表示错误了。
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.info("AudioPlay() onError() what=%d,extra=%d", what, extra);
            callbackHandler.sendEmptyMessage(Callback.ERROR);
            // Returning false makes MediaPlayer also call onCompletion, so ERROR can be followed
            // by COMPLETED for the same seq.
            return false;
        }

        /**
         * 播放完毕的回调
         */
        @Override
        public void onCompletion(MediaPlayer arg) {
            Log.info("AudioPlay() onCompletion()");
            if (null != mMediaPlayer && arg == mMediaPlayer) {
                callbackHandler.sendEmptyMessage(Callback.COMPLETED);
            }
        }

        /**
         * 当前播放的位置
         */
        protected int getCurrentPosition(){
            // Position in milliseconds as MediaPlayer reports it, or -1 once the player has been
            // released.
            int ret = -1;
            if (null != mMediaPlayer){
                ret = mMediaPlayer.getCurrentPosition();
            }
            Log.info("AudioPlay() getCurrentPosition() %d", ret);
            return ret;
        }
    }

    /**
     * Holds the single current player and is also the lock object for every public method.
     */
    private static final MyObject<AudioPlay> mAudioPlayer = new MyObject<>();

    /**
     * 开始一个音频的播放
     *
     * @param url           音频地址，应该是网络地址，特殊情况可以是绝对路径
     * @param callback      回调
     * @param loop          是否循环播放
     * @param volumePercent 音量
     * @return >=0有效序号，否则表示失败
     */
    public static int audioStart(String url, Callback callback, boolean loop, float volumePercent) {
        int ret;
        synchronized (mAudioPlayer) {
            // Stopping the old player first sends its USER_STOP callback with the old seq before
            // the new player is built.
            AudioPlay clear = mAudioPlayer.get();
            if (null != clear) {
                clear.stop();
            }

            AudioPlay data = new AudioPlay(url, callback, loop, volumePercent);
            ret = data.seq;
            // A failed construction clears the slot, so the previous, already stopped player is
            // not kept either.
            if (ret >= 0) mAudioPlayer.set(data);
            else mAudioPlayer.set(null);
        }

        Log.info("audioStart()url=%s,loop=%b,volumePercent=%f,ret=%d", url, loop, volumePercent, ret);
        return ret;
    }

    /**
     * 暂停音频
     *
     * @param seq 一般为接口返回值
     * @return 只做简单验证
     */
    public static boolean audioPause(int seq) {
        boolean ret;
        synchronized (mAudioPlayer) {
            AudioPlay data = mAudioPlayer.get();
            // A seq of -1 targets whatever is held; a stale seq, such as 0 after a second
            // audioStart returned 1, gives false without touching the player.
            ret = null != data && (seq == -1 || seq == data.seq) && data.pause();
        }

        Log.info("audioPause()seq=%d,ret=%b", seq, ret);
        return ret;
    }

    /**
     * 继续播放
     *
     * @param seq 一般为接口返回值
     * @return 只做简单验证
     */
    public static boolean audioResume(int seq) {
        boolean ret;
        synchronized (mAudioPlayer) {
            AudioPlay data = mAudioPlayer.get();
            ret = null != data && (seq == -1 || seq == data.seq) && data.resume();
        }

        Log.info("audioResume()seq=%d,ret=%b", seq, ret);
        return ret;
    }

    /**
     * 设置一个最新音量
     *
     * @param seq           一般为接口返回值
     * @param volumePercent 音量
     * @return 只做简单验证
     */
    public static boolean audioSetVolume(int seq, float volumePercent) {
        boolean ret;
        synchronized (mAudioPlayer) {
            AudioPlay data = mAudioPlayer.get();
            ret = null != data && (seq == -1 || seq == data.seq) && data.audioSetVolume(volumePercent);
        }

        Log.info("audioSetVolume()seq=%d,volumePercent=%f,ret=%b", seq, volumePercent, ret);
        return ret;
    }

    /**
     * 获取当前的进度
     * @param seq 一般为接口返回值
     * @return 当前播放位置，-1表示失败
     */
    public static int getCurrentPosition(int seq){
        int ret = -1;
        synchronized (mAudioPlayer) {
            AudioPlay data = mAudioPlayer.get();
            // Same seq check as the other methods; a mismatch leaves the result at -1.
            if (null != data && (seq == -1 || seq == data.seq)) {
                ret = data.getCurrentPosition();
            }
        }
        Log.info("getCurrentPosition()seq=%d,ret=%d", seq, ret);
        return ret;
    }

    /**
     * 停止音频
     *
     * @param seq 一般为接口返回值
     * @return 只做简单验证
     */
    public static boolean audioStop(int seq) {
        boolean ret;
        synchronized (mAudioPlayer) {
            AudioPlay data = mAudioPlayer.get();
            // Nothing held counts as already stopped, so true is returned.
            if (null == data) ret = true;
            else {
                if (seq == -1 || seq == data.seq) {
                    ret = data.stop();
                    // The slot is cleared after stopping, so later calls with any seq see no
                    // player.
                    mAudioPlayer.set(null);
                } else ret = false;
            }
        }

        Log.info("audioStop()seq=%d,ret=%b", seq, ret);
        return ret;
    }
}
