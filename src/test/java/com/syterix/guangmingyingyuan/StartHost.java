package com.syterix.guangmingyingyuan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.UpdateStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): starts the stand-ins and the app under Robolectric, lets the start
 * video end, then runs a user's steps from the file named by -Dsteps and prints, after each step, what
 * the user perceives. Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {
    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver(Boolean.getBoolean("accessibility"));
        // The update stand-in offers the version given by -Dupdate.version (default: one newer).
        UpdateStandIn.offer(Integer.getInteger("update.version", 2));
        app.start();
        System.out.println("> start\n" + app.perceive());
        String steps = System.getProperty("steps");
        if (steps == null) return;
        for (String line : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "tap": app.tap(w[1]); break;
                case "hold": app.hold((long) (Double.parseDouble(w[1]) * 1000), w.length > 2 ? w[2].replaceFirst("^say\\s+", "") : ""); break;
                case "type": app.type(w[1], w.length > 2 ? w[2] : ""); break;
                case "swipe": app.swipe(w[1]); break;
                case "back": app.back(); break;
                case "wait": app.idle((long) (Double.parseDouble(w[1]) * 1000)); break;
                case "shot": app.shot(w[1]); break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            System.out.println("> " + line + "\n" + app.perceive());
        }
    }
}
