/*
 * Full-screen dialog that shows its bound layout and closes on a tap. EditTextDialog opens it when
 * registration is tried without the agreement checkbox ticked.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.syterix.guangmingyingyuan.databinding.ErrorMsgDialogBinding;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.fontsize.ViewUtils;

public class ErrorMsgDialog extends FullScreenDialog {
    ErrorMsgDialogBinding binding;

    public ErrorMsgDialog(@NonNull Context context) {
        super(context);
        getWindow().getDecorView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ErrorMsgDialogBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(binding.getRoot());
        setContentView(binding.getRoot());
        // The click listener is on the root view, so a tap anywhere on the content closes the
        // dialog. As in the other dialogs, accessibility is off for the decor view.
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
