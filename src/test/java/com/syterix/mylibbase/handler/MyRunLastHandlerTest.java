/*
 * Checks that MyRunLastHandler hands only the most recent message to its callback, even when an
 * earlier one was delayed, and that cancel drops a pending message so the callback never sees it.
 */
package com.syterix.mylibbase.handler;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyRunLastHandlerTest {

	@Test
	public void onlyTheLastMessageRunsAndCancelDropsIt() {
		final List<Integer> handled = new ArrayList<>();
		MyRunLastHandler handler = new MyRunLastHandler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(android.os.Message msg) {
				handled.add(msg.what);
				return true;
			}
		});
		// Due after 1000 ms, but the two immediate messages that follow displace it; within the
		// 2000 ms idle only what 3 reaches the callback.
		handler.sendEmptyMessageDelayed(1, 1000);
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(3);
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(List.of(3), handled);

		handler.sendEmptyMessageDelayed(4, 100);
		// cancel comes before the 100 ms delay runs out, so the idle that follows delivers
		// nothing.
		handler.cancel();
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(List.of(3), handled);
	}
}
