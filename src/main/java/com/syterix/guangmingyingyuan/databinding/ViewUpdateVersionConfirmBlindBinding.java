/*
 * Gives typed access to the six views of the view_update_version_confirm_blind layout. inflate
 * builds the tree and hands the root to bind. bind checks five children by id in order and throws
 * an exception naming the first absent one. The sixth view, vuvcbRootRl, is the root itself,
 * obtained by a cast. On success the private constructor stores everything in final fields.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code view_update_version_confirm_blind.xml}
 * layout.
 */
public final class ViewUpdateVersionConfirmBlindBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout vuvcbDotsLl;

    @NonNull
    public final TextView vuvcbDownTipTv;

    @NonNull
    public final TextView vuvcbResultTv;

    /**
     * This is the same object as rootView. bind takes it from a cast of the root and does no id
     * search.
     */
    @NonNull
    public final RelativeLayout vuvcbRootRl;

    @NonNull
    public final ImageView vuvcbUpMicIv;

    @NonNull
    public final TextView vuvcbUpTipTv;

    private ViewUpdateVersionConfirmBlindBinding(
            @NonNull RelativeLayout rootView,
            @NonNull LinearLayout vuvcbDotsLl,
            @NonNull TextView vuvcbDownTipTv,
            @NonNull TextView vuvcbResultTv,
            @NonNull RelativeLayout vuvcbRootRl,
            @NonNull ImageView vuvcbUpMicIv,
            @NonNull TextView vuvcbUpTipTv) {
        this.rootView = rootView;
        this.vuvcbDotsLl = vuvcbDotsLl;
        this.vuvcbDownTipTv = vuvcbDownTipTv;
        this.vuvcbResultTv = vuvcbResultTv;
        this.vuvcbRootRl = vuvcbRootRl;
        this.vuvcbUpMicIv = vuvcbUpMicIv;
        this.vuvcbUpTipTv = vuvcbUpTipTv;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewUpdateVersionConfirmBlindBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewUpdateVersionConfirmBlindBinding inflate(@NonNull LayoutInflater inflater,
                                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the addView below is the only place the view joins
        // parent. With attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.view_update_version_confirm_blind, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewUpdateVersionConfirmBlindBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // Lookup order is vuvcb_dots_ll, vuvcb_down_tip_tv, vuvcb_result_tv, vuvcb_up_mic_iv and
        // vuvcb_up_tip_tv. id always holds the most recent one, so a break reports the first
        // missing view in that order. For example, a missing vuvcb_result_tv stops the method
        // before either up_* lookup runs.
        missingId: {
            id = R.id.vuvcb_dots_ll;
            LinearLayout vuvcbDotsLl = rootView.findViewById(R.id.vuvcb_dots_ll);
            if (vuvcbDotsLl == null) {
                break missingId;
            }

            id = R.id.vuvcb_down_tip_tv;
            TextView vuvcbDownTipTv = rootView.findViewById(R.id.vuvcb_down_tip_tv);
            if (vuvcbDownTipTv == null) {
                break missingId;
            }

            id = R.id.vuvcb_result_tv;
            TextView vuvcbResultTv = rootView.findViewById(R.id.vuvcb_result_tv);
            if (vuvcbResultTv == null) {
                break missingId;
            }

            // This cast sits between lookups and does not change id. A root that is not a
            // RelativeLayout throws ClassCastException here, and the message does not name any id.
            RelativeLayout vuvcbRootRl = (RelativeLayout) rootView;

            id = R.id.vuvcb_up_mic_iv;
            ImageView vuvcbUpMicIv = rootView.findViewById(R.id.vuvcb_up_mic_iv);
            if (vuvcbUpMicIv == null) {
                break missingId;
            }

            id = R.id.vuvcb_up_tip_tv;
            TextView vuvcbUpTipTv = rootView.findViewById(R.id.vuvcb_up_tip_tv);
            if (vuvcbUpTipTv == null) {
                break missingId;
            }

            // The root is cast a second time for the rootView parameter, so rootView and
            // vuvcbRootRl are passed the same view.
            return new ViewUpdateVersionConfirmBlindBinding((RelativeLayout) rootView, vuvcbDotsLl,
                    vuvcbDownTipTv, vuvcbResultTv, vuvcbRootRl, vuvcbUpMicIv, vuvcbUpTipTv);
        }
        // Runs only when a lookup returned null. The numeric id is converted to its resource name
        // so the message identifies the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
