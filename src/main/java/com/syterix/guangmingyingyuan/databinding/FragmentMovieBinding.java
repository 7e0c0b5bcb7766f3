/*
 * Binds the fragment_movie layout: a FrameLayout root holding one required RecyclerView with the
 * ID mf_list_rv. inflate inflates the layout and, if attachToParent is true, adds the root to the
 * given parent before passing it to bind. bind resolves the list and either returns the binding or
 * throws.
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

public final class FragmentMovieBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView mfListRv;

  private FragmentMovieBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView mfListRv) {
    this.rootView = rootView;
    this.mfListRv = mfListRv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMovieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMovieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_movie, parent, false);
    // The parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMovieBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, id can only hold mf_list_rv when the block is left by break. That is
    // the only name the error can report.
    missingId: {
      id = R.id.mf_list_rv;
      RecyclerView mfListRv = rootView.findViewById(id);
      if (mfListRv == null) {
        break missingId;
      }

      return new FragmentMovieBinding((FrameLayout) rootView, mfListRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
