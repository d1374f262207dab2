/*
 * Builds the info bar's keyed messages from the app's current totals and pushes them to a
 * MainActivityBase, which update receives and stores in bar before any message is set. Each update
 * call sets or clears, by passing empty text, every message id it handles, so stale messages
 * disappear. Hint messages are rate-limited by last-shown times kept both in the lastShown map and
 * in a private SharedPreferences file. isCooldownExpired loads a missing time from preferences
 * into the map, while isWithinWindow reads only the map. addConsumptionMessage turns one period's
 * grams, days and costs into a single line.
 */
package org.dordatia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Updates the info bar messages.
 */
public class InfoBarUpdater {

	/**
	 * Assigned on each update call; setBarMessage and addConsumptionMessage dereference it, so
	 * they may only run after update has set it.
	 */
	transient MainActivityBase bar;
	/**
	 * Last-shown epoch millis per message id, mirroring the preferences file; a FAR_FUTURE entry
	 * keeps the cooldown check from ever passing.
	 */
	final Map<String, Long> lastShown = new HashMap<String, Long>();	

	private static final long FAR_FUTURE = new Date(2100, 1, 1).getTime();

	/**
	 * Fetched on every call through the currently active context, so every write goes to the same
	 * private file.
	 */
	private SharedPreferences getPrefs() {
		return AppCore.getActiveContext().getSharedPreferences("InfoBarLastShown", Activity.MODE_PRIVATE);
	}
	
	/**
	 * Writes the map and commits synchronously to preferences, so the suppression survives
	 * restarts.
	 */
	void markShownForever(String id) {
		lastShown.put(id, FAR_FUTURE);
		Editor e = getPrefs().edit();
		e.putLong(id, FAR_FUTURE);
		e.commit();
	}
	
	void markShownAt(String id, long timeMillis) {
		lastShown.put(id, timeMillis);
		Editor e = getPrefs().edit();
		e.putLong(id, timeMillis);
		e.commit();
	}

	void setBarMessage(String id, String message) {
		bar.setMessage(id, message);
	}

	/**
	 * The days argument selects the format: 1 gives a single-day amount, larger counts use
	 * formatWithGoal or formatDetailed, and zero or less with grams above zero leaves the text
	 * empty. Costs are appended only when cost tracking is on and text already exists, giving
	 * "label: amount, money".
	 */
	void addConsumptionMessage(String id, String label, int days, double grams, 
			double costs, double maxCurrentBac, boolean showLowConsumption) {
		
		String message = "";
		
		// Nothing is shown once the current BAC is above maxCurrentBac; an empty
		// message removes the entry.
		if (AppCore.instance.totals.currentBac <= maxCurrentBac) {
			
			if (grams > 0) {
				
				if (days == 1) {
					// Spans shorter than a week use the localized unit format.
					if (AppCore.instance.totals.spanMillis < DateUtils.WEEK_IN_MILLIS) {
						message = AppCore.getStringWithArgs(R.string.dayAndConsumption,
								new Object[] {label, UnitConverter.formatLocalizedUnit(grams)});
					} else {
						message = AppCore.getStringWithArgs(R.string.dayAndConsumption,
								new Object[] {label, UnitConverter.formatGramsWithUnit(grams)});						
					}
				} else if (days > 0) {
					if (AppCore.instance.totals.spanMillis < DateUtils.WEEK_IN_MILLIS && 
							!Settings2.trackCosts && !Settings2.isUseConsumptionSetpoint()) {
						message = AppCore.getStringWithArgs(R.string.dayAndConsumption,
								new Object[] {label, UnitConverter.formatWithGoal(grams, days)});
					} else {
						message = AppCore.getStringWithArgs(R.string.dayAndConsumption, 
								new Object[] {label, UnitConverter.formatDetailed(grams, days)});
					}
				}
			} else if (showLowConsumption && days > 0) {
				// With zero grams a "no drinks" line appears only when the caller's
				// showLowConsumption allows it.
				message = label + ": " + AppCore.getString(R.string.noDrinks);
			}
			if (Settings2.trackCosts && costs > 0 && message.length() > 0) {
				if (message.length() > 0) {
					message += ", " + AppCore.formatMoney(costs);
				} else {
					message +=  AppCore.formatMoney(costs);
				}
			}
		}
		setBarMessage(id, message);
	}

