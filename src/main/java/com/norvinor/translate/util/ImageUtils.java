/*
 * Crops bitmaps and writes them to files with Android's Bitmap.compress, optionally recycling the
 * source once it is no longer needed. saveBitmap checks the bitmap and prepares the file through
 * FileUtils. It then compresses into a buffered stream and reports success as a boolean, logging
 * each failed check.
 */
package com.norvinor.translate.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    private static boolean isEmpty(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    public static Bitmap crop(Bitmap src, int x, int y, int width, int height, boolean recycle) {
        if (ImageUtils.isEmpty(src)) return null;
        Bitmap ret = Bitmap.createBitmap(src, x, y, width, height);
        // The ret != src check keeps the source alive when createBitmap returns that same bitmap,
        // so the returned result is never recycled here.
        if (recycle && !src.isRecycled() && ret != src) src.recycle();
        return ret;
    }

    public static boolean saveBitmap(Bitmap src, File file, Bitmap.CompressFormat format, int quality, boolean recycle) {
        if (isEmpty(src)) {
            Log.e("ImageUtils", "bitmap is empty.");
            return false;
        }
        if (src.isRecycled()) {
            Log.e("ImageUtils", "bitmap is recycled.");
            return false;
        }
        if (!FileUtils.createOrDeleteFile(file)) {
            Log.e("ImageUtils", "create or delete file <" + file + "> failed.");
            return false;
        }
        OutputStream os = null;
        boolean ret = false;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            // ret stays false if opening the file throws; otherwise it takes compress's own
            // success flag.
            ret = src.compress(format, quality, os);
            // Recycling happens only after compress has consumed the pixels.
            if (recycle && !src.isRecycled()) {
                src.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static boolean saveBitmapAtDefaultQuality(Bitmap src, File file, Bitmap.CompressFormat format, boolean recycle) {
        // Quality 100 is the highest value compress accepts.
        return saveBitmap(src, file, format, 100, recycle);
    }
}
