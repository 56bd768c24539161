/*
 * Drives an overlay-based auto-click tool inside an Activity, switching between a scenario list
 * (mode 1) and the detail view of one scenario (mode 2), where click and slide markers are placed
 * and edited. The list, menu, marker and stop managers are each given managerListener, which edits
 * the shared scenarios and operations lists and passes ScenarioJson.toJson output to
 * ClickDataStore.saveClickData to store changes. A run goes from startScenario to startExecution,
 * which queues one pass on a single-thread executor, and then to a finish task that either starts
 * the next pass or calls stopScenario. The operations list sets the order used for marker
 * numbering, saving and execution, and view attach calls are posted with runOnUiThread.
 */
package com.norvinor.autoclick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.norvinor.autoclick.callback.ClickCallback;
import com.norvinor.autoclick.manager.FloatOperationMenuManager;
import com.norvinor.autoclick.manager.FloatScenarioListManager;
import com.norvinor.autoclick.manager.FloatSingleClickManager;
import com.norvinor.autoclick.manager.FloatSlideManager;
import com.norvinor.autoclick.manager.FloatStopScenarioManager;
import com.norvinor.autoclick.model.ClickAction;
import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;
import com.norvinor.autoclick.task.ActionRunnable;
import com.norvinor.util.DeviceUtils;
import com.norvinor.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FloatScriptManager {
    public static FloatScriptManager instance;

    /**
     * 是否正在运行
     */
    private boolean running = false;
    /**
     * 当前模式
     */
    private int mode = 1;
    /**
     * 所有悬浮窗口的集合
     */
    private List<View> floatViews = new ArrayList<>();
    /**
     * 所有脚本配置
     */
    private static List<ClickScript> scenarios;
    /**
     * 当前正在编辑的脚本
     */
    private ClickScript currentScenario;
    /**
     * 所有操作的集合
     */
    private List<ClickConfig> operations = new ArrayList<>();
    /**
     * 悬浮窗布局参数
     */
    private static WindowManager.LayoutParams floatLayoutParams;
    /**
     * 脚本列表管理器
     */
    private FloatBaseManager scenarioListManager;
    /**
     * 操作菜单管理器
     */
    private FloatOperationMenuManager operationMenuManager;
    /**
     * 暂停脚本管理器
     */
    private FloatStopScenarioManager stopScenarioManager;
    /**
     * 回调管理
     */
    private ClickCallback managerListener = new ClickCallback() {

        // Callback handed to every overlay manager created here; each method routes an event from
        // those views back into this object's state and storage. A cancel needs no action.
        @Override
        public void onCancel(Activity activity) {

        }

        @Override
        public void onSaveScenario(Activity activity) {
            saveScenario(activity);
        }

        @Override
        public void onStopScenario(Activity activity) {
            stopScenario(activity);
        }

        @Override
        public void onOperationSetting(Activity activity, ClickConfig clickConfig) {
            // Action type 1 is a click; every other value opens the slide dialog, the same split
            // that restoreOperations and saveScenario use.
            if (clickConfig.getActionType() == 1) {
                showClickSettingDialog(activity, clickConfig);
            } else {
                showSlideSettingDialog(activity, clickConfig);
            }
        }

        @Override
        public void onDeleteScenario(Activity activity, long id) {
            // List.remove uses ClickScript.equals, so the entry removed is whichever one equals a
            // fresh object that has only this id set. The list view is then redrawn and the whole
            // list is stored again.
            ClickScript scenario = new ClickScript();
            scenario.setId(id);
            scenarios.remove(scenario);
            scenarioListManager.updateItems(activity, scenarios);
            ClickDataStore.saveClickData(activity, ScenarioJson.toJson(scenarios));
        }

        @Override
        public void onAddScenario(Activity activity, String name) {
            ClickScript scenario = new ClickScript();
            // The creation time in milliseconds becomes the id that onDeleteScenario and
            // onRenameScenario later match on.
            scenario.setId(System.currentTimeMillis());
            scenario.setName(name);
            scenarios.add(scenario);
            scenarioListManager.updateItems(activity, scenarios);
            ClickDataStore.saveClickData(activity, ScenarioJson.toJson(scenarios));
        }

        @Override
        public void onStartScenario(Activity activity) {
            startScenario(activity);
        }

        @Override
        public void onOpenScenario(Activity activity, ClickScript scenario) {
            // currentScenario must be set before the detail opens, because saveScenario, the
            // scenario setting dialog and startExecution all read it. The list overlay is detached
            // first so that only the detail overlays remain on screen.
            currentScenario = scenario;
            scenarioListManager.detachFromWindow(activity);
            showScenarioDetail(activity, scenario);
        }

        @Override
        public void onAddOperation(Activity activity) {
            // Adding is refused while a script runs, and this path also refuses once 50 operations
            // exist: with 50 present the toast shows and no dialog opens.
            if (scriptRunning) {
                Toast.makeText(activity, "请先暂停脚本运行！", Toast.LENGTH_LONG).show();
                return;
            }
            if (operations != null && operations.size() >= 50) {
                Toast.makeText(activity, "操作数量不能超过50个！", Toast.LENGTH_LONG).show();
                return;
            }
            // Passing this callback means the confirmed choice comes back as onAddClick or
            // onAddSlide.
            showAddOperationDialog(activity, this);
        }

        @Override
        public void onExitScenario(Activity activity) {
            exitScenario(activity);
        }

        @Override
        public void onOperationChanged() {
            scriptModified = true;
        }

        @Override
        public void onAddClick(Activity activity) {
            // Passing null makes addSingleClick build a config with default timings at the
            // marker's default position.
            addSingleClick(activity, null);
            scriptModified = true;
        }

        @Override
        public void onDeleteOperation(Activity activity, ClickConfig clickConfig) {
            // The marker leaves both lists and the window, then every remaining marker is
            // renumbered from 1 by list position. For example, deleting the second of four leaves
            // markers numbered 1, 2 and 3 in their old order.
            floatViews.remove(clickConfig.getFloatManager());
            clickConfig.getFloatManager().detachFromWindow(activity);
            operations.remove(clickConfig);
            updateOperationCount(activity);
            for (int i = 0; i < operations.size(); i++) {
                FloatBaseManager floatBaseManager = operations.get(i).getFloatManager();
                floatBaseManager.updateIndex(activity, i + 1);
            }
            scriptModified = true;
        }

        @Override
        public void onScenarioSetting(Activity activity) {
            showScenarioSettingDialog(activity);
        }

        @Override
        public void onRenameScenario(Activity activity, long id, String name) {
            // Every scenario whose id matches is renamed, not only the first, before the list is
            // redrawn and stored.
            for (ClickScript scenario : scenarios) {
                if (scenario.getId() == id) {
                    scenario.setName(name);
                }
            }
            scenarioListManager.updateItems(activity, scenarios);
            ClickDataStore.saveClickData(activity, ScenarioJson.toJson(scenarios));
        }

        @Override
        public void onAddSlide(Activity activity) {
            addSlide(activity, null);
            scriptModified = true;
        }
    };
    /**
     * 是否显示详情
     */
    private boolean detailShowing = false;
    /**
     * 脚本是否被修改
     */
    private boolean scriptModified = false;
    /**
     * 是否正在执行脚本
     */
    private boolean scriptRunning = false;
    /**
     * 执行任务
     */
    private List<ActionRunnable> executionTasks = new ArrayList<>();
    /**
     * 已完成的循环次数
     */
    private long loopCount = 0;
    /**
     * 线程池
     */
    private ExecutorService executor;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * public field instance is the one it checks.
     */
    public static FloatScriptManager getInstance() {
        if (instance == null) {
            instance = new FloatScriptManager();
        }
        return instance;
    }

    /**
     * 刷新页面
     */
    public void refresh(Activity activity) {
        // Mode 1 rebuilds the list and mode 2 rebuilds the detail for currentScenario; any other
        // mode value leaves the screen as it is.
        switch (mode) {
            case 1:
                showScenarioList(activity);
                break;
            case 2:
                showScenarioDetail(activity, currentScenario);
                break;
        }
    }

    /**
     * 显示脚本列表
     */
    public void showScenarioList(Activity activity) {
        loadScenarioList(activity);
    }

    /**
     * 获取并显示脚本列表
     */
    private void loadScenarioList(Activity activity) {
        // Entering the list replaces the detail's view and operation lists with empty ones, and
        // scenarios is read from storage each time, so the list shows what storage holds.
        floatViews = new ArrayList<>();
        operations = new ArrayList<>();
        mode = 1;

        scenarios = ScenarioJson.loadScenarios(activity);

        // The old list overlay is detached before a new manager replaces the field; once the
        // reference is overwritten, this class could no longer detach the old view.
        if (scenarioListManager != null && scenarioListManager.isAttached()) {
            try {
                scenarioListManager.detachFromWindow(activity);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "显示脚本列表页面出错，请重新再试!" + e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        try {
            scenarioListManager = new FloatScenarioListManager(activity, scenarios, managerListener);

            // Centered wrap-content window. FLAG_NOT_TOUCH_MODAL lets touches outside it reach the
            // windows below, and FLAG_NOT_FOCUSABLE keeps it from taking key focus.
            floatLayoutParams = new WindowManager.LayoutParams();
            floatLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            floatLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatLayoutParams.gravity = Gravity.CENTER;
            floatLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            floatLayoutParams.format = PixelFormat.RGBA_8888;

            // attachScenarioList reads the static floatLayoutParams field, which
            // showScenarioDetail also reassigns.
            activity.runOnUiThread(() -> attachScenarioList(activity));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "显示脚本列表页面出错，请重新再试!" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 视图绑定到窗口
     */
    private void attachScenarioList(Activity activity) {
        scenarioListManager.attachToWindow(activity, floatLayoutParams);
    }

    /**
     * 显示脚本详情操作列表页面
     */
    private void showScenarioDetail(Activity activity, ClickScript clickScript) {
        // Three guards turn repeat calls into no-ops: an attached menu, an attached stop bar, or
        // detailShowing already set. exitScenario clears detailShowing so the next open gets
        // through. scriptModified starts as false so that only later edits cause the save prompt.
        if (operationMenuManager != null && operationMenuManager.isAttached()) {
            return;
        }
        if (stopScenarioManager !=null && stopScenarioManager.isAttached()) {
            return;
        }
        if (detailShowing) {
            return;
        }

        detailShowing = true;
        scriptModified = false;
        mode = 2;

        try {
            operationMenuManager = new FloatOperationMenuManager(activity, clickScript, managerListener);

            floatLayoutParams = new WindowManager.LayoutParams();
            floatLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            floatLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The menu is anchored at the top-left corner rather than centered like the list.
            floatLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            floatLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            floatLayoutParams.format = PixelFormat.RGBA_8888;

            activity.runOnUiThread(() -> attachOperationMenu(activity));

            // Saved actions are rebuilt only when the scenario has some; otherwise the detail
            // starts with the operations list already emptied by loadScenarioList.
            if (clickScript.getActions() != null && clickScript.getActions().size() > 0) {
                restoreOperations(activity, clickScript);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "显示脚本详情页面出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 视图绑定到窗口
     */
    private void attachOperationMenu(Activity activity) {
        operationMenuManager.attachToWindow(activity, floatLayoutParams);
    }

    /**
     * 按脚本中已保存的操作重新添加悬浮视图
     */
    private void restoreOperations(Activity activity, ClickScript clickScript) {
        // Both lists are replaced before adding, so numbering restarts. Each add numbers its
        // marker operations.size() + 1, which makes the saved order come back as markers 1 to n.
        // Type 1 becomes a click and any other type becomes a slide.
        floatViews = new ArrayList<>();
        operations = new ArrayList<>();
        for (ClickConfig clickConfig : clickScript.getActions()) {
            if (clickConfig.getActionType() == 1) {
                addSingleClick(activity, clickConfig);
                continue;
            }
            addSlide(activity, clickConfig);
        }
    }

    /**
     * 添加单击操作
     */
    private void addSingleClick(Activity activity, ClickConfig clickConfig) {
        try {
            // A null config means a brand-new click: release delay 20, delay 1000 and one repeat.
            // showClickSettingDialog treats these same values as defaults and leaves their fields
            // blank. The start time is the current time in milliseconds.
            if (clickConfig == null) {
                clickConfig = new ClickConfig();
                clickConfig.setActionType(1);
                clickConfig.setStartTime(System.currentTimeMillis());
                clickConfig.setReleaseDelay(20);
                clickConfig.setDelay(1000);
                clickConfig.setRepeatCount(1);
            }

            final ClickConfig finalClickConfig = clickConfig;

            FloatSingleClickManager singleClickManager = new FloatSingleClickManager(activity, operations.size() + 1, managerListener);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.RGBA_8888;

            // The config keeps a link to its marker, so saving, deletion and execution can reach
            // the view. Config and marker are appended before the attach is posted, so the menu
            // update below already counts this operation.
            finalClickConfig.setFloatManager(singleClickManager);

            floatViews.add(singleClickManager);
            operations.add(finalClickConfig);

            activity.runOnUiThread(() -> showSingleClick(singleClickManager, activity, layoutParams, finalClickConfig));

            updateOperationCount(activity);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "添加点击操作出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示单击
     */
    private void showSingleClick(FloatSingleClickManager singleClickManager, Activity activity, WindowManager.LayoutParams layoutParams, ClickConfig clickConfig) {
        singleClickManager.attachToWindow(activity, layoutParams);
        singleClickManager.getViewLocation();

        // A stored start of (0, 0) counts as never placed and leaves the marker at its centered
        // default; any other saved point moves the marker there after it is attached.
        if (clickConfig.getStartX() != 0 || clickConfig.getStartY() != 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    singleClickManager.setPosition(clickConfig.getStartX(), clickConfig.getStartY());
                    singleClickManager.getViewLocation();
                }
            });
        }
    }

    /**
     * 添加滑动操作
     */
    private void addSlide(Activity activity, ClickConfig clickConfig) {
        try {
            // A null config means a new slide: release delay 500, delay 1000 and one repeat,
            // stamped with the current time.
            if (clickConfig == null) {
                clickConfig = new ClickConfig();
                clickConfig.setActionType(2);
                clickConfig.setStartTime(System.currentTimeMillis());
                clickConfig.setReleaseDelay(500);
                clickConfig.setDelay(1000);
                clickConfig.setRepeatCount(1);
            }

            FloatSlideManager floatSlideManager = new FloatSlideManager(activity, operations.size() + 1, managerListener);

            clickConfig.setFloatManager(floatSlideManager);

            floatViews.add(floatSlideManager);
            operations.add(clickConfig);

            final ClickConfig finalClickConfig = clickConfig;

            activity.runOnUiThread(() -> showSlide(floatSlideManager, activity, finalClickConfig));

            updateOperationCount(activity);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "添加滑动操作出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示滑动
     */
    private void showSlide(FloatSlideManager floatSlideManager, Activity activity, ClickConfig clickConfig) {
        // The slide marker is attached with null layout params, unlike the click marker.
        floatSlideManager.attachToWindow(activity, null);
        floatSlideManager.getViewLocation();

        // Saved points are restored when any of the four coordinates is nonzero. saveScenario
        // writes the slide's start into endX/endY and its end into clickX/clickY, and
        // updatePositions receives the whole config.
        if (clickConfig.getEndX() != 0 || clickConfig.getEndY() != 0 || clickConfig.getClickX() != 0 || clickConfig.getClickY() != 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    floatSlideManager.updatePositions(clickConfig);
                    floatSlideManager.getViewLocation();
                }
            });
        }
    }

    /**
     * 更新操作数量
     */
    private void updateOperationCount(Activity activity) {
        // Skipped while no menu exists; otherwise the menu receives the current operations list on
        // the UI thread.
        if (operationMenuManager != null) {
            activity.runOnUiThread(() -> updateOperationMenu(activity));
        }
    }

    /**
     * 更新操作
     */
    private void updateOperationMenu(Activity activity) {
        operationMenuManager.updateOperations(activity, operations);
    }

    /**
     * Holds the add-operation dialog's selection between opening and confirming. It is reset to 0
     * on each open to match the preselected first item.
     */
    private int choiceIndex;

    /**
     * 退出脚本详情，已修改时询问是否保存
     */
    private void exitScenario(Activity activity) {
        // With unsaved edits, the user picks save-and-exit or exit-without-saving. Each path, like
        // the unmodified path, detaches all markers and the menu, sets mode back to 1, clears
        // detailShowing and reloads the list. In the save path, saveScenario runs first, while the
        // markers it reads locations from are still attached.
        if (scriptModified) {
            DialogUtils.showDialogWithNegative(activity, "温馨提示", "您已经修改了脚本，是否保存？", "保存并退出", (dialog, which) -> {
                saveScenario(activity);
                removeOperationViews(activity);
                if (operationMenuManager != null) {
                    operationMenuManager.detachFromWindow(activity);
                }
                mode = 1;
                detailShowing = false;
                showScenarioList(activity);
            }, "直接退出", (dialog, which) -> {
                removeOperationViews(activity);
                if (operationMenuManager != null) {
                    operationMenuManager.detachFromWindow(activity);
                }
                mode = 1;
                detailShowing = false;
                showScenarioList(activity);
            }, false, null);
        } else {
            removeOperationViews(activity);
            if (operationMenuManager != null) {
                operationMenuManager.detachFromWindow(activity);
            }
            mode = 1;
            detailShowing = false;
            showScenarioList(activity);
        }
    }

    /**
     * 移除所有操作的悬浮视图
     */
    private void removeOperationViews(Activity activity) {
        // Only detaches the markers; the lists themselves are replaced later by loadScenarioList.
        for (ClickConfig clickConfig : operations) {
            if (clickConfig.getFloatManager() != null) {
                clickConfig.getFloatManager().detachFromWindow(activity);
            }
        }
    }

    /**
     * 保存脚本
     */
    private void saveScenario(Activity activity) {
        // Copies each marker's screen position into its config. A click's location goes to
        // startX/startY. For a slide, the start point goes to endX/endY and the end point to
        // clickX/clickY, the fields showSlide checks when restoring. The casts depend on
        // addSingleClick giving type 1 a FloatSingleClickManager and addSlide giving other types a
        // FloatSlideManager.
        for (ClickConfig clickConfig : operations) {
            if (clickConfig.getActionType() == 1) {
                FloatSingleClickManager singleClickManager = (FloatSingleClickManager) clickConfig.getFloatManager();
                int[] location = singleClickManager.getLocation();
                clickConfig.setStartX(location[0]);
                clickConfig.setStartY(location[1]);
            } else {
                FloatSlideManager floatSlideManager = (FloatSlideManager) clickConfig.getFloatManager();
                int[] startLocation = floatSlideManager.getStartLocation();
                clickConfig.setEndX(startLocation[0]);
                clickConfig.setEndY(startLocation[1]);
                int[] endLocation = floatSlideManager.getEndLocation();
                clickConfig.setClickX(endLocation[0]);
                clickConfig.setClickY(endLocation[1]);
            }
        }
        currentScenario.setActions(operations);

        // Storage is read again, the entry equal to currentScenario is removed, and the updated
        // scenario is inserted at index 0, so the most recently saved scenario heads the list. If
        // no stored entry matches, the list grows by one.
        scenarios = ScenarioJson.loadScenarios(activity);
        scenarios.remove(currentScenario);
        scenarios.add(0, currentScenario);
        ClickDataStore.saveClickData(activity, ScenarioJson.toJson(scenarios));

        scriptModified = false;
        Toast.makeText(activity, "已保存配置", Toast.LENGTH_LONG).show();
    }

    /**
     * 设置脚本参数
     */
    @SuppressLint("SetTextI18n")
    private void showScenarioSettingDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("设置脚本参数");
        View linearLayout = ResourceHelper.getInstance(activity).inflateLayout("aw_dialog_scenario_setting.xml");
        EditText delayField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "delayTime");
        // 1000 is the default interval: its field is left blank, and a blank field on save gives
        // 1000 again. New values are set only on currentScenario and reach storage with the next
        // saveScenario. For example, a blank interval and a loop of "3" give an interval of 1000
        // and three passes.
        if (currentScenario.getInterval() != 1000) {
            delayField.setText(currentScenario.getInterval() + "");
        }
        EditText repeatField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "repeatTimes");
        // The field labelled "repeatTimes" edits loopTimes. startExecution treats this value as
        // the loop count, with 0 meaning loop forever.
        if (currentScenario.getLoopTimes() != 0) {
            repeatField.setText(currentScenario.getLoopTimes() + "");
        } else {
            repeatField.setText("0");
        }
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String delayText = delayField.getText().toString();
                long delay = 1000;
                if (!delayText.isEmpty()) {
                    delay = Long.parseLong(delayText);
                }

                String repeatCountText = repeatField.getText().toString();
                long repeatCount = 0;
                if (!repeatCountText.isEmpty()) {
                    repeatCount = Long.parseLong(repeatCountText);
                }

                currentScenario.setInterval(delay);
                currentScenario.setLoopTimes(repeatCount);
            }
        });
        builder.setView(linearLayout);
        builder.create().show();
    }

    /**
     * 设置点击参数
     */
    @SuppressLint("SetTextI18n")
    private void showClickSettingDialog(Activity activity, ClickConfig clickConfig) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("设置点击参数");
        View linearLayout = ResourceHelper.getInstance(activity).inflateLayout("aw_dialog_click_setting.xml");
        EditText delayField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "delayTime");
        // A field shows a value only when it differs from its default (1000 and 20), so a blank
        // field means the default both when shown and when saved. The repeat field always shows a
        // number. For example, blank, "50", blank saves delay 1000, release 50 and repeat 1.
        if (clickConfig.getDelay() != 1000) {
            delayField.setText(clickConfig.getDelay() + "");
        }
        EditText touchField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "touchTime");
        if (clickConfig.getReleaseDelay() != 20) {
            touchField.setText(clickConfig.getReleaseDelay() + "");
        }
        EditText repeatField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "repeatTimes");
        if (clickConfig.getRepeatCount() != 1) {
            repeatField.setText(clickConfig.getRepeatCount() + "");
        } else {
            repeatField.setText("1");
        }
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String delayText = delayField.getText().toString();
                long delay = 1000;
                if (!delayText.isEmpty()) {
                    delay = Long.parseLong(delayText);
                }

                String touchText = touchField.getText().toString();
                long touchTime = 20;
                if (!touchText.isEmpty()) {
                    touchTime = Long.parseLong(touchText);
                }

                String repeatText = repeatField.getText().toString();
                long repeatCount = 1;
                if (!repeatText.isEmpty()) {
                    repeatCount = Long.parseLong(repeatText);
                }

                // A repeat of 0 shows a toast and returns before any setter runs, so the config
                // keeps all its old values.
                if (repeatCount == 0) {
                    Toast.makeText(activity, "重复次数不能为0", Toast.LENGTH_LONG).show();
                    return;
                }

                clickConfig.setDelay(delay);
                clickConfig.setReleaseDelay(touchTime);
                clickConfig.setRepeatCount(repeatCount);
            }
        });
        builder.setView(linearLayout);
        builder.create().show();
    }

    /**
     * 设置滑动参数
     */
    @SuppressLint("SetTextI18n")
    private void showSlideSettingDialog(Activity activity, ClickConfig clickConfig) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("设置滑动参数");
        View linearLayout = ResourceHelper.getInstance(activity).inflateLayout("aw_dialog_slide_setting.xml");
        EditText delayField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "delayTime");
        // Uses the same blank-means-default scheme as the click dialog, with 1000 for the delay
        // and 500 for the slide duration.
        if (clickConfig.getDelay() != 1000) {
            delayField.setText(clickConfig.getDelay() + "");
        }
        EditText slideField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "slideTime");
        if (clickConfig.getSlideDelay() != 500) {
            slideField.setText(clickConfig.getSlideDelay() + "");
        }
        EditText repeatField = (EditText) ResourceHelper.getInstance(activity).findViewByName(linearLayout, "repeatTimes");
        if (clickConfig.getRepeatCount() != 1) {
            repeatField.setText(clickConfig.getRepeatCount() + "");
        } else {
            repeatField.setText("1");
        }
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String delayText = delayField.getText().toString();
                long delay = 1000;
                if (!delayText.isEmpty()) {
                    delay = Long.parseLong(delayText);
                }

                String slideText = slideField.getText().toString();
                long slideDelay = 500;
                if (!slideText.isEmpty()) {
                    slideDelay = Long.parseLong(slideText);
                }

                String repeatText = repeatField.getText().toString();
                long repeatCount = 1;
                if (!repeatText.isEmpty()) {
                    repeatCount = Long.parseLong(repeatText);
                }

                // A repeat of 0 is rejected here too, leaving the config unchanged.
                if (repeatCount == 0) {
                    Toast.makeText(activity, "重复次数不能为0", Toast.LENGTH_LONG).show();
                    return;
                }

                clickConfig.setDelay(delay);
                clickConfig.setSlideDelay(slideDelay);
                clickConfig.setRepeatCount(repeatCount);
            }
        });
        builder.setView(linearLayout);
        builder.create().show();
    }

    /**
     * 初始化并显示暂停脚本管理器
     */
    private void showStopScenario(Activity activity) {
        try {
            // The stop bar is anchored top-center; pressing it reaches stopScenario through
            // managerListener.onStopScenario.
            stopScenarioManager = new FloatStopScenarioManager(activity, managerListener);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.RGBA_8888;

            activity.runOnUiThread(() -> attachStopScenario(activity, layoutParams));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "添加暂停操作出错，请退出应用后重试!" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 视图绑定到窗口
     */
    private void attachStopScenario(Activity activity, WindowManager.LayoutParams layoutParams) {
        stopScenarioManager.attachToWindow(activity, layoutParams);
    }

    /**
     * 开始执行任务
     */
    private void startExecution(Activity activity) {
        // A single-thread executor runs the tasks strictly in queue order. Each loop creates a new
        // executor and shuts down the one before it (its thread ends after the finish task that
        // called this), so stopScenario only has the most recent one to stop.
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
        executionTasks = new ArrayList<>();

        // The first task carries the scenario interval as its delay. Each operation then adds
        // repeatCount copies of its task in list order, so a count of 0 or less adds none. For
        // example, a click repeated 3 times and a slide repeated once give START, three
        // SINGLE_CLICK_DOWN, one SLIDE and the finish task: six tasks per pass.
        ClickConfig startConfig = new ClickConfig();
        startConfig.setDelay(currentScenario.getInterval());
        executionTasks.add(new ActionRunnable(activity, ClickAction.START_OPERATION, startConfig));
        for (int i = 0; i < operations.size(); i++) {
            ClickConfig operation = operations.get(i);
            // Markers are locked against dragging again on every pass, not only in startScenario.
            operation.getFloatManager().setMoveEnable(false);
            if (operation.getActionType() == 1) {
                if (operation.getRepeatCount() == 1) {
                    executionTasks.add(new ActionRunnable(activity, ClickAction.SINGLE_CLICK_DOWN, operation));
                } else {
                    for (int j = 0; j < operation.getRepeatCount(); j++) {
                        executionTasks.add(new ActionRunnable(activity, ClickAction.SINGLE_CLICK_DOWN, operation));
                    }
                }
            } else {
                if (operation.getRepeatCount() == 1) {
                    executionTasks.add(new ActionRunnable(activity, ClickAction.SLIDE, operation));
                } else {
                    for (int j = 0; j < operation.getRepeatCount(); j++) {
                        executionTasks.add(new ActionRunnable(activity, ClickAction.SLIDE, operation));
                    }
                }
            }
        }
        // The finish task has no config and is queued last, so it runs only after every action
        // task of the pass; its listener chooses between another pass and stopScenario.
        ActionRunnable actionRunnable = new ActionRunnable(activity, ClickAction.OPERATION_FINISH, null);
        actionRunnable.setFinishListener(new ActionRunnable.OnFinishListener() {
            @Override
            public void onFinish() {
                // 循环次数为0时无限循环
                if (currentScenario.getLoopTimes() == 0) {
                    startExecution(activity);
                } else {
                    loopCount++;
                    // With loopTimes 3, the third completed pass stops the script. loopCount is
                    // reset only in startScenario.
                    if (loopCount == currentScenario.getLoopTimes()) {
                        stopScenario(activity);
                    } else {
                        startExecution(activity);
                    }
                }
            }
        });
        executionTasks.add(actionRunnable);
        // The whole pass is queued at once and the single thread runs it in order, so stopping the
        // executor drops every task that has not started yet, including the finish task.
        for (ActionRunnable executionTask : executionTasks) {
            executor.execute(executionTask);
        }
    }

    /**
     * 开始执行脚本
     */
    private void startScenario(Activity activity) {
        // Rapid repeat taps are ignored, and a scenario with no operations is refused with a
        // toast.
        if (DeviceUtils.isDoubleClick()) {
            return;
        }
        if (operations == null || operations.size() == 0) {
            Toast.makeText(activity, "请先添加点击操作或滑动操作", Toast.LENGTH_LONG).show();
            return;
        }
        // While scriptRunning is true, onAddOperation refuses new operations. The menu is hidden
        // and the stop bar shown for the duration of the run. Each marker is locked, given
        // getViewLocation and told onScriptStart before the first pass is queued.
        scriptRunning = true;
        if (operationMenuManager != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    operationMenuManager.setVisibility(View.GONE);
                }
            });
        }
        showStopScenario(activity);
        loopCount = 0;
        for (int i = 0; i < operations.size(); i++) {
            ClickConfig operation = operations.get(i);
            operation.getFloatManager().setMoveEnable(false);
            operation.getFloatManager().getViewLocation();
            operation.getFloatManager().onScriptStart();
        }
        startExecution(activity);
    }

    /**
     * 暂停脚本
     */
    private void stopScenario(Activity activity) {
        // shutdownNow attempts to interrupt the running task and discards queued ones, so no
        // finish task can start another pass. scriptRunning is cleared only when an executor
        // exists.
        if (executor != null) {
            executor.shutdownNow();
            scriptRunning = false;
        }
        // The menu is shown again and the stop bar detached on the UI thread. Markers are then
        // unlocked and told onScriptStop, so they can be dragged and edited again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (operationMenuManager != null) {
                    operationMenuManager.setVisibility(View.VISIBLE);
                }
                if (stopScenarioManager != null) {
                    stopScenarioManager.detachFromWindow(activity);
                }
            }
        });
        for (int i = 0; i < operations.size(); i++) {
            ClickConfig operation = operations.get(i);
            operation.getFloatManager().setMoveEnable(true);
            operation.getFloatManager().onScriptStop();
        }
    }

    public boolean isRunning() {
        return running;
    }


    /**
     * Offers two choices, index 0 for a click and 1 for a slide. onChoiceSelected records each
     * selection change, and the confirm button routes the recorded index to the callback.
     */
    public void showAddOperationDialog(Activity activity, ClickCallback callback) {
        String[] list = {"单击", "滑动"};
        choiceIndex = 0;
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(activity);
        singleChoiceDialog.setTitle("请添加操作");
        singleChoiceDialog.setSingleChoiceItems(list, 0, (dialog, which) -> onChoiceSelected(dialog, which));
        singleChoiceDialog.setPositiveButton("确定", (dialog, which) -> onChoiceConfirmed(callback, activity, dialog, which));
        singleChoiceDialog.show();
    }

    private void onChoiceSelected(DialogInterface dialog, int which) {
        choiceIndex = which;
    }

    private void onChoiceConfirmed(ClickCallback callback, Activity activity, DialogInterface dialog, int which) {
        // An index of -1 returns without adding anything; with a null callback, confirming also
        // does nothing.
        if (choiceIndex == -1) {
            return;
        } else if (choiceIndex == 0) {
            if (callback != null) {
                callback.onAddClick(activity);
            }
        } else if (choiceIndex == 1) {
            if (callback != null) {
                callback.onAddSlide(activity);
            }
        }
    }
}
