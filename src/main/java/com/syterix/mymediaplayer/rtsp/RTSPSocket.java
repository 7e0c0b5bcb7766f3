/*
 * Replies are matched to their requests by the CSeq header through the pending map, which the
 * caller's thread fills and the read thread empties. Every byte goes out through the single write
 * thread, so requests, answers to the server and the final TEARDOWN leave in the order they were
 * queued. The one-second read timeout wakes the read thread even when the server is silent, so
 * expire() can fail overdue commands. Once shutdown() or broken() sets closed, new commands are
 * dropped without any message.
 */
package com.syterix.mymediaplayer.rtsp;

import android.os.Handler;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One RTSP/1.0 session over TCP. The constructor connects and sends the SETUP; then each command
 * is sent with the next CSeq of its caller and the session, and its reply goes to the command's
 * handler. Network calls run on the socket's own threads (one writes, one reads); the ANNOUNCEs of
 * the server and a broken connection go to the announce handler as rtspAnnounce.
 */
public class RTSPSocket {
	private static Logger Log = Logger.getLogger(RTSPSocket.class);
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * expire() notices a passed deadline when the reader next wakes, which an idle socket does
	 * each second.
	 */
	private static final long REPLY_TIMEOUT = 10000;

	/** 0 until the SETUP is answered. */
	public volatile long Session = 0;

	private final rtspSetup setup;
	private final Handler announceHandler;
	private final Socket socket = new Socket();
	/**
	 * One thread, so writes leave in submit order; it also ran the connect, so out is set before
	 * any write task runs.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon(r, "rtsp-write"));
	/**
	 * Keyed by CSeq. A second command with the same CSeq replaces the first, which then never gets
	 * a message.
	 */
	private final Map<Integer, rtspCommand> pending = new ConcurrentHashMap<>();
	private volatile boolean closed = false;
	/**
	 * Highest CSeq sent so far; the TEARDOWN takes the next one.
	 */
	private int lastCSeq = 0;
	private OutputStream out;

	/** Throws when the server cannot be reached. */
	public RTSPSocket(rtspSetup setup, Handler announceHandler) throws IOException {
		this.setup = setup;
		this.announceHandler = announceHandler;
		try {
			// The connect runs on the write thread, and get() blocks the caller until it succeeds
			// or fails.
			writer.submit(() -> {
				socket.connect(new InetSocketAddress(setup.host, setup.port), CONNECT_TIMEOUT);
				// Reads then wake each second with SocketTimeoutException, which read() turns into
				// an expire() pass.
				socket.setSoTimeout(1000);
				out = socket.getOutputStream();
				return null;
			}).get();
		} catch (ExecutionException | InterruptedException e) {
			writer.shutdown();
			// Unwraps the IOException thrown inside the task; an interrupt is wrapped in a new
			// one.
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
		}
		// Must come before the SETUP is built below: the udp Transport header puts this local
		// address in destination.
		setup.destination = socket.getLocalAddress().getHostAddress();
		Log.info("connected to %s:%d", setup.host, setup.port);
		daemon(this::read, "rtsp-read").start();
		// Session is still 0 here, so the SETUP goes without a Session header.
		sendCommand(setup);
	}

