/*
 * Intent named "FastRewind", mirroring FastForword. It parses "<n>S" into seconds, reads provider
 * ids and an optional scale, and on serialisation adds only its intent name.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 将播放器回退一段时间 单位格式为“数值S” "2S" "30S"
 */
public class FastRewind extends HubIntent {
	private static final Logger Log = Logger.getLogger(FastRewind.class);

	public final static String intentName = "FastRewind";
	/**
	 * -1 marks a value that is missing or could not be parsed.
	 */
	public int second = -1;// 单位 秒
	public String providerID = null;
	public String providerAssetID = null;
	public float scale = 0;

	public FastRewind(JSONObject jsonObject) {
		super(jsonObject);
		if (slots != null) {
			String second_str = JSONUtils.getString(slots, "second");
			if (!TextUtils.isEmpty(second_str)) {
				// For example, "2S" gives 2. Without the trailing S the value stays -1, and a
				// non-numeric prefix throws NumberFormatException from Integer.valueOf.
				if (second_str.endsWith("S"))
					second = Integer.valueOf(second_str.substring(0, second_str
							.length() - 1));
			}
			providerAssetID = JSONUtils.getString(slots, "providerAssetID");
			providerID = JSONUtils.getString(slots, "providerID");
			// Left at 0 unless a "scale" key is present.
			if (slots.has("scale"))
				scale = JSONUtils.getFloat(slots, "scale", 0);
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
