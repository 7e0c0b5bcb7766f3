/*
 * A video view that wraps the platform MediaPlayer and adds data sources, surface attachment,
 * fitted layout, a buffering overlay and seek-aware play/pause tasks. setDataSource records a raw
 * resource id or URL and sets state to 1. prepareAsync builds a fresh player through
 * createMediaPlayer and moves state to 2. onPrepared moves it to 3 and runs queued tasks, play and
 * pause then move it to 4 or 5. The haveSurface flag is shared between the surface callbacks,
 * createMediaPlayer, stop and a delayed retry, and every change to it is made while holding that
 * object's lock. Seeks answer their queued task later from onSeekComplete.
 */
package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibbase.timer.MyTimer;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The listener callbacks from the MediaPlayer it owns are routed back into the base class through
 * _onInfo, _onError, _onPlayResponse, _onPauseResponse and the _videoCallBackListener.
 */
public final class PureMediaPlayer extends _BaseMediaPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {
    private static Logger Log = Logger.getLogger(PureMediaPlayer.class);

    /**
     * Replaced on every prepare and set to null by stop, so each use first checks it for null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Native video size, set in onPrepared and filled in onVideoSizeChanged only while still zero.
     * It is reset to 0 whenever the player is released.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * True once the current player has a surface or display attached. It is also used as the lock
     * so the delayed retry does not race the surface callbacks.
     */
    private final AtomicBoolean haveSurface = new AtomicBoolean(false);
    /**
     * At most one source is set at a time: release() resets _resid to -1 and _url to null before
     * setDataSource records the new one.
     */
    private int _resid = -1;
    private String _url = null;

    /**
     * Overlay in the bottom-right corner that shows buffering progress. It is only made visible
     * while isShowBufferText is true.
     */
    private TextView bufferTextView;
    private boolean isShowBufferText = false;

    /**
     * Remembered so that createMediaPlayer can reapply mute and looping to each new player.
     */
    private boolean mute = false;
    private boolean looping = false;

    public PureMediaPlayer(Context context) {
        this(context, null);
    }

    public PureMediaPlayer(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Adds the buffering label as a child that stays hidden until a buffering-start event arrives.
     * Its margins and padding are raw pixel values.
     */
    public PureMediaPlayer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        bufferTextView = new TextView(context);
        FrameLayout.LayoutParams bufferTextViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bufferTextViewLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        bufferTextViewLayoutParams.setMargins(0, 0, 50, 50);
        bufferTextView.setPadding(20, 3, 20, 5);
        bufferTextView.setBackgroundColor(0xE0666666);
        bufferTextView.setTextColor(0xFFFFFFFF);
        bufferTextView.setVisibility(GONE);
        addView(bufferTextView, bufferTextViewLayoutParams);
    }

