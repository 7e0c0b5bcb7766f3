/*
 * Checks the delivery of mylibxhr's Callback. callSuccess with data and a header calls success(T,
 * header), which here chains through super to success(T) and then success(); with runInMainThread
 * true all of it is posted to the main looper instead of running on the calling worker. With
 * false, callFail and callSuccess run at once on the calling thread.
 */
package com.syterix.mylibxhr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallbackTest {
	private final List<String> calls = new ArrayList<>();

	/**
	 * A plain Thread has no looper, so callbacks run there are labelled worker.
	 */
	private String where() {
		return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
	}

	private Callback<String> recorder(boolean runInMainThread) {
		return new Callback<String>(runInMainThread) {
			@Override
			public void success(String data, JSONObject responseHeader) {
				calls.add("success(T,header) " + data + " " + responseHeader.opt("k") + " " + where());
				super.success(data, responseHeader);
			}

			@Override
			public void success(String data) {
				calls.add("success(T) " + data + " " + where());
				super.success(data);
			}

			@Override
			public void success() {
				calls.add("success() " + where());
			}

			@Override
			public void fail(int code, String msg) {
				calls.add("fail " + code + " " + msg + " " + where());
			}
		};
	}

	/**
	 * Joins before returning, so anything the callback did on that thread is already recorded when
	 * the assertions run.
	 */
	private void onWorker(Runnable r) throws InterruptedException {
		Thread t = new Thread(r);
		t.start();
		t.join();
	}

	@Test
	public void deliversOnTheMainThreadInOrderOrOnTheCallingThread() throws Exception {
		JSONObject header = new JSONObject().put("k", "v");
		Callback<String> main = recorder(true);
		onWorker(() -> main.callSuccess("d", header));
		// The main-thread callback has only queued its work; the idle below runs it, in order.
		assertTrue(calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("success(T,header) d v main", "success(T) d main", "success() main"), calls);

		calls.clear();
		Callback<String> caller = recorder(false);
		onWorker(() -> {
			caller.callFail(442, "m");
			caller.callSuccess();
		});
		// With runInMainThread false nothing is queued, so both calls are recorded on the worker
		// without idling the looper.
		assertEquals(Arrays.asList("fail 442 m worker", "success() worker"), calls);
	}
}
