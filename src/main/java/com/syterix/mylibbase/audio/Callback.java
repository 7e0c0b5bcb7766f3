/*
 * Receives player events on the main thread as a seq plus ERROR, COMPLETED or USER_STOP.
 */
package com.syterix.mylibbase.audio;

public interface Callback {

    /**
     * 播放出错
     */
    public final int ERROR = -1;

    /**
     * 播放完成回调
     */
    public final int COMPLETED = 1000;

    /**
     * 手动停止
     */
    public final int USER_STOP = 1001;

    void onCallback(int seq, int msg);
}
