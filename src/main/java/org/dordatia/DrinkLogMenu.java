package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

/** Provides menu options for actions managing the drink log.
 *
 */
public class DrinkLogMenu {
	
	/**
	 * Notified after the user confirms clearing and the log has been emptied.
	 */
	public static interface OnLogClearedListener {
		void onCleared();
	}
	
	private OnLogClearedListener listener;
	
	/** Day (year, month, day) passed on to the preset list when adding a drink. */
	public int[] intentExtras = null;
	
	/** Writes all entries to a file */
	private void writeLogFile(Activity a) {
		// The file name holds only the date, so a second export on the same day writes over the
		// first.
		String filePath = AppCore.getAppDirectory().getPath() + "/log-"	+ AppCore.formatIsoDate(new Date()) + ".txt";
		File txtFile = new File(filePath);
		Writer writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(txtFile));
			StringBuilder builder = new StringBuilder();
			
			// Header
			builder.append(a.getString(R.string.date));
			builder.append("\t\t");
			builder.append(a.getString(R.string.Time));
			builder.append("\t\t");
			builder.append(a.getString(R.string.Drink));
			builder.append("\t");
			builder.append(a.getString(R.string.volumeWithUnit, Settings2.volumeUnit.getSymbol()));
			builder.append("\t");
			builder.append(a.getString(R.string.alcoholContentPercentVol));
			builder.append("\t");
			builder.append(a.getString(R.string.pureAlcoholWithUnit, Settings2.pureAlcoholUnit.getName()));
			builder.append("\t");
			if (Settings2.trackCosts) {
				builder.append(a.getString(R.string.costWithUnit, AppCore.getCurrencyLabel()));
			}
			builder.append("\n");
			writer.write(builder.toString());
			
			DrinkLog drinkLog = AppCore.instance.drinkLog;
			List<CalendarDay> dayNotes = drinkLog.notes.sortedKeys();
			// The export starts at whichever is earlier, the first drink or the first day note;
			// with both empty, minDay stays Long.MAX_VALUE.
			long minDay = 0;
			long firstDrinkingDay =
					drinkLog.isEmpty() ? Long.MAX_VALUE : drinkLog.getEntries().iterator().next().getDate().getTime();
			long firstDayNoteDate =
					dayNotes.isEmpty() ? Long.MAX_VALUE : dayNotes.get(0).toMillis();
			minDay = Math.min(firstDrinkingDay, firstDayNoteDate);
			
			CalendarDay currentLogDay = new CalendarDay(minDay);
			boolean atBeginOfLog = true;
			
			for (DrinkLogEntry entry : drinkLog.getEntrySet()) {
				builder.delete(0, builder.length());
				// Insert the date (and possible note) for all days
				// up to and including the date of this entry
				CalendarDay iterDate = new CalendarDay(entry.getDate().getTime());
				// Writes a date line for every day from currentLogDay up to this entry's day, so
				// days without drinks still appear in the output.
				int compareResult = currentLogDay.compare(iterDate);
				for (; compareResult <= 0; compareResult = currentLogDay.compare(iterDate)) {
					// Print a log entry if this is not the begin of the log,
					// or the log entry corresponds to the date of the current
					// item, or the current date has a note
					if (!atBeginOfLog || compareResult == 0
							|| drinkLog.notes.hasNote(currentLogDay)) {
						appendDayLine(currentLogDay, builder);
						writer.write(builder.toString());
						builder.delete(0, builder.length());
					}
					// Advancing past the entry's day means later entries on the same day skip this
					// loop and add no second date line.
					currentLogDay = currentLogDay.nextDay();
				}
				
				atBeginOfLog = false;
				
			
				builder.append("\t\t");
				builder.append(AppCore.formatDateHourMinute(entry.getDate()));
				builder.append("\t");
				// The second time column stays empty unless the entry has an end date.
				if (entry.hasEndDateSet()) {
					builder.append(AppCore.formatDateHourMinute(entry.getDisplayDate()));
				}
				builder.append("\t");
				builder.append(entry.name);
				builder.append("\t");
				builder.append(UnitConverter.formatVolume(entry.getVolumeMl()));
				builder.append("\t");
				builder.append(UnitConverter.formatOneDecimal(entry.abvPercent));
				builder.append("\t");
				builder.append(UnitConverter.formatUnits(entry.getPureAlcohol()));
				if (Settings2.trackCosts) {
					builder.append("\t");
					builder.append(AppCore.formatNumber(entry.cost));
				}
				builder.append("\n");
				
				writer.write(builder.toString());
			}
			
