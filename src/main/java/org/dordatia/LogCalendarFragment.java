/*
 * Shows one month of the drink log as a grid of day cells, each with its day number and, when a
 * daily entry exists, that day's alcohol total; tapping a cell returns the date to the hosting
 * activity as its result and finishes it. The displayed month is kept in the year and month
 * fields. The previous/next buttons, the month picker, incoming intent extras, saved state and
 * activity results all change or reuse those fields and then call refreshCalendar followed by
 * updateMonthLabel. onCreateView must call buildTable before any refresh and bind
 * currentMonthButton before any label update.
 */
package org.dordatia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar view of drinking log.
 * 
 * This is the view that shows a calendar of the days with their drink totals.
 *  
 */
public class LogCalendarFragment extends Fragment {

	/**
	 * Displayed month; month is zero-based like Calendar.MONTH (0..11), as the wraparound in the
	 * previous/next listeners relies on.
	 */
	private int year, month;
	/**
	 * Calendar day-of-week constant taken once at construction; it fixes the leftmost column of
	 * both the weekday header and the day grid.
	 */
	private final int firstDayOfWeek;
	private Button currentMonthButton;
	private TableLayout calendarTable;
	private final DrinkLogMenu menuHelper = new DrinkLogMenu();

	/**
	 * Starts on the current month of the user calendar, so AppCore.instance must already exist
	 * when the fragment is instantiated.
	 */
	public LogCalendarFragment() {
		super();
		Calendar userCal = AppCore.instance.getUserCalendar();
		year = userCal.get(Calendar.YEAR);
		month = userCal.get(Calendar.MONTH);
		firstDayOfWeek = userCal.getFirstDayOfWeek();
	}

	/**
	 * Packs the date into a result intent with RESULT_OK and finishes the host activity, so
	 * picking a day always ends this screen.
	 */
	private void returnPickedDate(int year, int month, int day) {
		Intent i = new Intent();
		DayExtras.putDayExtra(i, year, month, day);
		getActivity().setResult(Activity.RESULT_OK, i);
		getActivity().finish();
	}

	/**
	 * Leaves the text empty when DailyStats has no entry. A zero total is always shown bold
	 * "good". Otherwise, with a setpoint of 3 units, 2.5 is good, 5 is bad (at most 3*2=6) and 7
	 * is very bad. Only the month is compared with the displayed one, and the grayed style
	 * overrides any colour.
	 */
	private void showDayTotal(int year, int month, int day, TextView textView) {
		DailyStats.DayEntry entry = AppCore.instance.dailyStats.getEntry(year, month, day);
		if (entry == null) {
			textView.setText("");
		} else {
			final Activity a = getActivity();
			final double daySum = entry.getAlcoholUnits();
			String text;
			int totalStyleId;
			if (daySum == 0) {
				// Zero consumption on this day had better be a good thing!
				text = "0";
				totalStyleId = R.style.LogCalendarConsumptionGoodBold;
			} else {
				// Set color of consumption total as per settings
				text = UnitConverter.formatUnits(daySum);
				if (Settings2.isUseConsumptionSetpoint()) {
					if (daySum <= Settings2.getConsumptionSetpoint()) {
						totalStyleId = R.style.LogCalendarConsumptionGood;
					} else if (daySum <= Settings2.getConsumptionSetpoint() * 2) {
						totalStyleId = R.style.LogCalendarConsumptionBad;
					} else {
						totalStyleId = R.style.LogCalendarConsumptionVeryBad;
					}
				} else {
					totalStyleId = R.style.LogCalendarConsumptionNeutral;
				}
			}
			if (month != this.month) { 
				// This day is outside of (grayed out) currently displayed range... 
				totalStyleId = R.style.LogCalendarConsumptionOtherMonth;
			}
			textView.setText(text);
			textView.setTextAppearance(a, totalStyleId);
		}
	}

	/**
	 * Creates a fresh table whose seven columns may both shrink and stretch, so the days share the
	 * width evenly; refreshCalendar fills it.
	 */
	private void buildTable() {
		final Activity a = getActivity();
		calendarTable = new TableLayout(a);
		for (int weekdayIndex=0; weekdayIndex<7; weekdayIndex++) {
			calendarTable.setColumnShrinkable(weekdayIndex, true);
			calendarTable.setColumnStretchable(weekdayIndex, true);
		}
		calendarTable.setBackgroundResource(android.R.color.black);
	}

	/**
	 * Walks a fixed date forward until it falls on firstDayOfWeek, then formats seven consecutive
	 * dates, so the header starts on the same weekday as the grid columns.
	 */
	private void addWeekdayHeader() {
		final Activity a = getActivity();
		// Calendar and date below are only used to produce a localized list of weekdays starting from firstDayOfWeek
		Calendar cal = Calendar.getInstance(); 
		cal.set(2014, Calendar.OCTOBER, 19, 8, 0);
		while (cal.get(Calendar.DAY_OF_WEEK)!=firstDayOfWeek) cal.add(Calendar.DAY_OF_WEEK, 1);
		Date date = cal.getTime();
		TableRow row = new TableRow(a);
		for (int weekdayIndex=0; weekdayIndex<7; weekdayIndex++) {
			TextView textView = new TextView(a);
			textView.setText(AppCore.formatShortWeekday(date));
			textView.setTextAppearance(a, R.style.LogCalendarDayOfWeek);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			TableRow.LayoutParams p = new TableRow.LayoutParams();
			p.column = weekdayIndex;
			p.span = 1;
			p.weight = 1;
			p.width = LayoutParams.MATCH_PARENT;
			p.height = LayoutParams.MATCH_PARENT;
			p.gravity = Gravity.CENTER_HORIZONTAL;
			row.addView(textView, p);
			date.setDate(date.getDate()+1);
		}
		calendarTable.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
	}

