package com.syterix.mylibxhr;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Receives the outcome of a request. The callSuccess/callFail dispatchers deliver it on the main
 * thread, or with runInMainThread false on the calling thread. Override what is needed: by
 * default success(T, header) goes on to success(T), and success(T) to success().
 */
public class Callback<T> {
	private final boolean runInMainThread;

	public Callback() {
		this(true);
	}

	public Callback(boolean runInMainThread) {
		this.runInMainThread = runInMainThread;
	}

	public void success() {
	}

	public void success(T data) {
		success();
	}

	/**
	 * responseHeader maps lower-case header names to String[] values; it may be null.
	 */
	public void success(T data, JSONObject responseHeader) {
		success(data);
	}

	public void fail(int code, String msg) {
	}

	public void callSuccess() {
		deliver(new Runnable() {
			@Override
			public void run() {
				success();
			}
		});
	}

	public void callSuccess(final T data) {
		deliver(new Runnable() {
			@Override
			public void run() {
				success(data);
			}
		});
	}

	public void callSuccess(final T data, final JSONObject responseHeader) {
		deliver(new Runnable() {
			@Override
			public void run() {
				success(data, responseHeader);
			}
		});
	}

	public void callFail(final int code, final String msg) {
		deliver(new Runnable() {
			@Override
			public void run() {
				fail(code, msg);
			}
		});
	}

	private void deliver(Runnable r) {
		if (!runInMainThread || Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
