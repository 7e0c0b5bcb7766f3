/*
 * Buried-point analytics stand-in ("/bp"), for tests and the start command; not part of the app.
 * It records every report of data/BuriedPoint (GET /bp/<point>?<code>=<value>&...) for vod/s.gif
 * (play start), vod/t.gif (play stop) and general/pv.gif (page view), and feeds the start and stop
 * reports to the AquaPaaS stand-in's view history, so the history is what was played. A report
 * without the codes it needs (s.gif: A, Q, P; t.gif: A, AK; pv.gif: CD) gets 400; other points 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BuriedPointStandIn implements HttpHandler {
    private static final List<Report> reports = new ArrayList<>();
    private static final Map<String, List<String>> NEEDED = Map.of(
            "vod/s.gif", List.of("A", "Q", "P"), "vod/t.gif", List.of("A", "AK"), "general/pv.gif", List.of("CD"));

    /** A report: its point (e.g. "vod/s.gif") and its codes with their values, in order. */
    public static final class Report {
        public final String point;
        public final Map<String, String> fields;

        Report(String point, Map<String, String> fields) {
            this.point = point;
            this.fields = Collections.unmodifiableMap(fields);
        }
    }

    private final AquaPaaSStandIn aquaPaaS;

    BuriedPointStandIn(AquaPaaSStandIn aquaPaaS) {
        this.aquaPaaS = aquaPaaS;
    }

    /** The reports recorded so far, oldest first. */
    public static List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String point = ex.getRequestURI().getPath().substring("/bp/".length());
            Map<String, String> fields = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            if (!NEEDED.containsKey(point)) {
                AquaPaaSStandIn.send(ex, 404, "text/plain", new byte[0]);
            } else if (!fields.keySet().containsAll(NEEDED.get(point))) {
                AquaPaaSStandIn.send(ex, 400, "text/plain", ("needs " + NEEDED.get(point)).getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (reports) {
                    reports.add(new Report(point, fields));
                }
                if (point.equals("vod/s.gif")) aquaPaaS.playStarted(fields);
                if (point.equals("vod/t.gif")) aquaPaaS.playStopped(fields);
                AquaPaaSStandIn.send(ex, 200, "image/gif", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }
}
