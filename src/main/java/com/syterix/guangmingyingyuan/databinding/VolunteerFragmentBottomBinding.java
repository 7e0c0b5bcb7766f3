/*
 * Binds the volunteer_fragment_bottom layout, whose root is a LinearLayout containing a TextView
 * with id txt. Both inflate overloads inflate the layout and pass the root to bind. bind then
 * looks up the child and either builds the binding or throws a NullPointerException naming the
 * missing id.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class VolunteerFragmentBottomBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout loadRootLl;

  @NonNull
  public final TextView txt;

  /**
   * rootView and loadRootLl are both set from the same root view in bind, so they refer to one
   * LinearLayout.
   */
  private VolunteerFragmentBottomBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout loadRootLl, @NonNull TextView txt) {
    this.rootView = rootView;
    this.loadRootLl = loadRootLl;
    this.txt = txt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VolunteerFragmentBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VolunteerFragmentBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so the returned view is the layout root rather than the
    // parent; attaching is then done with addView.
    View root = inflater.inflate(R.layout.volunteer_fragment_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VolunteerFragmentBottomBinding bind(@NonNull View rootView) {
    LinearLayout loadRootLl = (LinearLayout) rootView;

    String missingId;
    // Labeled block: when txt is found the method returns early; when it is missing, control
    // breaks out with its resource name so the throw below can report it.
    missingId: {
      TextView txt = rootView.findViewById(R.id.txt);
      if (txt == null) {
        missingId = rootView.getResources().getResourceName(R.id.txt);
        break missingId;
      }
      return new VolunteerFragmentBottomBinding((LinearLayout) rootView, loadRootLl, txt);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
