/*
 * Checks that a MySysData value written through one instance is read back by a fresh instance with
 * the same name, is not seen under another name, and that writing null makes later reads return
 * the given default.
 */
package com.syterix.mylibbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MySysDataTest {

	@Test
	public void valuesOutliveTheInstanceAndNullClears() {
		// A new MySysData is built for each step, so these reads only pass if the value is kept
		// outside the instance that wrote it.
		Context context = RuntimeEnvironment.getApplication();
		new MySysData(context, "user_data").putString("user_name", "u1");
		assertEquals("u1", new MySysData(context, "user_data").getString("user_name", null));
		assertNull(new MySysData(context, "default_data").getString("user_name", null));

		new MySysData(context, "user_data").putString("user_name", null);
		assertNull(new MySysData(context, "user_data").getString("user_name", null));
	}
}
