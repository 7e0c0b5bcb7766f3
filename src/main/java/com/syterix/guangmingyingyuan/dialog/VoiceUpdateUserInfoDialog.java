/*
 * Runs a full-screen voice-entry dialog where the user long-presses to dictate a phone number,
 * disability card number, user name or feedback, and the mode in UPDATE_CURRENT picks the prompt,
 * the check and what a swipe does. A long press stops speech and opens either the voice overlay or
 * the feedback overlay. Recognized text comes back through updateUserInfo, which checks it, stores
 * it and reads it back, with a dot animation when accessibility is off. Touches pass through
 * dispatchTouchEvent to a fling detector: a left swipe accepts and a right swipe cancels. An
 * accepted phone number or user name goes to CallbackListener, while a disability number goes
 * through checkUser, an optional AgreementDialog and requestRegisterUser, and the result is
 * reported to RegisterUserCallbackListener.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.ViewVoiceUpdateUserInfoBinding;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.guangmingyingyuan.view.SendVoiceView;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.Random;

public class VoiceUpdateUserInfoDialog extends FullScreenDialog{
    private static Logger Log = Logger.getLogger(VoiceUpdateUserInfoDialog.class);
    public ViewVoiceUpdateUserInfoBinding binding;
    /**
     * Guards startAnim so a second call while dots are running neither rebuilds the dots nor
     * starts a second timer loop; cleared only by stopAnim.
     */
    private boolean isAniming=false;
    public final static int UPDATE_PHONE =1;
    public final static int UPDATE_DISABILITY =2;
    public final static int UPDATE_USERNAME =3;
    public final static int UPLOAD_FEEDBACK =4;
    /**
     * Read by gettitle, updateUserInfo, the fling listener, the long-press handler and
     * dispatchTouchEvent. onCreate speaks the prompt for the mode current at that moment, so set
     * it with setUPDATE_CURRENT before the dialog is first shown.
     */
    public int UPDATE_CURRENT =UPDATE_PHONE;
    /**
     * Holds the last formatted phone entry even when it fails the length check; the left swipe
     * re-checks the length before submitting it.
     */
    public String mPhoneNumber ="";
    String mDisabilityNumber ="";
    String mUserName ="";
    CallbackListener callbackListener;
    RegisterUserCallbackListener registerUserCallbackListener;
    GestureDetector gestureDetector;
    SendVoiceView sendVoiceDialog;
    MainActivity activity;
    private FeedbackDialog feedbackDialog;
    /**
     * Stamped only when the feedback prompt is spoken, and sent as the start time of the event
     * logged in dismiss; in other modes it keeps its initial -1.
     */
    long begin_time=-1;
    public VoiceUpdateUserInfoDialog(Context context) {
        super(context);
        // Marks the window's decor view as not important for accessibility, so accessibility
        // services skip the dialog's own views.
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The cast requires a MainActivity context, otherwise the constructor throws
        // ClassCastException; the activity is later used for the overlays and for showPage.
        activity = (MainActivity)context;
    }
    public void setUPDATE_CURRENT(int model){
        UPDATE_CURRENT =model;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.info("onCreate");
        // The binding exists only after this line, so gettitle, startAnim, stopAnim and
        // updateUserInfo must not run before onCreate.
        binding = ViewVoiceUpdateUserInfoBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(binding.getRoot());
        setContentView(binding.getRoot());
        // The detector is fed from dispatchTouchEvent rather than from a view listener, so it sees
        // every touch that reaches the dialog.
        gestureDetector = new GestureDetector(getContext(), listener);
        // With true, gettitle also speaks the mode's prompt and sets the content description, then
        // returns the short on-screen label.
        binding.settingMessageTv.setText(gettitle(true));
        sendVoiceDialog = new SendVoiceView(activity);
        feedbackDialog= new FeedbackDialog(activity);
        binding.getRoot().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stops speech that is playing so a prompt does not keep talking over the
                // recording.
                SpeechTts.stop(-1);
                // Builds a synthetic event with zero times and coordinates and action 0, which is
                // ACTION_DOWN, to hand to the overlay's show method.
                MotionEvent downEvent= MotionEvent.obtain(0, 0, 0, 0, 0, 0);
                if(UPDATE_CURRENT ==UPLOAD_FEEDBACK){
                    feedbackDialog.show(downEvent, new FeedbackDialog.CallbackListener() {
                        @Override
                        public void onOpen() {

                        }

                        @Override
                        public void onClose() {
                            // Closing the feedback overlay also closes this dialog, which runs the
                            // logging in dismiss.
                            dismiss();
                        }
                    });
                }else{
                    sendVoiceDialog.show(downEvent,null,true);
                }
                return false;
            }
        });
    }
    /**
     * The label depends only on UPDATE_CURRENT; an unknown mode speaks nothing and returns an
     * empty string. In disability mode a user whose name equals the guest name also hears that
     * registration is under way.
     */
    private String gettitle(boolean isSpoken){
        Log.info("gettitle");
        if(isSpoken){
            if(UPDATE_CURRENT ==UPDATE_PHONE){
                SpeechTts.spoken("请长按, 在滴声后报出您的手机号", null);
                binding.voiceSettingUserInfoRl.setContentDescription("请长按, 在滴声后报出您的手机号");
            }else if(UPDATE_CURRENT ==UPDATE_DISABILITY){
                if(UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)){
                    binding.voiceSettingUserInfoRl.setContentDescription("正在为您注册用户，请长按, 在滴声后报出您的残疾证号");
                    SpeechTts.spoken("正在为您注册用户, 请长按, 在滴声后报出您的残疾证号", null);
                }else{
                    SpeechTts.spoken("请长按, 在滴声后报出您的残疾证号", null);
                    binding.voiceSettingUserInfoRl.setContentDescription("请长按, 在滴声后报出您的残疾证号");
                }
            }else if(UPDATE_CURRENT ==UPDATE_USERNAME){
                SpeechTts.spoken("请长按, 在滴声后报出您的用户名", null);
                binding.voiceSettingUserInfoRl.setContentDescription("请长按, 在滴声后报出您的用户名");
            }else if(UPDATE_CURRENT ==UPLOAD_FEEDBACK){
                SpeechTts.spoken("请长按, 在滴声后报出您的意见与反馈", null);
                binding.voiceSettingUserInfoRl.setContentDescription("请长按, 在滴声后报出您的意见与反馈");
                begin_time= System.currentTimeMillis();
            }
        }
        if(UPDATE_CURRENT ==UPDATE_PHONE){
            return "长按语音输入手机号";
        }else if(UPDATE_CURRENT ==UPDATE_DISABILITY){
            return "长按语音输入残疾证号";
        }else if(UPDATE_CURRENT ==UPDATE_USERNAME){
            return "长按语音输入用户名";
        }else if(UPDATE_CURRENT ==UPLOAD_FEEDBACK){
            return "长按语音输入意见与反馈";
        }
        return "";
    }
    /**
     * A fresh Random seeded from nanoTime on each call; nextInt(childCount) yields 0 to count-1,
     * so with 10 dots at most 9 are ever lit. The caller checks that count is above zero, since
     * nextInt(0) throws.
     */
    private int getRandomNumber(){
        Random random = new Random();
        random.setSeed(System.nanoTime());
        return random.nextInt(binding.vsvDotsLl.getChildCount());
    }
    private Runnable animRunnable;
    private Handler animHandler;
    public void startAnim(){
        Log.info("startAnim");
        // The label is replaced during playback and restored by stopAnim through gettitle(false),
        // which does not speak again.
        binding.settingMessageTv.setText("正在播放语音信息");
        if(!isAniming){
            isAniming=true;
            binding.vsvDotsLl.removeAllViews();
            // Ten grey dots, each 32 by 20 design pixels scaled through DisplayUtil, are rebuilt
            // on every fresh start.
            for(int i=0;i<10;i++){
                ImageView child = new ImageView(getContext());
                child.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.widthpx2px(32), DisplayUtil.heightpx2px(20)));
                child.setScaleType(ImageView.ScaleType.FIT_XY);
                child.setImageResource(R.drawable.dot_g);
                binding.vsvDotsLl.addView(child);
            }
            binding.playRlRoot.setVisibility(View.VISIBLE);
            // new Handler() binds to the looper of the calling thread, so startAnim must be called
            // on a thread that has one.
            animHandler = new Handler();
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    // Every 200 ms a random count picks how many dots turn yellow: a value of 4
                    // lights dots 0 to 3 and greys 4 to 9. The loop reschedules itself until
                    // stopAnim removes it or the dot row is empty.
                    if(binding.vsvDotsLl.getChildCount()>0){
                        int random = getRandomNumber();
                        for(int i=0;i<binding.vsvDotsLl.getChildCount();i++){
                            ImageView child = (ImageView) binding.vsvDotsLl.getChildAt(i);
                            if(i<random){
                                child.setImageResource(R.drawable.dot_y);
                            }else{
                                child.setImageResource(R.drawable.dot_g);
                            }
                        }
                        animHandler.postDelayed(animRunnable, 200);
                    }
                }
            };
            animHandler.postDelayed(animRunnable, 0);
        }
    }
    public void stopAnim(){
        Log.info("stopAnim");
        binding.settingMessageTv.setText(gettitle(false));
        binding.playRlRoot.setVisibility(View.GONE);
        // The null check allows stopAnim to run when no animation was started.
        if(animHandler!=null&&animRunnable!=null)
            animHandler.removeCallbacks(animRunnable);
        animHandler=null;
        animRunnable=null;
        isAniming=false;
    }
    /**
     * A successful name check is taken to mean the card number already has an account, so it goes
     * straight to requestRegisterUser. A failure opens the agreement dialog: acceptance registers,
     * refusal reports false to registerUserCallbackListener.
     */
    public void checkUser(){
        Log.info("checkUser");
        UnionData.checkUserName(mDisabilityNumber, new Callback<XHResult>(true) {
            @Override
            public void success() {
                Log.info("用户已经存在，直接登录");
                requestRegisterUser(mDisabilityNumber);
            }
            @Override
            public void fail(int arg0, String errMsg) {
                Log.info("用户不存在，先注册再登录");
                // Posting to the main looper builds and shows AgreementDialog on the main thread,
                // whichever thread delivers fail.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        agreementDialog = new AgreementDialog(activity, mDisabilityNumber);
                        agreementDialog.setRegisterUserCallback(new RegisterUserCallbackListener() {
                            @Override
                            public void onRegisterUser(boolean isRegister) {
                                if(isRegister)
                                    requestRegisterUser(mDisabilityNumber);
                                else if(registerUserCallbackListener!=null)
                                    registerUserCallbackListener.onRegisterUser(false);
                            }
                        });
                        agreementDialog.show();
                    }
                });
            }
        });
    }
    /**
     * Phone input is formatted and must be exactly 11 characters, disability input is formatted
     * and needs at least 20, and a user name must be non-empty; feedback has no check. On failure
     * it speaks an error and returns before the read-back, for example when a formatted phone
     * entry is only 10 characters long.
     */
    public void updateUserInfo(String asr){
        Log.info("updateUserInfo asr="+asr);
        if(UPDATE_CURRENT ==UPDATE_PHONE){
            asr= Utils.formatASR2PhoneNumber(asr);
            mPhoneNumber= asr;
            if(mPhoneNumber.length()!=11){
                Log.info("updateUserInfo asr="+asr);
                binding.voiceSettingUserInfoRl.setContentDescription("手机号输入有误，请重新输入, 长按, 在滴声后报出您的手机号");
                SpeechTts.spoken("手机号输入有误，请重新输入", null);
                return;
            }
            Log.info("updateUserInfo mPhoneNumber="+ mPhoneNumber);
        }else if(UPDATE_CURRENT ==UPDATE_DISABILITY){
            asr= Utils.formatASR2DisabilityCard(asr);
            mDisabilityNumber= asr;
            if(mDisabilityNumber.length()<20){
                Log.info("updateUserInfo asr="+asr);
                binding.voiceSettingUserInfoRl.setContentDescription("残疾证号输入有误，请重新输入, 长按, 在滴声后报出您的残疾证号");
                SpeechTts.spoken("残疾证号输入有误，请重新输入", null);
                return;
            }
            Log.info("updateUserInfo mDisabilityNumber="+ mDisabilityNumber);
        }else if(UPDATE_CURRENT ==UPDATE_USERNAME){
            mUserName =asr;
            if(asr.length()==0){
                binding.voiceSettingUserInfoRl.setContentDescription("用户名输入有误，请重新输入, 长按, 在滴声后报出您的用户名");
                SpeechTts.spoken("用户名输入有误，请重新输入", null);
                return;
            }
        }
        // With accessibility on, the read-back is spoken and set as the description without
        // animation. Otherwise the dots run until the speech completes, fails or is stopped.
        if(Utils.isAccessibilityEnabled(getContext())){
            binding.voiceSettingUserInfoRl.setContentDescription("您输入的是:"+asr+",左滑同意，右滑放弃返回, 长按重新输入");
            SpeechTts.spoken("您输入的是:"+asr+",左滑同意，右滑放弃返回, 长按重新输入", null);
        }else{
            startAnim();
            SpeechTts.spoken("您输入的是:"+asr+",左滑同意，右滑放弃返回, 长按重新输入", new SpeechTts.Callback() {
                @Override
                public void onSpoken(int model, String tag, String result) {

                }
                @Override
                public void onCallback(int model, int what) {
                    if(what== SpeechTts.Callback.COMPLETED||what==SpeechTts.Callback.ERROR||what== SpeechTts.Callback.USER_STOP){
                        stopAnim();
                    }
                }
            });
        }

    }
    /**
     * A fling counts as horizontal only when both its distance and its speed are larger along X
     * than along Y. For example, dx 300, dy 40, vx 1500 and vy 200 qualify, and since endX >
     * startX that is a right swipe, which cancels. A left swipe submits the stored value for the
     * mode only if it still passes that mode's check.
     */
    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Swipes are ignored while the voice or feedback overlay is open, so a finger moving
            // during a long-press recording is not taken as accept or cancel.
            if(sendVoiceDialog.isShowing()||feedbackDialog.isShowing())return false;
            if (e1 == null || e2 == null) {
                return false;
            }
            float startX = e1.getX();
            float startY = e1.getY();
            float endX = e2.getX();
            float endY = e2.getY();
            float distanceX = Math.abs(endX - startX);
            float distanceY = Math.abs(endY - startY);

            float velocityXDiff = Math.abs(velocityX);
            float velocityYDiff = Math.abs(velocityY);

            if (distanceX > distanceY && velocityXDiff > velocityYDiff) {
                if (endX - startX > 0){
                    dismiss();
                    // Cancelling dismisses first, then tells the registration listener false, so
                    // an open registration flow is closed as declined.
                    if(registerUserCallbackListener!=null)registerUserCallbackListener.onRegisterUser(false);
                }else{
                    if(UPDATE_CURRENT ==UPDATE_PHONE){
                        if(mPhoneNumber.length()==11){
                            // callbackListener must already be set through setCallbackListener
                            // before a left swipe in phone or user-name mode.
                            callbackListener.updatePhoneNumber(mPhoneNumber);
                        }
                    }else if(UPDATE_CURRENT ==UPDATE_DISABILITY){
                        if(mDisabilityNumber.length()>=20){
                            checkUser();
                        }
                    }else if(UPDATE_CURRENT ==UPDATE_USERNAME){
                        if(!TextUtils.isEmpty(mUserName)){
                            callbackListener.updateUserName(mUserName);
                        }
                    }
                }
                // Any horizontal fling is consumed, even one that submits nothing, such as a left
                // swipe in feedback mode or with an invalid stored value.
                return true;
            }
            // A fling that is not horizontal falls back to the default listener.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
    private AgreementDialog agreementDialog;
    /**
     * Success reports true and then dismisses. Failure codes 442, 443 and 444 each speak their own
     * prompt asking for the card number again and set it as the description; any other code says
     * nothing and leaves the dialog open.
     */
    public void requestRegisterUser(String code){
        Log.info("requestRegisterUser");
        UnionData.registerUser(getContext(), code, new Callback() {
            @Override
            public void success() {
                Log.info("registerUser success");
                if(registerUserCallbackListener!=null)registerUserCallbackListener.onRegisterUser(true);
                dismiss();
            }
            @Override
            public void fail(int code, String errMessage) {
                Log.info("registerUser fail code="+code+";errMessage="+errMessage);
                if(code ==442){
                    SpeechTts.spoken("用户登录失败，请长按, 在滴声后报出您的残疾证号", null);
                    binding.voiceSettingUserInfoRl.setContentDescription("用户登录失败，请长按, 在滴声后报出您的残疾证号");
                }else if(code ==443){
                    SpeechTts.spoken("用户注册失败，请长按, 在滴声后报出您的残疾证号", null);
                    binding.voiceSettingUserInfoRl.setContentDescription("用户注册失败，请长按, 在滴声后报出您的残疾证号");
                }else if(code ==444){
                    SpeechTts.spoken("残疾证号有误，请长按, 在滴声后报出您的残疾证号", null);
                    binding.voiceSettingUserInfoRl.setContentDescription("残疾证号有误，请长按, 在滴声后报出您的残疾证号");
                }
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; for the guest user the activity first switches with
        // showPage(2, false), then the dialog closes.
        if(keyCode == KeyEvent.KEYCODE_BACK){//返回键
            if(UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)){
                activity.showPage(2,false);
            }
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void dismiss() {
        // Each close path here leads through this override, so the timing event is logged and
        // speech is stopped before the window goes away.
        GMYYBuriedPoint.buriedPointPreviewModule("Page0402",begin_time,System.currentTimeMillis(),null);
        SpeechTts.stop(-1);
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the fling detector first. On finger-up, the overlay for the current
        // mode, if showing, receives onTouchUp, and the event then continues through normal
        // dispatch.
        gestureDetector.onTouchEvent(ev);
        if(ev.getAction() == MotionEvent.ACTION_UP){
            if(UPDATE_CURRENT ==UPLOAD_FEEDBACK){
                if(feedbackDialog.isShowing())feedbackDialog.onTouchUp();
            }else{
                if(sendVoiceDialog.isShowing())sendVoiceDialog.onTouchUp();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    public interface CallbackListener{
        void updatePhoneNumber(String phoneNumber);
        void updateDisabilityNumber(String disabilityNumber);
        void updateUserName(String userName);
    }
    public void setCallbackListener(CallbackListener listener){
        callbackListener =listener;
    }
    public void setRegisterUserCallback(RegisterUserCallbackListener listener){
        registerUserCallbackListener =listener;
    }
    /**
     * Receives true after registerUser succeeds, and false when the user swipes right or declines
     * the agreement.
     */
    public interface RegisterUserCallbackListener{
        void onRegisterUser(boolean isRegister);
    }
}
