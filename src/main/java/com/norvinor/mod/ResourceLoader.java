/*
 * Loads UI pieces packaged under a fixed asset folder rather than app resources: bitmaps through
 * an AssetManager stream, drawables and layouts through compiled XML parsers. One process-wide
 * instance is paired with a static application context that every getInstance call overwrites. On
 * a caught failure, each load method prints the stack trace and returns null.
 */
package com.norvinor.mod;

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

public class ResourceLoader {
	/**
	 * Bitmaps open basePath relative to assets, while the XML parsers need the packaged path
	 * including assetDir, e.g. assets/25game/mod/aiwu_mod_bg.xml.
	 */
	private static String assetDir = "assets/";
	private static String basePath = "25game/mod/";
	private static ResourceLoader instance;
	private static Context appContext;

	/**
	 * Creation uses double-checked locking, but appContext is reassigned on every call, so loads
	 * always use the context of the most recent caller.
	 */
	public static ResourceLoader getInstance(Context context) {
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

	public View findViewByTag(View v, Object tag) {
		return v.findViewWithTag(tag);
	}

	/**
	 * The stream is closed in finally whether or not decoding succeeds; a close error is ignored.
	 */
	public Bitmap loadBitmap(String path) {
		InputStream in = null;
		AssetManager am = appContext.getResources().getAssets();
		try {
			in = am.open(basePath + path);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public Drawable loadDrawable(String path) {
		AssetManager am = appContext.getResources().getAssets();
		try (XmlResourceParser xrp = am.openXmlResourceParser(assetDir + basePath + path)) {
			return Drawable.createFromXml(
					appContext.getResources(), xrp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Inflated with no parent, so the root's layout params from the XML are not applied and
	 * callers attach the view themselves.
	 */
	public View inflateLayout(String path) {
		AssetManager am = appContext.getResources().getAssets();
		try (XmlResourceParser xrp = am
					.openXmlResourceParser(assetDir + basePath + path)) {
			LayoutInflater inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(xrp, null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
