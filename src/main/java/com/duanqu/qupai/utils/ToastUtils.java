/*
 * Shows toasts. Each plain showToast overload funnels into the six-argument form, which creates a
 * new Toast on every call. showMVLockedToast instead inflates a custom layout, fills it with
 * styled text, and keeps a single shared toast, cancelling the previous one before showing a new
 * one.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.editor.BoldTypefaceSpan;
import com.duanqu.qupai.recorder.R;

public class ToastUtils {

    /**
     * Only showMVLockedToast stores a toast here; the six-argument showToast uses a local variable
     * that shadows this field, so its toasts are never cancelled.
     */
    public static Toast toast;

    public static void showToast(Context context, String content) {
        showToast(context, content,Gravity.CENTER,Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId,Gravity.CENTER,Toast.LENGTH_SHORT);
    }

    /**
     * The resource id is resolved to text with getString before the shared overload is called.
     */
    public static void showToast(Context context, int resId, int gravity, int duration){
        showToast(context, context.getString(resId), gravity, 0, 0, duration);
    }

    public static void showToast(Context context, String content,int gravity,int duration){
        showToast(context, content, gravity, 0, 0, duration);
    }

    /**
     * The offsets shift the toast from its gravity position; the shorter overloads pass 0 for
     * both.
     */
    public static void showToast(Context context, String content,int gravity,int xOffset, int yOffset,int duration){
        Toast toast = Toast.makeText(context, content, duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * 只显示一个 toast 解锁MV toast
     * @param context
     */
    public static void showMVLockedToast(final Context context) {
        final View contentView = FontUtil.applyFontByInflate(context, R.layout.toast_qupai_mv_locked,
                null, false);
        final TextView infoTv = (TextView) contentView.findViewById(R.id.toast_info);

        String unlock_remark = context.getResources().getString(R.string.qupai_imv_locked_remark);
        String unlock_wx = context.getResources().getString(R.string.qupai_imv_locked_wx);
        String unlock_free = context.getResources().getString(R.string.qupai_imv_locked_free);
        String unlock_toast = context.getResources().getString(R.string.qupai_imv_locked_unlock);

        SpannableStringBuilder unlockSpan = new SpannableStringBuilder();
        unlockSpan.append(unlock_remark).append(unlock_wx).append(unlock_free).append(unlock_toast);
        // spanIndex walks along the four appended strings, and Java reads each start before the
        // end expression moves it: with lengths 4, 3, 5 and 2, the spans cover 0–4, 4–7, 7–12 and
        // 12–14.
        int spanIndex = 0;
        unlockSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.black)), spanIndex,
                spanIndex = unlock_remark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockSpan.setSpan(new BoldTypefaceSpan("bold", Typeface.DEFAULT_BOLD, context.getResources().getColor(R.color.qupai_trim_green_default)),
                spanIndex, spanIndex += unlock_wx.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(android.R.color.black)), spanIndex,
                spanIndex += unlock_free.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unlockSpan.setSpan(new BoldTypefaceSpan("bold", Typeface.DEFAULT_BOLD, context.getResources().getColor(R.color.qupai_trim_green_default)),
                spanIndex, spanIndex += unlock_toast.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Cancelling the previous toast keeps at most one locked-MV toast on screen, even when
        // calls come in quickly.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = new Toast(context);
        toast.setView(contentView);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        // The styled text alternates black segments with bold green ones, in the order the strings
        // were appended.
        infoTv.setText(unlockSpan);
        toast.show();
    }
}
