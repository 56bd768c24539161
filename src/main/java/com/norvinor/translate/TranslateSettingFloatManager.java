/*
 * Floating settings panel for screen translation that adds itself directly to the WindowManager.
 * initView builds it from a layout and drawables loaded by file name through ResourceLoader, and
 * finds child views by tag. The ID and secret fields save every edit to TranslatePrefs, the
 * language and result-layout rows update TranslateController and act as radio groups, and the
 * start button hands off to TranslateController. show and hide use the showing flag so the view is
 * added or removed only once.
 */
package com.norvinor.translate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.norvinor.util.DeviceUtils;

public class TranslateSettingFloatManager extends FrameLayout {

    /**
     * Kept for the listeners, which load bitmaps, save prefs and show toasts after construction.
     */
    private Context context;
    private WindowManager windowManager;
    /**
     * True while the view is in the window manager; it guards show and hide against a second add
     * or remove.
     */
    private boolean showing = false;


    //自动识别
    private ImageView autoIcon;
    //英语
    private ImageView enIcon;
    //日语
    private ImageView jpIcon;
    //德语
    private ImageView deIcon;
    //位置模式
    private ImageView locationIcon;
    //汇总模式
    private ImageView sumIcon;


    public TranslateSettingFloatManager(Context context) {
        super(context);
        this.context = context;
        // The window manager is fetched once here and used by show and hide.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initView(context);
    }

