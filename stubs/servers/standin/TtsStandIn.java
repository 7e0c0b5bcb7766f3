/*
 * Text-to-speech stand-in ("/tts", settings key SpeechTtsAddress), for tests and the start command;
 * not part of the app. It answers the requests of SpeechTts's server path and AquaDaasSpeechTts:
 * GET /tts?text=<encoded text>, or POST /tts with the raw text as the body. The reply is raw PCM,
 * 8 kHz 16-bit mono little-endian with no header, synthesised by Debian's espeak-ng (Mandarin
 * voice) and resampled from its own rate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TtsStandIn implements HttpHandler {
    private static final int RATE = 8000;
    private static final List<String> SPOKEN = new ArrayList<>();

    /** Every text the app asked to be spoken, in order: what a user hears. */
    public static List<String> spoken() {
        synchronized (SPOKEN) {
            return new ArrayList<>(SPOKEN);
        }
    }

    TtsStandIn(StandIns standIns) {
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String text = ex.getRequestMethod().equals("POST")
                    ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : textParameter(ex.getRequestURI().getRawQuery());
            if (text == null || text.isBlank()) {
                send(ex, 400, "text/plain; charset=utf-8", "no text to speak".getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (SPOKEN) {
                    SPOKEN.add(text);
                }
                send(ex, 200, "audio/L16; rate=" + RATE + "; channels=1", synthesise(text));
            }
        } catch (IOException | InterruptedException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String textParameter(String rawQuery) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("text=")) return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** espeak-ng's WAV, its samples averaged down to 8 kHz. */
    static byte[] synthesise(String text) throws IOException, InterruptedException {
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout", "--stdin")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = espeak.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = espeak.getInputStream().readAllBytes();
        if (espeak.waitFor() != 0) throw new IOException("espeak-ng failed");
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the RIFF chunks: "fmt " holds the rate; "data" runs to the end of the file (its
        // size field is unset when espeak-ng writes to a pipe).
        int rate = 0, data = -1;
        for (int pos = 12; pos + 8 <= wav.length; pos += 8 + b.getInt(pos + 4)) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) rate = b.getInt(pos + 12);
            if (id.equals("data")) {
                data = pos + 8;
                break;
            }
        }
        if (rate <= 0 || data < 0) throw new IOException("espeak-ng gave no audio");
        int samples = (wav.length - data) / 2;
        int out = (int) ((long) samples * RATE / rate);
        ByteBuffer pcm = ByteBuffer.allocate(out * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < out; i++) {
            int from = (int) ((long) i * rate / RATE), to = Math.max(from + 1, (int) ((long) (i + 1) * rate / RATE));
            long sum = 0;
            for (int j = from; j < to; j++) sum += b.getShort(data + 2 * j);
            pcm.putShort((short) (sum / (to - from)));
        }
        return pcm.array();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
