/*
 * Runs a screen-region translation flow as one process-wide instance. startWithViews attaches a
 * TranslateViewGroup, or adopts one the caller passes in. Each click on that view goes through
 * onTranslateClicked, which either asks for screen-capture permission and builds a ScreenCapture,
 * or hands a file path to an external PairCallback. processScreenshot crops the captured bitmap to
 * the saved selection, saves it as a PNG and sends it through OcrClient; the JSON reply comes back
 * on responseCallback and is shown as text or as positioned results. The busy flag admits one
 * request at a time, and release undoes start so that start can run again.
 */
package com.norvinor.translate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.norvinor.translate.model.TranslateParams;
import com.norvinor.translate.net.TextCallback;
import com.norvinor.translate.callback.PairCallback;
import com.norvinor.translate.callback.Request;
import com.norvinor.translate.callback.StringCallback;
import com.norvinor.translate.api.OcrClient;
import com.norvinor.translate.service.ScreenShooterService;
import com.norvinor.translate.util.HtmlEntityUtils;
import com.norvinor.translate.util.ImageUtils;
import com.norvinor.translate.util.LogUtils;
import com.norvinor.translate.util.result.ActivityResultHelper;
import com.norvinor.translate.util.result.ResultCallback;
import com.norvinor.translate.view.TranslateViewGroup;
import com.norvinor.util.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks it hands out: ResultCallback for the permission result, OnClickListener
 * for the overlay view, CaptureCallback for ScreenCapture and Request for the external capturer.
 */
