/*
 * Runs a full-screen app update flow: it asks the user to confirm, shows download progress, then
 * installs the package. open() stores the InstallApk and shows either the accessibility confirm
 * view or the normal one, chosen by Utils.isAccessibilityEnabled. Confirming in either view
 * switches to the progress view; declining, a failed download and a successful download all go
 * through close(). After a successful download the dialog closes first, then
 * installApk.installApk() runs, and the MainActivity is finished only when it returns true. Each
 * show method hides the other two child views, so one view is visible at a time.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.databinding.DialogUpdateVersionBinding;
import com.syterix.guangmingyingyuan.updateversion.InstallApk;
import com.syterix.guangmingyingyuan.view.UpdateVersionConfirmBlind;
import com.syterix.guangmingyingyuan.view.UpdateVersionConfirmNomal;
import com.syterix.guangmingyingyuan.view.UpdateVersionProgressView;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

/**
 * @ClassName: UpdateVersionDialog
 * @Description: 版本更新弹窗
 */
public class UpdateVersionDialog extends FullScreenDialog implements View.OnTouchListener {
    private static final Logger Log = Logger.getLogger(UpdateVersionDialog.class);

    MainActivity mainActivity;
    DialogUpdateVersionBinding binding;
    /**
     * Set by open() and read by the normal and progress views and by the download-success
     * callback; null until open() succeeds.
     */
    InstallApk installApk;
    CallbackListener callbackListener;

    public UpdateVersionDialog(MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        binding = DialogUpdateVersionBinding.inflate(LayoutInflater.from(mainActivity));
        ViewUtils.autoFit(binding.getRoot());
        binding.getRoot().setOnTouchListener(this);
        setContentView(binding.getRoot());

        binding.getRoot().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        binding.updateVersionConfirmNomalV.setCallbackListener(new UpdateVersionConfirmNomal.CallbackListener() {
            @Override
            public void onNoUpdateVersion() {
                Log.info("UpdateVersionConfirmNomal onNoUpdateVersion");
                close();
            }

            @Override
            public void onUpdateVersion() {
                Log.info("UpdateVersionConfirmNomal onUpdateVersion");
                showProgressUI();
            }
        });

        binding.updateVersionConfirmBlindV.setCallbackListener(new UpdateVersionConfirmBlind.CallbackListener() {
            @Override
            public void onNoUpdateVersion() {
                Log.info("UpdateVersionConfirmBlind onNoUpdateVersion");
                close();
            }

            @Override
            public void onUpdateVersion() {
                Log.info("UpdateVersionConfirmBlind onUpdateVersion");
                showProgressUI();
            }
        });

        binding.updateVersionProgressV.setCallbackListener(new UpdateVersionProgressView.CallbackListener() {
            @Override
            public void onDownloadApkSuccess() {
                Log.info("UpdateVersionProgressView onDownloadApkSuccess");
                close();
                // close() runs before installing, so onClose fires first; the activity is finished
                // only when the install call reports true.
                if (installApk.installApk()) {
                    mainActivity.finish();
                }
            }

            @Override
            public void onDownloadApkFail() {
                Log.info("UpdateVersionProgressView onDownloadApkFail");
                close();
            }
        });
    }

    public interface CallbackListener {
        void onOpen();

        void onClose();
    }

    public void open(InstallApk apk, CallbackListener listener) {
        // A second open while showing, or a null apk, does nothing, so listeners and views are not
        // replaced mid-update.
        if (isShowing() || apk == null) return;

        Log.info("open");
        // Stored before any view is shown, since showNomalUI and showProgressUI pass it to their views.
        installApk = apk;
        setFullScreen(true);
        super.show();

        callbackListener = listener;
        if (callbackListener != null) callbackListener.onOpen();

        // Users with accessibility enabled get the blind-mode confirm view; the normal view also
        // receives installApk.
        if (Utils.isAccessibilityEnabled(mainActivity)) {
            showBlindUI();
        } else {
            showNomalUI();
        }
    }

    private void showBlindUI() {
        Log.info("showBlindUI");
        binding.updateVersionConfirmNomalV.hide();
        binding.updateVersionProgressV.hide();
        binding.updateVersionConfirmBlindV.show();
    }

    private void showNomalUI() {
        Log.info("showNomalUI");
        binding.updateVersionConfirmBlindV.hide();
        binding.updateVersionProgressV.hide();
        binding.updateVersionConfirmNomalV.show(installApk);
    }

    private void showProgressUI() {
        Log.info("showProgressUI");
        binding.updateVersionConfirmBlindV.hide();
        binding.updateVersionConfirmNomalV.hide();
        binding.updateVersionProgressV.show(installApk);
    }

    /**
     * Does nothing unless showing, so onClose is delivered once per open even if several callbacks
     * call close().
     */
    public void close() {
        if (isShowing()) {
            Log.info("close");
            setFullScreen(false);
            super.dismiss();

            binding.updateVersionConfirmBlindV.hide();
            binding.updateVersionConfirmNomalV.hide();
            if (callbackListener != null) callbackListener.onClose();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.info("onTouch event.getAction()=" + event.getAction());
        // Returns true so every touch on the root is consumed and none reach the activity behind.
        return true;
    }
}
