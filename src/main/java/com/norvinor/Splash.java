/*
 * Shows a full-screen splash built in code and, on first start, extracts XOR-encoded zip archives
 * from the assets into a target directory on a background pool, asking for storage access first
 * where the platform requires it. Sizing happens in a post() callback after the root is measured;
 * that callback calls startArchiveExtraction, which goes through proceedWithExtraction to either a
 * permission request or extractArchives. Completion is signalled by message 100 to the
 * WeakHandler, whose onLoadingDone hides the loader and opens MainActivity or the market dialog.
 * SharedPreferences "25game" keep the first-start flag, the permission-asked flag and the start
 * count. The awaitingPermissionResult and marketOpened flags let onResume continue after the user
 * returns from settings or the browser.
 */
package com.norvinor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Splash extends Activity {
    /**
     * The activity itself, kept under a second name so anonymous listeners and runnables can build
     * views and dialogs without writing Splash.this.
     */
    private final Context activityContext        = this;
    private RelativeLayout rootLayout;
    //LinearLayout加载中，包含progressText和spinnerView，方便使用
    private LinearLayout loadingLayout;
    //旋木
    private ImageView spinnerView;
    //进度文本
    private TextView progressText;
    //线程
    private ThreadPoolExecutor executor;
    //提示dialog提到成员变量,避免重复创建、销毁
    private AlertDialog permissionDialog;
    //屏幕宽高
    private int screenWidthDp = 0;
    /**
     * Measured root size in dp, filled in by the post() callback in onCreate. It stays 0 until
     * then, which sends scaledPx down its fallback branch.
     */
    private int screenHeightDp = 0;
    /**
     * Display density from system resources, set in the same callback. Before that it holds 1.0,
     * so dp-to-px conversions done earlier yield raw dp numbers as pixels.
     */
    private float density = 1.0f;
    /**
     * Size in dp of the aspect-limited box the loading bar is laid out in. It equals the screen
     * size unless the screen is wider than 16:9 in landscape or squatter than 4:3 in portrait.
     */
    private int layoutWidthDp = 0;
    private int layoutHeightDp = 0;
    //是否是横屏
    private boolean isLandscape = false;
    //解压存档配置
    private String[] assetPaths = null;
    /**
     * Extraction destinations, index-matched to assetPaths. Entry i of assetPaths is unpacked into
     * entry i of targetPaths, so both arrays must have the same length.
     */
    private String[] targetPaths = null;
    //是否需要解压安装存档
    private boolean extractPending = false;
    /** Set when the box dialog's download button has left for the download page. */
    private boolean marketOpened = false;
    //是否显示盒子弹窗
    private boolean adEnabled = true;
    //显示盒子弹窗所需的最少启动次数
    private int minStartCount = 5;
    //启动次数
    private int startCount = 0;
    //是否正在等待授权结果
    private boolean awaitingPermissionResult = false;

    // 静态内部Handler类，防止内存泄漏
    static class WeakHandler extends Handler {
        /**
         * Weak reference, so a delayed message still queued after the splash closes does not keep
         * the activity alive.
         */
        private final WeakReference<Splash> activityRef;

        public WeakHandler(Looper looper, Splash activity) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Splash activity = activityRef != null ? activityRef.get() : null;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // isDestroyed 需要 API 17
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return;
            }
            if (msg.what == 100) {
                activity.onLoadingDone();
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread.
     * Messages sent from the pool thread in extractArchives therefore run onLoadingDone on the UI
     * thread.
     */
    private final WeakHandler handler = new WeakHandler(Looper.myLooper(), this);


    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 40 dp at density 2.75 gives 110.5, which
        // truncates to 110.
        return (int) (dp * density + 0.5f);
    }

    private int scaledPx(int design_dp) {
        // Scales a size given for a 360 dp wide design to the short side of the screen, then
        // shrinks it by the aspect-box ratio. Portrait example: width 411, layoutWidthDp 411,
        // design 40 gives 40*411/360 = 45 dp, and 45*2.625 + 0.5 truncates to 118 px. With width
        // 600 but layoutWidthDp 393, the 66 dp step becomes 66*393/600 = 43 dp.
        int width = screenWidthDp;
        int height = screenHeightDp;
        int base_width = 360;

        int calculated_dp;

        // 判断方向和有效宽/高
        if (width > 0 && !isLandscape) { // 竖屏
            calculated_dp = design_dp * width / base_width;
            if (width > layoutWidthDp) {
                calculated_dp = calculated_dp * layoutWidthDp / width;
            }
        } else if (height > 0 && isLandscape) { // 横屏
            calculated_dp = design_dp * height / base_width;
            if (height > layoutHeightDp) {
                calculated_dp = calculated_dp * layoutHeightDp / height;
            }
        } else {
            // 如果尺寸无效，回退到使用原始设计尺寸
            return (int) (design_dp * density + 0.5f);
        }

        // 将最终计算出的 dp 值转换为像素 px 并返回
        return (int) (calculated_dp * density + 0.5f);
    }

    private void goToMain() {
        // Finishing the splash keeps Back in the game from returning to it.
        Intent intent = new Intent(Splash.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private ImageView loadAssetImage(String assetPath) {
        // On any read failure the ImageView is returned empty, so layout continues without the
        // picture.
        ImageView imageView = new ImageView(this);
        try {
            InputStream is = getAssets().open(assetPath);
            imageView.setImageDrawable(Drawable.createFromStream(is, null));
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageView;
    }

    //%%%%%%%%%%%%%%%%%%%公共权限方法%%%%%%%%%%%%%%%%%%%%%%
    private void requestStoragePermission() {
        // Does nothing below API 23, where storage needs no runtime grant. When the app is on
        // Android 11+ and targets it, this opens the all-files-access screen and the answer
        // arrives in onActivityResult with request code 16. Otherwise it asks for the legacy
        // read/write permissions, also with code 16.
        if (isFinishing()) {
            return;
        }
        // isDestroyed 需要 API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        //Android 11 +
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 16);
        } else {
            String[] permissionStr = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // On the first ask this stays false, and the permissions are requested directly. On a
            // later ask it turns true if any permission reports no rationale, as happens after
            // "don't ask again", and then the settings dialog is shown instead of a request the
            // system would ignore.
            boolean isShowSettings = hasAppliedPermission();
            if (isShowSettings) {
                for (String aPermissionStr : permissionStr) {
                    if (!shouldShowRequestPermissionRationale(aPermissionStr)) {
                        isShowSettings = true;
                        break;
                    }
                    isShowSettings = false;
                }
            }
            // Records the ask for the next call and sets awaitingPermissionResult, so onResume
            // re-checks access when the user returns from the system prompt or the settings page.
            setPermissionApplied();
            awaitingPermissionResult = true;
            if (isShowSettings) {
                //跳转设置页面
                showSettingsDialog();
            } else {
                requestPermissions(permissionStr, 16);
            }
        }
    }

    private void showSettingsDialog() {
        // The dialog is built once and reused. "同意" leaves for the app's details page and leaves
        // awaitingPermissionResult set, so onResume retries on return. "不同意" marks first start
        // done, so later launches skip extraction, and closes the splash after 2 s.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
            builder.setMessage("我们需要您授予存储空间读写功能，完成中要数据迁移。请点击同意按钮，进入设置页面授予文件管理权限，是否同意？")
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            markFirstStartDone();
                            handler.sendEmptyMessageDelayed(100, 2000);
                        }
                    }).setCancelable(false);
            permissionDialog = builder.create();
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    try {
                        // The buttons exist only once the dialog is shown, so they are tinted in
                        // onShow rather than right after create().
                        permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5d9cec"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5d9cec"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        // Dismissing first keeps a repeated call from stacking a second show on a visible dialog.
        if (permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog.show();
    }

    //检查游戏盒子是否安装
    private boolean isMarketInstalled(boolean thirdPartyOnly){
        // Lists installed packages through the pm shell command, with -3 restricting it to
        // third-party apps, and strips the "package:" prefix from each line before an exact match.
        // If the command fails, the list stays empty and the result is false.
        String str;
        BufferedReader bufferedReader;
        List<String> packageList = new ArrayList<>();
        try {
            //-3 只列出非系统级别的app包名
            String command = thirdPartyOnly ? "pm list package -3" : "pm list package";
            //获取app包名，保存到集合
            Process process = Runtime.getRuntime().exec(command);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((str = bufferedReader.readLine()) != null) {
                if(str.isEmpty()){
                    continue;
                }
                packageList.add(str.replace("package:", ""));
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }
        if (packageList.contains("com.norvinor.market")) {
            return true;
        }
        return false;
    }

    private void markFirstStartDone() {
        // Clears FirstStart. hasStartedBefore reads the same key with a default of true, so a
        // fresh install counts as not yet started.
        SharedPreferences sharedPreferences = getSharedPreferences("25game", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("FirstStart", false);
        editor.apply();
    }

    //是否已经启动过
    private boolean hasStartedBefore() {
        SharedPreferences sharedPreferences = getSharedPreferences("25game", Activity.MODE_PRIVATE);
        return !sharedPreferences.getBoolean("FirstStart", true);
    }

    private boolean hasAppliedPermission() {
        // True once requestStoragePermission has asked at least once; it is used to choose between
        // a direct request and the settings dialog.
        SharedPreferences sharedPreferences = getSharedPreferences("25game", Activity.MODE_PRIVATE);
        return sharedPreferences.getBoolean("has_applied_permission", false);
    }

    private void setPermissionApplied() {
        SharedPreferences sharedPreferences = getSharedPreferences("25game", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("has_applied_permission", true);
        editor.apply();
    }

    private int incrementStartCount() {
        // Returns the count including this launch, so the first launch yields 1. The write is
        // asynchronous through apply(). onCreate calls this, so an activity recreated by the
        // system counts again.
        SharedPreferences sharedPreferences = getSharedPreferences("25game", Activity.MODE_PRIVATE);
        int count = sharedPreferences.getInt("StartCount", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("StartCount", count); // 存的是自增后的值
        editor.apply();
        return count;
    }

    // 获取versionCode
    private long getPackageVersionCode(Context context, String packageName) {
        // Returns -1 for a null or empty name, and for any lookup failure such as the package not
        // being installed. From API 28 the long version code is read, and before that the int
        // field.
        if (packageName == null || "".equals(packageName)) {
            return -1;
        }
        long versionCode;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            return versionCode;
        } catch (Exception e) {
        }
        return -1;
    }

    private byte[] xorBytes(byte[] bytes) {
        // Works in place and returns the same array. Applying it twice restores the original
        // bytes. The whole buffer is XORed, but callers write only the bytes actually read.
        if (bytes == null) return null;
        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] ^= 0x19;
        }
        return bytes;
    }

    private void onLoadingDone() {
        // Treats the market app as installed when its version code is positive, and otherwise
        // falls back to the pm listing. The dialog appears only when the app is absent, ads are
        // enabled and startCount has reached minStartCount. With the default of 5, launches 1
        // through 4 go straight to MainActivity.
        loadingLayout.setVisibility(View.GONE);
        if (null != spinnerView) {
            spinnerView.clearAnimation();
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        boolean installMarket = true;
        if (getPackageVersionCode(this, "com.norvinor.market") <= 0) {
            installMarket = false;
        }
        if (!installMarket && isMarketInstalled(false)) {
            installMarket = true;
        }
        if (installMarket || !adEnabled || startCount < minStartCount) {
            goToMain();
        } else {
            showMarketDialog();
        }
    }

    //公共显示到游戏盒子dialog
    private void showMarketDialog() {
        // A new dialog is built on each call. "立即下载" opens the download page in a browser and sets
        // marketOpened, so onResume moves on to the game on return. "进入游戏" goes straight to
        // MainActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.setMessage("进入盒子，下载更多游戏")
                .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("android.intent.action.VIEW");
                        downloadIntent.setData(Uri.parse("https://m.gamebox.example/Market.html"));
                        // Back from the download page, onResume goes on into the game.
                        marketOpened = true;
                        startActivity(downloadIntent);
                    }
                })
                .setNegativeButton("进入游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        goToMain();
                    }
                }).setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                try {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5d9cec"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5d9cec"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    private void proceedWithExtraction() {
        // Re-entered from onResume and from both result callbacks, so it first checks that the
        // activity is alive and that startArchiveExtraction has armed extraction. Each call either
        // requests access or starts extraction. Below API 23 it extracts without any check.
        if (isFinishing()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }
        if (!extractPending) {
            return;
        }
        // Android 11 及以上，需要所有文件管理权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                requestStoragePermission();
            } else {
                extractArchives();
            }
        } else {
            // Android 6.0 到 Android 10，需要 WRITE_EXTERNAL_STORAGE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                    return;
                }
            }
            extractArchives();
        }
    }

    private void startArchiveExtraction(String assetList, final String targetList) {
        // On a later launch it only schedules the 2 s close. Otherwise it splits both lists on
        // '|', escaped because split takes a regex. For example, "a.zip|b.zip" with "/x|/y" gives
        // two pairs. Empty or mismatched lists skip extraction and also close after 2 s.
        extractPending = true;
        if (hasStartedBefore()) {
            handler.sendEmptyMessageDelayed(100, 2000);
            return;
        }
        assetPaths = null;
        try {
            assetPaths = assetList.split("\\|");
            targetPaths = targetList.split("\\|");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (assetPaths == null || assetPaths.length <= 0 || targetPaths == null || assetPaths.length != targetPaths.length) {
            handler.sendEmptyMessageDelayed(100, 2000);
            return;
        }
        //旋转动画
        RotateAnimation rotateAnimation = new RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(3500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        spinnerView.startAnimation(rotateAnimation);
        loadingLayout.setVisibility(View.VISIBLE);
        // Already running on the UI thread from the post() callback, so the text is set right
        // away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("正在解压存档...");
            }
        });

        // 创建线程池
        int cpuCount = Runtime.getRuntime().availableProcessors();
        TimeUnit unit = TimeUnit.SECONDS;
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // With an unbounded LinkedBlockingQueue, extra tasks wait in the queue and no threads are
        // added beyond the core count. Only one task is ever submitted here.
        executor = new ThreadPoolExecutor(
                cpuCount,              // 核心线程数
                cpuCount * 2,          // 最大线程数
                1,
                unit,
                workQueue,
                new NamedThreadFactory()
        );
        //请求权限或者直接执行
        proceedWithExtraction();
    }

    private void extractArchives() {
        // 线程池未创建时不执行
        if (null == executor) {
            return;
        }
        // 提交任务
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unpacks the pairs in order on one pool thread. FirstStart is cleared just before
                // the last archive, so the next launch skips extraction even if an archive fails.
                long startTime = System.currentTimeMillis();
                int archiveCount = assetPaths == null ? 0 : assetPaths.length;
                if (archiveCount > 0) {
                    for (int index = 0; index < archiveCount; index++) {
                        if (index == archiveCount - 1) {
                            markFirstStartDone();
                        }
                        String assetName = assetPaths[index];
                        String targetPath = targetPaths[index];
                        extractAssetZip(assetName, targetPath);
                    }
                }
                // Keeps the splash up for at least 2 s. For example, 500 ms of work leads to a
                // 1500 ms delay before message 100.
                long usedTime = System.currentTimeMillis() - startTime;
                if (usedTime < 2000) {
                    handler.sendEmptyMessageDelayed(100, 2000 - usedTime);
                } else {
                    handler.sendEmptyMessage(100);
                }
            }
        });
    }

    private void writeDecryptedFile(File tempFile, InputStream inputStream) throws IOException {
        // Writes nothing when the stream reports no bytes available. Each chunk read is XORed back
        // and written, using a buffer of up to BUFFER_SIZE bytes. The input is closed in finally
        // even if a write fails.
        if (inputStream != null && inputStream.available() > 0) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int size = inputStream.read(buffer); size != -1; size = inputStream.read(buffer)) {
                    fileOutputStream.write(xorBytes(buffer), 0, size);
                }
            } finally {
                inputStream.close();
            }
        }
    }

    private void extractAssetZip(String assetPath, String targetPath) {
        Log.d("test", "fromPath=" + assetPath + ";toPath=" + targetPath);
        // Creates targetPath and its KEY_BACKDIR subfolder, then writes the decoded zip there as
        // tempFile.zip and unpacks its entries relative to targetPath. If either directory cannot
        // be created, the archive is skipped.
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return;
            }
        }
        File backDir = new File(targetPath + File.separator + KEY_BACKDIR);
        if (!backDir.exists()) {
            if (!backDir.mkdirs()) {
                return;
            }
        }
        //解密后的临时zip文件
        File tempFile = new File(targetPath + File.separator + KEY_BACKDIR + "/" + "tempFile.zip");
        Log.d( "Splash","AiwuInjectSave->" + tempFile.getPath());
        try {
            // Any leftover temp file is removed first, so createNewFile can succeed.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (!tempFile.createNewFile()) {
                return;
            }
            // 打开ZIP文件
            AssetManager assetManager = getAssets();
            InputStream inputStream = assetManager.open(assetPath);
            if (inputStream.available() > 0) {
                writeDecryptedFile(tempFile, inputStream);
                FileInputStream readFileStream = new FileInputStream(tempFile);
                ZipInputStream zis = new ZipInputStream(readFileStream);
                //逐个解压条目
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // Directories are made one level at a time with mkdir, so nested entries need
                    // their parent directories to exist already, either on disk or from earlier
                    // entries in the archive.
                    File file = new File(targetPath + File.separator + zipEntry.getName());
                    Log.d( "Splash","AiwuInjectSave->" + file.getPath());
                    if (zipEntry.isDirectory()) {
                        if (!file.exists()) {
                            if (!file.mkdir()) {
                                continue;
                            }
                        }
                        continue;
                    }
                    // Files that already exist are left untouched. Their entry data is skipped,
                    // because getNextEntry moves past any unread bytes.
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            continue;
                        }
                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                            byte[] bufferArray = new byte[1024 * 1024];
                            int n;
                            while ((n = zis.read(bufferArray)) != -1) {
                                fileOutputStream.write(bufferArray, 0, n);
                            }
                        }
                    }
                }
                zis.close();
            }
            // The temp zip is deleted on both the normal path and the exception path, so only the
            // extracted entries remain.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    //获取权限回调返回
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Calls proceedWithExtraction whether or not the permissions were granted. If they are
        // still missing, it asks again, and by then the has-applied flag can route the request to
        // the settings dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 16) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                awaitingPermissionResult = false;
                proceedWithExtraction();
            }
        }
    }

    //获取权限回调返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the all-files-access screen. If access is still missing, it
        // marks first start done so later launches do not ask again, and closes the splash after 2
        // s.
        if (requestCode == 16) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                awaitingPermissionResult = false;
                if (Environment.isExternalStorageManager()) {
                    proceedWithExtraction();
                } else {
                    // Back without the access: declined, as with the settings dialog's 不同意.
                    markFirstStartDone();
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        }
    }

    // 为线程池中的线程编号命名并设为守护线程
    static class NamedThreadFactory implements ThreadFactory {
        /**
         * Numbers threads Splash-1, Splash-2 and so on. Daemon threads do not keep the process
         * alive after the activity goes away.
         */
        private final AtomicInteger threadCounter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Splash-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, otherwise the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#5d9cec"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Counted here so onLoadingDone can compare the count with minStartCount.
        startCount = incrementStartCount();
        // 1. 创建 RelativeLayout 作为根布局
        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#5d9cec"));
        // 用 RelativeLayout 直接作为 Activity 的根内容
        setContentView(rootLayout);

        ImageView logoImageView = loadAssetImage("25game/25game.bin");
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
        // The root has not been measured yet, so scaledPx takes its fallback branch while density
        // is still 1.0. These margins come out as 20 and 60 pixels.
        logoParams.topMargin = scaledPx(20);
        logoParams.bottomMargin = scaledPx(60);
        // 将 logo ImageView 添加到根布局
        rootLayout.addView(logoImageView, logoParams);
        //文件解压配置，有多个路径可以用|符号分割开
        final String ASSETS_PATH = "25game/save/a.zip";
        final String TARGET_PATH = "/data/data/com.norvinor";
        // post 到布局完成后再获取宽高
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                int viewPX_width = rootLayout.getMeasuredWidth();
                int viewPX_height = rootLayout.getMeasuredHeight();
                Log.d("Splash", "viewPX->width=" + viewPX_width + ";height=" + viewPX_height);

                // 计算屏幕密度和尺寸
                density = Resources.getSystem().getDisplayMetrics().density;
                screenWidthDp = (int) (viewPX_width / density);
                screenHeightDp = (int) (viewPX_height / density);
                Log.d("Splash", "px->density = " + density + "; width = " + screenWidthDp + "; height = " + screenHeightDp);

                // 判断横竖屏并计算 Logo 居中布局的目标尺寸
                if (viewPX_width > viewPX_height) {
                    // *********** 横屏 ***********
                    isLandscape = true;
                    Log.d("Splash", "方向：横屏");
                    // Landscape wider than 16:9 uses a 16:9 box of the full height. For example,
                    // 2400x1080 px at density 2.75 is 872x392 dp with a ratio of 2.22, so the box
                    // is 696x392 dp.
                    if (1.0f * viewPX_width / viewPX_height > (float) 16 / 9) {
                        layoutHeightDp = screenHeightDp;
                        layoutWidthDp = layoutHeightDp * 16 / 9;
                    } else {
                        layoutWidthDp = screenWidthDp;
                        layoutHeightDp = screenHeightDp;
                    }
                } else {
                    // *********** 竖屏 ***********
                    isLandscape = false;
                    Log.d("Splash", "方向：竖屏");
                    // Portrait squatter than 4:3 uses a box 9/16 as wide as the height. For
                    // example, a 600x700 dp root gives a box width of 393 dp.
                    if (1.0f * viewPX_height / viewPX_width < (float) 4 / 3) {
                        layoutHeightDp = screenHeightDp;
                        layoutWidthDp = layoutHeightDp * 9 / 16;
                    } else {
                        layoutWidthDp = screenWidthDp;
                        layoutHeightDp = screenHeightDp;
                    }
                }

                Log.d("Splash", "px->density = " + density + "; width = " + layoutWidthDp + "; height = " + layoutHeightDp);

                // 2. 创建 LinearLayout (loadingLayout) 作为子元素
                loadingLayout = new LinearLayout(activityContext);
                loadingLayout.setVisibility(View.GONE);
                loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
                loadingLayout.setGravity(Gravity.CENTER);
                // The bar spans the box width and is 40 dp tall, centred at the bottom. It stays
                // hidden until extraction starts.
                RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                        dpToPx(layoutWidthDp),
                        dpToPx(40)
                );
                loadingParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                loadingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                loadingParams.bottomMargin = scaledPx(15);
                rootLayout.addView(loadingLayout, loadingParams);

                // 3. 创建 spinnerView (ImageView) 并加载图片
                spinnerView = loadAssetImage("25game/25game_loading.bin");
                LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                        scaledPx(40),
                        scaledPx(40)
                );
                spinnerParams.gravity = Gravity.CENTER;
                loadingLayout.addView(spinnerView, spinnerParams);

                // 4. 创建 progressText (TextView)
                progressText = new TextView(activityContext);
                progressText.setTextColor(Color.parseColor("#FFFFFF"));
                progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledPx(16));
                // 模拟 android:textStyle="bold"
                progressText.getPaint().setFakeBoldText(true);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                textParams.rightMargin = dpToPx(10);
                textParams.leftMargin = dpToPx(10);
                textParams.gravity = Gravity.CENTER;
                loadingLayout.addView(progressText, textParams);

                // 开始解压流程
                extractPending = false;
                startArchiveExtraction(ASSETS_PATH,TARGET_PATH);
                // 如果解压没有启动，则延迟 2 秒关闭启动页
                if (!extractPending) {
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Returning from the download page opened by the market dialog goes straight into the
        // game.
        super.onResume();
        if (marketOpened) {
            goToMain();
            return;
        }
        // Otherwise acts only after a permission request or the settings dialog, to re-check
        // access on return.
        if(!awaitingPermissionResult){
            return;
        }
        awaitingPermissionResult = false;
        proceedWithExtraction();
    }

    /**
     * Name of the subfolder under each target path that holds the temporary decoded zip.
     */
    private static final String KEY_BACKDIR = "25game";
    /**
     * Read buffer size for decoding assets, 10 MiB per chunk.
     */
    private static final int BUFFER_SIZE = 10 * 1024 * 1024;
}
