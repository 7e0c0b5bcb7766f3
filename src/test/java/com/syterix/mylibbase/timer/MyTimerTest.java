/*
 * Exercises MyTimer with one-shot, delayed and fixed-period tasks, waiting on latches with a 2
 * second limit. The timer holds one task at a time: scheduling a new one stops the repeating task,
 * and cancel drops a task that has not yet run, so the final counts show each one-shot ran exactly
 * once.
 */
package com.syterix.mylibbase.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syterix.mylibbase.thread.MyRunnable;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyTimerTest {

	/**
	 * Each run bumps the counter and releases the latch once, so await returns after the expected
	 * number of runs.
	 */
	private static MyRunnable counting(AtomicInteger count, CountDownLatch latch) {
		return new MyRunnable() {
			@Override
			public void run() {
				count.incrementAndGet();
				latch.countDown();
			}
		};
	}

	@Test
	public void runsOnceOrRepeatedlyHoldsOneTaskAndStopsOnCancel() throws Exception {
		MyTimer timer = new MyTimer("test");
		AtomicInteger once = new AtomicInteger();
		CountDownLatch onceDone = new CountDownLatch(1);
		timer.schedule(counting(once, onceDone), new Date(System.currentTimeMillis() + 50));
		assertTrue(onceDone.await(2, TimeUnit.SECONDS));

		AtomicInteger ticks = new AtomicInteger();
		CountDownLatch threeTicks = new CountDownLatch(3);
		// First run at once, then every 20 ms; the latch waits for three runs.
		timer.schedule(counting(ticks, threeTicks), 0, 20);
		assertTrue(threeTicks.await(2, TimeUnit.SECONDS));

		// a new task replaces the repeating one
		AtomicInteger later = new AtomicInteger();
		CountDownLatch laterDone = new CountDownLatch(1);
		timer.schedule(counting(later, laterDone), 100);
		// Taken right after the new schedule; if the repeating task kept running during the 100 ms
		// wait, ticks would grow past this value.
		int ticksAtSwap = ticks.get();
		assertTrue(laterDone.await(2, TimeUnit.SECONDS));
		assertEquals(ticksAtSwap, ticks.get());

		// Cancelled before its 200 ms are up; the 400 ms sleep leaves ample time for it to run had
		// it not been, so later stays at 1.
		timer.schedule(counting(later, new CountDownLatch(1)), 200);
		timer.cancel();
		Thread.sleep(400);
		assertEquals(1, once.get());
		assertEquals(1, later.get());
	}
}
