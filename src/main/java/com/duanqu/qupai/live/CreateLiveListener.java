/*
 * Receives a create-live result: either an error code and text, or push and pull addresses.
 */
package com.duanqu.qupai.live;

public interface CreateLiveListener {
    public void onCreateLiveError(int errorcode, String error);

    public void onCreateLiveSuccess(String pushUrl, String pullUrl);
}
