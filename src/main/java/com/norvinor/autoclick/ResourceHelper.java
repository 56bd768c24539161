package com.norvinor.autoclick;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Loads the auto-clicker's compiled layouts from the "25game/autoclick/" folder in assets.
 */
public class ResourceHelper {
	private static final String ASSET_DIR = "assets/";
	private static final String BASE_PATH = "25game/autoclick/";
	private static ResourceHelper instance;
	private static Context appContext;

	public static ResourceHelper getInstance(Context context) {
		// Kept as the application context on every call, so no activity is held by the static
		// field.
		appContext = context.getApplicationContext();
		if (instance == null) {
			synchronized (ResourceHelper.class) {
				if (instance == null) {
					instance = new ResourceHelper();
				}
			}
		}
		return instance;
	}

	/**
	 * Views in these layouts are named by their tag.
	 */
	public View findViewByName(View view, String name) {
		return view.findViewWithTag(name);
	}

	/**
	 * Null when the layout cannot be opened. Inflated against a parent, not attached to it, so that
	 * the root keeps its layout_width and layout_height.
	 */
	public View inflateLayout(String path) {
		try {
			// The path is inside the APK, so the "assets/" prefix is required. The file must be
			// compiled XML.
			XmlResourceParser parser = appContext.getResources().getAssets().openXmlResourceParser(ASSET_DIR + BASE_PATH + path);
			LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent only supplies layout params for the root. Null on a failed open means
			// callers get no view.
			return inflater.inflate(parser, new FrameLayout(appContext), false);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
