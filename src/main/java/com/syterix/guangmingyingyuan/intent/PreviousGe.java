/*
 * Represents the "previous" command parsed from intent JSON: the constructor reads the optional ge
 * slot, toJSONObject tags the base serialization with this intent's name, and execute leaves all
 * behaviour to HubIntent.
 */
package com.syterix.guangmingyingyuan.intent;

import android.content.Context;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ‘上一个’命令
 *
 */
public class PreviousGe extends HubIntent {

	public static final String intentName = "PreviousGe";
	private static final Logger Log = Logger.getLogger(PreviousGe.class);

	/**槽属性名称：ge*/
	public int ge = 0;

	public PreviousGe(JSONObject json) {
		super(json);
		// When the base class left no slots, ge keeps its initial 0.
		if(slots != null){
			//解析ge槽值
			ge = JSONUtils.getInt(slots, "ge" , 0);
		}

	}

	/**
	 * 将intent转换成JSON
	 */
	@Override
	public  JSONObject toJSONObject(){
		JSONObject _jsonObj = super.toJSONObject();
		try {
			// A JSONException here is only logged, and the object is still returned, possibly
			// without the name.
			_jsonObj.put("intentName", PreviousGe.intentName);
			
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return _jsonObj;
	}

	public void execute(Context context) {
		super.execute(context);
	}
}
