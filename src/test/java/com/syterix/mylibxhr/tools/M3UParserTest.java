/*
 * Serves a playlist from a local HttpServer and checks what M3UParser reads from it. The text
 * starts with a byte order mark and uses CRLF endings, a blank line, a tag that is not an entry
 * and attributes inside EXTINF. Each EXTINF title and duration applies to the address after it, a
 * bare address gets duration -1, and addresses are resolved against the playlist's URL. A playlist
 * with no entries, or one that cannot be fetched, leaves successParser false.
 */
package com.syterix.mylibxhr.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class M3UParserTest {
	@Test
	public void readsEntriesOfAFetchedPlaylistAndFailsOnAnEmptyOne() throws Exception {
		byte[] list = ("\uFEFF#EXTM3U\r\n#EXT-X-TARGETDURATION:10\r\n#EXTINF:10.5,First part\r\nseg1.ts\r\n"
				+ "\r\n#EXTINF:-1 tvg-id=\"x\",Live\r\nhttp://other.example/live.ts\r\n/abs/seg3.ts\r\n").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, read back below to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/m/list.m3u8", ex -> {
			ex.sendResponseHeaders(200, list.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(list);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			M3UParser parser = new M3UParser(base + "/m/list.m3u8");
			assertTrue(parser.successParser);
			assertEquals(3, parser.items.size());
			// seg1.ts is resolved against the playlist's folder, /m; an address starting with a
			// slash keeps only the scheme, host and port.
			assertEquals(base + "/m/seg1.ts", parser.items.get(0).url);
			assertEquals(10.5, parser.items.get(0).duration, 0);
			assertEquals("First part", parser.items.get(0).title);
			assertEquals("http://other.example/live.ts", parser.items.get(1).url);
			assertEquals("Live", parser.items.get(1).title);
			assertEquals(base + "/abs/seg3.ts", parser.items.get(2).url);
			assertEquals(-1, parser.items.get(2).duration, 0);

			assertFalse(new M3UParser("#EXTM3U\n#EXT-X-ENDLIST\n").successParser);
			// No context is registered for this path, so HttpServer answers 404.
			assertFalse(new M3UParser(base + "/missing.m3u8").successParser);
		} finally {
			server.stop(0);
		}
	}
}
