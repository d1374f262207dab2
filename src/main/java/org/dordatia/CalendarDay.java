/*
 * Holds a calendar day as a year, a zero-based Calendar.MONTH value and a day of month. It can be
 * built from those fields, from a Calendar, or from epoch milliseconds read through the app's user
 * calendar. Ordering, equals and hashCode all use the same three fields, so instances work as
 * sorted elements or as map keys.
 */
package org.dordatia;

import java.util.Calendar;

public class CalendarDay implements Comparable {
	final int year;
	final int month;
	final int day;

	public CalendarDay(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public CalendarDay(long time) {
		Calendar calendar = AppCore.instance.getUserCalendar();
		// Adds 108000 ms before reading the fields, so a time less than that far before midnight
		// counts as the following day.
		long delta = 108000L;
		calendar.setTimeInMillis(time + delta);
		this.year = calendar.get(Calendar.YEAR);
		this.month = calendar.get(Calendar.MONTH);
		this.day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public CalendarDay(Calendar c) {
		this(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
				.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Subtraction cannot overflow here because the fields are small calendar values. The sign
	 * orders by year, then month, then day.
	 */
	public int compare(CalendarDay other) {
		int result = this.year - other.year;
		if (result != 0)
			return result;

		result = this.month - other.month;
		if (result != 0)
			return result;

		result = this.day - other.day;
		return result;
	}

	public CalendarDay nextDay() {
		Calendar calendar = AppCore.instance.getUserCalendar();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// Calendar.add handles the rollover, so the last day of a month yields the first day of
		// the next month, or of the next year.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return new CalendarDay(calendar);
	}

	public long toMillis() {
		return AppCore.instance.recordDateToMillis(this);
	}

	@Override
	public int compareTo(Object object) {
		return compare((CalendarDay) object);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass())
			return false;

		final CalendarDay other = (CalendarDay) obj;

		if (this.day != other.day)
			return false;
		if (this.month != other.month)
			return false;
		if (this.year != other.year)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// With month in 0..11 and day in 1..31, each day within a year maps to its own offset in
		// 0..371, and each year adds 372.
		return year * 31 * 12 + month * 31 + day - 1;
	}
}
