package com.norvinor.translate;

import android.app.Activity;

/**
 * The floating menu's 翻译 item: init shows the settings panel, its 开启 starts the translator on
 * the game with the stored API id and secret, the chosen language and result layout, and shutdown
 * ends it.
 */
public class TranslateController {
    private static TranslateController instance;
    private Activity activity;
    private TranslateSettingFloatManager settingView;
    private boolean initialized;
    /**
     * The language is held only in memory, not in TranslatePrefs.
     */
    private String language = "auto";

    public static TranslateController getInstance() {
        if (instance == null) {
            instance = new TranslateController();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init(Activity activity) {
        // startTranslate and setResultLayout use this activity, so init must come first.
        this.activity = activity;
        initialized = true;
        settingView = new TranslateSettingFloatManager(activity);
        settingView.show();
    }

    public void startTranslate() {
        if (settingView != null) {
            // The panel is only hidden here; shutdown also drops it.
            settingView.hide();
        }
        TranslateManager manager = TranslateManager.getInstance();
        manager.setLanguage(language);
        manager.setResultMode(TranslatePrefs.getResultLayout(activity));
        manager.start(activity, TranslatePrefs.getAppId(activity), TranslatePrefs.getAppSecret(activity));
    }

    public void shutdown() {
        if (settingView != null) {
            settingView.hide();
            settingView = null;
        }
        TranslateManager.getInstance().release();
        // Cleared so the next init builds and shows a fresh panel.
        initialized = false;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setResultLayout(int resultLayout) {
        TranslatePrefs.setResultLayout(activity, resultLayout);
    }
}
