/*
 * Drives AquaDaasSpeechTts against the speech server whose address StandIns.start() reports,
 * capturing every AudioTrack write through a Robolectric listener. The test checks that markup is
 * stripped before the text is sent, that the bytes played equal what the server returns for the
 * cleaned text, and that the callback gets COMPLETED for real speech and ERROR when only markup
 * remains.
 */
package com.syterix.mylibbase.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syterix.mylibbase.UrlDeal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AquaDaasSpeechTtsTest {
	/**
	 * Filled by the callback from the player's side and polled by awaitCalls, so a wait ends as
	 * soon as enough results have come in.
	 */
	private final List<String> calls = new ArrayList<>();

	/**
	 * Polls at most 2000 rounds of 10 ms, about 20 seconds, idling the main looper each round so
	 * posted callbacks run; on timeout it returns quietly and the next assertion fails.
	 */
	private void awaitCalls(int count) throws InterruptedException {
		for (int i = 0; i < 2000 && calls.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void speaksTheCleanedTextFromTheTtsServerAndReportsTheEnd() throws Exception {
		String address = StandIns.start().settings.getProperty("SpeechTtsAddress");
		AquaDaasSpeechTts.setSpeechTtsAddress(address);
		assertTrue(AquaDaasSpeechTts.isAvailable());
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		Callback callback = (seq, msg) -> calls.add(seq + ":" + msg);

		// The tags are dropped and the &nbsp; entity becomes a plain space, which is the text the
		// direct request below asks the server for.
		int seq = AquaDaasSpeechTts.spoken("<p>光明影院&nbsp;欢迎你</p>", callback);
		awaitCalls(1);
		assertEquals(Arrays.asList(seq + ":" + Callback.COMPLETED), calls);
		// all of the speech the server makes for the text without its markup was played
		byte[] expected;
		try (InputStream in = new URL(address + "?text=" + UrlDeal.encodeURIComponent("光明影院 欢迎你")).openStream()) {
			expected = in.readAllBytes();
		}
		// Makes sure the server really produced speech, so the byte comparison cannot pass on an
		// empty or tiny reply.
		assertTrue(expected.length > 8000);
		assertArrayEquals(expected, played.toByteArray());

		// markup alone leaves nothing to say
		int empty = AquaDaasSpeechTts.spoken("<br/>", callback);
		awaitCalls(2);
		assertEquals(empty + ":" + Callback.ERROR, calls.get(1));
		assertTrue(AquaDaasSpeechTts.stop(-1));
	}
}
