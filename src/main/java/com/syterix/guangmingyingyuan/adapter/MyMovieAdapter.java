/*
 * Builds a mixed-type movie screen from one list of MyMovie entries. Each entry names its view
 * type and carries a data payload, which its holder checks with instanceof before use.
 * onCreateViewHolder picks one of five holders by that type, and onBindViewHolder passes the
 * position to that holder's setData, which reads list.get(position) itself. The banner holder can
 * start a network lookup for the movie behind its node; on success it rebinds position 0 to show
 * the poster. Clicks on the banner and on each filled asset slot go out through the single
 * itemOkKey callback, which receives the item's data object.
 */
package com.syterix.guangmingyingyuan.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.ListenMovie;
import com.syterix.guangmingyingyuan.data.MyMovie;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.ItemMyMovieBannerBinding;
import com.syterix.guangmingyingyuan.databinding.ItemMyMovieThreeAssetBinding;
import com.syterix.guangmingyingyuan.databinding.ItemMyMovieTitleBinding;
import com.syterix.guangmingyingyuan.databinding.ItemSearchResultTitleBinding;
import com.syterix.guangmingyingyuan.databinding.VolunteerFragmentBottomBinding;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibaquapaas.navigation.NodeEx;
import com.syterix.mylibaquapaas.vod.VODMovieEx;
import com.syterix.mylibaquapaas.vod.VODMovieRequest;
import com.syterix.mylibbase.MyHashMap;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;

import java.util.ArrayList;
import java.util.List;

