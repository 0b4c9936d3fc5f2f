/*
 * Receives a live-play URL on success, or an error code and message.
 */
package com.duanqu.qupai.live;

public interface LiveplayListener {

    public void onGetLivePlaySuccess(String url);
    public void onGetLivePlayError(int error, String msg);
}
