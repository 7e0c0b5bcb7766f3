/*
 * Host and port come from the URL when the command is built, with port 554 when the URL gives
 * none. init() must run before RTSPSocket sends the SETUP, and the socket also fills destination
 * once it is connected. The reply's Transport header is then read into the Response.
 */
package com.syterix.mymediaplayer.rtsp;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * SETUP of an rtsp:// URL, the first request of a session. init() works out the transport: "qam"
 * (the set-top box tunes to the stream) where the box's library is present, otherwise "udp" to a
 * free local port.
 */
public class rtspSetup extends rtspCommand {
	private static Logger Log = Logger.getLogger(rtspSetup.class);
	private static final String CLASS_STBINFO = "com.syterix.mylibstbngb.STBInfo";

	public String Transport = null;
	final String url;
	String host = null;
	int port = 554;
	/** This end's address, known once RTSPSocket is connected. */
	String destination = null;
	int clientPort = 0;

	public rtspSetup(String url) {
		super(Option.setup, null);
		this.url = url;
		// A malformed URL leaves host null, so checkValid() returns false.
		try {
			URI uri = new URI(url);
			host = uri.getHost();
			if (uri.getPort() > 0) {
				port = uri.getPort();
			}
		} catch (URISyntaxException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
	}

	public boolean checkValid() {
		return url != null && url.startsWith("rtsp://") && host != null && host.length() > 0;
	}

	public void init() {
		boolean stb = false;
		try {
			// Only whether the class can be loaded is tested.
			Class.forName(CLASS_STBINFO);
			stb = true;
		} catch (ClassNotFoundException e) {
			Log.info("no " + CLASS_STBINFO + ", udp transport");
		}
		if (stb) {
			Transport = "qam";
		} else {
			// Binds a UDP socket to a free port and closes it again; only the port number is kept.
			try (DatagramSocket socket = new DatagramSocket()) {
				clientPort = socket.getLocalPort();
				Transport = "udp";
			} catch (IOException e) {
				ConfigureLog4J.printStackTrace(e, Log);
				// headers() then falls back to the QAM line, as it does for any Transport that is
				// not udp.
				Transport = null;
			}
		}
	}

	@Override
	String headers() {
		if ("udp".equals(Transport)) {
			return "Transport: MP2T/AVP/UDP;unicast;destination=" + destination + ";client_port=" + clientPort + "\r\n";
		}
		return "Transport: MP2T/DVBC/QAM;unicast\r\n";
	}

	@Override
	void parse(Response r, Map<String, String> headers, String body) {
		String transport = headers.get("transport");
		if (transport == null) {
			return;
		}
		// Pieces without =, such as unicast, are skipped and unknown keys are ignored; with no
		// Transport header the Response fields stay at 0 or null.
		for (String part : transport.split(";")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length < 2) {
				continue;
			}
			String value = pair[1].trim();
			switch (pair[0].trim()) {
				case "destination":
					r.destination = value;
					break;
				case "client_port":
					// a range "5000-5001" starts with the port
					r.clientPort = (int) parseLong(value.split("-")[0], 0);
					break;
				case "frequency":
					r.frequency = parseLong(value, 0);
					break;
				case "qam":
					r.qam = (int) parseLong(value, 0);
					break;
				case "symbol_rate":
					r.symbolRate = parseLong(value, 0);
					break;
				case "program_number":
					r.programNumber = (int) parseLong(value, 0);
					break;
				default:
					break;
			}
		}
	}
}
