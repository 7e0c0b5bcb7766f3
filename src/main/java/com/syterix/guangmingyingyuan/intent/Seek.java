/*
 * Parses a seek command whose second slot holds a count of seconds with a trailing S, the form
 * formatRelativeTime2int produces, and otherwise leaves serialization and execution to HubIntent.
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
 * ‘跳转’命令
 *
 */
public class Seek extends HubIntent {

	public static final String intentName = "Seek";
	private static final Logger Log = Logger.getLogger(Seek.class);

	/**跳转时间（秒）*/
	public int second = -1;

	public Seek(JSONObject json) {
		super(json);
		if(slots != null){
			//解析second槽值
			String secondStr = JSONUtils.getString(slots, "second");
			// Example: 35160S gives 35160; an empty value or one without the S suffix leaves
			// second at -1.
			if(!TextUtils.isEmpty(secondStr) && secondStr.endsWith("S")){
				second = Integer.valueOf(secondStr.substring(0, secondStr.length() - 1));
			}
		}

	}

	/**
	 * 将intent转换成JSON
	 */
	@Override
	public  JSONObject toJSONObject(){
		JSONObject _jsonObj = super.toJSONObject();
		try {
			// Overwrites intentName in the base JSON; a JSONException is only logged.
			_jsonObj.put("intentName", Seek.intentName);
			
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return _jsonObj;
	}

	public void execute(Context context) {
		super.execute(context);
	}
}
