/*
 * Gives typed access to the three children of the view_update_version_progress layout, whose root
 * is a LinearLayout. inflate creates the tree and bind finds a FrameLayout, a plain View and a
 * TextView by id. bind throws an exception naming the first child that is absent. On success the
 * private constructor stores the root and the three children in final fields.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code view_update_version_progress.xml}
 * layout.
 */
public final class ViewUpdateVersionProgressBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout vuvpProgressBarBgFl;

    /**
     * Declared as a plain View, so only View methods can be called on it without a cast.
     */
    @NonNull
    public final View vuvpProgressBarV;

    @NonNull
    public final TextView vuvpProgressTxtTv;

    private ViewUpdateVersionProgressBinding(
            @NonNull LinearLayout rootView,
            @NonNull FrameLayout vuvpProgressBarBgFl,
            @NonNull View vuvpProgressBarV,
            @NonNull TextView vuvpProgressTxtTv) {
        this.rootView = rootView;
        this.vuvpProgressBarBgFl = vuvpProgressBarBgFl;
        this.vuvpProgressBarV = vuvpProgressBarV;
        this.vuvpProgressTxtTv = vuvpProgressTxtTv;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewUpdateVersionProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewUpdateVersionProgressBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached so that attaching happens only through addView below, when
        // attachToParent is true and parent is non-null.
        View root = inflater.inflate(R.layout.view_update_version_progress, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewUpdateVersionProgressBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // The three lookups run in field order. The first one that returns null leaves id set to
        // its own resource id, and the block is left by a break. For example, if
        // vuvp_progressBar_v is missing, vuvp_progressTxt_tv is never looked up.
        missingId: {
            id = R.id.vuvp_progressBarBg_fl;
            FrameLayout vuvpProgressBarBgFl = rootView.findViewById(R.id.vuvp_progressBarBg_fl);
            if (vuvpProgressBarBgFl == null) {
                break missingId;
            }

            id = R.id.vuvp_progressBar_v;
            View vuvpProgressBarV = rootView.findViewById(R.id.vuvp_progressBar_v);
            if (vuvpProgressBarV == null) {
                break missingId;
            }

            id = R.id.vuvp_progressTxt_tv;
            TextView vuvpProgressTxtTv = rootView.findViewById(R.id.vuvp_progressTxt_tv);
            if (vuvpProgressTxtTv == null) {
                break missingId;
            }

            // The LinearLayout cast runs only after all children are found, and it throws
            // ClassCastException if the root has a different type.
            return new ViewUpdateVersionProgressBinding((LinearLayout) rootView, vuvpProgressBarBgFl,
                    vuvpProgressBarV, vuvpProgressTxtTv);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
