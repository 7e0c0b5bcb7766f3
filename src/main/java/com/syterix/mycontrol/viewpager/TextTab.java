package com.syterix.mycontrol.viewpager;

import com.syterix.mylibbase.fontsize.DisplayUtil;

/**
 * Per-tab appearance settings that TabsView reads when it builds and restyles tab views. The
 * fields are public and may also be set directly.
 */
public class TextTab {
    //    tab默认的背景
    public int tabBgResNormal = 0;
    //    tab被选中的背景
    public int tabBgResSelect = 0;
    public int[] tabPaddings = new int[]{0, 0, 0, 0};
    //    tab文字被默认的颜色
    public int txtColorNormal = 0xFFFFFFFF;
    //    tab文字被选择的颜色
    public int txtColorSelect = 0xFFFFFFFF;
    //    tab文字大小
    public float txtSize = 14;
    //    tab的标题
    public String title = null;
    //    tab标题的new图片
    public int newIcon = 0;
    //    tab标题的new图片的宽
    public int newIconWidth = 0;
    //    tab标题的new图片的高
    public int newIconHeight = 0;
    //    tab标题的new图片的外咧
    public int[] newIconMagins = new int[]{0, 0, 0, 0};

    /**
     * 设置item 没被选指定的时候的背景和被选中时候的背景图
     *
     * @param bg_normal_res R.drawable.xxx or R.color.xxx
     * @param bg_select_res R.drawable.xxx or R.color.xxx
     * @param paddingPix    这是4个paddings 0：左 1：上 2：右 3：下，不需要的省略默认0
     */
    public void setTabRes(int bg_normal_res, int bg_select_res, int... paddingPix) {
        // A resource id of 0 or less leaves the earlier background unchanged.
        if (bg_normal_res > 0)
            this.tabBgResNormal = bg_normal_res;
        if (bg_select_res > 0)
            this.tabBgResSelect = bg_select_res;
        setTabPadding(paddingPix);
    }

    /**
     * 设置paddings
     *
     * @param paddingPix paddingPix 这是4个paddings 0：左 1：上 2：右 3：下，不需要的省略默认0
     */
    private void setTabPadding(int... paddingPix) {
        // Horizontal paddings are scaled with the width factor and vertical ones with the height
        // factor. Omitted entries keep their previous values.
        if (paddingPix.length > 0) {
            tabPaddings[0] = DisplayUtil.widthpx2px(paddingPix[0]);
        }
        if (paddingPix.length > 1) {
            tabPaddings[1] = DisplayUtil.heightpx2px(paddingPix[1]);
        }
        if (paddingPix.length > 2) {
            tabPaddings[2] = DisplayUtil.widthpx2px(paddingPix[2]);
        }
        if (paddingPix.length > 3) {
            tabPaddings[3] = DisplayUtil.heightpx2px(paddingPix[3]);
        }
    }

    /***
     * 设置TextView相关属性
     *
     * @param textColorNormal tab未被选中时文字颜色
     * @param textColorSelect tab被选中时文字颜色
     * @param textSize        tab文字大小（px），不大于0时不修改
     * @param title           tab标题
     */
    public void setTxtRes(int textColorNormal, int textColorSelect, int textSize, String title) {
        this.txtColorNormal = textColorNormal;
        this.txtColorSelect = textColorSelect;
        // The size is converted from px to sp because TabsView passes it to TextView.setTextSize,
        // which treats a plain float as sp.
        if (textSize > 0)
            this.txtSize = DisplayUtil.px2sp(textSize);
        this.title = title;
    }

    /***
     * @param newIconDrawable new图片资源（R.drawable.xxx）
     * @param newIconWidth    图片宽
     * @param newIconHeight   图片高
     * @param pix             new图片 外咧 左上右下
     */
    public void setNewIconRes(int newIconDrawable, int newIconWidth, int newIconHeight, int... pix) {
        // Non-positive values are ignored. TabsView shows the icon only when the resource, width
        // and height are all positive, and it uses width and height as pixels without scaling.
        if (newIconDrawable > 0)
            this.newIcon = newIconDrawable;
        if (newIconWidth > 0)
            this.newIconWidth = newIconWidth;
        if (newIconHeight > 0)
            this.newIconHeight = newIconHeight;
        setNewIconMagin(pix);
    }

    /**
     * 设置图片的外咧
     *
     * @param pix 图片的外咧 0：左 1：上 2：右 3：下，不需要的省略默认0
     */
    private void setNewIconMagin(int... pix) {
        if (pix.length > 0) {
            this.newIconMagins[0] = DisplayUtil.widthpx2px(pix[0]);
        }
        if (pix.length > 1) {
            this.newIconMagins[1] = DisplayUtil.heightpx2px(pix[1]);
        }
        if (pix.length > 2) {
            this.newIconMagins[2] = DisplayUtil.widthpx2px(pix[2]);
        }
        if (pix.length > 3) {
            this.newIconMagins[3] = DisplayUtil.heightpx2px(pix[3]);
        }
    }

}
