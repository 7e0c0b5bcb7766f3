package com.syterix.mymediaplayer.rtsp;

import android.os.Handler;

import java.util.Map;

/**
 * One RTSP/1.0 request, sent by RTSPSocket. When the reply arrives, response is filled in and the
 * command goes to its handler as msg.obj with msg.what 0; with no reply in time response stays
 * null and msg.what is 1.
 */
public class rtspCommand {
	public enum Option {
		setup, play, pause, getParameter, teardown
	}

	/** What a reply carried. Times are in seconds; position is below 0 when not reported. */
	public static class Response {
		public int code;
		public long session;
		public double position = -1;
		public double duration = 0;
		public float scale = 0;
		public String presentation_state;
		// SETUP: where the stream goes (udp) or where to tune to (qam)
		public String destination;
		public int clientPort;
		public long frequency;
		public int qam;
		public long symbolRate;
		public int programNumber;
	}

	public Option mOption;
	public int CSeq;
	/** The session the request was sent in; set by RTSPSocket.sendCommand. */
	public long Session;
	public Response response = null;
	Handler handler;
	/** When RTSPSocket gives up waiting for the reply, in ms since the epoch. */
	long deadline;

	rtspCommand(Option option, Handler handler) {
		this.mOption = option;
		this.handler = handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	String method() {
		switch (mOption) {
			case setup:
				return "SETUP";
			case play:
				return "PLAY";
			case pause:
				return "PAUSE";
			case getParameter:
				return "GET_PARAMETER";
			default:
				return "TEARDOWN";
		}
	}

	/** The request's own header lines, each ending in CRLF. */
	String headers() {
		return "";
	}

	String body() {
		return null;
	}

	/** Reads a reply; header names are in lower case. PLAY and PAUSE answer with Range and Scale. */
	void parse(Response r, Map<String, String> headers, String body) {
		parseRangeAndScale(r, headers);
	}

	static void parseRangeAndScale(Response r, Map<String, String> headers) {
		// Range: npt=12.5-600.0 gives the position and, when the end is there, the duration
		String range = headers.get("range");
		if (range != null && range.trim().startsWith("npt=")) {
			String[] npt = range.trim().substring(4).split("-", 2);
			r.position = parseDouble(npt[0], -1);
			if (npt.length > 1) {
				r.duration = parseDouble(npt[1], 0);
			}
		}
		String scale = headers.get("scale");
		if (scale != null) {
			r.scale = (float) parseDouble(scale, 0);
		}
	}

	static double parseDouble(String text, double def) {
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static long parseLong(String text, long def) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
