/*
 * Extends ViewPager with a flag that, when false, makes both touch handling and touch interception
 * return false. Swipes then never turn pages, while child views still receive their touches.
 * Programmatic page changes are unaffected because only the touch methods are overridden.
 */
package com.syterix.mycontrol.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.syterix.mylibprintlog.Logger;

/**
 * 功 能: 自定义ViewPager,用来控制ViewPager是否左右滑动
 * <p>
 * 用法: setIsCanSlidingPageTurning(false); </p>
 */

public class MyViewPager extends ViewPager {
    private boolean isCanSlidingPageTurning = true;
    private static Logger Log = Logger
            .getLogger(MyViewPager.class);
    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置是否有效
     * @param isCanSlidingPageTurning 为ture  否者反之
     */
    public void setIsCanSlidingPageTurning(boolean isCanSlidingPageTurning) {
        this.isCanSlidingPageTurning = isCanSlidingPageTurning;
        Log.info("isCanSlidingPageTurning = " + this.isCanSlidingPageTurning);
    }
    @Override
    public boolean onTouchEvent(MotionEvent arg0) {
        if (isCanSlidingPageTurning) {
            return super.onTouchEvent(arg0);
        } else {
            // Returning false declines the gesture, so the pager never starts a drag or consumes
            // the stream.
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent arg0) {
        if (isCanSlidingPageTurning) {
            return super.onInterceptTouchEvent(arg0);
        } else {
            // Not intercepting leaves every touch to the child views of the current page.
            return false;
        }
    }
}
