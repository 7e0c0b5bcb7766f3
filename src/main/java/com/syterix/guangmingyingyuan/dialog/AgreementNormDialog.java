/*
 * Full-screen dialog that displays a single license text chosen by pageType. SERVICE_AGREEMENT
 * shows entry 0 of the array from UnionData.getLisenseString, and any other value shows entry 1.
 * The text arrives asynchronously after onCreate; until then, or if the fetch fails, the layout's
 * own text stays. Tapping the back row or pressing the back key closes the dialog.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.DialogAgreementNormBinding;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

public class AgreementNormDialog extends FullScreenDialog {
    private static Logger Log = Logger.getLogger(AgreementNormDialog.class);
    public static final int SERVICE_AGREEMENT = 0;
    public static final int PRIVACY_STATEMENT = 1;

    DialogAgreementNormBinding binding;
    int pageType;

    public AgreementNormDialog(@NonNull Context context, int pageType) {
        super(context);
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.pageType = pageType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogAgreementNormBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(binding.getRoot());
        setContentView(binding.getRoot());
        // The back row is the on-screen close control; the hardware back key is handled the same
        // way in onKeyDown.
        binding.backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getData();
    }

    private void getData() {
        UnionData.getLisenseString(new Callback<String[]>() {
            @Override
            public void success(String[] response) {
                Log.info("getLisenseString success");
                // Any pageType other than SERVICE_AGREEMENT, not only PRIVACY_STATEMENT, takes
                // entry 1. An empty or null entry keeps the current content.
                if (pageType == SERVICE_AGREEMENT) {
                    if (!TextUtils.isEmpty(response[0])) {
                        binding.contentTv.setText(response[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(response[1])) {
                        binding.contentTv.setText(response[1]);
                    }
                }

            }

            @Override
            public void fail(int i, String errMessage) {
                // A failed fetch is only logged, and whatever content the layout already shows
                // stays in place.
                Log.info("getLisenseString fail");
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
