package com.syterix.aqua.object;

import android.text.TextUtils;
import android.util.Base64;

import com.syterix.aqua.aqua;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The logged-in aqua user: the domain member read with the user's name and password. Its objectID
 * and secretAccessKey sign every later request (aqua.getRequestParameter, formatRequestURI).
 */
public class aquaUser extends aquaObject {
	private static Logger Log = Logger.getLogger(aquaUser.class);
	/** 用户签名密钥字段名 */
	public static final String ATTR_SECRET_ACCESS_KEY = "secretAccessKey";
	/** 用户签名密钥 */
	public String secretAccessKey = null;

	public aquaUser(aqua a, String userName, String pwd) {
		this(a, userName, pwd, a.mIPAddress, a.mDomainURI);
	}

	/**
	 * Logs in with GET domainUri + "cdmi_domain_members/" + userName under the aqua root of
	 * ipAddress, with Basic authorization. On success the object is not empty and the aqua's
	 * mUserName is set to the member's name, which aqua.hasLogin() compares.
	 */
	public aquaUser(aqua a, String userName, String pwd, String ipAddress, String domainUri) {
		super(a);
		objectType = aqua.CONTENT_TYPE_USER;
		if (TextUtils.isEmpty(userName) || pwd == null || TextUtils.isEmpty(ipAddress) || TextUtils.isEmpty(domainUri)) {
			return;
		}
		xhr.xhrParameter p = new xhr.xhrParameter();
		p.method = "GET";
		p.url = (ipAddress.toLowerCase().startsWith("http") ? ipAddress : "http://" + ipAddress) + a.aquaRoot + domainUri
				+ (domainUri.endsWith("/") ? "" : "/") + "cdmi_domain_members/" + UrlDeal.encodeURIComponent(userName);
		ArrayList<Map<String, String>> requestHeaders = new ArrayList<Map<String, String>>();
		String[][] headers = { { "Accept", aqua.CONTENT_TYPE_USER }, { "connection", "Keep-Alive" },
				{ "Authorization", "Basic " + Base64.encodeToString((userName + ":" + pwd).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) } };
		for (String[] header : headers) {
			Map<String, String> requestHeader = new HashMap<String, String>();
			requestHeader.put("field", header[0]);
			requestHeader.put("value", header[1]);
			requestHeaders.add(requestHeader);
		}
		p.requestHeaders = requestHeaders;
		xhr.xhrResponse response = xhr.requestToServer(p);
		if (response != null && response.code == 200 && !TextUtils.isEmpty(response.result)) {
			JSONObject json = JSONUtils.string2JSONObject(response.result);
			if (json != null && setByJSONObject(json)) {
				secretAccessKey = JSONUtils.getString(json, ATTR_SECRET_ACCESS_KEY);
			}
		}
		if (TextUtils.isEmpty(secretAccessKey) || TextUtils.isEmpty(objectName)) {
			Log.info("aquaUser login failed, user=" + userName + ", code=" + (response != null ? response.code : -1));
			objectID = null;
		} else {
			a.mUserName = objectName;
		}
	}
}
