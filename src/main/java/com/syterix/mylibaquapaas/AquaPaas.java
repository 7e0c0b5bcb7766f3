package com.syterix.mylibaquapaas;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.syterix.mylibbase.DeviceUtils;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * One AquaPaaS service: where it is, the app key and secret every request is signed with, and the
 * device model sent in x-aqua-device. Users log in to it (User); the request classes build their
 * requests through getRequestParameter.
 */
public class AquaPaas {
    private static final Logger Log = Logger.getLogger(AquaPaas.class);
    /** Paths not under "/aquapaas" are put under this root. */
    static final String ROOT_PATH = "/aquapaas/rest";
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /** Shared by all instances: runs the asynchronous requests, four threads per processor. */
    public final static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(cpuCount * 4, new MyDefaultThreadFactory("AquaPaas"));

    public final String serverAddress;
    public final String searchServerAddress;
    public final String announcementServerAddress;
    final String app_key;
    final String app_secret;
    final String deviceModel;

    /**
     * searchServerAddress and announcementServerAddress name servers of their own for searches and
     * for posts; null or empty means serverAddress serves them too. An address without a scheme gets
     * "http://". Without key and secret requests go unsigned.
     *
     * @throws IllegalArgumentException without a server address
     */
    public AquaPaas(String serverAddress, String searchServerAddress, String announcementServerAddress, String appKey, String appSecret, String deviceModel) {
        if (TextUtils.isEmpty(serverAddress)) {
            throw new IllegalArgumentException("no AquaPaaS server address");
        }
        this.serverAddress = withScheme(serverAddress);
        this.searchServerAddress = TextUtils.isEmpty(searchServerAddress) ? this.serverAddress : withScheme(searchServerAddress);
        this.announcementServerAddress = TextUtils.isEmpty(announcementServerAddress) ? this.serverAddress : withScheme(announcementServerAddress);
        app_key = appKey;
        app_secret = appSecret;
        this.deviceModel = deviceModel;
    }

    private static String withScheme(String address) {
        return address.contains("://") ? address : "http://" + address;
    }

