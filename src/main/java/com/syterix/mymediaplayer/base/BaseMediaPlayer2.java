/*
 * A FrameLayout that holds at most one _BaseMediaPlayer child view at a time and forwards playback
 * calls to it, choosing which player class to use from the kind of data source. Settings such as
 * scale type, surface type, mute, looping and loading-icon display are kept in fields so that each
 * newly created player can be given them; most setters also push the new value to the current
 * player when one exists. Each setDataSource overload reuses the current player if its class fits
 * the source, and otherwise releases and removes it before creating, configuring, attaching and
 * loading a new one. Player events reach the inner listener, which passes them on to the
 * registered BaseVideoCallBackListener2 with this view as the source. Player calls made before any
 * setDataSource do nothing, and the getters then return 0, null or STATE_NONE.
 */
package com.syterix.mymediaplayer.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.tools.M3UParser;
import com.syterix.mymediaplayer.MyMediaPlayer;

public final class BaseMediaPlayer2 extends FrameLayout {
	private static Logger Log = Logger
			.getLogger(BaseMediaPlayer2.class);
	/**
	 * STATE_NONE is also what getState returns when no player has been created yet.
	 */
	public final static int STATE_NONE = 0;
	public final static int STATE_SET_DATA = 1;
	public final static int STATE_PREPARING = 2;
	public final static int STATE_READY = 3;
	public final static int STATE_PLAY = 4;
	public final static int STATE_PAUSE = 5;
	
	private Activity activity;
	/**
	 * The single child view currently in use; setDataSource replaces it. It is also the lock
	 * object for every forwarding call, which is why each method checks for null before
	 * synchronizing on it and checks again inside the block.
	 */
	private _BaseMediaPlayer player = null;
	/**
	 * The outside listener; it receives player events only through the inner listener field.
	 */
	private BaseVideoCallBackListener2 _videoCallBackListener = null;
	
	private boolean useSelfRTSP = true;
	private boolean isShowBufferText = false;
	private boolean isShowLoadingIcon = false;
	private boolean supportOnlyMediaPlayer = false;
	private boolean mute = false;
	private boolean looping = false;
	private int scaleType = 0;
	private MyMediaPlayer.SurfaceType surfaceType = MyMediaPlayer.SurfaceType.TextureView;
	
