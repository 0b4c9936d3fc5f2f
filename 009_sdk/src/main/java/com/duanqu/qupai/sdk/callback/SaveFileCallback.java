/*
 * Adds a no-argument success callback to the inherited failure callback.
 */
package com.duanqu.qupai.sdk.callback;

import com.alibaba.sdk.android.callback.FailureCallback;

public interface SaveFileCallback extends FailureCallback{
	public void onSuccess();
}
