/*
 * A Post extended with a list row type: 0 is a header carrying headUrl, 1 is a normal post, and 2
 * is a load-status row. Each constructor fixes the type, and the setters can change it later.
 */
package com.syterix.guangmingyingyuan.data;

import com.syterix.mylibaquapaas.announcement.Post;

public class NewsModel extends Post {
    /**
     * The default of 1 matches the no-argument constructor, which marks a normal post.
     */
    int viewType = 1;
    String headUrl;
    LoadStatus loadStatus;
    public NewsModel( ) {
        this.viewType = 1;
    }

    /**
     * This is a status row that shows whether more items are loading, finished, or failed.
     */
    public NewsModel(LoadStatus loadStatus) {
        this.viewType = 2;
        this.loadStatus = loadStatus;
    }

    public NewsModel(String headUrl) {
        this.viewType = 0;
        this.headUrl = headUrl;
    }

    public LoadStatus getLoadStatus( ) {
        return loadStatus;
    }

    public void setLoadStatus(LoadStatus loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * These are the states shown by a status row.
     */
    public enum LoadStatus {
        LOADING, OVER, ERROR
    }


    @Override
    public String toString( ) {
        return "NewsModel{" +
                "viewType=" + viewType +
                ", headUrl='" + headUrl + '\'' +
                ", loadStatus=" + loadStatus +
                '}';
    }
}
