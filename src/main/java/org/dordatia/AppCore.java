/*
 * Holds the app's shared state in one eagerly created singleton: the drink log with the BAC model
 * and daily statistics built on it, the drink presets and the totals, plus static helpers that
 * format dates, numbers, money, durations and BAC colours. Strings, toasts and dialogs are
 * resolved through getActiveContext(), so callers must set activityContext or appContext before
 * using them. loadAll reads settings, log and presets from internal files, falling back to legacy
 * file names and to backups. saveDrinkLog writes the log and also triggers the rotating daily
 * backup, the time-stamped permanent backup and an Android backup request. summarizePeriods folds
 * the daily statistics into weekly or monthly DaySummary rows. Formatters, the currency pattern,
 * display metrics and a shared Calendar are built lazily and cached in static fields, so their
 * state carries over between calls.
 */
package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.M.dordatia.widgets.DordaTiaBAC1x1WidgetProvider;
import org.M.dordatia.widgets.DordaTiaBAC2x1WidgetProvider;

public class AppCore {

    /**
     * Created when the class loads; the private constructor is only called here, so every caller
     * shares this one object and its log, presets and statistics.
     */
    public static final AppCore instance = new AppCore();

    /**
     * getActiveContext() prefers this over appContext, so while an activity is registered here,
     * dialogs and strings are resolved against it.
     */
    public MainActivityBase activityContext = null;
    public Context appContext = null;
    public DrinkPresetList drinkPresets = new DrinkPresetList();
    public final DrinkLog drinkLog = new DrinkLog();
    /**
     * Built over drinkLog, so it reads the same entries; restoreBackup calls onDataCleared on it
     * after replacing or merging them.
     */
    public final BacModel logSummary = new BacModel(drinkLog);
    public final DailyStats dailyStats = new DailyStats();
    public final Totals totals = new Totals();
    private BackupManager backupManager;
    public final InfoBarUpdater infoBarUpdater = new InfoBarUpdater();
    /**
     * Filled once by getDisplayMetrics from the first context passed in, then reused as it is.
     */
    static DisplayMetrics displayMetrics;

    /**
     * Shared and mutated by formatRelativeDate, formatDateLong and formatYear; refreshCalendar
     * replaces it with a new default instance.
     */
    static Calendar calendar = Calendar.getInstance();

