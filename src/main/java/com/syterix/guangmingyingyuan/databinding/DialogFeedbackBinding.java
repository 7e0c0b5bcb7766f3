/*
 * Holds typed references to the views of the dialog_feedback layout so callers do not need their
 * own lookups. Either inflate method builds the tree from that layout and hands its root to bind.
 * bind looks up each required child by ID in a fixed order and passes all of them to the private
 * constructor. bind throws as soon as one ID is not found, so a binding only exists with every
 * field set.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class DialogFeedbackBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is the same object as fbdRootRl, because bind casts the root
   * instead of searching for it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout fbdDotsLl;

  @NonNull
  public final TextView fbdDownTipTv;

  @NonNull
  public final ImageView fbdMicIv;

  @NonNull
  public final LinearLayout fbdMicLl;

  @NonNull
  public final RelativeLayout fbdRootRl;

  @NonNull
  public final ImageView fbdUpBoWenIv;

  @NonNull
  public final FrameLayout fbdUpImgsFl;

  @NonNull
  public final ImageView fbdUpMicIv;

  @NonNull
  public final TextView fbdUpTipTv;

  private DialogFeedbackBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout fbdDotsLl,
      @NonNull TextView fbdDownTipTv, @NonNull ImageView fbdMicIv, @NonNull LinearLayout fbdMicLl,
      @NonNull RelativeLayout fbdRootRl, @NonNull ImageView fbdUpBoWenIv,
      @NonNull FrameLayout fbdUpImgsFl, @NonNull ImageView fbdUpMicIv,
      @NonNull TextView fbdUpTipTv) {
    this.rootView = rootView;
    this.fbdDotsLl = fbdDotsLl;
    this.fbdDownTipTv = fbdDownTipTv;
    this.fbdMicIv = fbdMicIv;
    this.fbdMicLl = fbdMicLl;
    this.fbdRootRl = fbdRootRl;
    this.fbdUpBoWenIv = fbdUpBoWenIv;
    this.fbdUpImgsFl = fbdUpImgsFl;
    this.fbdUpMicIv = fbdUpMicIv;
    this.fbdUpTipTv = fbdUpTipTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the inflater ignores the layout_ attributes
    // of the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. A parent, when given, only lets the inflater build layout
    // params for the root, and the attach step below adds the view by hand. Passing true for
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id naming the first absent
    // view in this order. For example, if fbd_mic_iv is missing, the dots and down-tip views are
    // found, the break happens, and the exception below names fbd_mic_iv.
    missingId: {
      id = R.id.fbd_dots_ll;
      LinearLayout fbdDotsLl = rootView.findViewById(id);
      if (fbdDotsLl == null) {
        break missingId;
      }

      id = R.id.fbd_down_tip_tv;
      TextView fbdDownTipTv = rootView.findViewById(id);
      if (fbdDownTipTv == null) {
        break missingId;
      }

      id = R.id.fbd_mic_iv;
      ImageView fbdMicIv = rootView.findViewById(id);
      if (fbdMicIv == null) {
        break missingId;
      }

      id = R.id.fbd_mic_ll;
      LinearLayout fbdMicLl = rootView.findViewById(id);
      if (fbdMicLl == null) {
        break missingId;
      }

      // The root fills this field with no lookup and no null check. If the root is not a
      // RelativeLayout, the cast throws ClassCastException instead of the missing-ID error.
      RelativeLayout fbdRootRl = (RelativeLayout) rootView;

      id = R.id.fbd_up_boWen_iv;
      ImageView fbdUpBoWenIv = rootView.findViewById(id);
      if (fbdUpBoWenIv == null) {
        break missingId;
      }

      id = R.id.fbd_upImgs_fl;
      FrameLayout fbdUpImgsFl = rootView.findViewById(id);
      if (fbdUpImgsFl == null) {
        break missingId;
      }

      id = R.id.fbd_up_mic_iv;
      ImageView fbdUpMicIv = rootView.findViewById(id);
      if (fbdUpMicIv == null) {
        break missingId;
      }

      id = R.id.fbd_up_tip_tv;
      TextView fbdUpTipTv = rootView.findViewById(id);
      if (fbdUpTipTv == null) {
        break missingId;
      }

      return new DialogFeedbackBinding((RelativeLayout) rootView, fbdDotsLl, fbdDownTipTv, fbdMicIv,
          fbdMicLl, fbdRootRl, fbdUpBoWenIv, fbdUpImgsFl, fbdUpMicIv, fbdUpTipTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
