/*
 * Shows one on-demand movie (poster, credits, description) above an embedded player, and keeps a
 * list of neighbouring movies for moving to the previous or next one. When the view is created,
 * setCurrVodMovie fills the text and starts a chain of calls: a view-history lookup for a resume
 * position, then a content-URL request, then setDataSource. The player's onPrepared then calls
 * play, and the first play response starts play reporting and the once-a-second progress redraw.
 * Separately, getDataByParam fills allVODMovieExs from one of three sources: paged listen-movie
 * nodes, paged search, or watch history. Swipes, taps, voice intents and playback completion use
 * that list to open a fresh instance on a neighbour. The userLastOption and isOpenSelfPage flags
 * carry state across voice overlays and across these swaps.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.ListenMovie;
import com.syterix.guangmingyingyuan.data.ListenMovieListRequest;
import com.syterix.guangmingyingyuan.data.SearchVODMovieRequest;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentMovieDetailBinding;
import com.syterix.guangmingyingyuan.intent.Back;
import com.syterix.guangmingyingyuan.intent.Exit;
import com.syterix.guangmingyingyuan.intent.FastForword;
import com.syterix.guangmingyingyuan.intent.FastRewind;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.guangmingyingyuan.intent.NextGe;
import com.syterix.guangmingyingyuan.intent.Pause;
import com.syterix.guangmingyingyuan.intent.Play;
import com.syterix.guangmingyingyuan.intent.PreviousGe;
import com.syterix.guangmingyingyuan.intent.Seek;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyDetail;
import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyRequest;
import com.syterix.mylibaquapaas.vod.ContentEx;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibaquapaas.vod.VODMovieRequest;
import com.syterix.mylibbase.MyToast;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibbase.handler.MyRunLastHandler;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mymediaplayer.MyMediaPlayer;
import com.syterix.mymediaplayer.VideoCallBackListener;
import com.syterix.mymediaplayer.base.BaseMediaPlayer2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 点播影片播放界面
 */
public class MovieDetailFragment extends BaseFragment implements View.OnTouchListener
{
    private static Logger Log = Logger.getLogger(MovieDetailFragment.class);
    /**
     * Bundle keys that onCreate reads back. Only the private factory used by openSelfPage writes
     * ARG_VOD_MOVIE_LIST, which lets a neighbour page reuse the list already loaded.
     */
    public static final String ARG_MODE = "mode";
    /**
     * Values for the mode argument. onDestroy picks the reported page id from them, and
     * getDataByParam loads history only for MODE_HISTROY.
     */
    public static final int MODE_LISTEN_MOVIE = 1;
    public static final int MODE_SEARCH = 2;
    public static final int MODE_HISTROY = 3;
    public static final String ARG_CURR_VOD_MOVIE = "curr_vod_movie";
    public static final String ARG_NODE_PATH = "arg_node_path";
    public static final String ARG_LISTEN_MOVIE_COUNT = "arg_listen_movie_count";
    public static final String ARG_SEARCH_CONTENT = "search_content";
    public static final String ARG_PERSON = "person";
    public static final String ARG_TITLE = "title";
    public static final String ARG_VOD_MOVIE_LIST = "vod_movie_list";
    /**
     * Milliseconds the control bar stays up. Each showVideoControlBar call restarts this 5000 ms
     * wait, so the bar hides five seconds after the last call.
     */
    private final long hideVideoControlBarTimeLength = 5000;
    /**
     * 模式
     */
    int mode = 0;
    /**
     * 当前显示的影片对象
     */
    VODMovieEx currVodMovieEx = null;
    /**
     * 读取到的所有影片对象
     */
    ArrayList<VODMovieEx> allVODMovieExs = new ArrayList<VODMovieEx>();
    /**
     * 父节点路径
     */
    String[] nodePath = null;
    /**
     * 各个子节点的影片数
     */
    int[] listenMovieCount = null;
    /**
     * 搜索关键字
     */
    String searchContent = null;
    /**
     * 搜索人物条件
     */
    String person = null;
    /**
     * 搜索影片名称条件
     */
    String title = null;

    /**
     * Start position in milliseconds for the next play call; -1 means continue from the player's
     * current point. setDataSource fills it from the saved resume seconds, a seek-bar drag
     * overwrites it, and play resets it to -1 once used.
     */
    int seekNpt = -1;
    FragmentMovieDetailBinding binding;
    MyGestureDetector gestureDetector;
    /**
     * URL given to the player. Both reporting methods send nothing while it is empty.
     */
    String playUrl;
    /**
     * Start time of the open play report; 0 means no report is open. buriedPointStopVOD resets it,
     * so each play report gets at most one stop report.
     */
    long begin_time;
    /**
     * Counted up in onInfo and reset to 0 by buriedPointPlayVOD, so each stop report carries the
     * stalls of its own play session.
     */
    int freeze_count = 0;
    /**
     * Set by onPrepared so that only the first play response after preparing sends the play report
     * and sets the seek-bar maximum.
     */
    boolean isFristOnPlayResponse = false;
    /**
     * 用于从开始的第几个获取列表
     */
    int start = 0;
    /**
     * 用于到第几个获取列表
     */
    int end = REQUEST_COUNT;
    /**
     * 影片总数
     */
    int totalCount = 0;

    /**
     * In-flight content-URL request. It is cancelled before a new one is issued and again in
     * onDestroy, so a late reply cannot reach a destroyed view.
     */
    VODMovieRequest.GetAssetContentURLs getAssetContentURLsReqParam;

    /**
     * In-flight resume-position lookup, cancelled on the same terms as the content-URL request.
     */
    ViewHistroyRequest.GetViewHistroyDetailListReqParam getSeekNptByHistoryReqParam;

    /**
     * 用于无障碍暂停播放前，保存状态
     */
    int userLastOption = -1;
    /**
     * 上一次显示该界面的时间戳
     */
    long previewAssetBeginTime = 0;

    /**
     * Set by openSelfPage just before this page is replaced by a neighbour. onPause then skips the
     * portrait reset, request cancelling and list clearing, and consumes the flag by setting it
     * back to false.
     */
    boolean isOpenSelfPage;

