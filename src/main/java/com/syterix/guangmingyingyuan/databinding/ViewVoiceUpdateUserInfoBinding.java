/*
 * Gives typed access to the nine views of the view_voice_update_user_info layout. inflate builds
 * the tree and passes its root to bind. bind resolves seven children by id in a fixed order and
 * throws an exception naming the first absent one. It takes voiceSettingUserInfoRl from a cast of
 * the root itself. The private constructor stores every view in a final field, so getRoot and
 * voiceSettingUserInfoRl return one object.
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
 * {@link ViewBinding} implementation for {@code view_voice_update_user_info.xml}
 * layout.
 */
public final class ViewVoiceUpdateUserInfoBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView imgMicRed;

    @NonNull
    public final ImageView imgPlayLb;

    @NonNull
    public final TextView leftRightBackTv;

    @NonNull
    public final TextView macTv;

    /**
     * This is a RelativeLayout found by id inside the tree. It is a child view, separate from the
     * root.
     */
    @NonNull
    public final RelativeLayout playRlRoot;

    @NonNull
    public final TextView settingMessageTv;

    /**
     * This is the same RelativeLayout as rootView, because bind casts the root instead of
     * searching for a child.
     */
    @NonNull
    public final RelativeLayout voiceSettingUserInfoRl;

    @NonNull
    public final LinearLayout vsvDotsLl;

    private ViewVoiceUpdateUserInfoBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView imgMicRed,
            @NonNull ImageView imgPlayLb,
            @NonNull TextView leftRightBackTv,
            @NonNull TextView macTv,
            @NonNull RelativeLayout playRlRoot,
            @NonNull TextView settingMessageTv,
            @NonNull RelativeLayout voiceSettingUserInfoRl,
            @NonNull LinearLayout vsvDotsLl) {
        this.rootView = rootView;
        this.imgMicRed = imgMicRed;
        this.imgPlayLb = imgPlayLb;
        this.leftRightBackTv = leftRightBackTv;
        this.macTv = macTv;
        this.playRlRoot = playRlRoot;
        this.settingMessageTv = settingMessageTv;
        this.voiceSettingUserInfoRl = voiceSettingUserInfoRl;
        this.vsvDotsLl = vsvDotsLl;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewVoiceUpdateUserInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewVoiceUpdateUserInfoBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent false, parent only shapes layout params. When it is true, the
        // addView below attaches the view, and parent must not be null.
        View root = inflater.inflate(R.layout.view_voice_update_user_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewVoiceUpdateUserInfoBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // Each assignment to id comes before its lookup, so a break always reports the view that
        // was just searched for. For example, a missing mac_tv is reported after img_mic_red,
        // img_play_lb and left_right_back_tv have been found, and play_rl_root is never searched.
        missingId: {
            id = R.id.img_mic_red;
            ImageView imgMicRed = rootView.findViewById(R.id.img_mic_red);
            if (imgMicRed == null) {
                break missingId;
            }

            id = R.id.img_play_lb;
            ImageView imgPlayLb = rootView.findViewById(R.id.img_play_lb);
            if (imgPlayLb == null) {
                break missingId;
            }

            id = R.id.left_right_back_tv;
            TextView leftRightBackTv = rootView.findViewById(R.id.left_right_back_tv);
            if (leftRightBackTv == null) {
                break missingId;
            }

            id = R.id.mac_tv;
            TextView macTv = rootView.findViewById(R.id.mac_tv);
            if (macTv == null) {
                break missingId;
            }

            id = R.id.play_rl_root;
            RelativeLayout playRlRoot = rootView.findViewById(R.id.play_rl_root);
            if (playRlRoot == null) {
                break missingId;
            }

            id = R.id.setting_message_tv;
            TextView settingMessageTv = rootView.findViewById(R.id.setting_message_tv);
            if (settingMessageTv == null) {
                break missingId;
            }

            // This cast does not update id. A root of another type throws ClassCastException here,
            // after six lookups have succeeded.
            RelativeLayout voiceSettingUserInfoRl = (RelativeLayout) rootView;

            // This lookup comes after the root cast, so a layout whose root is not a
            // RelativeLayout fails on the cast before vsv_dots_ll is checked.
            id = R.id.vsv_dots_ll;
            LinearLayout vsvDotsLl = rootView.findViewById(R.id.vsv_dots_ll);
            if (vsvDotsLl == null) {
                break missingId;
            }

            // rootView is cast again for the first argument, so the first and eighth arguments are
            // the same view.
            return new ViewVoiceUpdateUserInfoBinding((RelativeLayout) rootView, imgMicRed, imgPlayLb,
                    leftRightBackTv, macTv, playRlRoot, settingMessageTv, voiceSettingUserInfoRl, vsvDotsLl);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
