/*
 * Builds an ImageView showing an image read from the assets folder. If opening or decoding fails,
 * the error is logged and an ImageView with no drawable is returned, so the result is never null.
 */
package com.norvinor.splash;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public class AssetImageLoader
{

	/**
	 * 直接获取Asset文件夹里的图片
	 * @param context 上下文
	 * @param filePath 图片的全路径名字
	 * @return 返回图片ImageView
	 */
	public static ImageView loadAssetImage(Activity context, String filePath)
	{
		InputStream inputStream = null;
		ImageView imageView = new ImageView(context);
		try
		{
			inputStream = context.getAssets().open(filePath);
			Drawable drawable = Drawable.createFromStream(inputStream, null);
			imageView.setImageDrawable(drawable);
			inputStream.close();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imageView;
	}
}
