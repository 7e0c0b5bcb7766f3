/*
 * Wraps the fragment_volunteer layout, whose root must be a RelativeLayout, and holds its
 * recyclerview field, typed MyRecyclerView. Both inflate overloads inflate the layout and pass the
 * result to bind. bind finds the single child or throws with its resource name. getRoot returns
 * the RelativeLayout for display.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;
import com.syterix.mycontrol.recyclerview.MyRecyclerView;

public final class FragmentVolunteerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MyRecyclerView recyclerview;

  private FragmentVolunteerBinding(@NonNull RelativeLayout rootView,
      @NonNull MyRecyclerView recyclerview) {
    this.rootView = rootView;
    this.recyclerview = recyclerview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVolunteerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVolunteerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false during inflation and done manually below, so attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_volunteer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVolunteerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerview;
      // findViewById is generic, so the result is cast to MyRecyclerView implicitly; a different
      // view type under this id throws ClassCastException instead of the missing-view error.
      MyRecyclerView recyclerview = rootView.findViewById(id);
      if (recyclerview == null) {
        break missingId;
      }

      // Reached only when the lookup succeeded; the cast requires the root to be a RelativeLayout.
      return new FragmentVolunteerBinding((RelativeLayout) rootView, recyclerview);
    }
    // The integer id is turned into its package:type/name string so the exception names the view
    // that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
