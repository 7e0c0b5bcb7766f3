package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syterix.mylibprintlog.Logger;
import com.syterix.mymediaplayer.MyMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base view of the concrete players. It keeps the state (0 none, 1 source set, 2 preparing,
 * 3 prepared, 4 playing, 5 paused), the video surface, the loading view and the queue of play and
 * pause commands. A command is queued at once and run by runTask() once the player is prepared;
 * each player runs it in play(PlayTask) or pause(PlayTask). Events go to the listener on the main
 * thread.
 */
public abstract class _BaseMediaPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
	private static Logger Log = Logger.getLogger(_BaseMediaPlayer.class);

	protected int state = 0;
	protected int scale = 0;
	protected int scaleType = 0;
	protected MyMediaPlayer.SurfaceType surfaceType = MyMediaPlayer.SurfaceType.TextureView;
	protected boolean surfaceTypeChanged = false;
	protected Surface surface = null;
	protected SurfaceHolder surfaceHolder = null;
	protected FrameLayout.LayoutParams surfaceViewLayoutParams;
	protected View videoView = null;
	protected View loadingView;
	protected boolean isShowLoadingIcon = false;
	protected final List<PlayTask> playTasks = new ArrayList<>();
	protected boolean playerIsPause = false;
	protected _BaseVideoCallBackListener _videoCallBackListener = null;
	protected int CSeq = 0;

	private boolean supportOnlyMediaPlayer = false;
	/** The state when playerPause() was called, to tell on resume whether onPrepared was held back. */
	private int stateAtPlayerPause = 0;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public _BaseMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		surfaceViewLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		loadingView = new ProgressBar(context);
		loadingView.setVisibility(GONE);
		addView(loadingView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public abstract boolean setDataSource(String url, boolean prepareAsync);

	public abstract boolean prepareAsync(int msec);

	public abstract boolean restart();

	public abstract Object getCurrentDataSource();

	public abstract int getDuration();

	public abstract int getCurrentPosition();

	/**
	 * Runs a play command. true: done. false with task.processing set: the answer comes later.
	 * false otherwise: the player is not ready and the task waits.
	 */
	protected abstract boolean play(PlayTask task);

	/** Runs a pause command, with the same results as play(PlayTask). */
	protected abstract boolean pause(PlayTask task);

	/**
	 * Builds the video view for surfaceType, or keeps the current one unless surfaceTypeChanged is
	 * set. It goes under the loading and text views.
	 */
	protected void createSurface() {
		if (videoView != null && !surfaceTypeChanged) {
			return;
		}
		surfaceTypeChanged = false;
		removeSurface();
		Log.info("createSurface(" + surfaceType + ")");
		if (surfaceType == MyMediaPlayer.SurfaceType.SurfaceView) {
			SurfaceView surfaceView = new SurfaceView(getContext());
			surfaceView.getHolder().addCallback(this);
			videoView = surfaceView;
		} else if (surfaceType == MyMediaPlayer.SurfaceType.FrameLayout) {
			videoView = new FrameLayout(getContext());
		} else {
			TextureView textureView = new TextureView(getContext());
			textureView.setSurfaceTextureListener(this);
			videoView = textureView;
		}
		addView(videoView, 0, surfaceViewLayoutParams);
	}

	private void removeSurface() {
		if (videoView != null) {
			removeView(videoView);
			videoView = null;
		}
		surface = null;
		surfaceHolder = null;
	}

	protected void setSurfaceLayoutParams() {
		if (videoView != null) {
			videoView.setLayoutParams(surfaceViewLayoutParams);
		}
	}

	/**
	 * Called holding playTasks. Drops head tasks that are superseded, then runs the head until one
	 * is not done at once.
	 */
	protected void runTask() {
		while (playTasks.size() > 0) {
			PlayTask task = playTasks.get(0);
			if (task.processing) {
				if (playTasks.size() == 1) {
					return;
				}
				playTasks.remove(task);
				continue;
			}
			boolean done = task.option == 1 ? play(task) : pause(task);
			if (!done) {
				return;
			}
			playTasks.remove(task);
		}
	}

	protected void deleteTask(int CSeq) {
		for (int i = playTasks.size() - 1; i >= 0; i--) {
			if (playTasks.get(i).CSeq == CSeq) {
				playTasks.remove(i);
			}
		}
	}

	/** Queues a play command; it runs now if the player is prepared. Returns the state. */
	public int play(float scale, int startTime) {
		return addTask(new PlayTask(1, ++CSeq, startTime, scale));
	}

	public int pause() {
		return addTask(new PlayTask(2, ++CSeq, -1, 0));
	}

	private int addTask(PlayTask task) {
		synchronized (playTasks) {
			playTasks.add(task);
			if (state >= 3 && !playerIsPause) {
				runTask();
			}
		}
		return state;
	}

	/**
	 * Every player stops its own decoder first. The source stays set (state 1) so that restart()
	 * can prepare it again; removeSurface also drops the video view.
	 */
	public void stop(boolean removeSurface) {
		synchronized (playTasks) {
			playTasks.clear();
		}
		loadingView.setVisibility(GONE);
		scale = 0;
		if (state > 1) {
			state = 1;
		}
		if (removeSurface) {
			removeSurface();
		}
	}

	/** Stops the player and forgets the source; each player then clears its own. */
	protected void release() {
		stop(true);
		state = 0;
	}

	/** Holds queued commands and onPrepared back until playerResume(). */
	public void playerPause() {
		playerIsPause = true;
		stateAtPlayerPause = state;
	}

	public void playerResume() {
		if (!playerIsPause) {
			return;
		}
		playerIsPause = false;
		synchronized (playTasks) {
			if (state >= 3 && playTasks.size() > 0) {
				runTask();
			} else if (state == 3 && stateAtPlayerPause < 3 && _videoCallBackListener != null) {
				// Prepared while held back: the listener has not heard of it yet.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (_videoCallBackListener != null) {
							_videoCallBackListener.onPrepared(_BaseMediaPlayer.this);
						}
					}
				});
			}
		}
	}

	public void setSurfaceType(MyMediaPlayer.SurfaceType surfaceType) {
		if (surfaceType != this.surfaceType) {
			this.surfaceType = surfaceType;
			surfaceTypeChanged = true;
		}
	}

	public void setScaleType(int scaleType) {
		this.scaleType = scaleType;
	}

	public void setSupportOnlyMediaPlayer(boolean supportOnlyMediaPlayer) {
		this.supportOnlyMediaPlayer = supportOnlyMediaPlayer;
	}

	public void setIsShowLodingIcon(boolean isShowLoadingIcon) {
		this.isShowLoadingIcon = isShowLoadingIcon;
		if (!isShowLoadingIcon) {
			loadingView.setVisibility(GONE);
		}
	}

	public int getState() {
		return state;
	}

	public int getScale() {
		return scale;
	}

	public Bitmap getBitmap() {
		return videoView instanceof TextureView ? ((TextureView) videoView).getBitmap() : null;
	}

	public void setCallBackListener(_BaseVideoCallBackListener listener) {
		_videoCallBackListener = listener;
	}

	protected void _onInfo(final int what, final String describe) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_videoCallBackListener != null) {
					_videoCallBackListener.onInfo(_BaseMediaPlayer.this, what, describe);
				}
			}
		});
	}

	protected void _onError(final int what, final String describe) {
		Log.error("_onError(what=" + what + ",describe=" + describe + ")");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_videoCallBackListener != null) {
					_videoCallBackListener.onError(_BaseMediaPlayer.this, what, describe);
				}
			}
		});
	}

	protected void _onPlayResponse(final int CSeq, final boolean isOK) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_videoCallBackListener != null) {
					_videoCallBackListener.onPlayResponse(_BaseMediaPlayer.this, isOK, CSeq);
				}
			}
		});
	}

	protected void _onPauseResponse(final int CSeq, final boolean isOK) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (_videoCallBackListener != null) {
					_videoCallBackListener.onPauseResponse(_BaseMediaPlayer.this, isOK, CSeq);
				}
			}
		});
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	/** The players keep the texture (they return false), so the surface stays theirs too. */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		surface = holder.getSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		surface = null;
	}
}
