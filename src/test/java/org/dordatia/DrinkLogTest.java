/*
 * Robolectric tests for the daily drink log screen: per-day entry lists and totals, day
 * navigation, notes, duplicating and editing entries, search, export and clearing. Each test seeds
 * the log with drinkOnDay, which also saves it, and then reaches the screen through the main menu
 * with openLog. The tests then drive menus, dialogs and child activities with the helpers below. A
 * child activity is built from the intent the log started, and its result is handed back with
 * receiveResult, because Robolectric does not deliver results by itself.
 */
package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrinkLogTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Logs a drink at 12:minutes of the user day the given number of days back, and saves the log. */
    static DrinkLogEntry drinkOnDay(String name, int daysAgo, int minutes, double ml, double abv, double cost) {
        // The current time is shifted back by Settings2.dayStartMs before the day is picked, so
        // "days ago" counts the app's own day boundary rather than midnight; the hour and minute
        // are then set on that shifted calendar.
        Calendar c = AppCore.instance.getUserCalendar();
        c.setTimeInMillis(System.currentTimeMillis() - Settings2.dayStartMs);
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The empty string and null arguments leave those entry fields unset for tests that do not
        // read them.
        DrinkLogEntry e = new DrinkLogEntry(name, c.getTime(), ml, abv, "", null, cost);
        AppCore.instance.drinkLog.addEntry(e);
        AppCore.instance.saveDrinkLog();
        return e;
    }

    /** Opens the daily log from the main screen's menu. */
    static Activity openLog() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The item is matched by its visible title, so a change to the main_menu_log string
            // still finds it.
            if (menu.getItem(i).getTitle().toString().equals(main.getString(R.string.main_menu_log))) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        // The log is opened by an intent from the main screen, so the test checks which activity
        // the intent names before it builds that activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DailyLogActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the captured intent gives the log screen any extras that the main screen
        // put on it.
        return Robolectric.buildActivity(DailyLogActivity.class, intent).setup().get();
    }

    /** Picks an item of the log menu as the framework does: activity first, then its fragments. */
    static void logMenu(Activity a, int id) {
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        // Fails here if the id is not in the menu the activity and its fragments create, instead
        // of failing later with a null item.
        assertNotNull(item);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /**
     * Builds a fresh view for each adapter position and flattens its texts with
     * MainScreenTest.texts, giving one string per row, such as "[Cider, ...]", for contains
     * checks.
     */
    static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(MainScreenTest.texts(list.getAdapter().getView(i, null, list), new ArrayList<String>()).toString());
        }
        return texts;
    }

    static void clickDialogItem(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
        // Runs the work that the dialog click posted, such as refreshing the list or starting an
        // activity, before the caller looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Duplicates the day's first entry 10 minutes later and ends the editor it opens with the button. */
    static void duplicateFirstEntry(Activity a, int button) {
        ListView list = a.findViewById(android.R.id.list);
        // Tapping a row opens an item dialog whose entries are chosen by index in the two steps
        // below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        clickDialogItem(1); // Duplicate
        clickDialogItem(0); // 10 minutes later
        Intent intent = shadowOf(a).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(EditDrinkEntry.class, intent).setup().get();
        editor.findViewById(button).performClick();
        // The editor's result code is passed back with null data, just as the framework would
        // deliver it when the editor finishes.
        shadowOf(a).receiveResult(intent, shadowOf(editor).getResultCode(), null);
    }

    @Test
    public void dailyViewListsTheDaysEntriesWithTotals() {
        // Cost tracking is switched on so that the Cost view is filled and its total can be
        // checked.
        Settings2.trackCosts = true;
        // The Stout entry is a day back, so it must stay out of today's list and totals until the
        // previous-day button is pressed.
        drinkOnDay("Stout", 1, 0, 500, 5, 4);
        drinkOnDay("Cider", 0, 0, 330, 5, 3);
        drinkOnDay("Wine", 0, 30, 120, 12, 2);
        Activity a = openLog();
        ListView list = a.findViewById(android.R.id.list);
        List<String> shown = rows(list);
        assertEquals(shown.toString(), 2, shown.size());
        assertTrue(shown.toString(), shown.get(0).contains("Cider") && shown.get(1).contains("Wine"));
        // Grams of alcohol are volume × ABV / 100 × 0.789 g/ml ethanol density: (330·5 + 120·12) /
        // 100 = 30.9 ml, and 30.9 × 0.789 ≈ 24.38 g.
        double grams = (330 * 5 + 120 * 12) / 100.0 * 0.789;
        assertTrue(text(a, R.id.Consumption), text(a, R.id.Consumption).contains(UnitConverter.formatUnits(grams)));
        assertTrue(text(a, R.id.NumDrinks), text(a, R.id.NumDrinks).contains("2"));
        // Only today's costs count: 3 + 2 = 5.
        assertTrue(text(a, R.id.Cost), text(a, R.id.Cost).contains(AppCore.formatMoney(5)));
        assertFalse(a.findViewById(R.id.BACChart).isOpaque()); // the BAC chart's background shows through
        a.findViewById(R.id.ButtonPrevDay).performClick();
        shown = rows(list);
        assertTrue(shown.toString(), shown.size() == 1 && shown.get(0).contains("Stout"));
        // the date button opens the month grid; tapping the day showing today's total comes back to it
        a.findViewById(R.id.ButtonDate).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        Activity calendar = Robolectric.buildActivity(DrinkLogMonthlyCalendarActivity.class, intent).setup().get();
        // The cell is located by the formatted total it displays, 24.38 g from the worked example
        // above, so the test does not depend on the grid's layout.
        View total = find(calendar.getWindow().getDecorView(), UnitConverter.formatUnits(grams));
        ((View) total.getParent()).performClick();
        // The calendar's result intent carries the chosen day back; after it is received, the log
        // shows today's two entries again.
        shadowOf(a).receiveResult(intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        assertEquals(2, rows(list).size());
    }

    @Test
    public void noteIsKeptAfterReload() {
        Activity a = openLog();
        a.findViewById(R.id.ButtonEditNote).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Birthday");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The in-memory notes are emptied before the load, so the note seen on the new screen can
        // only come from the saved file.
        AppCore.instance.drinkLog.notes.clear();
        AppCore.instance.loadDrinkLog();
        assertEquals("Birthday", text(openLog(), R.id.ButtonEditNote));
    }

    @Test
    public void duplicatedEntryLandsAtTheChosenTime() {
        DrinkLogEntry cider = drinkOnDay("Cider", 0, 0, 330, 5, 3);
        Activity a = openLog();
        ListView list = a.findViewById(android.R.id.list);
        // The duplicate is confirmed with the add button, so one new entry is expected next to the
        // original.
        duplicateFirstEntry(a, R.id.ButtonAddDrink);
        assertEquals(2, rows(list).size());
        AppCore.instance.loadDrinkLog();
        // The original is at 12:00, so the duplicate must be 10 × 60000 = 600000 ms later; the
        // check takes it as the last element of the entry set, which the freshly loaded log must
        // order by time.
        assertEquals(cider.getDate().getTime() + 10 * 60000L,
                AppCore.instance.drinkLog.getEntrySet().last().getDate().getTime());
    }

    @Test
    public void cancelledDuplicateLeavesTheLogAsItWas() {
        drinkOnDay("Cider", 0, 0, 330, 5, 3);
        Activity a = openLog();
        ListView list = a.findViewById(android.R.id.list);
        // The editor is left with cancel, so neither the list nor the saved log may keep the
        // pending duplicate.
        duplicateFirstEntry(a, R.id.ButtonCancel);
        assertEquals(1, AppCore.instance.drinkLog.size());
        assertEquals(1, rows(list).size());
        // Saving and loading again confirms the cancelled copy was never added in memory, where it
        // could have been written out by a later save.
        AppCore.instance.saveDrinkLog();
        AppCore.instance.loadDrinkLog();
        assertEquals(1, AppCore.instance.drinkLog.size());
    }

    @Test
    public void entryEditedToAnotherEntrysTimeKeepsBoth() {
        drinkOnDay("Beer", 0, 0, 500, 5, 3);
        drinkOnDay("Wine", 0, 30, 200, 12, 4);
        Activity a = openLog();
        ListView list = a.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        clickDialogItem(0); // Edit
        Activity editor = Robolectric.buildActivity(EditDrinkEntry.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The row order on screen is not assumed: the test reads which drink the editor opened and
        // then moves it onto the other drink's time.
        boolean beer = "Beer".equals(((TextView) editor.findViewById(R.id.Name)).getText().toString());
        editor.findViewById(R.id.TimeButton).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Beer is at 12:00 and Wine at 12:30, so an opened Beer moves to 12:30, or an opened Wine
        // moves to 12:00; either way two entries then share a timestamp.
        picker.updateTime(12, beer ? 30 : 0); // the other drink's time
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.ButtonAddDrink).performClick();
        AppCore.instance.loadDrinkLog();
        // Both entries must still be in the saved log, so an entry with the same time as another
        // must not replace it.
        assertEquals(2, AppCore.instance.drinkLog.size());
    }

    @Test
    public void searchFindsAnEntryByNameAndOpensItsDay() {
        drinkOnDay("Stout", 2, 0, 500, 5, 4);
        drinkOnDay("Cider", 0, 0, 330, 5, 3);
        Activity a = openLog();
        logMenu(a, R.id.search_log);
        Intent intent = shadowOf(a).getNextStartedActivity();
        DrinkLogListActivity search = Robolectric.buildActivity(DrinkLogListActivity.class, intent).setup().get();
        ListView found = search.getListView();
        // Before any filter is typed, the first row is today's Cider, although Stout was logged
        // earlier, two days back.
        assertTrue(rows(found).get(0).contains("Cider")); // newest first
        ((EditText) search.findViewById(R.id.inputSearch)).setText("sto");
        // Waits up to 500 × 10 ms, about five seconds, for the filtered count to reach one, then
        // stops, so the assertion below reports a filter that never settled.
        for (int i = 0; i < 500 && found.getAdapter().getCount() != 1; i++) {
            SystemClock.sleep(10); // the filter runs on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        // The search result names the day of the picked entry, and the log screen switches to that
        // day and shows only Stout.
        shadowOf(a).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        List<String> day = rows((ListView) a.findViewById(android.R.id.list));
        assertTrue(day.toString(), day.size() == 1 && day.get(0).contains("Stout"));
    }

    @Test
    public void exportFileHoldsTheEntriesAndNotes() throws Exception {
        drinkOnDay("Stout", 2, 0, 500, 5, 4);
        drinkOnDay("Cider", 0, 0, 330, 5, 3);
        Calendar yesterday = AppCore.instance.getUserCalendar();
        yesterday.add(Calendar.DATE, -1);
        // The note is put on yesterday, a day with no entries, so the check also shows that notes
        // are exported on their own, not only alongside drinks.
        AppCore.instance.drinkLog.notes.putNote(new CalendarDay(yesterday), "Rest day");
        AppCore.instance.saveDrinkLog();
        logMenu(openLog(), R.id.export_log);
        // The expected file name uses today's ISO date, so the test relies on the export running
        // on the same day that the test builds the name.
        File file = new File(AppCore.getAppDirectory(), "log-" + AppCore.formatIsoDate(new Date()) + ".txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Stout") && text.contains("Cider") && text.contains("Rest day"));
    }

    @Test
    public void clearingEmptiesTheSavedLogAfterABackup() {
        drinkOnDay("Stout", 2, 0, 500, 5, 4);
        drinkOnDay("Cider", 0, 0, 330, 5, 3);
        Activity a = openLog();
        logMenu(a, R.id.clear_log);
        // Confirms the clear dialog, and the idle lets the clear and the list refresh run before
        // the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        AppCore.instance.loadDrinkLog();
        assertTrue(AppCore.instance.drinkLog.isEmpty());
        String[] backups = AppCore.getBackupDirectory().list();
        // A backup whose file name contains backup_log- must exist after the clear, so clearing
        // does not lose the old log.
        assertTrue(java.util.Arrays.toString(backups), java.util.Arrays.toString(backups).contains("backup_log-"));
    }

    @Test
    public void clearingIsRefusedWhileDrunk() {
        // Six strong drinks are logged so that the BAC is high enough for the log to refuse
        // clearing.
        for (int i = 0; i < 6; i++) {
            TestApp.logDrink("Vodka", 100, 40, 10 + i);
        }
        logMenu(openLog(), R.id.clear_log);
        assertEquals(6, AppCore.instance.drinkLog.size());
        // The refusal is checked by its exact toast, which is built with the concentration 1
        // formatted in the current unit, and by the log size staying at six.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.drinkLogNotAllowedTooDrunk,
                UnitConverter.formatConcentration(1)), ShadowToast.getTextOfLatestToast());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose whole text equals
     * the given string, or null if there is none.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
