/*
 * Binds the dialog_agreement layout to typed fields: its title texts, its back text, and the two
 * scrollable text views for the user agreement and the privacy statement. inflate creates the
 * views and passes the root to bind. bind looks up all seven IDs and throws on the first missing
 * one instead of returning a binding with null fields.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class DialogAgreementBinding implements ViewBinding {
  /**
   * This is the root of the dialog layout, returned by getRoot; bind casts the given view to
   * RelativeLayout, so a different root type fails there.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView leftRightBackTv;

  @NonNull
  public final ScrollView privacyStatementScrollView;

  @NonNull
  public final TextView privacyStatementTv;

  @NonNull
  public final TextView titleDescribeTv;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final ScrollView userAgreementScrollView;

  @NonNull
  public final TextView userAgreementTv;

  /**
   * Only bind calls this, after every view has been found.
   */
  private DialogAgreementBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView leftRightBackTv, @NonNull ScrollView privacyStatementScrollView,
      @NonNull TextView privacyStatementTv, @NonNull TextView titleDescribeTv,
      @NonNull TextView titleTv, @NonNull ScrollView userAgreementScrollView,
      @NonNull TextView userAgreementTv) {
    this.rootView = rootView;
    this.leftRightBackTv = leftRightBackTv;
    this.privacyStatementScrollView = privacyStatementScrollView;
    this.privacyStatementTv = privacyStatementTv;
    this.titleDescribeTv = titleDescribeTv;
    this.titleTv = titleTv;
    this.userAgreementScrollView = userAgreementScrollView;
    this.userAgreementTv = userAgreementTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not the parent, is returned to bind. When
    // attachToParent is true, the parent must be non-null, and the view is added to it afterwards.
    View root = inflater.inflate(R.layout.dialog_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAgreementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.left_right_back_tv;
      TextView leftRightBackTv = rootView.findViewById(id);
      if (leftRightBackTv == null) {
        break missingId;
      }

      id = R.id.privacy_statement_scrollView;
      ScrollView privacyStatementScrollView = rootView.findViewById(id);
      if (privacyStatementScrollView == null) {
        break missingId;
      }

      id = R.id.privacy_statement_tv;
      TextView privacyStatementTv = rootView.findViewById(id);
      if (privacyStatementTv == null) {
        break missingId;
      }

      id = R.id.title_describe_tv;
      TextView titleDescribeTv = rootView.findViewById(id);
      if (titleDescribeTv == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = rootView.findViewById(id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.user_agreement_scrollView;
      ScrollView userAgreementScrollView = rootView.findViewById(id);
      if (userAgreementScrollView == null) {
        break missingId;
      }

      id = R.id.user_agreement_tv;
      TextView userAgreementTv = rootView.findViewById(id);
      if (userAgreementTv == null) {
        break missingId;
      }

      return new DialogAgreementBinding((RelativeLayout) rootView, leftRightBackTv,
          privacyStatementScrollView, privacyStatementTv, titleDescribeTv, titleTv,
          userAgreementScrollView, userAgreementTv);
    }
    // Reached only by a break; converts the ID to its resource name for the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
