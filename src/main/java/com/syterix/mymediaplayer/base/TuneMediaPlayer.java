/*
 * Plays a QAM-tuned stream inside this view by driving an NGBMedia object that is loaded by class
 * name and called only through ReflectionUtils. setDataSource stores the URL and its parsed
 * TuneInfo. prepareAsync builds the NGBMedia, connects its error listener, screen box and surface,
 * then posts onPrepared. play and pause map to tune and tuneRelease, and stop releases the object.
 * The inherited state field moves from 1 (source set) to 2 (preparing), 3 (prepared), 4 (tuned)
 * and 5 (paused). Surface, texture and layout callbacks keep the NGBMedia's display in step with
 * the view, but only while an instance exists.
 */
package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.syterix.mylibbase.ReflectionUtils;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibstbngb.NGBOnErrorListener;

public final class TuneMediaPlayer extends _BaseMediaPlayer {
    private static Logger Log = Logger.getLogger(TuneMediaPlayer.class);

    private static String CLASS_NGBMEDIA = "com.syterix.mylibstbngb.NGBMedia";
    /**
     * Holds null whenever no NGB instance exists, and every forwarding method checks for that
     * before it makes a call.
     */
    private Object ngbMedia;

    /**
     * _url and _tune are set together in setDataSource and cleared together in release.
     */
    private String _url = null;
    private TuneInfo _tune = null;

    /**
     * A non-negative CSeq marks the answer to a tune request, and what == 0 means it succeeded. A
     * negative CSeq is an unsolicited event, which goes to info when what is 0 and to error
     * otherwise.
     */
    private final NGBOnErrorListener ngbOnErrorListener = new NGBOnErrorListener() {

        @Override
        public void onError(int CSeq, int what, String message) {
            Log.info("NGBOnErrorListener.onError(cseq=%d,code=%d,message=%s)", CSeq, what, message);
            if (CSeq >= 0) { // play
                if (what == 0) {
                    _onPlayResponse(CSeq, true);
                } else {
                    _onPlayResponse(CSeq, false);
                }
            } else {
                if (what == 0) {
                    _onInfo(what, message);
                } else {
                    _onError(what, message);
                }
            }
        }
    };

    public TuneMediaPlayer(Context context) {
        this(context, null);
    }