	public BaseMediaPlayer2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Log.info("BaseMediaPlayer.create()");
	}
	
	public BaseMediaPlayer2(Context context) {
		this(context, null);
	}
	
	public BaseMediaPlayer2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public void setSurfaceType(MyMediaPlayer.SurfaceType surfaceType)
	{
		this.surfaceType = surfaceType;
	}
	
	public void setUseSelfRTSP(boolean useSelfRTSP)
	{
		this.useSelfRTSP = useSelfRTSP;
	}
	
	public void setScaleType(int scaleType)
	{
		this.scaleType = scaleType;
		// The outer null check is needed because synchronizing on a null reference throws; the
		// inner check repeats it once the lock is held.
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.setScaleType(scaleType);
				}
			}
		}
	}
	
	public void setSupportOnlyMediaPlayer(boolean supportOnlyMediaPlayer)
	{
		this.supportOnlyMediaPlayer = supportOnlyMediaPlayer;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.setSupportOnlyMediaPlayer(supportOnlyMediaPlayer);
				}
			}
		}
	}
	
	/**
	 * The value is always stored, but it is forwarded only when the current player is exactly a
	 * PureMediaPlayer. Any other player gets it only if it is an IlkMediaPlayer or PureMediaPlayer
	 * created later.
	 */
	public void setIsShowBufferText(boolean isShowBufferText)
	{
		this.isShowBufferText = isShowBufferText;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null )
				{
					// Comparing class names matches only that exact class; a subclass of
					// PureMediaPlayer would not match.
					if (player.getClass().getName().contentEquals(PureMediaPlayer.class.getName())) {
						((PureMediaPlayer)player).setIsShowBufferText(isShowBufferText);
					}
				}
			}
		}
	}
	
	public void setIsShowLodingIcon(boolean isShowLodingIcon)
	{
		this.isShowLoadingIcon = isShowLodingIcon;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.setIsShowLodingIcon(isShowLodingIcon);
				}
			}
		}
	}
	
	/**
	 * Gives the current player's state, or STATE_NONE (0) with a log line when no player exists.
	 */
	public int getState()
	{
		int state = STATE_NONE;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					state = player.getState();
				}
			}
		}
		else Log.info("getState(): "+"STATE_NONE");
		return state;
	}
	
	public int getScale()
	{
		int scale = 0;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					scale = player.getScale();
				}
			}
		}
		return scale;
	}
	
	public Bitmap getBitmap()
	{
		Bitmap bitmap = null;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					bitmap = player.getBitmap();
				}
			}
		}
		return bitmap;
	}
	
	public void setCallBackListener(BaseVideoCallBackListener2 listener)
	{
		_videoCallBackListener = listener;
	}
	
	/**
	 * Nothing happens when the value is unchanged. A change is forwarded only to a current
	 * PureMediaPlayer; an IlkMediaPlayer receives looping only when it is created.
	 */
	public void setLooping(boolean looping)
	{
		if(looping != this.looping)
		{
			this.looping = looping;
			if(player != null)
			{
				synchronized(player)
				{
					if(player != null )
					{
						if (player.getClass().getName().contentEquals(PureMediaPlayer.class.getName())) {
							((PureMediaPlayer)player).setLooping(looping);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The source is not stored, so it is dropped when no PureMediaPlayer is current and is not
	 * carried over when setDataSource replaces the player.
	 */
	public void addTimedTextSource(String source)
	{
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null )
				{
					if (player.getClass().getName().contentEquals(PureMediaPlayer.class.getName())) {
						((PureMediaPlayer)player).addTimedTextSource(source);
					}
				}
			}
		}
	}
	
	/**
	 * Forwarded to PureMediaPlayer, BangTianRTSPPlayer and IlkMediaPlayer; any other player class
	 * keeps its own audio setting.
	 */
	public void setMute(boolean mute)
	{
		this.mute = mute;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null )
				{
					if (player.getClass().getName().contentEquals(PureMediaPlayer.class.getName())) {
						((PureMediaPlayer)player).setMute(this.mute);
					}
					else if(player != null && player.getClass().getName().contentEquals(BangTianRTSPPlayer.class.getName()))
					{
						((BangTianRTSPPlayer)player).setMute(this.mute);
					}
					else if(player.getClass().getName().contentEquals(IlkMediaPlayer.class.getName()))
					{
						((IlkMediaPlayer)player).setMute(this.mute);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the stored flag rather than asking the player.
	 */
	public boolean getMute()
	{
		return mute;
	}
	
	public int getDuration()
	{
		int duration = 0;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					duration = player.getDuration();
				}
			}
		}
		return duration;
	}
	
	public int getCurrentPosition()
	{
		int currentPosition = 0;
		if(player != null )
		{
			synchronized(player)
			{
				if(player != null)
				{
					currentPosition = player.getCurrentPosition();
				}
			}
		}
		return currentPosition;
	}
	
	public boolean setDataSource(int id)
	{
		return setDataSource(id, true);
	}
	
	/**
	 * A resource id always plays through PureMediaPlayer. A current PureMediaPlayer is reused; any
	 * other player is stopped with its surface removed, released, detached and cleared, and a new
	 * PureMediaPlayer is built.
	 */
	public boolean setDataSource(int id,boolean prepareAsync)
	{
		boolean ok = false;
		boolean playerInit = false;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null && player.getClass().getName().contentEquals(PureMediaPlayer.class.getName()) )
				{
					ok = ((PureMediaPlayer)player).setDataSource(id,prepareAsync);
					playerInit = true;
				}
				else
				{
					if(player != null)
					{
						player.stop(true);
						player.release();
						this.removeView(player);
						player = null;
					}
				}
			}
		}
		// Every stored setting is applied before addView and setDataSource, so the new player
		// starts with the current configuration.
		if(!playerInit) {
			player = new PureMediaPlayer(this.getContext());
			synchronized(player)
			{
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				player.setVisibility(this.getVisibility());
				// The player is given the inner listener, not the outside one, so that events are
				// reported with this wrapper as their source.
				player.setCallBackListener(listener);
				player.setSupportOnlyMediaPlayer(supportOnlyMediaPlayer);
				player.setIsShowLodingIcon(isShowLoadingIcon);
				((PureMediaPlayer)player).setLooping(looping);
				((PureMediaPlayer)player).setMute(mute);
				((PureMediaPlayer)player).setIsShowBufferText(isShowBufferText);
				this.addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				ok = ((PureMediaPlayer)player).setDataSource(id,prepareAsync);
			}
		}
		return ok;
	}
	
	public boolean setDataSource(String src)
	{
		return setDataSource(src, true);
	}
	
	public boolean setDataSource(String src, boolean prepareAsync)
	{
		boolean ok = false;
		int type = 0;
		if(useSelfRTSP  && src.startsWith("rtsp://"))
		{
			type = 1;
		}
		else if(src.startsWith("qamtune://"))
		{
			type = 2;
		}
		else if(src.startsWith("btRtspPlayer://"))
		{
			type = 3;
		}
		else if(src.startsWith("tvosplayer://"))
		{
			type = 4;
		}
		
		boolean playerInit = false;
		if(player != null)
		{
			synchronized(player)
			{
				// For type 0, a current PureMediaPlayer or IlkMediaPlayer is reused whatever the
				// present value of MyMediaPlayer.loadIjkPlayer.
				if((type == 0) && player != null && (player.getClass().getName().contentEquals(PureMediaPlayer.class.getName()) || player.getClass().getName().contentEquals(IlkMediaPlayer.class.getName())))
				{
					ok = player.setDataSource(src,prepareAsync);
					playerInit = true;
				}
				else if((type == 1) && player != null && player.getClass().getName().contentEquals(RTSPMediaPlayer.class.getName()) )
				{
					ok = ((RTSPMediaPlayer)player).setDataSource(src,prepareAsync);
					playerInit = true;
				}
				else if((type == 2) && player != null && player.getClass().getName().contentEquals(TuneMediaPlayer.class.getName()) )
				{
					ok = ((TuneMediaPlayer)player).setDataSource(src,prepareAsync);
					playerInit = true;
				}
				else if((type == 3) && player != null && player.getClass().getName().contentEquals(BangTianRTSPPlayer.class.getName()) )
				{
					ok = ((BangTianRTSPPlayer)player).setDataSource(src,prepareAsync);
					playerInit = true;
				}
				else if((type == 4) && player != null && player.getClass().getName().contentEquals(MTVOSMediaPlayer.class.getName()) )
				{
					ok = ((MTVOSMediaPlayer)player).setDataSource(src,prepareAsync);
					playerInit = true;
				}
				else
				{
					// A player that does not fit the new type is released, detached and cleared
					// here; it is not stopped first as the resource-id overload does.
					if(player != null)
					{
						player.release();
						this.removeView(player);
						player = null;
					}
				}
			}
		}
		// Only IlkMediaPlayer and PureMediaPlayer are given looping, mute and buffer-text settings
		// at creation, and BangTianRTSPPlayer is given only mute; the others start with their own
		// defaults for these.
		if(!playerInit) {
			switch(type)
			{
			case 0://0为native播放
				// MyMediaPlayer.loadIjkPlayer chooses between IlkMediaPlayer and PureMediaPlayer
				// for type 0 sources.
				if(MyMediaPlayer.loadIjkPlayer)
				{
					player = new IlkMediaPlayer(this.getContext());
					player.setSurfaceType(surfaceType);
					player.setScaleType(scaleType);
					((IlkMediaPlayer)player).setLooping(looping);
					((IlkMediaPlayer)player).setMute(mute);
					((IlkMediaPlayer)player).setIsShowBufferText(isShowBufferText);
				}
				else
				{
					player = new PureMediaPlayer(this.getContext());
					player.setSurfaceType(surfaceType);
					player.setScaleType(scaleType);
					((PureMediaPlayer)player).setLooping(looping);
					((PureMediaPlayer)player).setMute(mute);
					((PureMediaPlayer)player).setIsShowBufferText(isShowBufferText);
				}
				break;
			case 1:
				player = new RTSPMediaPlayer(this.getContext());
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				break;
			case 2:
				player = new TuneMediaPlayer(this.getContext());
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				break;
			case 3:
				player = new BangTianRTSPPlayer(this.getContext());
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				((BangTianRTSPPlayer)player).setMute(mute);
				break;
			case 4:
				// Receives the stored activity, which is null unless setActivity was called.
				player = new MTVOSMediaPlayer(this.getContext(), activity);
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				break;
			}
			// Visibility, callback, player-only flag and loading icon are set the same way for
			// every type, then the view fills this layout before the source is loaded.
			synchronized(player)
			{
				player.setVisibility(this.getVisibility());
				player.setCallBackListener(listener);
				player.setSupportOnlyMediaPlayer(supportOnlyMediaPlayer);
				player.setIsShowLodingIcon(isShowLoadingIcon);
				this.addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				ok = player.setDataSource(src,prepareAsync);
			}
		}
		return ok;
	}
	
	/**
	 * Does nothing and returns false when the parser is null or did not parse successfully, so the
	 * current player is left untouched. Otherwise an existing M3UMediaPlayer is reused with the
	 * new start index, or any other player is released and replaced.
	 */
	public boolean setDataSource(M3UParser m3uparser, int startIndex)
	{
		boolean ok = false;
		boolean playerInit = false;
		if(null != m3uparser && m3uparser.successParser)
		{
			if(player != null)
			{
				synchronized(player)
				{
					if(player != null && player.getClass().getName().contentEquals(M3UMediaPlayer.class.getName()) )
					{
						ok = ((M3UMediaPlayer)player).setDataSource(m3uparser,startIndex);
						playerInit = true;
					}
					else
					{
						if(player != null)
						{
							player.release();
							this.removeView(player);
							player = null;
						}
					}
				}
			}
			if(!playerInit) {
				player = new M3UMediaPlayer(this.getContext());
				player.setSurfaceType(surfaceType);
				player.setScaleType(scaleType);
				synchronized(player)
				{
					player.setVisibility(this.getVisibility());
					player.setCallBackListener(listener);
					player.setSupportOnlyMediaPlayer(supportOnlyMediaPlayer);
					player.setIsShowLodingIcon(isShowLoadingIcon);
					this.addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					ok = ((M3UMediaPlayer)player).setDataSource(m3uparser,startIndex);
				}
			}
		}
		return ok;
	}
	
	public boolean prepareAsync()
	{
		// Passes -1 as msec.
		return prepareAsync(-1);
	}
	
	/**
	 * Returns false when no player exists; otherwise returns the player's result.
	 */
	public boolean prepareAsync(int msec)
	{
		boolean ok = false;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					ok = player.prepareAsync(msec);
				}
			}
		}
		return ok;
	}
	
	public boolean restart()
	{
		boolean ok = false;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					ok = player.restart();
				}
			}
		}
		return ok;
	}
	
	public Object getCurrentDataSource()
	{
		Object object = null;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					object = player.getCurrentDataSource();
				}
			}
		}
		return object;
	}
	
	/**
	 * Plays at scale 1.
	 */
	public int play(int startTime)
	{
		return play(1f, startTime);
	}
	
	public int play(float scale, int startTime)
	{
		// Returns 0, the same value as STATE_NONE, when there is no player to play.
		int state = 0;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					state = player.play(scale, startTime);
				}
			}
		}
		return state;
	}
	
	public int pause()
	{
		int state = 0;
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					state = player.pause();
				}
			}
		}
		return state;
	}
	
	/**
	 * Defaults to removing the surface.
	 */
	public void stop()
	{
		stop(true);
	}
	
	public void stop(boolean removeSurface)
	{
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.stop(removeSurface);
				}
			}
		}
	}
	
	public void playerPause()
	{
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.playerPause();
				}
			}
		}
	}
	
	public void playerResume()
	{
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.playerResume();
				}
			}
		}
	}
	
	/**
	 * Only RTSPMediaPlayer and TuneMediaPlayer accept a box; the call is ignored for every other
	 * player.
	 */
	public void setNGBMediaPlayerBox(int left, int top, int right, int bottom)
	{
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null && player.getClass().getName().contentEquals(RTSPMediaPlayer.class.getName()) )
				{
					((RTSPMediaPlayer)player).setNGBMediaPlayerBox(left, top, right, bottom);
				}
				else if(player != null && player.getClass().getName().contentEquals(TuneMediaPlayer.class.getName()) )
				{
					((TuneMediaPlayer)player).setNGBMediaPlayerBox(left, top, right, bottom);
				}
			}
		}
	}

	/**
	 * When garbage collection finalizes this view, the player is released and the outside listener
	 * is dropped; the child view is not removed.
	 */
	@Override
	protected void finalize() throws Throwable {
		Log.info("finalize()");
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.release();
				}
			}
		}
		_videoCallBackListener = null;
		super.finalize();
	}
	
	/**
	 * Keeps the child's visibility in step with this view; players created later copy
	 * getVisibility() when they are built.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(player != null)
		{
			synchronized(player)
			{
				if(player != null)
				{
					player.setVisibility(visibility);
				}
			}
		}
	}
	
	/**
	 * Each callback swaps the reporting player for this wrapper and locks on the outside listener,
	 * so calls into the same listener object run one at a time. With no outside listener set,
	 * events are dropped.
	 */
	private _BaseVideoCallBackListener listener = new _BaseVideoCallBackListener() {
		
		@Override
		public void onPrepared(_BaseMediaPlayer mp) {
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						_videoCallBackListener.onPrepared(BaseMediaPlayer2.this);
					}
				}
			}
		}
		
		@Override
		public void onPlayResponse(_BaseMediaPlayer mp, boolean ok, int CSeq) {
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						_videoCallBackListener.onPlayResponse(BaseMediaPlayer2.this, ok, CSeq);
					}
				}
			}
		}
		
		@Override
		public void onPauseResponse(_BaseMediaPlayer mp, boolean ok, int CSeq) {
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						_videoCallBackListener.onPauseResponse(BaseMediaPlayer2.this, ok, CSeq);
					}
				}
			}
		}
		
		// Reports false, meaning not handled, when no outside listener is registered.
		@Override
		public boolean onInfo(_BaseMediaPlayer mp, int what, String describe) {
			boolean handled = false;
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						handled = _videoCallBackListener.onInfo(BaseMediaPlayer2.this, what, describe);
					}
				}
			}
			return handled;
		}
		
		// Likewise returns false when no outside listener exists, leaving the error unhandled.
		@Override
		public boolean onError(_BaseMediaPlayer mp, int what, String describe) {
			boolean handled = false;
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						handled = _videoCallBackListener.onError(BaseMediaPlayer2.this, what, describe);
					}
				}
			}
			return handled;
		}
		
		@Override
		public void onCompletion(_BaseMediaPlayer mp) {
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						_videoCallBackListener.onCompletion(BaseMediaPlayer2.this);
					}
				}
			}
		}
		
		@Override
		public void onBufferingUpdate(_BaseMediaPlayer mp, int percent) {
			if(_videoCallBackListener != null)
			{
				synchronized(_videoCallBackListener)
				{
					if(_videoCallBackListener != null)
					{
						_videoCallBackListener.onBufferingUpdate(BaseMediaPlayer2.this, percent);
					}
				}
			}
		}
	};
}