    /**
     * Builds a request to server + path. A path outside "/aquapaas" goes under ROOT_PATH; each
     * segment is percent-encoded. The query is app_key and timestamp (with key and secret), the
     * user's access_token and user_id while logged in (unless params carry refresh_token or
     * user_id), then params in their order. The signature x-aqua-sign is HmacSHA1 with the app
     * secret over the lower-cased encodeURIComponent of method + path + "?" + every
     * "name:value" sorted by name, joined with ":"; e.g. "GET/aquapaas/rest/x?app_key:K:timestamp:T".
     * putData goes as the JSON body. user may be null for requests made for the app alone.
     */
    xhr.xhrParameter getRequestParameter(String server, String method, String path, JSONObject params, JSONObject putData, User user) {
        if (!path.startsWith("/aquapaas")) {
            path = ROOT_PATH + path;
        }
        StringBuilder url = new StringBuilder(server);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                url.append('/').append(UrlDeal.encodeURIComponent(segment));
            }
        }
        if (path.endsWith("/")) {
            url.append('/');
        }
        Map<String, String> query = new LinkedHashMap<String, String>();
        boolean signed = !TextUtils.isEmpty(app_key) && !TextUtils.isEmpty(app_secret);
        if (signed) {
            query.put("app_key", app_key);
            query.put("timestamp", aquaTime(TimeUtil.aquaCurrentTimeMillis()));
        }
        if (user != null) {
            synchronized (user) {
                if (user.userIsLogin) {
                    if (!(params != null && params.has("refresh_token"))) {
                        query.put("access_token", user.access_token);
                    }
                    if (!(params != null && params.has("user_id"))) {
                        query.put("user_id", user.user_id);
                    }
                }
            }
        }
        if (params != null) {
            for (Iterator<String> names = params.keys(); names.hasNext(); ) {
                String name = names.next();
                query.put(name, JSONUtils.getString(params, name));
            }
        }
        char separator = '?';
        for (Map.Entry<String, String> p : query.entrySet()) {
            url.append(separator).append(p.getKey()).append('=').append(UrlDeal.encodeURIComponent(p.getValue()));
            separator = '&';
        }

        xhr.xhrParameter parameter = new xhr.xhrParameter();
        parameter.method = method;
        parameter.url = url.toString();
        parameter.requestHeaders = new ArrayList<Map<String, String>>();
        addHeader(parameter, "connection", "Keep-Alive");
        addHeader(parameter, "x-aqua-device", UrlDeal.encodeURIComponent(getXAquaDevice().toString()));
        if (signed) {
            StringBuilder toSign = new StringBuilder(method).append(path);
            separator = '?';
            for (Map.Entry<String, String> p : new TreeMap<String, String>(query).entrySet()) {
                toSign.append(separator).append(p.getKey()).append(':').append(p.getValue());
                separator = ':';
            }
            addHeader(parameter, "x-aqua-sign", sign(UrlDeal.encodeURIComponent(toSign.toString()).toLowerCase()));
        }
        addHeader(parameter, "Accept", "application/json,text/plain");
        if (putData != null) {
            parameter.putData = putData;
            addHeader(parameter, "Content-Type", "application/json");
        }
        return parameter;
    }

    static void addHeader(xhr.xhrParameter parameter, String field, String value) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("field", field);
        header.put("value", value);
        parameter.requestHeaders.add(header);
    }

    /** Base64 HmacSHA1 with the app secret; "" when it cannot be made. */
    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(app_secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
            return "";
        }
    }

    private JSONObject getXAquaDevice() {
        JSONObject device = new JSONObject();
        JSONUtils.put(device, "name", (Build.MANUFACTURER != null ? Build.MANUFACTURER : "") + "_" + (Build.BRAND != null ? Build.BRAND : ""));
        JSONUtils.put(device, "platform", "android");
        JSONUtils.put(device, "type", (Build.PRODUCT != null ? Build.PRODUCT : "") + "_" + (Build.MODEL != null ? Build.MODEL : ""));
        JSONUtils.put(device, "model", deviceModel);
        JSONUtils.put(device, "mac", DeviceUtils.getWLANMACAddress());
        return device;
    }

    /** UTC time as "yyyy-MM-ddTHH:mm:ssZ". */
    static String aquaTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Reads "yyyy-MM-ddTHH:mm:ssZ" (UTC), "yyyy-MM-ddTHH:mm:ss+0800" (that offset) or a plain
     * "yyyy-MM-dd HH:mm:ss" (local time); only the first 19 characters are the time, so fractions are
     * dropped. 0 for empty or unreadable text.
     */
    public static long strDateToLong(String strDate) {
        if (TextUtils.isEmpty(strDate) || strDate.length() < 19) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        int sign = strDate.length() - 5;
        if (strDate.toLowerCase().endsWith("z")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (sign >= 19 && (strDate.charAt(sign) == '+' || strDate.charAt(sign) == '-')) {
            format.setTimeZone(TimeZone.getTimeZone("GMT" + strDate.substring(sign)));
        }
        try {
            return format.parse(strDate.substring(0, 19).replace('T', ' ')).getTime();
        } catch (ParseException e) {
            ConfigureLog4J.printStackTrace(e, Log);
            return 0;
        }
    }

    /**
     * url with its server prefix rewritten by the first matching entry of serverReplace (old prefix
     * to new prefix); unchanged when none matches.
     */
    public static String replaceServer(String url, Map<String, String> serverReplace) {
        if (url != null && serverReplace != null) {
            for (Map.Entry<String, String> replace : serverReplace.entrySet()) {
                if (!TextUtils.isEmpty(replace.getKey()) && url.startsWith(replace.getKey())) {
                    return replace.getValue() + url.substring(replace.getKey().length());
                }
            }
        }
        return url;
    }
}
