/*
 * Carries a search command with content, person and title slots and hands it to the main activity.
 * It can be built directly from search text or parsed from intent JSON, and execute packs the
 * three values into a Bundle that Utils.sendMsgMainActivity sends under CMD_SEARCH_VOD.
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
 * ‘搜索’命令
 */
public class SearchVOD extends HubIntent {
	/**intent名字*/
	public static final String intentName = "SearchVOD";
	private static final Logger Log = Logger.getLogger(SearchVOD.class);
	/**槽属性名称：searchContent*/
	public static final String SLOT_SEARCHCONTENT = "searchContent";
	/**槽属性名称：person*/
	public static final String SLOT_PERSON = "person";
	/**槽属性名称：title*/
	public static final String SLOT_TITLE = "title";
	
	/**槽属性：搜索内容*/
	public String searchContent;
	/**槽属性：搜索人员*/
	public String person;
	/**槽属性：搜索标题*/
	public String title;
	
	/**
	 * 构造函数
	 * @param searchContent 搜索内容
	 */
	public SearchVOD(String searchContent) {
		// This constructor skips JSON parsing and fills slots itself, so only searchContent is set
		// while person and title stay null.
		isSysIntent = true;
		this.searchContent = searchContent;
		slots = new JSONObject();
		JSONUtils.put(slots, SLOT_SEARCHCONTENT, this.searchContent);
	}
	/**
	 * 构造函数
	 * @param json intent的JSON
	 */
	public SearchVOD(JSONObject json){
		super(json);
		isSysIntent = true;
		// Without slots, all three fields stay null.
		if(slots != null){
			searchContent = JSONUtils.getString(slots, SLOT_SEARCHCONTENT);
			person = JSONUtils.getString(slots, SLOT_PERSON);
			title = JSONUtils.getString(slots, SLOT_TITLE);
		}
	}
	/**
	 * 将intent转换成JSON
	 */
	public  JSONObject toJSONObject(){
		JSONObject _jsonObj = super.toJSONObject();
		try {
			// Overwrites intentName in the base JSON; a JSONException is only logged, and the
			// object is returned either way.
			_jsonObj.put("intentName", SearchVOD.intentName);
			
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e,Log);
		}
		return _jsonObj;
	}
	/**
	 * 执行，即搜索
	 */
	public void execute(Context context) {
		Bundle bundle = new Bundle();
		// Null fields are still put into the Bundle under their keys.
		bundle.putString("searchContent", searchContent);
		bundle.putString("person", person);
		bundle.putString("title", title);
		Utils.sendMsgMainActivity(context, "CMD_SEARCH_VOD", bundle);
	}
}
