/*
 * Gives typed access to the five child views of the news_detail_fragment layout. inflate creates
 * the tree and bind resolves each child by id in a fixed order. It stops at the first child that
 * is absent and throws an exception naming that id. Only when every lookup succeeds is the root
 * cast to RelativeLayout and handed, with the children, to the private constructor. The fields are
 * final and set once, so a binding never holds a null view.
 */
package com.syterix.guangmingyingyuan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.syterix.guangmingyingyuan.R;

/**
 * {@link ViewBinding} implementation for {@code news_detail_fragment.xml}
 * layout.
 */
public final class NewsDetailFragmentBinding implements ViewBinding {
    /**
     * This is the inflated root itself. getRoot returns it, and it is what a fragment would hand
     * back as its view.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView imgPlayStatus;

    @NonNull
    public final LinearLayout linearlayout;

    @NonNull
    public final ScrollView scrollview;

    @NonNull
    public final TextView source;

    @NonNull
    public final TextView title;

    private NewsDetailFragmentBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageView imgPlayStatus,
            @NonNull LinearLayout linearlayout,
            @NonNull ScrollView scrollview,
            @NonNull TextView source,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.imgPlayStatus = imgPlayStatus;
        this.linearlayout = linearlayout;
        this.scrollview = scrollview;
        this.source = source;
        this.title = title;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NewsDetailFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NewsDetailFragmentBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates unattached so that attaching happens at most once, through addView below. With
        // attachToParent true, parent must be non-null.
        View root = inflater.inflate(R.layout.news_detail_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NewsDetailFragmentBinding bind(@NonNull View rootView) {
        // Each lookup records its id so the failure below can name the missing view.
        int id;
        // The return statement inside the block is the only way out on success, so the lines after
        // the block run only after a break. For example, if img_play_status is found but
        // linearlayout is not, id holds R.id.linearlayout when the break fires. The scrollview,
        // source and title lookups never run in that case.
        missingId: {
            id = R.id.img_play_status;
            ImageView imgPlayStatus = rootView.findViewById(R.id.img_play_status);
            if (imgPlayStatus == null) {
                break missingId;
            }

            id = R.id.linearlayout;
            LinearLayout linearlayout = rootView.findViewById(R.id.linearlayout);
            if (linearlayout == null) {
                break missingId;
            }

            id = R.id.scrollview;
            ScrollView scrollview = rootView.findViewById(R.id.scrollview);
            if (scrollview == null) {
                break missingId;
            }

            id = R.id.source;
            TextView source = rootView.findViewById(R.id.source);
            if (source == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(R.id.title);
            if (title == null) {
                break missingId;
            }

            // The cast happens only after all children are found. A root that is not a
            // RelativeLayout therefore fails with ClassCastException only when the layout is
            // otherwise complete.
            return new NewsDetailFragmentBinding((RelativeLayout) rootView, imgPlayStatus, linearlayout,
                    scrollview, source, title);
        }
        // id is the id of the first missing view in lookup order, and getResourceName turns it
        // into a readable name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
