package com.syterix.mylibprintlog;

import java.util.IllegalFormatException;

/**
 * Prints through android.util.Log, tagged with the simple name of the class it was made for.
 * A message is formatted with String.format only when arguments are given, so a message without
 * arguments (which may hold "%XX" URL escapes) is printed as it is.
 */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> c) {
		return new Logger(c != null ? c.getSimpleName() : "Logger");
	}

	public void debug(String msg, Object... args) {
		android.util.Log.d(tag, text(msg, args));
	}

	public void info(String msg, Object... args) {
		android.util.Log.i(tag, text(msg, args));
	}

	public void warn(String msg, Object... args) {
		android.util.Log.w(tag, text(msg, args));
	}

	public void error(String msg, Object... args) {
		android.util.Log.e(tag, text(msg, args));
	}

	/**
	 * Arguments that a message has no place for, or that do not fit its format, are appended to
	 * the message instead of being lost.
	 */
	static String text(String msg, Object... args) {
		if (msg == null || args == null || args.length == 0) {
			return String.valueOf(msg);
		}
		if (msg.indexOf('%') >= 0) {
			try {
				return String.format(msg, args);
			} catch (IllegalFormatException e) {
				// falls through to the plain form
			}
		}
		StringBuilder sb = new StringBuilder(msg);
		for (Object arg : args) {
			sb.append(' ').append(arg);
		}
		return sb.toString();
	}
}
