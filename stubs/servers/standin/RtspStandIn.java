/*
 * RTSP stand-in: a small RTSP/1.0 server on loopback, on standin.rtspPort of the settings file, for
 * the catalogue's rtsp:// film. Not part of the app; tests and the start command only. Each SETUP
 * (udp transport) opens a session with a play clock: PLAY with Range and Scale, PAUSE,
 * GET_PARAMETER (position, duration, scale, presentation_state), TEARDOWN, and an ANNOUNCE with
 * x-notice 2101 when the clock reaches the end of the title (2104 when a negative scale reaches its
 * start). It sends no stream bytes: on this host the app's RTSP player never opens the udp stream,
 * as the number of tune attempts comes from the set-top box.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Connections and the play clock share one session table, so a session opened on one connection
 * can be driven from another. Each connection reads requests on its own daemon thread. One clock
 * thread fires the end-of-title ANNOUNCE on the connection that opened the session.
 */
public final class RtspStandIn {
    /** The titles it serves: path of the rtsp:// URL to duration in seconds. */
    public static final Map<String, Double> TITLES = Map.of("/vod/rtsp-film.ts", 1800.0);

    /** Each request handled, as "METHOD /path", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final ServerSocket server;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "rtsp-clock"));
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();

    RtspStandIn(StandIns standIns) throws IOException, InterruptedException {
        int port = Integer.parseInt(standIns.settings.getProperty("standin.rtspPort"));
        server = bind(port);
        daemon(this::accept, "rtsp-standin").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    private static ServerSocket bind(int port) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                return socket;
            } catch (BindException e) {
                socket.close();
                if (i >= 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    private void accept() {
        while (true) {
            try {
                Connection connection = new Connection(server.accept());
                daemon(connection::serve, "rtsp-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Session {
        final long id = 10000000L + random.nextInt(90000000);
        final String url;
        final double duration;
        final Connection connection;
        boolean playing = false;
        double scale = 1;
        double from = 0;
        long since = 0;
        ScheduledFuture<?> end;

        Session(String url, double duration, Connection connection) {
            this.url = url;
            this.duration = duration;
            this.connection = connection;
        }

        synchronized double position() {
            if (!playing) return from;
            double position = from + (System.nanoTime() - since) / 1e9 * scale;
            return Math.max(0, Math.min(duration, position));
        }

        synchronized void play(double start, double newScale) {
            from = start >= 0 ? start : position();
            scale = newScale;
            since = System.nanoTime();
            playing = true;
            if (end != null) end.cancel(false);
            // the clock runs to the end of the title, or back to its start
            double seconds = scale > 0 ? (duration - from) / scale : from / -scale;
            end = clock.schedule(this::reachEnd, (long) (seconds * 1000), TimeUnit.MILLISECONDS);
        }

        synchronized void pause() {
            from = position();
            playing = false;
            if (end != null) end.cancel(false);
        }

        void reachEnd() {
            boolean atEnd;
            synchronized (this) {
                if (!playing) return;
                atEnd = scale > 0;
                from = atEnd ? duration : 0;
                playing = false;
            }
            connection.announce(this, atEnd ? "2101 \"End-of-Stream Reached\"" : "2104 \"Start-of-Stream Reached\"");
        }
    }

    private final class Connection {
        final Socket socket;
        OutputStream out;
        int cseq = 0;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                out = s.getOutputStream();
                while (true) {
                    String first = readLine(in);
                    if (first.isEmpty()) continue;
                    Map<String, String> headers = new HashMap<>();
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        int colon = line.indexOf(':');
                        if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                    byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    // the client's answers to our ANNOUNCEs need nothing
                    if (!first.startsWith("RTSP/")) {
                        handle(first, headers, new String(body, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        private void handle(String requestLine, Map<String, String> headers, String body) {
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String url = parts.length > 1 ? parts[1] : "";
            String path = URI.create(url).getPath();
            requests.add(method + " " + path);
            String cseq = headers.getOrDefault("cseq", "0");
            String sessionHeader = headers.get("session");
            Session session = sessionHeader == null ? null : sessions.get(parseLong(sessionHeader.split(";")[0]));
            if (method.equals("SETUP")) {
                setup(cseq, url, path, headers.get("transport"));
            } else if (!method.equals("PLAY") && !method.equals("PAUSE") && !method.equals("GET_PARAMETER") && !method.equals("TEARDOWN")) {
                // Every other method gets 501 here, OPTIONS and DESCRIBE included, unlike an RTSP
                // 1.0 server, which must answer OPTIONS.
                reply(cseq, "501 Not Implemented", null, "");
            } else if (session == null) {
                reply(cseq, "454 Session Not Found", null, "");
            } else if (method.equals("PLAY")) {
                play(cseq, session, headers.get("range"), headers.get("scale"));
            } else if (method.equals("PAUSE")) {
                session.pause();
                reply(cseq, "200 OK", session, range(session));
            } else if (method.equals("GET_PARAMETER")) {
                reply(cseq, "200 OK", session, "Content-Type: text/parameters\r\n", parameters(session, body));
            } else {
                session.pause();
                sessions.remove(session.id);
                reply(cseq, "200 OK", session, "");
            }
        }

        private void setup(String cseq, String url, String path, String transport) {
            Double duration = TITLES.get(path);
            if (duration == null) {
                reply(cseq, "404 Not Found", null, "");
                return;
            }
            // Transport: MP2T/AVP/UDP;unicast;destination=127.0.0.1;client_port=40000
            String destination = socket.getInetAddress().getHostAddress();
            String clientPort = null;
            for (String part : transport == null ? new String[0] : transport.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("destination")) destination = pair[1];
                if (pair.length == 2 && pair[0].equals("client_port")) clientPort = pair[1];
            }
            if (transport == null || !transport.toUpperCase(Locale.ROOT).contains("UDP") || clientPort == null) {
                reply(cseq, "461 Unsupported Transport", null, "");
                return;
            }
            Session session = new Session(url, duration, this);
            sessions.put(session.id, session);
            reply(cseq, "200 OK", session, "Transport: MP2T/AVP/UDP;unicast;destination=" + destination + ";client_port=" + clientPort + "\r\n");
        }

        private void play(String cseq, Session session, String range, String scaleHeader) {
            double start = -1;
            if (range != null) {
                // npt=90.5- (or npt=now-)
                String npt = range.replace(" ", "");
                if (!npt.startsWith("npt=")) {
                    reply(cseq, "457 Invalid Range", session, "");
                    return;
                }
                // Only the start of the npt range is read. An end such as npt=10-20 is ignored, so
                // play always runs on to the end of the title, or back to its start.
                String begin = npt.substring(4).split("-", 2)[0];
                start = begin.equals("now") || begin.isEmpty() ? -1 : parseDouble(begin);
                if (Double.isNaN(start) || start >= session.duration) {
                    reply(cseq, "457 Invalid Range", session, "");
                    return;
                }
            }
            double scale = scaleHeader == null ? 1 : parseDouble(scaleHeader);
            if (Double.isNaN(scale) || scale == 0) {
                reply(cseq, "400 Bad Request", session, "");
                return;
            }
            session.play(start, scale);
            reply(cseq, "200 OK", session, range(session) + "Scale: " + number(scale) + "\r\n");
        }

        private String range(Session session) {
            return "Range: npt=" + number(session.position()) + "-" + number(session.duration) + "\r\n";
        }

        private String parameters(Session session, String body) {
            StringBuilder values = new StringBuilder();
            for (String name : body.split("\r?\n")) {
                name = name.trim();
                String value;
                synchronized (session) {
                    switch (name) {
                        case "position": value = number(session.position()); break;
                        case "duration": value = number(session.duration); break;
                        case "scale": value = number(session.playing ? session.scale : 0); break;
                        case "presentation_state": value = session.playing ? "play" : "pause"; break;
                        default: value = null;
                    }
                }
                if (value != null) values.append(name).append(": ").append(value).append("\r\n");
            }
            return values.toString();
        }

        private void reply(String cseq, String status, Session session, String headers) {
            reply(cseq, status, session, headers, null);
        }

        private void reply(String cseq, String status, Session session, String headers, String body) {
            StringBuilder message = new StringBuilder("RTSP/1.0 ").append(status).append("\r\nCSeq: ").append(cseq).append("\r\n");
            // The reply advertises a 1200-second timeout, but no session ever expires here. A
            // session leaves the table only on TEARDOWN, whereas a real server drops one that
            // stays idle past its timeout.
            if (session != null) message.append("Session: ").append(session.id).append(";timeout=1200\r\n");
            message.append(headers);
            send(message, body);
        }

        void announce(Session session, String notice) {
            StringBuilder message = new StringBuilder("ANNOUNCE ").append(session.url).append(" RTSP/1.0\r\n");
            synchronized (this) {
                message.append("CSeq: ").append(++cseq).append("\r\n");
            }
            message.append("Session: ").append(session.id).append("\r\n");
            message.append("x-notice: ").append(notice).append("\r\n");
            message.append("Range: npt=").append(number(session.position())).append("-\r\n");
            send(message, null);
        }

        private synchronized void send(StringBuilder message, String body) {
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (content.length > 0) message.append("Content-Length: ").append(content.length).append("\r\n");
            message.append("\r\n");
            try {
                out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
            } catch (IOException e) {
                // the client went away; its read loop ends too
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
