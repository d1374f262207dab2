/*
 * Holds the widget's copy of the data that WidgetDataWriter saves to the file widgetData1: a BAC
 * skyline and two lists of drink presets. refresh reloads Settings2 and then the file.
 * loadFromFile reads only when the file is newer than the last load. It replaces the static fields
 * only after every read succeeds, so a failed read keeps the old data. The lock shared with the
 * writer is a ReentrantLock, so it orders threads within one process only.
 */
package org.M.dordatia.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.dordatia.BacSkyline;
import org.dordatia.DrinkPreset;
import org.dordatia.Settings2;

public class WidgetDataStore {
  public static BacSkyline state = new BacSkyline();
  public static List<DrinkPreset> primaryRecords = new ArrayList<DrinkPreset>();
  public static List<DrinkPreset> secondaryRecords = new ArrayList<DrinkPreset>();
  /**
   * True until a refresh succeeds; while it is true, loadFromFile waits for the lock instead of
   * trying once.
   */
  public static boolean firstLoadPending = true;

  /**
   * Starts at the epoch so any existing file counts as newer; a missing file reports lastModified
   * 0, returns false and is taken as loaded.
   */
  public static Date lastLoadTime = new Date(0);

  public static void refresh(Context context) {
    // Load Settings2 from the shared preferences
    final SharedPreferences prefs = context.getSharedPreferences("dordatia_settings", Context.MODE_MULTI_PROCESS);
    Settings2.load(context, prefs);

    boolean loadedFile = false;
    try {
      WidgetDataStore.loadFromFile(context, WidgetDataWriter.fileLock, !firstLoadPending);
      loadedFile = true;
    } catch (IOException e) {
    } catch (FileLockedException e) {
      Log.w("dordatia", "FileLockedException on widgetData1");
      // On the first load a busy lock is a failure; afterwards it is treated as loaded so
      // firstLoadPending stays false.
      loadedFile = !firstLoadPending;
    }
    // An IOException leaves loadedFile false, so the next refresh retries with a blocking lock.
    if (loadedFile)
      firstLoadPending = false;
  }

  public static boolean loadFromFile(Context context, Lock lock, boolean tryLockOnly)
          throws IOException, FileLockedException {
    long fileTime = context.getFileStreamPath("widgetData1").lastModified();
    if (fileTime <= lastLoadTime.getTime())
      return false;

    // True means non-waiting: fail immediately when the writer holds the lock.
    if (tryLockOnly) {
      if (!lock.tryLock())
        throw new FileLockedException();
    } else {
      lock.lock();
    }

    try (FileInputStream fis = context.openFileInput("widgetData1")) {
      BufferedInputStream bis = new BufferedInputStream(fis);
      DataInputStream dis = new DataInputStream(bis);

      int version = dis.readInt();
      // The writer stores version 0; a higher version returns false without updating lastLoadTime,
      // and the finally block still unlocks.
      if (version > 0)
        return false;

      BacSkyline tmpState = new BacSkyline();
      tmpState.read(dis);

      List<DrinkPreset> tmpPrimaryRecords = readRecords(dis);
      List<DrinkPreset> tmpSecondaryRecords = readRecords(dis);

      dis.close();

      state = tmpState;
      primaryRecords = tmpPrimaryRecords;
      secondaryRecords = tmpSecondaryRecords;
      lastLoadTime.setTime(fileTime);
    } finally {
      lock.unlock();
    }
    return true;
  }

  private static List<DrinkPreset> readRecords(DataInputStream dis) throws IOException {
    int count = dis.readInt();
    List<DrinkPreset> presets = new ArrayList<DrinkPreset>(count);
    for (; count > 0; --count) {
      presets.add(new DrinkPreset(dis));
    }
    return presets;
  }
}
