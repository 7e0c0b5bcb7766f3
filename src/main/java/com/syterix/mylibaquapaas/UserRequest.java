/*
 * Sends the user requests. The app-only checks and registration go through appRequest without a
 * session, while getUser and updateUser go through the session-aware request for a User. The Sync
 * methods block and return the XHResult. checkUserName, getUser and updateUser run on the shared
 * pool through async and hand their callback an XHResult, a filled UserDetail or the raw response.
 */
package com.syterix.mylibaquapaas;

import android.text.TextUtils;

import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import org.json.JSONObject;

/**
 * Users. For the app alone (no session): GET /aquapaas/rest/users/user_name/check?user_name=..
 * (200 when the user exists, 404 when not), GET /aquapaas/rest/users/identification/check
 * ?identification=.. (200 when the disability certificate number is on record, 404 when not),
 * POST /aquapaas/rest/users {user_name, password, metadata} (201 with the new user's record, 409
 * when the name is taken). For a user: GET /aquapaas/rest/users/user gives the user's record
 * {user_id, user_name, nick_name, metadata}; PUT /aquapaas/rest/users/user {nick_name, metadata}
 * changes the fields given, metadata key by key.
 */
public class UserRequest extends AquaPaaSRequest {

    /**
     * The outer class's registerUserSync reads these private fields directly. metadata may be
     * null, and is then left out of the body, since params drops null values.
     */
    public static class RegisterUserReqParam extends ReqParam {
        private final String userName;
        private final String password;
        private final JSONObject metadata;

        private RegisterUserReqParam(Builder builder) {
            userName = builder.userName;
            password = builder.password;
            metadata = builder.metadata;
        }

        @Override
        public boolean checkValid() {
            return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
        }

        public static final class Builder {
            private String userName;
            private String password;
            private JSONObject metadata;

            public Builder() {
            }

            public Builder userName(String val) {
                userName = val;
                return this;
            }

            public Builder password(String val) {
                password = val;
                return this;
            }

            public Builder metadata(JSONObject val) {
                metadata = val;
                return this;
            }

            public RegisterUserReqParam build() {
                return new RegisterUserReqParam(this);
            }
        }
    }

    /**
     * Has no fields, as the request takes the user from the session; any instance is valid and
     * still allows cancelling.
     */
    public static class GetUserReqParam extends ReqParam {
        public GetUserReqParam() {
        }

        @Override
        public boolean checkValid() {
            return true;
        }
    }

    public static class UpdateUserReqParam extends ReqParam {
        private final String nick_name;
        private final JSONObject metadata;

        private UpdateUserReqParam(Builder builder) {
            nick_name = builder.nick_name;
            metadata = builder.metadata;
        }

        @Override
        public boolean checkValid() {
            // At least one field must be set; with neither, the PUT would carry an empty body.
            return nick_name != null || metadata != null;
        }

        public static final class Builder {
            private String nick_name;
            private JSONObject metadata;

            public Builder() {
            }

            public Builder nick_name(String val) {
                nick_name = val;
                return this;
            }

            /** The keys to change; keys not given keep their values. */
            public Builder metadata(JSONObject val) {
                metadata = val;
                return this;
            }

            public UpdateUserReqParam build() {
                return new UpdateUserReqParam(this);
            }
        }
    }

    /** Succeeds when the user exists. */
    public static XHResult checkUserNameSync(AquaPaas aquaPaas, String userName, boolean isSync) {
        // Success is a 2xx reply, so a 404 fails; a failure can also mean a network error, not
        // only that the name is free.
        return appRequest(aquaPaas, "GET", "/users/user_name/check", params("user_name", userName), null, isSync);
    }

    public static void checkUserName(final AquaPaas aquaPaas, final String userName, Callback<XHResult> callback) {
        // param is null, so async skips validation and no cancel can suppress the callback. The
        // XHResult itself is the success value.
        async(null, callback, () -> checkUserNameSync(aquaPaas, userName, true), result -> result);
    }

    /** Succeeds when the disability certificate number is on record. */
    public static XHResult checkUserIdentificationSync(AquaPaas aquaPaas, String identification, boolean isSync) {
        return appRequest(aquaPaas, "GET", "/users/identification/check", params("identification", identification), null, isSync);
    }

    /** Registers the user and fills userDetail with the new record. */
    public static XHResult registerUserSync(AquaPaas aquaPaas, RegisterUserReqParam param, UserDetail userDetail, boolean isSync) {
        // This blocking form is public, so it checks the parameter itself rather than relying on
        // async.
        if (!param.checkValid()) {
            return new XHResult(false);
        }
        XHResult result = appRequest(aquaPaas, "POST", "/users", null,
                params("user_name", param.userName, "password", param.password, "metadata", param.metadata), isSync);
        // jsonObject also marks a 2xx reply whose body is not a JSON object as failed, so a 201
        // with an unreadable body fails.
        JSONObject json = jsonObject(result);
        if (json != null && userDetail != null) {
            userDetail.setData(json);
        }
        return result;
    }

    public static void getUser(final User user, final GetUserReqParam param, Callback<UserDetail> callback) {
        // Created before the job, so the success mapper returns the same object the job filled. On
        // failure it stays empty and is never handed over.
        final UserDetail userDetail = new UserDetail();
        async(param, callback, () -> {
            // true, because the job already runs on a pool thread and blocks there instead of
            // starting another thread.
            XHResult result = request(user, "GET", "/users/user", null, null, true);
            JSONObject json = jsonObject(result);
            if (json != null) {
                userDetail.setData(json);
            }
            return result;
        }, result -> userDetail);
    }

    public static void updateUser(final User user, final UpdateUserReqParam param, Callback<xhr.xhrResponse> callback) {
        // The success value is the raw response, so the caller reads the reply body itself.
        async(param, callback, () -> request(user, "PUT", "/users/user", null,
                params("nick_name", param.nick_name, "metadata", param.metadata), true), XHResult::toXHRResponse);
    }

    private static XHResult appRequest(AquaPaas aquaPaas, String method, String path, JSONObject params, JSONObject putData, boolean isSync) {
        if (aquaPaas == null) {
            return new XHResult(false);
        }
        // With user null there is no login, no token and no retry on a 400. Only signing applies,
        // when app key and secret are set.
        return request(aquaPaas, null, aquaPaas.serverAddress, method, path, params, putData, isSync);
    }
}
