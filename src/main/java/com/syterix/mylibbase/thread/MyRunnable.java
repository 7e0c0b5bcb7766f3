package com.syterix.mylibbase.thread;

import android.os.Handler;

import com.syterix.mylibbase.handler.WeakHandler;

/**
 * A Runnable that carries one argument (obj) and the Handler that receives its result (wHandler),
 * so the worker reads them when it runs. wHandler is a WeakHandler: sending through it does
 * nothing when the caller gave no handler.
 */
public abstract class MyRunnable implements Runnable {
	public Object obj;
	protected final WeakHandler wHandler;

	public MyRunnable() {
		this(null, null);
	}

	public MyRunnable(Object obj) {
		this(obj, null);
	}

	public MyRunnable(Handler handler) {
		this(null, handler);
	}

	public MyRunnable(Object obj, Handler handler) {
		this.obj = obj;
		this.wHandler = new WeakHandler(handler);
	}

	@Override
	public abstract void run();
}
