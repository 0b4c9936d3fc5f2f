/*
 * Reads an authorization result code and message from the app's global settings when constructed,
 * and later reports a failure to the user. The code picks the form: 200 is success and shows
 * nothing, codes strictly between 1000 and 2000 show a short centered toast, and codes above 2000
 * show a dialog with one confirm button.
 */
package com.duanqu.qupai.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.sdk.R;
import com.duanqu.qupai.utils.AppGlobalSetting;

public class AuthBinding {
    private static final int QUPAI_MINI_AUTH_SUCCESS = 200;
    private static final int QUPAI_MINI_AUTH_FAIL_TOAST = 1000;
    private static final int QUPAI_MINI_AUTH_FAIL_DIALOG = 2000;
    private String authMessage;
    private int authCode;

    public AuthBinding(View view) {

        AppGlobalSetting appGlobalSetting = new AppGlobalSetting(view.getContext());
        // Defaults to the success code, so if no code was stored, showAuthResult shows nothing.
        authCode = appGlobalSetting.getIntGlobalItem("qupai.minisdk.auth.error.code", QUPAI_MINI_AUTH_SUCCESS);
        authMessage = appGlobalSetting.getStringGlobalItem("qupai.minisdk.auth.error.message", "");
    }

    public void showAuthResult(Context context) {
        // Failure codes outside both ranges, such as 500, exactly 1000 or exactly 2000, show
        // nothing.
        if (authCode != QUPAI_MINI_AUTH_SUCCESS){
            // show toast
            if(authCode > QUPAI_MINI_AUTH_FAIL_TOAST && authCode < QUPAI_MINI_AUTH_FAIL_DIALOG){

                Toast t = Toast.makeText(context, authMessage, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                // Finds the toast's standard message text view so the text itself is centered, not
                // only the toast.
                TextView ttv = (TextView)t.getView().findViewById(android.R.id.message);
                ttv.setGravity(Gravity.CENTER);


                t.show();
            }else if (authCode > QUPAI_MINI_AUTH_FAIL_DIALOG){
                // show dialog
                showAuthDialogFragment(context);

            }
        }

    }

    private void showAuthDialogFragment (Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(authMessage)
                .setNegativeButton(R.string.qupai_dlg_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


}
