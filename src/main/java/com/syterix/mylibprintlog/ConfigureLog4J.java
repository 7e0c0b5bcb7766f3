package com.syterix.mylibprintlog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ConfigureLog4J {
	private static final Logger Log = Logger.getLogger(ConfigureLog4J.class);

	/**
	 * Prints the exception with its whole stack trace (causes included) as one error through the
	 * given logger.
	 */
	public static void printStackTrace(Throwable e, Logger log) {
		if (e == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		(log != null ? log : Log).error(sw.toString());
	}
}
