package com.syterix.mylibbase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	/** The current time in milliseconds, as stamped on requests and records. */
	public static long aquaCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** The current time moved by dayOffset days (-7 is one week ago), in milliseconds. */
	public static long getTimeByDate(int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
		return calendar.getTimeInMillis();
	}

	/** Formats millis with a SimpleDateFormat pattern such as "yyyy-MM-dd", in local time. */
	public static String formatRingingDayTime(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/** A time label: "mm:ss", or "H:mm:ss" from one hour on. */
	public static String secondsToString(int seconds) {
		seconds = Math.max(seconds, 0);
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
				: String.format(Locale.ROOT, "%02d:%02d", m, s);
	}

	/** A time label that always has hours: "HH:mm:ss". */
	public static String secondsToString2(int seconds) {
		seconds = Math.max(seconds, 0);
		return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
