/*
 * Shows a scrollable list of listen-movies: an optional banner row on top, then a title row for
 * each navpath group followed by rows of up to three movies, and a status row at the bottom.
 * Loading starts from getData, which sends the banner request and the node-group request without
 * waiting on either. The node result fixes the page count, and getAssets fetches pages of 18
 * movies and groups them into rows just above the status row. Idle scrolling near the end requests
 * the next page, and after the last page an end-of-list row appears only while scrolling.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.adapter.MyMovieAdapter;
import com.syterix.guangmingyingyuan.data.ListenMovie;
import com.syterix.guangmingyingyuan.data.ListenMovieListRequest;
import com.syterix.guangmingyingyuan.data.ListenMovieNodeRequest;
import com.syterix.guangmingyingyuan.data.MyMovie;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentMovieBinding;
import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.navigation.NodeRequest;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;

public class MovieFragment extends BaseFragment {
    private static Logger Log = Logger.getLogger(MovieFragment.class);

    public static MovieFragment newInstance() {
        MovieFragment fragment = new MovieFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    FragmentMovieBinding binding;
    NodeRequest.GetNodeReqParam getBannerReqParam;
    ListenMovieListRequest.GetListenMovieListParams getAssetsReqParams;
    ListenMovieNodeRequest listenMovieNodeRequest;
    /**
     * Rows shown by the list; while a bottom status row is present it is the last element, and new
     * movie rows are inserted just before it.
     */
    ArrayList<MyMovie> myMovies = null;
    LinearLayoutManager linearLayoutManager;
    MyMovieAdapter myMovieAdapter;
    /**
     * Node paths and per-node movie counts from the node request; both go into every page request
     * and to the detail screen opened from a movie row.
     */
    String[] nodePaths = null;
    int[] listenMovieCounts = null;
    /**
     * Movies per page; page n covers indexes 18*(n-1) to 18*(n-1)+17, so page 2 is 18 to 35.
     */
    private static final int PAGE_COUNT = 18;
    int pageSize = 0;//总页数
    int pageNumber = 0;//当前页数
    /**
     * True while a page request is in flight; the scroll listener starts no further page while it
     * is set.
     */
    boolean assetsLoading = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.info("onCreateView");
        binding = FragmentMovieBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(binding.getRoot());
        linearLayoutManager = new LinearLayoutManager(getContext());
        binding.mfListRv.setLayoutManager(linearLayoutManager);
        myMovies = new ArrayList<>();
        // The rest of the class edits myMovies directly and then reports each change to this
        // adapter through notify calls.
        myMovieAdapter = new MyMovieAdapter(myMovies);
        myMovieAdapter.setCallbackListener(listener);
        binding.mfListRv.setAdapter(myMovieAdapter);
        binding.mfListRv.addOnScrollListener(onScrollListener);
        return binding.getRoot();
    }

    @Override
    public void getData() {
        super.getData();
        Log.info("getData");
        // The status row is added first, so rows inserted at size() - 1 land above it and the
        // banner inserted at 0 lands before it.
        MyMovie bottomMyMovie = new MyMovie(MyMovie.TYPE_BOTTOM, "正在加载中...");
        myMovies.add(bottomMyMovie);
        myMovieAdapter.notifyDataSetChanged();
        //获取Banner数据
        getBanner();
        //获取node分组
        listenMovieNodeRequest = new ListenMovieNodeRequest(getContext());
        // The result arrives in callbackListener, which sets the page count and requests the first
        // page.
        listenMovieNodeRequest.getListenMovieNodes(true, callbackListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.info("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.info("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.info("onStop");
    }

    @Override
    public void onDestroy() {
        // Runs after the base class has cancelled its load timer; stops the banner, node and page
        // requests that may still be pending, then empties the row list.
        super.onDestroy();
        Log.info("onDestroy");
        if (getBannerReqParam != null) {
            getBannerReqParam.cancel();
        }
        if (listenMovieNodeRequest != null) {
            listenMovieNodeRequest.stop();
        }
        if (getAssetsReqParams != null) {
            getAssetsReqParams.cancel();
        }
        if (myMovies != null) {
            myMovies.clear();
        }
    }

    /**
     * Requests the recommend folder node with one level of children. On success the node becomes a
     * banner row at index 0, whichever response arrives first; failure is only logged.
     */
    private void getBanner() {
        Log.info("getBanner");
        if (getBannerReqParam != null) {
            getBannerReqParam.cancel();
        }
        getBannerReqParam = new NodeRequest.GetNodeReqParam.Builder()
                .tree_name(SettingDefaultValue.RootTreeName)
                .nodePath(SettingDefaultValue.RecommendMovieFolderPath)
                .children(1)
                .build();
        NodeRequest.getNode(UnionData.aquaPaaSUser, getBannerReqParam, NodeEx.class, new Callback<NodeEx>(true) {
            @Override
            public void success(NodeEx data) {
                Log.info("getBanner success");
                if (data != null) {
                    myMovies.add(0, new MyMovie(MyMovie.TYPE_BANNER, data));
                    myMovieAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void fail(int status, String errMessage) {
                Log.info("getBanner fail" + " errMessage=" + errMessage + "; code=" + status);
            }
        });
    }

    /**
     * Requests movies for list indexes start to end across the stored node paths. Nothing is sent
     * unless node paths and counts are both non-empty; in that case the status row and
     * assetsLoading are left as they were.
     */
    private void getAssets(int start, int end) {
        Log.info("getAssets start=" + start + "; end=" + end);
        if (getAssetsReqParams != null) {
            getAssetsReqParams.cancel();
        }
        if (nodePaths != null && nodePaths.length > 0 && listenMovieCounts != null && listenMovieCounts.length > 0) {
            // While pages remain, the last row is the status row, so it switches to the loading
            // text.
            if (myMovies.size() > 0) {
                MyMovie bottomMyMovie = myMovies.get(myMovies.size() - 1);
                bottomMyMovie.changeBottomUI("正在加载中...");
                myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
            }
            getAssetsReqParams = new ListenMovieListRequest.GetListenMovieListParams.Builder()
                    .treeName(SettingDefaultValue.RootTreeName)
                    .nodePath(nodePaths)
                    .listenMovieCount(listenMovieCounts)
                    .start(start)
                    .end(end)
                    .build();
            // Set before the call and cleared by both callbacks, which lets idle scrolling trigger
            // the next page again.
            assetsLoading = true;
            ListenMovieListRequest.getListenMovieList(UnionData.aquaPaaSUser, getAssetsReqParams, new Callback<ArrayList<ListenMovie>>(true) {
                @Override
                public void success(ArrayList<ListenMovie> data) {
                    Log.info("getAssets success in");
                    assetsLoading = false;
                    // Groups movies by navpath. A navpath that differs from the row above the
                    // bottom row starts a title row and a new movie row; a matching one fills that
                    // row. A movie is skipped when its navpath is empty; when nothing above the
                    // bottom row yields one, it starts a title row.
                    if (data != null && data.size() > 0) {
                        Log.info("getAssets success data.size()=" + data.size());
                        for (int i = 0; i < data.size(); i++) {
                            // Read per movie, because each insertion changes which row sits just
                            // above the status row.
                            String lastNavpath = getLastNavpath();
                            ListenMovie listenMovie = data.get(i);
                            String navpath = getNavpathByListenMovie(listenMovie);
                            if (!TextUtils.isEmpty(navpath)) {
                                // Example: with rows [title "b", row(m1, m2), status] and a movie
                                // of the same navpath, it joins row(m1, m2); a fourth such movie
                                // starts a new row; a movie with navpath "x/y" adds title "y" and
                                // a new row.
                                if (TextUtils.isEmpty(lastNavpath) || !navpath.contentEquals(lastNavpath)) {
                                    String[] navpaths = navpath.split("/");
                                    // The title is the last path segment, so "a/b/c" gives "c".
                                    MyMovie titleMovie = new MyMovie(MyMovie.TYPE_TITLE, navpaths[navpaths.length - 1]);
                                    myMovies.add(myMovies.size() - 1, titleMovie);

                                    MyMovie myMovie = new MyMovie(MyMovie.TYPE_THREE_ASSET, listenMovie);
                                    myMovies.add(myMovies.size() - 1, myMovie);
                                    // The list is cleared and refilled so the new row starts with
                                    // exactly this one movie.
                                    myMovie.listenMovies.clear();
                                    myMovie.listenMovies.add(listenMovie);
                                } else {
                                    // The row just above the status row holds at most three
                                    // movies; once full, the next movie of the same navpath opens
                                    // a new row under the same title.
                                    MyMovie myMovie = myMovies.get(myMovies.size() - 2);
                                    if (myMovie.listenMovies.size() < 3) {
                                        myMovie.listenMovies.add(listenMovie);
                                    } else {
                                        MyMovie myMovieNew = new MyMovie(MyMovie.TYPE_THREE_ASSET, listenMovie);
                                        myMovies.add(myMovies.size() - 1, myMovieNew);
                                        myMovieNew.listenMovies.clear();
                                        myMovieNew.listenMovies.add(listenMovie);
                                    }
                                }
                            }
                        }
                        // Rows were both inserted and changed, so the whole list is refreshed.
                        myMovieAdapter.notifyDataSetChanged();
                    }
                    // While pages remain, the status row becomes a load-more prompt; after the
                    // last page it is removed, for example with pageSize 3 and pageNumber 3.
                    if (myMovies.size() > 0) {
                        MyMovie bottomMyMovie = myMovies.get(myMovies.size() - 1);
                        if (pageSize > 0 && pageNumber < pageSize) {
                            bottomMyMovie.changeBottomUI("加载更多");
                            myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
                        } else {
                            myMovies.remove(myMovies.size() - 1);
                            myMovieAdapter.notifyItemRangeRemoved(myMovies.size(), 1);
                        }
                    }
                    Log.info("getAssets success out");
                }

                @Override
                public void fail(int status, String errMessage) {
                    Log.info("getAssets fail" + " errMessage=" + errMessage + "; code=" + status);
                    assetsLoading = false;
                    // Example: a failed page 2 sets pageNumber back to 1, so the next idle scroll
                    // near the end asks for indexes 18 to 35 again.
                    pageNumber--;
                    if (myMovies.size() > 0) {
                        MyMovie bottomMyMovie = myMovies.get(myMovies.size() - 1);
                        // On failure the bottom row is updated the same way, and pageNumber steps
                        // back so the failed page is requested again.
                        if (pageSize > 0 && pageNumber < pageSize) {
                            bottomMyMovie.changeBottomUI("加载更多");
                            myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
                        } else {
                            myMovies.remove(myMovies.size() - 1);
                            myMovieAdapter.notifyItemRangeRemoved(myMovies.size(), 1);
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the node groups. With non-empty paths and counts and a positive total, it sets page
     * 1 and the page count and requests indexes 0 to 17; otherwise no page is requested and the
     * status row shows the end-of-list text.
     */
    ListenMovieNodeRequest.CallbackListener callbackListener = new ListenMovieNodeRequest.CallbackListener() {
        @Override
        public void onComplete(String[] nodePaths, int[] listenMovieCounts, int totalCount) {
            Log.info("ListenMovieNodeRequest CallbackListener onComplete totalCount=" + totalCount);
            MovieFragment.this.nodePaths = nodePaths;
            MovieFragment.this.listenMovieCounts = listenMovieCounts;
            if (nodePaths != null && nodePaths.length > 0
                    && listenMovieCounts != null && listenMovieCounts.length > 0
                    && totalCount > 0) {
                pageNumber = 1;
                // Ceiling of totalCount / 18: 40 gives 2 with remainder 4, so 3 pages, while 36
                // gives exactly 2.
                pageSize = totalCount % PAGE_COUNT != 0 ? totalCount / PAGE_COUNT + 1 : totalCount / PAGE_COUNT;
                Log.info("ListenMovieNodeRequest pageNumber=" + pageNumber + "; pageSize=" + pageSize);
                int start = PAGE_COUNT * (pageNumber - 1);
                int end = start + PAGE_COUNT - 1;
                getAssets(start, end);
            } else if (myMovies.size() > 0) {
                MyMovie bottomMyMovie = myMovies.get(myMovies.size() - 1);
                bottomMyMovie.changeBottomUI("我是有底线的");
                myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
            }
        }
    };

    /**
     * Opens the detail screen for a picked movie that has a movie object. A pick from the banner
     * passes only that movie; a pick from a three-movie row also passes the node paths and counts.
     * Other holders and other objects are ignored.
     */
    MyMovieAdapter.CallbackListener listener = new MyMovieAdapter.CallbackListener() {
        @Override
        public void itemOkKey(RecyclerView.ViewHolder viewHolder, Object obj) {
            Log.info("itemOkKey");
            if (obj instanceof ListenMovie) {
                ListenMovie listenMovie = (ListenMovie) obj;
                if (listenMovie.movie != null) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (viewHolder instanceof MyMovieAdapter.BannerViewHodler) {
                        mainActivity.startFragment(MovieDetailFragment.newInstance(MovieDetailFragment.MODE_LISTEN_MOVIE, listenMovie.movie));
                    } else if (viewHolder instanceof MyMovieAdapter.ThreeAssetViewHodler) {
                        mainActivity.startFragment(MovieDetailFragment.newInstance(MovieDetailFragment.MODE_LISTEN_MOVIE, listenMovie.movie, nodePaths, listenMovieCounts));
                    }
                }
            }
        }
    };

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        // On each idle state, if pages remain and none is loading, the next page is loaded when
        // the last visible row is the status row or fewer than 9 rows lie below it. Example: 30
        // rows with row 22 last visible leave 30 - 1 - 22 = 7 below, so the next page is fetched.
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.info("onScrollStateChanged newState=" + newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Log.info("onScrollStateChanged pageNumber=" + pageNumber);
                Log.info("onScrollStateChanged pageSize=" + pageSize);
                if (pageSize > 0 && pageNumber < pageSize && !assetsLoading) {
                    int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    Log.info("onScrollStateChanged lastVisiblePosition=" + lastVisiblePosition);
                    // Skips -1, which findLastVisibleItemPosition returns when no row is visible,
                    // and any position past the list.
                    if (lastVisiblePosition >= 0 && lastVisiblePosition < myMovies.size()) {
                        MyMovie myMovie = myMovies.get(lastVisiblePosition);
                        if ((myMovie.data instanceof String && myMovie.viewType == MyMovie.TYPE_BOTTOM)
                                || myMovies.size() - 1 - lastVisiblePosition < 9) {
                            pageNumber++;
                            int start = PAGE_COUNT * (pageNumber - 1);
                            int end = start + PAGE_COUNT - 1;
                            getAssets(start, end);
                        }
                    }
                }
            }

            // Once the last page is reached, or no page exists and both counts are 0, an
            // end-of-list row is shown only while scrolling: it is appended when scrolling starts
            // and removed when the list comes to rest.
            if (myMovies.size() > 0 && pageNumber == pageSize) {
                MyMovie bottomMyMovie = myMovies.get(myMovies.size() - 1);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //停止
                    if (bottomMyMovie.viewType == MyMovie.TYPE_BOTTOM && bottomMyMovie.data instanceof String && ((String) bottomMyMovie.data).contentEquals("我是有底线的")) {
                        int index = myMovies.size() - 1;
                        myMovies.remove(index);
                        myMovieAdapter.notifyItemRangeRemoved(index, 1);
                    }
                } else {
                    //滚动中
                    if (bottomMyMovie.viewType != MyMovie.TYPE_BOTTOM) {
                        myMovies.add(new MyMovie(MyMovie.TYPE_BOTTOM, "我是有底线的"));
                        myMovieAdapter.notifyItemRangeInserted(myMovies.size() - 1, 1);
                    }
                }
            }
        }
    };

    /**
     * Returns the navpath of the row just above the last row. A movie row gives its first movie's
     * navpath, the banner gives its node's navpath, and a text row gives its text as is. Returns
     * null with fewer than two rows or for any other data type.
     */
    private String getLastNavpath() {
        if (myMovies.size() > 1) {
            MyMovie myMovie = myMovies.get(myMovies.size() - 2);
            if (myMovie.data instanceof ListenMovie) {
                ListenMovie listenMovie = (ListenMovie) myMovie.data;
                return getNavpathByListenMovie(listenMovie);
            } else if (myMovie.data instanceof NodeEx) {
                NodeEx nodeEx = (NodeEx) myMovie.data;
                return nodeEx.getString("metadata_public.navpath");
            } else if (myMovie.data instanceof String) {
                return (String) myMovie.data;
            }
        }
        return null;
    }

    /**
     * Reads metadata_public.navpath from the movie's raw JSON; a null movie gives null.
     */
    private String getNavpathByListenMovie(ListenMovie listenMovie) {
        if (listenMovie != null) {
            return JSONUtils.getStringEx(listenMovie.rawJson, "metadata_public.navpath");
        }
        return null;
    }
}
