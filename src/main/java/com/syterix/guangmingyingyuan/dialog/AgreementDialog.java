/*
 * Full-screen dialog that asks the user to accept the service agreement and privacy statement by
 * swiping. onCreate inflates the layout, speaks the prompt through SpeechTts and fetches the two
 * texts asynchronously into their TextViews. Every touch passes through a GestureDetector in
 * dispatchTouchEvent, and a horizontal fling reports the choice to the listener set with
 * setRegisterUserCallback and then closes the dialog. Speech is stopped on every dismiss.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.DialogAgreementBinding;
import com.syterix.guangmingyingyuan.speechRecognition.SpeechTts;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

public class AgreementDialog extends FullScreenDialog {
    private static Logger Log = Logger.getLogger(AgreementDialog.class);

    DialogAgreementBinding root;
    String mDisabilityNumber;
    GestureDetector gestureDetector;
    MainActivity activity;
    VoiceUpdateUserInfoDialog.RegisterUserCallbackListener registerUserCallbackListener;

    public AgreementDialog(@NonNull Context context, String disabilityNumber) {
        super(context);
        // Accessibility is turned off for the window's decor view, while the prompt is spoken
        // through SpeechTts in onCreate.
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The context is cast without a check, so it must be a MainActivity or a
        // ClassCastException is thrown.
        activity = (MainActivity) context;
        mDisabilityNumber = disabilityNumber;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = DialogAgreementBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(root.getRoot());
        setContentView(root.getRoot());
        gestureDetector = new GestureDetector(getContext(), listener);
        SpeechTts.spoken("您是否同意服务协议和隐私说明,左滑同意，右滑放弃返回", null);
        getData();

    }

    private void getData() {
        UnionData.getLisenseString(new Callback<String[]>() {
            @Override
            public void success(String[] response) {
                Log.info("getLisenseString success");
                // Index 0 fills the user-agreement view and index 1 the privacy view. Any further
                // entries are ignored, and an empty or null entry keeps the layout's existing
                // text.
                for (int i = 0; i < response.length; i++) {
                    if (i == 0) {
                        if (!TextUtils.isEmpty(response[i])) {
                            root.userAgreementTv.setText(response[i]);
                        }
                    } else if (i == 1) {
                        if (!TextUtils.isEmpty(response[i])) {
                            root.privacyStatementTv.setText(response[i]);
                        }
                    }
                }
            }

            @Override
            public void fail(int i, String errMessage) {
                Log.info("getLisenseString fail");
            }
        });
    }

    @Override
    public void dismiss() {
        SpeechTts.stop(-1);
        super.dismiss();
    }

    GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling can arrive without its start event; in that case it is not treated as a
            // swipe.
            if (e1 == null || e2 == null) return false;
            // A fling counts as a swipe only when both horizontal travel and horizontal speed
            // exceed their vertical counterparts. For example, a move from x=500 to x=200 with 30
            // px of vertical drift gives dx=-300, a left swipe, which reports true; a rightward dx
            // reports false.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (e2.getX() - e1.getX() > 0) {
                        // The listener is called without a null check, so it must be set before
                        // the user can swipe.
                        registerUserCallbackListener.onRegisterUser(false);
                    } else {
                        registerUserCallbackListener.onRegisterUser(true);
                    }
                    dismiss();
                    return true;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each event before normal dispatch, and the event is still passed on so
        // the content views keep receiving touches.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes the dialog without reporting either answer to the listener.
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setRegisterUserCallback(VoiceUpdateUserInfoDialog.RegisterUserCallbackListener localRegisterUserCallbackListener) {
        this.registerUserCallbackListener = localRegisterUserCallbackListener;
    }
}
