package com.syterix.mymediaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syterix.mylibprintlog.Logger;
import com.syterix.mymediaplayer.base.BaseMediaPlayer2;
import com.syterix.mymediaplayer.base.BaseVideoCallBackListener2;

/**
 * The video view of the app. It hosts one BaseMediaPlayer2, which picks the concrete player by the
 * source, and reports its events with this view as the source. play() and pause() may be called
 * before the source is prepared: they wait for it. Events arrive on the main thread.
 * getState(): 0 none, 1 source set, 2 preparing, 3 prepared, 4 playing, 5 paused.
 */
public class MyMediaPlayer extends FrameLayout {
	private static Logger Log = Logger.getLogger(MyMediaPlayer.class);

	public enum SurfaceType {
		SurfaceView, TextureView, FrameLayout
	}

	/**
	 * true: plain sources and RTSP udp streams are decoded by IjkMediaPlayer, false: by
	 * android.media.MediaPlayer.
	 */
	public static boolean loadIjkPlayer = false;

	private final BaseMediaPlayer2 player;
	private VideoCallBackListener videoCallBackListener = null;

	public MyMediaPlayer(Context context) {
		this(context, null);
	}

	public MyMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		player = new BaseMediaPlayer2(context);
		player.setCallBackListener(listener);
		addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSurfaceType(SurfaceType surfaceType) {
		player.setSurfaceType(surfaceType);
	}

	/** 0 keeps the video's aspect ratio, any other value fills the view. */
	public void setScaleType(int scaleType) {
		player.setScaleType(scaleType);
	}

	/** true: rtsp:// sources are played by this library's own RTSP client. */
	public void setUseSelfRTSP(boolean useSelfRTSP) {
		player.setUseSelfRTSP(useSelfRTSP);
	}

	/** A raw resource, prepared at once. */
	public boolean setDataSource(int resId) {
		Log.info("setDataSource(resId=%d)", resId);
		return player.setDataSource(resId);
	}

	/** A URL, prepared at once. */
	public boolean setDataSource(String url) {
		Log.info("setDataSource(url=" + url + ")");
		return player.setDataSource(url);
	}

	/** Plays from startTime ms, or from where it is when startTime is below 0. */
	public int play(int startTime) {
		return player.play(startTime);
	}

	public int pause() {
		return player.pause();
	}

	public void stop() {
		player.stop();
	}

	public int getState() {
		return player.getState();
	}

	/** In ms. */
	public int getDuration() {
		return player.getDuration();
	}

	/** In ms. */
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/** Holds play and pause commands and onPrepared back while the page is not shown. */
	public void playerPause() {
		player.playerPause();
	}

	public void playerResume() {
		player.playerResume();
	}

	public void setCallBackListener(VideoCallBackListener listener) {
		videoCallBackListener = listener;
	}

	private final BaseVideoCallBackListener2 listener = new BaseVideoCallBackListener2() {
		@Override
		public void onBufferingUpdate(BaseMediaPlayer2 mp, int percent) {
			VideoCallBackListener l = videoCallBackListener;
			if (l != null) {
				l.onBufferingUpdate(MyMediaPlayer.this, percent);
			}
		}

		@Override
		public void onPrepared(BaseMediaPlayer2 mp) {
			VideoCallBackListener l = videoCallBackListener;
			if (l != null) {
				l.onPrepared(MyMediaPlayer.this);
			}
		}

		@Override
		public void onPlayResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq) {
			VideoCallBackListener l = videoCallBackListener;
			if (l != null) {
				l.onPlayResponse(MyMediaPlayer.this, isOK, CSeq);
			}
		}

		@Override
		public void onPauseResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq) {
			VideoCallBackListener l = videoCallBackListener;
			if (l != null) {
				l.onPauseResponse(MyMediaPlayer.this, isOK, CSeq);
			}
		}

		@Override
		public void onCompletion(BaseMediaPlayer2 mp) {
			VideoCallBackListener l = videoCallBackListener;
			if (l != null) {
				l.onCompletion(MyMediaPlayer.this);
			}
		}

		@Override
		public boolean onInfo(BaseMediaPlayer2 mp, int what, String describe) {
			VideoCallBackListener l = videoCallBackListener;
			return l != null && l.onInfo(MyMediaPlayer.this, what, describe);
		}

		@Override
		public boolean onError(BaseMediaPlayer2 mp, int what, String describe) {
			VideoCallBackListener l = videoCallBackListener;
			return l != null && l.onError(MyMediaPlayer.this, what, describe);
		}
	};
}
