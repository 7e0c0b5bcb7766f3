/*
 * Shows the signed-in account's nickname, phone number and disability number, and lets the user
 * change them through VoiceUpdateUserInfoDialog. getData first checks for the guest account; for
 * the guest it opens the dialog in disability mode instead of fetching. Otherwise it loads the
 * user detail and fills the three labels, with the nickname shown as dash-joined pinyin. Row
 * clicks open the dialog in the matching mode, and its callbacks call requestUpdateUserInfo, which
 * sends the change and then dismisses the dialog stored on MainActivity. A rightward horizontal
 * fling or a Back intent closes the fragment, and onStop reports the time since the view was
 * created.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentUserInfoSettingBinding;
import com.syterix.guangmingyingyuan.dialog.VoiceUpdateUserInfoDialog;
import com.syterix.guangmingyingyuan.intent.Back;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.mylibaquapaas.UserDetail;
import com.syterix.mylibaquapaas.UserRequest;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibpinyin.Pinyin4j;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.xhr;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoSettingFragment extends BaseFragment implements View.OnClickListener {

    private static Logger Log = Logger.getLogger(UserInfoSettingFragment.class);

    /**
     * The arguments Bundle is left empty, and nothing here reads it back.
     */
    public static UserInfoSettingFragment newInstance() {
        UserInfoSettingFragment fragment = new UserInfoSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * View binding created in onCreateView; the request callbacks write their results straight
     * into its labels.
     */
    FragmentUserInfoSettingBinding root;
    /**
     * Host activity, set in initView; it owns the voiceUpdateUserInfoDialog field that this
     * fragment replaces on each row click and dismisses after updates and in onDestroy.
     */
    MainActivity activity;
    /**
     * Wall-clock milliseconds at view creation, used as the start of the Page0401 interval
     * reported in onStop.
     */
    long begin_time;

    GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.info("onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        root = FragmentUserInfoSettingBinding.inflate(inflater, container, false);
        View view = root.getRoot();
        ViewUtils.autoFit(view);
        initView();
        // Reset on every view creation, so the reported interval always starts when the view was
        // last built.
        begin_time = System.currentTimeMillis();
        return view;
    }

    private void initView() {
        Log.info("initView");
        // Throws ClassCastException if the host is not MainActivity; every later activity call
        // depends on this cast.
        activity = (MainActivity) getActivity();
        gestureDetector = new GestureDetector(getContext(), listener);
        root.myInfoSettingLl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true keeps the layout receiving the rest of the touch stream after
                // ACTION_DOWN, which GestureDetector needs to see a whole fling; it also means
                // this layout consumes every touch it gets.
                return true;
            }
        });

        // All three rows share onClick, which dispatches on the view id.
        root.phoneRootRl.setOnClickListener(this);
        root.disabilityRootRl.setOnClickListener(this);
        root.userRootRl.setOnClickListener(this);
    }

    @Override
    public void getData() {
        Log.info("getData() user_name=" + UnionData.aquaPaaSUser.user_name);
        // For the guest account no request is sent: the dialog opens in disability mode, and the
        // method returns early.
        if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {
            activity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(activity);
            activity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_DISABILITY);
            activity.voiceUpdateUserInfoDialog.setCallbackListener(callbackListener);
            activity.voiceUpdateUserInfoDialog.show();
            // Registered after show(). A successful registration reruns getData, which takes the
            // fetch path if user_name no longer equals GuestUserName. A failure while still the
            // guest moves the activity to page 2 via showPage(2, false).
            activity.voiceUpdateUserInfoDialog.setRegisterUserCallback(new VoiceUpdateUserInfoDialog.RegisterUserCallbackListener() {
                @Override
                public void onRegisterUser(boolean result) {
                    if (result) {
                        getData();
                    } else if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {
                        activity.showPage(2, false);
                    }
                }
            });
            return;
        }
        UserRequest.GetUserReqParam param = new UserRequest.GetUserReqParam();
        // The request is asynchronous. Labels change only in success; a failure is only logged,
        // leaving the previous text in place.
        UserRequest.getUser(UnionData.aquaPaaSUser, param, new Callback<UserDetail>() {
            @Override
            public void success(UserDetail data) {
                Log.info("getUser success data=" + data);
                if (data != null) {
                    // The label shows the pinyin form, while the content description keeps the
                    // nickname as written, so a screen reader speaks the original text.
                    root.userNameTv.setText(TextUtils.isEmpty(data.nick_name) ? "" : getPinyin(data.nick_name));
                    root.userRootRl.setContentDescription("用户名" + data.nick_name);
                    // A missing metadata object or an empty mobilenum clears the label instead of
                    // keeping an older value; disabilitynum below follows the same rule.
                    if (data.metadata != null && !TextUtils.isEmpty(data.metadata.getString("mobilenum"))) {
                        root.phoneNumberTv.setText(data.metadata.getString("mobilenum"));
                    } else {
                        root.phoneNumberTv.setText("");
                    }
                    if (data.metadata != null && !TextUtils.isEmpty(data.metadata.getString("disabilitynum"))) {
                        Log.info("disabilitynum =" + data.metadata.getString("disabilitynum"));
                        root.disabilityNumberTv.setText(data.metadata.getString("disabilitynum"));
                    } else {
                        Log.info("disabilitynum = null");
                        root.disabilityNumberTv.setText("");
                    }
                }
            }

            @Override
            public void fail(int code, String errMessage) {
                Log.info("getUser fail code=" + code + ";errMessage=" + errMessage);
            }
        });
    }

    /**
     * Converts a Chinese name to dash-separated pinyin, one syllable per character, and is used
     * for both the fetched and the updated nickname.
     */
    public String getPinyin(String str) {
        Log.info("getPinyin   name=" + str);
        // Input for which Pinyin4j.isChinese is false is returned unchanged.
        if (!Pinyin4j.isChinese(str)) {
            return str;
        }
        String text = "";
        for (int i = 0; i < str.length(); i++) {
            // Each character is looked up on its own in FULL mode; substring(i, i + 1) takes a
            // single UTF-16 unit.
            String tmp = Pinyin4j.getPinyinEx(str.substring(i, i + 1), Pinyin4j.Mode.FULL);
            Log.info("getPinyin   tmp=" + tmp);
            // When the lookup result contains "|", only the part before the first "|" is kept.
            if (tmp.contains("|")) {
                tmp = tmp.substring(0, tmp.indexOf("|"));
            }
            Log.info("tmp=" + tmp);
            // Every syllable after the first is joined with "-". For example, lookups "li" then
            // "ming|ping" give "li" and then "li-ming".
            if (text != "") {
                tmp = text + "-" + tmp;
            }
            text = tmp;
        }
        return text;
    }

    /**
     * Closes the fragment on a rightward swipe and leaves every other fling to the default
     * handling.
     */
    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal travel must exceed vertical travel, and the movement must be rightward.
            // For example, going from (100,200) to (400,250) gives dx 300 > dy 50 with dx
            // positive, so the fragment closes; leftward or mostly vertical flings fall through to
            // super.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                if (e2.getX() - e1.getX() > 0) {
                    Log.info("closeFragment");
                    activity.closeFragment(UserInfoSettingFragment.this);
                    return true;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    public void intentListening(HubIntent intent) {
        Log.info("intentListening");
        super.intentListening(intent);
        // Every intent first goes through BaseFragment's handling; only Back also closes this
        // fragment.
        if (intent instanceof Back) {
            activity.closeFragment(this);
        }
    }

    /**
     * Shared by every dialog this fragment opens. Phone and nickname results go to
     * requestUpdateUserInfo with the other argument null, so only that one field is sent.
     */
    VoiceUpdateUserInfoDialog.CallbackListener callbackListener = new VoiceUpdateUserInfoDialog.CallbackListener() {
        @Override
        public void updatePhoneNumber(String mPhoneNumber) {
            requestUpdateUserInfo(mPhoneNumber, null);
        }

        @Override
        public void updateDisabilityNumber(String mDisabilityNumber) {

        }

        @Override
        public void updateUserName(String mName) {
            requestUpdateUserInfo(null, mName);
        }
    };

    @Override
    public void onClick(View v) {
        // Each case replaces the activity's dialog reference with a new dialog, so later dismiss
        // calls reach only the most recent one.
        switch (v.getId()) {
            case R.id.phone_root_rl:  //电话号码
                activity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(activity);
                activity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_PHONE);
                activity.voiceUpdateUserInfoDialog.setCallbackListener(callbackListener);
                activity.voiceUpdateUserInfoDialog.show();
                break;
            case R.id.disability_root_rl:   //残障编号
                activity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(activity);
                activity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_DISABILITY);
                activity.voiceUpdateUserInfoDialog.setCallbackListener(callbackListener);
                activity.voiceUpdateUserInfoDialog.show();
                // Only the disability row listens for registration; a successful result refetches
                // all three labels through getData.
                activity.voiceUpdateUserInfoDialog.setRegisterUserCallback(new VoiceUpdateUserInfoDialog.RegisterUserCallbackListener() {
                    @Override
                    public void onRegisterUser(boolean result) {
                        if (result) {
                            getData();
                        }
                    }
                });
                break;
            case R.id.user_root_rl:         //用户昵称
                activity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(activity);
                activity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_USERNAME);
                activity.voiceUpdateUserInfoDialog.setCallbackListener(callbackListener);
                activity.voiceUpdateUserInfoDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends one updateUser request for each non-null argument; passing both sends two independent
     * requests, each with its own callbacks. On success the label is set straight from the
     * submitted value, without a refetch. Success and failure both dismiss the activity's current
     * dialog if one exists.
     */
    public void requestUpdateUserInfo(String mPhoneNumber, String mName) {
        if (mPhoneNumber != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mobilenum", mPhoneNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UserRequest.UpdateUserReqParam param = new UserRequest.UpdateUserReqParam.Builder()
                    .metadata(jsonObject)
                    .build();
            UserRequest.updateUser(UnionData.aquaPaaSUser, param, new Callback<xhr.xhrResponse>() {
                @Override
                public void success() {
                    Log.info("updateUser mPhoneNumber success");
                    root.phoneNumberTv.setText(mPhoneNumber);
                    if (activity.voiceUpdateUserInfoDialog != null) {
                        activity.voiceUpdateUserInfoDialog.dismiss();
                    }
                }

                @Override
                public void fail(int code, String errMessage) {
                    Log.info("updateUser mPhoneNumber fail code=" + code + ";errMessage=" + errMessage);
                    if (activity.voiceUpdateUserInfoDialog != null) {
                        activity.voiceUpdateUserInfoDialog.dismiss();
                    }
                }
            });
        }

        if (mName != null) {
            UserRequest.UpdateUserReqParam param = new UserRequest.UpdateUserReqParam.Builder()
                    .nick_name(mName)
                    .build();
            UserRequest.updateUser(UnionData.aquaPaaSUser, param, new Callback<xhr.xhrResponse>() {
                @Override
                public void success() {
                    Log.info("updateUser mUserName success");
                    // Same display rule as getData: the label shows the pinyin and the content
                    // description keeps the raw name.
                    root.userNameTv.setText(getPinyin(mName));
                    root.userRootRl.setContentDescription("用户名" + mName);
                    if (activity.voiceUpdateUserInfoDialog != null) {
                        activity.voiceUpdateUserInfoDialog.dismiss();
                    }
                }

                @Override
                public void fail(int code, String errMessage) {
                    Log.info("updateUser mUserName fail code=" + code + ";errMessage=" + errMessage);
                    if (activity.voiceUpdateUserInfoDialog != null) {
                        activity.voiceUpdateUserInfoDialog.dismiss();
                    }
                } 
            });
        }
    }

    @Override
    public void onResume() {
        Log.info("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.info("onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.info("onStop");
        // Reports Page0401 from begin_time to now. Each stop reports from the same begin_time
        // until onCreateView runs again.
        GMYYBuriedPoint.buriedPointPreviewModule("Page0401", begin_time, System.currentTimeMillis(), null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.info("onDestroy");
        // Dismisses whatever dialog the activity still holds, so it is not left showing after this
        // fragment is destroyed.
        if (activity.voiceUpdateUserInfoDialog != null){
            activity.voiceUpdateUserInfoDialog.dismiss();
        }
        super.onDestroy();
    }
}
