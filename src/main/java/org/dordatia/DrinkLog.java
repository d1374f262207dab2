package org.dordatia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Sorted set of consumed drinks.
 */
public class DrinkLog {
    /**
     * Reused probe for hasEntryBetween; shared state, so calls must not overlap.
     */
    static transient DrinkLogEntry probe = new DrinkLogEntry(new Date());
    /**
     * Ordered and deduplicated by date, so two entries at the same moment cannot coexist.
     */
    private final TreeSet<DrinkLogEntry> entries = new TreeSet<DrinkLogEntry>(DrinkLogEntry.dateComparator);
    public final DayNotes notes = new DayNotes();
    private final List<LogEntryListener> listeners = new ArrayList<LogEntryListener>();
    private Date startDate = null;

    /**
     * @param vol1 All values positive.
     * @return 0 if identical, larger values mean more disparate.
     */
    private double mismatchScore(double vol1, double vol2, double abv1, double abv2) {
        if (vol1 == vol2 && abv1 == abv2)
            return 0;
        // Any zero volume or ABV gives a fixed large score, so findMatch never picks it.
        if (vol1 == 0 || abv1 == 0 || vol2 == 0 || abv2 == 0)
            return 1000000; // maximal score for anulled values
        double a1 = vol1 / vol2, a2 = abv1 / abv2;
        if (a1 < 1)
            a1 = 1 / a1;
        if (a2 < 1)
            a2 = 1 / a2;
        return a1 * a2 - 1;
    }

    /**
     * @param days Period to enquire.
     * @return The log to get recent entries from.
     */
    private SortedSet<DrinkLogEntry> recentEntries(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return entries.tailSet(new DrinkLogEntry(c.getTime()));
    }

    static boolean matches(DrinkLogEntry e, DrinkPreset dp) {
        return e.name.equalsIgnoreCase(dp.name)
                && Math.abs(e.abvPercent - dp.abvPercent) < 0.01
                && Math.abs(e.volumeMl - dp.volumeMl) < 0.5
                && (!Settings2.trackCosts || Math.abs(e.cost - dp.cost) < 0.001);
    }

    /**
     * Marks the first and last entry of each day so lists can draw day separators; the first and
     * last entries always get them.
     */
    private void refreshFlags() {
        if (isEmpty())
            return;
        // relies on DailyStats behaving properly
        DailyStats ds = AppCore.instance.dailyStats;
        long md, previous = 0; // millis
        DrinkLogEntry prevEntry = null;
        Calendar cal = AppCore.instance.getUserCalendar();
        for (DrinkLogEntry e : entries) {
            if (prevEntry == null) {
                e.topSeparator = true;
                previous = ds.dayStartMillis(e.getDate(), cal);
            } else {
                md = ds.dayStartMillis(e.getDate(), cal);
                boolean sep = previous < md;
                e.topSeparator = sep;
                prevEntry.bottomSeparator = sep;
                previous = md;
            }
            prevEntry = e;
        }
        entries.last().bottomSeparator = true;
    }

    public Iterable<DrinkLogEntry> getEntries() {
        return entries;
    }

    /**
     *
     * @param id Entry id.
     * @return Entry or null.
     */
    public DrinkLogEntry findById(long id) {
        for (DrinkLogEntry e: entries)
            if (e.id == id)
                return e;
        return null;
    }

    /**
     * @param name          Drink name, compared ignoring case.
     * @param volMl         Drink approximate total volume to be matched with the ABV.
     * @param abvPercent    Drink approximate ABV in percent, matched with the volume.
     * @param maxPeriodDays Days to search
     * @return Closest drink match with a mismatch score below 0.5, or null.
     */
    public final DrinkLogEntry findMatch(String name, double volMl, double abvPercent, int maxPeriodDays) {
        long now = (new Date()).getTime();
        // search matches
        SortedSet<DrinkLogEntry> set = entries.tailSet(new DrinkLogEntry(new Date(now - ((long) 24 * 3600 * 1000 * maxPeriodDays))));
        double bestScore = Double.POSITIVE_INFINITY, score;
        DrinkLogEntry dbest = null, res = null;
        for (DrinkLogEntry drinkLogEntry : set) {
            if (drinkLogEntry.hasEndDateSet() && drinkLogEntry.name.equalsIgnoreCase(name)) {
                score = mismatchScore(volMl, drinkLogEntry.volumeMl, abvPercent, drinkLogEntry.abvPercent);
                // On equal score, the entry closer to now wins.
                if (score < bestScore || (score == bestScore && dbest != null && Math.abs(now - dbest.getDate().getTime()) > Math.abs(now - drinkLogEntry.getDate().getTime()))) {
                    dbest = drinkLogEntry;
                    bestScore = score;
                }
            }
        }
        if (bestScore < 0.5) res = dbest;
        return res;
    }

