/*
 * Wraps the item_my_header_rv layout, whose root must be a LinearLayout. It holds two
 * RelativeLayout rows, jumpAgreementRl and jumpSettingRl, and the TextViews tvAgreement and
 * tvSetting. Both inflate overloads pass the inflated view to bind. bind can also take an existing
 * view. bind resolves the four children in order and returns a binding only when all are present;
 * the first missing one is named in a NullPointerException.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class ItemMyHeaderRvBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by id rather than taken from the root, so it is a child view distinct from rootView.
   */
  @NonNull
  public final RelativeLayout jumpAgreementRl;

  @NonNull
  public final RelativeLayout jumpSettingRl;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvSetting;

  private ItemMyHeaderRvBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout jumpAgreementRl, @NonNull RelativeLayout jumpSettingRl,
      @NonNull TextView tvAgreement, @NonNull TextView tvSetting) {
    this.rootView = rootView;
    this.jumpAgreementRl = jumpAgreementRl;
    this.jumpSettingRl = jumpSettingRl;
    this.tvAgreement = tvAgreement;
    this.tvSetting = tvSetting;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyHeaderRvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyHeaderRvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; with attachToParent true it is added to parent after inflation, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.item_my_header_rv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyHeaderRvBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup is followed by a null check that breaks out of the block, leaving id set to
      // the id that failed.
      id = R.id.jump_agreement_rl;
      RelativeLayout jumpAgreementRl = rootView.findViewById(id);
      if (jumpAgreementRl == null) {
        break missingId;
      }

      id = R.id.jump_setting_rl;
      RelativeLayout jumpSettingRl = rootView.findViewById(id);
      if (jumpSettingRl == null) {
        break missingId;
      }

      id = R.id.tv_agreement;
      TextView tvAgreement = rootView.findViewById(id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_setting;
      TextView tvSetting = rootView.findViewById(id);
      if (tvSetting == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the root cast then requires a LinearLayout
      // and throws ClassCastException otherwise.
      return new ItemMyHeaderRvBinding((LinearLayout) rootView, jumpAgreementRl, jumpSettingRl,
          tvAgreement, tvSetting);
    }
    // Example: if both rows are found but tv_agreement is missing, id equals R.id.tv_agreement and
    // tv_setting is never looked up, so only tv_agreement appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