    public MovieDetailFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mode 打开模式
     *             1--影片清单界面
     *             2--搜索界面
     *             3--访问历史界面
     * @param vodMovie 当前显示的影片对象
     *
     * @return A new instance of fragment MovieDetailFragment.
     */
    public static MovieDetailFragment newInstance(int mode, VODMovieEx vodMovie) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putParcelable(ARG_CURR_VOD_MOVIE, vodMovie);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Factory for list mode. The node path and the per-node counts let getDataByParam page through
     * the listen-movie list, and the summed counts give the total.
     */
    public static MovieDetailFragment newInstance(int mode, VODMovieEx vodMovie, String[] _nodePath, int[] _listenMovieCount) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putParcelable(ARG_CURR_VOD_MOVIE, vodMovie);
        args.putStringArray(ARG_NODE_PATH, _nodePath);
        args.putIntArray(ARG_LISTEN_MOVIE_COUNT, _listenMovieCount);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Factory for search mode. The keyword and the person and title filters are passed unchanged
     * to the search request.
     */
    public static MovieDetailFragment newInstance(int mode, VODMovieEx vodMovie, String keyword, String person, String title) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putParcelable(ARG_CURR_VOD_MOVIE, vodMovie);
        args.putString(ARG_SEARCH_CONTENT, keyword);
        args.putString(ARG_PERSON, person);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Used only by openSelfPage. With just a list in the arguments, the new instance's
     * getDataByParam finds no node path and no search terms, and it fetches history only while the
     * list is empty, so it sends no list request.
     */
    private static MovieDetailFragment newInstance(int mode, VODMovieEx vodMovie, ArrayList<VODMovieEx> allVODMovieExs) {
        MovieDetailFragment fragment = new MovieDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putParcelable(ARG_CURR_VOD_MOVIE, vodMovie);
        args.putParcelableArrayList(ARG_VOD_MOVIE_LIST, allVODMovieExs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys absent from the arguments come back null. getDataByParam reads null as "nothing to
        // load from this source".
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getInt(ARG_MODE);
            currVodMovieEx = bundle.getParcelable(ARG_CURR_VOD_MOVIE);
            ArrayList<VODMovieEx> _allVODMovieExs = bundle.getParcelableArrayList(ARG_VOD_MOVIE_LIST);
            // The parcelled list is copied into this fragment's own list, and the list the bundle
            // returned is then emptied.
            if (_allVODMovieExs != null && _allVODMovieExs.size() > 0) {
                allVODMovieExs.addAll(_allVODMovieExs);
                _allVODMovieExs.clear();
            }
            nodePath = bundle.getStringArray(ARG_NODE_PATH);
            listenMovieCount = bundle.getIntArray(ARG_LISTEN_MOVIE_COUNT);
            searchContent = bundle.getString(ARG_SEARCH_CONTENT);
            person = bundle.getString(ARG_PERSON);
            title = bundle.getString(ARG_TITLE);
            // Marks the start of this page view. onDestroy reports the time from here to its end,
            // and only while the value is above 0.
            previewAssetBeginTime = TimeUtil.aquaCurrentTimeMillis();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.info("onCreateView");
        Activity activity = getActivity();
        if (activity != null) {
            // Lets the sensor turn the page to landscape for full-screen playback. onPause puts
            // portrait back when the page is really left.
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
        binding = FragmentMovieDetailBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(binding.getRoot());
        // Applies the layout for the orientation in effect at creation, because the callback
        // otherwise runs only on a later rotation.
        onConfigurationChanged(getResources().getConfiguration());
        // 设置简介(行间距)
        binding.mdfYanYuanTv.setLineSpacing(DisplayUtil.heightpx2px(5.0F), binding.mdfYanYuanTv.getLineSpacingMultiplier());
        binding.mdfJianJieTv.setLineSpacing(DisplayUtil.heightpx2px(5.0F), binding.mdfJianJieTv.getLineSpacingMultiplier());

        // The player is configured and given its callbacks before getDataByParam can start loading
        // a URL into it.
        binding.mdfPlayerMmp.setUseSelfRTSP(true);
        binding.mdfPlayerMmp.setSurfaceType(MyMediaPlayer.SurfaceType.SurfaceView);
        binding.mdfPlayerMmp.setCallBackListener(videoCallBackListener);
        binding.mdfSeekBarSb.setOnSeekBarChangeListener(seekBarChangeListener);
        gestureDetector = new MyGestureDetector(getContext(), gestureListener);
        // All three touch areas share one detector. onTouch records which view was touched, so
        // onSingleTapUp can branch on its id.
        binding.mdfTouchRootLl.setOnTouchListener(this);
        binding.mdfTouchPlayerV.setOnTouchListener(this);
        binding.mdfTouchInfoV.setOnTouchListener(this);
        // Starts both the current movie's display and playback chain and the loading of the
        // neighbour list.
        getDataByParam();
        return binding.getRoot();
    }

    /**
     * 获取影片列表
     */
    private void getDataByParam(){
        Log.info("getDataByParam");
        // Runs first, so the current movie's details and playback start whatever source the list
        // comes from.
        setCurrVodMovie();
        // The source is chosen by which arguments are present, in this order: node path with
        // counts, then any search term, then history.
        if (listenMovieCount != null && listenMovieCount.length > 0 && nodePath != null && nodePath.length > 0) {
            // The total is the sum of the per-node counts; for example, counts {10, 25} give 35.
            // When the sum is 0, no request is made.
            totalCount = 0;
            for (int nodeMovieCount : listenMovieCount) {
                totalCount += nodeMovieCount;
            }
            Log.info("getDataByParam totalCount=" + totalCount);
            if (totalCount > 0) {
                start = 0;
                // The first page covers indices 0 to 29 inclusive, REQUEST_COUNT - 1 being the
                // last index.
                end = REQUEST_COUNT - 1;
                getListenMovieList(start, end);
            }
        } else if (!TextUtils.isEmpty(searchContent) || !TextUtils.isEmpty(person) || !TextUtils.isEmpty(title)) {
            start = 0;
            end = REQUEST_COUNT - 1;
            // search itself sends a request only when searchContent is non-empty, even though this
            // branch is also entered on person or title alone.
            search(start, end);
        } else if (mode == MODE_HISTROY && allVODMovieExs.size() <= 0) {
            getHistory();
        }
    }

    @Override
    public void onResume() {
        Log.info("onResume");
        binding.mdfPlayerMmp.playerResume();
        // Accessibility is checked on every resume, so a change made while the page was away takes
        // effect when it returns.
        if (isEnabledAccessibility()) {
            //如果开启无障碍功能则限制滑动调节
            binding.mdfSeekBarSb.setFocusable(false);//不可获取焦点
            binding.mdfSeekBarSb.setFocusableInTouchMode(false);//不可点击获取焦点
        } else {
            binding.mdfSeekBarSb.setFocusable(true);//可获取焦点
            binding.mdfSeekBarSb.setFocusableInTouchMode(true);//可点击获取焦点
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.info("onPause isOpenSelfPage=" + isOpenSelfPage);
        // The player is paused on every pause, including a swap to a neighbour page.
        binding.mdfPlayerMmp.playerPause();
        super.onPause();
        // The cleanup below runs only when the page is really left, not when openSelfPage replaces
        // it.
        if (!isOpenSelfPage) {
            Activity activity = getActivity();
            if (activity != null) {
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // A portrait configuration is built and applied directly, so the host's header, tabs
            // and margins come back at once rather than waiting for a system configuration change.
            android.content.res.Configuration cfg = new android.content.res.Configuration();
            cfg.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
            onConfigurationChanged(cfg);
            // List loading is stopped and the list emptied when the page is really left.
            if (getListenMovieListReqParams != null) {
                getListenMovieListReqParams.cancel();
            }
            if (searchReqParam != null) {
                searchReqParam.cancel();
            }
            if (getHistroyReqParam != null) {
                getHistroyReqParam.cancel();
            }
            allVODMovieExs.clear();
        } else {
            // The flag covers a single pause, so it is cleared here.
            isOpenSelfPage = false;
        }
    }

    @Override
    public void onStop() {
        Log.info("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.info("onDestroy isOpenSelfPage=" + isOpenSelfPage);
        Log.info("onDestroy previewAssetBeginTime=" + previewAssetBeginTime);
        // The page-view report is sent once; previewAssetBeginTime is zeroed afterwards.
        if (previewAssetBeginTime > 0 && currVodMovieEx != null) {
            Log.info("onDestroy mode=" + mode);
            String page_id = null;
            String column_id = null;
            String column_name = null;
            String asset_name = currVodMovieEx.title;
            String asset_id = currVodMovieEx.doc_id;
            String provider_id = currVodMovieEx.provider_id;
            String provider_asset_id = currVodMovieEx.provider_asset_id;
            long end_time = TimeUtil.aquaCurrentTimeMillis();
            // The reported page id follows the opening mode. Only list mode also sends a column id
            // and column name; search and history leave them null.
            if (mode == MODE_LISTEN_MOVIE) {
                page_id = "Page0101";
                column_id = currVodMovieEx.id;
                column_name = SettingDefaultValue.ListenMovieFolderPath;
            } else if (mode == MODE_SEARCH) {
                page_id = "Page0501";
            } else if (mode == MODE_HISTROY) {
                page_id = "Page0403";
            }
            Log.info("onDestroy page_id=" + page_id + "; column_id=" + column_id + "; column_name=" + column_name);
            Log.info("onDestroy asset_name=" + asset_name + "; asset_id=" + asset_id + "; provider_id=" + provider_id);
            Log.info("onDestroy provider_asset_id=" + provider_asset_id + "; previewAssetBeginTime=" + previewAssetBeginTime + "; end_time=" + end_time);
            GMYYBuriedPoint.buriedPointPreviewAsset(page_id, column_id, column_name, asset_name, asset_id, provider_id, provider_asset_id, previewAssetBeginTime, end_time, null);
            previewAssetBeginTime = 0;
        }
        // stop sends the play stop report and halts the progress redraw before the fragment is
        // torn down.
        stop();
        // Pending URL and resume lookups are cancelled, so their callbacks cannot call into a
        // destroyed view.
        if (getAssetContentURLsReqParam != null) {
            getAssetContentURLsReqParam.cancel();
        }
        if(getSeekNptByHistoryReqParam!=null){
            getSeekNptByHistoryReqParam.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onVoiceViewShow() {
        super.onVoiceViewShow();
        Log.info("onVoiceViewShow");
        // The player state is saved before the voice overlay pauses playback, so onVoiceViewClose
        // can restore it.
        userLastOption = binding.mdfPlayerMmp.getState();
        pause();
    }

    @Override
    public void onVoiceViewClose() {
        super.onVoiceViewClose();
        Log.info("onVoiceViewClose userLastOption=" + userLastOption);
        // A value of -1 or below means nothing was saved. A voice intent handled while the overlay
        // was open overwrites the saved state, and Back or Exit clears it, so the user's last wish
        // wins over the state at opening.
        if (userLastOption > 0) {
            int status = binding.mdfPlayerMmp.getState();
            Log.info("onVoiceViewClose status=" + status);
            // Acts only when the state has changed. For example, if STATE_PLAY was saved and the
            // player is now paused, playback resumes with play(-1).
            if (userLastOption != status) {
                if (userLastOption == BaseMediaPlayer2.STATE_PLAY) {
                    play(-1);
                } else if (userLastOption == BaseMediaPlayer2.STATE_PAUSE) {
                    pause();
                }
            }
        }
        // Cleared so that a later close without a matching show restores nothing.
        userLastOption = -1;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged newConfig=" + newConfig.orientation);
        FragmentActivity activity = getActivity();
        // Applies only when the host is MainActivity. Orientations other than landscape and
        // portrait leave the layout unchanged.
        if (activity instanceof MainActivity) {
            // Landscape hides the host header and tabs, removes the viewpager and page margins,
            // hides the info panel and lets the player fill the screen.
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.root.head.setVisibility(View.GONE);
                mainActivity.root.tabs.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainActivity.root.viewpager.getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                mainActivity.root.viewpager.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mainActivity.root.page.getLayoutParams();
                layoutParams2.topMargin = 0;
                layoutParams2.bottomMargin = 0;
                mainActivity.root.page.setLayoutParams(layoutParams2);

                binding.mdfTouchInfoV.setVisibility(View.GONE);
                binding.mdfInfoLl.setVisibility(View.GONE);
                DisplayMetrics dm = getResources().getDisplayMetrics();
                Log.info("onConfigurationChanged dm.widthPixels=" + dm.widthPixels + "; dm.heightPixels=" + dm.heightPixels);
                ViewGroup.LayoutParams lp = binding.mdfPlayerRootFl.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                binding.mdfPlayerRootFl.setLayoutParams(lp);
            } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.root.head.setVisibility(View.VISIBLE);
                mainActivity.root.tabs.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainActivity.root.viewpager.getLayoutParams();
                layoutParams.topMargin = DisplayUtil.heightpx2px(16.0F);
                layoutParams.bottomMargin = DisplayUtil.heightpx2px(100.0F);
                mainActivity.root.viewpager.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mainActivity.root.page.getLayoutParams();
                layoutParams2.topMargin = DisplayUtil.heightpx2px(16.0F);
                layoutParams2.bottomMargin = DisplayUtil.heightpx2px(100.0F);
                mainActivity.root.page.setLayoutParams(layoutParams2);

                binding.mdfInfoLl.setVisibility(View.VISIBLE);
                binding.mdfTouchInfoV.setVisibility(View.VISIBLE);
                changePlayerWindowToSmall();
            }
        }
    }

    private void changePlayerWindowToSmall(){
        Log.info("changePlayerWindowToSmall");
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The player height is set to a 16:9 ratio of the screen width, using integer division.
        // For example, a width of 1080 gives 1080 * 9 / 16 = 607.
        int high = dm.widthPixels * 9 / 16;
        ViewGroup.LayoutParams lp = binding.mdfPlayerRootFl.getLayoutParams();
        lp.width = dm.widthPixels;
        lp.height = high;
        binding.mdfPlayerRootFl.setLayoutParams(lp);
    }

    /**
     * 显示当前影片信息
     */
    String info = "";
    private void setCurrVodMovie() {
        Log.info("setCurrVodMovie currVodMovieEx=" + currVodMovieEx);
        // Reset first, so text from an earlier movie never carries over.
        info = "";
        if(currVodMovieEx!=null){
            String posterUrl = Utils.getPosterUrl(currVodMovieEx.getPosterboard(SettingDefaultValue.serverReplace), 0);
            if(!TextUtils.isEmpty(posterUrl)){
                ImageCache.displayImage(posterUrl, binding.mdfPosterIv, R.drawable.default_heng_poster);
            }else{
                binding.mdfPosterIv.setImageResource(R.drawable.default_heng_poster);
            }
            String jiangShuRen = null;
            String zhuanGaoRen = null;
            String title_sort_name = currVodMovieEx.title_sort_name;
            // title_sort_name holds narrator and writer split by "|". For example, "A|B" gives
            // narrator A and writer B. "A|" gives only a narrator, because split drops trailing
            // empty parts. With no "|", both stay null.
            if(!TextUtils.isEmpty(currVodMovieEx.title_sort_name) && title_sort_name.contains("|")){
                String[] itemArray = currVodMovieEx.title_sort_name.split("\\|");
                if(itemArray.length > 0 && !TextUtils.isEmpty(itemArray[0])){
                    jiangShuRen = itemArray[0];
                }
                if(itemArray.length > 1 && !TextUtils.isEmpty(itemArray[1])){
                    zhuanGaoRen = itemArray[1];
                }
            }
            if(!TextUtils.isEmpty(jiangShuRen)){
                info += "讲述人：" + jiangShuRen + ",";
            }
            binding.mdfJiangShuRenTv.setText(jiangShuRen);
            if(!TextUtils.isEmpty(zhuanGaoRen)){
                info += "撰稿人：" + zhuanGaoRen + ",";
            }
            binding.mdfZhuanGaoRenTv.setText(zhuanGaoRen);
            if(!TextUtils.isEmpty(currVodMovieEx.director)){
                info += "导演：" + currVodMovieEx.director + ",";
            }
            binding.mdfDaoYanTv.setText(currVodMovieEx.director);
            String yanyuan = null;
            if(!TextUtils.isEmpty(currVodMovieEx.actors)){
                // Comma-separated actor names are rejoined with the Chinese enumeration comma for
                // display and reading.
                yanyuan = currVodMovieEx.actors.replaceAll(",", "、");
            }
            if(!TextUtils.isEmpty(yanyuan)){
                info += "演员：" + yanyuan + ",";
            }
            binding.mdfYanYuanTv.setText(yanyuan);
            // The description is appended last and without a trailing comma, so the spoken text
            // ends cleanly.
            if(!TextUtils.isEmpty(currVodMovieEx.description)){
                info += "简介：" + currVodMovieEx.description;
            }
            binding.mdfJianJieTv.setText(currVodMovieEx.description);
            // Starts the resume lookup, which goes on to the URL fetch. With a null movie, nothing
            // is played.
            getSeekNptByHistory();
        }
    }

    /**
     * 获取当前播放片段跳转续播位置
     */
    private void  getSeekNptByHistory() {
        Log.info("getSeekNptByHistory");
        if(getSeekNptByHistoryReqParam!=null){
            getSeekNptByHistoryReqParam.cancel();
        }
        if(currVodMovieEx!=null){
            // 获取一周时间
            String startTime = TimeUtil.formatRingingDayTime(TimeUtil.getTimeByDate(-7), "yyyy-MM-dd");
            Log.info("startTime=" + startTime);
            // 当前时间
            String endTime = TimeUtil.formatRingingDayTime(System.currentTimeMillis(), "yyyy-MM-dd");
            Log.info("endTime=" + endTime);
            getSeekNptByHistoryReqParam = new ViewHistroyRequest.GetViewHistroyDetailListReqParam.Builder()
                    .smard_card_id(UnionData.aquaPaaSUser.user_id)
                    .start_date(startTime).end_date(endTime).eventtype("0")
                    .potypes("all").extraaction("groupbypidandpaid")
                    .view_delete_flag("true").orderbytime("desc")
                    .build();
            ViewHistroyRequest.getViewHistroyDetailList(UnionData.aquaPaaSUser, getSeekNptByHistoryReqParam, ViewHistroyDetail.class, new Callback<ArrayList<ViewHistroyDetail>>() {
                @Override
                public void success(ArrayList<ViewHistroyDetail> viewHistroyDetails) {
                    super.success(viewHistroyDetails);
                    Log.info("getSeekNptByHistory success");
                    // A match needs equal provider_id and provider_asset_id plus a non-empty
                    // position. The request asks for descending time order, and the loop takes the
                    // first match.
                    if (currVodMovieEx != null && viewHistroyDetails != null
                            && viewHistroyDetails.size() > 0 && !TextUtils.isEmpty(currVodMovieEx.provider_id)
                            && !TextUtils.isEmpty(currVodMovieEx.provider_asset_id)) {
                        for (int i = 0; i < viewHistroyDetails.size(); i++) {
                            ViewHistroyDetail tmpViewHistroy = viewHistroyDetails.get(i);
                            Log.info("getSeekNptByHistory detail.lastviewposition.asset_name=" + tmpViewHistroy.asset_name);
                            Log.info("getSeekNptByHistory detail.lastviewposition=" + tmpViewHistroy.lastviewposition);
                            if (!TextUtils.isEmpty(tmpViewHistroy.provider_id)
                                    && !TextUtils.isEmpty(tmpViewHistroy.provider_asset_id)
                                    && tmpViewHistroy.provider_id.contentEquals(currVodMovieEx.provider_id)
                                    && tmpViewHistroy.provider_asset_id.contentEquals(currVodMovieEx.provider_asset_id)
                                    && !TextUtils.isEmpty(tmpViewHistroy.lastviewposition)) {
                                currVodMovieEx.lastviewposition = tmpViewHistroy.lastviewposition;
                                break;
                            }
                        }
                    }
                    // Both success and failure go on to the URL fetch, so a failed lookup still
                    // plays the movie, just from the start.
                    getPlayUrlByContents();
                }
                @Override
                public void fail(int code, String message) {
                    super.fail(code, message);
                    Log.info("getSeekNptByHistory errMessage=" + message + "; code=" + code);
                    getPlayUrlByContents();
                }
            });
        }
    }

    /**
     * 通过获取点播内容地址接口获取点播内容播放地址
     */
    private void getPlayUrlByContents() {
        Log.info("getPlayUrlByContents");
        if (getAssetContentURLsReqParam != null) {
            getAssetContentURLsReqParam.cancel();
        }
        if (currVodMovieEx != null) {
            getAssetContentURLsReqParam = new VODMovieRequest.GetAssetContentURLs.Builder()
                    .provider_id(currVodMovieEx.provider_id)
                    .provider_asset_id(currVodMovieEx.provider_asset_id)
                    .build();
            VODMovieRequest.getAssetContentURLs(UnionData.aquaPaaSUser, getAssetContentURLsReqParam, ContentEx.class, new Callback<ArrayList<ContentEx>>(true) {
                @Override
                public void success(ArrayList<ContentEx> contentEXs) {
                    Log.info("getPlayUrlByContents success");
                    String tmpUrl = null;
                    // Only the first content entry is used. An empty or failed reply passes null
                    // to setDataSource, which stops the player.
                    if (contentEXs != null && contentEXs.size() > 0) {
                        ContentEx contentEx = contentEXs.get(0);
                        Log.info("getPlayUrlByContents contentEx.url=" + contentEx.getUrl(SettingDefaultValue.serverReplace));
                        Log.info("getPlayUrlByContents contentEx.Bit_Rate=" + contentEx.Bit_Rate);
                        if(!TextUtils.isEmpty(contentEx.getUrl(SettingDefaultValue.serverReplace))) {
                            // Several URLs come separated by ";" and pair by index with the
                            // ";"-separated Bit_Rate values. The entry whose rate equals 1200000
                            // is chosen. For example, URLs "u0;u1;u2" with rates
                            // "800000;1200000;2000000" pick u1. With no such rate, or rates
                            // without ";", the first URL is used.
                            if (contentEx.getUrl(SettingDefaultValue.serverReplace).contains(";")) {
                                String[] itemArray = contentEx.getUrl(SettingDefaultValue.serverReplace).split(";");
                                int selectedIndex = -1;
                                if(!TextUtils.isEmpty(contentEx.Bit_Rate)){
                                    if(contentEx.Bit_Rate.contains(";")){
                                        String[] itemArray2 = contentEx.Bit_Rate.split(";");
                                        for(int i=0; i<itemArray2.length; i++){
                                            int tmpBitRate = Integer.parseInt(itemArray2[i]);
                                            if(tmpBitRate == 1200000){
                                                selectedIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if(selectedIndex >= 0 && selectedIndex < itemArray.length){
                                    tmpUrl = itemArray[selectedIndex];
                                }else{
                                    tmpUrl = itemArray[0];
                                }
                            } else {
                                tmpUrl = contentEx.getUrl(SettingDefaultValue.serverReplace);
                            }
                        }
                    }
                    Log.info("getPlayUrlByContents tmpUrl=" + tmpUrl);
                    setDataSource(tmpUrl);
                }

                @Override
                public void fail(int code, String message) {
                    Log.info("getPlayUrlByContents errMessage=" + message + "; code=" + code);
                    setDataSource(null);
                }
            });
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.info("onTouch");
        // The touched view is passed along so the gesture callbacks know where the touch happened.
        // Returning true consumes every event, so the detector also receives the moves and the
        // release that follow each down event.
        gestureDetector.onTouchEvent(view, event);
        return true;
    }

    /**
     * 影片清单获取影片入口
     */
    ListenMovieListRequest.GetListenMovieListParams getListenMovieListReqParams;
    void getListenMovieList(int _start, int _end){
        Log.info("getListenMovieList _start=" + _start + "; _end=" + _end);
        if (getListenMovieListReqParams != null) {
            getListenMovieListReqParams.cancel();
        }
        // A request is sent only when the first path element is non-empty and the first node count
        // is above 0.
        if (nodePath != null && nodePath.length > 0 && !TextUtils.isEmpty(nodePath[0])
                && listenMovieCount != null && listenMovieCount.length > 0 && listenMovieCount[0] > 0) {
            getListenMovieListReqParams = new ListenMovieListRequest.GetListenMovieListParams.Builder()
                    .treeName(SettingDefaultValue.RootTreeName)
                    .nodePath(nodePath)
                    .listenMovieCount(listenMovieCount)
                    .start(_start)
                    .end(_end)
                    .build();
            ListenMovieListRequest.getListenMovieList(UnionData.aquaPaaSUser, getListenMovieListReqParams, new Callback<ArrayList<ListenMovie>>(false) {
                @Override
                public void success(ArrayList<ListenMovie> listenMovies) {
                    Log.info("getListenMovieList success");
                    if (listenMovies != null && listenMovies.size() > 0) {
                        for(int i = 0; i < listenMovies.size(); i++){
                            allVODMovieExs.add(listenMovies.get(i).movie);
                        }
                    }
                    Log.info("getListenMovieList success totalCount=" + totalCount);
                    Log.info("getListenMovieList success allVODMovieExs.size()=" + allVODMovieExs.size());
                    // Paging goes on while the last page returned entries and fewer than
                    // totalCount have been collected. An empty page ends the loop.
                    if (listenMovies != null && listenMovies.size() > 0 && totalCount > 0 && allVODMovieExs.size() < totalCount) {
                        // start and end are fields shared with search. Pages follow (0,29), then
                        // (30,58), then (59,87): each later page advances end by REQUEST_COUNT -
                        // 1.
                        start = end+1;
                        end += REQUEST_COUNT-1;
                        getListenMovieList(start, end);
                    }
                }

                @Override
                public void fail(int code, String message) {
                    Log.info("getListenMovieList fail errMessage=" + message + "; code=" + code);
                }
            });
        }
    }


    /**
     * Page size used to compute each page's end index.
     */
    private static final int REQUEST_COUNT = 30;
    /**
     * 搜索模式获取影片入口
     */
    SearchVODMovieRequest.SearchVODMovieReqParam searchReqParam;
    void search(int _start, int _end) {
        Log.info("search() _start=" + _start + "; _end=" + _end);
        if (searchReqParam != null) {
            searchReqParam.cancel();
        }
        if (!TextUtils.isEmpty(searchContent)) {
            searchReqParam = new SearchVODMovieRequest.SearchVODMovieReqParam.Builder()
                    .keyword(searchContent)
                    .person_slot(person)
                    .title_slot(title)
                    .start(_start)
                    .end(_end)
                    .build();
            SearchVODMovieRequest.searchVODMovie(UnionData.aquaPaaSUser, searchReqParam, new Callback<ArrayList<VODMovieEx>>(false) {
                @Override
                public void success(ArrayList<VODMovieEx> vodMovieExs) {
                    // The plain overload only logs. All results are handled by the overload that
                    // also receives the response header.
                    Log.info("search success");
                }

                @Override
                public void success(ArrayList<VODMovieEx> vodMovieExs, JSONObject responseHeader) {
                    Log.info("search success responseHeader totalCount=" + totalCount);
                    if (vodMovieExs != null && vodMovieExs.size() > 0) {
                        for(int i=0; i<vodMovieExs.size(); i++){
                            VODMovieEx tmpMovie = vodMovieExs.get(i);
                            // The first tag starting with "navpath:" followed by the root tree
                            // name becomes the movie's navi_path, minus the "navpath:" prefix.
                            // This is the path the play report sends.
                            if(tmpMovie.tags!=null && tmpMovie.tags.length>0){
                                for(int j=0; j<tmpMovie.tags.length; j++){
                                    String tmpTag = tmpMovie.tags[j];
                                    if(!TextUtils.isEmpty(tmpTag) && tmpTag.startsWith("navpath:" + SettingDefaultValue.RootTreeName)){
                                        tmpMovie.navi_path = tmpTag.substring("navpath:".length());
                                        break;
                                    }
                                }
                            }
                            allVODMovieExs.add(tmpMovie);
                        }
                    }
                    // The total is read once, from the first element of the x-aqua-total-count
                    // header, and only while totalCount is still 0.
                    if(responseHeader!=null && totalCount==0 && responseHeader.has("x-aqua-total-count")){
                        String[] str = (String[]) responseHeader.opt("x-aqua-total-count");
                        if(str!=null && str.length>0){
                            totalCount = Integer.parseInt(str[0]);
                            Log.info("search success totalCount=" + totalCount);
                        }
                    }
                    Log.info("search success totalCount=" + totalCount);
                    Log.info("search success allVODMovieExs.size()=" + allVODMovieExs.size());
                    // Pages advance like list mode: start = end + 1 and end grows by REQUEST_COUNT
                    // - 1.
                    if (totalCount > 0 && allVODMovieExs.size() < totalCount) {
                        start = end+1;
                        end = end+REQUEST_COUNT-1;
                        search(start, end);
                    }
                }

                @Override
                public void fail(int code, String message) {
                    Log.info("search fail errMessage=" + message + "; code=" + code);
                }
            });
        }
    }

    /**
     * 访问历史模式获取影片入口
     */
    ViewHistroyRequest.GetVODMovieSuspendListReqParam getHistroyReqParam;
    void getHistory(){
        Log.info("getHistory");
        if (getHistroyReqParam != null) {
            getHistroyReqParam.cancel();
        }
        // 获取一周时间
        String startTime = TimeUtil.formatRingingDayTime(TimeUtil.getTimeByDate(-7), "yyyy-MM-dd");
        Log.info("startTime=" + startTime);
        // 当前时间
        String endTime = TimeUtil.formatRingingDayTime(System.currentTimeMillis(), "yyyy-MM-dd");
        Log.info("endTime=" + endTime);
        getHistroyReqParam = new ViewHistroyRequest.GetVODMovieSuspendListReqParam.Builder()
                .smard_card_id(UnionData.aquaPaaSUser.user_id)
                .start_date(startTime)
                .end_date(endTime)
                .build();
        ViewHistroyRequest.getVODMovieSuspendList(UnionData.aquaPaaSUser, getHistroyReqParam, ViewHistroyDetail.class, new Callback<ArrayList<ViewHistroyDetail>>(false) {
            @Override
            public void success(ArrayList<ViewHistroyDetail> viewHistroyDetails) {
                Log.info("getHistory success");
                // Entries without a movie are skipped. Each kept movie takes its navigation path
                // from poname and its resume position from the history entry. History is fetched
                // in a single request, with no paging.
                if(viewHistroyDetails.size()>0){
                    for(int i=0; i<viewHistroyDetails.size(); i++){
                        ViewHistroyDetail tmpViewHistroyDetail = viewHistroyDetails.get(i);
                        if(tmpViewHistroyDetail.vodMovie!=null){
                            tmpViewHistroyDetail.vodMovie.navi_path = tmpViewHistroyDetail.poname;
                            tmpViewHistroyDetail.vodMovie.lastviewposition = tmpViewHistroyDetail.lastviewposition;
                            allVODMovieExs.add(tmpViewHistroyDetail.vodMovie);
                        }
                    }
                }
            }

            @Override
            public void fail(int code, String message) {
                Log.info("getHistory fail errMessage=" + message + "; code=" + code);
            }
        });
    }


    private VODMovieEx getNextVODMovieEx(int ge){
        VODMovieEx tmpMovie = null;
        // Steps ge places forward from the current movie. For example, with 5 entries and the
        // current one at index 3, ge 1 gives index 4 and ge 2 gives null. It also returns null
        // when ge is not positive or the current movie is not in the list.
        if(allVODMovieExs.size()>0 && currVodMovieEx!=null && ge>0){
            int index = findIndex(currVodMovieEx);
            Log.info("getNextVODMovieEx currIndex=" + index);
            if(index>=0){
                if(index+ge<allVODMovieExs.size()){
                    tmpMovie = allVODMovieExs.get(index+ge);
                }else{
                    Log.info("getNextVODMovieEx 超出范围");
                }
            }
        }
        return tmpMovie;
    }
    private VODMovieEx getPrevVODMovieEx(int ge){
        VODMovieEx tmpMovie = null;
        if(allVODMovieExs.size()>0 && currVodMovieEx!=null && ge>0){
            int index = findIndex(currVodMovieEx);
            Log.info("getPrevVODMovieEx currIndex=" + index);
            // Steps ge places back. For example, from index 3, ge 2 gives index 1. If the current
            // movie is missing, the index is -1, so -1 - ge is negative and null is returned.
            if(index-ge>=0){
                tmpMovie = allVODMovieExs.get(index-ge);
            }else{
                Log.info("getPrevVODMovieEx 超出范围");
            }
        }
        return tmpMovie;
    }



    private int findIndex(VODMovieEx vodMovie){
        int index = -1;
        if(allVODMovieExs.size()>0 && vodMovie!=null){
            for(int i=0; i<allVODMovieExs.size(); i++){
                VODMovieEx tmpMovie = allVODMovieExs.get(i);
                // Movies match by doc_id alone. An entry, or a search target, with an empty doc_id
                // never matches, which yields -1.
                if(tmpMovie!=null && !TextUtils.isEmpty(tmpMovie.doc_id) && !TextUtils.isEmpty(vodMovie.doc_id)
                        && tmpMovie.doc_id.contentEquals(vodMovie.doc_id)){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private boolean isEnabledAccessibility(){
        boolean ret = false;
        // Queried on every call rather than cached, so switching accessibility on or off affects
        // the very next tap.
        AccessibilityManager accessibilityManager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null) {
            ret = accessibilityManager.isEnabled();
        }
        Log.info("isEnabledAccessibility ret=" + ret);
        return ret;
    }

    /**
     * GestureDetector callbacks receive only the MotionEvent, so this subclass keeps the view that
     * received the touch.
     */
    class MyGestureDetector extends GestureDetector{

        View mView;

        public MyGestureDetector(Context context, OnGestureListener listener) {
            super(context, listener);
        }

        public boolean onTouchEvent(View view, MotionEvent event) {
            // Stored before forwarding, so the callbacks this event triggers see the current view.
            this.mView = view;
            return super.onTouchEvent(event);
        }
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.info("gestureListener onSingleTapUp");
            // Branches on the id of the view last passed to onTouchEvent.
            switch (gestureDetector.mView.getId()){
                case R.id.mdf_touchPlayer_v:
                    Log.info("gestureListener onSingleTapUp mdf_touchPlayer_v");
                    // With accessibility on, a tap toggles play and pause directly and announces
                    // the action. Playback restarts 2000 ms after the announcement, through a new
                    // Handler.
                    if(isEnabledAccessibility()){
                        if (binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PLAY) {
                            userLastOption = BaseMediaPlayer2.STATE_PAUSE;
                            binding.getRoot().announceForAccessibility("正在为您执行暂停");
                            pause();
                        } else if (binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PAUSE) {
                            userLastOption = BaseMediaPlayer2.STATE_PLAY;
                            binding.getRoot().announceForAccessibility("正在为您执行播放");

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    play(-1);
                                }
                            }, 2000);
                        }
                    }else{
                        // Without accessibility, the first tap only shows the bar. A tap while it
                        // is visible toggles play and pause, or hides the bar in any other player
                        // state.
                        if (binding.mdfPlayerControlLl.getVisibility() == View.VISIBLE) {
                            if (binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PLAY) {
                                userLastOption = BaseMediaPlayer2.STATE_PAUSE;
                                pause();
                            } else if (binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PAUSE) {
                                userLastOption = BaseMediaPlayer2.STATE_PLAY;
                                play(-1);
                            } else {
                                hideVideoControlBar();
                            }
                        } else {
                            showVideoControlBar();
                        }
                    }
                    break;
                case R.id.mdf_touchInfo_v:
                    Log.info("gestureListener onSingleTapUp mdf_touchInfo_v");
                    // The info area reacts only with accessibility on: it reads the collected text
                    // and pauses playback.
                    if(isEnabledAccessibility()){
                        binding.mdfTouchInfoV.announceForAccessibility(info);
                        userLastOption = BaseMediaPlayer2.STATE_PAUSE;
                        pause();
                    }
                    break;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.info("gestureListener onFling e2.getX()=" + e2.getX() + " e1.getX()=" + e1.getX());
            Log.info("gestureListener onFling e2.getY()=" + e2.getY() + " e1.getY()=" + e1.getY());
            Log.info("gestureListener onFling velocityX=" + velocityX + " velocityY=" + velocityY);
            // The larger axis of movement decides the action. For example, a fling from (100,500)
            // to (400,520) has |dx| = 300 > |dy| = 20 with dx positive, so the page closes. A
            // fling to the left moves the host to its next page.
            if(Math.abs(e2.getX()-e1.getX()) > Math.abs(e2.getY()-e1.getY())){
                if(e2.getX()-e1.getX()>0){
                    back();
                }else{
                    ((MainActivity) getActivity()).nextPage();
                }
                return true;
            }else if(Math.abs(e2.getY()-e1.getY()) > Math.abs(e2.getX()-e1.getX())){
                // A downward fling opens the previous movie and an upward one the next. Equal
                // movement on both axes falls through to the default handling.
                if(e2.getY()-e1.getY()>0) {
                    openSelfPage(PREV, 1);
                } else {
                    openSelfPage(NEXT, 1);
                }
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    private void setDataSource(String url){
        Log.info("setDataSource url=" + url);
        playUrl = url;
        if(!TextUtils.isEmpty(playUrl) && currVodMovieEx!=null){
            Log.info("setDataSource lastviewposition=" + currVodMovieEx.lastviewposition);
            if(!TextUtils.isEmpty(currVodMovieEx.lastviewposition)){
                // The saved position is in seconds and the player expects milliseconds. For
                // example, "125" becomes 125000.
                seekNpt = Integer.parseInt(currVodMovieEx.lastviewposition) * 1000;
            }
            binding.mdfPlayerMmp.setDataSource(playUrl);
        }else{
            // An empty URL or a missing movie stops playback and closes any open play report.
            stop();
        }
    }

    private void play(int _seekNpt){
        Log.info("play npt=" + _seekNpt);
        showVideoControlBar();
        // Acts only when the player's state is above 1. Otherwise seekNpt is kept, so the later
        // onPrepared call can still use it.
        if(binding.mdfPlayerMmp.getState() > 1){
            binding.mdfPlayOrPauseIv.setImageResource(R.drawable.mdf_play_icon);
            if(_seekNpt>=0){
                binding.mdfPlayerMmp.play(_seekNpt);
            }else{
                binding.mdfPlayerMmp.play(-1);
            }
            // Cleared after use, so a later resume does not jump back to the old position.
            seekNpt = -1;
        }
    }

    private void pause(){
        Log.info("pause");
        showVideoControlBar();
        // Pausing also shows the bar, which then stays up because hideVideoControlBar keeps it
        // visible while paused.
        if(binding.mdfPlayerMmp.getState() > 1){
            binding.mdfPlayOrPauseIv.setImageResource(R.drawable.mdf_pause_icon);
            binding.mdfPlayerMmp.pause();
        }
    }

    private void stop(){
        Log.info("stop");
        // The stop report is sent first, so it reads the player's position before the player is
        // stopped. The redraw loop and the hide timer are then cancelled.
        buriedPointStopVOD();
        runRedrawProgressBarHandler.cancel();
        hideVideoControlBar();
        binding.mdfPlayOrPauseIv.setImageResource(R.drawable.mdf_play_icon);
        binding.mdfPlayerMmp.stop();
    }

    private void showVideoControlBar() {
        Log.info("showVideoControlBar");
        // Any pending hide is cancelled before a new one is posted, so the 5000 ms count restarts
        // from this call.
        hideVideoControlBarWaitHandler.cancel();
        binding.mdfPlayerControlLl.setVisibility(View.VISIBLE);
        hideVideoControlBarWaitHandler.sendEmptyMessageDelayed(0, hideVideoControlBarTimeLength);
    }

    private void hideVideoControlBar() {
        Log.info("hideVideoControlBar");
        hideVideoControlBarWaitHandler.cancel();
        // A paused player keeps its controls, even when the timer runs out.
        if(binding.mdfPlayerMmp.getState() != BaseMediaPlayer2.STATE_PAUSE) {
            binding.mdfPlayerControlLl.setVisibility(View.GONE);
        }
    }

    private void buriedPointPlayVOD(){
        Log.info("buriedPointPlayVOD");
        if (currVodMovieEx != null && !TextUtils.isEmpty(playUrl)) {
            // begin_time marks an open report that buriedPointStopVOD will close. The duration is
            // reported in seconds.
            begin_time = TimeUtil.aquaCurrentTimeMillis();
            freeze_count = 0;
            Log.info("buriedPointPlayVOD begin_time=" + begin_time);
            Log.info("buriedPointPlayVOD mode=" + mode);
            Log.info("buriedPointPlayVOD currVodMovieEx.navi_path=" + currVodMovieEx.navi_path);
            GMYYBuriedPoint.buriedPointPlayVOD(currVodMovieEx, binding.mdfPlayerMmp.getDuration() / 1000, currVodMovieEx.navi_path, playUrl, begin_time, null);
        }
    }

    private void buriedPointStopVOD(){
        Log.info("buriedPointStopVOD");
        // Reports only while a play report is open. Zeroing begin_time afterwards means stop,
        // onError and openSelfPage together send at most one stop report per play.
        if (currVodMovieEx != null && !TextUtils.isEmpty(playUrl) && begin_time>0) {
            Log.info("buriedPointStopVOD begin_time=" + begin_time);
            GMYYBuriedPoint.buriedPointStopVOD(currVodMovieEx, playUrl, begin_time,
                    TimeUtil.aquaCurrentTimeMillis(), binding.mdfPlayerMmp.getCurrentPosition() / 1000,
                    freeze_count, null);
            begin_time = 0;
        }
    }

    /**
     * Used by a rightward swipe, by Back and Exit intents, and on completion when there is no
     * neighbour list.
     */
    private void back() {
        ((MainActivity)getActivity()).closeFragment(this);
    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change seekNpt. Progress set by the redraw loop is ignored.
            if(fromUser){
                int duration = binding.mdfPlayerMmp.getDuration();
                Log.info("pbVideoSeekBar_sb onProgressChanged progress=" + progress + "; duration=" + duration + "; fromUser=" + fromUser);
                // The seek-bar maximum is set to the duration in milliseconds, so progress maps
                // straight to a position. For example, progress 90000 sets seekNpt to 90000, and
                // the start-time text shows 90 seconds.
                if(binding.mdfPlayerMmp.getState()>=1 && duration>0){
                    float sum = duration;
                    seekNpt = (int)((progress/sum)*sum);
                    binding.mdfStartTimeTv.setText(TimeUtil.secondsToString2(seekNpt / 1000));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.info("pbVideoSeekBar_sb onStartTrackingTouch");
            // The redraw loop and the auto-hide are stopped so they do not move the thumb or hide
            // the bar during a drag.
            runRedrawProgressBarHandler.cancel();
            hideVideoControlBarWaitHandler.cancel();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.info("pbVideoSeekBar_sb onStopTrackingTouch");
            // play restarts the hide timer, and the player's next play response restarts the
            // redraw loop.
            play(seekNpt);
        }
    };

    VideoCallBackListener videoCallBackListener = new VideoCallBackListener() {
        @Override
        public void onBufferingUpdate(MyMediaPlayer mp, int percent) {

        }

        @Override
        public void onPrepared(MyMediaPlayer mp) {
            Log.info("onPrepared");
            // The flag is raised before play so that the play response it triggers sends the
            // single play report.
            isFristOnPlayResponse = true;
            // Starts from the resume position, or continues when seekNpt is -1.
            play(seekNpt);
            binding.getRoot().announceForAccessibility("播放" + currVodMovieEx.title);
        }

        @Override
        public void onPlayResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
            Log.info("onPlayResponse isOK=" + isOK + "; CSeq=" + CSeq);
            // On the first response, the duration is known: the play report is sent and the
            // seek-bar maximum is set to the duration in milliseconds.
            if(isFristOnPlayResponse){
                isFristOnPlayResponse = false;
                buriedPointPlayVOD();
                binding.mdfSeekBarSb.setMax(binding.mdfPlayerMmp.getDuration());
            }
            // Every play response, including those after a seek or a resume, restarts the progress
            // redraw loop.
            runRedrawProgressBarHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPauseResponse(MyMediaPlayer mp, boolean isOK, int CSeq) {
            Log.info("onPauseResponse isOK=" + isOK + "; CSeq=" + CSeq);
        }

        @Override
        public void onCompletion(MyMediaPlayer mp) {
            Log.info("onCompletion");
            // With a neighbour list the next movie opens. At the end of the list, openSelfPage
            // shows its message instead. With no list, the page closes.
            if (allVODMovieExs.size() > 0) {
                openSelfPage(NEXT, 1);
            } else {
                back();
            }
        }

        @Override
        public boolean onInfo(MyMediaPlayer mp, int what, String message) {
            // 缓冲卡顿计数
            if(what == 701){
                freeze_count++;
            }
            return false;
        }

        @Override
        public boolean onError(MyMediaPlayer mp, int what, String message) {
            // Closes the open play report, so the error ends that session.
            buriedPointStopVOD();
            Log.info("网络繁忙，请稍后再试！code:" + what);
            binding.getRoot().announceForAccessibility(
                    "网络繁忙，请稍后再试！");
            return false;
        }
    };

    MyRunLastHandler runRedrawProgressBarHandler = new MyRunLastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The bar is redrawn only while it is visible and the player is playing. The binding
            // null check guards ticks that arrive after the view is gone.
            if(binding!=null && binding.mdfPlayerControlLl.getVisibility() == View.VISIBLE && binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PLAY) {
                int duration = binding.mdfPlayerMmp.getDuration();
                int position = binding.mdfPlayerMmp.getCurrentPosition();
                Log.info("runRedrawProgressBarHandler position=" + position + "; duration=" + duration);
                int lengthTime = duration / 1000;
                // Durations under one second clear both time texts and reset the progress to 0.
                if (lengthTime > 0) {
                    //显示当前播放时间和总时间
                    binding.mdfStartTimeTv.setText(TimeUtil.secondsToString(position / 1000));
                    binding.mdfEndTimeTv.setText(TimeUtil.secondsToString(lengthTime));
                    //计算进度（获取进度条最大刻度*当前音乐播放位置 / 当前音乐时长）
                    int progress = (int) (position / (float) duration * duration);
                    Log.info("runRedrawProgressBarHandler progress=" + progress);
                    binding.mdfSeekBarSb.setProgress(progress);
                } else {
                    binding.mdfStartTimeTv.setText(null);
                    binding.mdfEndTimeTv.setText(null);
                    binding.mdfSeekBarSb.setProgress(0);
                }
            }
            // Reposts itself every 1000 ms whatever the state, so the loop runs until stop, or the
            // start of a drag, cancels it.
            runRedrawProgressBarHandler.sendEmptyMessageDelayed(0, 1000);
            return false;
        }
    });

    private MyRunLastHandler hideVideoControlBarWaitHandler = new MyRunLastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.info("hideVideoControlBarWaitHandler");
            // Fired 5000 ms after the last showVideoControlBar call.
            hideVideoControlBar();
            return false;
        }
    });

    @Override
    public void intentListening(HubIntent intent) {
        super.intentListening(intent);
        Log.info("intentListening");
        MainActivity mainActivity = (MainActivity) getActivity();
        if (intent instanceof Back || intent instanceof Exit) {
            // Clearing the saved state keeps onVoiceViewClose from restarting playback on a page
            // being closed.
            userLastOption = -1;
            back();
        }else if (intent instanceof Play) {
            // Each intent records the state the user asked for, so a voice overlay closing
            // afterwards keeps that choice.
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            binding.getRoot().announceForAccessibility("正在为您执行播放");
            // Play acts only when the player is past state 1 and not already playing. With
            // accessibility on, it waits 2000 ms after the announcement.
            if (binding.mdfPlayerMmp.getState() > 1
                    && binding.mdfPlayerMmp.getState() != BaseMediaPlayer2.STATE_PLAY) {
                if(isEnabledAccessibility()){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            play(-1);
                        }
                    }, 2000);
                }else{
                    play(-1);
                }

            }
        } else if (intent instanceof Pause) {
            userLastOption = BaseMediaPlayer2.STATE_PAUSE;
            mainActivity.announceForAccessibility("正在为您执行暂停");
            if (binding.mdfPlayerMmp.getState() == BaseMediaPlayer2.STATE_PLAY) {
                pause();
            }
        } else if (intent instanceof PreviousGe) {
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            openSelfPage(PREV, ((PreviousGe)intent).ge);
        } else if (intent instanceof NextGe) {
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            openSelfPage(NEXT, ((NextGe)intent).ge);
        } else if (intent instanceof Seek) {
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            Seek seek = (Seek) intent;
            if (binding.mdfPlayerMmp.getDuration() > 0) {
                // The target must lie in 1 to duration / 1000 seconds. For example, with a 600000
                // ms duration, 1 to 600 is accepted and 0 or 601 is announced as out of range.
                if (seek.second > 0 && seek.second <= binding.mdfPlayerMmp.getDuration() / 1000) {
                    mainActivity.announceForAccessibility("正在为您执行跳点");
                    play(seek.second * 1000);
                } else {
                    mainActivity.announceForAccessibility("您指定的时间超出节目范围了");
                }
            }
        } else if (intent instanceof FastForword) {
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            FastForword seek = (FastForword) intent;
            Log.info("intentListening seek.second=" + seek.second);
            if (binding.mdfPlayerMmp.getDuration() > 0) {
                // A value of -1 means no length was given, which uses the default. 0 and other
                // negative values are announced as out of range.
                if (seek.second > 0 || seek.second == -1) {
                    // 未指定时长时默认 60 秒
                    int offset = 60 * 1000;
                    if(seek.second>0){
                        offset = seek.second * 1000;
                    }
                    // For example, at position 550000 with the 60000 default, the target is
                    // 610000, past a 600000 duration, so nothing plays and the range message is
                    // spoken.
                    if (binding.mdfPlayerMmp.getCurrentPosition() + offset <= binding.mdfPlayerMmp.getDuration()) {
                        mainActivity.announceForAccessibility("正在为您执行快进");
                        play(offset + binding.mdfPlayerMmp.getCurrentPosition());
                    } else {
                        mainActivity.announceForAccessibility("您指定的时间超出节目范围了");
                    }
                } else {
                    mainActivity.announceForAccessibility("您指定的时间超出节目范围了");
                }
            }
        } else if (intent instanceof FastRewind) {
            userLastOption = BaseMediaPlayer2.STATE_PLAY;
            FastRewind seek = (FastRewind) intent;
            if (binding.mdfPlayerMmp.getDuration() > 0) {
                if (seek.second > 0 || seek.second == -1) {
                    // 未指定时长时默认 60 秒
                    int offset = 60 * 1000;
                    if(seek.second>0){
                        offset = seek.second * 1000;
                    }
                    // For example, at position 30000 the 60000 default would reach -30000, so the
                    // range message is spoken instead.
                    if (binding.mdfPlayerMmp.getCurrentPosition() - offset >= 0) {
                        mainActivity.announceForAccessibility("正在为您执行快退");
                        play(binding.mdfPlayerMmp.getCurrentPosition() - offset);
                    } else {
                        mainActivity.announceForAccessibility("您指定的时间超出节目范围了");
                    }
                } else {
                    mainActivity.announceForAccessibility("您指定的时间超出节目范围了");
                }
            }
        }
    }

    /**
     * Direction values for openSelfPage. NEXT slides the new page up and PREV slides it down.
     */
    private static final int NEXT = 1;
    private static final int PREV = -1;
    private void openSelfPage(int mode, int ge){
        Log.info("openSelfPage mode=" + mode + "; ge=" + ge);
        MainActivity activity = (MainActivity) getActivity();
        VODMovieEx tmpMovie = null;
        String errMessage = "";
        int enter = R.anim.slide_in_up;
        int exit = R.anim.slide_out_up;
        switch (mode) {
            case NEXT:
                tmpMovie = getNextVODMovieEx(ge);
                if(tmpMovie==null){
                    errMessage = "已是最后一部影片";
                }
                break;
            case PREV:
                tmpMovie = getPrevVODMovieEx(ge);
                enter = R.anim.slide_in_down;
                exit = R.anim.slide_out_down;
                if(tmpMovie==null){
                    errMessage = "已是第一部影片";
                }
                break;
        }
        if (tmpMovie != null) {
            Log.info("openSelfPage tmpMovie=" + tmpMovie);
            // Set before the swap, so this page's onPause keeps the list and the orientation
            // instead of cleaning up.
            isOpenSelfPage = true;
            // Closes the current play report before the new page starts its own.
            buriedPointStopVOD();
            // The new page gets a copy of the list, so this page's clearing never empties the
            // neighbour's list.
            activity.startFragment(MovieDetailFragment.newInstance(mode, tmpMovie, new ArrayList<VODMovieEx>(allVODMovieExs)), enter, exit);
        } else {
            // Reached when there is no neighbour in that direction. The announcement and the toast
            // tell the user the list boundary was hit.
            activity.announceForAccessibility("超出列表范围了");
            MyToast.show(errMessage, Toast.LENGTH_LONG);
        }
    }
}
