/*
 * Extends ScrollView to expose two hooks. Every scroll change is reported to an optional
 * ScrollInterface after the base class has handled it. Key events are first offered to an optional
 * DispatchKeyEvent handler and fall back to normal ScrollView handling when that handler declines.
 * Both hooks are public fields that can also be set through setters, and null means no hook. The
 * three scroll-measurement overrides only delegate to the base class.
 */
package com.syterix.mycontrol.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ScrollView;

import com.syterix.mylibprintlog.Logger;

/***
 * 功能：重写ScrollView 监听控件滚动
 ***/
public class MyScrollView extends ScrollView {
    private static Logger Log = Logger
            .getLogger(MyScrollView.class);
    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Delegating unchanged while declaring the method public widens access to a measurement that
     * the base class keeps protected; the same holds for extent and offset below.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return super.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    /**
     * @param left 滚动后X轴标卷去的左边距离
     * @param top  滚动后Y轴标卷去的头部距离
     * @说明 l当前滚动view的左边到 MyScrollView 左边的距离
     * t,当前滚动view 的顶部到 MyScrollView 的顶部距离,这时当滚动ScrollView 时t会变化，所以l,t 是变化的，而oldl,oldt 是上一次的距离
     * oldl;以前的当前滚动view的左边到 MyScrollView 左边的距离
     * oldt;以前的当前滚动view 的顶部到 MyScrollView 的顶部距离
     */
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        // Runs on every scroll change, whether from touch or from scrollTo; left and top are the
        // new scroll origin in pixels, and oldLeft and oldTop are the previous origin.
        if (mScrollInterface != null) {
            mScrollInterface.onSChanged(left, top, oldLeft, oldTop);
        }
    }

    //键盘监听
    public DispatchKeyEvent mDispatchKeyEvent = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        if (mDispatchKeyEvent != null) {
            result = mDispatchKeyEvent.dispatchKeyEvent(event);
            // A handler that returns false marks the event as unhandled, so it still reaches
            // ScrollView's own key scrolling; returning true consumes it.
            if (!result) {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }


        return result;
    }

    /**
     * 键盘监听器
     */
    public interface DispatchKeyEvent {
        boolean dispatchKeyEvent(KeyEvent event);
    }

    /**
     * Passing null restores plain ScrollView key handling.
     */
    public void setOnDispatchKeyEventListener(DispatchKeyEvent dispatchKeyEvent) {
        mDispatchKeyEvent = dispatchKeyEvent;
    }



    //定义一个滚动接口
    public ScrollInterface mScrollInterface = null;

    //定义一个滚动接口的设置方法
    public void setOnCustomScroolChangeListener(ScrollInterface scrollInterface) {
        // Replaces any previous scroll listener; passing null stops the callbacks.
        this.mScrollInterface = scrollInterface;
    }

    /**
     * 回调接口用来将回调方法暴露出去
     */
    public interface ScrollInterface {
        void onSChanged(int l, int t, int oldl, int oldt);
    }
}
