/*
 * Finds which child nodes under the listen-movie folder hold entries and how many each holds, and
 * caches both lists in MySysData as comma-joined strings. If a cache exists, getListenMovieNodes
 * reports it at once and refreshes from the network two seconds later without reporting again.
 * With no cache it goes to the network immediately and reports the network result. The network
 * path requests the folder's children, then walks them one at a time: each callback of
 * getSubNodeByIndex starts the next. It collects metadata_public.totalCount into totalCountList,
 * and setNodePathsAndListenMovieCount writes the cache. These fields hold the chained state, so
 * stopRequest resets them before each run.
 */
package com.syterix.guangmingyingyuan.data;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.navigation.NodeRequest;
import com.syterix.mylibbase.MySysData;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;

public class ListenMovieNodeRequest
{
    private static Logger Log = Logger.getLogger(ListenMovieNodeRequest.class);

    /**
     * This is the store name and its two keys. The two values are comma-separated strings kept
     * index-aligned.
     */
    private final static String SYS_MODE = "default_data";
    private final static String KEY_NODE_PATHS = "nodePaths";
    private final static String KEY_LISTEN_MOVIE_COUNTS = "listenMovieCounts";

    Context context;
    boolean runInMainThread;
    NodeRequest.GetNodeReqParam getNodeReqParam;
    NodeRequest.GetNodeReqParam getSubNodeReqParam;
    CallbackListener callbackListener;
    ArrayList<String> subNodePathList = new ArrayList<String>();
    ArrayList<Integer> totalCountList = new ArrayList<Integer>();
    int subNodeIndex = 0;
    Handler delayHandler;
    /**
     * True when no cached data was delivered, so the network result must reach the listener. False
     * means the network refresh only updates the cache.
     */
    boolean isSendOnCompleteByNetwork;

    public ListenMovieNodeRequest(Context context)
    {
        this.context = context;
    }

