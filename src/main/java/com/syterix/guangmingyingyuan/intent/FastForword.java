/*
 * Intent named "FastForword" that reads a step in seconds, provider ids and a scale from its
 * slots. toJSONObject adds the intent name, and execute only delegates to the base class.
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
 * 将播放器推进一段时间 单位格式为“数值S” "2S" "30S"
 */
public class FastForword extends HubIntent {
    private static final Logger Log = Logger.getLogger(FastForword.class);

    public final static String intentName = "FastForword";
    /**
     * Stays -1 when the slot is missing, empty, or has no trailing "S".
     */
    public int second = -1;// 单位 秒
    public String providerID = null;
    public String providerAssetID = null;
    public float scale = 0;

    public FastForword(JSONObject jsonObject) {
        super(jsonObject);
        if (slots != null) {
            String second_str = JSONUtils.getString(slots, "second");
            if (!TextUtils.isEmpty(second_str)) {
                // "30S" becomes 30 after the trailing S is stripped. A value such as "thirty"
                // stays at -1. A non-numeric prefix such as "xS" makes Integer.valueOf throw
                // NumberFormatException, and when the intent is built through getHubIntent that
                // failure is logged and null is returned.
                if (second_str.endsWith("S"))
                    second = Integer.valueOf(second_str.substring(0, second_str
                            .length() - 1));
            }

            providerAssetID = JSONUtils.getString(slots, "providerAssetID");
            providerID = JSONUtils.getString(slots, "providerID");
            // Scale changes from 0 only when the key exists.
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
            ConfigureLog4J.printStackTrace(e, Log);
        }
        return data;
    }

    @Override
    public void execute(Context context) {
        super.execute(context);
    }

}
