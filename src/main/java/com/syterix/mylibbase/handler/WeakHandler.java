package com.syterix.mylibbase.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds a Handler through a weak reference, so a pending worker does not keep its receiver
 * alive. Sending does nothing when no handler is set or it was collected.
 */
public class WeakHandler {
	private volatile WeakReference<Handler> ref;

	public WeakHandler() {
	}

	public WeakHandler(Handler handler) {
		setHandler(handler);
	}

	public void setHandler(Handler handler) {
		ref = handler != null ? new WeakReference<Handler>(handler) : null;
	}

	public Handler getHander() {
		WeakReference<Handler> r = ref;
		return r != null ? r.get() : null;
	}

	public boolean sendMessage(Message msg) {
		Handler h = getHander();
		return h != null && msg != null && h.sendMessage(msg);
	}

	public boolean sendEmptyMessage(int what) {
		Handler h = getHander();
		return h != null && h.sendEmptyMessage(what);
	}
}
