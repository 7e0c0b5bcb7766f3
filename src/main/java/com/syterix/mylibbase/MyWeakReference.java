package com.syterix.mylibbase;

import java.lang.ref.WeakReference;

/**
 * The weak twin of MyObject: holds its value through a WeakReference, so get() gives null once
 * the value was collected.
 */
public class MyWeakReference<T> {
	private volatile WeakReference<T> ref;

	public MyWeakReference() {
	}

	public T get() {
		WeakReference<T> r = ref;
		return r != null ? r.get() : null;
	}

	public void set(T value) {
		ref = value != null ? new WeakReference<T>(value) : null;
	}
}
