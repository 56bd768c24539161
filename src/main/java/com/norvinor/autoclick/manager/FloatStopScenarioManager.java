/*
 * Inflates aw_stop_scenario into this floating view and makes its stopButton call onStopScenario
 * with the activity. Attaching and detaching the bar are left to FloatBaseManager and its caller.
 */
package com.norvinor.autoclick.manager;

import android.app.Activity;
import android.view.View;

import com.norvinor.autoclick.FloatBaseManager;
import com.norvinor.autoclick.ResourceHelper;
import com.norvinor.autoclick.callback.ClickCallback;

/**
 * The bar shown while a scenario runs; its button stops the run.
 */
public class FloatStopScenarioManager extends FloatBaseManager {

    public FloatStopScenarioManager(Activity activity, ClickCallback callback) {
        super(activity);
        ResourceHelper resources = ResourceHelper.getInstance(activity);
        View content = resources.inflateLayout("aw_stop_scenario.xml");
        addView(content);
        resources.findViewByName(content, "stopButton").setOnClickListener(v -> callback.onStopScenario(activity));
    }
}
