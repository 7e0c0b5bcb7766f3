/*
 * Intent named "Exit" and flagged as a system intent. Executing it sends a "CMD_EXIT" message with
 * no bundle to the main activity, after the base execute runs.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.guangmingyingyuan.Utils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序退出
 *
 */
public class Exit extends HubIntent {
    private static final Logger Log = Logger.getLogger(Exit.class);

    public final static String intentName = "Exit";

    public Exit(JSONObject jsonObject) {
        super(jsonObject);
        // Set after super, so the slot formatting in the base constructor has already run.
        isSysIntent = true;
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
        // The null bundle means the command carries no extra data.
        Utils.sendMsgMainActivity(context, "CMD_EXIT", null);
    }

}
