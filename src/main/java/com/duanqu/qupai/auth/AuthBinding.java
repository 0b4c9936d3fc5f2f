/*
 * Reads the last saved authorization result from global settings and shows it to the user: nothing
 * on success, a centered toast or a confirm dialog depending on the code range, and an exception
 * otherwise. The constructor loads the code and message once, and showAuthResult acts on those
 * loaded values, so a binding created before a newer result is saved keeps the older one.
 */
package com.duanqu.qupai.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.AppGlobalSetting;

public class AuthBinding {
    private static final int QUPAI_MINI_AUTH_SUCCESS = 200;
    private static final int QUPAI_MINI_AUTH_FAIL_TOAST = 1000;
    private static final int QUPAI_MINI_AUTH_FAIL_DIALOG = 2000;
    private int authCode;
    private String authMessage;
    public AuthBinding(View root) {
        AppGlobalSetting mAppGlobalSetting = new AppGlobalSetting(root.getContext());
        // -100 is the fallback when no code has been saved, and it falls in none of the ranges
        // below, so showAuthResult throws for it.
        authCode = mAppGlobalSetting.getIntGlobalItem("qupai.minisdk.auth.error.code", -100);
        authMessage = mAppGlobalSetting.getStringGlobalItem("qupai.minisdk.auth.error.message",root.getContext().getResources().getString(R.string.qupai_auth_first_toast));
    }

    /**
     * 展示鉴权结果
     *
     * @param context 上下文
     */
    public void showAuthResult(Context context) {
        if (authCode == QUPAI_MINI_AUTH_SUCCESS) {
            return;
        }

        // The bounds are strict, so 1001 to 1999 gives a toast (e.g. 1500). Exactly 1000 or 2000
        // matches neither branch and reaches the throw.
        if (authCode > QUPAI_MINI_AUTH_FAIL_TOAST && authCode < QUPAI_MINI_AUTH_FAIL_DIALOG) {
            Toast mToast = Toast.makeText(context, authMessage, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            TextView v = (TextView) mToast.getView().findViewById(android.R.id.message);
            v.setGravity(Gravity.CENTER);
            mToast.show();
            return;
        }

        if (authCode > QUPAI_MINI_AUTH_FAIL_DIALOG) {
            showAuthDialogFragment(context);
            return;
        }
        // Reached for any code other than 200 that is neither in 1001–1999 nor above 2000, such as
        // the -100 default.
        throw new RuntimeException(context.getResources().getString(R.string.qupai_auth_first_toast));
    }

    /**
     * 显示鉴权失败对话框
     *
     * @param context 上下文
     */
    private void showAuthDialogFragment(Context context) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage(authMessage).setNegativeButton(R.string.qupai_dlg_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }
}
