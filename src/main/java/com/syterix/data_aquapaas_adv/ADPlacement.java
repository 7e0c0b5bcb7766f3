/*
 * Holds one ad item to show and reports its display to the ad server. It is built either from
 * server JSON together with decision context, or restored from JSON made by all2JSONObject.
 * setByJSONObject rebases url and link onto the request's item address and may retype img or video
 * entries as web or img. start and placementClick hand the object to a two-thread pool shared by
 * all instances, where placement() builds a report from decisionReqParam and either POSTs it or,
 * when offline, passes it to a service by intent. Each successful report lowers maxPlacementTimes,
 * and reaching zero sets alreadyPlacement, which start checks.
 */
package com.syterix.data_aquapaas_adv;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.file.MediaFile;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据类型：广告，广告，广告配置信息， 广告投放对象
 * @Description:广告投放对象
 */
final public class ADPlacement {

	private static Logger Log = Logger.getLogger(ADPlacement.class);
	
	public static final String ATTR_TYPE_IMG = "img";
	public static final String ATTR_TYPE_VIDEO = "video";
	public static final String ATTR_TYPE_SUBTITLE = "subtitle";
	public static final String ATTR_TYPE_WEB = "web";
	private static final String ATTR_AD_ID = "ad_id";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_URL = "url";
	private static final String ATTR_SIZE = "size";
	private static final String ATTR_WIDTH = "width";
	private static final String ATTR_HEIGHT = "height";
	private static final String ATTR_SUBTITLE_CONTENT = "subtitle_content";
	private static final String ATTR_LINK = "link";
	private static final String ATTR_METADATA = "metadata";
	private static final String ATTR_METADATA_ADMASTER_MONITOR_CODE = "admaster_monitor_code";
	private String decisionId = null;
	private String adId = null;
	private JSONObject decisionReqParam = null;
	/**
	 * Source of the item addresses, cable flag, fallback user id, context and HTTP call; destroy
	 * sets it to null.
	 */
	protected ADRequest _adRequest = null;
	/**
	 * A negative limit is never decremented in placement, so reports are not capped; 0 marks the
	 * item as already placed.
	 */
	private int maxPlacementTimes = -1;
	/**
	 * 1 selects bootAdItemAddress over adItemAddress when url and link are rebased.
	 */
	private int isstartingup = 0;
	
	public String id = null;
	/** 
	 * @Field: type
	 * @Description: 广告类型：图片=img，视频=video，字幕=subtitle
	 */
	public String type = null;
	/** 
	 * @Field: url
	 * @Description: 广告全路径
	 */
	public String url = null;
	/**
	 * Holds the url value when it contains no '/'; toJSONObject writes it back under url only when
	 * url is empty.
	 */
	public String contentId = null;
	/** 
	 * @Field: size
	 * @Description: 广告大小
	 */
	public int size = 0;
	/** 
	 * @Field: width
	 * @Description: 广告播放窗口时的宽度，单位为像素
	 */
	public int width = 0;
	/** 
	 * @Field: height
	 * @Description: 广告播放窗口时的高度，单位为像素 
	 */
	public int height = 0;
	/** 
	 * @Filed: subTitleContent
	 * @Description: 字幕内容
	 */
	public String subtitleContent = null;
	/** 
	 * @Field: link
	 * @Description: Placement的相关链接 
	 */
	public String link = null;
	/** 
	 * @Filed: metadata
	 * @Description: Placement的相关元数据，用于预留字段扩展用，现在只有admaster_monitor_code
	 */
	public JSONObject metadata = null;
	public String admaster_monitor_code = null;
	/**
	 * When true, start sends no report; placementClick ignores this flag.
	 */
	public boolean alreadyPlacement = false;
	/**
	 * 默认是0
	 * 1 正在播放,2 因其他原因播放停止，3完全播放结束
	 */
	public int playState = PLAY_STATE_NONE;
	public static final int PLAY_STATE_NONE = 0;
	public static final int PLAY_STATE_PLAYING = 1;
	public static final int PLAY_STATE_ERROR = 2;
	public static final int PLAY_STATE_FINISH = 3;
	
	public String placement_id = null;
	/**
	 * 0 auto click
	 * 1 manual click
	 */
	public int placement_action_type = 0;
	
	/**
	 * Created lazily by whichever constructor runs first and then shared by every instance.
	 */
	protected static ExecutorService executorPlacement = null;
	
	public ImageView imageView = null;
	public WebView webView = null;
	
