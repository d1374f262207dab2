/*
 * Shows a form for adding a drink to the log or changing an existing log entry, then writes the
 * result back to the app's drink log. onCreate picks the mode from the intent extras, fills the
 * text fields and the two calendars (start and end of the drink), and attaches listeners to every
 * button. Each date or time change goes through the same sequence: clampEndTime keeps the end
 * within twelve hours after the start, updateLabels redraws the texts, and updateButtons refreshes
 * which buttons are enabled and visible. The inner Suggestions object collects earlier volumes,
 * strengths, costs, entries and likely times for the same drink name; the pick-list buttons show
 * these and can ask for three times as many. The add button builds a new DrinkLogEntry from the
 * fields and either adds it or replaces the edited entry, then saves the log.
 */
package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class EditDrinkEntry extends Activity {
	/**
	 * Set in onCreate from the intent extras or from the edited entry. They seed the Suggestions
	 * sets and the initial field texts. Once the form is shown, the add and preset buttons read
	 * the text fields instead of these fields.
	 */
	private String drinkName;
	double volume, alcohol, cost;
	long defaultAbsorptionLag;
	boolean advancedTimeInput, willPressButtonChecked;
	
	/**
	 * Lag in milliseconds. It starts from defaultAbsorptionLag and only the lag choice dialog
	 * changes it.
	 */
	private long absorptionLag;
	private EditText nameEdit, volumeEdit, alcoholEdit, costEdit;
	private Button dateButton, timeButton, finishTimeButton, absorptionLagButton,
		timeInputMethodButton, addDrinkButton, cancelButton, saveAsPresetButton;
	private TextView dateTimeLabel, finishTimeLabel, absorptionLagLabel;
	private ImageButton recentNamesButton, recentVolumesButton, recentAbvButton,
		guessedTimesButton, recentCostsButton;
	private CheckBox willPressCheckBox;
    
	/**
	 * Decides whether the add button calls addEntry or replaceEntry, and which text that button
	 * shows.
	 */
	enum EntryMode { ADDING, EDITING };
	
	/**
	 * Lets fillRecentValues collect volume, strength or cost from log entries with one shared
	 * loop.
	 */
	interface ValueExtractor {
		double getValue(DrinkLogEntry entry);
	}
    
    /**
     * Built while the activity object is constructed, so its copy of the log entries is taken
     * before onCreate. initialize must still be called after drinkName and the values are set.
     */
    final Suggestions suggestions = new Suggestions();
    
    /**
     * Starting size of every suggestion list. Each "more" choice triples the list's own limit, so
     * 10 becomes 30, then 90.
     */
    static int recentLimit = 10;

    private EntryMode mode = null;
	private final int addingCode = 0;
	private final int editingCode = 1;
	private final int codeLimit = 2;
	/**
	 * Stays null until the finish-time dialog is first created.
	 */
	private TimePickerDialog finishTimePickerDialog = null;
	/**
	 * The entry that is replaced in EDITING mode. It stays null when adding.
	 */
	private DrinkLogEntry editedEntry = null;
	
    // Start and end times of the drink
    private Calendar startCalendar = Calendar.getInstance();
    /**
     * The end is carried into the saved entry even in simple mode. In that mode only the start is
     * shown, labelled as the finish time.
     */
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * Set by every user change to the date or time. When it is still false in ADDING mode, the add
     * button may move the drink to the current moment.
     */
    private boolean userChangedTime = false;

    /**
     * Replaces only the start date and keeps the start's hour and minute. The end is not shifted
     * here, only clamped, so the drink's length can change.
     */
    private OnDateSetListener dateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			startCalendar.set(Calendar.YEAR, year);
			startCalendar.set(Calendar.MONTH, month);
			startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			userChangedTime = true;
			clampEndTime();
			updateLabels();
			updateButtons();
		}
    	
    };

    /**
     * Keeps the drink's length: the end moves by exactly as much as the start moved.
     */
    private OnTimeSetListener startTimeSetListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			long oldStartTime = startCalendar.getTimeInMillis();
	    	startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    	startCalendar.set(Calendar.MINUTE, minute);
			userChangedTime = true;
	    	shiftEndTime(oldStartTime);
		}
    };

	/**
	 * Sets the clock time on the end's current date. clampEndTime then moves it onto the right day
	 * within the twelve-hour window.
	 */
	private OnTimeSetListener endTimeSetListener  = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    	endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    	endCalendar.set(Calendar.MINUTE, minute);
			userChangedTime = true;
			clampEndTime();
			updateLabels();
			updateButtons();
		}
    };

    /**
     * NaN from AppCore.parseNumber is mapped to 0. An empty or unreadable field therefore counts
     * as zero, which disables the add button when it is the volume field.
     */
    private double parseField(EditText field) {
    	final double result = AppCore.parseNumber(field.getText().toString());
		return Double.isNaN(result) ? 0 : result;
    }
    
    private String getName() {
    	return nameEdit.getText().toString();	
    }
    
    /**
     * Weekday plus long date. The date button and the quick date list both use this text.
     */
    private String formatDateTime(Date date) {
    	return AppCore.formatShortWeekday(date) + " " + AppCore.formatDateLong(this, date);
    }
    
    /**
     * Example: the start moves from 20:00 to 21:30, so shiftMillis is 90 minutes, and an end of
     * 20:30 becomes 22:00 before clamping.
     */
    private void shiftEndTime(long oldStartTime) {
    	// Shift the end time by the same amount as the start time so that the difference between the two remains the same
    	final long shiftMillis = startCalendar.getTimeInMillis() - oldStartTime;
    	endCalendar.setTimeInMillis(shiftMillis + endCalendar.getTimeInMillis());
		clampEndTime();
		updateLabels();
		updateButtons();
    }
    
    /**
     * Only the volume goes through UnitConverter, from the chosen display unit. Strength and cost
     * are used as typed.
     */
    private double getVolume() { return UnitConverter.fromVolumeUnits(parseField(volumeEdit)); }
    private double getAlcohol() { return parseField(alcoholEdit); }
    private double getCost() { return parseField(costEdit); }
    
    /**
     * Called after every change to a field or time, and on focus changes of the inputs. It must
     * run after all buttons are looked up in onCreate.
     */
    private void updateButtons() {
    	final double volume = getVolume();
    	final double alcohol = getAlcohol();
    	final double cost = getCost();
    	// Adding and saving as a preset need a positive volume and a strength and cost of zero or
    	// more. For example, a volume field left empty parses to 0 and disables both buttons.
    	final boolean enableAddDrinkButton = volume > 0 && alcohol >= 0 && cost >= 0;
    	addDrinkButton.setEnabled(enableAddDrinkButton);
    	saveAsPresetButton.setEnabled(enableAddDrinkButton);
    	
    	// Hides the preset button when a preset with this name and these three values already
    	// exists.
    	if (AppCore.getDrinkPresets().containsPreset(getName(), volume, alcohol, cost))
    		saveAsPresetButton.setVisibility(View.INVISIBLE);
    	else
    		saveAsPresetButton.setVisibility(View.VISIBLE);

    	// Each set is seeded with the current value by initialize, so a list is worth showing only
    	// when it holds more than one item.
    	final boolean shouldShowSuggestionButtons =
    		suggestions.namedEntries.size() > 1 || suggestions.volumes.size() > 1
    		|| suggestions.abvs.size() > 1 || suggestions.times.size() > 1
    		|| (Settings2.trackCosts && suggestions.costs.size() > 1);
    	
    	// INVISIBLE keeps the column's space so the rows stay aligned while any suggestion button
    	// shows. GONE collapses the column when none does.
    	final int suggestionButtonVisibility = shouldShowSuggestionButtons ? View.INVISIBLE : View.GONE;
    	
    	recentNamesButton.setVisibility(suggestions.namedEntries.size() > 1
    			? View.VISIBLE : suggestionButtonVisibility);
    	recentVolumesButton.setVisibility(suggestions.volumes.size() > 1
    			? View.VISIBLE : suggestionButtonVisibility);
    	recentAbvButton.setVisibility(suggestions.abvs.size() > 1
    			? View.VISIBLE : suggestionButtonVisibility);
    	// The times button falls back to INVISIBLE, never GONE, so its row keeps its width.
    	guessedTimesButton.setVisibility(suggestions.times.size() > 1
    			? View.VISIBLE : View.INVISIBLE);
    	if (Settings2.trackCosts)
    		recentCostsButton.setVisibility(suggestions.costs.size() > 1
    				? View.VISIBLE : suggestionButtonVisibility);
    	else
    		recentCostsButton.setVisibility(View.GONE);
    }
    
    /**
     * In simple mode only one date and time are shown, labelled as the finish time. Advanced mode
     * labels them as the start and shows the finish time, the lag and the check box.
     */
    private void updateTimeInputMode() {
    	timeInputMethodButton.setText(getString(
    			advancedTimeInput ? R.string.timeInputAdvanced : R.string.timeInputSimple));
    	dateTimeLabel.setText(advancedTimeInput ? R.string.drinkStartTime : R.string.drinkFinishTime);
    
    	willPressCheckBox.setVisibility(advancedTimeInput ? View.VISIBLE : View.GONE);
        finishTimeLabel.setVisibility(advancedTimeInput ? View.VISIBLE : View.GONE);
        finishTimeButton.setVisibility(advancedTimeInput ? View.VISIBLE : View.GONE);
        absorptionLagLabel.setVisibility(advancedTimeInput ? View.VISIBLE : View.GONE);
        
        // Show different widgets depending on whether advanced time input is enabled
        absorptionLagButton.setVisibility(advancedTimeInput ? View.VISIBLE : View.GONE);    	
    }
    
    private void updateLabels() {
		// Format date and time labels
		Date startDate = startCalendar.getTime();
    	dateButton.setText(formatDateTime(startDate));
		timeButton.setText(AppCore.formatClockTime(this, startDate));
    	
		Date endDate = endCalendar.getTime();
		String finishTimeStr = AppCore.formatClockTime(this, endDate);
		{
			// Integer division drops partial minutes. For example, 45 minutes and 50 seconds
			// between start and end shows as "+45 minutes".
			int minutesElapsed = (int)((endDate.getTime() - startDate.getTime()) / (1000 * 60));
			String durationStr;
			if (minutesElapsed < 180)
				durationStr = AppCore.getPluralStringByCount(R.plurals.minutes, minutesElapsed, minutesElapsed);
			else {
				// From three hours up the text switches to hours rounded to the nearest hour. For
				// example, 200 minutes gives (200+30)/60 = 3 hours and 210 minutes gives 4.
				int hoursElapsed = (minutesElapsed + 30) / 60;
				durationStr = AppCore.getPluralStringByCount(R.plurals.hours, hoursElapsed, hoursElapsed);
			}
			finishTimeStr += " (+" + durationStr + ")";
		}
		finishTimeButton.setText(finishTimeStr);

		// Format absorption lag span
    	final int absorptionLagMinutes = (int)(absorptionLag / (1000 * 60));
    	final String minutesStr = AppCore.getPluralStringByCount(R.plurals.minutes, absorptionLagMinutes, absorptionLagMinutes);
    	absorptionLagButton.setText(minutesStr);
    }
    
    // Make sure the end time does not come before the start time
    // or more than 12 hours after it
    private void clampEndTime() {
    	// Called after every start or end change, before the labels are redrawn, so the labels and
    	// any finish dialog always show the clamped end.
    	if (endCalendar.before(startCalendar)) {
    		// Move the end time to the start date, and to the next day
    		// if it would then be more than 12 hours before the start time
			endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
			endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
			endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
			long newStart = startCalendar.getTimeInMillis(),
				newEnd = endCalendar.getTimeInMillis();
			// Example: start 23:00 on day 1, end 01:00 on day 1. The end is already on the start
			// date, and 01:00 plus 12 h is 13:00, still before 23:00, so the end moves to 01:00 on
			// day 2.
			if (newEnd + 12*3600*1000 < newStart)
				endCalendar.add(Calendar.DAY_OF_MONTH, 1);
    	} else {
	    	// The end keeps its clock time but takes the start's date. If that puts it before the
	    	// start, the loop below moves it forward.
	    	if (endCalendar.getTimeInMillis() > startCalendar.getTimeInMillis() + 12*3600*1000) {
				endCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR));
				endCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH));
				endCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH));
	    	}
    	}
    	
		// Example: start 10:00 and end 09:00 on the same day. The end stays at 09:00 in the first
		// branch, then moves up in twelve 5-minute steps to 10:00.
		while (endCalendar.before(startCalendar)) {
			// Step forward until the end is no longer before the start
			endCalendar.add(Calendar.MINUTE, 5);
		}
    	
    	// The kept finish dialog would otherwise still show the end time chosen before clamping.
    	if (finishTimePickerDialog != null)
    		finishTimePickerDialog.updateTime(
    				endCalendar.get(Calendar.HOUR_OF_DAY),
    				endCalendar.get(Calendar.MINUTE));
    }
        
    /**
     * Every set starts with the form's current value, and entries are matched to the drink by
     * name, ignoring case. Each fill walks the log from its last element backwards. A fill adds
     * items until the set reaches its limit, and returns true when at least one more distinct item
     * exists. That result becomes the matching hasMore flag, which adds a "more" item to the list.
     */
    class Suggestions {
    	/**
    	 * A snapshot taken once. Entries added to the log later are not seen by the suggestions.
    	 */
    	ArrayList<DrinkLogEntry> logEntries = new ArrayList<DrinkLogEntry>(AppCore.instance.drinkLog.getEntrySet());
    	final SortedSet<Double> volumes = new TreeSet<Double>();
    	final SortedSet<Double> abvs = new TreeSet<Double>();
    	final SortedSet<Double> costs = new TreeSet<Double>();
    	final SortedSet<Date> times = new TreeSet<Date>(Collections.reverseOrder()); // If not reverse, the sorting is going to be chronological - the most recent entries will be at the bottom etc.
    	
		/**
		 * The comparator treats entries that differ only in time as equal. The set therefore keeps
		 * only the first one seen: the seed, or else the newest log entry.
		 */
		final SortedSet<DrinkLogEntry> namedEntries = new TreeSet<DrinkLogEntry>(new EntryComparator());
		
		/**
		 * Fixed when the object is built. It is the first time suggestion and the reference day
		 * for roundToQuarterHour.
		 */
		final Date now = new Date();

		int namesLimit = recentLimit;
		int volumesLimit = recentLimit;
		int abvLimit = recentLimit;
		int costsLimit = recentLimit;
		int timesLimit = recentLimit;
		
		boolean hasMoreNames;
		boolean hasMoreVolumes;
		boolean hasMoreAbv;
		boolean hasMoreCosts;
		boolean hasMoreTimes;
		
		/**
		 * Times are guessed for today and the two days before it, so updateHasMoreTimes makes
		 * three passes.
		 */
		int lookbackDays = 2;
		
		// Rounds the time of day to the nearest quarter hour and moves it to the latest day not after now,
		// shifted by the given number of days
		private Date roundToQuarterHour(Date originalDate, Calendar cal, int previousDays) {
			cal.setTime(now);
			int nowDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			int nowYear = cal.get(Calendar.YEAR);
			
			cal.setTime(originalDate);
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MILLISECOND, 0);
        	
        	// Round to the nearest quarter hour
        	int minute = cal.get(Calendar.MINUTE);
        	// Example: minute 52 rounds via 3.47 to 3, so 45, and 7 minutes are subtracted. Minute
        	// 53 rounds to 60, so 7 minutes are added and the hour rolls over.
        	cal.add(Calendar.MINUTE, (int)(Math.round(minute / 15.0) * 15) - minute);
        	// The rounded clock time is moved onto today's date. The loop below then steps it back
        	// to yesterday if it would lie later than now.
        	cal.set(Calendar.DAY_OF_YEAR, nowDayOfYear);
			cal.set(Calendar.YEAR, nowYear);
        	
            while (cal.after(now))
            	// Move back a day until the time is not in the future
            	cal.add(Calendar.DAY_OF_YEAR, -1);
            
            // updateHasMoreTimes passes 0, -1 and -2, which give the same clock time today,
            // yesterday and the day before.
            if (previousDays != 0)
            	cal.add(Calendar.DAY_OF_YEAR, previousDays);
            return cal.getTime();
		}
		
    	/**
    	 * Sizes start at 1 because of the seeds, and the seed counts toward each limit. With a
    	 * limit of 10 a list therefore shows the current value plus up to nine earlier ones.
    	 */
    	void initialize() {
	    	namedEntries.add(new DrinkLogEntry(drinkName, now, volume, alcohol, "", null, cost));
	    	volumes.add(volume);
	    	abvs.add(alcohol);
	    	costs.add(cost);
	    	times.add(now);
			updateHasMoreNames();
			updateHasMoreVolumes();
			updateHasMoreAbv();
			updateHasMoreCosts();
			updateHasMoreTimes();
    	}
    	
    	/**
    	 * Called again with a bigger limit, it continues without clearing, and items already
    	 * present are skipped by contains. Example: with a limit of 10 and 14 distinct matching
    	 * entries, it stops at the first new one beyond 10 and returns true.
    	 */
    	boolean fillRecentNames(int maxCount) {
			final int logSize = logEntries.size();
			if (logSize == 0)
				return false;
			
			for (int i = logSize - 1; i >= 0; --i) {
				DrinkLogEntry entry = logEntries.get(i);
				if (entry.name.equalsIgnoreCase(drinkName)) {
					if (!namedEntries.contains(entry)) {						
						if (namedEntries.size() >= maxCount)
							return true; // have "more items" 
						else
							namedEntries.add(entry);
					}
				}
			}
			
			return false;
    	}

    	/**
    	 * roundedTimes is new for each call, so the limit and the duplicate check apply per day.
    	 * The shared times set still merges results from the three days.
    	 */
    	boolean fillGuessedTimes(int maxCount, int previousDays) {
			final int logSize = logEntries.size();
			if (logSize == 0)
				return false;
			
			Calendar cal = Calendar.getInstance();
			Set<Date> roundedTimes = new TreeSet<Date>();
			boolean hasMore = false;
			
			for (int i = logSize - 1; i >= 0; --i) {
				DrinkLogEntry entry = logEntries.get(i);
				
				if (entry.name.equalsIgnoreCase(drinkName)) {
					Date originalDate = entry.getDate();
					Date date = roundToQuarterHour(originalDate, cal, previousDays);

					// Skip times close to an existing log entry, and add equal times only once
					long fiveMinutesMs = 5*60*1000;
					if (AppCore.instance.drinkLog.hasEntryNear(date.getTime(), fiveMinutesMs))
						continue;

					if (roundedTimes.contains(date))
						continue;
					
					// Only times added in this call count here, not the times already in the
					// shared set from other days or from the seed.
					if (roundedTimes.size() >= maxCount) {
						hasMore = true; // have "more items" 
						break;
					} else {
						roundedTimes.add(date);
						times.add(date);
					}
				}
			}

			// Relies on logEntries being ordered oldest to newest, with the last element the
			// most recent entry.
			long lastTime = logEntries.get(logSize - 1).getDate().getTime(),
				nowTime = new Date().getTime();
			
			long hourMs = 60*60*1000,
				halfHourMs = 30*60*1000,
				fiveMinutesMs = 5*60*1000;

			// Uses the newest log entry whatever its name. Its guesses are added on each of the
			// three passes, and the TreeSet drops repeats.
			if (lastTime + 6 * 24 * hourMs > nowTime + halfHourMs) {
				// The last entry is recent enough: also suggest some times shortly after it
				for (long delta: new long[] { 10*60*1000, 20*60*1000, 30*60*1000, 45*60*1000, hourMs}) {
					long guess = lastTime + delta;
					// A guess is skipped when it is half an hour or more after now. Example: last
					// entry at 21:00 and now 21:10 allows 21:10, 21:20, 21:30 and 21:35, while
					// 22:00 is dropped as too late.
					if (guess >= nowTime + halfHourMs)
						continue;
					if (AppCore.instance.drinkLog.hasEntryNear(guess, fiveMinutesMs))
						continue;
					times.add(new Date(guess));
				}
			}
			
			return hasMore;
    	}

    	/**
    	 * The values are compared as exact doubles. 330 and 330.0000001 are therefore two separate
    	 * suggestions. The returned flag has the same meaning as in fillRecentNames.
    	 */
    	boolean fillRecentValues(int maxCount, ValueExtractor valueExtractor, SortedSet<Double> values) {
			final int logSize = logEntries.size();
			if (logSize == 0)
				return false;

			for (int i = logSize - 1; i >= 0; --i) {
				DrinkLogEntry entry = logEntries.get(i);
				if (entry.name.equalsIgnoreCase(drinkName)) {
					final double value = valueExtractor.getValue(entry);
					if (!values.contains(value)) {
						if (values.size() >= maxCount)
							return true; // have "more items" 
						else
							values.add(value);
					}
				}
			}

			return false;
    	}
    	
    	/**
    	 * Each increase method triples its limit, then refills. Items already in the set stay, and
    	 * only further older values are added.
    	 */
    	void increaseNamesLimit() {
    		namesLimit *= 3;
    		updateHasMoreNames();
    	}

    	void increaseVolumesLimit() {
    		volumesLimit *= 3;
    		updateHasMoreVolumes();
    	}

    	void increaseAbvLimit() {
    		abvLimit *= 3;
    		updateHasMoreAbv();
    	}

    	void increaseCostsLimit() {
    		costsLimit *= 3;
    		updateHasMoreCosts();
    	}

    	void increaseTimesLimit() {
    		timesLimit *= 3;
    		updateHasMoreTimes();
    	}
    	
		void updateHasMoreNames() { this.hasMoreNames = fillRecentNames(namesLimit); }
		void updateHasMoreVolumes() {
    		this.hasMoreVolumes = fillRecentValues(volumesLimit, new ValueExtractor() {
        		@Override
        		public double getValue(DrinkLogEntry entry) { return entry.volumeMl; }
        	}, volumes);    		
		}
		void updateHasMoreAbv() {
    		this.hasMoreAbv = fillRecentValues(abvLimit, new ValueExtractor() {
        		@Override
        		public double getValue(DrinkLogEntry entry) { return entry.abvPercent; }
        	}, abvs);    		
		}
		/**
		 * The flag is true when any of the three day passes hit the limit.
		 */
		void updateHasMoreTimes() {
			// Suggested times for today and the previous days
			this.hasMoreTimes = false;
			for (int i = 0; i <= lookbackDays; ++i)
				if (fillGuessedTimes(timesLimit, -i))
					this.hasMoreTimes = true;
		}
		void updateHasMoreCosts() {
    		// With costs not tracked the fill is never run, so the costs set holds only the seed
    		// and the flag stays false.
    		this.hasMoreCosts = Settings2.trackCosts && fillRecentValues(costsLimit, new ValueExtractor() {
        		@Override
        		public double getValue(DrinkLogEntry entry) { return entry.cost; }
        	}, costs);    		
		}
    	
	    /**
	     * Orders by name ignoring case, then volume, then strength, then cost when costs are
	     * tracked. A result of 0 is what makes namedEntries keep one entry per distinct
	     * combination.
	     */
	    class EntryComparator implements Comparator {
	    	public int compareEntries(final DrinkLogEntry t1, final DrinkLogEntry t2) {
	    		int result;
	    		result = t1.name.compareToIgnoreCase(t2.name);
	    		if (result != 0) return result;
	    		result = Double.compare(t1.volumeMl, t2.volumeMl);
	    		if (result != 0) return result;
	    		result = Double.compare(t1.abvPercent, t2.abvPercent);
	    		if (result != 0) return result;
	    		// Cost takes part in the comparison only when costs are tracked.
	    		if (Settings2.trackCosts) {
		    		result = Double.compare(t1.cost, t2.cost);
		    		if (result != 0) return result;
	    		}
	    		// Ignore finish time
	    		return 0;
	    	}

			@Override
			public int compare(Object a, Object b) {
				// The comparator is declared without a type parameter, so objects arrive untyped
				// and are cast. Only DrinkLogEntry objects are ever put into namedEntries.
				return compareEntries((DrinkLogEntry)a, (DrinkLogEntry)b);
			}
    	}

    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Close at once if the main activity has to be shown first
        if (AppCore.ensureMainActivity(this)) {
	        finish();
	        return;
        }
        
        setContentView(R.layout.edit_drink_entry);

        Intent intent = getIntent();
        
        final Date startDate, finishDate;
        // Adding mode is chosen by the "drink_name" key. Its extras give the initial name, volume,
        // strength and cost.
        if (intent.getExtras().containsKey("drink_name")) {
        	editedEntry = null;
        	
        	setTitle(R.string.addDrinkToLog);
        	drinkName = intent.getExtras().getString("drink_name");
        	volume = intent.getExtras().getDouble("drink_volume");
        	alcohol = intent.getExtras().getDouble("drink_alcohol");
        	cost = intent.getExtras().getDouble("drink_cost");

        	// Only the year, month and day come from the day extra; the current time of day is
        	// kept. Example: the array [2, 5, 14] sets those calendar fields, and the clock time
        	// stays as now.
        	if (DayExtras.hasDayExtra(intent)) {
        		final int[] day = DayExtras.getDayArrayExtra(intent);
        		final Calendar cal = Calendar.getInstance();
        		cal.set(Calendar.YEAR, day[0]);
        		cal.set(Calendar.MONTH, day[1]);
        		cal.set(Calendar.DAY_OF_MONTH, day[2]);
        		startDate = cal.getTime();
        	} else {
        		startDate = new Date();
        	}
        	
        	finishDate = new Date();
        	// Without a matching earlier drink, the drink lasts 30 minutes.
        	finishDate.setTime(startDate.getTime() + 30*60*1000);
        	
        	defaultAbsorptionLag = 15*60*1000;
        	// With an empty log the form opens in simple mode with the check box cleared.
        	if (AppCore.instance.drinkLog.size() == 0) {
        		advancedTimeInput = false;
        		willPressButtonChecked = false;
        	} else {
        		// The new entry copies the input mode of the newest log entry. The remembered
        		// check-box setting applies only in advanced mode.
        		DrinkLogEntry lastEntry = AppCore.instance.drinkLog.getEntrySet().last();
        		advancedTimeInput = lastEntry.hasEndDate;
        		willPressButtonChecked = advancedTimeInput ?
        			Settings2.lastWillPressFinishButton : false;
        		if (lastEntry.hasEndDate) {
        			final Date now = new Date();
        			// The newest entry's lag is reused only if that entry started less than three
        			// hours ago. Otherwise the lag is 15 minutes.
        			if (lastEntry.getDate().getTime() > now.getTime() - 3*3600*1000) {
        				defaultAbsorptionLag = lastEntry.getAbsorptionLag();
        			}
        		}
        		
        		// Take the time span of the new drink entry from a matching
        		// earlier entry in the log, if there is one
        		DrinkLogEntry matchingDrink =
        			AppCore.instance.drinkLog.findMatch(drinkName, volume, alcohol, 30);
        		if (matchingDrink != null) {
        			// The matched entry's length is its display date minus its date. Example: a
        			// match from 20:00 to 20:40 gives 40 minutes, so a start of 21:00 gets a
        			// finish of 21:40.
        			finishDate.setTime(
        					matchingDrink.getDisplayDate().getTime()
        					- matchingDrink.getDate().getTime()
        					+ startDate.getTime());
        		}
        	}
        	
        	mode = EntryMode.ADDING;
        } else if (intent.getExtras().containsKey("drink_to_edit")) {
        	final long drinkId = intent.getExtras().getLong("drink_to_edit");
        	DrinkLogEntry entry = AppCore.instance.drinkLog.findById(drinkId);
        	editedEntry = entry;
        	
        	setTitle(R.string.editDrinkLogEntry);
        	drinkName = entry.name;
        	volume = entry.volumeMl;
        	alcohol = entry.abvPercent;
        	cost = entry.cost;
        	startDate = entry.getDate();
        	finishDate = entry.getDisplayDate();
        	defaultAbsorptionLag = entry.getAbsorptionLag();
        	advancedTimeInput = entry.hasEndDate;
        	willPressButtonChecked = entry.willPressFinishButton;
        	mode = EntryMode.EDITING;
        } else {
        	mode = null;
        	throw new IllegalStateException();
        }
        
        // Must come after drinkName and the three values are set, because the seeds and the name
        // matching use them.
        suggestions.initialize();

        nameEdit = (EditText)findViewById(R.id.Name);

        TextView volumeLabel = (TextView)findViewById(R.id.VolumeLabel);
        volumeEdit = (EditText)findViewById(R.id.Volume);

        alcoholEdit = (EditText)findViewById(R.id.Alcohol);

        View separatorBetweenTimeAndCost = findViewById(R.id.SeparatorTimeCost);

        TextView costLabel = (TextView)findViewById(R.id.CostLabel);
        TextView costUnit = (TextView)findViewById(R.id.CostUnit);
        costEdit = (EditText)findViewById(R.id.Cost);

        // With costs untracked the cost field is only hidden. It is still filled from cost and
        // read back when saving.
        if (Settings2.trackCosts) {
        	costUnit.setText(AppCore.getCurrencyLabel());
        } else {
        	if (separatorBetweenTimeAndCost != null)
        		separatorBetweenTimeAndCost.setVisibility(View.GONE);
        	costLabel.setVisibility(View.GONE);
        	costUnit.setVisibility(View.GONE);
        	costEdit.setVisibility(View.GONE);
        }

    	volumeLabel.setText(getString(R.string.volumeWithUnit, Settings2.volumeUnit.getLabel()));
    	
    	nameEdit.setText(drinkName);
    	volumeEdit.setText(UnitConverter.formatVolume(volume));
    	alcoholEdit.setText(UnitConverter.formatOneDecimal(alcohol));
    	costEdit.setText(AppCore.formatNumber(cost));
    	
    	timeInputMethodButton = (Button)findViewById(R.id.TimeInputMethodButton);
    	dateTimeLabel = (TextView)findViewById(R.id.DateTimeLabel);
        dateButton = (Button)findViewById(R.id.DateButton);
        timeButton = (Button)findViewById(R.id.TimeButton);
        willPressCheckBox = (CheckBox)findViewById(R.id.WillPressButtonWhenFinished);
        finishTimeLabel = (TextView)findViewById(R.id.Time2Label);
        finishTimeButton = (Button)findViewById(R.id.Time2Button);
        absorptionLagLabel = (TextView)findViewById(R.id.AbsorptionLagLabel);
        absorptionLagButton = (Button)findViewById(R.id.AbsorptionLag);

        // The calendars must hold the start and finish dates before updateLabels and
        // updateTimeInputMode run.
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        endCalendar.setTime(finishDate);
        absorptionLag = defaultAbsorptionLag;
        // updateButtons is left until the end of onCreate because it uses buttons that are looked
        // up further down.
        updateLabels();
        updateTimeInputMode();
        
        timeInputMethodButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			advancedTimeInput = !advancedTimeInput;
    	        updateTimeInputMode();
    		}
        });

        // Shows a short list of five days around today, or the full date picker when the start
        // lies outside that range.
        dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Calendar startCal = Calendar.getInstance();
				// startCal is now minus two days, the first day of the short list.
				startCal.add(Calendar.DAY_OF_MONTH, -2);
				// The date check is needed because a start on that same day but at an earlier
				// clock time is "before" startCal. It must still count as inside the range.
				if (startCalendar.before(startCal)
						&& (startCalendar.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)
						|| startCalendar.get(Calendar.MONTH) != startCal.get(Calendar.MONTH)
						|| startCalendar.get(Calendar.DAY_OF_MONTH) != startCal.get(Calendar.DAY_OF_MONTH)))
					showDialog(0);
				else {
					CharSequence[] datesInPast = new CharSequence[2 + 4];
					datesInPast[0] = "...";
					for (int day = 0; day < 4; ++day) {
						final Date date = startCal.getTime();
						String dateStr = formatDateTime(date);
						// Index 2 of the loop is two days after the first day, which is today.
						if (day == 2)
							dateStr += " (" + AppCore.getString(R.string.Today) + ")";
						// The day that holds the current start is shown in bold.
						if (startCalendar.get(Calendar.YEAR) == startCal.get(Calendar.YEAR)
								&& startCalendar.get(Calendar.MONTH) == startCal.get(Calendar.MONTH)
								&& startCalendar.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH))
							datesInPast[1 + day] = Html.fromHtml("<b>" + dateStr + "</b>");
						else
							datesInPast[1 + day] = dateStr;
						startCal.add(Calendar.DAY_OF_MONTH, 1);
					}
					// After four steps startCal is two days ahead; one step back makes it
					// tomorrow, the last day of the list.
					startCal.add(Calendar.DAY_OF_MONTH, -1);
					if (startCalendar.after(startCal)
							&& (startCalendar.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)
							|| startCalendar.get(Calendar.MONTH) != startCal.get(Calendar.MONTH)
							|| startCalendar.get(Calendar.DAY_OF_MONTH) != startCal.get(Calendar.DAY_OF_MONTH)))
						showDialog(0);
					else {
						datesInPast[2 + 4 - 1] = "...";
						AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
						builder.setTitle(R.string.date);
						builder.setItems(datesInPast, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Items 0 and 5 are the "..." entries at both ends of the list.
								// Both open the full date picker.
								if (which == 0 || which == 5) {
									showDialog(0);
								} else {
									final Calendar newCal = Calendar.getInstance();
									// Item 1 is two days ago and item 4 is tomorrow. For example,
									// 1 - 2 - 1 = -2 days and 4 - 2 - 1 = +1 day from now.
									newCal.add(Calendar.DAY_OF_MONTH, which - 2 - 1);
									startCalendar.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
									startCalendar.set(Calendar.MONTH, newCal.get(Calendar.MONTH));
									startCalendar.set(Calendar.DAY_OF_MONTH, newCal.get(Calendar.DAY_OF_MONTH));
									userChangedTime = true;
									clampEndTime();
									updateLabels();
									updateButtons();
								}
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
        });
        timeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1); // Start time
			}
        });
        // The check box state is read only when the entry is saved.
        willPressCheckBox.setChecked(willPressButtonChecked);
        finishTimeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(2); // Finish time
			}
        });
        
        absorptionLagButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Show a dialog with all possible options
    			final int[] lagOptions = new int[] { 0, 15, 30, 45, 60, 75, 90, 105, 120 };
    			
    			CharSequence[] items = new CharSequence[lagOptions.length];
    			{
    				int i = 0;
    				for (int minute: lagOptions) {
    					String minuteStr = AppCore.getPluralStringByCount(R.plurals.minutes, minute, minute);
    					String itemLabel = minute == 15 ? AppCore.getStringWithArgs(R.string.emptyStomach, minuteStr)
    						: minute == 90 ? AppCore.getStringWithArgs(R.string.fullStomach, minuteStr) : minuteStr;
    					items[i++] = itemLabel;
    				}
    			}
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
    			builder.setTitle(R.string.absorptionLagTime);
    			builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Example: item 3 is 45 minutes, which is 2,700,000 ms. Even 120 minutes,
						// 7,200,000 ms, fits easily in an int.
						absorptionLag = lagOptions[which] * (1000*60);
						updateLabels();
	    				updateButtons();
					}
    			});
    			AlertDialog dialog = builder.create();
    			dialog.show();
    			
    		}
        });

        // Saving reads the text fields again rather than the initial values, so any edits since
        // opening are used.
        addDrinkButton = (Button)findViewById(R.id.ButtonAddDrink);
        addDrinkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = getName();
				String place = "";
				final double volume = getVolume();
				final double alcohol = getAlcohol();
				final double cost = getCost();
				// This checks again at press time, because updateButtons only runs on focus
				// changes and the fields may have changed since.
				if (volume <= 0 || alcohol < 0) {
					AppCore.showToastById(R.string.notAddedZeroVolume, true /*longDuration*/);
					return;
				}

				Date beginning = startCalendar.getTime();
				Date ending = endCalendar.getTime();

				final Date now = new Date();
				
		    	if (mode == EntryMode.ADDING) {
		    		if (!userChangedTime && now.after(beginning) && now.getTime() - beginning.getTime() < 2*60*1000) {
		    			// If the time was left untouched and lies less than two minutes in the past,
		    			// move the drink to now, keeping its duration.
		    			final long timeDelta = ending.getTime() - beginning.getTime();
		    			beginning.setTime(now.getTime());
		    			ending.setTime(now.getTime() + timeDelta);
		    		}
		    	}
		    	
				// The place is always empty here. The entry takes the lag and the check box state
				// even in simple mode.
				DrinkLogEntry entry = new DrinkLogEntry(name, beginning, volume, alcohol, place, null, cost, advancedTimeInput, ending, willPressCheckBox.isChecked(), absorptionLag);
				// The check-box state is remembered only when adding in advanced mode, and
				// preferences are written only when it changed.
				if (advancedTimeInput && mode == EntryMode.ADDING) {
					final boolean oldState = Settings2.lastWillPressFinishButton; 
					final boolean newState = willPressCheckBox.isChecked(); 
					Settings2.lastWillPressFinishButton = newState;
					if (oldState != newState)
						AppCore.instance.savePreferences();
				}
				
				// finish only marks the activity to close. The save and the message after it still
				// run within this click.
				switch (mode) {
				case ADDING:
					AppCore.instance.drinkLog.addEntry(entry);
					setResult(Activity.RESULT_OK);
					finish();
					AppCore.instance.saveDrinkLog();					
					AppCore.instance.showAlcoholAdded(entry);
					break;
				case EDITING:
					AppCore.instance.drinkLog.replaceEntry(editedEntry, entry);
					setResult(Activity.RESULT_OK);
					finish();
					AppCore.instance.saveDrinkLog();
					AppCore.showToast(getString(R.string.drinkChangesSaved, entry.name), true);
					break;
				default:
					throw new AssertionError();					
				}
			}
        });
        
        // mode is always ADDING or EDITING by this point, because any other intent has already
        // thrown.
        switch (mode) {
        case ADDING:
        	addDrinkButton.setText(R.string.drinkEditAddDrinkButton);
        	break;
        case EDITING:
        	addDrinkButton.setText(R.string.drinkEditSaveChangesButton);
        	break;
        default:
        	throw new AssertionError();
        }

        cancelButton = (Button)findViewById(R.id.ButtonCancel);
        cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
        });
        
        saveAsPresetButton = (Button)findViewById(R.id.ButtonSaveAsPreset);
        // Saves the name and the three current values with an empty second text. addPreset
        // returning false means such a preset exists, so nothing is saved.
        saveAsPresetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = getName();
				final double volume = getVolume();
				final double alcohol = getAlcohol();
				final double cost = getCost();
				
				if (AppCore.instance.drinkPresets.addPreset(new DrinkPreset(name, "", volume, alcohol, cost))) {
					AppCore.instance.saveDrinkPresets();
					AppCore.showToastById(R.string.presetSaved, false /*longDuration*/);
				} else
					AppCore.showToastById(R.string.presetExistsNotSaved, true /*longDuration*/);
			}
        });
        
        // Typing alone does not refresh the buttons. The refresh happens when focus enters or
        // leaves a field.
        nameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        volumeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        
        recentNamesButton = (ImageButton)findViewById(R.id.ButtonRecentEntriesSameName);
        recentNamesButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(final View view) {
    			showRecentNames(view);
    		}
        	
    		void showRecentNames(final View view) {
    			// The "more" item is placed last, at index suggestionCount, which is one past the
    			// last real entry so clicks can tell them apart.
    			final int suggestionCount = suggestions.namedEntries.size();
    			final boolean hasMore = suggestions.hasMoreNames;
				final int count = hasMore ? suggestionCount + 1 : suggestionCount;
				
				CharSequence items[] = new CharSequence[count];
				
				if (hasMore)
					items[suggestionCount] = getString(R.string.moreRecentItems);
				
				final DrinkLogEntry entries[] = new DrinkLogEntry[suggestionCount];
				int i = 0;
				for (final DrinkLogEntry entry: suggestions.namedEntries) {
					items[i] = entry.describe();
					entries[i] = entry;
					++i;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
    	    	    @Override
    	    	    public void onClick(DialogInterface dialog, int item) {
    					// "More" triples the limit, refills the set, and opens a new dialog with
    					// the longer list.
    					if (item == suggestionCount) {
    						suggestions.increaseNamesLimit();
    						showRecentNames(view);
    					} else {
    						// Copies volume, strength and cost from the chosen entry. The name
    						// field is left as it is.
    						final DrinkLogEntry entry = entries[item];
    						volumeEdit.setText(UnitConverter.formatVolume(entry.volumeMl));
    						alcoholEdit.setText(UnitConverter.formatOneDecimal(entry.abvPercent));
    						if (Settings2.trackCosts)
    							costEdit.setText(AppCore.formatNumber(entry.cost));
    						updateButtons();
    					}
    	    	    }
    	    	});
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
			}
		});
        
        recentVolumesButton = (ImageButton)findViewById(R.id.ButtonRecentVolumes);
        recentVolumesButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(final View view) {
				showRecentVolumes(view);
			}
        	
    		void showRecentVolumes(final View view) {
				// Volumes are listed in ascending order, as the TreeSet keeps them.
				final int suggestionCount = suggestions.volumes.size();
				final boolean hasMore = suggestions.hasMoreVolumes;
				final int count = hasMore ? suggestionCount + 1 : suggestionCount;
				
				CharSequence items[] = new CharSequence[count];
				
				if (hasMore)
					items[suggestionCount] = getString(R.string.moreRecentItems);
				
				final double volumes[] = new double[suggestionCount];
				int i = 0;
				for (double volume: suggestions.volumes) {
					items[i] = UnitConverter.formatVolumeWithUnit(volume);
					volumes[i] = volume;
					++i;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
				builder.setTitle(R.string.recentVolumesTitle);
				builder.setItems(items, new DialogInterface.OnClickListener() {
    	    	    @Override
    	    	    public void onClick(DialogInterface dialog, int item) {
    					if (item == suggestionCount) {
    						suggestions.increaseVolumesLimit();
    						showRecentVolumes(view);
    					} else {
    						// formatVolume turns the stored value back into display text.
    						// getVolume later converts it back with fromVolumeUnits.
    						volumeEdit.setText(UnitConverter.formatVolume(volumes[item]));
    						updateButtons();
    					}
    	    	    }
    	    	});
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
			}
		});
        
        recentAbvButton = (ImageButton)findViewById(R.id.ButtonRecentABV);
        recentAbvButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(final View view) {
				showRecentAbv(view);
			}
        	
    		private void showRecentAbv(final View view) {
				// Same pattern as the volume list, for strengths in ascending order.
				final int suggestionCount = suggestions.abvs.size();
				final boolean hasMore = suggestions.hasMoreAbv;
				final int count = hasMore ? suggestionCount + 1 : suggestionCount;
				
				CharSequence items[] = new CharSequence[count];
				
				if (hasMore)
					items[suggestionCount] = getString(R.string.moreRecentItems);
				
				final double abv[] = new double[suggestionCount];
				int i = 0;
				for (double value: suggestions.abvs) {
					items[i] = UnitConverter.formatPercent(value);
					abv[i] = value;
					++i;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
				builder.setTitle(R.string.recentAlcoholTitle);
				builder.setItems(items, new DialogInterface.OnClickListener() {
    	    	    @Override
    	    	    public void onClick(DialogInterface dialog, int item) {
    					if (item == suggestionCount) {
    						suggestions.increaseAbvLimit();
    						showRecentAbv(view);
    					} else {
    						alcoholEdit.setText(UnitConverter.formatOneDecimal(abv[item]));
    						updateButtons();
    					}
    	    	    }
    	    	});
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
			}
		});

        guessedTimesButton = (ImageButton)findViewById(R.id.ButtonGuessedTimes);
        guessedTimesButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(final View view) {
				showGuessedTimes(view);
			}
        	
    		void showGuessedTimes(final View view) {
				// The times set is sorted newest first, so the latest guesses head the list.
				final int suggestionCount = suggestions.times.size();
				final boolean hasMore = suggestions.hasMoreTimes;
				final int count = hasMore ? suggestionCount + 1 : suggestionCount;
				
				CharSequence items[] = new CharSequence[count];
				
				if (hasMore)
					items[suggestionCount] = getString(R.string.moreRecentItems);
				
				final Date times[] = new Date[suggestionCount];
				int i = 0;
				for (Date time: suggestions.times) {
					items[i] = AppCore.formatShortWeekdayAndTime(EditDrinkEntry.this, time);
					times[i] = time;
					++i;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
				builder.setTitle(advancedTimeInput ? R.string.drinkStartTime : R.string.drinkFinishTime);
				builder.setItems(items, new DialogInterface.OnClickListener() {
    	    	    @Override
    	    	    public void onClick(DialogInterface dialog, int item) {
    					if (item == suggestionCount) {
    						suggestions.increaseTimesLimit();
    						showGuessedTimes(view);
    					} else {
    						// Choosing a time replaces the whole start date and time, then shifts
    						// the end by the same amount to keep the drink's length.
    						long oldTime = startCalendar.getTimeInMillis();
    						startCalendar.setTime(times[item]);
							userChangedTime = true;
							shiftEndTime(oldTime);
    						updateButtons();
    					}
    	    	    }
    	    	});
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
			}
		});
        
        // Hidden here and again by updateButtons when costs are untracked.
        recentCostsButton = (ImageButton)findViewById(R.id.ButtonRecentCosts);
        if (!Settings2.trackCosts)
        	recentCostsButton.setVisibility(View.GONE);
        recentCostsButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(final View view) {
				showRecentCosts(view);
			}
        	
    		void showRecentCosts(final View view) {
				// Costs are listed in ascending order, and AppCore.formatMoney formats each one.
				final int suggestionCount = suggestions.costs.size();
				final boolean hasMore = suggestions.hasMoreCosts;
				final int count = hasMore ? suggestionCount + 1 : suggestionCount;
				
				CharSequence items[] = new CharSequence[count];
				
				if (hasMore)
					items[suggestionCount] = getString(R.string.moreRecentItems);
				
				final double costs[] = new double[suggestionCount];
				int i = 0;
				for (Double value: suggestions.costs) {
					items[i] = AppCore.formatMoney(value);
					costs[i] = value;
					++i;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditDrinkEntry.this);
				builder.setTitle(R.string.recentCostTitle);
				builder.setItems(items, new DialogInterface.OnClickListener() {
    	    	    @Override
    	    	    public void onClick(DialogInterface dialog, int item) {
    					if (item == suggestionCount) {
    						suggestions.increaseCostsLimit();
    						showRecentCosts(view);
    					} else {
    						costEdit.setText(AppCore.formatNumber(costs[item]));
    						updateButtons();
    					}
    	    	    }
    	    	});
    	    	AlertDialog dialog = builder.create();
    	    	dialog.show();
			}
		});
               
        // Like the name and volume fields, the strength field and the date and time buttons
        // refresh the button state on each focus change.
        alcoholEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        dateButton.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        timeButton.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        finishTimeButton.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateButtons();
			}
        });
        
        updateButtons();
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // The ids match the showDialog calls: 0 is the start date, 1 the start time and 2 the
        // finish time. Any other id returns null.
        switch (id) {
        case 0:
	        dialog = new DatePickerDialog(this, dateSetListener,
	        		startCalendar.get(Calendar.YEAR),
	        		startCalendar.get(Calendar.MONTH),
	        		startCalendar.get(Calendar.DAY_OF_MONTH));
	        break;
        case 1:
        	dialog = new TimePickerDialog(this, startTimeSetListener,
					startCalendar.get(Calendar.HOUR_OF_DAY),
					startCalendar.get(Calendar.MINUTE),
					AppCore.is24HourClock(this));
        	break;
        case 2:
        	// The finish-time dialog is kept in finishTimePickerDialog so clampEndTime can update it
        	// later.
        	finishTimePickerDialog = new TimePickerDialog(this, endTimeSetListener,
			endCalendar.get(Calendar.HOUR_OF_DAY),
			endCalendar.get(Calendar.MINUTE),
			AppCore.is24HourClock(this));
        	dialog = finishTimePickerDialog;
        	break;
        }
        return dialog;
    }
}
