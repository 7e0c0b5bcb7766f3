package com.syterix.mymediaplayer;

/**
 * Events of a MyMediaPlayer. They arrive on the main thread.
 */
public interface VideoCallBackListener {
	void onBufferingUpdate(MyMediaPlayer mp, int percent);

	void onPrepared(MyMediaPlayer mp);

	void onPlayResponse(MyMediaPlayer mp, boolean isOK, int CSeq);

	void onPauseResponse(MyMediaPlayer mp, boolean isOK, int CSeq);

	void onCompletion(MyMediaPlayer mp);

	boolean onInfo(MyMediaPlayer mp, int what, String msg);

	boolean onError(MyMediaPlayer mp, int what, String msg);
}
