/*
 * AquaPaaS stand-in ("/aquapaas/rest") and the files it hands out ("/files"), for tests and the
 * start command; not part of the app. It answers the requests of com.syterix.mylibaquapaas from
 * catalogue.json beside this file (tree, films, posts, users, certificate numbers on record);
 * registered users, sessions and the view history live in memory, and a test may add a folder of
 * films for a while (addFolder):
 *   GET  users/access_token/basic (Authorization: Basic)  {user_id, user_name, access_token, refresh_token, token_life}
 *   GET  users/user_name/check?user_name=..               200 when the user exists, else 404
 *   GET  users/identification/check?identification=..     200 when the number is on record, else 404
 *   POST users {user_name, password, metadata}            201 with the record, 409 when taken
 *   GET  users/user, PUT users/user {nick_name, metadata}  the session's user record
 *   GET  navigation/node?tree_name&node_path&children&start&end   the node, its children window
 *   GET  vod/movies?ids&properties, vod/contents?provider_id&provider_asset_id
 *   GET  search/contents/intelligent?...                  a window of the hits, x-aqua-total-count
 *   GET  view_history/details?..., view_history/suspend_list?...   from the buried-point reports
 *   GET  announcement/posts?topic_ext_id=..
 * Every request must be signed as the client signs it (app_key, timestamp, x-aqua-sign: HMAC-SHA1
 * with the secret of settings AquaPaaSAppKey/AquaPaaSAppSecret), or it gets 403. A request for a
 * user needs the access_token and user_id of a live session: without a token 401, with an unknown
 * or expired one, or another user's id, 400.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each request into a route string of method and path, rejects it unless app_key, timestamp
 * and the HMAC of the sorted query match, then sends it to the open user routes or, once the token
 * and user_id match a live session, to answerUser. The catalogue read in the constructor feeds the
 * tree, films and topics, while users, sessions and views change at run time. addFolder changes
 * the shared tree and film map and returns a closer that undoes both. History lists only plays
 * recorded through playStarted and playStopped, and catalogue replies pass through expand, which
 * builds {http} and {rtsp} from the request's Host header and the configured RTSP port.
 */
public final class AquaPaaSStandIn implements HttpHandler {
    private static final String ROOT = "/aquapaas/rest";
    private static final String DIR = "stubs/servers/standin/";
    private static final long TOKEN_LIFE = 7200;

    /** Serves /files/texts/<name> from the catalogue's texts, other /files/... from DIR/files. */
    final HttpHandler files = this::serveFile;

    private final String appKey, appSecret, rtspPort;
    private final JSONObject tree, topics, texts;
    /** By doc_id; concurrent, as a test may add films while the server answers. */
    private final Map<String, JSONObject> films = new ConcurrentSkipListMap<>();
    /** By user_name: {user_id, user_name, password, nick_name, metadata}. */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Set<String> identifications = new HashSet<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger userCount = new AtomicInteger();
    /** The plays reported, oldest first; guarded by itself. */
    private final List<View> views = new ArrayList<>();

    private static final class Session {
        final JSONObject user;
        final long expires;

        Session(JSONObject user) {
            this.user = user;
            expires = System.currentTimeMillis() + TOKEN_LIFE * 1000;
        }
    }

    /** One play: what its start report said, and its stop report's position. */
    private static final class View {
        String session, userId, userName, pid, paid, assetName, poname;
        int lastViewPosition;
        long begin, end;

        long last() {
            return Math.max(begin, end);
        }
    }

