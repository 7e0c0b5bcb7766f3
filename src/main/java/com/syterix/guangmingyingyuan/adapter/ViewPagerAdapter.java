/*
 * Serves a fixed list of prebuilt fragments to a ViewPager, with only the visible page resumed and
 * the others held at most at started.
 */
package com.syterix.guangmingyingyuan.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syterix.guangmingyingyuan.fragment.BaseFragment;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    List<BaseFragment> pages;

    public ViewPagerAdapter(@NonNull FragmentManager fm, List<BaseFragment> pages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pages = pages;
    }

    @NonNull
    @Override
    public BaseFragment getItem(int position) {
        System.out.println("getItem " + pages.get(position));
        // FragmentPagerAdapter asks only for pages its FragmentManager does not already hold.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
