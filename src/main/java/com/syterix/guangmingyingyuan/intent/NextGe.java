/*
 * Intent named "NextGe" that reads an integer "ge" slot. Its execute only delegates to the base
 * class.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 切换直播频道
 */
public class NextGe extends HubIntent {
	private static final Logger Log = Logger.getLogger(NextGe.class);

	public final static String intentName = "NextGe";
	public int ge = 0;

	public NextGe(JSONObject jsonObject) {
		super(jsonObject);
		if (slots != null) {
			// Defaults to 0 when "ge" is absent or cannot be read as an int.
			ge = JSONUtils.getInt(slots, "ge", 0);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject data = super.toJSONObject();
		try {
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
