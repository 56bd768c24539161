/*
 * Shows a one-time data migration screen before Splash: it either copies the bundled "25GameData"
 * asset tree onto the external storage root or moves the directory built by getMarketPath into
 * that root, while a progress ring and storage figures track the bytes, and then starts Splash.
 * onPostCreate measures the root view, builds the UI, creates a thread pool and queues
 * prepareMigrate, which sizes the data and starts the permission check. Worker code reaches the
 * views through what-codes posted to MigrateHandler on the main looper, which relabels the
 * permission row, calls startMigrate once permission is settled and calls finishMigrate or
 * showError at the end. A finished run stores a flag keyed by versionName in the "25game"
 * preferences, so later launches of that version go straight to Splash. The byte counters
 * copiedSize, dataSize, totalSize and availableSize are written on worker threads and read by
 * updateProgress on the main thread.
 */
package com.norvinor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Migrate extends Activity {

    private static final String LOG_NAME = "AppMigrateActivity";
    /**
     * Joined with "_" and versionName to form one boolean key in the "25game" preferences; once it
     * is true, prepareMigrate goes straight to Splash, so a new version name makes the migration
     * run again.
     */
    private static final String SP_KEY_NAME_IS_MIGRATE = "sp_key_name_is_migrate";

    /**
     * What-codes for MigrateHandler. NO_PERMISSION, PERMISSION_OK and NOT_NEED_PERMISSION come
     * from the permission check, UPDATE comes from size reporting during the transfer, and
     * COMPLETE or ERROR comes from startMigrate; ERROR carries the error text in msg.obj.
     */
    private static final int MSG_WHAT_COMPLETE = 1;
    private static final int MSG_WHAT_NO_PERMISSION = 2;
    private static final int MSG_WHAT_NOT_NEED_PERMISSION = 3;
    private static final int MSG_WHAT_PERMISSION_OK = 4;
    private static final int MSG_WHAT_UPDATE = 5;
    private static final int MSG_WHAT_ERROR = 99;

    //是否已开始检查权限且尚未收到结果
    private boolean needPermissionCheck = false;
    /**
     * Set on the worker in prepareMigrate when listing "25GameData" yields at least one entry; it
     * then decides, both in checkStoragePermission and in startMigrate, whether assets are copied
     * or the market directory is moved.
     */
    private boolean hasAssetData = false;
    //拉伸比例参数
    private int screenDpWidth = 0;
    private int screenDpHeight = 0;
    /**
     * Stays 1 until the runnable posted in onPostCreate reads the system display density; dpToPx
     * and scaleToScreen multiply by it, so any size computed before that runnable would treat 1 dp
     * as 1 px.
     */
    private float density = 1f;
    //内容区域的最大宽高(dp)
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * True when the measured root is wider than tall; scaleToScreen then scales against the height
     * instead of the width, and initViews puts a smaller white ring beside the logo instead of a
     * large blue one below the card.
     */
    private boolean landscape = false;

    /**
     * Pixel size used only for the trailing "%" sign in percentText, smaller than the digits; set
     * in initViews by orientation.
     */
    private int percentTextSize;
    private TextView versionText;
    private TextView permissionStatus;
    private TextView spaceText;
    private CircleProgressView progressView;
    private TextView percentText;

    /**
     * Shared throttle for MSG_WHAT_UPDATE: copyStream posts at most once per second and moveFile
     * at most once per 500 ms, and both stamp this field when they post.
     */
    private long lastUpdateTime = 0;
    private long totalSize;
    private long availableSize;
    /**
     * Bytes expected to be transferred, either the summed asset sizes or the size of the market
     * directory; 0 means unknown and makes updateProgress show 0%.
     */
    private long dataSize;
    /**
     * Running byte count; initViews and each startMigrate run reset it to 0, then copyStream adds
     * every chunk written and moveFile adds the size of every moved file.
     */
    private long copiedSize;

    //版本名
    private String versionName;
    //是否可以点击授权
    private boolean permissionClickable;
    //退出确认对话框
    private AlertDialog dialog;
    /**
     * Created in onPostCreate; prepareMigrate and startMigrate each queue a single task on it, and
     * onDestroy shuts it down.
     */
    private ThreadPoolExecutor executor;
    private RelativeLayout contentLayout;
    private FrameLayout rootLayout;
    /**
     * While true, a NO_PERMISSION message clicks permissionStatus by itself so the request starts
     * without user action; on API 23+ the click handler clears it, so later NO_PERMISSION results
     * only relabel the row.
     */
    private boolean autoRequestPermission = true;
    private Context context;

    /**
     * Bound to the main looper so messages sent from executor threads run on the UI thread; it
     * holds this activity only through a weak reference.
     */
    private final MigrateHandler handler = new MigrateHandler(Looper.getMainLooper(), this);

    /**
     * 检查读写权限
     */
    private void checkPermissions() {
        // Set first so that, if the check sends the user to a dialog or the settings page,
        // onResume repeats the check on return; each branch that reaches a final result clears it
        // again.
        needPermissionCheck = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            log("onResume->checkPermission");
            checkStoragePermission();
        } else {
            // Below API 23 there are no runtime permissions, so the flow goes straight to
            // NOT_NEED_PERMISSION, which starts the transfer.
            handler.sendEmptyMessage(MSG_WHAT_NOT_NEED_PERMISSION);
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateProgress() {
        // Builds the header label: "V" plus versionName, then "/" and the formatted dataSize when
        // it is known. Example: versionName "1.2" and dataSize 2 GB give "V1.2/2.00GB"; an empty
        // versionName gives just "2.00GB".
        String versionText = versionName;
        if (versionText != null && !versionText.isEmpty()) {
            versionText = "V" + versionText;
        }
        if (dataSize > 0) {
            if (versionText != null && !versionText.isEmpty()) {
                versionText += "/";
            }
            versionText += formatSize(dataSize);
        }
        this.versionText.setText(versionText);
        // Copied bytes are treated as used space moved out of the free figure. Example: total 64
        // GB, available 10 GB, copied 2 GB shows "56.00GB/当前剩余8.00GB".
        String text = formatSize(totalSize - availableSize + copiedSize) + "/当前剩余" + formatSize(availableSize - copiedSize);
        spaceText.setText(text);

        // Reaches 100 only when dataSize is positive and copiedSize has caught up with it; an
        // unknown size or nothing copied yet gives 0. Example: 750 MB copied of 1024 MB gives
        // 73.24, shown as "73%".
        float percent = 100f;
        if (copiedSize < dataSize || dataSize <= 0) {
            if (copiedSize > 0 && dataSize > 0) {
                percent = 100f * copiedSize / dataSize;
            } else {
                percent = 0;
            }
        }
        progressView.setProgress(percent);
        // setProgress only stores the value and the sweep angle is recomputed in onDraw, so a
        // redraw has to be requested here.
        progressView.invalidate();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(String.format("%.0f%%", percent));
        // The span covers the last character, the "%" sign, which is drawn at percentTextSize
        // while the digits keep percentText's larger size.
        stringBuilder.setSpan(new AbsoluteSizeSpan(percentTextSize), stringBuilder.length() - 1, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.percentText.setText(stringBuilder);
    }

    /**
     * 申请文件读写权限
     */
    private void requestStoragePermission() {
        int sdkInt = Build.VERSION.SDK_INT;//版本号
        if (isFinishing()) {
            return;
        }
        // isDestroyed exists only from API 17, so older versions pass on the version test alone.
        if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
            // On API 30+ with a target of 30+, the all-files-access settings page replaces the
            // runtime dialog; its result comes back in onActivityResult with request code 11,
            // which runs checkStoragePermission again.
            if (sdkInt >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                //Android 11及以上且目标SDK>=30时，申请所有文件访问权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 11);
                return;
            }
            String[] permissionNames = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            boolean isDeniedShow = false;
            // After an earlier request (recorded by savePermissionFlag), a permission for which
            // the system offers no rationale is treated as "don't ask again", and the app details
            // settings page opens instead of the dialog; one such permission out of the two is
            // enough.
            if (hasAppliedPermission()) {
                for (String permissionName : permissionNames) {
                    if (sdkInt >= Build.VERSION_CODES.M) {
                        if (!shouldShowRequestPermissionRationale(permissionName)) {
                            isDeniedShow = true;
                            break;
                        }
                    } else {
                        isDeniedShow = true;
                        break;
                    }
                }
            }
            // Recorded before asking so the next call can tell a repeated request from a first
            // one.
            savePermissionFlag();
            // The user leaves for a dialog or the settings page here, so onResume must check again
            // on return.
            needPermissionCheck = true;
            if (isDeniedShow) {
                //不再询问，打开操作系统授权页面
                log("isDeniedShow");
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            } else {
                log("requestPermissions");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The answer arrives in onRequestPermissionsResult with request code 11, which
                    // re-checks instead of trusting the grant array.
                    requestPermissions(permissionNames, 11);
                }
            }
        }
    }

    private void prepareMigrate() {
        // Runs on the executor because listing and sizing an asset tree or a directory tree can
        // take long. It goes to Splash without setting the migrated flag when there is nothing to
        // do; otherwise it measures the volume and the data, posts UPDATE so the figures appear,
        // and starts the permission check.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                hasAssetData = false;
                try {
                    String[] tempList = getAssets().list("25GameData");//可能为目录
                    if (tempList != null && tempList.length > 0) {
                        hasAssetData = true;
                    }
                    log("asset->" + Arrays.toString(tempList));
                } catch (IOException e) {
                    log("asset->" + e.getClass().getName());
                    e.printStackTrace();
                }
                // Without bundled assets, the move from the market directory is only tried on API
                // 33 and later; older devices skip the migration.
                if (!hasAssetData && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    finishMigrate(false);
                    return;
                }
                SharedPreferences sp = getSharedPreferences("25game", Context.MODE_PRIVATE);
                // versionName was filled in by initViews, which onPostCreate runs before queuing
                // this task, so the key names the installed version.
                boolean isMigrate = sp.getBoolean(SP_KEY_NAME_IS_MIGRATE + "_" + versionName, false);
                if (isMigrate) {
                    finishMigrate(false);
                    return;
                }
                totalSize = getTotalSize();
                availableSize = getAvailableSize();
                if (hasAssetData) {
                    dataSize = getAssetSize("25GameData");
                } else {
                    // The data to move lives under "<volume root>/25game/apps/<package>"; its
                    // recursive size becomes the 100% mark.
                    String marketPath = getMarketPath(getSdcardPath());
                    dataSize = getPathSize(marketPath);
                }
                handler.sendEmptyMessage(MSG_WHAT_UPDATE);
                checkPermissions();
            }
        });
    }

    /**
     * 检查存储权限
     */
    private void checkStoragePermission() {
        if (isFinishing()) {
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;//版本号
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        // Bundled assets are written without asking for storage permission. The copy starts after
        // a 5-second delay, shown as "无需权限". The check is done, so coming back to the screen
        // starts no second copy.
        if (hasAssetData) {
            // Bundled assets are written without asking for storage permission. The copy starts
            // after a 5-second delay, shown as "无需权限". The check is done, so coming back to
            // the screen starts no second copy.
            needPermissionCheck = false;
            handler.sendEmptyMessageDelayed(MSG_WHAT_NOT_NEED_PERMISSION, 5000);
        } else {
            if (sdkInt >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    handler.sendEmptyMessage(MSG_WHAT_NO_PERMISSION);
                } else {
                    log("Build.VERSION.SDK_INT >= Build.VERSION_CODES.R->startMigrate");
                    needPermissionCheck = false;
                    // Clearing needPermissionCheck before the delayed PERMISSION_OK stops a quick
                    // onResume from scheduling a second start.
                    handler.sendEmptyMessageDelayed(MSG_WHAT_PERMISSION_OK, 1000);
                }
            } else {
                // Defaults to granted because checkSelfPermission exists only from API 23; below
                // that the install-time grant applies.
                int grantedResult = PackageManager.PERMISSION_GRANTED;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    grantedResult = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                log("grantedResult = " + grantedResult);
                if (grantedResult != PackageManager.PERMISSION_GRANTED) {
                    log("PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
                    handler.sendEmptyMessage(MSG_WHAT_NO_PERMISSION);
                } else {
                    log("startMigrate");
                    needPermissionCheck = false;
                    handler.sendEmptyMessageDelayed(MSG_WHAT_PERMISSION_OK, 1000);
                }
            }
        }
    }

    /**
     * 将asset里的文件复制到sdcard里
     *
     * @param strAssetDir asset中的路径
     * @param outPath     输出文件夹路径
     * @return 如果复制成功返回空字符串，否则返回错误信息
     */
    private String copyAsset(String strAssetDir, String outPath) {
        // Recursive: an asset path that lists no children is treated as a file, anything else as a
        // directory whose entries are copied in list order. The first non-empty error string stops
        // the walk and is passed up unchanged. Example: "25GameData/a/b.bin" is written to outPath
        // + "/a/b.bin".
        log("copyAsset->sourcePath = " + strAssetDir + ";targetPath = " + outPath);
        try {
            String[] tempList = getAssets().list(strAssetDir);//可能为目录
            if (tempList == null || tempList.length == 0) {
                // An existing target is deleted and recreated, so a rerun after a partial copy
                // starts from an empty file rather than appending.
                File file = new File(outPath);
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                log("copyAsset->file = " + file.getPath());
                InputStream inputStream = null;
                String error = "";
                // When AssetManager cannot open the path, the class loader resource under
                // "assets/" is tried; only a null loader or a throwing lookup leaves an error to
                // return.
                try {
                    inputStream = getAssets().open(strAssetDir);
                } catch (Exception e) {
                    String openError = "copyAsset出错：" + e.toString();
                    try {
                        ClassLoader loader = this.getClass().getClassLoader();
                        if (loader == null) {
                            log("copyAsset->loader.getResourceAsStream = loader==null");
                            error = openError;
                        } else {
                            inputStream = loader.getResourceAsStream("assets/" + strAssetDir);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        error = "copyAsset出错：" + e.toString();
                    }
                }
                if (error.length() > 0) {
                    return error;
                }
                // copyStream closes both streams itself, including the FileOutputStream created
                // here.
                error = copyStream(inputStream, new FileOutputStream(file));
                if (error != null && error.length() > 0) {
                    return error;
                }
            } else {
                String dirName = "/Android/obb";
                if (outPath.contains(dirName)) {
                    getObbDir();
                } else if (outPath.contains("/Android/data")) {
                    getExternalCacheDir();
                } else if (outPath.contains("/Android")) {
                    getExternalCacheDir();
                }
                // Parent directories are created before recursing, so each child file can be
                // created with createNewFile.
                File dir = new File(outPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                log("copyAsset->directory = " + dir.getPath());
                for (String tempFile : tempList) {
                    String strResult = copyAsset(strAssetDir + "/" + tempFile, outPath + "/" + tempFile);
                    if (strResult != null && strResult.length() > 0) {
                        return strResult;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "copyAsset出错：" + e.toString();
        }
        return "";
    }

    /**
     * Copies in 1 MB chunks, adding each chunk to copiedSize and posting UPDATE at most once a
     * second; the finally block closes both streams whether or not a read or write failed. Returns
     * "" on success or the exception text on failure.
     */
    private String copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            int iLen;
            byte[] buffer = new byte[1024 * 1024];
            // The loop ends on -1 at end of stream and also on a read of 0 bytes.
            while ((iLen = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, iLen);
                long currentTime = System.currentTimeMillis();
                copiedSize += iLen;
                if (currentTime - lastUpdateTime >= 1000) {
                    lastUpdateTime = currentTime;
                    handler.sendEmptyMessage(MSG_WHAT_UPDATE);
                }
            }
        } catch (IOException e) {
            String error = e.toString();
            e.printStackTrace();
            return error;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel. Example: 3 dp at density 2.75 is
        // 8.25, plus 0.5 is 8.75, giving 8 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Treats dp as designed for a 360-dp short side, scales it to the real width (portrait) or
     * height (landscape), then shrinks it when that side exceeds the content box. Example:
     * portrait 411 dp wide, density 2.625: 15 dp becomes 15*411/360 = 17, then 17*2.625+0.5 = 45
     * px. With no measurement yet both sizes are 0 and only density applies.
     */
    private int scaleToScreen(int dp) {
        int scale;
        if (screenDpWidth > 0 && !landscape) {
            scale = screenDpWidth;
            dp = dp * scale / 360;
            // Shrinks to the capped content width set in onPostCreate. Example: a 600x700 dp
            // portrait window has contentWidth 393, so 10 dp becomes 16 and then 16*393/600 = 10.
            if (scale > contentWidth) {
                dp = dp * contentWidth / scale;
            }
        } else if (screenDpHeight > 0 && landscape) {
            scale = screenDpHeight;
            dp = dp * scale / 360;
            if (scale > contentHeight) {
                dp = dp * contentHeight / scale;
            }
        }
        return (int) (dp * density + 0.5f);
    }

    /**
     * Called from the worker when there is nothing to migrate and from the handler on COMPLETE;
     * only a complete run writes the per-version flag. Starting Splash and finishing are pushed to
     * the UI thread, and a failure from startActivity is only logged before finish() still runs.
     */
    private void finishMigrate(boolean isComplete) {
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
            if (isComplete) {
                // setMigratedFlag commits synchronously, so the flag is stored before Splash
                // starts and a relaunch finds it.
                setMigratedFlag(this);
            }
            log("endMigrate->isComplete=" + isComplete);
            runOnUiThread(new Runnable() {
                public void run() {
                    log("endMigrate->runOnUiThread");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    try {
                        Intent intent = new Intent(context, Splash.class);
                        startActivity(intent);
                        log("runOnUiThread->startActivity");
                    } catch (Exception e) {
                        log("runOnUiThread->" + e.getClass().getName());
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Shows a non-cancelable failure dialog whose only button leaves through
     * Activity.onBackPressed directly, so the exit confirmation of this class's onBackPressed is
     * not shown on top of it.
     */
    private void showError(final String strErrorInfo) {
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        log("failedMigrate");
        runOnUiThread(new Runnable() {
            public void run() {
                log("failedMigrate->runOnUiThread");
                // When the exit confirmation is already showing, no error dialog is added over it.
                if (dialog != null && dialog.isShowing()) { //已存在无需再弹出
                    return;
                }
                String message = "导入数据文件失败。" + strErrorInfo;
                AlertDialog.Builder builder = new AlertDialog.Builder(Migrate.this);
                builder.setTitle("迁移失败")
                        .setMessage(message)
                        .setPositiveButton("退出应用", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Migrate.super.onBackPressed();
                            }
                        })
                        .setCancelable(false);
                AlertDialog dialogTemp = builder.create();
                dialogTemp.setCanceledOnTouchOutside(false);
                dialogTemp.show();
            }
        });
    }

    /**
     * Recursive sum of file lengths; a missing path, a non-directory or a listing that returns
     * null or nothing all count as 0.
     */
    private long folderSize(File file) {
        long size = 0;
        if (file == null || !file.exists() || !file.isDirectory()) {
            return 0;
        }
        File[] files = file.listFiles();
        if (files == null || files.length <= 0) {
            return 0;
        }
        for (File temp : files) {
            if (temp.isDirectory()) {
                size += folderSize(temp);
            } else {
                size += temp.length();
            }
        }
        return size;
    }

    private long fileSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isDirectory()) {
            return folderSize(file);
        } else {
            return file.length();
        }
    }

    /**
     * Any exception while sizing the path gives 0, which updateProgress shows as 0%.
     */
    private long getPathSize(String strPath) {
        try {
            File file = new File(strPath);
            return fileSize(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same walk as copyAsset: a path with children sums over them, and a leaf is opened and its
     * available() count added, falling back to the class loader resource under "assets/". When
     * both attempts fail the leaf adds 0.
     */
    private long getAssetSize(String fileName) {
        String[] tempList = null;
        try {
            tempList = getAssets().list(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        long size = 0;
        if (tempList != null && tempList.length > 0) {
            for (String temp : tempList) {
                size += getAssetSize(fileName + "/" + temp);
            }
        } else {
            try (InputStream asset = getAssets().open(fileName)) {
                size += asset.available();
            } catch (IOException e) {
                try {
                    ClassLoader loader = this.getClass().getClassLoader();
                    if (loader != null) {
                        try (InputStream resource = loader.getResourceAsStream("assets/" + fileName)) {
                            size += resource.available();
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return size;
    }

    /**
     * Picks a unit from the absolute value and puts the sign back at the end. Examples: 512 bytes
     * gives "0.5KB", 5 MB gives "5.00MB", 200 MB gives "200.0MB", 1.5 GB gives "1.50GB", and -2 GB
     * gives "-2.00GB".
     */
    private String formatSize(long fileSize) {
        if (fileSize == 0) {
            return "0";
        }
        DecimalFormat df;
        String fileSizeString;
        float kbSize = Math.abs(fileSize) / 1024f;

        if (kbSize < 1024) {
            // Below 1024 KB the float is concatenated as is, without rounding, so 1000 bytes gives
            // "0.9765625KB".
            fileSizeString = kbSize + "KB";
        } else if (kbSize < 100 * 1024) {
            df = new DecimalFormat("#.00");
            fileSizeString = df.format(kbSize / 1024) + "MB";
        } else if (kbSize < 999 * 1024) {
            df = new DecimalFormat("#.0");
            fileSizeString = df.format(kbSize / 1024) + "MB";
        } else {
            df = new DecimalFormat("#.00");
            fileSizeString = df.format(kbSize / 1024 / 1024) + "GB";
        }
        if (fileSize < 0) {
            return "-" + fileSizeString;
        } else {
            return fileSizeString;
        }
    }

    /**
     * Example: "/storage/emulated/0" becomes "/storage/emulated/0/25game/apps/" followed by the
     * package name; the trailing slash is added only when missing.
     */
    private String getMarketPath(String sdcardPath) {
        if (!sdcardPath.endsWith("/"))
            sdcardPath += "/";
        String marketPath = sdcardPath + "25game/apps/" + getPackageName();
        log("getMarketPath->marketPath=" + marketPath);
        return marketPath;
    }

    /**
     * Free bytes available to the app on the volume that holds its external cache directory, or 0
     * when external storage is not mounted.
     */
    private long getAvailableSize() {
        long availableSize = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(getExternalCacheDir().getPath());
            StatFs statFs = new StatFs(file.getPath());
            long blockSize = statFs.getBlockSize(); //每个block的byte数
            long availableBlocks = statFs.getAvailableBlocks(); //现在可以使用的空间的block数
            // Both factors are long here, so the product does not overflow on large volumes.
            availableSize = blockSize * availableBlocks;
        }
        return availableSize;
    }

    /**
     * Total bytes of the same volume; updateProgress subtracts the available size from it to get
     * the used figure.
     */
    private long getTotalSize() {
        long totalSize = 0;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(getExternalCacheDir().getPath());
            StatFs statFs = new StatFs(file.getPath());
            long blockSize = statFs.getBlockSize(); //每个block的byte数
            long totalBlocks = statFs.getBlockCount(); //总block数
            totalSize = blockSize * totalBlocks;
        }
        return totalSize;
    }

    /**
     * Cuts the external cache path at "/Android/data" to get the volume root, e.g.
     * "/storage/emulated/0/Android/data/<package>/cache" gives "/storage/emulated/0". When the
     * marker is missing or at index 0, the full cache path is returned. Both the copy target and
     * the market path are built from this.
     */
    private String getSdcardPath() {
        File externalFile = getExternalCacheDir();
        String sdcardPath = externalFile.getPath();
        String temp = "/Android/data";
        int index = sdcardPath.indexOf(temp);
        if (index > 0) {
            sdcardPath = sdcardPath.substring(0, index);
        }
        log("getVolumeName->sdcardPath=" + sdcardPath);
        return sdcardPath;
    }

    private boolean hasAppliedPermission() {
        SharedPreferences preferences = getSharedPreferences("25game", MODE_PRIVATE);
        return preferences.getBoolean("has_applied_permission", false);
    }

    /**
     * Builds the whole screen in code and must run after the measurement in onPostCreate, because
     * every size goes through scaleToScreen. RelativeLayout rules point at siblings by the
     * android.R.id values set here, so each referenced view gets its id before rules use it. It
     * also resets versionName and the byte counters, which prepareMigrate relies on.
     */
    private void initViews() {
        int padding = scaleToScreen(15);
        contentLayout.setPadding(padding, 0, padding, 0);

        View headerView = new View(context);
        headerView.setBackgroundColor(Color.parseColor("#0079fe"));
        // Inserted at index 0 so the colored header band is drawn under contentLayout, behind the
        // logo and app name.
        rootLayout.addView(headerView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleToScreen(120)));

        TextView textTip = new TextView(context);
        textTip.setId(android.R.id.text1);
        RelativeLayout.LayoutParams textTipParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textTipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textTipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        textTipParams.bottomMargin = scaleToScreen(30);
        contentLayout.addView(textTip, textTipParams);
        textTip.setText("更多免费游戏访问games.example下载");
        textTip.setTextColor(Color.parseColor("#C2C2C2"));
        textTip.setGravity(Gravity.CENTER);
        textTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(12));

        final TextView btn = new TextView(context);
        btn.setId(android.R.id.button1);
        int height = scaleToScreen(40);
        // The button is seven times its height wide, and a corner radius of half the height gives
        // it a pill shape.
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(7 * height, height);
        btnParams.bottomMargin = height / 2;
        btnParams.addRule(RelativeLayout.ABOVE, textTip.getId());
        btnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(btn, btnParams);

        GradientDrawable rectDrawable = new GradientDrawable();
        rectDrawable.setColor(Color.parseColor("#0079fe"));
        rectDrawable.setCornerRadius(height / 2f);
        btn.setBackgroundDrawable(rectDrawable);
        btn.setText("下载示例应用市场");
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://m.games.example/Market.html"));
                startActivity(intent);
            }
        });

        // versionName is read again here and becomes part of the migrated-flag key; a lookup
        // failure leaves it empty, so all such versions share one key.
        versionName = "";
        dataSize = 0;
        copiedSize = 0;
        Drawable drawableIcon = null;
        String strAppName = "";
        String strPackageName = getPackageName();

        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(strPackageName, 0);

            //应用名
            strAppName = appInfo.loadLabel(packageManager).toString();

            //版本名
            try {
                versionName = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
            } catch (Exception e) {
                versionName = "";
            }

            drawableIcon = packageManager.getApplicationIcon(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Falls back to the platform default app icon when the package lookup failed.
        if (drawableIcon == null) {
            Resources resources = getResources();
            drawableIcon = resources.getDrawable(android.R.mipmap.sym_def_app_icon);
        }

        ImageView logoView = new ImageView(context);
        logoView.setId(android.R.id.icon);
        logoView.setImageDrawable(drawableIcon);
        int iXY = scaleToScreen(50);
        RelativeLayout.LayoutParams logoViewParams = new RelativeLayout.LayoutParams(iXY, iXY);
        logoViewParams.topMargin = scaleToScreen(20);
        contentLayout.addView(logoView, logoViewParams);

        TextView appNameView = new TextView(context);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(16));
        appNameView.setTextColor(Color.WHITE);
        appNameView.getPaint().setFakeBoldText(true);
        appNameView.setSingleLine(true);
        appNameView.setEllipsize(TextUtils.TruncateAt.END);
        appNameView.setText(strAppName);
        RelativeLayout.LayoutParams appNameViewParams = new RelativeLayout.LayoutParams(scaleToScreen(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        appNameViewParams.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
        appNameViewParams.addRule(RelativeLayout.ALIGN_TOP, logoView.getId());
        appNameViewParams.leftMargin = scaleToScreen(10);
        contentLayout.addView(appNameView, appNameViewParams);

        versionText = new TextView(context);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        versionText.setTextColor(Color.WHITE);
        versionText.setSingleLine(true);
        versionText.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams versionTextParams = new RelativeLayout.LayoutParams(scaleToScreen(120), ViewGroup.LayoutParams.WRAP_CONTENT);
        versionTextParams.addRule(RelativeLayout.RIGHT_OF, logoView.getId());
        versionTextParams.addRule(RelativeLayout.ALIGN_BOTTOM, logoView.getId());
        versionTextParams.leftMargin = scaleToScreen(10);
        contentLayout.addView(versionText, versionTextParams);
        // Clipping is turned off so the card's shadow and the ring's stroke can draw past their
        // bounds.
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);

        LinearLayout containerView = new LinearLayout(context);
        containerView.setId(android.R.id.content);
        containerView.setOrientation(LinearLayout.VERTICAL);
        // The card's white rounded background with a soft drop shadow, drawn by
        // ShadowBackgroundDrawable.
        containerView.setBackgroundDrawable(new ShadowBackgroundDrawable());
        RelativeLayout.LayoutParams containerViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleToScreen(100));
        containerViewParams.addRule(RelativeLayout.BELOW, logoView.getId());
        containerViewParams.topMargin = scaleToScreen(30);
        containerViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(containerView, containerViewParams);
        containerView.setPadding(scaleToScreen(15), 0, scaleToScreen(15), 0);

        LinearLayout itemView1 = new LinearLayout(context);
        itemView1.setOrientation(LinearLayout.HORIZONTAL);
        itemView1.setGravity(Gravity.CENTER_VERTICAL);
        containerView.addView(itemView1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleToScreen(49)));

        TextView leftTextItem1 = new TextView(context);
        leftTextItem1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        leftTextItem1.setTextColor(Color.parseColor("#333333"));
        leftTextItem1.getPaint().setFakeBoldText(true);
        leftTextItem1.setText("存储读写权限");
        itemView1.addView(leftTextItem1);

        permissionStatus = new TextView(context);
        permissionStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        permissionStatus.setTextColor(Color.parseColor("#ff9100"));
        permissionStatus.setText("正在检查权限...");
        permissionStatus.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        permissionStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only acts on API 23+ and while permissionClickable, which the
                // NO_PERMISSION message sets; clearing autoRequestPermission keeps the handler
                // from clicking again on a later denial.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionClickable) {
                    autoRequestPermission = false;
                    requestStoragePermission();
                }
            }
        });
        itemView1.addView(permissionStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#F2F2F2"));
        containerView.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaleToScreen(1)));

        LinearLayout itemView2 = new LinearLayout(context);
        itemView2.setOrientation(LinearLayout.HORIZONTAL);
        itemView2.setGravity(Gravity.CENTER_VERTICAL);
        containerView.addView(itemView2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView leftTextItem2 = new TextView(context);
        leftTextItem2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        leftTextItem2.setTextColor(Color.parseColor("#333333"));
        leftTextItem2.getPaint().setFakeBoldText(true);
        leftTextItem2.setText("存储空间");
        itemView2.addView(leftTextItem2);

        spaceText = new TextView(context);
        spaceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(14));
        spaceText.setTextColor(Color.parseColor("#333333"));
        spaceText.setText("");
        spaceText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        itemView2.addView(spaceText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView textTipOnItem = new TextView(context);
        textTipOnItem.setTextColor(Color.parseColor("#D5D5D5"));
        textTipOnItem.setText("请开启存储读写权限，否则无法解压安装游戏~");
        textTipOnItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(12));
        textTipOnItem.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textTipOnItemParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textTipOnItemParams.addRule(RelativeLayout.BELOW, containerView.getId());
        textTipOnItemParams.topMargin = scaleToScreen(20);
        contentLayout.addView(textTipOnItem, textTipOnItemParams);

        RelativeLayout progressViewParent = new RelativeLayout(context);
        int circleColor, progressSize, textSize;
        RelativeLayout.LayoutParams progressViewParentParams;
        // Landscape puts a 50-scaled white ring at the top right, level with the logo; portrait
        // centers a 97-scaled blue ring between the card and the button.
        if (landscape) {
            circleColor = Color.WHITE;
            progressSize = scaleToScreen(50);
            textSize = scaleToScreen(18);
            percentTextSize = scaleToScreen(14);
            progressViewParentParams = new RelativeLayout.LayoutParams(progressSize, progressSize);
            progressViewParentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            progressViewParentParams.addRule(RelativeLayout.ALIGN_TOP, logoView.getId());
        } else {
            circleColor = Color.parseColor("#0079fe");
            progressSize = scaleToScreen(97);
            textSize = scaleToScreen(24);
            percentTextSize = scaleToScreen(20);
            progressViewParentParams = new RelativeLayout.LayoutParams(progressSize, progressSize);
            progressViewParentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressViewParentParams.addRule(RelativeLayout.BELOW, containerView.getId());
            progressViewParentParams.addRule(RelativeLayout.ABOVE, btn.getId());
        }
        contentLayout.addView(progressViewParent, progressViewParentParams);
        progressView = new CircleProgressView(context);
        // The stroke is one tenth of the ring size; a non-zero value keeps onSizeChanged from
        // replacing it with its own default.
        progressView.setStrokeWidth(progressSize / 10);
        progressView.setMaxProgress(100);
        progressView.setProgressColor(circleColor);
        progressView.setTrackColor(Color.parseColor("#d7eaff"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressViewParent.addView(progressView, layoutParams);

        // percentText is centered over the ring in the same parent, so the percentage is drawn
        // inside the circle.
        percentText = new TextView(context);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        percentText.setTextColor(circleColor);
        percentText.setGravity(Gravity.CENTER);
        percentText.getPaint().setFakeBoldText(true);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressViewParent.addView(percentText, layoutParams);
    }

    /**
     * Moves a directory's entries one by one through moveFile, which calls back here for
     * subdirectories, then deletes the source directory once it lists empty. A plain-file source
     * is handed to moveFile with toFile as the target. Failures are logged only and nothing is
     * returned.
     */
    private void moveDirectory(File fromFile, File toFile) {
        if (fromFile == null || toFile == null) {
            log("moveDirectory->fromFile == null || toFile == null");
            return;
        }
        if (!fromFile.exists()) {
            log("moveDirectory->fromFile not exists");
            return;
        }
        String dirName = "/Android/obb";
        if (toFile.getPath().contains(dirName)) {
            getObbDir();
        } else if (toFile.getPath().contains("/Android") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getDataDir();
        }
        // The target directory is created first; if mkdirs fails, the whole subtree is skipped.
        if (!toFile.exists()) {
            if (!toFile.mkdirs()) {
                log("moveDirectory->toFile.mkdirs() failed");
                return;
            }
        }
        if (!fromFile.isDirectory()) {
            moveFile(fromFile, toFile);
        } else {
            log("moveDirectory->迁移文件夹：" + fromFile.getPath());
            File[] files = fromFile.listFiles();
            if (files == null || files.length == 0) {
                log("moveDirectory->迁移文件夹：files == null || files.length == 0");
                return;
            }
            for (File file : files) {
                moveFile(file, new File(toFile, file.getName()));
            }
            // Listed again after the moves; the source is deleted only when every entry has left
            // it.
            files = fromFile.listFiles();
            if (files == null || files.length == 0) {
                if (fromFile.delete()) {
                    log("moveDirectory->删除已迁移的文件夹");
                }
            }
        }
    }

    /**
     * Uses java.nio.file, which Android offers from API 26, so it does nothing on older versions.
     * An existing target is deleted, an atomic rename is tried, and a replacing move is used when
     * the file system rejects an atomic one. IO failures are only logged, and the walk continues
     * with the next entry.
     */
    private void moveFile(File fromFile, File toFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (fromFile == null || toFile == null) {
            log("moveFile->fromFile == null || toFile == null");
            return;
        }
        if (!fromFile.exists()) {
            log("moveFile->fromFile not exists");
            return;
        }
        if (fromFile.isDirectory()) {
            moveDirectory(fromFile, toFile);
            return;
        }
        log("moveFile->迁移文件：" + fromFile.getName());
        Path fromPath = null;
        Path toPath = null;
        try {
            fromPath = fromFile.toPath();
            toPath = toFile.toPath();
        } catch (Exception e) {
            log("moveFile->" + e.getClass().getName());
            e.printStackTrace();
        }
        if (fromPath == null || toPath == null) {
            log("moveFile->fromPath == null || toPath == null");
            return;
        }
        if (toFile.exists()) {
            toFile.delete();
        }
        try {
            Files.move(fromPath, toPath, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            //不支持原子移动时改用普通移动
            log("moveFile->AtomicMoveNotSupportedException");
            try {
                Files.move(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioException) {
                log("moveFile->ioException1=" + ioException.getMessage());
                ioException.printStackTrace();
            }
        } catch (IOException e) {
            log("moveFile->ioException2=" + e.getMessage());
            e.printStackTrace();
        }
        long currentTime = System.currentTimeMillis();
        // The size is read from the target after the move, so a move that failed and left no
        // target adds 0 to copiedSize.
        copiedSize += fileSize(toFile);
        if (currentTime - lastUpdateTime >= 500) {
            lastUpdateTime = currentTime;
            handler.sendEmptyMessage(MSG_WHAT_UPDATE);
        }
    }

    /**
     * Turns the two paths into File objects and starts the recursive move; it returns true once
     * the move has been started, since moveDirectory reports no outcome.
     */
    private boolean moveFiles(String fromPath, String toPath) {
        File fromFile = null, toFile = null;
        try {
            fromFile = new File(fromPath);
            toFile = new File(toPath);
        } catch (Exception e) {
            log("moveFiles->" + e.getClass().getName());
            e.printStackTrace();
        }
        if (fromFile == null || toFile == null) {
            log("moveFiles->fromFile == null || toFile == null");
            return false;
        }
        moveDirectory(fromFile, toFile);
        return true;
    }

    private void setMigratedFlag(Activity activity) {
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("25game", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(SP_KEY_NAME_IS_MIGRATE + "_" + versionName, true);
        // commit writes synchronously on the calling thread, which is the main thread when reached
        // from MigrateHandler via finishMigrate.
        editor.commit();
    }

    private void log(String message) {
        Log.d(LOG_NAME, "saveLog->" + message);
    }

    private void savePermissionFlag() {
        SharedPreferences preferences = getSharedPreferences("25game", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("has_applied_permission", true);
        // apply writes in the background; the flag is only read on a later request, after this
        // call has returned.
        editor.apply();
    }

    /**
     * 开始将拿到的数据迁移
     */
    private void startMigrate() {
        // Queues the actual transfer; MigrateHandler calls it on PERMISSION_OK or
        // NOT_NEED_PERMISSION. The task resets copiedSize so the ring restarts from 0, copies
        // assets or moves market data into the volume root, and then posts COMPLETE on an empty
        // result or ERROR with the text in msg.obj.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                copiedSize = 0;
                String errorResult;
                String nativeSdk = getSdcardPath();
                if (hasAssetData) {
                    log("startMigrate->copyAsset");
                    errorResult = copyAsset("25GameData", nativeSdk);
                    log("startMigrate->copyAsset->end");
                } else {
                    log("startMigrate->moveData");
                    errorResult = moveData(nativeSdk);
                    log("startMigrate->moveData->end");
                }
                log("startMigrate->errorResult=" + errorResult);
                if (errorResult == null || errorResult.length() == 0) {
                    log("startMigrate->MSG_WHAT_COMPLETE");
                    handler.sendEmptyMessage(MSG_WHAT_COMPLETE);
                } else {
                    log("startMigrate->MSG_WHAT_ERROR");
                    Message message = handler.obtainMessage(MSG_WHAT_ERROR, errorResult);
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the all-files-access settings page opened by
        // requestStoragePermission; checkStoragePermission reads the new state instead of relying
        // on resultCode.
        if (requestCode == 11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                needPermissionCheck = false;
                log("onActivityResult->checkPermission");
                checkStoragePermission();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving. The positive button calls
        // Activity.onBackPressed directly so this override is not entered again, and a back press
        // while the dialog is showing does nothing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("正在初始化数据，是否确认退出？")
                .setPositiveButton("退出应用", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Migrate.super.onBackPressed();
                    }
                })
                .setNegativeButton("继续等待", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);//对话框以外的地方不可取消
        // The buttons can only be colored once the dialog has been shown, because getButton has no
        // button to return before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#0079fe"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#0079fe"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as the Context for every view built in code.
        context = this;
        // The title feature has to be requested before setContentView; the window rejects feature
        // requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                //添加Flag把状态栏设为可绘制模式
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#0079fe"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only an empty root is set here; the content waits until the first layout pass gives the
        // root a size.
        rootLayout = new FrameLayout(context);
        rootLayout.setBackgroundColor(Color.WHITE);
        setContentView(rootLayout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The posted runnable runs after the root has been laid out, so getMeasuredWidth and
        // getMeasuredHeight return real pixel sizes for the scaling math.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                int width = rootLayout.getMeasuredWidth();
                int height = rootLayout.getMeasuredHeight();
                //以上代码获取到了view在px情况下的宽高，可用于拉伸场景
                Log.d(LOG_NAME, "viewPX->width=" + width + ";height=" + height);
                density = Resources.getSystem().getDisplayMetrics().density;
                screenDpWidth = (int) (width / density);
                screenDpHeight = (int) (height / density);
                Log.d(LOG_NAME, "px->density = " + density + "; width = " + screenDpWidth + "; height = " + screenDpHeight);
                // Caps the content box: landscape wider than 16:9 limits the width to height*16/9,
                // and portrait with height/width under 4:3 limits the width to height*9/16.
                // Example: a 400x640 dp phone (ratio 1.6) keeps contentWidth 400, while an
                // 800x1000 dp tablet (ratio 1.25) gets 562.
                if (width > height) {
                    landscape = true;
                    Log.d(LOG_NAME, "方向：横屏");
                    if (1.0f * width / height > 16 / 9f) {
                        contentHeight = screenDpHeight;
                        contentWidth = contentHeight * 16 / 9;
                    } else {
                        contentWidth = screenDpWidth;
                        contentHeight = screenDpHeight;
                    }
                } else {
                    landscape = false;
                    Log.d(LOG_NAME, "方向：竖屏");
                    if (1.0f * height / width < 4 / 3f) {
                        contentHeight = screenDpHeight;
                        contentWidth = contentHeight * 9 / 16;
                    } else {
                        contentWidth = screenDpWidth;
                        contentHeight = screenDpHeight;
                    }
                }
                Log.d(LOG_NAME, "px->density = " + density + "; width = " + contentWidth + "; height = " + contentHeight);
                //以上代码获取到了view在dp情况下的宽高，可用于拉伸场景
                FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
                contentLayout = new RelativeLayout(rootLayout.getContext());
                rootLayout.addView(contentLayout, layoutParams1);
                initViews();
                int cpuCount = Runtime.getRuntime().availableProcessors();
                BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
                // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past its
                // core size, so at most cpuCount daemon threads run.
                executor = new ThreadPoolExecutor(cpuCount, cpuCount * 2, 1, TimeUnit.SECONDS, taskQueue, new MigrateThreadFactory());
                // Queued after initViews because prepareMigrate builds its preference key from the
                // versionName that initViews reads.
                prepareMigrate();
                updateProgress();//必须留在initViews之后
            }
        });
    }

    /**
     * 申请权限的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 11 matches requestPermissions in requestStoragePermission; the grant array
        // is ignored and the permission is checked afresh.
        if (requestCode == 11) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                needPermissionCheck = false;
                log("onRequestPermissionsResult->checkPermission");
                checkStoragePermission();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tasks already queued still finish; the pool's threads end after them.
        super.onDestroy();
        // Tasks already queued still finish; the pool's threads end after them.
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // needPermissionCheck starts false, so the first onResume does nothing; the first check
        // comes from prepareMigrate, and later resumes re-check only while a check is pending.
        if (!needPermissionCheck) {
            log("onResume->!isStartNotResult");
            return;
        }
        checkPermissions();
    }

    /**
     * Moves the contents of the market directory into the volume root nativeSdk. It returns ""
     * when the activity is going away, below API 30, or when the source is missing, so
     * startMigrate treats those cases as complete; only an exception thrown here yields error
     * text.
     */
    public String moveData(String nativeSdk) {
        if (context == null || isFinishing()) {
            Log.d(LOG_NAME, "isFinishing");
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            Log.d(LOG_NAME, "isDestroyed");
            return "";
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {//小于11不支持
            log("moveData->Build.VERSION.SDK_INT < Build.VERSION_CODES.R");
            return "";
        }
        String errorMessage = "";
        String marketPath = getMarketPath(nativeSdk);
        try {
            File file = new File(marketPath);
            if (file.exists() && file.isDirectory()) {
                log("开始迁入...");
                moveFiles(marketPath, nativeSdk);
            } else {
                log("moveData->marketPath not directory exists");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log(e.getClass().getName());
            errorMessage = e.toString();
        }
        Log.d(LOG_NAME, "迁入数据结束");
        return errorMessage;
    }

    /**
     * Names threads "Migrate-1", "Migrate-2" and so on, and marks them daemon so they do not keep
     * the process alive.
     */
    static class MigrateThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount = new AtomicInteger();

        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setName("Migrate-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Paints the card background twice per draw: a transparent rounded rectangle that carries only
     * the shadow layer, then an opaque white one on top without a shadow.
     */
    class ShadowBackgroundDrawable extends Drawable {
        private final int shadowColor;
        private final Paint paint = new Paint();
        private RectF bounds;

        public ShadowBackgroundDrawable() {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // Math.round(12.75f) gives 13, inside the clamp range of 10 to 250, so the shadow
            // color is black at alpha 13 of 255.
            int alpha = Math.round(12.75f);
            if (alpha > 250) {
                alpha = 250;
            } else if (alpha < 10) {
                alpha = 10;
            }
            shadowColor = Color.argb(alpha, 0, 0, 0);
        }

        @SuppressLint("DrawAllocation")
        @Override
        public void draw(Canvas canvas) {
            int radius = scaleToScreen(10);
            paint.setColor(Color.TRANSPARENT);
            // The shadow blur is scaled like other sizes, while its 3 dp downward offset only uses
            // density.
            paint.setShadowLayer(scaleToScreen(3), 0, dpToPx(3), shadowColor);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.clearShadowLayer();
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // The shadow is partly transparent, so the drawable reports itself as translucent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setBounds(Rect bounds) {
            super.setBounds(bounds);
            // draw needs a RectF, so one is built each time the bounds change rather than on every
            // draw.
            this.bounds = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            this.bounds = new RectF(left, top, right, bottom);
        }
    }

    /**
     * A static handler holding only a weak reference, so pending delayed messages do not keep a
     * closed activity alive.
     */
    private static class MigrateHandler extends Handler {
        private final WeakReference<Migrate> activityRef;

        public MigrateHandler(Looper looper, Migrate activity) {
            super(looper);
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Migrate activity = activityRef.get();
            // Messages that arrive after the activity was collected, is finishing or has been
            // destroyed are dropped, so no view is touched after teardown.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return;
            }
            int iWhat = msg.what;
            // Makes the status label clickable and, while autoRequestPermission is true, clicks it
            // once so the request starts at once.
            if (iWhat == MSG_WHAT_NO_PERMISSION) {
                activity.permissionClickable = true;
                activity.permissionStatus.setText("未开启，点击开启权限");
                if (activity.autoRequestPermission) {
                    activity.permissionStatus.performClick();
                }
            } else if (iWhat == MSG_WHAT_PERMISSION_OK) {
                activity.permissionClickable = false;
                activity.permissionStatus.setText("已开启");
                activity.startMigrate();
            } else if (iWhat == MSG_WHAT_NOT_NEED_PERMISSION) {
                activity.permissionClickable = false;
                activity.permissionStatus.setText("无需权限");
                activity.startMigrate();
            } else if (iWhat == MSG_WHAT_UPDATE) {
                activity.updateProgress();
            } else if (iWhat == MSG_WHAT_COMPLETE) {
                activity.updateProgress();
                activity.finishMigrate(true);
            } else if (iWhat == MSG_WHAT_ERROR) {
                activity.updateProgress();
                activity.showError((String) msg.obj);
            }
        }
    }

    /**
     * Draws a ring that starts at 12 o'clock (startAngle -90) and fills clockwise in proportion to
     * progress/maxProgress, with round stroke caps.
     */
    class CircleProgressView extends View {

        // 控件宽度
        protected int viewWidth;

        // 控件高度
        protected int viewHeight;

        // 圆环画笔
        protected Paint trackPaint = new Paint();

        // 进度画笔
        protected Paint progressPaint = new Paint();

        // 默认宽高(dp)
        protected int maxValue = 100;

        // 开始的角度
        protected int startAngle = -90;

        // 总共的角度
        protected int fullSweep = 360;

        // 扇形的角度
        protected int progressSweep = 0;

        // 最大进度
        protected double maxProgress = 100;

        // 当前进度
        protected double progress = 0;

        // 进度宽度
        protected int strokeWidth = 0;

        /**
         * Default colors; initViews replaces both with its own track and progress colors.
         */
        protected int trackColor = Color.GRAY;//自定义控件的底色

        protected int progressColor = Color.YELLOW;//自定义控件的进度色

        public CircleProgressView(Context context) {
            this(context, null);
        }

        public CircleProgressView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            trackPaint.setAntiAlias(true);
            progressPaint.setAntiAlias(true);
        }

        /**
         * 画圆环
         */
        protected void drawTrack(Canvas canvas, RectF rectF) {
            this.trackPaint.setColor(trackColor);
            canvas.drawArc(rectF, startAngle, fullSweep, false, this.trackPaint);
        }

        /**
         * 画扇形弧线
         */
        protected void drawProgress(Canvas canvas, RectF rectF) {
            // Caps the sweep at a full circle when progress exceeds maxProgress.
            if (progressSweep > fullSweep) {
                progressSweep = fullSweep;
            }
            this.progressPaint.setColor(progressColor);
            canvas.drawArc(rectF, startAngle, progressSweep, false, this.progressPaint);
        }

        /**
         * 更新画笔 更新画笔风格或宽度，颜色之类的
         */
        public void updatePaint() {
            // strokeWidth equal to the view height means no width was set (onSizeChanged copies
            // the height in), so a 10-scaled default replaces it.
            if (strokeWidth == viewHeight) {
                strokeWidth = scaleToScreen(10);
            }
            this.progressPaint.setStrokeWidth(strokeWidth);
            this.progressPaint.setStrokeCap(Paint.Cap.ROUND);//设置圆角弧度
            this.progressPaint.setStyle(Paint.Style.STROKE);

            this.trackPaint.setStrokeWidth(strokeWidth);
            this.trackPaint.setStrokeCap(Paint.Cap.ROUND);//设置圆角弧度
            this.trackPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * 设置最大进度
         */
        public void setMaxProgress(double maxProgress) {
            this.maxProgress = maxProgress;
        }

        /**
         * 设置进度
         */
        public void setProgress(double progress) {
            this.progress = progress;
        }

        /**
         * 设置进度色
         */
        public void setProgressColor(int progressColor) {
            this.progressColor = progressColor;
        }

        /**
         * 设置底色
         */
        public void setTrackColor(int trackColor) {
            this.trackColor = trackColor;
        }

        /**
         * 设置圆宽度
         */
        public void setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        /**
         * 绘制圆
         */
        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            // 重新计算扇形结束的地方
            progressSweep = (int) (progress * fullSweep / maxProgress);
            // 圆弧的外边距（预留strokeWidth的一半，不然会有部分效果画不到）
            int arcMargin = strokeWidth / 2;
            // The arc rectangle is inset by half the stroke on every side so the full stroke width
            // stays inside the view.
            RectF rectF = new RectF(arcMargin, arcMargin, viewWidth - arcMargin, viewHeight - arcMargin);
            drawTrack(canvas, rectF);
            drawProgress(canvas, rectF);
        }

        /**
         * 绘制指定大小
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Starts from a default of maxValue scaled, lets EXACTLY specs override each side,
            // then squares the view to the smaller side. Here the width is exactly the parent's
            // progressSize and the height is WRAP_CONTENT, so portrait gives min(97, 100) scaled,
            // the 97 size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            viewWidth = scaleToScreen(maxValue);
            viewHeight = scaleToScreen(maxValue);
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            }
            int min = Math.min(viewWidth, viewHeight);
            // 获取View最终的宽高，取宽高最小的
            viewWidth = min;
            viewHeight = min;
            setMeasuredDimension(viewWidth, viewHeight);
        }

        /**
         * 当大小发生改变或者第一次添加到窗口的时候，取得父容器Relativelayout分配的宽和高
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            viewWidth = w;
            viewHeight = h;
            // 0 means no width was set; copying the height in makes updatePaint swap it for its
            // own default.
            if (strokeWidth == 0) {
                strokeWidth = h;
            }
            // Paint widths and styles are applied here, once the size is known.
            updatePaint();
        }
    }
}
