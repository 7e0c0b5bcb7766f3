package com.syterix.mylibbase;

/**
 * A mutable holder for one value. Callers also use it as the lock for what it holds.
 */
public class MyObject<T> {
	private volatile T value;

	public MyObject() {
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
