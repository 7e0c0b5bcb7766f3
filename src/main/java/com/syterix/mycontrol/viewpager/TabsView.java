/*
 * Draws a horizontally scrolling row of text tabs bound to a ViewPager whose adapter implements
 * TextTabProvider. setViewPager builds one RelativeLayout per non-null TextTab inside an inner
 * LinearLayout and subscribes to page changes. Page-scroll callbacks store the current page and
 * fraction, scroll the strip to keep that tab in view and trigger a redraw, while page selection
 * restyles tabs as selected or normal. onDraw paints an underline interpolated between the current
 * tab and the next one, plus dividers between tabs, using paints created by the two paint setters.
 * Page events are also forwarded to an optional CallBackListener.
 */
package com.syterix.mycontrol.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syterix.mylibbase.fontsize.DisplayUtil;
import com.syterix.mylibprintlog.Logger;

public class TabsView extends HorizontalScrollView {

    private static Logger Log = Logger.getLogger(TabsView.class);
    //tabs 容器
    private LinearLayout tabsContainer = null;

    //tabs 分割线画笔
    private Paint tabsDividerPaint = null;
    //tabs 分割线颜色
    private int tabsDividerColor = 0xffffff;
    //tabs 与容器之间的paddings
    public int[] tabsDividerPaddings = new int[]{0, 0, 0, 0};


    //tabs item 下划线画笔
    private Paint tabUnderlinePaint = null;
    //tabs item 下划线颜色
    private int tabUnderlineColor = 0xFF666666;
    //tabs item 下划线高度
    private int tabUnderlineHeight = 0;
    //tabs item 与容器之间的 paddings
    public int[] tabUnderlinePaddings = new int[]{0, 0, 0, 0};

    //viewPager
    private ViewPager viewPager = null;

    //viewPager 子页个数
    private int tabCount = 0;

    //当前页
    private int currentPosition = 0;
    //当前移动偏移
    private float currentPositionOffset = 0f;
    //上一次的横向滚动位置
    private int lastScrollX = 0;
    //滚动到子项时预留的偏移
    private int scrollOffset = 52;

    /**
     * Optional observer that receives each page event after this view has updated its own scroll,
     * underline and tab state.
     */
    private CallBackListener callBackListener = null;

