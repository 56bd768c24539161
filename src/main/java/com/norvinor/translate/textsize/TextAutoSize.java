/*
 * Wraps the TextView auto-size calls so they run only on API level O_MR1 or newer. On older
 * devices both methods do nothing, and the TextView keeps its fixed text size.
 */
package com.norvinor.translate.textsize;

import android.os.Build;
import android.widget.TextView;

/**
 * 为 TextView 设置自动调整字体大小
 */
public final class TextAutoSize {
    public static void setUniformTextSize(TextView textView, int minTextSize, int maxTextSize, int granularity,
                                          int unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            textView.setAutoSizeTextTypeUniformWithConfiguration(minTextSize, maxTextSize, granularity, unit);
    }

    public static void setAutoSizeType(TextView textView, int autoSizeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            textView.setAutoSizeTextTypeWithDefaults(autoSizeType);
    }
}
