/*
 * Checks that TabsView builds one tab per page from an adapter that gives TextTabs, colours the
 * tab of the current page, follows page changes and turns the page on a tap. It also checks
 * MyViewPager's switch for swiping. The tab strip is the TabsView's first child, a LinearLayout,
 * and each tab is a ViewGroup whose first child is the title TextView. setUp gives each test a
 * fresh activity and a pager with three pages.
 */
package com.syterix.mycontrol.viewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TabsViewTest {
	private Activity activity;
	private MyViewPager pager;

	/** Three pages with a title tab each, as a screen's adapter would give them. */
	private static class Pages extends PagerAdapter implements TabsView.TextTabProvider {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// Each page view is its own key object, as instantiateItem returns it.
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			View page = new View(container.getContext());
			// The page must be added to the container here, as destroyItem removes it again.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView((View) object);
		}

		@Override
		public TextTab getTextTab(int position) {
			TextTab tab = new TextTab();
			// Going by the assertions below, gray is the colour of an unselected title and yellow
			// that of the selected one.
			tab.setTxtRes(Color.GRAY, Color.YELLOW, 0, "tab" + position);
			return tab;
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pager = new MyViewPager(activity);
		pager.setAdapter(new Pages());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title colour of each tab, in order. */
	private List<Integer> titleColours(TabsView tabs) {
		LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			// Reads the colour the title currently uses, so it reflects selection.
			colours.add(((TextView) ((ViewGroup) strip.getChildAt(i)).getChildAt(0)).getCurrentTextColor());
		}
		return colours;
	}

	@Test
	public void theTabOfTheCurrentPageIsSelectedAndATapTurnsThePage() {
		// The page is chosen before the tabs are attached, so the tabs must read the current page
		// when set up.
		pager.setCurrentItem(1);
		TabsView tabs = new TabsView(activity);
		tabs.setViewPager(pager);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(tabs, new LinearLayout.LayoutParams(320, 48));
		root.addView(pager, new LinearLayout.LayoutParams(320, 400));
		activity.setContentView(root);
		idle();
		assertEquals(List.of(Color.GRAY, Color.YELLOW, Color.GRAY), titleColours(tabs));
		// Tab titles follow the adapter's positions: the third tab reads "tab2".
		assertEquals("tab2", ((TextView) ((ViewGroup) ((LinearLayout) tabs.getChildAt(0)).getChildAt(2)).getChildAt(0)).getText());

		// Turning the pager must move the highlight without any tab being touched.
		pager.setCurrentItem(2);
		idle();
		assertEquals(List.of(Color.GRAY, Color.GRAY, Color.YELLOW), titleColours(tabs));

		((LinearLayout) tabs.getChildAt(0)).getChildAt(0).performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(List.of(Color.YELLOW, Color.GRAY, Color.GRAY), titleColours(tabs));
	}

	private void swipeLeft() {
		long t = SystemClock.uptimeMillis();
		// From x 300 to 60, a 240 px drag left over a 320 px page, 10 ms per step, enough to move
		// one page on.
		float[] xs = {300, 260, 160, 60};
		for (int i = 0; i < xs.length; i++) {
			// The first event is DOWN, the last UP, and those between are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 10L * i, action, xs[i], 100, 0);
			pager.dispatchTouchEvent(e);
			// Each obtained event is recycled after dispatch.
			e.recycle();
		}
	}

	@Test
	public void aSwipeTurnsThePageOnlyWhileSlidingIsAllowed() {
		activity.setContentView(pager, new ViewGroup.LayoutParams(320, 400));
		idle();
		// With sliding off, the swipe leaves page 0, while setCurrentItem still turns to page 2.
		pager.setIsCanSlidingPageTurning(false);
		swipeLeft();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());

		// Goes back to page 0 without animation before the swipe is tried again.
		pager.setCurrentItem(0, false);
		pager.setIsCanSlidingPageTurning(true);
		swipeLeft();
		assertEquals(1, pager.getCurrentItem());
	}
}
