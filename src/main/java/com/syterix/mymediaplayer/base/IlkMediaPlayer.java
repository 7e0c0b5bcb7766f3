/*
 * Wraps an ijkplayer instance as a view-based video player and tracks its progress in a numeric
 * state shared with the base class: 1 once a source is set, 2 while preparing, 3 once prepared, 4
 * while playing and 5 while paused. setDataSource stores the URL, and prepareAsync builds a fresh
 * native player, attaches whatever surface the view holds and starts asynchronous preparation.
 * onPrepared then sizes the video and runs any queued play tasks. Play and pause either act at
 * once or seek first, and in the seek case onSeekComplete finishes the queued task and sends the
 * response. Surface callbacks and a delayed retry handler coordinate through the haveSurface flag,
 * and every change to that flag is made under its own lock.
 */
package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibbase.timer.MyTimer;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Registers itself as every ijkplayer listener in createMediaPlayer, so all player events arrive
 * in the callback methods below.
 */
public class IlkMediaPlayer extends _BaseMediaPlayer implements IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnSeekCompleteListener {
    private static Logger Log = Logger.getLogger(IlkMediaPlayer.class);

    /**
     * Non-null only between createMediaPlayer and stop, so every use checks for null; public calls
     * can come before a source is prepared or after stop.
     */
    private IMediaPlayer mediaPlayer;
    /**
     * Native video size, taken from onPrepared or the first onVideoSizeChanged and reset to 0 when
     * the player is released; a zero size makes setFixVideoSize fall back to MATCH_PARENT.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * True once the current player has a surface attached. It is also the monitor for every attach
     * and detach step, so the handler's check-then-create cannot interleave with a surface
     * callback.
     */
    private final AtomicBoolean haveSurface = new AtomicBoolean(false);

    /**
     * Resource id that getCurrentDataSource reports when it is positive; -1 means none, and
     * release restores it.
     */
    private int _resid = -1;
    private String _url = null;

    /**
     * 缓冲的时候，显示的百分比
     */
    private TextView bufferTextView;
    /**
     * 是否显示百分比
     */
    private boolean isShowBufferText = false;

    /**
     * Remembered so that each player built by createMediaPlayer starts with the same volume.
     */
    private boolean mute = false;

    /**
     * Remembered so that each new player gets the same looping setting.
     */
    private boolean looping = false;

