package com.norvinor.realname.result;

import android.content.Intent;

/**
 * @ClassName: ResultCallback
 * @Description: 跳转回调
 */
public interface ResultCallback {
    /**
     * 回调
     * @param resultCode 回调码
     * @param data 回调数据
     */
    public void onResult(int resultCode, Intent data);
}
