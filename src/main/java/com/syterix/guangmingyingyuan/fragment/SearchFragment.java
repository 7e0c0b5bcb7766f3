/*
 * Shows paged VOD search results for a keyword, with optional person and title slots, as a list of
 * three-movie rows, and reshapes the host MainActivity's chrome while it is open. onCreateView
 * seeds myMovies with a header row and a footer row, then search asks for items 0..29. Each
 * response inserts movie rows just before the footer, reads the total from the x-aqua-total-count
 * header once, and sets the footer to a load-more, blank or removed state. The scroll listener
 * requests later pages when the list settles near its end. A horizontal fling on the list, like a
 * Back or Exit intent, closes the fragment, and onDestroy records a search analytics point and
 * restores the tabs and margins.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.adapter.MyMovieAdapter;
import com.syterix.guangmingyingyuan.data.GMYYBuriedPoint;
import com.syterix.guangmingyingyuan.data.MyMovie;
import com.syterix.guangmingyingyuan.data.SearchVODMovieRequest;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentSearchBinding;
import com.syterix.guangmingyingyuan.intent.Back;
import com.syterix.guangmingyingyuan.intent.Exit;
import com.syterix.guangmingyingyuan.intent.HubIntent;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements OnTouchListener so that touches on the result list go through gestureDetector, which
 * turns a horizontal fling into closing the fragment.
 */
public class SearchFragment extends BaseFragment implements View.OnTouchListener{
    private static Logger Log = Logger.getLogger(SearchFragment.class);

    public static final String ARG_SEARCH_CONTENT = "arg_search_content";
    public static final String ARG_PERSON = "arg_person";
    public static final String ARG_TITLE = "arg_title";
    FragmentSearchBinding binding;
    /**
     * Read from the arguments in onCreate; all three stay null when the fragment has no arguments.
     */
    String searchContent;
    String person;
    String title;

    LinearLayoutManager linearLayoutManager;
    MyMovieAdapter myMovieAdapter;
    /**
     * Backs the adapter directly: index 0 is the header row and, while present, the last element
     * is the footer row. search inserts movie rows just before that last element.
     */
    ArrayList<MyMovie> myMovies = new ArrayList<>();

    MainActivity mainActivity;
    private final static int REQUEST_COUNT = 30;
    /**
     * start and end are the inclusive item indexes of the latest requested page; totalCount stays
     * 0 until the first response header supplies the server total.
     */
    int start = 0;
    int end = REQUEST_COUNT;
    int totalCount = 0;

    /**
     * Set each time search is called; onDestroy sends it as the start time of the analytics
     * record, and 0 means nothing is left to report.
     */
    long begin_time = 0;

