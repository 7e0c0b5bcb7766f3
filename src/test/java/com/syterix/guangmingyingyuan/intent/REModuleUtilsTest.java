/*
 * Checks that REModuleUtils.format turns spoken Chinese durations into seconds followed by S,
 * keeping leading words such as a fast-forward verb.
 */
package com.syterix.guangmingyingyuan.intent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class REModuleUtilsTest {

	@Test
	public void spokenDurationsBecomeSeconds() {
		assertEquals("90S", REModuleUtils.format("一分三十秒"));
		// 9 × 3600 + 46 × 60 + 59 = 35219.
		assertEquals("35219S", REModuleUtils.format("九小时四十六分五十九秒"));
		assertEquals("快进105S", REModuleUtils.format("快进一百零五秒"));
		assertEquals("120S", REModuleUtils.format("两分钟"));
		assertEquals("15S", REModuleUtils.format("十五秒"));
	}
}
