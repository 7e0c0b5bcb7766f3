/*
 * Checks TimeUtil's pattern-based date formatting, getTimeByDate's offset in days from now, and
 * its two seconds-to-clock-text formats.
 */
package com.syterix.mylibbase;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void formatsDatesAndTimeLabels() {
		// The calendar uses the default time zone and 23:30 is close to midnight, so the expected
		// day holds only if formatting uses that same zone.
		long march5 = new GregorianCalendar(2024, Calendar.MARCH, 5, 23, 30).getTimeInMillis();
		assertEquals("2024-03-05", TimeUtil.formatRingingDayTime(march5, "yyyy-MM-dd"));

		Calendar weekAgo = Calendar.getInstance();
		weekAgo.add(Calendar.DAY_OF_MONTH, -7);
		assertEquals(TimeUtil.formatRingingDayTime(weekAgo.getTimeInMillis(), "yyyy-MM-dd"),
				TimeUtil.formatRingingDayTime(TimeUtil.getTimeByDate(-7), "yyyy-MM-dd"));

		assertEquals("01:30", TimeUtil.secondsToString(90));
		// 3725 seconds is 1 h 2 min 5 s, which shows an hour part, while 90 seconds above shows
		// none; secondsToString2 gives hours even for 90.
		assertEquals("1:02:05", TimeUtil.secondsToString(3725));
		assertEquals("00:01:30", TimeUtil.secondsToString2(90));
	}
}
