/*
 * Covers two pieces of the web view layer. ThirdWeb.openWebPage adds a WebView to the given parent
 * at a size and margins, loads the address and returns a number; the page-finished event reaches
 * the callback as code 1000, a second open destroys and replaces the first page, and closeWebPage
 * removes and destroys the current one. MyWebChromeClient mirrors load progress on a ProgressBar,
 * hiding it at 100, and shows a custom view full-screen on the decor view, in landscape, until
 * back is pressed.
 */
package com.syterix.mylibbase.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syterix.mylibbase.audio.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThirdWebTest {
	private Activity activity;
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		// An Activity taken through setup gives the views a window and decor view to attach to.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Runs what ThirdWeb posted to the main looper, so the pages exist before the test reads
	 * parent.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensAPageWhereAskedAndClosesThePreviousOne() {
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		Callback callback = (seq, msg) -> calls.add(seq + ":" + msg);
		// The fifth argument, 150, is not checked here; the others are matched by the layout
		// assertions below.
		int first = ThirdWeb.openWebPage(10, 20, 300, 200, 150, "http://localhost/files/a.html", callback, parent);
		assertTrue(first >= 0);
		idle();
		WebView page = (WebView) parent.getChildAt(0);
		assertEquals("http://localhost/files/a.html", shadowOf(page).getLastLoadedUrl());
		FrameLayout.LayoutParams where = (FrameLayout.LayoutParams) page.getLayoutParams();
		// So the third and fourth arguments are width and height, and the first two become the top
		// and left margins.
		assertEquals(Arrays.asList(300, 200, 10, 20), Arrays.asList(where.width, where.height, where.topMargin, where.leftMargin));
		// the engine reports the page loaded
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/files/a.html");
		idle();
		assertEquals(Arrays.asList(first + ":1000"), calls);

		// Opening again on the same parent leaves just one child, a new WebView, and destroys the
		// page that was there.
		int second = ThirdWeb.openWebPage(0, 0, 100, 100, 0, "http://localhost/files/b.html", callback, parent);
		idle();
		assertEquals(1, parent.getChildCount());
		WebView next = (WebView) parent.getChildAt(0);
		assertNotSame(page, next);
		assertTrue(shadowOf(page).wasDestroyCalled());
		assertEquals("http://localhost/files/b.html", shadowOf(next).getLastLoadedUrl());

		// closeWebPage takes the number returned by the latest open and empties parent.
		assertTrue(ThirdWeb.closeWebPage(second));
		idle();
		assertEquals(0, parent.getChildCount());
		assertTrue(shadowOf(next).wasDestroyCalled());
	}

	@Test
	public void chromeClientShowsLoadProgressAndFullScreenVideo() {
		WebView web = new WebView(activity);
		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		MyWebChromeClient client = new MyWebChromeClient(activity, bar);
		web.setWebChromeClient(client);
		List<String> events = new ArrayList<>();
		// Called when the bar is hidden, which happens when progress reaches 100.
		client.setCallBackListener(() -> events.add("bar hidden"));
		client.onProgressChanged(web, 40);
		assertEquals(40, bar.getProgress());
		client.onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// Progress below 100 after a finished load shows the bar again.
		client.onProgressChanged(web, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int decorChildren = decor.getChildCount();
		View video = new View(activity);
		// The first custom view is added to the decor view; the second, offered while one is
		// already showing, is refused at once through its own hide callback, so the decor gains
		// only one child.
		client.onShowCustomView(video, () -> events.add("video hidden"));
		client.onShowCustomView(new View(activity), () -> events.add("second refused"));
		assertEquals(decorChildren + 1, decor.getChildCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// back on the full-screen layer leaves it
		((ViewGroup) video.getParent()).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(decorChildren, decor.getChildCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The order shows progress reached 100 first, the refusal was immediate, and the video's
		// callback came only on back.
		assertEquals(Arrays.asList("bar hidden", "second refused", "video hidden"), events);
	}
}
