/*
 * Robolectric tests that open the body and other settings screens from the main screen's options
 * menu, change their preferences the way a dialog would, then close them with a result so the main
 * screen redraws. After closing, each test checks the figures the main screen shows, such as BAC,
 * summary rows and recent buttons, against `Settings2`. It then overwrites the in-memory
 * `Settings2` values and calls `reload` to prove the change was saved to the preferences file.
 * Every test must call the helpers in the order `open`, `change`, `close`, because `close` is what
 * hands the result back and runs the main looper.
 */
package org.dordatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        // The app keeps its state in static fields, so each test starts from the empty log and the
        // default settings.
        TestApp.reset();
    }

    /** Picks the main menu item with the given title and starts the settings screen it opens. */
    public static <T extends PreferenceActivity> T open(Activity main, int title, Class<T> screen) {
        // The activity's own `onCreateOptionsMenu` fills this detached menu, so its items and
        // titles are the ones the user sees.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared with the localized string. If no item matches, nothing is
            // started, and the test fails on the null intent at the next lines.
            if (item.getTitle().toString().equals(main.getString(title))) {
                main.onOptionsItemSelected(item);
            }
        }
        // The screen is built from the very intent the main screen started, after checking that
        // intent's target class, so any extras the main screen put in reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Changes a preference as its dialog does: the listener first, then the stored value if accepted. */
    public static void change(PreferenceActivity screen, String key, Object value) {
        Preference p = screen.findPreference(key);
        // A listener that returns false keeps the old value, which is how invalid input such as
        // "abc" in the limit test is dropped.
        if (p.getOnPreferenceChangeListener() != null && !p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            return;
        }
        // The value must be a `String` for text and list preferences and a `Boolean` for any other
        // preference, which is cast to `TwoStatePreference`. A mismatched type throws
        // `ClassCastException`.
        if (p instanceof EditTextPreference) {
            ((EditTextPreference) p).setText((String) value);
        } else if (p instanceof ListPreference) {
            ((ListPreference) p).setValue((String) value);
        } else {
            ((TwoStatePreference) p).setChecked((Boolean) value);
        }
    }

    /** Finishes the screen and hands its result back to the main screen. */
    public static void close(Activity main, Activity screen) {
        screen.finish();
        // The screen's own intent stands in as the returned data. Idling the main looper
        // afterwards runs whatever the main screen posted in response, so its views are refreshed
        // before the caller asserts.
        shadowOf(main).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    static List<String> summary(Activity main) {
        // Collects every text of the summary table into a flat list, in view order, so a day's
        // label can be found just before its amount.
        return MainScreenTest.texts(main.findViewById(R.id.summaryTable), new ArrayList<String>());
    }

    static void reload(Context context) {
        // Reads the same "dordatia_settings" file that `TestApp.reset` loads, replacing the
        // in-memory values with the saved ones.
        Settings2.load(context, context.getSharedPreferences("dordatia_settings", Context.MODE_PRIVATE));
    }

    @Test
    public void bodyWeightAndSexChangeShownBacAndHoldAfterReload() {
        // A 500 ml, 5% beer from 30 minutes ago gives a nonzero BAC, so a change in weight or sex
        // must change the displayed text.
        TestApp.logDrink("Beer", 500, 5, 30);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        TextView bac = main.findViewById(R.id.currentBac);
        String before = bac.getText().toString();
        BodySettingsScreen body = open(main, R.string.main_menu_body, BodySettingsScreen.class);
        change(body, "bodyWeightInCurrentUnit", "50");
        change(body, "sex", "FEMALE");
        close(main, body);
        // The 50 was typed in the current weight unit, so the expected kilograms come from the
        // same converter.
        double kg = UnitConverter.fromWeightUnits(50);
        assertEquals(kg, Settings2.getBodyMassKg(), 1e-3);
        assertFalse(before.equals(bac.getText().toString()));
        assertEquals(UnitConverter.formatConcentrationHtml(AppCore.instance.logSummary.bacAt(new Date())).toString(),
                bac.getText().toString());
        // These are overwritten with other values first, so the assertions after `reload` pass
        // only if the screen stored its values.
        Settings2.setBodyMassKg(70);
        Settings2.setSex(Settings2.Sex.MALE);
        reload(main);
        assertEquals(kg, Settings2.getBodyMassKg(), 1e-3);
        assertEquals(Settings2.Sex.FEMALE, Settings2.getSex());
    }

    @Test
    public void otherSettingsChangeShownFiguresAndHoldAfterReload() {
        TestApp.logDrink("Beer", 500, 5, 30);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        double grams = AppCore.instance.drinkLog.getEntrySet().first().getPureAlcohol();
        OtherSettingsScreen other = open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        double limit = Settings2.legalLimitPermille;
        // A non-numeric limit is rejected by the preference's listener, leaving
        // `legalLimitPermille` exactly as it was.
        change(other, "legalBACLimit", "abc");
        assertEquals(limit, Settings2.legalLimitPermille, 0);
        change(other, "legalBACLimit", "0.05");
        reload(main); // as on a restart while the screen is open
        // The 0.05 is in the display concentration unit, so it is converted before being compared
        // with the stored per-mille value.
        assertEquals(UnitConverter.fromConcentration(0.05), Settings2.legalLimitPermille, 1e-6);
        change(other, "pureAlcoholUnit", "KJ");
        change(other, "numRecentButtons", "0");
        close(main, other);
        String kj = UnitConverter.formatGramsWithUnit(grams);
        // The message is the formatted figure itself, so a failure shows what was expected. The
        // figure must carry the kJ suffix and appear among the summary texts.
        assertTrue(kj, kj.endsWith(" kJ") && summary(main).contains(kj));
        // With zero recent buttons chosen, the main screen shows no buttons at all.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.recentButtons)).getChildCount());
        Settings2.pureAlcoholUnit = UnitConverter.AlcoholUnit.G;
        Settings2.numRecentButtons = 4;
        reload(main);
        assertEquals(UnitConverter.AlcoholUnit.KJ, Settings2.pureAlcoholUnit);
        assertEquals(0, Settings2.numRecentButtons);
    }

    @Test
    public void dayStartChangeMovesLateDrinkToOtherDay() {
        // The drink goes at 03:00 three days ago. With the default day start it belongs to the
        // previous day, which is why the label above its amount, checked a few lines below, is the
        // weekday of the day before.
        Calendar cal = AppCore.instance.getUserCalendar();
        cal.add(Calendar.DATE, -3);
        cal.set(Calendar.HOUR_OF_DAY, 3);
        cal.set(Calendar.MINUTE, 0);
        Date drinkTime = cal.getTime();
        AppCore.instance.drinkLog.addEntry(new DrinkLogEntry("Beer", drinkTime, 500, 5, "", null, 0));
        AppCore.instance.saveDrinkLog();
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        String shown = UnitConverter.formatGramsWithUnit(AppCore.instance.drinkLog.getEntrySet().first().getPureAlcohol());
        // 86400000 ms is one day, so this is the same clock time on the previous calendar day.
        Date dayBefore = new Date(drinkTime.getTime() - 86400000L);
        List<String> rows = summary(main);
        // The summary lists a day's label just before its amount, so the label is the entry one
        // above the amount's index.
        assertEquals(AppCore.getWeekdayName(main, dayBefore, cal), rows.get(rows.indexOf(shown) - 1));

        OtherSettingsScreen other = open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        // With a day start of 0, the 03:00 drink moves onto its own calendar date, as the next
        // assertion checks.
        change(other, "dayStart", "0");
        close(main, other);
        rows = summary(main);
        assertEquals(AppCore.getWeekdayName(main, drinkTime, cal), rows.get(rows.indexOf(shown) - 1));
    }

    @Test
    public void unitChangeKeepsBodyWeightAndGoal() {
        // Fixing the starting units to kilograms and per-day makes the later switch to pounds and
        // per-week a real change.
        Settings2.bodyMassUnit = UnitConverter.WeightUnit.KG;
        Settings2.alcoholPerTimeUnit = UnitConverter.DrinkPeriod.PER_DAY;
        TestApp.logDrink("Beer", 500, 5, 30);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        BodySettingsScreen body = open(main, R.string.main_menu_body, BodySettingsScreen.class);
        // The weight summary is filled in as soon as the screen opens, so it must never show
        // "null".
        assertFalse(body.findPreference("bodyWeightInCurrentUnit").getSummary().toString().contains("null"));
        change(body, "bodyWeightInCurrentUnit", "92.5");
        change(body, "consumptionSetpointInCurrentUnit", "25");
        change(body, "useConsumptionSetpoint", true);
        close(main, body);
        // The goal and the BAC text are taken in the old units so they can be compared after the
        // unit switch.
        double goal = Settings2.getConsumptionSetpoint();
        String bac = ((TextView) main.findViewById(R.id.currentBac)).getText().toString();
        OtherSettingsScreen other = open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        change(other, "bodyMassUnit", "POUNDS");
        change(other, "alcoholPerTimeUnit", "PER_WEEK");
        close(main, other);
        // Changing units must not rescale the stored values: the weight stays 92.5 kg and the goal
        // is unchanged.
        assertEquals(92.5, Settings2.getBodyMassKg(), 1e-6);
        assertEquals(goal, Settings2.getConsumptionSetpoint(), 1e-6);
        assertEquals(bac, ((TextView) main.findViewById(R.id.currentBac)).getText().toString());
        body = open(main, R.string.main_menu_body, BodySettingsScreen.class);
        // Reopening the body screen shows the same weight in the new unit. 92.5 kg × 2.20462 ≈
        // 203.93, which rounds to "203.9 lb".
        assertEquals("203.9 lb", body.findPreference("bodyWeightInCurrentUnit").getSummary().toString());
    }

    @Test
    public void statisticsListEachDayOnceAfterZoneAndDayStartChange() {
        // The home zone is set away from the default and the day start to 5 hours (5 × 3600000
        // ms), so both settings differ from what the screen will set.
        Settings2.homeTimeZone = java.util.TimeZone.getTimeZone("America/New_York");
        Settings2.dayStartMs = 5 * 3600000L;
        DrinkLogTest.drinkOnDay("Beer", 3, 0, 500, 5, 0);
        DrinkLogTest.drinkOnDay("Wine", 0, 0, 200, 12, 0);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        OtherSettingsScreen other = open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        Preference zone = other.findPreference("homeTimeZone");
        // Runs the time-zone preference's own click handler, as a tap on it would.
        zone.getOnPreferenceClickListener().onPreferenceClick(zone);
        change(other, "dayStart", "0");
        close(main, other);
        Intent stats = StatisticsTest.menu(main, R.string.main_menu_statistics);
        DailyResultsActivity daily = Robolectric.buildActivity(DailyResultsActivity.class,
                StatisticsTest.tab(StatisticsActivity.class, stats, "daily")).setup().get();
        // After the zone and day-start changes, the daily statistics list must hold exactly four
        // rows, as asserted.
        assertEquals(4, daily.getListAdapter().getCount());
    }

    @Test
    public void presetRowsShowTheNewVolumeUnit() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        // Picks whichever of the two units is not currently set, so the change is always a real
        // change.
        String unit = Settings2.volumeUnit == UnitConverter.VolumeUnit.ML ? "CL" : "ML";
        OtherSettingsScreen other = open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        change(other, "volumeUnit", unit);
        close(main, other);
        // Follows the add-drink button into the tabbed list and opens its first tab, which lists
        // the drink presets.
        main.findViewById(R.id.addDrink).performClick();
        TabbedItemListActivity tabs = AddDrinkTest.follow(main, TabbedItemListActivity.class);
        ListView list = AddDrinkTest.openTab(tabs, DrinkPresetListActivity.class, 0).getListView();
        DrinkPreset first = (DrinkPreset) list.getAdapter().getItem(0);
        List<String> row = MainScreenTest.texts(list.getAdapter().getView(0, null, list), new ArrayList<String>());
        // The first preset's row must show its volume formatted in the newly chosen unit.
        assertTrue(row.toString(), row.contains(UnitConverter.formatVolumeWithUnit(first.volumeMl)));
    }
}
