/*
 * Turns the drink log into a BAC skyline in two stages. First, addDrink and spreadAlcohol lay each
 * drink out as an absorption rate in a time-keyed TreeMap. Then buildSkyline integrates those
 * rates, minus a metabolism rate based on weight and sex, into BacSkyline points. Every listener
 * callback from the registry rebuilds the main skyline from the last 30 days, adds peak markers
 * when it is flat, refreshes widgets and drops cachedSkyline, which cachedSkyline() rebuilds
 * lazily from the whole history. Body mass and sex are reread from Settings2 before each build.
 */
package org.dordatia;

import android.text.format.DateUtils;

import org.M.dordatia.widgets.WidgetDataWriter;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Holds record of all alcohol doses consumed for the last few weeks.
 * In order to better reflect real life behavior, the end times were spread over the span.
 */
public class BacModel implements LogEntryListener {
	/** Calculated BAC from the history of drinks. */
	private BacSkyline skyline = new BacSkyline();
	/**
	 * Full-history skyline; null means it must be rebuilt, which cachedSkyline() does on its next
	 * use after a log change clears it.
	 */
	private transient BacSkyline cachedSkyline = null;

	/** Minimal date before which we do not expect events. */ 
	public static final Date MIN_DATE;
	/** Maximal date after which we do not expect events. */
	public static final Date MAX_DATE;
	static {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.set(1900, Calendar.JANUARY, 1, 0, 0);
		MIN_DATE = c.getTime();
		c.set(3000, Calendar.JANUARY, 1, 0, 0);
		MAX_DATE = c.getTime();		
	}
	/** Spills alcohol dose over time period.
	 * 
	 * @param fromDate is the approximate start of the spill. 
	 * @param endDate is an approximate end of the spill. endDate must be larger than fromDate.
	 * @param alcoholGrams is the amount of pure alcohol.
	 * @param target is the mapping for the amount of alcohol at given date that this spill will add to.
	 */
	private void spreadAlcohol(Date fromDate, Date endDate,
		double alcoholGrams, NavigableMap<Date, Double> target) {
		// An empty or reversed span would give zero or negative hours, and so an infinite or
		// negative rate.
		if (!endDate.after(fromDate)) throw new IllegalArgumentException();

		// find non-existing node at start
		while(target.containsKey(fromDate)) {
			// Each drink needs a key of its own, so the start moves forward one millisecond at a
			// time past keys already present.
			fromDate = new Date(fromDate.getTime() + 1);
		}
		// evenly distribute between fromDate and endDate
		long fromTime = fromDate.getTime();
		long endTime = endDate.getTime();
		long durationMillis = endTime - fromTime;
		// Each map value is a rate per hour that holds from its key until the next key; e.g. 20 g
		// spread over 30 minutes adds 40 per hour.
		double hours = (double)durationMillis / DateUtils.HOUR_IN_MILLIS ;
		double dblAlcoholPerHour = alcoholGrams / hours;

		
		// initial level is taken from the entry at or before the start
		Map.Entry<Date, Double> entryInitial = target.floorEntry(fromDate);
		// The rate already running at the start comes from the nearest earlier key, or 0 when
		// there is none, and the new key carries that rate plus this drink's rate.
		double level =  (entryInitial == null) ? 0 : entryInitial.getValue();
		// this will hold value from next node
		Date next;
		while (true) {
			target.put(fromDate, level + dblAlcoholPerHour);
			// Every existing key strictly before endDate also gets the drink's rate added; the
			// loop ends at the first key at or after endDate.
			Map.Entry<Date, Double> entry = target.higherEntry(fromDate);
			
			// if there are next levels, add to them
			if (entry == null || !entry.getKey().before(endDate)) {
				next = entry == null ? null : entry.getKey();
				break;
			}
			next = entry.getKey();
			level = entry.getValue();
			target.put(entry.getKey(), level + dblAlcoholPerHour);
			// no more needed
			if ( next == null || !next.before(endDate) ) {
				break;
			}
			// go on if node is before
			fromDate = next;			
		}		
		// end point still needed
		if (next == null || next.after(endDate)) {
			// A key at endDate restores the rate the last overlapped key had before this drink, so
			// the added rate stops exactly at the end; a key already sitting at endDate holds that
			// rate unchanged.
			assert next != null || level == 0;
			// add end date using last level
			target.put(endDate, level);
		} else {
			assert next.equals(endDate);
		}
	}
	
