/*
 * Wraps the fragment_search layout, whose root must be a FrameLayout, and holds its sfListRv
 * RecyclerView in a field. Both inflate overloads inflate the layout and then call bind. bind can
 * also take a view inflated elsewhere. getRoot returns the root so a fragment can show it.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView sfListRv;

  private FragmentSearchBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView sfListRv) {
    this.rootView = rootView;
    this.sfListRv = sfListRv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here and done by hand below, so a true attachToParent must come with a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.sf_list_rv;
      RecyclerView sfListRv = rootView.findViewById(id);
      if (sfListRv == null) {
        break missingId;
      }

      // The cast expects the root to be a FrameLayout; passing any other view type to bind throws
      // ClassCastException.
      return new FragmentSearchBinding((FrameLayout) rootView, sfListRv);
    }
    // getResourceName turns the integer id into its full package:type/name string, so the message
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
