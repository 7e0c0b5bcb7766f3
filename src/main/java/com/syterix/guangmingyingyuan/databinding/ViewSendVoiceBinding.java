/*
 * Gives typed access to the eight views of the view_send_voice layout. inflate builds the tree and
 * calls bind, which resolves the children by id in a fixed order and stops with an exception at
 * the first absent one. bind then stores every view through the private constructor. The root
 * RelativeLayout is exposed twice, as getRoot and as vsvRootRl, and both refer to the same object.
 * All fields are final, so a caller can use any of them without null checks once bind returns.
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
 * {@link ViewBinding} implementation for {@code view_send_voice.xml}
 * layout.
 */
public final class ViewSendVoiceBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout vsvDotsLl;

    @NonNull
    public final TextView vsvDownTipTv;

    @NonNull
    public final ImageView vsvMicIv;

    @NonNull
    public final LinearLayout vsvMicLl;

    @NonNull
    public final TextView vsvResultTv;

    /**
     * This is the root view itself, not a child. It is the same object returned by getRoot.
     */
    @NonNull
    public final RelativeLayout vsvRootRl;

    @NonNull
    public final ImageView vsvUpMicIv;

    @NonNull
    public final TextView vsvUpTipTv;

    private ViewSendVoiceBinding(
            @NonNull RelativeLayout rootView,
            @NonNull LinearLayout vsvDotsLl,
            @NonNull TextView vsvDownTipTv,
            @NonNull ImageView vsvMicIv,
            @NonNull LinearLayout vsvMicLl,
            @NonNull TextView vsvResultTv,
            @NonNull RelativeLayout vsvRootRl,
            @NonNull ImageView vsvUpMicIv,
            @NonNull TextView vsvUpTipTv) {
        this.rootView = rootView;
        this.vsvDotsLl = vsvDotsLl;
        this.vsvDownTipTv = vsvDownTipTv;
        this.vsvMicIv = vsvMicIv;
        this.vsvMicLl = vsvMicLl;
        this.vsvResultTv = vsvResultTv;
        this.vsvRootRl = vsvRootRl;
        this.vsvUpMicIv = vsvUpMicIv;
        this.vsvUpTipTv = vsvUpTipTv;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewSendVoiceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewSendVoiceBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated detached, so parent only provides layout params. It is attached
        // through addView only when attachToParent is true, and parent must then be non-null.
        View root = inflater.inflate(R.layout.view_send_voice, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewSendVoiceBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // The block is left either by the return at its end or by a break. A break leaves id set
        // to the lookup that failed. For example, if vsv_mic_ll is missing, the three earlier
        // lookups have succeeded, id equals R.id.vsv_mic_ll, and the exception names it.
        missingId: {
            id = R.id.vsv_dots_ll;
            LinearLayout vsvDotsLl = rootView.findViewById(R.id.vsv_dots_ll);
            if (vsvDotsLl == null) {
                break missingId;
            }

            id = R.id.vsv_down_tip_tv;
            TextView vsvDownTipTv = rootView.findViewById(R.id.vsv_down_tip_tv);
            if (vsvDownTipTv == null) {
                break missingId;
            }

            id = R.id.vsv_mic_iv;
            ImageView vsvMicIv = rootView.findViewById(R.id.vsv_mic_iv);
            if (vsvMicIv == null) {
                break missingId;
            }

            id = R.id.vsv_mic_ll;
            LinearLayout vsvMicLl = rootView.findViewById(R.id.vsv_mic_ll);
            if (vsvMicLl == null) {
                break missingId;
            }

            id = R.id.vsv_result_tv;
            TextView vsvResultTv = rootView.findViewById(R.id.vsv_result_tv);
            if (vsvResultTv == null) {
                break missingId;
            }

            // The root needs no lookup and so cannot break the block. The cast throws
            // ClassCastException if the root is not a RelativeLayout, and it runs before the last
            // two lookups.
            RelativeLayout vsvRootRl = (RelativeLayout) rootView;

            id = R.id.vsv_up_mic_iv;
            ImageView vsvUpMicIv = rootView.findViewById(R.id.vsv_up_mic_iv);
            if (vsvUpMicIv == null) {
                break missingId;
            }

            id = R.id.vsv_up_tip_tv;
            TextView vsvUpTipTv = rootView.findViewById(R.id.vsv_up_tip_tv);
            if (vsvUpTipTv == null) {
                break missingId;
            }

            // rootView is cast again here to fill the private root field, so the first and seventh
            // constructor arguments are one and the same view.
            return new ViewSendVoiceBinding((RelativeLayout) rootView, vsvDotsLl, vsvDownTipTv, vsvMicIv,
                    vsvMicLl, vsvResultTv, vsvRootRl, vsvUpMicIv, vsvUpTipTv);
        }
        // Reached only through a break. id then holds the first missing view's id, and
        // getResourceName turns it into a readable name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
