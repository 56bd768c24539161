/*
 * Loads bitmaps, XML drawables and layouts from a fixed subfolder of the app's assets. A single
 * shared instance is created lazily, while the static application context is replaced on every
 * getInstance call, and each loader reads through that context. The three loaders return null when
 * the asset cannot be opened.
 */
package com.norvinor.agree;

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

public class AssetLoader {
    /**
     * Holds the application context, not the caller's activity.
     */
    private static Context appContext;
    private static AssetLoader instance;
    /**
     * Used only with openXmlResourceParser, whose path is relative to the package root;
     * AssetManager.open already resolves names inside the assets folder.
     */
    private static String assetsRoot = "assets/";
    private static String assetsDir = "25game/agree/";

    public static AssetLoader getInstance(Context context) {
        // Runs on every call, so the most recent caller's application context is the one used.
        appContext = context.getApplicationContext();
        if (instance == null) {
            // The second null check inside the lock stops two callers that both saw null from each
            // creating an instance.
            synchronized (AssetLoader.class) {
                if (instance == null) {
                    instance = new AssetLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null if the asset cannot be opened; decodeStream also yields null when the data is
     * not a decodable image.
     */
    public Bitmap loadBitmap(String fileName) {
        AssetManager assets = appContext.getResources().getAssets();
        InputStream inputStream;
        Bitmap bitmap;
        try {
            inputStream = assets.open(assetsDir + fileName);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // A failure to close is ignored because the bitmap has already been decoded.
        try {
            inputStream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    public Drawable loadDrawable(String fileName) {
        AssetManager assets = appContext.getResources().getAssets();
        // For "bg_gray_f2f2f2_20.xml" the path becomes
        // "assets/25game/agree/bg_gray_f2f2f2_20.xml"; try-with-resources closes the parser on
        // return and on exception.
        try (XmlResourceParser xmlResourceParser = assets.openXmlResourceParser(assetsRoot + assetsDir + fileName)) {
            Drawable drawable = Drawable.createFromXml(appContext.getResources(), xmlResourceParser);
            return drawable;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public View inflateView(String fileName) {
        AssetManager assets = appContext.getResources().getAssets();
        View rootView = null;
        try (XmlResourceParser layout = assets.openXmlResourceParser(assetsRoot + assetsDir + fileName)) {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no parent given, the root element's own layout_ attributes are not applied at
            // inflation time.
            rootView = inflater.inflate(layout, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
