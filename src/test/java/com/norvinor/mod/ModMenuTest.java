/*
 * Opens the mod menu panel on MainActivity through Preferences.getInstance().start and checks its
 * rows against the game's mod library. It covers switch rows, either closable or locked on, and a
 * button row, and whether taps on them survive reopening the panel. A 25game folder in external
 * storage changes the behaviour: with it, switches toggle directly; without it, turning a switch
 * on shows a prompt and the switch falls back to off. A standalone AWSwitchButton is also checked
 * for when its listener is notified and for ignoring clicks while disabled.
 */
package com.norvinor.mod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvinor.Hosts;
import com.norvinor.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The mod menu as the floating menu opens it on the game, over the game's mod library. */
@RunWith(RobolectricTestRunner.class)
public class ModMenuTest {
    private Activity game;

    @Before
    public void setUp() {
        Hosts.setUpDevice();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withBoxDataSwitchesAndButtonsReachTheLibrary() {
        // Creating the 25game folder in external storage makes the panel behave as if the box is
        // present.
        new File(Environment.getExternalStorageDirectory(), "25game").mkdirs();
        ListView list = open();
        assertEquals("星游Mod", ((TextView) Hosts.windows(game).get(0).findViewWithTag("aiwu_mod_title")).getText());
        // The library gives three rows: a closable switch, a locked switch and a button.
        assertEquals(3, list.getChildCount());
        AWSwitchButton closable = row(list, 0).findViewWithTag("aiwu_mod_sb");
        AWSwitchButton fixed = row(list, 1).findViewWithTag("aiwu_mod_sb");
        // Type 1 rows are switches; a not-closable one is on and disabled. Type 2 is a button.
        assertEquals(View.VISIBLE, closable.getVisibility());
        assertTrue(fixed.isChecked());
        assertFalse(fixed.isEnabled());
        TextView button = row(list, 2).findViewWithTag("aiwu_mod_button");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewWithTag("aiwu_mod_sb").getVisibility());

        // Toggle, button press, then icon tap; the icon closes the panel and leaves no windows.
        boolean was = closable.isChecked();
        closable.performClick();
        button.performClick();
        ((ImageView) Hosts.windows(game).get(0).findViewWithTag("aiwu_mod_icon")).performClick();
        assertTrue(Hosts.windows(game).isEmpty());

        // Reopening reads the stored state: the switch stays flipped and the button row now
        // contains 已领取.
        list = open();
        assertEquals(!was, ((AWSwitchButton) row(list, 0).findViewWithTag("aiwu_mod_sb")).isChecked());
        assertTrue(((TextView) row(list, 2).findViewWithTag("aiwu_mod_button")).getText().toString().contains("已领取"));
        // A tap on the background closes the panel too.
        Hosts.windows(game).get(0).performClick();
        assertTrue(Hosts.windows(game).isEmpty());
    }

    @Test
    public void withoutBoxTheSwitchOffersDownloadAndTurnsBackOff() {
        ListView list = open();
        AWSwitchButton closable = row(list, 0).findViewWithTag("aiwu_mod_sb");
        // Set to off without notifying, so the click is a real off-to-on change with no folder
        // present.
        closable.setCheckedState(false, false);
        closable.performClick();
        // The switch turns on at once and a prompt dialog opens; after a second of idling it has
        // turned back off.
        assertTrue(closable.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", Shadows.shadowOf(dialog).getTitle().toString());
        Hosts.idle(1000);
        assertFalse(closable.isChecked());
        // Once the panel is dismissed, a notified change leaves the stored config string as it
        // was.
        Preferences.getInstance().dismiss();
        String before = Preferences.Config();
        closable.setCheckedState(true, true);
        assertEquals(before, Preferences.Config());
    }

    @Test
    public void switchNotifiesOnlyWhenAsked() {
        // heard counts listener calls: the silent set adds none, and the notified set and the
        // click add one each, two in all.
        AWSwitchButton sb = new AWSwitchButton(game);
        int[] heard = new int[1];
        sb.setOnCheckedChangeListener((view, isChecked) -> heard[0]++);
        sb.setCheckedState(true, false);
        assertEquals(0, heard[0]);
        sb.setCheckedState(false, true);
        sb.performClick();
        assertEquals(2, heard[0]);
        assertTrue(sb.isChecked());
        // A disabled switch ignores clicks and stays on.
        sb.setEnabled(false);
        sb.performClick();
        assertTrue(sb.isChecked());
    }

    /**
     * Starts the panel and returns its list; the panel is expected to be the first window.
     */
    private ListView open() {
        Preferences.getInstance().start(game);
        Hosts.idle(100);
        return (ListView) Hosts.windows(game).get(0).findViewWithTag("aiwu_mod_list");
    }

    /**
     * getChildAt indexes visible rows, which match library order only while every row fits on
     * screen.
     */
    private static View row(ListView list, int index) {
        return list.getChildAt(index);
    }
}
