/*
 * Exercises AudioPlayerEx's static, single-session player on Robolectric's ShadowMediaPlayer,
 * where idling the main looper advances playback time. Each audioStart returns a number that later
 * calls name; the test follows one session through pause, resume and volume to COMPLETED, shows
 * that each new start reports USER_STOP for the session before it, and checks that an address the
 * player cannot open yields -1.
 */
package com.syterix.mylibbase.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioPlayerExTest {
	private static final String SONG = "http://localhost/files/song.mp3";
	private static final String OTHER = "http://localhost/files/other.mp3";

	/**
	 * Moves the looper's clock forward, which the shadow player counts as that many milliseconds
	 * of playback.
	 */
	private static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesResumesToTheEndAndANewStartStopsTheOld() {
		// what the host's media player knows of these addresses
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:1/none.mp3"), new IOException("unreachable"));
		List<String> calls = new ArrayList<>();
		Callback callback = (seq, msg) -> calls.add(seq + ":" + msg);

		int song = AudioPlayerEx.audioStart(SONG, callback, false, 0.5f);
		assertTrue(song >= 0);
		play(1000);
		assertEquals(1000, AudioPlayerEx.getCurrentPosition(song));
		assertTrue(AudioPlayerEx.audioPause(song));
		play(1000);
		// The position stays at 1000 through the paused second; -1 is accepted here in place of
		// the session's number.
		assertEquals(1000, AudioPlayerEx.getCurrentPosition(-1));
		assertTrue(AudioPlayerEx.audioResume(song));
		assertTrue(AudioPlayerEx.audioSetVolume(song, 1f));
		// 1000 ms already played plus 2500 more runs past the 3000 ms length set above, so
		// COMPLETED is reported.
		play(2500);
		assertEquals(Arrays.asList(song + ":" + Callback.COMPLETED), calls);

		int other = AudioPlayerEx.audioStart(OTHER, callback, true, 1f);
		int third = AudioPlayerEx.audioStart(SONG, callback, false, 1f);
		play(100);
		// each start stops the session before it, even one that has already ended
		assertEquals(Arrays.asList(song + ":" + Callback.COMPLETED, song + ":" + Callback.USER_STOP,
				other + ":" + Callback.USER_STOP), calls);
		// other was stopped when third started, so its number no longer pauses anything.
		assertFalse(AudioPlayerEx.audioPause(other));
		assertTrue(AudioPlayerEx.audioStop(third));
		// Once stopped, the session's position reads -1.
		assertEquals(-1, AudioPlayerEx.getCurrentPosition(third));

		// The shadow throws IOException for this address, and audioStart answers -1 instead of a
		// session number.
		assertEquals(-1, AudioPlayerEx.audioStart("http://localhost:1/none.mp3", callback, false, 1f));
		assertFalse(AudioPlayerEx.audioResume(-1));
	}
}
