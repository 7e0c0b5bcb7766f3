package com.syterix.mymediaplayer.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.syterix.mylibstbngb.NGBMedia;
import com.syterix.mylibstbngb.TVOSMediaPlayer;
import com.syterix.mylibxhr.tools.M3UParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandIns;

/** The players the app does not use: DVB, the set-top box's tuner and player, and M3U playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseMediaPlayer2Test {
	private Activity activity;
	private String files;

	/** Records the events of a BaseMediaPlayer2 or of a player itself. */
	static class Recorder implements BaseVideoCallBackListener2, _BaseVideoCallBackListener {
		final List<String> events = new ArrayList<>();
		/**
		 * Runs after "prepared" is recorded. A test replaces it to call play from inside the
		 * callback, so the play response lands right after "prepared" in the list.
		 */
		Runnable onPrepared = () -> { };

		public void onPrepared(BaseMediaPlayer2 mp) {
			events.add("prepared");
			onPrepared.run();
		}

		public void onPlayResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq) {
			events.add("play " + isOK);
		}

		public void onPauseResponse(BaseMediaPlayer2 mp, boolean isOK, int CSeq) {
			events.add("pause " + isOK);
		}

		public void onCompletion(BaseMediaPlayer2 mp) {
			events.add("completion");
		}

		public boolean onInfo(BaseMediaPlayer2 mp, int what, String describe) {
			return false;
		}

		public boolean onError(BaseMediaPlayer2 mp, int what, String describe) {
			events.add("error " + what);
			return false;
		}

		public void onBufferingUpdate(BaseMediaPlayer2 mp, int percent) {
		}

		/**
		 * Each _BaseMediaPlayer callback forwards to its BaseMediaPlayer2 twin, so both listener
		 * kinds fill the one events list. The cast on null picks that overload, since a bare null
		 * would match both.
		 */
		public void onPrepared(_BaseMediaPlayer mp) {
			onPrepared((BaseMediaPlayer2) null);
		}

		public void onPlayResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq) {
			onPlayResponse((BaseMediaPlayer2) null, isOK, CSeq);
		}

		public void onPauseResponse(_BaseMediaPlayer mp, boolean isOK, int CSeq) {
			onPauseResponse((BaseMediaPlayer2) null, isOK, CSeq);
		}

		public void onCompletion(_BaseMediaPlayer mp) {
			onCompletion((BaseMediaPlayer2) null);
		}

		public boolean onInfo(_BaseMediaPlayer mp, int what, String describe) {
			return false;
		}

		public boolean onError(_BaseMediaPlayer mp, int what, String describe) {
			return onError((BaseMediaPlayer2) null, what, describe);
		}

		public void onBufferingUpdate(_BaseMediaPlayer mp, int percent) {
		}
	}

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream(StandIns.SETTINGS)) {
			settings.load(in);
		}
		files = settings.getProperty("AquaPaaSAddress") + "/files/";
		// MediaInfo(5000, 100) gives every data source a 5000 ms length and a prepare that
		// completes 100 ms after it starts. So idleFor(200) gets past the prepare, and a following
		// idleFor(5000) runs past the end of playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void dvbPlayerPlaysAUrlToCompletion() {
		DVBMediaPlayer player = new DVBMediaPlayer(activity);
		Recorder recorder = new Recorder();
		recorder.onPrepared = () -> player.play(1f, -1);
		player.setCallBackListener(recorder);
		player.setDataSource(files + "film.mp4", true);
		idleFor(200);
		assertEquals(4, player.getState());
		idleFor(5000);
		assertEquals(Arrays.asList("prepared", "play true", "completion"), recorder.events);
	}

	@Test
	public void qamtuneSourceTunesTheBoxOnPlayAndReleasesTheTuneOnPause() {
		// calls is static and every NGBMedia appends to it, so it is emptied before this test's
		// records are compared.
		NGBMedia.calls.clear();
		BaseMediaPlayer2 player = new BaseMediaPlayer2(activity);
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		player.setDataSource("qamtune://474000000?qam=64&symbol-rate=6875000&service-id=101&pid=3");
		idleFor(10);
		player.play(-1);
		idleFor(10);
		assertEquals(4, player.getState());
		player.pause();
		idleFor(10);
		assertEquals(5, player.getState());
		player.stop();
		assertEquals(Arrays.asList("prepared", "play true", "pause true"), recorder.events);
		// service-id reaches tune as its program number and the remaining &pid=3 as otherParam.
		// Pause gives tuneRelease and stop gives release, while stop adds no listener event.
		assertEquals(Arrays.asList("new", "tune 474000000 64 6875000 101 &pid=3", "tuneRelease", "release"), NGBMedia.calls);
	}

	@Test
	public void tvosSourceSeeksStartsAndPausesTheBoxPlayer() {
		BaseMediaPlayer2 player = new BaseMediaPlayer2(activity);
		player.setActivity(activity);
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		player.setDataSource("tvosplayer://vod/42");
		idleFor(10);
		assertEquals("tvosplayer://vod/42", TVOSMediaPlayer.source);
		player.play(20000);
		idleFor(10);
		assertEquals(4, player.getState());
		assertEquals(20000, player.getCurrentPosition());
		player.pause();
		idleFor(10);
		assertEquals(5, player.getState());
		assertEquals(Arrays.asList("prepared", "play true", "pause true"), recorder.events);
	}

	@Test
	public void m3uPlaylistPlaysItsEntriesInTurn() {
		BaseMediaPlayer2 player = new BaseMediaPlayer2(activity);
		Recorder recorder = new Recorder();
		recorder.onPrepared = () -> player.play(-1);
		player.setCallBackListener(recorder);
		M3UParser parser = new M3UParser("#EXTM3U\n#EXTINF:5,one\n" + files + "one.mp4\n#EXTINF:5,two\n" + files + "two.mp4\n");
		player.setDataSource(parser, 0);
		idleFor(200);
		assertEquals(Arrays.asList("prepared", "play true"), recorder.events);
		idleFor(5000);
		// By now the first entry's 5000 ms have run out and the player has moved on to the second
		// entry, still in state 4. The switch added no event: no completion and no second prepared
		// or play.
		assertEquals(files + "two.mp4", player.getCurrentDataSource());
		assertEquals(4, player.getState());
		idleFor(5000);
		// Completion is reported only once, after the last entry ends.
		assertEquals(Arrays.asList("prepared", "play true", "completion"), recorder.events);
	}
}
