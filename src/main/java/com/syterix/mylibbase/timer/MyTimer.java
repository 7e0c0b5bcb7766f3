/*
 * Runs one MyRunnable on its own single-thread scheduled pool, either once after a delay or
 * repeatedly with a pause between runs. Each schedule call cancels the ScheduledThread held in
 * mScheduledThread and stores a new one, so only the latest job stays pending. Repeats come from
 * ScheduledThread rescheduling itself after each run, so the period counts from the end of one run
 * to the next start. Cancelling shuts that pool down, and finalize cancels too.
 */
package com.syterix.mylibbase.timer;

import com.syterix.mylibbase.MyObject;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyTimer {
	private static Logger Log = Logger.getLogger(MyTimer.class);
	private final MyObject<ScheduledThread> mScheduledThread = new MyObject<ScheduledThread>();
	private String name = null;

	public MyTimer(String name) {
		if (null != name && name.length() > 0) {
			this.name = name;
		} else {
			// Fallback name from the clock; two timers built in the same millisecond get the same
			// name.
			this.name = "MyTimer_" + System.currentTimeMillis();
		}
	}

	public void schedule(MyRunnable task,
			final Date when) {
		if (task == null || when == null) {
			throw new IllegalArgumentException("argument is null");
		} else if (when.getTime() < 0) {
			throw new IllegalArgumentException("when < 0: " + when.getTime());
		} else {
			// Delay is relative to now, so a date 500 ms in the past gives a delay of -500, which
			// the executor runs at once.
			_schedule(task, when.getTime() - System.currentTimeMillis(), -1);
		}
	}

	public void schedule(final MyRunnable task,
			final long delay) {
		if (task == null || delay < 0) {
			throw new IllegalArgumentException("argument is null");
		} else {
			_schedule(task, delay, -1);
		}
	}

	public void schedule(final MyRunnable task,
			final long delay, final long period) {
		// A period of 0 is accepted and makes each run reschedule the next with no pause.
		if (task == null || delay < 0 || period < 0) {
			throw new IllegalArgumentException("argument is null");
		} else {
			_schedule(task, delay, period);
		}
	}

	private synchronized void _schedule(final MyRunnable task,
			final long _delay, final long _period) {
		Log.info("_schedule(%s) delay=" + _delay + ";_period=" + _period, name);
		// Both _schedule and cancel lock this holder, so a replacement and a cancel cannot
		// interleave.
		synchronized (mScheduledThread) {
			ScheduledThread tmp = mScheduledThread.get();
			if (tmp != null) {
				tmp.cancel();
				mScheduledThread.set(null);
			}
			boolean loop = true;
			long period = _period;
			// Only the one-shot overloads pass a negative period (-1); it turns looping off.
			if (_period < 0) {
				loop = false;
				period = -1;
			}
			mScheduledThread.set(new ScheduledThread(name, task, loop, period,
					_delay));
		}
	}

	public void cancel() {
		Log.info("cancel(%s)", name);
		synchronized (mScheduledThread) {
			ScheduledThread tmp = mScheduledThread.get();
			if (tmp != null) {
				tmp.cancel();
				mScheduledThread.set(null);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		cancel();
		super.finalize();
	}

	private static class ScheduledThread implements Runnable {
		ScheduledExecutorService mScheduledThreadPool = null;
		boolean loop = false;
		long period = 0;
		String name = null;
		/**
		 * Also serves as the lock that run holds while the task executes.
		 */
		final AtomicBoolean canceled = new AtomicBoolean(false);
		MyRunnable runnable = null;

		ScheduledThread(String name, final MyRunnable task,
				final boolean _loop, final long _period, final long _delay) {
			Log.info("ScheduledThread(%s) loop=" + _loop + ";period=" + _period
					+ ";delay=" + _delay, name);
			this.loop = _loop;
			this.name = name;
			this.period = _period;
			runnable = task;
			ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1,
					new MyDefaultThreadFactory(name));
			// With this policy off, shutdown drops a still-pending delayed run, so a cancel before
			// the delay ends stops the task from ever starting.
			pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			mScheduledThreadPool = pool;
			mScheduledThreadPool.schedule(this, _delay, TimeUnit.MILLISECONDS);
			Log.info("ScheduledThread(%s) schedule delay=" + _delay, name);
		}

		// Flags the task and shuts the pool down, dropping any pending delayed run.
		void cancel() {
			Log.info("ScheduledThread cancel(%s)", name);
			canceled.set(true);
			mScheduledThreadPool.shutdown();
		}

		@Override
		public void run() {
			// The task runs while holding this lock; cancel() does not take it, so a run already
			// in progress finishes on its own.
			synchronized (canceled) {
				if (!canceled.get()) {
					try {
						runnable.run();
					} catch (Exception e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				}
				// Checks canceled again because cancel may have been called while the task was
				// running.
				if (!canceled.get() && loop && period >= 0
						&& !mScheduledThreadPool.isShutdown()) {
					mScheduledThreadPool.schedule(this, period,
							TimeUnit.MILLISECONDS);
					Log.info("run(%s) schedule period=" + period, name);
				} else if (!mScheduledThreadPool.isShutdown()) {
					mScheduledThreadPool.shutdown();
				}
			}
		}
	}

}
