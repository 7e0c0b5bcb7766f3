package com.syterix.mylibstbngb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.syterix.mymediaplayer.base.MTVOSMediaPlayerCallBackListener;

/**
 * Stand-in for the set-top box's player, a device class (not rebuilt) that MTVOSMediaPlayer loads by
 * name; on the test class path only. It answers prepare, seek, start and pause on the main thread, as
 * the box does.
 */
public class TVOSMediaPlayer {
	public static String source;
	private final Handler main = new Handler(Looper.getMainLooper());
	private MTVOSMediaPlayerCallBackListener listener;
	private boolean playing = false;
	private int position = 0;

	public TVOSMediaPlayer(Activity activity) {
	}

	public void setOnMediaCallBackListener(MTVOSMediaPlayerCallBackListener listener) {
		this.listener = listener;
	}

	public void setDataSource(String url) {
		source = url;
	}

	public void prepareAsync() {
		main.post(() -> listener.onPrepared());
	}

	public void seekTo(int cSeq, int msec) {
		position = msec;
		main.post(() -> listener.onSeekResponse(true, cSeq));
	}

	public void start(int cSeq) {
		playing = true;
		main.post(() -> listener.onPlayResponse(true, cSeq));
	}

	public void pause(int cSeq) {
		playing = false;
		main.post(() -> listener.onPauseResponse(true, cSeq));
	}

	public boolean isPlaying() {
		return playing;
	}

	public int getDuration() {
		return 60000;
	}

	public int getCurrentPosition() {
		return position;
	}
}
