package com.syterix.mymediaplayer.rtsp;

import android.os.Handler;

/**
 * PLAY from range ("npt = 90.5-", or null to go on from where the stream is) at the given scale.
 */
public class rtspPlay extends rtspCommand {
	public float scale = 1;
	private final String range;

	public rtspPlay(String range, Handler handler) {
		super(Option.play, handler);
		this.range = range;
	}

	@Override
	String headers() {
		String headers = "Scale: " + scale + "\r\n";
		if (range != null) {
			headers += "Range: " + range.replace(" ", "") + "\r\n";
		}
		return headers;
	}
}
