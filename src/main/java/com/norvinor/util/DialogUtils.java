package com.norvinor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 弹窗工具类
 */
public class DialogUtils {

    /**
     * 显示只有确认按钮的弹窗
     * @param title 弹窗标题
     * @param message 弹窗消息
     * @param positiveText 确认按钮文本
     * @param positiveListener 确认按钮的监听
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         String positiveText, DialogInterface.OnClickListener positiveListener) {
        // A null cancel text means no cancel button is added. Passing true lets the back key close
        // the dialog.
        showDialogWithNegative(context, title, message, positiveText, positiveListener,
                null, null, true, null);
    }

    /**
     * 显示带取消按钮的通用弹窗
     * @param title 弹窗标题
     * @param message 弹窗消息
     * @param positiveText 确认按钮文本
     * @param positiveListener 确认按钮的监听
     * @param negativeText 取消按钮文本
     * @param negativeListener 取消按钮的监听
     * @param cancelable 是否可以通过点击返回键取消
     * @param dismissListener 弹窗关闭监听
     */
    public static void showDialogWithNegative(Context context, String title, String message,
                                              String positiveText,
                                              DialogInterface.OnClickListener positiveListener,
                                              String negativeText,
                                              DialogInterface.OnClickListener negativeListener,
                                              boolean cancelable,
                                              DialogInterface.OnDismissListener dismissListener) {
        // The context has to be able to show a dialog window, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);

        // 确认按钮
        builder.setPositiveButton(positiveText, positiveListener);

        // 如果提供了取消文本，则显示取消按钮
        if (negativeText != null && !negativeText.isEmpty()) {
            // An empty string is treated the same as null, so no cancel button is added for it.
            builder.setNegativeButton(negativeText, negativeListener);
        }

        // The dismiss listener is set only after show(). Passing null for it leaves the dialog
        // without one.
        AlertDialog dialog = builder.create();
        dialog.show();

        // 设置弹窗关闭监听
        dialog.setOnDismissListener(dismissListener);
    }
}
