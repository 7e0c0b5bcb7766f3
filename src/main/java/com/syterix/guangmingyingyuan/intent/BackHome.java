/*
 * Intent named "BackHome". toJSONObject adds the intent name to the base slots JSON, and execute
 * does not call the base class.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回首页
 */
public class BackHome extends HubIntent {
	private static final Logger Log = Logger.getLogger(BackHome.class);

	public final static String intentName = "BackHome";

	public BackHome(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject data = super.toJSONObject();
		try {
			// Serialised as the base object plus the intentName key.
			data.put(ATTR_INTENT_NAME, intentName);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return data;
	}

	@Override
	public void execute(Context context) {

	}

}
