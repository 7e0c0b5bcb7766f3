/*
 * Intent named "Play" that reads an index, unit, provider ids and a start position from its slots.
 * toJSONObject adds the intent name, and execute delegates to the base class.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放视频
 */
public class Play extends HubIntent {
    private static final Logger Log = Logger.getLogger(Play.class);

    public final static String intentName = "Play";
    public int index = -1;
    public String unit = null;
    public String providerID = null;
    public String providerAssetID = null;
    public long playPosition = -1;

    public Play(JSONObject jsonObject) {
        super(jsonObject);
        if (slots != null) {
            // The index stays -1 when the key is absent, but becomes 0 when the key is present and
            // unreadable, because the default passed here is 0.
            if (slots.has("index"))
                index = JSONUtils.getInt(slots, "index", 0);

            unit = JSONUtils.getString(slots, "unit");
            providerAssetID = JSONUtils.getString(slots, "providerAssetID");
            providerID = JSONUtils.getString(slots, "providerID");
            // Unlike index, playPosition ends up -1 both when the key is absent and when its value
            // cannot be read.
            if (slots.has("playPosition"))
                playPosition = JSONUtils.getLong(slots, "playPosition", -1);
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