    /**
     * Kept so that a new search cancels the request still in flight before it starts another.
     */
    SearchVODMovieRequest.SearchVODMovieReqParam reqParam;
    /**
     * Opens the detail page only when the item data is a VODMovieEx inside a three-asset row, and
     * passes the search fields on with MODE_SEARCH.
     */
    MyMovieAdapter.CallbackListener listener = new MyMovieAdapter.CallbackListener() {
        @Override
        public void itemOkKey(RecyclerView.ViewHolder holder, Object data) {
            Log.info("itemOkKey");
            if (data instanceof VODMovieEx) {
                MainActivity mainActivity = (MainActivity) getActivity();
                if (holder instanceof MyMovieAdapter.ThreeAssetViewHodler) {
                    mainActivity.startFragment(MovieDetailFragment.newInstance(MovieDetailFragment.MODE_SEARCH, (VODMovieEx) data, searchContent, person, title));
                }
            }
        }

    };
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        /**
         * RecyclerView.SCROLL_STATE_IDLE       没有滚动
         * RecyclerView.SCROLL_STATE_DRAGING     移动或者拖动
         * RecyclerView.SCROLL_STATE_SETTLING     正在自动滚动
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            Log.info("onScrollStateChanged newState=" + newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Log.info("onScrollStateChanged start=" + start);
                Log.info("onScrollStateChanged end=" + end);
                Log.info("onScrollStateChanged totalCount=" + totalCount);
                // Paging uses inclusive index ranges. The next page is requested only when the
                // list is idle, the total is known, more items exist past end, and fewer than 12
                // loaded items remain below the last visible row (three per row after the header).
                // Example: totalCount=40, end=29, scrolled to the end, so the next request is
                // 30..58.
                if (totalCount > 0 && end > 0 && end + 1 < totalCount) {
                    // Worked case with end=29: if the last visible position is 6, 30-18=12 is not
                    // below 12 and nothing loads; at position 7, 30-21=9 triggers the next page.
                    if ((end + 1) - 3 * linearLayoutManager.findLastVisibleItemPosition() < 12) {
                        start = end + 1;
                        end = end + REQUEST_COUNT - 1;
                        search(start, end);
                    }
                }
            }
            // Runs for every scroll state, but only once the last requested page reaches the total
            // exactly, e.g. totalCount=30 with end=29.
            if (myMovies.size() > 0 && end + 1 == totalCount) {
                MyMovie myMovie = myMovies.get(myMovies.size() - 1);
                switch (newState) {
                    // When the list settles, a footer showing the end-marker text is removed, so
                    // the marker is visible only while the list moves.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //没有滚动
                        if (myMovie.viewType == MyMovie.TYPE_BOTTOM && myMovie.data instanceof String && ((String) myMovie.data).contentEquals("我是有底线的")) {
                            int position = myMovies.size() - 1;
                            myMovies.remove(position);
                            myMovieAdapter.notifyItemRangeRemoved(position, 1);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        //移动或者拖动
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        //正在自动滚动
                    default:
                        // While dragging or settling, the end-marker footer is appended if the
                        // last row is a movie row; a footer that already exists, such as one
                        // showing loading text, is left unchanged.
                        if (myMovie.viewType != MyMovie.TYPE_BOTTOM) {
                            //添加有底线的
                            myMovies.add(new MyMovie(MyMovie.TYPE_BOTTOM, "我是有底线的"));
                            myMovieAdapter.notifyItemInserted(myMovies.size() - 1);
                        }
                        break;

                }
            }
        }
    };
    /**
     * Press point recorded in onDown and used as the fling origin when the fling's first event is
     * null.
     */
    float currX, currY;
    GestureDetector gestureDetector;
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.info("gestureListener onDown");
            boolean ret = super.onDown(e);
            currX = e.getX();
            currY = e.getY();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.info("gestureListener onSingleTapUp e.getX=" + e.getX() + "; e.getY=" + e.getY());
            return super.onSingleTapUp(e);
        }


        /**
         * e1:初始按下的事件对象，e2:当前移动的事件对象，distanceX ，distanceY 距离X轴或者Y轴的距离
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.info("gestureListener onScroll");
            Log.info("gestureListener onScroll currX=" + currX + " currY=" + currY);
            if (e1 != null) {
                Log.info("gestureListener onScroll e1.getX()=" + e1.getX()+ " e1.getY()=" + e1.getY());
            }
            if (e2 != null) {
                Log.info("gestureListener onScroll e2.getX()=" + e2.getX()+ " e2.getY()=" + e2.getY());
                // If no press point was recorded, the first scroll event stands in as the origin.
                if (currX == 0) {
                    currX = e2.getX();
                    currY = e2.getY();
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * e1:初始按下的事件对象，e2:当前移动的事件对象，velocityX ，velocityY 距离X轴或者Y轴的速度
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.info("gestureListener onFling");
            Log.info("gestureListener onFling currX=" + currX + " currY=" + currY);
            if (e1 != null) {
                Log.info("gestureListener onFling e1.getX()=" + e1.getX()+ " e1.getY()=" + e1.getY());
            }
            if (e2 != null) {
                Log.info("gestureListener onFling e2.getX()=" + e2.getX()+ " e2.getY()=" + e2.getY());
            }
            Log.info("gestureListener onFling velocityX=" + velocityX + " velocityY=" + velocityY);
            boolean ret = false;
            //水平速度大于垂直速度
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (e1 != null && e2 != null) {
                    // Besides faster horizontal speed, the horizontal travel must also exceed the
                    // vertical, e.g. from (100,100) to (400,150) gives 300 against 50 and closes.
                    // Direction is not checked, so left and right flings both close.
                    if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                        back();
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    // Without a first event, travel is measured from the press point saved in
                    // onDown or onScroll.
                    if (e2 != null) {
                        if (Math.abs(e2.getX() - currX) > Math.abs(e2.getY() - currY)) {
                            back();
                            ret = true;
                        }
                    }
                }

            }
            // Flings that did not close the page fall back to the default handling.
            if (!ret) {
                ret = super.onFling(e1, e2, velocityX, velocityY);
            }
            Log.info("gestureListener onFling ret=" + ret);
            return ret;
        }

    };

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SearchFragment.
     */
    public static SearchFragment newInstance(String searchContent, String person, String title) {
        SearchFragment fragment = new SearchFragment();
        // The values travel in the arguments bundle so that they survive fragment recreation and
        // are read back in onCreate.
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_CONTENT, searchContent);
        args.putString(ARG_PERSON, person);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments searchContent stays null, and search then sends no request.
        if (getArguments() != null) {
            searchContent = getArguments().getString(ARG_SEARCH_CONTENT);
            person = getArguments().getString(ARG_PERSON);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info("onCreateView");
        binding = FragmentSearchBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(binding.getRoot());
        linearLayoutManager = new LinearLayoutManager(getContext());
        binding.sfListRv.setLayoutManager(linearLayoutManager);
        // The adapter receives the myMovies list itself, so each later change to the list must be
        // followed by a matching notify call to show up.
        myMovieAdapter = new MyMovieAdapter(myMovies);
        myMovieAdapter.setCallbackListener(listener);
        binding.sfListRv.setAdapter(myMovieAdapter);
        binding.sfListRv.addOnScrollListener(onScrollListener);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        binding.sfListRv.setOnTouchListener(this);

        MyMovie myMovie = new MyMovie(MyMovie.TYPE_SEARCH_RESULT_TITLE, "搜索结果");
        myMovies.add(myMovie);

        // Placeholder footer that search immediately switches to loading text; search always
        // treats the last element as this footer.
        myMovie = new MyMovie(MyMovie.TYPE_BOTTOM, "我是有底线的");
        myMovies.add(myMovie);

        // Hides the tabs and sets zero bottom margins on the viewpager and page; onDestroy
        // restores a bottom margin of 100 and shows the tabs again.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.announceForAccessibility("正在为您搜索" + searchContent);
            mainActivity.root.editSearch.setText(searchContent);
            mainActivity.root.tabs.setVisibility(View.GONE);
            RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) mainActivity.root.viewpager.getLayoutParams();
            _lp.topMargin = DisplayUtil.heightpx2px(16);
            _lp.bottomMargin = DisplayUtil.heightpx2px(0);
            mainActivity.root.viewpager.setLayoutParams(_lp);

            _lp = (RelativeLayout.LayoutParams) mainActivity.root.page.getLayoutParams();
            _lp.topMargin = DisplayUtil.heightpx2px(16);
            _lp.bottomMargin = DisplayUtil.heightpx2px(0);
            mainActivity.root.page.setLayoutParams(_lp);
        }
        // The fields are reset to the first page 0..29 so that the paging checks, which read end,
        // agree with the request sent here.
        start = 0;
        end = REQUEST_COUNT - 1;
        search(0, REQUEST_COUNT - 1);
        return binding.getRoot();
    }

    /**
     * Requests the inclusive item range _start.._end. begin_time is updated and any previous
     * request cancelled even when searchContent is empty, in which case nothing is sent and the
     * footer is not touched.
     */
    void search(int _start, int _end) {
        Log.info("search() searchContent=" + searchContent + "; person=" + person + "; title=" + title);
        begin_time = TimeUtil.aquaCurrentTimeMillis();
        if (reqParam != null) {
            reqParam.cancel();
        }
        if (!TextUtils.isEmpty(searchContent)) {
            Log.info("search() _start=" + _start + "; _end=" + _end);
            // Switches the footer to loading text before the request goes out.
            MyMovie myMovie = myMovies.get(myMovies.size() - 1);
            myMovie.changeBottomUI("正在加载中...");
            myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);

            reqParam = new SearchVODMovieRequest.SearchVODMovieReqParam.Builder()
                    .keyword(searchContent)
                    .person_slot(person)
                    .title_slot(title)
                    .start(_start)
                    .end(_end)
                    .build();
            // Only the overload that receives the response header changes the list; the plain
            // overload just logs.
            SearchVODMovieRequest.searchVODMovie(UnionData.aquaPaaSUser, reqParam, new Callback<ArrayList<VODMovieEx>>(true) {
                @Override
                public void success(ArrayList<VODMovieEx> data) {
                    Log.info("search success");
                }

                @Override
                public void success(ArrayList<VODMovieEx> data, JSONObject responseHeader) {
                    Log.info("search success responseHeader totalCount=" + totalCount);
                    if (data != null && data.size() > 0) {
                        MyMovie myMovie = null;
                        // insertStart is the footer's index. Example: with [header, footer] and 7
                        // movies, rows holding 3, 3 and 1 movies go in at 1, 2 and 3, the footer
                        // moves to 4, and 3 rows are reported as inserted from 1.
                        int insertStart = myMovies.size() - 1;
                        for (int i = 0; i < data.size(); i++) {
                            VODMovieEx vodMovieEx = data.get(i);
                            // Every third movie starts a new row inserted before the footer; each
                            // movie, the first included, is then appended to the current row's
                            // vodMovieExes.
                            if (i % 3 == 0) {
                                myMovie = new MyMovie(MyMovie.TYPE_THREE_ASSET, vodMovieEx);
                                myMovies.add(myMovies.size() - 1, myMovie);
                            }
                            myMovie.vodMovieExes.add(vodMovieEx);
                        }
                        myMovieAdapter.notifyItemRangeInserted(insertStart, myMovies.size() - 1 - insertStart);
                    }
                    if (responseHeader != null) {
                        // The total is parsed, and the result announced, only while totalCount is
                        // still 0, so later pages neither reparse it nor announce again. parseInt
                        // throws if the header's first value is not a number.
                        if (totalCount == 0) {
                            if (responseHeader.has("x-aqua-total-count")) {
                                String[] _x_aqua_total_count_all = (String[]) responseHeader.opt("x-aqua-total-count");
                                if (_x_aqua_total_count_all != null && _x_aqua_total_count_all.length > 0) {
                                    totalCount = Integer.parseInt(_x_aqua_total_count_all[0]);
                                    Log.info("search success totalCount=" + totalCount);
                                }
                            }
                            if (mainActivity!=null) {
                                if (data != null && data.size()>0) {
                                    // A single result announces that movie's title, several
                                    // announce the total count with the keyword, and none suggests
                                    // trying another term.
                                    if (data.size() == 1) {
                                        VODMovieEx vodMovie = data.get(0);
                                        mainActivity.announceForAccessibility("为您搜索到" + vodMovie.title);
                                    } else {
                                        mainActivity.announceForAccessibility("为您搜索到" + totalCount + "条，关于" + searchContent + "的影片");
                                    }
                                } else {
                                    mainActivity.announceForAccessibility("未搜索到影片，您可以更换其他搜索词");
                                }

                            }
                        }
                    }
                    if (myMovies.size() > 0) {
                        MyMovie myMovie = myMovies.get(myMovies.size() - 1);
                        // Same more-pages test as the scroll listener. If more pages exist, the
                        // footer shows load-more text; otherwise a short list of under 4 rows
                        // (header, at most two movie rows, footer) keeps a blank footer, and a
                        // longer one drops the footer.
                        if (totalCount > 0 && end > 0 && end + 1 < totalCount) {
                            myMovie.changeBottomUI("加载更多");
                            myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
                        } else {
                            if (myMovies.size() < 4) {
                                myMovie.changeBottomUI(" ");
                                myMovieAdapter.notifyItemRangeChanged(myMovies.size() - 1, 1);
                            } else {
                                myMovies.remove(myMovies.size() - 1);
                                // After the removal, the size equals the removed footer's index.
                                myMovieAdapter.notifyItemRangeRemoved(myMovies.size(), 1);
                            }
                        }
                    }
                }

                @Override
                public void fail(int errCode, String errMsg) {
                    // start and end are not rolled back on failure. With more pages still known,
                    // the footer offers load-more again; otherwise it is removed.
                    Log.info("search fail errMessage=" + errMsg + "; code=" + errCode);
                    if (myMovies.size() > 0) {
                        MyMovie myMovie = myMovies.get(myMovies.size() - 1);
                        if (totalCount > 0 && end > 0 && end + 1 < totalCount) {
                            myMovie.changeBottomUI("加载更多");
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
        // Clears the shared search box that onCreateView filled with the keyword.
        if (mainActivity != null) {
            mainActivity.root.editSearch.setText(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("onDestroy begin_time=" + begin_time);
        // begin_time is reset after reporting so that the record is sent at most once for each
        // search start time.
        if (begin_time > 0) {
            GMYYBuriedPoint.buriedPointPreviewSearch("Page05", searchContent, begin_time, TimeUtil.aquaCurrentTimeMillis(), null);
            begin_time = 0;
        }
        FragmentActivity fragmentActivity = getActivity();
        // Uses an instanceof check, so the chrome is restored only when the fragment is still
        // attached to a MainActivity.
        if (fragmentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) fragmentActivity;
            mainActivity.root.tabs.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams _lp = (RelativeLayout.LayoutParams) mainActivity.root.viewpager.getLayoutParams();
            _lp.topMargin = DisplayUtil.heightpx2px(16);
            _lp.bottomMargin = DisplayUtil.heightpx2px(100);
            mainActivity.root.viewpager.setLayoutParams(_lp);

            _lp = (RelativeLayout.LayoutParams) mainActivity.root.page.getLayoutParams();
            _lp.topMargin = DisplayUtil.heightpx2px(16);
            _lp.bottomMargin = DisplayUtil.heightpx2px(100);
            mainActivity.root.page.setLayoutParams(_lp);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.info("onTouch");
        // A true result consumes the event, so the RecyclerView's own touch handling does not
        // receive it.
        boolean ret = gestureDetector.onTouchEvent(event);
        Log.info("onTouch ret=" + ret);
        return ret;
    }


    /**
     * Asks the hosting MainActivity to close this fragment; it is used by both the fling gesture
     * and the Back and Exit intents.
     */
    private void back() {
        ((MainActivity) getActivity()).closeFragment(this);
    }

    @Override
    public void intentListening(HubIntent intent) {
        super.intentListening(intent);
        Log.info("intentListening");
        // After the base class handles the intent, both Back and Exit close this fragment in the
        // same way.
        if (intent instanceof Back
                || intent instanceof Exit) {
            back();
        }
    }

}