    /**
     * Matches the rotating backup_log, its backup_log_old copy and the time-stamped backup_log-
     * files written by saveLog.
     */
    final FilenameFilter backupFileFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.startsWith("backup_log");
        }
    };

    /**
     * Stays null until ensureFormats runs, so any method that uses timeFormat, dateFormat or
     * hourFormat calls ensureFormats first.
     */
    private static DateFormat timeFormat = null;
    private static DateFormat dateFormat = null;
    private static DateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM");
    private static DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // format for file name to ensure sorting
    private static DateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd-HHmm");
    private static DateFormat dateTimeFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static DateFormat shortWeekdayFormat = new SimpleDateFormat("EEE");
    private static DateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    private static DateFormat minuteFormat = new SimpleDateFormat("mm");
    private static DateFormat minuteSecondFormat = new SimpleDateFormat("mm:ss");
    private static DateFormat hourFormat = null;
    private static DateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy");
    private static DateFormat longMonthYearFormat = new SimpleDateFormat("MMMM yyyy");
    private static DateFormat shortMonthFormat = new SimpleDateFormat("MMM");
    private static DateFormat monthFormat = new SimpleDateFormat("MMMM");
    private static DateFormat dayFormat = new SimpleDateFormat("dd");
    private static DateFormat yearFormat = new SimpleDateFormat("yyyy");
    /**
     * These four fields are filled together by initCurrencyFormat and are rebuilt only after
     * resetCurrency sets currency back to null.
     */
    private static Currency currency = null;
    private static String numberPattern = null;
    private static String currencyPattern = null;
    private static String currencySymbol = null;

    // BAC levels
    private static int colorLevel0 = Color.parseColor("#00ff00"); // green, 0
    private static int colorLevel1 = Color.parseColor("#c0ff00"); // green/yellow, 0.5
    private static int colorLevel2 = Color.parseColor("#ffff00"); // yellow, 1
    private static int colorLevel3 = Color.parseColor("#ffc000"); // orange, 1.5
    private static int colorLevel4 = Color.parseColor("#ff6060"); // red, 2
    private static int colorLevel5 = Color.parseColor("#ff80f0"); // purple, 2.5
    private static int colorLevel6 = Color.parseColor("#8080ff"); // blue, 3
    private static int colorLevel7 = Color.parseColor("#4040ff"); // dark blue 3+

    private AppCore() {
        // Registering dailyStats as a listener lets changes to the log reach the daily statistics
        // without the callers updating them.
        drinkLog.addListener(dailyStats);
    }

    /**
     * month goes straight into Calendar.MONTH, so it is 0-based; the time is set to hour 23 of
     * that day in the user calendar, and DayStartCache then maps the moment to its day start.
     */
    public long dateFieldsToMillis(int year, int month, int day) {
        Calendar cal = AppCore.instance.getUserCalendar();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 23);

        return adjustMillis(cal.getTimeInMillis(), cal);
    }

    public long adjustMillis(long millis, Calendar cal) {
        // Every date-to-millis path in this class ends here, so DayStartCache decides which
        // instant counts as the start of a day.
        return DayStartCache.dayStart(millis, cal);
    }

    public long dateToMillis(Date date, Calendar cal) {
        return adjustMillis(date.getTime(), cal);
    }

    public long recordDateToMillis(CalendarDay date) {
        // The CalendarDay fields are passed unchanged, so their month must follow the same 0-based
        // Calendar numbering.
        return dateFieldsToMillis(date.year, date.month, date.day);
    }

    public static String getBacInFuture(Context appContext, long time, double bacLevel) {
        // Combines the concentration formatted in the user's unit with a relative label for time
        // measured from now, such as a near time or a weekday.
        String bac = UnitConverter.formatConcentration(bacLevel);
        return appContext.getString(R.string.BACInFuture, bac,
                formatRelativeDate(appContext, new Date(), new Date(time), true));
    }

    public static String formatNumber(double num) {
        // numberPattern has no currency label. With 2 fraction digits the pattern is "%1$.2f", so
        // 3.14159 gives "3.14" with the default locale's decimal separator.
        initCurrencyFormat();
        return String.format(numberPattern, num);
    }

    /**
     * Formats an amount of money with the currency label and
     * the number of fraction digits of the current currency.
     */
    public static String formatMoney(double num) {
        // For example, with a label "EUR" and 2 fraction digits the pattern is "EUR %1$.2f", so
        // 3.5 gives "EUR 3.50". A one-character label like "$" gets no space and gives "$3.50".
        initCurrencyFormat();
        return String.format(currencyPattern, num);
    }

    public static String formatDateLong(Context appContext, Date date) {
        return formatDate(appContext, date, calendar);
    }

    public static String formatDate(Context appContext, Date date, Calendar cal) {
        // dateFormat is static and keeps the calendar set here, so later calls that use dateFormat
        // without setting one format in this calendar's time zone.
        ensureFormats(appContext);
        dateFormat.setCalendar(cal);
        return dateFormat.format(date);
    }

    public static String formatRelativeDate(Context appContext, Date relativeTo, Date date, boolean useLabels) {
        String dateLabel;
        // The tiers are checked in order. For a time today, or within the next 8 hours, only the
        // clock time is shown. Up to 3 days ahead or 5 days back, the weekday and time are shown.
        // Any other time gets the full medium date and time.
        ensureFormats(appContext);
        // DateUtils.isToday judges "today" by the device clock and time zone, whatever relativeTo
        // is. A time later today but more than 8 hours ahead still lands in this tier.
        if (DateUtils.isToday(date.getTime())
                || (date.after(relativeTo)
                    && date.getTime() - relativeTo.getTime() < 8 * DateUtils.HOUR_IN_MILLIS)) {
            dateLabel = timeFormat.format(date);
            if (useLabels) {
                dateLabel = appContext.getString(R.string.nearTime, dateLabel);
            }
        }
        else if (date.after(relativeTo)
                && date.getTime() - relativeTo.getTime() < 3 * DateUtils.DAY_IN_MILLIS
                || date.before(relativeTo)
                && relativeTo.getTime() - date.getTime() < 5 * DateUtils.DAY_IN_MILLIS) {
            // Uses the shared static calendar only to read the weekday, so it is moved to date as
            // a side effect.
            calendar.setTime(date);
            dateLabel = DateUtils.getDayOfWeekString(calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
            dateLabel += " " + timeFormat.format(date);
            if (useLabels) {
                dateLabel = appContext.getString(R.string.nearDate, dateLabel);
            }
        }
        else {
            // For example, a date 10 days ahead of relativeTo or 6 days behind it reaches this
            // tier and shows both the date and the time.
            dateLabel = dateFormat.format(date) + " " + timeFormat.format(date);
            if (useLabels) {
                dateLabel = appContext.getString(R.string.nearDate, dateLabel);
            }
        }
        return dateLabel;
    }

    public static String formatIsoDate(Date date) {
        return isoDateFormat.format(date);
    }

    public static String formatFileTimestamp(Date date) {
        // The fields run from year down to minute, so the names sort by time; two stamps in the
        // same minute are equal.
        return fileTimestampFormat.format(date);
    }

    public static String formatDateHourMinute(Date date) {
        // Uses a fixed pattern in the default time zone, unlike the context-based formats, so the
        // output is the same on every locale.
        return dateTimeFormat.format(date);
    }

    public static String formatDateAndTimeLines(Context appContext, Date date) {
        ensureFormats(appContext);
        // Puts the date and the time on two lines of one string.
        return dateFormat.format(date) + "\n" + timeFormat.format(date);
    }

    public static String formatClockTime(Context appContext, Date time) {
        ensureFormats(appContext);
        return timeFormat.format(time);
    }

    public static String formatMonthYear(Date date) {
        return monthYearFormat.format(date);
    }

    public static String formatLongMonthYear(Date date) {
        return longMonthYearFormat.format(date);
    }

    public static String formatShortMonth(Date date) {
        return shortMonthFormat.format(date);
    }

    // get month name in selected Android locale
    public static String formatMonth(Date date, Calendar cal) {
        String name;
        // "USE_SYSTEM" selects the month names of the system locale
        if (getActiveContext().getString(R.string.month01).equals("USE_SYSTEM")) {
            monthFormat.setCalendar(cal);
            name = monthFormat.format(date);
        } else {
            // In this branch the caller's cal is moved to date. The month names come from the
            // month01..month12 resources, and an unexpected field value falls back to the first.
            cal.setTime(date);
            switch (cal.get(Calendar.MONTH)) {
                case Calendar.JANUARY:
                    name = getActiveContext().getString(R.string.month01);
                    break;
                case Calendar.FEBRUARY:
                    name = getActiveContext().getString(R.string.month02);
                    break;
                case Calendar.MARCH:
                    name = getActiveContext().getString(R.string.month03);
                    break;
                case Calendar.APRIL:
                    name = getActiveContext().getString(R.string.month04);
                    break;
                case Calendar.MAY:
                    name = getActiveContext().getString(R.string.month05);
                    break;
                case Calendar.JUNE:
                    name = getActiveContext().getString(R.string.month06);
                    break;
                case Calendar.JULY:
                    name = getActiveContext().getString(R.string.month07);
                    break;
                case Calendar.AUGUST:
                    name = getActiveContext().getString(R.string.month08);
                    break;
                case Calendar.SEPTEMBER:
                    name = getActiveContext().getString(R.string.month09);
                    break;
                case Calendar.OCTOBER:
                    name = getActiveContext().getString(R.string.month10);
                    break;
                case Calendar.NOVEMBER:
                    name = getActiveContext().getString(R.string.month11);
                    break;
                case Calendar.DECEMBER:
                    name = getActiveContext().getString(R.string.month12);
                    break;
                default:
                    name = getActiveContext().getString(R.string.month01);
                    break;
            }
        }
        return name;
    }

    public static String formatDayOfMonth(Date date) {
        return dayFormat.format(date);
    }

    /** Format goal effect */
    public static String formatPercent(double value) {
        // Rounds to whole numbers, so 87.6 gives "88 %".
        return String.format("%.0f %%", value);
    }

    public static String formatYear(Date date) {
        return formatYearOf(date, calendar);
    }

    public static String formatYearOf(Date date, Calendar cal) {
        // Sets the shared yearFormat's calendar to cal, which then stays in place for later calls
        // that pass another one.
        yearFormat.setCalendar(cal);
        return yearFormat.format(date);
    }

    public static String formatHourOfDay(Context appContext, Date time) {
        ensureFormats(appContext);
        // hourFormat is "H" on a 24-hour clock and "h a" otherwise, so 14:30 formats as "14" or as
        // "2 PM".
        return hourFormat.format(time);
    }

    public static String formatMinutesSeconds(Date time) {
        // Formats only the minute and second fields of the date, in the default time zone.
        return minuteSecondFormat.format(time);
    }

    public static String formatMinutes(Date time) {
        return minuteFormat.format(time);
    }

    // short weekday plus time
    public static String formatShortWeekdayAndTime(Context appContext, Date date) {
        // The weekday comes from the default locale and the time from the context's time format.
        return AppCore.formatShortWeekday(date)
                + ' ' + AppCore.formatClockTime(appContext, date);
    }

    public static String formatWeekday(Context appContext, Date date) {
        return getWeekdayName(appContext, date, calendar);
    }

    public static String formatShortWeekday(Date date) {
        return shortWeekdayFormat.format(date);
    }

    public static String formatWeekdayAndDate(Context appContext, Date date) {
        // formatWeekday follows the dayOfWeek resources and formatDateLong follows the shared
        // static calendar.
        ensureFormats(appContext);
        return formatWeekday(appContext, date)
                + "\n" + formatDateLong(appContext, date);
    }

    /**
     * @return day of week: "Monday", etc.
     */
    public static String getWeekdayName(Context appContext, Date date, Calendar cal) {
        String name;
        // "USE_SYSTEM" selects the weekday names of the system locale
        if (appContext.getString(R.string.dayOfWeek1).equals("USE_SYSTEM")) {
            weekdayFormat.setCalendar(cal);
            name = weekdayFormat.format(date);
        } else {
            // cal is moved to date here. Calendar.SUNDAY maps to dayOfWeek1, so the resources are
            // numbered from Sunday.
            cal.setTime(date);
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    name = appContext.getString(R.string.dayOfWeek1);
                    break;
                case Calendar.MONDAY:
                    name = appContext.getString(R.string.dayOfWeek2);
                    break;
                case Calendar.TUESDAY:
                    name = appContext.getString(R.string.dayOfWeek3);
                    break;
                case Calendar.WEDNESDAY:
                    name = appContext.getString(R.string.dayOfWeek4);
                    break;
                case Calendar.THURSDAY:
                    name = appContext.getString(R.string.dayOfWeek5);
                    break;
                case Calendar.FRIDAY:
                    name = appContext.getString(R.string.dayOfWeek6);
                    break;
                case Calendar.SATURDAY:
                    name = appContext.getString(R.string.dayOfWeek7);
                    break;
                default:
                    name = appContext.getString(R.string.dayOfWeek1);
                    break;
            }
        }
        return name;
    }

    /**
     * Appends the sober time message and, if the BAC is above the legal limit, the time the limit is reached.
     * @param soberMessage output buffer for the sober time.
     * @param legalLimitMessage output buffer for the legal limit time.
     * @param soberTime receives the sober time if not null.
     * @return the current BAC, or 0 if sober.
     */
    public static double appendSoberStatus(Context appContext, BacSkyline bacPrediction, StringBuilder soberMessage,
                                    StringBuilder legalLimitMessage, Date soberTime) {
        // Stays 0 unless the prediction says the user is not sober.
        double returnedBac = 0;
        long currentTime = new Date().getTime();
        double currentBac = bacPrediction.bacAt(new Date());
        // When the prediction reports sober, neither message is appended, soberTime is left
        // untouched, and 0 is returned.
        if (!bacPrediction.isSober()) {
            // If the zero-BAC time is already past, the user is described as sober for some time,
            // not as becoming sober.
            if (bacPrediction.timeAtBac(0) .before(new Date(currentTime))) {
                Date time = new Date();
                // fillSoberTime writes the sober moment into time. diff is how long ago that was,
                // e.g. 90 minutes ago gives "1 hour 30 minutes" through formatElapsedTime.
                if (bacPrediction.fillSoberTime(time)) {
                    long diff = currentTime - time.getTime();
                    soberMessage.append(appContext.getString(R.string.soberFor, AppCore.formatElapsedTime(appContext, diff)));

                    if (soberTime != null) {
                        soberTime.setTime(time.getTime());
                    }
                }
            }
            else {
                // A legal limit of 0 or less turns the limit message off. The message is also
                // skipped when the time the limit is reached is not in the future.
                if (Settings2.legalLimitPermille > 0 && bacPrediction.timeAtBac(Settings2.legalLimitPermille).after(new Date(currentTime))) {
                    Date time = bacPrediction.timeAtBac(Settings2.legalLimitPermille);
                    legalLimitMessage.append(appContext.getString(R.string.BACInFuture, UnitConverter.formatConcentration(Settings2.legalLimitPermille),
                            formatRelativeDate(appContext, new Date(currentTime), time, true)));
                }

                // The zero-BAC time is still in the future here, so the message describes when the
                // user will be sober.
                Date time = bacPrediction.timeAtBac(0);
                soberMessage.append(appContext.getString(R.string.soberInFuture, formatRelativeDate(appContext, new Date(currentTime), time, true)));
                if (soberTime != null) {
                    soberTime.setTime(time.getTime());
                }
            }
            // Returned for both branches once the prediction is not sober, even when the message
            // says the user is already sober.
            returnedBac = currentBac;
        }
        return returnedBac;
    }

    /**
     * Formats a duration as hours:minutes:seconds.
     */
    public static String formatDuration(long millis) {
        String text;
        // Negative values are formatted by their absolute value with a leading minus, so -65000 ms
        // gives "-0:01:05".
        if (millis < 0L) {
            text = "-" + formatDuration(Math.abs(millis));
        } else {
            // Hours are not wrapped at 24. For example 3725000 ms gives 1 hour, 2 minutes and 5
            // seconds, which is "1:02:05", and 90000000 ms gives "25:00:00".
            int hours = (int) (millis / DateUtils.HOUR_IN_MILLIS);
            int minutes = (int) (millis / DateUtils.MINUTE_IN_MILLIS % 60L);
            int seconds = (int) (millis / DateUtils.SECOND_IN_MILLIS % 60L);
            text = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return text;
    }

    /**
     * Formats an elapsed time roughly, in minutes, hours or days.
     */
    public static String formatElapsedTime(Context context, long millis) {
        // All three units truncate toward zero, so 59 seconds count as 0 minutes.
        long days = millis / 24L / 3600L / 1000L;
        long hours = millis / 3600L / 1000L;
        long minutes = millis / 60L / 1000L;
        Resources resources = context.getResources();
        String text;
        // Precision drops as the span grows. Under 1 hour only minutes are shown; under 10 hours
        // hours and minutes; under 24 hours whole hours; under 10 days days and hours; beyond that
        // only days.
        if (hours < 1L) {
            text = resources.getQuantityString(R.plurals.minutes, (int) minutes, (int) minutes);
        } else if (hours < 10L) {
            // For example 5400000 ms gives hours 1 and minutes 90, so restMinutes is 30 and the
            // text reads one hour and 30 minutes.
            int restMinutes = (int) (minutes % 60L);
            text = resources.getQuantityString(R.plurals.hours, (int) hours, (int) hours) + " "
                    + resources.getQuantityString(R.plurals.minutes, restMinutes, restMinutes);
        } else if (hours < 24L) {
            text = resources.getQuantityString(R.plurals.hours, (int) hours, (int) hours);
        } else if (days < 10L) {
            // For example 36 hours gives days 1 and restHours 12.
            int restHours = (int) (hours % 24L);
            text = resources.getQuantityString(R.plurals.days, (int) days, (int) days) + " "
                    + resources.getQuantityString(R.plurals.hours, restHours, restHours);
        } else {
            text = resources.getQuantityString(R.plurals.days, (int) days, (int) days);
        }
        return text;
    }

    /**
     * Formats an interval in whole days or hours if it divides evenly, else in minutes.
     */
    public static String formatInterval(Context context, long millis) {
        // Seconds are dropped. Larger units are only used when they divide evenly and the interval
        // is at least 2 hours.
        int minutes = (int) (millis / DateUtils.MINUTE_IN_MILLIS);
        String text;
        // For example 180 minutes gives 3 hours and 2880 minutes gives 2 days. 1500 minutes is 25
        // hours, which does not divide by 24, so it stays in hours. 60 minutes is below 120, so it
        // shows as 60 minutes.
        if (minutes >= 120 && minutes % 60 == 0) {
            int hours = minutes / 60;
            if (hours >= 24 && hours % 24 == 0) {
                int days = hours / 24;
                text = context.getResources().getQuantityString(R.plurals.days, days, days);
            } else {
                text = context.getResources().getQuantityString(R.plurals.hours, hours, hours);
            }
        } else {
            text = context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
        }
        return text;
    }

    public static String getString(int resourceId) {
        // Android normally runs with assertions off, so a missing context shows up as a
        // NullPointerException on the next line rather than here.
        assert AppCore.getActiveContext() != null;
        return AppCore.getActiveContext().getString(resourceId);
    }

    public static String getStringWithArgs(int resourceId, Object... formatArgs) {
        assert AppCore.getActiveContext() != null;
        return AppCore.getActiveContext().getString(resourceId, formatArgs);
    }

    public static String getPluralStringWithArgs(int pluralsId, double quantity, Object... formatArgs) {
        // Only the plural form is chosen by 99; formatArgs are passed on unchanged. For example
        // 2.5 selects the form for 99 but still shows the caller's 2.5. Whole values like 3.0
        // select the form for 3.
        if (quantity == Math.round(quantity)) {
            return getPluralStringByCount(pluralsId, (int) quantity, formatArgs);
        }
        else {
            // non-integer quantity: use the plural form for 99
            return getPluralStringByCount(pluralsId, 99, formatArgs);
        }
    }

    public static String getPluralStringByCount(int id, int quantityAsInt, Object... formatArgs) {
        // quantityAsInt only picks the plural form; the text comes from formatArgs.
        String message = AppCore.getActiveContext().getResources().getQuantityString(id, quantityAsInt, formatArgs);
        return message;
    }

    public static String getPluralString(int id, double quantity) {
        // Returns the raw plural text without format arguments, so any placeholder in it is not
        // filled.
        if (quantity == Math.round(quantity)) {
            return AppCore.getActiveContext().getResources().getQuantityString(id, (int) quantity);
        }
        else {
            // non-integer quantity: use the plural form for 99
            return AppCore.getActiveContext().getResources().getQuantityString(id, 99);
        }
    }

    public static void showToast(String text, boolean longTime) {
        // The toast is created with the application context, not the activity.
        Context appContext = AppCore.getActiveContext().getApplicationContext();
        Toast.makeText(appContext, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToastById(int resourceId, boolean longTime) {
        showToast(AppCore.getActiveContext().getString(resourceId), longTime);
    }

    public static void initCurrencyFormat() {
        // Runs once until resetCurrency clears currency. The label is read from Settings2 at that
        // moment, so a later label change needs resetCurrency first.
        if (currency == null) {
            currency = getLocaleCurrency();

            currencySymbol = Settings2.currencySymbol.trim();
            // Labels longer than one character get a trailing space, so "CHF" prints as "CHF 3.50"
            // while "$" prints as "$3.50".
            if (currencySymbol.length() > 1) {
                currencySymbol += " ";
            }
            // Only the locale currency's fraction digits are used here; the label comes from the
            // settings. For example, a currency with 0 fraction digits gives "%1$.0f".
            final String currencyFormat = "%1$." + currency.getDefaultFractionDigits() + "f";
            currencyPattern = currencySymbol + currencyFormat;
            numberPattern = currencyFormat;
        }
    }

    /**
     * @return currency of the default locale, or US dollars if there is none.
     */
    public static Currency getLocaleCurrency() {
        Currency currency;
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale whose country has
            // no ISO currency code, and may return null for a country without a currency. Both
            // cases fall back to US dollars.
            currency = Currency.getInstance(Locale.getDefault());
        }
        catch (IllegalArgumentException noCountryCode) {
            currency = Currency.getInstance(Locale.US);
        }
        if (currency == null) {
            currency = Currency.getInstance(Locale.US);
        }
        return currency;
    }

    /** Example: "$" for US dollars */
    public static String getCurrencySymbol() {
        // Derived from the default locale, so it can differ from the custom label that
        // getCurrencyLabel returns.
        return getLocaleCurrency().getSymbol();
    }

    /** The user may have chosen a custom label instead. */
    public static String getCurrencyLabel() {
        // Returns the trimmed custom label, with a trailing space when it is longer than one
        // character.
        initCurrencyFormat();
        return currencySymbol;
    }

    public static void refreshCalendar() {
        // The old instance is dropped, so formatters that were given it earlier keep using it.
        calendar = Calendar.getInstance();
    }

    public static void resetCurrency() {
        // Only currency is cleared; initCurrencyFormat rebuilds the label and both patterns on its
        // next call.
        currency = null;
    }

    public static boolean use24HourClock() {
        // Returns false when no context is set, which makes ensureFormats fall back to the 12-hour
        // hour pattern.
        return AppCore.getActiveContext() != null && is24HourClock(AppCore.getActiveContext());
    }

    public static boolean is24HourClock(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Only the first call queries the window manager; later calls return the cached metrics
        // even for another context or display.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Maps a BAC value to its display color.
     */
    public static int bacColor(double bac) {
        // Ranges are closed at the top. For example 0 or any negative value gives colorLevel0, 0.3
        // gives colorLevel1, 1.2 gives colorLevel3, and 3.0 or more gives colorLevel7.
        return bac <= 0.0 ? colorLevel0
                : bac < 0.5 ? colorLevel1
                : bac < 1.0 ? colorLevel2
                : bac < 1.5 ? colorLevel3
                : bac < 2.0 ? colorLevel4
                : bac < 2.5 ? colorLevel5
                : bac < 3.0 ? colorLevel6 : colorLevel7;
    }

    /**
     * Default daily limit for the user's gender, converted from the selected unit.
     */
    public static double getDefaultDailyLimit() {
        // The unit-specific values in the switch are passed through UnitConverter.unitsToGrams,
        // while the G branch returns grams directly.
        boolean male = Settings2.getSex() == Settings2.Sex.MALE;
        double limit;
        switch (Settings2.pureAlcoholUnit) {
            default:
                // With assertions disabled, an unlisted unit falls through into the G case and
                // gets the gram values.
                assert false;
            case G:
                // Two of the branches ignore sex and return the same value for everyone.
                limit = male ? 30.0 : 20.0;
                break;
            case ML:
                limit = UnitConverter.unitsToGrams(male ? 36.0 : 24.0);
                break;
            case SD_US:
                limit = UnitConverter.unitsToGrams(male ? 2.0 : 1.0);
                break;
            case SD_UK:
                limit = UnitConverter.unitsToGrams(male ? 3.5 : 2.5);
                break;
            case SD_CA:
                limit = UnitConverter.unitsToGrams(2.0);
                break;
            case SD_FR:
                limit = UnitConverter.unitsToGrams(2.5);
                break;
        }
        return limit;
    }

    public static boolean isStorageReady() {
        String state = Environment.getExternalStorageState();
        boolean status;
        // The read-only and missing cases each show a toast, so every caller of getAppDirectory
        // can show a message as a side effect.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            status = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            showToastById(R.string.storageNotWriteable, true);
            status = false;
        }
        else {
            // we can neither read nor write
            showToastById(R.string.storageNotAvailable, true);
            status = false;
        }
        return status;
    }

    public static File getAppDirectory() {
        File dir;
        if (!isStorageReady()) {
            dir = null;
        } else {
            File externalStorage = Environment.getExternalStorageDirectory();
            // mkdir's result is ignored. An existing directory is simply reused, and one that
            // cannot be created is still returned.
            dir = new File(externalStorage.getPath() + "/dordatia");
            dir.mkdir();
        }
        return dir;
    }

    public static File getBackupDirectory() {
        File backupDir;
        File appDir = getAppDirectory();
        if (appDir == null) {
            backupDir = null;
        } else {
            // The result is null whenever storage is not mounted writable, and all backup methods
            // treat null as a failure.
            backupDir = new File(appDir.getPath() + "/backup");
            backupDir.mkdir();
        }
        return backupDir;
    }

    public static File getBackupFile() {
        File backupDir = getBackupDirectory();
        // The full backup written by writeBackup and read by loadBackup lives at this fixed name.
        return backupDir == null ? null : new File(backupDir.getPath() + "/all_data.backup");
    }

    /**
     * Creates the locale dependent formatters on first use.
     */
    public static void ensureFormats(Context appContext) {
        // The block runs only while timeFormat is null. Nothing in this class resets these fields,
        // so later changes to the clock setting or locale are not picked up.
        if (timeFormat == null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(appContext);
            // use24HourClock reads the active context, not the appContext passed in.
            hourFormat = use24HourClock() ? new SimpleDateFormat("H")
                    : new SimpleDateFormat("h a");
            // The platform formats are replaced with java.text defaults when the context returns
            // null.
            if (timeFormat == null) {
                timeFormat = DateFormat.getTimeInstance();
            }
            if (dateFormat == null) {
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            }
        }
    }

    /**
     * Converts a text entered by the user into a number.
     * Uses the user locale.
     * @param text text to parse
     * @return number, or Double.NaN if invalid
     */
    public static double parseNumber(String text) {
        double d;
        try {
            // The first attempt accepts Java syntax with a dot, like "1.5" or "2e3", whatever the
            // locale.
            d = Double.valueOf(text);
        }
        catch (NumberFormatException ex) {
            try {
                // NumberFormat parses a leading number and ignores trailing text, so "2 cl" gives
                // 2.
                d = NumberFormat.getInstance().parse(text).doubleValue();
            }
            catch (ParseException ex2) {
                // Only text with commas and no dot is retried, with each comma turned into a dot.
                // The retried text has no comma, so the recursion ends after one more call.
                if (text.contains(",") && !text.contains(".")) {
                    // decimal comma
                    d = parseNumber(text.replace(",", "."));
                }
                else {
                    // Callers must test for NaN, for example with Double.isNaN, because NaN never
                    // equals itself.
                    showToast(AppCore.getActiveContext().getString(R.string.invalidNumber, text), true);
                    d = Double.NaN;
                }
            }
        }
        return d;
    }

    /**
     * Removes the first ad view found in the layout.
     * @return whether an ad view was removed.
     */
    public static boolean removeAdView(Activity activity, LinearLayout layout) {
        boolean removed = false;
        int childCount = layout.getChildCount();
        // The loop stops right after the removal, so the shifted child indices never matter.
        for (int i = 0; i < childCount; i++) {
            if (layout.getChildAt(i) instanceof com.google.android.gms.ads.AdView) {
                layout.removeViewAt(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    public static boolean hasWidgets(Context context) {
        return AppCore.hasWidget(context, DordaTiaBAC1x1WidgetProvider.class)
                || AppCore.hasWidget(context, DordaTiaBAC2x1WidgetProvider.class);
    }

    public static boolean hasWidget(Context context, Class<? extends AppWidgetProvider> widgetType) {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, widgetType);
        int[] widgetIds = widgetMgr.getAppWidgetIds(widgetComponent);
        // True when at least one widget of this provider type is placed on a home screen.
        return widgetIds.length > 0;
    }

    private static void updateWidgets(Context context, Class<? extends AppWidgetProvider> widgetType) {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, widgetType);

        int[] widgetIds = widgetMgr.getAppWidgetIds(widgetComponent);
        // The explicit broadcast goes to the provider class with every placed widget ID. It is
        // still sent when the array is empty.
        Intent intent = new Intent(context, widgetType);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Refresh all widgets.
     */
    public static void updateAllWidgets(Context context) {
        updateWidgets(context, DordaTiaBAC1x1WidgetProvider.class);

        updateWidgets(context, DordaTiaBAC2x1WidgetProvider.class);
    }

    /**
     * Get an activity launch intent: the last activity class, or else the launcher activity of the app.
     * @param context current Android component, used for the package manager.
     * @return constructed intent
     */
    public static Intent createLaunchIntent(Context context) {
        Intent launchIntent = null;
        try {
            // The last activity saved in the settings is tried first. A name that no longer
            // resolves leaves launchIntent null for the fallback.
            if (Settings2.lastActivityClass != null && !Settings2.lastActivityClass.isEmpty()) {
                launchIntent =
                        new Intent(context, Class.forName(Settings2.lastActivityClass));
            }
        } catch (ClassNotFoundException e) {
            // fall back to the launcher activity below
        } finally {
            // The finally block runs on every path, including after a ClassNotFoundException, so
            // the package fallback happens whenever no class intent was built.
            if (launchIntent == null) {
                PackageManager manager = context.getPackageManager();
                // The first package name is tried first; an intent without a package also sends
                // the lookup on to the second name.
                launchIntent = manager.getLaunchIntentForPackage("org.M.dordatia_adfree");
                if (launchIntent == null || launchIntent.getPackage() == null) {
                    launchIntent = manager.getLaunchIntentForPackage("org.M.dordatia");
                }
            }
        }
        // With neither package installed, launchIntent is null here and this throws.
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return launchIntent;
    }

    public static DrinkPresetList getDrinkPresets() {
        return instance.drinkPresets;
    }

    /**
     * Refresh all widgets.
     */
    public static void refreshWidgets() {
        if (instance != null && AppCore.getActiveContext() != null) {
            AppCore.updateAllWidgets(AppCore.getActiveContext());
        }
    }

    public static void logMessage(String m) {
    }

    /** Returns the activity context if present, else the application context. */
    public static Context getActiveContext() {
        return instance.activityContext == null ? instance.appContext : instance.activityContext;
    }

    /*
     * Gets the count most recent distinct drinks with pinned presets in between.
     */
    public List<DrinkPreset> getRecentDrinks(int count) {
        // The result can hold up to count + 8 log entries plus the pinned presets, so it may be
        // longer than count.
        List<DrinkPreset> drinks = new ArrayList<>(count + 8);
        // Fetches 8 more recent entries than count, so pinned presets can push log entries down
        // and the list still reaches past count.
        drinkLog.collectRecent(count + 8, drinks);

        // now add the pins
        for (int pin = 1; pin <= count; pin++) {
            // Each pin number from 1 to count is matched against every preset. Pins outside that
            // range are left out, and two presets with the same number are both inserted at the
            // same place.
            for (DrinkPreset pinned : drinkPresets.getPresets()) {
                if (pinned.pinIndex == pin) {
                    // pinIndex is 1-based. Inserting in order of increasing pin puts each pinned
                    // preset at its number's position ahead of the log entries.
                    int insertPosition = pin-1;
                    // if we don't have a full list, append pins at the end.
                    if (insertPosition > drinks.size()) {
                        // For example, with 2 recent entries a pin 5 lands at index 2, the end of
                        // the list.
                        insertPosition = drinks.size();
                    }
                    drinks.add(insertPosition, pinned);
                }
            }
        }
        return drinks;
    }

    /**
     * Gets the most recent drink entries.
     */
    public List<DrinkPreset> getRecentEntries(int maxEntries) {
        ArrayList<DrinkPreset> newestEntries = new ArrayList<>(maxEntries);
        // The list holds at most maxEntries items and fewer when the log is shorter.
        drinkLog.fillFromNewest(maxEntries, newestEntries);
        return newestEntries;
    }

    /**
     * Loads the preferences, history and preset drinks.
     */
    public void loadAll() {
        assert AppCore.getActiveContext() != null;

        // Settings load first because the log, presets and formatting read values from Settings2.
        SharedPreferences preferences = getContext().getSharedPreferences("dordatia_settings", Context.MODE_MULTI_PROCESS);
        Settings2.load(AppCore.getActiveContext(), preferences);

        // load drink history and presets
        loadDrinkLog();
        // Presets load after the log; each load recovers from its own failures.
        loadDrinkPresets();

        // disclaimer not yet accepted and empty log: restore the default backup file if there is one
        if (!Settings2.disclaimerAccepted && drinkLog.isEmpty()) {
            // loadDefaultBackup replaces the settings, log and presets from the full backup file.
            // A missing file or storage error throws an IOException, which is ignored here.
            try {
                loadDefaultBackup();
            } catch (IOException e) {
                // no backup to restore
            }
        }

    }

    public void savePreferences() {
        // Writes to the same "dordatia_settings" preferences that loadAll reads.
        SharedPreferences preferences = getContext().getSharedPreferences("dordatia_settings", Context.MODE_PRIVATE);
        Settings2.save(preferences);

    }

    public void saveDisclaimerAccepted() {
        SharedPreferences preferences = getContext().getSharedPreferences("dordatia_settings", Context.MODE_PRIVATE);
        // Stores only the disclaimer flag through Settings2.
        Settings2.saveDisclaimerAccepted(preferences);
    }

    /**
     * Saves the drink log and makes the daily and permanent backups when due.
     */
    public void saveDrinkLog() {
        assert AppCore.getActiveContext() != null;
        // The same internal file name is read first by loadDrinkLog.
        try (FileOutputStream fos = getContext().openFileOutput("dordatia_drink_log", Context.MODE_PRIVATE)) {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(fos));
            drinkLog.save(data);
            data.flush();
            data.close();
        } catch (IOException e) {
            // A failed write still continues into the backup checks below.
            showMessage(getActiveContext().getString(R.string.fileError),
                    getActiveContext().getString(R.string.errorSavingLog, e.getMessage()));
        }

        Date currentTime = new Date();
        // More than a day after the last daily backup, the rotating backup_log and the full backup
        // file are rewritten and the Android backup manager is told the data changed. saveLog
        // records the new time only when it succeeds, so a failure is retried on the next save.
        if (currentTime.getTime() - Settings2.lastBackupTime > DateUtils.DAY_IN_MILLIS) {
            saveLog(false, false);
            saveBackupFile();
            requestGoogleBackup(AppCore.getActiveContext());
        }

        // Runs independently of the daily check, so both backups may be written in the same call.
        if (currentTime.getTime() - Settings2.lastPermanentBackupTime > Settings2.permanentBackupFrequency.intervalMs) {
            // save a permanent backup
            saveLog(true, false);
        }
    }

    /**
     * Loads the personal data (drink log)
     */
    public void loadDrinkLog() {
        assert AppCore.getActiveContext() != null;

        // set when the log was read from the old file name and must be saved under the new one
        boolean clearOld = false;
        // Set by the first file that opens: the current name, then the legacy "DrinkLog" name.
        FileInputStream fis = null;
        try {
            fis = getContext().openFileInput("dordatia_drink_log");
        }
        catch (FileNotFoundException e) {
            try {
                fis = getActiveContext().openFileInput("DrinkLog");
                clearOld = true;
            } catch (FileNotFoundException e2) {
                // With neither file present, an empty log is the starting state and nothing is
                // saved.
                drinkLog.clear();
            }
        }
        if (fis != null) {
            try (FileInputStream in = fis) {
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream data = new DataInputStream(bis);
                // true makes load replace the current entries instead of merging.
                drinkLog.load(data, true);
                data.close();
            } catch (IOException e) {
                Date currentTime = new Date();
                // Tries the default backup, which itself falls back to backup_log_old. On success
                // currentTime is overwritten with the backup's own timestamp, so the message shows
                // the backup's age, not the current time.
                if (restoreBackup(null, false, currentTime, true)) {
                    showMessage(getActiveContext().getString(R.string.fileError),
                            getActiveContext().getString(R.string.errorLoadingLogUsingBackup,
                                AppCore.formatDateHourMinute(currentTime)));
                    // restoreBackup already saved the restored log under the current name, so no
                    // migration save is needed.
                    clearOld = false;
                } else {
                    drinkLog.clear();
                    showMessage(getActiveContext().getString(R.string.fileError),
                            getActiveContext().getString(R.string.errorLoadingLogAndBackup));
                    // The cleared log is not saved here.
                    clearOld = false;
                }
            }
        }

        // Saving under the current name migrates a log read from the legacy file. The legacy file
        // is not deleted here.
        if (clearOld) {
            saveDrinkLog();
        }
    }

    /**
     * Informs the Android backup manager about changed data.
     */
    public synchronized void requestGoogleBackup(Context context) {
        // Created lazily with the first context passed in; the method is synchronized so only one
        // manager is created.
        if (backupManager == null) {
            backupManager = new BackupManager(context);
        }
        backupManager.dataChanged();
        Log.i("dordatia", "Dordatia.requestGoogleBackup");
    }

    /**
     * Saves the drink presets.
     */
    public void saveDrinkPresets() {
        assert AppCore.getActiveContext() != null;
        try (FileOutputStream fos = getContext().openFileOutput("dordatia_drink_presets", Context.MODE_PRIVATE)) {
            // Unlike the log, the presets stream is not buffered.
            DataOutputStream data = new DataOutputStream(fos);
            drinkPresets.writeTo(data);
            data.flush();
            data.close();
        } catch (IOException e) {
            showToastById(R.string.errorSavingPresets, true);
        }
    }

    /**
     * Loads the drink presets.
     */
    public void loadDrinkPresets() {
        assert AppCore.getActiveContext() != null;
        FileInputStream fis = null;
        boolean clearOld = false;
        try {
            // Tries the current file name first, then the legacy "DrinkPresets" name.
            fis = getContext().openFileInput("dordatia_drink_presets");
        } catch (FileNotFoundException e) {
            Log.w("dordatia", "Could not read drink presets from dordatia_drink_presets");
            try {
                fis = getContext().openFileInput("DrinkPresets");
                clearOld = true;
            }
            catch (FileNotFoundException e2) {
                // With neither file present, drinkPresets stays as constructed and nothing is
                // saved.
                Log.w("dordatia", "Could not read drink presets from 'DrinkPresets'");
            }
        }
        if (fis != null) {
            try (FileInputStream in = fis) {
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream data = new DataInputStream(bis);
                // A read error partway through falls back to the built-in defaults below.
                drinkPresets.readFrom(data);
                data.close();
            } catch (IOException e) {
                showMessage(getActiveContext().getString(R.string.fileError),
                        getActiveContext().getString(R.string.errorLoadingPresets));
                drinkPresets.reloadDefaults();
            }
        }

        // migrate to new storage
        if (clearOld) {
            // Rewrites the presets read from the legacy file under the current name.
            saveDrinkPresets();
        }
    }

    /**
     * Writes the full backup file.
     * @return whether the operation was successful,
     */
    public boolean saveBackupFile() {
        boolean success;
        // A null file means external storage is not writable; isStorageReady has already shown its
        // own toast.
        File backupFile = getBackupFile();
        if (backupFile == null) {
            showToastById(R.string.errorSavingBackup, true);
            success = false;
        }
        else {
            try {
                // writeBackup stores settings, log and presets together, unlike saveLog, which
                // stores only the log.
                writeBackup(backupFile);
                success = true;
            }
            catch (IOException e) {
                showToastById(R.string.errorSavingBackup, true);
                success = false;
            }
        }
        return success;
    }

    public void loadDefaultBackup() throws IOException {
        File backupFile = getBackupFile();
        if (backupFile == null) {
            // A FileNotFoundException lets loadAll treat a missing storage directory like a
            // missing backup and ignore it.
            throw new FileNotFoundException(getActiveContext().getString(R.string.errorBackupDir));
        } else {
            loadBackup(backupFile);
        }
    }

    /**
     * Lets the user pick a backup log file and restore or merge it.
     */
    public void showBackupPicker(final Activity activity) {
        File backupDir = AppCore.getBackupDirectory();
        if (backupDir == null) {
            showToastById(R.string.errorLoadingBackup2, true);
        } else {
            // listFiles gives no defined order, and the names are shown in the order it returns
            // them.
            final File files[] = backupDir.listFiles(backupFileFilter);
            if (files == null || files.length == 0) {
                showToastById(R.string.noBackupFilesFound, true);
            }
            else {
                // Only the names are shown; files keeps the File objects so the chosen index maps
                // back to its file.
                String backupFiles[] = new String[files.length];
                for (int i=0; i<files.length; i++) {
                    backupFiles[i] = files[i].getName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.selectBackupFile);
                builder.setItems(backupFiles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, final int whichFile) {
                        // An empty log is replaced with no prompt, since merging and overwriting
                        // give the same result.
                        if (drinkLog.isEmpty()) {
                            restoreBackup(files[whichFile], false, new Date(), true);
                        }
                        else {
                            // The prompt shows the current entry count. Merge keeps the existing
                            // entries and adds the backup's; overwrite replaces them.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setTitle(R.string.backupMergeOrOverwrite)
                                    .setMessage(getActiveContext().getString(R.string.backupMergeOrOverwrite2, drinkLog.size()))
                                    .setCancelable(true)
                                    .setPositiveButton(getActiveContext().getString(R.string.backupMerge), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            restoreBackup(files[whichFile], false, new Date(), false);
                                        }
                                    })
                                    .setNegativeButton(getActiveContext().getString(R.string.backupOverwrite), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            restoreBackup(files[whichFile], false, new Date(), true);
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Restores a backup log file.
     * @param logFile file to load, or null for the default backup log
     * @param old whether to use the previous default backup log ("_old"); only used if logFile is null.
     * @param backupTime set to the backup's timestamp if logFile is null
     * @param addToEmptyLog if true, replace the existing entries; if false, merge with them.
     * @return whether data have been loaded (an error message was shown to the user if not)
     */
    public boolean restoreBackup(File logFile, boolean old, Date backupTime, boolean addToEmptyLog) {
        boolean read = false;
        // A missing storage directory shows a toast and returns false without touching the log.
        File backupDir = getBackupDirectory();
        if (backupDir == null) {
            showToastById(R.string.errorLoadingBackup2, true);
        } else {
            File backupFile;
            if (logFile == null) {
                // The default file is backup_log, or backup_log_old on the retry for the previous
                // copy.
                backupFile = new File(backupDir.getPath() + "/backup_log" + (old ? "_old" : ""));
            } else {
                backupFile = logFile;
            }
            // The toast reports drinkLog.size() - entriesBefore. In replace mode that is the full
            // size; in merge mode only the growth, e.g. 10 entries growing to 14 reports 4.
            int entriesBefore = addToEmptyLog ? 0 : drinkLog.size();
            long logTimestamp;
            try (FileInputStream fis = new FileInputStream(backupFile)) {
                BufferedInputStream bis = new BufferedInputStream(fis);
                DataInputStream data = new DataInputStream(bis);
                // The layout read here, a long timestamp followed by the log, matches what saveLog
                // writes.
                logTimestamp = data.readLong();
                drinkLog.load(data, addToEmptyLog);
                data.close();
            } catch (IOException e) {
                // try the previous default backup log
                if (logFile == null && !old) {
                    // Only a failed default backup_log gets a retry with backup_log_old. The retry
                    // passes old=true, so it cannot recurse again.
                    read = restoreBackup(null, true, backupTime, addToEmptyLog);
                }
                else {
                    // Named files and the old copy report their path and the error.
                    showToast(getActiveContext().getString(R.string.errorLoadingBackup3, backupFile.getPath(), e.getMessage()), true);
                }
                return read;
            }
            // The daily statistics and BAC model are recomputed because the log was replaced or
            // merged without going through their usual updates.
            dailyStats.refresh();
            logSummary.onDataCleared();
            if (logFile == null) {
                // backupTime is an output parameter. It is filled only for the default backup, and
                // callers use it to show the backup's age.
                backupTime.setTime(logTimestamp);
            }
            if (addToEmptyLog) {
                showToast(getActiveContext().getString(R.string.backupEntriesRestored,
                        getPluralStringByCount(R.plurals.logEntries, drinkLog.size() - entriesBefore, drinkLog.size() - entriesBefore), backupFile.getPath()), true);
            }
            else {
                showToast(getActiveContext().getString(R.string.backupEntriesMerged,
                        getPluralStringByCount(R.plurals.logEntries, drinkLog.size() - entriesBefore, drinkLog.size() - entriesBefore), backupFile.getPath()), true);
            }
            // Persists the result. More than a day after the last daily backup, this also rewrites
            // backup_log, moving the file just read to backup_log_old.
            saveDrinkLog();
            read = true;
        }
        return read;
    }

    /**
     * Writes the drink log to a backup log file.
     * @param permanent write a time-stamped file instead of the default backup log
     * @param toast show a message after saving
     */
    public boolean saveLog(boolean permanent, boolean toast) {
        boolean result;
        File backupDir = getBackupDirectory();
        if (backupDir == null) {
            showToastById(R.string.errorSavingBackup, true);
            result = false;
        }
        else {
            File logFile;
            if (permanent) {
                // Permanent names carry the yyyy-MM-dd-HHmm stamp. A second permanent save in the
                // same minute overwrites the first.
                logFile = new File(backupDir.getPath() + "/backup_log-" + formatFileTimestamp(new Date()));
            }
            else {
                // Only the rotating file is renamed first, so the previous daily copy survives as
                // backup_log_old; the rename's result is not checked.
                logFile = new File(backupDir.getPath() + "/backup_log");
                // keep the previous backup log as "_old"
                logFile.renameTo(new File(logFile.getPath() + "_old"));
            }
            try (FileOutputStream fos = new FileOutputStream(logFile)) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                DataOutputStream data = new DataOutputStream(bos);
                // The write time is stored first; restoreBackup reads it back as the backup
                // timestamp.
                data.writeLong(new Date().getTime());
                drinkLog.save(data);
                data.flush();
                data.close();
                result = true;
            } catch (IOException e) {
                showToast(getActiveContext().getString(R.string.errorSavingBackup2, logFile.toString(), e.getMessage()), true);
                // Returns before updating the last-backup time, so saveDrinkLog tries again on its
                // next call.
                return false;
            }

            // Only the matching timestamp is updated, which keeps the daily and permanent
            // intervals separate.
            if (permanent) {
                Settings2.lastPermanentBackupTime = new Date().getTime();
            }
            else {
                Settings2.lastBackupTime = new Date().getTime();
            }
            // save new time to preferences
            savePreferences();
            // saveDrinkLog passes false, so its automatic backups are silent; a toast is shown
            // only when the caller asks.
            if (toast) {
                showToast(getActiveContext().getString(R.string.backupSaved, logFile.getAbsolutePath()), true);
            }
        }
        return result;
    }

    /**
     * Loads a full backup file: settings, drink log and presets.
     * @return the time stamp of the backup
     */
    public long loadBackup(File backupFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(backupFile)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream data = new DataInputStream(bis);
            // Only format version 1000 is accepted; any other value throws before any state is
            // changed.
            int version = data.readInt();
            if (version < 1000 || version > 1000) {
                throw new IOException("loadBackup from " + backupFile + ": Unknown version " + version);
            }
            // The package and app name are read so the stream is at the settings; only the package
            // is compared below.
            long logTimestamp = data.readLong();
            String savedPackage = data.readUTF();
            String savedAppname = data.readUTF();
            // Settings, log and presets are read in the order writeBackup writes them. A failure
            // after a step leaves what that step already replaced in place.
            Settings2.read(data);
            // true replaces the current log rather than merging with it.
            drinkLog.load(data, true);
            drinkPresets.readFrom(data);
            data.close();
            // Each restored part is written back to its own storage. saveDrinkLog can also trigger
            // the daily and permanent backups.
            saveDrinkLog();
            saveDrinkPresets();
            savePreferences();
            // A backup written by another package names that app in the message.
            showToast(getActiveContext().getPackageName().equals(savedPackage)
                    ? getActiveContext().getString(R.string.backupRestored)
                    : getActiveContext().getString(R.string.backupRestoredSavedBy, savedAppname), true);
            return logTimestamp;
        }
    }

    public void writeBackup(File backupFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(backupFile)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream data = new DataOutputStream(bos);
            // The layout is: the version int 1000, the write time, the package name, the app name,
            // then settings, log and presets. loadBackup reads it in the same order.
            data.writeInt(1000);
            data.writeLong(new Date().getTime());
            data.writeUTF(AppCore.getActiveContext().getApplicationContext().getPackageName());
            String appName = AppCore.getActiveContext().getApplicationContext().getApplicationInfo().name;
            // ApplicationInfo.name can be null, and writeUTF cannot write null, so a fixed label
            // stands in.
            if (appName == null) {
                appName = "unknown app";
            }
            data.writeUTF(appName);
            Settings2.write(data);
            drinkLog.save(data);
            drinkPresets.writeTo(data);
            data.flush();
            data.close();
        }
    }

    public void showMessage(String title, String message) {
        // The dialog is built on the active context; the OK button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActiveContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getActiveContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAlcoholAdded(DrinkLogEntry newEntry) {
        // The amount is the entry's pure alcohol in the user's chosen unit.
        showToast(getStringWithArgs(R.string.alcoholAmountAdded, UnitConverter.formatLocalizedUnit(newEntry.getPureAlcohol())), true);
    }

    public Context getContext() {
        return getActiveContext();
    }

    /**
     * Converts a date to the day start in the user's calendar.
     */
    public Date toLocalDate(Date srcDate) {
        // Returns the start of srcDate's day in the home time zone when one is set, else the
        // device's zone.
        Calendar cal = instance.getUserCalendar();
        return new Date(dateToMillis(srcDate, cal));
    }

    public Calendar getUserCalendar() {
        // Each call returns a new instance, so callers may change it freely.
        return Settings2.homeTimeZone == null ? Calendar.getInstance()
                : Calendar.getInstance(Settings2.homeTimeZone);
    }

    /**
     * Starts the main activity if no context is available.
     * @return whether the activity was started.
     */
    public static boolean ensureMainActivity(Context context) {
        boolean started;
        // Starts nothing while a context is available. Otherwise it launches the last or launcher
        // activity through createLaunchIntent, which throws when no launch intent can be found.
        if (instance != null && getActiveContext() != null) {
            started = false;
        } else {
            Intent intent = createLaunchIntent(context);
            intent.setAction(Intent.ACTION_MAIN);
            context.startActivity(intent);
            started = true;
        }
        return started;
    }

    /**
     * A read-only summary of one period, exposed as a map of labels under
     * DailyStats.SUPPORTED_KEYS plus typed getters. All label strings are built once in the
     * constructor from the settings at that time.
     */
    static class DaySummary implements DrinkRecord {
        final String dateLabel;
        final String pureAlcoholLabel;
        final String bloodAlcoholLabel;
        final String liquidLabel;
        final Date startDate;
        final Date endDate;
        final double dailyAverage;
        final double cost;
        final double peakBac;
        final double totalVolume;
        final String goalPercentageLabel;
        final String costLabel;

        public DaySummary(String date, String pureAlcohol, String bloodAlcohol, String liquid,
                          Date startDate, Date endDate, double units, double cost,
                          double peakBac, double volumeTotal) {
            dateLabel = date;
            pureAlcoholLabel = pureAlcohol;
            bloodAlcoholLabel = bloodAlcohol;
            liquidLabel = liquid;
            this.startDate = startDate;
            this.endDate = endDate;
            // summarizePeriods passes units divided by the number of days with entries, so this is
            // an average per such day, not a total.
            dailyAverage = units;
            this.cost = cost;
            this.peakBac = peakBac;
            totalVolume = volumeTotal;

            // Both labels are empty strings when their feature is off in the settings.
            goalPercentageLabel = Settings2.isUseConsumptionSetpoint()
                    ? getActiveContext().getString(R.string.percentGoal, UnitConverter.formatPercentOfGoal(units))
                    : "";
            costLabel = Settings2.trackCosts ? AppCore.formatMoney(this.cost) : "";
        }

        @Override
        public double getAlcoholUnits() {
            return dailyAverage;
        }

        @Override
        public int size() {
            // Reports the supported key count, so the map never reads as empty even when some
            // labels are empty strings.
            return DailyStats.SUPPORTED_KEYS.size();
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean containsKey(Object o) {
            return DailyStats.SUPPORTED_KEYS.contains(o);
        }

        @Override
        public boolean containsValue(Object o) {
            // Only lookups by key are supported; every mutating method and the value and entry
            // views throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public String get(Object key) {
            return valueFor(key);
        }

        public String valueFor(Object key) {
            // "Date" and "DateAndWeekDay" return the same label. Unknown keys give null, even
            // though size and keySet report only the supported keys.
            if ("Date".equals(key) || "DateAndWeekDay".equals(key)) {
                return dateLabel;
            } else if ("PureAlcohol".equals(key)) {
                return pureAlcoholLabel;
            } else if ("InBlood".equals(key)) {
                return bloodAlcoholLabel;
            } else if ("Liquid".equals(key)) {
                return liquidLabel;
            } else if ("GoalPercentage".equals(key)) {
                return goalPercentageLabel;
            } else if ("Cost".equals(key)) {
                return costLabel;
            } else {
                return null;
            }
        }

        @Override
        public String put(String key, String value) {
            return putValue(key, value);
        }

        public String putValue(String key, String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String remove(Object key) {
            return removeValue(key);
        }

        public String removeValue(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends String, ? extends String> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<String> keySet() {
            // Returns the shared key set itself, so callers get the same object as DailyStats.
            return DailyStats.SUPPORTED_KEYS;
        }

        @Override
        public Collection<String> values() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<Map.Entry<String, String>> entrySet() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date getStartDate() {
            return startDate;
        }

        @Override
        public Date getEndDate() {
            return endDate;
        }

        @Override
        public double getCost() {
            return cost;
        }

        @Override
        public double getVolumeMl() {
            return totalVolume;
        }

        @Override
        public double getBac() {
            return peakBac;
        }
    }

    /** Returns statistics for each week or month. */
    public static List<DrinkRecord> summarizePeriods(PeriodColor period) {
        // Rows follow the iteration order of the daily entries, and the first entry's date starts
        // the first row.
        Collection<DailyStats.DayEntry> days = instance.dailyStats.getEntries();
        List<DrinkRecord> rows = new ArrayList<>();
        // Returns an immutable empty list when there are no days.
        if (days.isEmpty()) {
            rows = Collections.emptyList();
        }
        else {
            // get the first date of the period
            Date start = days.iterator().next().getDate();
            // Two separate user calendars are used: one is moved across period boundaries, and the
            // other only formats the row dates.
            Calendar dateCalendar = instance.getUserCalendar();
            Calendar dayFormatCalendar = instance.getUserCalendar();
            dateCalendar.setTime(start);
            // The first row keeps the first entry's own date as its start, while the boundary
            // comes from the aligned week or month.
            if (period == PeriodColor.WEEKLY) {
                // go back to first date of this week
                int firstWeekDay = dateCalendar.getFirstDayOfWeek();
                // Walks back at most 6 days to the locale's first day of the week. For example, a
                // Wednesday with weeks starting Monday moves back to Monday, and the boundary
                // becomes the following Monday.
                while (dateCalendar.get(Calendar.DAY_OF_WEEK) != firstWeekDay) {
                    dateCalendar.add(Calendar.DAY_OF_WEEK, -1);
                }
            } else {
                // go back to first date of this month
                while (dateCalendar.get(Calendar.DATE) != 1) {
                    dateCalendar.add(Calendar.DATE, -1);
                }
            }
            // start of the next period
            if (period == PeriodColor.WEEKLY) {
                // For monthly periods, a first day on the 14th walks back to the 1st, and the
                // boundary becomes the 1st of the next month.
                dateCalendar.add(Calendar.DATE, 7);
            } else {
                dateCalendar.add(Calendar.MONTH, 1);
            }
            Date next = dateCalendar.getTime();
            int size = days.size();
            int daysDone = 0;
            int count = 0;
            double cost = 0;
            double volume = 0;
            double maxBac = 0;
            double units = 0;
            for (DailyStats.DayEntry day : days) {
                Date entryDate = day.getDate();
                // Days before the boundary add to the running totals. For example, entries on
                // Wednesday and Thursday give count 2 before the Monday boundary.
                if (entryDate.getTime() < next.getTime()) {
                    units += day.getAlcoholUnits();
                    maxBac = Math.max(maxBac, day.getBac());
                    volume += day.getVolumeMl();
                    cost += day.getCost();
                    count++;
                    // Only checked when assertions are enabled; a week holds at most 7 days with
                    // entries and a month 31.
                    assert period == PeriodColor.WEEKLY ? count <= 7 : count <= 31;
                }
                // Closes the current period when the loop reaches the last day or a day on or
                // after the period boundary. A day past the boundary is not added to the closing
                // row. It seeds the next row instead, so count restarts at 1 with that day's
                // values. The next boundary advances by only one period, so a gap of several empty
                // periods still yields a single row, and later days group against a boundary that
                // may lag behind them.
                // A last day past the boundary closes twice: the second pass writes the row it seeds.
                for (int closes = (daysDone == size - 1 ? 1 : 0)
                        + (entryDate.getTime() >= next.getTime() ? 1 : 0); closes > 0; closes--) {
                    // The end date is start plus count days, so it counts days with entries, not
                    // the calendar length of the period. For example, the Wednesday and Thursday
                    // row ends 2 days after Wednesday.
                    rows.add(new DaySummary(formatDate(getActiveContext(), start, dayFormatCalendar),
                            UnitConverter.formatWithUnitSymbol(units, count),
                            UnitConverter.formatConcentration(maxBac),
                            UnitConverter.formatVolumeWithUnit(volume),
                            new Date(start.getTime()),
                            new Date(start.getTime() + count * DateUtils.DAY_IN_MILLIS),
                            units / count, cost,
                            maxBac, volume));
                    // The day that triggered the close starts the next row.
                    count = 1;
                    units = day.getAlcoholUnits();
                    maxBac = day.getBac();
                    volume = day.getVolumeMl();
                    cost = day.getCost();
                    start.setTime(next.getTime());
                    if (period == PeriodColor.WEEKLY) {
                        dateCalendar.add(Calendar.DAY_OF_YEAR, 7);
                    } else {
                        dateCalendar.add(Calendar.MONTH, 1);
                    }
                    next = dateCalendar.getTime();
                }
                // Used only to recognise the last day, which forces a final close.
                daysDone++;
            }
        }
        return rows;
    }
}
