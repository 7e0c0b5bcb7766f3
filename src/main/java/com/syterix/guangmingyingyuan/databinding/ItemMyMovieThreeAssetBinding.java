/*
 * Wraps the item_my_movie_three_asset layout, whose root must be a LinearLayout. It holds three
 * child LinearLayouts, immtaAssetLl1 to immtaAssetLl3. Both inflate overloads lead to bind. bind
 * can also take an existing view. bind resolves the three children in order, then reuses the root
 * as immtaRootLl, and throws naming the first missing child id. immtaRootLl and rootView end up as
 * the same object.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class ItemMyMovieThreeAssetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout immtaAssetLl1;

  @NonNull
  public final LinearLayout immtaAssetLl2;

  @NonNull
  public final LinearLayout immtaAssetLl3;

  /**
   * Same instance as rootView; bind assigns it by casting the root, never by lookup.
   */
  @NonNull
  public final LinearLayout immtaRootLl;

  private ItemMyMovieThreeAssetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout immtaAssetLl1, @NonNull LinearLayout immtaAssetLl2,
      @NonNull LinearLayout immtaAssetLl3, @NonNull LinearLayout immtaRootLl) {
    this.rootView = rootView;
    this.immtaAssetLl1 = immtaAssetLl1;
    this.immtaAssetLl2 = immtaAssetLl2;
    this.immtaAssetLl3 = immtaAssetLl3;
    this.immtaRootLl = immtaRootLl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyMovieThreeAssetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyMovieThreeAssetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added to parent only when attachToParent is true, so parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.item_my_movie_three_asset, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyMovieThreeAssetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The three asset containers are checked in order 1, 2, 3, and the first missing one stops
      // the lookups and decides the error message.
      id = R.id.immta_asset_ll1;
      LinearLayout immtaAssetLl1 = rootView.findViewById(id);
      if (immtaAssetLl1 == null) {
        break missingId;
      }

      id = R.id.immta_asset_ll2;
      LinearLayout immtaAssetLl2 = rootView.findViewById(id);
      if (immtaAssetLl2 == null) {
        break missingId;
      }

      id = R.id.immta_asset_ll3;
      LinearLayout immtaAssetLl3 = rootView.findViewById(id);
      if (immtaAssetLl3 == null) {
        break missingId;
      }

      // Assigned only after all three children were found, and by cast rather than lookup, so it
      // adds no missing-view case; a non-LinearLayout root throws ClassCastException here.
      LinearLayout immtaRootLl = (LinearLayout) rootView;

      return new ItemMyMovieThreeAssetBinding((LinearLayout) rootView, immtaAssetLl1, immtaAssetLl2,
          immtaAssetLl3, immtaRootLl);
    }
    // Example: with immta_asset_ll1 present but immta_asset_ll2 absent, id is
    // R.id.immta_asset_ll2, immta_asset_ll3 is never looked up, and the message names
    // immta_asset_ll2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
