/*
 * Adds a success callback to the failure-only callback contract.
 */
package com.duanqu.qupai.sdk.callback;

public interface SaveFileCallback extends FailureCallback {
    void onSuccess();
}
