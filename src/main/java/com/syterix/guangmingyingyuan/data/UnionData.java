/*
 * Holds the app's shared backend session in static fields and runs account work against it. init
 * builds the AquaPaas client and an aqua instance once. It then picks a User from credentials
 * saved in the "user_data" store, or falls back to the guest account. The other methods read
 * aquaPaaS and aquaPaaSUser directly, so init must run first. loginAquaPaaSUser, registerUser and
 * getLisenseString pass their arguments to a MyRunnable on AquaPaas.fixedThreadPool and report
 * through the Callback from that pool thread; the first two may replace aquaPaaSUser or rewrite
 * the saved credentials. checkUserName and registerUser use the same user-name format rule.
 */
package com.syterix.guangmingyingyuan.data;

import android.content.Context;
import android.text.TextUtils;

import com.syterix.aqua.aqua;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.AquaPaaSDatabaseHelper;
import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibaquapaas.UserDetail;
import com.syterix.mylibaquapaas.UserRequest;
import com.syterix.mylibaquapaas.navigation.NodeRequest;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.MySysData;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import org.json.JSONObject;

public class UnionData {
    /**
     * Messages from this class are logged under the AquaPaas class's logger.
     */
    private static Logger Log = Logger.getLogger(AquaPaas.class);

    /**
     * These are set by init and read from pool threads by the other methods; aquaPaaSUser is also
     * reassigned by loginAquaPaaSUser and registerUser.
     */
    public static AquaPaas aquaPaaS = null;
    public static User aquaPaaSUser = null;
    public static aqua _aqua = null;

    /**
     * These are the keys under which the last working account's name and password are kept in the
     * "user_data" MySysData store. init reads them, registerUser writes them and loginAquaPaaSUser
     * clears them when they fail.
     */
    public final static String KEY_USER_NAME = "userName";
    public final static String KEY_PASSWORD = "password";

