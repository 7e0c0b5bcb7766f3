/*
 * Sends analytics reports for VOD playback and page views without blocking the caller. Each public
 * method packs its arguments into a JSONObject, queues a MyRunnable on one shared executor, and
 * returns at once. On the worker thread the runnable unpacks the arguments, builds the report
 * object (most reports also get fixed application fields, subscriber fields from
 * UnionData.aquaPaaSUser, and device fields), and sends it with BuriedPoint to one of three paths
 * under SettingDefaultValue.buriedPointAddress. The resulting XHResult is turned into a Message
 * and sent to the caller's Handler. Because one worker drains the queue, reports go out one at a
 * time in submission order, so a play report queued before its stop report is sent first.
 */
package com.syterix.guangmingyingyuan.data;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibbase.DeviceUtils;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibxhr.XHResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GMYYBuriedPoint {

	/**
	 * Shared by every report method. Its single thread runs one request at a time, so a slow
	 * network call delays the reports queued behind it instead of running alongside them.
	 */
	private static final ExecutorService reportExecutor = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("BuriedPoint"));
	
	/**
	 * Queues a play-start report for asset. begin_time is in epoch milliseconds, and the same
	 * value must be passed later to buriedPointStopVOD so both reports carry the same
	 * server_session_id. duration is sent as asset_duration_second. wHandler must be non-null,
	 * because the result Message is sent to it directly once the request finishes.
	 */
	public static void buriedPointPlayVOD(VODMovieEx asset , int duration , String po_name , String content_url ,long begin_time, Handler wHandler){
		// Arguments reach the worker thread inside this object. MyRunnable keeps it as obj, and
		// run() reads each key back under the same name, so a key renamed here must be renamed
		// there too.
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "asset", asset);
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "content_url", content_url);
		JSONUtils.put(jObject, "duration", duration);
		JSONUtils.put(jObject, "po_name", po_name);
		
		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				// Unpacking runs on the worker thread. The asset is stored as a plain object and
				// recovered with opt and a cast, while missing numbers fall back to 0.
				JSONObject jObject = (JSONObject) obj;
				VODMovieEx asset = (VODMovieEx) jObject.opt("asset");
				int duration = jObject.optInt("duration");
				String po_name = jObject.optString("po_name");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				String content_url = JSONUtils.getString(jObject, "content_url");
				JSONObject buriedPointContent = new JSONObject();

				// These are fixed application and provider identifiers. The play report and all
				// four page-view reports send them; the stop report does not.
				JSONUtils.put( buriedPointContent, "application_id", "60010001");      
				JSONUtils.put( buriedPointContent, "application_name","guangmingyingyuan");       
				JSONUtils.put( buriedPointContent, "service_provider", "gehua");        
				// Subscriber fields are read from UnionData.aquaPaaSUser when the task runs, not
				// when it was queued, so they reflect the user at send time.
				JSONUtils.put( buriedPointContent, "subscriber_id",UnionData.aquaPaaSUser.user_id);           
				JSONUtils.put( buriedPointContent, "subscriber_name",UnionData.aquaPaaSUser.user_name);         
				JSONUtils.put( buriedPointContent, "smart_card_id", UnionData.aquaPaaSUser.user_name);           
				JSONUtils.put( buriedPointContent, "smart_card_id_number",UnionData.aquaPaaSUser.user_name);       
				JSONUtils.put( buriedPointContent, "device_id",DeviceUtils.getWLANMACAddress());           
				long deviceid_Number = 0;
				try {
					 // device_id_number stays 0 unless the WLAN MAC string parses as a decimal
					 // long. Any parse error, including one on a null string, is swallowed, so the
					 // report is still sent.
					 deviceid_Number = Long.valueOf(DeviceUtils.getWLANMACAddress());
				} catch (Exception e) {
				}
				JSONUtils.put( buriedPointContent, "device_id_number",deviceid_Number);         
				// Null Build values become empty strings, so the value is PRODUCT_MODEL, or just
				// "_" when both are null.
				JSONUtils.put( buriedPointContent, "device_type",
						(Build.PRODUCT!=null?Build.PRODUCT:"")+"_"+
						(Build.MODEL!=null?Build.MODEL:""));           
				JSONUtils.put( buriedPointContent, "po_type","4");             
				// When po_name is null or empty, the key is left out of the report instead of
				// being sent blank.
				if ( !TextUtils.isEmpty(po_name) ){
					JSONUtils.put(buriedPointContent, "po_name",po_name);
				}         
				// asset's fields are read directly from here on, so the caller must pass a
				// non-null asset.
				JSONUtils.put(buriedPointContent, "asset_id", asset.doc_id);           
				JSONUtils.put(buriedPointContent, "asset_type",asset.doc_type);         
				JSONUtils.put(buriedPointContent, "provider_id", asset.provider_id);          
				JSONUtils.put(buriedPointContent, "provider_asset_id",asset.provider_asset_id);   
				JSONUtils.put(buriedPointContent, "asset_name", asset.title);        
				JSONUtils.put(buriedPointContent, "asset_duration_second",duration);  
				// bundle_id is split on underscores and reported only when it has exactly two
				// parts. For example, "12_34" gives bundle_pid 12 and bundle_paid 34, while "12"
				// or "12_34_56" adds neither field.
				if (!TextUtils.isEmpty(asset.bundle_id)){
					String[] bundle_ids = asset.bundle_id.split("_");
					if ( bundle_ids.length == 2 ){
						JSONUtils.put(buriedPointContent,"bundle_pid", bundle_ids[0]);
						JSONUtils.put(buriedPointContent,"bundle_paid",bundle_ids[1]);
					}
				}
				// This id is built from user_id and begin_time the same way as in
				// buriedPointStopVOD, so the play and stop reports of one viewing share it.
				JSONUtils.put(buriedPointContent, "server_session_id", UnionData.aquaPaaSUser.user_id+begin_time); 
				JSONUtils.put(buriedPointContent, "content_url", content_url);    
				// The formatted time uses the device's default time zone. The raw millisecond
				// value on the next line gives a copy that does not depend on the zone.
				JSONUtils.put(buriedPointContent, "view_begin_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(begin_time)));
				JSONUtils.put(buriedPointContent, "view_begin_time_utc_ms",begin_time);
				// A new BuriedPoint is built for every report and reads buriedPointAddress at run
				// time, so a change to the address applies to any report that has not run yet.
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				// Play reports go to vod/s.gif.
				XHResult result = buriedPoint.buriedPoint("vod/s.gif", buriedPointContent);
				
				// The outcome of the request is delivered here whether it succeeded or not. With
				// no handler given, nothing is sent.
				wHandler.sendMessage(result.toMessage());
			}
		});
	}
	
	/**
	 * Queues the play-end report that matches an earlier buriedPointPlayVOD call. begin_time must
	 * equal the value given there, and end_time is in epoch milliseconds. suspendPosition is sent
	 * as last_view_position and freeze_count is sent unchanged. As with the other methods,
	 * wHandler receives the result Message.
	 */
	public static void buriedPointStopVOD(VODMovieEx asset , String content_url ,long begin_time ,
			long end_time , int suspendPosition  , int freeze_count , Handler wHandler){
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "asset", asset);
		JSONUtils.put(jObject, "content_url", content_url);
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "end_time",end_time);
		JSONUtils.put(jObject, "suspendPosition", suspendPosition);
		JSONUtils.put(jObject, "freeze_count", freeze_count);

		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				JSONObject jObject = (JSONObject) obj;
				VODMovieEx asset = (VODMovieEx) jObject.opt("asset");
				String content_url = JSONUtils.getString(jObject, "content_url");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				// A missing begin_time or end_time defaults to 0, which formats as the start of
				// the epoch in local time.
				long end_time = JSONUtils.getLong(jObject, "end_time", 0);
				int suspendPosition = JSONUtils.getInt(jObject, "suspendPosition", 0);
				int freeze_count = JSONUtils.getInt(jObject, "freeze_count", 0);

				JSONObject buriedPointContent = new JSONObject();
				// This report carries no application, subscriber or device fields. The session id,
				// built from user_id and begin_time exactly as in the play report, is the field
				// the two reports share.
				JSONUtils.put(buriedPointContent, "server_session_id", UnionData.aquaPaaSUser.user_id+begin_time); 
				JSONUtils.put(buriedPointContent, "content_url", content_url);
				// One formatter serves both timestamps. It is created inside this task, so it is
				// never shared between threads.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				JSONUtils.put(buriedPointContent, "view_begin_time",simpleDateFormat.format(new Date(begin_time)));
				JSONUtils.put(buriedPointContent, "view_begin_time_utc_ms",begin_time);
				JSONUtils.put(buriedPointContent, "view_end_time",simpleDateFormat.format(new Date(end_time)));
				JSONUtils.put(buriedPointContent, "view_end_time_utc_ms",end_time);
				JSONUtils.put(buriedPointContent, "last_view_position",suspendPosition);
				JSONUtils.put(buriedPointContent, "freeze_count",freeze_count);
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				// Play-end reports go to vod/t.gif.
				XHResult result = buriedPoint.buriedPoint("vod/t.gif", buriedPointContent);
				
				wHandler.sendMessage(result.toMessage());
			}
		});

	}
	
	
	/**
	 * Queues a page-view report for page_id, covering the time from begin_time to end_time, both
	 * in epoch milliseconds.
	 */
	public static void buriedPointPreviewModule(String page_id ,long begin_time ,
			long end_time  , Handler wHandler){
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "page_id", page_id);
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "end_time",end_time);

		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				JSONObject jObject = (JSONObject) obj;
				String page_id = JSONUtils.getString(jObject, "page_id");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				long end_time = JSONUtils.getLong(jObject, "end_time", 0);
				JSONObject buriedPointContent = new JSONObject();

				JSONUtils.put( buriedPointContent, "application_id", "60010001");      
				JSONUtils.put( buriedPointContent, "application_name","guangmingyingyuan");       
				JSONUtils.put( buriedPointContent, "service_provider", "gehua");        
				JSONUtils.put( buriedPointContent, "subscriber_id",UnionData.aquaPaaSUser.user_id);           
				JSONUtils.put( buriedPointContent, "subscriber_name",UnionData.aquaPaaSUser.user_name);         
				JSONUtils.put( buriedPointContent, "smart_card_id", UnionData.aquaPaaSUser.user_name);           
				JSONUtils.put( buriedPointContent, "smart_card_id_number",UnionData.aquaPaaSUser.user_name);       
				JSONUtils.put( buriedPointContent, "device_id",DeviceUtils.getWLANMACAddress());           
				long deviceid_Number = 0;
				try {
					 deviceid_Number = Long.valueOf(DeviceUtils.getWLANMACAddress());
				} catch (Exception e) {
				}
				JSONUtils.put( buriedPointContent, "device_id_number",deviceid_Number);         
				JSONUtils.put( buriedPointContent, "device_type",
						(Build.PRODUCT!=null?Build.PRODUCT:"")+"_"+
						(Build.MODEL!=null?Build.MODEL:""));
				// The enter and quit times are sent raw, with their difference as the duration.
				// Entering at 1000 and leaving at 4500 gives a pv_duration_ms of 3500. Nothing
				// clamps the value, so an end_time earlier than begin_time gives a negative
				// duration.
				JSONUtils.put(buriedPointContent, "pv_enter_time_utc_ms",begin_time);
				JSONUtils.put(buriedPointContent, "pv_quit_time_utc_ms",end_time);
				JSONUtils.put(buriedPointContent, "pv_duration_ms",end_time-begin_time);
				JSONUtils.put(buriedPointContent, "pv_type","n");
				JSONUtils.put(buriedPointContent, "page_id", page_id);
				// Only Page01, Page02 and Page03 are tagged with nav_tree_id from
				// SettingDefaultValue.RootTreeName. Any other page id is sent without that tag.
				if ( page_id.equals("Page01")||
						 page_id.equals("Page02")||
						 page_id.equals("Page03")
						){
					JSONUtils.put(buriedPointContent, "nav_tree_id", SettingDefaultValue.RootTreeName);
				}
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				// Every page-view report, from this method and the three below, goes to
				// general/pv.gif.
				XHResult result = buriedPoint.buriedPoint("general/pv.gif", buriedPointContent);
				wHandler.sendMessage(result.toMessage());
			}
		});
	}
	
	/**
	 * Queues a page-view report for a post viewed within a column, timed the same way as in
	 * buriedPointPreviewModule.
	 */
	public static void buriedPointPreviewPost(String page_id , String column_id , String column_name , String post_id ,
			long begin_time ,long end_time , Handler wHandler){
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "page_id", page_id);
		JSONUtils.put(jObject, "column_id", column_id);
		JSONUtils.put(jObject, "column_name", column_name);
		JSONUtils.put(jObject, "post_id", post_id);
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "end_time",end_time);

		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				JSONObject jObject = (JSONObject) obj;
				String page_id = JSONUtils.getString(jObject, "page_id");
				String column_id = JSONUtils.getString(jObject, "column_id");
				String column_name = JSONUtils.getString(jObject, "column_name");
				String post_id = JSONUtils.getString(jObject, "post_id");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				long end_time = JSONUtils.getLong(jObject, "end_time", 0);
				JSONObject buriedPointContent = new JSONObject();

				JSONUtils.put( buriedPointContent, "application_id", "60010001");      
				JSONUtils.put( buriedPointContent, "application_name","guangmingyingyuan");       
				JSONUtils.put( buriedPointContent, "service_provider", "gehua");        
				JSONUtils.put( buriedPointContent, "subscriber_id",UnionData.aquaPaaSUser.user_id);           
				JSONUtils.put( buriedPointContent, "subscriber_name",UnionData.aquaPaaSUser.user_name);         
				JSONUtils.put( buriedPointContent, "smart_card_id", UnionData.aquaPaaSUser.user_name);           
				JSONUtils.put( buriedPointContent, "smart_card_id_number",UnionData.aquaPaaSUser.user_name);       
				JSONUtils.put( buriedPointContent, "device_id",DeviceUtils.getWLANMACAddress());           
				long deviceid_Number = 0;
				try {
					 deviceid_Number = Long.valueOf(DeviceUtils.getWLANMACAddress());
				} catch (Exception e) {
				}
				JSONUtils.put( buriedPointContent, "device_id_number",deviceid_Number);         
				JSONUtils.put( buriedPointContent, "device_type",
						(Build.PRODUCT!=null?Build.PRODUCT:"")+"_"+
						(Build.MODEL!=null?Build.MODEL:""));
				JSONUtils.put(buriedPointContent, "pv_enter_time_utc_ms",begin_time);
				JSONUtils.put(buriedPointContent, "pv_quit_time_utc_ms",end_time);
				JSONUtils.put(buriedPointContent, "pv_duration_ms",end_time-begin_time);
				JSONUtils.put(buriedPointContent, "pv_type","n");
				// post_id is reported under the asset_id key, because this report has no separate
				// post field.
				JSONUtils.put(buriedPointContent, "asset_id",post_id);
				
				JSONUtils.put(buriedPointContent, "page_id", page_id);
				JSONUtils.put(buriedPointContent, "column_id", column_id);
				JSONUtils.put(buriedPointContent, "column_name", column_name);
				// Unlike buriedPointPreviewAsset, this method puts the column fields and
				// nav_tree_id unconditionally, without first checking whether they are empty.
				JSONUtils.put(buriedPointContent, "nav_tree_id", SettingDefaultValue.RootTreeName);
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				XHResult result = buriedPoint.buriedPoint("general/pv.gif", buriedPointContent);
				wHandler.sendMessage(result.toMessage());
				System.out.println("NewsDetailFragment over");
			}
		});
	}
	
	/**
	 * Queues a page-view report for a single asset seen within a column. column_id and column_name
	 * may be empty, in which case their fields are left out of the report.
	 */
	public static void buriedPointPreviewAsset(String page_id , String column_id , String column_name , String asset_name ,String asset_id ,String provider_id, String provider_asset_id,
			long begin_time ,long end_time , Handler wHandler){
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "page_id", page_id);
		JSONUtils.put(jObject, "column_id", column_id);
		JSONUtils.put(jObject, "column_name", column_name);
		JSONUtils.put(jObject, "asset_id", asset_id);
		JSONUtils.put(jObject, "asset_name", asset_name);
		JSONUtils.put(jObject, "provider_id", provider_id);
		JSONUtils.put(jObject, "provider_asset_id", provider_asset_id);
		
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "end_time",end_time);

		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				JSONObject jObject = (JSONObject) obj;
				String page_id = JSONUtils.getString(jObject, "page_id");
				String column_id = JSONUtils.getString(jObject, "column_id");
				String column_name = JSONUtils.getString(jObject, "column_name");
				String asset_id = JSONUtils.getString(jObject, "asset_id");
				String asset_name = JSONUtils.getString(jObject, "asset_name");
				String provider_id = JSONUtils.getString(jObject, "provider_id");
				String provider_asset_id = JSONUtils.getString(jObject, "provider_asset_id");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				long end_time = JSONUtils.getLong(jObject, "end_time", 0);
				JSONObject buriedPointContent = new JSONObject();

				JSONUtils.put( buriedPointContent, "application_id", "60010001");      
				JSONUtils.put( buriedPointContent, "application_name","guangmingyingyuan");       
				JSONUtils.put( buriedPointContent, "service_provider", "gehua");        
				JSONUtils.put( buriedPointContent, "subscriber_id",UnionData.aquaPaaSUser.user_id);           
				JSONUtils.put( buriedPointContent, "subscriber_name",UnionData.aquaPaaSUser.user_name);         
				JSONUtils.put( buriedPointContent, "smart_card_id", UnionData.aquaPaaSUser.user_name);           
				JSONUtils.put( buriedPointContent, "smart_card_id_number",UnionData.aquaPaaSUser.user_name);       
				JSONUtils.put( buriedPointContent, "device_id",DeviceUtils.getWLANMACAddress());           
				long deviceid_Number = 0;
				try {
					 deviceid_Number = Long.valueOf(DeviceUtils.getWLANMACAddress());
				} catch (Exception e) {
				}
				JSONUtils.put( buriedPointContent, "device_id_number",deviceid_Number);         
				JSONUtils.put( buriedPointContent, "device_type",
						(Build.PRODUCT!=null?Build.PRODUCT:"")+"_"+
						(Build.MODEL!=null?Build.MODEL:""));
				JSONUtils.put(buriedPointContent, "pv_enter_time_utc_ms",begin_time);
				JSONUtils.put(buriedPointContent, "pv_quit_time_utc_ms",end_time);
				JSONUtils.put(buriedPointContent, "pv_duration_ms",end_time-begin_time);
				JSONUtils.put(buriedPointContent, "pv_type","n");
				JSONUtils.put(buriedPointContent, "asset_id",asset_id);
				
				JSONUtils.put(buriedPointContent, "page_id", page_id);
				// column_id is sent only when it is non-empty, independent of column_name.
				if ( !TextUtils.isEmpty(column_id) ){
					JSONUtils.put(buriedPointContent, "column_id", column_id);
				}
				// nav_tree_id follows column_name: both are added when the name is non-empty, and
				// both are left out otherwise.
				if ( !TextUtils.isEmpty(column_name)  ){
					JSONUtils.put(buriedPointContent, "column_name", column_name);
					JSONUtils.put(buriedPointContent, "nav_tree_id", SettingDefaultValue.RootTreeName);
				}
				JSONUtils.put(buriedPointContent, "asset_name", asset_name);
				JSONUtils.put(buriedPointContent, "provider_id", provider_id);
				JSONUtils.put(buriedPointContent, "provider_asset_id", provider_asset_id);
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				XHResult result = buriedPoint.buriedPoint("general/pv.gif", buriedPointContent);
				wHandler.sendMessage(result.toMessage());
				System.out.println("NewsDetailFragment over");
			}
		});
	}
	
	/**
	 * Queues a page-view report for a search, with begin_time and end_time marking the visit as in
	 * the other page-view reports.
	 */
	public static void buriedPointPreviewSearch(String page_id ,String key_word , 
			long begin_time ,long end_time  , Handler wHandler){
		JSONObject jObject = new JSONObject();
		JSONUtils.put(jObject, "page_id", page_id);
		// The hand-off key is "keyword", not the parameter's name, and run() reads it back under
		// that same key.
		JSONUtils.put(jObject, "keyword", key_word);
		JSONUtils.put(jObject, "begin_time",begin_time);
		JSONUtils.put(jObject, "end_time",end_time);

		reportExecutor.execute(new MyRunnable(jObject,wHandler){
			@Override
			public void run() {
				JSONObject jObject = (JSONObject) obj;
				String page_id = JSONUtils.getString(jObject, "page_id");
				String key_word = JSONUtils.getString(jObject, "keyword");
				long begin_time = JSONUtils.getLong(jObject, "begin_time", 0);
				long end_time = JSONUtils.getLong(jObject, "end_time", 0);
				JSONObject buriedPointContent = new JSONObject();

				JSONUtils.put( buriedPointContent, "application_id", "60010001");      
				JSONUtils.put( buriedPointContent, "application_name","guangmingyingyuan");       
				JSONUtils.put( buriedPointContent, "service_provider", "gehua");        
				JSONUtils.put( buriedPointContent, "subscriber_id",UnionData.aquaPaaSUser.user_id);           
				JSONUtils.put( buriedPointContent, "subscriber_name",UnionData.aquaPaaSUser.user_name);         
				JSONUtils.put( buriedPointContent, "smart_card_id", UnionData.aquaPaaSUser.user_name);           
				JSONUtils.put( buriedPointContent, "smart_card_id_number",UnionData.aquaPaaSUser.user_name);       
				JSONUtils.put( buriedPointContent, "device_id",DeviceUtils.getWLANMACAddress());           
				long deviceid_Number = 0;
				try {
					 deviceid_Number = Long.valueOf(DeviceUtils.getWLANMACAddress());
				} catch (Exception e) {
				}
				JSONUtils.put( buriedPointContent, "device_id_number",deviceid_Number);         
				JSONUtils.put( buriedPointContent, "device_type",
						(Build.PRODUCT!=null?Build.PRODUCT:"")+"_"+
						(Build.MODEL!=null?Build.MODEL:""));
				JSONUtils.put(buriedPointContent, "pv_enter_time_utc_ms",begin_time);
				JSONUtils.put(buriedPointContent, "pv_quit_time_utc_ms",end_time);
				JSONUtils.put(buriedPointContent, "pv_duration_ms",end_time-begin_time);
				JSONUtils.put(buriedPointContent, "pv_type","n");
				JSONUtils.put(buriedPointContent, "page_id", page_id);
				// The search word is sent in the column_name field, because this report has no
				// keyword field of its own.
				JSONUtils.put(buriedPointContent, "column_name", key_word);
				BuriedPoint buriedPoint = new BuriedPoint(SettingDefaultValue.buriedPointAddress);
				XHResult result = buriedPoint.buriedPoint("general/pv.gif", buriedPointContent);
				wHandler.sendMessage(result.toMessage());
			}
		});
	}
}
