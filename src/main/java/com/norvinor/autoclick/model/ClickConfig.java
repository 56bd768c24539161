package com.norvinor.autoclick.model;

import com.norvinor.autoclick.FloatBaseManager;

/**
 * Settings for one step of a script: a tap at clickX/clickY, or a slide from startX/startY to
 * endX/endY. Delays are in milliseconds and are passed straight to Thread.sleep by ActionRunnable.
 */
public class ClickConfig {
    /**
     * 点击操作的开始按钮时的X坐标
     */
    private int clickX;
    /**
     * 点击操作的开始按钮时的Y坐标
     */
    private int clickY;

    /**
     * 悬浮框声明
     */
    private FloatBaseManager floatManager;
    /**
     * 每次操作的开始时间
     */
    private long startTime;
    /**
     * 每次点击的间隔时间
     */
    private long delay = 1000;

    /**
     * 操作类型 0 滑动操作 1 单击操作
     */
    private int actionType;

    /***------滑动属性开始------***/
    /**
     * 滑动开始时 X坐标
     */
    private int startX;
    /**
     * 滑动开始时 Y坐标
     */
    private int startY;
    /**
     * 滑动开始时 终点X坐标
     */
    private int endX;
    /**
     * 滑动开始时 终点Y坐标
     */
    private int endY;

    /**
     * 滑动开始时 起点滞留时间
     */
    private long slideDelay = 500;

    /**
     * 滑动结束时 终点滞留时间
     */
    private long releaseDelay = 20;


    /**
     * 重复操作次数
     */
    private long repeatCount = 1;


    /***------滑动属性结束------***/

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * This delay is slept before START_OPERATION, SINGLE_CLICK_DOWN and SLIDE steps. The tap
     * release waits getReleaseDelay instead.
     */
    public long getDelay() {
        return delay;
    }

    public int getActionType() {
        return actionType;
    }

    public int getClickX() {
        return clickX;
    }

    public int getClickY() {
        return clickY;
    }
    /**
     * ActionRunnable calls bindData on this manager without a null check, so it must be set before
     * a tap or slide step runs.
     */
    public FloatBaseManager getFloatManager() {
        return floatManager;
    }

    public long getStartTime() {
        return startTime;
    }
    public String getActionLabel() {
        // Only 1 is labelled as a tap. Both 0 and any other value are labelled as a slide.
        return actionType == 1 ? "单击" : "滑动";
    }


    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public long getRepeatCount() {
        return repeatCount;
    }

    public long getSlideDelay() {
        return slideDelay;
    }

    public int getEndX() {
        return endX;
    }

    public int getEndY() {
        return endY;
    }

    public long getReleaseDelay() {
        return releaseDelay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setClickX(int clickX) {
        this.clickX = clickX;
    }

    public void setClickY(int clickY) {
        this.clickY = clickY;
    }

    public void setFloatManager(FloatBaseManager floatManager) {
        this.floatManager = floatManager;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    public void setStartY(int startY) {
        this.startY = startY;
    }

    public void setRepeatCount(long repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setSlideDelay(long slideDelay) {
        this.slideDelay = slideDelay;
    }

    public void setEndX(int endX) {
        this.endX = endX;
    }

    public void setEndY(int endY) {
        this.endY = endY;
    }

    public void setReleaseDelay(long releaseDelay) {
        this.releaseDelay = releaseDelay;
    }

}
