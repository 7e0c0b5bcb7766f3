/*
 * System intent named "Navigation" that reads a target from the "navi" slot. Executing it forwards
 * that target to the main activity as "CMD_NAVIGATION" in a bundle; unlike most subclasses, it
 * does not call the base execute.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;
import android.os.Bundle;

import com.syterix.guangmingyingyuan.Utils;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 去指定页面
 */
class Navigation extends HubIntent {
    private static final Logger Log = Logger.getLogger(Navigation.class);

    public final static String intentName = "Navigation";
    private String navi;

    public Navigation(JSONObject jsonObject) {
        super(jsonObject);
        this.isSysIntent = true;
        if (jsonObject != null) {
            // Reads the same object the base constructor already rewrote, so a "format_navi" slot
            // arrives here as a formatted "navi". A missing key gives null.
            this.navi = JSONUtils.getString(jsonObject, "navi", null);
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
        Bundle bundle = new Bundle();
        // A null navi is still put into the bundle under the "navi" key.
        bundle.putString("navi", navi);
        Utils.sendMsgMainActivity(context, "CMD_NAVIGATION", bundle);
    }
}
