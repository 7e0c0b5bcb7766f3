/*
 * Keeps the playlist's addresses in urls, with index on the current one, and plays them through
 * one inner PureMediaPlayer whose events come back through entryListener. State goes from 1 to 2
 * in prepareAsync and to 3 when the entry reports prepared. A play or pause command waits in
 * waiting until the entry answers it; answer then copies the entry's state and scale, reports the
 * task's CSeq and runs the next queued task under the queue lock.
 */
package com.syterix.mymediaplayer.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.tools.M3UParser;
import com.syterix.mymediaplayer.MyMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the entries of an M3U playlist one after another, each through the PureMediaPlayer it
 * hosts. It is prepared when the first entry is; play and pause act on the current entry, whose
 * duration and position it reports, and onCompletion comes after the last entry.
 */
public class M3UMediaPlayer extends _BaseMediaPlayer {
	private static Logger Log = Logger.getLogger(M3UMediaPlayer.class);

	/** Plays the current entry. */
	final PureMediaPlayer player;
	/**
	 * Addresses in playlist order; release empties this list and resets index.
	 */
	private final List<String> urls = new ArrayList<>();
	private int index = 0;
	/** The command the entry's player is carrying out. */
	private PlayTask waiting = null;

	public M3UMediaPlayer(Context context) {
		super(context, null, 0);
		player = new PureMediaPlayer(context);
		player.setCallBackListener(entryListener);
		addView(player, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Plays the playlist from entry number startIndex (from the first when there is no such entry). */
	public boolean setDataSource(M3UParser parser, int startIndex) {
		release();
		if (parser == null || !parser.successParser) {
			return false;
		}
		for (M3UParser.Item item : parser.items) {
			urls.add(item.url);
		}
		// An index out of range falls back to the first entry, so startIndex 5 on a three-entry
		// list gives 0.
		index = startIndex >= 0 && startIndex < urls.size() ? startIndex : 0;
		state = 1;
		return prepareAsync(-1);
	}

	/** A playlist of this one URL. */
	@Override
	public boolean setDataSource(String url, boolean prepareAsync) {
		release();
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		urls.add(url);
		state = 1;
		// With prepareAsync false the source is only stored and state stays 1, so a later
		// prepareAsync call starts it.
		return !prepareAsync || prepareAsync(-1);
	}

	@Override
	public boolean prepareAsync(int msec) {
		if (state != 1 || urls.isEmpty()) {
			return false;
		}
		Log.info("prepareAsync(entry " + index + ": " + urls.get(index) + ")");
		if (isShowLoadingIcon) {
			loadingView.setVisibility(View.VISIBLE);
		}
		// State 2 is set before the entry is loaded because entryListener.onPrepared ignores the
		// event in any other state; if the entry refuses the URL, state goes back to 1 so
		// prepareAsync can be tried again.
		state = 2;
		if (!player.setDataSource(urls.get(index), true)) {
			state = 1;
			return false;
		}
		return true;
	}

	@Override
	public boolean restart() {
		if (state >= 1) {
			stop(true);
			// index is kept, so this prepares the current entry again rather than the first.
			return prepareAsync(-1);
		}
		return false;
	}

	@Override
	public Object getCurrentDataSource() {
		return urls.isEmpty() ? null : urls.get(index);
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void setSurfaceType(MyMediaPlayer.SurfaceType surfaceType) {
		super.setSurfaceType(surfaceType);
		player.setSurfaceType(surfaceType);
	}

	@Override
	public void setScaleType(int scaleType) {
		super.setScaleType(scaleType);
		player.setScaleType(scaleType);
	}

	@Override
	protected boolean play(PlayTask task) {
		if (state < 3) {
			return false;
		}
		// The task stays queued and is only marked as sent; answer removes it when the entry
		// replies, and false is returned either way.
		waiting = task;
		task.processing = true;
		player.play(task.scale, task.jumpToNPT);
		return false;
	}

	@Override
	protected boolean pause(PlayTask task) {
		if (state < 3) {
			return false;
		}
		waiting = task;
		task.processing = true;
		player.pause();
		return false;
	}

	@Override
	public void stop(boolean removeSurface) {
		// Clearing waiting first makes answer drop any late reply from the entry's player.
		waiting = null;
		player.stop(true);
		super.stop(removeSurface);
	}

	@Override
	protected void release() {
		super.release();
		urls.clear();
		index = 0;
	}

	/** The entry's player answered the command it was given. */
	private void answer(int option, boolean isOK) {
		synchronized (playTasks) {
			PlayTask task = waiting;
			// A reply is taken only for the pending command of the same kind, so a pause reply
			// while a play task waits is dropped.
			if (task == null || task.option != option) {
				return;
			}
			waiting = null;
			state = player.getState();
			scale = player.getScale();
			playTasks.remove(task);
			if (option == 1) {
				_onPlayResponse(task.CSeq, isOK);
			} else {
				_onPauseResponse(task.CSeq, isOK);
			}
			runTask();
		}
	}

	private final _BaseVideoCallBackListener entryListener = new _BaseVideoCallBackListener() {
		@Override
		public void onPrepared(_BaseMediaPlayer mp) {
			// only the first entry prepares the playlist; the next ones go on playing
			if (state != 2) {
				return;
			}
			loadingView.setVisibility(View.GONE);
			state = 3;
			synchronized (playTasks) {
				if (!playerIsPause) {
					// Queued commands are run in place of reporting onPrepared.
					if (playTasks.size() > 0) {
						runTask();
					} else if (_videoCallBackListener != null) {
						_videoCallBackListener.onPrepared(M3UMediaPlayer.this);
					}
				}
			}
		}

		@Override
		public void onPlayResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq) {
			answer(1, isOK);
		}

		@Override
		public void onPauseResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq) {
			answer(2, isOK);
		}

		@Override
		public void onCompletion(_BaseMediaPlayer mp) {
			// With three entries, the end of entry 1 loads entry 2 and tells it to play at scale
			// 1; the end of entry 2 reports onCompletion.
			if (index + 1 < urls.size()) {
				index++;
				Log.info("next entry " + index + ": " + urls.get(index));
				player.setDataSource(urls.get(index), true);
				player.play(1f, -1);
			} else if (_videoCallBackListener != null) {
				_videoCallBackListener.onCompletion(M3UMediaPlayer.this);
			}
		}

		@Override
		public boolean onInfo(_BaseMediaPlayer mp, int what, String describe) {
			_onInfo(what, describe);
			return false;
		}

		@Override
		public boolean onError(_BaseMediaPlayer mp, int what, String describe) {
			_onError(what, describe);
			// The error is reported first, then the whole playlist is stopped, not only the entry.
			stop(true);
			return false;
		}

		@Override
		public void onBufferingUpdate(_BaseMediaPlayer mp, int percent) {
			if (_videoCallBackListener != null) {
				_videoCallBackListener.onBufferingUpdate(M3UMediaPlayer.this, percent);
			}
		}
	};
}
