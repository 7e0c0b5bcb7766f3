/*
 * Fetches one window of listen-movie entries from several navigation nodes, treated as a single
 * list in which node i holds listenMovieCount[i] entries. getListenMovieListSync first maps the
 * global start/end window onto a node-local range for each node it overlaps. It then requests each
 * node's children in turn and builds ListenMovie objects keyed by ProviderId_ProviderAssetId. For
 * each node it looks up the VOD details for those keys in one batch call. Entries are appended to
 * the caller's list, and the returned XHResult is the one from the last request made.
 * getListenMovieList passes requestList a reflective handle to the overload that takes a Class.
 */
package com.syterix.guangmingyingyuan.data;

import android.text.TextUtils;

import com.syterix.mylibaquapaas.AquaPaaSRequest;
import com.syterix.mylibaquapaas.User;
import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.navigation.NodeRequest;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibaquapaas.vod.VODMovieRequest;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.XHResult;

import java.util.ArrayList;

public class ListenMovieListRequest extends AquaPaaSRequest
{
    private static Logger Log = Logger.getLogger(ListenMovieListRequest.class);

    /**
     * nodePath and listenMovieCount are parallel arrays indexed by node. start and end are
     * inclusive global indices across all nodes. The sync method reads both arrays without null
     * checks and indexes nodePath by listenMovieCount's index, so nodePath needs at least as many
     * entries as listenMovieCount.
     */
    public static class GetListenMovieListParams extends ReqParam
    {
        private String treeName;
        private String[] nodePath;
        private int[] listenMovieCount;
        private int start;//list start index
        private int end;//list end index

        private GetListenMovieListParams(Builder builder)
        {
            treeName = builder.treeName;
            nodePath = builder.nodePath;
            listenMovieCount = builder.listenMovieCount;
            start = builder.start;
            end = builder.end;
        }

        public static final class Builder
        {
            private String treeName;
            private String[] nodePath;
            private int[] listenMovieCount;
            private int start = 0;//list start index
            /**
             * The default window 0..499 covers the first 500 entries.
             */
            private int end = 499;//list end index

            public Builder()
            {
            }

            public Builder(GetListenMovieListParams copy)
            {
                this.treeName = copy.treeName;
                this.nodePath = copy.nodePath;
                this.listenMovieCount = copy.listenMovieCount;
                this.start = copy.start;
                this.end = copy.end;
            }

            public Builder treeName(String val)
            {
                treeName = val;
                return this;
            }

            public Builder nodePath(String[] val)
            {
                nodePath = val;
                return this;
            }

            public Builder listenMovieCount(int[] val)
            {
                listenMovieCount = val;
                return this;
            }

            public Builder start(int val)
            {
                start = val;
                return this;
            }

            public Builder end(int val)
            {
                end = val;
                return this;
            }

            public GetListenMovieListParams build()
            {
                return new GetListenMovieListParams(this);
            }
        }

        @Override
        public boolean checkValid()
        {
            return true;
        }
    }

