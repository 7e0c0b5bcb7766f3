/*
 * Wraps the history_item layout, whose root must be a LinearLayout. It holds a RoundedImageView
 * poster and two TextViews for movie name and details. Both inflate overloads end in bind. bind
 * can also take a view inflated elsewhere. bind casts the root first, then resolves the three
 * children in order, throwing with the first missing id's name. historyItemLl and rootView are the
 * same object.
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
import com.syterix.mycontrol.imageview.RoundedImageView;

public final class HistoryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same instance as rootView; bind fills it by casting the root, not by lookup.
   */
  @NonNull
  public final LinearLayout historyItemLl;

  @NonNull
  public final RoundedImageView imgPoster;

  @NonNull
  public final TextView tvMovieDetails;

  @NonNull
  public final TextView tvMovieName;

  private HistoryItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout historyItemLl,
      @NonNull RoundedImageView imgPoster, @NonNull TextView tvMovieDetails,
      @NonNull TextView tvMovieName) {
    this.rootView = rootView;
    this.historyItemLl = historyItemLl;
    this.imgPoster = imgPoster;
    this.tvMovieDetails = tvMovieDetails;
    this.tvMovieName = tvMovieName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and, when attachToParent is true, added to parent afterwards, so parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.history_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast comes before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException before any child is checked; id is not yet set, which is fine because
      // no break can happen before the first assignment below.
      LinearLayout historyItemLl = (LinearLayout) rootView;

      id = R.id.img_poster;
      // findViewById is generic, so a view of another type under img_poster throws
      // ClassCastException here rather than falling to the missing-view path.
      RoundedImageView imgPoster = rootView.findViewById(id);
      if (imgPoster == null) {
        break missingId;
      }

      id = R.id.tv_movie_details;
      TextView tvMovieDetails = rootView.findViewById(id);
      if (tvMovieDetails == null) {
        break missingId;
      }

      id = R.id.tv_movie_name;
      TextView tvMovieName = rootView.findViewById(id);
      if (tvMovieName == null) {
        break missingId;
      }

      return new HistoryItemBinding((LinearLayout) rootView, historyItemLl, imgPoster,
          tvMovieDetails, tvMovieName);
    }
    // Example: with img_poster found but tv_movie_details absent, id holds R.id.tv_movie_details,
    // tv_movie_name is never checked, and the message names tv_movie_details.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