	/** 
	 * @Title：构造方法
	 * @Description: 构造一个ADPlacement
	 * @param jsonObject 广告投放对象描述，可以为空
	 */
	public ADPlacement(Context context,JSONObject jsonObject){
		if(executorPlacement == null){
			executorPlacement = Executors.newFixedThreadPool(2);
		}
		if(jsonObject != null){
			// Restores the request written by all2JSONObject; without one, an empty request with
			// no item addresses. This must happen before setByJSONObject, which reads _adRequest.
			this._adRequest = new ADRequest(context, JSONUtils.getJSONObject(jsonObject, "adRequest"));
		}
		setByJSONObject(jsonObject);
	}
	
	ADPlacement(ADRequest adRequest,String decisionId, String adId,JSONObject decisionReqParam,int maxPlacementTimes,int isstartingup,JSONObject jsonObject){
		if(executorPlacement == null){
			executorPlacement = Executors.newFixedThreadPool(2);
		}
		this._adRequest = adRequest;
		
		this.decisionId = decisionId;
		this.adId = adId;
		this.maxPlacementTimes = maxPlacementTimes;
		// A zero limit or a cable connection means start will never send a report for this item;
		// adRequest must be non-null here.
		if(maxPlacementTimes == 0 || adRequest.isCableConnect){
			alreadyPlacement = true;
		}
		this.isstartingup = isstartingup;
		
		try{
			// Round-trips through a string so this object has its own copy of the parameters,
			// unaffected by later changes to the caller's object; a JSONException skips
			// setByJSONObject.
			this.decisionReqParam = new JSONObject(decisionReqParam.toString());
			if(jsonObject != null){
				setByJSONObject(jsonObject);
			}
		}catch(JSONException e){
			ConfigureLog4J.printStackTrace(e, Log);
		}
	}
	
	public ADPlacement(ADRequest adRequest,JSONObject jsonObject){
		if(executorPlacement == null){
			executorPlacement = Executors.newFixedThreadPool(2);
		}
		this._adRequest = adRequest;
		setByJSONObject(jsonObject);
	}
	
