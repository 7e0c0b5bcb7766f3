/*
 * Press-and-hold voice input dialog that records speech, shows a dot level meter and types out the
 * recognized text, then turns the final text into an intent. Touches on the root view go to
 * delayTouchHandler: a press held for 250 ms restarts recording through startAnim, and a release
 * goes to onTouchUp. Recognizer status reaches startRecordHandler as messages whose what equals
 * the current taskId. The final result is turned into a HubIntent and run. Then the setAsr
 * runnable finishes typing and closes the dialog through hide, which resets the shared state and
 * calls the CallbackListener.
 */
package com.syterix.guangmingyingyuan.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.databinding.ViewSendVoiceBinding;
import com.syterix.guangmingyingyuan.fragment.BaseFragment;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.guangmingyingyuan.intent.SearchVOD;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechRecognition;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

import java.util.Random;

import org.json.JSONObject;

public class SendVoiceView extends FullScreenDialog implements View.OnTouchListener {
    private static Logger Log = Logger.getLogger(SendVoiceView.class);
    ViewSendVoiceBinding binding;
    Handler animHandler;
    Runnable animRunnable;
    MainActivity mainActivity;
    MediaPlayer player;
    /**
     * Id returned by the latest SpeechRecognition.startRecord, or -1 when none is running;
     * recognizer messages with any other what are ignored.
     */
    int taskId = -1;
    /**
     * Latest recognized text, read on each tick of the typing runnable; stopSetAsr resets it to
     * empty.
     */
    String asr = "";
    /**
     * Number of characters of asr already typed into vsvResultTv.
     */
    int childIndex = 0;
    /**
     * Set once the final result is handled; the typing speeds up to 50 ms a character and the
     * dialog may close.
     */
    boolean isAsrEnd;
    /**
     * Last status code from the current recording; onTouchUp stops recording only while it is
     * positive.
     */
    int code = -1;
    CallbackListener callbackListener;
    Handler setAsrHandler;
    Runnable setAsrRunnable;
    /**
     * Guards startAnim so only one dot animation loop runs at a time.
     */
    boolean isAniming;
    boolean playBeep = false;

