/*
 * Builds the scenario list panel from aw_scenario_list and turns taps into ClickCallback calls.
 * Add and rename first ask for a name in a dialog and pass on only a trimmed, non-blank one. Open
 * and delete go straight to the callback. Close detaches the panel before calling onCancel.
 * updateItems redraws every row from the list it is given.
 */
package com.norvinor.autoclick.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinor.autoclick.FloatBaseManager;
import com.norvinor.autoclick.ResourceHelper;
import com.norvinor.autoclick.callback.ClickCallback;
import com.norvinor.autoclick.model.ClickScript;

import java.util.List;

/**
 * The auto-clicker's first panel: the saved scenarios, each opened by a tap on its name, renamed or
 * deleted by its buttons, and a new one added with a name.
 */
public class FloatScenarioListManager extends FloatBaseManager {
    private final ClickCallback callback;
    private final LinearLayout container;
    private final View emptyText;

    public FloatScenarioListManager(Activity activity, List<ClickScript> scenarios, ClickCallback callback) {
        super(activity);
        this.callback = callback;
        ResourceHelper resources = ResourceHelper.getInstance(activity);
        View content = resources.inflateLayout("aw_scenario_list.xml");
        addView(content);
        container = (LinearLayout) resources.findViewByName(content, "scenarioContainer");
        emptyText = resources.findViewByName(content, "emptyText");
        resources.findViewByName(content, "addButton").setOnClickListener(v ->
                askName(activity, "添加脚本", "", name -> callback.onAddScenario(activity, name)));
        resources.findViewByName(content, "closeButton").setOnClickListener(v -> {
            // The panel is taken off the window before the callback hears of the cancel.
            detachFromWindow(activity);
            callback.onCancel(activity);
        });
        updateItems(activity, scenarios);
    }

    @Override
    public void updateItems(Activity activity, List<ClickScript> data) {
        container.removeAllViews();
        ResourceHelper resources = ResourceHelper.getInstance(activity);
        // Each row's listeners hold that row's own scenario.
        for (final ClickScript scenario : data) {
            View row = resources.inflateLayout("aw_scenario_item.xml");
            TextView name = (TextView) resources.findViewByName(row, "scenarioName");
            name.setText(scenario.getName());
            name.setOnClickListener(v -> callback.onOpenScenario(activity, scenario));
            resources.findViewByName(row, "renameButton").setOnClickListener(v ->
                    askName(activity, "重命名脚本", scenario.getName(),
                            newName -> callback.onRenameScenario(activity, scenario.getId(), newName)));
            // Delete asks for no confirmation and passes only the scenario's id.
            resources.findViewByName(row, "deleteButton").setOnClickListener(v ->
                    callback.onDeleteScenario(activity, scenario.getId()));
            container.addView(row);
        }
        // The empty text shows only when the list has no scenarios.
        emptyText.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private interface NameListener {
        void onName(String name);
    }

    /**
     * A blank name is refused.
     */
    private static void askName(Activity activity, String title, String current, NameListener listener) {
        final EditText input = new EditText(activity);
        input.setText(current);
        input.setHint("脚本名称");
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The name is trimmed, so a name of only spaces counts as blank, and "  a "
                    // reaches the listener as "a".
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(activity, "脚本名称不能为空", Toast.LENGTH_LONG).show();
                        // The listener is not called, but the dialog still closes, because an
                        // AlertDialog button dismisses it; the user has to open the dialog again.
                        return;
                    }
                    listener.onName(name);
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