    AquaPaaSStandIn(StandIns standIns) throws IOException {
        appKey = standIns.settings.getProperty("AquaPaaSAppKey");
        appSecret = standIns.settings.getProperty("AquaPaaSAppSecret");
        rtspPort = standIns.settings.getProperty("standin.rtspPort");
        try {
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(new File(DIR + "catalogue.json").toPath()), StandardCharsets.UTF_8));
            tree = catalogue.getJSONObject("tree");
            topics = catalogue.getJSONObject("topics");
            texts = catalogue.getJSONObject("texts");
            JSONArray filmArray = catalogue.getJSONArray("films");
            for (int i = 0; i < filmArray.length(); i++) {
                JSONObject film = filmArray.getJSONObject(i);
                film.put("doc_id", film.getString("provider_id") + "_" + film.getString("provider_asset_id")).put("doc_type", "vod");
                films.put(film.getString("doc_id"), film);
            }
            JSONArray userArray = catalogue.getJSONArray("users");
            for (int i = 0; i < userArray.length(); i++) {
                addUser(userArray.getJSONObject(i));
            }
            JSONArray numbers = catalogue.getJSONArray("identifications");
            for (int i = 0; i < numbers.length(); i++) {
                identifications.add(numbers.getString(i));
            }
        } catch (JSONException e) {
            throw new IOException("catalogue.json", e);
        }
    }

    /**
     * Adds a sub-folder of films (catalogue film records) under the folder at path, e.g.
     * "/listenMovie", for a test that needs more films than the catalogue holds; closing the
     * result takes them away again.
     */
    public AutoCloseable addFolder(String path, String name, JSONArray newFilms) throws JSONException {
        JSONObject parent = tree;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parent = child(parent, part);
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < newFilms.length(); i++) {
            JSONObject film = newFilms.getJSONObject(i);
            film.put("doc_id", film.getString("provider_id") + "_" + film.getString("provider_asset_id")).put("doc_type", "vod");
            films.put(film.getString("doc_id"), film);
            ids.add(film.getString("doc_id"));
        }
        JSONArray children = parent.getJSONArray("children");
        JSONObject folder = new JSONObject().put("name", name).put("title", name).put("films", new JSONArray(ids));
        children.put(folder);
        return () -> {
            for (int i = children.length() - 1; i >= 0; i--) {
                if (children.get(i) == folder) children.remove(i);
            }
            films.keySet().removeAll(ids);
        };
    }

    private JSONObject addUser(JSONObject user) throws JSONException {
        user.put("user_id", "u" + userCount.incrementAndGet());
        if (!user.has("metadata")) user.put("metadata", new JSONObject());
        users.put(user.getString("user_name"), user);
        return user;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String route = method + " " + path.substring(ROOT.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!appKey.equals(query.get("app_key")) || !query.containsKey("timestamp")
                    || !sign(method + path, query).equals(ex.getRequestHeaders().getFirst("x-aqua-sign"))) {
                reply(ex, 403, error("request not signed with the app's key"));
            } else if (route.equals("GET /users/access_token/basic")) {
                login(ex);
            } else if (route.equals("GET /users/user_name/check")) {
                reply(ex, users.containsKey(String.valueOf(query.get("user_name"))) ? 200 : 404, new JSONObject());
            } else if (route.equals("GET /users/identification/check")) {
                reply(ex, identifications.contains(String.valueOf(query.get("identification"))) ? 200 : 404, new JSONObject());
            } else if (route.equals("POST /users")) {
                register(ex, body(ex));
            } else if (!query.containsKey("access_token")) {
                reply(ex, 401, error("no access_token"));
            } else {
                Session session = sessions.get(query.get("access_token"));
                if (session == null || session.expires < System.currentTimeMillis()
                        || !session.user.getString("user_id").equals(query.get("user_id"))) {
                    reply(ex, 400, error("unknown access_token"));
                } else {
                    answerUser(ex, route, query, session.user);
                }
            }
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            reply(ex, 400, new JSONObject().toString());
        } finally {
            ex.close();
        }
    }

    private void answerUser(HttpExchange ex, String route, Map<String, String> query, JSONObject user) throws IOException, JSONException {
        switch (route) {
            case "GET /users/user":
                synchronized (user) {
                    reply(ex, 200, record(user));
                }
                break;
            case "PUT /users/user":
                JSONObject change = body(ex);
                synchronized (user) {
                    if (change.has("nick_name")) user.put("nick_name", change.getString("nick_name"));
                    JSONObject metadata = change.optJSONObject("metadata");
                    for (int i = 0; metadata != null && metadata.names() != null && i < metadata.names().length(); i++) {
                        String key = metadata.names().getString(i);
                        user.getJSONObject("metadata").put(key, metadata.get(key));
                    }
                    reply(ex, 200, record(user));
                }
                break;
            case "GET /navigation/node":
                node(ex, query);
                break;
            case "GET /vod/movies":
                JSONArray movies = new JSONArray();
                Set<String> properties = properties(query.get("properties"));
                for (String id : new LinkedHashSet<>(List.of(String.valueOf(query.get("ids")).split(",")))) {
                    if (films.containsKey(id)) movies.put(film(films.get(id), properties));
                }
                reply(ex, 200, expand(ex, movies.toString()));
                break;
            case "GET /vod/contents":
                JSONObject film = films.get(query.get("provider_id") + "_" + query.get("provider_asset_id"));
                if (film == null) {
                    reply(ex, 404, error("no such film"));
                } else {
                    reply(ex, 200, expand(ex, new JSONArray().put(film.getJSONObject("content")).toString()));
                }
                break;
            case "GET /search/contents/intelligent":
                search(ex, query);
                break;
            case "GET /view_history/details":
            case "GET /view_history/suspend_list":
                history(ex, query, user, route.endsWith("suspend_list"));
                break;
            case "GET /announcement/posts":
                JSONArray posts = topics.optJSONArray(String.valueOf(query.get("topic_ext_id")));
                if (posts == null) {
                    reply(ex, 404, error("no such topic"));
                } else {
                    JSONArray reply = new JSONArray();
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
                        post.put("topic", new JSONObject().put("ext_id", query.get("topic_ext_id"))
                                .put("last_publish_time", post.remove("last_publish_time")));
                        reply.put(post);
                    }
                    reply(ex, 200, expand(ex, reply.toString()));
                }
                break;
            default:
                reply(ex, 404, error("unknown AquaPaaS address " + route));
        }
    }

    private void login(HttpExchange ex) throws IOException, JSONException {
        String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] namePassword = authorization.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        JSONObject user = namePassword.length == 2 ? users.get(namePassword[0]) : null;
        if (user == null || !user.getString("password").equals(namePassword[1])) {
            reply(ex, 401, error("wrong user name or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user));
        reply(ex, 200, new JSONObject().put("user_id", user.getString("user_id")).put("user_name", user.getString("user_name"))
                .put("access_token", token).put("refresh_token", UUID.randomUUID().toString()).put("token_life", TOKEN_LIFE).toString());
    }

    private void register(HttpExchange ex, JSONObject request) throws IOException, JSONException {
        String name = request.optString("user_name");
        if (name.isEmpty() || request.optString("password").isEmpty()) {
            reply(ex, 400, error("user_name and password are needed"));
            return;
        }
        JSONObject user = new JSONObject().put("user_name", name).put("password", request.getString("password"))
                .put("nick_name", request.optString("nick_name")).put("metadata", request.optJSONObject("metadata") != null
                        ? request.getJSONObject("metadata") : new JSONObject());
        synchronized (users) {
            if (users.containsKey(name)) {
                reply(ex, 409, error("user_name taken"));
                return;
            }
            addUser(user);
        }
        reply(ex, 201, record(user));
    }

    private static String record(JSONObject user) throws JSONException {
        JSONObject record = new JSONObject(user.toString());
        record.remove("password");
        return record.toString();
    }

    private void node(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        JSONObject node = tree.getString("name").equals(query.get("tree_name")) ? tree : null;
        String parent = "";
        String path = "";
        for (String name : String.valueOf(query.getOrDefault("node_path", "")).split("/")) {
            if (name.isEmpty() || node == null) continue;
            node = child(node, name);
            parent = path;
            path = path + "/" + name;
        }
        if (node == null) {
            reply(ex, 404, error("no node " + query.get("node_path") + " in tree " + query.get("tree_name")));
            return;
        }
        JSONArray entries = entries(node, path);
        JSONObject reply = summary(node, path.isEmpty() ? null : parent, entries.length());
        if ("1".equals(query.get("children"))) {
            int end = Math.min(number(query.get("end"), entries.length() - 1), entries.length() - 1);
            JSONArray window = new JSONArray();
            for (int i = Math.max(number(query.get("start"), 0), 0); i <= end; i++) {
                window.put(entries.get(i));
            }
            reply.put("children", window);
        }
        reply(ex, 200, expand(ex, reply.toString()));
    }

    private static JSONObject child(JSONObject node, String name) throws JSONException {
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            if (children.getJSONObject(i).getString("name").equals(name)) return children.getJSONObject(i);
        }
        return null;
    }

    /**
     * A node without its children: metadata as the catalogue has it, and metadata_public with it
     * navpath (the tree name and the parent's path, ending in "/"; parent null for the root) and
     * totalCount.
     */
    private JSONObject summary(JSONObject node, String parent, int totalCount) throws JSONException {
        JSONObject metadata = node.optJSONObject("metadata") != null ? node.getJSONObject("metadata") : new JSONObject();
        JSONObject metadataPublic = new JSONObject(metadata.toString()).put("totalCount", totalCount);
        if (parent != null) metadataPublic.put("navpath", tree.getString("name") + parent + "/");
        return new JSONObject().put("name", node.getString("name")).put("title", node.optString("title"))
                .put("metadata", metadata).put("metadata_public", metadataPublic);
    }

    /** The sub-folders of the node at path, or entries for its films (ProviderId, ProviderAssetId). */
    private JSONArray entries(JSONObject node, String path) throws JSONException {
        JSONArray entries = new JSONArray();
        JSONArray folders = node.optJSONArray("children");
        for (int i = 0; folders != null && i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            entries.put(summary(folder, path, entries(folder, path + "/" + folder.getString("name")).length()));
        }
        JSONArray filmIds = node.optJSONArray("films");
        for (int i = 0; filmIds != null && i < filmIds.length(); i++) {
            JSONObject film = films.get(filmIds.getString(i));
            entries.put(new JSONObject().put("name", film.getString("doc_id")).put("title", film.getString("title"))
                    .put("metadata_public", new JSONObject().put("ProviderId", film.getString("provider_id"))
                            .put("ProviderAssetId", film.getString("provider_asset_id")).put("navpath", tree.getString("name") + path + "/")));
        }
        return entries;
    }

    private static Set<String> properties(String list) {
        return list == null ? null : new HashSet<>(List.of(list.split(",")));
    }

    /** doc_id, doc_type, id and the properties asked for (all but content without a list). */
    private static JSONObject film(JSONObject film, Set<String> properties) throws JSONException {
        JSONObject reply = new JSONObject();
        for (Iterator<String> keys = film.keys(); keys.hasNext(); ) {
            String key = keys.next();
            boolean always = key.equals("doc_id") || key.equals("doc_type") || key.equals("id");
            if (always || (properties == null ? !key.equals("content") : properties.contains(key))) reply.put(key, film.get(key));
        }
        return reply;
    }

    private void search(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        List<JSONObject> hits = new ArrayList<>();
        JSONArray condition = query.containsKey("search_condition") ? new JSONArray(query.get("search_condition")) : null;
        for (JSONObject film : films.values()) {
            if ((!query.containsKey("doc_type") || query.get("doc_type").equals(film.getString("doc_type")))
                    && (!query.containsKey("missing_field") || !film.has(query.get("missing_field")))
                    && (condition == null || holds(condition, film)) && matches(film, query)) {
                hits.add(film);
            }
        }
        int start = Math.max(number(query.get("start"), 0), 0);
        int end = Math.min(number(query.get("end"), start + 49), hits.size() - 1);
        JSONArray window = new JSONArray();
        Set<String> properties = properties(query.get("properties"));
        for (int i = start; i <= end; i++) {
            window.put(film(hits.get(i), properties));
        }
        ex.getResponseHeaders().set("x-aqua-total-count", String.valueOf(hits.size()));
        reply(ex, 200, expand(ex, window.toString()));
    }

    /** Any group of the OR group whose conditions all hold. */
    private static boolean holds(JSONArray orGroup, JSONObject film) throws JSONException {
        for (int i = 0; i < orGroup.length(); i++) {
            JSONArray andGroup = orGroup.getJSONArray(i);
            boolean all = true;
            for (int j = 0; j < andGroup.length() && all; j++) {
                JSONObject c = andGroup.getJSONObject(j);
                if (!c.getString("option").equals("contain")) throw new JSONException("unknown option " + c.getString("option"));
                all = texts(film.opt(c.getString("key"))).stream().anyMatch(text -> text.contains(c.optString("value")));
            }
            if (all) return true;
        }
        return false;
    }

    /**
     * Every slot given must match: title_slot a part of the title, person_slot a part of a
     * person's name (director, actors, narrator and writer), and keyword a part of the title,
     * brief, genre, description or a person, or the keyword holds the whole title or a person.
     */
    private static boolean matches(JSONObject film, Map<String, String> query) throws JSONException {
        List<String> persons = new ArrayList<>(List.of(film.optString("director")));
        persons.addAll(List.of(film.optString("actors").split(",")));
        persons.addAll(List.of(film.optString("title_sort_name").split("\\|")));
        persons.removeIf(String::isEmpty);
        String title = film.getString("title");
        String titleSlot = query.get("title_slot"), personSlot = query.get("person_slot"), keyword = query.get("keyword");
        if (titleSlot != null && !title.contains(titleSlot)) return false;
        if (personSlot != null && persons.stream().noneMatch(p -> p.contains(personSlot))) return false;
        if (keyword == null) return true;
        List<String> fields = new ArrayList<>(persons);
        fields.addAll(List.of(title, film.optString("title_brief"), film.optString("genre"), film.optString("description")));
        return keyword.contains(title) || fields.stream().anyMatch(f -> f.contains(keyword))
                || persons.stream().anyMatch(keyword::contains);
    }

    private static List<String> texts(Object value) throws JSONException {
        List<String> texts = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) texts.add(((JSONArray) value).getString(i));
        } else if (value != null) {
            texts.add(value.toString());
        }
        return texts;
    }

    /** A play began (vod/s.gif): server_session_id A, subscriber G/H, Q, P, L, po_name N, BB. */
    void playStarted(Map<String, String> report) {
        View view = new View();
        view.session = report.get("A");
        view.userId = report.get("G");
        view.userName = report.getOrDefault("H", report.get("J"));
        view.pid = report.get("Q");
        view.paid = report.get("P");
        view.assetName = report.get("L");
        view.poname = report.get("N");
        view.begin = number(report.get("BB"), System.currentTimeMillis());
        synchronized (views) {
            views.removeIf(v -> v.session.equals(view.session));
            views.add(view);
        }
    }

    /** A play stopped (vod/t.gif): the session A stopped at AK seconds, at BC. */
    void playStopped(Map<String, String> report) {
        synchronized (views) {
            for (View view : views) {
                if (view.session.equals(report.get("A"))) {
                    view.lastViewPosition = (int) number(report.get("AK"), view.lastViewPosition);
                    view.end = number(report.get("BC"), System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * The user's plays begun from start_date to end_date (yyyy-MM-dd, local days), filtered by
     * smard_card_id (the user's id or name) when given. Newest first unless orderbytime is "asc";
     * "groupbypidandpaid" (always for the suspend list) keeps the latest play of each film. The
     * suspend list gives each film under vodMovie.
     */
    private void history(HttpExchange ex, Map<String, String> query, JSONObject user, boolean suspendList) throws IOException, JSONException {
        String id = user.getString("user_id"), name = user.getString("user_name");
        String card = query.get("smard_card_id");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<View> mine = new ArrayList<>();
        if (card == null || card.equals(id) || card.equals(name)) {
            synchronized (views) {
                for (View v : views) {
                    String date = day.format(new Date(v.begin));
                    if ((id.equals(v.userId) || name.equals(v.userName))
                            && date.compareTo(query.getOrDefault("start_date", "")) >= 0
                            && date.compareTo(query.getOrDefault("end_date", "9999")) <= 0) {
                        mine.add(v);
                    }
                }
            }
        }
        mine.sort((a, b) -> Long.compare(b.last(), a.last()));
        if (suspendList || "groupbypidandpaid".equals(query.get("extraaction"))) {
            Set<String> seen = new HashSet<>();
            mine.removeIf(v -> !seen.add(v.pid + "_" + v.paid));
        }
        if (!suspendList && "asc".equals(query.get("orderbytime"))) Collections.reverse(mine);
        JSONArray reply = new JSONArray();
        for (View v : mine) {
            JSONObject entry = new JSONObject().put("asset_name", v.assetName).put("provider_id", v.pid)
                    .put("provider_asset_id", v.paid).put("lastviewposition", String.valueOf(v.lastViewPosition)).put("poname", v.poname);
            JSONObject film = films.get(v.pid + "_" + v.paid);
            if (suspendList && film != null) entry.put("vodMovie", film(film, null));
            reply.put(entry);
        }
        reply(ex, 200, expand(ex, reply.toString()));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String text = path.startsWith("/files/texts/") ? texts.optString(path.substring("/files/texts/".length()), null) : null;
            File file = new File(DIR + path.substring(1)).getCanonicalFile();
            if (text != null) {
                send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            } else if (file.isFile() && file.getPath().startsWith(new File(DIR + "files").getCanonicalPath())) {
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".mp4") ? "video/mp4"
                        : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    /** The reply with {http} and {rtsp} made the addresses the request came to. */
    private String expand(HttpExchange ex, String json) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        return json.replace("{http}", "http://" + host).replace("{rtsp}", "rtsp://" + host.replaceAll(":\\d+$", "") + ":" + rtspPort);
    }

    private static long number(String text, long def) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int number(String text, int def) {
        return (int) number(text, (long) def);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JSONObject body(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The client's signature: method and path, then "?" and the names sorted, each with ":" and
     * its value, joined with ":"; encoded as encodeURIComponent does, lower-cased, HMAC-SHA1 with
     * the app secret, Base64.
     */
    private String sign(String methodAndPath, Map<String, String> query) throws GeneralSecurityException {
        StringBuilder toSign = new StringBuilder(methodAndPath);
        char separator = '?';
        for (Map.Entry<String, String> p : query.entrySet()) {
            toSign.append(separator).append(p.getKey()).append(':').append(p.getValue());
            separator = ':';
        }
        String encoded = URLEncoder.encode(toSign.toString(), StandardCharsets.UTF_8).replace("+", "%20")
                .replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(encoded.toLowerCase().getBytes(StandardCharsets.UTF_8)));
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", message).toString();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws IOException {
        reply(ex, code, json.toString());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
