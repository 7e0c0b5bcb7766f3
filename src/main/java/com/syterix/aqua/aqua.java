/*
 * Builds request URLs and xhr parameters for a CDMI-style REST service rooted at aquaRoot, and
 * signs them for the logged-in user. Each instance holds a server address, a domain URI and a
 * user. The thread pools and the database helper are static and shared by all instances. Callers
 * construct with a Context, which starts xhr and creates the database helper once, then set the
 * address and domain by constructor or setData, then log in. After that, formatRequestURI or
 * getRequestParameter add an HMAC-SHA1 signature over the method, content type, timestamp and
 * path, keyed with the user's secret access key. Static helpers convert between server time
 * strings and epoch milliseconds.
 */
package com.syterix.aqua;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.syterix.aqua.object.aquaUser;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class aqua {
	
	private static Logger Log = Logger.getLogger(aqua.class);
	/**
	 * These content types are sent as both Accept and Content-Type by getRequestParameter and are
	 * part of its signed string.
	 */
	public static final String CONTENT_TYPE_CONTAINER = "application/cdmi-container";
	public static final String CONTENT_TYPE_OBJECT = "application/cdmi-object";
	public static final String CONTENT_TYPE_OBJECT_AND_CONTAINER = "application/cdmi-node";
	public static final String CONTENT_TYPE_USER = "application/cdmi-user";
	/**
	 * Path prefix added to any request path that does not already start with it.
	 */
	public final String aquaRoot = "/aqua/rest/cdmi";
	public String mIPAddress;
	public String mDomainURI;
	/**
	 * Derived from mDomainURI by the constructor and setData; it replaces the ${userRoot}
	 * placeholder in formatPath.
	 */
	public String mUserRoot;
	public aquaUser mUser = null;
	/**
	 * login clears this and does not set it; hasLogin stays false until it is assigned and matches
	 * mUser.objectName, ignoring case.
	 */
	public String mUserName = null;
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Sized from the processor count: with 4 processors this pool has 16 threads and the
	 * attachment-upload pool below has 8.
	 */
	public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(cpuCount * 4, new MyDefaultThreadFactory("aqua"));
	public static final ExecutorService createAquaObjectHaveAttachmentTaskThreadPool = Executors.newFixedThreadPool(cpuCount * 2, new MyDefaultThreadFactory("createAquaObjectHaveAttachmentTask"));
	/**
	 * Shared by all instances and created by the first constructor that finds it null.
	 */
	public static AquaDatabaseHelperEx databaseEx = null;

	public aqua(Context context) {		
		xhr.start(context);
		if (databaseEx == null) {
			databaseEx = new AquaDatabaseHelperEx(context);
		}
	}

	public aqua(Context context, String nipAddress, String nDomainURI) throws Exception {
		if (TextUtils.isEmpty(nipAddress) || TextUtils.isEmpty(nDomainURI)) {
			throw new Exception("Some parameters are wrong.");
		}
		xhr.start(context);
		if (databaseEx == null) {
			databaseEx = new AquaDatabaseHelperEx(context);
		}
		mIPAddress = nipAddress;
		mDomainURI = nDomainURI;
		// Keeps the characters from index 13 up to, but not including, the last character. A
		// domain URI of 13 characters or fewer makes substring throw.
		mUserRoot = mDomainURI.substring(13, mDomainURI.length() - 1);
	}

	protected void finalize() throws Throwable {

		super.finalize();
	}

	public boolean equals(Object obj) {
		// Logs the class name of the argument before comparing it.
		Log.info("equals:obj.getClass().getName()=" + obj.getClass().getName());
		if (this == obj) {
			return true;
		} else if (obj.getClass().getName().compareTo(this.getClass().getName()) == 0) {
			// Compares the other instance's address, domain and user name through the
			// four-argument overload, with empty strings in place of nulls.
			aqua tmp = (aqua) obj;
			String vIPAddress = tmp.mIPAddress;
			if (vIPAddress == null) {
				vIPAddress = "";
			}
			String vDomainURI = tmp.mDomainURI;
			if (vDomainURI == null) {
				vDomainURI = "";
			}
			String vObjectName = "";
			if (tmp.mUser != null && tmp.mUser.objectName != null && tmp.mUser.objectName.length() > 0) {
				vObjectName = tmp.mUser.objectName;
			}
			return equals(vIPAddress, aquaRoot, vDomainURI, vObjectName);
		} else {
			return false;
		}
	}

	/**
	 * The address, root and domain are compared in order, stopping at the first mismatch. When
	 * this instance has no user name, vObjectName stays equal to nobjectName, so the name check
	 * passes for any non-null name.
	 */
	public boolean equals(String nipAddress, String naquaRoot, String nDomainURI, String nobjectName) {
		String vIPAddress = mIPAddress;
		if (vIPAddress == null) {
			vIPAddress = "";
		}
		String vaquaRoot = naquaRoot != null ? naquaRoot : "";
		String vDomainURI = mDomainURI;
		if (vDomainURI == null) {
			vDomainURI = "";
		}
		String vObjectName = nobjectName;
		if (mUser != null && mUser.objectName != null && mUser.objectName.length() > 0) {
			vObjectName = mUser.objectName;
		}
		boolean ret = true;
		if (vIPAddress.compareTo(nipAddress) != 0) {
			ret = false;
		}
		if (ret) {
			if (vaquaRoot.compareTo(naquaRoot) != 0) {
				ret = false;
			}
		}
		if (ret) {
			if (vDomainURI.compareTo(nDomainURI) != 0) {
				ret = false;
			}
		}
		if (ret) {
			String vObjectName1 = nobjectName != null ? nobjectName : "";
			if (vObjectName1.compareTo(vObjectName) != 0) {
				ret = false;
			}
		}
		return ret;
	}

	public void setData(String nipAddress, String nDomainURI) throws Exception {
		if (TextUtils.isEmpty(nipAddress) || TextUtils.isEmpty(nDomainURI)) {
			throw new Exception("Some parameters are wrong.");
		}
		mIPAddress = nipAddress;
		mDomainURI = nDomainURI;
		mUserRoot = mDomainURI.substring(13, mDomainURI.length() - 1);
	}

	public boolean hasLogin() {
		// Needs an address, a domain, the database helper, a non-empty user and an mUserName that
		// matches the user's objectName, ignoring case.
		if (TextUtils.isEmpty(mIPAddress) || TextUtils.isEmpty(mDomainURI) || databaseEx == null || TextUtils.isEmpty(mUserName)
				|| mUser == null || mUser.isEmpty() || !mUserName.equalsIgnoreCase(mUser.objectName)) {
			return false;
		}
		return true;
	}

	/**
	 * Expects a string of at least 19 characters such as 2020-01-02T03:04:05.000000Z. The text
	 * after the first 19 characters is dropped and the T becomes a space. The result is parsed in
	 * the default zone, then the current zone and DST offsets are added, so the text is read as
	 * UTC. A parse failure is logged and returns 0.
	 */
	public static long aquaTimeToLong(String AquaTime) {
		long ret = 0;
		if (!TextUtils.isEmpty(AquaTime)) {
			AquaTime = AquaTime.substring(0, 19);
			AquaTime = AquaTime.replace("T", " ");
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date t = date.parse(AquaTime);
				ret = t.getTime() + Calendar.getInstance().get(Calendar.ZONE_OFFSET)
						+ Calendar.getInstance().get(Calendar.DST_OFFSET);
			} catch (ParseException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return ret;
	}

	public static String domainUriToDomain(String nDomainUri) {
		String ret = "@";
		if (nDomainUri != null) {
			String[] namelist = nDomainUri.split("/");
			for (int i = namelist.length - 1; i > 1; i--) {
				if (i < namelist.length - 1) {
					ret += ".";
				}
				ret += namelist[i];
			}
		}
		return ret;
	}

	/**
	 * Reverses aquaTimeToLong by taking off the current zone and DST offsets and writing UTC text
	 * with a T and a .000000Z suffix. A value of zero or less returns null.
	 */
	public static String LongTimeToAquaTime(long LongTime) {
		String ret = null;
		if (LongTime > 0) {
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ret = date.format(new Date(LongTime - (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
					+ Calendar.getInstance().get(Calendar.DST_OFFSET)))).replace(" ", "T") + ".000000Z";
		}
		return ret;
	}

	public String formatPath(String path) {
		String npath = "";
		if (path != null) {
			npath = path;
			if (mUserRoot != null) {
				// With no user root set, the placeholder stays in the path unchanged.
				npath = path.replace("${userRoot}", mUserRoot);
			}
		}
		return npath;
	}

	public String formatRequestURI(String Method, String requestURI) {
		String ret;
		String queryString = "";
		String path = requestURI;
		// The query string, with its ?, is split off so that only the path segments get
		// percent-encoded.
		if (requestURI.contains("?")) {
			queryString = requestURI.substring(requestURI.indexOf("?"));
			path = requestURI.substring(0, requestURI.indexOf("?"));
		}
		String rawPath = path;
		String[] namelist = path.split("/");
		path = "";
		for (int i = 0; i < namelist.length; i++) {
			String name = namelist[i];
			name = UrlDeal.encodeURIComponent(name);
			path += "/" + name;
		}
		// A leading slash gives an empty first segment, so /a builds //a and is cut back to /a.
		if (path.startsWith("//")) {
			path = path.substring(1);
		}
		// split drops trailing empty segments, so the trailing slash of the raw path is added back
		// here.
		if (rawPath.endsWith("/")) {
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		if (path.indexOf(aquaRoot) == 0) {
			String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
			ret = ipAddress + path + queryString;
		} else {
			String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
			ret = ipAddress + aquaRoot + path + queryString;
		}
		// Only a logged-in user gets a token, and a URL that already carries aquatoken= is not
		// signed twice.
		if (mUser != null && !mUser.isEmpty() && !ret.contains("aquatoken=")) {
			String xAquaDate = String.valueOf(TimeUtil.aquaCurrentTimeMillis());
			// The string to sign is method, an empty content-type slot, the timestamp and the
			// root-prefixed path, one per line. A crypto failure is logged and leaves the
			// signature empty.
			String stringToSign = Method + "\n\n" + xAquaDate + "\n" + (path.indexOf(aquaRoot) != 0 ? aquaRoot + path : path);
			String signature = "";
			try {
				// HMAC-SHA1 signature keyed with the user's secret access key
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(mUser.secretAccessKey.getBytes("UTF-8"), "HmacSHA1"));
				byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF-8"));
				signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
			} catch (NoSuchAlgorithmException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} catch (UnsupportedEncodingException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} catch (InvalidKeyException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			// A URL that already has a query gets the token appended with &, and one without a
			// query starts it with ?.
			if (ret.indexOf("?") > 0) {
				ret += "&";
			} else {
				ret += "?";
			}
			try {
				ret += "aquatoken=" + URLEncoder.encode(mUser.objectID, "UTF-8") + ":" + URLEncoder.encode(signature, "UTF-8");
				ret += "&xaquadate=" + xAquaDate;
			} catch (UnsupportedEncodingException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return ret;
	}

	public String formatRequestURINoAuthorization(String requestURI) {
		String ret;
		// No encoding or signing is done: absolute http URLs are returned unchanged, and any other
		// path only gets the host, plus aquaRoot when it lacks it.
		if (requestURI.startsWith("http") == false) {
			if (requestURI.startsWith(aquaRoot) == true) {
				String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
				ret = ipAddress + requestURI;
			} else {
				String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
				ret = ipAddress + aquaRoot + requestURI;
			}
		} else {
			ret = requestURI;
		}
		return ret;
	}

	public xhr.xhrParameter getRequestParameter(String Method, String requestURI, String queryString,
			JSONObject putData, String contentType, boolean async) {
		// Parameters after ; such as a charset are removed, so only the bare type is sent in the
		// headers and signed.
		if (contentType != null && contentType.contains(";")) {
			contentType = contentType.substring(0, contentType.indexOf(";"));
		}
		xhr.xhrParameter parameter = new xhr.xhrParameter();
		parameter.method = Method;
		// The path is encoded the same way as in formatRequestURI, but the query string arrives
		// separately and is added after it with a ?.
		String[] namelist = requestURI.split("/");
		String path = "";
		for (int i = 0; i < namelist.length; i++) {
			String name = namelist[i];
			name = UrlDeal.encodeURIComponent(name);
			path += "/" + name;
		}
		if (path.startsWith("//")) {
			path = path.substring(1);
		}
		if (requestURI.endsWith("/")) {
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		if (path.indexOf(aquaRoot) == 0) {
			String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
			parameter.url = ipAddress + path + (queryString != null ? "?" + queryString : "");
		} else {
			String ipAddress = mIPAddress.toLowerCase().startsWith("http") ? mIPAddress : "http://" + mIPAddress;
			parameter.url = ipAddress + aquaRoot + path + (queryString != null ? "?" + queryString : "");
		}
		// Each header is a map holding a field key and a value key. Accept and Content-Type are
		// added only when a content type is given, and Keep-Alive is always sent.
		ArrayList<Map<String, String>> requestHeaders = new ArrayList<Map<String, String>>();
		Map<String, String> requestHeader = new HashMap<String, String>();
		if (contentType != null && contentType.length() > 0) {
			requestHeader.put("field", "Accept");
			requestHeader.put("value", contentType);
			requestHeaders.add(requestHeader);
			requestHeader = new HashMap<String, String>();
			requestHeader.put("field", "Content-Type");
			requestHeader.put("value", contentType);
			requestHeaders.add(requestHeader);
			requestHeader = new HashMap<String, String>();
		}
		requestHeader.put("field", "connection");
		requestHeader.put("value", "Keep-Alive");
		requestHeaders.add(requestHeader);
		if (mUser != null && !mUser.isEmpty() && !parameter.url.contains("aquatoken=")) {
			String xAquaDate = String.valueOf(TimeUtil.aquaCurrentTimeMillis());
			// Unlike the URL token, this signed string includes the content type. The signature
			// goes in an Authorization header of the form AQUA objectID:signature, alongside
			// x-aqua-date.
			String stringToSign = Method + "\n" + contentType + "\n" + xAquaDate + "\n"
					+ (path.indexOf(aquaRoot) != 0 ? aquaRoot + path : path);
			String signature = "";
			try {
				// HMAC-SHA1 signature keyed with the user's secret access key
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(mUser.secretAccessKey.getBytes("UTF-8"), "HmacSHA1"));
				byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF-8"));
				signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
			} catch (NoSuchAlgorithmException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} catch (UnsupportedEncodingException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} catch (InvalidKeyException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			requestHeader = new HashMap<String, String>();
			requestHeader.put("field", "Authorization");
			requestHeader.put("value", "AQUA " + mUser.objectID + ":" + signature);
			requestHeaders.add(requestHeader);
			requestHeader = new HashMap<String, String>();
			requestHeader.put("field", "x-aqua-date");
			requestHeader.put("value", xAquaDate);
			requestHeaders.add(requestHeader);
		}
		// For object bodies, a cdmi_size found in the body's metadata is also sent as the
		// x-aqua-file-truncate header.
		if (putData != null && !TextUtils.isEmpty(contentType) && contentType.equals(CONTENT_TYPE_OBJECT)) {
			JSONObject metadata = putData.optJSONObject("metadata");
			if (null != metadata) {
				String truncate = JSONUtils.getString(metadata, "cdmi_size");
				if (!TextUtils.isEmpty(truncate)) {
					requestHeader = new HashMap<String, String>();
					requestHeader.put("field", "x-aqua-file-truncate");
					requestHeader.put("value", truncate);
					requestHeaders.add(requestHeader);
				}
			}

		}
		parameter.requestHeaders = requestHeaders;
		parameter.async = async;
		if (putData != null) {
			parameter.putData = putData;
		}
		return parameter;
	}

	/**
	 * The user and name are cleared before the attempt, so a failed login leaves the instance
	 * logged out. Only a non-empty aquaUser counts as success.
	 */
	public synchronized boolean login(String nUserName, String npwd) {
		boolean bRet = false;
		mUser = null;
		mUserName = null;
		aquaUser auser = new aquaUser(this, nUserName, npwd);
		if (!auser.isEmpty()) {
			mUser = auser;
			bRet = true;
		}
		return bRet;
	}
	
	public synchronized boolean login(String nUserName, String npwd,String ipAddress,String domainUri) {
		boolean bRet = false;
		mUser = null;
		mUserName = null;
		aquaUser auser = new aquaUser(this, nUserName, npwd,ipAddress,domainUri);
		if (!auser.isEmpty()) {
			mUser = auser;
			bRet = true;
		}
		return bRet;
	}

	public void loginByHandler(String nUserName, String npwd, Handler wHandler) {
		// The credentials are packed into a JSON object so the runnable can read them back from
		// this.obj on a pool thread.
		JSONObject tmpData = new JSONObject();
		try {
			tmpData.put("userName", nUserName);
			tmpData.put("pwd", npwd);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		MyRunnable runnable = new MyRunnable(tmpData, wHandler) {
			public void run() {
				JSONObject tmpData = (JSONObject) this.obj;
				String userName = JSONUtils.getString(tmpData, "userName");
				String pwd = JSONUtils.getString(tmpData, "pwd");
				// The handler receives what 0 on success and 1 on failure.
				Message msg = new Message();
				msg.what = 0;
				if (!aqua.this.login(userName, pwd)) {
					msg.what = 1;
				}
				this.wHandler.sendMessage(msg);
			}
		};
		aqua.fixedThreadPool.execute(runnable);
	}

	/**
	 * Logs out, then drops the server address, domain and user root; setData must be called before
	 * building any further requests.
	 */
	public void clear() {
		logout();
		mIPAddress = null;
		mDomainURI = null;
		mUserRoot = null;
	}

	public void logout() {
		mUser = null;
		mUserName = null;
	}
}