public class MyMovieAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; each holder's setData indexes it with the bound position.
     */
    List<MyMovie> list;
    /**
     * Optional; every click handler checks it for null before calling itemOkKey.
     */
    private CallbackListener callbackListener = null;
    private static Logger Log = Logger.getLogger(MyMovieAdapter.class);
    public interface CallbackListener{
        void itemOkKey(RecyclerView.ViewHolder holder, Object data);
    }

    public MyMovieAdapter(List<MyMovie> list) {
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A viewType outside the five handled below leaves holder null.
        RecyclerView.ViewHolder holder= null;
        if(viewType==MyMovie.TYPE_BANNER){
            ItemMyMovieBannerBinding binding = ItemMyMovieBannerBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            holder = new BannerViewHodler(binding);
        }else if(viewType==MyMovie.TYPE_TITLE){
            ItemMyMovieTitleBinding binding = ItemMyMovieTitleBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            holder = new TitleViewHodler(binding);
        }else if(viewType==MyMovie.TYPE_THREE_ASSET){
            ItemMyMovieThreeAssetBinding binding = ItemMyMovieThreeAssetBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            holder = new ThreeAssetViewHodler(binding);
        }else if(viewType==MyMovie.TYPE_BOTTOM){
            VolunteerFragmentBottomBinding binding = VolunteerFragmentBottomBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            holder = new BottomViewHodler(binding);
        }else if(viewType==MyMovie.TYPE_SEARCH_RESULT_TITLE){
            ItemSearchResultTitleBinding binding = ItemSearchResultTitleBinding.inflate(LayoutInflater.from(parent.getContext()),parent,false);
            holder = new SearchResultTitleHodler(binding);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each holder fills itself from list.get(position). A holder of any other class is left
        // unbound.
        if (holder instanceof BannerViewHodler) {
            ((BannerViewHodler)holder).setData(position);
        } else if (holder instanceof TitleViewHodler) {
            ((TitleViewHodler)holder).setData(position);
        } else if (holder instanceof ThreeAssetViewHodler) {
            ((ThreeAssetViewHodler)holder).setData(position);
        } else if (holder instanceof BottomViewHodler) {
            ((BottomViewHodler)holder).setData(position);
        } else if (holder instanceof SearchResultTitleHodler) {
            ((SearchResultTitleHodler)holder).setData(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
            return list.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Banner holder. listenMovie caches the movie found for the node, and getVODMovieByIdsParam
     * keeps the latest request so a new lookup can cancel it.
     */
    public class BannerViewHodler extends RecyclerView.ViewHolder {

        ItemMyMovieBannerBinding binding;
        MyMovie itemData;
        int position;
        ListenMovie listenMovie;
        VODMovieRequest.GetVODMovieByIdsParam getVODMovieByIdsParam;

        public BannerViewHodler(ViewBinding binding) {
            super(binding.getRoot());
            ViewUtils.autoFit(binding.getRoot());
            this.binding = (ItemMyMovieBannerBinding) binding;
            // The click passes listenMovie as it stands, which is null until getAssetByNodeEx
            // succeeds.
            this.binding.getRoot().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callbackListener != null){
                        callbackListener.itemOkKey(BannerViewHodler.this, listenMovie);
                    }
                }
            });
        }

        void setData(int position) {
            this.position = position;
            itemData = list.get(position);
            if (itemData.data instanceof NodeEx) {
                NodeEx nodeEx = (NodeEx) itemData.data;
                String poster_url = null;
                if(nodeEx.metadata_public!=null){ //优先显示nodeEx的poster，没有则用asset的poster，都没有就显示banner默认图
                    poster_url = nodeEx.getString("metadata_public.FILE_poster");
                }
                if(nodeEx.children!=null&&nodeEx.children.size()>0){
                    // A lookup starts only while no movie is cached. Once one is cached, its
                    // posterboard is used only when the node gave no poster of its own.
                    if(!(listenMovie !=null&& listenMovie.movie!=null)){
                        getAssetByNodeEx(nodeEx);
                    }else
                    if(TextUtils.isEmpty(poster_url)){
                        poster_url = Utils.getPosterUrl(listenMovie.movie.getPosterboard(SettingDefaultValue.serverReplace), 0);
                    }
                }
                // The default horizontal poster serves both as the loading placeholder and as the
                // image when no URL was found.
                if (!TextUtils.isEmpty(poster_url)) {
                    ImageCache.displayImage(poster_url, binding.immbPosterIv, R.drawable.default_heng_poster);
                } else {
                    binding.immbPosterIv.setImageResource(R.drawable.default_heng_poster);
                }
                String tipText = null;
                // The tip shows the first child's title. With no children it is set to null, so a
                // reused view shows no old text.
                if(nodeEx.children!=null&&nodeEx.children.size()>0){
                    tipText =nodeEx.children.get(0).title;
                }
                binding.immbTipTv.setText(tipText);
            }
        }
        void getAssetByNodeEx(NodeEx nodeEx){
            // The earlier request is cancelled and the cached movie cleared before the new lookup,
            // so only the latest request for this holder is pending.
            if(getVODMovieByIdsParam!=null)getVODMovieByIdsParam.cancel();
            listenMovie =null;
            String ProviderId = nodeEx.getString("children.0.metadata_public.ProviderId");
            String ProviderAssetId = nodeEx.getString("children.0.metadata_public.ProviderAssetId");
            // The id joins the first child's ProviderId and ProviderAssetId with an underscore;
            // for example, P and A give P_A. Only that one id and the listed properties are
            // requested.
            getVODMovieByIdsParam =
                    new VODMovieRequest.GetVODMovieByIdsParam.Builder()
                            .ids(ProviderId + "_" + ProviderAssetId)
                            .properties("title,posterboard,packageposterboard,tags,provider_id,provider_asset_id,genre,director,actors,summary_short,description,duration,episode_id,entrycount,title_sort_name,title_brief")
                            .build();
            VODMovieRequest.getVODMovieByIds(UnionData.aquaPaaSUser, getVODMovieByIdsParam, VODMovieEx.class, new Callback<ArrayList<VODMovieEx>>(true) {

                @Override
                public void success(ArrayList<VODMovieEx> vodMovieExes) {
                    Log.info("Banner getAssetByNodeEx success");
                    // A null or empty result leaves listenMovie null, so the next bind starts
                    // another lookup.
                    if(vodMovieExes!=null&&vodMovieExes.size()>0){
                        listenMovie =new ListenMovie();
                        listenMovie.copy(nodeEx);
                        listenMovie.movie = vodMovieExes.get(0);
                        // Rebinding position 0 runs setData again. With listenMovie now set, it
                        // takes the cached-movie branch instead of sending another request, as
                        // long as this holder is bound at position 0.
                        notifyItemChanged(0);
                    }
                }

                @Override
                public void fail(int i, String s) {
                    Log.info("Banner getAssetByNodeEx fail errMessage="+s+"; code="+i);
                }
            });
        }
    }
    public class TitleViewHodler extends RecyclerView.ViewHolder {

        ItemMyMovieTitleBinding binding;
        MyMovie itemData;
        int position;

        public TitleViewHodler(ViewBinding binding) {
            super(binding.getRoot());
            ViewUtils.autoFit(binding.getRoot());
            this.binding = (ItemMyMovieTitleBinding) binding;
        }

        void setData(int position) {
            this.position = position;
            itemData = list.get(position);
            // Title text comes only from a String payload; any other payload clears it so a reused
            // view shows no old title.
            if (itemData.data instanceof String) {
                binding.immtTitleTv.setText((String) itemData.data);
            } else {
                binding.immtTitleTv.setText(null);
            }
        }
    }
    public class ThreeAssetViewHodler extends RecyclerView.ViewHolder {

        ItemMyMovieThreeAssetBinding binding;
        MyMovie itemData;
        int position;

        public ThreeAssetViewHodler(ViewBinding binding) {
            super(binding.getRoot());
            ViewUtils.autoFit(binding.getRoot());
            this.binding = (ItemMyMovieThreeAssetBinding) binding;
        }

        void setData(int position) {
            this.position = position;
            itemData = list.get(position);
            // The payload type only decides whether slots are filled. Their contents come from
            // listenMovies and vodMovieExes, and listenMovies must be non-null because its size is
            // always read.
            if (itemData.data instanceof ListenMovie||itemData.data instanceof VODMovieEx) {
                // Slots are the children of immtaRootLl. Each is made unclickable first, so a slot
                // that gets no data does not keep a listener from an earlier bind.
                for(int i=0;i<binding.immtaRootLl.getChildCount();i++){
                    ViewGroup asset = (ViewGroup)binding.immtaRootLl.getChildAt(i);
                    asset.setClickable(false);
                    // Both lists are indexed by the same slot index i. With 3 slots, one
                    // ListenMovie and three VODMovieEx entries, slot 0 shows the ListenMovie and
                    // slots 1 and 2 show vodMovieExes at index 1 and 2; vodMovieExes entry 0 is
                    // never shown.
                    if(i<itemData.listenMovies.size()){
                        setSubItemByListenMovie(asset, itemData.listenMovies.get(i));
                    }else if(i<itemData.vodMovieExes.size()){
                        setSubItemByVODMovie(asset, itemData.vodMovieExes.get(i));
                    }else {
                        // INVISIBLE keeps the empty slot's space, so the filled slots stay in
                        // place.
                        asset.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Each slot layout must have an ImageView at child 0 and TextViews at children 1 and 2. A
         * null slot or null data is skipped, which leaves the slot unclickable from setData.
         */
        void setSubItemByListenMovie(ViewGroup group, ListenMovie data){
            if(group!=null&&data!=null) {
                group.setVisibility(View.VISIBLE);
                group.setClickable(true);
                group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callbackListener != null){
                            callbackListener.itemOkKey(ThreeAssetViewHodler.this, data);
                        }
                    }
                });
                // data.movie must be non-null here, because its posterboard is read without a
                // check.
                String poster_url = Utils.getPosterUrl(data.movie.getPosterboard(SettingDefaultValue.serverReplace), 0);
                String title = data.movie.title;
                String title_brief = data.movie.title_brief;
                ImageView iv = (ImageView) group.getChildAt(0);
                if (!TextUtils.isEmpty(poster_url)) {
                    ImageCache.displayImage(poster_url, iv, R.drawable.default_shu_poster);
                } else {
                    iv.setImageResource(R.drawable.default_shu_poster);
                }
                ((TextView) group.getChildAt(1)).setText(title);
                ((TextView) group.getChildAt(2)).setText(title_brief);
            }
        }
        /**
         * Fills a slot the same way as setSubItemByListenMovie, but reads the poster and titles
         * from the VODMovieEx itself and passes it to itemOkKey.
         */
        void setSubItemByVODMovie(ViewGroup group, VODMovieEx data){
            if(group!=null&&data!=null) {
                group.setVisibility(View.VISIBLE);
                group.setClickable(true);
                group.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(callbackListener != null){
                            callbackListener.itemOkKey(ThreeAssetViewHodler.this, data);
                        }
                    }
                });
                String poster_url = Utils.getPosterUrl(data.getPosterboard(SettingDefaultValue.serverReplace), 0);
                String title = data.title;
                String title_brief = data.title_brief;
                ImageView iv = (ImageView) group.getChildAt(0);
                if (!TextUtils.isEmpty(poster_url)) {
                    ImageCache.displayImage(poster_url, iv, R.drawable.default_shu_poster);
                } else {
                    iv.setImageResource(R.drawable.default_shu_poster);
                }
                ((TextView) group.getChildAt(1)).setText(title);
                ((TextView) group.getChildAt(2)).setText(title_brief);
            }
        }
    }
    public class BottomViewHodler extends RecyclerView.ViewHolder {
        VolunteerFragmentBottomBinding binding;
        MyMovie itemData;
        int position;
        public BottomViewHodler(ViewBinding binding) {
            super(binding.getRoot());
            ViewUtils.autoFit(binding.getRoot());
            this.binding = (VolunteerFragmentBottomBinding) binding;
        }

        void setData(int position) {
            this.position = position;
            itemData = list.get(position);
            // Footer text comes only from a String payload; any other payload clears it.
            if (itemData.data instanceof String) {
                binding.txt.setText((String) itemData.data);
            } else {
                binding.txt.setText(null);
            }
        }
    }
    /**
     * Binds a String payload as the search-result title and clears the title for any other
     * payload, like TitleViewHodler but with its own layout.
     */
    public class SearchResultTitleHodler extends RecyclerView.ViewHolder {

        ItemSearchResultTitleBinding binding;
        MyMovie itemData;
        int position;

        public SearchResultTitleHodler(ViewBinding binding) {
            super(binding.getRoot());
            ViewUtils.autoFit(binding.getRoot());
            this.binding = (ItemSearchResultTitleBinding) binding;
        }

        void setData(int position) {
            this.position = position;
            itemData = list.get(position);
            if (itemData.data instanceof String) {
                binding.isrtTitleTv.setText((String) itemData.data);
            } else {
                binding.isrtTitleTv.setText(null);
            }
        }
    }
}