public class TranslateManager
        implements ResultCallback, View.OnClickListener,
        ScreenCapture.CaptureCallback, Request {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile TranslateManager instance;

    /**
     * Held weakly so the singleton does not keep a finished activity alive; getActivity then
     * yields null, and callers drop UI updates or report an error.
     */
    private WeakReference<Activity> activityRef;
    private TranslateViewGroup translateView;
    private PairCallback screenshotCapturer;
    private TranslateParams translateRequest;
    private ScreenCapture screenCapturer;
    /**
     * The x and y shift passed with results to showTranslations; processScreenshot resets it to
     * 0,0 and sets it only when the screenshot covers part of the view.
     */
    private final int[] textOffset = {0, 0};
    /**
     * True when start created the overlay itself; release then removes it from its parent instead
     * of just hiding it.
     */
    private boolean ownsTranslateView = true;
    /**
     * Set while a capture or upload is in flight; onTranslateClicked refuses new work until
     * finishRequest or showErrorAndReset clears it.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    private OcrClient ocrClient;
    private StringCallback resultListener;
    private String screenshotDir;
    private Rect captureRect;
    /**
     * Source language for the request; the target language is fixed to "zh" in processScreenshot.
     */
    private String language = "auto";
    /**
     * With 0, handleResponse shows data.sumDst as plain text; any other value shows the
     * data.content array laid out on the view.
     */
    private int resultMode = 1;
    private boolean debugEnabled = true;
    /**
     * Makes a repeated start, or a release before start, a no-op.
     */
    private boolean running = false;
    /**
     * Both outcomes end in finishRequest, so busy is cleared and the uploaded screenshot is
     * deleted whether or not the call succeeded.
     */
    private final TextCallback responseCallback = new TextCallback() {
        @Override
        protected void onError(Throwable error) {
            super.onError(error);
            finishRequest();
        }

        @Override
        protected void onSuccess(String data) {
            super.onSuccess(data);
            showText("解析数据...", true);
            LogUtils.logDebug("response=" + data);
            handleResponse(data);
            finishRequest();
        }
    };

    /**
     * Runs on the UI thread when showResultArray is called from another thread; it re-reads
     * translateView because release may have cleared it in the meantime.
     */
    private void applyResultsToView(JSONArray array) {
        TranslateViewGroup resultView = translateView;
        if (resultView != null) {
            resultView.showTranslations(array, textOffset[0], textOffset[1]);
        }
    }

    private void finishRequest() {
        busy.set(false);
        // Empties the whole screenshot directory, which removes the PNG that was just uploaded
        // along with any older ones.
        StorageUtils.clearDirectory(getScreenshotDir());
    }

    /**
     * Checks in order that error_code is present, that it is 0, and then the payload the mode
     * needs. For example, {"error_code":54003} shows errorMessage(54003), and a reply without
     * error_code shows the network-error tip.
     */
    private void handleResponse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // isNull is true both for a missing key and for a JSON null, so a success reply must
            // carry error_code explicitly.
            if (root.isNull("error_code")) {
                showText("网络错误", true);
                return;
            }

            int errorCode = root.optInt("error_code", 0);
            if (errorCode != 0) {
                showText(errorMessage(errorCode), true);
                return;
            }

            // getJSONObject throws when data is absent; the catch below turns that into a
            // parse-error tip.
            JSONObject data = root.getJSONObject("data");
            if (resultMode == 0) {
                if (!data.isNull("sumDst")) {
                    // sumDst is HTML-entity decoded once, and the same decoded string goes to the
                    // view and to the listener.
                    String text = HtmlEntityUtils.decodeHtmlEntities(data.getString("sumDst"));
                    showText(text, false);
                    if (resultListener != null) {
                        resultListener.onValue(text);
                    }
                } else {
                    showText("翻译出错", true);
                }
                return;
            }

            JSONArray content = data.optJSONArray("content");
            if (content != null) {
                showResultArray(content);
                if (resultListener != null) {
                    // In array mode the listener receives the raw JSON text of content, not
                    // decoded strings.
                    resultListener.onValue(content.toString());
                }
            } else {
                showText("翻译出错", true);
            }
        } catch (JSONException e) {
            showText("JSON解析出错" + e, true);
            e.printStackTrace();
        }
    }

    /**
     * Cleared before each screenshot so that a shift left over from an earlier partial capture
     * does not move the new results.
     */
    private void resetTextOffset() {
        textOffset[1] = 0;
        textOffset[0] = 0;
    }

    /**
     * rect is the area of the view, in view coordinates, that the bitmap covers; with null, or
     * with a bitmap the size of the view, the selection is cropped as is.
     */
    private void processScreenshot(Bitmap capturedBitmap,Rect rect) {
        if (capturedBitmap == null) {
            showErrorAndReset("截图出错");
            return;
        }

        showText("处理截图...", true);
        resetTextOffset();
        // True when no external capturer was supplied; it goes to getSelectionRect as its second
        // argument and also forces the direct crop below.
        boolean useFullImage = isCallbackMissing();

        if (captureRect == null) {
            captureRect = new Rect();
        }
        translateView.getSelectionRect(captureRect, useFullImage);

        int viewWidth = translateView.getWidth();
        int viewHeight = translateView.getHeight();
        int captureWidth = capturedBitmap.getWidth();
        int captureHeight = capturedBitmap.getHeight();
        // Equal sizes mean selection coordinates are already bitmap coordinates, so no mapping is
        // needed.
        boolean sizeMatched = viewWidth == captureWidth && viewHeight == captureHeight;

        if (isDebugEnabled()) {
            String debugMessage = "translateViewGroup:(" + viewWidth + "," + viewHeight + ")"
                    + ",screenshot:(" + captureWidth + "," + captureHeight + ")"
                    + ",rect:" + captureRect.toString();
            if (sizeMatched) {
                LogUtils.logDebug(debugMessage);
            } else {
                LogUtils.logError(debugMessage);
            }
        }

        int left;
        int top;
        int width;
        int height;

        if (useFullImage || sizeMatched || rect==null) {
            left = captureRect.left;
            top = captureRect.top;
            width = captureRect.width();
            height = captureRect.height();
        } else {
            // The screenshot only covers part of the view: map the selection into the
            // screenshot's coordinates and remember where the results must be drawn
            if (captureWidth> viewWidth || captureHeight> viewHeight) {
                showErrorAndReset("截图出错:截图超过屏幕大小");
                return;
            }
            // Both deltas are non-negative after the check above; a non-zero value means the
            // bitmap is narrower or shorter than the view on that axis.
            int deltaWidth = Math.abs(captureWidth - viewWidth);
            int deltaHeight = Math.abs(captureHeight - viewHeight);
            if (deltaWidth != 0) {
                // A selection lying wholly to the right of, or left of, the captured strip has
                // nothing to crop.
                if (captureRect.left >= rect.right) {
                    showErrorAndReset("截图出错:截图不在屏幕内");
                    return;
                }
                if (captureRect.right <= rect.left) {
                    showErrorAndReset("截图出错:截图不在屏幕内");
                    return;
                }
                // Example with rect.left 100, rect.right 500 and selection 50..300: left is 0, the
                // width is 300-100=200 and textOffset[0] is 100-50=50. A selection of 150..300
                // gives left 50, width 150 and offset 0.
                left = captureRect.left <= rect.left ? 0 : captureRect.left - rect.left;
                // When the selection spans the whole strip, captureWidth keeps the full bitmap
                // width.
                if (captureRect.left > rect.left || captureRect.right < rect.right) {
                    if (captureRect.left <= rect.left) {
                        captureWidth = captureRect.right - rect.left;
                    } else if (captureRect.right < rect.right) {
                        captureWidth = captureRect.width();
                    } else {
                        // The selection starts inside the strip and runs past its right edge. For
                        // 150..600 against 100..500 the width is 500-150-1=349.
                        captureWidth = rect.right - captureRect.left - 1;
                    }
                }
                // The gap between the selection start and the strip start, so drawn results line
                // up with the cropped area inside the selection.
                textOffset[0] = captureRect.left >= rect.left ? 0 : rect.left - captureRect.left;
            } else {
                left = captureRect.left;
                captureWidth = captureRect.width();
            }

            // The vertical axis follows the same rules as the horizontal one, using top and
            // bottom.
            if (deltaHeight != 0) {
                if (captureRect.top >= rect.bottom) {
                    showErrorAndReset("截图出错:截图不在屏幕内");
                    return;
                }
                if (captureRect.bottom <= rect.top) {
                    showErrorAndReset("截图出错:截图不在屏幕内");
                    return;
                }
                top = captureRect.top <= rect.top ? 0 : captureRect.top - rect.top;
                if (captureRect.top > rect.top || captureRect.bottom < rect.bottom) {
                    if (captureRect.top <= rect.top) {
                        captureHeight = captureRect.bottom - rect.top;
                    } else if (captureRect.bottom < rect.bottom) {
                        captureHeight = captureRect.height();
                    } else {
                        captureHeight = rect.bottom - captureRect.top - 1;
                    }
                }
                textOffset[1] = captureRect.top >= rect.top ? 0 : rect.top - captureRect.top;
            } else {
                top = captureRect.top;
                captureHeight = captureRect.height();
            }

            width = captureWidth;
            height = captureHeight;
        }

        Bitmap croppedBitmap;
        try {
            // An IllegalArgumentException from crop, such as one for a region outside the bitmap,
            // is reported and clears busy.
            croppedBitmap = ImageUtils.crop(capturedBitmap, left, top, width, height, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            showErrorAndReset("截图出错，请重试");
            return;
        }

        // Named by the current millisecond time inside the screenshot directory, which
        // finishRequest empties after the reply.
        File outputFile = createCaptureFile();
        if (!ImageUtils.saveBitmapAtDefaultQuality(croppedBitmap, outputFile, Bitmap.CompressFormat.PNG, true)) {
            showErrorAndReset("保存图片出错");
            return;
        }

        showText("开始上传截图...", true);
        // Paste and erase are both sent as 0 on every request; only the language and the image
        // path change between requests.
        translateRequest.setLanguages(language, "zh");
        translateRequest.setImagePath(outputFile.getAbsolutePath());
        translateRequest.setPaste(0);
        translateRequest.setErase(0);

        // Created lazily and dropped by release, so setParams runs once per client; later requests
        // reuse that client with the same translateRequest object.
        if (ocrClient == null) {
            ocrClient = new OcrClient();
            ocrClient.setParams(translateRequest);
        }
        ocrClient.send(responseCallback);
    }

    /**
     * With replaceText true the message becomes tip text; with false it becomes result text. Calls
     * from other threads are posted to the activity's UI thread and are dropped once the activity
     * is gone.
     */
    private void showText(String message, boolean replaceText) {
        LogUtils.logError(message);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (translateView != null) {
                if (replaceText) {
                    translateView.setTipText(message);
                } else {
                    translateView.setResultText(message);
                }
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> showTextOnUi(replaceText, message));
            }
        }
    }

    private void showResultArray(JSONArray array) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (translateView != null) {
                translateView.showTranslations(array,
                        textOffset[0],
                        textOffset[1]);
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> applyResultsToView(array));
            }
        }
    }

    /**
     * On Android O and later a foreground service is started before asking for projection; the
     * user's answer arrives in onResult.
     */
    private void requestScreenCapturePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(new Intent(activity, ScreenShooterService.class));
        }
        ActivityResultHelper.startForResult(activity, createCaptureIntent(activity), this);
    }

    /**
     * Without an external capturer it clears the tip and lets ScreenCapture grab the screen after
     * delayMs. Otherwise the external capturer gets a fresh file path, with this as its Request.
     */
    private void startCapture(int delayMs) {
        if (isCallbackMissing()) {
            showText("", true);
            screenCapturer.startCapture(delayMs, this);
            return;
        }
        showText("开始截图", true);
        screenshotCapturer.onPair(newCaptureFilePath(),this);
    }

    /**
     * Maps service error codes to user-facing messages: the grouped codes share one message, and
     * unknown codes show their number.
     */
    private static String errorMessage(int code) {
        switch (code) {
            case 0:
                return "成功";
            case 52003:
                return "请检查appid是否正确或者百度翻译服务是否开通";
            case 52010:
                return "减少设备数量后重试";
            case 54003:
                return "请降低您的调用频率";
            case 54004:
                return "请前往百度翻译管理控制台为账户充值";
            case 58000:
                return "检查百度翻译服务个人资料里填写的IP地址是否正确，可前往开发者信息-基本信息修改";
            case 69004:
                return "识别内容为空,检查图片是否存在内容后重试";
            case 54000:
            case 54001:
            case 54005:
            case 58001:
            case 69008:
            case 69012:
                return "错误码" + code + "，请联系示例客服";
            default:
                return "未知错误" + code + "，请重试";
        }
    }

    private Intent createCaptureIntent(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager)
                activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.createScreenCaptureIntent();
    }

    /**
     * Unlike finishRequest, it leaves the screenshot directory untouched.
     */
    private void showErrorAndReset(String message) {
        showText(message, true);
        busy.set(false);
    }

    private Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public static TranslateManager getInstance() {
        if (instance == null) {
            synchronized (TranslateManager.class) {
                if (instance == null) {
                    instance = new TranslateManager();
                }
            }
        }
        return instance;
    }

    /**
     * A non-empty path is cached after the first lookup. Without an activity it returns "", which
     * is retried next time and makes newCaptureFilePath produce "/<millis>.png".
     */
    private String getScreenshotDir() {
        if (HtmlEntityUtils.isNullOrEmpty(screenshotDir)) {
            Activity activity = getActivity();
            if (activity != null) {
                screenshotDir = activity.getExternalFilesDir("screenshot").getAbsolutePath();
            } else {
                screenshotDir = "";
            }
        }
        return screenshotDir;
    }

    private File createCaptureFile() {
        return new File(newCaptureFilePath());
    }

    private String newCaptureFilePath() {
        return getScreenshotDir() + "/" + System.currentTimeMillis() + ".png";
    }

    private boolean isCallbackMissing() {
        return screenshotCapturer == null;
    }

    private void showAndroidVersionTip() {
        translateView.setTipText("翻译功能仅支持Android5.0以后版本");
    }

    private void showStartTip() {
        translateView.setTipText("点击开始翻译\n\n双击清除文本");
    }

    private void showTextOnUi(boolean replaceText, String message) {
        if (translateView != null) {
            if (replaceText) {
                translateView.setTipText(message);
            } else {
                translateView.setResultText(message);
            }
        }
    }

    /**
     * Stops the service, releases ScreenCapture, drops the external capturer and cancels the OCR
     * client, so the next click after a new start asks for permission again.
     */
    public void release() {
        if (!running) return;
        running = false;
        busy.set(false);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Activity activity = getActivity();
                if(activity!=null) {
                    activity.stopService(new Intent(activity, ScreenShooterService.class));
                }
            }

            if (screenCapturer != null) {
                screenCapturer.release();
                screenCapturer = null;
            }
            // An external capturer serves only the start that handed it in.
            screenshotCapturer = null;
            if (ocrClient != null) {
                ocrClient.cancel();
                ocrClient = null;
            }
            // An owned view is nulled only when it had a ViewGroup parent to be removed from.
            if (ownsTranslateView) {
                if (translateView != null) {
                    ViewParent parent = translateView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(translateView);
                        translateView = null;
                    }
                }
            } else {
                // An adopted view is hidden and its tip cleared but kept, because the caller owns
                // it.
                if (translateView != null) {
                    translateView.setVisibility(View.GONE);
                    showText("",true);
                }
            }
        } catch (Exception e) {
            // An exception here skips the remaining release steps and is only logged.
            LogUtils.logError("release 发生错误：" + e);
        }
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setResultMode(int mode) {
        this.resultMode = mode;
    }

    public void setResultListener(StringCallback listener) {
        this.resultListener = listener;
    }

    /**
     * The selection is saved before the busy check, so a click during a request still records the
     * rectangle.
     */
    public void onTranslateClicked() {
        if (!running) return;
        if (translateView != null) {
            translateView.saveSelectionRect();
        }

        if (busy.get()) {
            showText("等待翻译", true);
            return;
        }

        busy.set(true);
        // The first click with no capturer of either kind asks for permission; later clicks reuse
        // the stored ScreenCapture with a 100 ms delay.
        if (isCallbackMissing() && screenCapturer == null) {
            showText("申请权限中", true);
            Activity activity = getActivity();
            if (activity != null) {
                requestScreenCapturePermission(activity);
            } else {
                showErrorAndReset("意外错误，请重启APP");
            }
        } else {
            startCapture(100);
        }
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // A cancel and any other failure get different tips; both clear busy.
        if (resultCode != Activity.RESULT_OK || data == null) {
            showErrorAndReset(resultCode == Activity.RESULT_CANCELED ?
                    "请授予录屏权限" : "数据为空，请重试");
            return;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Built from the granted projection and kept until release, and its first capture
            // waits 800 ms instead of the usual 100 ms.
            screenCapturer = new ScreenCapture(activity, resultCode, data);
            startCapture(800);
        } else {
            showErrorAndReset("意外错误，请重启APP");
        }
    }

    @Override
    public void onCaptureFinished() {

    }

    @Override
    public void onCaptureSuccess(Bitmap bitmap) {
        // ScreenCapture results carry no covered area, so the selection is cropped as is.
        processScreenshot(bitmap,null);
    }

    @Override
    public void onCaptureError(String message) {
        showErrorAndReset(message);
    }

    @Override
    public void onCaptureStart() {
        // Marks the request busy again when a capture begins.
        busy.set(true);
    }

    @Override
    public void onClick(View view) {
        onTranslateClicked();
    }

    public void start(Activity activity, String apiKey, String signKey) {
        startWithViews(activity, apiKey, signKey, null,null);
    }

    /**
     * contentView and onDraw may each be null: a null view makes the manager create and own an
     * overlay, and a null onDraw means ScreenCapture is used.
     */
    public void startWithViews(Activity activity,
                               String apiKey,
                               String signKey,
                               TranslateViewGroup contentView,
                               PairCallback onDraw) {
        if (running) return;
        running = true;

        activityRef = new WeakReference<>(activity);
        // The request object survives release, and a new start only swaps in the new credentials.
        if (translateRequest == null) {
            translateRequest = new TranslateParams(apiKey, signKey);
        } else {
            translateRequest.setAppId(apiKey);
            translateRequest.setAppSecret(signKey);
        }

        if (contentView == null) {
            ownsTranslateView = true;
            // The overlay is added over android.R.id.content, filling the parent, so getWidth and
            // getHeight match the content area.
            ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            contentView = new TranslateViewGroup(activity);
            root.addView(contentView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            translateView = contentView;
        } else {
            ownsTranslateView = false;
            translateView = contentView;
            translateView.setVisibility(View.VISIBLE);
        }

        if (onDraw == null) {
            // Below Lollipop without an external capturer it shows the version tip and returns
            // before the click listener is set; running stays true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                translateView.post(this::showAndroidVersionTip);
                return;
            }
        } else {
            screenshotCapturer = onDraw;
        }

        translateView.setOnClickListener(this);
        translateView.post(this::showStartTip);
    }

}
