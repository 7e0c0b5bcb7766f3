/*
 * Fetches a JSON version config from configFileAddress on a background thread, turns it into one
 * InstallApk held in allApk, and reports the outcome through a Handler. Callers run
 * getConfigFile(Handler) and wait for message 0. They then call getNeedUpdateInstallApks to
 * collect the entries whose version is newer and drive download and install on them. destroy
 * empties allApk, so the next call fetches again.
 */
package com.syterix.guangmingyingyuan.updateversion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.MySysData;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UpdateVersionManager {

	private final static Logger Log = Logger.getLogger(UpdateVersionManager.class);
	
	Context applicationContext;
	
	String configFileAddress;//配置文件地址
	
	/**
	 * Shared between the worker thread and callers; guarded by synchronizing on the list itself.
	 */
	final ArrayList<InstallApk> allApk = new ArrayList<InstallApk>();
	
	private final AtomicBoolean updateAllAPK = new AtomicBoolean(false);
	
	
	public UpdateVersionManager(Context context,String configFileAddress) {
		this.applicationContext = context;
		this.configFileAddress = configFileAddress;
	}
	
	/**
	 * 获取配置文件
	 */
	public void getConfigFile(Handler handler) {
		Log.info("getConfigFile");
		// A fresh single-thread executor is made per call; shutdown after submitting lets its
		// thread end once the task finishes.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new MyRunnable(handler) {
			@Override
			public void run() {
				// Runs under the updateAllAPK lock, so overlapping calls run one after another;
				// the flag stays true for the duration and is reset at the end.
				synchronized (updateAllAPK) {
					Log.info("getAllUpdateApk() updateAllAPK.get()=" + updateAllAPK.get());
					if(!updateAllAPK.get()){
						updateAllAPK.set(true);
						Message msg = new Message();
						// Defaults to 1 (no config); switched to 0 when allApk already has
						// entries, which skips the network request, or when a fetch succeeds.
						msg.what = 1;
						if(allApk.size()>0) {
							msg.what = 0;
							wHandler.sendMessage(msg);
						}else {
							if(UpdateVersionManager.this.getConfigFile()){
								Log.info("getAllUpdateApk() \u83b7\u53d6\u66f4\u65b0\u7248\u672c\u914d\u7f6e\u6587\u4ef6\u6210\u529f");
								msg.what = 0;
								wHandler.sendMessage(msg);
							}else{
								Log.info("getAllUpdateApk() \u6ca1\u6709\u83b7\u53d6\u5230\u66f4\u65b0\u7248\u672c\u914d\u7f6e\u6587\u4ef6");
								wHandler.sendMessage(msg);
							}
						}	
						updateAllAPK.set(false);
						updateAllAPK.notifyAll();
					}
				}
			}
		});
		executor.shutdown();
	}
	
	public void getNeedUpdateInstallApks(ArrayList<InstallApk> aNeedUpdateInstallApks) {
		if(aNeedUpdateInstallApks == null) {
			aNeedUpdateInstallApks = new ArrayList<InstallApk>();
		}else {
			aNeedUpdateInstallApks.clear();
		}
		// Fills the caller's cleared list with entries whose checkVersion returns a non-empty
		// address.
		synchronized(allApk) {
			for(int i=0;i<allApk.size();i++) {
				InstallApk installApk = allApk.get(i);
				if(!TextUtils.isEmpty(installApk.checkVersion())) {
					aNeedUpdateInstallApks.add(installApk);
				}
			}
		}
	}
	
	/**
	 * 通过接口获取JSON格式的配置文件内容
	 * @return 获取成功时返回true
	 */
	private boolean getConfigFile() {
		Log.info("getConfigFile configFileAddress=" + configFileAddress);
		boolean result = false;
		if(applicationContext != null && !TextUtils.isEmpty(configFileAddress)) {
			JSONObject jsonObject = null;
			MySysData mySysData = new MySysData(applicationContext, "UpdateVersionManager");
			xhr.xhrParameter requestParameter = new xhr.xhrParameter();
			requestParameter.url = configFileAddress;
			xhr.xhrResponse xhrResponse = xhr.requestToServer(requestParameter);
			// Only 2xx responses with a non-empty body are parsed; the raw body and its
			// versionCode (0 if absent) are also stored in MySysData.
			if (xhrResponse != null && xhrResponse.code >= 200
					&& xhrResponse.code < 300) {
				if (!TextUtils.isEmpty(xhrResponse.result)) {
					mySysData.putString("result", xhrResponse.result);
					jsonObject = JSONUtils.string2JSONObject(xhrResponse.result);
					mySysData.putInt("versionCode", JSONUtils.getInt(jsonObject, "versionCode", 0));
				}
			}
			// A null jsonObject leaves allApk as it was and returns false.
			if(jsonObject != null) {
				synchronized(allApk) {
					allApk.clear();
					// A missing versionCode defaults to -1 here, unlike the 0 in the stored copy
					// above.
					int versionCode = JSONUtils.getInt(jsonObject, "versionCode", -1);
					String apkDownloadAddress = JSONUtils.getString(jsonObject, "apkDownloadAddress", "");
					InstallApk installApk = new InstallApk(applicationContext,versionCode,apkDownloadAddress);
					allApk.add(installApk);
				}
				result = true;
			}
		}
		return result;
	}
	
	
	
	/**
	 * 销毁
	 */
	public void destroy() {
		Log.info("destroy");
		// Resets the flag and clears the cached list, so the next getConfigFile(Handler) fetches
		// the config again.
		synchronized(updateAllAPK) {
			updateAllAPK.set(false);
			updateAllAPK.notifyAll();
		}
		synchronized(allApk) {
			allApk.clear();
		}
	}
}
