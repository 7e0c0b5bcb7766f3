/*
 * Shows a list of posts under a poster banner, for either the volunteer page or the news page,
 * chosen by pageType. onCreateView seeds the shared list with a LOADING item. getData then takes
 * one of two paths. If a poster URL and topic id are already cached in preferences, it inserts the
 * poster and fetches posts, and then refreshes the cached values in the background. Otherwise it
 * fetches the node first, caches its metadata, and then fetches posts. A scroll listener adds and
 * removes an OVER footer item, and tapping a post opens the detail fragment.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.adapter.NewsFragmentAdapter;
import com.syterix.guangmingyingyuan.data.NewsModel;
import com.syterix.guangmingyingyuan.data.NewsModel.LoadStatus;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentVolunteerBinding;
import com.syterix.mycontrol.recyclerview.MyRecyclerView;
import com.syterix.mylibaquapaas.announcement.AnnouncementRequest;
import com.syterix.mylibaquapaas.announcement.AnnouncementRequest.GetPostListParam;
import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.navigation.NodeRequest;
import com.syterix.mylibaquapaas.navigation.NodeRequest.GetNodeReqParam;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;
import java.util.Arrays;

public class VolunteerFragment extends BaseFragment implements MyRecyclerView.OnItemClickListener {
    private static Logger Log = Logger.getLogger(VolunteerFragment.class);
    FragmentVolunteerBinding root;
    LinearLayoutManager layoutManager;
    NewsFragmentAdapter adapter;
    /**
     * The adapter is given this same list, so every add or remove below is paired with the
     * matching notify call to keep the RecyclerView in step with it.
     */
    ArrayList<NewsModel> list = new ArrayList<>();
    public static final int PAGE_TYPE_VOLUNTEER = 0;//志愿服务
    public static final int PAGE_TYPE_NEWS = 1;//新闻热点透视
    /**
     * Selects the node path in getNode and is appended to the preference keys, so the two page
     * types cache their poster and topic separately.
     */
    private int pageType;//0是志愿服务 1是新闻热点透视
    private static final String ARG_PAGE_TYPE = "ARG_PAGE_TYPE";
    String posterUrl;
    String topicId;
    GetNodeReqParam getNodeReqParam;
    GetPostListParam getPostListParam;
    /**
     * While scrolling, appends an OVER item if the last item is not view type 2 and the list can
     * scroll either way; once idle, removes it again. For example, [poster, a, b] becomes [poster,
     * a, b, OVER] during the scroll and goes back to three items when the scroll stops.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (list.size() > 0) {
                NewsModel lastModel = list.get(list.size() - 1);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (lastModel.getLoadStatus() == LoadStatus.OVER) {
                        int position = list.size() - 1;
                        list.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                } else {
                    if (lastModel.getViewType() != 2) {
                        if (recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1)) {
                            list.add(new NewsModel(LoadStatus.OVER));
                            adapter.notifyItemInserted(list.size() - 1);
                        }
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.info("onCreateView");
        root = FragmentVolunteerBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(root.getRoot());
        list.clear();
        // The LOADING item starts at index 0. Once the poster is inserted in front of it, it sits
        // at index 1, which is exactly where getPostList removes it.
        list.add(new NewsModel(LoadStatus.LOADING));
        adapter = new NewsFragmentAdapter(list);
        layoutManager = new LinearLayoutManager(getContext());
        root.recyclerview.setLayoutManager(layoutManager);
        root.recyclerview.setOnItemClickListener(this);
        root.recyclerview.setAdapter(adapter);
        root.recyclerview.addOnScrollListener(onScrollListener);
        return root.getRoot();
    }

    @Override
    public void getData() {
        super.getData();
        Log.info("getData");
        // Cancels any requests still in flight, so callbacks from an earlier getData cannot also
        // change the list.
        if (getNodeReqParam != null) {
            getNodeReqParam.cancel();
        }
        if (getPostListParam != null) {
            getPostListParam.cancel();
        }
        // Keys end in the page type, for example "posterUrl0" and "topicId1".
        posterUrl = Utils.getSP(getContext(), "posterUrl" + pageType);
        topicId = Utils.getSP(getContext(), "topicId" + pageType);
        // Cached path: the poster shows at once, and getPostList(true) re-reads the node only
        // after the posts arrive.
        if (!TextUtils.isEmpty(posterUrl) && !TextUtils.isEmpty(topicId)) {
            list.add(0, new NewsModel(posterUrl));
            adapter.notifyItemInserted(0);
            getPostList(true);
        } else {
            getNode(true);
        }
    }

    /**
     * When isGetPostList is false, only the cached metadata is refreshed and the list is left
     * untouched.
     */
    public void getNode(boolean isGetPostList) {
        getNodeReqParam = new GetNodeReqParam.Builder()
                .tree_name(SettingDefaultValue.RootTreeName)
                .nodePath(pageType == PAGE_TYPE_NEWS ? SettingDefaultValue.ListenInfoFolderPath : SettingDefaultValue.VolunteerFolderPath)
                .build();
        NodeRequest.getNode(UnionData.aquaPaaSUser, getNodeReqParam, NodeEx.class, new Callback<NodeEx>(true) {
            @Override
            public void success(NodeEx nodeEx) {
                Log.info("nodeEx=" + nodeEx);
                // Fields and preferences are overwritten only when the node carries public
                // metadata; otherwise they keep their earlier values.
                if (nodeEx.metadata_public != null) {
                    posterUrl = nodeEx.metadata_public.getString("FILE_banner");
                    topicId = nodeEx.metadata_public.getString("topicId");
                    Utils.putSP(getContext(), "posterUrl" + pageType, posterUrl);
                    Utils.putSP(getContext(), "topicId" + pageType, topicId);
                }
                if (isGetPostList) {
                    list.add(0, new NewsModel(posterUrl));
                    adapter.notifyItemInserted(0);
                    getPostList(false);
                }
            }

            @Override
            public void fail(int erroCode, String errorMessage) {
                Log.info("fail=" + erroCode + " errMessage=" + errorMessage);
                // A failure during a background refresh (isGetPostList false) leaves the displayed
                // list as it is.
                if (isGetPostList) {
                    list.clear();
                    list.add(new NewsModel(LoadStatus.ERROR));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void getPostList(boolean isGetNode) {
        getPostListParam = new GetPostListParam.Builder()
                .topic_ext_id(topicId)
                .build();
        AnnouncementRequest.getPostList(UnionData.aquaPaaSUser, getPostListParam, NewsModel.class, new Callback<ArrayList<NewsModel>>(true) {
            @Override
            public void success(ArrayList<NewsModel> newsModels) {
                Log.info("getPostList success =" + newsModels.size() + " list=" + list.size() + " \n" + Arrays.toString(list.toArray()));
                // Expects [poster, LOADING]. With 3 posts: remove index 1 giving [poster], start =
                // 1, add all, notifyItemRangeInserted(1, 3). If the list has one item or fewer,
                // the response is dropped and no node refresh follows.
                if (list.size() > 1) {
                    list.remove(1);
                    adapter.notifyItemRemoved(1);
                    int start = list.size();
                    list.addAll(newsModels);
                    adapter.notifyItemRangeInserted(start, newsModels.size());
                    // True only on the cached path; it refreshes the preferences for the next
                    // getData.
                    if (isGetNode) {
                        getNode(false);
                    }
                }
            }

            @Override
            public void fail(int erroCode, String errorMessage) {
                Log.info("getPostList fail code=" + erroCode + " errMessage=" + errorMessage);
                // Replaces everything, including the poster, with a single ERROR item.
                list.clear();
                list.add(new NewsModel(LoadStatus.ERROR));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The page type travels in the arguments and is read back in onCreate; without arguments it
     * stays 0, the volunteer page.
     */
    public static VolunteerFragment newInstance(int pageType) {
        VolunteerFragment fragment = new VolunteerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pageType = getArguments().getInt(ARG_PAGE_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.info("onActivityCreated pageType=" + pageType);
    }

    @Override
    public void onItemClick(int position, MyRecyclerView parent, View view) {
        Log.info("onItemClick position=" + position);
        // Only view type 1 items open details. The detail fragment receives just those items, so
        // the index is remapped: position 2 in [poster, a, b] gives news [a, b] and index 1.
        NewsModel model = list.get(position);
        if (model.getViewType() == 1) {
            // Accessibility is switched off for the clicked view while the detail fragment starts,
            // and switched back on afterwards.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ArrayList<NewsModel> news = new ArrayList<>();
            for (NewsModel vp : list) {
                if (vp.getViewType() == 1) {
                    news.add(vp);
                }
            }
            ((MainActivity) getActivity()).startFragment(NewsDetailFragment.newInstance(news, news.indexOf(model), true, pageType));
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.info("onPause pageType=" + pageType);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.info("onResume pageType=" + pageType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("onDestroy pageType=" + pageType);
    }
}
