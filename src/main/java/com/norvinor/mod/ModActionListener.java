/*
 * Callback contract the menu uses to report switch toggles and button taps by item id.
 */
package com.norvinor.mod;

import android.content.Context;

public interface ModActionListener {
	void onSwitchChanged(Context context, AWSwitchButton switchButton ,String actId , boolean isChecked);
	void onButtonClick(Context context ,String actId);
}
