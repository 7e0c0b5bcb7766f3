package com.syterix.data_aquapaas_adv;

import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/**
 * 数据类型：广告，广告，广告配置信息， 广告名单信息
 * @Description:广告名单信息
 */
public class ADNameList {

	private static final String ATTR_APPLICATION = "application";
	private static final String ATTR_CHANNEL = "channel";
	private static final String ATTR_STARTTIME = "starttime";
	private static final String ATTR_ENDTIME = "endtime";
	
	/** 
	 * @Field: application
	 * @Description: 广告应用
	 */
	public String application = null;
	/** 
	 * @Field: channel
	 * @Description: 广告频道
	 */
	public String channel = null;
	/** 
	 * @Field: starttime
	 * @Description: 广告播放开始日期
	 */
	public String starttime = null;
	/** 
	 * @Field: endtime
	 * @Description: 广告播放结束日期
	 */
	public String endtime = null;
	
	/** 
	 * @Title：构造方法
	 * @Description: 构造一个ADNameList
	 * @param jsonObject 广告名单信息描述
	 */
	public ADNameList(JSONObject jsonObject){
		// The constructor reads literal keys that match the ATTR_ constants written by
		// toJSONObject, so a key renamed in one place must be renamed in the other, or the field
		// is lost on a round trip.
		this.application = JSONUtils.getString(jsonObject, "application");
		this.channel = JSONUtils.getString(jsonObject, "channel");
		this.starttime = JSONUtils.getString(jsonObject, "starttime");
		this.endtime = JSONUtils.getString(jsonObject, "endtime");
	}
	
	/** 
	 * @MethodName: toJSONObject 
	 * @Description: 将广告名单信息转化为JSON格式对象
	 * @return 广告名单信息JSON格式对象
	 */
	public JSONObject toJSONObject() {
		// All four keys are put on every call, and the nulls go straight to JSONUtils.put.
		JSONObject resObj = new JSONObject();
		JSONUtils.put(resObj, ATTR_APPLICATION, application);
		JSONUtils.put(resObj, ATTR_CHANNEL, channel);
		JSONUtils.put(resObj, ATTR_STARTTIME, starttime);
		JSONUtils.put(resObj, ATTR_ENDTIME, endtime);
		
		return resObj;
	}
}
