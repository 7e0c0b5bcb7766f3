/*
 * Wraps the fragment_user_info_setting_norm layout. It holds the same rows as the user info
 * setting binding plus an editable flgTv field, and the LinearLayout root. Both inflate overloads
 * lead to bind. bind looks up each child in order and returns a binding only when all are found.
 * Otherwise it throws with the name of the first missing id. myInfoSettingLl is simply the root
 * view again.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class FragmentUserInfoSettingNormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disabilityNumberTv;

  @NonNull
  public final RelativeLayout disabilityRootRl;

  /**
   * An EditText rather than a TextView, so this field accepts user input while the other text
   * fields here are TextViews.
   */
  @NonNull
  public final EditText flgTv;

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

  private FragmentUserInfoSettingNormBinding(@NonNull LinearLayout rootView,
      @NonNull TextView disabilityNumberTv, @NonNull RelativeLayout disabilityRootRl,
      @NonNull EditText flgTv, @NonNull LinearLayout myInfoSettingLl,
      @NonNull TextView phoneNumberTv, @NonNull RelativeLayout phoneRootRl,
      @NonNull TextView userNameTv, @NonNull RelativeLayout userRootRl) {
    this.rootView = rootView;
    this.disabilityNumberTv = disabilityNumberTv;
    this.disabilityRootRl = disabilityRootRl;
    this.flgTv = flgTv;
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
  public static FragmentUserInfoSettingNormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserInfoSettingNormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the root is added to parent only after inflation, so parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.fragment_user_info_setting_norm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserInfoSettingNormBinding bind(@NonNull View rootView) {
    int id;
    // Each findViewById result is checked before the next lookup; a null breaks out of the block
    // with id set to the id just tried.
    missingId: {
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

      // findViewById is generic, so a view of another type under flg_tv would throw
      // ClassCastException here rather than the missing-view error.
      id = R.id.flg_tv;
      EditText flgTv = rootView.findViewById(id);
      if (flgTv == null) {
        break missingId;
      }

      // Not looked up: the root is cast and reused, so this step cannot fail the null check, only
      // the cast.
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

      return new FragmentUserInfoSettingNormBinding((LinearLayout) rootView, disabilityNumberTv,
          disabilityRootRl, flgTv, myInfoSettingLl, phoneNumberTv, phoneRootRl, userNameTv,
          userRootRl);
    }
    // Example: with every id present except user_root_rl, all earlier lookups succeed, id ends as
    // R.id.user_root_rl, and the message reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
