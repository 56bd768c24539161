/*
 * Drives the auto-clicker end to end on MainActivity under Robolectric. The scenario list window
 * creates and opens a scenario. The operation menu adds tap and slide operations, each shown by a
 * floating marker window, and settings dialogs set delays and repeat counts. The start button then
 * plays the operations into the activity, whose recorded touches are compared with the marker
 * positions. Saved scenarios are read back through a fresh FloatScriptManager and directly through
 * ScenarioJson. Helpers find windows by type in Hosts.windows and follow each click or dialog
 * answer with Hosts.idle, so posted window changes have happened before an assertion looks.
 */
package com.norvinor.autoclick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvinor.Hosts;
import com.norvinor.MainActivity;
import com.norvinor.autoclick.manager.FloatOperationMenuManager;
import com.norvinor.autoclick.manager.FloatScenarioListManager;
import com.norvinor.autoclick.manager.FloatSingleClickManager;
import com.norvinor.autoclick.manager.FloatSlideManager;
import com.norvinor.autoclick.manager.FloatStopScenarioManager;
import com.norvinor.autoclick.model.ClickConfig;
import com.norvinor.autoclick.model.ClickScript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** The auto-clicker on the game, started as the floating menu's 点击器 item starts it. */
@RunWith(RobolectricTestRunner.class)
public class AutoClickTest {
    /**
     * The activity under test: its getTouches list is what the assertions read back, and it is
     * also the context that scenarios are saved under.
     */
    private MainActivity game;

