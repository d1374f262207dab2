/*
 * Shows summary statistics over the per-day entries from the app's daily stats: average
 * consumption per day and per drinking day, the highest day, the highest 7-day and 30-day windows,
 * the highest BAC, day counts, drink count and costs. onCreate collects totals and maxima in a
 * single pass over the entries, then fills each pair of text views. Where there are no days, or
 * too few for a window, it shows the not-applicable string instead. maxWindowConsumption slides a
 * fixed-length window over the entries and reports the window's dates through Date objects
 * supplied by the caller. The two cost rows are hidden when cost tracking is off.
 */
package org.dordatia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class TotalStatsActivity extends Activity {
	
	/** Goes through all days recorded in dailyStats and
	 * calculates the maximum alcohol consumption for
	 * a window with the specified length. If there is
	 * not enough data to apply the window, this method
	 * will return -1.
	 * @param startDate After calling this method, it will
	 * 	contain the start date of the first window (interval)
	 * 	of length windowDays for which the maximum consumption
	 * 	was detected.
	 * @param endDate Will contain the end date of the first
	 * 	window of length windowDays that achieved the highest
	 * 	consumption.
	 */
	private double maxWindowConsumption(
			Collection<DailyStats.DayEntry> dailyStats,
			final int windowDays,
			Date startDate,
			Date endDate) {
		
		// Copy to modifiable array list
		List<DailyStats.DayEntry> list = new ArrayList<DailyStats.DayEntry>(dailyStats);
		// With fewer entries than windowDays no window fits, so the method returns -1 and leaves
		// both Date arguments unchanged.
		int size = list.size();
		double max = -1;
		if (size >= windowDays) {
			// Find the window that results in the highest consumption
			for (int i = 0; i <= size - windowDays; i++) {
				// Set start as the date with the highest consumption
				double sum = 0;
				// Sums windowDays consecutive entries in collection order, starting at i; with 10
				// entries and a 7-day window, i runs from 0 to 3, giving four windows.
				for (int j = i; j < i + windowDays; j++) {
					sum += list.get(j).getAlcoholUnits();
				}
				// Strict > keeps the earliest of several windows that share the same largest sum.
				if (sum > max) {
					max = sum;
					startDate.setTime(list.get(i).getDate().getTime());
				}
			}
			assert max > -1;
			// The end date is the start plus windowDays - 1 days on the user's calendar, so a
			// 7-day window starting on the 3rd ends on the 9th.
			java.util.Calendar calendar = AppCore.instance.getUserCalendar();
			calendar.setTime(startDate);
			calendar.add(java.util.Calendar.DAY_OF_YEAR, windowDays - 1);
			endDate.setTime(calendar.getTimeInMillis());
		}
		return max;
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// When ensureMainActivity returns true, the activity closes before setting a layout or
		// computing anything.
		if (AppCore.ensureMainActivity(this)) {
			finish();
			return;
		}
    	setContentView(R.layout.total_stats);
		
    	// Get the daily consumption graph data
    	Collection<DailyStats.DayEntry> dailyConsumption = AppCore.instance.dailyStats.getEntries();
    	
    	// Calculate additional statistics
    	double maxDailyConsumption = -1;
    	// The maxima start at -1, so the first entry with a value of 0 or more sets its date. The
    	// dates remain null only when there are no entries, and they are read only when
    	// numberOfDays > 0.
    	Date maxDailyConsumptionDate = null;
    	int numberOfDays = dailyConsumption.size();
    	int zeroDaysCount = 0;
    	double maxDailyBAC = -1;
    	Date maxDailyBACDate = null;
    	
    	double totalConsumption = 0;
    	double totalCosts = 0;
    	for (DailyStats.DayEntry entry : dailyConsumption) {
    		totalConsumption += entry.getAlcoholUnits();
    		totalCosts += entry.getCost();
    		if (entry.getAlcoholUnits() > maxDailyConsumption) {
    			maxDailyConsumption = entry.getAlcoholUnits();
    			maxDailyConsumptionDate = entry.getDate();
    		}
    		
    		if (entry.getBac() > maxDailyBAC) {
    			maxDailyBAC = entry.getBac();
    			maxDailyBACDate = entry.getDate();
    		}
    		
    		// Only an exact 0 counts as a zero day; this count drives the drinking-day averages
    		// and the zero-day percentage.
    		if (entry.getAlcoholUnits() == 0) zeroDaysCount++;
    	}
 
		TextView textView;
		
		// Average daily consumption
    	textView = (TextView)findViewById(R.id.AverageDailyConsumption2);
    	if (numberOfDays > 0) {
    		// Passes the total together with the day count, so formatWithGoal receives the whole
    		// period rather than a precomputed average.
    		textView.setText(UnitConverter.formatWithGoal(totalConsumption, numberOfDays));
    	} else {
    		textView.setText(R.string.notApplicable);
    	}

    	// Average consumption per drinking day
    	textView = (TextView)findViewById(R.id.AverageDrinkingDayConsumption2);
    	// Drinking days are the days with nonzero units. For example, 30 days with 12 zero days
    	// gives 18, and a total of 360 then averages 20 per drinking day.
    	int drinkingDaysCount = numberOfDays - zeroDaysCount;
    	if (drinkingDaysCount > 0) {
	    	double avgDrinkingDayConsumption = totalConsumption / drinkingDaysCount;
	    	textView.setText(UnitConverter.formatGramsWithUnit(avgDrinkingDayConsumption)
	    			+ getString(R.string.perDayShort));
    	} else {
    		textView.setText(R.string.notApplicable);
    	}
		
		// Max. daily alcohol consumption
    	TextView maxDailyConsumptionDateText = (TextView)findViewById(R.id.MaxDailyConsumption1);
		TextView maxDailyConsumptionText = (TextView)findViewById(R.id.MaxDailyConsumption2);
		if (numberOfDays > 0) {
			maxDailyConsumptionDateText.setText(AppCore.formatDateLong(this, maxDailyConsumptionDate));
			maxDailyConsumptionText.setText(UnitConverter.formatGramsWithUnit(maxDailyConsumption)
							+ getString(R.string.perDayShort));
		} else {
			maxDailyConsumptionDateText.setText(R.string.notApplicable);
			maxDailyConsumptionText.setText(R.string.notApplicable);
		}
		
		// Max. 7-day alcohol consumption
		Date max7DaysDate = new Date();
		Date max7DaysEndDate = new Date();
		final int numberOfGraphDaysToUse = 7;
    	TextView max7DayConsumptionDateText = (TextView)findViewById(R.id.Max7DayConsumption1);
		TextView max7DayConsumptionText = (TextView)findViewById(R.id.Max7DayConsumption2);
		// Returns -1 when there are fewer than 7 entries, which the >= 0 test below turns into
		// not-applicable.
		double maxMultiDayConsumption = maxWindowConsumption(dailyConsumption, numberOfGraphDaysToUse, max7DaysDate, max7DaysEndDate);
		if (maxMultiDayConsumption >= 0) {
			// Only the window's start date is displayed.
			max7DayConsumptionDateText.setText(AppCore.formatDateLong(this, max7DaysDate));
			max7DayConsumptionText.setText(UnitConverter.formatWithGoal(maxMultiDayConsumption, numberOfGraphDaysToUse));    						
		} else {
			max7DayConsumptionDateText.setText(R.string.notApplicable);
			max7DayConsumptionText.setText(R.string.notApplicable);
		}
	
		// Max. 30-day alcohol consumption
		Date max30DaysDate = new Date();
		Date max30DaysEndDate = new Date();
    	TextView max30DayConsumptionDateText = (TextView)findViewById(R.id.Max30DayConsumption1);
		TextView max30DayConsumptionText = (TextView)findViewById(R.id.Max30DayConsumption2);
		// Same as the 7-day case; the 30-day window needs at least 30 entries.
		double max30DayConsumption = maxWindowConsumption(dailyConsumption, 30, max30DaysDate, max30DaysEndDate);
		if (max30DayConsumption >= 0) {
			max30DayConsumptionDateText.setText(AppCore.formatDateLong(this, max30DaysDate));
			max30DayConsumptionText.setText(UnitConverter.formatWithGoal(max30DayConsumption, 30));    						
		} else {
			max30DayConsumptionDateText.setText(R.string.notApplicable);
			max30DayConsumptionText.setText(R.string.notApplicable);
		}
    		    		
    	// Maximum daily BAC
    	TextView maxDailyBACDateTextView = (TextView)findViewById(R.id.MaxDailyBAC1);
		TextView maxDailyBACTextView = (TextView)findViewById(R.id.MaxDailyBAC2);
		if (numberOfDays > 0) {
			maxDailyBACDateTextView.setText(AppCore.formatDateLong(this, maxDailyBACDate));
			maxDailyBACTextView.setText(UnitConverter.formatConcentration(maxDailyBAC));
		} else {
			maxDailyBACDateTextView.setText(R.string.notApplicable);
			maxDailyBACTextView.setText(R.string.notApplicable);
		}
		
		// Drinking days
    	TextView totalDaysDateTextView = (TextView)findViewById(R.id.TotalDays1);
		TextView totalDaysTextView = (TextView)findViewById(R.id.TotalDays2);
		if (numberOfDays > 0) {
			// The first column of this row is left blank.
			totalDaysDateTextView.setText("");
			totalDaysTextView.setText(getResources().getQuantityString(R.plurals.days, numberOfDays, numberOfDays));
		} else {
			totalDaysDateTextView.setText("");
			totalDaysTextView.setText(R.string.notApplicable);
		}
		
		// Zero-days
    	TextView zeroDaysPercentageTextView = (TextView)findViewById(R.id.TotalZeroDays1);
		TextView zeroDaysTextView = (TextView)findViewById(R.id.TotalZeroDays2);

		if (numberOfDays > 0) {
			// For example, 3 zero days out of 12 gives 25.0, shown as "25.00 %", where %% prints a
			// literal percent sign.
			double zeroDaysPercentage = 100.0 * zeroDaysCount / numberOfDays;
			zeroDaysPercentageTextView.setText(String.format("%1$.2f %%", zeroDaysPercentage));
			zeroDaysTextView.setText(getResources().getQuantityString(R.plurals.days, zeroDaysCount, zeroDaysCount));
		} else {
			zeroDaysPercentageTextView.setText("");
			zeroDaysTextView.setText(R.string.notApplicable);
		}

		// Total number of drinks
    	TextView totalDrinkAmountTextView = (TextView)findViewById(R.id.TotalDrinks1);
		TextView totalDrinkCountTextView = (TextView)findViewById(R.id.TotalDrinks2);
		totalDrinkAmountTextView.setText(
				UnitConverter.formatGramsWithUnit(totalConsumption));
		// The drink count comes from the number of drink log entries, not from the daily entries
		// used above.
		totalDrinkCountTextView.setText(AppCore.getPluralStringByCount(
				R.plurals.drinks,
				AppCore.instance.drinkLog.size(),
				AppCore.instance.drinkLog.size()));
	
		// Total costs
    	TextView totalCostsDateTextView = (TextView)findViewById(R.id.TotalCosts1);
    	TextView totalCostsTextView = (TextView)findViewById(R.id.TotalCosts2);
    	// When tracking is off, the label and both value views are set to GONE so the whole row
    	// disappears from the layout.
    	if (Settings2.trackCosts) {
	    	totalCostsDateTextView.setText("");
	    	totalCostsTextView.setText(AppCore.formatMoney(totalCosts));
    	} else {
    		findViewById(R.id.TotalCostsLabel).setVisibility(View.GONE);
    		totalCostsDateTextView.setVisibility(View.GONE);
    		totalCostsTextView.setVisibility(View.GONE);
    	}
			
		// Cost per drinking day
    	TextView costsPerDrinkingDayDateTextView = (TextView)findViewById(R.id.CostPerDrinkingDay1);
    	TextView costsPerDrinkingDayTextView = (TextView)findViewById(R.id.CostPerDrinkingDay2);
    	if (Settings2.trackCosts) {
			costsPerDrinkingDayDateTextView.setText("");
			int drinkingDays = numberOfDays - zeroDaysCount;
			// Guards the division; for example, costs of 90 over 6 drinking days show as 15.
			if ((drinkingDays > 0)) {
				costsPerDrinkingDayTextView.setText(
						AppCore.formatMoney((totalCosts / (numberOfDays - zeroDaysCount))));
			} else {
				costsPerDrinkingDayTextView.setText(R.string.notApplicable);
			}
    	} else {
    		findViewById(R.id.CostPerDrinkingDayLabel).setVisibility(View.GONE);
    		costsPerDrinkingDayDateTextView.setVisibility(View.GONE);
    		costsPerDrinkingDayTextView.setVisibility(View.GONE);
    	}
    }
}
