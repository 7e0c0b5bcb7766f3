/*
 * App-update stand-in ("/update"), for tests and the start command; not part of the app.
 * GET <updateVersionConfigFileAddress> (/update/version.json) answers the config file
 * {versionCode, apkDownloadAddress}; GET /update/app-<versionCode>.apk answers an APK that aapt
 * packages from a manifest with the app's package name (read from src/main/AndroidManifest.xml)
 * and that versionCode, signed by apksigner with the build's key (made once a run by keytool; its
 * certificate, signingCertificate(), is the one the installed app carries), honouring
 * "Range: bytes=<from>-[<to>]" with 206. The offered versionCode is the installed one + 1 unless
 * a test calls offer(...); offer(n, false) names an APK that is not served, so its download fails.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateStandIn implements HttpHandler {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final String PACKAGE, INSTALLED_VERSION, USES_SDK;
    static {
        try {
            String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
            PACKAGE = attribute(manifest, "package");
            INSTALLED_VERSION = attribute(manifest, "android:versionCode");
            Matcher usesSdk = Pattern.compile("<uses-sdk[^>]*/>").matcher(manifest);
            USES_SDK = usesSdk.find() ? usesSdk.group() : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    private static volatile int offered = Integer.parseInt(INSTALLED_VERSION) + 1;
    private static volatile boolean apkServed = true;
    private static final Map<Integer, byte[]> apks = new ConcurrentHashMap<>();
    private static File keyStore;

    private final String folder;
    private final String configPath;

    UpdateStandIn(StandIns standIns) {
        String config = standIns.settings.getProperty("updateVersionConfigFileAddress");
        folder = config.substring(0, config.lastIndexOf('/') + 1);
        configPath = config.replaceFirst("^[a-z]+://[^/]+", "");
    }

    /** The versionCode the config file offers from now on; its APK is served. */
    public static void offer(int versionCode) {
        offer(versionCode, true);
    }

    /** As offer(versionCode), but with apkServed false the named APK answers 404. */
    public static void offer(int versionCode, boolean served) {
        offered = versionCode;
        apkServed = served;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher apk = Pattern.compile("/update/app-([0-9]+)\\.apk").matcher(path);
            if (path.equals(configPath)) {
                JSONObject config = new JSONObject().put("versionCode", offered)
                        .put("apkDownloadAddress", folder + "app-" + offered + ".apk");
                send(ex, 200, "application/json; charset=utf-8", config.toString().getBytes(StandardCharsets.UTF_8), null);
            } else if (apk.matches() && (apkServed || Integer.parseInt(apk.group(1)) != offered)) {
                sendRange(ex, build(Integer.parseInt(apk.group(1))));
            } else {
                send(ex, 404, "text/plain", ("no such file " + path).getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (JSONException | InterruptedException e) {
            send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    /** The APK aapt makes from a manifest with the app's package name and this versionCode. */
    private static synchronized byte[] build(int versionCode) throws IOException, InterruptedException {
        if (apks.containsKey(versionCode)) return apks.get(versionCode);
        File dir = Files.createTempDirectory("standin-update").toFile();
        try {
            File manifest = new File(dir, "AndroidManifest.xml"), apk = new File(dir, "app.apk");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + PACKAGE + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                    + versionCode + "\">" + USES_SDK + "<application/></manifest>").getBytes(StandardCharsets.UTF_8));
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
            run("apksigner", "sign", "--ks", keyStore().getPath(), "--ks-pass", "pass:standin", apk.getPath());
            apks.put(versionCode, Files.readAllBytes(apk.toPath()));
            return apks.get(versionCode);
        } finally {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    /** The certificate of the key the build signs the offered APKs with (DER, as in a Signature). */
    public static synchronized byte[] signingCertificate() {
        try (FileInputStream in = new FileInputStream(keyStore())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "standin".toCharArray());
            return ks.getCertificate("build").getEncoded();
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized File keyStore() throws IOException, InterruptedException {
        if (keyStore == null) {
            File ks = new File(Files.createTempDirectory("standin-key").toFile(), "build.p12");
            ks.getParentFile().deleteOnExit();
            ks.deleteOnExit();
            run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12",
                    "-storepass", "standin", "-alias", "build", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=build");
            keyStore = ks;
        }
        return keyStore;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(command[0] + ": " + output);
    }

    private static void sendRange(HttpExchange ex, byte[] file) throws IOException {
        Matcher range = Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        // The pattern must match the whole header, so a suffix range such as bytes=-500, which
        // HTTP defines as the file's last 500 bytes, and a list such as bytes=0-9,20-29 both get
        // the whole APK with 200 here rather than 206.
        if (!range.matches()) {
            send(ex, 200, "application/vnd.android.package-archive", file, null);
            return;
        }
        int from = Integer.parseInt(range.group(1));
        int to = range.group(2).isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(range.group(2)), file.length - 1);
        if (from > to) {
            send(ex, 416, "text/plain", new byte[0], "bytes */" + file.length);
        } else {
            byte[] part = Arrays.copyOfRange(file, from, to + 1);
            send(ex, 206, "application/vnd.android.package-archive", part, "bytes " + from + "-" + to + "/" + file.length);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(xml);
        if (!m.find()) throw new IllegalStateException("manifest has no " + name);
        return m.group(1);
    }
}
