/*
 * Tests ImageCache and ImageCacheNoDatabase against a local HTTP server. The server serves one
 * 40×40 blue PNG at any path ending in /poster.png, answers 404 to every other path, and counts
 * each request in hits. Results arrive as messages on a main-looper handler and are copied into
 * got; await pumps the looper until a given number of messages has come. Each test gets a fresh
 * server, activity and ImageCache from start, and stop shuts the server and tears Glide down so no
 * state carries over. The tests cover loading to a bitmap or a file with a report for a missing
 * URL, display into a view with a fallback URL and a circle-border transformation, and reuse of a
 * stored URL without a second fetch.
 */
package com.syterix.libImageCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.sun.net.httpserver.HttpServer;
import com.syterix.libImageCache.transform.CircleCropBorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
	/**
	 * Holds the file that getFileFromURL writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * Counts requests on every path, found or not.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final List<Message> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
		// A copy is kept because the looper recycles the original message after dispatch.
		got.add(Message.obtain(msg));
		return true;
	});
	private Activity activity;

	@Before
	public void start() throws Exception {
		// PNG at quality 100 is lossless, so pixel checks can expect exact blue.
		Bitmap blue = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		blue.compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			// Any path ending in /poster.png is served, whatever comes before it.
			boolean found = ex.getRequestURI().getPath().endsWith("/poster.png");
			// Length -1 sends a 404 with no body.
			ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			try (OutputStream out = ex.getResponseBody()) {
				if (found) out.write(png.toByteArray());
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Constructed only for its setup with the application context; the instance is not kept.
		new ImageCache(activity.getApplicationContext());
	}

	@After
	public void stop() {
		server.stop(0);
		Glide.tearDown();
	}

	private Message await(int count) throws InterruptedException {
		// Up to 1000 × 10 ms, about 10 s, idling the looper so handler messages are delivered.
		for (int i = 0; i < 1000 && got.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// An exact count, so an extra message fails the test as much as a missing one.
		assertEquals(count, got.size());
		return got.get(count - 1);
	}

	/**
	 * The view is laid out at 40×40 inside an attached root so the loader has a size to fill.
	 */
	private ImageView attachedImageView() {
		ImageView view = new ImageView(activity);
		FrameLayout root = new FrameLayout(activity);
		root.addView(view, new FrameLayout.LayoutParams(40, 40));
		activity.setContentView(root);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void givesTheBitmapOrAFileOfAUrlAndReportsAMissingOne() throws Exception {
		ImageCacheNoDatabase.getBitmapFromURL(base + "/poster.png", handler);
		Message m = await(1);
		// what 0 means success, with the Bitmap in obj.
		assertEquals(0, m.what);
		Bitmap bitmap = (Bitmap) m.obj;
		assertEquals(40, bitmap.getWidth());
		assertEquals(Color.BLUE, bitmap.getPixel(20, 20));

		// The .jpg name does not matter; decodeFile detects the PNG from its bytes.
		File file = new File(tmp.getRoot(), "poster.jpg");
		ImageCache.getFileFromURL(file.getPath(), base + "/poster.png", handler);
		m = await(2);
		assertEquals(0, m.what);
		// For a file request, obj is the path that was written.
		assertEquals(file.getPath(), m.obj);
		assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getHeight());

		ImageCacheNoDatabase.getBitmapFromURL(base + "/none.png", handler);
		m = await(3);
		// what 1 reports a failure and carries the failed URL in the data bundle.
		assertEquals(1, m.what);
		assertEquals(base + "/none.png", m.getData().getString("url"));
	}

	@Test
	public void displaysIntoAViewThroughTheRegisteredModuleWithACircleBorder() throws Exception {
		// Glide finds the app's module in the manifest, as it reads v3 modules.
		boolean registered = false;
		// ManifestParser reads modules declared in the manifest's meta-data.
		for (GlideModule module : new ManifestParser(activity).parse()) {
			registered |= module instanceof MyGlideModule;
		}
		assertTrue(registered);

		ImageView view = attachedImageView();
		ImageCache.DisplayParameter param = new ImageCache.DisplayParameter();
		// The first URL answers 404, so only the second one can fill the view; a single success
		// message is expected.
		param.imageUrl = base + "/none.png";
		param.secondImageUrl = base + "/poster.png";
		param.setImageView(view);
		param.setHandler(handler);
		// A 4 px red border around a circle crop of the 40 px image.
		param.bitmapTransformation = new CircleCropBorder(4, Color.RED);
		ImageCache.displayImage(param);
		assertEquals(0, await(1).what);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The corner lies outside the circle, (20,1) inside the top border, and the centre keeps
		// the image colour.
		assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
		assertEquals(Color.RED, shown.getPixel(20, 1));
		assertEquals(Color.BLUE, shown.getPixel(20, 20));
	}

	@Test
	public void aUrlStillValidInTheDatabaseIsNotFetchedAgain() throws Exception {
		ImageView view = attachedImageView();
		// The same call three times, with only the fifth argument changed from false to true after
		// the first call.
		ImageCache.displayImage(base + "/poster.png", view, 0, handler, false, 60000);
		assertEquals(0, await(1).what);
		assertNotNull(view.getDrawable());
		ImageCache.displayImage(base + "/poster.png", view, 0, handler, true, 60000);
		assertEquals(0, await(2).what);
		ImageCache.displayImage(base + "/poster.png", view, 0, handler, true, 60000);
		assertEquals(0, await(3).what);
		// the first load was not cached; the second stored the url, the third reused it
		assertEquals(2, hits.get());
	}
}
