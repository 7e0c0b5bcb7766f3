package com.syterix.mylibbase.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named "name-1", "name-2", ... so each pool shows up by name.
 */
public class MyDefaultThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public MyDefaultThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
