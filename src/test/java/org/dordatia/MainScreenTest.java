/*
 * Robolectric tests for the main screen: its BAC display and summary table, the first-start
 * disclaimer, the widget hint in the info bar, and menu navigation. texts flattens any view tree
 * into its displayed strings in depth-first order, and the tests check membership in that list
 * instead of fixed view positions; DrinkLogTest reuses it for list rows. Each test starts from
 * TestApp.reset and opens the screen with TestApp.startMain.
 */
package org.dordatia;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Adds each TextView's text to the list the caller passes in, recursing into ViewGroup
     * children in order, and returns that same list so calls can be chained.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void launcherOpensMainScreenWithItsTexts() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        TextView bac = main.findViewById(R.id.currentBac);
        // With no drinks logged, the BAC view shows the HTML-formatted zero concentration.
        assertEquals(UnitConverter.formatConcentrationHtml(0).toString(), bac.getText().toString());
        List<String> shown = texts(main.findViewById(R.id.summaryTable), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.Today)));
    }

    @Test
    public void firstStartShowsDisclaimerUntilAccepted() {
        Settings2.disclaimerAccepted = false;
        // The unaccepted state is saved before the start, so the main screen reads it from stored
        // preferences.
        AppCore.instance.savePreferences();
        TestApp.startMain();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Loading again from storage shows that accepting the dialog saved the flag, not just set
        // it in memory.
        AppCore.instance.loadAll();
        assertTrue(Settings2.disclaimerAccepted);
    }

    @Test
    public void loggedDrinkShowsInBacInfoBarAndSummary() {
        TestApp.logDrink("Beer", 500, 5, 30);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        assertTrue(AppCore.instance.logSummary.bacAt(new java.util.Date()) > 0);
        TextView bac = main.findViewById(R.id.currentBac);
        assertTrue(bac.getText().toString(), !bac.getText().toString()
                .equals(UnitConverter.formatConcentrationHtml(0).toString()));
        List<String> info = texts(main.findViewById(R.id.infoBar), new ArrayList<String>());
        // The sober message must be non-empty (checked below), so this contains check cannot pass
        // on an empty string.
        assertTrue(info.toString(), info.toString().contains(AppCore.instance.totals.soberMessage));
        assertTrue(AppCore.instance.totals.soberMessage.length() > 0);
        List<String> summary = texts(main.findViewById(R.id.summaryTable), new ArrayList<String>());
        // The summary must show the first entry's pure alcohol, formatted in grams with its unit.
        assertTrue(summary.toString(), summary.contains(UnitConverter.formatGramsWithUnit(
                AppCore.instance.drinkLog.getEntrySet().first().getPureAlcohol())));
    }

    @Test
    public void widgetHintShowsOnceANewUsersLogHasSixDrinksOverTwoDays() throws Exception {
        // The info bar's record of shown messages is cleared, so an earlier display cannot keep
        // the widget hint from showing.
        AppCore.instance.infoBarUpdater.lastShown.clear();
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        // the log as saved by an app first used three days ago, then six drinks
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        out.writeInt(1001);
        out.writeLong(System.currentTimeMillis() - 3 * 86400000L);
        out.writeInt(0);
        // The bytes stand in for a saved log file: an int, a timestamp 3 × 86400000 ms (three
        // days) back and a zero int, loaded with the flag set to true.
        AppCore.instance.drinkLog.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), true);
        for (int i = 0; i < 6; i++) {
            // Drinks are logged 60, 50, 40, 30, 20 and 10 (the last argument to TestApp.logDrink),
            // six in all.
            TestApp.logDrink("Beer", 330, 5, 60 - i * 10);
        }
        // The activity started before the log changed, so its display is refreshed by hand before
        // the info bar is read.
        main.refreshDisplay();
        List<String> info = texts(main.findViewById(R.id.infoBar), new ArrayList<String>());
        assertTrue(info.toString(), info.contains(main.getString(R.string.tryBACWidgets)));
    }

    @Test
    public void menuItemOpensItsScreen() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem statistics = null;
        // The item is chosen by its title; if no title matches, statistics stays null and the
        // selection below fails.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(R.string.main_menu_statistics))) {
                statistics = menu.getItem(i);
            }
        }
        main.onOptionsItemSelected(statistics);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), started.getComponent().getClassName());
    }
}
