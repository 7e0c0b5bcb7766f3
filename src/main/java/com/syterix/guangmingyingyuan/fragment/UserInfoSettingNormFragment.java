/*
 * Shows the account's nickname, phone number and disability number, and edits each one through an
 * EditTextDialog prefilled with the label's current text. getData sends getUser on every call,
 * with no guest check, and shows the nickname exactly as returned. On a positive dialog result the
 * phone and nickname labels take the returned text directly, while a positive disability result
 * triggers a fresh getData; the fragment sends no update request itself. A rightward fling or a
 * Back intent closes it, and onStop reports the Page0401 time since view creation.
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
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentUserInfoSettingNormBinding;
import com.syterix.guangmingyingyuan.dialog.EditTextDialog;
import com.syterix.guangmingyingyuan.intent.Back;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.mylibaquapaas.UserDetail;
import com.syterix.mylibaquapaas.UserRequest;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

public class UserInfoSettingNormFragment extends BaseFragment implements View.OnClickListener {

    private static Logger Log = Logger.getLogger(UserInfoSettingNormFragment.class);

    public static UserInfoSettingNormFragment newInstance() {
        UserInfoSettingNormFragment fragment = new UserInfoSettingNormFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * View binding from onCreateView; dialog results and getUser results write into its labels.
     */
    FragmentUserInfoSettingNormBinding root;
    /**
     * Host activity from initView, used to build dialogs and to close this fragment.
     */
    MainActivity activity;
    /**
     * View-creation time in milliseconds, the start of the interval reported in onStop.
     */
    long begin_time;

    GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.info("onCreateView");
        root = FragmentUserInfoSettingNormBinding.inflate(inflater, container, false);
        View view = root.getRoot();
        ViewUtils.autoFit(view);
        initView();
        begin_time = System.currentTimeMillis();
        return view;
    }

    private void initView() {
        Log.info("initView");
        // Throws ClassCastException if the host is not MainActivity.
        activity = (MainActivity) getActivity();
        gestureDetector = new GestureDetector(getContext(), listener);
        root.myInfoSettingLl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Consuming the whole touch stream lets GestureDetector see ACTION_DOWN and the
                // following moves it needs to recognise a fling.
                return true;
            }
        });

        root.phoneRootRl.setOnClickListener(this);
        root.disabilityRootRl.setOnClickListener(this);
        root.userRootRl.setOnClickListener(this);
    }

    @Override
    public void getData() {
        Log.info("getData() user_name=" + UnionData.aquaPaaSUser.user_name);
        // Unlike the voice variant, there is no guest branch here: each call goes straight to the
        // server.
        UserRequest.GetUserReqParam param = new UserRequest.GetUserReqParam();
        UserRequest.getUser(UnionData.aquaPaaSUser, param, new Callback<UserDetail>() {
            @Override
            public void success(UserDetail data) {
                Log.info("getUser success data=" + data);
                if (data != null) {
                    // The nickname is shown as returned, with no pinyin conversion; an empty or
                    // null name clears the label.
                    if (!TextUtils.isEmpty(data.nick_name)) {
                        root.userNameTv.setText(data.nick_name);
                    } else {
                        root.userNameTv.setText("");
                    }
                    // Missing metadata or an empty value clears each number label rather than
                    // keeping older text.
                    if (data.metadata != null && !TextUtils.isEmpty(data.metadata.getString("mobilenum"))) {
                        root.phoneNumberTv.setText(data.metadata.getString("mobilenum"));
                    } else {
                        root.phoneNumberTv.setText("");
                    }
                    if (data.metadata != null && !TextUtils.isEmpty(data.metadata.getString("disabilitynum"))) {
                        root.disabilityNumberTv.setText(data.metadata.getString("disabilitynum"));
                    } else {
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

    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Requires a mostly horizontal, rightward fling. For example, dx 300 against dy 50
            // closes the fragment, while dx -300 falls through to the default false.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                if (e2.getX() - e1.getX() > 0) {
                    Log.info("closeFragment");
                    activity.closeFragment(UserInfoSettingNormFragment.this);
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
        // Back closes the fragment after BaseFragment has handled the intent.
        if (intent instanceof Back) {
            activity.closeFragment(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone_root_rl:  //电话号码
                // The dialog is a local variable prefilled with the current label text; a true
                // result copies the returned content into the label.
                EditTextDialog phoneDialog = new EditTextDialog(activity, EditTextDialog.UPDATE_PHONE, root.phoneNumberTv.getText().toString());
                phoneDialog.setCallbackListener(new EditTextDialog.EditTextDialogCallbackListener() {
                    @Override
                    public void result(boolean isTrue, String content) {
                        if (isTrue) {
                            root.phoneNumberTv.setText(content);
                        }
                    }
                });
                phoneDialog.show();
                break;
            case R.id.disability_root_rl:   //残障编号
                // In REGIST_DISABILITY mode the returned content is ignored; a true result
                // refetches all labels through getData instead.
                EditTextDialog disabilityDialog = new EditTextDialog(activity, EditTextDialog.REGIST_DISABILITY, root.disabilityNumberTv.getText().toString());
                disabilityDialog.setCallbackListener(new EditTextDialog.EditTextDialogCallbackListener() {
                    @Override
                    public void result(boolean isTrue, String content) {
                        if (isTrue) {
                            getData();
                        }
                    }
                });
                disabilityDialog.show();
                break;
            case R.id.user_root_rl:         //用户昵称
                // Same pattern as the phone row: prefilled with the current nickname, and the
                // label is updated from the dialog's content on a true result.
                EditTextDialog nameDialog = new EditTextDialog(activity, EditTextDialog.UPDATE_USERNAME, root.userNameTv.getText().toString());
                nameDialog.setCallbackListener(new EditTextDialog.EditTextDialogCallbackListener() {
                    @Override
                    public void result(boolean isTrue, String content) {
                        if (isTrue) {
                            root.userNameTv.setText(content);
                        }
                    }
                });
                nameDialog.show();
                break;
            default:
                break;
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
        // Reports Page0401 from begin_time to now on each stop.
        GMYYBuriedPoint.buriedPointPreviewModule("Page0401", begin_time, System.currentTimeMillis(), null);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Nothing is dismissed here, because the dialogs opened by this fragment are not stored on
        // the activity.
        Log.info("onDestroy");
        super.onDestroy();
    }
}
