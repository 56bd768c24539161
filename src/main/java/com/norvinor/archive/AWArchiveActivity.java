/*
 * Runs an archive export or import for the host app and shows its progress as a timed, coloured
 * log. The intent's operation_type picks the mode. After a two-second pause the matching
 * ArchiveExporter or ArchiveImporter call starts, and its listener callbacks turn events into text
 * lines in pendingMessages. messageHandler takes one line at a time, appends it to statusHint, and
 * runs a countdown that fills the progress bar over that line's delay before asking for the next
 * line. A line marked as final or as an error ends the loop with a result dialog, a finish with
 * result code 99, or a process exit.
 */
package com.norvinor.archive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AWArchiveActivity extends Activity {
    /**
     * Self-reference assigned at the start of onCreate; the handler, timers, listeners and dialogs
     * all reach the screen through it, so it is null until onCreate has run.
     */
    private AWArchiveActivity activity;
    private ImageView gameIcon;
    private TextView gameName;
    private TextView gameVersionName;
    private ImageView exportBackground;
    private ImageView importBackground;
    private ImageView backButton;
    private View importPart1;
    private View importPart1Layout;
    private View importPart2;
    private View importPart2Layout;
    private TextView archiveVersion;
    private TextView archiveDate;
    private TextView archiveDescription;
    private TextView statusHint;
    private ProgressBar statusProgressBar;

    /**
     * Drives the log one line at a time: message 1 takes the head of pendingMessages, and the
     * countdown for that line sends message 1 again when it ends. Because it is created in a field
     * initializer, it is bound to the looper of the thread that constructs the activity.
     */
    protected Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // A finished screen (back pressed) takes no more lines, so the loop ends with it.
            if (msg.what == 1 && !activity.isFinishing()) {
                if (pendingMessages.size() != 0) {
                    // Only the first two commas separate fields, so the text keeps its own commas.
                    String[] message = pendingMessages.get(0).split(",", 3);
                    // Example: the queued line "1,0,0<text>" gives a delay of 1 second, colour
                    // flag 0 (dark grey) and stepText "0<text>".
                    int delay = Integer.parseInt(message[0]);
                    final String stepText = message[2];
                    int next = -1;
                    int error = -1;
                    String extra = stepText;
                    // A leading 0 or 1 marks the last success line: 0 makes the countdown finish
                    // the screen with version info (export), and 1 shows the restart prompt
                    // (import). The digit is removed before the text is displayed.
                    if (stepText.startsWith("0") || stepText.startsWith("1")) {
                        if (stepText.startsWith("0")) {
                            next = 0;
                        }
                        if (stepText.startsWith("1")) {
                            next = 1;
                        }
                        extra = stepText.substring(1);
                    }
                    // Error lines end with e_error (export dialog) or i_error (import dialog).
                    // Both suffixes are seven characters long, so the same cut removes either one;
                    // for example, "disk fulle_error" is shown as "disk full" and sets error to 0.
                    if (extra.endsWith("error")) {
                        if (extra.endsWith("e_error")) {
                            error = 0;
                        }
                        if (extra.endsWith("i_error")) {
                            error = 1;
                        }
                        extra = extra.substring(0, extra.length() - 7);
                    }
                    final String showMessage = extra;
                    // The leading newline puts each line on its own row below the earlier text in
                    // statusHint.
                    MainThreadHandler.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            SpannableString spannableString = new SpannableString("\n" + showMessage);
                            if (message[1].equals("0")) {//黑色指令
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {//红色异常
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            activity.statusHint.append(spannableString);
                        }
                    });
                    // Seconds become milliseconds here; the countdown, not this handler, decides
                    // whether the loop goes on.
                    runCountdown(delay * 1000, next, error, extra);
                    // The head is dropped only after its countdown has started, so the next
                    // message 1 sees the following line.
                    pendingMessages.remove(0);
                } else {
                    // Nothing is queued yet, so a blue waiting line is printed and the queue is
                    // polled again in one second; this keeps the log growing while a step runs
                    // without any callback.
                    MainThreadHandler.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            SpannableString spannableString = new SpannableString("\n检查中...");
                            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0079FE")), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            activity.statusHint.append(spannableString);
                        }
                    });
                    messageHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
            return true;
        }
    });

    /**
     * Queue of log lines in the form "delay in seconds, colour flag (0 normal, 1 red), text". It
     * is filled by enqueueLine and enqueueErrorLine from the exporter and importer callbacks and
     * drained from the front by messageHandler.
     */
    private List<String> pendingMessages = new ArrayList<>();

    /**
     * Shown when the countdown reaches an i_error line. It returns at once for the file-occupied
     * text, because showOccupiedError has already put up its own dialog for that case; otherwise
     * the OK button finishes with the message in the error_message extra.
     */
    private void showImportError(final String message) {
        if (message.contains("存档文件被占用")) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("存档导入发生错误:" + message + ",请联系客服！");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("error_message", message);
                // The caller tells this failure from success by the "error_message" extra or by
                // the 99 code from finishWithVersionInfo.
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Reached after the countdown of the import line marked with 1; the restart dialog is posted
     * rather than shown inline.
     */
    private void showImportSuccess() {
        MainThreadHandler.postOnMain(new Runnable() {
            @Override
            public void run() {
                showRestartPrompt();
            }
        });
    }

    /**
     * Export hides both import cards and the import background. Import hides the export background
     * and gives each card a rounded shadow whose sizes are converted from dp. In either mode
     * populateInfo fills the header, and it fills the archive fields only for import.
     */
    private void applyMode(boolean isExport) {
        if (isExport) {
            this.importBackground.setVisibility(View.GONE);
            this.importPart1.setVisibility(View.GONE);
            this.importPart2.setVisibility(View.GONE);
        } else {
            this.exportBackground.setVisibility(View.GONE);
            RoundShadowDrawable.setRoundShadowBackground(this.importPart1, 0, dpToPx(5), Color.parseColor("#0d000000"), dpToPx(5), 0, 15);
            RoundShadowDrawable.setRoundShadowBackground(this.importPart2, 0, dpToPx(5), Color.parseColor("#0d000000"), dpToPx(5), 0, 15);
        }
        populateInfo(!isExport);
    }

    /**
     * Called two seconds after onCreate; any operation_type other than Export or Import starts
     * nothing and leaves the screen idle.
     */
    private void startOperation() {
        String operationType = getIntent().getStringExtra("operation_type");
        if (operationType.equals("Export")) {
            startExport();
        }
        if (operationType.equals("Import")) {
            startImport();
        }
    }

    /**
     * Sets the bar to the 0-100 value computed by runCountdown.
     */
    private void updateProgress(final int progress) {
        MainThreadHandler.postOnMain(new Runnable() {
            @Override
            public void run() {
                activity.statusProgressBar.setProgress(progress);
            }
        });
    }

    /**
     * Clearing the queue drops every line still waiting, so steps queued before the conflict are
     * never shown; only the red occupied notice is left. The dialog's OK exits the whole process
     * instead of returning a result.
     */
    private void showOccupiedError() {
        pendingMessages.clear();
        activity.enqueueErrorLine(1, "检测到存档文件被占用，请点击确定后关闭游戏后重新导入！i_error");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("检测到存档文件被占用，请点击确定后关闭游戏后重新导入！");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.create().show();
    }

    /**
     * OK exits the process, so after a successful import the host app gets no result from this
     * screen.
     */
    private void showRestartPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("导入存档成功,请重启游戏");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.create().show();
    }

    /**
     * Fills the progress bar over one line's delay in 100 steps, then either asks messageHandler
     * for the next line or acts on the line's final or error mark. Example: a delay of 2000 ms
     * gives a radix of 20 ms, so with 1000 ms left the bar shows 100 - 1000/20 = 50.
     */
    private void runCountdown(final int delay, final int next, final int error, final String showMessage) {
        final int radix = delay / 100;
        CountDownTimer countDownTimer = new CountDownTimer(delay, radix) {
            @Override
            public void onTick(long millisUntilFinished) {
                activity.updateProgress((int) (100 - (millisUntilFinished / radix)));
            }

            @Override
            public void onFinish() {
                // Nothing more is shown once the screen is finished.
                if (activity.isFinishing()) {
                    return;
                }
                // A plain line continues the loop at once. A marked line ends the loop, because no
                // further message 1 is sent.
                if (next == -1 && error == -1) {
                    messageHandler.sendEmptyMessageDelayed(1, 0);
                } else {
                    if (next > -1) {
                        if (next == 0) {
                            activity.finishWithVersionInfo();
                        } else {
                            activity.showImportSuccess();
                        }
                    }
                    if (error > -1) {
                        if (error == 0) {
                            activity.showExportError(showMessage);
                        } else {
                            activity.showImportError(showMessage);
                        }
                    }
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Colour flag 1 makes the line red; callers add the e_error or i_error suffix when the line
     * must end the operation.
     */
    private void enqueueErrorLine(int delay, String message) {
        pendingMessages.add(delay + "," + "1" + "," + message);
    }

    /**
     * Colour flag 0 gives a dark grey line; a leading 0 or 1 in the text marks the last success
     * step.
     */
    private void enqueueLine(int delay, String message) {
        pendingMessages.add(delay + "," + "0" + "," + message);
    }

    /**
     * Rounds to the nearest pixel using the system display density. Example: at density 2.75, 5 dp
     * gives 13.75 + 0.5 = 14.25, which is truncated to 14.
     */
    public static int dpToPx(float dpValue) {
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Message 1 is sent before the first line is queued. When this runs on the handler's own
     * thread, the message is handled on a later looper pass, so the initialising line is already
     * in the queue when the handler looks.
     */
    private void startExport() {
        messageHandler.sendEmptyMessageDelayed(1, 0);
        activity.enqueueLine(2, "初始化中...");
        // Each exporter callback only queues text, so the delays chosen here, not the real speed
        // of the export, set how long each line stays on the bar. The success path ends with the
        // line prefixed 0 in onSaveFinished, and every failure callback queues an e_error line.
        ArchiveExporter.exportArchive(activity, getIntent(), new ArchiveExporter.ExportListener() {

            @Override
            public void onZipped() {
                activity.enqueueLine(1, "存档压缩成功");
            }

            @Override
            public void onParamsChecked() {
                activity.enqueueLine(1, "参数检查成功");
            }

            @Override
            public void onSaveStarted() {
                activity.enqueueLine(1, "开始保存存档...");
            }

            @Override
            public void onCopyError(String message) {
                activity.enqueueErrorLine(1, message + "e_error");
            }

            @Override
            public void onZipFailed(String message) {
                activity.enqueueErrorLine(1, message + "e_error");
            }

            @Override
            public void onCopyStarted() {
                activity.enqueueLine(1, "开始复制存档...");
                activity.enqueueLine(3, "复制存档中...");
            }

            @Override
            public void onSaveFinished() {
                activity.enqueueLine(2, "存档保存中...");
                activity.enqueueLine(1, "0存档保存完成!请稍等!");
            }

            @Override
            public void onSaveError(String message) {
                activity.enqueueErrorLine(1, message + "e_error");
            }

            @Override
            public void onImportError(String message) {
                activity.enqueueErrorLine(1, message + "e_error");
            }

            // Export ignores this callback, so these messages never appear in the log.
            @Override
            public void onImportMessage(String message) {
            }

            @Override
            public void onCopyFinished() {
                activity.enqueueLine(1, "存档复制成功");
            }

            @Override
            public void onCheckingParams() {
                activity.enqueueLine(1, "开始检查参数...");
            }

            @Override
            public void onCopied() {
                activity.enqueueLine(1, "开始压缩存档...");
                activity.enqueueLine(2, "存档压缩中...");
            }
        });
    }

    /**
     * Shown when the countdown reaches an e_error line. Unlike the import error dialog it has no
     * early return, and OK finishes with RESULT_OK plus the error_message extra.
     */
    private void showExportError(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("存档导出发生错误:" + message + ",请联系客服！");
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.putExtra("error_message", message);
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            }
        });
        builder.create().show();
    }

    private void finishWithVersionInfo() {
        // 成功后延迟两秒结束，返回当前版本信息
        MainThreadHandler.postOnMainDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                final PackageManager packageManager = activity.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = null;
                    try {
                        String packageName = activity.getPackageName();
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    if (packageInfo != null) {
                        intent.putExtra("versionCode", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode));
                        intent.putExtra("versionName", packageInfo.versionName);
                    }
                }
                activity.setResult(99, intent);
                activity.finish();
            }
        }, 2000);
    }

    /**
     * Looks up the app's own package and icon on a new thread and posts the result back; a null
     * icon leaves a black background on the icon view.
     */
    private void loadGameIcon() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = null;
                    try {
                        String packageName = getPackageName();
                        packageInfo = packageManager.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                    if (packageInfo != null) {
                        final Drawable icon = AppIconUtils.findAppIcon(activity, getPackageName());
                        MainThreadHandler.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (icon != null) {
                                    activity.gameIcon.setImageDrawable(icon);
                                } else {
                                    activity.gameIcon.setBackgroundColor(Color.parseColor("#000000"));
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Wires the back arrow to onBackPressed and fills the game name and current version from the
     * package manager. For import it also shows the archive version, date and description from the
     * intent extras, using a fixed placeholder for each one that is missing or empty.
     */
    @SuppressLint("SetTextI18n")
    private void populateInfo(boolean isImport) {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            PackageInfo packageInfo = null;
            try {
                String packageName = getPackageName();
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (packageInfo != null) {
                loadGameIcon();
                final String gameName = packageManager.getApplicationLabel(getApplicationInfo()).toString();
                final String versionName = packageInfo.versionName;
                activity.gameName.setText(gameName);
                activity.gameVersionName.setText("当前版本：" + versionName);
            }
        }
        if (isImport) {
            String archiveVersion = getIntent().getStringExtra("versionName");
            if (!TextUtils.isEmpty(archiveVersion)) {
                activity.archiveVersion.setText(archiveVersion);
            } else {
                activity.archiveVersion.setText("存档版本未知");
            }
            String archiveDate = getIntent().getStringExtra("archiveDate");
            if (!TextUtils.isEmpty(archiveDate)) {
                activity.archiveDate.setText(archiveDate);
            } else {
                activity.archiveDate.setText("存档日期未知");
            }
            String archiveDescription = getIntent().getStringExtra("archiveDescription");
            if (!TextUtils.isEmpty(archiveDescription)) {
                activity.archiveDescription.setText(archiveDescription);
            } else {
                activity.archiveDescription.setText("暂无存档描述");
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back always reports a cancelled archive with RESULT_OK, even mid-operation.
        intent.putExtra("error_message", "用户取消了存档");
        activity.setResult(RESULT_OK, intent);
        activity.finish();
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Each init step looks up views by tag in the asset-loaded layout and loads their images; all
     * of these fields must be set before applyMode or populateInfo use them.
     */
    private void bindViews(View rootView) {
        initExportBackground(rootView);
        initImportBackground(rootView);
        initBack(rootView);
        initBaseInfo(rootView);
        initContent(rootView);
        initArchiveInfo(rootView);
        initProgress(rootView);
    }

    /**
     * Order matters here: the activity field, the asset-loaded layout and the view fields are set
     * before applyMode uses them, and the operation itself is delayed two seconds on the back
     * button's message queue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityInitializer.initialize(this.activity);

        View activityRootView = ArchiveAssets.getInstance(this.activity).loadView("aw_activity_archive.xml");
        setContentView(activityRootView);
        bindViews(activityRootView);

        String operationType = getIntent().getStringExtra("operation_type");
        if (operationType.equals("Export")) applyMode(true);
        if (operationType.equals("Import")) applyMode(false);
        this.backButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back within the first two seconds finishes the screen before anything starts.
                if (!isFinishing()) {
                    startOperation();
                }
            }
        }, 2000);
    }

    /**
     * The bitmap is loaded by file name through ArchiveAssets, as are the other images on this
     * screen.
     */
    private void initExportBackground(View rootView) {
        this.exportBackground = rootView.findViewWithTag("iv_background_export");
        this.exportBackground.setImageBitmap(ArchiveAssets.getInstance(this.activity).loadBitmap("bg_archive_export.png"));
    }

    private void initImportBackground(View rootView) {
        this.importBackground = rootView.findViewWithTag("iv_background_import");
        this.importBackground.setImageBitmap(ArchiveAssets.getInstance(this.activity).loadBitmap("bg_archive_import.png"));
    }

    private void initBack(View rootView) {
        this.backButton = rootView.findViewWithTag("iv_back");
        this.backButton.setImageBitmap(ArchiveAssets.getInstance(this.activity).loadBitmap("icon_back.png"));
    }

    private void initBaseInfo(View rootView) {
        this.gameIcon = rootView.findViewWithTag("iv_game_icon");
        this.gameName = rootView.findViewWithTag("tv_game_name");
        this.gameVersionName = rootView.findViewWithTag("tv_game_version_name");
    }

    /**
     * Both inner card layouts share the same asset drawable; the outer rl_ views get their shadow
     * later, in applyMode, for import only.
     */
    private void initContent(View rootView) {
        this.importPart1 = rootView.findViewWithTag("rl_import_part_1");
        this.importPart1Layout = rootView.findViewWithTag("ll_import_part_1");
        this.importPart1Layout.setBackgroundDrawable(ArchiveAssets.getInstance(this.activity).loadDrawable("aw_content_bg.xml"));
        this.importPart2 = rootView.findViewWithTag("rl_import_part_2");
        this.importPart2Layout = rootView.findViewWithTag("ll_import_part_2");
        this.importPart2Layout.setBackgroundDrawable(ArchiveAssets.getInstance(this.activity).loadDrawable("aw_content_bg.xml"));
    }

    private void initArchiveInfo(View rootView) {
        this.archiveVersion = rootView.findViewWithTag("tv_archive_version");
        this.archiveDate = rootView.findViewWithTag("tv_archive_date");
        this.archiveDescription = rootView.findViewWithTag("tv_archive_description");
    }

    /**
     * The progress drawable comes from an asset file; runCountdown later sets values from 0 to 100
     * on this bar.
     */
    private void initProgress(View rootView) {
        this.statusHint = rootView.findViewWithTag("tv_status_hint");
        this.statusProgressBar = rootView.findViewWithTag("pb_status");
        this.statusProgressBar.setProgressDrawable(ArchiveAssets.getInstance(this.activity).loadDrawable("aw_progress_bar_bg.xml"));
    }

    /**
     * Starts the loop in the same way as startExport. onExtracted queues every remaining success
     * line at once, ending with the line prefixed 1 that triggers the restart prompt, so 1 + 1 + 4
     * + 1 = 7 seconds of timed lines follow the extraction.
     */
    private void startImport() {
        messageHandler.sendEmptyMessageDelayed(1, 0);
        activity.enqueueLine(2, "初始化中...");
        ArchiveImporter.importArchive(activity, getIntent(), new ArchiveImporter.ImportListener() {

            @Override
            public void onExtracted() {
                activity.enqueueLine(1, "存档解压完成");
                activity.enqueueLine(1, "开始存档导入");
                activity.enqueueLine(4, "存档导入中...");
                activity.enqueueLine(1, "1存档导入完成");
            }

            @Override
            public void onParamsChecked() {
                activity.enqueueLine(1, "参数检查成功");
            }

            @Override
            public void onSaveStarted() {
                activity.enqueueLine(1, "开始复制存档...");
                activity.enqueueLine(3, "复制存档中...");
            }

            @Override
            public void onSaveError(String message) {
                activity.enqueueErrorLine(1, message + "i_error");
            }

            // A conflict does not wait its turn in the queue and shows its dialog at once.
            @Override
            public void onConflict() {
                showOccupiedError();
            }

            @Override
            public void onExtractStarted() {
                activity.enqueueLine(1, "开始解压存档");
                activity.enqueueLine(1, "存档解压中...");
            }

            @Override
            public void onSaveFinished() {
                activity.enqueueLine(1, "存档复制成功");
            }

            @Override
            public void onError(String message) {
                activity.enqueueErrorLine(1, message + "i_error");
            }

            @Override
            public void onImportError(String message) {
                activity.enqueueErrorLine(1, message + "i_error");
            }

            // Queued as a red line but without a suffix, so it is shown and the loop moves on.
            @Override
            public void onImportMessage(String message) {
                activity.enqueueErrorLine(1, message);
            }

            @Override
            public void onCheckingParams() {
                activity.enqueueLine(1, "开始检查参数...");
            }
        });
    }
}
