/*
 * Supplies rows to the menu's ListView by inflating one shared asset layout per row and showing
 * either its switch and label or its button, depending on the item type. User actions on a row are
 * forwarded to the listener along with the item's id. The listener can be set after construction
 * and is read when each event fires, so events are dropped while it is null.
 */
package com.norvinor.mod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ModMenuAdapter extends BaseAdapter {
	private List<ModItem> items;
	private Context context;
	private ModActionListener listener;

	public ModMenuAdapter(Context context, List<ModItem> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Finds the three tagged views in the row, shows the switch and label, and hides the button.
	 */
	private void bindSwitchItem(final ModItem item , View view) {
		final AWSwitchButton switchButton = (AWSwitchButton) ResourceLoader.getInstance(context).findViewByTag(view, "aiwu_mod_sb");
		final TextView textView = (TextView) ResourceLoader
		.getInstance(context).findViewByTag(view, "aiwu_mod_text");
		final TextView buttonView = (TextView) ResourceLoader.
				getInstance(context).findViewByTag(view, "aiwu_mod_button");
		switchButton.setVisibility(View.VISIBLE);
		textView.setVisibility(View.VISIBLE);
		buttonView.setVisibility(View.GONE);
		textView.setText(item.getExplain());
		// Non-closable items show as permanently on and get no change listener, so they never
		// report a toggle.
		if(!item.isClosable()){
			switchButton.setChecked(true);
			switchButton.setEnabled(false);
		}else{
			switchButton.setEnabled(true);
			if(item.isDefaultOpen()){
				switchButton.setChecked(true);
			}else{
				switchButton.setChecked(false);
			}
			// The captured switchButton is passed along so the receiver can later change that same
			// view's state.
			switchButton.setOnCheckedChangeListener(new AWSwitchButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(AWSwitchButton container, boolean isChecked) {
					if(listener != null){
						listener.onSwitchChanged(context,switchButton,item.getActId(),isChecked);
					}
				}
			});
		}
	}
	
	/**
	 * Hides the switch and label, shows the button with the item's explain text and asset
	 * background, and reports taps as button clicks.
	 */
	private void bindButtonItem(final ModItem item , View view) {
		final AWSwitchButton switchButton = (AWSwitchButton) ResourceLoader.
				getInstance(context).findViewByTag(view, "aiwu_mod_sb");
		final TextView textView = (TextView) ResourceLoader
		.getInstance(context).findViewByTag(view, "aiwu_mod_text");
		final TextView buttonView = (TextView) ResourceLoader.
				getInstance(context).findViewByTag(view, "aiwu_mod_button");
		switchButton.setVisibility(View.GONE);
		textView.setVisibility(View.GONE);
		buttonView.setVisibility(View.VISIBLE);
		buttonView.setText(item.getExplain());
		buttonView.setBackgroundDrawable(ResourceLoader.getInstance(context).loadDrawable("aiwu_mod_button_bg.xml"));
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onButtonClick(context,item.getActId());
				}
			}
		});
	}
	

	/**
	 * Replaces the backing list and triggers a redraw; only the reference is stored, so later
	 * edits to that list appear on the next redraw.
	 */
	public void setItems(List<ModItem> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public void setListener(ModActionListener listener){
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they are not stable across setItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no row carries
		// listeners or state over from another item.
		View itemView = ResourceLoader.getInstance(context).inflateLayout("aiwu_mod_item.xml");
		ModItem item = (ModItem) getItem(position);
		// The two checks run independently; a type other than 1 or 2 returns the row as inflated,
		// with no binding.
		if (item.getType() == 1) {
			bindSwitchItem(item, itemView);
		}
		if (item.getType() == 2) {
			bindButtonItem(item, itemView);
		}
		return itemView;
	}
}
