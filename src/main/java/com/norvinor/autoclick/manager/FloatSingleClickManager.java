package com.norvinor.autoclick.manager;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvinor.autoclick.FloatBaseManager;
import com.norvinor.autoclick.callback.ClickCallback;
import com.norvinor.autoclick.model.ClickAction;
import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.util.DeviceUtils;

/**
 * The marker of a tap operation: a numbered blue circle that opens in the middle of the screen, is
 * dragged to the point to tap, and taps there when the script runs.
 */
public class FloatSingleClickManager extends FloatBaseManager {
    private final TextView label;
    private final WindowManager.LayoutParams layoutParams;
    private int[] runLocation;

    public FloatSingleClickManager(Activity activity, int index, ClickCallback callback) {
        super(activity);
        // On a 1080 px wide screen at density 3, size is 132 px and the marker's top-left lands at
        // x = 540 - 66 = 474.
        int size = DeviceUtils.dpToPx(activity, 44);
        label = Markers.label(activity, String.valueOf(index), Color.rgb(47, 128, 237), size);
        addView(label, new LayoutParams(size, size));
        layoutParams = Markers.params(null, screenWidth / 2, screenHeight / 2, size);
        Markers.draggable(this, this, layoutParams, callback);
        // The tap point is a snapshot. A drag does not change it until getViewLocation() runs
        // again.
        runLocation = getLocation();
    }

    /**
     * The marker keeps its own placement, by its top-left corner, so that it can be dragged.
     */
    @Override
    public void attachToWindow(Activity context, WindowManager.LayoutParams lp) {
        // Ignores lp so the same params object that dragging edits is the one the window uses.
        super.attachToWindow(context, layoutParams);
    }

    /**
     * The operation's number changed, after an operation before it was deleted.
     */
    @Override
    public void updateIndex(Activity activity, int id) {
        label.setText(String.valueOf(id));
    }

    /**
     * The centre of the marker, where it taps.
     */
    public int[] getLocation() {
        return Markers.center(layoutParams);
    }

    public void setPosition(int x, int y) {
        Markers.moveTo(this, this, layoutParams, x, y);
    }

    @Override
    public void getViewLocation() {
        runLocation = getLocation();
    }

    @Override
    public void bindData(Activity activity, ClickAction action, ClickConfig clickConfig) {
        if (action == ClickAction.SINGLE_CLICK_DOWN) {
            // Only the down action taps. It holds the script's thread for the release delay before
            // the up.
            Markers.tap(activity, runLocation, clickConfig.getReleaseDelay());
        }
    }
}
