/*
 * Stand-in for the aqua CDMI storage service under /aqua/rest/cdmi, as com.syterix.aqua speaks to
 * it: login of the settings' user (AquaUserName/AquaUserPassword) as a member of AquaDomainURI,
 * containers and objects kept in memory, create with metadata, PUT of bytes (whole, chunked, or a
 * Content-Range), GET of the stored bytes with the query token, rename/move, delete and
 * cdmi_query over metadata. Every request but the login must carry a valid AQUA signature.
 * Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AquaStandIn implements HttpHandler {
    static final String ROOT = "/aqua/rest/cdmi";
    private static final String CONTAINER = "application/cdmi-container";
    private static final String OBJECT = "application/cdmi-object";
    private static final String USER = "application/cdmi-user";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");

    private static final class Node {
        String type, id, parent, name, domain, mimetype, owner, ctime, mtime;
        JSONObject metadata = new JSONObject();
        byte[] value = new byte[0];
    }

    private final String domainURI, userName, password, userId = newId(), secret = newId();
    /** Stored containers and objects by path; a container's path ends with "/". */
    private final TreeMap<String, Node> nodes = new TreeMap<>();

    AquaStandIn(StandIns standIns) {
        domainURI = standIns.settings.getProperty("AquaDomainURI");
        userName = standIns.settings.getProperty("AquaUserName");
        password = standIns.settings.getProperty("AquaUserPassword");
        create("/", CONTAINER, null);
        // The domain's own root, "/cdmi_domains/x/" -> "/x/" (the client's ${userRoot}).
        create(domainURI.substring("/cdmi_domains".length()), CONTAINER, null);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String rawPath = ex.getRequestURI().getRawPath();
            String path = ex.getRequestURI().getPath().substring(ROOT.length());
            byte[] body = ex.getRequestBody().readAllBytes();
            String members = domainURI + "cdmi_domain_members/";
            if (path.startsWith(members) && method.equals("GET")) {
                login(ex, path.substring(members.length()));
                return;
            }
            if (!signed(ex, method, rawPath)) {
                send(ex, 401, "text/plain", "bad or missing AQUA signature".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                if (path.startsWith("/cdmi_objectid/")) {
                    path = pathOfId(path.substring("/cdmi_objectid/".length()));
                }
                if (path == null) {
                    send(ex, 404, "text/plain", new byte[0]);
                } else if (path.equals("/cdmi_query") && method.equals("PUT")) {
                    query(ex, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (method.equals("GET")) {
                    get(ex, path);
                } else if (method.equals("PUT")) {
                    put(ex, path, body);
                } else if (method.equals("DELETE")) {
                    send(ex, remove(path) ? 204 : 404, null, null);
                } else {
                    send(ex, 405, null, null);
                }
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange ex, String name) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!name.equals(userName) || !expected.equals(auth)) {
            send(ex, 401, "text/plain", "wrong user or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject json = new JSONObject().put("objectType", USER).put("objectID", userId).put("objectName", userName)
                .put("parentURI", domainURI + "cdmi_domain_members/").put("domainURI", domainURI).put("secretAccessKey", secret);
        send(ex, 200, USER, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Header form: AQUA id:sig over METHOD\ntype\ndate\npath; query form: aquatoken=id:sig over METHOD\n\ndate\npath. */
    private boolean signed(HttpExchange ex, String method, String rawPath) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("AQUA ") && auth.indexOf(':') > 0) {
            String date = ex.getRequestHeaders().getFirst("x-aqua-date");
            String[] idSig = auth.substring(5).split(":", 2);
            // The client signs the type it sent as Content-Type and Accept ("null" when it had none).
            for (String type : new String[] { header(ex, "Content-Type"), header(ex, "Accept"), "null" }) {
                if (idSig[0].equals(userId) && sign(method + "\n" + type + "\n" + date + "\n" + rawPath).equals(idSig[1])) {
                    return true;
                }
            }
            return false;
        }
        String token = null, date = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("aquatoken=")) token = pair.substring(10);
            if (pair.startsWith("xaquadate=")) date = pair.substring(10);
        }
        if (token == null || token.indexOf(':') < 0) {
            return false;
        }
        String[] idSig = token.split(":", 2);
        return URLDecoder.decode(idSig[0], StandardCharsets.UTF_8).equals(userId)
                && sign(method + "\n\n" + date + "\n" + rawPath).equals(URLDecoder.decode(idSig[1], StandardCharsets.UTF_8));
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value != null && value.contains(";") ? value.substring(0, value.indexOf(';')).trim() : value;
    }

    /** CDMI JSON when a cdmi type is accepted (fields from the query, e.g. "objectID;metadata:a"), else the stored bytes. */
    private void get(HttpExchange ex, String path) throws IOException, JSONException {
        Node node = nodes.get(path);
        if (node == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String accept = header(ex, "Accept");
        if (accept != null && accept.startsWith("application/cdmi-")) {
            String query = ex.getRequestURI().getQuery();
            List<String> fields = query == null ? null : Arrays.asList(query.split(";"));
            send(ex, 200, node.type, toJson(node, fields).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, node.mimetype != null ? node.mimetype : "application/octet-stream", node.value);
        }
    }

    private void put(HttpExchange ex, String path, byte[] body) throws IOException, JSONException {
        String type = header(ex, "Content-Type");
        Node node = nodes.get(path);
        int code;
        if (CONTAINER.equals(type)) {
            if (!path.endsWith("/")) path += "/";
            node = nodes.get(path);
            code = node != null ? 204 : 201;
            if (node == null && (node = create(path, CONTAINER, null)) == null) {
                send(ex, 404, "text/plain", "no parent container".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (OBJECT.equals(type)) {
            JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            if (json.has("move")) {
                String from = json.getString("move").startsWith("/") ? json.getString("move") : "/" + json.getString("move");
                node = move(from, path);
                if (node == null) {
                    send(ex, 404, "text/plain", "nothing to move, or no target container".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                code = 201;
            } else if (node != null) {
                String query = ex.getRequestURI().getQuery();
                update(node, json, query == null ? null : Arrays.asList(query.split(";")));
                code = 204;
            } else {
                node = create(path, OBJECT, json.optString("mimetype", null));
                if (node == null) {
                    send(ex, 404, "text/plain", "no parent container".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                update(node, json, null);
                code = 201;
            }
            String truncate = ex.getRequestHeaders().getFirst("x-aqua-file-truncate");
            if (truncate != null) {
                node.value = Arrays.copyOf(node.value, Integer.parseInt(truncate));
            }
        } else {
            // Plain bytes: the whole value, or the part a Content-Range names.
            code = node != null ? 204 : 201;
            if (node == null && (node = create(path, OBJECT, type)) == null) {
                send(ex, 404, "text/plain", "no parent container".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            if (range != null && range.startsWith("bytes ")) {
                int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (node.value.length < start + body.length) node.value = Arrays.copyOf(node.value, start + body.length);
                System.arraycopy(body, 0, node.value, start, body.length);
            } else {
                node.value = body;
            }
        }
        node.mtime = now();
        if (code == 201) {
            send(ex, 201, node.type, toJson(node, null).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 204, null, null);
        }
    }

    /** Applies mimetype, value and user metadata from json: all of them, or only the listed fields. */
    private static void update(Node node, JSONObject json, List<String> fields) throws JSONException {
        if ((fields == null || fields.contains("mimetype")) && json.has("mimetype")) node.mimetype = json.optString("mimetype");
        if ((fields == null || fields.contains("value")) && json.has("value")) node.value = json.optString("value").getBytes(StandardCharsets.UTF_8);
        JSONObject metadata = json.optJSONObject("metadata");
        if (fields == null && metadata != null) {
            node.metadata = new JSONObject();
        }
        for (Iterator<String> keys = metadata != null ? metadata.keys() : new JSONObject().keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("cdmi_") && (fields == null || fields.contains("metadata:" + key))) {
                node.metadata.put(key, metadata.opt(key));
            }
        }
    }

    /** Creates a node whose parent container exists; null when it does not. */
    private Node create(String path, String type, String mimetype) {
        String parent = path.equals("/") ? null : path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        if (parent != null && !nodes.containsKey(parent)) {
            return null;
        }
        Node node = new Node();
        node.type = type;
        node.id = newId();
        node.parent = parent;
        node.name = parent == null ? "/" : path.substring(parent.length());
        node.domain = domainURI;
        node.mimetype = mimetype;
        node.owner = userName;
        node.ctime = node.mtime = now();
        nodes.put(path, node);
        return node;
    }

    /** Moves the node at from (a container with all it holds) to path. */
    private Node move(String from, String path) {
        Node node = nodes.get(from);
        String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        if (node == null || !nodes.containsKey(parent) || path.equals(from)) {
            return node == null || !nodes.containsKey(parent) ? null : node;
        }
        remove(path);
        for (String key : new ArrayList<>(nodes.subMap(from, true, from + Character.MAX_VALUE, false).keySet())) {
            if (key.equals(from) || from.endsWith("/")) {
                Node moved = nodes.remove(key);
                String to = path + key.substring(from.length());
                moved.parent = to.substring(0, to.lastIndexOf('/', to.length() - 2) + 1);
                moved.name = to.substring(moved.parent.length());
                nodes.put(to, moved);
            }
        }
        return node;
    }

    private boolean remove(String path) {
        if (!nodes.containsKey(path) || path.equals("/")) {
            return false;
        }
        nodes.keySet().removeIf(key -> key.equals(path) || (path.endsWith("/") && key.startsWith(path)));
        return true;
    }

    private String pathOfId(String id) {
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            if (e.getValue().id.equals(id)) return e.getKey();
        }
        return null;
    }

    /**
     * cdmi_scope_specification: an object matches when all conditions ("== v", "contains v") of
     * any one scope hold. cdmi_results_specification.metadata names the metadata returned.
     * "offset"/"limit" pick a page of the matches, which are in path order.
     */
    private void query(HttpExchange ex, JSONObject q) throws IOException, JSONException {
        JSONArray scopes = q.optJSONArray("cdmi_scope_specification");
        JSONObject wanted = q.optJSONObject("cdmi_results_specification");
        List<String> fields = null;
        if (wanted != null && wanted.optJSONObject("metadata") != null) {
            fields = new ArrayList<>(Arrays.asList("objectType", "objectID", "objectName", "parentURI", "domainURI"));
            for (Iterator<String> keys = wanted.getJSONObject("metadata").keys(); keys.hasNext(); ) fields.add("metadata:" + keys.next());
        }
        JSONArray objects = new JSONArray();
        int offset = q.optInt("offset", 0), limit = q.optInt("limit", Integer.MAX_VALUE), matched = 0;
        for (Node node : nodes.values()) {
            if (!node.type.equals(CONTAINER) && matches(node, scopes) && matched++ >= offset && objects.length() < limit) {
                objects.put(toJson(node, fields));
            }
        }
        send(ex, 200, "application/json", new JSONObject().put("count", objects.length()).put("objects", objects).toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean matches(Node node, JSONArray scopes) throws JSONException {
        JSONObject system = toJson(node, null);
        for (int i = 0; scopes != null && i < scopes.length(); i++) {
            JSONObject scope = scopes.getJSONObject(i);
            boolean all = true;
            for (Iterator<String> keys = scope.keys(); all && keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("metadata")) {
                    JSONObject conditions = scope.getJSONObject("metadata");
                    for (Iterator<String> m = conditions.keys(); all && m.hasNext(); ) {
                        String k = m.next();
                        all = holds(system.getJSONObject("metadata").opt(k), conditions.getString(k));
                    }
                } else {
                    all = holds(system.opt(key), scope.getString(key));
                }
            }
            if (all) return true;
        }
        return false;
    }

    private static boolean holds(Object actual, String condition) {
        int space = condition.indexOf(' ');
        String op = space < 0 ? condition : condition.substring(0, space);
        String value = space < 0 ? "" : condition.substring(space + 1);
        if (actual == null) return false;
        String text = String.valueOf(actual);
        return op.equals("==") ? text.equals(value) : op.equals("contains") && text.contains(value);
    }

    /** The node as CDMI JSON without its value; fields (e.g. "objectID", "value", "metadata:a") pick what is returned. */
    private JSONObject toJson(Node node, List<String> fields) throws JSONException {
        JSONObject metadata = new JSONObject(node.metadata.toString());
        metadata.put("cdmi_ctime", node.ctime).put("cdmi_mtime", node.mtime).put("cdmi_size", node.value.length).put("cdmi_owner", node.owner);
        // A CDMI read of a data object with a cdmi-object Accept type and no fields named gives
        // its value in the JSON. This stub leaves value out unless the query lists "value", so
        // such a read here gets metadata only.
        JSONObject all = new JSONObject().put("objectType", node.type).put("objectID", node.id).put("objectName", node.name)
                .put("parentURI", node.parent).put("domainURI", node.domain).put("mimetype", node.mimetype).put("metadata", metadata);
        if (fields == null) {
            return all;
        }
        JSONObject json = new JSONObject(), picked = new JSONObject();
        for (String field : fields) {
            if (field.startsWith("metadata:")) picked.putOpt(field.substring(9), metadata.opt(field.substring(9)));
            else if (field.equals("value")) json.put("value", new String(node.value, StandardCharsets.UTF_8));
            else json.putOpt(field, all.opt(field));
        }
        return json.put("metadata", picked);
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * CDMI expects an X-CDMI-Specification-Version header on requests and responses that carry
     * CDMI content types. This stub neither checks that header on requests nor sets it on its
     * answers.
     */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0 || code == 204) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
