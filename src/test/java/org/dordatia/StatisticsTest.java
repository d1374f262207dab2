/*
 * Robolectric tests for the statistics tabs, the consumption charts and the BAC effects page, each
 * reached from the main screen's options menu. Robolectric starts no tab content, so `menu`
 * returns the intent the menu item starts. `tab` then builds the tab host with that intent and
 * returns the intent of one tab by its tag. The test builds that tab's activity itself from the
 * returned intent. `day`, `log` and `logThreeDays` seed the drink log at known local days, so the
 * expected totals, row counts and row positions can be worked out from the seeded drinks.
 */
package org.dordatia;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statistics, charts and the BAC effects page, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Paint has text size 0, which the chart axis cannot space
public class StatisticsTest {
    @Before
    public void setUp() {
        // The app state is static, so each test starts from an empty log and the default settings.
        TestApp.reset();
    }

    /** Picks the main menu item with this title and returns the intent it starts. */
    static Intent menu(Activity main, int title) {
        // The activity's own menu code fills this detached menu. The intent is null when no title
        // matches.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(main.getString(title))) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the tab host and returns the intent it built for the tab (Robolectric starts no tab). */
    static Intent tab(Class<? extends TabActivity> host, Intent intent, String tag) {
        TabActivity tabs = Robolectric.buildActivity(host, intent).setup().get();
        // The shadow tab host looks up the spec by its tag, and that spec's shadow gives the
        // intent it was built with.
        return shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /** The start of the day daysAgo before today, plus the hours. */
    static Date day(int daysAgo, int hours) {
        Calendar c = AppCore.instance.getUserCalendar();
        // `toLocalDate` gives the start of today in the user's calendar. `day(1, 12)`, for
        // example, is 12 hours after the start of yesterday.
        c.setTime(AppCore.instance.toLocalDate(new Date()));
        c.add(Calendar.DATE, -daysAgo);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c.getTime();
    }

    static double log(String name, double ml, double abv, Date at) {
        // The time is turned into whole minutes before now. Integer division drops any leftover
        // seconds, so the drink can land up to a minute later than `at`.
        return TestApp.logDrink(name, ml, abv, (int) ((System.currentTimeMillis() - at.getTime()) / 60000)).getPureAlcohol();
    }

    /** Beer 40 days ago (highest day and BAC, older than the 30-day BAC window), two wines yesterday, a beer now. */
    static double[] logThreeDays() {
        // The returned array holds grams per drinking day in log order: index 0 is 40 days ago,
        // index 1 is the two wines of yesterday summed, and index 2 is today.
        double old = log("Beer", 1000, 5, day(40, 12));
        double yesterday = log("Wine", 200, 12, day(1, 12)) + log("Wine", 200, 12, day(1, 13));
        return new double[] {old, yesterday, TestApp.logDrink("Beer", 500, 5, 0).getPureAlcohol()};
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String row(ListAdapter rows, int i, int id) {
        return ((TextView) rows.getView(i, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void totalsAndDailyRowsMatchTheLog() {
        double[] g = logThreeDays();
        Intent stats = menu(TestApp.startMain(), R.string.main_menu_statistics);

        TotalStatsActivity totals = Robolectric.buildActivity(TotalStatsActivity.class,
                tab(StatisticsActivity.class, stats, "totals")).setup().get();
        String perDay = totals.getString(R.string.perDayShort);
        String oldDay = AppCore.formatDateLong(totals, day(40, 0));
        // The 1000 ml beer 40 days ago is the largest day, so its date is the maximum day's label.
        assertEquals(oldDay, text(totals, R.id.MaxDailyConsumption1));
        assertEquals(UnitConverter.formatGramsWithUnit(g[0]) + perDay, text(totals, R.id.MaxDailyConsumption2));
        // The average is taken over the three drinking days only: (g0 + g1 + g2) / 3.
        assertEquals(UnitConverter.formatGramsWithUnit((g[0] + g[1] + g[2]) / 3) + perDay,
                text(totals, R.id.AverageDrinkingDayConsumption2));
        assertEquals(oldDay, text(totals, R.id.MaxDailyBAC1));
        // From 40 days ago through today, inclusive, is 41 days.
        assertEquals(totals.getResources().getQuantityString(R.plurals.days, 41, 41), text(totals, R.id.TotalDays2));
        // 41 days minus 3 drinking days leaves 38 days without drinks.
        assertEquals(totals.getResources().getQuantityString(R.plurals.days, 38, 38), text(totals, R.id.TotalZeroDays2));
        assertEquals(UnitConverter.formatGramsWithUnit(g[0] + g[1] + g[2]), text(totals, R.id.TotalDrinks1));
        // One beer, two wines and another beer make four drinks.
        assertEquals(totals.getResources().getQuantityString(R.plurals.drinks, 4, 4), text(totals, R.id.TotalDrinks2));

        DailyResultsActivity daily = Robolectric.buildActivity(DailyResultsActivity.class,
                tab(StatisticsActivity.class, stats, "daily")).setup().get();
        ListAdapter rows = daily.getListAdapter();
        assertEquals(41, rows.getCount());
        // Rows run oldest first, so index 0 is 40 days ago, 39 is yesterday and 40 is today.
        int[] index = {0, 39, 40};
        // Liquid per day: one 1000 ml beer, 2 × 200 ml of wine = 400 ml, and one 500 ml beer.
        double[] ml = {1000, 400, 500};
        for (int i = 0; i < 3; i++) {
            assertEquals(UnitConverter.formatGramsWithUnit(g[i]), row(rows, index[i], R.id.pure_alcohol));
            assertEquals(UnitConverter.formatVolumeWithUnit(ml[i]), row(rows, index[i], R.id.liquid));
            // Every drinking day has a peak BAC above zero.
            assertNotEquals(UnitConverter.formatConcentration(0), row(rows, index[i], R.id.max_in_blood));
        }
        // Row 1 is 39 days ago, a day with no drinks.
        assertEquals(daily.getString(R.string.noDrinks), row(rows, 1, R.id.pure_alcohol));
    }

    @Test
    public void weeklyExportHoldsTheWeeksRows() throws Exception {
        double yesterday = log("Wine", 200, 12, day(1, 12)) + log("Wine", 200, 12, day(1, 13));
        double today = TestApp.logDrink("Beer", 500, 5, 0).getPureAlcohol();
        Intent weekly = tab(StatisticsActivity.class, menu(TestApp.startMain(), R.string.main_menu_statistics), "weekly");
        DailyResultsActivity results = Robolectric.buildActivity(DailyResultsActivity.class, weekly).setup().get();
        Menu menu = new RoboMenu(results);
        results.onCreateOptionsMenu(menu);
        // The default locale is saved so that `finally` can restore it even if the export throws.
        Locale locale = Locale.getDefault();
        // A user whose weeks start on today's weekday: yesterday ends one week, today alone is the next.
        String[] weekdays = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // The Unicode `fw` extension sets the first day of the week. `DAY_OF_WEEK` runs from 1 for
        // Sunday, so subtracting 1 indexes the array, and today's weekday becomes the start of a
        // new week.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-"
                + weekdays[AppCore.instance.getUserCalendar().get(Calendar.DAY_OF_WEEK) - 1]));
        try {
            results.onOptionsItemSelected(menu.findItem(R.id.export_log));
        } finally {
            Locale.setDefault(locale);
        }

        // The export is named after today's ISO date inside the app directory.
        File file = new File(AppCore.getAppDirectory(), "weekly-" + AppCore.formatIsoDate(new Date()) + ".txt");
        List<String> lines = Files.readAllLines(file.toPath());
        // The message prints all lines on failure. Expected are a header line and one row per
        // week.
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith(results.getString(R.string.weekOf) + "\t"));
        String[] week = lines.get(1).split("\t"), next = lines.get(2).split("\t");
        // The columns are the week's start date, its units, a third column that is echoed back and
        // so not checked, and its volume: the two wines' 400 ml.
        assertEquals(Arrays.asList(AppCore.formatIsoDate(day(1, 0)), UnitConverter.formatUnits(yesterday), week[2],
                UnitConverter.formatVolume(400)), Arrays.asList(week));
        assertEquals(Arrays.asList(AppCore.formatIsoDate(day(0, 0)), UnitConverter.formatUnits(today), next[2],
                UnitConverter.formatVolume(500)), Arrays.asList(next));
    }

    @Test
    public void dailyChartDrawsBarsGoalAndAveragesScrolledToNewest() {
        logThreeDays();
        Intent daily = tab(ChartsActivity.class, menu(TestApp.startMain(), R.string.main_menu_charts), "daily");
        ConsumptionChartActivity chart = Robolectric.buildActivity(ConsumptionChartActivity.class, daily)
                .setup().visible().get();
        List<String> legend = new ArrayList<String>();
        // The legend lists recommended, 7-day average and 30-day average, in that order.
        for (Label label : ((LabelDrawable) chart.findViewById(R.id.ChartLegend).getBackground()).entries) {
            legend.add(label.text);
        }
        assertEquals(Arrays.asList(chart.getString(R.string.Recommended), chart.getString(R.string.sevenDayAvg),
                chart.getString(R.string.thirtyDayAvg)), legend);
        View bars = chart.findViewById(R.id.Chart);
        // One entry for each of the 41 days from the oldest drink through today.
        assertEquals(41, ((GraphDrawable) bars.getBackground()).drinks.size());

        HorizontalScrollView scroll = chart.findViewById(R.id.ChartScrollView);
        Bitmap screen = Bitmap.createBitmap(scroll.getRootView().getWidth(), scroll.getRootView().getHeight(),
                Bitmap.Config.ARGB_8888);
        // Thirty frames, each 50 ms of looper time apart (1.5 s in all), are drawn so that any
        // posted or animated scroll can finish.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            scroll.getRootView().draw(new Canvas(screen));
        }
        assertTrue(bars.getWidth() > scroll.getWidth());
        // The chart is wider than its viewport and scrolled fully right, where the newest day is.
        assertEquals(bars.getWidth() - scroll.getWidth(), scroll.getScrollX());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void chartRedrawsAtItsNewSizeAndLegendKeepsItsTextSizeOnAThemeChange() {
        logThreeDays();
        Intent daily = tab(ChartsActivity.class, menu(TestApp.startMain(), R.string.main_menu_charts), "daily");
        ConsumptionChartActivity chart = Robolectric.buildActivity(ConsumptionChartActivity.class, daily)
                .setup().visible().get();
        // Runs any layout or drawing work posted during setup before sizes are read.
        ShadowLooper.idleMainLooper();
        View bars = chart.findViewById(R.id.Chart);
        Canvas canvas = new Canvas(Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888));
        bars.draw(canvas);
        // The chart is laid out again at half its width and then redrawn.
        bars.layout(0, 0, bars.getWidth() / 2, bars.getHeight());
        bars.draw(canvas);
        // The drawable's recorded picture has the chart's new width, so it was recorded again at
        // the new size.
        assertEquals(bars.getWidth(), ((GraphDrawable) bars.getBackground()).picture.getWidth());
        LabelDrawable legend = (LabelDrawable) chart.findViewById(R.id.ChartLegend).getBackground();
        float size = legend.getTextSize();
        legend.applyScheme(BackgroundTheme.WHITE_BG);
        // Applying another color scheme must leave the legend's text size unchanged.
        assertEquals(size, legend.getTextSize(), 0);
    }

    @Test
    public void effectsPageMarksTheCurrentBac() {
        // A 1500 ml, 5% beer from 10 minutes ago gives a clearly positive BAC.
        TestApp.logDrink("Beer", 1500, 5, 10);
        Intent effects = menu(TestApp.startMain(), R.string.main_menu_effects);
        BACEffectsInfoActivity page = Robolectric.buildActivity(BACEffectsInfoActivity.class, effects).setup().get();
        // The page's HTML is read from the last `loadDataWithBaseURL` call on the web view.
        String html = shadowOf((WebView) page.findViewById(R.id.BACEffectsWebView)).getLastLoadDataWithBaseURL().data;

        Totals shown = AppCore.instance.totals;
        assertTrue(shown.currentBac > 0);
        BACEffectsInfoActivity.EffectBand band = null;
        // The loop does not break, so if several bands cover the BAC the last one is used.
        for (BACEffectsInfoActivity.EffectBand b : page.bands) {
            if (b.covers(shown.currentBac)) {
                band = b;
            }
        }
        int header = html.indexOf("<h3 id=\"" + band.id + "\"");
        int marker = html.indexOf(UnitConverter.formatConcentration(shown.currentBac), header);
        // The formatted BAC must appear after the band's heading and before the band's own text,
        // so it marks that band.
        assertTrue(html, header > 0 && marker > header && marker < html.indexOf(band.html, header));
        assertTrue(html, html.contains(shown.soberMessage));
    }

    @Test
    public void emptyLogScreensOpenWithTheirNoDataTexts() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        assertEquals(0, AppCore.instance.totals.avgDailyPureAlcohol, 0); // the daily average of no days
        Intent stats = menu(main, R.string.main_menu_statistics);
        TotalStatsActivity totals = Robolectric.buildActivity(TotalStatsActivity.class,
                tab(StatisticsActivity.class, stats, "totals")).setup().get();
        // With no log both figures show "not applicable" rather than a number.
        assertEquals(totals.getString(R.string.notApplicable), text(totals, R.id.AverageDailyConsumption2));
        assertEquals(totals.getString(R.string.notApplicable), text(totals, R.id.MaxDailyBAC2));
        DailyResultsActivity monthly = Robolectric.buildActivity(DailyResultsActivity.class,
                tab(StatisticsActivity.class, stats, "monthly")).setup().visible().get();
        // The monthly list shows its empty view with the no-data text.
        assertEquals(View.VISIBLE, monthly.findViewById(android.R.id.empty).getVisibility());
        assertEquals(monthly.getString(R.string.drinkLogNoData), text(monthly, android.R.id.empty));

        Intent weekly = tab(ChartsActivity.class, menu(main, R.string.main_menu_charts), "weekly");
        ConsumptionChartActivity chart = Robolectric.buildActivity(ConsumptionChartActivity.class, weekly)
                .setup().visible().get();
        // A chart with no data has no legend entries.
        assertTrue(((LabelDrawable) chart.findViewById(R.id.ChartLegend).getBackground()).entries.isEmpty());
        BACEffectsInfoActivity page = Robolectric.buildActivity(BACEffectsInfoActivity.class,
                menu(main, R.string.main_menu_effects)).setup().get();
        String html = shadowOf((WebView) page.findViewById(R.id.BACEffectsWebView)).getLastLoadDataWithBaseURL().data;
        // With no drinks the page still holds the text of band 1.
        assertTrue(html, html.contains(page.bands.get(1).html));
    }
}