	/**
	 * Makes the text size setup in update run once per updater instance.
	 */
	boolean firstRun = true;
	
	public void update(MainActivityBase bar) {
		this.bar = bar;
		
		if (firstRun) {
			// smaller text sizes for the longer messages
			bar.setMessageTextSize("15-try_bac_widget", 12f);
			bar.setMessageTextSize("30-set_goal-line1", 12f);
			bar.setMessageTextSize("30-set_goal-line2", 10f);
			firstRun = false;
		}
		
		double drinkingDayShare = 0;
		Totals s = AppCore.instance.totals;
		if (s.dayCount != 0) {
			// Share of counted days that had drinks; for example, 30 days with 20 zero days gives
			// 10/30 ≈ 0.33. It stays 0 when dayCount is 0, avoiding a division by zero.
			drinkingDayShare = (double) (s.dayCount - s.zeroDayCount) / s.dayCount;
		}
		// Partial days are dropped.
		int spanDays = (int) (s.spanMillis / DateUtils.DAY_IN_MILLIS);
		
		int entries = AppCore.instance.drinkLog.size();
		long now = new Date().getTime();
		
		// The sober message is hidden while the drink log is empty.
		if (entries == 0) {
			setBarMessage("02-sober", "");
		} else {
			setBarMessage("02-sober", s.soberMessage);
		}
		setBarMessage("01-legal", s.legalLimitMessage);
		setBarMessage("00-peak", s.peakMessage);

		// Check if the user has any widgets, if not, show an info text about them
		final boolean hasWidgets = AppCore.hasWidgets(bar);
		// The widget hint needs more than five entries, at least two full days, no widget, and
		// 518400000 ms (six days) since its last showing; showing it restarts the cooldown.
		if (entries > 5 && spanDays > 1 && isCooldownExpired("15-try_bac_widget", 518400000L, now) && 
				!hasWidgets) {
			setBarMessage("15-try_bac_widget", bar.getString(R.string.tryBACWidgets));
			markShownAt("15-try_bac_widget", now);
		} else {
			setBarMessage("15-try_bac_widget", "");
			// Once the user has a widget, FAR_FUTURE is stored, so the cooldown above never
			// expires again.
			if (hasWidgets)
				markShownForever("15-try_bac_widget");
		}

		// A non-empty legal-limit text suppresses the yesterday, week and month lines, so only
		// today's line can remain.
		boolean hasLegalLimitText = s.legalLimitMessage.length() > 0;

		if (s.todayLabel.length() > 0) {
			// Today's line is hidden once currentBac exceeds 5. Its "no drinks" variant needs
			// under 1 in 14 drinking days and alcohol yesterday.
			addConsumptionMessage("20-today_alcohol", s.todayLabel, 1, s.todayPureAlcohol, s.todayCost, 5, 
				drinkingDayShare < 1.0 / 14 && s.yesterdayPureAlcohol > 0);
		} else {
			setBarMessage("20-today_alcohol", "");
		}

		if (s.yesterdayLabel.length() > 0 && !hasLegalLimitText) {
			addConsumptionMessage("21-day-1_alcohol", s.yesterdayLabel, 1, s.yesterdayPureAlcohol, s.yesterdayCost, 5, 
					drinkingDayShare < 1.0 / 6 && s.last7DaysPureAlcohol > 0);
		} else {
			setBarMessage("21-day-1_alcohol", "");
		}
		
		// The week and month lines pass their day counts as days, so they use the multi-day
		// formats, and are hidden once currentBac exceeds 1.
		if (s.last7DayCount > 1 && !hasLegalLimitText) {
			addConsumptionMessage("22-week_alcohol", AppCore.getPluralStringByCount(R.plurals.lastNDays, 
					s.last7DayCount, new Object[] {s.last7DayCount}), s.last7DayCount, s.last7DaysPureAlcohol, s.last7DaysCost, 1, 
					drinkingDayShare < 3.0 / 5 && s.last30DaysPureAlcohol > 0);
		} else {
			setBarMessage("22-week_alcohol", "");
		}

		if (s.last30DayCount >= 14 && !hasLegalLimitText) {
			addConsumptionMessage("23-month_alcohol", AppCore.getPluralStringByCount(R.plurals.lastNDays, 
					s.last30DayCount, new Object[] {s.last30DayCount}), s.last30DayCount, s.last30DaysPureAlcohol, s.last30DaysCost, 1, 
					drinkingDayShare < 4.0 / 5);
		} else {
			setBarMessage("23-month_alcohol", "");			
		}
		
		// The goal hint is only recomputed when currentBac is 0, no consumption setpoint is used
		// and more than five full days exist; otherwise its text stays until the window check
		// below.
		if (s.currentBac == 0 && !Settings2.isUseConsumptionSetpoint() && spanDays > 5) {
			
			double dailyLimit = AppCore.getDefaultDailyLimit();
			if (s.avgDailyPureAlcohol > dailyLimit) {
				
				// Shown at most once per 259200000 ms (three days); between showings the text
				// remains until the window check clears it.
				if (isCooldownExpired("30-set_goal-line1", 259200000L, now)) {
					setBarMessage("30-set_goal-line1", AppCore.getStringWithArgs(R.string.drinkingAboveRecommended1,
							new Object[] {UnitConverter.formatWithUnitSymbol(dailyLimit, 1.0).
							replaceFirst(".00 ", " ").replaceFirst(".0 ", " ")}));
					setBarMessage("30-set_goal-line2", AppCore.getString(R.string.drinkingAboveRecommended2));
					markShownAt("30-set_goal-line1", now);
				}
	
			} else {
				setBarMessage("30-set_goal-line1", "");
				setBarMessage("30-set_goal-line2", "");				
			}
		}
		
		// clear the goal message once it is outside its display window
		if (!isWithinWindow("30-set_goal-line1", now, bar.getInfoBarDisplayDuration() * 2L)) {
			// Both lines are cleared once twice the bar's display duration has passed since the
			// last showing. A key never marked in this instance is also cleared, since
			// isWithinWindow then returns false.
			setBarMessage("30-set_goal-line1", "");
			setBarMessage("30-set_goal-line2", "");
		}
	}

	/**
	 * Reads the map first, else the preferences (0 when never stored), and caches the result.
	 * Expired means last shown plus cooldown is strictly before now: shown at 1000 with cooldown
	 * 500 expires from now = 1501 on.
	 */
	boolean isCooldownExpired(String key, long cooldownMillis, long now) {

		long lastShown;
		if (this.lastShown.containsKey(key)) {
			lastShown = this.lastShown.get(key);
		} else {
			lastShown = getPrefs().getLong(key, 0);
			this.lastShown.put(key, lastShown);
		}
		return lastShown + cooldownMillis < now;
	}
	
	/**
	 * Returns true if the message with the given key was last shown no later than now
	 * and at most windowMillis before now.
	 */
	boolean isWithinWindow(String key, long now, long windowMillis) {

		boolean result = false;
		// Only the in-memory map is consulted, so a key not yet loaded or marked in this instance
		// counts as outside the window.
		if (lastShown.containsKey(key)) {
			long lastShown = this.lastShown.get(key);
			if (lastShown <= now && lastShown + windowMillis >= now) {
				result = true;
			}
		}
		return result;
	}
}
