/*
 * Receives a failure as an integer error code plus a message.
 */
package com.duanqu.qupai.sdk.callback;

public interface FailureCallback {
    void onFailure(int errorCode, String msg);
}
