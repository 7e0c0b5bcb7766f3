/*
 * Gives typed access to the views of the item_search_result_title layout. inflate builds the view
 * tree and passes its root to bind. bind casts that root to RelativeLayout, finds the title
 * TextView by id and stores both through the private constructor. The root-layout field reuses the
 * name immtRootRl, which also appears in the movie-title binding, while the text field is
 * isrtTitleTv.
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
 * {@link ViewBinding} implementation for {@code item_search_result_title.xml}
 * layout.
 */
public final class ItemSearchResultTitleBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Holds the same RelativeLayout as rootView, since bind takes it by casting the root and does
     * no id lookup.
     */
    @NonNull
    public final RelativeLayout immtRootRl;

    @NonNull
    public final TextView isrtTitleTv;

    private ItemSearchResultTitleBinding(
            @NonNull RelativeLayout rootView,
            @NonNull RelativeLayout immtRootRl,
            @NonNull TextView isrtTitleTv) {
        this.rootView = rootView;
        this.immtRootRl = immtRootRl;
        this.isrtTitleTv = isrtTitleTv;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSearchResultTitleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSearchResultTitleBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params at this point. The view is attached afterwards,
        // and only when attachToParent is true. A null parent combined with true throws
        // NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_search_result_title, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSearchResultTitleBinding bind(@NonNull View rootView) {
        // A root that is not a RelativeLayout fails here with ClassCastException.
        RelativeLayout immtRootRl = (RelativeLayout) rootView;

        TextView isrtTitleTv = rootView.findViewById(R.id.isrt_title_tv);
        // Only the title view can be missing, so its id is the only one the failure message can
        // name.
        if (isrtTitleTv == null) {
            String missingId = rootView.getResources().getResourceName(R.id.isrt_title_tv);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        return new ItemSearchResultTitleBinding((RelativeLayout) rootView, immtRootRl, isrtTitleTv);
    }
}
