package com.norvinor.splash;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvinor.AppConfig;
import com.norvinor.Migrate;
import com.norvinor.main.FloatMenuController;
import com.norvinor.main.config.ModuleConfig;
import com.norvinor.main.config.ModuleOption;
import com.norvinor.realname.OnRealNameListener;
import com.norvinor.realname.RealNameManager;
import com.norvinor.update.UpdateCallBack;
import com.norvinor.update.UpdateManager;
import com.norvinor.util.DialogUtils;

/**
 * The SDK's splash, opened after the agreement. It runs the module config in order: counts the
 * start, shows the splash image for its time, injects the bundled saves, shows the notices, runs
 * the real-name gate and the update check, registers the floating menu, then opens Migrate while
 * this version still has data to migrate, else the game's launch activity, and finishes.
 */
public class AiWuSplashActivity extends Activity {
    private static final String SPLASH_IMAGE = "25game/aiwu_splash.png";
    /** The setting that the notice dialog's left button turns off. */
    static final String DIALOG_SETTING = "aiwu_notice_dialog";
    private static final int REQUEST_STORAGE = 21;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ModuleConfig config;
    private int startCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        config = AppConfig.getInstance().getModuleConfig(this);
        // This returned count is what isWithinCount compares for the toast and the dialog on this
        // start.
        startCount = SplashPrefs.incrementStartCount(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        if (config.isSplashOpen()) {
            ImageView image = AssetImageLoader.loadAssetImage(this, SPLASH_IMAGE);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The rest of the chain starts only after the splash time; without the splash it
            // starts at once.
            handler.postDelayed(this::injectSaves, config.getSplashTime());
        } else {
            injectSaves();
        }
    }

    /**
     * Saves for shared storage need storage access first; the saves are unpacked once each, off
     * the UI thread.
     */
    private void injectSaves() {
        if (!config.isSaveOpen()) {
            showNotices();
            return;
        }
        // Only saves bound for shared storage wait for access.
        if (config.isSdCardSaveEnabled() && !hasStorageAccess()) {
            requestStorageAccess();
            return;
        }
        unpackSaves();
    }

    private boolean hasStorageAccess() {
        // All-files access applies only when both the device and the app's target are R or newer.
        // Otherwise the runtime permission decides, which below M is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStorageAccess() {
        // Recorded before asking, whatever the answer turns out to be.
        SplashPrefs.markPermissionApplied(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            // The answer from either route comes back through onActivityResult or
            // onRequestPermissionsResult, both with REQUEST_STORAGE.
            startActivityForResult(intent, REQUEST_STORAGE);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /**
     * Unpacks each save not yet injected; whatever the storage answer was, the saves for the app's
     * own folder need no access.
     */
    private void unpackSaves() {
        new Thread(() -> {
            // Names, resolved targets and encryption flags are matched by index, so the three
            // lists must line up.
            String[] saves = config.getSaveFilePaths().split("\\|");
            String[] targets = config.getSaveResolvedPaths(this).split("\\|");
            boolean[] encrypted = config.getSaveEncryptStates();
            // One entry per listed save; an empty list still splits into one empty name.
            for (int i = 0; i < encrypted.length; i++) {
                // A save is marked only after a successful unzip, so a failed one is tried again
                // on a later start.
                if (!SplashPrefs.isFileInjected(this, saves[i])
                        && AssetFileUtil.unzipAsset(this, saves[i], targets[i], encrypted[i])) {
                    SplashPrefs.markFileInjected(this, saves[i]);
                }
            }
            // Back on the UI thread, since the toast and the dialog need it.
            runOnUiThread(this::showNotices);
        }, "aiwu-save-inject").start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; unpacking goes on either way.
        if (requestCode == REQUEST_STORAGE) {
            unpackSaves();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            unpackSaves();
        }
    }

    /**
     * Each notice shows on the first count starts (every start when count is 0). The dialog waits
     * for the player; its left button turns it off for later starts, its right one opens rightUrl.
     */
    private void showNotices() {
        if (config.isToastOpen() && isWithinCount(config.getToastCount())) {
            Toast.makeText(this, config.getToastMessage(), Toast.LENGTH_LONG).show();
        }
        // With no dialog to show, the chain moves straight on to the real-name gate.
        if (!config.isDialogOpen() || !isWithinCount(config.getDialogCount()) || SplashPrefs.isSettingOff(this, DIALOG_SETTING)) {
            checkRealName();
            return;
        }
        ModuleOption dialog = config.getDialogModule();
        DialogUtils.showDialogWithNegative(this, dialog.getTitle(), dialog.getMessage(), dialog.getRightText(),
                (d, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialog.getRightUrl()))),
                dialog.getLeftText(),
                (d, which) -> SplashPrefs.clearSetting(this, DIALOG_SETTING),
                false, (DialogInterface d) -> checkRealName());
    }

    private boolean isWithinCount(int count) {
        // Example: count 3 shows on starts 1 to 3 and not from the 4th; 0 means every start.
        return count == 0 || startCount <= count;
    }

    private void checkRealName() {
        if (!config.isRealNameOpen()) {
            checkUpdate();
            return;
        }
        RealNameManager.checkRealName(this, new OnRealNameListener() {
            @Override
            public void onRealNameComplete() {
                checkUpdate();
            }
        });
    }

    /**
     * A newer version shows its dialog before the game opens; no update, or a failure, goes on.
     */
    private void checkUpdate() {
        if (!config.isCheckUpdateOpen()) {
            openNext();
            return;
        }
        UpdateManager.checkUpdate(this, new UpdateCallBack() {
            @Override
            public void onResult(boolean isHaveNewVersion, long appId) {
                if (isHaveNewVersion) {
                    UpdateManager.showUpdateDialog(AiWuSplashActivity.this, appId, d -> openNext());
                } else {
                    // openNext is sent to the UI thread here, whichever thread delivers the
                    // result.
                    runOnUiThread(AiWuSplashActivity.this::openNext);
                }
            }
        });
    }

    private void openNext() {
        // Once the activity is finishing, a later call neither opens another screen nor
        // initialises the menu again.
        if (isFinishing()) {
            return;
        }
        if (config.isAnyFeatureEnabled()) {
            FloatMenuController.getInstance().init(this);
        }
        Intent next = new Intent();
        String versionName = "";
        // If the lookup fails, versionName keeps its empty default and the flow goes on.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The migration state is checked per versionName, so a new version is migrated again.
        if (config.isMigrateOpen() && !SplashPrefs.isMigrated(this, versionName)) {
            next.setClass(this, Migrate.class);
        } else {
            next.setClassName(this, config.getLaunchActivity());
        }
        startActivity(next);
        finish();
    }
}