    /**
     * Copy the entry shifting the time and add to self.
     * Create a unique date if already taken.
     * @param e The source entry to READ.
     * @param dateMs Time to shift to.
     * @return The inserted copy (already added).
     */
    public DrinkLogEntry copyAtTime(DrinkLogEntry e, long dateMs) {
        DrinkLogEntry copy = new DrinkLogEntry(e);
        copy.shiftTime(dateMs - e.getDate().getTime());
        // Moves by one second until the date is free, because the set rejects equal dates.
        while (entries.contains(copy))
            copy.shiftTime(1000);
        addEntry(copy);
        return copy;
    }

    /**
     * Get the last entries.
     *
     * @param count An integer.
     * @param into  Valid array list.
     */
    public final void collectRecent(int count, List<DrinkPreset> into) {
        into.clear();
        ArrayList<DrinkLogEntry> recent = new ArrayList<DrinkLogEntry>(entries.size());
        recent.addAll(recentEntries(30));
        // newest last
        for (int i = recent.size() - 1; i >= 0; --i) {
            DrinkLogEntry dle = recent.get(i);
            boolean skip = false;
            for (DrinkPreset dp : into)
                if (matches(dle, dp)) {
                    skip = true;
                    break;
                }
            for (DrinkPreset dp : AppCore.instance.drinkPresets.getPresets())
                if (dp.pinIndex > 0 && matches(dle, dp)) {
                    skip = true;
                    break;
                }
            if (!skip) {
                into.add(dle.toDrinkPreset());
                if (into.size() == count)
                    return;
            }
        }
    }

    /**
     * Get the last entries.
     *
     * @param offsetMillis Offset back from now in milliseconds.
     * @param into         Valid array list.
     */
    public final void collectSince(long offsetMillis, List<DrinkLogEntry> into) {
        into.clear();
        final long nowMillis = (new Date()).getTime();
        Date qs = new Date(nowMillis - offsetMillis); // now - offset = start date
        DrinkLogEntry probe = new DrinkLogEntry(qs);
        // entries with an end date, still to be finished by a button press, since the start date
        for (DrinkLogEntry e : entries.tailSet(probe))
            if (e.hasEndDateSet() && e.willPressFinishButton)
                into.add(e);
    }

    public final void load(DataInputStream dis, boolean clear)
            throws IOException {
        int version = dis.readInt();
        // Only formats 1000 to 1002 are read; older formats have no start date and notes, which
        // are filled in below.
        if (version < 1000 || version > 1002)
            throw new IOException(AppCore.getStringWithArgs(R.string.drinkLogUnknownVersion, version));
        if (clear)
            entries.clear();
        if (version >= 1001) {
            long start = dis.readLong();
            startDate = (start == 0 ? null : new Date(start));
        }
        int a, n = dis.readInt();
        for (a = 0; a < n; ++a) {
            DrinkLogEntry de = new DrinkLogEntry(dis);
            entries.add(de);
        }
        if (version >= 1002)
            notes.read(dis);
        else
            notes.clear();
        // Format 1000 has no stored start date, so the oldest entry's date is used.
        if (version < 1001 && !entries.isEmpty())
            startDate = new Date(entries.first().getDisplayDate().getTime());
        // Flags are rebuilt before listeners hear onDataCleared.
        refreshFlags();
        for (LogEntryListener dsListener : listeners)
            dsListener.onDataCleared();
    }