    private final MyTimer timer = new MyTimer("surface");
    // Recreates the surface if none has been attached shortly after the player was created
    private final MyRunLastHandler createSurfaceHandler = new MyRunLastHandler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The check runs under the lock so a surface attached by surfaceCreated or
            // onSurfaceTextureAvailable in the meantime suppresses the retry. The callback returns
            // false, so it does not claim the message as handled.
            synchronized (haveSurface) {
                if (!haveSurface.get()) {
                    if (mediaPlayer != null) {
                        surfaceTypeChanged = true;
                        createSurface();
                    }
                }
            }
            return false;
        }
    });

    /**
     * Fits the video inside a w by h area while keeping its aspect ratio, but only once the player
     * is prepared and scaleType is 0. Otherwise the surface simply fills the parent.
     */
    private void setFixVideoSize(int w, int h, int mWidth, int mHeight) {
        Log.info("setFixVideoSize(w=" + w + ",h=" + h + ",mWidth=" + mWidth + ",mHeight=" + mHeight + ")");
        if (mediaPlayer != null && (state >= 3) && mWidth > 0 && mHeight > 0 && (scaleType == 0)) {
            int newHeight = h;
            int newWidth = w;
            // Width is fitted first, and the fit falls back to height when the result is too tall.
            // For a 1000x1000 view and a 1920x1080 video, 1080*1000/1920 gives 562, so the size is
            // 1000x562. For a 1920x1080 view and a 1080x1920 video, the first height is 3413,
            // which is more than 1080, so the width becomes 1080*1080/1920 = 607 at height 1080.
            newHeight = mHeight * w / mWidth;
            if (newHeight > h) {
                newWidth = mWidth * h / mHeight;
                newHeight = h;
            } else {
                newWidth = w;
                newHeight = mHeight * w / mWidth;
            }
            surfaceViewLayoutParams.width = newWidth;
            surfaceViewLayoutParams.height = newHeight;
            setSurfaceLayoutParams();
            Log.info("setFixVideoSize:newWidth=" + newWidth + ",newHeight=" + newHeight);
        } else {
            // The fallback covers no player, not yet prepared, unknown video size or another
            // scaleType.
            surfaceViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            surfaceViewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            setSurfaceLayoutParams();
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            Log.info("onSizeChanged(w=" + w + ",h=" + h + ",oldw=" + oldw + ",oldh=" + oldh + ")");
            // The resize is posted rather than run inline so the new surface size is applied after
            // the current size change completes. The player is checked again when the Runnable
            // runs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null) {
                        setFixVideoSize(w, h, videoWidth, videoHeight);
                    }
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.info("onLayout changed=" + changed + "; left=" + left + "; top=" + top + "; right=" + right + "; bottom=" + bottom);
        if (changed) {
            float w = right - left;
            // The font size scales linearly with the view width against a 1920-pixel reference. A
            // view 960 wide gets half the size computed for 1920.
            float textSize = w * DisplayUtil.px2sp(getContext(), 1920, 1080, 28.0F) / 1920.0F;
            bufferTextView.setTextSize(textSize);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // This covers the case where the texture becomes ready after the player already exists. If
        // it is ready first, createMediaPlayer attaches it instead.
        if (mediaPlayer != null && this.surface != null) {
            Log.info("onSurfaceTextureAvailable mediaPlayer.setSurface(surface)");
            synchronized (haveSurface) {
                mediaPlayer.setSurface(this.surface);
                haveSurface.set(true);
                Log.info("haveSurface=" + haveSurface.get());
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false keeps the texture alive instead of letting the view release it.
        super.onSurfaceTextureDestroyed(surface);
        return false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // The display holder and the surface are both attached, and haveSurface is set under the
        // lock that the delayed retry checks.
        if (mediaPlayer != null && surfaceHolder != null && surface != null) {
            synchronized (haveSurface) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setSurface(surface);
                haveSurface.set(true);
                Log.info("haveSurface=" + haveSurface.get());
            }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        if (mediaPlayer != null) {
            synchronized (haveSurface) {
                // Detaching before the holder is gone stops the player rendering into a dead
                // surface. Clearing haveSurface lets the delayed retry recreate one.
                mediaPlayer.setDisplay(null);
                mediaPlayer.setSurface(null);
                haveSurface.set(false);
                Log.info("haveSurface=" + haveSurface.get());
            }
        }
    }

    /**
     * Turning the label off hides it at once. Turning it on waits for the next buffering-start
     * event before showing it.
     */
    public void setIsShowBufferText(boolean isShow) {
        isShowBufferText = isShow;
        if (!isShowBufferText) {
            bufferTextView.setVisibility(GONE);
        }
    }

    /**
     * Does nothing until a player exists, so call it after prepareAsync. Errors from adding or
     * selecting the subtitle file are logged and swallowed, and the timed-text listener only logs
     * each cue.
     */
    public void addTimedTextSource(String filePath) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {

                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        if (text != null) {
                            Log.info("onTimedText: " + text.getText());
                        }
                    }
                });
                //给MediaPlayer添加srt字幕文件
                mediaPlayer.addTimedTextSource(
                        filePath,
                        MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                //选择(激活)字幕,如果不选择字幕，或者没有调用addTimedTextSource，将不会显示字幕
                MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
                if (trackInfo != null && trackInfo.length > 0) {
                    // selectTrack is called for every timed-text track found, not just the first
                    // one.
                    for (int i = 0; i < trackInfo.length; i++) {
                        MediaPlayer.TrackInfo track = trackInfo[i];
                        Log.info("TrackInfo: " + track.getTrackType() + " " + track.getLanguage());
                        if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                            mediaPlayer.selectTrack(i);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                ConfigureLog4J.printStackTrace(e, Log);
            } catch (IOException e) {
                ConfigureLog4J.printStackTrace(e, Log);
            } catch (IllegalStateException e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
    }

    /**
     * The flag is kept even with no player, so a later createMediaPlayer applies it. Volume 0,0
     * silences both channels and 1,1 restores full level.
     */
    public void setMute(boolean mute) {
        if (mute) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(0, 0);
            }
            this.mute = true;
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(1, 1);
            }
            this.mute = false;
        }
    }

    public boolean getMute() {
        return mute;
    }

    /**
     * The player is only touched when the value actually changes.
     */
    public void setLooping(boolean loop) {
        if (loop != looping) {
            looping = loop;
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(looping);
            }
        }
    }

    /**
     * The descriptor is opened here only to check that the resource exists, then closed at once.
     * prepareAsync opens it again when it builds the player. Returns false if the resource cannot
     * be opened, or if preparation was requested and did not start.
     */
    public boolean setDataSource(int resid, boolean isInitPrepare) {
        Log.info("setDataSource(resid=" + resid + ",startPrepare=" + isInitPrepare + ")");
        release();
        boolean result = true;
        AssetFileDescriptor fd = getContext().getResources().openRawResourceFd(resid);
        if (fd != null) {
            _resid = resid;
            state = 1;
            // This runs before the descriptor is closed, but prepareAsync opens its own
            // descriptor, so the close that follows does not affect it.
            if (isInitPrepare) result = prepareAsync(-1);
            try {
                fd.close();
            } catch (IOException e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean setDataSource(String url, boolean isInitPrepare) {
        release();
        boolean result = true;
        if (url != null && url.length() > 0) {
            Log.info("setDataSource(url=" + url + ")");
            _url = new String(url);
            state = 1;
            if (isInitPrepare) result = prepareAsync(-1);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Any existing player is released first, and its video size and surface flag are cleared, so
     * listeners and state never carry over between sources.
     */
    private void createMediaPlayer() {
        Log.info("createMediaPlayer()");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            videoWidth = 0;
            videoHeight = 0;
            mediaPlayer = null;
            synchronized (haveSurface) {
                haveSurface.set(false);
            }
        }
        // createSurface is called before the player is built, so a surface that is already
        // available can be attached just below.
        createSurface();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Mute and looping are reapplied from the remembered fields, because a new MediaPlayer
        // starts with its own defaults.
        mediaPlayer.setLooping(looping);
        if (mute) {
            mediaPlayer.setVolume(0, 0);
        } else {
            mediaPlayer.setVolume(1, 1);
        }
        // If no surface exists yet, attaching waits for surfaceCreated or
        // onSurfaceTextureAvailable.
        if (surface != null) {
            Log.info("createMediaPlayer() mediaPlayer.setSurface(surface)");
            synchronized (haveSurface) {
                if (surfaceHolder != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
                mediaPlayer.setSurface(surface);
                haveSurface.set(true);
                Log.info("haveSurface=" + haveSurface.get());
            }
        }
        // After two seconds the retry handler recreates the surface if none has been attached by
        // then. stop cancels it.
        createSurfaceHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public boolean prepareAsync(int msec) {
        boolean result = false;
        if (state == 1) {
            if (isShowLoadingIcon) {
                loadingView.setVisibility(VISIBLE);
            }
            if (_resid >= 0) {
                AssetFileDescriptor fd = getContext().getResources().openRawResourceFd(_resid);
                if (fd != null) {
                    try {
                        createMediaPlayer();
                        // The offset and length are needed because a raw resource is a slice
                        // inside the APK's file, not a whole file.
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                        mediaPlayer.prepareAsync();
                        state = 2;
                        result = true;
                    } catch (IllegalArgumentException e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    } catch (IOException e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    } catch (IllegalStateException e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    }
                    // This close runs whether or not preparation started, so the descriptor opened
                    // above is always closed.
                    try {
                        fd.close();
                    } catch (IOException e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    }
                }
            } else if (_url != null) {
                try {
                    Log.info("prepareAsync(url=" + _url + ")");
                    createMediaPlayer();
                    mediaPlayer.setDataSource(_url);
                    mediaPlayer.prepareAsync();
                    state = 2;
                    result = true;
                } catch (IllegalArgumentException e) {
                    // Unlike the resource path, a failing URL also stops the player and removes
                    // the surface before logging.
                    stop(true);
                    ConfigureLog4J.printStackTrace(e, Log);
                } catch (IOException e) {
                    stop(true);
                    ConfigureLog4J.printStackTrace(e, Log);
                } catch (IllegalStateException e) {
                    stop(true);
                    ConfigureLog4J.printStackTrace(e, Log);
                } catch (SecurityException e) {
                    stop(true);
                    ConfigureLog4J.printStackTrace(e, Log);
                }
            }
        }
        return result;
    }

    @Override
    public boolean restart() {
        Log.info("restart()");
        boolean result = false;
        if (state >= 1) {
            stop(true);
            if (_resid != -1 || _url != null) {
                result = prepareAsync(-1);
            }
        }
        return result;
    }

    @Override
    public Object getCurrentDataSource() {
        // Resource ids are returned as their decimal text. For example, an id of 2131230720 gives
        // "2131230720".
        if (_resid > 0) {
            return new String(_resid + "");
        } else if (!TextUtils.isEmpty(_url)) {
            return new String(_url);
        } else {
            return null;
        }
    }

    @Override
    public int getDuration() {
        int result = 0;
        if (state >= 3 && mediaPlayer != null) {
            result = mediaPlayer.getDuration();
        }
        Log.info("getDuration():" + result);
        return result;
    }

    @Override
    public int getCurrentPosition() {
        int result = 0;
        if (state >= 3 && mediaPlayer != null) {
            result = mediaPlayer.getCurrentPosition();
        }
        return result;
    }

    /**
     * A negative jumpToNPT means start from the current position and answer at once. Otherwise it
     * is a seek, and the answer comes later from onSeekComplete.
     */
    @Override
    protected boolean play(PlayTask playTask) {
        int jumpToNPT = playTask.jumpToNPT;
        int cSeq = playTask.CSeq;
        Log.info("play(scale=" + playTask.scale + ",msec=" + playTask.jumpToNPT + ",CSeq=" + cSeq + ")");

        if (state >= 3 && mediaPlayer != null) {
            // State becomes 4 and scale becomes 1 only if the player confirms it is playing. The
            // response reports the actual isPlaying result.
            if (jumpToNPT < 0) {
                mediaPlayer.start();
                if (mediaPlayer.isPlaying()) {
                    state = 4;
                    scale = 1;
                }
                _onPlayResponse(cSeq, mediaPlayer.isPlaying());
                return true;
            } else {
                // The seek target is clamped to no later than 10 s before the end and no earlier
                // than 3 s. With a 60000 ms duration, 55000 becomes 50000 and 1000 becomes 3000.
                // The lower bound is applied last, so for an 8000 ms clip the target becomes 3000.
                if (jumpToNPT > mediaPlayer.getDuration() - 10000) {
                    jumpToNPT = mediaPlayer.getDuration() - 10000;
                }
                if (jumpToNPT < 3000) {
                    jumpToNPT = 3000;
                }
                // Playback is started before seeking so that onSeekComplete sees the player
                // running.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                // the response is sent from onSeekComplete
                mediaPlayer.seekTo(jumpToNPT);
                // Marks the task as still in progress and returns false. onSeekComplete later
                // reads the queued task's option and CSeq to finish it.
                playTask.processing = true;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Mirrors play: a non-negative jumpToNPT seeks first and defers the answer, and a negative one
     * pauses immediately.
     */
    @Override
    protected boolean pause(PlayTask playTask) {
        int cSeq = playTask.CSeq;
        int jumpToNPT = playTask.jumpToNPT;
        Log.info("pause(" + jumpToNPT + "," + cSeq + ")");
        boolean result = false;
        if (state >= 3 && mediaPlayer != null) {
            if (jumpToNPT >= 0) {
                // The clamp matches play, except that a target of exactly 3000 is also reset to
                // 3000, which changes nothing.
                if (jumpToNPT > mediaPlayer.getDuration() - 10000) {
                    jumpToNPT = mediaPlayer.getDuration() - 10000;
                }
                if (jumpToNPT <= 3000) {
                    jumpToNPT = 3000;
                }
                // the response is sent from onSeekComplete
                mediaPlayer.seekTo(jumpToNPT);
                playTask.processing = true;
            } else {
                // State becomes 5 and scale becomes 0 only if the player has really stopped
                // playing.
                mediaPlayer.pause();
                if (!mediaPlayer.isPlaying()) {
                    state = 5;
                    scale = 0;
                }
                _onPauseResponse(cSeq, !mediaPlayer.isPlaying());
                result = true;
            }
        }
        return result;
    }

    @Override
    public void stop(boolean removeSurface) {
        bufferTextView.setVisibility(GONE);
        if (mediaPlayer != null) {
            // The pending surface retry is cancelled so it cannot recreate a surface for a player
            // that no longer exists.
            createSurfaceHandler.cancel();
            mediaPlayer.stop();
            // Outputs are detached before reset and release so the native player lets go of the
            // surface first.
            mediaPlayer.setSurface(null);
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            videoWidth = 0;
            videoHeight = 0;
        }
        super.stop(removeSurface);
    }

    @Override
    protected void release() {
        super.release();
        _url = null;
        _resid = -1;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.error("onError(what=" + what + ",extra=" + extra + ")");
        boolean result = false;
        // The more specific extra code is checked first. Only if it matches none of the four cases
        // is the general what code used.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                _onError(extra, "MEDIA_ERROR_TIMED_OUT");
                result = true;
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                _onError(extra, "MEDIA_ERROR_IO");
                result = true;
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                _onError(extra, "MEDIA_ERROR_MALFORMED");
                result = true;
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                _onError(extra, "MEDIA_ERROR_UNSUPPORTED");
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    // Codes taken from what are reported negated, so MEDIA_ERROR_SERVER_DIED (100)
                    // reaches _onError as -100.
                    _onError(0 - what, "MEDIA_ERROR_SERVER_DIED");
                    result = true;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    _onError(0 - what, "MEDIA_ERROR_UNKNOWN");
                    result = true;
                    break;
            }
        }
        // Anything unmatched is still reported once, with code -1.
        if (!result) {
            _onError(-1, "MEDIA_ERROR_UNKNOWN");
        }

        stop(true);

        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.info("onSeekComplete()");
        if (state >= 3) {
            synchronized (playTasks) {
                if (playTasks.size() >= 2) {
                    runTask();
                } else if (playTasks.size() == 1) {
                    // Option 1 resumes playback and answers as a play, and option 2 pauses and
                    // answers as a pause. The queue is cleared afterwards so the answered task is
                    // not run again.
                    if (playTasks.get(0).option == 1) {
                        mp.start();
                        if (mp.isPlaying()) {
                            state = 4;
                        }
                        _onPlayResponse(playTasks.get(0).CSeq, mp.isPlaying());
                    } else if (playTasks.get(0).option == 2) {
                        mp.pause();
                        if (!mp.isPlaying()) {
                            state = 5;
                        }
                        _onPauseResponse(playTasks.get(0).CSeq, !mp.isPlaying());
                    }
                    playTasks.clear();
                }
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.info("onVideoSizeChanged:width=" + width + ";height=" + height + ";videoWidth=" + videoWidth + ";videoHeight=" + videoHeight);
        if (videoWidth == 0) videoWidth = width;
        if (videoHeight == 0) videoHeight = height;
        setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
        // The size is also sent out as an info event with code 9000 and the text width*height.
        _onInfo(9000, "VideoSizeChanged:" + videoWidth + "*" + videoHeight);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (state >= 3) {
            Log.info("onCompletion()");
            if (_videoCallBackListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (_videoCallBackListener != null) {
                            _videoCallBackListener.onCompletion(PureMediaPlayer.this);
                        }
                    }
                });
            }
        } else {
            Log.error("onCompletion() error");
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.debug("onInfo(what=" + what + ",extra=" + extra + ")");
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN: {
                _onInfo(what, "MEDIA_INFO_UNKNOWN");
                break;
            }
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                _onInfo(what, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;
            }
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                _onInfo(what, "MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                // The label is reset to zero percent when buffering starts. The progress case
                // below updates the text, but it does not make the label visible by itself.
                if (isShowBufferText) {
                    bufferTextView.setText("缓冲中...0%");
                    bufferTextView.setVisibility(VISIBLE);
                }

                _onInfo(what, "MEDIA_INFO_BUFFERING_START");
                break;
            }
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                // The label is hidden whether or not it was enabled.
                bufferTextView.setVisibility(GONE);
                _onInfo(what, "MEDIA_INFO_BUFFERING_END");
                break;
            }
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                _onInfo(what, "MEDIA_INFO_BAD_INTERLEAVING");
                break;
            }
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                _onInfo(what, "MEDIA_INFO_NOT_SEEKABLE");
                break;
            }
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                _onInfo(what, "MEDIA_INFO_METADATA_UPDATE");
                break;
            }
            case 704: {
                // buffering progress, extra is the percentage
                bufferTextView.setText("缓冲中..." + extra + "%");
                _onInfo(what, "MEDIA_INFO_BUFFERING=" + extra);
                break;

            }
            default:
                _onInfo(what, "MEDIA_INFO_UNKNOWN");
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.info("onPrepared()");
        loadingView.setVisibility(GONE);
        state = 3;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);

        synchronized (playTasks) {
            // While playerIsPause is set, queued tasks are left waiting and the onPrepared
            // callback is not sent. Otherwise any queued task runs before listeners hear about it.
            if (!playerIsPause) {
                if (playTasks.size() > 0) {

                    runTask();
                }
                if (_videoCallBackListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (_videoCallBackListener != null) {
                                _videoCallBackListener.onPrepared(PureMediaPlayer.this);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (_videoCallBackListener != null) {
            _videoCallBackListener.onBufferingUpdate(PureMediaPlayer.this, percent);
        }
    }
}
