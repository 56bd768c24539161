/*
 * Starts the mod menu and holds its shared state. start loads a native library, parses the item
 * list that library returns as JSON, and opens the floating menu over the given Activity. Items,
 * window params and the float manager live in static fields alongside one lazily created instance.
 * The listener turns menu actions into native Changes calls, with type 1 for switches and 2 for
 * buttons, but first checks DeviceUtils.hasMarketAppOrData and shows a download prompt instead
 * when that check fails.
 */
package com.norvinor.mod;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norvinor.util.DeviceUtils;

public class Preferences {
	public static Preferences instance;
	private static WindowManager.LayoutParams layoutParams;
	private static ModMenuFloatManager floatManager;
	private static List<ModItem> items;
	/**
	 * Handed to each new float manager and from there to its adapter.
	 */
	private ModActionListener listener = new ModActionListener() {
		@Override
		public void onSwitchChanged(final Context context, final AWSwitchButton switchButton, String actId, boolean isChecked) {
			// without the companion app, show the download dialog and switch back off
			boolean isInstall = DeviceUtils.hasMarketAppOrData(context);
			// When the check fails, the native side is not called and the switch is set back to
			// off after one second, without touching the stored item state.
			if(!isInstall){
            	showDownloadDialog(context);
            	switchButton.postDelayed(new Runnable() {
					@Override
					public void run() {
						switchButton.setCheckedState(false, false);
					}
				}, 1000L);
            	return;
            }
			// The stored item is updated first so a rebuilt menu shows the new state; actId must
			// parse as an int, or parseInt throws.
			updateItemState(actId, isChecked);
			Changes(context, 1, Integer.parseInt(actId), isChecked);
		}

		@Override
		public void onButtonClick(Context context, String actId) {
			boolean isInstall = DeviceUtils.hasMarketAppOrData(context);
			if(!isInstall){
            	showDownloadDialog(context);
            	return;
            }
			Changes(context, 2, Integer.parseInt(actId), true);
		}
	};
	
	/**
	 * Sets the open flag on every item with this id, duplicates included; items must already be
	 * loaded and every actId non-null.
	 */
	private void updateItemState(String actId,boolean isChecked){
		for (ModItem item : items) {
			if(item.getActId().equals(actId)){
				item.setDefaultOpen(isChecked);
			}
		}
	}
	
	public Preferences(){}
	
	/**
	 * Every array element must carry Type, isDefaultOpen, isCanClose, Explain and ActId. A
	 * JSONException is printed and leaves items with whatever was added before it, or with the
	 * previous list if the array itself fails to parse.
	 */
	private void loadItems(){
		String jsonString = Config();
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			items = new ArrayList<ModItem>();
			if(jsonArray.length() > 0){
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = (JSONObject) jsonArray.get(i);
					ModItem item = new ModItem();
					item.setType(object.getInt("Type"));
					// Flags arrive as integers, and any nonzero value means true: 2 gives true, 0
					// gives false.
					item.setDefaultOpen(object.getInt("isDefaultOpen") != 0);
					item.setClosable(object.getInt("isCanClose") != 0);
					item.setExplain(object.getString("Explain"));
					item.setActId(object.getString("ActId"));
					items.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation is unsynchronized, so concurrent first calls could each build an instance.
	 */
	public static Preferences getInstance(){
		if(instance == null){
            instance = new Preferences();        
		}
		return instance;
	}
	
	/**
	 * Needs a context that can show a dialog; the positive button opens a fixed page with
	 * ACTION_VIEW.
	 */
	private static void showDownloadDialog(final Context context){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("温馨提示");
        builder.setMessage("该功能需要星游助手提供技术支持，请先下载星游助手");
        builder.setCancelable(true);
        builder.setPositiveButton("去下载", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		Uri uri = Uri.parse("https://m.gamebox.example/Market.html");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(it);
        	}
		});
        builder.create().show();
	}
	
	/**
	 * Both methods are bound from the library loaded in start and cannot be called before it.
	 */
	public static native String Config();
	public static native void Changes(Context context,int type, int id, boolean isChecked);

	private void createFloatWindow(Activity context) {
		try {
			floatManager = new ModMenuFloatManager(context, items, listener);
			// Wrap-content window at application level; the flags keep key focus away from it and
			// let touches outside it pass to the windows behind.
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Portrait centers the window and landscape docks it to the left edge, matching the
			// panel's own layout choice.
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    			layoutParams.gravity = Gravity.CENTER;
    		}else{
    			layoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
    		}
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_FULLSCREEN;
			layoutParams.format = PixelFormat.RGBA_8888;
			// Passing the same list again triggers notifyDataSetChanged on the adapter.
			floatManager.setNewData(items);
			// Only the attach runs on the UI thread; the view is built on the calling thread, and
			// exceptions inside show are swallowed there, not caught here.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					floatManager.show(layoutParams);	
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "Mod出错，请重新再试!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Nulling the reference makes a second dismiss a no-op; the static items list is kept.
	 */
	public void dismiss(){
		if(floatManager != null){
			floatManager.hide();
			floatManager = null;
		}
	}
	
	/**
	 * The library must load before loadItems calls Config; if it is missing, System.loadLibrary
	 * throws UnsatisfiedLinkError out of start.
	 */
	public void start(Activity context){
		System.loadLibrary("AiWuMod");
		loadItems();
		createFloatWindow(context);
	}
}
