/*
 * Reads assets under a fixed folder through the application context from the latest getInstance
 * call, and turns them into a Bitmap, a Drawable or an inflated View; a failed read is printed and
 * yields null.
 */
package com.norvinor.translate;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the translator's compiled layouts, drawables and images from "25game/translate/" in assets.
 * Each loader returns null when the asset cannot be read.
 */
public class ResourceLoader {
    /**
     * Prefix for the XML loaders only: openXmlResourceParser takes a path inside the app package,
     * where assets sit under assets/, while AssetManager.open is already rooted at the assets
     * folder.
     */
    private static final String ASSET_DIR = "assets/";
    private static final String BASE_PATH = "25game/translate/";
    private static ResourceLoader instance;
    private static Context appContext;

    public static ResourceLoader getInstance(Context context) {
        // Replaced on every call; storing the application context means the static field holds no
        // activity.
        appContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (ResourceLoader.class) {
                if (instance == null) {
                    instance = new ResourceLoader();
                }
            }
        }
        return instance;
    }

    public Bitmap loadBitmap(String path) {
        try (InputStream in = appContext.getAssets().open(BASE_PATH + path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Drawable loadDrawable(String path) {
        AssetManager assets = appContext.getAssets();
        try {
            XmlResourceParser parser = assets.openXmlResourceParser(ASSET_DIR + BASE_PATH + path);
            return Drawable.createFromXml(appContext.getResources(), parser);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public View loadLayout(String path) {
        try {
            XmlResourceParser parser = appContext.getAssets().openXmlResourceParser(ASSET_DIR + BASE_PATH + path);
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout attributes apply only once the caller
            // adds it to a parent.
            return inflater.inflate(parser, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
