package com.syterix.mylibxhr;

import android.content.Context;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking HTTP requests over HttpURLConnection. A request never throws: a null parameter gives
 * null, and a bad url, a network error or a stopped download give a response with code -1.
 */
public class xhr {
	private static final Logger Log = Logger.getLogger(xhr.class);
	private static final int CONNECT_TIMEOUT = 10000;
	private static CookieManager cookieManager = null;

	public static class xhrParameter {
		public String url;
		/** null or empty means GET. */
		public String method = "GET";
		/** Carried for the caller; requestToServer always waits for the reply (see XHRequest). */
		public boolean async = false;
		/** The body is the first of putStringData, putData and putArrayData that is set. */
		public JSONObject putData;
		public JSONArray putArrayData;
		public String putStringData;
		/** Each map holds a header under "field" and "value". */
		public ArrayList<Map<String, String>> requestHeaders;
		/** ms to wait for each read of the response. */
		public int readTimeout = 30000;
		/** 2 saves a 2xx body to savePath/saveFileName instead of reading it into result. */
		public int saveType = 0;
		public String savePath;
		public String saveFileName;
		/** Sends the cookies kept from earlier useCookie requests and keeps the ones this reply sets. */
		public boolean useCookie = false;
	}

	public static class xhrResponse {
		/** HTTP status, or -1 when no full reply was had. */
		public int code = -1;
		/** The body as UTF-8 text; null when it was saved to a file. */
		public String result;
		/** Reply headers; names are looked up without regard to case. */
		public Map<String, List<String>> headerFields;
	}

	public interface xhrProgress {
		/** count is the full length, or -1 when the server does not give it. */
		void progress(long read, long count, xhrParameter p);
	}

	public static class isStop {
		public volatile boolean isStop;

		public isStop(boolean isStop) {
			this.isStop = isStop;
		}
	}

	/**
	 * Prepares the cookie store shared by useCookie requests.
	 */
	public static void start(Context context) {
		cookies();
	}

	private static synchronized CookieManager cookies() {
		if (cookieManager == null) {
			cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
		}
		return cookieManager;
	}

	public static xhrResponse requestToServer(xhrParameter p) {
		return requestToServer(p, null, null);
	}

	/**
	 * progress is told how much of the body has been read; setting stop.isStop ends the read and
	 * gives code -1. With saveType 2 a 206 reply is written from the start of its Content-Range,
	 * so a Range header can resume a file; bytes already saved are kept when stopped.
	 */
	public static xhrResponse requestToServer(xhrParameter p, xhrProgress progress, isStop stop) {
		if (p == null) {
			return null;
		}
		xhrResponse response = new xhrResponse();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(p.url).openConnection();
			URI uri = p.useCookie ? conn.getURL().toURI() : null;
			conn.setRequestMethod(p.method == null || p.method.isEmpty() ? "GET" : p.method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(p.readTimeout);
			conn.setUseCaches(false);
			if (p.requestHeaders != null) {
				for (Map<String, String> header : p.requestHeaders) {
					if (header != null && header.get("field") != null && header.get("value") != null) {
						conn.setRequestProperty(header.get("field"), header.get("value"));
					}
				}
			}
			if (p.useCookie) {
				List<String> cookie = cookies().get(uri, conn.getRequestProperties()).get("Cookie");
				if (cookie != null && !cookie.isEmpty()) {
					conn.setRequestProperty("Cookie", String.join("; ", cookie));
				}
			}
			String body = p.putStringData != null ? p.putStringData
					: p.putData != null ? p.putData.toString() : p.putArrayData != null ? p.putArrayData.toString() : null;
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(bytes);
				}
			}
			int code = conn.getResponseCode();
			Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					headers.put(e.getKey(), e.getValue());
				}
			}
			response.headerFields = Collections.unmodifiableMap(headers);
			if (p.useCookie) {
				cookies().put(uri, headers);
			}
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			boolean read = true;
			if (in != null) {
				try {
					long count = conn.getContentLengthLong();
					if (p.saveType == 2 && code >= 200 && code < 300) {
						long offset = 0;
						String range = conn.getHeaderField("Content-Range");
						if (code == 206 && range != null && range.matches("bytes \\d+-\\d+/(\\d+|\\*)")) {
							offset = Long.parseLong(range.substring(6, range.indexOf('-')));
							String total = range.substring(range.indexOf('/') + 1);
							count = total.equals("*") ? (count < 0 ? -1 : offset + count) : Long.parseLong(total);
						}
						try (RandomAccessFile file = new RandomAccessFile(new File(p.savePath, p.saveFileName), "rw")) {
							file.setLength(offset);
							file.seek(offset);
							read = copy(in, Channels.newOutputStream(file.getChannel()), offset, count, p, progress, stop);
						}
					} else {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						read = copy(in, bytes, 0, count, p, progress, stop);
						response.result = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
					}
				} finally {
					in.close();
				}
			}
			response.code = read ? code : -1;
			Log.info("requestToServer " + conn.getRequestMethod() + " " + p.url + " code=" + response.code);
		} catch (Exception e) {
			Log.info("requestToServer failed url=" + p.url);
			ConfigureLog4J.printStackTrace(e, Log);
			response.code = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * Returns false when stopped.
	 */
	private static boolean copy(InputStream in, OutputStream out, long read, long count, xhrParameter p,
			xhrProgress progress, isStop stop) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while (true) {
			if (stop != null && stop.isStop) {
				return false;
			}
			if ((len = in.read(buffer)) < 0) {
				return true;
			}
			out.write(buffer, 0, len);
			read += len;
			if (progress != null) {
				progress.progress(read, count, p);
			}
		}
	}
}
