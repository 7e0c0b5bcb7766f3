package com.syterix.mymediaplayer.base;

/**
 * Callbacks from the reflected player back into MTVOSMediaPlayer. Each cSeq echoes the sequence
 * number passed to seekTo, start or pause, and is used to match the pending task.
 */
public interface MTVOSMediaPlayerCallBackListener{
	
	/**
	 * TVOS info codes overlap the TVOS error codes numerically, for example 1000 to 1011. Meaning
	 * depends on whether a code arrives through onInfo or onError.
	 */
	public static final int TVOS_MEDIA_INFO_START_SUCCESS=1000;
	
	public static final int TVOS_MEDIA_INFO_TUNE_LOCK_SUCCES=1001;
	
	public static final int TVOS_MEDIA_INFO_TUNE_LOCK_LOST=1002;
	
	public static final int TVOS_MEDIA_INFO_NO_STREAM=1003;
	
	public static final int TVOS_MEDIA_INFO_STREAM_RECOVER=1004;
	
	public static final int TVOS_MEDIA_INFO_AUDIO_DECODE_SUCCESS=1005;
	
	public static final int TVOS_MEDIA_INFO_VIDEO_DECODE_SUCCESS=1006;
	
	public static final int TVOS_MEDIA_INFO_PACE_CHANGE=1007;
	
	public static final int TVOS_MEDIA_INFO_DVB_CA_READY=1100;
	
	public static final int TVOS_MEDIA_INFO_DVB_CA_NOT_READY=1101;
	
	public static final int TVOS_MEDIA_INFO_VOD_END_OF_STREAM=1300;
	
	public static final int TVOS_MEDIA_INFO_VOD_BEGIN_OF_STREAM=1301;
	
	
	/**
	 * Error codes mostly run in sequence from 1000. VOD_SEARCH_FAILD uses 1300, and
	 * VOD_OUT_OF_RANGE uses 1023.
	 */
	public static final int TVOS_MEDIA_ERROR_START_FAILD=1000;
	
	public static final int TVOS_MEDIA_ERROR_SETPACE_FAILD=1001;
	
	public static final int TVOS_MEDIA_ERROR_SEEK_FAILD=1002;
	
	public static final int TVOS_MEDIA_ERROR_PAUSE_FAILD=1003;
	
	public static final int TVOS_MEDIA_ERROR_RESUME_FAILD=1004;
	
	public static final int TVOS_MEDIA_ERROR_STOP_FAILD=1005;
	
	public static final int TVOS_MEDIA_ERROR_URL_INVALID=1006;
	
	public static final int TVOS_MEDIA_ERROR_RESOURCE_UNAVAILABLE=1007;
	
	public static final int TVOS_MEDIA_ERROR_AUDIO_DECODE_ERROR=1008;
	
	public static final int TVOS_MEDIA_ERROR_VIDEO_DECODE_ERROR=1009;
	
	public static final int TVOS_MEDIA_ERROR_UNSUPPORT_VIDEO_DEC=1010;
	
	public static final int TVOS_MEDIA_ERROR_UNSUPPORT_AUDIO_DEC=1011;
	
	public static final int TVOS_MEDIA_ERROR_CONNECT_FAILD=1012;
	
	public static final int TVOS_MEDIA_ERROR_VOD_SEARCH_FAILD=1300;
	
	public static final int TVOS_MEDIA_ERROR_VOD_OUT_OF_RANGE=1023;
	
	
	/**
	 * The video is streamed and its container is not valid for progressive
	 * playback.
	 */
	public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

	/**
	 * The media server died.
	 */
	public static final int MEDIA_ERROR_SERVER_DIED = 100;

	/**
	 * Unspecified media player error.
	 */
	public static final int MEDIA_ERROR_UNKNOWN = 1;
	
	
	/**
	 * The media is improperly interleaved.
	 */
	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

	/**
	 * The media cannot be seeked (e.g live stream)
	 */
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

	/**
	 * A new set of metadata is available.
	 */
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;
	
	/**
	 * A new set of external metadata is available.
	 */
	public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;

	/**
	 * Subtitle track was not supported by the media framework.
	 */
	public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

	/**
	 * Reading the subtitle track takes too long.
	 */
	public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

	/**
	 * Unknown info.
	 */
	public static final int MEDIA_INFO_UNKNOWN = 1;

	/**
	 * The player was started as the next player.
	 */
	public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

	/**
	 * The player just pushed the very first video frame for rendering.
	 */
	public static final int MEDIA_INFO_RENDERING_START = 3;


	/**
	 * A streaming source ran out of data. The player may attempt to
	 * recover from this condition by re-buffering or other technique.
	 */
	public static final int MEDIA_INFO_BUFFERING_START = 701;

	/**
	 * A streaming source which ran out of data has sufficiently re-buffered, and 
	 * it's playback will resume.
	 */
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	/**
	 * Extra information about the quality of a streaming data source
	 */
	public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

	/**
	 * The video is too complex for the decoder: it can't decode frames fast
	 * enough.
	 */
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

	void onPrepared();

	/**
	 * Percent is shown directly in the buffering text.
	 */
	void onBufferingUpdate(int percent);

	void onCompletion();

	void onSeekResponse(boolean success, int cSeq);

	void onPlayResponse(boolean success, int cSeq);

	void onPauseResponse(boolean success, int cSeq);

	void onInfo(int what, String message);

	void onError(int what, String message);

}
