package com.syterix.mylibbase.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that keeps only the last message: each send or post drops whatever is still pending,
 * so only the newest one runs. cancel() drops the pending one.
 */
public class MyRunLastHandler extends Handler {

	public MyRunLastHandler(Handler.Callback callback) {
		super(callback);
	}

	public MyRunLastHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
	}

	public MyRunLastHandler(Looper looper) {
		super(looper);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		cancel();
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	public void cancel() {
		removeCallbacksAndMessages(null);
	}
}
