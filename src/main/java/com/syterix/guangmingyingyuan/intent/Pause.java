/*
 * Intent named "Pause" that holds the providerID and providerAssetID slots, which are read only
 * when slots exist. Serialisation adds just the intent name, and execute delegates to the base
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
 * 暂停播放
 */
public class Pause extends HubIntent {
    private static final Logger Log = Logger.getLogger(Pause.class);

    public final static String intentName = "Pause";
    public String providerID = null;
    public String providerAssetID = null;

    public Pause(JSONObject jsonObject) {
        super(jsonObject);
        if (slots != null) {
            // Both ids stay null when the intent is built with null slots.
            providerAssetID = JSONUtils.getString(slots, "providerAssetID");
            providerID = JSONUtils.getString(slots, "providerID");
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
