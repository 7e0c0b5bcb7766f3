/*
 * Checks that AnimationImage downloads a horizontal strip image, cuts it into frames and plays
 * them once with listener callbacks. A local server serves a 200×50 PNG of four 50 px coloured
 * blocks. The view is given loop off and its animation settings before the URL. The test then
 * advances the main looper clock 100 ms at a time until onComplete arrives. Each onDrawPage entry
 * records the step and the colour at (25,25) of the child ImageView, showing which frame is on
 * screen at that moment. After completion, a further second must bring no callbacks and leave the
 * last frame shown.
 */
package com.syterix.mycontrol.driftview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.syterix.libImageCache.ImageCacheNoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationImageTest {
	/**
	 * Frame order in the strip, left to right.
	 */
	private static final int[] FRAMES = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

	@Test
	public void cutsTheStripFromAUrlIntoFramesAndPlaysThemOnce() throws Exception {
		// a strip of four 50 px frames, one colour each
		Bitmap strip = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(strip);
		Paint paint = new Paint();
		for (int i = 0; i < FRAMES.length; i++) {
			paint.setColor(FRAMES[i]);
			// Frame i covers x from i*50 to i*50+50; for i = 2 that is 100 to 150, blue.
			canvas.drawRect(i * 50, 0, i * 50 + 50, 50, paint);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		strip.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/strip.png", ex -> {
			ex.sendResponseHeaders(200, png.size());
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png.toByteArray());
			}
		});
		server.start();
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Constructed only for its setup, as the view loads its image through this cache.
			new ImageCacheNoDatabase(activity.getApplicationContext());
			AnimationImage image = new AnimationImage(activity);
			activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
			List<String> seen = new ArrayList<>();
			image.setOnAnimationListenner(new AnimationImage.IAnimationListener() {
				@Override
				public void onDrawPage(int step) {
					seen.add(step + ":" + Integer.toHexString(shownColour(image)));
				}

				@Override
				public void onComplete() {
					seen.add("complete");
				}
			});
			image.setLoop(false);
			image.setAnimation(true, 0, 0, 4, 10, 0);
			image.setImageUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/strip.png");
			for (int i = 0; i < 1000 && !seen.contains("complete"); i++) {
				// idleFor advances the looper's clock, and the short sleep gives the download
				// thread time to run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(5);
			}
			// each frame is on screen when the next step is reported
			assertEquals(Arrays.asList("0:ffff0000", "1:ffff0000", "2:ff00ff00", "3:ff0000ff", "complete"), seen);
			// One more second with no new entries shows the animation did not loop and stayed on
			// the white fourth frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(Color.WHITE, shownColour(image));
			assertEquals(5, seen.size());
		} finally {
			server.stop(0);
			Glide.tearDown();
		}
	}

	/**
	 * (25,25) is the centre of a 50×50 frame, so it gives that frame's single colour.
	 */
	private static int shownColour(AnimationImage image) {
		ImageView view = (ImageView) image.getChildAt(0);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(25, 25);
	}
}
