/*
 * Gives typed access to the four children of the view_update_version_confirm_nomal layout, whose
 * root is a FrameLayout. inflate builds the tree and passes its root to bind. bind resolves the
 * two TextViews and two ImageViews by id and fails on the first one that is absent. Only then does
 * it cast the root and store all five views in final fields.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code view_update_version_confirm_nomal.xml}
 * layout.
 */
public final class ViewUpdateVersionConfirmNomalBinding implements ViewBinding {
    /**
     * This is a FrameLayout, unlike most sibling bindings, so getRoot returns that type, and
     * callers that expect a RelativeLayout must not cast it.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView vuvcnNewestVersionTv;

    @NonNull
    public final ImageView vuvcnNoUpdateBtIv;

    @NonNull
    public final TextView vuvcnTipTv;

    @NonNull
    public final ImageView vuvcnUpdateBtIv;

    private ViewUpdateVersionConfirmNomalBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView vuvcnNewestVersionTv,
            @NonNull ImageView vuvcnNoUpdateBtIv,
            @NonNull TextView vuvcnTipTv,
            @NonNull ImageView vuvcnUpdateBtIv) {
        this.rootView = rootView;
        this.vuvcnNewestVersionTv = vuvcnNewestVersionTv;
        this.vuvcnNoUpdateBtIv = vuvcnNoUpdateBtIv;
        this.vuvcnTipTv = vuvcnTipTv;
        this.vuvcnUpdateBtIv = vuvcnUpdateBtIv;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewUpdateVersionConfirmNomalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewUpdateVersionConfirmNomalBinding inflate(@NonNull LayoutInflater inflater,
                                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params during inflation. The view is attached through
        // addView only when attachToParent is true, which also requires a non-null parent.
        View root = inflater.inflate(R.layout.view_update_version_confirm_nomal, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewUpdateVersionConfirmNomalBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // The order of the lookups decides which missing id gets reported. If both vuvcn_tip_tv
        // and vuvcn_updateBt_iv were absent, only vuvcn_tip_tv would be named, because the break
        // happens before the later lookup runs.
        missingId: {
            id = R.id.vuvcn_newestVersion_tv;
            TextView vuvcnNewestVersionTv = rootView.findViewById(R.id.vuvcn_newestVersion_tv);
            if (vuvcnNewestVersionTv == null) {
                break missingId;
            }

            id = R.id.vuvcn_noUpdateBt_iv;
            ImageView vuvcnNoUpdateBtIv = rootView.findViewById(R.id.vuvcn_noUpdateBt_iv);
            if (vuvcnNoUpdateBtIv == null) {
                break missingId;
            }

            id = R.id.vuvcn_tip_tv;
            TextView vuvcnTipTv = rootView.findViewById(R.id.vuvcn_tip_tv);
            if (vuvcnTipTv == null) {
                break missingId;
            }

            id = R.id.vuvcn_updateBt_iv;
            ImageView vuvcnUpdateBtIv = rootView.findViewById(R.id.vuvcn_updateBt_iv);
            if (vuvcnUpdateBtIv == null) {
                break missingId;
            }

            // The FrameLayout cast runs only after all four children are found. A complete layout
            // with a different root type throws ClassCastException here.
            return new ViewUpdateVersionConfirmNomalBinding((FrameLayout) rootView, vuvcnNewestVersionTv,
                    vuvcnNoUpdateBtIv, vuvcnTipTv, vuvcnUpdateBtIv);
        }
        // id holds the first lookup that returned null, and getResourceName converts it into a
        // name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
