/*
 * Binds the activity_main layout to typed fields, so callers reach its tab buttons, search field,
 * view pager and media player without their own lookups. Instances come only from bind, either
 * directly on an existing view or through inflate, which inflates the layout and then binds it.
 * bind resolves every required ID before building the binding and throws if any is absent, so
 * every public field of a returned binding is non-null.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.syterix.guangmingyingyuan.R;
import com.syterix.mymediaplayer.MyMediaPlayer;

/**
 * Implements ViewBinding so the root is available through getRoot; all view references are final
 * and set once in the private constructor.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the layout's root view, typed as FrameLayout because bind casts the given view to that
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnHistory;

  @NonNull
  public final ImageView btnMic;

  @NonNull
  public final FrameLayout btnMine;

  @NonNull
  public final FrameLayout btnMovie;

  @NonNull
  public final FrameLayout btnNews;

  @NonNull
  public final FrameLayout btnVolunteer;

  @NonNull
  public final LinearLayout editRoot;

  @NonNull
  public final TextView editSearch;

  @NonNull
  public final LinearLayout head;

  @NonNull
  public final ImageView imgMine;

  @NonNull
  public final ImageView imgMovie;

  @NonNull
  public final ImageView imgNews;

  @NonNull
  public final ImageView imgVolunteer;

  @NonNull
  public final RelativeLayout mainView;

  @NonNull
  public final MyMediaPlayer mediaPlayer;

  @NonNull
  public final FrameLayout page;

  @NonNull
  public final RelativeLayout tabs;

  @NonNull
  public final ViewPager viewpager;

  /**
   * The constructor is private so that only bind, after checking every view, can build an
   * instance.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnHistory,
      @NonNull ImageView btnMic, @NonNull FrameLayout btnMine, @NonNull FrameLayout btnMovie,
      @NonNull FrameLayout btnNews, @NonNull FrameLayout btnVolunteer,
      @NonNull LinearLayout editRoot, @NonNull TextView editSearch, @NonNull LinearLayout head,
      @NonNull ImageView imgMine, @NonNull ImageView imgMovie, @NonNull ImageView imgNews,
      @NonNull ImageView imgVolunteer, @NonNull RelativeLayout mainView,
      @NonNull MyMediaPlayer mediaPlayer, @NonNull FrameLayout page, @NonNull RelativeLayout tabs,
      @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.btnHistory = btnHistory;
    this.btnMic = btnMic;
    this.btnMine = btnMine;
    this.btnMovie = btnMovie;
    this.btnNews = btnNews;
    this.btnVolunteer = btnVolunteer;
    this.editRoot = editRoot;
    this.editSearch = editSearch;
    this.head = head;
    this.imgMine = imgMine;
    this.imgMovie = imgMovie;
    this.imgNews = imgNews;
    this.imgVolunteer = imgVolunteer;
    this.mainView = mainView;
    this.mediaPlayer = mediaPlayer;
    this.page = page;
    this.tabs = tabs;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the inflated root rather than the
    // parent, which is what bind needs; attaching is done by hand afterwards. When attachToParent
    // is true, parent must be non-null. Passing a parent still lets the inflater create layout
    // params from it.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.btn_history;
      ImageView btnHistory = rootView.findViewById(id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btn_mic;
      ImageView btnMic = rootView.findViewById(id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btn_mine;
      FrameLayout btnMine = rootView.findViewById(id);
      if (btnMine == null) {
        break missingId;
      }

      id = R.id.btn_movie;
      FrameLayout btnMovie = rootView.findViewById(id);
      if (btnMovie == null) {
        break missingId;
      }

      id = R.id.btn_news;
      FrameLayout btnNews = rootView.findViewById(id);
      if (btnNews == null) {
        break missingId;
      }

      id = R.id.btn_volunteer;
      FrameLayout btnVolunteer = rootView.findViewById(id);
      if (btnVolunteer == null) {
        break missingId;
      }

      id = R.id.edit_root;
      LinearLayout editRoot = rootView.findViewById(id);
      if (editRoot == null) {
        break missingId;
      }

      id = R.id.edit_search;
      TextView editSearch = rootView.findViewById(id);
      if (editSearch == null) {
        break missingId;
      }

      id = R.id.head;
      LinearLayout head = rootView.findViewById(id);
      if (head == null) {
        break missingId;
      }

      id = R.id.img_mine;
      ImageView imgMine = rootView.findViewById(id);
      if (imgMine == null) {
        break missingId;
      }

      id = R.id.img_movie;
      ImageView imgMovie = rootView.findViewById(id);
      if (imgMovie == null) {
        break missingId;
      }

      id = R.id.img_news;
      ImageView imgNews = rootView.findViewById(id);
      if (imgNews == null) {
        break missingId;
      }

      id = R.id.img_volunteer;
      ImageView imgVolunteer = rootView.findViewById(id);
      if (imgVolunteer == null) {
        break missingId;
      }

      id = R.id.mainView;
      RelativeLayout mainView = rootView.findViewById(id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.mediaPlayer;
      MyMediaPlayer mediaPlayer = rootView.findViewById(id);
      if (mediaPlayer == null) {
        break missingId;
      }

      id = R.id.page;
      FrameLayout page = rootView.findViewById(id);
      if (page == null) {
        break missingId;
      }

      id = R.id.tabs;
      RelativeLayout tabs = rootView.findViewById(id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = rootView.findViewById(id);
      if (viewpager == null) {
        break missingId;
      }

      // The root itself is cast to FrameLayout, so a layout whose root is another type throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, btnHistory, btnMic, btnMine, btnMovie,
          btnNews, btnVolunteer, editRoot, editSearch, head, imgMine, imgMovie, imgNews,
          imgVolunteer, mainView, mediaPlayer, page, tabs, viewpager);
    }
    // Reached only through a break. The ID is turned into its resource name for the message, and a
    // NullPointerException is thrown instead of returning a partial binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
