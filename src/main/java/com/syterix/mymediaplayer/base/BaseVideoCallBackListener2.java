package com.syterix.mymediaplayer.base;

/**
 * Events of a BaseMediaPlayer2, which passes itself as the source in place of its inner player.
 */
public interface BaseVideoCallBackListener2 {
	void onBufferingUpdate(BaseMediaPlayer2 mp, int percent);

	void onPrepared(BaseMediaPlayer2 mp);

	void onPlayResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq);

	void onPauseResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq);

	void onCompletion(BaseMediaPlayer2 mp);

	boolean onInfo(BaseMediaPlayer2 mp, int what, String describe);

	boolean onError(BaseMediaPlayer2 mp, int what, String describe);
}
