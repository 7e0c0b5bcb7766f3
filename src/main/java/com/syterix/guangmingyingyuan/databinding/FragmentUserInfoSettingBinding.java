/*
 * Wraps the fragment_user_info_setting layout and holds one field per view it needs: three
 * RelativeLayout rows, each with a TextView, plus the LinearLayout root. The inflate overloads
 * funnel into bind. bind looks up each child in turn and builds the object only when every lookup
 * succeeds. Otherwise it throws and names the first id it could not find. myInfoSettingLl and
 * rootView end up as the same object.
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

public final class FragmentUserInfoSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disabilityNumberTv;

  @NonNull
  public final RelativeLayout disabilityRootRl;

  /**
   * Always the same instance as rootView, because bind fills it from the root itself rather than
   * by lookup.
   */
  @NonNull
  public final LinearLayout myInfoSettingLl;

  @NonNull
  public final TextView phoneNumberTv;

  @NonNull
  public final RelativeLayout phoneRootRl;

  @NonNull
  public final TextView userNameTv;

  @NonNull
  public final RelativeLayout userRootRl;

  private FragmentUserInfoSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView disabilityNumberTv, @NonNull RelativeLayout disabilityRootRl,
      @NonNull LinearLayout myInfoSettingLl, @NonNull TextView phoneNumberTv,
      @NonNull RelativeLayout phoneRootRl, @NonNull TextView userNameTv,
      @NonNull RelativeLayout userRootRl) {
    this.rootView = rootView;
    this.disabilityNumberTv = disabilityNumberTv;
    this.disabilityRootRl = disabilityRootRl;
    this.myInfoSettingLl = myInfoSettingLl;
    this.phoneNumberTv = phoneNumberTv;
    this.phoneRootRl = phoneRootRl;
    this.userNameTv = userNameTv;
    this.userRootRl = userRootRl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserInfoSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserInfoSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, the root is added to parent after inflation, so parent must not be
    // null in that case.
    View root = inflater.inflate(R.layout.fragment_user_info_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserInfoSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run one after another and stop at the first null, so only the first missing view
      // is reported even if several are absent.
      id = R.id.disability_number_tv;
      TextView disabilityNumberTv = rootView.findViewById(id);
      if (disabilityNumberTv == null) {
        break missingId;
      }

      id = R.id.disability_root_rl;
      RelativeLayout disabilityRootRl = rootView.findViewById(id);
      if (disabilityRootRl == null) {
        break missingId;
      }

      // Taken by casting the root, with no findViewById call, so it can never trigger the
      // missing-view error; the cast fails if the root is not a LinearLayout.
      LinearLayout myInfoSettingLl = (LinearLayout) rootView;

      id = R.id.phone_number_tv;
      TextView phoneNumberTv = rootView.findViewById(id);
      if (phoneNumberTv == null) {
        break missingId;
      }

      id = R.id.phone_root_rl;
      RelativeLayout phoneRootRl = rootView.findViewById(id);
      if (phoneRootRl == null) {
        break missingId;
      }

      id = R.id.user_name_tv;
      TextView userNameTv = rootView.findViewById(id);
      if (userNameTv == null) {
        break missingId;
      }

      id = R.id.user_root_rl;
      RelativeLayout userRootRl = rootView.findViewById(id);
      if (userRootRl == null) {
        break missingId;
      }

      return new FragmentUserInfoSettingBinding((LinearLayout) rootView, disabilityNumberTv,
          disabilityRootRl, myInfoSettingLl, phoneNumberTv, phoneRootRl, userNameTv, userRootRl);
    }
    // Example: if disability ids resolve but phone_number_tv does not, id still holds
    // R.id.phone_number_tv here, so the message names that view and the later views are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
