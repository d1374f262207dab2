/*
 * Groups the drink log into one DayEntry per day, stored in a TreeMap keyed by each day's start,
 * and rebuilds that map in full on every log listener callback. rebuild clears the existing
 * entries, then sums pure alcohol, volume, drink count and cost per day from the drink log and
 * takes each day's peak BAC from a skyline. It then trims blank days at both ends, fills gaps up
 * to today and writes summary figures into AppCore's Totals. Each DayEntry is a read-only map of
 * formatted strings, built lazily and cached until the entry is cleared.
 */
package org.dordatia;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Log grouped into days.
 * A day is a period between specified times on neighboring calendar days
 * (usually midnight, but the user preference value can differ).
 */
public class DailyStats implements LogEntryListener {
    /**
     * Shared by rebuild, which sets it, and DayEntry.valueFor, which fetches the user calendar
     * itself if this is still null.
     */
    private java.util.Calendar calendar;

    /**
     * Keys reported by containsKey, keySet and size, so size() returns 6; valueFor also answers
     * "Cost", which containsKey reports as absent.
     */
    public static final Set<String> SUPPORTED_KEYS;

    static {
        Set<String> km = new HashSet<String>();
        km.add("Date");
        km.add("PureAlcohol");
        km.add("InBlood");
        km.add("GoalPercentage");
        km.add("Liquid");
        km.add("DateAndWeekDay");
        SUPPORTED_KEYS = Collections.unmodifiableSet(km);
    }

    /**
     * One day's totals; the map-style mutators put, remove, putAll, entrySet and values all throw
     * UnsupportedOperationException.
     */
    public class DayEntry implements DrinkRecord {
        /**
         * Cached display strings, all filled together; a null dateText marks the whole set as
         * stale.
         */
        transient String dateText = null, pureAlcoholText = null, inBloodText = null,
                liquidText = null, goalText = null, costText = null,
                dateWeekDayText = null;

        private Date date, nextDate;

        private double pureAlcohol;

        private double inBlood;

        private double liquid;

        private double drinkCount;

        private double cost;

        public String valueFor(Object o) {
            // The cache is rebuilt only after clear() resets dateText, so totals changed by a
            // rebuild are reformatted on the next read.
            if (dateText == null) {
                // lazy update
                if (calendar == null)
                    calendar = AppCore.instance.getUserCalendar();
                dateText = AppCore.formatDate(AppCore.getActiveContext(), date, calendar);
                dateWeekDayText = dateText + '\n' + AppCore.getWeekdayName(AppCore.getActiveContext(), date, calendar);
                // A day with no liquid shows the no-drinks text and blanks the rest, even if
                // rebuild gave it a BAC peak carried over from earlier drinking.
                if (liquid == 0) {
                    pureAlcoholText = AppCore.getActiveContext().getString(R.string.noDrinks);
                    inBloodText = "";
                    liquidText = "";
                    goalText = "";
                    costText = "";
                } else {
                    pureAlcoholText = UnitConverter.formatGramsWithUnit(pureAlcohol);
                    inBloodText = UnitConverter.formatConcentration(inBlood);
                    liquidText = UnitConverter.formatVolumeWithUnit(liquid);
                    if (Settings2.isUseConsumptionSetpoint())
                        goalText = AppCore.getActiveContext().getString(R.string.percentGoal,
                                UnitConverter.formatPercentOfGoal(pureAlcohol));
                    else
                        goalText = "";
                    if (Settings2.trackCosts)
                        costText = AppCore.formatMoney(cost);
                    else
                        costText = "";
                }
            }
            // Unknown keys give null.
            if ("Date".equals(o))
                return dateText;
            else if ("PureAlcohol".equals(o))
                return pureAlcoholText;
            else if ("InBlood".equals(o))
                return inBloodText;
            else if ("Liquid".equals(o))
                return liquidText;
            else if ("GoalPercentage".equals(o))
                return goalText;
            else if ("Cost".equals(o))
                return costText;
            else if ("DateAndWeekDay".equals(o))
                return dateWeekDayText;
            else
                return null;
        }

        public String assign(String s, String s1) {
            throw new UnsupportedOperationException();
        }

        public Date getStartDate() {
            return date;
        }

        public String removeValue(Object o) {
            throw new UnsupportedOperationException();
        }

