/*
 * Shows the signed-in user's viewing history from the last seven days as a three-column grid, and
 * sends header and item taps to other screens. The list historyViewHistroyDetails is shared by the
 * adapter, the request callbacks and the scroll listener. Each change to it is followed by the
 * matching adapter notification, and index 0 is kept as a header. A fetch runs three seconds after
 * the view is built and again on backOpen. Guest users get no fetch; on resume they are shown a
 * registration dialog, which is voice-driven when accessibility is enabled.
 */
package com.syterix.guangmingyingyuan.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.adapter.HistoryRecyclerViewAdapter;
import com.syterix.guangmingyingyuan.data.HistoryViewHistroyDetail;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.FragmentMyBinding;
import com.syterix.guangmingyingyuan.dialog.EditTextDialog;
import com.syterix.guangmingyingyuan.dialog.VoiceUpdateUserInfoDialog;
import com.syterix.mylibaquapaas.viewhistroy.ViewHistroyRequest;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;
import java.util.List;

public class MyFragment extends BaseFragment {
    private static Logger Log = Logger.getLogger(MyFragment.class);
    /**
     * Set in onCreateView before initView runs; initView and the scroll listener read historyRv
     * from it.
     */
    FragmentMyBinding root;
    /**
     * Backing list for the adapter: a header at index 0, then history entries, and sometimes a
     * trailing footer item.
     */
    List<HistoryViewHistroyDetail> historyViewHistroyDetails = new ArrayList<>();
    HistoryRecyclerViewAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    private UserInfoSettingFragment cur;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.info("onCreateView");
        root = FragmentMyBinding.inflate(inflater, container, false);
        ViewUtils.autoFit(root.getRoot());

        initView();