			// Append entries for the remaining days up to today
			// or the last day with a note, whichever is later
			CalendarDay currentDay = new CalendarDay(new Date().getTime());
			CalendarDay endDay = currentDay;
			// The tail runs to today or to the last noted day, whichever is later, so future notes
			// still get exported.
			if (!dayNotes.isEmpty()) {
				endDay = dayNotes.get(dayNotes.size() - 1);
				if (currentDay.compare(endDay) >= 0) {
					endDay = currentDay;
				}
			}
			while (currentLogDay.compare(endDay) <= 0) {
				builder.delete(0, builder.length());
				appendDayLine(currentLogDay, builder);
				currentLogDay = currentLogDay.nextDay();
				writer.write(builder.toString());
			}
			
			AppCore.showToast(a.getString(R.string.savedTo, filePath), true);
		} catch (IOException e) {
			AppCore.showToast(a.getString(R.string.failedToSaveTo, filePath), true);
		} finally {
			// Closing in finally flushes the buffered writer on success and releases the file
			// after a failure.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					AppCore.showToast(a.getString(R.string.failedToCloseFile, filePath), true);
				}
			}
		}
	}

	/**
	 * Each date line gets its note on the same line, so newlines in the note are flattened to keep
	 * one line per day.
	 */
	private void appendDayLine(CalendarDay date, StringBuilder sb) {
		DayNotes dayLog = AppCore.instance.drinkLog.notes;
		sb.append(AppCore.formatIsoDate(new Date(date.toMillis())));
		if (dayLog.hasNote(date)) {
			sb.append("\t");
			// Replace new lines in notes with spaces
			sb.append(dayLog.getNote(date).replace('\n', ' '));
		}
		sb.append("\n");
	}
	
	/**
	 * Stored for the next add-drink action; while it stays null, the preset list opens without a
	 * preset day.
	 */
	public void setIntentExtras(int year, int month, int day) {
		intentExtras = new int[] {year, month, day};
	}

	public void inflateMenu(Menu menu, MenuInflater inflater, OnLogClearedListener listener) {
		// The listener is kept so the clear confirmation can notify the caller later.
		this.listener = listener;
		inflater.inflate(R.menu.log_menu, menu);
	}
	
    /** Handles menu selections related with drink log
     * actions like exporting the log.
     * @returns true if the menu item was handled, false for
     * the search item and for items not handled here.
     */
 	public boolean handleMenuItem(final Fragment f, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.export_log:
			writeLogFile(f.getActivity());
			break;
		case R.id.clear_log :
			int logSize = AppCore.instance.drinkLog.size();
			if (logSize == 0) {
				AppCore.showToastById(R.string.drinkLogNothingRemoved, false);
			} else if ((logSize > 5)
				&& (AppCore.instance.logSummary.bacAt(new Date()) > 1.0)) {
				String maxBAC = UnitConverter.formatConcentration(1);
				AppCore.showToast(f.getString(R.string.drinkLogNotAllowedTooDrunk, maxBAC), true);
			} else {
				final String countStr = f.getResources().getQuantityString(
						R.plurals.entries, logSize, logSize);
				AlertDialog.Builder builder = new AlertDialog.Builder(f.getActivity());
				builder.setTitle(f.getString(R.string.drinkLogRemoveNEntries, countStr));
				builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				builder.setMessage(f.getString(R.string.drinkLogAllEntriesWillBeRemoved, countStr));
				builder.setPositiveButton(
						R.string.Yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Save possibly unsaved data first
								AppCore.instance.saveLog(true, true);
								
								// Clear entries
								AppCore.instance.drinkLog.clear();
								AppCore.instance.saveDrinkLog();
								
								AppCore.showToast(
										f.getString(R.string.drinkLogEntryRemoved, countStr), true);
								if (listener != null) {
									listener.onCleared();
								}
							}
						}
				);
				builder.setNegativeButton(
						R.string.No,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing to do
							}
						}
				);
				builder.create().show();
			} // if (logSize == 0) ...
			break;
		case R.id.add_drink :
			// Start preset list activity to allow adding drinks of any preset
			Intent intent = new Intent(f.getActivity(), DrinkPresetListActivity.class);
			if (intentExtras != null) {
				DayExtras.putDayArray(intent, intentExtras);
			}
			intent.putExtra("mode", DrinkPresetListActivity.PresetListMode.ADD_DRINK.name());
			// The request codes set apart the results of the add-drink and search activities in
			// the fragment.
			f.startActivityForResult(intent, 43682);
			break;
		case R.id.search_log:
			Intent searchIntent = new Intent(f.getActivity(), DrinkLogListActivity.class);
			f.startActivityForResult(searchIntent, 43683);
			// Falls through: the search item is reported as not handled
		default:
			return false;
		}
		return true;
	}
}
