/*
 * Checks JSONUtils' helpers. getStringEx follows a dotted path, where each part is an object key
 * or an array index, and returns null on any miss. The getters fall back on a null object or a
 * missing key. string2JSONObject returns null for text that is not JSON, and put does not throw,
 * even on a null object.
 */
package com.syterix.mylibbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONUtilsTest {

	@Test
	public void dottedPathsFollowKeysAndIndices() {
		JSONObject node = JSONUtils.string2JSONObject(
				"{\"children\":[{\"metadata_public\":{\"ProviderId\":\"p0\"}},{\"metadata_public\":{\"ProviderId\":7}}]}");
		assertEquals("p0", JSONUtils.getStringEx(node, "children.0.metadata_public.ProviderId"));
		// A number at the end of the path comes back as its text, "7".
		assertEquals("7", JSONUtils.getStringEx(node, "children.1.metadata_public.ProviderId"));
		// Index 2 is past the two-element array, so the result is null.
		assertNull(JSONUtils.getStringEx(node, "children.2.metadata_public.ProviderId"));
		assertNull(JSONUtils.getStringEx(node, "children.0.metadata.ProviderId"));
		// A part that is not a number cannot index the array.
		assertNull(JSONUtils.getStringEx(node, "children.x.metadata_public"));
		// A path that goes on past a string leaf gives null.
		assertNull(JSONUtils.getStringEx(node, "children.0.metadata_public.ProviderId.more"));
		assertNull(JSONUtils.getStringEx(null, "children"));
	}

	@Test
	public void gettersFallBackAndPutNeverThrows() {
		assertNull(JSONUtils.getString(null, "k"));
		assertEquals(5, JSONUtils.getInt(null, "k", 5));
		assertNull(JSONUtils.string2JSONObject("not json"));

		JSONObject o = new JSONObject();
		JSONUtils.put(o, "n", "12");
		// The stored string "12" is read back as the int 12.
		assertEquals(12, JSONUtils.getInt(o, "n", 0));
		assertEquals("def", JSONUtils.getString(o, "missing", "def"));
		// "12" is not a boolean, so the default false is returned.
		assertFalse(JSONUtils.getBoolean(o, "n", false));

		Object context = new Object();
		JSONUtils.put(o, "context", context);
		assertSame(context, JSONUtils.getObject(o, "context"));
		JSONUtils.put(o, "context", null);
		// After putting null, the key reads back as null.
		assertNull(JSONUtils.getObject(o, "context"));
		// A null object is ignored, and no exception is thrown.
		JSONUtils.put(null, "k", "v");
	}
}