    /**
     * Opens the help topic in a browser. NEW_TASK is set because the context may not be an
     * Activity, and if no app can handle the intent, the error is only logged.
     */
    private void openHelpPage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri url = Uri.parse("https://m.gameforum.example/BbsTopic/85195");
        intent.setData(url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 重置语言选项选中状态
     */
    private void resetLanguageChecks(){
        // Sets all four language icons to unchecked; each caller then checks one, so exactly one
        // appears selected.
        autoIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
        enIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
        jpIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
        deIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
    }

    /**
     * 重置结果位置选项选中状态
     */
    private void resetLocationChecks(){
        // Same as above for the two result-layout icons.
        locationIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
        sumIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_uncheck.png"));
    }

    private void initView(Context context) {
        // Child views are looked up by tag strings such as titleView, so these tags must match the
        // ones in the loaded layout.
        View contentView = ResourceLoader.getInstance(context).loadLayout("aiwu_translate_setting.xml");
        contentView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_translate_bg.xml"));
        LayoutParams contentLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentLayoutParams.gravity = Gravity.CENTER;
        addView(contentView, contentLayoutParams);


        //title区域
        View titleView = contentView.findViewWithTag("titleView");
        // The title, content area and help link each get a drawable loaded by file name.
        titleView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_bg_translate_setting_title.xml"));
        //content区域
        View iContentView = contentView.findViewWithTag("contentView");
        iContentView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_translate_setting_content_bg.xml"));
        //API申请说明
        View applyApiView = contentView.findViewWithTag("applyApiView");
        applyApiView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_translate_setting_apply_stroke.xml"));
        applyApiView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelpPage();
            }
        });
        //关闭按钮
        ImageView closeView = (ImageView) contentView.findViewWithTag("closeView");
        // The close button only hides the panel and does not discard it, so show can add it again.
        closeView.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_close.png"));
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        //appId
        String appId = TranslatePrefs.getAppId(context);
        //appSecret
        String appSecret = TranslatePrefs.getAppSecret(context);
        //如果SharedPreferences的appId和appSecret未设置，则尝试取文件中的数据设置
        if(TextUtils.isEmpty(appId) && TextUtils.isEmpty(appSecret)){
            // The file is used only when both prefs are empty; if one is set, the other stays
            // empty.
            String[] strings = TranslateDataStore.readTranslateData();
            if(strings != null){
                appId = strings[0];
                appSecret = strings[1];
            }
        }
        //appId输入框
        EditText appIdView = (EditText) contentView.findViewWithTag("appIdView");
        // The watcher is added before setText below, so filling the field also fires
        // afterTextChanged and saves the shown value into prefs, including a value read from the
        // file.
        appIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                TranslatePrefs.setAppId(context, value);
            }
        });
        appIdView.setText(appId);
        // Moves the cursor to the end of the filled-in text.
        appIdView.setSelection(appId.length());
        //appSecret输入框
        EditText appSecretView = (EditText) contentView.findViewWithTag("appSecretView");
        // Works like the ID field: every edit, and the initial setText, is saved to prefs.
        appSecretView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                TranslatePrefs.setAppSecret(context, value);
            }
        });
        appSecretView.setText(appSecret);
        appSecretView.setSelection(appSecret.length());
        //自动识别
        View autoView = contentView.findViewWithTag("autoView");
        //英语
        View enView = contentView.findViewWithTag("enView");
        //日语
        View jpView = contentView.findViewWithTag("jpView");
        //德语
        View deView = contentView.findViewWithTag("deView");
        //自动识别图片
        autoIcon = (ImageView) contentView.findViewWithTag("autoIconView");
        //英语图片
        enIcon = (ImageView) contentView.findViewWithTag("enIconView");
        //日语图片
        jpIcon = (ImageView) contentView.findViewWithTag("jpIconView");
        //德语图片
        deIcon = (ImageView) contentView.findViewWithTag("deIconView");
        // Each language row clears all four icons, checks its own and passes its code to
        // TranslateController.
        autoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLanguageChecks();
                setImageViewCheck(autoIcon);
                TranslateController.getInstance().setLanguage("auto");
            }
        });
        enView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLanguageChecks();
                setImageViewCheck(enIcon);
                TranslateController.getInstance().setLanguage("en");
            }
        });
        jpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLanguageChecks();
                setImageViewCheck(jpIcon);
                TranslateController.getInstance().setLanguage("jp");
            }
        });
        deView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLanguageChecks();
                setImageViewCheck(deIcon);
                TranslateController.getInstance().setLanguage("de");
            }
        });
        //设置目标语言
        resetLanguageChecks();
        // The language comes from TranslateController. The default branch comes first, but the
        // switch still tests the cases, so "auto" and any unknown code check the auto icon.
        String language = TranslateController.getInstance().getLanguage();
        switch (language){
            default:
                setImageViewCheck(autoIcon);
                break;
            case "en":
                setImageViewCheck(enIcon);
                break;
            case "jp":
                setImageViewCheck(jpIcon);
                break;
            case "de":
                setImageViewCheck(deIcon);
                break;
        }

        //位置模式
        View locationView = contentView.findViewWithTag("locationView");
        //汇总模式
        View sumView = contentView.findViewWithTag("sumView");
        //位置模式
        locationIcon = (ImageView) contentView.findViewWithTag("locationIconView");
        //汇总模式
        sumIcon = (ImageView) contentView.findViewWithTag("sumIconView");
        // Each row clears both icons, checks its own and saves the mode through
        // TranslateController.
        locationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLocationChecks();
                setImageViewCheck(locationIcon);
                TranslateController.getInstance().setResultLayout(1);
            }
        });
        sumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetLocationChecks();
                setImageViewCheck(sumIcon);
                TranslateController.getInstance().setResultLayout(0);
            }
        });
        //设置结果位置：0为汇总模式，1为位置模式
        resetLocationChecks();
        // Unlike the language, the layout is read from TranslatePrefs; a value other than 0 or 1
        // leaves both icons unchecked.
        int resultLayout = TranslatePrefs.getResultLayout(context);
        switch (resultLayout){
            case 0:
                setImageViewCheck(sumIcon);
                break;
            case 1:
                setImageViewCheck(locationIcon);
                break;
        }

        //开启按钮
        View startTranslateView = contentView.findViewWithTag("startTranslateView");
        startTranslateView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_translate_setting_apply_stroke.xml"));
        startTranslateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the text now in the fields, not the saved prefs, and shows a toast
                // instead of starting if either field is empty.
                if(TextUtils.isEmpty(appIdView.getText()) || TextUtils.isEmpty(appSecretView.getText())){
                    Toast.makeText(context, "请先输入百度图片翻译API的ID和密钥！", Toast.LENGTH_LONG).show();
                    return;
                }
               // With both fields filled, starting is handed to TranslateController, and the panel
               // stays open.
               TranslateController.getInstance().startTranslate();
            }
        });
    }

    private void setImageViewCheck(ImageView imageView){
        // Shows the checked circle on the given icon without clearing the others, so callers reset
        // the group first.
        imageView.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_translate_setting_circle_check.png"));
    }

    public void show() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Fixed 360dp width, converted to pixels; the height follows the content.
        params.width = DeviceUtils.dpToPx(context, 360.0F);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.format = PixelFormat.RGBA_8888;
        // A second show while the panel is visible does nothing.
        if (!showing) {
            windowManager.addView(this, params);
            showing = true;
        }
    }

    public void hide() {
        if (showing) {
            // When the context is an Activity, the view is removed synchronously with
            // removeViewImmediate; otherwise removeView is used.
            if (getContext() instanceof Activity) {
                windowManager.removeViewImmediate(this);
            } else {
                windowManager.removeView(this);
            }
            showing = false;
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
