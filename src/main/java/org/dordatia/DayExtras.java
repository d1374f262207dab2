/*
 * Keeps a day as an int array {year, month, day} under the "yearMonthDay" key of Intents and
 * Bundles, and moves Calendars to midnight of a day. addDays shifts by whole days and clears the
 * time fields. CalendarCache remembers, for each input time in milliseconds, the result of
 * advancing one day, so repeated walks over the same dates skip the Calendar arithmetic.
 */
package org.dordatia;

import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** Utility functions that work with Calendar normalized days,
 * with time section set to 00:00:00.00 0 on some day.
 */
public class DayExtras {
	/** Stores year, month and day values into Intent. */
	public static void putDayExtra(Intent intent, int year, int month, int day) {
		putDayArray(intent, new int[]{ year, month, day });		
	}
	public static void copyDayExtra(Intent from, Intent to) {
		// Copies nothing when the source has no day extra.
		if (hasDayExtra(from)) 
			putDayArray(to, getDayArrayExtra(from));		
	}
	/** Stores year, month and day array into Intent. */
	public static
	void putDayArray(Intent intent, int[] value) {
		intent.putExtra("yearMonthDay", value);
	}
	/** Stores date values into Bundle. Same as {@link #putDayArray(Intent, int[]) }*/
	public static
	void putDayBundle(Bundle bundle, int year, int month, int day) {
		bundle.putIntArray("yearMonthDay", new int[]{year, month, day});
	}
	/** Normalizes date by setting all time fields to zero.
	 * This is very cheap function. */ 
	static
	public void clearTimeFields(Calendar c) {
		// Sets both the 12-hour and 24-hour hour fields to zero, along with minutes, seconds and
		// milliseconds; only fields are set, so the time in milliseconds is recomputed on the next
		// get.
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.AM_PM, Calendar.AM);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
	/**
	 * Add days to current calendar. Can set args to 1 to advance a day.
	 * 
	 * Any time part field is cheaply flushed after this operation. Add days can have
	 * extra hour added if the time zone jumps by hour so that this can work
	 * on a normalized Calendar.
	 * If its not possible to reliably set the time at 02:00, keep same date
	 * and reset values lower then hours.
	 *
	 *@param days is the number of days to advance.
	 * */
	public static void addDays(Calendar c, int days) {
		c.add(Calendar.DAY_OF_YEAR, days);
		if (days > 0) {
			// Adding two hours before clearing turns a result that landed at 22:00 or later on the
			// previous date into midnight of the next date, while anything earlier in the day
			// clears to the same date.
			c.add(Calendar.HOUR_OF_DAY, 2);
			clearTimeFields(c);
		} else {
			// hour of day is set, could be surprisingly bad		
			if (c.get(Calendar.HOUR_OF_DAY) != 0) {
				// if its after location timezone jump offset in days
				if (c.get(Calendar.HOUR_OF_DAY) >= 22) {
					// Same rule for zero or negative days: an hour of 22 or 23 counts as the
					// following date; e.g. 23:00 on the 4th becomes 00:00 on the 5th.
					c.add(Calendar.DATE, 1);
				}
				clearTimeFields(c);
			}
		}
	}
	public static boolean hasDayExtra(Intent intent) {
		return intent.hasExtra("yearMonthDay");
	}	
	public static int[] getDayArray(Bundle bundle) {
		return bundle.getIntArray("yearMonthDay");
	}
	/** Calendar cache for faster prefix normalize operations. */
	private static final CalendarCache cache = new CalendarCache();
	static class CalendarCache {
		/** Cache maps normalized date value (with time fields set to 0)
		 * to next day value.
		 * Values are long numbers.
		 */ 
		final Map<Long, Long> map = new HashMap<Long, Long>(8192);		
		/** Zone of the cached results; a calendar in another zone drops them. */
		String zoneId;
		/**
		 * Every path leaves c one day later at midnight, just as addDays(c, 1)
		 * does.
		 */
		public void advanceDay(Calendar c) {
			long key = c.getTimeInMillis();
			// Keyed by the millisecond time on entry; the results hold for one time zone only, as
			// the next midnight differs between zones.
			if (!c.getTimeZone().getID().equals(zoneId)) {
				map.clear();
				zoneId = c.getTimeZone().getID();
			}
			Long result = map.get(key);
			if (result == null) {
				addDays(c, 1);
				map.put(key, c.getTimeInMillis());
			} else {
				c.setTimeInMillis(result);
			}
		}
		
	}
	/** Advances day and fills in time fields with 0.
	 * For time sequences that we process multiple times
	 * to implement Dates this will be faster than standard {@link #clearTimeFields(Calendar) }
	 */
	public static void advanceDayCached(Calendar c) {
		cache.advanceDay(c);
	}
	/** @return day array extra, or null if it is missing. */
	public static
	int[] getDayArrayExtra(Intent intent) {
		return hasDayExtra(intent) ? intent.getIntArrayExtra("yearMonthDay") : null;
	}
}
