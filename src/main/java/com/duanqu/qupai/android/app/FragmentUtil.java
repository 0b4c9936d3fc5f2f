/*
 * Hands a fragment's result to whoever should receive it: the target fragment if one is set, else
 * the host activity if it implements OnActivityResult. The return value tells the caller whether
 * anyone was called.
 */
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

public class FragmentUtil {

    public static boolean onResult(Fragment fragment, int result_code, Intent extra) {
        Fragment target_fragment = fragment.getTargetFragment();
        int request_code = fragment.getTargetRequestCode();
        if (target_fragment != null) {
            target_fragment.onActivityResult(request_code, result_code, extra);
            return true;
        }

        Activity activity = fragment.getActivity();
        // With no target fragment, a zero request code is treated as "no request", so the activity
        // is not called and false is returned.
        if (request_code != 0 && activity instanceof OnActivityResult) {
            ((OnActivityResult) activity).onActivityResult(request_code, result_code, extra);
            return true;
        }
        return false;
    }

} // class FragmentUtil