	/** Calculates BAC skyline based on time map.
	 * @param byTime map with values for skyline between each point. Must be a result of 
	 * {@link #spreadAlcohol(Date, Date, double, NavigableMap)} call. */
	private void buildSkyline(NavigableMap<Date, Double> byTime, BacSkyline target) {
		// Weight and sex are reread here because metabolismRate and bacFromGrams depend on them.
		loadProfile();
		target.clear();
		
		double dblLastLevel = 0;
		double dblMetabolism = metabolismRate(); 
		Map.Entry<Date, Double> prev = null;
		for(Map.Entry<Date, Double> entry : byTime.entrySet()) {
			if (prev == null) {
				prev = entry;
				target.addPoint(entry.getKey().getTime(), 0);
				continue;
			}
			Date prevDate = prev.getKey();			
			Date curDate = entry.getKey();
			double prevLevel = prev.getValue();
			long timeDiff = entry.getKey().getTime() - prev.getKey().getTime();
			assert timeDiff > 0;
			// The amount at this key is the previous amount plus the elapsed hours times the rate
			// since the previous key, less metabolism; dblLastLevel stays in that amount unit, and
			// only the stored point is converted to BAC.
			double thisLevel = dblLastLevel + ((double)timeDiff / DateUtils.HOUR_IN_MILLIS)
					*(prevLevel - dblMetabolism);
			// level would drop below zero
			if (thisLevel < 0) {
				// was positive, sets down to zero and adds point at 0 if in range
				if (dblLastLevel > 0) {
					thisLevel = 0;
					// Moment the amount reached zero between the two keys; e.g. 5 left with a net
					// rate of -10 per hour reaches zero after half an hour, 1,800,000 ms past the
					// previous key, and the point is added only if it falls strictly between the
					// keys.
					long millisToSober = (long)(-dblLastLevel/(prevLevel - dblMetabolism)*DateUtils.HOUR_IN_MILLIS + 0.5) + prevDate.getTime();
					// after zero, before this node
					if (millisToSober > prevDate.getTime() && millisToSober < curDate.getTime()) {
						target.addPoint(millisToSober, 0);
					}
				} else {
					thisLevel = 0;
				}
			}

			target.addPoint(curDate.getTime(), (float)bacFromGrams(thisLevel));
			dblLastLevel = thisLevel;
			prev = entry;
			
		}
		// A positive amount left after the last key is burned off at the metabolism rate alone;
		// e.g. 3.5 at 7 per hour adds a zero point half an hour after the last point.
		if (!target.isEmpty() && dblLastLevel > 0) {
			// Time extrapolation: excess / power * hourInMills
			target.addPoint((long)(dblLastLevel/dblMetabolism*DateUtils.HOUR_IN_MILLIS + 0.5) + target.pointAt(target.size() - 1).time,  0);
		}
	}

	/** Spills the drink among time. Adds to map for time where it was already
	 * entered.
	 * @param entry drink log entry to spill
	 * @param target getKey() is the date, getValue() is the amount of alcohol at
	 * this point. */
	private void addDrink(DrinkLogEntry entry, NavigableMap<Date, Double> target) {
		if (entry.hasEndDate) {
			// With an end date, the span runs from the entry date to its display date, both
			// shifted by getAbsorptionLag; a span that is empty or reversed becomes one second long.
			Date uniqueStart = new Date(entry.getDate().getTime() + entry.getAbsorptionLag());
			// spreads alcohol volume over the period
			Date uniqueEnd = new Date(entry.getDisplayDate().getTime() + entry.getAbsorptionLag());
			if (!uniqueEnd.after(uniqueStart)) {
				// display and actual date are the same
				uniqueEnd = new Date(uniqueStart.getTime() + DateUtils.SECOND_IN_MILLIS);
			}
			spreadAlcohol(uniqueStart, uniqueEnd, entry.getPureAlcohol(), target);
		} else {
			// very small date span, so that item robustly occupies a unique location
			spreadAlcohol(new Date(entry.getDisplayDate().getTime()),
					new Date(entry.getDisplayDate().getTime() + 100), entry.getPureAlcohol(), target);
		}
	}
	/** Adds peak markers around the last drink at or before the specified date when skyline is sober. */
	private void addPeakMarkers(Date lastDate) {
		// Markers are added only when every point is zero or there are none, so a flat chart still
		// shows a small triangle that peaks at 0.1 on the entry found by floor for lastDate, with
		// zeros an hour either side.
		if (!skyline.isSober()) {
			return;
		}
		DrinkLogEntry entry = registry.getEntrySet().floor(new DrinkLogEntry(lastDate));
		if (entry != null) {
			long date = entry.getDisplayDate().getTime();
			// Inserted at the front of the list, ahead of any existing points.
			skyline.insertPoint(0, date - DateUtils.HOUR_IN_MILLIS, 0);
			skyline.insertPoint(1, date, (float)0.1);
			skyline.insertPoint(2, date + DateUtils.HOUR_IN_MILLIS, 0);
		}

	}
	transient double weightKg; 
	transient Settings2.Sex gender;
	
