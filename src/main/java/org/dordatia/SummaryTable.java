/*
 * Fills a TableLayout with consumption summaries and copies some of the figures into the shared
 * Totals. refresh() clears the table and adds, top to bottom, rows for today and yesterday, up to
 * five earlier days, the current week, rolling 7-, 30-, 90- and 365-day windows, six months and
 * twenty years, with separator rows between the groups. Each period is totalled by sumRange(),
 * which moves the shared calendar across a range of days and looks each one up in the DailyStats
 * map. addSummaryRow() and addCell() build the rows and share rowCount for alternating backgrounds
 * and columnIndex for grid placement. The constructor sets up the five columns once, and refresh()
 * can then be called repeatedly.
 */
package org.dordatia;

import android.content.Context;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class SummaryTable
{
    private final TableLayout table;
    private final Context context;
    /**
     * Scratch calendar passed to the weekday, month and year formatters so that they never move
     * calendar.
     */
    private Calendar tempCalendar;
    private Calendar today;
    /**
     * Cursor shared by refresh() and sumRange(); sumRange leaves it past the end of its range, so
     * each section calls setTime before using it.
     */
    private Calendar calendar;
    /**
     * Keyed by day-start Date, so a lookup hits only when the calendar's Date equals the key
     * exactly.
     */
    private Map<Date, DailyStats.DayEntry> dailyTotals;
    /**
     * Counts summary rows only; its parity picks the background color of every cell in the next
     * row.
     */
    private transient int rowCount = 0;
    private transient double currentBac = 0.0;
    /**
     * Next grid column for addCell(); addSummaryRow resets it to 0 for each row.
     */
    private transient int columnIndex = 0;

    /**
     * Walks numDays consecutive days from startDate, adding the alcohol units and cost of each day
     * that has an entry. It puts the totals into output[0] and output[1] and returns how many days
     * had an entry. Days without an entry add nothing and are not counted, so an empty range
     * returns 0 with both totals 0.0.
     */
    private int sumRange(final Date startDate, final int numDays, final double[] output)
    {
        calendar.setTime(startDate);
        double totalVolume = 0.0;
        double totalCost = 0.0;
        int countWithDrinks = 0;
        for (int i = 0; i < numDays; ++i) {
            final Date date = calendar.getTime();
            final DailyStats.DayEntry dayTotal = dailyTotals.get(date);
            if (dayTotal != null) {
                totalVolume += dayTotal.getAlcoholUnits();
                totalCost += dayTotal.getCost();
                ++countWithDrinks;
            }
            // Moves the shared calendar forward one day; after the loop it points at the day after
            // the range.
            DayExtras.advanceDayCached(calendar);
        }

        output[0] = totalVolume;
        output[1] = totalCost;
        return countWithDrinks;
    }

    /**
     * numDays is the divisor for the average. Callers pass 1 for single days and the number of
     * days with drinks for ranges, so range averages are per drinking day: 60 g over 3 drinking
     * days in a week averages 20 g.
     */
    private TableRow addSummaryRow(String name, int numDays,
            double volume, double cost)
    {
        TableRow row = new TableRow(context);
        // Restarting at 0 puts the name cell in column 0 of this row.
        columnIndex = 0;

        // name
        addCell(row, name, R.style.RecentStatsCaption, 1);
        // volume
        double avgVolume = volume/numDays;
        String volumeText;
        // A zero average, such as a day with no entry, shows the noDrinks text instead of a
        // number.
        if (avgVolume > 0) {
            // For one day the average equals the total and is shown in grams; for ranges, the
            // total and the day count are passed together to formatWithUnitSymbol.
            volumeText = (numDays==1) ?
                    UnitConverter.formatGramsWithUnit(avgVolume) :
                    UnitConverter.formatWithUnitSymbol(volume, numDays);
        } else {
            volumeText = AppCore.getString(R.string.noDrinks);
        }
        final int volumeStyle;
        if (avgVolume > 0) {
            // If a setpoint is defined, choose appearance depending how close to the goal
            // we are.
            if (Settings2.isUseConsumptionSetpoint()) {
                // With a 30 g setpoint, an average of 25 g is Good, 45 g (at most 60) is Bad, and
                // 70 g is VeryBad.
                if (avgVolume <= Settings2.getConsumptionSetpoint()) {
                    volumeStyle = R.style.RecentStatsGood;
                } else if (avgVolume <= 2.0 * Settings2.getConsumptionSetpoint()) {
                    volumeStyle = R.style.RecentStatsBad;
                } else {
                    volumeStyle = R.style.RecentStatsVeryBad;
                }
            } else {
                // Without a goal, any nonzero amount uses the neutral style.
                volumeStyle = R.style.RecentStatsNeutral;
            }
            addCell(row, volumeText, volumeStyle, 1);
        } else {
            volumeStyle = R.style.RecentStatsGoodBold;
            // Spanning 2 makes this cell cover columns 1 and 2, so no percent cell is added for a
            // zero average and the cost still lands in column 3.
            addCell(row, volumeText, R.style.RecentStatsGoodBold,2);
        }
        // percent goal
        if (Settings2.isUseConsumptionSetpoint()) {
            // The percent cell goes in column 2 and reuses the volume style, so it has the same
            // color band.
            if (avgVolume > 0) {
                addCell(row, AppCore.getStringWithArgs(R.string.percentGoal,
                        UnitConverter.formatPercentOfGoal(volume/numDays)),
                        volumeStyle, 1);
            }
        } else {
            if (avgVolume > 0) {
                // Placeholder that keeps column 2 filled so the cost stays in column 3.
                addCell(row, "", volumeStyle, 1);
            }
        }
        // cost
        if (Settings2.trackCosts) {
            // A cost of exactly 0.0 is shown in the Good style and any other amount in the neutral
            // style.
            addCell(row, AppCore.formatMoney(cost),
                    cost == 0.0 ? R.style.RecentStatsGood : R.style.RecentStatsNeutral, 1);
        } else {
            // Empty cost cell when costs are not tracked, keeping the filler cell in column 4.
            addCell(row, "", R.style.RecentStatsText, 1);
        }
        // Make the emtpy space after the numbers to push numbers left
        // This TextView needs to have a grid position because the "volumeStyle"
        // TextViews has spans which are based on column index.
        addCell(row, "",
                R.style.RecentStatsText, 1);

        table.addView(row);
        // Incremented after the row is added, so the next row's cells get the other background.
        ++rowCount;
        return row;
    }

    // column start and span
    private TextView addCell(TableRow row, String text, int style, int span)
    {
        final TextView cell = new TextView(context);
        cell.setText(text);
        cell.setTextAppearance(context, style);
        if (style != R.style.RecentStatsCaption) {
            cell.setGravity(Gravity.RIGHT | Gravity.TOP);
        }
        // Even rows use ListBackground1 and odd rows ListBackground2, for striped rows.
        if (rowCount % 2 == 0) {
            cell.setBackgroundColor(context.getResources().getColor(R.color.ListBackground1));
        } else {
            cell.setBackgroundColor(context.getResources().getColor(R.color.ListBackground2));
        }
        row.addView(cell);
        // The params are copied from the ones addView gave the cell, and then column and span are
        // overridden.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(cell.getLayoutParams());
        lp.column = columnIndex;
        lp.span = span;
        columnIndex += span;
        cell.setLayoutParams(lp);
        return cell;
    }

    /**
     * Adds a one-cell row in column 0; it does not change rowCount, so striping continues unbroken
     * across separators.
     */
    private void addSeparatorRow()
    {
        final TextView cell = new TextView(context);
        cell.setText("");
        cell.setTextAppearance(context, R.style.RecentStatsSeparator);

        final TableRow row = new TableRow(context);
        row.addView(cell);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(cell.getLayoutParams());
        lp.column = 0;
        lp.span = 1;
        cell.setLayoutParams(lp);
        table.addView(row);
    }

    /**
     * All five columns stretch, but only 0, 2 and 4 may shrink, so the volume and cost columns (1
     * and 3) keep their natural width when space is short.
     */
    public void setupColumns()
    {
        table.setColumnStretchable(0, true);
        table.setColumnShrinkable(0, true);

        table.setColumnStretchable(1, true);
        table.setColumnStretchable(2, true);
        table.setColumnShrinkable(2, true);

        table.setColumnStretchable(3, true);
        table.setColumnStretchable(4, true);
        table.setColumnShrinkable(4, true);
    }

    public SummaryTable(TableLayout table, Context context)
    {
        this.table = table;
        this.context = context;
        setupColumns();
    }

    /**
     * Rebuilds the whole table from the current daily totals. Some figures are also written back
     * into AppCore.totals for use elsewhere.
     */
    public void refresh()
    {
        // Clears earlier rows and restarts the row count, so each refresh begins with the
        // ListBackground1 stripe.
        table.removeAllViews();
        rowCount = 0;
        final Date now = new Date();

        final AppCore core = AppCore.instance;
        final Totals totals = core.totals;

        currentBac = totals.currentBac;

        // The summary is anchored on the start of the current day as DailyStats defines it, not on
        // the calendar date of now.
        Date beginDay = core.dailyStats.dayStart(now);
        calendar = core.getUserCalendar();
        tempCalendar = core.getUserCalendar();
        today = Calendar.getInstance();
        calendar.setTime(beginDay);
        today.setTime(now);

        // If that day start falls on a different day of the year than now, the first row is
        // labelled with its weekday instead of Today.
        final boolean swappedToday =
                calendar.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR);

        dailyTotals = core.dailyStats.getDays();

        {
            // Today
            final String dayName;
            if (swappedToday) {
                dayName = AppCore.formatWeekday(context, beginDay);
            } else {
                dayName = AppCore.getString(R.string.Today);
            }

            double volume;
            double cost;
            // A missing day still gets a row showing no drinks. Totals are set to zero and
            // todayLabel to an empty string.
            if (dailyTotals.containsKey(beginDay)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(beginDay);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
                volume = dayTotal.getAlcoholUnits();
                cost = dayTotal.getCost();
                // The label is set only when the day has an entry.
                totals.todayLabel = dayName;
            } else {
                addSummaryRow(dayName, 1, 0.0, 0.0);
                volume = 0.0;
                cost = 0.0;
                totals.todayLabel = "";
            }
            // Today's figures are always written to Totals, 0.0 when there is no entry.
            totals.todayPureAlcohol = volume;
            totals.todayCost = cost;
        }

        // Reset from beginDay, because the previous steps may have moved the shared calendar.
        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -1);
        {
            // Yesterday
            Date date = calendar.getTime();
            final String dayName = AppCore.formatWeekday(context, date);
            double volume;
            double cost;
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
                volume = dayTotal.getAlcoholUnits();
                cost = dayTotal.getCost();
                totals.yesterdayLabel = dayName;
            } else {
                addSummaryRow(dayName, 1, 0.0, 0.0);
                volume = 0.0;
                cost = 0.0;
                totals.yesterdayLabel = "";
            }
            totals.yesterdayPureAlcohol = volume;
            totals.yesterdayCost = cost;
        }


        // Days two to six back get a row only when they have an entry, unlike today and yesterday,
        // which always get one.
        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -2);
        {
            Date date = calendar.getTime();
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                final String dayName = AppCore.getWeekdayName(context, date, tempCalendar);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
            }
        }

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -3);
        {
            Date date = calendar.getTime();
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                final String dayName = AppCore.getWeekdayName(context, date, tempCalendar);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
            }
        }

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -4);
        {
            Date date = calendar.getTime();
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                final String dayName = AppCore.getWeekdayName(context, date, tempCalendar);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
            }
        }

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -5);
        {
            Date date = calendar.getTime();
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                final String dayName = AppCore.getWeekdayName(context, date, tempCalendar);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
            }
        }

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -6);
        {
            Date date = calendar.getTime();
            if (dailyTotals.containsKey(date)) {
                DailyStats.DayEntry dayTotal = dailyTotals.get(date);
                final String dayName = AppCore.getWeekdayName(context, date, tempCalendar);
                addSummaryRow(dayName, 1, dayTotal.getAlcoholUnits(), dayTotal.getCost());
            }
        }

        addSeparatorRow();

        // This week
        calendar.setTime(beginDay);
        // The first day of the week follows the calendar's own setting.
        final int firstDayOfWeek = calendar.getFirstDayOfWeek();
        // Steps back one day until it reaches the first day of the week; with a Monday start, a
        // Thursday beginDay steps back 3 days.
        while (calendar.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }
        final Date firstDateThisWeek = calendar.getTime();

        final double thisWeek[] = new double[2];
        // The seven days can extend past today; those days add to the sum only if they have
        // entries.
        final int daysWithDrinks = sumRange(firstDateThisWeek, 7, thisWeek);

        // A week row appears only when more than one day had drinks; the last-7-days row uses the
        // same rule.
        if (daysWithDrinks > 1) {
            addSummaryRow(AppCore.getString(R.string.ThisWeek),
                    daysWithDrinks, thisWeek[0], thisWeek[1]);
        }

        // Starting 6 days back and summing 7 days covers today and the six days before it.
        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -6);
        final double last7 [] = new double[2];
        final Date date7 = calendar.getTime();
        final int totalDays7 = sumRange(date7, 7, last7);
        if (totalDays7 > 1) {
            addSummaryRow(AppCore.getPluralStringByCount(R.plurals.lastNDays, totalDays7, totalDays7),
                    totalDays7, last7[0], last7[1]);
        }
        // Totals get the 7-day figures even when no row is shown.
        totals.last7DayCount = totalDays7;
        totals.last7DaysPureAlcohol = last7[0];
        totals.last7DaysCost = last7[1];

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -29);
        final double last30 [] = new double[2];
        final Date date30 = calendar.getTime();
        final int totalDays30 = sumRange(date30, 30, last30);
        // Longer windows need more drinking days before they show: at least 14 of 30, 60 of 90 and
        // 180 of 365. The label and the divisor both use the number of drinking days.
        if (totalDays30 >= 14) {
            addSummaryRow(AppCore.getPluralStringByCount(R.plurals.lastNDays, totalDays30, totalDays30),
                    totalDays30, last30[0], last30[1]);
        }
        // Totals get the 30-day figures even when no row is shown.
        totals.last30DayCount = totalDays30;
        totals.last30DaysPureAlcohol = last30[0];
        totals.last30DaysCost = last30[1];

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -89);
        final double last90 []= new double[2];
        final Date date90 = calendar.getTime();
        final int totalDays90 = sumRange(date90, 90, last90);
        if (totalDays90 >= 60) {
            addSummaryRow(AppCore.getPluralStringByCount(R.plurals.lastNDays, totalDays90, totalDays90),
                    totalDays90, last90[0], last90[1]);
        }

        calendar.setTime(beginDay);
        DayExtras.addDays(calendar, -364);
        final double last365 [] = new double[2];
        final Date date365 = calendar.getTime();
        final int totalDays365 = sumRange(date365, 365, last365);
        if (totalDays365 >= 180) {
            addSummaryRow(AppCore.getPluralStringByCount(R.plurals.lastNDays, totalDays365, totalDays365),
                    totalDays365, last365[0], last365[1]);
        }

        addSeparatorRow();

        // Months
        calendar.setTime(beginDay);
        // The current month is summed from the 1st up to today: on March 15 that is 15 days.
        int monthDays = calendar.get(Calendar.DAY_OF_MONTH);
        // Set day of month to 1 to ensure we're in the correct month when
        // adding time to the date.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Six months are covered, starting with the current month and moving back.
        for (int monthIndex = 0; monthIndex < 6; ++monthIndex) {
            final Date startMonth = calendar.getTime();
            final double volumeCost [] = new double[2];
            final int countWithData = sumRange(startMonth, monthDays, volumeCost);
            if (countWithData > 1) {
                addSummaryRow(AppCore.formatMonth(startMonth, tempCalendar), countWithData,
                        volumeCost[0], volumeCost[1]);
            }

            calendar.setTime(startMonth);
            // The day before the 1st is the last day of the previous month, so its day of month is
            // that month's length, for example 29 for February in a leap year.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            monthDays = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(startMonth);
            // Going back one month from the 1st lands on the 1st of the previous month, ready for
            // the next pass.
            calendar.add(Calendar.MONTH, -1);
        }


        addSeparatorRow();

        // Years
        calendar.setTime(beginDay);
        // The current year is summed from January 1 up to today, so day-of-year 40 gives 40 days.
        int yearDays = calendar.get(Calendar.DAY_OF_YEAR);
        // Set day of year to 1 to ensure we're in the correct year when
        // adding time to the date.
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        // Twenty years are covered, the current year first; each earlier year is summed in full.
        for (int yearIndex = 0; yearIndex < 20; ++yearIndex) {
            final Date startYear = calendar.getTime();

            final double volumeCost[] = new double[2];
            final int countWithData = sumRange(startYear, yearDays, volumeCost);

            if (countWithData > 1) {
                addSummaryRow(AppCore.formatYearOf(startYear, tempCalendar), countWithData,
                        volumeCost[0], volumeCost[1]);
            }
            calendar.setTime(startYear);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            // The day before January 1 is December 31 of the previous year, whose day of year is
            // 365, or 366 in a leap year.
            yearDays = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTime(startYear);
            calendar.add(Calendar.YEAR, -1);
        }

        // Asks for a new layout pass after all the rows have been added.
        table.requestLayout();
    }
}
