/*
 * Checks that SpeechRequestTask fetches a session cookie and sends it both with its ASR polls and
 * with the chunked upload of buffered audio, then reports the final recognition. A local
 * HttpServer on a free port answers three contexts. The task's static address fields and the
 * shared aquaPaaSUser are pointed at that server and restored in finally. Audio chunks go into
 * task.bufferList under its lock, and the test waits until the server sees its first request. It
 * then sets isStopRecord so the upload can end, and pumps the main looper until a message with
 * code 4 arrives. The seen list records each request as the server sees it and is printed when an
 * assertion fails.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.mylibaquapaas.User;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeechRequestTaskTest {
	/**
	 * Sends status 200 with the exact UTF-8 length; closing the body stream ends the exchange.
	 */
	private static void reply(HttpExchange ex, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The cookie fetched through xhr goes with the chunked upload and with every poll. */
	@Test
	public void uploadsChunkedAndPollsWithTheFetchedCookie() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Sets the sid=s1 cookie with an empty body; the later contexts check that this exact
		// value comes back.
		server.createContext("/speech/cookie", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "sid=s1");
			reply(ex, "");
		});
		server.createContext("/speech/asr", ex -> {
			// Records the Cookie header that each ASR poll carries.
			seen.add("asr " + ex.getRequestHeaders().getFirst("Cookie"));
			reply(ex, "{\"result\":\"ni\"}");
		});
		server.createContext("/speech/result", ex -> {
			// Reading the whole body returns only when the chunked upload ends, which needs
			// isStopRecord to be set.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A full upload shows up as "result POST chunked sid=s1 ni hao", the string the last
			// assertion looks for.
			seen.add("result " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Transfer-Encoding") + " "
					+ ex.getRequestHeaders().getFirst("Cookie") + " " + body);
			reply(ex, "{\"rawtext\":\"ni hao\",\"payload\":{\"intent\":\"Play\"}}");
		});
		// The upload is read while the polls are answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		User user = UnionData.aquaPaaSUser;
		// The original addresses, saved so finally can put them back.
		String[] addresses = {SpeechRequestTask.SPEECH_COOKIE_ADDRESS, SpeechRequestTask.SPEECH_ASR_ADDRESS, SpeechRequestTask.SPEECH_ADDRESS};
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/speech/";
			SpeechRequestTask.SPEECH_COOKIE_ADDRESS = base + "cookie";
			SpeechRequestTask.SPEECH_ASR_ADDRESS = base + "asr";
			SpeechRequestTask.SPEECH_ADDRESS = base + "result";
			// A fresh user for the task to read from the shared field; the original is restored in
			// finally.
			UnionData.aquaPaaSUser = new User(null, "u1", "p", User.EUserType.DEFAULT);
			List<Bundle> messages = new CopyOnWriteArrayList<>();
			// Collects the data bundle of every message the task posts.
			Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.getData()));
			SpeechRequestTask task = new SpeechRequestTask(RuntimeEnvironment.getApplication(), "app1", 7, handler);
			// Filled under the list's lock, as the task's thread reads it; "ni " + "hao" arrive at
			// the server as "ni hao".
			synchronized (task.bufferList) {
				task.bufferList.add("ni ".getBytes(StandardCharsets.UTF_8));
				task.bufferList.add("hao".getBytes(StandardCharsets.UTF_8));
			}
			// One 10 s deadline covers both waits below.
			long end = System.currentTimeMillis() + 10000;
			// Waits until the task is talking to the server before it is told to stop.
			while (seen.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			task.isStopRecord.set(true);
			// Code 4 marks the final result; idling the looper lets the handler add each message.
			while (!messages.stream().anyMatch(b -> b.getInt("code") == 4) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(seen.toString(), !messages.isEmpty());
			Bundle last = messages.get(messages.size() - 1);
			assertEquals(4, last.getInt("code"));
			assertEquals("ni hao", last.getString("asr"));
			// The payload object comes back as its JSON text.
			assertEquals("{\"intent\":\"Play\"}", last.getString("intent_json"));
			assertTrue(seen.toString(), seen.contains("asr sid=s1"));
			assertTrue(seen.toString(), seen.contains("result POST chunked sid=s1 ni hao"));
		} finally {
			server.stop(0);
			UnionData.aquaPaaSUser = user;
			SpeechRequestTask.SPEECH_COOKIE_ADDRESS = addresses[0];
			SpeechRequestTask.SPEECH_ASR_ADDRESS = addresses[1];
			SpeechRequestTask.SPEECH_ADDRESS = addresses[2];
		}
	}
}
