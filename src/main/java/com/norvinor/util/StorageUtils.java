package com.norvinor.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class StorageUtils {

    /**
     * Sums file lengths under a directory recursively. A null, missing, non-directory, empty or
     * unlistable folder gives 0. Directory entries themselves add nothing.
     */
    public static long getFolderSize(File file) {
        long size = 0;

        if (file != null && file.exists() && file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList == null || fileList.length <= 0){
                return size;
            }
            for (File f : fileList) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }

        return size;
    }

    /**
     * Deletes everything inside a directory and keeps the directory. A blank path, or one that is
     * not a directory, is left alone.
     */
    public static void clearDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child.getPath());
            }
            child.delete();
        }
    }

    /**
     * The file must not be null, unlike in getFolderSize.
     */
    public static long getFileOrFolderSize(File file){
        if (!file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            return getFolderSize(file);
        } else {
            return file.length();
        }
    }

    /**
     * Any exception, including one from a null path, is logged and returned as 0. So 0 can mean
     * empty, missing or failed.
     */
    public static long getPathSize(String path) {
        try {
            File file = new File(path);
            return getFileOrFolderSize(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * A path with child entries is treated as a folder and recursed into. A path with none is
     * opened as a file and measured with available(). If opening fails, the class loader resource
     * under "assets/25game/" is tried. If that is missing, the exception is logged and the size
     * stays unchanged.
     */
    public static long getAssetsSize(Context context, String path) {
        long size = 0;
        String[] list;
        try {
            list = context.getAssets().list(path);
        } catch (IOException e) {
            list = null;
            e.printStackTrace();
        }

        if (list != null && list.length > 0) {
            for (String file : list) {
                size += getAssetsSize(context, path + "/" + file);
            }
        } else {
            try (InputStream asset = context.getAssets().open(path)) {
                size += asset.available();
            } catch (IOException e) {
                try {
                    ClassLoader classLoader = context.getClass().getClassLoader();
                    if (classLoader != null){
                        try (InputStream resource = classLoader.getResourceAsStream("assets/25game/" + path)) {
                            size += resource.available();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        return size;
    }

    /**
     * Zero returns "0" with no unit. Negative sizes are formatted by magnitude and then prefixed
     * with "-". Examples: 1536 gives "1.5KB", 5242880 gives "5.00MB", 200 MB gives "200.0MB" with
     * one decimal, 2147483648 gives "2.00GB", and 1000 gives "0.98KB".
     */
    public static String formatSize(long size) {
        if (size == 0) {
            return "0";
        }

        String suffix;
        float fSize = Math.abs(size) / 1024.0f;
        if (fSize < 1024) {
            suffix = new DecimalFormat("0.##").format(fSize) + "KB";
        } else if (fSize < 100 * 1024) {
            fSize = fSize / 1024.0f;
            suffix = new DecimalFormat("#.00").format(fSize) + "MB";
        } else if (fSize < 999 * 1024) {
            fSize = fSize / 1024.0f;
            suffix = new DecimalFormat("#.0").format(fSize) + "MB";
        } else {
            fSize = fSize / 1024 / 1024.0f;
            suffix = new DecimalFormat("0.00").format(fSize) + "GB";
        }

        if (size < 0) {
            return "-" + suffix;
        }

        return suffix;
    }

    /**
     * Adds "/" only if it is missing, then appends the package folder. For example, "/sdcard"
     * becomes "/sdcard/25game/apps/<package name>", with no trailing slash.
     */
    public static String buildAppDataPath(Context context, String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }

        path += "25game/apps/" + context.getPackageName();
        return path;
    }

    /**
     * Returns 0 when external storage is not mounted. Otherwise it is available blocks times block
     * size, e.g. 1000 × 4096 = 4096000 bytes.
     */
    public static long getExternalAvailableSpace(Context context) {
        long availableSpace = 0;
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = context.getExternalCacheDir();
            StatFs state = new StatFs(file.getPath());
            long blockSize = state.getBlockSize();
            long availableBlocks = state.getAvailableBlocks();
            availableSpace = availableBlocks * blockSize;
        }

        return availableSpace;
    }

    public static long getExternalTotalSpace(Context context) {
        long totalSpace = 0;
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = context.getExternalCacheDir();
            StatFs state = new StatFs(file.getPath());
            long blockSize = state.getBlockSize();
            long totalBlocks = state.getBlockCount();
            totalSpace = totalBlocks * blockSize;
        }

        return totalSpace;
    }

    /**
     * Cuts the cache path at "/Android/data". For example,
     * "/storage/emulated/0/Android/data/pkg/cache" becomes "/storage/emulated/0". If the marker is
     * absent or at index 0, the whole path is returned.
     */
    public static String getExternalStorageRoot(Context context) {
        String storagePath;
        File file;
        file = context.getExternalCacheDir();
        String path = file.getPath();
        String root = "/Android/data";
        int index = path.indexOf(root);
        if (index > 0) {
            storagePath = path.substring(0, index);
        } else {
            storagePath = path;
        }

        return storagePath;
    }
}