    /**
     * 设置viewPager 页面回调通知
     */
    public void setCallBackListener(CallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    public interface CallBackListener {
        //位置移动
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        //页面发生变化
        void onPageSelected(int position);
        //滚动状态监听
        void onPageScrollStateChanged(int state);
    }

    //viewPager 页面回调
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View child = tabsContainer.getChildAt(position);
            // The pixel offset is the scroll fraction times the current tab's width: fraction 0.5
            // on a 200 px tab scrolls 100 px past its left edge, so the strip glides toward the
            // next tab in step with the pager.
            scrollToChild(position, child == null ? 0 : (int) (positionOffset * child.getWidth()));
            // A redraw is required because onDraw derives the underline position from
            // currentPosition and currentPositionOffset.
            invalidate();
            if (callBackListener != null) {
                callBackListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
        @Override
        public void onPageSelected(int position) {
            // Only backgrounds and text colors change here; underline movement comes from
            // onPageScrolled.
            updateTabStatus(position);
            if (callBackListener != null) {
                callBackListener.onPageSelected(position);
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            // Once scrolling settles, the strip snaps to the pager's current tab with no
            // fractional offset.
            if (state == ViewPager.SCROLL_STATE_IDLE && viewPager != null) {
                scrollToChild(viewPager.getCurrentItem(), 0);
            }
            if (callBackListener != null) {
                callBackListener.onPageScrollStateChanged(state);
            }
        }
    };

    //tabsView 的接口，用来动态获得相关tab的设置
    public interface TextTabProvider {
        TextTab getTextTab(int position);
    }

    public TabsView(Context context) {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // With fillViewport the container is stretched to at least this view's width, so a few
        // short tabs still fill the strip.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default, and the underline and dividers are painted there.
        setWillNotDraw(false);

        //内部tabs容器
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
    }

    /**
     * 设置整个 tabsView 的背景
     *
     * @param bgRes R.drawable.xxx or R.color.xxx
     */
    public void setTabsViewBg(int bgRes) {
        setBackgroundResource(bgRes);
    }

    /**
     * @param dividerColor  item 分割线 颜色
     * @param dividerWidth  item 分割线 宽
     * @param paddingPix...这是4个items padding 0：左 1：上 2：右 3：下，不需要的省略默认0
     */
    public void setTabsDividerPaint(int dividerColor, int dividerWidth, int... paddingPix) {
        // A non-positive width returns before a paint is created, so dividers stay off, or keep
        // any earlier paint, until a positive width is given.
        if (dividerWidth <= 0) {
            return;
        }
        tabsDividerColor = dividerColor;
        tabsDividerPaint = new Paint();
        tabsDividerPaint.setAntiAlias(true);
        // Widths and horizontal paddings are converted with widthpx2px and vertical paddings with
        // heightpx2px; omitted trailing padding arguments keep their previous values instead of
        // resetting to 0.
        tabsDividerPaint.setStrokeWidth(DisplayUtil.widthpx2px(dividerWidth));
        if (paddingPix.length > 0) {
            tabsDividerPaddings[0] = DisplayUtil.widthpx2px(paddingPix[0]);
        }
        if (paddingPix.length > 1) {
            tabsDividerPaddings[1] = DisplayUtil.heightpx2px(paddingPix[1]);
        }
        if (paddingPix.length > 2) {
            tabsDividerPaddings[2] = DisplayUtil.widthpx2px(paddingPix[2]);
        }
        if (paddingPix.length > 3) {
            tabsDividerPaddings[3] = DisplayUtil.heightpx2px(paddingPix[3]);
        }
    }

    /**
     * @param color     tab items 下划线的颜色
     * @param height    下划线的高度
     * @param paddings..这是4个items padding 0：左 1：上 2：右 3：下，不需要的省略默认0
     */
    public void setTabUnderlinePaint(int color, int height, int... paddings) {
        // A non-positive height returns before the paint exists, so no underline is drawn; the
        // height itself is stored unconverted, unlike the paddings.
        if (height <= 0) {
            return;
        }
        tabUnderlineColor = color;
        tabUnderlineHeight = height;
        if (paddings.length > 0) {
            tabUnderlinePaddings[0] = DisplayUtil.widthpx2px(paddings[0]);
        }
        if (paddings.length > 1) {
            tabUnderlinePaddings[1] = DisplayUtil.heightpx2px(paddings[1]);
        }
        if (paddings.length > 2) {
            tabUnderlinePaddings[2] = DisplayUtil.widthpx2px(paddings[2]);
        }
        if (paddings.length > 3) {
            tabUnderlinePaddings[3] = DisplayUtil.heightpx2px(paddings[3]);
        }
        tabUnderlinePaint = new Paint();
        tabUnderlinePaint.setAntiAlias(true);
        // FILL style makes drawRect in onDraw paint a solid bar.
        tabUnderlinePaint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager pager) {
        // Without an adapter there is no tab count, so the call is ignored and any previous pager
        // binding stays in place.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        if (viewPager != null) {
            // Detaching from the old pager first stops its page events from driving this strip.
            viewPager.removeOnPageChangeListener(onPageChangeListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(onPageChangeListener);

        tabsContainer.removeAllViews();

        tabCount = viewPager.getAdapter().getCount();
        // Tabs are built only when the adapter implements TextTabProvider, and addTextTab skips
        // null tabs, so the container can hold fewer children than tabCount.
        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter() instanceof TextTabProvider) {
                TextTab tab = ((TextTabProvider) viewPager.getAdapter()).getTextTab(i);
                addTextTab(i, tab);
            }
        }
        // Syncing waits for a layout pass because the new tabs' left edges are not valid until
        // they are measured and laid out; the listener removes itself so the sync runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the only removal method available below API 16.
                if (Build.VERSION.SDK_INT < 16) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                currentPosition = viewPager.getCurrentItem();
                scrollToChild(currentPosition, 0);
                updateTabStatus(currentPosition);
            }
        });
    }

    private void addTextTab(final int position, TextTab tab) {
        if (tab == null) {
            return;
        }
        //normal tab
        RelativeLayout tabView = new RelativeLayout(getContext());
        tabView.setBackgroundResource(tab.tabBgResNormal);
        tabView.setPadding(tab.tabPaddings[0], tab.tabPaddings[1], tab.tabPaddings[2], tab.tabPaddings[3]);
        tabView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        //tab title
        TextView tab_title = new TextView(getContext());
        tab_title.setId((int) System.currentTimeMillis() + position);
        tab_title.setText(tab.title);
        tab_title.setSingleLine();
        tab_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tab_title.setTextColor(tab.txtColorNormal);
        tab_title.setTextSize(tab.txtSize);

        RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        title_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        tab_title.setLayoutParams(title_params);
        // The title must be child 0 and the optional icon child 1, because updateTabStatus and
        // setNewIconVisibility find them by those indices.
        tabView.addView(tab_title);
        //new icon
        if (tab.newIcon > 0 && tab.newIconWidth > 0 && tab.newIconHeight > 0) {
            ImageView newIcon = new ImageView(getContext());
            newIcon.setImageResource(tab.newIcon);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tab.newIconWidth, tab.newIconHeight);
            params.leftMargin = tab.newIconMagins[0];
            params.topMargin = tab.newIconMagins[1];
            params.rightMargin = tab.newIconMagins[2];
            params.bottomMargin = tab.newIconMagins[3];
            newIcon.setLayoutParams(params);
            newIcon.setVisibility(GONE);
            tabView.addView(newIcon);
        }
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is this tab's page index, captured per tab, so a tap selects that page
                // and the pager callbacks then restyle and scroll the strip.
                viewPager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tabView);
    }

    private void updateTabStatus(int position) {
        if (viewPager == null || tabCount <= 0) {
            return;
        }
        // childIndex advances only for non-null tabs, mirroring the skipping in addTextTab, so
        // each TextTab is paired with the view built from it.
        int childIndex = 0;
        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter() instanceof TextTabProvider) {
                TextTab tab = ((TextTabProvider) viewPager.getAdapter()).getTextTab(i);
                if (tab == null) {
                    continue;
                }
                RelativeLayout tabView = (RelativeLayout) tabsContainer.getChildAt(childIndex++);
                if (tabView == null) {
                    continue;
                }
                TextView tab_title = (TextView) tabView.getChildAt(0);
                if (i == position) {
                    tabView.setBackgroundResource(tab.tabBgResSelect);
                    tab_title.setTextColor(tab.txtColorSelect);
                } else {
                    tabView.setBackgroundResource(tab.tabBgResNormal);
                    tab_title.setTextColor(tab.txtColorNormal);
                }
            }
        }
    }

    /***
     * @param position   第几个位置处理
     * @param visibility 是否显示 type: 显示为0
     */
    public void setNewIconVisibility(int position, int visibility) {
        // The position indexes the container directly; getChildAt(1) returns null for a tab built
        // without an icon, which the null check covers.
        if (viewPager == null || tabCount <= 0 || position < 0 || position >= tabCount) {
            return;
        }
        if (viewPager.getAdapter() instanceof TextTabProvider) {
            RelativeLayout tabView = (RelativeLayout) tabsContainer.getChildAt(position);
            ImageView imageView = (ImageView) tabView.getChildAt(1);
            if (imageView != null) {
                imageView.setVisibility(visibility);
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        // Out-of-range positions are ignored, including those seen before any tabs have been
        // built.
        if (tabCount <= 0 || position >= tabsContainer.getChildCount() || position < 0) {
            return;
        }

        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;

        // scrollOffset (52 px) is subtracted except at tab 0 with no offset, so the previous tab
        // stays partly visible. For example, a tab whose left edge is at 300 scrolls to 248.
        // HorizontalScrollView's scrollTo clamps negative results to 0.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }

        // Skipping an unchanged target avoids redundant scrollTo calls during continuous page
        // scrolling.
        if (newScrollX != getScrollX()) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout previews and an empty strip draw nothing beyond the base view.
        if (isInEditMode() || tabCount <= 0) {
            return;
        }
        int height = getHeight();

        // draw underline
        if (tabUnderlinePaint != null && currentPosition < tabsContainer.getChildCount()) {
            tabUnderlinePaint.setColor(tabUnderlineColor);
            View currentTab = tabsContainer.getChildAt(currentPosition);
            float lineLeft = currentTab.getLeft() + tabUnderlinePaddings[0];
            float lineRight = currentTab.getRight() - tabUnderlinePaddings[2];

            if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
                View nextTab = tabsContainer.getChildAt(currentPosition + 1);
                final float nextTabLeft = nextTab.getLeft() + tabUnderlinePaddings[0];
                final float nextTabRight = nextTab.getRight() - tabUnderlinePaddings[2];

                // Linear interpolation: with offset 0.25, a current left of 0 and a next left of
                // 200, the left edge lands at 50, and it reaches the next tab exactly as the
                // offset approaches 1.
                lineLeft = (currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft);
                lineRight = (currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight);
            }

            // The bar hangs from the bottom edge. With a height of 100, tabUnderlineHeight 4 and
            // top and bottom paddings of 2, it spans y 94 to 98, so the bottom padding lifts the
            // bar while the top padding only raises its top edge.
            canvas.drawRect(lineLeft, height - tabUnderlineHeight - tabUnderlinePaddings[1], lineRight,
                    height - tabUnderlinePaddings[3], tabUnderlinePaint);
        }

        // draw divider
        if (tabsDividerPaint != null) {
            tabsDividerPaint.setColor(tabsDividerColor);
            // A divider goes at the right edge of every tab except the last, inset by paddings 1
            // and 3; the left and right paddings are not used here.
            for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
                View tab = tabsContainer.getChildAt(i);
                canvas.drawLine(tab.getRight(), tabsDividerPaddings[1], tab.getRight(), height - tabsDividerPaddings[3], tabsDividerPaint);
            }
        }
    }
}
