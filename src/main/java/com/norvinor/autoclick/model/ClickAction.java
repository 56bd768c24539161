package com.norvinor.autoclick.model;

/**
 * The steps ActionRunnable handles. Each value selects one sleep-and-dispatch branch there.
 */
public enum ClickAction {

    START_OPERATION, // 开始操作，执行前先等待一段时间
    OPERATION_FINISH,// 完成操作，通知结束监听
    SINGLE_CLICK_DOWN,// 单击按下动作
    SINGLE_CLICK_UP,//单击抬起动作
    SLIDE;// 滑动动作

}
