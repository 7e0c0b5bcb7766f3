/*
 * Wraps an Android MediaPlayer in the base player view and drives it through a numeric state.
 * setDataSource stores the URL and sets state 1, prepareAsync builds a fresh MediaPlayer and sets
 * 2, onPrepared sets 3, and a successful play or pause sets 4 or 5. Base-class surface callbacks
 * attach the player's output to the current surface or detach it. Play and pause tasks from the
 * shared playTasks list act at once, or, when they carry a seek target, start a seek that
 * onSeekComplete finishes. Errors end in stop(true), which releases the player; the mute flag is
 * reapplied to each new player.
 */
package com.syterix.mymediaplayer.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;

/***
 * 基于MediaPlayer的播放器
 */
public final class DVBMediaPlayer extends _BaseMediaPlayer implements
		OnBufferingUpdateListener, OnPreparedListener, OnInfoListener,
		OnCompletionListener, OnVideoSizeChangedListener,
		OnSeekCompleteListener, OnErrorListener {
	private static Logger Log = Logger.getLogger(DVBMediaPlayer.class);
	/**
	 * Replaced by createMediaPlayer on each prepareAsync and nulled by stop, so other methods
	 * check it for null before use.
	 */
	private MediaPlayer mediaPlayer;
	private TextView bufferTextView = null;
	/**
	 * Copy of the URL given to setDataSource; release clears it, after which restart and
	 * prepareAsync return false.
	 */
	private String _url = null;
	/**
	 * Only gates showing the overlay at buffering start; progress updates from info code 704
	 * change its text regardless.
	 */
	private boolean isShowBufferText = false;
	/**
	 * Kept apart from the player so createMediaPlayer can apply it to every newly built
	 * MediaPlayer.
	 */
	private boolean mute = false;

	public DVBMediaPlayer(Context context) {
		this(context, null);
	}

	public DVBMediaPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DVBMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Buffer overlay starts hidden, pinned bottom-right with 50 px margins, and is shown only
		// from onInfo.
		bufferTextView = new TextView(context);
		FrameLayout.LayoutParams bufferTextViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		bufferTextViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		bufferTextViewParams.setMargins(0, 0, 50, 50);
		bufferTextView.setPadding(20, 3, 20, 5);
		bufferTextView.setBackgroundColor(0xe0666666);
		bufferTextView.setTextColor(0xffffffff);
		bufferTextView.setVisibility(View.GONE);
		addView(bufferTextView, bufferTextViewParams);
	}

	/**
	 * Fits the video inside w x h keeping its aspect ratio when prepared and scaleType is 0;
	 * otherwise the surface fills the view. Example: view 1920x1080, video 640x480 gives tmpHeight
	 * 1920*480/640 = 1440 > 1080, so the width becomes 1080*640/480 = 1440 and the surface is
	 * 1440x1080.
	 */
	private void setFixVideoSize(int w, int h, int mWidth, int mHeight) {
		Log.info("setFixVideoSize(w=" + w + ",h=" + h + ",mWidth=" + mWidth
				+ ",mHeight=" + mHeight + ")");
		if (mediaPlayer != null
				&& state >= 3
				&& mWidth > 0 && mHeight > 0 && scaleType == 0) {
			int newWidth = w;
			int newHeight = h;
			int tmpHeight = (newWidth * mHeight) / mWidth;
			if (tmpHeight > newHeight) {
				newWidth = (newHeight * mWidth) / mHeight;
			} else {
				newHeight = tmpHeight;
			}
			surfaceViewLayoutParams.width = newWidth;
			surfaceViewLayoutParams.height = newHeight;
			setSurfaceLayoutParams();
			Log.info("setFixVideoSize:newWidth=" + newWidth + ",newHeight="
					+ newHeight);
		} else {
			surfaceViewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			surfaceViewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			setSurfaceLayoutParams();
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			Log.info("onSizeChanged(w=" + w + ",h=" + h + ",oldw=" + oldw
					+ ",oldh=" + oldh + ")");
			// Posted so the refit runs after the current layout pass; the Handler binds to the
			// calling thread's looper.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (mediaPlayer != null) {
						setFixVideoSize(w, h, mediaPlayer.getVideoWidth(),
								mediaPlayer.getVideoHeight());
					}
				}
			});
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Scales the px2sp result for 28 at a 1920x1080 reference by the view width over 1920;
			// a 960 px wide view gets half of it.
			float textSize = DisplayUtil.px2sp(getContext(), 1920, 1080, 28f)
					* (right - left) / 1920f;
			bufferTextView.setTextSize(textSize);
		}
	}
	
	public void setIsShowBufferText(boolean flag){
		isShowBufferText = flag;
		// Turning the flag on shows nothing now; the overlay appears at the next buffering start.
		if (!isShowBufferText) {
			bufferTextView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies at once when a player exists; otherwise the stored flag takes effect in
	 * createMediaPlayer.
	 */
	public void setMute(boolean mute){
		if (mute) {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(0.0f, 0.0f);
			}
			this.mute = true;
		} else {
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(1.0f, 1.0f);
			}
			this.mute = false;
		}
	}
	
	public boolean getMute(){
		return mute;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		super.onSurfaceTextureAvailable(surface, width, height);
		if (mediaPlayer != null) {
			// Passes the inherited surface field, not the SurfaceTexture argument.
			mediaPlayer.setSurface(this.surface);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		super.onSurfaceTextureDestroyed(surface);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
		}
		// Returning false tells TextureView that this code, not the view, releases the
		// SurfaceTexture.
		return false;
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(this.surfaceHolder);
			mediaPlayer.setSurface(surface);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
			mediaPlayer.setSurface(null);
		}
	}

	@Override
	public boolean setDataSource(String url, boolean autoPlay) {
		// Drops any previous source first, so a failed call still leaves no URL behind.
		release();
		boolean ret = true;
		if (url != null && url.length() > 0) {
			Log.info("setDataSource(url=" + url + ")");
			_url = new String(url);
			state = 1;
			// Without autoPlay the state stays 1 until a later prepareAsync call starts loading.
			if (autoPlay) {
				ret = prepareAsync(-1);
			}
		} else {
			ret = false;
		}
		return ret;
	}

	private void createMediaPlayer() {
		Log.info("createMediaPlayer()");
		// Surface is created before the player so it can be attached at the end of this method.
		createSurface();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnErrorListener(this);
		if (mute) {
			mediaPlayer.setVolume(0.0f, 0.0f);
		} else {
			mediaPlayer.setVolume(1.0f, 1.0f);
		}
		if (surface != null) {
			mediaPlayer.setSurface(surface);
			if (surfaceHolder != null) {
				mediaPlayer.setDisplay(surfaceHolder);
			}
		}
	}

	@Override
	public boolean prepareAsync(int msec) {
		boolean ret = true;
		// Only a source in state 1 is prepared; the msec argument is not used.
		if (state == 1) {
			if (isShowLoadingIcon) {
				loadingView.setVisibility(View.VISIBLE);
			}
			if (_url != null) {
				try {
					Log.info("prepareAsync(url=" + _url + ")");
					createMediaPlayer();
					mediaPlayer.setDataSource(_url);
					mediaPlayer.prepareAsync();
					// State 2 is set only once prepareAsync returned without throwing; any of the
					// four caught exceptions instead stops with surface removal and returns false.
					state = 2;
				} catch (IllegalArgumentException e) {
					ret = false;
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				} catch (IOException e) {
					ret = false;
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				} catch (IllegalStateException e) {
					ret = false;
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				} catch (SecurityException e) {
					ret = false;
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				}
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean restart() {
		Log.info("restart()");
		boolean ret = true;
		// Needs a source set at least once; the player is torn down and prepared again from the
		// stored URL.
		if (state >= 1) {
			stop(true);
			if (_url != null) {
				ret = prepareAsync(-1);
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public Object getCurrentDataSource() {
		// Returns a copy, or null when no URL or an empty one is stored.
		return !TextUtils.isEmpty(_url) ? new String(_url) : null;
	}

	@Override
	public int getDuration() {
		// Reports 0 until the player is prepared (state 3 or more).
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

	@Override
	protected boolean play(PlayTask task) {
		boolean ret = true;
		int msec = task.jumpToNPT;
		int CSeq = task.CSeq;
		Log.info("play(scale=" + task.scale + ",msec=" + task.jumpToNPT
				+ ",CSeq=" + CSeq + ")");
		if (state >= 3 && mediaPlayer != null) {
			// A negative jumpToNPT means start in place; state 4 and scale 1 are set only if the
			// player reports it is playing.
			if (task.jumpToNPT < 0) {
				mediaPlayer.start();
				if (mediaPlayer.isPlaying()) {
					state = 4;
					scale = 1;
				}
				_onPlayResponse(CSeq, mediaPlayer.isPlaying());
			} else {
				// Seek target is clamped to [3000, duration - 10000], lower bound applied last.
				// Example: duration 60000 turns 55000 into 50000 and 1000 into 3000; any duration
				// under 13000 gives 3000.
				if (msec > mediaPlayer.getDuration() - 10 * 1000) {
					msec = mediaPlayer.getDuration() - 10 * 1000;
				}
				if (msec < 3000) {
					msec = 3000;
				}
				// Playback is started before seeking; onSeekComplete then decides from the task
				// option whether it keeps playing.
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
				mediaPlayer.seekTo(msec);
				task.processing = true;
				// the response is sent from onSeekComplete
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	protected boolean pause(PlayTask task) {
		boolean ret = true;
		int CSeq = task.CSeq;
		int msec = task.jumpToNPT;
		Log.info("pause(" + msec + "," + CSeq + ")");
		if (state >= 3 && mediaPlayer != null) {
			// A seek target defers the pause itself to onSeekComplete, which pauses for option 2;
			// the same clamp applies with 3000 inclusive.
			if (task.jumpToNPT >= 0) {
				if (msec > mediaPlayer.getDuration() - 10 * 1000) {
					msec = mediaPlayer.getDuration() - 10 * 1000;
				}
				if (msec <= 3000) {
					msec = 3000;
				}
				mediaPlayer.seekTo(msec);
				task.processing = true;
				// the response is sent from onSeekComplete
				ret = false;
			} else {
				mediaPlayer.pause();
				if (!mediaPlayer.isPlaying()) {
					// State 5 and scale 0 are set only once the player confirms it stopped
					// playing.
					state = 5;
					scale = 0;
				}
				_onPauseResponse(CSeq, !mediaPlayer.isPlaying());
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public void stop(boolean removeSurface) {
		bufferTextView.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			// Teardown runs stop, reset and release in order before the reference is cleared, then
			// the base class finishes its own cleanup.
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.stop(removeSurface);
	}

	@Override
	protected void release() {
		super.release();
		_url = null;
	}

	@Override
	public boolean onError(MediaPlayer arg0, int what, int extra) {
		Log.error("onError(what=" + what + ",extra=" + extra + ")");
		boolean ret = true;
		// The extra code is matched first and reported as is; failing that, what is reported
		// negated, so MEDIA_ERROR_SERVER_DIED (100) arrives as -100; anything else becomes -1.
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			_onError(extra, "MEDIA_ERROR_TIMED_OUT");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			_onError(extra, "MEDIA_ERROR_MALFORMED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			_onError(extra, "MEDIA_ERROR_UNSUPPORTED");
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			_onError(extra, "MEDIA_ERROR_IO");
			break;
		default:
			ret = false;
			break;
		}
		if (!ret) {
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				_onError(0 - what, "MEDIA_ERROR_UNKNOWN");
				ret = true;
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				_onError(0 - what, "MEDIA_ERROR_SERVER_DIED");
				ret = true;
				break;
			default:
				ret = false;
				break;
			}
		}
		if (!ret) {
			_onError(-1, "MEDIA_ERROR_UNKNOWN");
		}
		// Every error tears the player down. Returning false marks the error unhandled, which
		// under the MediaPlayer contract leads to onCompletion, where the state check applies.
		stop(true);
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.info("onSeekComplete()");
		if (state >= 3) {
			synchronized (playTasks) {
				// With two or more queued tasks the earlier seek is superseded and runTask handles
				// the queue; with one, its option 1 or 2 finishes as play or pause and the list is
				// cleared.
				if (playTasks.size() >= 2) {
					runTask();
				} else if (playTasks.size() == 1) {
					if (playTasks.get(0).option == 1) {
						mp.start();
						if (mp.isPlaying()) {
							state = 4;
						}
						_onPlayResponse(playTasks.get(0).CSeq, mp.isPlaying());
					}else if (playTasks.get(0).option == 2) {
						mp.pause();
						if (!mp.isPlaying()) {
							state = 5;
						}
						_onPauseResponse(playTasks.get(0).CSeq,
								!mp.isPlaying());
					}
					playTasks.clear();
				}
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.info("onVideoSizeChanged:width=" + width + ";height=" + height);
		// Refits to the new video size, then reports it as info code 9000 with a width*height
		// text.
		setFixVideoSize(getWidth(), getHeight(), width, height);
		_onInfo(9000, "VideoSizeChanged:" + width
				+ "*" + height);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (state >= 3) {
			Log.info("onCompletion()");
			if (_videoCallBackListener != null) {
				// Delivered on the main looper; the listener is checked again when the post runs.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (_videoCallBackListener != null) {
							_videoCallBackListener.onCompletion(DVBMediaPlayer.this);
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
		boolean ret = true;
		switch (what) {
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			_onInfo(what, "MEDIA_INFO_UNKNOWN");
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			// Initial text shows 0%; later 704 events replace the percentage.
			if (isShowBufferText) {
				bufferTextView
						.setText("\u7f13\u51b2\u4e2d...0%");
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
		case 704:
			// buffering progress, extra is the percentage
			bufferTextView
					.setText("\u7f13\u51b2\u4e2d..." + extra + "%");
			_onInfo(what, "MEDIA_INFO_BUFFERING=" + extra);
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			_onInfo(what, "MEDIA_INFO_VIDEO_RENDERING_START");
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
		default:
			ret = false;
		}
		if (!ret) {
			_onInfo(what, "MEDIA_INFO_UNKNOWN");
		}
		// Always returns false; unmatched what codes are still reported, labelled
		// MEDIA_INFO_UNKNOWN with their own code.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.info("onPrepared()");
		loadingView.setVisibility(View.GONE);
		// State 3 is set before running tasks so play and pause accept them.
		state = 3;
		synchronized (playTasks) {
			// While playerIsPause is set neither queued tasks nor the prepared callback run;
			// queued tasks replace the callback.
			if (!playerIsPause) {
				if (playTasks.size() > 0) {
					runTask();
				} else {
					if (_videoCallBackListener != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (_videoCallBackListener != null) {
									_videoCallBackListener
											.onPrepared(DVBMediaPlayer.this);
								}
							}
						});
					}
				}
			}
		}
		setFixVideoSize(getWidth(), getHeight(), mp.getVideoWidth(),
				mp.getVideoHeight());
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Forwarded directly on the calling thread, unlike the completion and prepared callbacks,
		// which are posted to the main looper.
		if (_videoCallBackListener != null) {
			_videoCallBackListener.onBufferingUpdate(DVBMediaPlayer.this,
					percent);
		}
	}
}
