/*
 * Stand-in servers for tests and the start command: one HTTP server on loopback that hosts every
 * backend the app talks to under its own path prefix, plus the RTSP stand-in. Ports and addresses come
 * from the app's own settings file, src/main/assets/settings.properties. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class StandIns {
    public static final String SETTINGS = "src/main/assets/settings.properties";
    private static StandIns running;

    public final Properties settings = new Properties();
    public final HttpServer http;
    public final RtspStandIn rtsp;
    public final AquaPaaSStandIn aquaPaaS;

    private StandIns() throws IOException, InterruptedException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(SETTINGS)), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        int port = Integer.parseInt(settings.getProperty("standin.httpPort"));
        http = bind(port);
        http.setExecutor(Executors.newCachedThreadPool());
        // Each stand-in registers its own path prefix here.
        http.createContext("/speech", new SpeechStandIn(this));
        http.createContext("/tts", new TtsStandIn(this));
        http.createContext("/update", new UpdateStandIn(this));
        http.createContext("/aquapaas_adv/rest", new AdStandIn(this));
        http.createContext(AquaStandIn.ROOT, new AquaStandIn(this));
        aquaPaaS = new AquaPaaSStandIn(this);
        http.createContext("/aquapaas/rest", aquaPaaS);
        http.createContext("/files", aquaPaaS.files);
        http.createContext("/bp", new BuriedPointStandIn(aquaPaaS));
        http.start();
        rtsp = new RtspStandIn(this);
    }

    /** Another build on this machine may hold the port for a while: wait for it, up to two minutes. */
    private static HttpServer bind(int port) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
            } catch (BindException e) {
                if (i >= 240) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Starts the stand-ins once for this process and returns them. */
    public static synchronized StandIns start() {
        if (running == null) {
            try {
                running = new StandIns();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("stand-ins did not start", e);
            }
        }
        return running;
    }
}
