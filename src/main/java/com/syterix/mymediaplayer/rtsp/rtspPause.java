/*
 * PAUSE with no headers or body of its own; its reply gives Range and Scale.
 */
package com.syterix.mymediaplayer.rtsp;

import android.os.Handler;

public class rtspPause extends rtspCommand {
	public rtspPause(Handler handler) {
		super(Option.pause, handler);
	}
}