	private static Thread daemon(Runnable runnable, String name) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		return thread;
	}

	public rtspSetup getRTSPSetup() {
		return setup;
	}

	/**
	 * The command is stamped with the current session, its old response is cleared, and it is put
	 * in pending before its bytes are queued, so even a fast reply finds it. Sent at t=1000 ms,
	 * its deadline is 11000.
	 */
	public synchronized void sendCommand(rtspCommand command) {
		if (closed) {
			return;
		}
		command.Session = Session;
		command.response = null;
		lastCSeq = Math.max(lastCSeq, command.CSeq);
		command.deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
		pending.put(command.CSeq, command);
		write(request(command));
	}

	/** Ends the session with a TEARDOWN and closes the connection; no reply is awaited. */
	public synchronized void shutdown() {
		if (closed) {
			return;
		}
		// Set first so the read loop stops and a later broken() reports nothing.
		closed = true;
		pending.clear();
		if (Session > 0) {
			rtspCommand teardown = new rtspCommand(rtspCommand.Option.teardown, null);
			teardown.CSeq = ++lastCSeq;
			teardown.Session = Session;
			write(request(teardown));
		}
		try {
			// Queued behind the TEARDOWN write, so its bytes leave before the socket closes; if
			// broken() already shut the writer down, the socket is closed at once.
			writer.execute(this::close);
		} catch (RejectedExecutionException e) {
			close();
		}
		writer.shutdown();
	}

	/**
	 * Example: a PLAY with CSeq 4 in session 123 gives the lines PLAY, url and RTSP/1.0, then
	 * CSeq: 4, Session: 123, Scale: 1.0 and a blank line.
	 */
	private String request(rtspCommand command) {
		StringBuilder request = new StringBuilder();
		request.append(command.method()).append(' ').append(setup.url).append(" RTSP/1.0\r\n");
		request.append("CSeq: ").append(command.CSeq).append("\r\n");
		if (command.Session > 0) {
			request.append("Session: ").append(command.Session).append("\r\n");
		}
		request.append(command.headers());
		String body = command.body();
		if (body != null) {
			// Content-Length counts UTF-8 bytes, not chars; the blank line then separates the
			// headers from the body.
			request.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		} else {
			request.append("\r\n");
		}
		Log.info("send:\n" + request);
		return request.toString();
	}

	/**
	 * The text becomes bytes on the caller's thread; a write failure turns into broken(), and
	 * after the writer is shut down the text is dropped with a log line.
	 */
	private void write(String text) {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		try {
			writer.execute(() -> {
				try {
					out.write(bytes);
					out.flush();
				} catch (IOException e) {
					broken(e);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.info("socket closed, not sent");
		}
	}

	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
	}

	private void read() {
		try {
			InputStream in = socket.getInputStream();
			while (!closed) {
				String first;
				try {
					// A timeout only comes out of readLine between messages, so expire() still
					// runs on a quiet socket.
					first = readLine(in, true);
				} catch (SocketTimeoutException e) {
					expire();
					continue;
				}
				if (first.isEmpty()) {
					continue;
				}
				Map<String, String> headers = new HashMap<>();
				for (String line = readLine(in, false); !line.isEmpty(); line = readLine(in, false)) {
					int colon = line.indexOf(':');
					if (colon > 0) {
						// Names are stored in lower case, so lookups use cseq, content-length and
						// session; a repeated header keeps its last value.
						headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
					}
				}
				byte[] body = new byte[(int) rtspCommand.parseLong(headers.getOrDefault("content-length", "0"), 0)];
				// Loops until the whole body is in, waiting out read timeouts; end of stream ends
				// read() through the IOException path.
				for (int n = 0; n < body.length; ) {
					try {
						int r = in.read(body, n, body.length - n);
						if (r < 0) {
							throw new EOFException();
						}
						n += r;
					} catch (SocketTimeoutException e) {
						// the rest of the body is still on its way
					}
				}
				String text = new String(body, StandardCharsets.UTF_8);
				// A status line starting with RTSP/ answers one of our requests; any other first
				// line is a request from the server.
				if (first.startsWith("RTSP/")) {
					onReply(first, headers, text);
				} else {
					onRequest(first, headers);
				}
				// Deadlines are also checked after each message, since a busy socket may never
				// time out.
				expire();
			}
		} catch (IOException e) {
			// After shutdown() the close itself causes this error, so it is not reported.
			if (!closed) {
				broken(e);
			}
		}
	}

	/** A line without its CRLF. A timeout is passed on only while no byte of the line has come. */
	private static String readLine(InputStream in, boolean idle) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int c;
			try {
				c = in.read();
			} catch (SocketTimeoutException e) {
				// Once part of a line has come, timeouts are waited out so that a line is never
				// split.
				if (idle && line.size() == 0) {
					throw e;
				}
				continue;
			}
			if (c < 0) {
				throw new EOFException();
			}
			if (c == '\n') {
				// Decoded only when the line ends, so multi-byte UTF-8 characters stay whole;
				// CSeq: 3 followed by CRLF gives CSeq: 3.
				String text = line.toString("UTF-8");
				return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
			}
			line.write(c);
		}
	}

	/**
	 * A missing header or an unreadable number gives 0; whatever follows the first semicolon is
	 * ignored.
	 */
	private static long sessionOf(Map<String, String> headers) {
		// Session: 12345678;timeout=60
		String session = headers.get("session");
		return session == null ? 0 : rtspCommand.parseLong(session.split(";")[0], 0);
	}

	private void onReply(String status, Map<String, String> headers, String body) {
		Log.info("reply: " + status + " " + headers + " " + body);
		// A missing or unreadable CSeq becomes -1; replies to CSeqs that are not pending, because
		// they expired, were cleared or were never sent, are dropped.
		rtspCommand command = pending.remove((int) rtspCommand.parseLong(headers.getOrDefault("cseq", "-1"), -1));
		if (command == null) {
			return;
		}
		rtspCommand.Response response = new rtspCommand.Response();
		String[] parts = status.split(" ");
		// RTSP/1.0 200 OK gives 200; a status line without a second word gives 0.
		response.code = parts.length > 1 ? (int) rtspCommand.parseLong(parts[1], 0) : 0;
		response.session = sessionOf(headers);
		command.parse(response, headers, body);
		// Only a SETUP answered with 200 sets the session that later commands carry; with no
		// Session header it stays 0.
		if (command.mOption == rtspCommand.Option.setup && response.code == 200) {
			Session = response.session;
		}
		command.response = response;
		if (command.handler != null) {
			command.handler.obtainMessage(0, command).sendToTarget();
		}
	}

	/** The server's own requests: ANNOUNCE is answered and handed on, anything else refused. */
	private void onRequest(String requestLine, Map<String, String> headers) {
		Log.info("request: " + requestLine + " " + headers);
		String cseq = headers.getOrDefault("cseq", "0");
		boolean announce = requestLine.startsWith("ANNOUNCE ");
		write((announce ? "RTSP/1.0 200 OK" : "RTSP/1.0 501 Not Implemented") + "\r\nCSeq: " + cseq + "\r\n"
				+ (Session > 0 ? "Session: " + Session + "\r\n" : "") + "\r\n");
		if (!announce) {
			return;
		}
		// x-notice: 2101 "End-of-Stream Reached"
		String notice = headers.getOrDefault("x-notice", "");
		// The first word of x-notice is the code; a code that typeOfNotice does not know is
		// answered above but not passed on.
		rtspAnnounce.AnnounceType type = rtspAnnounce.typeOfNotice((int) rtspCommand.parseLong(notice.split(" ")[0], 0));
		if (type == null) {
			return;
		}
		rtspAnnounce announcement = new rtspAnnounce(sessionOf(headers), type);
		// This Response only holds the parsed Range and Scale: Range: npt=600.0- gives npt 600.0,
		// and no Range leaves npt at -1.
		rtspCommand.Response position = new rtspCommand.Response();
		rtspCommand.parseRangeAndScale(position, headers);
		announcement.npt = position.position;
		announcement.scale = position.scale;
		announceHandler.obtainMessage(0, announcement).sendToTarget();
	}

	/** Commands not answered in time go back without a response. */
	private void expire() {
		long now = System.currentTimeMillis();
		// Runs on the read thread; removing through the iterator is allowed on the concurrent map
		// while other threads add. A command sent at 1000 ms expires on the first pass after
		// 11000, with msg.what 1 and response null.
		for (Iterator<rtspCommand> it = pending.values().iterator(); it.hasNext(); ) {
			rtspCommand command = it.next();
			if (command.deadline < now) {
				it.remove();
				Log.info("no reply to CSeq %d", command.CSeq);
				if (command.handler != null) {
					command.handler.obtainMessage(1, command).sendToTarget();
				}
			}
		}
	}

	/** The connection broke: the session hears of it first, then the waiting commands fail. */
	private void broken(IOException e) {
		// The reader and writer threads can both fail; only the first to get here reports.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		ConfigureLog4J.printStackTrace(e, Log);
		announceHandler.obtainMessage(0, new rtspAnnounce(Session, rtspAnnounce.AnnounceType.socket_error)).sendToTarget();
		for (rtspCommand command : pending.values()) {
			if (command.handler != null) {
				command.handler.obtainMessage(1, command).sendToTarget();
			}
		}
		pending.clear();
		// Later writes are then rejected and only logged.
		writer.shutdown();
		close();
	}
}
