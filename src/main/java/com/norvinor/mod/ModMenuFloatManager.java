/*
 * Builds the floating mod menu as a view added directly to the WindowManager. The panel is
 * inflated from assets, sized by screen orientation, docked left, and its list is fed by
 * ModMenuAdapter. Tapping the frame or the panel's icon routes to Preferences.dismiss, which calls
 * hide and drops the instance. show and hide check an attached flag, so repeated calls neither add
 * nor remove the view twice.
 */
package com.norvinor.mod;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.norvinor.util.DeviceUtils;

public class ModMenuFloatManager extends FrameLayout{
	private WindowManager windowManager;
	/**
	 * True only between a successful addView and the matching remove.
	 */
	private boolean attached = false;
	private ModMenuAdapter adapter;
	
    public ModMenuFloatManager(Context context, List<ModItem> items, ModActionListener listener) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupViews(context,items, listener);
    }

    private void setupViews(Context context, List<ModItem> items, ModActionListener listener) {
        View contentView = ResourceLoader.getInstance(context).inflateLayout("aiwu_mod_parent.xml");
        contentView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_mod_bg.xml"));
        LayoutParams layoutParams = null;
        // Portrait gets a 320dp-wide panel and landscape a 250dp one; the height wraps the list.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        layoutParams = new FrameLayout.LayoutParams(
        		DeviceUtils.dpToPx(context,320.0F), ViewGroup.LayoutParams.WRAP_CONTENT);}else{
        	layoutParams = new FrameLayout.LayoutParams(
            		DeviceUtils.dpToPx(context,250.0F), ViewGroup.LayoutParams.WRAP_CONTENT);}
        // The 40dp left margin lies inside this frame, so taps there reach the frame's own click
        // listener.
        layoutParams.leftMargin = DeviceUtils.dpToPx(context,40.0F);
        layoutParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        addView(contentView, layoutParams);
        
        // Clicks that reach the frame itself rather than the panel close the whole menu through
        // the shared Preferences instance.
        setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.getInstance().dismiss();
			}
		});
        
        ImageView aiWuModIcon = (ImageView) ResourceLoader.getInstance(context).findViewByTag(contentView, "aiwu_mod_icon");
        TextView aiWuModTitle = (TextView) ResourceLoader.getInstance(context).findViewByTag(contentView, "aiwu_mod_title");
        aiWuModIcon.setImageBitmap(ResourceLoader.getInstance(context).loadBitmap("aiwu_mod_back.png"));
        aiWuModIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.getInstance().dismiss();
			}
		});
        aiWuModTitle.setText("星游Mod");
        
        ListView modList = (ListView) ResourceLoader.getInstance(context).findViewByTag(contentView, "aiwu_mod_list");
        adapter = new ModMenuAdapter(context, items);
        adapter.setListener(listener);
        modList.setAdapter(adapter);
    }

    /**
     * Any exception from addView is swallowed, which leaves attached false so a later call can
     * retry.
     */
    public void show(WindowManager.LayoutParams layoutParams) {
        try {
            if (!attached) {
                windowManager.addView(this, layoutParams);
                attached = true;
            }
        } catch (Exception e) {
        }
    }

    public void hide() {
        if (attached) {
        	// An Activity context is removed synchronously with removeViewImmediate; other
        	// contexts use removeView.
        	if(getContext() instanceof Activity){
                windowManager.removeViewImmediate(this);}else{
                	windowManager.removeView(this);
            }
            attached = false;
        }
    }
    
    /**
     * Depends on the adapter built in setupViews, which the constructor always runs.
     */
    public void setNewData(List<ModItem> items){
    	adapter.setItems(items);
    }
}