	/**
	 * @MethodName: setByJSONObject 
	 * @Description: 从JSONObject对象中还原ADPlacement
	 * @param jsonObject 广告投放对象描述
	 */
	public void setByJSONObject(JSONObject jsonObject){
		if(jsonObject != null){
			// These fall back to the current values, so server JSON without them keeps what the
			// constructor set, while JSON written by toJSONObject restores them.
			this.decisionId = JSONUtils.getString(jsonObject, "decisionId", this.decisionId);
			this.adId = JSONUtils.getString(jsonObject, "adId", this.adId);
			this.maxPlacementTimes = JSONUtils.getInt(jsonObject, "maxPlacementTimes", maxPlacementTimes);
			this.isstartingup = JSONUtils.getInt(jsonObject, "isstartingup", this.isstartingup);
			// Reads _adRequest, so it must already be set before this method is called.
			if(maxPlacementTimes == 0 || this._adRequest.isCableConnect){
				alreadyPlacement = true;
			}
			this.decisionReqParam = JSONUtils.getJSONObject(jsonObject, "decisionReqParam", this.decisionReqParam);
			
			this.id = JSONUtils.getString(jsonObject, ATTR_AD_ID);
			this.type = JSONUtils.getString(jsonObject, ATTR_TYPE);
			this.url = JSONUtils.getString(jsonObject, ATTR_URL);
			String tmpUrl = JSONUtils.getString(jsonObject, ATTR_URL);
			Log.info("tmpUrl="+tmpUrl);
			if(!TextUtils.isEmpty(tmpUrl)){
				if(tmpUrl.contains("/")){
					this.url = tmpUrl;
					if(tmpUrl.startsWith("../") && !TextUtils.isEmpty(this._adRequest.adItemAddress) && !TextUtils.isEmpty(this._adRequest.bootAdItemAddress)){
						this.url = (isstartingup==1?this._adRequest.bootAdItemAddress:this._adRequest.adItemAddress) + this.url.substring(2);
						Log.info("url="+this.url);
					}else if(this.url.toLowerCase().startsWith("http") && this.url.contains("://")&& !TextUtils.isEmpty(this._adRequest.adItemAddress) && !TextUtils.isEmpty(this._adRequest.bootAdItemAddress)){
						Log.info("url1="+this.url);
						this.url = this.url.substring(this.url.indexOf("://") + 3);
						this.url = this.url.contains("/") ? this.url.substring(this.url.indexOf("/")) : "";
						Log.info("url2="+this.url);
						this.url = (isstartingup==1?this._adRequest.bootAdItemAddress:this._adRequest.adItemAddress) + this.url;
						Log.info("url3="+this.url);
					}
				}else{
					// url still holds the raw value set above; only the copy in contentId marks it
					// as a content id.
					this.contentId = tmpUrl;
				}
			}
			
			// Any .htm or .html ending, or one followed by '?', turns img or video into web, e.g.
			// "a.html?x=1"; ">0" means the match cannot start at index 0. If MediaFile then
			// reports "image", the type becomes img, overriding web.
			if(!TextUtils.isEmpty(url) && (this.type.equals(ATTR_TYPE_IMG) || this.type.equals(ATTR_TYPE_VIDEO))){
				if(this.url.toLowerCase().endsWith(".htm") || this.url.toLowerCase().endsWith(".html")
				|| this.url.toLowerCase().indexOf(".htm?")>0 || this.url.toLowerCase().indexOf(".html?")>0){
					this.type = ATTR_TYPE_WEB;
				}
				if(MediaFile.getMediaType(url).equals("image"))
					this.type = ATTR_TYPE_IMG;
			}
			
			// Missing numeric keys keep the current values, 0 on a new object.
			this.size = JSONUtils.getInt(jsonObject, ATTR_SIZE, this.size);
			this.width = JSONUtils.getInt(jsonObject, ATTR_WIDTH, this.width);
			this.height = JSONUtils.getInt(jsonObject, ATTR_HEIGHT, this.height);
			this.link = JSONUtils.getString(jsonObject, ATTR_LINK);
			Log.info("link1="+this.link);
			// Rebases the link onto the configured address the same way as an http url; a link
			// starting with "../" is left unchanged.
			if(!TextUtils.isEmpty(this.link) && this.link.toLowerCase().startsWith("http") && this.link.contains("://")
					&& !TextUtils.isEmpty(this._adRequest.adItemAddress) && !TextUtils.isEmpty(this._adRequest.bootAdItemAddress)){
				this.link = this.link.substring(this.link.indexOf("://") + 3);
				this.link = this.link.contains("/") ? this.link.substring(this.link.indexOf("/")) : "";
				Log.info("link2="+this.link);
				this.link = (isstartingup==1?this._adRequest.bootAdItemAddress:this._adRequest.adItemAddress) + this.link;
				Log.info("link3="+this.link);
			}
			this.subtitleContent = JSONUtils.getString(jsonObject, ATTR_SUBTITLE_CONTENT);
			this.metadata = JSONUtils.getJSONObject(jsonObject, ATTR_METADATA);
			if(this.metadata != null){
				this.admaster_monitor_code = JSONUtils.getString(metadata, ATTR_METADATA_ADMASTER_MONITOR_CODE);
			}
			// Kept across reloads, so a restored placement reports with the id it already
			// generated.
			this.placement_id = JSONUtils.getString(jsonObject, "placement_id", this.placement_id);
		}
	}
	

	/**
	 * Adds the request so ADPlacement(Context, JSONObject) can rebuild it, including its item
	 * addresses.
	 */
	public JSONObject all2JSONObject() {
		JSONObject object = toJSONObject();

		if(_adRequest != null)
			JSONUtils.put(object, "adRequest", _adRequest.toJSONObject());
		
		return object;
	}
	