    private MyTimer timer = new MyTimer("surface");
    // 2 秒后若仍未拿到 surface，重新创建
    private MyRunLastHandler createSurfaceHandler = new MyRunLastHandler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The check runs under the haveSurface lock, so a surface that arrives just before the
            // timeout is seen and no second surface is requested.
            synchronized (haveSurface) {
                // Does nothing if the player was stopped in the meantime.
                if (!haveSurface.get() && mediaPlayer != null) {
                    surfaceTypeChanged = true;
                    createSurface();
                }
            }
            return false;
        }
    });

    public IlkMediaPlayer(Context context) {
        this(context, null);
    }

    public IlkMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IlkMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The buffer percentage label sits in the bottom-right corner, 50 px in from both edges.
        // It stays hidden until onInfo reports buffering while isShowBufferText is on.
        bufferTextView = new TextView(context);
        FrameLayout.LayoutParams textFL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textFL.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        textFL.setMargins(0, 0, 50, 50);
        bufferTextView.setPadding(20, 3, 20, 5);
        bufferTextView.setBackgroundColor(0xe0666666);
        bufferTextView.setTextColor(Color.WHITE);
        bufferTextView.setVisibility(View.GONE);
        addView(bufferTextView, textFL);
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio. This happens only once
     * prepared (state 3 or more), with a known video size and scaleType 0; otherwise the surface
     * fills the view.
     */
    private void setFixVideoSize(int width, int height, int mWidth, int mHeight) {
        Log.info("setFixVideoSize(" +
                "w=" + width + "," +
                "h=" + height + "," +
                "mWidth=" + mWidth + "," +
                "mHeight=" + mHeight +
                ")");
        if (mediaPlayer != null && state >= 3
                && mWidth > 0 && mHeight > 0 && scaleType == 0) {
            // First tries the full width. For a 1920x1080 view and a 640x480 video, newHeight =
            // 480*1920/640 = 1440, which exceeds 1080.
            int newHeight = mHeight * width / mWidth;
            int newWidth = width;
            // Too tall, so it fits the height instead: newWidth = 640*1080/480 = 1440, giving
            // 1440x1080 with bars left and right. Integer division rounds down.
            if (newHeight > height) {
                newWidth = mWidth * height / mHeight;
                newHeight = height;
            }
            surfaceViewLayoutParams.width = newWidth;
            surfaceViewLayoutParams.height = newHeight;
            setSurfaceLayoutParams();
            Log.info("setFixVideoSize:newWidth=" + newWidth + ",newHeight=" + newHeight);
        } else {
            surfaceViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setSurfaceLayoutParams();
        }
    }

    @Override
    protected final void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real size change triggers a refit. The refit is posted so it runs after this
        // callback and uses the video size current at that time.
        if (w != oldw || h != oldh) {
            Log.info("onSizeChanged(" +
                    "w=" + w + "," +
                    "h=" + h + "," +
                    "oldw=" + oldw + "," +
                    "oldh=" + oldh +
                    ")");
            (new Handler()).post(new Runnable() {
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
        // The text size is recomputed only when the bounds changed.
        if (changed) {
            // Scales the label text with the view width. The value px2sp gives for 28 at 1920x1080
            // applies at 1920 px wide, so a 960 px wide view gets half of it.
            float textSize = (right - left) * DisplayUtil.px2sp(getContext(), 1920, 1080, 28.0F) / 1920.0F;
            bufferTextView.setTextSize(textSize);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // A player created before the texture was ready gets its surface here; with no player yet,
        // createMediaPlayer picks the surface up later.
        if (mediaPlayer != null && this.surface != null) {
            Log.info("onSurfaceTextureAvailable mediaPlayer.setSurface(surface)");
            synchronized (haveSurface) {
                mediaPlayer.setSurface(this.surface);
                haveSurface.set(true);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        super.onSurfaceTextureDestroyed(surface);
        // Returning false means, under TextureView's contract, that the view does not release the
        // SurfaceTexture itself.
        return false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // Needs both the holder and the surface from the base class; both are set on the player
        // before the flag is marked.
        if (mediaPlayer != null && this.surfaceHolder != null && this.surface != null) {
            synchronized (haveSurface) {
                mediaPlayer.setDisplay(this.surfaceHolder);
                mediaPlayer.setSurface(this.surface);
                haveSurface.set(true);
            }
        }
    }

    @Override
    public final void surfaceDestroyed(android.view.SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        // Detaches the destroyed surface and clears the flag, so the retry handler may request a
        // new surface if it fires.
        if (mediaPlayer != null) {
            synchronized (haveSurface) {
                mediaPlayer.setDisplay(null);
                mediaPlayer.setSurface(null);
                haveSurface.set(false);
            }
        }
    }

    /**
     * Turning the label off hides it at once; turning it on shows nothing until the next
     * buffering-start event.
     */
    public void setIsShowBufferText(boolean isShowBufferText) {
        this.isShowBufferText = isShowBufferText;
        if (!isShowBufferText) {
            bufferTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets volume 0 or 1 on both channels. The flag is stored even with no player, so
     * createMediaPlayer applies it later.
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

    public void setLooping(boolean looping) {
        // Skips the player call when the value is unchanged.
        if (looping != this.looping) {
            this.looping = looping;
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(looping);
            }
        }
    }

    @Override
    public boolean setDataSource(String url, boolean play) {
        // release also clears _url and _resid, so a rejected URL leaves no source behind.
        release();
        if (url == null || url.length() <= 0) {
            return false;
        }
        boolean result = true;
        Log.info("setDataSource(url=" + url + ")");
        _url = new String(url);
        // State 1 is the only state in which prepareAsync acts.
        state = 1;
        // The msec argument is not used by prepareAsync; -1 is passed.
        if (play) result = prepareAsync(-1);
        return result;
    }

    /**
     * Builds a fresh ijkplayer on each call. An existing player is released first, and its size
     * and surface flag are reset so no state carries over.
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

        // Asks the base class for a surface before the player exists; if one is already there, it
        // is attached further down.
        createSurface();
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
        // 开启硬解码
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        //设置播放前的最大探测时间
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1);//最小值
        // RTSP URLs, matched case-insensitively, get low-latency tuning: TCP transport, small
        // probe and buffers, and no packet buffering. Other URLs keep only hardware decoding and
        // the short analyze duration.
        if (!TextUtils.isEmpty(_url) && _url.toLowerCase().startsWith("rtsp://")) {
            //如果是rtsp协议，可以优先用tcp(默认是用udp)
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0L);
            //缓冲区大小,不指定时会动态调整,指定后固定
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 0);
            //缓存帧数，默认是3
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
            //设置应用层最大的缓存
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3);
            //这里最好设置为1，默认是0
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
            //不等待关键帧解码播放
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", (long) (200));
            //设置最大的丢帧阈值
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5L);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0L);
            {
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48L);
                ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0L);
            }
        }
        // The listeners and the stored looping and mute settings are applied to every new player.
        mediaPlayer = ijkMediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setLooping(looping);
        if (mute) mediaPlayer.setVolume(0, 0);
        else mediaPlayer.setVolume(1, 1);
        // Attaches an existing surface at once; otherwise the surface callbacks attach it when it
        // arrives.
        if (this.surface != null) {
            Log.info("createMediaPlayer() mediaPlayer.setSurface(surface)");
            synchronized (haveSurface) {
                if (this.surfaceHolder != null) mediaPlayer.setDisplay(this.surfaceHolder);
                mediaPlayer.setSurface(this.surface);
                haveSurface.set(true);
            }
        }
        // Schedules the two-second surface check in the handler above; stop cancels it.
        createSurfaceHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public boolean prepareAsync(int msec) {
        boolean result = false;
        // Acts only in state 1, so a call while preparing or after preparation returns false, and
        // so does a null URL.
        if (state == 1) {
            if (isShowLoadingIcon) loadingView.setVisibility(View.VISIBLE);
            if (_url != null) {
                try {
                    Log.info("prepareAsync(url=" + _url + ")");
                    // A fresh player must exist before setDataSource, and state becomes 2 only
                    // after both calls succeed.
                    createMediaPlayer();
                    // Load the media info from the provided uri and use the provided surface for rendering.
                    mediaPlayer.setDataSource(_url);
                    mediaPlayer.prepareAsync();
                    state = 2;
                    result = true;
                } catch (IllegalArgumentException e) {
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
        // Does nothing before a source has been set. It succeeds only if, after stop, prepareAsync
        // finds the state at 1 and the stored URL still present.
        if (state >= 1) {
            stop(true);
            if (_url != null) {
                result = prepareAsync(-1);
            }
        }
        return result;
    }

    @Override
    public Object getCurrentDataSource() {
        Object result = null;
        // A positive resource id takes priority over the URL. Either one comes back as a new
        // string, and null means there is no source.
        if (_resid > 0) {
            result = new String("" + _resid);
        } else if (!TextUtils.isEmpty(_url)) {
            result = new String(_url);
        }
        return result;
    }

    @Override
    public int getDuration() {
        int result = 0;
        // Reads 0 until prepared; the player's long value is converted to int through its decimal
        // string.
        if (state >= 3 && mediaPlayer != null)
            result = Integer.valueOf("" + mediaPlayer.getDuration());
        Log.info("getDuration():" + result);
        return result;
    }

    @Override
    public int getCurrentPosition() {
        int result = 0;
        if (state >= 3 && mediaPlayer != null)
            result = Integer.valueOf("" + mediaPlayer.getCurrentPosition());
        return result;
    }

    @Override
    protected boolean play(PlayTask task) {
        // A negative jumpToNPT means play from the current position; any other value is a seek
        // target in milliseconds.
        long msec = task.jumpToNPT;
        int CSeq = task.CSeq;
        boolean result = false;
        Log.info("play(scale=" + task.scale + ",msec=" + task.jumpToNPT + ",CSeq=" + CSeq + ")");

        if (state >= 3 && mediaPlayer != null) {
            // Immediate start: the state moves to 4 only if the player reports that it is playing,
            // and the response carries that same flag.
            if (msec < 0) {
                mediaPlayer.start();
                if (mediaPlayer.isPlaying()) {
                    state = 4;
                    this.scale = 1;
                }
                _onPlayResponse(CSeq, mediaPlayer.isPlaying());
                result = true;
            } else {
                // Clamps the target to at least 10 s before the end and at least 3 s in, and the
                // lower bound wins when both apply. With a 60000 ms duration, 55000 becomes 50000
                // and 1000 becomes 3000; with 8000 ms, -2000 is raised to 3000.
                if (msec > mediaPlayer.getDuration() - 10000) msec = mediaPlayer.getDuration() - 10000;
                if (msec < 3000) msec = 3000;
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                mediaPlayer.seekTo(msec);
                // Marks the task as in flight and returns false; onSeekComplete sends the
                // response.
                task.processing = true;
            }
        }
        return result;
    }

    @Override
    protected boolean pause(PlayTask task) {
        int CSeq = task.CSeq;
        long msec = task.jumpToNPT;
        boolean result = false;
        Log.info("pause(" + msec + "," + CSeq + ")");

        if (state >= 3 && mediaPlayer != null) {
            // Immediate pause: state 5 and scale 0 are set only if playback really stopped.
            if (msec < 0) {
                mediaPlayer.pause();
                if (!mediaPlayer.isPlaying()) {
                    state = 5;
                    this.scale = 0;
                }
                _onPauseResponse(CSeq, !mediaPlayer.isPlaying());
                result = true;
            } else {
                if (msec > mediaPlayer.getDuration() - 10000) msec = mediaPlayer.getDuration() - 10000;
                if (msec < 3000) msec = 3000;
                // Unlike play, this seek does not start the player first; onSeekComplete pauses it
                // and replies.
                mediaPlayer.seekTo(msec);
                task.processing = true;
            }
        }
        return result;
    }

    @Override
    public void stop(boolean removeSurface) {
        // Hides the buffer label even when no player exists.
        bufferTextView.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            // Cancels the pending surface check first, so it cannot request a surface for a player
            // being torn down.
            createSurfaceHandler.cancel();

            // Stops, detaches both outputs, resets and releases in that order, then drops the
            // reference and the video size before the base class finishes the stop.
            mediaPlayer.stop();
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
        // Clears the stored source after the base release, so setDataSource starts from none.
        super.release();
        _url = null;
        _resid = -1;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // Forwarded on the calling thread, unlike completion and prepared, which are posted to the
        // main looper.
        if (_videoCallBackListener != null) _videoCallBackListener.onBufferingUpdate(this, percent);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Completion is reported only once the player is prepared; an earlier completion is only
        // logged as an error.
        if (state >= 3) {
            Log.info("onCompletion()");
            if (_videoCallBackListener != null)
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checks the listener again inside the runnable, because it may be cleared
                        // before the post runs.
                        if (_videoCallBackListener != null) {
                            _videoCallBackListener.onCompletion(IlkMediaPlayer.this);
                        }
                    }
                });
        } else {
            Log.error("onCompletion() error");
        }
    }

    //IMediaPlayer.MEDIA_ERROR_SERVER_DIED 100 - 媒体服务死亡.
    //IMediaPlayer.MEDIA_ERROR_TIMED_OUT -110
    //IMediaPlayer.MEDIA_ERROR_UNKNOWN 1 - 未知错误.
    //IMediaPlayer.MEDIA_ERROR_IO -1004
    //IMediaPlayer.MEDIA_ERROR_MALFORMED -1007 媒体数据存在问题.
    //IMediaPlayer.MEDIA_ERROR_UNSUPPORTED -1010
    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.error("onError(what=" + what + ",extra=" + extra + ")");
        boolean isKnown = true;
        // extra is matched first against the IO, malformed, unsupported and timed-out codes, each
        // reported with its own value; only if none matches is what checked.
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                _onError(extra, "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                _onError(extra, "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                _onError(extra, "MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                _onError(extra, "MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                isKnown = false;
                break;
        }
        if (!isKnown) {
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    // what values are negated before reporting: server died 100 becomes -100, and
                    // unknown 1 becomes -1.
                    _onError(0 - what, "MEDIA_ERROR_SERVER_DIED");
                    isKnown = true;
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    _onError(0 - what, "MEDIA_ERROR_UNKNOWN");
                    isKnown = true;
                    break;
                default:
                    isKnown = false;
                    break;
            }
        }
        // Anything still unmatched is reported as -1 with the unknown name.
        if (!isKnown) {
            _onError(-1, "MEDIA_ERROR_UNKNOWN");
        }
        // Every error ends with the player torn down, and the method returns false, meaning the
        // error is not marked as handled.
        stop(true);
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        Log.debug("onInfo(what=" + what + ",extra=" + extra + ")");
        // Each code is forwarded with its name; only buffering start, buffering end and 704 also
        // change the label.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                _onInfo(what, "MEDIA_INFO_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                _onInfo(what, "MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Shows the label at 0% only when it is enabled, whereas buffering end hides it in
                // every case.
                if (isShowBufferText) {
                    bufferTextView.setText("缓冲中...0%");
                    bufferTextView.setVisibility(View.VISIBLE);
                }
                _onInfo(what, "MEDIA_INFO_BUFFERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                bufferTextView.setVisibility(View.GONE);
                _onInfo(what, "MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                _onInfo(what, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                _onInfo(what, "MEDIA_INFO_BAD_INTERLEAVING");
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                _onInfo(what, "MEDIA_INFO_NOT_SEEKABLE");
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                _onInfo(what, "MEDIA_INFO_METADATA_UPDATE");
                break;
            case 704: {
                // 缓冲进度，extra 为百分比
                bufferTextView.setText("缓冲中..." + extra + "%");
                _onInfo(what, "MEDIA_INFO_BUFFERING=" + extra);
                break;
            }
            default:
                // Unlisted codes are forwarded under the unknown name but keep their own value.
                _onInfo(what, "MEDIA_INFO_UNKNOWN");
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        Log.info("onPrepared()");
        loadingView.setVisibility(View.GONE);
        // State 3 enables duration, position, play and pause. The native size is read here and the
        // view is refitted at once.
        state = 3;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
        // Queued tasks run while the playTasks lock is held. When playerIsPause is set, neither
        // the queued tasks nor the prepared callback run here.
        synchronized (playTasks) {
            if (!playerIsPause) {
                if (playTasks.size() > 0) {
                    runTask();
                }
                if (_videoCallBackListener != null)
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            if (_videoCallBackListener != null)
                                _videoCallBackListener.onPrepared(IlkMediaPlayer.this);
                        }
                    });
            }
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        Log.info("onSeekComplete()");
        // Seek completions before preparation are ignored.
        if (state >= 3) {
            synchronized (playTasks) {
                // With two or more queued tasks, the next one runs through runTask and its
                // response comes later.
                if (playTasks.size() >= 2) {
                    runTask();
                } else if (playTasks.size() == 1) {
                    // With exactly one task, its option decides the finish: 1 starts playback and
                    // 2 pauses, each replying with the resulting flag.
                    if (playTasks.get(0).option == 1) {
                        mp.start();
                        if (mp.isPlaying()) state = 4;
                        _onPlayResponse(playTasks.get(0).CSeq, mp.isPlaying());
                    } else if (playTasks.get(0).option == 2) {
                        mp.pause();
                        if (!mp.isPlaying()) state = 5;
                        _onPauseResponse(playTasks.get(0).CSeq, !mp.isPlaying());
                    }
                    // The queue is cleared even when the option is neither 1 nor 2, in which case
                    // no response is sent.
                    playTasks.clear();
                }
            }
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        Log.info("onVideoSizeChanged:width=" + width + ";height=" + height + ";videoWidth=" + videoWidth + ";videoHeight=" + videoHeight);
        // Keeps the size from onPrepared if it is already known; only a zero width or height is
        // replaced by the reported value.
        if (videoWidth == 0) videoWidth = width;
        if (videoHeight == 0) videoHeight = height;
        setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
        // Reports the size as info under code 9000, for example "VideoSizeChanged:640*480".
        _onInfo(9000, "VideoSizeChanged:" + videoWidth + "*" + videoHeight);
    }
}
