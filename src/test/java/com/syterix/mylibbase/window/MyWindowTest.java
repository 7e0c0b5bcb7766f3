/*
 * Checks MyWindow, a view that puts itself on the application's WindowManager: open adds it once
 * even when called twice, marks it added and shown and sets FLAG_NOT_FOCUSABLE, and close(true)
 * takes it off the window manager and removes its child views. Notice is a small subclass whose
 * initView adds one TextView.
 */
package com.syterix.mylibbase.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyWindowTest {

	/** A floating window as a subclass builds it. */
	private static class Notice extends MyWindow {
		Notice(Context context) {
			super(context, false);
		}

		@Override
		public void initView() {
			TextView text = new TextView(getContext());
			text.setText("notice");
			addView(text);
		}
	}

	/**
	 * Reads the views Robolectric's window manager currently holds, which is how the test sees
	 * what open added and close removed.
	 */
	private static List<View> shownWindows(WindowManager windows) {
		return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
	}

	@Test
	public void opensOnceOnTheWindowManagerAndClosesWithItsViews() {
		Application app = RuntimeEnvironment.getApplication();
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		Notice notice = new Notice(app);
		assertTrue(notice.open());
		// A second open still returns true but must not add the view again, as the one-element
		// list below checks.
		assertTrue(notice.open());
		assertEquals(Collections.singletonList(notice), shownWindows(windows));
		assertTrue(notice.isAddToWindow());
		assertTrue(notice.isShow());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) notice.getLayoutParams();
		// Masking picks out the one flag, so other flags MyWindow sets do not affect the check.
		assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// After this the window manager holds no views, the window has no children and
		// isAddToWindow is false.
		notice.close(true);
		assertTrue(shownWindows(windows).isEmpty());
		assertEquals(0, notice.getChildCount());
		assertTrue(!notice.isAddToWindow());
	}
}
