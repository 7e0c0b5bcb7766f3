package com.syterix.mymediaplayer.base;

import android.content.Context;

/**
 * Plays a btRtspPlayer:// source, which names an RTSP stream (btRtspPlayer://host/path is
 * rtsp://host/path), through the platform player.
 */
public class BangTianRTSPPlayer extends M3UMediaPlayer {
	private static final String SCHEME = "btRtspPlayer://";

	public BangTianRTSPPlayer(Context context) {
		super(context);
	}

	@Override
	public boolean setDataSource(String url, boolean prepareAsync) {
		if (url != null && url.startsWith(SCHEME)) {
			url = "rtsp://" + url.substring(SCHEME.length());
		}
		return super.setDataSource(url, prepareAsync);
	}

	public void setMute(boolean mute) {
		player.setMute(mute);
	}
}
