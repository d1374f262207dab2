/*
 * Writes the snapshot that WidgetDataStore reads: the skyline from two days back, the eight recent
 * drinks, and the last six hours' entries as presets. The file holds version 0, the skyline, then
 * two count-prefixed lists, in that order. saveData holds fileLock during the write and reports an
 * IOException as false.
 */
package org.M.dordatia.widgets;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.dordatia.AppCore;
import org.dordatia.BacSkyline;
import org.dordatia.DrinkLogEntry;
import org.dordatia.DrinkPreset;

public class WidgetDataWriter {
  /**
   * Shared with WidgetDataStore.loadFromFile, so within this process a read never overlaps a
   * write.
   */
  public static ReentrantLock fileLock = new ReentrantLock();

  public static boolean saveData(AppCore core) {
    try {
      fileLock.lock();
      final java.util.Date startAt = new java.util.Date();
      // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which fits in an int.
      startAt.setTime(startAt.getTime() - 2 * 24 * 60 * 60 * 1000);
      writeState(core, startAt, "widgetData1");
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      fileLock.unlock();
    }
  }

  public static void writeState(AppCore core, java.util.Date startAt, String fileName) throws IOException {
    BacSkyline state = new BacSkyline();
    core.logSummary.buildSkylineFrom(startAt, state);

    final List<DrinkPreset> primaryRecords = core.getRecentDrinks(8);
    final List<DrinkLogEntry> lastSixHoursEntries = new ArrayList<DrinkLogEntry>();
    core.drinkLog.collectLastSixHours(lastSixHoursEntries);

    final List<DrinkPreset> secondaryRecords = new ArrayList<DrinkPreset>(lastSixHoursEntries.size());
    for (DrinkLogEntry drinkLogEntry : lastSixHoursEntries) {
      secondaryRecords.add(drinkLogEntry.toDrinkPreset());
    }

    // MODE_PRIVATE replaces any existing file rather than appending to it.
    try (FileOutputStream fos = core.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)) {
      DataOutputStream dos = new DataOutputStream(fos);

      dos.writeInt(0);
      state.write(dos);

      writeRecords(dos, primaryRecords);
      writeRecords(dos, secondaryRecords);

      dos.flush();
      dos.close();
    }
  }

  /**
   * Count first, then each preset, the order readRecords expects.
   */
  private static void writeRecords(DataOutputStream dos, List<DrinkPreset> records) throws IOException {
    dos.writeInt(records.size());
    for (DrinkPreset drinkPreset : records) {
      drinkPreset.writeTo(dos);
    }
  }
}
