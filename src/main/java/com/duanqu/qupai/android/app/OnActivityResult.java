/*
 * Callback shape FragmentUtil.onResult uses to hand a result to a host activity.
 */
package com.duanqu.qupai.android.app;

import android.content.Intent;

public interface OnActivityResult {

    void onActivityResult(int request_code, int result_code, Intent extra);

}
