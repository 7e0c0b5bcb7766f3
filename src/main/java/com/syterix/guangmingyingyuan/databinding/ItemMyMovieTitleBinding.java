/*
 * Gives typed access to the views of the item_my_movie_title layout. Either inflate method builds
 * the view tree from the layout resource and hands its root to bind. bind casts the root, looks up
 * the title TextView by id and passes both to the private constructor, which stores them in final
 * fields. Callers then read immtTitleTv or getRoot and never call findViewById themselves.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code item_my_movie_title.xml}
 * layout.
 */
public final class ItemMyMovieTitleBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * This is the same object as rootView, because bind casts the root itself instead of searching
     * for a child. Both fields therefore always refer to one RelativeLayout.
     */
    @NonNull
    public final RelativeLayout immtRootRl;

    @NonNull
    public final TextView immtTitleTv;

    private ItemMyMovieTitleBinding(
            @NonNull RelativeLayout rootView,
            @NonNull RelativeLayout immtRootRl,
            @NonNull TextView immtTitleTv) {
        this.rootView = rootView;
        this.immtRootRl = immtRootRl;
        this.immtTitleTv = immtTitleTv;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemMyMovieTitleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMyMovieTitleBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false even when the caller asked to attach, so parent only
        // supplies layout params and the addView below does the attaching. If parent is null and
        // attachToParent is true, addView throws NullPointerException.
        View root = inflater.inflate(R.layout.item_my_movie_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMyMovieTitleBinding bind(@NonNull View rootView) {
        // Throws ClassCastException if the view passed in is not a RelativeLayout, before any
        // child lookup runs.
        RelativeLayout immtRootRl = (RelativeLayout) rootView;

        TextView immtTitleTv = rootView.findViewById(R.id.immt_title_tv);
        if (immtTitleTv == null) {
            // Converts the numeric id into its resource name so that the exception message names
            // the view the layout lacks, not just an integer.
            String missingId = rootView.getResources().getResourceName(R.id.immt_title_tv);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new ItemMyMovieTitleBinding((RelativeLayout) rootView, immtRootRl, immtTitleTv);
    }
}
