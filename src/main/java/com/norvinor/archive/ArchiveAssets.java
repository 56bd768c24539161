/*
 * Loads UI bitmaps, XML drawables and layouts from a fixed assets subdirectory through one lazily
 * created instance. getInstance must be called before any loader, because it stores the
 * application context that every loader reads, and each call replaces that context. Bitmaps are
 * opened with AssetManager.open relative to the assets root, while drawables and layouts go
 * through openXmlResourceParser with an "assets/" prefix on the same path. Each loader prints the
 * stack trace and returns null on an I/O failure, and loadDrawable does the same on an XML parse
 * failure.
 */
package com.norvinor.archive;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ArchiveAssets {
    //静态变量
    private static ArchiveAssets  instance = null;
    private static Context appContext = null;
    private static String assetsPrefix ="assets/";
    private static String archiveDir="25game/archive/";

    public static ArchiveAssets getInstance(Context context){
        appContext=context.getApplicationContext();
        if (instance == null) {
            synchronized (ArchiveAssets.class){
                if (instance == null) {
                    instance = new ArchiveAssets() ;
                }
            }
        }
        return instance;
    }

    /**
     * 载入位图（UI）
     */
    public Bitmap loadBitmap(String name){
        //使用getAssets()方法获得assets管理器
        AssetManager assets = appContext.getResources().getAssets();
        InputStream inputStream;
        Bitmap bitmap;
        try {
            // A missing asset throws here and yields null; decodeStream itself returns null for
            // data it cannot decode, and that null is passed on.
            inputStream = assets.open(archiveDir+name);
            bitmap= BitmapFactory.decodeStream(inputStream);
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
        try {
            inputStream.close();
        }catch (IOException ignored){}
        return bitmap;
    }

    /**
     * 载入图形（UI）
     */
    public Drawable loadDrawable(String name){
        //使用getAssets()方法获得assets管理器
        AssetManager assets = appContext.getResources().getAssets();
        try (XmlResourceParser xmlResourceParser=assets.openXmlResourceParser(assetsPrefix+archiveDir+name)) {
            return Drawable.createFromXml(appContext.getResources(),xmlResourceParser);
        }catch (XmlPullParserException e){
            e.printStackTrace();
            return null;
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 载入布局（View）
     */
    public View loadView(String name){
        //使用getAssets()方法获得assets管理器
        AssetManager assets = appContext.getResources().getAssets();
        LayoutInflater inflater;
        try (XmlResourceParser parser =assets.openXmlResourceParser(assetsPrefix+archiveDir+name)) {
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the view comes back detached, and the root element's layout
            // params are not applied.
            return inflater.inflate(parser, null);
        }catch (IOException e){
            e.printStackTrace();
            return null;
        }
    }
}
