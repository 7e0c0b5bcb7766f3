package com.syterix.mylibaquapaas;

import android.text.TextUtils;
import android.util.Base64;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A user of an AquaPaaS and the session the user holds there. Requests made for the user log in
 * when no session is held (or it expired), and once more when the server rejects the token with a
 * 400 (see AquaPaaSRequest). A session is kept in AquaPaaSDatabaseHelper, so a new User of the
 * same name on the same server starts with it.
 */
public class User {
    private static final Logger Log = Logger.getLogger(User.class);
    private static final String LOGIN_PATH = "/aquapaas/rest/users/access_token/basic";

    public enum EUserType {
        DEFAULT
    }

    public final AquaPaas aquaPaas;
    public final EUserType user_type;
    public String user_name;
    public String password;
    public String user_id = null;
    public String access_token = null;
    public String refresh_token = null;
    /** Seconds the token lives after getTokenTime (ms). */
    public long token_life = 0;
    public long getTokenTime = 0;
    /** Guarded by this object, like the token fields. */
    boolean userIsLogin = false;
    /** Held for a whole login, so one login runs at a time per user. */
    private final Object loginLock = new Object();

    public User(AquaPaas aquaPaas, String userName, String password, EUserType userType) {
        this.aquaPaas = aquaPaas;
        this.user_name = userName;
        this.password = password;
        this.user_type = userType;
        AquaPaaSDatabaseHelper.loadSession(this);
    }

    /** True while a session is held whose token has not expired. */
    public synchronized boolean getIsLogin() {
        if (userIsLogin && (TimeUtil.aquaCurrentTimeMillis() - getTokenTime) / 1000 >= token_life) {
            Log.info("token of " + user_name + " expired");
            clearSession();
        }
        return userIsLogin;
    }

    /**
     * Logs in with user_name and password (Basic authorization). The reply gives user_id,
     * access_token, refresh_token and token_life, all needed, and may give another user_name,
     * which then replaces this one. isSync false runs the request on a thread of its own (still
     * waiting for it).
     */
    public XHResult login(boolean isSync) {
        XHResult result = new XHResult(false);
        if (aquaPaas == null || TextUtils.isEmpty(user_name) || TextUtils.isEmpty(password)) {
            return result;
        }
        synchronized (loginLock) {
            synchronized (this) {
                clearSession();
            }
            xhr.xhrParameter parameter = aquaPaas.getRequestParameter(aquaPaas.serverAddress, "GET", LOGIN_PATH, null, null, null);
            AquaPaas.addHeader(parameter, "Authorization",
                    "Basic " + Base64.encodeToString((user_name + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            result.setResponse(AquaPaaSRequest.send(parameter, isSync));
            JSONObject json = result.isResponseSuccess() ? JSONUtils.string2JSONObject(result.toXHRResponse().result) : null;
            synchronized (this) {
                if (json != null) {
                    user_id = JSONUtils.getString(json, "user_id");
                    access_token = JSONUtils.getString(json, "access_token");
                    refresh_token = JSONUtils.getString(json, "refresh_token");
                    token_life = JSONUtils.getLong(json, "token_life", 0);
                    user_name = JSONUtils.getString(json, "user_name", user_name);
                    getTokenTime = TimeUtil.aquaCurrentTimeMillis();
                    userIsLogin = !TextUtils.isEmpty(user_id) && !TextUtils.isEmpty(access_token)
                            && !TextUtils.isEmpty(refresh_token) && token_life > 0;
                    if (!userIsLogin) {
                        clearSession();
                    }
                }
                result.setIsSuccess(userIsLogin);
            }
            AquaPaaSDatabaseHelper.saveSession(this);
        }
        Log.info("login " + user_name + " code=" + result.getCode() + " success=" + result.isSuccess());
        return result;
    }

    /** Logs in unless a session is held, which another thread may just have got. */
    XHResult loginIfNeeded(boolean isSync) {
        synchronized (loginLock) {
            return getIsLogin() ? new XHResult(true) : login(isSync);
        }
    }

    /**
     * The server rejected the token: the session is dropped, unless it is at most 3 s old, as
     * another thread may just have logged in again.
     */
    void tokenRejected() {
        synchronized (this) {
            if ((TimeUtil.aquaCurrentTimeMillis() - getTokenTime) / 1000 <= 3) {
                return;
            }
            clearSession();
        }
        AquaPaaSDatabaseHelper.saveSession(this);
    }

    /** Callers hold this object's lock. */
    private void clearSession() {
        userIsLogin = false;
        user_id = null;
        access_token = null;
        refresh_token = null;
        token_life = 0;
        getTokenTime = 0;
    }
}
