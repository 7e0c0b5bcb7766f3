/*
 * Downloads an APK from a remote address into an update folder and hands it to the system
 * installer when its version is newer than the installed one. The constructor resolves the save
 * folder into mSavePath. checkVersion compares the configured versionCode with the installed one.
 * The public download starts a worker thread that runs the private download and reports back
 * through a handler. installApk then opens the saved file, but only after the package name and
 * signature check passes. saveFileName is set by the private download, so installApk relies on a
 * download having run first on the same instance.
 */
package com.syterix.guangmingyingyuan.updateversion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.syterix.mylibbase.ApkUtils;
import com.syterix.mylibbase.MyToast;
import com.syterix.mylibbase.file.StoragePathHelper;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallApk {

	private final static Logger Log = Logger.getLogger(InstallApk.class);
	
	/**
	 * Remote version; a download is offered only when it is strictly greater than the installed
	 * version code.
	 */
	public int versionCode = -1; //APK版本号
	
	public String apkDownloadAddress = ""; //APK下载地址
	
	/**
	 * Stays null when any folder level could not be created; download and clearFilesBySavePath
	 * then do nothing.
	 */
	public String mSavePath = null; //文件保存路径
	
	public String saveFileName = null; //保存文件名称
	
	Context context;

	public InstallApk(Context context,int versionCode,String apkDownloadAddress) {
		this.context = context;
		this.versionCode = versionCode;
		this.apkDownloadAddress = apkDownloadAddress;
		// Builds root/package name/updateAPK one level at a time, checking that each exists before
		// going deeper; e.g. root /r and package a.b give /r/a.b/updateAPK.
		File rootFile = createFolder(StoragePathHelper.getRootFilePath() + File.separator);
		if (rootFile.exists()) {
			rootFile = createFolder(rootFile.getAbsolutePath() + File.separator
					+ context.getPackageName() + File.separator);
			if (rootFile.exists()) {
				rootFile = createFolder(rootFile
								.getAbsolutePath() + File.separator + "updateAPK");
				if (rootFile.exists()) {
					mSavePath = rootFile.getAbsolutePath();
				}
			}
		}
	}
	
	private File createFolder(String path) {
		File file = null;
		file = new File(path);
		// The result of mkdirs is not checked here; callers test exists() on the returned File
		// instead.
		if (!file.exists()) {
			file.mkdirs();
		}
		// chmod runs on every call, even for a folder that already existed.
		chmodApkPermission(file.getAbsolutePath());
		return file;
	}
	
	/**
	 * 获取当前的apk版本
	 * @return 未安装时返回-1
	 */
	public int getCurrentVersionCode() {
		// Stays -1 when the app is not installed, so any remote versionCode of 0 or more then
		// counts as newer.
		int result = -1;
		if(ApkUtils.isAppInstalled(context,context.getPackageName())){
			result = ApkUtils.getAPPVersionCode(context, context.getPackageName());
		}
		return result;
	}
	
	/**
	 * 检查版本
	 * @return downloadUrl 当需要下载时返回地址
	 */
	public String checkVersion() {
		int currVersionCode = getCurrentVersionCode();
		Log.info("checkVersion currVersionCode=" + currVersionCode);
		Log.info("checkVersion versionCode=" + versionCode);
		String downloadUrl = null;
		// Strict comparison: remote 12 against installed 11 returns the address, while 12 against
		// 12 returns null.
		if(versionCode>currVersionCode) {
			downloadUrl = apkDownloadAddress;
		}
		return downloadUrl;
	}
	
	public boolean download(xhr.xhrProgress progress, xhr.isStop cancelUpdate,Handler handler) {
		boolean result = false;
		// Re-checks the version, so an instance that is not newer returns false and starts no
		// thread.
		String downloadUrl = checkVersion();
		Log.info("download downloadUrl=" + downloadUrl);
		Log.info("download mSavePath=" + mSavePath);
		// Returns true as soon as the worker thread starts, not when the file is saved; the
		// outcome arrives later as message 0 (saved) or 1 (failed) on wHandler.
		if(!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(mSavePath)) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("downloadUrl", downloadUrl);
				obj.put("progress", progress);
				obj.put("cancelUpdate", cancelUpdate);
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			new Thread(new MyRunnable(obj, handler) {
				@Override
				public void run() {
					JSONObject obj = (JSONObject) this.obj;
					try {
						String downloadUrl = (String) obj.get("downloadUrl");
						// org.json drops a key put with a null value, so progress is read back
						// with opt and an instanceof test and may be null.
						xhr.xhrProgress progress =  obj.opt("progress") instanceof xhr.xhrProgress?(xhr.xhrProgress) obj.opt("progress"):null;
						// A null cancelUpdate is dropped the same way; get then throws
						// JSONException, which is logged, and no message is sent.
						xhr.isStop cancelUpdate = (xhr.isStop) obj.get("cancelUpdate");
						if(InstallApk.this.download(downloadUrl,progress,cancelUpdate)) {
							wHandler.sendEmptyMessage(0);
						}else {
							wHandler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				}
			}).start();
			result = true;
		}
		return result;
	}
	
	/**
	 * 删除下载文件夹中所有的文件
	 */
	public void clearFilesBySavePath() {
		Log.info("clearFilesBySavePath mSavePath=" + mSavePath);
		if(!TextUtils.isEmpty(mSavePath)) {
			File file = new File(mSavePath);
			if (file.exists()) {
				// Only direct children are deleted; listFiles returns null when the path cannot be
				// listed.
				File[] contents = file.listFiles();
				if (contents != null) {
					Log.info("download delete files");
					for (File f : contents) {
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * 下载
	 * @param downloadUrl 下载地址
	 * @return 下载并保存成功时返回true
	 */
	private boolean download(String downloadUrl,xhr.xhrProgress progress, xhr.isStop cancelUpdate) {
		boolean result = false;
		if(!TextUtils.isEmpty(downloadUrl)) {
			// Old downloads are removed first, so the folder holds only the file about to be
			// written.
			clearFilesBySavePath();
			// The name comes from the remote version, e.g. 12 gives 12.apk; installApk reads this
			// field later.
			saveFileName = versionCode + ".apk";
			Log.info("download mSavePath=" + mSavePath);
			Log.info("download saveFileName=" + saveFileName);
			xhr.xhrParameter parameter = new xhr.xhrParameter();
			parameter.url = downloadUrl;
			parameter.saveType = 2;
			parameter.savePath = mSavePath;
			parameter.readTimeout = 60000;
			parameter.saveFileName = saveFileName;
			parameter.requestHeaders = new ArrayList<>();
			HashMap<String,String> hashMap = new HashMap<>();
			// Header entries are field/value maps; bytes=0- asks for the whole file from its first
			// byte.
			hashMap.put("field", "Range");
			hashMap.put("value", "bytes=0-");
			parameter.requestHeaders.add(hashMap);
			xhr.xhrResponse xhrResponse = xhr.requestToServer(parameter, progress, cancelUpdate);
			// Codes 200-299 and 0 count as success, but the result is true only if the file also
			// exists on disk afterwards.
			if(xhrResponse != null && ((xhrResponse.code >= 200 && xhrResponse.code < 300) || xhrResponse.code == 0)) {
				File saveFile = new File(mSavePath, saveFileName);
				if (saveFile.exists()) {
					chmodApkPermission(saveFile.getAbsolutePath());
					result = true;
				}else{
					Log.info("download \u4fdd\u5b58\u6587\u4ef6\u5230STB\u5931\u8d25\u3002mSavePath=" + mSavePath);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * 安装apk文件
	 */
	public boolean installApk(){
		boolean started = false;
		if(context != null){
			File f = new File(mSavePath, saveFileName);
			// Checks run in order: file present, then package name and signature match; a failing
			// check returns false without starting any activity.
			if(!f.exists()){
				MyToast.show("\u4e0b\u8f7d\u5b89\u88c5\u6587\u4ef6\u4e0d\u5b58\u5728\uff01",1);
			}else if(!isSignedAsInstalledApp(f)){
				Log.info("installApk signature or package name of " + f.getAbsolutePath() + " does not match the installed app");
			}else{
				try {
					chmodApkPermission(f.getAbsolutePath());
					//Android默认调用file:///形式安装apk失败
					//Android7.0增加了对自定义文件URI暴露的检查，会抛出“FileUriExposedException”异常
					Intent it = new Intent(Intent.ACTION_VIEW);  
					// startActivity from a non-Activity context requires NEW_TASK.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Uri apkUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
						// The authority must match a FileProvider declared for this app; otherwise
						// getUriForFile throws and the exception is logged.
						apkUri = FileProvider.getUriForFile(this.context, "com.syterix.guangmingyingyuan.updateversion.provider", f);
						// The installer can read the content URI only through this temporary
						// grant.
						it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					} else {
						apkUri = Uri.fromFile(f);
					}
					Log.info("installApk apkUri.getPath()=" + apkUri.getPath());
					it.setDataAndType(apkUri, "application/vnd.android.package-archive");  
					this.context.startActivity(it);  
					// true means the installer screen was launched, not that installation
					// finished.
					started = true;
				}catch(Exception e){
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
		return started;
	}
	
	

	/**
	 * 删除APP
	 */
	public void deleteAPP(){
		Log.info("deleteAPP");
		try{
			// Opens the system uninstall screen for this app's own package; any failure is only
			// logged.
			Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
			uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(uninstallIntent);
		}catch(Exception e){
			ConfigureLog4J.printStackTrace(e, Log);
		}
		
	}
	
	/**
	 * 从apk文件中获取包名
	 * @param apkFilePath apk文件路径
	 * @return 失败时返回空字符串
	 */
	public String getPackageNameFromApk(Context ctx, String apkFilePath) {
		// An unparseable file makes getPackageArchiveInfo
		// return null, and the resulting exception yields "".
		try {
			PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(
					apkFilePath, PackageManager.GET_ACTIVITIES);
			return info.packageName;
		} catch (Exception e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return "";
	}
	
	private boolean isSignedAsInstalledApp(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			// Reads the signatures of the downloaded file without installing it, and those of the
			// running app.
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// The archive must declare this app's own package name.
			if (archiveInfo == null || installedInfo == null
					|| !context.getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			Signature[] archiveSignatures = archiveInfo.signatures;
			Signature[] installedSignatures = installedInfo.signatures;
			if (archiveSignatures == null || archiveSignatures.length == 0
					|| installedSignatures == null || installedSignatures.length == 0) {
				return false;
			}
			// Compared as sets, so order and duplicates are ignored: {A,B} matches {B,A}, but {A}
			// does not match {A,B}. Any exception on the way yields false.
			return new HashSet<Signature>(Arrays.asList(archiveSignatures))
					.equals(new HashSet<Signature>(Arrays.asList(installedSignatures)));
		} catch (Exception e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return false;
	}
	
	private boolean chmodApkPermission(String path){
		boolean result = false;
		try{
			Log.info("chmodApkPermission() path=" + path);
			if(!TextUtils.isEmpty(path)) {
				String command = "chmod 755 " + path;
				Process process = Runtime.getRuntime().exec(command);
				// The streams are closed without waiting for the process, so true means chmod was
				// launched, not that it succeeded.
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
				result = true;
				Log.info("chmodApkPermission() success...");
			}
		}catch(Exception e){
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return result;
	}
}
