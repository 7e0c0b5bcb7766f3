/*
 * Builds one ad patch, a timed group of placements, from JSON and writes it back. The constructor
 * first copies name, duration, force time and relative offset through setByJSONObject, then makes
 * an ADPlacement for each non-null entry of listOfPlacement, passing on the shared request,
 * decision and ad ids, request parameters, placement limit and startup flag, and keeps only the
 * entries that pass the type and url check. toJSONObject writes the same keys back, with each kept
 * placement serialised by its own toJSONObject. Each load through setByJSONObject also resets
 * curRemainingTime to forceTime.
 */
package com.syterix.data_aquapaas_adv;

import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据类型：广告，广告，广告配置信息， 广告片段
 * @Description:广告片段
 */
final public class ADPatch {

	private static Logger Log = Logger.getLogger(ADPatch.class);
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DURATION = "duration";
	private static final String ATTR_FORCE_TIME = "force_time";
	private static final String ATTR_RELATIVE_OFFSET = "relative_offset";
	private static final String ATTR_LISTOFPLACEMENT = "listOfPlacement";
	/** 
	 * @Field: name
	 * @Description: 广告名称
	 */
	public String name = null;
	/** 
	 * @Field: duration
	 * @Description: Patch播放总时长，单位毫秒
	 */
	public int duration = 0;
	/** 
	 * @Field: forceTime
	 * @Description: 强制播放时间，单位毫秒
	 */
	public int forceTime = 0;
	/** 
	 * @Field: relativeOffset
	 * @Description: 相对于节目的偏移时间，Pre-roll为start，Mid-roll为time，Post-roll为end
	 */
	public String relativeOffset = null;
	/** 
	 * @Field: listOfPlacement
	 * @Description: Patch内容集合
	 */
	public ArrayList<ADPlacement> listOfPlacement = new ArrayList<ADPlacement>();
	
	//default is 0
	public int curRemainingTime = 0;
	public int curADLength = 0;
	public boolean isPlacement = false;
	public long leaveTime = 0;
	
	/** 
	 * @Title：构造方法
	 * @Description: 构造一个ADPatch
	 * @param jsonObject 广告片段描述，可以为空
	 */
	ADPatch(ADRequest adRequest,String decisionId, String adId,JSONObject decisionReqParam,int maxPlacementTimes,int isstartingup,JSONObject jsonObject){
		// A null jsonObject leaves every field at its default and the placement list empty.
		setByJSONObject(jsonObject);
		
		if(jsonObject != null){
			try{
				JSONArray listOfPlacementArray = JSONUtils.getJSONArray(jsonObject, ATTR_LISTOFPLACEMENT);
				if(listOfPlacementArray != null && listOfPlacementArray.length() > 0){
					for(int i = 0 ; i < listOfPlacementArray.length();i++){
						if(!listOfPlacementArray.isNull(i)){
							ADPlacement p = new ADPlacement(adRequest,decisionId, adId,decisionReqParam,maxPlacementTimes,isstartingup,listOfPlacementArray.getJSONObject(i));
							// Keeps a placement only if its url is non-empty and it is a video, or
							// an img or web entry with size above 0; for example an img with size
							// 0, or a subtitle entry, is dropped.
							if(!TextUtils.isEmpty(p.url) &&
							(p.type.contentEquals(ADPlacement.ATTR_TYPE_VIDEO)
							|| ((p.type.contentEquals(ADPlacement.ATTR_TYPE_IMG) || p.type.contentEquals(ADPlacement.ATTR_TYPE_WEB)) && p.size > 0))){
								listOfPlacement.add(p);
							}
						}
					}
				}
			}catch(JSONException e){
				// The try wraps the whole loop, so a JSONException on one entry stops the loop;
				// placements added before it stay in the list.
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}
	
	/**
	 * @MethodName: setByJSONObject 
	 * @Description: 从JSONObject对象中还原ADPatch
	 * @param jsonObject
	 */
	public void setByJSONObject(JSONObject jsonObject){
		if(jsonObject != null){
			this.name = JSONUtils.getString(jsonObject, ATTR_NAME);
			// Missing keys keep the current value, which is 0 on a new object.
			this.duration = JSONUtils.getInt(jsonObject, ATTR_DURATION, this.duration);
			this.forceTime = JSONUtils.getInt(jsonObject, ATTR_FORCE_TIME, this.forceTime);
			// The remaining time restarts at the full force time on every load, so a reloaded
			// patch counts down from the beginning.
			this.curRemainingTime = this.forceTime;
			this.relativeOffset = JSONUtils.getString(jsonObject, ATTR_RELATIVE_OFFSET);
		}
	}
	
	/** 
	 * @MethodName: toJSONObject 
	 * @Description: 将广告片段转化为JSON格式对象
	 * @return 广告片段JSON格式对象
	 */
	public JSONObject toJSONObject(){
		JSONObject objectAdPatch = new JSONObject();
		if(!TextUtils.isEmpty(name)){
			JSONUtils.put(objectAdPatch, ATTR_NAME, name);
		}
		JSONUtils.put(objectAdPatch, ATTR_DURATION, duration);
		JSONUtils.put(objectAdPatch, ATTR_FORCE_TIME, forceTime);
		if(!TextUtils.isEmpty(relativeOffset)){
			JSONUtils.put(objectAdPatch, ATTR_RELATIVE_OFFSET, relativeOffset);
		}
		
		if(!TextUtils.isEmpty(name)){
			JSONUtils.put(objectAdPatch, ATTR_NAME, name);
		}
		if(!TextUtils.isEmpty(name)){
			JSONUtils.put(objectAdPatch, ATTR_NAME, name);
		}
		// An empty list writes no listOfPlacement key; reading that JSON back still gives an empty
		// list.
		if(listOfPlacement.size() > 0){
			JSONArray listOfPlacementArray = new JSONArray();
			for(ADPlacement p: listOfPlacement){
				listOfPlacementArray.put(p.toJSONObject());
			}
			JSONUtils.put(objectAdPatch, ATTR_LISTOFPLACEMENT, listOfPlacementArray);
		}
		
		return objectAdPatch;
	}
	
	@Override
	protected void finalize() throws Throwable {   
			// Drops each placement's reference to the shared request before the list itself is
			// cleared.
			for(int i = 0; i < listOfPlacement.size(); i++){
				listOfPlacement.get(i)._adRequest = null;
			}
			listOfPlacement.clear();
			super.finalize();
	}
}
