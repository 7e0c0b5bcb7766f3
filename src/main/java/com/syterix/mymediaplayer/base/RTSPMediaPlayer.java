package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.syterix.mylibbase.ReflectionUtils;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mymediaplayer.MyMediaPlayer;
import com.syterix.mymediaplayer.rtsp.RTSPSocket;
import com.syterix.mymediaplayer.rtsp.rtspAnnounce;
import com.syterix.mymediaplayer.rtsp.rtspCommand;
import com.syterix.mymediaplayer.rtsp.rtspGetParameter;
import com.syterix.mymediaplayer.rtsp.rtspPause;
import com.syterix.mymediaplayer.rtsp.rtspPlay;
import com.syterix.mymediaplayer.rtsp.rtspSetup;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A view that runs an RTSP session through RTSPSocket and plays the stream the server sets up.
 * With "udp" transport the stream is decoded by IjkMediaPlayer or MediaPlayer, chosen by
 * MyMediaPlayer.loadIjkPlayer. With "qam" it goes to an object of the class named by
 * CLASS_NGBMEDIA, created by reflection. State values used here: 1 source set, 2 socket open and
 * awaiting the SETUP reply, 3 SETUP accepted, 4 playing, 5 paused.
 */
public final class RTSPMediaPlayer extends _BaseMediaPlayer
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
		tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener, tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener,
		tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener, tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener
{
	/**
	 * Delay between GET_PARAMETER keep-alives: 600000 ms is 10 minutes; each accepted PLAY or
	 * GET_PARAMETER reply, and each Scale_Changed notice with a position, schedules the next one.
	 */
	private static final long GETPARAMETER_HEARTBEAT = 600000L;
	private static Logger Log = Logger.getLogger(RTSPMediaPlayer.class);
	private static String CLASS_NGBMEDIA = "com.syterix.mylibstbngb.NGBMedia";
	private static String CLASS_STBINFO = "com.syterix.mylibstbngb.STBInfo";
	/**
	 * Read from CLASS_STBINFO in the static block; if that lookup fails it stays 0, and then the
	 * tune and udp branches of rtspResponseHandler, which need tuneTime < MAX_TUNE_TIMES, are
	 * never entered.
	 */
	private static int MAX_TUNE_TIMES = 0;
	private MediaPlayer mediaPlayer;
	private tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer;
	/**
	 * Reset to 0 whenever a player is built or stopped; the size-changed callbacks fill each only
	 * while it is 0, so the first size seen sticks until the next reset or onPrepared.
	 */
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Used both as the flag for "a player has a surface" and as the lock around every
	 * setSurface/setDisplay call, so the delayed createSurfaceHandler check sees a consistent
	 * value.
	 */
	private final AtomicBoolean haveSurface = new AtomicBoolean(false);
	/**
	 * Set only in the udp onPrepared callbacks; until then setFixVideoSize falls back to
	 * MATCH_PARENT.
	 */
	private boolean mediaplayerPrepared = false;
	/**
	 * Instance of CLASS_NGBMEDIA, used only through ReflectionUtils; it exists only while a qam
	 * session has been tuned.
	 */
	private Object ngbMedia;
	/**
	 * Open RTSP connection; non-null from a successful prepareAsync until stop, and also used as
	 * the lock for sending commands.
	 */
	private RTSPSocket rtsp = null;
	/**
	 * SETUP command built from the URL; stop does not clear it, so restart can reuse it, but
	 * release does.
	 */
	private rtspSetup _rtspSetup = null;
	/**
	 * Either "udp" or "qam" once prepareAsync accepts the setup, chosen by the SETUP's Transport;
	 * it decides which decoder stop releases and which PLAY branch runs.
	 */
	private String transport = null;
	private String _url = null;

	public RTSPMediaPlayer(Context context) {
		this(context, null);
	}

	public RTSPMediaPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RTSPMediaPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Sizes the surface to fit inside maxWidth x maxHeight while keeping the video's aspect ratio.
	 * Example with a 1920x1080 view and 640x480 video: height 480*1920/640 = 1440 is over 1080, so
	 * the height becomes 1080 and the width 640*1080/480 = 1440. A 1280x720 video gives
	 * 720*1920/1280 = 1080, which fits, so it fills 1920x1080.
	 */
	private void setFixVideoSize(int maxWidth, int maxHeight, int mWidth, int mHeight) {
		Log.info("setFixVideoSize(w="+maxWidth+",h="+maxHeight+",mWidth="+mWidth+",mHeight="+mHeight+")");
		// Any missing player, unprepared player, zero video size or non-zero scaleType makes the
		// surface fill the view instead; the zero check also keeps the divisions below from
		// dividing by zero.
		if ((iMediaPlayer == null && mediaPlayer == null) || (!mediaplayerPrepared) || mWidth <= 0 || mHeight <= 0 || scaleType != 0) {
			surfaceViewLayoutParams.width = LayoutParams.MATCH_PARENT;
			surfaceViewLayoutParams.height = LayoutParams.MATCH_PARENT;
			setSurfaceLayoutParams();
		} else {
			int newWidth = maxWidth;
			int newHeight = mHeight * maxWidth / mWidth;
			if (newHeight > maxHeight){
				newHeight = maxHeight;
				newWidth = mWidth * maxHeight / mHeight;
			}
			surfaceViewLayoutParams.width = newWidth;
			surfaceViewLayoutParams.height = newHeight;
			setSurfaceLayoutParams();
			Log.info("setFixVideoSize:newWidth="+newWidth+",newHeight="+newHeight);
		}
	}

	/**
	 * Posts the resize to a Handler on the current thread, so setFixVideoSize runs after this call
	 * returns, using the new w and h captured here and the video size at that moment.
	 */
	@Override
	protected final void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w != oldw || h != oldh){
			Log.info("onSizeChanged(w="+w+",h="+h+",oldw="+oldw+",oldh="+oldh+")");
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if(mediaPlayer != null || iMediaPlayer != null){
						setFixVideoSize(w,h,videoWidth,videoHeight);
					}
				}
			});
		}
	}

	/**
	 * When the layout moves and a qam decoder exists, the player box is recomputed from the view's
	 * new screen position through setPlayerBoxHandler.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.info("onLayout(changed="+changed+",left="+left+",top="+top+",right="+right+",bottom="+bottom+")");
		if(changed && ngbMedia != null){
			setPlayerBoxHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Binds whichever decoders exist to the surface built by the base class; the Android and Ijk
	 * players also set haveSurface so the delayed createSurfaceHandler check does nothing.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
		super.onSurfaceTextureAvailable(surface, w, h);
		if(mediaPlayer != null && RTSPMediaPlayer.this.surface != null){
			Log.info("onSurfaceTextureAvailable mediaPlayer.setSurface(surface)");
			synchronized (haveSurface){
				mediaPlayer.setSurface(RTSPMediaPlayer.this.surface);
				haveSurface.set(true);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(iMediaPlayer != null && RTSPMediaPlayer.this.surface != null){
			Log.info("onSurfaceTextureAvailable iMediaPlayer.setSurface(surface)");
			synchronized (haveSurface){
				iMediaPlayer.setSurface(RTSPMediaPlayer.this.surface);
				haveSurface.set(true);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(ngbMedia != null && RTSPMediaPlayer.this.surface != null){
			Log.info("onSurfaceTextureAvailable ngbMedia.setSurface(surface)");
			Class[] parameterTypes = {Surface.class};
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes, new Object[]{RTSPMediaPlayer.this.surface});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	/**
	 * Detaches every existing decoder from the old surface and clears haveSurface. The base
	 * class's result is ignored and false is returned.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		super.onSurfaceTextureDestroyed(surface);
		if(RTSPMediaPlayer.this.mediaPlayer != null){
			synchronized (haveSurface){
				RTSPMediaPlayer.this.mediaPlayer.setSurface(null);
				haveSurface.set(false);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(RTSPMediaPlayer.this.iMediaPlayer != null){
			synchronized (haveSurface){
				RTSPMediaPlayer.this.iMediaPlayer.setSurface(null);
				haveSurface.set(false);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(ngbMedia != null){
			Class[] parameterTypes = {Surface.class};
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes, new Object[]{});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return false;
	}

	/**
	 * The SurfaceHolder form of the binding: each player gets both display and surface, and it
	 * happens only when both the holder and the surface exist.
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		if(mediaPlayer != null && surfaceHolder != null && surface != null){
			synchronized (haveSurface){
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setSurface(surface);
				haveSurface.set(true);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(iMediaPlayer != null && surfaceHolder != null && surface != null){
			synchronized (haveSurface){
				iMediaPlayer.setDisplay(surfaceHolder);
				iMediaPlayer.setSurface(surface);
				haveSurface.set(true);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(ngbMedia != null){
			Class[] parameterTypes = {SurfaceHolder.class};
			Class[] parameterTypes1 = {Surface.class};
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes, new Object[]{surfaceHolder});
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes1, new Object[]{surface});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	/**
	 * Detaches display and surface from any existing decoder so none keeps drawing to a destroyed
	 * holder.
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if(mediaPlayer != null){
			synchronized (haveSurface){
				mediaPlayer.setDisplay(null);
				mediaPlayer.setSurface(null);
				haveSurface.set(false);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(iMediaPlayer != null){
			synchronized (haveSurface){
				iMediaPlayer.setDisplay(null);
				iMediaPlayer.setSurface(null);
				haveSurface.set(false);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		if(ngbMedia != null){
			Class[] parameterTypes = {SurfaceHolder.class};
			Class[] parameterTypes1 = {Surface.class};
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes, new Object[]{});
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes1, new Object[]{});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	@Override
	public boolean setDataSource(String url,boolean prepareAsync) {
		release();
		if(!TextUtils.isEmpty(url) && url.startsWith("rtsp://")){
			Log.info("setDataSource(url="+url+")");
			_url = new String(url);
			_rtspSetup = new rtspSetup(url);
			// If the SETUP built from the URL is not valid, both fields are cleared again and
			// false is returned, leaving state unchanged.
			if ( _rtspSetup.checkValid()) {
				// Each command takes the next value of the shared CSeq counter; replies are
				// matched back to their play tasks by it.
				_rtspSetup.CSeq = ++CSeq;
				_rtspSetup.setHandler(rtspResponseHandler);
				state = 1;
				if(prepareAsync){
					return prepareAsync(-1);
				} else {
					return true;
				}
			} else {
				_url = null;
				_rtspSetup = null;
				return false;
			}
		}else {
			return false;
		}
	}

	/**
	 * Works only in state 1 with a SETUP present; msec is only logged. init() fills Transport, and
	 * only "udp" or "qam" go on to open the socket; anything else returns false with nothing
	 * opened.
	 */
	@Override
	public boolean prepareAsync(final int msec) {
		Log.info("prepareAsync("+msec+")");
		if (state == 1) {
			if(isShowLoadingIcon){
				loadingView.setVisibility(View.VISIBLE);
			}
			if(_rtspSetup != null){
				_rtspSetup.init();
				if (_rtspSetup.Transport != null && (_rtspSetup.Transport.compareTo("udp") == 0 || _rtspSetup.Transport.compareTo("qam") == 0)) {
					transport = _rtspSetup.Transport;
					try {
						// Creating the socket is given the SETUP (whose handler is
						// rtspResponseHandler) and the announce handler; state 2 then means
						// "waiting for the SETUP reply".
						rtsp = new RTSPSocket(_rtspSetup, rtspAnnounceHandler);
						state = 2;
						return true;
					}catch (Exception e){
						ConfigureLog4J.printStackTrace(e,Log);
						// A failed connect is reported as -9001 and everything is torn down; false
						// is returned.
						_onError(-9001,"ERROR_RTSP_SOCKET_CONNECT_ERROR");
						stop(true);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tears the session down but keeps _url and _rtspSetup, then reconnects. prepareAsync only
	 * proceeds if state is 1 after stop, so the outcome depends on what the base class's stop
	 * leaves in state.
	 */
	@Override
	public boolean restart() {
		Log.info("restart()");
		if(state >= 1){
			stop(true);
			if(_url != null){
				return prepareAsync(-1);
			}
		}
		return false;
	}

	/**
	 * Returns a new String copy of the URL, or null when no source is set.
	 */
	@Override
	public Object getCurrentDataSource() {
		if(!TextUtils.isEmpty(_url)){
			return new String(_url);
		} else {
			return null;
		}
	}

	/**
	 * Stream length in ms, taken from seconds in PLAY, PAUSE or GET_PARAMETER replies; for example
	 * 3600.5 s is stored as 3600500.
	 */
	private int duration = 0;
	/**
	 * Reports 0 until SETUP has been accepted (state 3 or above), whatever duration holds.
	 */
	@Override
	public int getDuration() {
		int _duration = 0;
		if(state >= 3){
			_duration = duration;
		}
		Log.info("getDuration():"+_duration);
		return _duration;
	}

	/**
	 * Last position the server reported, in ms; getPositionTime is the wall-clock ms when it was
	 * received.
	 */
	private int currentPosition = 0;
	private long getPositionTime = 0;
	@Override
	public int getCurrentPosition() {
		int _currentPosition = 0;
		if(state >= 3){
			// At normal speed the position is extrapolated from the last report: reported 12.5 s
			// gives 12500, and 3000 ms later this returns 15500. At any other scale, including 0
			// when paused, the last report is returned unchanged.
			if(scale == 1){
				_currentPosition = (int) (currentPosition+(System.currentTimeMillis()-getPositionTime));
			}else {
				_currentPosition = currentPosition;
			}
		}
		return  _currentPosition;
	}

	/**
	 * Sends PLAY for a queued task once SETUP is accepted. The command carries the task's CSeq and
	 * scale, and processing marks the task as sent; it is deleted only when rtspResponseHandler
	 * gets the reply. Always returns false.
	 */
	@Override
	protected  boolean play(PlayTask playTask){
		int msec = playTask.jumpToNPT;
		int CSeq = playTask.CSeq;
		Log.info("play(scale="+playTask.scale+",msec="+msec+",CSeq="+CSeq+")");
		if (state >= 3) {
			if(_rtspSetup != null && rtsp != null){
				if (msec >= 0) {
					// Builds the range from ms to seconds: 61500 becomes "61500.000", parsed and
					// divided by 1000 to give "npt = 61.5-", an open-ended range from that point.
					// A negative msec sends PLAY with no range.
					String range = "npt = " + Double.toString(Double.parseDouble(msec + ".000") / 1000.0) + "-";
					rtspPlay play = new rtspPlay(range, rtspResponseHandler);
					play.CSeq = CSeq;
					play.scale = playTask.scale;
					// Sends are serialized on the socket object, shared with the GET_PARAMETER
					// heartbeat.
					synchronized (rtsp){
						rtsp.sendCommand(play);
					}
					playTask.processing = true;
				}else {
					rtspPlay play = new rtspPlay(null, rtspResponseHandler);
					play.CSeq = CSeq;
					play.scale = playTask.scale;
					synchronized (rtsp){
						rtsp.sendCommand(play);
					}
					playTask.processing = true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends PAUSE with the task's CSeq; jumpToNPT is only logged. Like play, it marks the task as
	 * sent and always returns false.
	 */
	@Override
	protected  boolean pause(PlayTask playTask){
		int CSeq = playTask.CSeq;
		int msec = playTask.jumpToNPT;
		Log.info("pause("+msec+","+CSeq+")");
		if (state >= 3) {
			if (_rtspSetup != null && rtsp != null) {
				rtspPause pause = new rtspPause(rtspResponseHandler);
				pause.CSeq = CSeq;
				synchronized (rtsp){
					rtsp.sendCommand(pause);
				}
				playTask.processing = true;
			}
		}
		return false;
	}

	/**
	 * Shuts the socket first, so no further replies arrive for this session, then releases only
	 * the decoder that matches transport: the CLASS_NGBMEDIA object for "qam", otherwise both
	 * Android players. Each player is detached, reset and released, and the pending
	 * createSurfaceHandler check is cancelled.
	 */
	@Override
	public void stop(boolean removeSurface){
		if(rtsp != null){
			rtsp.shutdown();
			rtsp = null;
		}
		if(transport != null && transport.compareTo("qam") == 0){
			if(ngbMedia != null){
				try {
					ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "release");
				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
				ngbMedia = null;
			}
		}else {
			if (mediaPlayer != null) {
				createSurfaceHandler.cancel();
				mediaPlayer.stop();
				mediaPlayer.setSurface(null);
				mediaPlayer.setDisplay(null);
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				videoWidth = 0;
				videoHeight = 0;
				mediaplayerPrepared = false;
			}
			if (iMediaPlayer != null) {
				createSurfaceHandler.cancel();
				iMediaPlayer.stop();
				iMediaPlayer.setSurface(null);
				iMediaPlayer.setDisplay(null);
				iMediaPlayer.reset();
				iMediaPlayer.release();
				iMediaPlayer = null;
				videoWidth = 0;
				videoHeight = 0;
				mediaplayerPrepared = false;
			}
		}
		// Position and duration are cleared so getters report 0 until a new server reply arrives.
		duration = 0;
		currentPosition = 0;
		getPositionTime = 0;
		super.stop(removeSurface);
	}

	/**
	 * Clears the source fields after the base class has run; setDataSource calls this first, so a
	 * new URL never inherits the old SETUP or transport.
	 */
	@Override
	protected void release() {
		super.release();
		_url = null;
		_rtspSetup = null;
		transport = null;
	}

	//	==MediaPlayer callback listener==
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The extra code is checked first and passed on as is; only if it is not one of the four
		// known values is what checked, and then it is passed negated, for example
		// MEDIA_ERROR_SERVER_DIED (100) becomes -100.
		Log.error("onError(what="+what+",extra="+extra+")");
		boolean handled = false;
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				_onError(extra,"MEDIA_ERROR_UNSUPPORTED");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				_onError(extra,"MEDIA_ERROR_MALFORMED");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				_onError(extra,"MEDIA_ERROR_IO");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				_onError(extra,"MEDIA_ERROR_TIMED_OUT");
				handled = true;
				break;
		}
		if(!handled){
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					_onError(-what,"MEDIA_ERROR_SERVER_DIED");
					handled = true;
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					_onError(-what,"MEDIA_ERROR_UNKNOWN");
					handled = true;
					break;
			}
		}
		// Anything unmatched is reported as -1; every path then stops the session.
		if(!handled){
			_onError(-1,"MEDIA_ERROR_UNKNOWN");
		}
		stop(true);
		return false;
	}

	//==IjkMediaPlayer callback listener==
	@Override
	public boolean onError(tv.danmaku.ijk.media.player.IMediaPlayer mp, int what, int extra) {
		// Same mapping as the Android player's handler, using the Android MediaPlayer constants
		// for the Ijk codes.
		Log.error("onError(what="+what+",extra="+extra+")");
		boolean handled = false;
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				_onError(extra,"MEDIA_ERROR_UNSUPPORTED");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				_onError(extra,"MEDIA_ERROR_MALFORMED");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_IO:
				_onError(extra,"MEDIA_ERROR_IO");
				handled = true;
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				_onError(extra,"MEDIA_ERROR_TIMED_OUT");
				handled = true;
				break;
		}
		if(!handled){
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					_onError(-what,"MEDIA_ERROR_SERVER_DIED");
					handled = true;
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					_onError(-what,"MEDIA_ERROR_UNKNOWN");
					handled = true;
					break;
			}
		}
		if(!handled){
			_onError(-1,"MEDIA_ERROR_UNKNOWN");
		}
		stop(true);
		return false;
	}

	/**
	 * Fills the stored size only where it is still 0 and refits the surface; listeners get info
	 * code 9000 with the size as "w*h".
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		Log.info("onVideoSizeChanged:width="+width+";height="+height+";videoWidth="+videoWidth+";videoHeight="+videoHeight);
		if(videoWidth == 0){
			videoWidth = width;
		}
		if(videoHeight == 0){
			videoHeight = height;
		}
		setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
		_onInfo(9000,"VideoSizeChanged:"+videoWidth+"*"+videoHeight);
	}

	//==IjkMediaPlayer callback listener==
	@Override
	public void onVideoSizeChanged(tv.danmaku.ijk.media.player.IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
		Log.info("onVideoSizeChanged:width="+width+";height="+height+";videoWidth="+videoWidth+";videoHeight="+videoHeight);
		if(videoWidth == 0){
			videoWidth = width;
		}
		if(videoHeight == 0){
			videoHeight = height;
		}
		setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
		_onInfo(9000,"VideoSizeChanged:"+videoWidth+"*"+videoHeight);
	}

	/**
	 * Maps known info codes to names for _onInfo; code 704 is passed with its extra appended, and
	 * code 1 and every unknown code are reported as MEDIA_INFO_UNKNOWN.
	 */
	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		Log.debug("onInfo(what="+what+",extra="+extra+")");
		switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				_onInfo(what,"MEDIA_INFO_VIDEO_RENDERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				_onInfo(what,"MEDIA_INFO_BUFFERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				_onInfo(what,"MEDIA_INFO_BUFFERING_END");
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				_onInfo(what,"MEDIA_INFO_VIDEO_TRACK_LAGGING");
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				_onInfo(what,"MEDIA_INFO_BAD_INTERLEAVING");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				_onInfo(what,"MEDIA_INFO_NOT_SEEKABLE");
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				_onInfo(what,"MEDIA_INFO_METADATA_UPDATE");
				break;
			// Reported with extra appended, as "MEDIA_INFO_BUFFERING=" plus its value.
			case 704:
				_onInfo(704,"MEDIA_INFO_BUFFERING="+extra);
				break;
			case 1:
				_onInfo(what,"MEDIA_INFO_UNKNOWN");
				break;
			default:
				_onInfo(what,"MEDIA_INFO_UNKNOWN");
				break;
		}
		return false;
	}

	//==IjkMediaPlayer callback listener==
	@Override
	public boolean onInfo(tv.danmaku.ijk.media.player.IMediaPlayer mp, int what, int extra) {
		// Same mapping as the Android player's handler.
		Log.debug("onInfo(what="+what+",extra="+extra+")");
		switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				_onInfo(what,"MEDIA_INFO_VIDEO_RENDERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				_onInfo(what,"MEDIA_INFO_BUFFERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				_onInfo(what,"MEDIA_INFO_BUFFERING_END");
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				_onInfo(what,"MEDIA_INFO_VIDEO_TRACK_LAGGING");
				break;
			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				_onInfo(what,"MEDIA_INFO_BAD_INTERLEAVING");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				_onInfo(what,"MEDIA_INFO_NOT_SEEKABLE");
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				_onInfo(what,"MEDIA_INFO_METADATA_UPDATE");
				break;
			case 704:
				_onInfo(704,"MEDIA_INFO_BUFFERING="+extra);
				break;
			case 1:
				_onInfo(what,"MEDIA_INFO_UNKNOWN");
				break;
			default:
				_onInfo(what,"MEDIA_INFO_UNKNOWN");
				break;
		}
		return false;
	}



	/**
	 * Called by rtspResponseHandler once the SETUP reply is accepted, not by a player. It sets
	 * state 3 so play and pause can send commands.
	 */
	public void onPrepared(){
		loadingView.setVisibility(View.GONE);
		state = 3;
		synchronized (playTasks){
			// While the base class marks the player paused nothing else happens. Otherwise queued
			// tasks run first; only with an empty queue does the listener get onPrepared, posted
			// to the main looper.
			if(!playerIsPause){
				if(playTasks.size() > 0){
					runTask();
				}else if (_videoCallBackListener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (_videoCallBackListener != null) {
								_videoCallBackListener.onPrepared(RTSPMediaPlayer.this);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Runs only for "udp" sessions: it reads the decoded size, marks the player prepared so
	 * setFixVideoSize can fit the video, and starts playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.info("onPrepared()");
		if(mediaPlayer != null){
			if(transport != null && transport.compareTo("udp") == 0) {
				videoWidth = mediaPlayer.getVideoWidth();
				videoHeight = mediaPlayer.getVideoHeight();
				mediaplayerPrepared = true;
				setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
				mediaPlayer.start();
			}
		}
	}

	//==IjkMediaPlayer callback listener==
	@Override
	public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer mediaPlayer) {
		// Ijk counterpart of the Android onPrepared: for "udp" sessions it reads the size, fits
		// the surface and starts the player.
		Log.info("onPrepared()");
		if (mediaPlayer != null) {
			if (transport != null && transport.compareTo("udp") == 0) {
				videoWidth = mediaPlayer.getVideoWidth();
				videoHeight = mediaPlayer.getVideoHeight();
				mediaplayerPrepared = true;
				setFixVideoSize(getWidth(), getHeight(), videoWidth, videoHeight);
				mediaPlayer.start();
			}
		}
	}

	/**
	 * Runs 2000 ms after a player is built. If no surface has been attached by then and a player
	 * still exists, it sets surfaceTypeChanged and asks the base class to build a surface again;
	 * stop cancels it.
	 */
	private MyRunLastHandler createSurfaceHandler =
			new MyRunLastHandler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					synchronized (haveSurface){
						if(!haveSurface.get() && (mediaPlayer != null || iMediaPlayer != null)){
							surfaceTypeChanged = true;
							createSurface();
						}
					}
					return false;
				}
			});
	//==IjkMediaPlayer==
	private void createIjkMediaPlayer() {
		// Releases any earlier Ijk player and resets size and surface state, builds a surface, and
		// sets the Ijk options before the player is used. Listeners are registered to this view,
		// and the surface is attached now if one exists; otherwise the delayed check above will
		// retry.
		Log.info("createIjkMediaPlayer()");

		if (iMediaPlayer != null) {
			mediaplayerPrepared = false;
			iMediaPlayer.release();
			videoWidth = 0;
			videoHeight = 0;
			iMediaPlayer = null;
			synchronized (haveSurface){
				haveSurface.set(false);
			}
		}
		createSurface();
		IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
		IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG); //设置IjkMediaPlayer的LogLevel
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 1);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 3);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "fast", 1);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max-buffer-size", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 2);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 3);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);

		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 100);

		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_frame", 0);
		ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 5);
		iMediaPlayer = ijkMediaPlayer;
		iMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		iMediaPlayer.setOnPreparedListener(this);
		iMediaPlayer.setOnInfoListener(this);
		iMediaPlayer.setOnVideoSizeChangedListener(this);
		iMediaPlayer.setOnErrorListener(this);
		iMediaPlayer.setVolume(1, 1);
		// The holder is set only if present, but the surface alone is enough to mark haveSurface
		// true.
		if (surface != null) {
			Log.info("createMediaPlayer() mediaPlayer.setSurface(surface)");
			synchronized (haveSurface){
				if (surfaceHolder != null) {
					iMediaPlayer.setDisplay(surfaceHolder);
				}
				iMediaPlayer.setSurface(surface);
				haveSurface.set(true);
			}
		}
		createSurfaceHandler.sendEmptyMessageDelayed(0,2000);
	}

	//==MediaPlayer==
	private void createMediaPlayer() {
		// Releases any earlier Android player and resets its state, builds a surface, then creates
		// and wires a new player; the null test below is always true at that point, so a fresh
		// player is built each call.
		Log.info("createMediaPlayer()");
		if (mediaPlayer != null) {
			videoWidth = 0;
			videoHeight = 0;
			mediaPlayer.release();
			mediaPlayer = null;
			mediaplayerPrepared = false;
			synchronized (haveSurface){
				haveSurface.set(false);
			}
		}
		createSurface();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setVolume(1, 1);
		}
		if (surface != null) {
			Log.info("createMediaPlayer() mediaPlayer.setSurface(surface)");
			synchronized (haveSurface){
				if (surfaceHolder != null) {
					mediaPlayer.setDisplay(surfaceHolder);
				}
				mediaPlayer.setSurface(surface);
				haveSurface.set(true);
				Log.info("haveSurface="+haveSurface.get());
			}
		}
		// Schedules the same 2000 ms surface check as the Ijk path.
		createSurfaceHandler.sendEmptyMessageDelayed(0,2000);
	}

	//==ngbmedia==
	private void createNgbMedia(){
		// Replaces any existing CLASS_NGBMEDIA object with a new one built reflectively with this
		// view as its constructor argument, then positions it and binds the surface. Called on
		// each tune attempt, so every retry starts from a new object.
		Log.info("createNgbMedia()");
		createSurface();
		if(ngbMedia != null){
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "release");
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			ngbMedia = null;
		}
		try {
			Class[] parameterTypes = {View.class};
			// A failed construction is only logged, leaving ngbMedia null; the later reflective
			// calls then fail and are logged in turn.
			ngbMedia = ReflectionUtils.newObjectByClassName(CLASS_NGBMEDIA,parameterTypes,new Object[]{this});
		} catch (Exception e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		// Sets the player box from the view's current place on screen.
		setPlayerBoxHandler.sendEmptyMessage(0);
		Class[] parameterTypes = {SurfaceHolder.class};
		Class[] parameterTypes1 = {Surface.class};
		if(surface != null){
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setSurface", parameterTypes1, new Object[]{surface});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			if(surfaceHolder != null){
				try {
					ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setDisplay", parameterTypes, new Object[]{surfaceHolder});
				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
	}

	/**
	 * Converts the view's screen location and size into left, top, right, bottom: a view at (100,
	 * 50) sized 640x360 gives 100, 50, 740, 410. Does nothing when no qam decoder exists.
	 */
	private MyRunLastHandler setPlayerBoxHandler = new MyRunLastHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(ngbMedia != null){
				int[] location = new int[2];
				getLocationOnScreen(location);
				Class[] parameterTypes = {int.class, int.class, int.class, int.class};
				try {
					ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setPlayerBox", parameterTypes, new Object[]{location[0], location[1], getWidth()+location[0], getHeight()+location[1]});
				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
			return false;
		}
	});

	/**
	 * Lets a caller set the box in its own coordinates; the next onLayout change or createNgbMedia
	 * call overwrites it with the view's own bounds.
	 */
	public void setNGBMediaPlayerBox(int left, int top, int right, int bottom){
		if(ngbMedia != null){
			Class[] parameterTypes = {int.class, int.class, int.class, int.class};
			try {
				ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "setPlayerBox", parameterTypes, new Object[]{left, top, right, bottom});
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	/**
	 * Fired by an End_of_Stream_Reached notice; listeners are told only if SETUP has been
	 * accepted, otherwise only an error is logged.
	 */
	private final void onCompletion(){
		if(state >= 3) {
			Log.info("onCompletion()");
			if (_videoCallBackListener != null) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						if (_videoCallBackListener != null) {
							_videoCallBackListener.onCompletion(RTSPMediaPlayer.this);
						}
					}
				});
			}
		}else {
			Log.error("onCompletion() error");
		}
	}

	// periodic GET_PARAMETER keeps the RTSP session alive and refreshes position/state
	private MyRunLastHandler rtspGetParameterHandler = new MyRunLastHandler(new Handler.Callback() {
		// Sends GET_PARAMETER with a new CSeq while the session is set up; its reply reschedules
		// this handler, which keeps the cycle going.
		@Override
		public boolean handleMessage(Message msg) {
			if(rtsp != null && state >= 3){
				synchronized (rtsp){
					rtspGetParameter getParameter = new rtspGetParameter(rtspResponseHandler);
					getParameter.CSeq = ++CSeq;
					rtsp.sendCommand(getParameter);
				}
			}
			return false;
		}
	});

	/**
	 * Number of tune calls made in this session; reset to 0 when SETUP succeeds and also passed as
	 * an argument to tune.
	 */
	private int tuneTime = 0;
	/**
	 * While false, accepted PLAY replies start the decoder; set false on SETUP success and true
	 * once the udp player is built or MAX_TUNE_TIMES tunes have been made.
	 */
	private boolean isExcTurn = true;
	/**
	 * Handles every command reply. msg.what 0 marks a normal reply, and a null response means no
	 * reply came. Created with the looper of the thread that constructs the view, so replies,
	 * state changes and task runs all happen on that thread.
	 */
	private Handler rtspResponseHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg != null && msg.obj != null){
				rtspCommand command = (rtspCommand)msg.obj;
				Log.info("command.mOption="+command.mOption);
				Log.info("command.response.session=%d,command.response.code=%d",command.response != null?command.response.session:0,command.response != null?command.response.code:0);
				Log.info("rtsp.Session=%d",rtsp != null?rtsp.Session:0);
				Log.info("transport=%s,isExcTurn=%b,tuneTime=%d",transport,isExcTurn,tuneTime);
				// A SETUP reply is accepted when the socket has no session yet or its session
				// matches the reply's; every other reply must carry the socket's established
				// session, so replies from an older connection are dropped.
				if(command.mOption == rtspCommand.Option.setup && rtsp != null && ((rtsp.Session > 0 && rtsp.Session == command.response.session) || rtsp.Session == 0)){
					if (msg.what == 0 && command.response != null && command.response.code == 200) {
						boolean flag = false;

						// On success the tune counters are reset and onPrepared moves to state 3;
						// no decoder is started yet, that waits for the first accepted PLAY.
						if ((transport.compareTo("udp") == 0 || transport.compareTo("qam") == 0)) {
							flag = true;
							isExcTurn = false;
							tuneTime = 0;
							onPrepared();
						}

						if (!flag) {
							String error = "ERROR_RTSP_SETUP";
							Log.info("rtsp setup Error " + error);
							_onError(-9002, error);
							stop(true);
						}
					} else {
						String error = "ERROR_RTSP_SETUP";
						if (command.response != null) {
							error += ":" + command.response.code;
						}
						Log.info("rtsp setup Error " + error);
						_onError(-9002, error);
						stop(true);
					}
				}else if (command.mOption != rtspCommand.Option.setup && rtsp != null && rtsp.Session > 0 && rtsp.Session == command.Session) {
					// qam path: each accepted PLAY while tuneTime < MAX_TUNE_TIMES rebuilds the
					// decoder and tunes it with the frequency, qam, symbol rate and program number
					// from the SETUP reply. With MAX_TUNE_TIMES 2, the first two accepted PLAYs
					// tune with tuneTime 0 and 1, then isExcTurn stops further tunes.
					if(transport != null && transport.compareTo("qam") == 0 && !isExcTurn && command.mOption == rtspCommand.Option.play && command.response != null && command.response.code == 200 && tuneTime < MAX_TUNE_TIMES){
						rtspSetup setup = rtsp.getRTSPSetup();
						if(setup != null){
							Log.info("播放请求返回正确,机顶盒tune流.");
							createNgbMedia();
							Class[] parameterTypes = {long.class, int.class, long.class, int.class, String.class, int.class, int.class};
							try {
								ReflectionUtils.extMethod(CLASS_NGBMEDIA, ngbMedia, "tune", parameterTypes, new Object[]{setup.response.frequency, setup.response.qam, setup.response.symbolRate, setup.response.programNumber, null, tuneTime, 0});
							} catch (Exception e) {
								ConfigureLog4J.printStackTrace(e, Log);
							}
							tuneTime++;
							if(tuneTime == MAX_TUNE_TIMES){
								isExcTurn = true;
							}
						}
					}else if(transport != null && transport.compareTo("udp") == 0 && !isExcTurn && command.mOption == rtspCommand.Option.play && command.response != null && command.response.code == 200 && tuneTime < MAX_TUNE_TIMES){
						boolean success = false;
						String error = "UDP URL为空";
						rtspSetup setup = rtsp.getRTSPSetup();
						isExcTurn = true;
						// With no destination or port the error text stays at its default and the
						// session ends with -9003.
						if(setup.response.destination != null && setup.response.clientPort > 0){
							String url = "udp://@" + setup.response.destination + ":" + setup.response.clientPort;
							Log.info("udp url=" + url);
							try {
								// The player type is chosen by MyMediaPlayer.loadIjkPlayer;
								// prepareAsync returns at once and onPrepared starts playback
								// later.
								if(MyMediaPlayer.loadIjkPlayer){
									createIjkMediaPlayer();
									iMediaPlayer.setDataSource(url);
									iMediaPlayer.prepareAsync();
								}else {
									createMediaPlayer();
									mediaPlayer.setDataSource(url);
									mediaPlayer.prepareAsync();
								}
								success = true;
							} catch (IllegalArgumentException e) {
								error = e.getMessage();
								stop(true);
								ConfigureLog4J.printStackTrace(e, Log);
							} catch (SecurityException e) {
								error = e.getMessage();
								stop(true);
								ConfigureLog4J.printStackTrace(e, Log);
							} catch (IllegalStateException e) {
								error = e.getMessage();
								stop(true);
								ConfigureLog4J.printStackTrace(e, Log);
							}  catch (IOException e) {
								error = e.getMessage();
								stop(true);
								ConfigureLog4J.printStackTrace(e, Log);
							}
						}
						// Any failure to set up the player ends the session with -9003 and skips
						// the reply processing below.
						if(!success){
							Log.info("rtsp setup Error " + error);
							_onError(-9003, error);
							stop(true);
							return false;
						}
					}
					// Position and duration arrive in seconds and are stored in ms; a response
					// scale of 0 is taken as 1. The reply moves to state 4, schedules the next
					// heartbeat, removes the finished task by CSeq and runs the next queued one.
					if (command.mOption == rtspCommand.Option.play) {
						if (command.response != null && command.response.code == 200) {
							if (command.response.position >= 0) {
								currentPosition = (int) (command.response.position * 1000.0);
								getPositionTime = System.currentTimeMillis();
							}
							if (command.response.duration > 0.0) {
								duration = (int) (command.response.duration * 1000.0);
							}
							if (command.response.scale != 0) {
								scale = (int)command.response.scale;
							}else {
								scale = 1;
							}
							state = 4;
							rtspGetParameterHandler.sendMessageDelayed(new Message(), GETPARAMETER_HEARTBEAT);
							synchronized (playTasks){
								deleteTask(command.CSeq);
								runTask();
							}
							_onPlayResponse(command.CSeq,true);
						} else if (command.response != null) {
							// A 500 reply only drops the task and reports failure to the caller,
							// keeping the session; any other code ends the session with -9003.
							String error = "ERROR_RTSP_PLAY" + ":" + command.response.code;
							if(command.response.code == 500){
								synchronized (playTasks){
									deleteTask(command.CSeq);
									runTask();
								}
								_onPlayResponse(command.CSeq,false);
							}else {
								_onError(-9003, error);
								stop(true);
							}
						}else {
							// A missing reply to PLAY counts as a timeout and also ends the
							// session.
							String error = "ERROR_RTSP_PLAY" + ":" + "timeout";
							_onError(-9003, error);
							stop(true);
						}
					}else if(command!= null && command.mOption == rtspCommand.Option.pause){
						// An accepted PAUSE sets scale 0 and state 5, so getCurrentPosition stops
						// extrapolating.
						if (command.response != null && command.response.code == 200) {
							scale = 0;
							state = 5;
							if (command.response.position >= 0) {
								currentPosition = (int) (command.response.position * 1000.0);
								getPositionTime = System.currentTimeMillis();
							}
							if (command.response.duration > 0.0) {
								duration = (int) (command.response.duration * 1000.0);
							}
							synchronized (playTasks){
								deleteTask(command.CSeq);
								runTask();
							}
							_onPauseResponse(command.CSeq,true);
						} else {
							// A failed or timed-out PAUSE never stops the session: the task is
							// dropped, the caller is told false, and the error is only logged.
							String error = command.response != null?"ERROR_RTSP_PAUSE" + ":" + command.response.code : "ERROR_RTSP_PAUSE" + ":" + "timeout";
							synchronized (playTasks){
								deleteTask(command.CSeq);
								runTask();
							}
							_onPauseResponse(command.CSeq,false);
							Log.info("pause Error " + error);
						}
					}else if(command!= null && command.mOption == rtspCommand.Option.getParameter){
						// GET_PARAMETER refreshes position and duration, and presentation_state
						// "play" or "pause" sets state 4 or 5; any other value leaves state and
						// scale as they were.
						if(command.response != null && command.response.code == 200){
							if(command.response.position >= 0){
								currentPosition = (int)(command.response.position*1000.0);
								getPositionTime = System.currentTimeMillis();
							}
							if(command.response.duration > 0.0){
								duration = (int)(command.response.duration*1000.0);
							}
							if(command.response.presentation_state != null && command.response.presentation_state.equals("play")){
								scale = (int)command.response.scale;
								state = 4;
							}else if(command.response.presentation_state != null && command.response.presentation_state.equals("pause")){
								scale = 0;
								state = 5;
							}
							rtspGetParameterHandler.sendMessageDelayed(new Message(),GETPARAMETER_HEARTBEAT);
						}else {
							// Failures are only logged, and the heartbeat is rescheduled either
							// way so keep-alives continue.
							rtspGetParameterHandler.sendMessageDelayed(new Message(),GETPARAMETER_HEARTBEAT);
							String error = command.response != null?"ERROR_RTSP_GET_PARAMETER" + ":" + command.response.code : "ERROR_RTSP_GET_PARAMETER" + ":" + "timeout";
							Log.info("get Parameter error:" + error);
						}
					}
				}
			}
			return false;
		}
	});

	/**
	 * Handles notices the server sends on its own, only when the announce's session matches the
	 * open socket's. End of stream calls onCompletion, start of stream and scale changes become
	 * info codes 9004 and 9005, and session timeout, socket error and connect error end the
	 * session with -9000, -9005 and -9001.
	 */
	private Handler rtspAnnounceHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg != null && msg.obj != null) {
						rtspAnnounce announce = (rtspAnnounce) msg.obj;
						if(rtsp != null && rtsp.Session > 0 && rtsp.Session == announce.session) {
							if (announce != null
									&& announce.type == rtspAnnounce.AnnounceType.End_of_Stream_Reached) {
								onCompletion();
							} else if (announce != null
									&& announce.type == rtspAnnounce.AnnounceType.Beginning_of_Stream_Reached) {
								_onInfo(9004, "INFO_RTSP_BEGINNING_OF_STREAM_REACHED");
							} else if (announce != null
									&& announce.type == rtspAnnounce.AnnounceType.Scale_Changed) {
								// A scale change with a position resets the extrapolation base and
								// restarts the heartbeat; scale 0 means paused (state 5), any
								// other scale means playing (state 4).
								if (announce.npt >= 0) {
									currentPosition = (int) (announce.npt * 1000.0);
									getPositionTime = System.currentTimeMillis();
									rtspGetParameterHandler.sendMessageDelayed(new Message(), GETPARAMETER_HEARTBEAT);
								}
								scale = (int) announce.scale;
								if (scale == 0) {
									state = 5;
								} else {
									state = 4;
								}
								_onInfo(9005, "INFO_RTSP_SCALE_CHANGED");
							} else if (announce != null
									&& announce.type == rtspAnnounce.AnnounceType.client_session_timeout) {
								_onError(-9000, "ERROR_RTSP_CLIENT_SESSION_TIMEOUT");
								stop(true);
							} else if(announce != null
									&& announce.type == rtspAnnounce.AnnounceType.socket_error){
								_onError(-9005, "ERROR_RTSP_SOCKET_ERROR");
								stop(true);
							}else if(announce != null
									&& announce.type == rtspAnnounce.AnnounceType.socket_connect_error){
								_onError(-9001, "ERROR_RTSP_SOCKET_CONNECT_ERROR");
								stop(true);
							}

						}
					}
					return false;
				}
			});
	static {
		// The tune retry limit comes from a static method of CLASS_STBINFO found by reflection; if
		// that class or method is absent the error is logged and the limit stays 0.
		try {
			MAX_TUNE_TIMES = ReflectionUtils.getIntByStaticMethod(CLASS_STBINFO,"rtspTuneMaxTimes");
		} catch (Exception e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
	}
}
