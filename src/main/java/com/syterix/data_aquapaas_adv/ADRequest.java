/*
 * Builds, signs and sends REST requests to an advertising server, and keeps the user's login
 * credentials for them. Server addresses, the app key and secret, and the credentials come from a
 * content provider row keyed by a server profile, from a JSON object, or from constructor
 * arguments. getRequestParameter turns a method, a path and parameters into a URL with a query
 * string, headers and an HMAC-SHA1 signature. getXhrResponse wraps it with token-expiry checks, a
 * login on a single-thread executor, and one retry after a 400. A successful login writes the new
 * tokens back to the provider row through a main-looper handler, and toJSONObject emits the keys
 * the JSON constructors read.
 */
package com.syterix.data_aquapaas_adv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.syterix.mylibbase.DeviceUtils;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class ADRequest {
	/**
	 * User kinds. toString gives the lowercase wire value stored in user_type. getXhrResponse
	 * compares that value with "guest", and getRequestParameter sends it as x-third-party unless
	 * it is general or guest.
	 */
	public enum EUserType {
		BOSS("boss"), aqua("aqua"), general("general"), guest("guest");
		private String name;

		private EUserType(String userName) {
			name = userName;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Matches exact, case-sensitive strings. Any other input, including "guest" or null,
		 * returns null.
		 */
		public static EUserType getByName(String userName) {
			EUserType list = null;
			if ("aqua".equals(userName)) {
				list = aqua;
			} else if ("BOSS".equals(userName)) {
				list = BOSS;
			} else if ("general".equals(userName)) {
				list = general;
			}
			return list;
		}
	}	
	
	public final static String X_AQUA_DEVICE_MODEL_TV = "tv";
	public final static String X_AQUA_DEVICE_MODEL_MOBILE = "mobile";
	public final static String X_AQUA_DEVICE_MODEL_UNKNOWN = "unknown";
	/**
	 * Prepended to relative paths that do not already start with "/aquapaas". It is added both in
	 * the URL and in the signed path.
	 */
	private static final String root_path = "/aquapaas_adv/rest";
	public static final String ATTR_USER_NAME = "user_name";
	public static final String ATTR_USER_TYPE = "user_type";
	public static final String ATTR_USER_ID = "user_id";
	public static final String ATTR_ACCESS_TOKEN = "access_token";
	public static final String ATTR_TOKEN_LIFE = "token_life";
	public static final String ATTR_REFRESH_TOKEN = "refresh_token";

    public static final String SERVER_PROFILE_DEFAULT = "default";

	private static final Logger Log = Logger.getLogger(ADRequest.class);
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Shared by all instances. The Handler-based getXhrResponse runs each request here, with four
	 * threads per available processor, e.g. 16 threads on a 4-core device.
	 */
	public final static ExecutorService fixedThreadPool = Executors
			.newFixedThreadPool(cpuCount * 4, new MyDefaultThreadFactory("ADRequest"));
	/**
	 * Per-instance single thread, so logins for one instance run one at a time. getXhrResponse
	 * also synchronizes on this object, so only one caller at a time waits for a login.
	 */
	private final ExecutorService logingSingleThread = Executors
			.newSingleThreadExecutor(new MyDefaultThreadFactory("aquaPaas login"));

	protected String app_key = null;
	protected String app_secret = null;

	public String adServerAddress = null;
	public String bootAdItemAddress = null;
	public String adItemAddress = null;
 
	/**
	 * Sent as the "model" field of the x-aqua-device header.
	 */
	public String deviceModel = X_AQUA_DEVICE_MODEL_UNKNOWN;
	/**
	 * Set true by the single-string constructor, and carried through JSON by toJSONObject and the
	 * JSON constructors.
	 */
	public boolean isCableConnect = false;

	public String user_name = null;
	public String user_type = EUserType.general.toString();
	/**
	 * A non-empty password makes login use the basic-auth endpoint. Otherwise login uses the
	 * direct endpoint with user_name in the path.
	 */
	public String password = null;
	public String user_id = null;

	public String access_token = null;
	/**
	 * Lifetime in seconds: getXhrResponse divides the token's age in milliseconds by 1000 before
	 * comparing it with this value.
	 */
	public long token_life = 0;
	public String refresh_token = null;
	/**
	 * Millisecond timestamp from TimeUtil.aquaCurrentTimeMillis taken when the token was obtained;
	 * 0 when cleared.
	 */
	public long getTokenTime = 0;
	/**
	 * Set when user_id, access_token, refresh_token and a positive token_life are present. Its
	 * monitor also guards the credential fields during login, expiry clearing and request
	 * building.
	 */
	final public AtomicBoolean userIsLogin = new AtomicBoolean(false);
	public Context mContext = null;
	/**
	 * Key of the provider row that the constructor reads and that is updated after login. An empty
	 * value disables both.
	 */
	public String serverProfile = null;

    public ADRequest() {


    }

	/**
	 * Loads settings from the content provider row whose adRequest_serverProfile equals
	 * serverProfile. With a null context or an empty profile, or if the query throws or finds no
	 * row, every field keeps its default.
	 */
	public ADRequest(Context context,String serverProfile) {
		mContext = context;
		this.serverProfile = serverProfile;
		if ((mContext != null) && !TextUtils.isEmpty(serverProfile)) {
			Cursor cursor = null;
			try {
				Uri uri = Uri.parse("content://com.syterix.eventhubservice.provider/adRequestTable");
				// The getString and getLong indexes below follow this projection's order, so
				// bootAdItemAddress is index 12. Adding or reordering columns means changing the
				// indexes too.
				cursor = mContext.getContentResolver().query(uri,
						new String[] { "adRequest_adAddress", "adRequest_adItemAddress", "adRequest_appKey",
								"adRequest_appSecret", "adRequest_deviceModel", "adRequest_userName",
								"adRequest_userType", "adRequest_userId", "adRequest_accessToken",
								"adRequest_getTokenTime", "adRequest_tokenLife", "adRequest_refreshToken",
								"adRequest_bootAdItemAddress" },
						"adRequest_serverProfile=\"" + this.serverProfile + "\"", null, null);
				
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			if (cursor != null) {
				// An empty cursor is closed and ignored; only the first row is used.
				if (!((cursor.getCount() > 0) && cursor.moveToFirst())) {
					cursor.close();
				} else {
					adServerAddress = cursor.getString(0);
					adItemAddress = cursor.getString(1);					
					bootAdItemAddress = cursor.getString(12);

					if ((adServerAddress != null) && (adServerAddress.length() > 0)
							&& (!adServerAddress.contains("://")))
						adServerAddress = "http://" + adServerAddress;
					Log.info("adServerAddress="+adServerAddress);
					if ((adItemAddress != null) && (adItemAddress.length() > 0)
							&& (!adItemAddress.contains("://")))
						adItemAddress = "http://" + adItemAddress;
					Log.info("adItemAddress="+adItemAddress);
					if ((bootAdItemAddress != null) && (bootAdItemAddress.length() > 0)
							&& (!bootAdItemAddress.contains("://")))
						bootAdItemAddress = "http://" + bootAdItemAddress;
					// A missing boot item address falls back to the ordinary item address.
					if(TextUtils.isEmpty(bootAdItemAddress) && !TextUtils.isEmpty(adItemAddress)){
						bootAdItemAddress = adItemAddress;
					}
					Log.info("bootAdItemAddress="+bootAdItemAddress);

					app_key = cursor.getString(2);
					app_secret = cursor.getString(3);
					deviceModel = cursor.getString(4);
					user_name = cursor.getString(5);
					Log.info("user_name="+user_name);
					user_type = cursor.getString(6);
					user_id = cursor.getString(7);
					Log.info("user_id="+user_id);
					access_token = cursor.getString(8);
					getTokenTime = cursor.getLong(9);
					token_life = cursor.getLong(10);
					refresh_token = cursor.getString(11);
					cursor.close();
					// The stored token counts as a login only when all four parts are present and
					// token_life is positive. Otherwise the first getXhrResponse logs in again.
					if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(access_token)
							&& !TextUtils.isEmpty(refresh_token) && (token_life > 0))
						userIsLogin.set(true);					
				}
			}
		}
	}

	public ADRequest(String serverName) {
		adServerAddress = serverName;
		isCableConnect = true;
	}

    /**
     * The bootAdItemAddress parameter shadows the field, so it is normalized first and then copied
     * into this.bootAdItemAddress. When it is empty, the field falls back to the item address.
     */
    public ADRequest(String serverName, String bootAdItemAddress, String itemAddress) {
        adServerAddress = serverName;
        if ((adServerAddress != null) && (adServerAddress.length() > 0) && (!adServerAddress.contains("://")))
            adServerAddress = "http://" + adServerAddress;

        adItemAddress = itemAddress;
        if ((adItemAddress != null) && (adItemAddress.length() > 0) && (!adItemAddress.contains("://")))
            adItemAddress = "http://" + adItemAddress;


        if ((bootAdItemAddress != null) && (bootAdItemAddress.length() > 0) && (!bootAdItemAddress.contains("://")))
            bootAdItemAddress = "http://" + bootAdItemAddress;
        this.bootAdItemAddress  = bootAdItemAddress;
        if(TextUtils.isEmpty(this.bootAdItemAddress) && !TextUtils.isEmpty(adItemAddress)){
            this.bootAdItemAddress = adItemAddress;
        }
    }

	/**
	 * Uses itemAddress for both the boot and the ordinary item address.
	 */
	public ADRequest(String serverName, String itemAddress) {
        this(serverName,itemAddress,itemAddress);
	}

	public ADRequest(String serverName, String bootAdItemAddress, String itemAddress, String device_model) {
        this(serverName,bootAdItemAddress,itemAddress);
		deviceModel = device_model;
	}

	/**
	 * Keys set here make getRequestParameter add app_key, timestamp and the x-aqua-sign header.
	 */
	public ADRequest(String serverName, String bootAdItemAddress, String itemAddress,String deviceModel, String appKey, String appSecret) {
        this(serverName,bootAdItemAddress,itemAddress,deviceModel);
		app_key = appKey;
		app_secret = appSecret;
	}

	public ADRequest(JSONObject json, String appKey, String appSecret) {
		if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
			app_key = appKey;
			app_secret = appSecret;
		} else {
			app_key = JSONUtils.getString(json, "app_key");
			app_secret = JSONUtils.getString(json, "app_secret");
		}
        serverProfile = JSONUtils.getString(json, "serverProfile");

		adServerAddress = JSONUtils.getString(json, "adServerAddress");
		adItemAddress = JSONUtils.getString(json, "adItemAddress");
        bootAdItemAddress = JSONUtils.getString(json, "bootAdItemAddress");
        if(TextUtils.isEmpty(bootAdItemAddress) && !TextUtils.isEmpty(adItemAddress)){
            bootAdItemAddress = adItemAddress;
        }
		deviceModel = JSONUtils.getString(json, "deviceModel", deviceModel);
		isCableConnect = JSONUtils.getBoolean(json, "isCableConnect", isCableConnect);
		user_name = JSONUtils.getString(json, "user_name", user_name);

		user_type = JSONUtils.getString(json, "user_type", user_type);
		user_id = JSONUtils.getString(json, "user_id", user_id);
		access_token = JSONUtils.getString(json, "access_token", access_token);

		getTokenTime = JSONUtils.getLong(json, "getTokenTime", getTokenTime);
		token_life = JSONUtils.getLong(json, "token_life", token_life);
		refresh_token = JSONUtils.getString(json, "refresh_token", refresh_token);

		if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token)
				&& (token_life > 0))
			userIsLogin.set(true);
	}

	/**
	 * With a context and a non-empty serverProfile, the provider row wins and the rest of the JSON
	 * is ignored. Otherwise every field is read from the JSON, as in the JSON-and-keys constructor
	 * but without key overrides.
	 */
	public ADRequest(Context context, JSONObject json) {
		this(context,JSONUtils.getString(json, "serverProfile"));
        if(context==null || TextUtils.isEmpty(JSONUtils.getString(json, "serverProfile"))){

            serverProfile = JSONUtils.getString(json, "serverProfile");
            app_key = JSONUtils.getString(json, "app_key");
            app_secret = JSONUtils.getString(json, "app_secret");

            adServerAddress = JSONUtils.getString(json, "adServerAddress");
            adItemAddress = JSONUtils.getString(json, "adItemAddress");
            bootAdItemAddress = JSONUtils.getString(json, "bootAdItemAddress");
            if(TextUtils.isEmpty(bootAdItemAddress) && !TextUtils.isEmpty(adItemAddress)){
                bootAdItemAddress = adItemAddress;
            }


            deviceModel = JSONUtils.getString(json, "deviceModel", deviceModel);
            isCableConnect = JSONUtils.getBoolean(json, "isCableConnect", isCableConnect);
            user_name = JSONUtils.getString(json, "user_name", user_name);

            user_type = JSONUtils.getString(json, "user_type", user_type);
            user_id = JSONUtils.getString(json, "user_id", user_id);
            access_token = JSONUtils.getString(json, "access_token", access_token);

            getTokenTime = JSONUtils.getLong(json, "getTokenTime", getTokenTime);
            token_life = JSONUtils.getLong(json, "token_life", token_life);
            refresh_token = JSONUtils.getString(json, "refresh_token", refresh_token);

            if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token)
                    && (token_life > 0))
                userIsLogin.set(true);
        }
	}
	

	/**
	 * Does not touch the login flag or the stored tokens. userType must be non-null, since
	 * toString is called on it.
	 */
	public void setUser(String userName, EUserType userType) {
		user_name = userName;
		user_type = userType.toString();
	}

	/**
	 * Stores the password for basic-auth login and leaves the user type unchanged.
	 */
	public void setUser(String userName, String passWord) {
		user_name = userName;
		password = passWord;
	}

	/**
	 * Marks the user as logged in only when the three strings are non-null and tokenLife is
	 * positive. Unlike the constructors, it checks for null rather than emptiness, and it never
	 * clears the flag.
	 */
	public void setUser(String userName, String userType, String userId, String reqAccessToken, long tokenLife,
                        long reqGetTokenTime, String reqRefreshToken) {
		user_name = userName;
		user_type = userType;
		user_id = userId;
		access_token = reqAccessToken;
		getTokenTime = reqGetTokenTime;
		token_life = tokenLife;
		refresh_token = reqRefreshToken;
		if ((user_id != null) && (access_token != null) && (refresh_token != null) && (token_life > 0))
			userIsLogin.set(true);
	}

	/**
	 * Stamps the token with the current time, so token_life counts from this call.
	 */
	public void setUser(String userName, String userType, String userId, String reqAccessToken, long tokenLife,
			String reqRefreshToken) {
		long now = TimeUtil.aquaCurrentTimeMillis();
		setUser(userName, userType, userId, reqAccessToken, tokenLife, now, reqRefreshToken);
	}	
	
    // 将长时间转为格式 "yyyy-MM-ddTHH:mm:ssZ" 的时间
    public static String LongTimeToAquaTime(long longTime)
    {
        // Stays null for zero or negative input.
        String strDate = null;
        // 先将 长日期缩小 （TimeZone + DST_OFFSET）时间
        if (longTime > 0)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            int curZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
            int curDstOffset = Calendar.getInstance().get(Calendar.DST_OFFSET);
            // The formatter uses the local zone, so subtracting the current zone and DST offsets
            // makes it print UTC clock time. At UTC+8 with no DST, an instant at 12:00 UTC is
            // shifted to 04:00 UTC, which formats as 12:00 local, giving "...T12:00:00Z". The
            // offsets are those in force at call time.
            long newDate = longTime - (curZoneOffset + curDstOffset);
            Date date = new Date(newDate);
            strDate = sdf.format(date).replace(" ", "T") + "Z";
        }
        return strDate;
    }
    
    /**
     * Parses three timestamp forms into epoch milliseconds. Null or empty input and unparsable
     * dates return 0. Any non-empty input needs at least 19 characters, because the first 19 are
     * always cut out as the date and time.
     */
    public static long strDateToLong(String strDate)
    {
        long longTime = 0;
        if (TextUtils.isEmpty(strDate))
        {

        }
        else if ((strDate.toLowerCase()).endsWith("z"))
        {
            // "yyyy-MM-ddTHH:mm:ssZ" 方式转为长整型
            String strTmpDate = new String(strDate).substring(0, 19).replace("T", " ");
            // The "Z" form is parsed as local time and then shifted by the current zone and DST
            // offsets. At UTC+8, "...T12:00:00Z" parses to 04:00 UTC, and adding 8 hours gives
            // 12:00 UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateTmp;
            try
            {
                dateTmp = sdf.parse(strTmpDate);
                longTime = dateTmp.getTime();
                longTime += Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                longTime += Calendar.getInstance().get(Calendar.DST_OFFSET);
            }
            catch (ParseException e)
            {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
        else if ((strDate.lastIndexOf("+") == strDate.length() - 5)
                || (strDate.lastIndexOf("-") == strDate.length() - 5))
        {
            // "yyyy-MM-ddTHH:mm:ss+0800" 方式转为长整型
            String sign = strDate.substring(strDate.length() - 5);
            // The offset is the last five characters: a sign, then HHmm. TmpLongTime holds it in
            // milliseconds, e.g. "+0800" gives 28,800,000 and "-0530" gives -19,800,000. Non-digit
            // hours or minutes make Integer.parseInt throw, and that exception is not caught here.
            String strTmpSign = sign.substring(0, 1);
            String tmpHour = sign.substring(1, 3);
            String tmpMinute = sign.substring(3, 5);
            int TmpLongTime = 0;
            if ("+".equals(strTmpSign))
                TmpLongTime = 0 + (Integer.parseInt(tmpHour) * 60 * 60 + Integer.parseInt(tmpMinute) * 60) * 1000;
            else
                TmpLongTime = 0 - (Integer.parseInt(tmpHour) * 60 * 60 + Integer.parseInt(tmpMinute) * 60) * 1000;
            String strTmpDate = new String(strDate).substring(0, 19).replace("T", " ");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateTmp;
            try
            {
                dateTmp = sdf.parse(strTmpDate);
                // Parsing as local time, subtracting the stated offset and adding the device
                // offset yields UTC. On a UTC+8 device, "...T20:00:00+0800" parses to 12:00 UTC;
                // minus 8 hours is 04:00 UTC; plus 8 hours is 12:00 UTC.
                longTime = dateTmp.getTime() - TmpLongTime;
                longTime += Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                longTime += Calendar.getInstance().get(Calendar.DST_OFFSET);
            }
            catch (ParseException e)
            {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
        else
        {
            // "yyyy-MM-ddTHH:mm:ss" 方式转为长整型
            String strTmpDate = new String(strDate).substring(0, 19).replace("T", " ");
            // Strings with neither a trailing Z nor a five-character ±HHmm suffix are read as
            // device-local time, with no offset added. In a plain 19-character string the last "-"
            // sits inside the date, so it never passes the offset test.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date dateTmp;
            try
            {
                dateTmp = sdf.parse(strTmpDate);
                longTime = dateTmp.getTime();
            }
            catch (ParseException e)
            {
                ConfigureLog4J.printStackTrace(e, Log);
            }
        }
        return longTime;
    }	

	/**
	 * Returns null when adServerAddress, method or uri is empty. Otherwise it returns a parameter
	 * holding the full URL, the headers, the body and the async flag. A non-null jsonParam passed
	 * in is modified when uri carries a query string.
	 */
	public xhr.xhrParameter getRequestParameter(String method, String uri, JSONObject jsonParam, JSONObject putData, JSONArray putArrayData,
			String putStringData, boolean async) {
		xhr.xhrParameter xhr_parameter = null;
		if (!(TextUtils.isEmpty(adServerAddress)) && !TextUtils.isEmpty(method) && (!TextUtils.isEmpty(uri))) {
			xhr_parameter = new xhr.xhrParameter();
			xhr_parameter.method = method;
			String usedUri = uri;
			String httpPrefix = "";
			if (usedUri.startsWith("http") && usedUri.contains("//")) {
				httpPrefix = usedUri.substring(0, usedUri.indexOf("//") + 2);
				usedUri = usedUri.substring(httpPrefix.length());
				if (usedUri.contains("/")) {
					httpPrefix = httpPrefix + usedUri.substring(0, usedUri.indexOf("/"));
					usedUri = usedUri.substring(usedUri.indexOf("/"));
				} else {
					httpPrefix = httpPrefix + usedUri;
					usedUri = "";
				}				
			}
			String sign_uri = usedUri;
			String tmp_string = "";
			// Query pairs move into jsonParam, so they are signed and re-appended like any other
			// parameter. A key already in jsonParam keeps its value. Parts without exactly one
			// "=", such as "flag" or "a=b=c", are dropped.
			if (usedUri.contains("?")) {
				sign_uri = usedUri.substring(0, usedUri.indexOf("?"));
				tmp_string = usedUri.substring(usedUri.indexOf("?") + 1);
				String[] tmp_string_arr = tmp_string.split("&");
				if (tmp_string_arr.length > 0) {
					if (jsonParam == null)
						jsonParam = new JSONObject();
					for (int i = 0; i < tmp_string_arr.length; i++) {
						String[] tmp_string_key_value = tmp_string_arr[i].split("=");
						if ((tmp_string_key_value.length == 2) && !jsonParam.has(tmp_string_key_value[0])) {
							try {
								jsonParam.put(tmp_string_key_value[0], tmp_string_key_value[1]);
							} catch (JSONException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							}
						}
					}
				}
			}
			// Each path segment is URL-encoded separately, so the slashes survive. "/users/me"
			// splits into "", "users" and "me", which builds "//users/me"; the extra leading slash
			// is then removed.
			String[] uri_params = sign_uri.split("/");
			String safe_uri = "";
			for (int i = 0; i < uri_params.length; i++) {
				safe_uri = safe_uri + "/" + UrlDeal.encodeURIComponent(uri_params[i]);
			}
			if (safe_uri.startsWith("//")) {
				safe_uri = safe_uri.substring(1);
			}
			// String.split drops trailing empty segments, so a trailing slash is put back here.
			if (sign_uri.endsWith("/") && !safe_uri.endsWith("/")) {
				safe_uri = safe_uri + "/";
			}
			if (!TextUtils.isEmpty(httpPrefix)) {
				xhr_parameter.url = httpPrefix + safe_uri;
			} else {
				// Only relative paths get root_path and adServerAddress. sign_uri keeps the
				// unencoded path, so the signature covers the raw path while the URL carries the
				// encoded one.
				if (!safe_uri.startsWith("/aquapaas"))
					safe_uri = root_path + safe_uri;
				if (!sign_uri.startsWith("/aquapaas"))
					sign_uri = root_path + sign_uri;
				
				xhr_parameter.url = adServerAddress + safe_uri;
			}
			// Collects the name of every query parameter appended below. The names are sorted
			// later to build the string to sign.
			ArrayList<String> paramsList = new ArrayList<String>();

			// The timestamp goes both into the URL and into the signed string, so both must use
			// this one value.
			String timestamp = LongTimeToAquaTime(TimeUtil.aquaCurrentTimeMillis());
			if (!TextUtils.isEmpty(app_key) && !TextUtils.isEmpty(app_secret)) {
				xhr_parameter.url = xhr_parameter.url + "?app_key=" + UrlDeal.encodeURIComponent(app_key) + "&timestamp="
						+ UrlDeal.encodeURIComponent(timestamp);
				paramsList.add("app_key");
				paramsList.add("timestamp");
			}
			// Holding userIsLogin stops a concurrent login or expiry from clearing access_token
			// and user_id between the flag check and their use.
			synchronized (userIsLogin) {
				if (userIsLogin.get()) {
					// A request that carries refresh_token in jsonParam does not get access_token
					// added. A user_id in jsonParam replaces the stored one.
					if (!(jsonParam != null && jsonParam.has("refresh_token"))) {
						xhr_parameter.url += (xhr_parameter.url.contains("?") ? "&" : "?") + "access_token="
								+ UrlDeal.encodeURIComponent(access_token);
						paramsList.add("access_token");
					}
					if (!(jsonParam != null && jsonParam.has("user_id"))) {
						xhr_parameter.url += (xhr_parameter.url.contains("?") ? "&" : "?") + "user_id="
								+ UrlDeal.encodeURIComponent(user_id);
						paramsList.add("user_id");
					}
				}
				if (jsonParam != null) {
					try {
						// Values are read with getString, which converts non-string values to
						// text. A JSONException is logged and stops the adding of the remaining
						// parameters.
						JSONArray paramArr = jsonParam.names();
						if (paramArr != null) {
							for (int i = 0; i < paramArr.length(); i++) {
								xhr_parameter.url += (xhr_parameter.url.contains("?") ? "&" : "?")
										+ paramArr.getString(i) + "="
										+ UrlDeal.encodeURIComponent(jsonParam.getString(paramArr.getString(i)));
								paramsList.add(paramArr.getString(i));
							}
						}
					} catch (JSONException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				}
				ArrayList<Map<String, String>> requestHeader = new ArrayList<Map<String, String>>();
				Map<String, String> mapConnection = new HashMap<String, String>();
				mapConnection.put("field", "connection");
				mapConnection.put("value", "Keep-Alive");
				requestHeader.add(mapConnection);

				Map<String, String> mapDevice = new HashMap<String, String>();
				mapDevice.put("field", "x-aqua-device");
				// The device description is a JSON object, URL-encoded so it fits in a header
				// value.
				mapDevice.put("value", UrlDeal.encodeURIComponent(getX_Aqua_Device(deviceModel).toString()));
				requestHeader.add(mapDevice);

				if (!TextUtils.isEmpty(app_key) && !TextUtils.isEmpty(app_secret)) {
					// The string to sign is the method plus the unencoded path, then "?" and the
					// sorted names, each followed by ":value", all joined by ":". For example, GET
					// on /aquapaas_adv/rest/ads while logged in, with no other parameters, gives
					// "GET/aquapaas_adv/rest/ads?access_token:A:app_key:K:timestamp:T:user_id:U"
					// before encoding and lowercasing.
					String stringToSign = method + sign_uri;
					// Plain String.compareTo, so names are ordered by UTF-16 code unit and upper
					// case sorts before lower case.
					Collections.sort(paramsList, new Comparator<String>() {
						@Override
						public int compare(String o1, String o2) {
							return o1.compareTo(o2);
						}
					});					
					if (paramsList.size() > 0) {
						stringToSign += "?";
						for (int i = 0; i < paramsList.size(); i++) {
							if (i > 0)
								stringToSign += ":" + paramsList.get(i);
							else
								stringToSign += paramsList.get(i);
							if (paramsList.get(i).compareTo("app_key") == 0)
								stringToSign += ":" + app_key;
							else if (paramsList.get(i).compareTo("timestamp") == 0)
								stringToSign += ":" + timestamp;
							else if (paramsList.get(i).compareTo("access_token") == 0 && !TextUtils.isEmpty(access_token))
								stringToSign += ":" + access_token;
							else if (paramsList.get(i).compareTo("user_id") == 0 && !TextUtils.isEmpty(user_id))
								stringToSign += ":" + user_id;
							else {
								// A name whose value cannot be found adds only the name, with no
								// ":value" part.
								if (jsonParam != null)
									try {
										if (jsonParam.has(paramsList.get(i)))
											stringToSign += ":" + jsonParam.getString(paramsList.get(i));
									} catch (JSONException e) {
										ConfigureLog4J.printStackTrace(e, Log);
									}
							}
						}
					}
					// The server must rebuild exactly this form: URL-encoded, then lowercased,
					// then HMAC-SHA1 keyed with the UTF-8 bytes of app_secret, then Base64-encoded
					// without line breaks.
					stringToSign = UrlDeal.encodeURIComponent(stringToSign).toLowerCase();					
					Log.info("getRequestParameter:sign_uri=" + sign_uri);
					String signature = "";					
					Mac mac;
					try {
						mac = Mac.getInstance("HmacSHA1");
						byte[] secret_key_bytes = app_secret.getBytes("UTF-8");
						SecretKeySpec sk = new SecretKeySpec(secret_key_bytes, "HmacSHA1");
						mac.init(sk);
						byte[] sig = mac.doFinal(stringToSign.getBytes("UTF-8"));
						signature = Base64.encodeToString(sig, Base64.NO_WRAP);
					} catch (NoSuchAlgorithmException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					} catch (UnsupportedEncodingException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					} catch (InvalidKeyException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}

					// If the HMAC step throws, the header is still sent, with an empty signature.
					Map<String, String> mapSign = new HashMap<String, String>();
					mapSign.put("field", "x-aqua-sign");
					mapSign.put("value", signature);
					requestHeader.add(mapSign);
				}

				Map<String, String> mapAccept = new HashMap<String, String>();
				mapAccept.put("field", "Accept");
				mapAccept.put("value", "application/json,text/plain");
				requestHeader.add(mapAccept);
				// Any user type other than general or guest, compared case-insensitively, is sent
				// as x-third-party, e.g. "aqua" or "boss".
				if (!(TextUtils.isEmpty(user_type)) && !(user_type.toLowerCase().equals("general"))
						&& !(user_type.toLowerCase().equals("guest"))) {
					Map<String, String> mapThirdParty = new HashMap<String, String>();
					mapThirdParty.put("field", "x-third-party");
					mapThirdParty.put("value", user_type);
					requestHeader.add(mapThirdParty);
				}
				// Only one body is set, chosen in this order: text, JSON object, JSON array. Each
				// choice adds a matching Content-Type.
				if (putStringData != null) {
					xhr_parameter.putStringData = putStringData;
					Map<String, String> mapContentType = new HashMap<String, String>();
					mapContentType.put("field", "Content-Type");
					mapContentType.put("value", "text/plain");
					requestHeader.add(mapContentType);
				} else if (putData != null) {
					xhr_parameter.putData = putData;
					Map<String, String> mapContentType = new HashMap<String, String>();
					mapContentType.put("field", "Content-Type");
					mapContentType.put("value", "application/json");
					requestHeader.add(mapContentType);
				} else if (putArrayData != null) {
					xhr_parameter.putArrayData = putArrayData;
					Map<String, String> mapContentType = new HashMap<String, String>();
					mapContentType.put("field", "Content-Type");
					mapContentType.put("value", "application/json");
					requestHeader.add(mapContentType);
				}
				xhr_parameter.requestHeaders = requestHeader;
				xhr_parameter.async = async;
			}
		}

		return xhr_parameter;
	}	

	/**
	 * Builds the device description: name is MANUFACTURER_BRAND and type is PRODUCT_MODEL, each
	 * keeping the underscore even when a part is null. It adds the platform, the given model and
	 * the WLAN MAC address. A JSONException is logged, and the object built so far is returned.
	 */
	public static JSONObject getX_Aqua_Device(String deviceModel) {
		String x_aqua_device_name = "";
		String x_aqua_device_type = "";
		JSONObject result = new JSONObject();
		try {
			if (android.os.Build.MANUFACTURER != null)
				x_aqua_device_name += android.os.Build.MANUFACTURER;
			x_aqua_device_name += "_";
			if (android.os.Build.BRAND != null)
				x_aqua_device_name += android.os.Build.BRAND;

			if (android.os.Build.PRODUCT != null) {
				x_aqua_device_type += android.os.Build.PRODUCT;
			}
			x_aqua_device_type += "_";
			if (Build.MODEL != null) {
				x_aqua_device_type += android.os.Build.MODEL;
			}
			result.put("name", x_aqua_device_name);
			result.put("platform", "android");
			result.put("type", x_aqua_device_type);
			result.put("model", deviceModel);			
			result.put("mac", DeviceUtils.getWLANMACAddress());

		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return result;
	}

	/**
	 * Sends no JSON array body and no extra headers; the full overload does the work.
	 */
	public xhr.xhrResponse getXhrResponse(String method, String uri, JSONObject jsonParam, JSONObject putData,
			String putStringData, AtomicBoolean stop, boolean isSync) {
		return getXhrResponse(method, uri, jsonParam, putData, null, putStringData, null, stop, isSync);
	}

	/**
	 * Adds extra headers to the request; the list is cleared after the call.
	 */
	public xhr.xhrResponse getXhrResponse(String method, String uri, JSONObject jsonParam, JSONObject putData,
			String putStringData, ArrayList<Map<String, String>> requestHeader, AtomicBoolean stop, boolean isSync) {
		return getXhrResponse(method, uri, jsonParam, putData, null, putStringData, requestHeader, stop, isSync);
	}	

	/**
	 * Sends a request. It logs in first when a named non-guest user has no valid token, and
	 * retries once after a 400. A failed or timed-out login returns its error response at once. A
	 * set stop flag ends the loop early and can leave null as the result.
	 */
	public xhr.xhrResponse getXhrResponse(String method, String uri, JSONObject jsonParam, JSONObject putData,
			JSONArray putArrayData, String putStringData, ArrayList<Map<String, String>> requestHeader,
			AtomicBoolean stop, boolean isSync) {
		xhr.xhrResponse result = null;
		int needLoginCount = 2;
		boolean isLoged = false;
		// needLoginCount-- > 0 compares before decrementing, so the loop runs for counts 2 and 1,
		// i.e. at most twice.
		while ((result == null) && (needLoginCount-- > 0) && (stop == null || !stop.get())) {
			// Starts as success, so users who need no login go straight to the request.
			XHResult loginResult = new XHResult(true);
			if (!TextUtils.isEmpty(user_type) && !user_type.equals(EUserType.guest.toString())
					&& !TextUtils.isEmpty(user_name)) {
				if (userIsLogin.get()) {
					long now_time = TimeUtil.aquaCurrentTimeMillis();
					// Compares the token's age in whole seconds with token_life. With token_life
					// 3600, a token fetched at time T expires at T + 3,600,000 ms, where the age
					// reaches 3600.
					if (((now_time - getTokenTime) / 1000) >= token_life) {
						synchronized (userIsLogin) {
							userIsLogin.set(false);
							access_token = null;
							refresh_token = null;
							user_id = null;
							token_life = 0;
							getTokenTime = 0;
						}
					}
				}
				if (!userIsLogin.get()) {
					// Serializes the callers that wait on this instance's login, so two threads do
					// not queue two logins at once.
					synchronized (logingSingleThread) {
						final AtomicBoolean loginWait = new AtomicBoolean(false);
						// The caller holds loginWait's monitor while submitting the task. The task
						// cannot enter its synchronized block until the caller calls wait and
						// releases the monitor, so notifyAll cannot fire before the caller is
						// waiting.
						synchronized (loginWait) {
							logingSingleThread.execute(new MyRunnable(loginResult) {
								@Override
								public void run() {
									synchronized (loginWait) {
										if (!loginWait.get()) {
											XHResult result = (XHResult) obj;
											XHResult loginResult = login(true);
											result.setIsSuccess(loginResult.isSuccess());
											if (!loginResult.isSuccess()) {
												result.setResponse(loginResult.toXHRResponse());
											}
											loginWait.set(true);
											loginWait.notifyAll();
										}
									}
								}
							});
							if (!loginWait.get()) {
								try {
									// Waits at most 5 seconds; a login still running after that
									// counts as failed for this call.
									loginWait.wait(5000);
								} catch (InterruptedException e) {
									ConfigureLog4J.printStackTrace(e, Log);
								}
							}
							if (!loginWait.get())
								loginResult.setIsSuccess(false);
							if (!loginResult.isSuccess()) {
								// A failed login ends the call with the login's response, and the
								// request is not sent.
								result = loginResult.toXHRResponse();
								break;
							} else {
								isLoged = true;
							}
						}
					}
				}
			}
			if ((result == null) && ((stop == null || !stop.get()))) {
				// Built with async false, because the send mode is chosen below by isSync.
				xhr.xhrParameter xhr_parameter = getRequestParameter(method, uri, jsonParam, putData, putArrayData,
						putStringData, false);
				// Extra headers are appended after the generated ones. If no header list was
				// generated, the caller's list is used as it is.
				if (requestHeader != null) {
					if (xhr_parameter.requestHeaders != null) {
						for (int i = 0; i < requestHeader.size(); i++) {
							if (requestHeader.get(i) != null)
								xhr_parameter.requestHeaders.add(requestHeader.get(i));
						}
					} else
						xhr_parameter.requestHeaders = requestHeader;
				}
				if (isSync) {
					result = xhr.requestToServer(xhr_parameter);
				} else {
					XHRequest xhRequest = new XHRequest(xhr_parameter);
					xhRequest.start();
					result = xhRequest.response;
				}

				// A 400 before any login in this call is treated as a rejected token. Credentials
				// are cleared unless the token is under 3 seconds old, and result is reset so the
				// next pass logs in if needed and resends. If the second pass also ends here, null
				// is returned. After a login in this call, or for guests and unnamed users, the
				// 400 response is returned.
				if ((result != null) && (result.code == 400)) {
					if (!isLoged && !TextUtils.isEmpty(user_type) && !user_type.equals(EUserType.guest.toString())
							&& !TextUtils.isEmpty(user_name)) {
						synchronized (userIsLogin) {
							long now_time = TimeUtil.aquaCurrentTimeMillis();
							if (((now_time - getTokenTime) / 1000) > 3) {
								userIsLogin.set(false);
								access_token = null;
								refresh_token = null;
								user_id = null;
								token_life = 0;
								getTokenTime = 0;
							}
							result = null;
						}
					}
				}
			}
		}
		// The caller's header list is emptied once all passes are done, so a retry still sends it.
		if (requestHeader != null)
			requestHeader.clear();
		return result;
	}

    /**
     * Runs the request on fixedThreadPool with isSync true, then posts the response as Message.obj
     * to wHandler unless stop is set. stop and wHandler must be non-null, because the task uses
     * both without checks.
     */
    public void getXhrResponse(String method, String uri, JSONObject jsonParam, JSONObject putData,
                                             JSONArray putArrayData, String putStringData, ArrayList<Map<String, String>> requestHeader,
                                             AtomicBoolean stop, Handler wHandler) {
        // The arguments travel to the task packed in a JSONObject and are read back under the same
        // keys. The header list and the stop flag are read back with JSONUtils.getObject and cast.
        JSONObject param = new JSONObject();
        JSONUtils.put(param, "method", method);
        JSONUtils.put(param, "uri", uri);
        JSONUtils.put(param, "parameter", jsonParam);
        JSONUtils.put(param, "putData", putData);
        JSONUtils.put(param, "putArrayData", putArrayData);
        JSONUtils.put(param, "putStringData", putStringData);
        JSONUtils.put(param, "requestHeaders", requestHeader);
        JSONUtils.put(param, "isStop", stop);
        fixedThreadPool.execute(new MyRunnable(param,wHandler) {
            @Override
            public void run() {
                JSONObject param = (JSONObject) obj;
                String method = JSONUtils.getString(param,"method");
                String uri = JSONUtils.getString(param,"uri");
                JSONObject parameter = JSONUtils.getJSONObject(param,"parameter");
                JSONObject putData = JSONUtils.getJSONObject(param,"putData");
                JSONArray putArrayData = JSONUtils.getJSONArray(param, "putArrayData");
                String putStringData = JSONUtils.getString(param, "putStringData");
                ArrayList<Map<String,String>> requestHeaders = (ArrayList<Map<String, String>>) JSONUtils.getObject(param,"requestHeaders");
                AtomicBoolean isStop = (AtomicBoolean) JSONUtils.getObject(param,"isStop");
                xhr.xhrResponse response = getXhrResponse(method,uri,parameter,putData,putArrayData,putStringData,requestHeaders,isStop,true);
                if(!(isStop.get())){
                    Message message = new Message();
                    message.obj = response;
                    wHandler.sendMessage(message);
                }
            }
        });
    }

	/**
	 * Saves fresh credentials to the provider row for serverProfile. Login sends an empty message
	 * here from its worker thread, so the write runs on the main thread. The field values are read
	 * when the message is handled, not when it was sent. Returning false lets the Handler's own
	 * handleMessage run as well.
	 */
	private Handler setContextAdRequestTableHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if ((mContext != null) && (userIsLogin.get()) && !TextUtils.isEmpty(serverProfile)) {
				Log.info("setContextAdRequestTableHandler()user_name="+user_name+";user_id="+user_id);
				ContentValues cv = new ContentValues();
				cv.put("adRequest_userName", user_name);
				cv.put("adRequest_userType", user_type);
				cv.put("adRequest_userId", user_id);
				cv.put("adRequest_accessToken", access_token);
				cv.put("adRequest_tokenLife", token_life);
				cv.put("adRequest_getTokenTime", getTokenTime);
				cv.put("adRequest_refreshToken", refresh_token);
				cv.put("adRequest_modify_time", System.currentTimeMillis());

				try {
					Uri uri = Uri.parse("content://com.syterix.eventhubservice.provider/adRequestTable");
					mContext.getContentResolver().update(uri, cv,
							"adRequest_serverProfile=\"" + serverProfile + "\"", null);

				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
			return false;
		}
	});

	/**
	 * Fetches a new token and stores it. If adServerAddress or user_name is empty, it returns a
	 * failed result without sending anything. isSync chooses between xhr.requestToServer and an
	 * XHRequest.
	 */
	private XHResult login(boolean isSync) {
		XHResult result = new XHResult(false);
		if (!TextUtils.isEmpty(adServerAddress) && !TextUtils.isEmpty(user_name)) {
			xhr.xhrParameter xhr_parameter;
			// With a password, login uses basic auth: "Basic " plus the Base64 of "user:password".
			// Without one, it asks for a token for user_name directly. Both paths start with
			// "/aquapaas", so root_path is not added.
			if (!TextUtils.isEmpty(password)) {
				xhr_parameter = getRequestParameter("GET", "/aquapaas/rest/users/access_token/basic", null, null, null, null,
						false);
				Map<String, String> mapAuthorization = new HashMap<String, String>();
				mapAuthorization.put("field", "Authorization");
				mapAuthorization.put("value",
						"Basic " + Base64.encodeToString((user_name + ":" + password).getBytes(),Base64.NO_WRAP));
				xhr_parameter.requestHeaders.add(mapAuthorization);
				Map<String, String> mapDevice = new HashMap<String, String>();
				mapDevice.put("field", "x-aqua-device");
				mapDevice.put("value", UrlDeal.encodeURIComponent(getX_Aqua_Device(deviceModel).toString()));
				xhr_parameter.requestHeaders.add(mapDevice);
			} else {
					xhr_parameter = getRequestParameter("GET", "/aquapaas/rest/users/access_token/direct/" + user_name,null, null, null, null, false);
					Map<String, String> mapDevice = new HashMap<String, String>();
					mapDevice.put("field", "x-aqua-device");
					mapDevice.put("value", UrlDeal.encodeURIComponent(getX_Aqua_Device(deviceModel).toString()));
					xhr_parameter.requestHeaders.add(mapDevice);
			}
			// Credentials are cleared and the request is sent while holding userIsLogin.
			// getRequestParameter and the expiry handling on other threads therefore block until
			// the new token is stored.
			synchronized (userIsLogin) {
				userIsLogin.set(false);
				user_id = null;
				access_token = null;
				refresh_token = null;
				token_life = 0;
				xhr.xhrResponse tmpResult;
				if (isSync) {
					tmpResult = xhr.requestToServer(xhr_parameter);
				} else {
					XHRequest xhRequest = new XHRequest(xhr_parameter);
					xhRequest.start();
					tmpResult = xhRequest.response;
				}
				result.setResponse(tmpResult);
				if (result.isResponseSuccess() && !TextUtils.isEmpty(tmpResult.result)) {
					try {
						JSONObject resultJson = new JSONObject(tmpResult.result);
						user_id = JSONUtils.getString(resultJson, "user_id");
						access_token = JSONUtils.getString(resultJson, "access_token");
						refresh_token = JSONUtils.getString(resultJson, "refresh_token");
						// token_life was just reset to 0, so a response without token_life leaves
						// it at 0 and the login fails.
						token_life = JSONUtils.getLong(resultJson, "token_life", token_life);
						user_name = JSONUtils.getString(resultJson, "user_name", user_name);

						// Success needs user_id, access_token and refresh_token non-empty and
						// token_life positive. Only then is getTokenTime stamped and the tokens
						// saved through the main-thread handler. A body that is not JSON is logged
						// and leaves the login flag false.
						if (!TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(access_token)
								&& !TextUtils.isEmpty(refresh_token) && (token_life > 0)) {
							userIsLogin.set(true);
						}
						result.setIsSuccess(userIsLogin.get());
						if (userIsLogin.get()) {
							getTokenTime = TimeUtil.aquaCurrentTimeMillis();
							setContextAdRequestTableHandler.sendEmptyMessage(0);
						} else
							getTokenTime = 0;
					} catch (JSONException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				}
			}
		}
		return result;
	}

    /**
     * Writes the keys the JSON constructors read, so ADRequest(json, null, null) rebuilds the same
     * settings and recomputes the login flag. The password is not included.
     */
    public JSONObject toJSONObject(){
	    JSONObject json = new JSONObject();

        JSONUtils.put(json,"serverProfile",serverProfile);
        JSONUtils.put(json,"app_key",app_key);
        JSONUtils.put(json,"app_secret",app_secret);
        JSONUtils.put(json,"adServerAddress",adServerAddress);
        JSONUtils.put(json,"adItemAddress",adItemAddress);
        JSONUtils.put(json,"bootAdItemAddress",bootAdItemAddress);
        JSONUtils.put(json,"deviceModel",deviceModel);
        JSONUtils.put(json,"isCableConnect",isCableConnect);
        JSONUtils.put(json,"user_name",user_name);
        JSONUtils.put(json,"user_type",user_type);
        JSONUtils.put(json,"user_id",user_id);
        JSONUtils.put(json,"access_token",access_token);
        JSONUtils.put(json,"getTokenTime",getTokenTime);
        JSONUtils.put(json,"token_life",token_life);
        JSONUtils.put(json,"refresh_token",refresh_token);
        return json;
    }
	
}
