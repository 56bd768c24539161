/*
 * Loads bitmaps, XML drawables and inflated layouts from one fixed folder in the app's assets,
 * through one process-wide instance that uses the last Context given to getInstance. Each loader
 * logs an I/O or parse failure and returns null instead of throwing, so callers must handle null.
 */
package com.norvinor.main;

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
	private static AssetLoader instance;
	private static Context appContext;
	/**
	 * openXmlResourceParser resolves paths from the package root rather than the assets folder, so
	 * the XML loaders prepend this; loadBitmap uses AssetManager.open, which is already relative
	 * to assets.
	 */
	private static String resPrefix = "assets/";
	private static String mainDir = "25game/main/";

	// 单例模式
	public static AssetLoader getInstance(Context context) {
		// Refreshed on every call, even after the instance exists, so later loads use the most
		// recent application context.
		appContext = context.getApplicationContext();
		if (instance == null) {
			synchronized (AssetLoader.class) {
				if (instance == null) {
					instance = new AssetLoader();
				}
			}
		}
		return instance;
	}

	public Bitmap loadBitmap(String filename) {
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			in = appContext.getResources().getAssets().open(mainDir + filename);
			// decodeStream returns null for data it cannot decode, so a null result does not
			// always mean the file was missing.
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}
		return bitmap;
	}

	public Drawable loadDrawable(String filename) {
		AssetManager assets = appContext.getResources().getAssets();
		try (XmlResourceParser xml = assets.openXmlResourceParser(resPrefix + mainDir + filename)) {
			return Drawable.createFromXml(appContext.getResources(), xml);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public View inflateView(String filename) {
		AssetManager assets = appContext.getResources().getAssets();
		try (XmlResourceParser xml = assets.openXmlResourceParser(resPrefix + mainDir + filename)) {
			LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(xml, null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
