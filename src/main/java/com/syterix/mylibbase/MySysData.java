package com.syterix.mylibbase;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences store: every instance made with the same name reads and writes the
 * same values.
 */
public class MySysData {
	private final SharedPreferences sp;

	public MySysData(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public long getLong(String key, long def) {
		return sp.getLong(key, def);
	}

	/** A null value removes the key. */
	public void putString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}
}