    public void save(DataOutputStream dos) throws IOException {
        // Always writes the newest format, which load reads as 1002.
        dos.writeInt(1002);
        dos.writeLong(startDate == null ? 0 : startDate.getTime());
        dos.writeInt(entries.size());
        for (DrinkLogEntry x : entries)
            x.writeTo(dos);
        notes.write(dos);
    }

    /**
     * Get the last era's (6h) entries into the list.
     *
     * @param into Addressed valid array list.
     */
    public final void collectLastSixHours(List<DrinkLogEntry> into) {
        collectSince(6 * (long) 3600 * 1000, into);
    }

    public void setEntryTime(DrinkLogEntry entry, Date newDate) {
        // Changes the date in place without re-sorting the set, so the entry may sit out of date
        // order until it is replaced.
        entry.getDisplayDate().setTime(newDate.getTime());
        entry.willPressFinishButton = false;
        for (LogEntryListener dsListener : listeners)
            dsListener.onEntryTimeChanged(entry);
    }

    /**
     * Search for an entry within the time interval.
     *
     * @param start Interval start.
     * @param end   Interval end.
     * @return True on existence.
     */
    public boolean hasEntryBetween(long start, long end) {
        probe.setDate(start);
        DrinkLogEntry x = entries.ceiling(probe);
        // The first entry at or after start must also be at or before end.
        return x != null && x.getDate().getTime() <= end;
    }

    public boolean addEntry(DrinkLogEntry e) {
        if (startDate == null)
            startDate = new Date();
        boolean a = entries.add(e);
        if (a) {
            refreshFlags();
            for (LogEntryListener dsListener : listeners)
                dsListener.onEntryAdded(e);
        }
        return a;
    }

    public boolean replaceEntry(DrinkLogEntry old, DrinkLogEntry e) {
        // The old entry is removed before the new one is added, so changing the date is safe with
        // date-ordered sets.
        entries.remove(old); // delete the entry any date
        // Moves by one second until the date is free, because the set rejects equal dates.
        while (entries.contains(e))
            e.shiftTime(1000);
        boolean b = entries.add(e); // add the entry using changed date
        if (b) {
            refreshFlags();
            for (LogEntryListener dsListener : listeners)
                dsListener.onEntryChanged(old, e);
        }
        return b;
    }

    public boolean addListener(LogEntryListener listener) {
        return listeners.contains(listener) ? false : listeners.add(listener);
    }

    public void clear() {
        entries.clear();
        for (LogEntryListener dsListener : listeners)
            dsListener.onDataCleared();
    }

    /**
     * Get up to <code>count</code> newest entries from the
     * log into the list, skipping those matching an entry already added.
     *
     * @param count Integer &gt;0.
     * @param pl    List to fill; cleared first.
     */
    public final void fillFromNewest(int count, List<DrinkPreset> pl) {
        pl.clear();
        boolean add;
        for (DrinkLogEntry e : entries.descendingSet()) {
            add = true;
            for (DrinkPreset dp : pl)
                if (matches(e, dp)) {
                    add = false;
                    break;
                }
            if (add) {
                DrinkPreset p = e.toDrinkPreset();
                // The last-used time is the source entry's time in millis.
                p.lastUsedTime = e.getDate().getTime();
                pl.add(p);
                if (pl.size() == count)
                    break;
            }
        }
    }

    public boolean hasEntryNear(long timeMs, long toleranceMillis) {
        return hasEntryBetween(timeMs - toleranceMillis, timeMs + toleranceMillis);
    }

    public boolean removeEntry(DrinkLogEntry drinkLogEntry) {
        boolean a = entries.remove(drinkLogEntry);
        if (a) {
            refreshFlags();
            for (LogEntryListener dsListener : listeners)
                dsListener.onEntryRemoved(drinkLogEntry);
        }
        return a;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns the live set; changes made through it skip flag refresh and listeners.
     */
    public TreeSet<DrinkLogEntry> getEntrySet() {
        return entries;
    }

    /**
     * Get the full log start.
     * @return Log start date or null.
     */
    public Date getStartDate() {
        return startDate == null ? null : new Date(startDate.getTime());
    }

    public void refresh() {
        refreshFlags();
    }
}
