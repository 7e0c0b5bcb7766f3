/*
 * Shows news rows in a RecyclerView where each NewsModel picks its own row kind. getItemViewType
 * takes the model's view type, onCreateViewHolder inflates a head, item or bottom layout for it,
 * and onBindViewHolder fills the holder after checking its class. The caller's list is kept by
 * reference, so rows change by editing that list and notifying the adapter.
 */
package com.syterix.guangmingyingyuan.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syterix.guangmingyingyuan.R;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.Utils;
import com.syterix.guangmingyingyuan.data.NewsModel;
import com.syterix.guangmingyingyuan.databinding.FragmentNewsHeadBinding;
import com.syterix.guangmingyingyuan.databinding.FragmnetNewsItemBinding;
import com.syterix.guangmingyingyuan.databinding.VolunteerFragmentBottomBinding;
import com.syterix.libImageCache.ImageCache;
import com.syterix.mylibbase.fontsize.ViewUtils;

import java.util.List;

public class NewsFragmentAdapter extends RecyclerView.Adapter {
    /**
     * Not copied; every position callback reads it, so a change without a matching notify call
     * leaves counts and positions out of step.
     */
    List<NewsModel> list;

    public NewsFragmentAdapter(List<NewsModel> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mHolder;
        // Type 0 is the head and 1 a news item; every other value falls through to the bottom row.
        if (viewType == 0) {
            mHolder = new HeadViewHodler(FragmentNewsHeadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));

        } else if (viewType == 1) {
            mHolder = new ItemViewHodler(FragmnetNewsItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        } else {
            mHolder = new BottomViewHodler(VolunteerFragmentBottomBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }
        // Runs once per holder at creation, so a recycled holder is not fitted again when it is
        // rebound.
        ViewUtils.autoFit(mHolder.itemView);
        return mHolder;
    }

    class HeadViewHodler extends RecyclerView.ViewHolder {
        FragmentNewsHeadBinding binding;

        public HeadViewHodler(@NonNull FragmentNewsHeadBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    class ItemViewHodler extends RecyclerView.ViewHolder {
        FragmnetNewsItemBinding binding;

        public ItemViewHodler(@NonNull FragmnetNewsItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * A null model leaves the views untouched, so a recycled holder keeps the previous row's
         * text and image.
         */
        public void setData(NewsModel data) {
            if (data != null) {
                binding.txtTitle.setText(data.title);
                if (data.metadata != null) {
                    binding.txtFrom.setText(data.metadata.source);
                } else {
                    binding.txtFrom.setText("");
                }

                if (data.images_url != null) {
                    ImageCache.displayImage(data.images_url.getUrl(SettingDefaultValue.serverReplace), binding.img, R.drawable.default_heng_poster);
                } else {
                    binding.img.setImageBitmap(null);
                }

                // Read back from the views after they are set: source "A" and title "B" give
                // "A,B", and no metadata gives ",B".
                binding.getRoot().setContentDescription(binding.txtFrom.getText().toString() + "," + binding.txtTitle.getText().toString());
            }
        }
    }

    class BottomViewHodler extends RecyclerView.ViewHolder {
        VolunteerFragmentBottomBinding binding;

        public BottomViewHodler(@NonNull VolunteerFragmentBottomBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fetched before the holder check, so head and bottom rows also need a non-null model at
        // their position.
        NewsModel data = list.get(position);
        if (holder instanceof HeadViewHodler) {
            HeadViewHodler vHolder = (HeadViewHodler) holder;
            // A null or empty head URL shows the default drawable without any image request.
            if (TextUtils.isEmpty(data.getHeadUrl())) {
                vHolder.binding.logo.setImageResource(R.drawable.default_heng_poster);
            } else {
                ImageCache.displayImage(Utils.replaceUrl(data.getHeadUrl()), vHolder.binding.logo,
                        R.drawable.default_heng_poster);
            }
        } else if (holder instanceof BottomViewHodler) {
            BottomViewHodler bHolder = (BottomViewHodler) holder;
            // Any status other than LOADING and OVER, null included, shows the third text.
            if (data.getLoadStatus() == NewsModel.LoadStatus.LOADING) {
                bHolder.binding.txt.setText("正在加载中...");
            } else if (data.getLoadStatus() == NewsModel.LoadStatus.OVER) {
                bHolder.binding.txt.setText("我是有底线的");
            } else {
                bHolder.binding.txt.setText("加载失败");
            }
        } else if (holder instanceof ItemViewHodler) {
            ItemViewHodler iHolder = (ItemViewHodler) holder;
            iHolder.setData(data);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
