/*
 * Describes one ad position: its display settings, floating-window rules and app name lists, all
 * held in public fields. Calling getDetail sends a GET with the position's ext_id through the
 * request object given to the constructor, then parses the JSON reply into those fields with
 * setByJSONObject. The Handler overload runs the same fetch on one static single-thread executor
 * and posts the result as a Message. Fields keep their previous values for any key the reply
 * omits. destroy empties the two name lists.
 */
package com.syterix.data_aquapaas_adv;

import android.os.Handler;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADPosition {
	private static Logger Log = Logger.getLogger(ADPosition.class);

	/**
	 * Static, so every instance shares this one worker thread and async fetches run one after
	 * another in submission order.
	 */
	private static final ExecutorService singleThreadExecutor = Executors
			.newSingleThreadExecutor(new MyDefaultThreadFactory("ADPosition"));

	/**
	 * Keys read from the detail reply; ATTR_AD_ID is also the query parameter name sent by
	 * getDetail.
	 */
	private static final String ATTR_ID = "id";
	private static final String ATTR_AD_ID = "ext_id";
	private static final String ATTR_NAME = "name";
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
	public static final String ATTR_METADATA_ISOPENFLOATING = "isopenfloating";
	private static final String ATTR_FLOATING_SETTINGS = "floatingsettings";
	private static final String ATTR_FLOATING_SETTINGS_TIMING = "timing";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION = "application";
	private static final String ATTR_FLOATING_SETTINGS_TOTAL_DURATION = "totalduration";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION_POLLING = "polling";
	private static final String ATTR_FLOATING_SETTINGS_APPLICATION_NAMELIST = "namelist";
	private static final String ATTR_FLOATING_SETTINGS_MININTERVAL = "mininterval";
	private static final String ATTR_FLOATING_SETTINGS_PAUSE = "pause";
	/**
	 * Three constants share the key "namelist": inside "application" and "pause" it is a
	 * comma-separated string, and directly under "floatingsettings" it is an array of objects.
	 */
	private static final String ATTR_FLOATING_SETTINGS_PAUSE_NAMELIST = "namelist";
	private static final String ATTR_FLOATING_SETTINGS_BLACKNAMELIST = "blacknamelist";
	private static final String ATTR_FLOATING_SETTINGS_NAMELIST_TYPE = "namelisttype";

	private static final String ATTR_FLOATING_SETTINGS_NAMELIST = "namelist";

	private static final String ATTR_META_TYPE = "type";
	private static final String ATTR_META_ISSTARTINGUP = "isstartingup";

	/**
	 * playControlMode is stored exactly as received and is not checked against these mode values
	 * here.
	 */
	public static final String ATTR_PLAY_CONTROL_PARAM = "playcontrolparam";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE = "mode";
	public static final String ATTR_PLAY_CONTROL_PARAM_DELAY = "delay";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_MULTIPLE = "multiple";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_INSTANT = "instant";
	public static final String ATTR_PLAY_CONTROL_PARAM_MODE_SLIDE = "slide";

	/**
	 * type is stored exactly as received; these are values it may be compared against.
	 */
	public static final String META_TYPE_SUBTITLE = "subtitle";
	public static final String META_TYPE_IMG = "img";
	public static final String META_TYPE_VIDEO = "video";

	public ADRequest _adRequest = null;
	public String id = null;
	public String name = null;
	public String adId = null;
	public int adWidth = 0;
	public int adHeight = 0;
	public int fontSize = 0;
	public String font = null;
	public String colour = null;
	public int rollSpeed = 0;
	public int rollDistance = 0;
	public String backgroundImageUrl = null;
	public int diaphaneity = 0;
	public boolean isopenfloating = false;
	public String timing = null;
	public int totalduration = 0;
	/**
	 * Stays -1 until a reply sets it; the blacklist is parsed only when it equals 0.
	 */
	public int namelisttype = -1;
	public final ArrayList<ADNameList> namelist = new ArrayList<>();
	public JSONArray namelistJSONArray = null;
	public final ArrayList<ADNameList> blacknamelist = new ArrayList<>();
	public JSONArray blacknamelistJSONArray = null;
	public int polling = 0;
	public int mininterval = 0;
	public String[] applicationlist = null;
	public String[] pauseApplicationlist = null;

	/**
	 * -1 until the reply supplies max_placement_count.
	 */
	public int maxPlacementTimes = -1;
	public String type = null;
	public int isstartingup = 0;

	public String playControlMode = null;
	public int playControlDelay = 0;

	/**
	 * The id argument becomes adId, the ext_id sent by getDetail, not the id field; an empty or
	 * null id leaves adId null.
	 */
	public ADPosition(ADRequest ADRequest, String id) {
		_adRequest = ADRequest;
		if (!TextUtils.isEmpty(id)) {
			adId = id;
		}
	}

	/**
	 * Each guarded key is assigned only when present and not JSON null, so missing keys keep
	 * earlier values. optInt gives 0 for a value it cannot convert to an int. A JSONException,
	 * such as metadata not being an object, stops parsing at that point, and fields set before it
	 * stay changed.
	 */
	protected void setByJSONObject(JSONObject json) {
		if (json != null) {
			JSONObject jsonTmp = null;
			try {
				id = JSONUtils.getString(json, ATTR_ID);
				name = JSONUtils.getString(json, ATTR_NAME);
				adId = JSONUtils.getString(json, ATTR_AD_ID);
				if (json.has(ATTR_AD_WIDTH) && !json.isNull(ATTR_AD_WIDTH))
					adWidth = json.optInt(ATTR_AD_WIDTH);
				if (json.has(ATTR_AD_HEIGHT) && !json.isNull(ATTR_AD_HEIGHT))
					adHeight = json.optInt(ATTR_AD_HEIGHT);
				if (json.has(ATTR_AD_FONT_SIZE) && !json.isNull(ATTR_AD_FONT_SIZE))
					fontSize = json.optInt(ATTR_AD_FONT_SIZE);
				if (json.has(ATTR_AD_FONT) && !json.isNull(ATTR_AD_FONT))
					font = json.getString(ATTR_AD_FONT);
				if (json.has(ATTR_AD_COLOUR) && !json.isNull(ATTR_AD_COLOUR))
					colour = json.getString(ATTR_AD_COLOUR);
				if (json.has(ATTR_AD_ROLL_SPEED) && !json.isNull(ATTR_AD_ROLL_SPEED))
					rollSpeed = json.optInt(ATTR_AD_ROLL_SPEED);
				if (json.has(ATTR_AD_ROLL_DISTANCE) && !json.isNull(ATTR_AD_ROLL_DISTANCE))
					rollDistance = json.optInt(ATTR_AD_ROLL_DISTANCE);
				if (json.has(ATTR_AD_BACKGROUND_IMAGE_URL) && !json.isNull(ATTR_AD_BACKGROUND_IMAGE_URL))
					backgroundImageUrl = json.getString(ATTR_AD_BACKGROUND_IMAGE_URL);
				if (json.has(ATTR_AD_DIAPHANEITY) && !json.isNull(ATTR_AD_DIAPHANEITY))
					diaphaneity = json.optInt(ATTR_AD_DIAPHANEITY);
				if (json.has(ATTR_AD_MAX_PLACEMENT_COUNT) && !json.isNull(ATTR_AD_MAX_PLACEMENT_COUNT))
					maxPlacementTimes = json.optInt(ATTR_AD_MAX_PLACEMENT_COUNT);
				// Nested keys read from here: metadata.type, isstartingup,
				// playcontrolparam.mode/delay, isopenfloating, and the floatingsettings object.
				if (json.has(ATTR_METADATA) && !json.isNull(ATTR_METADATA)) {
					jsonTmp = json.getJSONObject(ATTR_METADATA);
					if (jsonTmp != null && jsonTmp.has(ATTR_META_TYPE) && !jsonTmp.isNull(ATTR_META_TYPE))
						type = jsonTmp.getString(ATTR_META_TYPE);
					if (jsonTmp != null && jsonTmp.has(ATTR_META_ISSTARTINGUP) && !jsonTmp.isNull(ATTR_META_ISSTARTINGUP))
						isstartingup = jsonTmp.optInt(ATTR_META_ISSTARTINGUP);
					int i = 0;
					if (jsonTmp != null && jsonTmp.has(ATTR_PLAY_CONTROL_PARAM)
							&& !jsonTmp.isNull(ATTR_PLAY_CONTROL_PARAM)) {
						JSONObject playControl = jsonTmp.getJSONObject(ATTR_PLAY_CONTROL_PARAM);
						if (playControl != null) {
							if (playControl.has(ATTR_PLAY_CONTROL_PARAM_MODE)
									&& !playControl.isNull(ATTR_PLAY_CONTROL_PARAM_MODE))
								playControlMode = playControl.getString(ATTR_PLAY_CONTROL_PARAM_MODE);
							if (playControl.has(ATTR_PLAY_CONTROL_PARAM_DELAY)
									&& !playControl.isNull(ATTR_PLAY_CONTROL_PARAM_DELAY))
								playControlDelay = playControl.optInt(ATTR_PLAY_CONTROL_PARAM_DELAY);
						}
					}
					if (jsonTmp != null) {
						isopenfloating = JSONUtils.getBoolean(jsonTmp, ATTR_METADATA_ISOPENFLOATING, isopenfloating);
						if (jsonTmp != null && jsonTmp.has(ATTR_FLOATING_SETTINGS)
								&& !jsonTmp.isNull(ATTR_FLOATING_SETTINGS)) {
							// jsonTmp now points at floatingsettings instead of metadata; all
							// later reads are relative to it.
							jsonTmp = jsonTmp.getJSONObject(ATTR_FLOATING_SETTINGS);
							if (jsonTmp != null) {
								JSONObject application = JSONUtils.getJSONObject(jsonTmp,
										ATTR_FLOATING_SETTINGS_APPLICATION);
								if (application != null) {
									polling = JSONUtils.getInt(application, ATTR_FLOATING_SETTINGS_APPLICATION_POLLING,
											polling);
									String namelistStr = JSONUtils.getString(application,
											ATTR_FLOATING_SETTINGS_APPLICATION_NAMELIST, null);
									// Reset before parsing, so an application object with an empty
									// namelist clears the list; for example "a,b" gives {"a","b"}.
									applicationlist = null;
									if (!TextUtils.isEmpty(namelistStr)) {
										applicationlist = namelistStr.split(",");
									}
								}
								JSONObject pause = JSONUtils.getJSONObject(jsonTmp, ATTR_FLOATING_SETTINGS_PAUSE);
								if (pause != null) {
									String namelistStr = JSONUtils.getString(pause,
											ATTR_FLOATING_SETTINGS_PAUSE_NAMELIST, null);
									// Same reset-then-split rule as applicationlist, applied to
									// the pause object.
									pauseApplicationlist = null;
									if (!TextUtils.isEmpty(namelistStr)) {
										pauseApplicationlist = namelistStr.split(",");
									}
								}
								mininterval = JSONUtils.getInt(jsonTmp, ATTR_FLOATING_SETTINGS_MININTERVAL,
										mininterval);
								if (jsonTmp.has(ATTR_FLOATING_SETTINGS_TIMING)
										&& !jsonTmp.isNull(ATTR_FLOATING_SETTINGS_TIMING)) {
									timing = jsonTmp.getString(ATTR_FLOATING_SETTINGS_TIMING);
									Log.info("timing=" + timing);
								}
								if (jsonTmp.has(ATTR_FLOATING_SETTINGS_TOTAL_DURATION)
										&& !jsonTmp.isNull(ATTR_FLOATING_SETTINGS_TOTAL_DURATION)) {
									totalduration = jsonTmp.optInt(ATTR_FLOATING_SETTINGS_TOTAL_DURATION);
								}
								namelisttype = JSONUtils.getInt(jsonTmp, ATTR_FLOATING_SETTINGS_NAMELIST_TYPE,
										namelisttype);
								namelistJSONArray = JSONUtils.getJSONArray(jsonTmp, ATTR_FLOATING_SETTINGS_NAMELIST);
								// The list is cleared only when the new array has entries, so an
								// empty or absent array keeps the previous entries.
								if (namelistJSONArray != null && namelistJSONArray.length() > 0) {
									namelist.clear();
									for (i = 0; i < namelistJSONArray.length(); i++) {
										namelist.add(
												new ADNameList(JSONUtils.getJSONObject(namelistJSONArray, i)));
									}
								}
								// Uses namelisttype as parsed just above, or its prior value if
								// this reply has none.
								if (namelisttype == 0) {
									blacknamelistJSONArray = JSONUtils.getJSONArray(jsonTmp,
											ATTR_FLOATING_SETTINGS_BLACKNAMELIST);
									if (blacknamelistJSONArray != null && blacknamelistJSONArray.length() > 0) {
										blacknamelist.clear();
										for (i = 0; i < blacknamelistJSONArray.length(); i++) {
											blacknamelist.add(new ADNameList(
													JSONUtils.getJSONObject(blacknamelistJSONArray, i)));
										}
									}

								}
							}
						}
					}
				}
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
	}

	/**
	 * result starts unsuccessful, so the request is sent on every call. It is marked successful
	 * only when the response succeeds, its body is non-empty and it parses as a JSON object. A
	 * parse failure returns the result with the response attached but still unsuccessful.
	 */
	public XHResult getDetail() {
		XHResult result = new XHResult(false);
		JSONObject param = new JSONObject();
		try {
			// A JSONException here is only logged, and the request is still sent.
			param.put(ATTR_AD_ID, adId);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		if (!result.isSuccess()) {
			xhr.xhrResponse response = _adRequest.getXhrResponse("GET", "/ads/decision/adposition", param, null, null,
					null, true);
			result.setResponse(response);
			if (result.isResponseSuccess() && !TextUtils.isEmpty(response.result)) {
				try {
					JSONObject json = new JSONObject(response.result);
					setByJSONObject(json);
					result.setIsSuccess(true);
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}

			}
		}
		return result;
	}

	/**
	 * Returns at once; the fetch runs later on the shared executor, and wHandler receives the
	 * Message when it finishes.
	 */
	public void getDetail(Handler wHandler) {
		singleThreadExecutor.execute(new MyRunnable(wHandler) {

			@Override
			public void run() {
				XHResult result = ADPosition.this.getDetail();
				wHandler.sendMessage(result.toMessage());
			}
		});
	}

	/**
	 * Only the two ArrayLists are emptied; the raw JSONArrays and other fields are kept.
	 */
	public void destroy() {
		namelist.clear();
		blacknamelist.clear();
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
}
