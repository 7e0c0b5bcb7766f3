package com.syterix.mymediaplayer.rtsp;

import android.os.Handler;

import java.util.Map;

/**
 * Asks for the position, duration, scale and presentation state ("play" or "pause") of the
 * session; it also keeps the session alive.
 */
public class rtspGetParameter extends rtspCommand {
	public rtspGetParameter(Handler handler) {
		super(Option.getParameter, handler);
	}

	@Override
	String headers() {
		return "Content-Type: text/parameters\r\n";
	}

	@Override
	String body() {
		return "position\r\nduration\r\nscale\r\npresentation_state\r\n";
	}

	@Override
	void parse(Response r, Map<String, String> headers, String body) {
		// one "name: value" a line
		for (String line : body.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equals("position")) {
				r.position = parseDouble(value, -1);
			} else if (name.equals("duration")) {
				r.duration = parseDouble(value, 0);
			} else if (name.equals("scale")) {
				r.scale = (float) parseDouble(value, 0);
			} else if (name.equals("presentation_state")) {
				r.presentation_state = value;
			}
		}
	}
}