	/**
	 * Sets day 1 of the displayed month, then steps back a day at a time. Example: if the 1st is a
	 * Wednesday and weeks start on Monday, it goes back two days into the previous month.
	 */
	private Calendar getGridStart() {
		// Returns the calendar date for upper left cell of the calendar grid.
		Calendar userCal = AppCore.instance.getUserCalendar();
		userCal.set(year, month, 1);
		while (userCal.get(Calendar.DAY_OF_WEEK)!=firstDayOfWeek) {
			userCal.add(Calendar.DATE, -1);
		}
		return userCal;
	}

	/**
	 * Writes the localized month and year into the month button; currentMonthButton must already
	 * be bound.
	 */
	private void updateMonthLabel() {
		Calendar cal = AppCore.instance.getUserCalendar(); 
		cal.set(year, month, 15); // Day here doesn't really matter, but use midpoint of month, just in case.
		Date calDate = cal.getTime();
		String cur = AppCore.formatLongMonthYear(calDate);
		currentMonthButton.setText(cur);
	}

	/**
	 * Opens a dialog preset to day 1 of the displayed month; the callback keeps only the chosen
	 * month and year, drops the day, and redraws.
	 */
	private void showDatePicker() {
		OnDateSetListener callback = new OnDateSetListener() {
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				LogCalendarFragment.this.month = month;
				LogCalendarFragment.this.year = year;
				refreshCalendar();
				updateMonthLabel();
			}
		};
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), callback, year, month, 1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hide the day field so that only month and year are picked
			try {
				// Looks up the platform's "day" field by resource name; if no such view is found,
				// the exception is caught below and the day field stays visible.
				dpd.getDatePicker()
						.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"))
						.setVisibility(View.GONE); // So that the day of month is not shown
			} catch (Exception e) {
				// Ignore failure, a minor detail
			}
		}
		dpd.show();
	}

	/**
	 * Rebuilds the whole table: the header, then 6 rows of 7 cells (42 days) from getGridStart.
	 * That is enough for any month: a 31-day month starting in the last column needs all six rows.
	 */
	void refreshCalendar() {
		calendarTable.removeAllViews(); 
		addWeekdayHeader();
		final Activity a = getActivity();
		final Calendar cursorCal = getGridStart(); // Cursor iterates all cells of the table
		final Calendar userCal = AppCore.instance.getUserCalendar();
		// Today's date, used to highlight its cell only while the displayed month is today's
		// month.
		final int today = userCal.get(Calendar.DAY_OF_MONTH);
		final int todayMonth = userCal.get(Calendar.MONTH);
		final int todayYear = userCal.get(Calendar.YEAR);
		final int maxRows = 6;
		for (int week=0; week<maxRows; week++) {
			// Row loop, one row per iteration
			if (cursorCal.get(Calendar.YEAR)!=this.year || cursorCal.get(Calendar.MONTH)!=this.month) {
				if (week>=maxRows) break;
			}
			TableRow row = new TableRow(a);
			for (int weekdayIndex=0; weekdayIndex<7; weekdayIndex++) {
				// Cell loop, one cell per day in the week row
				// Create one table cell
				FrameLayout cell = new FrameLayout(a);
				// Copied into final locals because the click listener must keep this cell's date
				// while cursorCal moves on.
				final int cellYear = cursorCal.get(Calendar.YEAR);
				final int cellMonth = cursorCal.get(Calendar.MONTH);
				final int cellDay = cursorCal.get(Calendar.DAY_OF_MONTH);
				{
					// Single day number
					TextView textView = new TextView(a);
					textView.setText(""+cellDay);
					if (cursorCal.get(Calendar.MONTH)==this.month) {
						// Day in the current month
						if (this.year==todayYear && this.month==todayMonth && cellDay==today) {
							// Today
							textView.setTextAppearance(a, R.style.LogCalendarDayToday);
							cell.setBackgroundResource(R.drawable.calendar_cell_today);
						} else {
							// Day in current month, not today
							textView.setTextAppearance(a, R.style.LogCalendarDay);
							cell.setBackgroundResource(R.drawable.calendar_cell_normal);
						}
					} else {
						// Outside of the current month
						cell.setBackgroundResource(R.drawable.calendar_cell_other_month);
						textView.setTextAppearance(a, R.style.LogCalendarDayOtherMonth);
					}
					cell.setClickable(true);
					cell.setFocusable(true);
					// Cells from neighbouring months are clickable too and return their own dates.
					cell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							returnPickedDate(cellYear, cellMonth, cellDay);
						}
					});
					cell.addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP));
				}
				{
					// Total consumption of the day
					TextView textView = new TextView(a);
					textView.setHorizontallyScrolling(true);
					showDayTotal(cursorCal.get(Calendar.YEAR), cursorCal.get(Calendar.MONTH), cursorCal.get(Calendar.DAY_OF_MONTH), textView);
					cell.addView(textView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.BOTTOM));
				}
				{
					// Padding of the cell 
					int p = (int)(getResources().getDisplayMetrics().density*8+.5f);
					cell.setPadding(p, p, p, p);
				}
				{
					// Add the cell
					TableRow.LayoutParams p = new TableRow.LayoutParams();
					p.column = weekdayIndex;
					p.span = 1;
					p.weight = 1;
					p.width = LayoutParams.MATCH_PARENT;
					p.height = LayoutParams.MATCH_PARENT;
					row.addView(cell, p);
				}
				// Advancing after every cell lets rows run on across month boundaries without any
				// date arithmetic per row.
				cursorCal.add(Calendar.DATE, 1);
			}
			// Weight 1 makes the six day rows share the leftover height equally, while the header
			// row was added with weight 0.
			calendarTable.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		}
	}

	/**
	 * On OK, the first request code redraws the calendar; the second reads the returned log entry
	 * id and hands that entry's day back as this screen's result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 43682:
			if (resultCode == Activity.RESULT_OK) {
				// Redraw the calendar after the change
				refreshCalendar();
				updateMonthLabel();
			}
			break;
		case 43683:
			if (resultCode == Activity.RESULT_OK) {
				// Return the day of the returned entry
				long entryId = data.getLongExtra("drinkLogEntryId", -1);
				AppCore app = AppCore.instance;
				// The log is reloaded before the lookup.
				app.drinkLog.refresh();
				DrinkLogEntry entry = app.drinkLog.findById(entryId);
				if (entry != null) {
					CalendarDay calDay = new CalendarDay(entry.getDate().getTime()); 
					returnPickedDate(calDay.year, calDay.month, calDay.day);
				}
			}
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing the log through the menu redraws the grid so stale totals disappear.
		DrinkLogMenu.OnLogClearedListener callBack = new DrinkLogMenu.OnLogClearedListener() {
			public void onCleared() {
				refreshCalendar();
				updateMonthLabel();
			}
		};
		menuHelper.inflateMenu(menu, inflater, callBack);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Intent extras are applied first and saved state afterwards, so a restored month wins. Only
	 * year and month are used; the day is ignored. The table is added to the layout after the
	 * first refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.log_calendar, container, false);
		buildTable();

		// Read day extras from "argument intent" or savedInstanceState
		if (DayExtras.hasDayExtra(getActivity().getIntent())) {
			int[] selectedDay = DayExtras.getDayArrayExtra(getActivity().getIntent());
			year = selectedDay[0];
			month = selectedDay[1];
		}
		if (savedInstanceState != null) {
			int[] selectedDay = DayExtras.getDayArray(savedInstanceState);
			if (selectedDay != null) {
				year = selectedDay[0];
				month = selectedDay[1];
			}
		}

		// Enable menu
		setHasOptionsMenu(true);
		
		{
			OnClickListener l = new OnClickListener() {
				public void onClick(View v) {
					// From January (0), steps back to December (11) of the previous year.
					if (month == 0) {
						month = 11;
						year--;
					} else {
						month--;
					}
					refreshCalendar();
					updateMonthLabel();
				}
			};
			ImageButton prevButton = (ImageButton)fragmentView.findViewById(R.id.ButtonPrevMonth);
			prevButton.setOnClickListener(l);
		}
		{
			OnClickListener l = new OnClickListener() {
				public void onClick(View v) {
					// From December (11), steps forward to January (0) of the next year.
					if (month == 11) {
						month = 0;
						year++;
					} else {
						month++;
					}
					refreshCalendar();
					updateMonthLabel();
				}
			};
			ImageButton nextButton = (ImageButton)fragmentView.findViewById(R.id.ButtonNextMonth);
			nextButton.setOnClickListener(l);
		}
		{
			OnClickListener l = new OnClickListener() {
				public void onClick(View v) {
					showDatePicker();
				}
			};
			currentMonthButton = (Button)fragmentView.findViewById(R.id.ButtonCurrentMonth);
			currentMonthButton.setOnClickListener(l);
		}
		refreshCalendar();
		updateMonthLabel();

		ViewGroup mainLayout = (ViewGroup)fragmentView.findViewById(R.id.LogCalendarFragmentMainLayout);
		mainLayout.addView(calendarTable, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		return fragmentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions receive day 1 of the displayed month.
		menuHelper.setIntentExtras(year, month, 1);
		boolean handled = menuHelper.handleMenuItem(this, item);
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores day 1 of the displayed month; onCreateView reads it back through
		// DayExtras.getDayArray.
		DayExtras.putDayBundle(outState, year, month, 1);
		super.onSaveInstanceState(outState);
	}
}
