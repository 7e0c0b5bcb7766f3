/*
 * Wraps the fragmnet_news_item layout, whose root must be a RelativeLayout. It holds an ImageView
 * and two TextViews, txtFrom and txtTitle. Both inflate overloads end in bind. bind can also take
 * a view inflated elsewhere. bind resolves the three children in order and builds the binding only
 * if all exist; otherwise it throws naming the first id not found.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

public final class FragmnetNewsItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView img;

  @NonNull
  public final TextView txtFrom;

  @NonNull
  public final TextView txtTitle;

  private FragmnetNewsItemBinding(@NonNull RelativeLayout rootView, @NonNull ImageView img,
      @NonNull TextView txtFrom, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.img = img;
    this.txtFrom = txtFrom;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmnetNewsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmnetNewsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached; with attachToParent true it is added to parent
    // afterwards, so parent must then be non-null.
    View root = inflater.inflate(R.layout.fragmnet_news_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmnetNewsItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters only for error reporting: img is checked first, then txt_from, then
      // txt_title, and the first null ends the lookups.
      id = R.id.img;
      ImageView img = rootView.findViewById(id);
      if (img == null) {
        break missingId;
      }

      id = R.id.txt_from;
      TextView txtFrom = rootView.findViewById(id);
      if (txtFrom == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root is cast here, after all three lookups, so a root that is not a RelativeLayout
      // fails only once every child was found.
      return new FragmnetNewsItemBinding((RelativeLayout) rootView, img, txtFrom, txtTitle);
    }
    // Example: if img and txt_from exist but txt_title is missing, id is R.id.txt_title here and
    // the message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