        return root.getRoot();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initView() {
        Log.info("initView()");
        historyViewHistroyDetails.clear();
        historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_HEADER));
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        root.historyRv.setLayoutManager(gridLayoutManager);
        adapter = new HistoryRecyclerViewAdapter(historyViewHistroyDetails);
        adapter.setCallbackListener(new HistoryRecyclerViewAdapter.CallbackListener() {
            @Override
            public void headerSettingUserClick(HistoryRecyclerViewAdapter.HeaderViewHolder headerViewHolder) {
                // The cast assumes the host is MainActivity. With accessibility enabled it opens
                // UserInfoSettingFragment, otherwise UserInfoSettingNormFragment.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (Utils.isAccessibilityEnabled(getContext()))
                    mainActivity.startFragment(UserInfoSettingFragment.newInstance());
                else
                    mainActivity.startFragment(UserInfoSettingNormFragment.newInstance());


            }

            @Override
            public void headerAgreementClick(HistoryRecyclerViewAdapter.HeaderViewHolder headerViewHolder) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // The new dialog replaces whatever the activity's voiceUpdateUserInfoDialog
                    // field held, and is put in UPLOAD_FEEDBACK mode before it is shown.
                    mainActivity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(mainActivity);
                    mainActivity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPLOAD_FEEDBACK);
                    mainActivity.voiceUpdateUserInfoDialog.show();
                }
            }

            @Override
            public void itemClick(HistoryRecyclerViewAdapter.ViewHolder holder, int index) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // index is a position in the shared list, so history entries start at 1 because
                // the header sits at 0.
                mainActivity.startFragment(MovieDetailFragment.newInstance(MovieDetailFragment.MODE_HISTROY, historyViewHistroyDetails.get(index).vodMovie));
            }
        });
        root.historyRv.addOnScrollListener(onScrollListener);
        root.historyRv.setAdapter(adapter);
        // The first fetch happens three seconds later, with a placeholder footer shown in the
        // meantime for non-guests.
        delayedGetData();


    }

    /**
     * Kept so that the next getData call can cancel a request that is still pending before it
     * starts its own.
     */
    private ViewHistroyRequest.GetVODMovieSuspendListReqParam getVODMovieSuspendListReqParam;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void getData() {
        Log.info("getData()=" + isHistory);
        // The header reads isshow, so it follows the current isHistory value even when the fetch
        // is skipped below.
        adapter.isshow = isHistory;
        // Guests stop here, and the list is left as it is.
        if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName))
            return;
        // When only the header is present, a footer built with 2 is appended at position 1 as a
        // placeholder while the request runs.
        if (historyViewHistroyDetails.size() == 1) {
            historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_FOOTER, 2));
            adapter.notifyItemInserted(1);
        }
        if (getVODMovieSuspendListReqParam != null) {
            getVODMovieSuspendListReqParam.cancel();
        }
        // The range runs from the day given by getTimeByDate(-7) to today, and both ends are
        // formatted as yyyy-MM-dd.
        String startTime = TimeUtil.formatRingingDayTime(TimeUtil.getTimeByDate(-7), "yyyy-MM-dd");
        String endTime = TimeUtil.formatRingingDayTime(System.currentTimeMillis(), "yyyy-MM-dd");
        Log.info("startTime=" + startTime + ";endTime=" + endTime);

        getVODMovieSuspendListReqParam = new ViewHistroyRequest.GetVODMovieSuspendListReqParam.Builder()
                .smard_card_id(UnionData.aquaPaaSUser.user_name)
                .start_date(startTime)
                .end_date(endTime)
                .build();
        ViewHistroyRequest.getVODMovieSuspendList(UnionData.aquaPaaSUser, getVODMovieSuspendListReqParam,
                HistoryViewHistroyDetail.class, new Callback<ArrayList<HistoryViewHistroyDetail>>(true) {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void success(ArrayList<HistoryViewHistroyDetail> data) {
                        Log.info("ViewHistroyRequest success data=" + data.size());
                        Log.info("ViewHistroyRequest success data.toString()=" + data.toString());
                        // A size of 2 means the header plus one item at index 1, and that item is
                        // removed before the list is rebuilt.
                        if (historyViewHistroyDetails.size() == 2) {
                            historyViewHistroyDetails.remove(1);
                            adapter.notifyItemRemoved(1);
                        }
                        if (data.size() > 0) {
                            // The old size is kept so that the rebuild can be reported as a count
                            // of inserted or removed items.
                            int historyViewHistroyDetailsSize = historyViewHistroyDetails.size();
                            historyViewHistroyDetails.clear();
                            historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_HEADER));
                            for (int i = 0; i < data.size(); i++) {
                                // Entries with a null vodMovie are skipped, so the list can end up
                                // shorter than data plus one. If every entry is skipped, only the
                                // header remains.
                                if (data.get(i).vodMovie != null)
                                    historyViewHistroyDetails.add(data.get(i));
                            }
                            // Example: an old size of 5 and a new size of 3 notify removal of 2
                            // items from position 3. An old size of 1 and a new size of 4 notify
                            // insertion of 3 items at position 1. The range change below then
                            // rebinds every position.
                            if (historyViewHistroyDetailsSize > historyViewHistroyDetails.size()) {
                                adapter.notifyItemRangeRemoved(historyViewHistroyDetails.size(),
                                        historyViewHistroyDetailsSize - historyViewHistroyDetails.size());
                            } else if (historyViewHistroyDetailsSize < historyViewHistroyDetails.size()) {
                                adapter.notifyItemRangeInserted(historyViewHistroyDetailsSize,
                                        historyViewHistroyDetails.size() - historyViewHistroyDetailsSize);
                            }
                            adapter.notifyItemRangeChanged(0, historyViewHistroyDetails.size());
                        } else {
                            // An empty result shows the header plus a footer built with 3, and the
                            // whole grid is redrawn.
                            historyViewHistroyDetails.clear();
                            historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_HEADER));
                            historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_FOOTER, 3));
                            adapter.notifyDataSetChanged();


                        }
                    }

                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void fail(int code, String errMessage) {
                        Log.info("ViewHistroyRequest fail code:" + code + "; errMessage:" + errMessage);
                        // A failure leaves the same header and footer layout as an empty result.
                        historyViewHistroyDetails.clear();
                        historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_HEADER));
                        historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_FOOTER, 3));
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    public void delayedGetData() {
        // This is the same loading placeholder as in getData, added only for non-guests and only
        // when the list holds just the header.
        if (historyViewHistroyDetails.size() == 1 && !UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {
            historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_FOOTER, 2));
            adapter.notifyItemInserted(1);
        }
        // The Handler is bound to the calling thread's looper, and getData runs 3000 ms later. The
        // post is not cancelled if the view goes away first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }, 3000);

    }

    /**
     * Makes sure a footer is added at most once per scroll, and is reset when scrolling goes idle.
     */
    boolean footIsShow = false;
    /**
     * While scrolling, a footer is appended to the end of the grid; when scrolling stops, a
     * trailing footer is removed again.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                Log.info("1111111111");
                footIsShow = false;
                // The size check of more than 2 keeps a header-plus-placeholder list, for example
                // of size 2, from losing its footer.
                if (historyViewHistroyDetails.size() > 2 && historyViewHistroyDetails.get(historyViewHistroyDetails.size() - 1).viewType == HistoryRecyclerViewAdapter.TYPE_FOOTER) {
                    int position = historyViewHistroyDetails.size() - 1;
                    historyViewHistroyDetails.remove(position);
                    adapter.notifyItemRemoved(position);
                }


            } else {
                Log.info("22222222");
                // The footer is only added when the grid can scroll in at least one direction.
                if ((root.historyRv.canScrollVertically(1) || root.historyRv.canScrollVertically(-1)) && !footIsShow) {
                    footIsShow = true;
                    // This skips adding a footer when the list already ends with one, such as the
                    // loading placeholder. The footer added here is built without a second
                    // argument.
                    if (historyViewHistroyDetails.get(historyViewHistroyDetails.size() - 1).viewType != HistoryRecyclerViewAdapter.TYPE_FOOTER) {
                        historyViewHistroyDetails.add(new HistoryViewHistroyDetail(HistoryRecyclerViewAdapter.TYPE_FOOTER));
                        adapter.notifyItemInserted(historyViewHistroyDetails.size() - 1);


                    }
                }
            }
        }
    };

    /**
     * The argument bundle is empty; the fragment reads no arguments.
     */
    public static MyFragment newInstance() {
        MyFragment myFragment = new MyFragment();
        Bundle args = new Bundle();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void backOpen() {
        Log.info("backOpen");
        // Fetches right away and again three seconds later. The second call cancels the first
        // request if it is still pending.
        getData();

        delayedGetData();
    }

    public boolean isHistory = false;

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        Log.info("onResume");
        // Guest users are asked to register each time the fragment resumes.
        if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {

            if (Utils.isAccessibilityEnabled(getContext())) {
                if (getActivity() != null) {
                    // The dialog is skipped while cur exists and is visible.
                    if (cur == null || !cur.isVisible()) {
                        Log.info("启动");

                        MainActivity mainActivity = (MainActivity) getActivity();
                        mainActivity.voiceUpdateUserInfoDialog = new VoiceUpdateUserInfoDialog(mainActivity);
                        mainActivity.voiceUpdateUserInfoDialog.setUPDATE_CURRENT(VoiceUpdateUserInfoDialog.UPDATE_DISABILITY);
                        mainActivity.voiceUpdateUserInfoDialog.show();
                        // The callback is attached after show.
                        mainActivity.voiceUpdateUserInfoDialog.setRegisterUserCallback(new VoiceUpdateUserInfoDialog.RegisterUserCallbackListener() {
                            @Override
                            public void onRegisterUser(boolean registerUser) {
                                // On success the history is fetched. Otherwise, if the user is
                                // still a guest, the activity switches to page 2, and the dialog
                                // is closed if it is still showing.
                                if (registerUser) {
                                    // 登录成功 获取数据
                                    getData();
                                } else {
                                    if (UnionData.aquaPaaSUser.user_name.equals(SettingDefaultValue.GuestUserName)) {
                                        mainActivity.showPage(2, false);
                                    }
                                    if (mainActivity.voiceUpdateUserInfoDialog.isShowing()) {
                                        mainActivity.voiceUpdateUserInfoDialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                }


            } else {
                // Without accessibility, a text dialog in REGIST_DISABILITY mode is used instead.
                // On failure it also switches to page 2.
                EditTextDialog editTextDialog = new EditTextDialog(getActivity(), EditTextDialog.REGIST_DISABILITY, "");
                editTextDialog.setCallbackListener(new EditTextDialog.EditTextDialogCallbackListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void result(boolean success, String userName) {
                        if (success) {
                            // 登录成功 获取数据
                            getData();


                        } else {
                            ((MainActivity) getActivity()).showPage(2, false);
                        }
                    }
                });
                editTextDialog.show();
            }

        }

        // Runs for guests and non-guests alike, so the header at position 0 always reflects
        // isHistory after a resume.
        adapter.isshow = isHistory;
        adapter.notifyItemChanged(0);

    }

    /**
     * Only refreshes the header from the current isHistory value; the list items are not touched.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void removeUserView() {

        adapter.isshow = isHistory;
        adapter.notifyItemChanged(0);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onPause() {
        super.onPause();
        Log.info("onPause");

        // isHistory is reset on every pause, so the header goes back to its non-history state
        // until isHistory is set to true again.
        isHistory = false;
        adapter.isshow = isHistory;
        adapter.notifyItemChanged(0);
    }
}
