/*
 * Shows toasts from any thread, using the context that the last constructor call stored. Calls off
 * the main thread are posted to the main looper.
 */
package com.syterix.mylibbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts with the application context given once at start, from any thread.
 */
public class MyToast {
	private static Context context;

	public MyToast(Context appContext) {
		context = appContext;
	}

	public static void show(final String text, final int duration) {
		// Copied to a local so that the posted Runnable uses the context checked here.
		final Context c = context;
		if (c == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(c, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(c, text, duration).show();
				}
			});
		}
	}
}
