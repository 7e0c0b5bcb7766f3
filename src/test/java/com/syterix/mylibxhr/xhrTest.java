/*
 * Runs xhr against a local HttpServer with two paths: /echo records the method, X-Test, Cookie and
 * body and answers 201 with JSON, a cookie and a count header, while /file serves a 300000-byte
 * array, honouring a Range start with 206 and Content-Range. The tests check that request settings
 * reach the server and the reply is read back, that the cookie goes back only on useCookie
 * requests, that saveType 2 continues a partial file with progress and can be stopped from the
 * progress callback, and that bad input gives a failed response rather than an exception.
 */
package com.syterix.mylibxhr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class xhrTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/** What the server was sent: method, X-Test, Cookie, Range, body. */
	private final List<String> seen = new ArrayList<>();
	/**
	 * Filled with (byte)(i * 31) in startServer, so a byte saved at the wrong offset changes the
	 * file and fails the comparison.
	 */
	private final byte[] file = new byte[300000];

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			seen.add(ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|"
					+ ex.getRequestHeaders().getFirst("Cookie") + "|"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			ex.getResponseHeaders().add("X-Aqua-Total-Count", "7");
			reply(ex, 201, "{\"ok\":1}".getBytes(StandardCharsets.UTF_8), 0);
		});
		server.createContext("/file", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			seen.add(range);
			// Removing every non-digit turns bytes=1000- into 1000; this reads only an open-ended
			// range like the one the test sends.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (range != null) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
			}
			reply(ex, range == null ? 200 : 206, file, from);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The declared length is the part from the offset on, so a reply from 1000 carries 299000
	 * bytes.
	 */
	private static void reply(HttpExchange ex, int code, byte[] body, int from) throws java.io.IOException {
		ex.sendResponseHeaders(code, body.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, body.length - from);
		} catch (java.io.IOException e) {
			// the client stopped reading
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Only url is set, so every other field keeps its default.
	 */
	private xhr.xhrParameter param(String path) {
		xhr.xhrParameter p = new xhr.xhrParameter();
		p.url = base + path;
		return p;
	}

	@Test
	public void sendsMethodHeadersBodyAndCookiesAndReadsTheReply() {
		xhr.xhrParameter p = param("/echo");
		p.method = "PUT";
		p.putData = new JSONObject(Map.of("a", 1));
		p.requestHeaders = new ArrayList<>();
		p.requestHeaders.add(Map.of("field", "X-Test", "value", "v1"));
		p.useCookie = true;
		xhr.xhrResponse r = xhr.requestToServer(p);
		assertEquals(201, r.code);
		assertEquals("{\"ok\":1}", r.result);
		assertEquals(List.of("sid=abc; Path=/"), r.headerFields.get("Set-Cookie"));
		XHResult result = new XHResult();
		result.setResponse(r);
		assertTrue(result.isResponseSuccess());
		// Header names come back in lower case, with each value held as a String array.
		assertArrayEquals(new String[]{"7"}, (String[]) result.getResponseHeader().opt("x-aqua-total-count"));

		// The cookie goes back with later useCookie requests only; an unset method is GET.
		xhr.xhrParameter again = param("/echo");
		again.useCookie = true;
		XHRequest request = new XHRequest(again);
		request.start();
		assertEquals(201, request.response.code);
		xhr.requestToServer(param("/echo"));
		// The first request carried the PUT, header and body; the second sent back the stored
		// cookie with an unset method going out as GET; the third, without useCookie, sent
		// neither.
		assertEquals(Arrays.asList("PUT|v1|null|{\"a\":1}", "GET|null|sid=abc|", "GET|null|null|"), seen);
	}

	@Test
	public void savesTheBodyFromItsRangeWithProgressAndStops() throws Exception {
		File dir = tmp.getRoot();
		// The first 1000 bytes are already on disk, matching the Range start, so the download
		// fills in the rest after them.
		Files.write(new File(dir, "a.apk").toPath(), Arrays.copyOf(file, 1000));
		xhr.xhrParameter p = param("/file");
		p.saveType = 2;
		p.savePath = dir.getAbsolutePath();
		p.saveFileName = "a.apk";
		p.requestHeaders = new ArrayList<>();
		p.requestHeaders.add(Map.of("field", "Range", "value", "bytes=1000-"));
		List<long[]> progress = new ArrayList<>();
		// Progress counts include the 1000 bytes already saved, so the first report is above 1000
		// and the last shows the full length for both values.
		xhr.xhrResponse r = xhr.requestToServer(p, (read, count, param) -> progress.add(new long[]{read, count}), new xhr.isStop(false));
		assertEquals(206, r.code);
		assertArrayEquals(file, Files.readAllBytes(new File(dir, "a.apk").toPath()));
		assertTrue(progress.get(0)[0] > 1000);
		assertArrayEquals(new long[]{file.length, file.length}, progress.get(progress.size() - 1));

		xhr.isStop stop = new xhr.isStop(false);
		progress.clear();
		p.requestHeaders = null;
		// Without a Range the whole file is asked for; the callback sets the stop flag at its
		// first report, so exactly one report arrives and the code is at or below zero.
		r = xhr.requestToServer(p, (read, count, param) -> { progress.add(new long[]{read, count}); stop.isStop = true; }, stop);
		assertTrue(r.code <= 0);
		assertEquals(1, progress.size());
		// Only the first download sent a Range; the second sent none.
		assertEquals(Arrays.asList("bytes=1000-", null), seen);
	}

	@Test
	public void aBadUrlGivesAFailedResponseWithoutThrowing() {
		// A null parameter gives a null response instead of throwing.
		assertNull(xhr.requestToServer(null));
		// A missing address, one that cannot be parsed, and port 1, where nothing listens, must
		// each fail both directly and through XHRequest.
		for (String url : new String[]{null, "not a url", "http://127.0.0.1:1/x"}) {
			xhr.xhrParameter p = new xhr.xhrParameter();
			p.url = url;
			assertTrue(url, xhr.requestToServer(p).code <= 0);
			XHRequest request = new XHRequest(p);
			request.start();
			assertTrue(url, request.response.code <= 0);
		}
	}
}
