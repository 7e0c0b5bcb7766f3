/*
 * Checks a MyRunnable subclass that posts its obj to wHandler: with a Handler on the main looper
 * the value arrives once the looper idles, and with a null handler run() returns and nothing is
 * delivered.
 */
package com.syterix.mylibbase.thread;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyRunnableTest {

	/** A report runnable as the buried-point callers make it: it sends its result to wHandler. */
	private static MyRunnable report(Object obj, Handler handler) {
		return new MyRunnable(obj, handler) {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = this.obj;
				wHandler.sendMessage(msg);
			}
		};
	}

	@Test
	public void resultReachesTheHandlerAndANullHandlerIsQuiet() {
		final List<Object> received = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.obj);
			}
		};
		report("done", handler).run();
		// Nothing from this runnable may reach received, and run() must return normally for the
		// test to go on.
		report("lost", null).run();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("done"), received);
	}
}
