/*
 * Hosts a media player that is created by class name through reflection inside this
 * FrameLayout-based view, and receives that player's events back through the callback interface it
 * implements. An integer state tracks progress: 1 means the source is set, 2 preparing, 3
 * prepared, 4 playing and 5 paused. setDataSource stores the URL and may call prepareAsync, which
 * builds a fresh player, registers this object as its listener, attaches the surface and starts
 * preparing. Play and pause requests arrive as PlayTask objects, and the seek, play and pause
 * responses either run the next pending task or finish the single one whose CSeq matches.
 */
package com.syterix.mymediaplayer.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterix.mylibbase.ReflectionUtils;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mymediaplayer.MyMediaPlayer;

public final class MTVOSMediaPlayer extends _BaseMediaPlayer implements
		MTVOSMediaPlayerCallBackListener {
	private Activity activity;
	/**
	 * The reflected player instance, or null when none exists. Every helper except
	 * extTVOSMediaPlayerOrThrow skips the call while it is null.
	 */
	private Object mediaPlayer;
	private TextView bufferTextView = null;
	
	/**
	 * Cleared by release(), which setDataSource calls before storing a new URL.
	 */
	private String _url = null;
	private static Logger Log = Logger.getLogger(MTVOSMediaPlayer.class);
	private  static String CLASS_TVOSMEDIAPLAYER="com.syterix.mylibstbngb.TVOSMediaPlayer";
	/**
	 * Controls whether a buffering start shows the percentage overlay. Buffering end hides the
	 * overlay either way.
	 */
	private boolean isShowBufferText=false;

	public MTVOSMediaPlayer(Context context, Activity activity) {
		this(context, null , activity);
	}

	public MTVOSMediaPlayer(Context context, AttributeSet attrs ,Activity activity ) {
		this(context, attrs, 0 , activity);
	}

	/**
	 * Adds the buffering overlay hidden and anchored bottom-right with 50px margins, so it sits
	 * above whatever surface the base class adds later.
	 */
	public MTVOSMediaPlayer(Context context, AttributeSet attrs, int defStyle ,Activity activity) {
		super(context, attrs, defStyle);
		surfaceType = MyMediaPlayer.SurfaceType.FrameLayout;
		bufferTextView =new TextView(context);
		FrameLayout.LayoutParams bufferParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		bufferParams.gravity=Gravity.BOTTOM | Gravity.RIGHT;
		bufferParams.setMargins(0, 0, 50, 50);
		bufferTextView.setPadding(20,3,20,5);
		bufferTextView.setBackgroundColor(0xE0666666);
		bufferTextView.setTextColor(0xFFFFFFFF);
		bufferTextView.setVisibility(View.GONE);
		addView(bufferTextView,bufferParams);
		this.activity =activity;
	}
	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The base is the size DisplayUtil.px2sp gives for 28 on a 1920x1080 layout, scaled by
        // width/1920. A 960px-wide view gets half of it.
        if (changed) {
            float svWidth = r - l;

            // scale the text size relative to a 1920px wide layout
            float textSize = svWidth * DisplayUtil.px2sp(getContext(),1920,1080,28.0F) / 1920.0F;
            bufferTextView.setTextSize(textSize);
        }
    }

	/**
	 * Turning the option off hides the overlay at once. Turning it on shows nothing until the next
	 * buffering start.
	 */
	public void setIsShowBufferText(boolean _isShowBufferText){
		isShowBufferText=_isShowBufferText;
		if(!isShowBufferText) bufferTextView.setVisibility(View.GONE);
	}

	@Override
	public boolean setDataSource(String url, boolean prepareAsync) {
		// A null or empty URL returns false after release() has already dropped the previous one.
		release();
		boolean result = true;
		if (url != null && url.length() > 0) {
			Log.info("setDataSource(url=" + url + ")");
			// Only state 1 lets prepareAsync proceed.
			_url = new String(url);
			state = 1;
			if (prepareAsync == true) {
				result = prepareAsync(-1);
			}
		} else result = false;
		return result;
	}
	
	/**
	 * Calls a no-argument method by name, logging any failure instead of throwing it.
	 */
	private void extTVOSMediaPlayer(String method){
		if(mediaPlayer != null && !TextUtils.isEmpty(method)){
			try{
				ReflectionUtils.extMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, method);
			}catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}
	
	/**
	 * Single-argument variant. The parameter type must match the player's declared signature for
	 * the lookup to work.
	 */
	private void extTVOSMediaPlayer(String method , Class<?> classes, Object object){
		if(mediaPlayer != null && !TextUtils.isEmpty(method)
				&&classes!=null){
			Class<?>[] cc = {classes};
			try{
				ReflectionUtils.extMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, method, cc , new Object[]{object});
			}catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}
	
	/**
	 * seekTo takes the request sequence number first and the position in milliseconds second.
	 */
	private void extTVOSMediaPlayerSeekTo(int cSeq , int msec){
		if(mediaPlayer != null){
			Class<?>[] cc = {int.class,int.class};
			try{
				ReflectionUtils.extMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, "seekTo", cc , new Object[]{cSeq, msec});
			}catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}
	
	/**
	 * Skips the null check and rethrows as IllegalStateException, so prepareAsync's catch tears
	 * the player down when this call fails.
	 */
	private void extTVOSMediaPlayerOrThrow(String method , Class<?> classes, Object object){
		try{
			ReflectionUtils.extMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, method, new Class<?>[]{classes} , new Object[]{object});
		}catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Reports false when no player exists or the reflective call fails.
	 */
	private boolean isPlaying(){
		boolean result = false;
		if(mediaPlayer != null){
			try{
				result = ReflectionUtils.getBooleanByMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, "isPlaying");
			}catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
				result = false;
			}
		}
		Log.info("isPlaying()" + result);
		return result;
	}

	/**
	 * Any previous player is released before a new one is built with the activity. If construction
	 * fails, mediaPlayer stays null and the listener and display calls become no-ops.
	 */
	private void createMediaPlayer() {
		Log.info("createMediaPlayer()");
		createSurface();
		if (videoView != null && videoView.getVisibility() != getVisibility()) {
			videoView.setVisibility(getVisibility());
		}
		if (mediaPlayer != null) {
			extTVOSMediaPlayer("release");
			mediaPlayer = null;
		}
		Class<?>[] cc = {Activity.class};
		try{
			mediaPlayer = ReflectionUtils.newObjectByClassName(CLASS_TVOSMEDIAPLAYER, cc, new Object[]{activity});
		}catch (Exception e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		extTVOSMediaPlayer("setOnMediaCallBackListener",MTVOSMediaPlayerCallBackListener.class,this);
		if(videoView!=null){
			extTVOSMediaPlayer("setDisplay",FrameLayout.class,videoView);
		}
	}

	@Override
	public boolean prepareAsync(int msec) {
		boolean result = false;
		// Acts only in state 1, so a repeated call after preparation has started returns false.
		if (state == 1) {
			if (isShowLoadingIcon) loadingView.setVisibility(View.VISIBLE);

			if (_url != null) {
				try {
					Log.info("prepareAsync(url=" + _url + ")");
					createMediaPlayer();
					if (mediaPlayer == null) throw new IllegalStateException("player not created");
					// A failure here stops everything. A failure of the following prepareAsync
					// call is only logged, and state still becomes 2.
					extTVOSMediaPlayerOrThrow("setDataSource",String.class,_url);
					extTVOSMediaPlayer("prepareAsync");
					state = 2;
					result = true;
				}
				catch (IllegalArgumentException e) {
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				}
				catch (IllegalStateException e) {
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				}
				catch (SecurityException e) {
					stop(true);
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
		return result;
	}

	@Override
	public boolean restart() {
		Log.info("restart()");
		// Stops the current player and prepares the stored URL again, returning that result. It
		// returns false if no source was ever set.
		if (state >= 1) {
			stop(true);
			if (_url != null){
				return prepareAsync(-1);
			}
		}
		return false;
	}

	@Override
	public Object getCurrentDataSource() {
		// Returns a copy of the URL, or null when none is stored.
		if ( ! TextUtils.isEmpty(_url)) {
			return new String(_url);
		}
		return null;
	}

	@Override
	public int getDuration() {
		int dur = 0;
		// Before onPrepared (state below 3) this reports 0 without querying the player.
		if (state >= 3 && mediaPlayer != null) {
			try {
				dur = ReflectionUtils.getIntByMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, "getDuration");
			}
			catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
				dur = 0;
			}
		}
		Log.info("getDuration():" + dur );
		return dur;
	}

	@Override
	public int getCurrentPosition() {
		int msec = 0;
		if (state >= 3 && mediaPlayer != null) {
			try {
				msec = ReflectionUtils.getIntByMethod(CLASS_TVOSMEDIAPLAYER, mediaPlayer, "getCurrentPosition");
			}
			catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
				msec = 0;
			}
		}
		Log.info("getCurrentPosition():" + msec);
		return msec;
	}

	@Override
	protected boolean play(PlayTask task) {
		// A negative jumpToNPT means resume without seeking. Either way this returns false, and
		// the outcome arrives later through onSeekResponse or onPlayResponse.
		int msec = task.jumpToNPT;
		int cSeq = task.CSeq;
		Log.info("play(scale=" + task.scale + ",msec=" + task.jumpToNPT + ",CSeq=" + cSeq + ")");
		if (state >= 3 && mediaPlayer != null) {
			if (msec >= 0) {
				// The target is clamped between 3000 and duration minus 10000. With duration
				// 60000, 55000 becomes 50000 and 1000 becomes 3000. With duration 8000 the cap is
				// -2000, and the floor then lifts it to 3000.
				if (msec > getDuration() - 10000) {
					msec = getDuration() - 10000; 
				}
				if (msec < 3000) msec = 3000;
				extTVOSMediaPlayerSeekTo(cSeq, msec);
				task.processing = true;
			}
			else {
				extTVOSMediaPlayer("start", int.class, cSeq);
				task.processing = true;
			}
		}
		return false;
	}
	
	@Override
	protected boolean pause(PlayTask task) {
		int cSeq = task.CSeq;
		// Uses the same clamping as play. After a seek, onSeekResponse issues the actual pause.
		int msec = task.jumpToNPT;
		Log.info("pause(" + msec + "," + cSeq + ")");
		if (state >= 3 && mediaPlayer != null) {
			if (msec >= 0) {
				if (msec > getDuration() - 10000) {
					msec = getDuration() - 10000; 
				}
				
				if (msec <= 3000 ) msec = 3000;
				extTVOSMediaPlayerSeekTo(cSeq, msec);
				task.processing = true;
			}
			else {
				extTVOSMediaPlayer("pause",int.class, cSeq);
				task.processing = true;
			}
		}
		return false;
	}

	@Override
	public void stop(boolean removeSurface) {
		// The player is stopped, reset and released in that order, and the reference is dropped
		// before the base teardown.
		bufferTextView.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			extTVOSMediaPlayer("stop");
			extTVOSMediaPlayer("reset");
			extTVOSMediaPlayer("release");
			mediaPlayer = null;
		}
		super.stop(removeSurface);
	}

	@Override
	protected void release() {
		// Clearing the URL after the base release stops restart and prepareAsync from reusing it.
		super.release();
		_url = null;
	}


	@Override
	public void onPrepared() {
		Log.info("onPrepared()");
		loadingView.setVisibility(View.GONE);
		state = 3;
		synchronized (playTasks) {
			if (playerIsPause == false) {
				if (playTasks.size() > 0) {
					runTask();
				}
				else if (_videoCallBackListener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (_videoCallBackListener != null) {
								_videoCallBackListener.onPrepared(MTVOSMediaPlayer.this);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onBufferingUpdate(int percent) {
		// The overlay text changes only while a listener is set, and its visibility is left to
		// onInfo.
		if(_videoCallBackListener != null) { 
			_videoCallBackListener.onBufferingUpdate(this,percent);
			bufferTextView.setText("缓冲中..." + percent +"%");
		}
	}

	@Override
	public void onCompletion() {
		// Completion counts only after preparation. Earlier it is logged as an error and not
		// forwarded.
		if (state >= 3) {
			Log.info("onCompletion()");
			if (_videoCallBackListener != null) { 
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (_videoCallBackListener != null) { 
							_videoCallBackListener.onCompletion(MTVOSMediaPlayer.this);
						}
					}
				});
			}
		}
		else {
			Log.error("onCompletion() error");
		}
	}

	@Override
	public void onSeekResponse(boolean success, int cSeq) {
		Log.info("onSeekResponse()");
		// With two or more tasks the next one runs. With one play task (option 1) and a matching
		// CSeq, a stopped player is started and onPlayResponse finishes the task, while a running
		// player finishes it here as state 4. Pause tasks (option 2) mirror this with state 5 and
		// scale 0. A mismatched CSeq leaves the task pending.
		if (state >= 3) {
			synchronized (playTasks) {
				if (playTasks.size() >= 2) {
					runTask();
				}
				else if (playTasks.size() == 1) {
					if (playTasks.get(0).option == 1) {
						if (playTasks.get(0).CSeq == cSeq) {
							if (!isPlaying()) {
								extTVOSMediaPlayer("start",int.class, cSeq);
							}
							else {
								state = 4;
								_onPlayResponse(cSeq, success);
								playTasks.clear();
							}
						}
					}
					else if (playTasks.get(0).option == 2) {
						if (playTasks.get(0).CSeq == cSeq) {
							if (isPlaying()) {
								extTVOSMediaPlayer("pause",int.class, cSeq);
							}
							else {
								state = 5;
								scale = 0;
								_onPauseResponse(cSeq, success);
								playTasks.clear();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onPlayResponse(boolean success, int cSeq) {
		Log.info("onPlayResponse()isOK=" + success+";playTasks.size()="+playTasks.size());
		// The caller hears of the play only when CSeq matches, but state follows the player's real
		// isPlaying and the single task is cleared in both cases.
		if (playTasks.size() >= 2) {
			runTask();
		}
		else if (playTasks.size() == 1) {
			if (playTasks.get(0).CSeq == cSeq) {
				_onPlayResponse(cSeq, success);
				
			}
			if (isPlaying()) {
				state = 4;
				scale = 1;
				Log.info("onPlayResponse()state="+state);
			}
			playTasks.clear();
		}
	}

	@Override
	public void onPauseResponse(boolean success, int cSeq) {
		// Mirrors onPlayResponse: state becomes 5 only if the player has actually stopped playing.
		if (playTasks.size() >= 2) {
			runTask();
		}
		else if (playTasks.size() == 1) {
			if (playTasks.get(0).CSeq == cSeq) {
				_onPauseResponse(cSeq, success);
			}
			
			if (!isPlaying()) {
				state = 5;
				scale = 0;
			}
			playTasks.clear();
		}
	}

	@Override
	public void onInfo(int what,String message) {
		// The code is forwarded before the overlay is handled. A buffering start resets the text
		// to 0% until onBufferingUpdate reports progress.
		Log.debug("onInfo(code=" + what + ",message=" + message + ")");
		_onInfo(what, message);
		switch (what) {
		case MEDIA_INFO_BUFFERING_START:
			if(isShowBufferText) {
				bufferTextView.setText("缓冲中...0%");
				bufferTextView.setVisibility(View.VISIBLE);
			}
			break;
		case MEDIA_INFO_BUFFERING_END:
			bufferTextView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(int what,String message) {
		// The error is forwarded first, then the player and surface are torn down, so state must
		// be rebuilt through setDataSource or restart.
		Log.error("onError(what=" + what + ",message=" + message + ")");
		_onError(what, message);
		stop(true);
	}
}
