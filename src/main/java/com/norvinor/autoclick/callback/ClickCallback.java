package com.norvinor.autoclick.callback;

import android.app.Activity;

import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

/**
 * Events sent from the auto-clicker's floating views to FloatScriptManager, each with the Activity
 * involved: the scenario list's add, rename, delete, open and cancel; the operation menu's start,
 * add, settings, save and exit; an operation's settings and delete; the add dialog's choice; the
 * stop bar; and onOperationChanged, which takes none, when a marker is dragged.
 */
public interface ClickCallback {

    void onCancel(Activity activity);

    void onSaveScenario(Activity activity);

    void onStopScenario(Activity activity);

    void onOperationSetting(Activity activity, ClickConfig clickConfig);

    void onDeleteScenario(Activity activity, long id);

    void onAddScenario(Activity activity, String name);

    void onStartScenario(Activity activity);

    void onOpenScenario(Activity activity, ClickScript scenario);

    void onAddOperation(Activity activity);

    void onExitScenario(Activity activity);

    void onOperationChanged();

    void onAddClick(Activity activity);

    void onDeleteOperation(Activity activity, ClickConfig clickConfig);

    void onScenarioSetting(Activity activity);

    void onRenameScenario(Activity activity, long id, String name);

    void onAddSlide(Activity activity);
}
