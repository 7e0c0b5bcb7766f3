/*
 * Speech-recognition stand-in ("/speech"), for tests and the start command; not part of the app.
 * No recogniser can run here, so the host feeds the words a user says into the microphone as
 * UTF-8 bytes, and this stand-in reads the uploaded "PCM" back as text. It serves the three
 * addresses SpeechRequestTask uses: /speech/cookie (SPEECH_COOKIE_ADDRESS, hands out the session
 * cookie), /speech/stream (SPEECH_ADDRESS, the chunked POST of the recording, answered with
 * {rawtext, payload}) and /speech/partial (SPEECH_ASR_ADDRESS, {result: the text so far}). The
 * payload {intentName, slots} comes from keyword rules for the intents in the app's intent
 * package; text that no rule matches gets no payload.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechStandIn implements HttpHandler {
    private static final String COOKIE = "ASRSESSION";
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Bytes uploaded so far, by the sessionid that the upload and the polls share. */
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();

    SpeechStandIn(StandIns standIns) {
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/speech/cookie")) {
                String id = UUID.randomUUID().toString();
                sessions.add(id);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id);
                reply(ex, 200, new JSONObject());
            } else if (!hasSession(ex.getRequestHeaders().getFirst("Cookie"))) {
                reply(ex, 403, new JSONObject().put("error", "no speech session cookie"));
            } else if (path.equals("/speech/partial")) {
                ByteArrayOutputStream upload = uploads.get(query.getOrDefault("sessionid", ""));
                reply(ex, 200, new JSONObject().put("result", upload == null ? "" : text(upload)));
            } else if (path.equals("/speech/stream") && ex.getRequestMethod().equals("POST")) {
                String sessionId = query.getOrDefault("sessionid", "");
                ByteArrayOutputStream upload = new ByteArrayOutputStream();
                uploads.put(sessionId, upload);
                try (InputStream in = ex.getRequestBody()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (upload) {
                            upload.write(buffer, 0, n);
                        }
                    }
                } finally {
                    uploads.remove(sessionId);
                }
                String text = text(upload);
                JSONObject result = new JSONObject().put("rawtext", text);
                JSONObject payload = "1".equals(query.get("nlu")) ? understand(text) : null;
                if (payload != null) result.put("payload", payload);
                reply(ex, 200, result);
            } else {
                reply(ex, 404, new JSONObject().put("error", "unknown speech address " + path));
            }
        } catch (JSONException e) {
            reply(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private boolean hasSession(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) return true;
        }
        return false;
    }

    /** The upload read back as UTF-8; a character cut at a chunk end and silence are dropped. */
    private static String text(ByteArrayOutputStream upload) {
        String text;
        synchronized (upload) {
            text = new String(upload.toByteArray(), StandardCharsets.UTF_8);
        }
        return text.replace("\uFFFD", "").replace("\0", "").trim();
    }

    // ---- keyword rules -------------------------------------------------------------------

    private interface Slots {
        void fill(Matcher m, JSONObject slots) throws JSONException;
    }

    private static final String N = "([0-9]+|[零一二两三四五六七八九十百]+)";
    /** A spoken duration, left raw for the app: it reads format_second through REModuleUtils. */
    private static final String DURATION = "(.+(?:秒|秒钟|分钟|分|小时|钟头))";
    private static final String SET = "(?:调到|调至|调成|设为|设置为|设置到|设到)";
    private static final String LOUDER = "调大|增大|提高|加大|调高";
    private static final String SOFTER = "调小|减小|降低|减少|调低";
    private static final Object[][] RULES = {
        {"Exit", "退出(?:应用|程序|软件|光明影院)?|关闭(?:应用|程序|软件|光明影院)", null},
        {"BackHome", "(?:返回|回到|回)(?:首页|主页)", null},
        {"Navigation", "(?:打开|进入|去|切换到|跳转到|回到|返回|到)?(听电影|志愿者|听资讯|我的)(?:页面|页|栏目)?",
                (Slots) (m, s) -> s.put("navi", m.group(1))},
        {"Back", "返回(?:上一页|上一级|上级)?|后退|回去|退回", null},
        {"VolumeControl", "静音|关闭声音", (Slots) (m, s) -> s.put("mute", true)},
        {"VolumeControl", "取消静音|打开声音|恢复声音", (Slots) (m, s) -> s.put("mute", false)},
        {"VolumeControl", "(?:把)?(?:音量|声音)" + SET + "百分之" + N,
                (Slots) (m, s) -> s.put("percentTo", number(m.group(1)))},
        {"VolumeControl", "(?:把)?(?:音量|声音)" + SET + N + "格?",
                (Slots) (m, s) -> s.put("to", number(m.group(1)))},
        {"VolumeControl", "(?:把)?(?:音量|声音)(?:" + LOUDER + "|大)(?:一点|一些|点)?(?:" + N + "格?)?|(?:"
                + LOUDER + ")(?:音量|声音)|大声一?点",
                (Slots) (m, s) -> s.put("up", m.group(1) == null ? 0 : number(m.group(1)))},
        {"VolumeControl", "(?:把)?(?:音量|声音)(?:" + SOFTER + "|小)(?:一点|一些|点)?(?:" + N + "格?)?|(?:"
                + SOFTER + ")(?:音量|声音)|小声一?点",
                (Slots) (m, s) -> s.put("down", m.group(1) == null ? 0 : number(m.group(1)))},
        {"Seek", "(?:跳到|跳转到|定位到|从)第?" + DURATION + "(?:处|开始)?(?:播放)?",
                (Slots) (m, s) -> s.put("format_second", m.group(1))},
        {"FastForword", "(?:快进|前进)" + DURATION + "?",
                (Slots) (m, s) -> s.putOpt("format_second", m.group(1))},
        {"FastRewind", "快退" + DURATION + "?|(?:倒退|后退)" + DURATION,
                (Slots) (m, s) -> s.putOpt("format_second", m.group(1) != null ? m.group(1) : m.group(2))},
        {"Pause", "暂停(?:播放)?|停止播放|(?:先)?停一下", null},
        {"Play", "(?:继续|开始|恢复)?播放(?:第" + N + "(集|个|部|条|篇))?|继续(?:听|看)?", (Slots) (m, s) -> {
            if (m.group(1) != null) s.put("index", number(m.group(1))).put("unit", m.group(2));
        }},
        {"NextGe", "下" + N + "?(?:个|部|条|篇|集|首|页)",
                (Slots) (m, s) -> s.put("ge", m.group(1) == null ? 1 : number(m.group(1)))},
        {"PreviousGe", "上" + N + "?(?:个|部|条|篇|集|首|页)",
                (Slots) (m, s) -> s.put("ge", m.group(1) == null ? 1 : number(m.group(1)))},
        {"SearchVOD", "(?:我想|我要)?(?:搜索|搜|查找|查询|找)(?:一下)?(.+)|我(?:想|要)(?:听|看)(.+)",
                (Slots) (m, s) -> search(m.group(1) != null ? m.group(1) : m.group(2), s)},
    };
    private static final Pattern[] PATTERNS = new Pattern[RULES.length];
    static {
        for (int i = 0; i < RULES.length; i++) PATTERNS[i] = Pattern.compile((String) RULES[i][1]);
    }
    private static final Pattern TITLE = Pattern.compile("《(.+)》|(?:电影|影片)(.+)");
    private static final Pattern PERSON = Pattern.compile("(.+?)(?:主演|演|导演|执导)?的(?:电影|影片|片子|作品)?");

    /** The payload {intentName, slots} of the first rule the whole sentence matches, or null. */
    public static JSONObject understand(String text) throws JSONException {
        String said = text.replaceAll("[\\s\\p{P}&&[^《》]]", "").replaceAll("^(?:请|帮我|给我)+", "").replaceAll("(?:吧|啊|呢)$", "");
        for (int i = 0; i < RULES.length; i++) {
            Matcher m = PATTERNS[i].matcher(said);
            if (m.matches()) {
                JSONObject slots = new JSONObject();
                if (RULES[i][2] != null) ((Slots) RULES[i][2]).fill(m, slots);
                return new JSONObject().put("intentName", RULES[i][0]).put("slots", slots);
            }
        }
        return null;
    }

    /** searchContent is always what is searched; title or person is added when the words say so. */
    private static void search(String subject, JSONObject slots) throws JSONException {
        Matcher m = TITLE.matcher(subject);
        if (m.matches()) {
            String title = m.group(1) != null ? m.group(1) : m.group(2);
            slots.put("searchContent", title).put("title", title);
        } else if ((m = PERSON.matcher(subject)).matches()) {
            slots.put("searchContent", m.group(1)).put("person", m.group(1));
        } else {
            slots.put("searchContent", subject);
        }
    }

    /** "3", "三", "十五", "二十", "两", "一百" ... as an int. */
    private static int number(String s) {
        if (s.matches("[0-9]+")) return Integer.parseInt(s);
        int total = 0, digit = 0;
        for (char c : s.toCharArray()) {
            int d = c == '两' ? 2 : "零一二三四五六七八九".indexOf(c);
            if (d >= 0) {
                digit = d;
            } else {
                total += (digit == 0 && c == '十' ? 1 : digit) * (c == '十' ? 10 : 100);
                digit = 0;
            }
        }
        return total + digit;
    }

    // ---- http ----------------------------------------------------------------------------

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
