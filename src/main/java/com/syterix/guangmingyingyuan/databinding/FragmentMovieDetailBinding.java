/*
 * Holds typed references to the eighteen required views of the fragment_movie_detail layout. They
 * include a MyMediaPlayer, a SeekBar, several TextViews and ImageViews, and two fields typed only
 * as View. inflate builds the layout and passes the root to bind. bind resolves each ID in field
 * declaration order and only then calls the private constructor. Callers therefore get either a
 * binding with all eighteen fields set or a NullPointerException naming the first ID that failed.
 * The FrameLayout root is reached through getRoot.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;
import com.syterix.mymediaplayer.MyMediaPlayer;

public final class FragmentMovieDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mdfDaoYanTv;

  @NonNull
  public final TextView mdfEndTimeTv;

  @NonNull
  public final ImageView mdfFullscreenIv;

  @NonNull
  public final LinearLayout mdfInfoLl;

  @NonNull
  public final TextView mdfJianJieTv;

  @NonNull
  public final TextView mdfJiangShuRenTv;

  @NonNull
  public final ImageView mdfPlayOrPauseIv;

  @NonNull
  public final LinearLayout mdfPlayerControlLl;

  /**
   * bind resolves the player by ID like any other child. The layout must therefore declare this
   * exact type, or a subclass, under mdf_player_mmp; otherwise the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final MyMediaPlayer mdfPlayerMmp;

  @NonNull
  public final FrameLayout mdfPlayerRootFl;

  @NonNull
  public final ImageView mdfPosterIv;

  @NonNull
  public final SeekBar mdfSeekBarSb;

  @NonNull
  public final TextView mdfStartTimeTv;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View mdfTouchInfoV;

  @NonNull
  public final View mdfTouchPlayerV;

  @NonNull
  public final LinearLayout mdfTouchRootLl;

  @NonNull
  public final TextView mdfYanYuanTv;

  @NonNull
  public final TextView mdfZhuanGaoRenTv;

  private FragmentMovieDetailBinding(@NonNull FrameLayout rootView, @NonNull TextView mdfDaoYanTv,
      @NonNull TextView mdfEndTimeTv, @NonNull ImageView mdfFullscreenIv,
      @NonNull LinearLayout mdfInfoLl, @NonNull TextView mdfJianJieTv,
      @NonNull TextView mdfJiangShuRenTv, @NonNull ImageView mdfPlayOrPauseIv,
      @NonNull LinearLayout mdfPlayerControlLl, @NonNull MyMediaPlayer mdfPlayerMmp,
      @NonNull FrameLayout mdfPlayerRootFl, @NonNull ImageView mdfPosterIv,
      @NonNull SeekBar mdfSeekBarSb, @NonNull TextView mdfStartTimeTv,
      @NonNull View mdfTouchInfoV, @NonNull View mdfTouchPlayerV,
      @NonNull LinearLayout mdfTouchRootLl, @NonNull TextView mdfYanYuanTv,
      @NonNull TextView mdfZhuanGaoRenTv) {
    this.rootView = rootView;
    this.mdfDaoYanTv = mdfDaoYanTv;
    this.mdfEndTimeTv = mdfEndTimeTv;
    this.mdfFullscreenIv = mdfFullscreenIv;
    this.mdfInfoLl = mdfInfoLl;
    this.mdfJianJieTv = mdfJianJieTv;
    this.mdfJiangShuRenTv = mdfJiangShuRenTv;
    this.mdfPlayOrPauseIv = mdfPlayOrPauseIv;
    this.mdfPlayerControlLl = mdfPlayerControlLl;
    this.mdfPlayerMmp = mdfPlayerMmp;
    this.mdfPlayerRootFl = mdfPlayerRootFl;
    this.mdfPosterIv = mdfPosterIv;
    this.mdfSeekBarSb = mdfSeekBarSb;
    this.mdfStartTimeTv = mdfStartTimeTv;
    this.mdfTouchInfoV = mdfTouchInfoV;
    this.mdfTouchPlayerV = mdfTouchPlayerV;
    this.mdfTouchRootLl = mdfTouchRootLl;
    this.mdfYanYuanTv = mdfYanYuanTv;
    this.mdfZhuanGaoRenTv = mdfZhuanGaoRenTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the call return the inflated root itself rather than the parent, which
    // bind needs for its cast and lookups. Attaching is done separately with addView.
    View root = inflater.inflate(R.layout.fragment_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMovieDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block has two exits: the return, or a break on null with id set to the ID just
    // searched. For example, if mdf_player_mmp is absent, the eight lookups before it succeed and
    // their results are discarded, and the exception names mdf_player_mmp.
    missingId: {
      id = R.id.mdf_daoYan_tv;
      TextView mdfDaoYanTv = rootView.findViewById(id);
      if (mdfDaoYanTv == null) {
        break missingId;
      }

      id = R.id.mdf_end_time_tv;
      TextView mdfEndTimeTv = rootView.findViewById(id);
      if (mdfEndTimeTv == null) {
        break missingId;
      }

      id = R.id.mdf_fullscreen_iv;
      ImageView mdfFullscreenIv = rootView.findViewById(id);
      if (mdfFullscreenIv == null) {
        break missingId;
      }

      id = R.id.mdf_info_ll;
      LinearLayout mdfInfoLl = rootView.findViewById(id);
      if (mdfInfoLl == null) {
        break missingId;
      }

      id = R.id.mdf_jianJie_tv;
      TextView mdfJianJieTv = rootView.findViewById(id);
      if (mdfJianJieTv == null) {
        break missingId;
      }

      id = R.id.mdf_jiangShuRen_tv;
      TextView mdfJiangShuRenTv = rootView.findViewById(id);
      if (mdfJiangShuRenTv == null) {
        break missingId;
      }

      id = R.id.mdf_playOrPause_iv;
      ImageView mdfPlayOrPauseIv = rootView.findViewById(id);
      if (mdfPlayOrPauseIv == null) {
        break missingId;
      }

      id = R.id.mdf_player_control_ll;
      LinearLayout mdfPlayerControlLl = rootView.findViewById(id);
      if (mdfPlayerControlLl == null) {
        break missingId;
      }

      id = R.id.mdf_player_mmp;
      MyMediaPlayer mdfPlayerMmp = rootView.findViewById(id);
      if (mdfPlayerMmp == null) {
        break missingId;
      }

      id = R.id.mdf_player_root_fl;
      FrameLayout mdfPlayerRootFl = rootView.findViewById(id);
      if (mdfPlayerRootFl == null) {
        break missingId;
      }

      id = R.id.mdf_poster_iv;
      ImageView mdfPosterIv = rootView.findViewById(id);
      if (mdfPosterIv == null) {
        break missingId;
      }

      id = R.id.mdf_seekBar_sb;
      SeekBar mdfSeekBarSb = rootView.findViewById(id);
      if (mdfSeekBarSb == null) {
        break missingId;
      }

      id = R.id.mdf_start_time_tv;
      TextView mdfStartTimeTv = rootView.findViewById(id);
      if (mdfStartTimeTv == null) {
        break missingId;
      }

      // Assigned to View, this lookup accepts any widget with this ID. For this view and the next,
      // only a missing ID can cause a failure, not the view's type.
      id = R.id.mdf_touchInfo_v;
      View mdfTouchInfoV = rootView.findViewById(id);
      if (mdfTouchInfoV == null) {
        break missingId;
      }

      id = R.id.mdf_touchPlayer_v;
      View mdfTouchPlayerV = rootView.findViewById(id);
      if (mdfTouchPlayerV == null) {
        break missingId;
      }

      id = R.id.mdf_touchRoot_ll;
      LinearLayout mdfTouchRootLl = rootView.findViewById(id);
      if (mdfTouchRootLl == null) {
        break missingId;
      }

      id = R.id.mdf_yanYuan_tv;
      TextView mdfYanYuanTv = rootView.findViewById(id);
      if (mdfYanYuanTv == null) {
        break missingId;
      }

      id = R.id.mdf_zhuanGaoRen_tv;
      TextView mdfZhuanGaoRenTv = rootView.findViewById(id);
      if (mdfZhuanGaoRenTv == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly. Several arguments share a
      // type, such as the TextViews, so a swapped pair here would still compile and bind the wrong
      // view.
      return new FragmentMovieDetailBinding((FrameLayout) rootView, mdfDaoYanTv, mdfEndTimeTv,
          mdfFullscreenIv, mdfInfoLl, mdfJianJieTv, mdfJiangShuRenTv, mdfPlayOrPauseIv,
          mdfPlayerControlLl, mdfPlayerMmp, mdfPlayerRootFl, mdfPosterIv, mdfSeekBarSb,
          mdfStartTimeTv, mdfTouchInfoV, mdfTouchPlayerV, mdfTouchRootLl, mdfYanYuanTv,
          mdfZhuanGaoRenTv);
    }
    // The name comes from the resources of the root, so the message shows the full resource name
    // of the failing ID rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
