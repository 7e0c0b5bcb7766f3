/*
 * Intent named "Back". Its JSON form is the base slots object plus the intent name, and execute
 * simply delegates to the base class, which does nothing.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航返回上一个页面
 *
 */
public class Back extends HubIntent {
	private static final Logger Log = Logger.getLogger(Back.class);

	public final static String intentName = "Back";

	public Back(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject data = super.toJSONObject();
		try {
			// The name is added after the base object is built, so it sits alongside the "slots"
			// key.
			data.put(ATTR_INTENT_NAME, intentName);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return data;
	}

	@Override
	public void execute(Context context) {
		super.execute(context);
	}

}
