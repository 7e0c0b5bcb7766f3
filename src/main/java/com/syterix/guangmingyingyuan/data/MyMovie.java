/*
 * A feed row model in which viewType picks the row layout from the TYPE_ constants and data holds
 * that row's payload, whose meaning depends on the type. A row can also carry lists of ListenMovie
 * and VODMovieEx items.
 */
package com.syterix.guangmingyingyuan.data;

import com.syterix.mylibaquapaas.vod.VODMovieEx;

import java.util.ArrayList;

public class MyMovie
{
    public static final int TYPE_BANNER = 0;    // 广告
    public static final int TYPE_TITLE = 1;     // 标题
    public static final int TYPE_THREE_ASSET = 2;// 三个兄弟
    public static final int TYPE_BOTTOM = 3; // 有底线或者加载更多
    public static final int TYPE_SEARCH_RESULT_TITLE = 4; // 搜索结果标题

    /**
     * These are the texts shown in the bottom row, and changeBottomUI swaps between them.
     */
    public static final String LOADMORE = "加载更多";
    public static final String COMPLETE = "我是有底线的";
    public static final String LOADING = "正在加载中...";

    /**
     * This is -1 until set, but the only constructor always assigns it.
     */
    public int viewType = -1;

    public Object data = null;

    // 每个Item多了一些数据对象
    public ArrayList<ListenMovie> listenMovies = new ArrayList<>();
    public ArrayList<VODMovieEx> vodMovieExes = new ArrayList<>();

    public MyMovie(int viewType, Object data) {
        this.viewType = viewType;
        this.data = data;
    }

    // 主要是用在 TYPE_BOTTOM. 改变它的UI。
    public void changeBottomUI(String data)
    {
        this.data = data;
    }
}
