/*
 * Builds the open scenario's panel from the aw_operation_menu layout, and wires each button to a
 * ClickCallback method that receives the activity. It then fills the operation rows.
 * updateOperations rebuilds every row from the list it is given, so the caller calls it again
 * after the operations change. The panel keeps no copy of the list; each row's listeners hold the
 * ClickConfig that row shows.
 */
package com.norvinor.autoclick.manager;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinor.autoclick.FloatBaseManager;
import com.norvinor.autoclick.ResourceHelper;
import com.norvinor.autoclick.callback.ClickCallback;
import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

import java.util.List;

/**
 * The panel of an open scenario: start, add an operation, scenario settings, save and exit, and one
 * row per operation, labelled by its number and kind, with its settings and delete.
 */
public class FloatOperationMenuManager extends FloatBaseManager {
    private final ClickCallback callback;
    private final LinearLayout container;
    private final TextView countText;

    public FloatOperationMenuManager(Activity activity, ClickScript scenario, ClickCallback callback) {
        super(activity);
        this.callback = callback;
        ResourceHelper resources = ResourceHelper.getInstance(activity);
        View content = resources.inflateLayout("aw_operation_menu.xml");
        addView(content);
        ((TextView) resources.findViewByName(content, "scenarioName")).setText(scenario.getName());
        countText = (TextView) resources.findViewByName(content, "operationCount");
        container = (LinearLayout) resources.findViewByName(content, "operationContainer");
        resources.findViewByName(content, "startButton").setOnClickListener(v -> callback.onStartScenario(activity));
        resources.findViewByName(content, "addButton").setOnClickListener(v -> callback.onAddOperation(activity));
        resources.findViewByName(content, "settingButton").setOnClickListener(v -> callback.onScenarioSetting(activity));
        resources.findViewByName(content, "saveButton").setOnClickListener(v -> callback.onSaveScenario(activity));
        resources.findViewByName(content, "exitButton").setOnClickListener(v -> callback.onExitScenario(activity));
        // countText, container and callback must all be set before this call, because
        // updateOperations uses each of them.
        updateOperations(activity, scenario.getActions());
    }

    public void updateOperations(Activity activity, List<ClickConfig> operations) {
        // Old rows are cleared first, so a second call replaces the list instead of adding to it.
        container.removeAllViews();
        ResourceHelper resources = ResourceHelper.getInstance(activity);
        for (int i = 0; i < operations.size(); i++) {
            final ClickConfig operation = operations.get(i);
            View row = resources.inflateLayout("aw_operation_item.xml");
            ((TextView) resources.findViewByName(row, "operationLabel")).setText((i + 1) + ". " + operation.getActionLabel());
            resources.findViewByName(row, "settingButton").setOnClickListener(v -> callback.onOperationSetting(activity, operation));
            resources.findViewByName(row, "deleteButton").setOnClickListener(v -> callback.onDeleteOperation(activity, operation));
            container.addView(row);
        }
        // The count follows the list just shown; for example, three operations give "共 3 个操作".
        countText.setText("共 " + operations.size() + " 个操作");
    }
}
