package com.syterix.mylibbase;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-tolerant access to org.json objects: a null object, a missing key or a value of another
 * type gives the fallback, and no method throws.
 */
public class JSONUtils {
	private static final Logger Log = Logger.getLogger(JSONUtils.class);

	/**
	 * Stores value under key. Objects that are not JSON (a Context, a callback...) are stored as
	 * they are, not serialised, and read back with getObject. A null value removes the key.
	 */
	public static void put(JSONObject o, String key, Object value) {
		if (o == null || key == null) {
			return;
		}
		try {
			o.put(key, value);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
	}

	public static void put(JSONArray a, Object value) {
		if (a != null) {
			a.put(value);
		}
	}

	/** A missing key reads as "". */
	/** Null for a missing key, as ADRequest's null checks expect. */
	public static String getString(JSONObject o, String key) {
		return getString(o, key, null);
	}

	public static String getString(JSONObject o, String key, String def) {
		return string(o != null && key != null ? o.opt(key) : null, def);
	}

	public static String getString(JSONArray a, int i) {
		return string(a != null ? a.opt(i) : null, "");
	}

	public static int getInt(JSONObject o, String key, int def) {
		return o != null && key != null ? o.optInt(key, def) : def;
	}

	public static long getLong(JSONObject o, String key, long def) {
		return o != null && key != null ? o.optLong(key, def) : def;
	}

	public static float getFloat(JSONObject o, String key, float def) {
		return o != null && key != null ? (float) o.optDouble(key, def) : def;
	}

	public static boolean getBoolean(JSONObject o, String key, boolean def) {
		return o != null && key != null ? o.optBoolean(key, def) : def;
	}

	public static JSONObject getJSONObject(JSONObject o, String key) {
		return getJSONObject(o, key, null);
	}

	public static JSONObject getJSONObject(JSONObject o, String key, JSONObject def) {
		JSONObject v = o != null && key != null ? o.optJSONObject(key) : null;
		return v != null ? v : def;
	}

	public static JSONObject getJSONObject(JSONArray a, int i) {
		return a != null ? a.optJSONObject(i) : null;
	}

	public static JSONArray getJSONArray(JSONObject o, String key) {
		return o != null && key != null ? o.optJSONArray(key) : null;
	}

	/** The stored object itself, with no conversion (the reading side of put). */
	public static Object getObject(JSONObject o, String key) {
		return o != null && key != null ? o.opt(key) : null;
	}

	/**
	 * Follows a dotted path: each step is a key of an object or the index of an array, e.g.
	 * "children.3.metadata_public.ProviderId". Gives null when a step is missing, an index is past
	 * the end, or a step meets a value that is neither an object nor an array.
	 */
	public static String getStringEx(JSONObject o, String dottedPath) {
		if (o == null || dottedPath == null) {
			return null;
		}
		Object v = o;
		for (String step : dottedPath.split("\\.")) {
			if (v instanceof JSONObject) {
				v = ((JSONObject) v).opt(step);
			} else if (v instanceof JSONArray) {
				try {
					v = ((JSONArray) v).opt(Integer.parseInt(step));
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				return null;
			}
		}
		return string(v, null);
	}

	/** Null when s is null, empty or not a JSON object. */
	public static JSONObject string2JSONObject(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
			return null;
		}
	}

	private static String string(Object v, String def) {
		return v == null || v == JSONObject.NULL ? def : v.toString();
	}
}
