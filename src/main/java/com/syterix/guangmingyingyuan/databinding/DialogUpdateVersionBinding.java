/*
 * Binds the dialog_update_version layout, whose FrameLayout root must contain one view each of
 * type UpdateVersionConfirmBlind, UpdateVersionConfirmNomal and UpdateVersionProgressView. inflate
 * builds the tree and passes its root to bind. bind checks the three IDs in that order and wraps
 * them together with the root. Any absent one aborts with an exception, so no binding exists with
 * a missing child.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.view.UpdateVersionConfirmBlind;
import com.syterix.guangmingyingyuan.view.UpdateVersionConfirmNomal;
import com.syterix.guangmingyingyuan.view.UpdateVersionProgressView;

public final class DialogUpdateVersionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final UpdateVersionConfirmBlind updateVersionConfirmBlindV;

  @NonNull
  public final UpdateVersionConfirmNomal updateVersionConfirmNomalV;

  @NonNull
  public final UpdateVersionProgressView updateVersionProgressV;

  private DialogUpdateVersionBinding(@NonNull FrameLayout rootView,
      @NonNull UpdateVersionConfirmBlind updateVersionConfirmBlindV,
      @NonNull UpdateVersionConfirmNomal updateVersionConfirmNomalV,
      @NonNull UpdateVersionProgressView updateVersionProgressV) {
    this.rootView = rootView;
    this.updateVersionConfirmBlindV = updateVersionConfirmBlindV;
    this.updateVersionConfirmNomalV = updateVersionConfirmNomalV;
    this.updateVersionProgressV = updateVersionProgressV;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Attachment, when requested,
    // happens afterwards through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_update_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateVersionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The label lets any failed lookup jump straight to the error path while id still holds the ID
    // that was searched. If only updateVersionProgress_v is absent, the first two lookups succeed
    // and the message names that last ID.
    missingId: {
      id = R.id.updateVersionConfirmBlind_v;
      UpdateVersionConfirmBlind updateVersionConfirmBlindV = rootView.findViewById(id);
      if (updateVersionConfirmBlindV == null) {
        break missingId;
      }

      id = R.id.updateVersionConfirmNomal_v;
      UpdateVersionConfirmNomal updateVersionConfirmNomalV = rootView.findViewById(id);
      if (updateVersionConfirmNomalV == null) {
        break missingId;
      }

      id = R.id.updateVersionProgress_v;
      UpdateVersionProgressView updateVersionProgressV = rootView.findViewById(id);
      if (updateVersionProgressV == null) {
        break missingId;
      }

      // The cast assumes the top element of the layout is a FrameLayout. The null tests above do
      // not check this; a different root type throws ClassCastException.
      return new DialogUpdateVersionBinding((FrameLayout) rootView, updateVersionConfirmBlindV,
          updateVersionConfirmNomalV, updateVersionProgressV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