    public static XHResult getListenMovieListSync(User user, GetListenMovieListParams param, ArrayList<ListenMovie> listDatas, boolean runInMachThread)
    {
        XHResult xhResult = new XHResult(false);
        ArrayList<NodeRequest.GetNodeReqParam.Builder> getNodeReqList = new ArrayList<NodeRequest.GetNodeReqParam.Builder>();

        // count is the running total of entries up to and including node i. Example: counts
        // {3,5,4} with start=4 and end=9. Node 0 is skipped because 3 is not greater than 4. Node
        // 1 gets local range 1..4. Node 2 gets local range 0..1 and then breaks. That gives 4+2=6
        // entries, matching global 4..9.
        int count = 0;
        for (int i = 0; i < param.listenMovieCount.length; i++)
        {
            count += param.listenMovieCount[i];
            if (count > param.start)
            {
                NodeRequest.GetNodeReqParam.Builder getNodeReqBuilder = new NodeRequest.GetNodeReqParam.Builder().tree_name(param.treeName)
                    .nodePath(param.nodePath[i]).children(1);
                // count minus listenMovieCount[i] is the global index of this node's first entry.
                // The clamp to 0 makes every node after the first overlapped one start from its
                // beginning.
                getNodeReqBuilder.start(Math.max(param.start - (count - param.listenMovieCount[i]), 0));
                int end = param.end - (count - param.listenMovieCount[i]);
                // Clamping to the node's last index keeps the request inside the node when the
                // window continues into later nodes.
                getNodeReqBuilder.end(Math.min(end, param.listenMovieCount[i] - 1));
                getNodeReqList.add(getNodeReqBuilder);
                // Here end is node-local. The scan stops once that local end falls inside this
                // node.
                if (end < param.listenMovieCount[i])
                {
                    break;
                }
            }
        }

        // Nodes are requested one after another. A failed node request is skipped, but its failed
        // result is returned unless a later request overwrites it.
        if (getNodeReqList.size() > 0)
        {
            for (NodeRequest.GetNodeReqParam.Builder getNodeReqBuilder : getNodeReqList)
            {
                NodeEx node = new NodeEx();
                xhResult = NodeRequest.getNodeSync(user, getNodeReqBuilder.build(), node, runInMachThread);
                if (xhResult.isSuccess())
                {
                    String doc_ids = "";
                    // A node with no children adds nothing, and its successful result stands.
                    if (node.children == null || node.children.size() <= 0) continue;

                    ArrayList<ListenMovie> listenMovieList = new ArrayList<ListenMovie>();

                    for (int i = 0; i < node.children.size(); i++)
                    {
                        // Entries missing either provider field are dropped because they could not
                        // be matched against VOD records by key.
                        if (TextUtils.isEmpty(node.getString("children." + i + ".metadata_public.ProviderId")) || TextUtils.isEmpty(node.getString("children." +
                                i + ".metadata_public.ProviderAssetId")))
                        {
                            continue;
                        }
                        String doc_id = node.getString("children." + i + ".metadata_public.ProviderId") + "_" + node.getString("children." + i +
                                ".metadata_public.ProviderAssetId");
                        Log.info("entry_id=" + doc_id);
                        if (TextUtils.isEmpty(doc_id))
                        {
                            continue;
                        }
                        // Keys are joined with a leading comma, which is removed before the
                        // lookup.
                        doc_ids += "," + doc_id;
                        ListenMovie listenMovie = new ListenMovie();
                        listenMovie.copy(node.children.get(i));
                        listenMovie.doc_id = doc_id;
                        // navpath is the parent node's navpath joined directly to the node name
                        // with no separator. It is written into both the parsed metadata and the
                        // raw JSON so that the two agree.
                        listenMovie.metadata_public.put("navpath", node.getString("metadata_public.navpath") + node.name);
                        // After copy, rawJson is replaced with this child's JSON object.
                        listenMovie.rawJson = node.getJSONObject("children." + i);
                        JSONUtils.put(JSONUtils.getJSONObject(listenMovie.rawJson, "metadata_public"), "navpath", node.getString("metadata_public" +
                            ".navpath") + node.name);
                        listenMovieList.add(listenMovie);
                    }
                    if (!TextUtils.isEmpty(doc_ids))
                    {
                        doc_ids = doc_ids.substring(1);
                        // There is one batch lookup per node, using the comma-joined keys and a
                        // fixed property list.
                        VODMovieRequest.GetVODMovieByIdsParam getVODMovieByIdsParam = new VODMovieRequest.GetVODMovieByIdsParam.Builder().ids(doc_ids)
                            .properties("title,posterboard,packageposterboard,tags,provider_id,provider_asset_id,genre,director,actors,summary_short,description,duration,episode_id,entrycount,title_sort_name,title_brief")
                            .build();
                        ArrayList<VODMovieEx> vodMovieList = new ArrayList<VODMovieEx>();
                        xhResult = VODMovieRequest.getVODMovieByIdsSync(user, getVODMovieByIdsParam, VODMovieEx.class, vodMovieList, runInMachThread);
                        // If the lookup fails or returns nothing, this node's entries are
                        // discarded entirely. Entries with no matching VOD record are still added,
                        // with movie left unset.
                        if (xhResult.isSuccess() && vodMovieList.size() > 0)
                        {
                            // The match is a nested linear scan, and the first VOD record with an
                            // equal doc_id wins.
                            for (int i = 0; i < listenMovieList.size(); i++)
                            {
                                for (int k = 0; k < vodMovieList.size(); k++)
                                {
                                    if (!TextUtils.isEmpty(vodMovieList.get(k).doc_id) && vodMovieList.get(k).doc_id.contentEquals(listenMovieList.get(i).doc_id))
                                    {
                                        listenMovieList.get(i).movie = vodMovieList.get(k);
                                        listenMovieList.get(i).movie.navi_path =
                                                listenMovieList.get(i).getString("metadata_public.navpath");
                                        break;
                                    }
                                }
                            }
                            listDatas.addAll(listenMovieList);
                        }
                    }
                    listenMovieList.clear();
                }
            }
        }
        getNodeReqList.clear();
        return xhResult;
    }

    /**
     * The Class parameter is ignored. This exact signature is what getListenMovieList looks up by
     * reflection, so changing the parameter list makes that lookup fail.
     */
    public static XHResult getListenMovieListSync(User user, GetListenMovieListParams param, Class<?> responseClass, ArrayList<ListenMovie> listDatas, boolean runInMachThread)
    {
        return getListenMovieListSync(user, param, listDatas, runInMachThread);
    }

    public static void getListenMovieList(final User user, GetListenMovieListParams param, Callback<ArrayList<ListenMovie>> callBack)
    {
        try
        {
            // If the reflective lookup throws, the exception is only logged and the callback is
            // never invoked.
            requestList(user, param, ListenMovie.class, callBack, ListenMovieListRequest.class.getMethod("getListenMovieListSync", User.class, GetListenMovieListParams
                .class, Class.class, ArrayList.class, boolean.class));
        }
        catch (NoSuchMethodException e)
        {
            ConfigureLog4J.printStackTrace(e, Log);
        }
    }
}