    @Before
    public void freshProcess() throws Exception {
        // Clearing the singleton makes getInstance build a new manager, as a fresh process would;
        // the reload later in the first test relies on the same reset.
        FloatScriptManager.instance = null;
        // Zeroing lastClickTime keeps a click from an earlier test from counting as a recent one,
        // since a start within a second of the last tap is ignored.
        Hosts.setStatic(com.norvinor.util.DeviceUtils.class, "lastClickTime", 0L);
        Hosts.setUpDevice();
        // setup runs the activity through create, start and resume, so its window exists before
        // any floating window is added.
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void scenarioIsBuiltRunIntoTheGameSavedAndReopened() throws Exception {
        FloatScriptManager.getInstance().refresh(game);
        // refresh shows the scenario list; idling lets the posted window add finish before the
        // list is looked up.
        Hosts.idle(100);
        FloatScenarioListManager list = window(FloatScenarioListManager.class);
        click(list, "addButton");
        // addButton opened a name dialog; answer fills its text field and confirms, and the new
        // name then shows in the list row.
        answer("我的脚本");
        assertEquals("我的脚本", text(list, "scenarioName"));
        // Held so its width can be checked later, together with the menu's buttons and labels.
        View listName = list.findViewWithTag("scenarioName");
        // Tapping the name opens that scenario in the operation menu window.
        click(list, "scenarioName");

        FloatOperationMenuManager menu = window(FloatOperationMenuManager.class);
        click(menu, "startButton");
        // With no operations yet, start is refused with this toast.
        assertEquals("请先添加点击操作或滑动操作", ShadowToast.getTextOfLatestToast());
        // The first add accepts the type dialog's default and becomes a tap; the second picks item
        // 1, a slide, as the two labels below confirm.
        click(menu, "addButton");
        pressOk();
        click(menu, "addButton");
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        pressOk();
        assertEquals("1. 单击", ((TextView) rows(menu).get(0).findViewWithTag("operationLabel")).getText());
        assertEquals("2. 滑动", ((TextView) rows(menu).get(1).findViewWithTag("operationLabel")).getText());
        // Every menu button, the list name and the second operation label must fit their text
        // without clipping.
        assertTrue(showWholeText(listName, menu.findViewWithTag("startButton"), menu.findViewWithTag("addButton"),
                menu.findViewWithTag("settingButton"), menu.findViewWithTag("saveButton"),
                menu.findViewWithTag("exitButton"), rows(menu).get(1).findViewWithTag("operationLabel")));

        // Each operation has its own marker window: a tap marker has one point, a slide marker has
        // a start and an end.
        FloatSingleClickManager tap = window(FloatSingleClickManager.class);
        FloatSlideManager slide = window(FloatSlideManager.class);
        // The tap marker is moved before its location is read, so the check below shows played
        // taps follow the marker's current place rather than where it was created.
        drag(tap, 100, 200);
        // These positions are the expected touch coordinates, and later the expected positions
        // after the reload.
        int[] tapAt = tap.getLocation();
        int[] from = slide.getStartLocation();
        int[] to = slide.getEndLocation();

        // Scenario: 0.3 s before each loop, two loops. Tap: no wait, twice. Slide: no wait.
        click(menu, "settingButton");
        fill("delayTime", "300", "repeatTimes", "2");
        // Each row's own settingButton opens that operation's dialog; the idle lets the dialog
        // show before fill looks for it.
        rows(menu).get(0).findViewWithTag("settingButton").performClick();
        Hosts.idle(100);
        // A blank touchTime keeps the default hold time, which the defaults test below finds to be
        // 20; repeatTimes 2 makes the tap fire twice per loop.
        fill("delayTime", "0", "touchTime", "", "repeatTimes", "2");
        rows(menu).get(1).findViewWithTag("settingButton").performClick();
        Hosts.idle(100);
        // A slide with slideTime 100 and one repeat; it is recorded as a down, nine moves and an
        // up.
        fill("delayTime", "0", "slideTime", "100", "repeatTimes", "1");

        // A second start within a second of the first tap is ignored.
        Thread.sleep(1100);
        // While the scenario runs, the stop bar window is shown; it goes away when the last loop
        // ends, which the wait below polls for.
        click(menu, "startButton");
        assertNotNull(window(FloatStopScenarioManager.class));
        // Each poll idles the main looper 50 ms so touches posted to it are dispatched, then
        // reports whether the bar has closed.
        Hosts.waitFor(() -> {
            Hosts.idle(50);
            return windowOrNull(FloatStopScenarioManager.class) == null;
        });
        List<String> touches = game.getTouches();
        String tapPoint = tapAt[0] + "," + tapAt[1];
        // A repeat count of 2 gives down, up, down, up at the tap point, which is four entries,
        // before the slide starts at index 4.
        assertEquals(Collections.nCopies(2, List.of("down " + tapPoint, "up " + tapPoint)).stream()
                .flatMap(List::stream).collect(java.util.stream.Collectors.toList()), touches.subList(0, 4));
        assertEquals("down " + from[0] + "," + from[1], touches.get(4));
        // The last entry of the whole run is the slide's release at the end marker, so the second
        // loop also ends with the slide.
        assertEquals("up " + to[0] + "," + to[1], touches.get(touches.size() - 1));
        // Each loop: two taps (down, up) and a swipe (down, nine moves, up); the second loop ends it.
        assertEquals(2 * (4 + 1 + 10), touches.size());
        // Both loops play the same 15 touches: entries 0 to 14 and entries 15 to 29.
        assertEquals(touches.subList(0, 15), touches.subList(15, 30));

        // Saving writes the scenario and confirms it with a toast.
        click(menu, "saveButton");
        assertEquals("已保存配置", ShadowToast.getTextOfLatestToast());
        // Moving the tap marker after the save leaves an unsaved change, so exit asks whether to
        // save.
        drag(tap, 10, 10);
        click(menu, "exitButton");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您已经修改了脚本，是否保存？", Shadows.shadowOf(ask).getMessage().toString());
        // The negative button leaves without saving, so the 10,10 move is dropped.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hosts.idle(100);

        // A new process reads the saved scenario back with its operations in their places.
        FloatScriptManager.instance = null;
        // The fresh manager loads the saved scenarios when it refreshes.
        FloatScriptManager.getInstance().refresh(game);
        Hosts.idle(100);
        click(windows(FloatScenarioListManager.class).get(1), "scenarioName");
        assertEquals(2, rows(window(FloatOperationMenuManager.class)).size());
        // tapAt was read before the discarded move, so equality shows the reloaded marker sits
        // where it was saved; the slide's end point is checked the same way.
        assertEquals(tapAt[0], window(FloatSingleClickManager.class).getLocation()[0]);
        assertEquals(to[1], window(FloatSlideManager.class).getEndLocation()[1]);
    }

    @Test
    public void stopBarEndsALoopThatRunsForever() throws Exception {
        // Scenario settings stay at their defaults here; the defaults test shows that a blank loop
        // count saves as 0, the case this test expects to run without end.
        openNewScenario();
        FloatOperationMenuManager menu = window(FloatOperationMenuManager.class);
        click(menu, "addButton");
        pressOk();
        rows(menu).get(0).findViewWithTag("settingButton").performClick();
        Hosts.idle(100);
        // A 20 ms delay keeps each pass short, and blank touchTime and repeatTimes keep one tap
        // per pass.
        fill("delayTime", "20", "touchTime", "", "repeatTimes", "");
        click(menu, "startButton");
        // The private executor field is read by reflection so the first pass's executor can be
        // checked after later passes have started.
        java.lang.reflect.Field executor = FloatScriptManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ExecutorService firstPass = (ExecutorService) executor.get(FloatScriptManager.getInstance());
        // Each pass adds a down and an up, so six entries mean at least three passes have run.
        Hosts.waitFor(() -> {
            Hosts.idle(20);
            return game.getTouches().size() >= 6;
        });
        // Each pass's executor ends when the next pass starts.
        assertTrue(firstPass.isShutdown());
        // Stop closes the bar at once, without waiting for the current pass to end.
        click(window(FloatStopScenarioManager.class), "stopButton");
        assertNull(windowOrNull(FloatStopScenarioManager.class));
        // Real time lets background work finish and idle runs whatever it posted; a second equal
        // wait then shows the touch count no longer grows.
        Thread.sleep(300);
        Hosts.idle(300);
        int afterStop = game.getTouches().size();
        Thread.sleep(300);
        Hosts.idle(300);
        assertEquals(afterStop, game.getTouches().size());
        // After stopping, the operation menu is shown again.
        assertEquals(View.VISIBLE, menu.getVisibility());
    }

    @Test
    public void scenarioListRenamesAndDeletesAndPersists() {
        FloatScriptManager.getInstance().refresh(game);
        Hosts.idle(100);
        FloatScenarioListManager list = window(FloatScenarioListManager.class);
        click(list, "addButton");
        answer("甲");
        // renameButton on the list row opens a name dialog like the add dialog.
        list.findViewWithTag("renameButton").performClick();
        Hosts.idle(100);
        answer("乙");
        // loadScenarios reads the stored data, so the rename is already persisted without any save
        // button.
        assertEquals("乙", ScenarioJson.loadScenarios(game).get(0).getName());
        list.findViewWithTag("deleteButton").performClick();
        Hosts.idle(100);
        assertTrue(ScenarioJson.loadScenarios(game).isEmpty());
        // With the last scenario gone, the list shows its empty text.
        assertEquals(View.VISIBLE, list.findViewWithTag("emptyText").getVisibility());
    }

    @Test
    public void deletingOperationTwoOfFourRenumbersTheRest() {
        openNewScenario();
        FloatOperationMenuManager menu = window(FloatOperationMenuManager.class);
        for (int i = 0; i < 4; i++) {
            click(menu, "addButton");
            pressOk();
        }
        // Deleting the second of four rows leaves three rows and three markers.
        rows(menu).get(1).findViewWithTag("deleteButton").performClick();
        Hosts.idle(100);
        List<FloatSingleClickManager> markers = windows(FloatSingleClickManager.class);
        assertEquals(3, markers.size());
        List<String> numbers = new ArrayList<>();
        // A marker's first child is the number it shows; the numbers must read 1, 2, 3 in window
        // order, with the old third and fourth markers stepping down.
        for (FloatSingleClickManager marker : markers) {
            numbers.add(((TextView) marker.getChildAt(0)).getText().toString());
        }
        assertEquals(List.of("1", "2", "3"), numbers);
        // The old fourth row is now labelled as the third.
        assertEquals("3. 单击", ((TextView) rows(menu).get(2).findViewWithTag("operationLabel")).getText());
    }

    @Test
    public void settingsDialogsKeepDefaultsForBlankFieldsAndRefuseZeroRepeats() {
        openNewScenario();
        FloatOperationMenuManager menu = window(FloatOperationMenuManager.class);
        click(menu, "addButton");
        pressOk();
        rows(menu).get(0).findViewWithTag("settingButton").performClick();
        Hosts.idle(100);
        // All fields left blank and confirmed: the operation keeps its defaults.
        fill("delayTime", "", "touchTime", "", "repeatTimes", "");
        rows(menu).get(0).findViewWithTag("settingButton").performClick();
        Hosts.idle(100);
        // A repeat count of 0 is refused with a toast, and the delay of 5 typed beside it is not
        // kept either, as the saved delay of 1000 shows.
        fill("delayTime", "5", "touchTime", "", "repeatTimes", "0");
        assertEquals("重复次数不能为0", ShadowToast.getTextOfLatestToast());
        click(menu, "settingButton");
        // Blank scenario fields keep the scenario's defaults too: interval 1000 and loop count 0.
        fill("delayTime", "", "repeatTimes", "");
        click(menu, "saveButton");
        // The saved values are read straight from storage through ScenarioJson.
        ClickScript saved = ScenarioJson.loadScenarios(game).get(0);
        assertEquals(1000, saved.getInterval());
        assertEquals(0, saved.getLoopTimes());
        ClickConfig config = saved.getActions().get(0);
        assertEquals(1000, config.getDelay());
        assertEquals(20, config.getReleaseDelay());
        assertEquals(1, config.getRepeatCount());
    }

    @Test
    public void moreThanFiftyOperationsAreRefused() {
        openNewScenario();
        FloatOperationMenuManager menu = window(FloatOperationMenuManager.class);
        // Fifty adds are accepted; the fifty-first is refused with a toast and adds no row.
        for (int i = 0; i < 50; i++) {
            click(menu, "addButton");
            pressOk();
        }
        click(menu, "addButton");
        assertEquals("操作数量不能超过50个！", ShadowToast.getTextOfLatestToast());
        assertEquals(50, rows(menu).size());
    }

    @Test
    public void scenarioJsonKeepsEveryField() {
        // Each field gets a distinct value, so a dropped or swapped field changes the JSON.
        ClickScript scenario = new ClickScript();
        scenario.setId(42);
        scenario.setName("全字段");
        scenario.setInterval(300);
        scenario.setLoopTimes(3);
        ClickConfig config = new ClickConfig();
        config.setActionType(2);
        config.setClickX(1);
        config.setClickY(2);
        config.setStartX(3);
        config.setStartY(4);
        config.setEndX(5);
        config.setEndY(6);
        config.setStartTime(7);
        config.setDelay(8);
        config.setSlideDelay(9);
        config.setReleaseDelay(10);
        config.setRepeatCount(11);
        scenario.setActions(new ArrayList<>(List.of(config)));
        // saveClickData stores the JSON where loadScenarios reads it, so this round trip does not
        // go through the floating windows.
        ClickDataStore.saveClickData(game, ScenarioJson.toJson(List.of(scenario)));
        ClickScript back = ScenarioJson.loadScenarios(game).get(0);
        // Comparing the serialized forms checks every field at once; the name and the repeat count
        // are also checked as plain values.
        assertEquals(ScenarioJson.toJson(List.of(scenario)), ScenarioJson.toJson(List.of(back)));
        assertEquals("全字段", back.getName());
        assertEquals(11, back.getActions().get(0).getRepeatCount());
    }

    /**
     * Shared setup: shows the scenario list, adds one named scenario and opens it in the operation
     * menu.
     */
    private void openNewScenario() {
        FloatScriptManager.getInstance().refresh(game);
        Hosts.idle(100);
        FloatScenarioListManager list = window(FloatScenarioListManager.class);
        click(list, "addButton");
        answer("脚本");
        click(list, "scenarioName");
    }

    /**
     * All three events share one timestamp; the marker moves by dx,dy from a press at (5,5) in its
     * own coordinates.
     */
    private void drag(View marker, int dx, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        marker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        marker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
    }

    /**
     * The operation rows in display order, one per operation, read from the menu's container.
     */
    private static List<View> rows(FloatOperationMenuManager menu) {
        LinearLayout container = menu.findViewWithTag("operationContainer");
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(container.getChildAt(i));
        }
        return rows;
    }

