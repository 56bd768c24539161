/*
 * Lazily creates and reuses a Handler bound to the main looper, and posts runnables to the main
 * thread either immediately or after a delay.
 */
package com.norvinor.archive;

import android.os.Handler;
import android.os.Looper;

/**
 * 提供获取主线程Handler的工具类
 */
public class MainThreadHandler {
    private static Handler mainHandler;

    public static Handler getMainHandler() {
        // The handler is rebuilt when it is missing or bound to another looper. On the main
        // thread, the no-argument constructor binds to the current looper, which is the main one.
        if(mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()){
            if(Looper.getMainLooper() == Looper.myLooper()){
                mainHandler = new Handler();
            }else{
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    public static void postOnMain(Runnable runnable){
        getMainHandler().post(runnable);
    }

    public static void postOnMainDelayed(Runnable runnable, long delayMillis){
        getMainHandler().postDelayed(runnable, delayMillis);
    }
}
