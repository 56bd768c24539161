package com.norvinor.translate.model;

/**
 * One picture-translate request: the app's API id (text) and secret (target) that sign it, the
 * language pair, the saved screenshot, and the paste and erase options sent with it.
 */
public class TranslateParams {
    private String text;
    private String target;
    private String from = "auto";
    private String to = "zh";
    private String imagePath;
    private int resultLayout;
    private int sourceType;

    public TranslateParams(String text, String target) {
        this.text = text;
        this.target = target;
    }

    /** The API id. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The API secret; it signs the request and is never sent. */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /** The language pair: from (or "auto") and to. */
    public void setCredentials(String from, String to) {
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
    public void setLanguage(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    /** Sent as "paste": 0 returns text only, no pasted image. */
    public void setResultLayout(int resultLayout) {
        this.resultLayout = resultLayout;
    }

    public int getResultLayout() {
        return resultLayout;
    }

    /** Sent as "erase": 0 keeps the picture's own text. */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }
}
