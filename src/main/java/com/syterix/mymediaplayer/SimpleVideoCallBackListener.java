/*
 * Gives every VideoCallBackListener event an empty body, so a subclass overrides only the events
 * it handles.
 */
package com.syterix.mymediaplayer;

/**
 * A VideoCallBackListener that does nothing, so a caller overrides only the events it needs.
 */
public class SimpleVideoCallBackListener implements VideoCallBackListener {
	@Override
	public void onBufferingUpdate(MyMediaPlayer mp, int percent) {
	}

	@Override
	public void onPrepared(MyMediaPlayer mp) {
	}

	@Override
	public void onPlayResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
	}

	@Override
	public void onPauseResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
	}

	@Override
	public void onCompletion(MyMediaPlayer mp) {
	}

	/**
	 * Returning false marks the info or error as not handled, and MyMediaPlayer passes this answer
	 * straight back to its player.
	 */
	@Override
	public boolean onInfo(MyMediaPlayer mp, int what, String msg) {
		return false;
	}

	@Override
	public boolean onError(MyMediaPlayer mp, int what, String msg) {
		return false;
	}
}
