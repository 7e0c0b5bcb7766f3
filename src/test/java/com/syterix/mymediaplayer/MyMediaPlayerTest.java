/*
 * Exercises MyMediaPlayer on Robolectric's ShadowMediaPlayer, where idling the looper advances
 * playback, and over RTSP against the server StandIns.start() runs. Recorder logs prepared, play,
 * pause, completion and error events in order. The tests cover a raw resource played before any
 * listener is set, a URL from prepared to completion, a seek, a pause and a newer command
 * replacing a pending one, a prepared event held while paused, a full RTSP session, and error
 * codes for a refused connection and an unknown title.
 */
package com.syterix.mymediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.syterix.guangmingyingyuan.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.RtspStandIn;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyMediaPlayerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private StandIns standIns;
	private MyMediaPlayer player;

	/** Records the events; with playOnPrepared it plays as the movie page does. */
	static class Recorder extends SimpleVideoCallBackListener {
		/**
		 * Each event is appended as the player reports it, so list equality checks both which
		 * events came and their order.
		 */
		final List<String> events = new ArrayList<>();
		boolean playOnPrepared;

		@Override
		public void onPrepared(MyMediaPlayer mp) {
			events.add("prepared");
			if (playOnPrepared) {
				mp.play(-1);
			}
		}

		@Override
		public void onPlayResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
			events.add("play " + isOK);
		}

		@Override
		public void onPauseResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
			events.add("pause " + isOK);
		}

		@Override
		public void onCompletion(MyMediaPlayer mp) {
			// Completion must arrive on the main looper in every test, RTSP included; otherwise
			// this assertion fails inside the callback.
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			events.add("completion");
		}

		@Override
		public boolean onError(MyMediaPlayer mp, int what, String msg) {
			events.add("error " + what);
			return false;
		}
	}

	@Before
	public void setUp() {
		standIns = StandIns.start();
		// Every source the shadow player opens reports a 60000 ms duration, which is why
		// getDuration reads 60000 and idling 60000 ms reaches completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		player = new MyMediaPlayer(context, null);
		player.setSurfaceType(MyMediaPlayer.SurfaceType.SurfaceView);
	}

	private String url(String path) {
		return standIns.settings.getProperty("AquaPaaSAddress") + path;
	}

	private String rtspUrl(int port, String path) {
		return "rtsp://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + path;
	}

	/**
	 * Polls for up to 15 seconds, idling the main looper each round so events posted to it are
	 * delivered, and fails with timed out.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Advances the looper's clock, which the shadow player counts as playback time.
	 */
	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startVideoPlayedBeforePreparedRunsToCompletion() {
		// as the start screen does: play at once, the listener comes after
		assertTrue(player.setDataSource(R.raw.start_video));
		// play comes before the prepared event, so the state is 2; after 100 ms it is 4 and play
		// true has reached a listener set only after the call.
		player.play(-1);
		assertEquals(2, player.getState());
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		idleFor(100);
		assertEquals(4, player.getState());
		assertTrue(recorder.events.contains("play true"));
		idleFor(60000);
		assertEquals("completion", recorder.events.get(recorder.events.size() - 1));
	}

	@Test
	public void urlPlaysFromPreparedToCompletionInOrder() {
		Recorder recorder = new Recorder();
		recorder.playOnPrepared = true;
		player.setCallBackListener(recorder);
		assertTrue(player.setDataSource(url("/files/film.mp4")));
		// 100 ms covers both preparing and the play that onPrepared issues.
		idleFor(100);
		assertEquals(Arrays.asList("prepared", "play true"), recorder.events);
		assertEquals(60000, player.getDuration());
		idleFor(60000);
		assertEquals(Arrays.asList("prepared", "play true", "completion"), recorder.events);
	}

	@Test
	public void playAtPositionSeeksPauseAnswersAndANewerCommandWins() {
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		player.setDataSource(url("/files/film.mp4"));
		idleFor(100);
		player.play(20000);
		idleFor(10);
		assertEquals(Arrays.asList("prepared", "play true"), recorder.events);
		assertEquals(4, player.getState());
		// After seeking to 20000 the position must be within 100 ms of it.
		assertEquals(20000, player.getCurrentPosition(), 100);

		player.pause();
		idleFor(10);
		assertEquals("pause true", recorder.events.get(2));
		assertEquals(5, player.getState());

		// a seek still waiting is dropped for the pause that follows it
		player.play(30000);
		player.pause();
		idleFor(10);
		assertEquals(Arrays.asList("prepared", "play true", "pause true", "pause true"), recorder.events);
		assertEquals(5, player.getState());
	}

	@Test
	public void pageInBackgroundHoldsPreparedBackUntilResumed() {
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		player.setDataSource(url("/files/film.mp4"));
		// Called before prepare ends: the state reaches 3, but prepared is held back until
		// playerResume.
		player.playerPause();
		idleFor(100);
		assertEquals(3, player.getState());
		assertTrue(recorder.events.isEmpty());
		player.playerResume();
		idleFor(10);
		assertEquals(Arrays.asList("prepared"), recorder.events);
	}

	@Test
	public void rtspSessionPlaysPausesAndEndsOnTheServersAnnounce() throws Exception {
		int port = Integer.parseInt(standIns.settings.getProperty("standin.rtspPort"));
		// Requests recorded before this test are skipped by counting from here.
		int first = standIns.rtsp.requests.size();
		Recorder recorder = new Recorder();
		player.setUseSelfRTSP(true);
		player.setCallBackListener(recorder);
		assertTrue(player.setDataSource(rtspUrl(port, "/vod/rtsp-film.ts")));
		waitFor(() -> recorder.events.contains("prepared"));
		assertEquals(3, player.getState());

		// TITLES gives the length that times 1000 equals getDuration in ms; starting 1500 ms
		// before the end keeps the run to completion short.
		int end = (int) (RtspStandIn.TITLES.get("/vod/rtsp-film.ts") * 1000);
		player.play(end - 1500);
		waitFor(() -> recorder.events.contains("play true"));
		assertEquals(4, player.getState());
		assertEquals(end, player.getDuration());
		assertTrue(player.getCurrentPosition() >= end - 1500);

		player.pause();
		waitFor(() -> recorder.events.contains("pause true"));
		assertEquals(5, player.getState());

		// Continuing sends a second PLAY, and the last 1.5 seconds play through to completion.
		player.play(-1);
		waitFor(() -> recorder.events.contains("completion"));
		assertEquals(Arrays.asList("prepared", "play true", "pause true", "play true", "completion"), recorder.events);

		player.stop();
		// stop sends TEARDOWN, the fifth request since this test began.
		waitFor(() -> standIns.rtsp.requests.size() >= first + 5);
		assertEquals(Arrays.asList("SETUP /vod/rtsp-film.ts", "PLAY /vod/rtsp-film.ts", "PAUSE /vod/rtsp-film.ts",
				"PLAY /vod/rtsp-film.ts", "TEARDOWN /vod/rtsp-film.ts"), standIns.rtsp.requests.subList(first, first + 5));
	}

	@Test
	public void refusedConnectionAndUnknownTitleReachOnError() throws Exception {
		// The port is bound and closed at once, so nothing listens there and connecting is
		// refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Recorder recorder = new Recorder();
		player.setCallBackListener(recorder);
		// setDataSource returns false, error -9001 reaches the listener and the state is 1.
		assertFalse(player.setDataSource(rtspUrl(closedPort, "/vod/rtsp-film.ts")));
		waitFor(() -> recorder.events.contains("error -9001"));
		assertEquals(1, player.getState());

		int port = Integer.parseInt(standIns.settings.getProperty("standin.rtspPort"));
		// The server is reachable but knows no such path, which the listener gets as -9002.
		player.setDataSource(rtspUrl(port, "/vod/missing.ts"));
		waitFor(() -> recorder.events.contains("error -9002"));
		assertEquals(Arrays.asList("error -9001", "error -9002"), recorder.events);
	}
}
