/*
 * Shows a viewing-history list in a RecyclerView from one shared list whose entries already say
 * whether they are a header, a history item or a footer. That per-entry viewType drives both
 * onCreateViewHolder, which inflates one of three bindings, and onBindViewHolder, which fills the
 * holder from the same entry. Clicks go out through the optional CallbackListener set by
 * setCallbackListener. The public isshow flag is read at bind time to show or hide the header's
 * two rows. Grid and staggered layouts are adjusted so the header and footer, or the first and
 * last positions, span the full width.
 */
package com.syterix.guangmingyingyuan.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.HistoryViewHistroyDetail;
import com.syterix.guangmingyingyuan.databinding.HistoryItemBinding;
import com.syterix.guangmingyingyuan.databinding.ItemMyHeaderRvBinding;
import com.syterix.guangmingyingyuan.databinding.VolunteerFragmentBottomBinding;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;

import java.util.List;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter{
    public static final int TYPE_HEADER = 0; // 头部
    public static final int TYPE_NORMAL = 1; // 普通item
    public static final int TYPE_FOOTER = 2; // 尾部
    /**
     * Read only when the header is bound, so a change shows once the header is rebound.
     */
    public boolean isshow = false;
    private static Logger Log = Logger.getLogger(HistoryRecyclerViewAdapter.class);
    /**
     * Held by reference, not copied. It also holds the header and footer entries, so every adapter
     * position indexes it directly.
     */
    public List<HistoryViewHistroyDetail> mList;
    /**
     * May be null; every click handler checks it before forwarding.
     */
    CallbackListener callbackListener;
    public HistoryRecyclerViewAdapter(List<HistoryViewHistroyDetail> list) {
        mList = list;
    }

    public interface CallbackListener{
        void itemClick(ViewHolder holder, int postion);
        void headerSettingUserClick(HeaderViewHolder holder);
        void headerAgreementClick(HeaderViewHolder holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == TYPE_HEADER) {
            ItemMyHeaderRvBinding binding = ItemMyHeaderRvBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            holder = new HeaderViewHolder(binding);
        }else if(viewType == TYPE_FOOTER) {
            VolunteerFragmentBottomBinding binding = VolunteerFragmentBottomBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            holder = new FootViewHolder(binding);
        }else{
            HistoryItemBinding binding = HistoryItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent,false);
            holder = new ViewHolder(binding);
        }

        // Applied once to each created holder of all three types, before any binding.
        ViewUtils.autoFit(holder.itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Log.info("position="+position+";ViewType="+getItemViewType(position));
        if(holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder)holder;
            // Entries without a vodMovie are only logged, so a recycled holder keeps the title and
            // poster it showed before.
            if (mList.get(position).vodMovie != null) {
                viewHolder.bindingView.tvMovieName.setText(mList.get(position).vodMovie.title);
                // The position stored here is what ViewHolder's click listener reads back and
                // passes to itemClick; it is the position at bind time.
                viewHolder.bindingView.historyItemLl.setTag(position);
                // A null or empty brief is shown as 无 instead.
                viewHolder.bindingView.tvMovieDetails.setText(TextUtils.isEmpty(mList.get(position).vodMovie.title_brief)?"无":mList.get(position).vodMovie.title_brief);
                String posterUrl = Utils.getPosterUrl(mList.get(position).vodMovie.getPosterboard(SettingDefaultValue.serverReplace), 0);
                // An empty URL falls back to the bundled vertical poster rather than leaving a
                // recycled image in place.
                if (!TextUtils.isEmpty(posterUrl)) {
                    ImageCache.displayImage(posterUrl, viewHolder.bindingView.imgPoster, 0);
                } else {
                    viewHolder.bindingView.imgPoster.setImageResource(R.drawable.default_shu_poster);
                }
            } else {
                Log.info("data.vodMovie=null");
            }
        } else if(holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder)holder;
            // footViewType 2 selects the loading text and 3 the no-history text; any other value
            // shows the end-of-list text.
            if (mList.get(position).footViewType == 2) {
                footViewHolder.bindingView.txt.setText("正在加载中...");
            } else if (mList.get(position).footViewType == 3) {
                footViewHolder.bindingView.txt.setText("暂无历史记录");
            } else {
                footViewHolder.bindingView.txt.setText("我是有底线的");
            }
        } else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            // Both header rows are always set explicitly, hidden when isshow is true and visible
            // otherwise, so a reused header never keeps a stale state.
            if(isshow){
                headerViewHolder.bindingView.jumpSettingRl.setVisibility(View.GONE);
                headerViewHolder.bindingView.jumpAgreementRl.setVisibility(View.GONE);
            }else{
                headerViewHolder.bindingView.jumpSettingRl.setVisibility(View.VISIBLE);
                headerViewHolder.bindingView.jumpAgreementRl.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the data entry. Any value other than TYPE_HEADER or TYPE_FOOTER
        // builds a normal ViewHolder in onCreateViewHolder.
        return mList.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager already set on the RecyclerView at attach time is adjusted;
        // other managers are left as they are.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof GridLayoutManager) {
            GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header and footer take the whole row. With a span count of 3, a header fills
                    // all 3 spans while each history item takes 1, so three items sit in a row.
                    return (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Staggered grids have no span lookup, so full width is set on each view's layout params
        // as it attaches.
        if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            // The choice here is by layout position, not view type. In a list of 10, positions 0
            // and 9 become full span.
            if(holder.getLayoutPosition() == 0 || holder.getLayoutPosition() == getItemCount() - 1){
                ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
            }
        }
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Holder for one history entry. Its click listener is set once here and reads the position
     * from the tag written in onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        HistoryItemBinding bindingView;
        public ViewHolder(HistoryItemBinding binding) {
            super(binding.getRoot());
            this.bindingView = binding;
            binding.historyItemLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag, which means the view was never bound with a movie, suppresses
                    // the callback.
                    if(callbackListener != null && v.getTag() != null){
                        callbackListener.itemClick(ViewHolder.this, (int)v.getTag());
                    }
                }
            });
        }
    }

    /**
     * Holder for the header. Both rows pass this holder to the listener, which can reach its
     * public binding.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ItemMyHeaderRvBinding bindingView;
        public HeaderViewHolder(ItemMyHeaderRvBinding b) {
            super(b.getRoot());
            bindingView = b;
            bindingView.jumpSettingRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callbackListener != null){
                        callbackListener.headerSettingUserClick(HeaderViewHolder.this);
                    }
                }
            });
            bindingView.jumpAgreementRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callbackListener != null){
                        callbackListener.headerAgreementClick(HeaderViewHolder.this);
                    }
                }
            });
        }
    }

    /**
     * Static, so it cannot reach callbackListener; footers have no click handling.
     */
    public static class FootViewHolder extends RecyclerView.ViewHolder {
        VolunteerFragmentBottomBinding bindingView;
        public FootViewHolder(VolunteerFragmentBottomBinding b) {
            super(b.getRoot());
            this.bindingView = b;
        }
    }

}
