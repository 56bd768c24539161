/*
 * Runs an archive export or import chosen by the "operation_type" extra and plays its progress as
 * a timed series of status lines. The exporter or importer listener only adds "seconds,flag,text"
 * entries to messageQueue, and messageHandler takes one entry at a time. It appends the entry's
 * text to the status view and starts a countdown that fills the progress bar over those seconds. A
 * countdown that ends without a marker posts the next handler message. A success marker ends the
 * screen with a result, while an error marker opens a dialog that returns RESULT_CANCELED with
 * "error_message". The operation starts two seconds after onCreate binds the views.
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

public class NcArchiveActivity extends Activity{
	//----------------控件----------------
	//----------导出----------
	private ImageView exportBackground;
	//----------导入----------
	private ImageView importBackground;
	//----------公共----------
	private ImageView backButton;
	private ImageView gameIcon;
	private TextView gameNameText;
	private TextView gameVersionText;
	private View importPart1Layout;
	private View importPart2Layout;
	private View importPart1Background;
	private View importPart2Background;
	private TextView archiveVersionText;
	private TextView archiveDateText;
	private TextView archiveDescriptionText;
	private TextView statusHintText;
	private ProgressBar statusProgressBar;
	//----------适配导入导出----------
	/**
	 * 处理进度条，动画展示标志切换和信息分割传输
	 */
	protected Handler messageHandler = new Handler(new Handler.Callback() {
		// The handler is created while the activity is constructed on the main thread, so its
		// messages are handled on the main looper, the same thread that posts the first message.
		@Override
		public boolean handleMessage(Message msg) {
			// 检查消息类型是否为1；页面已结束（按了返回）则不再处理，轮询随之停止
			if (msg.what == 1 && !isFinishing()) {
				// 检查是否有待处理的消息
				if (messageQueue.size() != 0) {
					// 分割消息数据（只按前两个逗号分割，提示信息保留自身的逗号）
					final String[] messageData = messageQueue.get(0).split(",", 3);
					// 从消息数据中解析出倒计时时间
					int countdownTime = Integer.parseInt(messageData[0]);
					// 从消息数据中获取提示信息
					String fileInfo = messageData[2];
					// 初始化标志变量
					int errorFlag = -1;
					// An entry like "1,0,0存档保存完成" splits into "1", "0" and "0存档保存完成": one second,
					// plain colour, and a text whose leading "0" sets successFlag to 0 (export
					// success). A leading "1" sets it to 1 (import success), and the digit is
					// removed before display.
					int successFlag;
					// 根据提示信息的前缀设置标志
					if (fileInfo.startsWith("0")||fileInfo.startsWith("1")) {
						successFlag = fileInfo.startsWith("0") ? 0 : -1;
						successFlag = fileInfo.startsWith("1") ? 1 : successFlag;
						// 移除提示信息的前缀
						fileInfo = fileInfo.substring(1);
					} else {
						successFlag = -1;
					}
					// 检查提示信息是否以错误后缀结束
					if (fileInfo.endsWith("error")) {
						// The suffix "e_error" gives errorFlag 0 (export) and "i_error" gives 1
						// (import); both are seven characters, so "disk fulle_error" becomes "disk
						// full" with errorFlag 0.
						errorFlag = fileInfo.endsWith("e_error") ? 0 : errorFlag;
						errorFlag = fileInfo.endsWith("i_error") ? 1 : errorFlag;
						// 移除提示信息的错误后缀
						fileInfo = fileInfo.substring(0, fileInfo.length() - 7);
					}
					// 供内部类使用的副本
					final String finalFileInfo = fileInfo;
					// 将要显示的文本添加到状态文本视图中
					MainThreadHandler.postOnMain(new Runnable() {
						@Override
						public void run() {
							SpannableString spannableString = new SpannableString("\n"+ finalFileInfo);
							// The middle field picks the colour: "0" from enqueueMessage gives
							// dark grey, and "1" from enqueueFlaggedMessage gives red, whether or
							// not the text is an error.
							if (messageData[1].equals("0")){
								ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#333333"));
								spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								statusHintText.append(spannableString);
							}else {
								ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
								spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								statusHintText.append(spannableString);
							}
						}
					});
					// 根据标志开始倒计时
					startCountdown(countdownTime*1000, successFlag, errorFlag, fileInfo);
					// 从消息队列中移除已处理的消息
					messageQueue.remove(0);
				}else{
					// With nothing queued yet, a blue waiting line is added and the queue is
					// checked again one second later, which adds one such line per second until an
					// entry arrives.
					MainThreadHandler.postOnMain(new Runnable() {
						@Override
						public void run() {
							SpannableString spannableString = new SpannableString("\n"+ "检查中...");
							ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#0079FE"));
							spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							statusHintText.append(spannableString);
						}
					});
					messageHandler.sendEmptyMessageDelayed(1,1000);
				}
			}
			return true;
		}
	});
	/**
	 * 导入导出UI控制消息队列，每项为"秒数,是否错误,文本"
	 */
	private List<String> messageQueue =new ArrayList<>();

	//----------------UI----------------

	//----------适配导入导出----------
	private void setPanelsForMode(boolean isExport) {
		// Hides the widgets of the other mode, and in import mode gives both import panels a
		// rounded shadow of 5 dp radius and 5 dp spread; only import mode fills in the archive
		// details.
		if (isExport) {
			importBackground.setVisibility(View.GONE);
			importPart1Layout.setVisibility(View.GONE);
			importPart2Layout.setVisibility(View.GONE);
		} else {
			exportBackground.setVisibility(View.GONE);
			int radius = dipToPx(5);
			int shadowColor = Color.parseColor("#0d000000");
			int shadow = dipToPx(5);
			int direction = 0;
			int sides = 15;
			RoundShadowDrawable.setRoundShadowBackground(importPart1Layout, direction, radius, shadowColor, shadow, 0, sides);
			RoundShadowDrawable.setRoundShadowBackground(importPart2Layout, direction, radius, shadowColor, shadow, 0, sides);
		}
		bindGameInfo(!isExport);
	}
	/**
	 * Needs the "operation_type" extra; a value other than "Export" or "Import" starts nothing, so
	 * no entries ever arrive.
	 */
	private void dispatchOperation(){
		Intent intent = getIntent();
		String operationType = intent.getStringExtra("operation_type");
		if(operationType.equals("Export")){
			startExport();
		}
		if(operationType.equals("Import")){
			startImport();
		}
	}
	//----------公共----------
	private void updateProgress(final int progress){
		MainThreadHandler.postOnMain(new Runnable() {
			@Override
			public void run() {
				statusProgressBar.setProgress(progress);
			}
		});
	}
	/**
	 * The dialog can't be dismissed, and its button ends the whole process, not just this screen,
	 * without setting a result for the caller.
	 */
	private void showRestartDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(NcArchiveActivity.this);
		builder.setTitle("温馨提示");
		builder.setMessage("导入存档成功,请重启游戏");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//结束进程
				System.exit(0);
			}
		});
		AlertDialog dialog= builder.create();
		dialog.show();
	}
	/**
	 * 倒计时及状态控制
	 */
	private void startCountdown(final int millisInFuture, final int successFlag, final int errorFlag, final String message) {
		// An entry's seconds arrive here as milliseconds, for example 3 becomes 3000, with a tick
		// every hundredth of that, here 30 ms, so the bar moves in roughly 1% steps and the next
		// entry waits until this timer ends.
		new CountDownTimer(millisInFuture, millisInFuture/100) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Gives the percent elapsed. With 2000 ms the interval is 20, and 1500 ms left gives
				// 100 - 75 = 25.
				int progress=(int)(100-(millisUntilFinished/(millisInFuture/100)));
				updateProgress(progress);
			}
			@Override
			public void onFinish() {
				// Nothing more is shown once the screen is finished.
				if (isFinishing()) {
					return;
				}
				// Plain entries chain to the next queue item, while a success or error entry posts
				// nothing further and so ends the series.
				if(successFlag==-1 && errorFlag==-1){
					messageHandler.sendEmptyMessageDelayed(1,0);
				}else{
					if(successFlag > -1){
						if(successFlag==0){
							finishExportSuccess();
						}else{
							onImportSuccess();
						}
					}
					if(errorFlag > -1){
						if(errorFlag==0){
							showExportError(message);
						}else{
							showImportError(message);
						}
					}
				}
			}
		}.start();
	}
	/**
	 * 将信息任务加入队列
	 */
	private void enqueueFlaggedMessage(int delay, String message) {
		// Entries have the form "seconds,flag,text"; for example, enqueueFlaggedMessage(1,
		// "xe_error") adds "1,1,xe_error". The flag only makes the line red, while success and
		// error come from the text's prefix and suffix.
		messageQueue.add(delay+",1,"+message);
	}
	private void enqueueMessage(int delay, String message) {
		messageQueue.add(delay+",0,"+message);
	}
	/**
	 * 分辨率转换
	 * @param dip dp
	 */
	public static int dipToPx(float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 2.75 gives
		// 13.75 + 0.5 = 14.25, so 14 px. The density comes from the system display metrics.
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
	//----------导出----------
	private void startExport(){
		// The message is posted before the first entry is added, but both run on the main thread,
		// so the entry is already queued when the message is handled.
		messageHandler.sendEmptyMessageDelayed(1,0);
		enqueueMessage(2, "初始化中...");

		// Listener events only queue display entries: failures get the "e_error" suffix so the
		// handler routes them to showExportError, and "0存档保存完成" marks success after a two-second
		// saving line.
		ArchiveExporter.exportArchive(NcArchiveActivity.this, getIntent(), new ArchiveExporter.ExportListener() {
			@Override
			public void onZipped() {
				enqueueMessage(1, "存档压缩成功");
			}
			@Override
			public void onParamsChecked() {
				enqueueMessage(1, "参数检查成功");
			}
			@Override
			public void onSaveStarted() {
				enqueueMessage(1, "开始保存存档...");
			}
			@Override
			public void onCopyError(String message) {
				enqueueFlaggedMessage(1, message + "e_error");
			}
			@Override
			public void onZipFailed(String message) {
				enqueueFlaggedMessage(1, message + "e_error");
			}
			@Override
			public void onCopyStarted() {
				enqueueMessage(1, "开始复制存档...");
				// Both lines are queued at once, so the three-second copying line plays after the
				// one-second start line no matter how long the copy really takes.
				enqueueMessage(3, "复制存档中...");
			}
			@Override
			public void onSaveFinished() {
				enqueueMessage(2, "存档保存中...");
				enqueueMessage(1, "0存档保存完成");
			}
			@Override
			public void onSaveError(String message) {
				enqueueFlaggedMessage(1, message + "e_error");
			}
			@Override
			public void onImportError(String message) {
				enqueueFlaggedMessage(1, message + "e_error");
			}
			@Override
			public void onImportMessage(String message) {
			}
			@Override
			public void onCopyFinished() {
				enqueueMessage(1, "存档复制成功");
			}
			@Override
			public void onCheckingParams() {
				enqueueMessage(1, "开始检查参数...");
			}
			@Override
			public void onCopied() {
				enqueueMessage(1, "开始压缩存档...");
				enqueueMessage(2, "存档压缩中...");
			}
		});
	}
	private void showExportError(final String message) {
		AlertDialog.Builder builder=new AlertDialog.Builder(NcArchiveActivity.this);
		builder.setTitle("温馨提示");
		builder.setMessage("存档导出发生错误:"+message+",请联系客服！");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog can't be cancelled, so this button is the only way out; the caller
				// gets RESULT_CANCELED and the message without its suffix.
				Intent result=new Intent();
				result.putExtra("error_message",message);
				setResult(RESULT_CANCELED,result);
				NcArchiveActivity.this.finish();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	private void finishExportSuccess() {
		// Waits two seconds more before returning RESULT_OK; versionCode is sent as a string, from
		// getLongVersionCode on API 28 and later and from the int versionCode before that.
		MainThreadHandler.postOnMainDelayed(new Runnable() {
			@Override
			public void run() {
				Intent result = new Intent();
				PackageManager packageManager = getPackageManager();
				if (packageManager != null) {
					PackageInfo packageInfo = null;
					try {
						packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException ignored) {}
					if (packageInfo != null) {
						String versionCode = String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode) ;
						result.putExtra("versionCode", versionCode);
						result.putExtra("versionName", packageInfo.versionName);
					}
				}
				// The version extras are added only if the package info could be read.
				setResult(RESULT_OK,result);
				NcArchiveActivity.this.finish();
			}
		},2000L);
	}
	//----------导入----------
	private void startImport(){
		messageHandler.sendEmptyMessageDelayed(1,0);
		enqueueMessage(2, "初始化中...");
		// Works like startExport, but failures carry the "i_error" suffix so they reach
		// showImportError, and "1存档导入完成" marks success.
		ArchiveImporter.importArchive(NcArchiveActivity.this, getIntent(), new ArchiveImporter.ImportListener() {
			@Override
			public void onExtracted() {
				// All four remaining import lines are queued together once extraction is reported,
				// so the four-second importing line and the success entry play out on their own
				// timers.
				enqueueMessage(1, "存档解压完成");
				enqueueMessage(1, "开始存档导入");
				enqueueMessage(4, "存档导入中...");
				enqueueMessage(1, "1存档导入完成");
			}
			@Override
			public void onParamsChecked() {
				enqueueMessage(1, "参数检查成功");
			}
			@Override
			public void onSaveStarted() {
				enqueueMessage(1, "开始复制存档...");
				enqueueMessage(3, "复制存档中...");
			}
			@Override
			public void onError(String message) {
				enqueueFlaggedMessage(1, message + "i_error");
			}
			@Override
			public void onConflict() {}
			@Override
			public void onExtractStarted() {
				enqueueMessage(1, "开始解压存档");
				enqueueMessage(1, "存档解压中...");
			}
			@Override
			public void onSaveFinished() {
				enqueueMessage(1, "存档复制成功");
			}
			@Override
			public void onSaveError(String message) {
				enqueueFlaggedMessage(1, message + "i_error");
			}
			@Override
			public void onImportError(String message) {
				enqueueFlaggedMessage(1, message + "i_error");
			}
			@Override
			public void onImportMessage(String message) {
				// Importer messages show in red but carry no suffix, so the series goes on after
				// them.
				enqueueFlaggedMessage(1, message);
			}
			@Override
			public void onCheckingParams() {
				enqueueMessage(1, "开始检查参数...");
			}
		});
	}
	private void showImportError(final String message){
		AlertDialog.Builder builder=new AlertDialog.Builder(NcArchiveActivity.this);
		builder.setTitle("温馨提示");
		builder.setMessage("存档导入发生错误:"+message+",请联系客服！");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent result=new Intent();
				result.putExtra("error_message",message);
				setResult(RESULT_CANCELED,result);
				NcArchiveActivity.this.finish();
			}
		});
		AlertDialog dialog=builder.create();
		dialog.show();
	}
	private void onImportSuccess(){
		MainThreadHandler.postOnMain(new Runnable() {
			@Override
			public void run() {
				//导入成功
				showRestartDialog();
			}
		});
	}
	//----------初始化----------
	private void loadGameIcon(){
		// Runs on a new thread because findAppIcon reaches getAppIcon, which throws on the main
		// thread; the view update is posted back to the main thread, and a null icon gives a black
		// background instead.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PackageManager packageManager = getPackageManager();
				if (packageManager != null) {
					PackageInfo packageInfo = null;
					try {
						packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException ignored) {}
					if (packageInfo != null) {
						final Drawable icon = AppIconUtils.findAppIcon(NcArchiveActivity.this,getPackageName());
						MainThreadHandler.postOnMain(new Runnable() {
							@Override
							public void run() {
								if (icon != null) {
									gameIcon.setImageDrawable(icon);
								} else {
									gameIcon.setBackgroundColor(Color.parseColor("#000000"));
								}
							}
						});
					}
				}
			}
		}).start();
	}
	@SuppressLint("SetTextI18n")
	private void bindGameInfo(boolean isImport){
		// The on-screen back button takes the same cancel path as the system back key. In import
		// mode the archive fields come from the "versionName", "archiveDate" and
		// "archiveDescription" extras, with placeholder text when an extra is null or empty.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException ignored) {}
			if (packageInfo != null) {
				loadGameIcon();
				String appName = packageManager.getApplicationLabel(getApplicationInfo()).toString();
				gameNameText.setText(appName);
				String versionName = packageInfo.versionName;
				gameVersionText.setText("当前版本："+versionName);
			}
		}
		if(isImport){
			Intent intent = getIntent();
			String versionName = intent.getStringExtra("versionName");
			if (!TextUtils.isEmpty(versionName)){
				archiveVersionText.setText(versionName);
			}else {
				archiveVersionText.setText("存档版本未知");
			}
			String archiveDate = intent.getStringExtra("archiveDate");
			if (!TextUtils.isEmpty(archiveDate)){
				archiveDateText.setText(archiveDate);
			}else {
				archiveDateText.setText("存档日期未知");
			}
			String archiveDescription = intent.getStringExtra("archiveDescription");
			if (!TextUtils.isEmpty(archiveDescription)){
				archiveDescriptionText.setText(archiveDescription);
			}else {
				archiveDescriptionText.setText("暂无存档描述");
			}
		}
	}
	/**
	 * Views are found by tag, not by id, so the layout must give each of these views its tag; a
	 * failed ArchiveAssets load passes null to the setter.
	 */
	private void bindViews(View rootView){
		exportBackground = rootView.findViewWithTag("iv_background_export");
		exportBackground.setImageBitmap(ArchiveAssets.getInstance(this).loadBitmap("bg_archive_export.png"));
		importBackground = rootView.findViewWithTag("iv_background_import");
		importBackground.setImageBitmap(ArchiveAssets.getInstance(this).loadBitmap("bg_archive_import.png"));
		backButton = rootView.findViewWithTag("iv_back");
		backButton.setImageBitmap(ArchiveAssets.getInstance(this).loadBitmap("icon_back.png"));
		gameIcon = rootView.findViewWithTag("iv_game_icon");
		gameNameText = rootView.findViewWithTag("tv_game_name");
		gameVersionText = rootView.findViewWithTag("tv_game_version_name");
		importPart1Layout = rootView.findViewWithTag("rl_import_part_1");
		importPart1Background = rootView.findViewWithTag("ll_import_part_1");
		importPart1Background.setBackgroundDrawable(ArchiveAssets.getInstance(this).loadDrawable("aw_content_bg.xml"));
		importPart2Layout = rootView.findViewWithTag("rl_import_part_2");
		importPart2Background = rootView.findViewWithTag("ll_import_part_2");
		importPart2Background.setBackgroundDrawable(ArchiveAssets.getInstance(this).loadDrawable("aw_content_bg.xml"));
		archiveVersionText = rootView.findViewWithTag("tv_archive_version");
		archiveDateText = rootView.findViewWithTag("tv_archive_date");
		archiveDescriptionText = rootView.findViewWithTag("tv_archive_description");
		statusHintText = rootView.findViewWithTag("tv_status_hint");
		statusProgressBar = rootView.findViewWithTag("pb_status");
		statusProgressBar.setProgressDrawable(ArchiveAssets.getInstance(NcArchiveActivity.this).loadDrawable("aw_progress_bar_bg.xml"));
	}
	//----------重写----------
	@Override
	public void onBackPressed() {
		// The on-screen back button also reaches this method, through bindGameInfo.
		Intent result=new Intent();
		result.putExtra("error_message","用户取消了存档");
		// The caller gets the cancel reason in "error_message".
		setResult(RESULT_CANCELED,result);
		NcArchiveActivity.this.finish();
		super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityInitializer.initialize(this);

		setContentView(R.layout.aw_activity_archive);
		Window window = getWindow();
		View decorView = window.getDecorView();
		View contentView = decorView.findViewById(android.R.id.content);
		//加载控件
		bindViews(contentView);

		Intent intent = getIntent();
		String intentOperation = intent.getStringExtra("operation_type");

		//设置页面UI
		if(intentOperation.equals("Export")){
			// Only "Export" and "Import" set up the panels; with any other value both panel sets
			// stay visible.
			setPanelsForMode(true);
		}
		if(intentOperation.equals("Import")){
			setPanelsForMode(false);
		}

		// Posting through a view runs dispatchOperation on the main thread two seconds after
		// creation.
		backButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Back within the first two seconds finishes the screen before anything starts.
				if (!isFinishing()) {
					dispatchOperation();
				}
			}
		},2000L);
	}
}