    /**
     * The client must exist before a User can be built, so the steps run in this order; the aqua
     * instance does not depend on either.
     */
    public static void init(Context context) {
        AquaPaaSDatabaseHelper.init(context);
        try {
            // Only the first successful call builds the client. If the constructor throws, the
            // field is reset to null and the user below becomes null too, so later calls see no
            // session.
            if (aquaPaaS == null)
                aquaPaaS = new AquaPaas(SettingDefaultValue.AquaPaaSAddress, null, null, SettingDefaultValue.AquaPaaSAppKey, SettingDefaultValue.AquaPaaSAppSecret, "mobile");
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
            aquaPaaS = null;
        }
        // Unlike the client, the user is rebuilt on every init call. Saved credentials are used
        // only when both name and password are non-empty; otherwise the guest name and password
        // from SettingDefaultValue are used. Login is attempted separately by loginAquaPaaSUser.
        if (aquaPaaS != null) {
            MySysData user_data = new MySysData(context, "user_data");
            String userName = user_data.getString(KEY_USER_NAME, null);
            String password = user_data.getString(KEY_PASSWORD, null);
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                aquaPaaSUser = new User(aquaPaaS, userName, password, User.EUserType.DEFAULT);
            } else {
                aquaPaaSUser = new User(aquaPaaS, SettingDefaultValue.GuestUserName, SettingDefaultValue.GuestUserPassword, User.EUserType.DEFAULT);
            }
        } else {
            aquaPaaSUser = null;
        }
        try {
            // The aqua instance is also created only once, and it is left null if its constructor
            // throws.
            if (_aqua == null)
                _aqua = new aqua(context, SettingDefaultValue.AquaAddress, SettingDefaultValue.AquaDomainURI);
        } catch (Exception e) {
            ConfigureLog4J.printStackTrace(e, Log);
            _aqua = null;
        }
    }

    public static void loginAquaPaaSUser(Context context, Callback callback) {
        // Context and callback are packed into one JSONObject because MyRunnable carries a single
        // object, which run unpacks from obj.
        JSONObject result = new JSONObject();
        JSONUtils.put(result, "context", context);
        JSONUtils.put(result, "callback", callback);
        AquaPaas.fixedThreadPool.execute(new MyRunnable(result) {
            @Override
            public void run() {
                JSONObject param = (JSONObject) obj;
                Context context = (Context) JSONUtils.getObject(param, "context");
                Callback callback = (Callback) JSONUtils.getObject(param, "callback");
                // Nothing is attempted when there is no user or it is already logged in. Even so,
                // callSuccess(null, null) is the last step of every path. The callback therefore
                // cannot tell whether login worked, and callers who need the outcome have to read
                // aquaPaaSUser.getIsLogin().
                if (aquaPaaSUser != null && !aquaPaaSUser.getIsLogin()) {
                    aquaPaaSUser.login(true);
                    if (!aquaPaaSUser.getIsLogin()) {
                        MySysData user_data = new MySysData(context, "user_data");
                        String userName = user_data.getString(KEY_USER_NAME, null);
                        String password = user_data.getString(KEY_PASSWORD, null);
                        // When the failed credentials are the ones saved, both keys are cleared so
                        // that the next init falls back to the guest account.
                        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && aquaPaaSUser.user_name.equals(userName) && aquaPaaSUser.password.equals(password)) {
                            user_data.putString(KEY_USER_NAME, null);
                            user_data.putString(KEY_PASSWORD, null);
                        }
                        // The user is swapped for a fresh guest User only when both its name and
                        // its password differ from the guest values. This call does not log the
                        // replacement in.
                        if (!aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName) && !aquaPaaSUser.password.equals(SettingDefaultValue.GuestUserPassword)) {
                            aquaPaaSUser = new User(aquaPaaS, SettingDefaultValue.GuestUserName, SettingDefaultValue.GuestUserPassword, User.EUserType.DEFAULT);
                        }
                    }
                }
                if (callback != null) callback.callSuccess(null, null);
            }
        });
    }

    /**
     * Only names of 20 or more ASCII letters and digits are accepted. For example, a 19-character
     * name fails here with code 0 on the caller's thread, and no request is made.
     */
    public static void checkUserName(String userName, Callback<XHResult> callback) {
        if (!TextUtils.isEmpty(userName) && userName.matches("[a-zA-Z0-9]{20,}")) {
            UserRequest.checkUserName(aquaPaaS, userName, callback);
        } else {
            if (callback != null) callback.fail(0, "userName is invalid.");
        }
    }

    public static void registerUser(Context context, String userName, Callback callback) {
        // Names get the same 20-plus alphanumeric check. That minimum means the six-character
        // suffix taken below always exists, and it keeps quote characters out of the metadata JSON
        // built by concatenation.
        if (!TextUtils.isEmpty(userName)&&userName.matches("[a-zA-Z0-9]{20,}")) {
            JSONObject result = new JSONObject();
            JSONUtils.put(result, "context", context);
            JSONUtils.put(result, "userName", userName);
            JSONUtils.put(result, "callback", callback);
            AquaPaas.fixedThreadPool.execute(new MyRunnable(result) {
                @Override
                public void run() {
                    JSONObject param = (JSONObject) obj;
                    String userName = JSONUtils.getString(param, "userName");
                    Callback callback = (Callback) JSONUtils.getObject(param, "callback");
                    Context context = (Context) JSONUtils.getObject(param, "context");
                    // All network work is skipped when callback is null, so a null callback means
                    // nothing is checked, registered or saved.
                    if (callback != null) {
                        // If the name check succeeds, the account is logged in directly; otherwise
                        // the identification check decides whether a new account is registered.
                        XHResult checkResult = UserRequest.checkUserNameSync(aquaPaaS, userName, true);
                        if (checkResult.isSuccess()) {
                            // The password is "Gm" plus the last six characters of the name; for
                            // example, a name ending in "123456" gives "Gm123456". Registration
                            // below uses the same rule, so later logins match.
                            String password = "Gm" + userName.substring(userName.length() - 6);
                            User loginUser = new User(aquaPaaS, userName, password, User.EUserType.DEFAULT);
                            XHResult loginUserResult = loginUser.login(true);
                            // Credentials are saved and aquaPaaSUser is replaced only after a
                            // successful login. On failure, code 442 carries the server message
                            // and the current user is kept.
                            if (loginUser.getIsLogin()) {
                                //登录成功
                                MySysData user_data = new MySysData(context, "user_data");
                                user_data.putString(KEY_USER_NAME, userName);
                                user_data.putString(KEY_PASSWORD, password);
                                aquaPaaSUser = loginUser;
                                callback.callSuccess();
                            } else {
                                //登录失败
                                callback.callFail(442, loginUserResult.getDetailMessage());
                            }
                        } else {
                            checkResult = UserRequest.checkUserIdentificationSync(aquaPaaS, userName, true);
                            if (checkResult.isSuccess()) {
                                String password = "Gm" + userName.substring(userName.length() - 6);
                                // The metadata object is parsed from a string with the name placed
                                // in "disabilitynum"; the name's alphanumeric format keeps this
                                // valid JSON.
                                UserRequest.RegisterUserReqParam registerUserReqParam = new UserRequest.RegisterUserReqParam.Builder().userName(userName).password(password).metadata(JSONUtils.string2JSONObject("{\"disabilitynum\":\"" + userName + "\"}")).build();
                                UserDetail userDetail = new UserDetail();
                                XHResult registerUserResult = UserRequest.registerUserSync(aquaPaaS, registerUserReqParam, userDetail, true);
                                // After registering, the new User is stored without logging it in
                                // here. A registration failure returns 443, and a failed
                                // identification check returns 444.
                                if (registerUserResult.isSuccess()) {
                                    //注册成功
                                    MySysData user_data = new MySysData(context, "user_data");
                                    user_data.putString(KEY_USER_NAME, userName);
                                    user_data.putString(KEY_PASSWORD, password);
                                    aquaPaaSUser = new User(aquaPaaS, userName, password, User.EUserType.DEFAULT);
                                    callback.callSuccess();
                                } else {
                                    //注册失败
                                    callback.callFail(443, registerUserResult.getDetailMessage());
                                }
                            } else {
                                callback.callFail(444, "残疾证号验证失败");
                            }
                        }
                    }
                }
            });
        } else {
            if (callback != null) callback.fail(0, "username is invalid.");
        }
    }

    /**
     * Fetches the text of the user agreement and the privacy statement. Their URLs are read from
     * the metadata of the node named by SettingDefaultValue.RootTreeName, which is requested as
     * the current user.
     */
    public static void getLisenseString(Callback<String[]> callback) {
            AquaPaas.fixedThreadPool.execute(new MyRunnable(callback) {
                @Override
                public void run() {
                    Callback callback = (Callback) obj;
                    String[] data = null;
                    if (callback != null) {
                        // The request needs a user and a configured tree name. If either is
                        // missing, if the node is absent, or if neither metadata URL is set, data
                        // stays null and the fail branch below runs.
                        if (aquaPaaSUser != null && !TextUtils.isEmpty(SettingDefaultValue.RootTreeName)) {
                            JSONObject treeNode = NodeRequest.getNodeSync(aquaPaaSUser, new NodeRequest.GetNodeReqParam.Builder()
                                    .tree_name(SettingDefaultValue.RootTreeName)
                                    .build(), true);
                            if (treeNode != null) {
                                String userAgreementUrl = JSONUtils.getStringEx(treeNode, "metadata.FILE_userAgreement");
                                String privacyStatementUrl = JSONUtils.getStringEx(treeNode, "metadata.FILE_privacyStatement");
                                if (!TextUtils.isEmpty(userAgreementUrl)||!TextUtils.isEmpty(privacyStatementUrl)) {
                                    // Slot 0 holds the user agreement and slot 1 the privacy
                                    // statement. A slot stays null when its URL is empty or its
                                    // GET gives no response or a status outside 200–299; a 404,
                                    // for example, leaves it null.
                                    data = new String[2];
                                    if (!TextUtils.isEmpty(userAgreementUrl)) {
                                        xhr.xhrParameter xhparam = new xhr.xhrParameter();
                                        xhparam.url = userAgreementUrl;
                                        xhparam.method = "GET";
                                        xhr.xhrResponse xhresponse = xhr.requestToServer(xhparam);
                                        if (xhresponse != null && xhresponse.code >= 200 && xhresponse.code < 300) {
                                            data[0] = xhresponse.result;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(privacyStatementUrl)) {
                                        xhr.xhrParameter xhparam = new xhr.xhrParameter();
                                        xhparam.url = privacyStatementUrl;
                                        xhparam.method = "GET";
                                        xhr.xhrResponse xhresponse = xhr.requestToServer(xhparam);
                                        if (xhresponse != null && xhresponse.code >= 200 && xhresponse.code < 300) {
                                            data[1] = xhresponse.result;
                                        }
                                    }
                                    // Success is reported as soon as at least one URL was present,
                                    // even if both downloads failed and both slots are null.
                                    callback.callSuccess(data);
                                }
                            }
                        }
                        // data is non-null only once callSuccess has run, so each request gets
                        // exactly one callback call.
                        if (data == null) {
                            callback.fail(0, "failed");
                        }
                    }
                }
            });
    }
}
