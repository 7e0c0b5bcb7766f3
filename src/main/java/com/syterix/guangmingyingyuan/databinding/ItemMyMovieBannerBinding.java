/*
 * Wraps the item_my_movie_banner layout, whose root must be a RelativeLayout. It holds a
 * RoundedImageView poster and a tip TextView. Both inflate overloads end in bind. bind can also
 * take a view inflated elsewhere. bind finds both children or throws naming the first one absent.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;
import com.syterix.mycontrol.imageview.RoundedImageView;

public final class ItemMyMovieBannerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView immbPosterIv;

  @NonNull
  public final TextView immbTipTv;

  private ItemMyMovieBannerBinding(@NonNull RelativeLayout rootView,
      @NonNull RoundedImageView immbPosterIv, @NonNull TextView immbTipTv) {
    this.rootView = rootView;
    this.immbPosterIv = immbPosterIv;
    this.immbTipTv = immbTipTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMyMovieBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMyMovieBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; when attachToParent is true the root is added to parent afterwards, so
    // parent must be non-null then.
    View root = inflater.inflate(R.layout.item_my_movie_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMyMovieBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The poster is checked before the tip text, so if both are missing only immb_poster_iv is
      // reported.
      id = R.id.immb_poster_iv;
      RoundedImageView immbPosterIv = rootView.findViewById(id);
      if (immbPosterIv == null) {
        break missingId;
      }

      id = R.id.immb_tip_tv;
      TextView immbTipTv = rootView.findViewById(id);
      if (immbTipTv == null) {
        break missingId;
      }

      // Built only after both lookups succeed; the cast requires the root to be a RelativeLayout.
      return new ItemMyMovieBannerBinding((RelativeLayout) rootView, immbPosterIv, immbTipTv);
    }
    // id still holds the failing resource id here; getResourceName gives its package:type/name
    // string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