    /**
     * Drops messages from an older recording, so status that arrives after hide sets taskId to -1
     * changes nothing.
     */
    final Handler startRecordHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("startRecordHandler msg.what=" + msg.what + "; taskId=" + taskId);
            if (taskId == msg.what) {
                Bundle data = msg.getData();
                code = data.getInt("code", -1);


                Log.info("startRecordHandler code=" + code);
                switch (code) {
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_START_RECORD:
                        // Updates the upper tip and clears any typing state left from an earlier
                        // recording.
                        binding.vsvUpTipTv.setText("\u6b63\u5728\u8bc6\u522b\u8bed\u97f3\u6307\u4ee4");
                        stopSetAsr();
                        break;
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECOGNIZING:
                        asr = data.getString("asr", "");
                        Log.info("startRecordHandler RECOGNIZING asr=" + asr);
                        if (!TextUtils.isEmpty(asr)) {
                            // Starts typing only if no typing runnable exists; a running one reads
                            // the asr field on each tick, so later partial results extend the text
                            // it is typing.
                            if (setAsrHandler == null && setAsrRunnable == null) {
                                binding.vsvDotsLl.setVisibility(View.INVISIBLE);
                                startSetAsr();
                            }
                        }
                        break;
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_STOP_RECORD:
                        Log.info("startRecordHandler STOP asr=" + asr);
                        break;
                    case SpeechRecognition.TASK_HANDLER_DTAT_CODE_ASR_RESULT:
                        asr = data.getString("asr", "");
                        Log.info("startRecordHandler RESULT asr=" + asr);
                        // Covers results that arrive with no earlier partial text; typing then
                        // starts here, even for empty text, so the close path still runs.
                        if (setAsrHandler == null && setAsrRunnable == null) {
                            binding.vsvDotsLl.setVisibility(View.INVISIBLE);
                            startSetAsr();
                        }
                        BaseFragment baseFragment = BaseFragment.getFragment();
                        if (mainActivity != null) {
                            // While the user-info dialog is showing, no intent is run; the text is
                            // passed to that dialog just before closing, in the typing runnable.
                            if (mainActivity.voiceUpdateUserInfoDialog != null && mainActivity.voiceUpdateUserInfoDialog.isShowing()) {

                            } else {
                                // A structured intent comes first; when the JSON is missing, has
                                // no intentName or has no match, the raw text falls back to a
                                // SearchVOD. Example: no intent_json and asr "abc" gives
                                // SearchVOD("abc"), and empty text with no intent runs nothing.
                                HubIntent hubIntent = null;
                                String intentJson = data.getString("intent_json");
                                if (!TextUtils.isEmpty(intentJson)) {
                                    JSONObject intentJSON = JSONUtils.string2JSONObject(intentJson);
                                    if (intentJSON != null) {
                                        String intentName = JSONUtils.getString(intentJSON, "intentName");
                                        JSONObject slotsJSON = JSONUtils.getJSONObject(intentJSON, "slots");
                                        if (!TextUtils.isEmpty(intentName)) {
                                            hubIntent = HubIntent.getHubIntent(intentName, slotsJSON);
                                        }
                                    }
                                }
                                if (hubIntent == null && !TextUtils.isEmpty(asr)) {
                                    hubIntent = new SearchVOD(asr);
                                }
                                if (hubIntent != null) {
                                    // System intents run with the dialog's context; other intents
                                    // go to the current fragment, and are dropped when there is
                                    // none.
                                    if (hubIntent.isSysIntent) {
                                        hubIntent.execute(getContext());
                                    } else if (baseFragment != null) {
                                        baseFragment.intentListening(hubIntent);
                                    }
                                }
                            }
                        }
                        // This is set before the typing runnable first runs, because startSetAsr
                        // posts it, so a final result is typed at the fast 50 ms rate from the
                        // start.
                        isAsrEnd = true;
                        break;
                }
            }
            return false;
        }
    });
    /**
     * Message what 0 is a delayed press and 1 is a release; the 250 ms delay on a press lets a
     * quick tap be cancelled before recording restarts.
     */
    Handler delayTouchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("delayTouchHandler msg.what=" + msg.what);
            if (msg.what == 0) {
                stopSetAsr();
                startAnim();
            } else if (msg.what == 1) {
                onTouchUp();
            }
            return false;
        }
    });

    /**
     * Sets the dialog content to the inflated binding and makes its root the touch listener; both
     * the root and the window decor view are kept out of the accessibility tree.
     */
    public SendVoiceView(MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        binding = ViewSendVoiceBinding.inflate(LayoutInflater.from(mainActivity));
        ViewUtils.autoFit(binding.getRoot());
        binding.getRoot().setOnTouchListener(this);
        setContentView(binding.getRoot());
        binding.getRoot().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.getWindow().getDecorView()
                .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * On the first call, this shows the dialog, calls onOpen, builds ten dots and starts recording
     * at once. While the dialog is already showing, only an ACTION_UP event does anything: it ends
     * input. motionEvent is read only in that case.
     */
    public void show(MotionEvent motionEvent, CallbackListener callbackListener, boolean playBeep) {
        this.playBeep = playBeep;
        if (!isShowing()) {
            show();
            this.callbackListener = callbackListener;
            if (callbackListener != null) {
                callbackListener.onOpen();
            }
            binding.vsvResultTv.setText(null);
            binding.vsvDotsLl.removeAllViews();
            binding.vsvRootRl.setVisibility(View.VISIBLE);
            // Ten fixed-size dot images serve as the level meter that animRunnable lights.
            for (int i = 0; i < 10; i++) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.widthpx2px(32), DisplayUtil.heightpx2px(20));
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(R.drawable.dot_g);
                binding.vsvDotsLl.addView(imageView);
            }
            startAnim();
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Log.info("show ACTION_UP");
                onTouchUp();
            }
        }
    }

    /**
     * Setting taskId and code to -1 before stopping the recording makes late recognizer messages
     * ignored. onClose is called even if the dialog was not showing.
     */
    @Override
    public void hide() {
        if (isShowing()) {
            dismiss();
        }
        Log.info("hide");
        stopAnim();
        taskId = -1;
        code = -1;
        SpeechRecognition.stopRecord();
        stopSetAsr();
        binding.vsvRootRl.setVisibility(View.GONE);
        if (callbackListener != null) {
            callbackListener.onClose();
        }
    }

    /**
     * Returns a value from 1 to the child count, so at least one dot is always lit; with ten dots
     * the range is 1 to 10.
     */
    private int getRandomNumber() {
        Random random = new Random();
        random.setSeed(System.nanoTime());
        return random.nextInt(binding.vsvDotsLl.getChildCount() - 1 + 1) + 1;
    }

    /**
     * Each call starts a new recording and replaces taskId, even if the animation is already
     * running; only the visual setup and the tick loop are kept to one by isAniming.
     */
    private void startAnim() {
        Log.info("startAnim");
        if (this.playBeep) {
            player = MediaPlayer.create(getContext(), R.raw.di);
            player.start();
        }
        taskId = SpeechRecognition.startRecord(startRecordHandler);
        if (!isAniming) {
            isAniming = true;
            binding.vsvResultTv.setText(null);
            binding.vsvDotsLl.setVisibility(View.VISIBLE);
            binding.vsvMicIv.setImageResource(R.drawable.icon_mic_red);
            binding.vsvDownTipTv.setText("\u677e\u5f00\u7ed3\u675f\u8bed\u97f3\u8f93\u5165");
            animHandler = new Handler();
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    // Every 200 ms the first N dots turn yellow and the rest grey; for example, N
                    // = 4 lights indices 0 to 3. The loop stops rescheduling once there are no
                    // dots.
                    if (binding.vsvDotsLl.getChildCount() > 0) {
                        int randomNumber = getRandomNumber();
                        for (int i = 0; i < binding.vsvDotsLl.getChildCount(); i++) {
                            ImageView imageView = (ImageView) binding.vsvDotsLl.getChildAt(i);
                            if (i < randomNumber) {
                                imageView.setImageResource(R.drawable.dot_y);
                            } else {
                                imageView.setImageResource(R.drawable.dot_g);
                            }
                        }
                        animHandler.postDelayed(animRunnable, 200);
                    }
                }
            };
            animHandler.postDelayed(animRunnable, 0);
        }
    }

    /**
     * Releases the beep player, restores the idle mic icon and tip text, hides the dots and
     * cancels the tick. The recording itself is left to the caller to stop.
     */
    private void stopAnim() {
        Log.info("stopAnim");
        if (player != null) {
            player.release();
        }
        player = null;
        binding.vsvMicIv.setImageResource(R.drawable.icon_mic);
        binding.vsvDownTipTv.setText("\u6309\u4f4f\u5f00\u59cb\u8bed\u97f3\u8f93\u5165");
        binding.vsvDotsLl.setVisibility(View.INVISIBLE);
        if (animHandler != null && animRunnable != null) {
            animHandler.removeCallbacks(animRunnable);
        }
        animHandler = null;
        animRunnable = null;
        isAniming = false;
    }

    /**
     * Each run types one more character of asr: every 500 ms while recognizing and every 50 ms
     * after the final result. Example, final "abc": the first three runs show a, ab, abc and bring
     * childIndex to 3. The fourth run only raises it to 4, which exceeds the length, so the close
     * is scheduled 1500 ms later.
     */
    private void startSetAsr() {
        Log.info("startSetAsr");

        setAsrHandler = new Handler();
        setAsrRunnable = new Runnable() {
            @Override
            public void run() {
                Log.info("setAsrRunnable asr=" + asr);
                Log.info("setAsrRunnable isAsrEnd=" + isAsrEnd);
                Log.info("setAsrRunnable childIndex=" + childIndex);
                if (!TextUtils.isEmpty(asr)) {
                    if (childIndex < asr.length()) {
                        binding.vsvResultTv.setText(asr.substring(0, childIndex + 1));
                    }
                    childIndex++;
                }
                if (isAsrEnd && (childIndex > asr.length() || TextUtils.isEmpty(asr))) {
                    // The close is posted on setAsrHandler, so stopSetAsr, for example from a new
                    // press within the 1500 ms, cancels it. asr is passed on before hide, because
                    // hide clears it.
                    setAsrHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mainActivity != null && mainActivity.voiceUpdateUserInfoDialog != null && mainActivity.voiceUpdateUserInfoDialog.isShowing()) {
                                mainActivity.voiceUpdateUserInfoDialog.updateUserInfo(asr);
                            }
                            hide();
                        }
                    }, 1500);
                } else if (isAsrEnd) {
                    setAsrHandler.postDelayed(setAsrRunnable, 50);
                } else {
                    setAsrHandler.postDelayed(setAsrRunnable, 500);
                }

            }
        };
        setAsrHandler.postDelayed(setAsrRunnable, 0);
    }

    /**
     * Removes every pending post on setAsrHandler, including a scheduled close. Nulling both
     * fields lets startRecordHandler start a fresh typing runnable.
     */
    private void stopSetAsr() {
        Log.info("stopSetAsr");
        isAsrEnd = false;
        asr = "";
        if (setAsrHandler != null && setAsrRunnable != null) {
            setAsrHandler.removeCallbacksAndMessages(null);
        }
        setAsrHandler = null;
        setAsrRunnable = null;
        childIndex = 0;
    }

    /**
     * When a recording is running and has reported a positive code, releasing stops the recording
     * but keeps the dialog open for the result. Otherwise, for example a release before any status
     * arrives, the whole dialog closes.
     */
    public void onTouchUp() {
        Log.info("onTouchUp taskId=" + taskId + "; code=" + code);
        if (taskId >= 0 && code > 0) {
            stopAnim();
            // Reset so that a second release, before a new status arrives, closes the dialog.
            code = -1;
            SpeechRecognition.stopRecord();
        } else {
            hide();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        Log.info("onTouch event.getAction()=" + motionEvent.getAction());
        Message message = new Message();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                message.what = 0;
                delayTouchHandler.sendMessageDelayed(message, 250);
                break;
            case MotionEvent.ACTION_UP:
                Log.info("onTouch ACTION_UP");
                // Cancels a press still waiting out its 250 ms, so a quick tap never restarts
                // recording after the finger is lifted.
                delayTouchHandler.removeMessages(0);
                message.what = 1;
                delayTouchHandler.sendMessage(message);
                break;
        }
        return true;
    }

    public interface CallbackListener {
        void onOpen();

        void onClose();
    }
}