	/** 
	 * @MethodName: toJSONObject 
	 * @Description: 将广告投放对象转化为JSON格式对象
	 * @return 广告投放对象JSON格式对象
	 */
	public JSONObject toJSONObject(){
		// Empty strings and a null metadata are left out; the four numbers and the limit and
		// startup flag are always written.
		JSONObject objectAdPlacement = new JSONObject();
		try{
			if(!TextUtils.isEmpty(decisionId)){
				objectAdPlacement.put("decisionId", decisionId);
			}
			if(!TextUtils.isEmpty(adId)){
				objectAdPlacement.put("adId", adId);
			}
			if(decisionReqParam != null){
				objectAdPlacement.put("decisionReqParam", decisionReqParam);
			}
			objectAdPlacement.put("maxPlacementTimes", maxPlacementTimes);
			objectAdPlacement.put("isstartingup", isstartingup);
			
			if(!TextUtils.isEmpty(id)){
				objectAdPlacement.put(ATTR_AD_ID, id);
			}
			if(!TextUtils.isEmpty(type)){
				objectAdPlacement.put(ATTR_TYPE, type);
			}
			if(!TextUtils.isEmpty(url)){
				objectAdPlacement.put(ATTR_URL, url);
			}else if(!TextUtils.isEmpty(contentId)){
				objectAdPlacement.put(ATTR_URL, contentId);
			}
			objectAdPlacement.put(ATTR_SIZE, size);
			objectAdPlacement.put(ATTR_WIDTH, width);
			objectAdPlacement.put(ATTR_HEIGHT, height);
			
			if(!TextUtils.isEmpty(subtitleContent)){
				objectAdPlacement.put(ATTR_SUBTITLE_CONTENT, subtitleContent);
			}
			if(!TextUtils.isEmpty(link)){
				objectAdPlacement.put(ATTR_LINK, link);
			}
			// Folds the monitor code into the metadata field itself, creating that object if
			// needed, so the field is changed as a side effect.
			if(!TextUtils.isEmpty(admaster_monitor_code)){
				if(metadata == null){
					metadata = new JSONObject();
				}
				metadata.put(ATTR_METADATA_ADMASTER_MONITOR_CODE, admaster_monitor_code);
			}
			if(metadata != null){
				objectAdPlacement.put(ATTR_METADATA, metadata);
			}
			if(!TextUtils.isEmpty(placement_id)){
				objectAdPlacement.put("placement_id", placement_id);
			}
		}catch(JSONException e){
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return objectAdPlacement;
	}
	
	/**
	 * Sets the state to finished and, unless alreadyPlacement is set, queues one report on the
	 * shared pool.
	 */
	public synchronized void start(){
		playState = PLAY_STATE_FINISH;
		if(!alreadyPlacement){
			new ExecutorPlacementTask().executeOnExecutor(ADPlacement.executorPlacement, this);//执行多线程
		}
	}
	
	/**
	 * A click always queues a report, and action type 1 stays set for every later report from this
	 * object.
	 */
	public synchronized void placementClick(){
		playState = PLAY_STATE_FINISH;
		//add manual click ad
		placement_action_type = 1;
		new ExecutorPlacementTask().executeOnExecutor(ADPlacement.executorPlacement, this);//执行多线程
	}
	
	private void placement(){
		// Without a request or request parameters nothing is built or sent.
		if(_adRequest == null || decisionReqParam == null)
			return;
		
		JSONObject placementPutData = new JSONObject();
		try{
			placementPutData.put("decision_id",this.decisionId);
			placementPutData.put("adp_id",this.adId);
			placementPutData.put("action_type",""+placement_action_type);
			// Prefers the user id from the request parameters and falls back to the request's own
			// user_id.
			String user_id = null;
			if (decisionReqParam.has("user_id") && !decisionReqParam.isNull("user_id"))
			{
				user_id = decisionReqParam.getString("user_id");
				placementPutData.put("user_id", user_id);
			}else{
				if(_adRequest != null && !TextUtils.isEmpty(_adRequest.user_id)){
					user_id = _adRequest.user_id;
					placementPutData.put("user_id", user_id);
				}
			}
			// An existing id is reused; otherwise one is made once from the user id plus
			// System.nanoTime(), e.g. "u1" and 123456789 give "u1123456789", and stored so later
			// reports reuse it. With no user id the body has no id key.
			if(!TextUtils.isEmpty(placement_id)){
				placementPutData.put("id", placement_id);
			}else{
				if(!TextUtils.isEmpty(user_id)){
					placement_id = user_id+""+System.nanoTime();
					placementPutData.put("id", placement_id);
				}
			}
			// Each optional field is copied only when present and not JSON null.
			if (decisionReqParam.has("device_id") && !decisionReqParam.isNull("device_id"))
			{
				placementPutData.put("device_id", decisionReqParam.getString("device_id"));
			}
			if (decisionReqParam.has("device_type") && !decisionReqParam.isNull("device_type"))
			{
				placementPutData.put("device_type", decisionReqParam.getString("device_type"));
			}
			if (decisionReqParam.has("ip") && !decisionReqParam.isNull("ip"))
			{
				placementPutData.put("ip", decisionReqParam.getString("ip"));
			}
			if (decisionReqParam.has("channel_id") && !decisionReqParam.isNull("channel_id"))
			{
				placementPutData.put("channel_id", decisionReqParam.getString("channel_id"));
			}
			if (decisionReqParam.has("area_id") && !decisionReqParam.isNull("area_id"))
			{
				placementPutData.put("area_id", decisionReqParam.getString("area_id"));
			}
			if (decisionReqParam.has("location") && !decisionReqParam.isNull("location"))
			{
				placementPutData.put("location", decisionReqParam.getString("location"));
			}
			if (decisionReqParam.has("provider_id") && !decisionReqParam.isNull("provider_id"))
			{
				placementPutData.put("provider_id", decisionReqParam.getString("provider_id"));
			}
			
			if (decisionReqParam.has("provider_asset_id") && !decisionReqParam.isNull("provider_asset_id"))
			{
				placementPutData.put("provider_asset_id", decisionReqParam.getString("provider_asset_id"));
			}
			if (decisionReqParam.has("application_id") && !decisionReqParam.isNull("application_id"))
			{
				placementPutData.put("application_id", decisionReqParam.getString("application_id"));
			}
			if (decisionReqParam.has("application_path") && !decisionReqParam.isNull("application_path"))
			{
				placementPutData.put("application_path", decisionReqParam.getString("application_path"));
			}
			placementPutData.put("placement_time", ADRequest.LongTimeToAquaTime(System.currentTimeMillis()));
			JSONArray spotArray = new JSONArray();
		    JSONObject placementRequestItemObject = new JSONObject();
		    placementRequestItemObject.put("ad_id",id);
		    // The duration sent is taken from size.
		    placementRequestItemObject.put("duration",size);
		    spotArray.put(placementRequestItemObject);
		    placementPutData.put("spot", spotArray);
		}catch (JSONException e)
		{
			ConfigureLog4J.printStackTrace(e, Log);
		}
		// Without a context, the network is assumed to be connected.
		boolean isNetConnect = true;
		if(_adRequest.mContext != null){
			ConnectivityManager connectivity = (ConnectivityManager) _adRequest.mContext
			.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				isNetConnect = false;
			}
		}
		if(isNetConnect){
			xhr.xhrResponse placementResponse = _adRequest.getXhrResponse("POST", "/ads/placement", null, placementPutData, null, null, true);
			// Only HTTP 200 counts as success; any other response leaves the limit unchanged.
			if(placementResponse != null && placementResponse.code == 200){
				Log.info("ADDecision("+adId+") placement send success!");
				// Example: a limit of 2 becomes 1 after the first success and 0 after the second,
				// which sets alreadyPlacement; -1 stays -1.
				if(maxPlacementTimes > 0){
					maxPlacementTimes--;
				}
				if(maxPlacementTimes == 0){
					alreadyPlacement = true;
				}
			}else{
				Log.info("ADDecision("+adId+") placement send failed!");
			}
		}else if(_adRequest.mContext != null){
			// Offline, the request and report body are passed as a "slots" JSON string to a
			// service by intent, and this counts toward the limit as soon as startService returns
			// without throwing.
			try{
				Intent it = new Intent();
				it.setAction("action.third_party_application_send_intent");
				it.setClassName("com.syterix.tvtalkservice", "com.syterix.eventhubservice.EventHubService");
				it.putExtra("intentName", "ADReport");
				//ADRequest and placement data
				JSONObject slotsObject = new JSONObject();
				JSONUtils.put(slotsObject, "adRequest", _adRequest.toJSONObject());
				JSONUtils.put(slotsObject, "adReportPutData", placementPutData);
				it.putExtra("slots", slotsObject.toString());
				_adRequest.mContext.startService(it);
				if(maxPlacementTimes > 0){
					maxPlacementTimes--;
				}
				if(maxPlacementTimes == 0){
					alreadyPlacement = true;
				}
			}catch(Exception e){
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}else{
			Log.info("ADDecision("+adId+") placement send failed!");
		}
	}
	
	/**
	 * Called by finalize as well.
	 */
	public void destroy(){
		this._adRequest = null;
		
		if(webView != null){
			webView.clearCache(true);
			webView.clearHistory();
			// Detaches the web view from its parent before destroying it.
			ViewGroup p = (ViewGroup)webView.getParent(); 
			if (p != null)
			p.removeView(webView); 
			webView.destroy();
			webView = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {   
		destroy();
		super.finalize();
	}
	
	/**
	 * Runs placement() off the main thread for the one ADPlacement passed in; the result is always
	 * null.
	 */
	private static class ExecutorPlacementTask extends AsyncTask<ADPlacement, Integer, ADPlacement>{

		@Override
		protected ADPlacement doInBackground(ADPlacement... params) {
			if(params != null && params.length == 1){
				ADPlacement placement = params[0];
				if(placement != null){
					placement.placement();
				}
			}
			return null;
		}
		
	}
}