        public Date getEndDate() {
            return nextDate;
        }

        public double getAlcoholUnits() {
            return pureAlcohol;
        }

        public void clear() {
            // Also drops the cached text so the next valueFor reformats the new totals.
            pureAlcohol = inBlood = liquid = cost = drinkCount = 0;
            dateText = pureAlcoholText = inBloodText = liquidText = goalText = costText = dateWeekDayText = null;
        }

        public boolean containsKey(Object o) {
            return SUPPORTED_KEYS.contains(o);
        }

        public boolean containsValue(Object o) {
            throw new UnsupportedOperationException();
        }

        public double getCost() {
            return cost;
        }

        public double getVolumeMl() {
            return liquid;
        }

        public Set<Map.Entry<String, String>> entrySet() {
            throw new UnsupportedOperationException();
        }

        public double getBac() {
            return inBlood;
        }

        public DayEntry(Date date, double pureAlcohol, double inBlood,
                        double liquid, double cost, double drinkCount) {
            this.date = date;
            // The end is exactly 86,400,000 ms after the start, not the next calendar day's start.
            this.nextDate = new Date(date.getTime() + 24 * 3600 * 1000);
            this.pureAlcohol = pureAlcohol;
            this.inBlood = inBlood;
            this.liquid = liquid;
            this.cost = cost;
            this.drinkCount = drinkCount;
        }

        public Date getDate() {
            // Returns a copy, so callers cannot alter the Date used as this entry's map key.
            return new Date(date.getTime());
        }

        public String get(Object o) {
            return valueFor(o);
        }

        public boolean isBlank() {
            // rebuild uses this to decide which edge days to drop.
            return pureAlcohol == 0 && inBlood == 0 && liquid == 0 && cost == 0 && drinkCount == 0;
        }

        public double getDrinkCount() {
            return drinkCount;
        }

        public boolean isEmpty() {
            // Every supported key always has a value, so the map is never empty.
            return false;
        }

        public Set<String> keySet() {
            return SUPPORTED_KEYS;
        }

        public String put(String k, String v) {
            return this.assign(k, v);
        }

        public void putAll(Map<? extends String, ? extends String> map) {
            throw new UnsupportedOperationException();
        }

        public String remove(Object o) {
            return removeValue(o);
        }

        public int size() {
            return keySet().size();
        }

        public Collection<String> values() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Sorted by day start, so firstKey and lastKey are the oldest and newest days.
     */
    private TreeMap<Date, DayEntry> days = new TreeMap<Date, DayEntry>();

    /**
     * Order matters: totals must be summed before blank days are trimmed, and trimming must happen
     * before gap filling, which starts from the first remaining key.
     */
    private void rebuild(BacSkyline skyline) {
        DayEntry bacDay = null;
        java.util.Calendar cal = AppCore.instance.getUserCalendar();
        calendar = AppCore.instance.getUserCalendar();

        DrinkLog drinks = AppCore.instance.drinkLog;

        // reset days - do not delete the objects
        for (DayEntry day : days.values())
            day.clear();

        // add pure alcohol data
        DayEntry drinkDay = null;
        // drinkDay is reused while consecutive entries share a day start, so the map is searched
        // only when the day changes.
        for (DrinkLogEntry e : drinks.getEntries()) {
            long md = dayStartMillis(e.getDate(), cal);
            if (drinkDay == null || drinkDay.getDate().getTime() != md) {
                /* new day starts or first day in the period - search:*/
                drinkDay = entryFor(new Date(md));
            }
            drinkDay.pureAlcohol += e.getPureAlcohol();
            drinkDay.liquid += e.getVolumeMl();
            drinkDay.drinkCount++;
            drinkDay.cost += e.getCost();
        }

        // add BAC data
        for (BacSkyline.BacPoint b : skyline.getPoints()) {
            long md = dayStartMillis(b.time, cal);
            if (bacDay == null || bacDay.getDate().getTime() != md) {
                /* new day starts or first day in the period - search:*/
                bacDay = entryFor(new Date(md));
            }
            // inBlood ends up as the highest BAC point falling in that day.
            bacDay.inBlood = Math.max(bacDay.inBlood, b.bac);
        }

        // delete old empty days
        for (Iterator<Map.Entry<Date, DayEntry>> i = days.entrySet().iterator(); i.hasNext(); ) {
            DayEntry r = i.next().getValue();
            if (r.isBlank()) i.remove(); else break;
        }

        // delete unneeded new empty days
        Date ds = dayStart(new Date());
        if (! days.isEmpty()) {
            // Blank days after the start of today are removed from the end; blank days up to today
            // are kept.
            while (days.lastKey().after(ds) && days.get(days.lastKey()).isBlank())
                days.remove(days.lastKey());
        }

        // fill the gaps
        if (!days.isEmpty()) {
            java.util.Calendar cl = AppCore.instance.getUserCalendar();
            Date day = days.firstKey();
            cl.setTime(day);
            // Adds days until reaching today's start; with the first key two days before today, it
            // creates yesterday and today. If the first key is after today, nothing is added.
            while (day.before(ds)) {
                DayExtras.addDays(cl, 1);
                day = cl.getTime();
                entryFor(day);
            }
        }
        // Runs last so the totals count the trimmed and gap-filled set of days.
        updateSummary();
    }