	/** Reloads profile settings. */
	private void loadProfile() {
		this.weightKg = Settings2.getBodyMassKg();
		this.gender = Settings2.getSex();
	}
	/** Returns true if gender is male. */
	private boolean isMale() {
		return this.gender == Settings2.Sex.MALE;
	}
	/** Called when data are added (on startup or changed). */
	private void onLoaded() {
	}
	private void recalculate() {
		// consider all drink log entries up to one month ago
		Date historyStartAt = new Date();
		// The history window is 30 days of milliseconds, counted back from now.
		long monthMillis = DateUtils.DAY_IN_MILLIS*30;
		historyStartAt.setTime(historyStartAt.getTime() - monthMillis);
		buildSkylineFrom(historyStartAt, this.skyline);
		addPeakMarkers(historyStartAt);
        if (AppCore.instance != null)
            WidgetDataWriter.saveData(AppCore.instance);
	}
	final DrinkLog registry;
	public BacModel(DrinkLog registry) {				
		this.registry = registry;
		loadProfile();		
		// Registers as a listener before the first calculation, then builds the skyline and
		// refreshes widgets.
		registry.addListener(this);
		recalculate();
		onLoaded();
		AppCore.refreshWidgets();
	}
	/** Metabolism rate factor applied for women. */
	private static final double genderFactorFemale = 0.83333; 
	/** Calculates metabolism rate. */
	double metabolismRate() {
		// Amount metabolised per hour: 0.10 per kg of body mass, times 0.83333 unless male, times
		// metabolismRatePercent / 100; e.g. 70 kg at 100 gives 7 for a male and about 5.83 otherwise.
		return 0.10*weightKg*(isMale()?1.0:genderFactorFemale) * (Settings2.metabolismRatePercent / 100.0);
	}
	double bacFromGrams(double grams) {
		double widmarkFactor = 1.5;
		// Amount over body mass, times 1.5; e.g. 14 at 70 kg gives 0.3.
		return grams / weightKg * widmarkFactor;
	}
	/** Returns calculated BAC at given moment. */
	public synchronized double bacAt(Date point) {
		return skyline.bacAt(point);
	}
	/** Returns cached BAC skyline from the specified date, including the last point before it. */
	public BacSkyline skylineBetween(Date from, Date to) {
		// Only from selects the copy, which starts at the last point at or before from and runs to
		// the end of the cached full skyline.
		return this.cachedSkyline().copyFrom(from);
	}
	/** Rebuilds skyline for BAC updates after specified date. */
	public void  buildSkylineFrom(Date startAt, BacSkyline target) {
		// consider all drink log entries from startAt
		TreeMap<Date, Double> byTime = new TreeMap<Date, Double>();
		// Takes the log entries in the set's tail from a DrinkLogEntry made for startAt;
		// buildSkyline then clears and refills the target.
		SortedSet<DrinkLogEntry> subSet = registry.getEntrySet().tailSet(new DrinkLogEntry(startAt));
		for(DrinkLogEntry entry : subSet) {
			addDrink(entry, byTime);
		}
		this.buildSkyline(byTime, target);
	}
	@Override
	public synchronized
	void onEntryAdded(DrinkLogEntry entry) {
		recalculate();
		// The main skyline is rebuilt first, then the full-history cache is dropped so that the
		// next cachedSkyline() call rebuilds it.
		cachedSkyline = null;
		onLoaded();
        AppCore.refreshWidgets();
	}
	@Override
	public synchronized void onEntryChanged(DrinkLogEntry oldEntry, DrinkLogEntry entry) {		
		recalculate();
		cachedSkyline = null;
		onLoaded();
        AppCore.refreshWidgets();
	}
	/** @return estimate when specified bac level will be reached. */
	public Date timeAtBac(double bac) {
		return skyline.timeAtBac(bac);
	}
	@Override
	public synchronized void onDataCleared() {
		recalculate();
		cachedSkyline = null;
		onLoaded();
        AppCore.refreshWidgets();
	}
	@Override
	public synchronized void onEntryRemoved(DrinkLogEntry entry) {
		recalculate();
		cachedSkyline = null;
		onLoaded();
        AppCore.refreshWidgets();		
	}
	/**
	 * @return true if sober time was filled in.
	 */
	public boolean fillSoberTime(Date result) {
		return skyline.fillSoberTime(result);
	}
	/** @return BAC skyline. */
	public BacSkyline getSkyline() {
		return skyline;
	}
	/** Copy skyline from specified date. */
	public BacSkyline skylineFrom(Date date) {
		return skyline.copyFrom(date);
	}
	@Override
	public synchronized void onEntryTimeChanged(DrinkLogEntry entry) {
		recalculate();
		cachedSkyline = null;
		onLoaded();
        AppCore.refreshWidgets();		
	}
	/** Rebuilds full cache. May require more memory & processing. */
	public BacSkyline rebuildCache() {
		BacSkyline rv =  new BacSkyline();
		// The deprecated Date constructor with year 0 means January 1, 1900 in local time, so the
		// cache covers the whole log.
		Date historyStart = new Date(0, 0, 1);
		buildSkylineFrom(historyStart, rv);
		this.cachedSkyline = rv;
		return rv;
	}
	/** Returns skyline from the last zero point before the specified date. */
	public BacSkyline copyFromZero(Date date) {
		return skyline.copyFromZero(date);
	}
	/** Caches BAC map. */
	public synchronized BacSkyline cachedSkyline() {
		// Rebuilds under the instance lock when the cache was dropped; the same instance is
		// returned to every caller, not a copy.
		return this.cachedSkyline == null ? rebuildCache() : this.cachedSkyline;
	}
}
