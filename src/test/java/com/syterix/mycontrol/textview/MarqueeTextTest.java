/*
 * Checks that MarqueeText scrolls its texts in from the right, holds still while paused, and
 * reports the start and end of each item and then completion. The texts are joined, each followed
 * by five spaces, into one TextView inside a strip held by the marquee's second child. Layout
 * starts the scrolling. The test advances the looper clock: 400 ms for the first item to begin
 * entering, 2 s while paused, then 30 s for all items to pass.
 */
package com.syterix.mycontrol.textview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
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
public class MarqueeTextTest {

	@Test
	public void scrollsItsTextsInFromTheRightAndReportsEachOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MarqueeText marquee = new MarqueeText(activity);
		List<String> events = new ArrayList<>();
		marquee.setCallBackListener(new MarqueeText.CallBackListener() {
			@Override
			public void onItemsScrollComplete() {
				events.add("complete");
			}

			@Override
			public void onItemScrollStart(int index) {
				events.add("start" + index);
			}

			@Override
			public void onItemScrollEnd(int index) {
				events.add("end" + index);
			}
		});
		marquee.setText(new String[]{"Listen to films", "with your ears"});
		activity.setContentView(marquee, new ViewGroup.LayoutParams(200, 40));
		// the layout that gives it a width starts the scrolling
		ViewGroup strip = (ViewGroup) ((FrameLayout) marquee.getChildAt(1)).getChildAt(0);
		TextView text = (TextView) strip.getChildAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(text.getText().toString().startsWith("Listen to films     with your ears     "));
		int entering = strip.getScrollX();
		// A negative strip offset within the 200 px width means the text is still coming in from
		// the right edge.
		assertTrue(entering > -200 && entering < 0);
		assertEquals(List.of("start0"), events);

		// paused, the text stays where it is
		assertTrue(marquee.pause());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two seconds of looper time while paused leave the offset unchanged.
		assertEquals(entering, strip.getScrollX());

		assertTrue(marquee.play(0));
		// Thirty seconds is long enough for both items to scroll through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(text.getScrollX() > 0 || strip.getScrollX() != 0);
		// containsAll ignores order and repeats, so the order of the ends is checked separately
		// below.
		assertTrue(events.toString(), events.containsAll(List.of("start0", "start1", "end0", "end1", "complete")));
		assertTrue(events.indexOf("end0") < events.indexOf("end1"));
	}
}