    public void getListenMovieNodes(final boolean runInMachThread, CallbackListener callbackListener)
    {
        Log.info("getListenMovieNodes");
        // Earlier work is cancelled and the lists are cleared first, because the sub-node walk
        // appends to them.
        stopRequest();
        this.callbackListener = callbackListener;

        MySysData sysData = new MySysData(context, SYS_MODE);
        String tmpnodePaths = sysData.getString(KEY_NODE_PATHS, null);
        String tmplistenMovieCounts = sysData.getString(KEY_LISTEN_MOVIE_COUNTS, null);
        Log.info("getListenMovieNodes sysData tmpnodePaths=" + tmpnodePaths);
        Log.info("getListenMovieNodes sysData tmplistenMovieCounts=" + tmplistenMovieCounts);
        String[] nodePaths = null;
        int[] listenMovieCounts = null;
        int totalListenMovieCount = 0;
        // The value is split only if it contains a comma. A cache holding a single path with no
        // trailing comma is treated as empty, so that run goes to the network at once.
        if (!TextUtils.isEmpty(tmpnodePaths) && tmpnodePaths.contains(","))
        {
            nodePaths = tmpnodePaths.split(",");
        }
        if (!TextUtils.isEmpty(tmplistenMovieCounts) && tmplistenMovieCounts.contains(","))
        {
            String[] tmps = tmplistenMovieCounts.split(",");
            if(tmps.length > 0)
            {
                listenMovieCounts = new int[tmps.length];
                for (int i = 0; i < tmps.length; i++)
                {
                    // A malformed count makes parseInt throw NumberFormatException.
                    listenMovieCounts[i] = Integer.parseInt(tmps[i]);
                    totalListenMovieCount += listenMovieCounts[i];
                }
            }
        }

        isSendOnCompleteByNetwork = true;

        // The total must be positive. The lengths of the path and count arrays are not compared
        // here.
        if (nodePaths != null && nodePaths.length > 0 && listenMovieCounts != null && totalListenMovieCount > 0)
        {
            if (this.callbackListener != null)
            {
                isSendOnCompleteByNetwork = false;
                this.callbackListener.onComplete(nodePaths, listenMovieCounts, totalListenMovieCount);
            }
        }
        if (isSendOnCompleteByNetwork)
        {
            getNodeByNetwork(runInMachThread);
        }
        else
        {
            //延时两秒通过网络更新nodePaths和listenMovieCounts的内容。
            delayHandler = new Handler();
            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one.
            delayHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    getNodeByNetwork(runInMachThread);
                }
            }, 2000);
        }
    }

    private void getNodeByNetwork(final boolean runInMachThread)
    {
        Log.info("getNodeByNetwork runInMainThread=" + runInMachThread + "; isSendOnCompleteByNetwork=" + isSendOnCompleteByNetwork);
        // The thread flag is saved for the sub-node callbacks, which are created later.
        runInMainThread = runInMachThread;
        getNodeReqParam = new NodeRequest.GetNodeReqParam.Builder().tree_name(SettingDefaultValue.RootTreeName).nodePath(SettingDefaultValue.ListenMovieFolderPath)
            .children(1).build();
        NodeRequest.getNode(UnionData.aquaPaaSUser, getNodeReqParam, NodeEx.class, new Callback<NodeEx>(runInMachThread)
        {
            @Override
            public void success(NodeEx nodeEx)
            {
                Log.info("getListenMovieNodes success");
                if (nodeEx != null)
                {
                    // If the folder returns no children, the chain stops here and onComplete is
                    // not called.
                    if (nodeEx.children != null && nodeEx.children.size() > 0)
                    {
                        for (int i = 0; i < nodeEx.children.size(); i++)
                        {
                            String nodePath = SettingDefaultValue.ListenMovieFolderPath + "/" + nodeEx.children.get(i).name;
                            subNodePathList.add(nodePath);
                        }
                        getSubNodeByIndex(0);
                    }
                }
            }

            @Override
            public void fail(int code, String errMessage)
            {
                Log.info("getListenMovieNodes fail errMessage=" + errMessage + "; code=" + code);
                // Failure is reported as null arrays and 0, and only when cached data was not
                // already delivered.
                if (callbackListener != null && isSendOnCompleteByNetwork)
                {
                    callbackListener.onComplete(null, null, 0);
                }
            }
        });
    }

    private void getSubNodeByIndex(final int index)
    {
        Log.info("getSubNodeByIndex index=" + index);
        subNodeIndex = index;
        if (subNodeIndex < 0 || subNodeIndex >= subNodePathList.size()) return;
        String nodePath = subNodePathList.get(subNodeIndex);
        // A window of 0..0 asks for at most one child. Only the node's own
        // metadata_public.totalCount is needed.
        getSubNodeReqParam = new NodeRequest.GetNodeReqParam.Builder().tree_name(SettingDefaultValue.RootTreeName).nodePath(nodePath).children(1).start(0)
            .end(0).build();
        NodeRequest.getNode(UnionData.aquaPaaSUser, getSubNodeReqParam, NodeEx.class, new Callback<NodeEx>(runInMainThread)
        {
            @Override
            public void success(NodeEx nodeEx)
            {
                Log.info("getSubNodeByIndex success subNodeIndex=" + subNodeIndex);
                if (nodeEx != null)
                {
                    // A missing totalCount becomes 0, and the node is dropped later.
                    int totalCount = nodeEx.getInt("metadata_public.totalCount", 0);
                    totalCountList.add(totalCount);
                }
                else
                {
                    totalCountList.add(0);
                }
                // The walk moves forward through subNodeIndex. The last response finishes the walk
                // by building the result.
                if (subNodeIndex < subNodePathList.size() - 1)
                {
                    getSubNodeByIndex(subNodeIndex + 1);
                }
                else
                {
                    setNodePathsAndListenMovieCount();
                }
            }

            @Override
            public void fail(int code, String errMessage)
            {
                Log.info("getSubNodeByIndex fail errMessage=" + errMessage + "; code=" + code + "; subNodeIndex=" + subNodeIndex);
                // A failure still adds a 0 so that totalCountList stays aligned with
                // subNodePathList.
                totalCountList.add(0);
                if (subNodeIndex < subNodePathList.size() - 1)
                {
                    getSubNodeByIndex(subNodeIndex + 1);
                }
                else
                {
                    setNodePathsAndListenMovieCount();
                }
            }
        });
    }

    private void setNodePathsAndListenMovieCount()
    {
        Log.info("setNodePathsAndListenMovieCount");
        StringBuilder pathStrs = new StringBuilder();
        StringBuilder countStrs = new StringBuilder();
        String[] nodePaths = null;
        int[] listenMovieCounts = null;
        int totalListenMovieCount = 0;
        if (subNodePathList.size() > 0 && totalCountList.size() > 0)
        {
            for (int i = 0; i < totalCountList.size(); i++)
            {
                int count = totalCountList.get(i);
                // Nodes with a zero count are skipped, and each kept path is paired with its
                // count.
                if (count <= 0) continue;
                // A comma follows every kept item except the one at the last index. Example:
                // counts [5,0] give "p0," and "5,", and split drops the trailing empty piece,
                // giving ["p0"] and [5]. Counts [0,7] give "p1" and "7", which contain no comma,
                // so the next start ignores that cache.
                if (i < totalCountList.size() - 1)
                {
                    pathStrs.append(subNodePathList.get(i));
                    pathStrs.append(",");
                    countStrs.append(count);
                    countStrs.append(",");
                }
                else
                {
                    pathStrs.append(subNodePathList.get(i));
                    countStrs.append(count);
                }
                totalListenMovieCount += count;
            }

            if (countStrs.length() > 0)
            {
                nodePaths = pathStrs.toString().split(",");
                String[] countArr = countStrs.toString().split(",");
                listenMovieCounts = new int[countArr.length];
                for (int i = 0; i < countArr.length; i++)
                {
                    listenMovieCounts[i] = Integer.parseInt(countArr[i]);
                }
            }
            // The cache is written even when every count is zero, in which case empty strings are
            // stored.
            MySysData sysData = new MySysData(context, SYS_MODE);
            sysData.putString(KEY_NODE_PATHS, pathStrs.toString());
            sysData.putString(KEY_LISTEN_MOVIE_COUNTS, countStrs.toString());
        }
        // When no node had entries, the listener receives null arrays and 0.
        if (callbackListener != null && isSendOnCompleteByNetwork)
        {
            callbackListener.onComplete(nodePaths, listenMovieCounts, totalListenMovieCount);
        }

    }

    private void stopRequest()
    {
        Log.info("stopRequest");
        if (delayHandler != null)
        {
            // Passing null removes every pending callback, including the delayed network refresh.
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (getNodeReqParam != null)
        {
            getNodeReqParam.cancel();
        }
        if (getSubNodeReqParam != null)
        {
            getSubNodeReqParam.cancel();
        }
        subNodePathList.clear();
        totalCountList.clear();
        subNodeIndex = 0;
    }

    /**
     * The listener is cleared before stopping so nothing is reported afterward.
     */
    public void stop()
    {
        Log.info("stop");
        callbackListener = null;
        stopRequest();
    }

    /**
     * nodePaths and listenMovieCounts are index-aligned, and total is their sum. On failure or
     * when nothing is found, they are null, null and 0.
     */
    public interface CallbackListener
    {
        void onComplete(String[] nodePaths, int[] listenMovieCounts, int total);
    }
}
