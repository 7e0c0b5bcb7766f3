/*
 * Checks MyScrollView's two hooks. The custom scroll listener gets each new and old offset, and
 * the dispatch-key listener sees every key first and, by returning true, keeps the view from
 * handling it. The content is 2000 px tall in a 400 px view, so the largest scroll is 2000 − 400 =
 * 1600. Both listeners are set after the first layout, so only the test's own scrolls are
 * recorded.
 */
package com.syterix.mycontrol.scrollview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyScrollViewTest {

	@Test
	public void reportsEachScrollAndLetsTheKeyListenerTakeKeysFirst() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyScrollView scroll = new MyScrollView(activity);
		// Without smooth scrolling, MOVE_END jumps at once and getScrollY holds the final value.
		scroll.setSmoothScrollingEnabled(false);
		View content = new View(activity);
		content.setMinimumHeight(2000);
		scroll.addView(content, new FrameLayout.LayoutParams(320, 2000));
		activity.setContentView(scroll, new ViewGroup.LayoutParams(320, 400));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scrolled = new ArrayList<>();
		// Each entry reads l,t,oldl,oldt.
		scroll.setOnCustomScroolChangeListener((l, t, oldl, oldt) -> scrolled.add(l + "," + t + "," + oldl + "," + oldt));
		List<Integer> keys = new ArrayList<>();
		scroll.setOnDispatchKeyEventListener(event -> {
			keys.add(event.getKeyCode());
			// Only DPAD_DOWN is taken; any other key goes on to the view.
			return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
		});

		scroll.scrollTo(0, 100);
		assertEquals(Arrays.asList("0,100,0,0"), scrolled);

		// taken by the listener: the view does not move
		assertTrue(scroll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
		assertEquals(100, scroll.getScrollY());
		// left to the view: it pages to the end
		scroll.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END));
		assertEquals(1600, scroll.getScrollY());
		// The last report moves from the earlier offset 100 to the end at 1600.
		assertEquals("0,1600,0,100", scrolled.get(scrolled.size() - 1));
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MOVE_END), keys);
	}
}
