/*
 * Checks that Logger tags entries with the class's simple name and formats the message only when
 * arguments fit it: a lone message is logged verbatim, a matching format is filled in, and a
 * message without specifiers or with a mismatched one gets its argument appended after a space.
 */
package com.syterix.mylibprintlog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoggerTest {

	@Test
	public void formatsOnlyWhenArgumentsAreGiven() {
		Logger log = Logger.getLogger(LoggerTest.class);
		// The %2F and trailing %s would break formatting, so a message given with no arguments
		// must be logged as it is.
		log.info("url:http://h/a%2Fb%s");
		log.info("play url=%s,loop=%b,ret=%d", "u", true, 3);
		log.info("tag", ">>>> model");
		log.info("bad %d", "x");
		assertEquals("url:http://h/a%2Fb%s", ShadowLog.getLogsForTag("LoggerTest").get(0).msg);
		assertEquals("play url=u,loop=true,ret=3", ShadowLog.getLogsForTag("LoggerTest").get(1).msg);
		assertEquals("tag >>>> model", ShadowLog.getLogsForTag("LoggerTest").get(2).msg);
		assertEquals("bad %d x", ShadowLog.getLogsForTag("LoggerTest").get(3).msg);
	}
}