    public TuneMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TuneMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.info("onLayout changed=" + changed + "; left=" + left + "; top=" + top + "; right=" + right + "; bottom=" + bottom);
        // The box only changes when the view has moved or resized, so unchanged layout passes send
        // nothing to the NGB object.
        if (changed && null != ngbMedia) {
            setPlayerBoxHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Computes the box in screen coordinates from the view's on-screen origin and size. For
     * example, a 640x360 view at (100,50) gives setPlayerBox(100,50,740,410).
     */
    private MyRunLastHandler setPlayerBoxHandler = new MyRunLastHandler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            if (null != ngbMedia) {
                int[] oL = new int[2];
                TuneMediaPlayer.this.getLocationOnScreen(oL);
                Class<?>[] parameterTypes = { int.class, int.class, int.class, int.class };
                try {
                    ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setPlayerBox", parameterTypes, new Object[] { oL[0], oL[1], oL[0] + TuneMediaPlayer.this.getWidth(), oL[1] + TuneMediaPlayer.this.getHeight() });
                } catch (Exception e) {
                    ConfigureLog4J.printStackTrace(e, Log);
                }
            }
            return false;
        }
    });

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        if (null != ngbMedia) {
            Class<?>[] parameterTypes = { Surface.class };
            try {
                // The surface field from the base class is passed here, not the SurfaceTexture
                // argument.
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes, new Object[] { this.surface });
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        super.onSurfaceTextureDestroyed(surface);
        if (null != ngbMedia) {
            Class<?>[] parameterTypes = { Surface.class };
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes, new Object[] {});
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The base call runs first so that the surfaceHolder and surface fields it maintains are
        // current before they are forwarded.
        super.surfaceCreated(holder);
        if (null != ngbMedia) {
            Class<?>[] parameterTypes1 = { SurfaceHolder.class };
            Class<?>[] parameterTypes2 = { Surface.class };
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes1, new Object[] { this.surfaceHolder });
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes2, new Object[] { this.surface });
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        if (null != ngbMedia) {
            Class<?>[] parameterTypes1 = { SurfaceHolder.class };
            Class<?>[] parameterTypes2 = { Surface.class };
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes1, new Object[] {});
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes2, new Object[] {});
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
    }

    @Override
    public boolean setDataSource(String url, boolean is_prepare) {
        // Any previous source is dropped before the new URL is checked, so a rejected URL still
        // leaves the player without a source.
        release();
        if (!TextUtils.isEmpty(url) && url.startsWith("qamtune://")) {
            Log.info("setDataSource(url=" + url + ")");
            _url = new String(url);
            _tune = new TuneInfo(url);
            // State 1 is the only state from which prepareAsync proceeds.
            state = 1;
            if (is_prepare) {
                return prepareAsync(-1);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean prepareAsync(int msec) {
        if (state == 1) {
            if (isShowLoadingIcon) {
                loadingView.setVisibility(View.VISIBLE);
            }
            if (null != _tune) {
                createNgbMedia();
                // If NGBMedia could not be constructed, the player is stopped and preparation is
                // reported as failed.
                if (null == ngbMedia) {
                    stop(true);
                    return false;
                }
                state = 2;
                // onPrepared is posted rather than called, so it runs on the main thread after
                // this method has returned true.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        onPrepared();
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean restart() {
        Log.info("restart()");
        if (state >= 1) {
            // The current NGBMedia is released first, so prepareAsync builds a fresh one from the
            // stored _tune. The result depends on prepareAsync's own state and _tune checks.
            stop(true);
            if (null != _url) {
                return prepareAsync(-1);
            }
        }
        return false;
    }

    @Override
    public Object getCurrentDataSource() {
        // Returns a new String equal to the URL, or null when no source is set.
        return !TextUtils.isEmpty(_url) ? new String(_url) : null;
    }

    @Override
    protected boolean play(PlayTask _playTask) {
        int CSeq = _playTask.CSeq;
        Log.info("play(scale=" + _playTask.scale + ",msec=" + _playTask.jumpToNPT + ",CSeq=" + CSeq + ")");
        // Tuning is allowed from prepared (3) or paused (5), so a resume after pause tunes again
        // from the stored TuneInfo. The constant 1 and CSeq are passed as the last two tune
        // arguments.
        if (state == 3 || state == 5) {
            if (null != ngbMedia) {
                Class<?>[] parameterTypes = { long.class, int.class, long.class, int.class, String.class, int.class, int.class };
                try {
                    ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "tune", parameterTypes, new Object[] { _tune.frequency, _tune.qam, _tune.symbolRate, _tune.programNumber, _tune.otherParam, 1, CSeq });
                } catch (Exception e) {
                    ConfigureLog4J.printStackTrace(e, Log);
                }
                // State 4 and a successful play response are set right after the call. Any
                // exception from the reflective call is only logged.
                state = 4;
                _onPlayResponse(CSeq, true);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean pause(PlayTask _playTask) {
        int CSeq = _playTask.CSeq;
        int msec = _playTask.jumpToNPT;
        Log.info("pause(" + msec + "," + CSeq + ")");
        // Only a tuned player (state 4) can pause. tuneRelease leaves the NGBMedia instance alive
        // so that play can tune it again.
        if (state == 4 && null != ngbMedia) {
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "tuneRelease");
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
            state = 5;
            _onPauseResponse(CSeq, true);
            return true;
        }
        return false;
    }

    @Override
    public void stop(boolean removeSurface) {
        // The NGB object is released and nulled before the base stop, so the forwarding callbacks
        // become no-ops from then on.
        if (null != ngbMedia) {
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "release");
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
            ngbMedia = null;
        }
        super.stop(removeSurface);
    }

    @Override
    protected void release() {
        super.release();
        // The source is cleared after the base release, so a later restart or prepareAsync finds
        // no URL or tune data.
        _url = null;
        _tune = null;
    }

    public void onPrepared() {
        Log.info("onPrepared()");
        loadingView.setVisibility(View.GONE);
        state = 3;
        // Holding the playTasks lock keeps the queue from changing while the code chooses between
        // running a queued task and announcing readiness.
        synchronized (playTasks) {
            if (!playerIsPause) {
                if (playTasks.size() > 0) {
                    runTask();
                } else {
                    if (null != _videoCallBackListener) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                // The listener is checked again because it may have been cleared
                                // between posting and running.
                                if (null != _videoCallBackListener) {
                                    _videoCallBackListener.onPrepared(TuneMediaPlayer.this);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void createNgbMedia() {
        Log.info("createNgbMedia()");
        // The surface is created first so that it can be attached below once the new instance
        // exists.
        createSurface();
        // Any earlier instance is released so that only one NGBMedia is ever held.
        if (null != ngbMedia) {
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "release");
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
            ngbMedia = null;
        }
        Class<?>[] parameterTypes = { View.class };
        try {
            // The NGBMedia is built with this view as its only constructor argument. If
            // construction throws, ngbMedia stays null, the following calls only log, and
            // prepareAsync sees the null.
            ngbMedia = ReflectionUtils.newObjectByClassName(CLASS_NGBMEDIA, parameterTypes, new Object[] { TuneMediaPlayer.this });
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
        }
        try {
            ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setNGBOnErrorListener", new Class<?>[] { NGBOnErrorListener.class }, new Object[] { ngbOnErrorListener });
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
        }
        // The screen box is set through the same handler that layout changes use.
        setPlayerBoxHandler.sendEmptyMessage(0);
        if (null != surface) {
            {
                Class<?>[] parameterTypes1 = { SurfaceHolder.class };
                Class<?>[] parameterTypes2 = { Surface.class };
                try {
                    ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes2, new Object[] { surface });
                } catch (Exception e) {
                    ConfigureLog4J.printStackTrace(e, Log);
                }
                // The surface is attached whenever one exists, but the display holder is attached
                // only when a holder is also present.
                if (null != surfaceHolder) {
                    try {
                        ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes1, new Object[] { surfaceHolder });
                    } catch (Exception e) {
                        ConfigureLog4J.printStackTrace(e, Log);
                    }
                }
            }
        }
    }

    /**
     * Sets the box from caller-supplied coordinates instead of the view's position; a later layout
     * change recomputes it from the view. Does nothing when no NGBMedia exists.
     */
    public void setNGBMediaPlayerBox(int x1, int y1, int x2, int y2) {
        if (null != ngbMedia) {
            Class<?>[] parameterTypes = { int.class, int.class, int.class, int.class };
            try {
                ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setPlayerBox", parameterTypes, new Object[] { x1, y1, x2, y2 });
            } catch (Exception e) {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Always reports 0 and queries no position from the NGBMedia.
        return 0;
    }

    @Override
    public int getDuration() {
        // Always reports 0 and queries no duration from the NGBMedia.
        return 0;
    }
}
