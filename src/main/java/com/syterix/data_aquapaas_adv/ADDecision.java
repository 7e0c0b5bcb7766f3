/*
 * Fetches the ad decision for one ad position and turns it into public fields, a list of ADPatch
 * objects and a list of image, web or subtitle ADPlacement objects. The first constructor builds
 * reqParams from the caller's parameters, the position id and any parameters cached in a content
 * provider for the server profile. start() then takes one of three routes: a local "index" file
 * when isCableConnect is set, a cached decision row in the provider, or an asynchronous GET of
 * /ads/decision whose reply goes through responseHandler. Each route that finishes sets
 * responseCode and requestEnd and then sends wHandler a message whose what is the status and whose
 * obj is this object. toJSONObject and the second constructor save and restore a decision without
 * any request.
 */
package com.syterix.data_aquapaas_adv;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.StringUtils;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ADDecision {
	/**
	 * Shared logger; every caught exception in this class is only logged through it and never
	 * rethrown.
	 */
	private static Logger Log = Logger.getLogger(ADDecision.class);

	/**
	 * Key names in the decision JSON that setByJSONObject reads and toJSONObject writes; both
	 * methods must use the same keys for a saved decision to load back.
	 */
	private final static String ATTR_ID = "id";
	private final static String ATTR_ADPOSTION = "adpostion";
	private static final String ATTR_AD_ID = "ext_id";
	private static final String ATTR_AD_WIDTH = "width";
	private static final String ATTR_AD_HEIGHT = "height";
	private static final String ATTR_AD_FONT_SIZE = "font_size";
	private static final String ATTR_AD_FONT = "font";
	private static final String ATTR_AD_COLOUR = "colour";
	private static final String ATTR_AD_ROLL_SPEED = "roll_speed";
	private static final String ATTR_AD_ROLL_DISTANCE = "roll_distance";
	private static final String ATTR_AD_BACKGROUND_IMAGE_URL = "background_image_url";
	private static final String ATTR_AD_DIAPHANEITY = "diaphaneity";
	private static final String ATTR_AD_MAX_PLACEMENT_COUNT = "max_placement_count";

	private static final String ATTR_METADATA = "metadata";
	private static final String ATTR_META_TYPE = "type";
	private static final String ATTR_META_ISSTARTINGUP = "isstartingup";
	public static final String ATTR_METADATA_ISOPENFLOATING = "isopenfloating";
	private static final String ATTR_FLOATING_SETTINGS = "floatingsettings";

	private static final String ATTR_FLOATING_SETTINGS_TIMING = "timing";
	private static final String ATTR_FLOATING_SETTINGS_TOTAL_DURATION = "totalduration";
	private static final String ATTR_FLOATING_SETTINGS_NAMELIST_TYPE = "namelisttype";
	/**
	 * The three "namelist" constants share one key but are read from different parent objects:
	 * floatingsettings, pause and application.
	 */
	private static final String ATTR_FLOATING_SETTINGS_NAMELIST = "namelist";
	private static final String ATTR_FLOATING_SETTINGS_PAUSE = "pause";
	private static final String ATTR_FLOATING_SETTINGS_PAUSE_NAMELIST = "namelist";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION = "application";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION_NAMELIST = "namelist";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION_POLLING = "polling";
	private static final String ATTR_FLOATING_SETTINGS_BLACKNAMELIST = "blacknamelist";
	private static final String ATTR_FLOATING_SETTINGS_MININTERVAL = "mininterval";

	public static final String ATTR_PLAY_CONTROL_PARAM = "playcontrolparam";

	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_INSTANT = "instant";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_SLIDE = "slide";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_MULTIPLE = "multiple";

	public static final String ATTR_PLAY_CONTROL_PARAM_MODE = "mode";
	public static final String ATTR_PLAY_CONTROL_PARAM_DELAY = "delay";

	private final static String ATTR_LISTOFPLACEMENT = "listOfPlacement";

	private final static String ATTR_AD_PATCHS = "patchs";

	/**
	 * Request context shared with every ADPatch and ADPlacement built here; it supplies the server
	 * address, user name, Android context, cable flag and the xhr calls.
	 */
	protected ADRequest _adRequest = null;
	/**
	 * Parameters sent with the decision request; reqParamToString also turns them into the cache
	 * key, so any change to them changes which cached row matches.
	 */
	protected JSONObject reqParams = null;

	public String id = null;

	public String adId = null;
	public int adWidth = 0;
	public int adHeight = 0;
	// 字幕字体大小
	public int fontSize = 0;
	// 字幕字体名
	public String font = null;
	// 字幕颜色
	public String colour = null;
	// 字幕滚动速度
	public int rollSpeed = 0;
	// 字幕每行滚动距离
	public int rollDistance = 0;
	// 背景图片
	public String backgroundImageUrl = null;
	// 透明度
	public int diaphaneity = 0;

	public boolean isopenfloating = false;

	public String timing = null;
	public int totalduration = 0;
	/**
	 * Stays -1 unless the response sets it; blacknamelist is only parsed when this is 0.
	 */
	public int namelisttype = -1;
	/**
	 * The list object is final and is reused across parses; setByJSONObject clears it only when
	 * the new array is non-empty.
	 */
	public final ArrayList<ADNameList> namelist = new ArrayList<ADNameList>();
	public final ArrayList<ADNameList> blacknamelist = new ArrayList<ADNameList>();
	public int polling = 0;
	public int mininterval = 0;
	public String[] applicationlist = null;
	public String[] pauseApplicationlist = null;

	/** 最大播放次数 */
	public int maxPlacementTimes = -1;
	/** 广告类型 */
	public String type = null;
	/** 是否开始广告：1:true;0:false */
	public int isstartingup = 0;
	/** 广告走马灯播放模式：instant，slide，multiple */
	public String playControlMode = null;
	/** 广告播放动作延迟时间 */
	public int playControlDelay = 0;
	/**
	 * Cancel flag for the request in flight; null when none has been started. start() and stop()
	 * set it to true and drop the reference, and a new flag is made for each network request.
	 */
	private AtomicBoolean isStop = null;
	/**
	 * Set to true just before the result message is sent; start() reads it to learn whether the
	 * cache already answered.
	 */
	public boolean requestEnd = false;
	/**
	 * 0 until a result arrives; it holds the HTTP code, or 0 or 200 for the local index route.
	 */
	public int responseCode = 0;
	/**
	 * Holds only patches whose listOfPlacement is non-empty.
	 */
	public ArrayList<ADPatch> adPatchs = new ArrayList<ADPatch>();
	/**
	 * Despite the name, this also holds "web" placements with a URL and subtitle placements with
	 * text.
	 */
	public ArrayList<ADPlacement> imagePlacements = new ArrayList<ADPlacement>();
	/**
	 * Wraps the caller's handler; every result message for this decision is sent through it.
	 */
	protected WeakHandler wHandler = null;

	public final static String META_TYPE_VIDEO = "video";
	public final static String META_TYPE_IMG = "img";
	public final static String META_TYPE_SUBTITLE = "subtitle";

	/**
	 * The last object given to setByJSONObject, kept as received.
	 */
	public JSONObject jsonData = null;

	/**
	 * Runs on the main looper with the xhrResponse in msg.obj. It forwards the status code to
	 * wHandler even when the request failed, so receivers must check msg.what before reading
	 * fields.
	 */
	private final Handler responseHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (null != msg && null != msg.obj) {
				xhr.xhrResponse resp = (xhr.xhrResponse) msg.obj;
				Message msgNew = new Message();
				msgNew.what = resp.code;
				responseCode = resp.code;
				msgNew.obj = ADDecision.this;
				// Only a 200 with a non-empty body is stored and parsed; any other code leaves the
				// fields as they were.
				if (resp.code == 200 && !TextUtils.isEmpty(resp.result)) {
					// The inserted row is the one that start() later finds by address, user name
					// and parameter string, so these three columns form the cache key.
					if (null != _adRequest.mContext) {
						ContentValues values = new ContentValues();
						values.put("adDecision_timestemp", System.currentTimeMillis());
						values.put("adDecision_address", _adRequest.adServerAddress);
						values.put("adDecision_userName", _adRequest.user_name);
						// Uses the same sorted, encoded string that start() puts in whereArgs, so
						// the stored key and the lookup key match.
						values.put("adDecision_param", reqParamToString());
						values.put("adDecision_return", resp.result);
						try {
							Uri uriInsert = Uri.parse("content://com.syterix.eventhubservice.provider/adDecisionTable");
							_adRequest.mContext.getContentResolver().insert(uriInsert, values);
						} catch (Exception e1) {
							ConfigureLog4J.printStackTrace(e1, Log);
						}
					}
					// A parse error is only logged; the message below still carries 200, possibly
					// with fields only partly filled.
					try {
						JSONObject resultJSON = new JSONObject(resp.result);
						setByJSONObject(resultJSON);
						Log.info("ADDecision get success!");
					} catch (JSONException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				}
				// requestEnd is set before sending, so a receiver that checks it sees true.
				requestEnd = true;
				wHandler.sendMessage(msgNew);
			}
			// Returning false lets the Handler also run its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	/**
	 * Parameters are only built when adId is non-empty; otherwise reqParams stays null and start()
	 * does nothing for this object.
	 */
	public ADDecision(ADRequest adRequest, String adId, JSONObject reqParams, Handler handler) {
		_adRequest = adRequest;
		if (!TextUtils.isEmpty(adId)) {
			if (null != reqParams) {
				try {
					// Round-tripping through a string gives a separate JSONObject, so the position
					// id and cached values added below don't change the caller's object.
					this.reqParams = new JSONObject(reqParams.toString());
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
			// Covers both a null argument and a copy that failed to parse.
			if (null == this.reqParams) {
				this.reqParams = new JSONObject();
			}
			try {
				// Added after the copy, so this id takes the place of any adposition_id the caller
				// passed.
				this.reqParams.put("adposition_id", adId);
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			// 获取请求参数缓存
			if (null != _adRequest.mContext && !TextUtils.isEmpty(_adRequest.serverProfile)) {
				Cursor adRequestCache = null;
				try {
					Uri uriQuery = Uri.parse("content://com.syterix.eventhubservice.provider/adRequestTable");
					adRequestCache = _adRequest.mContext.getContentResolver().query(uriQuery, new String[] { "adRequest_paramete" },
							"adRequest_serverProfile = ?", new String[] { _adRequest.serverProfile }, null);
				} catch (Exception ex) {
					ConfigureLog4J.printStackTrace(ex, Log);
				}
				if (null != adRequestCache && adRequestCache.getCount() > 0 && adRequestCache.moveToFirst()) {
					String strJSONObject = adRequestCache.getString(0);
					if (!TextUtils.isEmpty(strJSONObject)) {
						JSONObject reqCacheParams = JSONUtils.string2JSONObject(strJSONObject);
						if (null != reqCacheParams) {
							JSONArray paramsNames = reqCacheParams.names();
							if (null != paramsNames && paramsNames.length() > 0) {
								for (int j = 0; j < paramsNames.length(); j++) {
									String paramsName = JSONUtils.getString(paramsNames, j);
									if (!TextUtils.isEmpty(paramsName)) {
										Log.info("reqParams:" + paramsName + ":" + JSONUtils.getString(reqCacheParams, paramsName));
										JSONUtils.put(this.reqParams, paramsName, JSONUtils.getString(reqCacheParams, paramsName));
									}
								}
							}
						}
					}
				}
				// The cursor is closed after the merge; a null cursor comes from a failed or empty
				// query.
				if (null != adRequestCache) {
					adRequestCache.close();
				}
			}
		}

		// Created in every case, so sending a result is possible even when adId was empty.
		wHandler = new WeakHandler(handler);
	}

	/**
	 * Restores a decision from the object made by toJSONObject, with no request. It reports 200 to
	 * the handler at once, from inside the constructor.
	 */
	public ADDecision(JSONObject obj, String serverProfile, String appName, Handler handler) {
		_adRequest = new ADRequest(JSONUtils.getJSONObject(obj, "adRequest"), serverProfile, appName);
		reqParams = JSONUtils.getJSONObject(obj, "reqParams");
		setByJSONObject(JSONUtils.getJSONObject(obj, "reqResult"));
		wHandler = new WeakHandler(handler);
		Message msg = new Message();
		// Marked as 200 without any check, even if reqResult was missing or empty.
		msg.what = 200; // HttpStatus.SC_OK
		msg.obj = this;
		requestEnd = true;
		responseCode = msg.what;
		wHandler.sendMessage(msg);
	}

	/**
	 * Mirrors the response shape under "reqResult", with "adRequest" and "reqParams" beside it,
	 * which is what the second constructor reads. Empty strings are left out, numbers are always
	 * written, and the lists are joined with commas to match the split(",") in setByJSONObject.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		JSONUtils.put(obj, "adRequest", _adRequest.toJSONObject());
		JSONUtils.put(obj, "reqParams", reqParams);
		JSONObject reqResult = new JSONObject();
		JSONUtils.put(obj, "reqResult", reqResult);
		if (!TextUtils.isEmpty(id))
			JSONUtils.put(reqResult, ATTR_ID, id);
		JSONObject adpostion = new JSONObject();
		JSONUtils.put(reqResult, ATTR_ADPOSTION, adpostion);
		if (!TextUtils.isEmpty(adId))
			JSONUtils.put(adpostion, ATTR_AD_ID, adId);
		if (!TextUtils.isEmpty(adId))
			JSONUtils.put(adpostion, ATTR_AD_ID, adId);
		JSONUtils.put(adpostion, ATTR_AD_WIDTH, adWidth);
		JSONUtils.put(adpostion, ATTR_AD_HEIGHT, adHeight);
		JSONUtils.put(adpostion, ATTR_AD_FONT_SIZE, fontSize);
		if (!TextUtils.isEmpty(font))
			JSONUtils.put(adpostion, ATTR_AD_FONT, font);
		if (!TextUtils.isEmpty(colour))
			JSONUtils.put(adpostion, ATTR_AD_COLOUR, colour);
		JSONUtils.put(adpostion, ATTR_AD_ROLL_SPEED, rollSpeed);
		JSONUtils.put(adpostion, ATTR_AD_ROLL_DISTANCE, rollDistance);
		if (!TextUtils.isEmpty(backgroundImageUrl))
			JSONUtils.put(adpostion, ATTR_AD_BACKGROUND_IMAGE_URL, backgroundImageUrl);
		JSONUtils.put(adpostion, ATTR_AD_DIAPHANEITY, diaphaneity);
		JSONUtils.put(adpostion, ATTR_AD_MAX_PLACEMENT_COUNT, maxPlacementTimes);
		JSONObject metadata = new JSONObject();
		JSONUtils.put(adpostion, ATTR_METADATA, metadata);
		if (!TextUtils.isEmpty(type))
			JSONUtils.put(metadata, ATTR_META_TYPE, type);
		JSONUtils.put(metadata, ATTR_META_ISSTARTINGUP, isstartingup);

		JSONObject playcontrolparam = new JSONObject();
		JSONUtils.put(metadata, ATTR_PLAY_CONTROL_PARAM, playcontrolparam);
		if (!TextUtils.isEmpty(playControlMode))
			JSONUtils.put(playcontrolparam, ATTR_PLAY_CONTROL_PARAM_MODE, playControlMode);
		JSONUtils.put(playcontrolparam, ATTR_PLAY_CONTROL_PARAM_DELAY, playControlDelay);

		JSONUtils.put(metadata, ATTR_METADATA_ISOPENFLOATING, isopenfloating);
		JSONObject floatingsettings = new JSONObject();
		JSONUtils.put(metadata, ATTR_FLOATING_SETTINGS, floatingsettings);
		if (!TextUtils.isEmpty(timing)) {
			JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_TIMING, timing);
		}
		JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_TOTAL_DURATION, totalduration);
		JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_NAMELIST_TYPE, namelisttype);
		JSONArray namelistobj = new JSONArray();
		JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_NAMELIST, namelistobj);
		for (int i = 0; i < namelist.size(); i++) {
			namelistobj.put(namelist.get(i).toJSONObject());
		}
		// Written only when non-empty; namelist, by contrast, is always written, even as an empty
		// array.
		if (blacknamelist.size() > 0) {
			JSONArray blacknamelistobj = new JSONArray();
			JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_BLACKNAMELIST, blacknamelistobj);
			for (int i = 0; i < blacknamelist.size(); i++) {
				blacknamelistobj.put(blacknamelist.get(i).toJSONObject());
			}
		}
		JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_MININTERVAL, mininterval);
		// The application object is always written, even if it holds only polling; pause is
		// written only when its list has entries.
		JSONObject applicationobj = new JSONObject();
		JSONUtils.put(applicationobj, ATTR_FLOATING_SETTINGS_APPLICATION_POLLING, polling);
		if (null != applicationlist && applicationlist.length > 0) {
			JSONUtils.put(applicationobj, ATTR_FLOATING_SETTINGS_APPLICATION_NAMELIST, StringUtils.join(applicationlist, ","));
		}
		JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_APPLICATION, applicationobj);
		if (null != pauseApplicationlist && pauseApplicationlist.length > 0) {
			JSONObject pauseobj = new JSONObject();
			JSONUtils.put(pauseobj, ATTR_FLOATING_SETTINGS_PAUSE_NAMELIST, StringUtils.join(pauseApplicationlist, ","));
			JSONUtils.put(floatingsettings, ATTR_FLOATING_SETTINGS_PAUSE, pauseobj);
		}
		// Each patch and placement writes its own JSON, so a restore rebuilds them through their
		// constructors in setByJSONObject.
		JSONArray patchsobj = new JSONArray();
		JSONUtils.put(adpostion, ATTR_AD_PATCHS, patchsobj);
		for (int i = 0; i < adPatchs.size(); i++) {
			patchsobj.put(adPatchs.get(i).toJSONObject());
		}
		JSONArray listOfPlacement = new JSONArray();
		JSONUtils.put(reqResult, ATTR_LISTOFPLACEMENT, listOfPlacement);
		for (int i = 0; i < imagePlacements.size(); i++) {
			listOfPlacement.put(imagePlacements.get(i).toJSONObject());
		}
		return obj;
	}

	/**
	 * Merges rather than replaces: only keys that are present and not null overwrite fields.
	 * adPatchs and imagePlacements are appended to and never cleared here, so parsing twice adds
	 * duplicates. A JSONException stops parsing where it happens and keeps whatever was already
	 * set.
	 */
	protected void setByJSONObject(JSONObject resultJSON) {
		if (null != resultJSON) {
			jsonData = resultJSON;
			try {
				// id and the adpostion fields are read before patches and placements, because each
				// ADPatch and ADPlacement constructor receives id, adId, maxPlacementTimes and
				// isstartingup.
				if (resultJSON.has(ATTR_ID) && !resultJSON.isNull(ATTR_ID)) {
					id = resultJSON.getString(ATTR_ID);
				}
				if (resultJSON.has(ATTR_ADPOSTION) && !resultJSON.isNull(ATTR_ADPOSTION)) {
					JSONObject adpostionObj = resultJSON.getJSONObject(ATTR_ADPOSTION);
					if (null != adpostionObj) {
						if (adpostionObj.has(ATTR_AD_ID) && !adpostionObj.isNull(ATTR_AD_ID)) {
							adId = adpostionObj.getString(ATTR_AD_ID);
						}
						if (adpostionObj.has(ATTR_AD_WIDTH) && !adpostionObj.isNull(ATTR_AD_WIDTH)) {
							adWidth = adpostionObj.optInt(ATTR_AD_WIDTH);
						}
						if (adpostionObj.has(ATTR_AD_HEIGHT) && !adpostionObj.isNull(ATTR_AD_HEIGHT)) {
							adHeight = adpostionObj.optInt(ATTR_AD_HEIGHT);
						}
						if (adpostionObj.has(ATTR_AD_FONT_SIZE) && !adpostionObj.isNull(ATTR_AD_FONT_SIZE)) {
							fontSize = adpostionObj.optInt(ATTR_AD_FONT_SIZE);
						}
						if (adpostionObj.has(ATTR_AD_FONT) && !adpostionObj.isNull(ATTR_AD_FONT)) {
							font = adpostionObj.getString(ATTR_AD_FONT);
						}
						if (adpostionObj.has(ATTR_AD_COLOUR) && !adpostionObj.isNull(ATTR_AD_COLOUR)) {
							colour = adpostionObj.getString(ATTR_AD_COLOUR);
						}
						if (adpostionObj.has(ATTR_AD_ROLL_SPEED) && !adpostionObj.isNull(ATTR_AD_ROLL_SPEED)) {
							rollSpeed = adpostionObj.optInt(ATTR_AD_ROLL_SPEED);
						}
						if (adpostionObj.has(ATTR_AD_ROLL_DISTANCE) && !adpostionObj.isNull(ATTR_AD_ROLL_DISTANCE)) {
							rollDistance = adpostionObj.optInt(ATTR_AD_ROLL_DISTANCE);
						}
						if (adpostionObj.has(ATTR_AD_BACKGROUND_IMAGE_URL) && !adpostionObj.isNull(ATTR_AD_BACKGROUND_IMAGE_URL)) {
							backgroundImageUrl = adpostionObj.getString(ATTR_AD_BACKGROUND_IMAGE_URL);
						}

						if (adpostionObj.has(ATTR_AD_DIAPHANEITY) && !adpostionObj.isNull(ATTR_AD_DIAPHANEITY)) {
							diaphaneity = adpostionObj.optInt(ATTR_AD_DIAPHANEITY);
						}
						if (adpostionObj.has(ATTR_AD_MAX_PLACEMENT_COUNT) && !adpostionObj.isNull(ATTR_AD_MAX_PLACEMENT_COUNT)) {
							maxPlacementTimes = adpostionObj.optInt(ATTR_AD_MAX_PLACEMENT_COUNT);
						}
						if (adpostionObj.has(ATTR_METADATA) && !adpostionObj.isNull(ATTR_METADATA)) {
							JSONObject metadata = adpostionObj.getJSONObject(ATTR_METADATA);

							if (null != metadata && metadata.has(ATTR_META_TYPE) && !metadata.isNull(ATTR_META_TYPE)) {
								type = metadata.getString(ATTR_META_TYPE);
							}

							if (null != metadata && metadata.has(ATTR_META_ISSTARTINGUP) && !metadata.isNull(ATTR_META_ISSTARTINGUP)) {
								isstartingup = metadata.optInt(ATTR_META_ISSTARTINGUP);
							}

							if (null != metadata && metadata.has(ATTR_PLAY_CONTROL_PARAM) && !metadata.isNull(ATTR_PLAY_CONTROL_PARAM)) {
								JSONObject playcontrolparam = metadata.getJSONObject(ATTR_PLAY_CONTROL_PARAM);
								if (null != playcontrolparam) {
									if (playcontrolparam.has(ATTR_PLAY_CONTROL_PARAM_MODE) && !playcontrolparam.isNull(ATTR_PLAY_CONTROL_PARAM_MODE)) {
										playControlMode = playcontrolparam.getString(ATTR_PLAY_CONTROL_PARAM_MODE);
									}
									if (playcontrolparam.has(ATTR_PLAY_CONTROL_PARAM_DELAY) && !playcontrolparam.isNull(ATTR_PLAY_CONTROL_PARAM_DELAY)) {
										playControlDelay = playcontrolparam.optInt(ATTR_PLAY_CONTROL_PARAM_DELAY);
									}
								}
							}

							// The current value is passed as the default, so a missing key leaves
							// isopenfloating unchanged.
							isopenfloating = JSONUtils.getBoolean(metadata, ATTR_METADATA_ISOPENFLOATING, isopenfloating);

							if (null != metadata && metadata.has(ATTR_FLOATING_SETTINGS) && !metadata.isNull(ATTR_FLOATING_SETTINGS)) {
								JSONObject floatingsettings = metadata.getJSONObject(ATTR_FLOATING_SETTINGS);
								if (null != floatingsettings) {
									JSONObject applicationobj = JSONUtils.getJSONObject(floatingsettings, ATTR_FLOATING_SETTINGS_APPLICATION);
									if (null != applicationobj) {
										polling = JSONUtils.getInt(applicationobj, ATTR_FLOATING_SETTINGS_APPLICATION_POLLING, polling);
										String tmp = JSONUtils.getString(applicationobj, ATTR_FLOATING_SETTINGS_APPLICATION_NAMELIST, null);
										// Reset whenever an application object is present, so one
										// without a namelist clears an earlier list. For example,
										// "a,b" becomes {"a","b"}.
										applicationlist = null;
										if (!TextUtils.isEmpty(tmp))
											applicationlist = tmp.split(",");
									}
									JSONObject pauseobj = JSONUtils.getJSONObject(floatingsettings, ATTR_FLOATING_SETTINGS_PAUSE);
									if (null != pauseobj) {
										String pausetmp = JSONUtils.getString(pauseobj, ATTR_FLOATING_SETTINGS_PAUSE_NAMELIST, null);
										// Same reset rule as applicationlist, applied to the pause
										// object.
										pauseApplicationlist = null;
										if (!TextUtils.isEmpty(pausetmp))
											pauseApplicationlist = pausetmp.split(",");
									}
									mininterval = JSONUtils.getInt(floatingsettings, ATTR_FLOATING_SETTINGS_MININTERVAL, mininterval);

									if (floatingsettings != null && floatingsettings.has(ATTR_FLOATING_SETTINGS_TIMING)
											&& !floatingsettings.isNull(ATTR_FLOATING_SETTINGS_TIMING)) {
										timing = floatingsettings.getString(ATTR_FLOATING_SETTINGS_TIMING);
									}

									if (floatingsettings != null && floatingsettings.has(ATTR_FLOATING_SETTINGS_TOTAL_DURATION)
											&& !floatingsettings.isNull(ATTR_FLOATING_SETTINGS_TOTAL_DURATION)) {
										totalduration = floatingsettings.optInt(ATTR_FLOATING_SETTINGS_TOTAL_DURATION);
									}
									// namelisttype is read before the blacklist check below, so
									// that check uses the value from this response.
									namelisttype = JSONUtils.getInt(floatingsettings, ATTR_FLOATING_SETTINGS_NAMELIST_TYPE, namelisttype);
									JSONArray namelistobj = JSONUtils.getJSONArray(floatingsettings, ATTR_FLOATING_SETTINGS_NAMELIST);
									if (null != namelistobj && namelistobj.length() > 0) {
										namelist.clear();
										for (int i = 0; i < namelistobj.length(); i++) {
											namelist.add(new ADNameList(JSONUtils.getJSONObject(namelistobj, i)));
										}
									}
									// The blacklist is only parsed for type 0; for any other type,
									// entries from an earlier parse stay in blacknamelist.
									if (namelisttype == 0) {
										JSONArray blacknamelistobj = JSONUtils.getJSONArray(floatingsettings, ATTR_FLOATING_SETTINGS_BLACKNAMELIST);
										if (null != blacknamelistobj && blacknamelistobj.length() > 0) {
											blacknamelist.clear();
											for (int i = 0; i < blacknamelistobj.length(); i++) {
												blacknamelist.add(new ADNameList(JSONUtils.getJSONObject(blacknamelistobj, i)));
											}
										}
									}
								}
							}
						}
						if (adpostionObj.has(ATTR_AD_PATCHS) && !adpostionObj.isNull(ATTR_AD_PATCHS)) {
							JSONArray patchsObj = adpostionObj.getJSONArray(ATTR_AD_PATCHS);
							// Null entries are skipped, and patches without any placement are
							// dropped.
							if (null != patchsObj && patchsObj.length() > 0) {
								for (int i = 0; i < patchsObj.length(); i++) {
									if (!patchsObj.isNull(i)) {
										ADPatch adPatch = new ADPatch(_adRequest, id, adId, reqParams, maxPlacementTimes, isstartingup, patchsObj.getJSONObject(i));
										if (adPatch.listOfPlacement.size() > 0) {
											adPatchs.add(adPatch);
										}
									}
								}
							}
						}
					}
				}
				if (resultJSON.has(ATTR_LISTOFPLACEMENT) && !resultJSON.isNull(ATTR_LISTOFPLACEMENT)) {
					JSONArray listOfPlacementObj = resultJSON.getJSONArray(ATTR_LISTOFPLACEMENT);
					if (listOfPlacementObj != null && listOfPlacementObj.length() > 0) {
						for (int i = 0; i < listOfPlacementObj.length(); i++) {
							if (!listOfPlacementObj.isNull(i)) {
								ADPlacement adPlacement = new ADPlacement(_adRequest, id, adId, reqParams, maxPlacementTimes, isstartingup, listOfPlacementObj.getJSONObject(i));
								// && binds tighter than ||: keep img or web placements with a
								// non-empty url, or subtitle placements with non-empty
								// subtitleContent; all other types are discarded.
								if ((adPlacement.type.equals(ADDecision.META_TYPE_IMG) || adPlacement.type.equals("web")) && !TextUtils.isEmpty(adPlacement.url)
										|| adPlacement.type.equals(ADDecision.META_TYPE_SUBTITLE) && !TextUtils.isEmpty(adPlacement.subtitleContent)) {
									imagePlacements.add(adPlacement);
								}
							}
						}
					}
				}
			} catch (JSONException e1) {
				ConfigureLog4J.printStackTrace(e1, Log);
			}
		}
	}

	/**
	 * Returns a separate copy so callers can edit it without touching the cache key; returns null
	 * if copying fails.
	 */
	public JSONObject getReqParam() {
		JSONObject reqParamsNew = null;
		try {
			reqParamsNew = new JSONObject(this.reqParams.toString());
		} catch (JSONException e1) {
			ConfigureLog4J.printStackTrace(e1, Log);
		}
		return reqParamsNew;
	}

	/**
	 * Builds a stable cache key: names are sorted without regard to case, then each name and its
	 * value are URL-encoded and joined with "&". For example, keys b and A give "A=..&b=..",
	 * whatever their insertion order.
	 */
	private String reqParamToString() {
		JSONArray paramsNames = reqParams.names();
		ArrayList<String> paramsNameList = new ArrayList<String>();
		for (int i = 0; i < paramsNames.length(); i++) {
			paramsNameList.add(JSONUtils.getString(paramsNames, i));
		}
		Collections.sort(paramsNameList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		String reqParamsStr = "";
		for (String key : paramsNameList) {
			reqParamsStr += "&" + UrlDeal.encodeURIComponent(key) + "=" + UrlDeal.encodeURIComponent(JSONUtils.getString(reqParams, key));
		}
		// substring(1) drops the "&" added before the first pair.
		Log.info("reqParamToString()" + reqParamsStr.substring(1));
		return reqParamsStr.substring(1);
	}

	/**
	 * Reads a file named relative to adServerAddress, treated here as a directory path. Lines are
	 * joined with no separator. The result is null when the name is empty or the file is missing,
	 * and "" for an empty file.
	 */
	private String getFileContent(String filename) {
		String content = null;
		if (!TextUtils.isEmpty(filename)) {
			Log.info("getFileContent()filename=" + filename);
			File f = new File(_adRequest.adServerAddress, filename);
			if (f.exists()) {
				try {
					InputStreamReader instrm = new InputStreamReader(new FileInputStream(f.getAbsolutePath()), "UTF-8");
					BufferedReader br = new BufferedReader(instrm);
					// Set before reading, so an IOException partway through returns the lines read
					// so far.
					content = "";
					String str = "";
					while ((str = br.readLine()) != null) {
						content += str;
					}
					br.close();
				} catch (IOException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
			Log.info(content);
		}
		return content;
	}

	/**
	 * Synchronized so that two start() calls can't both replace isStop. Nothing happens without a
	 * server address and request parameters.
	 */
	@SuppressWarnings({ "null", "unused" })
	public synchronized void start() {
		Log.info("start() _adRequest.adServerAddress=" + _adRequest.adServerAddress + "; reqParams=" + reqParams);
		if (null != _adRequest.adServerAddress && null != reqParams) {
			// Cancels a request still in flight before starting again; requestEnd is reset only on
			// this branch.
			if (null != isStop) {
				if (!isStop.get())
					isStop.set(true);
				requestEnd = false;
				isStop = null;
			}
			// Local mode: the decision comes from files under adServerAddress, and the message's
			// what stays 0 unless a matching decision file loads.
			if (_adRequest.isCableConnect) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = this;
				Log.info("start()reqParams=" + reqParams.toString());
				String indexFile = getFileContent("index");
				if (!TextUtils.isEmpty(indexFile)) {

					try {
						JSONObject indexJSON = new JSONObject(indexFile);
						if (indexJSON.has("decision") && !indexJSON.isNull("decision")) {
							JSONArray decisionArray = indexJSON.getJSONArray("decision");
							// The first entry whose params all match ends the search, even if its
							// file then turns out empty. Matching means each key exists, is not
							// null in reqParams and has an equal string, so {"adposition_id":"5"}
							// matches when reqParams holds "5" for it. An entry with empty params
							// matches any request.
							decisionLoop: for (int i = 0; i < decisionArray.length(); i++) {
								JSONObject decision = decisionArray.getJSONObject(i);
								if (null != decision && decision.has("filename") && decision.has("params")) {
									JSONObject params = decision.getJSONObject("params");
									if (null != params) {
										JSONArray paramsName = params.names();
										boolean isParams = true;
										for (int j = 0; null != paramsName && j < paramsName.length(); j++) {
											String param = paramsName.getString(j);
											if (reqParams.has(param) && !reqParams.isNull(param) && reqParams.getString(param).contentEquals(params.getString(param))) {
											} else {
												isParams = false;
												break;
											}
										}
										if (isParams) {
											String decisionFile = decision.getString("filename");
											if (!TextUtils.isEmpty(decisionFile)) {
												String content = getFileContent(decisionFile);
												if (!TextUtils.isEmpty(content)) {
													setByJSONObject(new JSONObject(content));
													msg.what = 200;
												}
											}
											break decisionLoop;
										}
									}
								}
							}
						}
					} catch (JSONException e1) {
						ConfigureLog4J.printStackTrace(e1, Log);
					}
				}
				// In local mode the message is always sent, with 0 when no file matched or the
				// index could not be read.
				responseCode = msg.what;
				requestEnd = true;
				wHandler.sendMessage(msg);
			} else {
				Log.info("start() req start");
				if (null != _adRequest.mContext) {
					// 判断服务端配置广告缓存是否可用
					String adDecisionCacheExpirationTime = null;
					try {
						Uri uriExpiration = Uri.parse("content://com.syterix.eventhubservice.provider/adDecisionCacheExpirationTime");
						adDecisionCacheExpirationTime = _adRequest.mContext.getContentResolver().getType(uriExpiration);
					} catch (Exception e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
					if (!TextUtils.isEmpty(adDecisionCacheExpirationTime) && adDecisionCacheExpirationTime.matches("\\d+")
							&& Long.parseLong(adDecisionCacheExpirationTime) > 0) {// 有效缓存
						String where = "adDecision_address = ? AND adDecision_userName = ? AND adDecision_param = ?";
						// Final because the background refresh below reuses the same whereArgs to
						// update the row it read.
						final String[] whereArgs = new String[] { String.valueOf(_adRequest.adServerAddress), String.valueOf(_adRequest.user_name), reqParamToString() };
						Cursor adDecisionCache = null;
						try {
							Uri uriQuery = Uri.parse("content://com.syterix.eventhubservice.provider/adDecisionTable");
							adDecisionCache = _adRequest.mContext.getContentResolver().query(uriQuery, new String[] { "adDecision_return", "adDecision_timestemp" }, where, whereArgs, null);
						} catch (Exception ex) {
							ConfigureLog4J.printStackTrace(ex, Log);
						}
						try {
							// Only the first matching row is used; a hit is parsed, reported as
							// 200 and sets requestEnd, which skips the network request further
							// down.
							if (null != adDecisionCache && adDecisionCache.getCount() > 0 && adDecisionCache.moveToFirst()) {
								String strJSONObject = adDecisionCache.getString(0);
								long timestemp = adDecisionCache.getLong(1);
								if (!TextUtils.isEmpty(strJSONObject)) {
									Message msg = new Message();
									msg.what = 200;
									responseCode = msg.what;
									msg.obj = this;
									JSONObject adDecisionJSON = JSONUtils.string2JSONObject(strJSONObject);
									Log.info("adDecision_return=" + adDecisionJSON.toString());
									setByJSONObject(adDecisionJSON);
									Log.info("ADDecision get success!");
									requestEnd = true;
									wHandler.sendMessage(msg);

									// 判断是否更新缓存记录
									if (timestemp > 0) {
										String adDecisionCacheUpdateTime = null;
										try {
											Uri uriCache = Uri.parse("content://com.syterix.eventhubservice.provider/adDecisionCacheUpdateTime");
											adDecisionCacheUpdateTime = _adRequest.mContext.getContentResolver().getType(uriCache);
										} catch (Exception e) {
											ConfigureLog4J.printStackTrace(e, Log);
										}
										if (!TextUtils.isEmpty(adDecisionCacheUpdateTime) && adDecisionCacheUpdateTime.matches("\\d+") && Long.parseLong(adDecisionCacheUpdateTime) > 0
												&& timestemp + Long.parseLong(adDecisionCacheUpdateTime) < System.currentTimeMillis()) {
											ADRequest.fixedThreadPool.execute(new MyRunnable(where) {
												@Override
												public void run() {
													// The where clause comes in through the MyRunnable
													// constructor argument.
													String wherename = (String) obj;
													// Unlike the main request, this call passes no
													// handler and no cancel flag and reads the result
													// directly on the pool thread.
													xhr.xhrResponse resp = _adRequest.getXhrResponse("GET", "/ads/decision", reqParams, null, null, null, null, null, true);
													if (resp.code == 200 && !TextUtils.isEmpty(resp.result)) {
														if (null != _adRequest.mContext) {
															ContentValues values = new ContentValues();
															values.put("adDecision_timestemp", System.currentTimeMillis());
															values.put("adDecision_return", resp.result);
															try {
																Uri uriUpdate = Uri.parse("content://com.syterix.eventhubservice.provider/adDecisionTable");
																_adRequest.mContext.getContentResolver().update(uriUpdate, values, wherename, whereArgs);
																Log.info("ADDecision update success!");
															} catch (Exception e) {
																ConfigureLog4J.printStackTrace(e, Log);
															}
														}
													}
												}
											});
										}
									}

								}
							}
						} catch (Exception e) {
							// A failure while reading or parsing the cached row is logged and the
							// cursor is always closed; requestEnd may stay false, so the network
							// request below still runs.
							ConfigureLog4J.printStackTrace(e, Log);
						} finally {
							if (null != adDecisionCache)
								adDecisionCache.close();
						}
					}
				}
				// requestEnd is only reset when an earlier request flag existed, so after a cache
				// hit or the restoring constructor it already reads true here and no network
				// request is sent. The fresh flag lets stop() cancel this request.
				if (!requestEnd) {
					isStop = new AtomicBoolean(false);
					_adRequest.getXhrResponse("GET", "/ads/decision", reqParams, null, null, null, null, isStop, responseHandler);
				}
				Log.info("start() req end");
			}
		}
	}

	/**
	 * Sets the flag given to the request in flight and drops the reference; the result message can
	 * then no longer be expected, so requestEnd goes back to false.
	 */
	public void stop() {
		if (null != isStop) {
			if (!isStop.get())
				isStop.set(true);
			requestEnd = false;
			isStop = null;
		}
	}

	/**
	 * Stops any request, calls destroy on each placement, then empties every list. Patches are
	 * only removed from the list, not destroyed.
	 */
	public void destroy() {
		stop();
		adPatchs.clear();
		for (int i = 0; i < imagePlacements.size(); i++) {
			imagePlacements.get(i).destroy();
		}
		imagePlacements.clear();
		namelist.clear();
		blacknamelist.clear();
	}

	/**
	 * Runs destroy() when the object is garbage-collected, in case the owner never called it.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
}
