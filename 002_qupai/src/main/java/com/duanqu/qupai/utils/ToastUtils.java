/*
 * Shows short notices as Android toasts. The showToast overloads resolve a message and place a
 * standard text toast by gravity and offset. showMVLockedToast inflates a custom layout and fills
 * it with a four-part styled message. Only showMVLockedToast uses the shared static toast, and it
 * cancels any earlier one before showing a new one.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.editor.BoldTypefaceSpan;
import com.duanqu.qupai.recorder.R;

public class ToastUtils {

    /**
     * Holds the last toast created by showMVLockedToast so the next call can cancel it; the
     * showToast overloads never assign it.
     */
    public static Toast toast;

    /**
     * Resolves strId through the context's resources and delegates with zero x and y offsets.
     */
    public static void showToast(Context context, int strId, int gravity,
                                 int duration) {
        String msg = context.getString(strId);
        showToast(context, msg, gravity, 0, 0, duration);
    }

    public static void showToast(Context context, String strId, int gravity,
                                 int duration) {
        showToast(context, strId, gravity, 0, 0, duration);
    }

    public static void showToast(Context context, String strId, int gravity,
                                 int x, int y, int duration) {
        // A fresh toast is built on every call and kept in a local variable, so these toasts are
        // never cancelled by showMVLockedToast.
        Toast toast = Toast.makeText(context, strId, duration);
        toast.setGravity(gravity, x, y);
        toast.show();
    }

    public static void showMVLockedToast(Context context) {
        View root = FontUtil.applyFontByInflate(context, R.layout.toast_qupai_mv_locked, null, false);
        TextView tv = (TextView) root.findViewById(R.id.toast_info);
        String remark=context.getResources().getString(R.string.qupai_imv_locked_remark);
        String series_wx=context.getResources().getString(R.string.qupai_imv_locked_wx);
        String series_free=context.getResources().getString(R.string.qupai_imv_locked_free);
        String series_unlock=context.getResources().getString(R.string.qupai_imv_locked_unlock);
        // The four strings are appended in order and each gets its own span; the running offset
        // current marks where the next part starts.
        SpannableStringBuilder ssb=new SpannableStringBuilder();
        ssb.append(remark).append(series_wx).append(series_free).append(series_unlock);
        int current=0;
        // Example: a 5-character remark and a 3-character series_wx give a black span over 0 to 5
        // and a bold green span over 5 to 8.
        ssb.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(android.R.color.black)),
                current, current + remark.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        current+=remark.length();
        ssb.setSpan(new BoldTypefaceSpan("bold", Typeface.DEFAULT_BOLD, context.getResources().getColor(R.color.qupai_trim_green_default)),
                current, current + series_wx.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        current+=series_wx.length();
        ssb.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(android.R.color.black)),
                current, current + series_free.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        current+=series_free.length();
        ssb.setSpan(new BoldTypefaceSpan("bold", Typeface.DEFAULT_BOLD, context.getResources().getColor(R.color.qupai_trim_green_default)),
                current, current + series_unlock.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cancelling the earlier toast keeps repeated calls from queueing several long toasts one
        // after another.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(context);
        toast.setView(root);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        tv.setText(ssb);
        toast.show();
    }
}
