package com.syterix.mylibaquapaas;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the request classes. A request made for a user logs the user in first when no session
 * is held, and when the reply is 400 (a rejected token) drops the session and goes once more. The
 * asynchronous forms run the blocking ones on AquaPaas.fixedThreadPool and hand the outcome to a
 * Callback, with the reply's headers.
 */
public class AquaPaaSRequest {
    private static final Logger Log = Logger.getLogger(AquaPaaSRequest.class);

    /** Parameters of a request. A cancelled request hands nothing to its callback. */
    public static abstract class ReqParam {
        private volatile boolean cancelled = false;

        public abstract boolean checkValid();

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Runs method (static, taking user, param, clazz, a list to fill and true for a blocking
     * request, returning an XHResult) on the pool; on success the callback gets the list.
     */
    protected static <T> void requestList(final User user, final ReqParam param, final Class<T> clazz, Callback<ArrayList<T>> callback, final Method method) {
        final ArrayList<T> list = new ArrayList<T>();
        async(param, callback, () -> (XHResult) method.invoke(null, user, param, clazz, list, true), result -> list);
    }

    /**
     * Runs job on the pool and, unless param was cancelled meanwhile, hands callback data(result)
     * or the failure's code and message. An invalid param fails at once, with code -1.
     */
    protected static <T> void async(final ReqParam param, final Callback<T> callback, final Callable<XHResult> job, final Function<XHResult, T> data) {
        if (param != null && !param.checkValid()) {
            if (callback != null) callback.callFail(-1, "invalid request parameter");
            return;
        }
        AquaPaas.fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                XHResult result;
                try {
                    result = job.call();
                } catch (Exception e) {
                    ConfigureLog4J.printStackTrace(e, Log);
                    result = new XHResult(false);
                }
                if (callback == null || (param != null && param.cancelled)) {
                    return;
                }
                if (result.isSuccess()) {
                    callback.callSuccess(data.apply(result), result.getResponseHeader());
                } else {
                    callback.callFail(result.getCode(), result.getDetailMessage());
                }
            }
        });
    }

    /** A request for user, to its AquaPaaS server. Success is a 2xx reply. */
    protected static XHResult request(User user, String method, String path, JSONObject params, JSONObject putData, boolean isSync) {
        if (user == null || user.aquaPaas == null) {
            return new XHResult(false);
        }
        return request(user.aquaPaas, user, user.aquaPaas.serverAddress, method, path, params, putData, isSync);
    }

    /** A request to server; user null makes it a request for the app alone, without a session. */
    protected static XHResult request(AquaPaas aquaPaas, User user, String server, String method, String path, JSONObject params, JSONObject putData, boolean isSync) {
        XHResult result = new XHResult(false);
        if (aquaPaas == null) {
            return result;
        }
        for (int pass = 0; pass < 2; pass++) {
            boolean loggedIn = false;
            if (user != null && !user.getIsLogin()) {
                XHResult login = user.loginIfNeeded(isSync);
                if (!login.isSuccess()) {
                    return login;
                }
                loggedIn = true;
            }
            result.setResponse(send(aquaPaas.getRequestParameter(server, method, path, params, putData, user), isSync));
            if (user == null || loggedIn || result.getCode() != 400) {
                break;
            }
            Log.info("token of " + user.user_name + " rejected: " + method + " " + path);
            user.tokenRejected();
        }
        result.setIsSuccess(result.isResponseSuccess());
        return result;
    }

    /** isSync false runs the request on a thread of its own, still waiting for it. */
    static xhr.xhrResponse send(xhr.xhrParameter parameter, boolean isSync) {
        if (isSync) {
            return xhr.requestToServer(parameter);
        }
        XHRequest request = new XHRequest(parameter);
        request.start();
        return request.response;
    }

    /** The JSON array a successful reply holds; null (and result failed) otherwise. */
    protected static JSONArray jsonArray(XHResult result) {
        if (result.isSuccess()) {
            try {
                return new JSONArray(result.toXHRResponse().result);
            } catch (JSONException | NullPointerException e) {
                Log.info("reply is no JSON array: " + result.getDetailMessage());
                result.setIsSuccess(false);
            }
        }
        return null;
    }

    /** The JSON object a successful reply holds; null (and result failed) otherwise. */
    protected static JSONObject jsonObject(XHResult result) {
        JSONObject json = result.isSuccess() ? JSONUtils.string2JSONObject(result.toXHRResponse().result) : null;
        if (json == null) {
            result.setIsSuccess(false);
        }
        return json;
    }

    /** A new clazz by its no-argument constructor. */
    protected static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a constructor without arguments", e);
        }
    }

    /** A JSON object of the name/value pairs whose value is not null, in order. */
    protected static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                JSONUtils.put(params, (String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return params;
    }
}
