/*
 * Binds the news_detail_item layout by inflating it directly into a caller-supplied parent and
 * then searching that parent for its content TextView and img ImageView. This binding has no
 * separate root of its own: the parent becomes the root. It also offers no inflate form without a
 * parent.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code news_detail_item.xml}
 * layout.
 */
public final class NewsDetailItemBinding implements ViewBinding {
    /**
     * Typed as a plain View because it is whatever was passed to bind. Through inflate, that is
     * the parent ViewGroup.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView content;

    @NonNull
    public final ImageView img;

    private NewsDetailItemBinding(
            @NonNull View rootView,
            @NonNull TextView content,
            @NonNull ImageView img) {
        this.rootView = rootView;
        this.content = content;
        this.img = img;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static NewsDetailItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent) {
        // A parent is required because the layout's views are added straight into it. A null
        // parent fails here with the message "parent" instead of failing later inside the
        // inflater.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The two-argument inflate with a non-null root attaches the inflated views to parent
        // right away.
        inflater.inflate(R.layout.news_detail_item, parent);
        // Binds against parent rather than the inflated result, so the id lookups search the
        // parent's whole subtree. If the parent already held a view with the same id, findViewById
        // may return that view instead.
        return bind(parent);
    }

    @NonNull
    public static NewsDetailItemBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // Lookups run content first, then img. The first one that returns null is the id reported
        // in the exception below.
        missingId: {
            id = R.id.content;
            TextView content = rootView.findViewById(R.id.content);
            if (content == null) {
                break missingId;
            }

            id = R.id.img;
            ImageView img = rootView.findViewById(R.id.img);
            if (img == null) {
                break missingId;
            }

            return new NewsDetailItemBinding(rootView, content, img);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
