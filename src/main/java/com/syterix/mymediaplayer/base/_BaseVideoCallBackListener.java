package com.syterix.mymediaplayer.base;

/**
 * Events of one concrete player, with that player as the source.
 */
public interface _BaseVideoCallBackListener {
	void onBufferingUpdate(_BaseMediaPlayer mp, int percent);

	void onPrepared(_BaseMediaPlayer mp);

	void onPlayResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq);

	void onPauseResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq);

	void onCompletion(_BaseMediaPlayer mp);

	boolean onInfo(_BaseMediaPlayer mp, int what, String describe);

	boolean onError(_BaseMediaPlayer mp, int what, String describe);
}
