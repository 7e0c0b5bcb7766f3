/*
 * Gives typed access to the edit_text_dialog layout under a LinearLayout root: three EditTexts,
 * three RelativeLayouts, a CheckBox, a second LinearLayout, two TextViews and two Buttons. Both
 * inflate methods build the layout and end in bind, which is also the entry point for a tree
 * inflated elsewhere. bind walks twelve IDs in field declaration order and builds the binding only
 * when every one resolves. The class holds no state beyond the final fields that the constructor
 * fills.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class EditTextDialogBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. Unlike the child fields, the root is not looked
   * up by ID.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final CheckBox chkRegisterAppoint;

  @NonNull
  public final EditText disabilityNumberEt;

  @NonNull
  public final RelativeLayout disabilityRootRl;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final EditText phoneNumberEt;

  @NonNull
  public final RelativeLayout phoneRootRl;

  @NonNull
  public final LinearLayout registerAppointLl;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final TextView tvAppoint;

  @NonNull
  public final EditText userNameEt;

  @NonNull
  public final RelativeLayout userRootRl;

  /**
   * Only bind calls this constructor, so every argument has already passed a null check. The
   * fields are final and are never reassigned.
   */
  private EditTextDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancelBtn,
      @NonNull CheckBox chkRegisterAppoint, @NonNull EditText disabilityNumberEt,
      @NonNull RelativeLayout disabilityRootRl, @NonNull Button okBtn,
      @NonNull EditText phoneNumberEt, @NonNull RelativeLayout phoneRootRl,
      @NonNull LinearLayout registerAppointLl, @NonNull TextView titleTv,
      @NonNull TextView tvAppoint, @NonNull EditText userNameEt,
      @NonNull RelativeLayout userRootRl) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.chkRegisterAppoint = chkRegisterAppoint;
    this.disabilityNumberEt = disabilityNumberEt;
    this.disabilityRootRl = disabilityRootRl;
    this.okBtn = okBtn;
    this.phoneNumberEt = phoneNumberEt;
    this.phoneRootRl = phoneRootRl;
    this.registerAppointLl = registerAppointLl;
    this.titleTv = titleTv;
    this.tvAppoint = tvAppoint;
    this.userNameEt = userNameEt;
    this.userRootRl = userRootRl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditTextDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditTextDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent supplied, the inflater can give the root matching LayoutParams. Attachment is
    // left to the addView call, so the inflater returns the layout's own root rather than the
    // parent, and bind receives that root.
    View root = inflater.inflate(R.layout.edit_text_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditTextDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // findViewById searches the whole subtree under the root. A view with a matching ID at any
    // depth satisfies a lookup, and duplicate IDs resolve to whichever view the search meets
    // first.
    missingId: {
      id = R.id.cancel_btn;
      Button cancelBtn = rootView.findViewById(id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.chk_register_appoint;
      CheckBox chkRegisterAppoint = rootView.findViewById(id);
      if (chkRegisterAppoint == null) {
        break missingId;
      }

      id = R.id.disability_number_et;
      EditText disabilityNumberEt = rootView.findViewById(id);
      if (disabilityNumberEt == null) {
        break missingId;
      }

      id = R.id.disability_root_rl;
      RelativeLayout disabilityRootRl = rootView.findViewById(id);
      if (disabilityRootRl == null) {
        break missingId;
      }

      id = R.id.ok_btn;
      Button okBtn = rootView.findViewById(id);
      if (okBtn == null) {
        break missingId;
      }

      id = R.id.phone_number_et;
      EditText phoneNumberEt = rootView.findViewById(id);
      if (phoneNumberEt == null) {
        break missingId;
      }

      id = R.id.phone_root_rl;
      RelativeLayout phoneRootRl = rootView.findViewById(id);
      if (phoneRootRl == null) {
        break missingId;
      }

      id = R.id.register_appoint_ll;
      LinearLayout registerAppointLl = rootView.findViewById(id);
      if (registerAppointLl == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = rootView.findViewById(id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.tv_appoint;
      TextView tvAppoint = rootView.findViewById(id);
      if (tvAppoint == null) {
        break missingId;
      }

      id = R.id.user_name_et;
      EditText userNameEt = rootView.findViewById(id);
      if (userNameEt == null) {
        break missingId;
      }

      // This is the last check, so reaching the return means all twelve lookups succeeded. A
      // failure here would report user_root_rl, because that is the value id holds at the break.
      id = R.id.user_root_rl;
      RelativeLayout userRootRl = rootView.findViewById(id);
      if (userRootRl == null) {
        break missingId;
      }

      return new EditTextDialogBinding((LinearLayout) rootView, cancelBtn, chkRegisterAppoint,
          disabilityNumberEt, disabilityRootRl, okBtn, phoneNumberEt, phoneRootRl,
          registerAppointLl, titleTv, tvAppoint, userNameEt, userRootRl);
    }
    // getResourceName turns the numeric ID into its full resource name. The message appends that
    // name, so the error is readable instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
