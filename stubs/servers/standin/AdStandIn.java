/*
 * Ad stand-in ("/aquapaas_adv/rest"), for tests and the start command; not part of the app. It
 * answers the requests of data_aquapaas_adv's ADRequest from the ad catalogue ads.json beside this
 * file:
 *   GET  /aquapaas_adv/rest/ads/decision?adposition_id=<ext_id>&...   a new decision for the position:
 *        {id, adpostion{position fields, metadata, patchs}, listOfPlacement}
 *   GET  /aquapaas_adv/rest/ads/decision/adposition?ext_id=<ext_id>    the position's fields
 *   POST /aquapaas_adv/rest/ads/placement {decision_id, adp_id, spot[{ad_id, duration}], ...}
 *        a placement report of an issued decision; 200, kept for placements()
 * Every request must be signed as ADRequest signs it (app_key, timestamp, x-aqua-sign: HMAC-SHA1
 * with the app secret of settings AquaPaaSAppKey/AquaPaaSAppSecret), or it gets 403. ADRequest's
 * login path is /aquapaas/rest/users/access_token/..., which the AquaPaaS stand-in answers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdStandIn implements HttpHandler {
    private static final String ROOT = "/aquapaas_adv/rest";
    private static final List<JSONObject> reports = new ArrayList<>();

    private final String appKey, appSecret;
    private final JSONArray positions;
    /** Position ext_id of every decision handed out, by decision id. */
    private final Map<String, String> decisions = new ConcurrentHashMap<>();
    private final AtomicInteger decisionCount = new AtomicInteger();

    AdStandIn(StandIns standIns) throws IOException {
        appKey = standIns.settings.getProperty("AquaPaaSAppKey");
        appSecret = standIns.settings.getProperty("AquaPaaSAppSecret");
        try {
            positions = new JSONObject(new String(Files.readAllBytes(new File("stubs/servers/standin/ads.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("positions");
        } catch (JSONException e) {
            throw new IOException("ads.json", e);
        }
    }

    /** The placement reports received so far, oldest first. */
    public static List<JSONObject> placements() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new TreeMap<>();
            if (ex.getRequestURI().getRawQuery() != null) {
                for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String method = ex.getRequestMethod();
            if (!appKey.equals(query.get("app_key")) || !query.containsKey("timestamp")
                    || !sign(method + path, query).equals(ex.getRequestHeaders().getFirst("x-aqua-sign"))) {
                reply(ex, 403, error("request not signed with the app's key"));
            } else if (method.equals("GET") && path.equals(ROOT + "/ads/decision")) {
                JSONObject position = position(query.get("adposition_id"));
                if (position == null) {
                    reply(ex, 404, error("no ad position " + query.get("adposition_id")));
                } else {
                    String id = "decision-" + decisionCount.incrementAndGet();
                    decisions.put(id, position.getString("ext_id"));
                    JSONObject adposition = new JSONObject(position.toString());
                    Object placements = adposition.remove("listOfPlacement");
                    reply(ex, 200, new JSONObject().put("id", id).put("adpostion", adposition)
                            .put("listOfPlacement", placements == null ? new JSONArray() : placements));
                }
            } else if (method.equals("GET") && path.equals(ROOT + "/ads/decision/adposition")) {
                JSONObject position = position(query.get("ext_id"));
                if (position == null) {
                    reply(ex, 404, error("no ad position " + query.get("ext_id")));
                } else {
                    JSONObject fields = new JSONObject(position.toString());
                    fields.remove("patchs");
                    fields.remove("listOfPlacement");
                    reply(ex, 200, fields);
                }
            } else if (method.equals("POST") && path.equals(ROOT + "/ads/placement")) {
                JSONObject report = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String position = decisions.get(report.optString("decision_id"));
                if (position == null || !position.equals(report.optString("adp_id"))) {
                    reply(ex, 404, error("no decision " + report.optString("decision_id") + " for " + report.optString("adp_id")));
                } else if (report.optJSONArray("spot") == null || report.getJSONArray("spot").length() == 0) {
                    reply(ex, 400, error("report without spot"));
                } else {
                    synchronized (reports) {
                        reports.add(report);
                    }
                    reply(ex, 200, new JSONObject().put("id", report.optString("id")));
                }
            } else {
                reply(ex, 404, error("unknown ad address " + method + " " + path));
            }
        } catch (JSONException | GeneralSecurityException e) {
            reply(ex, 400, new JSONObject());
        } finally {
            ex.close();
        }
    }

    private JSONObject position(String extId) throws JSONException {
        for (int i = 0; i < positions.length(); i++) {
            if (positions.getJSONObject(i).getString("ext_id").equals(extId)) return positions.getJSONObject(i);
        }
        return null;
    }

    /**
     * ADRequest's signature: method and path, then "?" and the sorted names each with ":" and its
     * value (an empty access_token or user_id goes without), encoded as encodeURIComponent does,
     * lower-cased, HMAC-SHA1 with the app secret, Base64.
     */
    private String sign(String methodAndPath, Map<String, String> query) throws GeneralSecurityException {
        StringBuilder toSign = new StringBuilder(methodAndPath);
        String separator = "?";
        for (Map.Entry<String, String> p : query.entrySet()) {
            toSign.append(separator).append(p.getKey());
            boolean bare = p.getValue().isEmpty() && (p.getKey().equals("access_token") || p.getKey().equals("user_id"));
            if (!bare) toSign.append(':').append(p.getValue());
            separator = ":";
        }
        String encoded = URLEncoder.encode(toSign.toString(), StandardCharsets.UTF_8).replace("+", "%20")
                .replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(encoded.toLowerCase().getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
