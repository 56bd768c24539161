package com.norvinor.translate.model;

/**
 * One picture-translate request: the app's API id and secret that sign it, the language pair, the
 * saved screenshot, and the paste and erase options sent with it.
 */
public class TranslateParams {
    private String appId;
    private String appSecret;
    /**
     * Defaults to any source language into "zh".
     */
    private String from = "auto";
    private String to = "zh";
    /**
     * Must be set before OcrClient.send, which builds a File from it.
     */
    private String imagePath;
    /**
     * Both options default to 0 unless set.
     */
    private int paste;
    private int erase;

    public TranslateParams(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The API secret; it signs the request and is never sent. */
    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /** The language pair: from (or "auto") and to. */
    public void setLanguages(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The path of the screenshot to upload. */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /** Sent as "paste": 0 returns text only, no pasted image. */
    public void setPaste(int paste) {
        this.paste = paste;
    }

    public int getPaste() {
        return paste;
    }

    /** Sent as "erase": 0 keeps the picture's own text. */
    public void setErase(int erase) {
        this.erase = erase;
    }

    public int getErase() {
        return erase;
    }
}