    /**
     * Idles after the click so any dialogs and windows it posts exist before the caller looks for
     * them.
     */
    private static void click(View panel, String tag) {
        panel.findViewWithTag(tag).performClick();
        Hosts.idle(100);
    }

    /** Each view is laid out at least as wide as its text, so none of it is cut off. */
    private static boolean showWholeText(View... views) {
        for (View view : views) {
            // The cast means only TextView-based views can be passed; the usable width is the
            // view's width minus its total left and right padding.
            TextView label = (TextView) view;
            float textWidth = label.getPaint().measureText(label.getText().toString());
            if (label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight() < textWidth) {
                // A single view narrower than its text fails the whole check.
                return false;
            }
        }
        return true;
    }

    private static String text(View panel, String tag) {
        return ((TextView) panel.findViewWithTag(tag)).getText().toString();
    }

    /**
     * Types a name into the first text field of the latest dialog and confirms it.
     */
    private static void answer(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
    }

    /**
     * Confirms the latest dialog as it stands, so an add dialog keeps its default type.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
    }

    /**
     * Arguments alternate tag and value; each tag must name an EditText in the latest dialog, and
     * an odd count throws on the missing value before the dialog is confirmed.
     */
    private static void fill(String... tagsAndValues) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            ((EditText) dialog.getWindow().getDecorView().findViewWithTag(tagsAndValues[i])).setText(tagsAndValues[i + 1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosts.idle(100);
    }

    /**
     * Searches depth first in child order and returns null when the tree holds no EditText.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails with the type's simple name when no window of that type is shown.
     */
    private <T extends View> T window(Class<T> type) {
        T found = windowOrNull(type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    /**
     * Takes the last match in Hosts.windows order, or null when there is none.
     */
    private <T extends View> T windowOrNull(Class<T> type) {
        List<T> all = windows(type);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * All shown windows of the given type, in Hosts.windows order.
     */
    private <T extends View> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : Hosts.windows(game)) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }
}