    /**
     * Matching is by exact Date equality, so startDate must already be a normalized day start.
     */
    private DayEntry entryFor(Date startDate) {
        DayEntry d;
        if (days.containsKey(startDate))
            d = days.get(startDate);
        else {
            days.put(startDate, d = new DayEntry(startDate, 0, 0, 0, 0, 0));
        }
        return d;
    }

    public long dayStartMillis(long millis, Calendar cal) {
        return AppCore.instance.adjustMillis(millis, cal);
    }

    public long dayStartMillis(Date date, Calendar cal) {
        return AppCore.instance.dateToMillis(date, cal);
    }

    public Collection<DayEntry> getEntries() {
        return days.values();
    }

    public Date dayStart(Date date) {
        return AppCore.instance.toLocalDate(date);
    }

    /**
     * Returns one daily entry or null when not available.
     *
     * @param year  A year.
     * @param month A month.
     * @param date  A date.
     * @return An entry or null.
     */
    public DayEntry getEntry(int year, int month, int date) {
        // Finds an entry only if the converted millis equal a stored day-start key exactly.
        Date d = new Date(AppCore.instance.dateFieldsToMillis(year, month, date));
        return days.get(d);
    }

    // log listening
    @Override
    public void onEntryAdded(DrinkLogEntry entry) {
        // Each log event triggers a full rebuild rather than an incremental update.
        refresh();
    }

    @Override
    public void onEntryChanged(DrinkLogEntry before, DrinkLogEntry after) {
        refresh();
    }

    @Override
    public void onDataCleared() {
        refresh();
    }

    @Override
    public void onEntryRemoved(DrinkLogEntry entry) {
        refresh();
    }

    /**
     * Writes the day totals into AppCore's Totals; a day with zero pure alcohol counts into
     * zeroDayCount, others add pure alcohol to avgDailyPureAlcohol.
     */
    void updateSummary() {
        // Zero days add nothing but still count in the divisor; for days with 20, 0 and 10 g this
        // gives zeroDayCount 1 and an average of 30 / 3 = 10.
        Totals totals = AppCore.instance.totals;
        // update the summary
        Collection<DayEntry> dayEntries = getEntries();
        totals.dayCount = dayEntries.size();
        totals.zeroDayCount = 0;
        totals.avgDailyPureAlcohol = 0;
        for (DayEntry day : dayEntries) {
            if (day.pureAlcohol == 0)
                ++totals.zeroDayCount;
            else
                totals.avgDailyPureAlcohol += day.pureAlcohol;
        }
        // With no days dayCount is 0 and the average stays 0.
        if (totals.dayCount > 0)
            totals.avgDailyPureAlcohol /= totals.dayCount;
    }

    @Override
    public void onEntryTimeChanged(DrinkLogEntry entry) {
        refresh();
    }

    public void clear() {
        // Emptying the map first means the rebuild creates fresh DayEntry objects instead of
        // reusing old ones.
        days.clear();
        refresh();
    }

    public void refresh() {
        // Builds from a freshly obtained skyline, while reload uses the cached one.
        rebuild(AppCore.instance.logSummary.getSkyline());
    }

    public void reload() {
        rebuild(AppCore.instance.logSummary.cachedSkyline());
    }

    public Map<Date, DayEntry> getDays() {
        // Returns the live map, so changes made through it alter these statistics.
        return days;
    }
}
