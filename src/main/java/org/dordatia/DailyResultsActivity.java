/*
 * Shows drinking totals per day, week or month in a list, and can export the same rows as a
 * tab-separated text file. The "mode" extra is parsed into a PeriodColor in onCreate. It picks the
 * rows shown and, later in onOptionsItemSelected, the file prefix, column headers and rows
 * written, so onCreate must run before the export menu is used. Daily rows come straight from the
 * shared daily stats, while weekly and monthly rows are summarized on request. Whether a cost
 * column appears in the list and in the file depends on Settings2.trackCosts when each is built.
 */
package org.dordatia;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DailyResultsActivity extends ListActivity {
  /**
   * Set in onCreate and read by RefreshHandler, so the delayed refresh relies on onCreate having
   * run first.
   */
  SimpleAdapter _adapter = null;
  PeriodColor _mode;

  // Refreshes the list once, after the given delay.
  private class RefreshHandler extends Handler {
    final ListView view;

    public RefreshHandler(ListView view, int delay) {
      this.view = view;
      // Posting from the constructor means creating the handler is enough to schedule its single
      // refresh; the message itself carries nothing and is ignored.
      sendEmptyMessageDelayed(0, delay);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      _adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Schedules one refresh 500 ms after the window is attached; the handler needs no other
    // reference to do its work.
    new RefreshHandler(getListView(), 500);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.daily_results);

    // The intent must carry extras with a "mode" string, and valueOf throws unless that string
    // names a PeriodColor constant.
    _mode = PeriodColor.valueOf(getIntent().getExtras().getString("mode"));
    List days = null;

    switch (_mode) {
    case DAILY:
      Collection<DailyStats.DayEntry> entries = AppCore.instance.dailyStats.getEntries();
      // Copies the entries into a List because SimpleAdapter takes a List while getEntries returns
      // a Collection; row order follows the collection's iteration order.
      ArrayList<DailyStats.DayEntry> dayList = new ArrayList<DailyStats.DayEntry>(entries.size());
      for (DailyStats.DayEntry e : entries)
        dayList.add(e);
      days = dayList;
      break;
    case WEEKLY:
    case MONTHLY:
      // Weekly and monthly rows are built fresh here, so the list is a snapshot taken when the
      // activity is created.
      days = AppCore.summarizePeriods(_mode);
      break;
    default:
      throw new AssertionError();
    }

    // The two layouts differ in the date key ("DateAndWeekDay" with costs, "Date" without) and in
    // the extra "Cost" column. Keys and view ids pair up by position, so each key array must match
    // its id array in length and order.
    if (Settings2.trackCosts)
      _adapter = new SimpleAdapter(this, days,
          R.layout.daily_results_list_item, new String[] { "DateAndWeekDay",
              "PureAlcohol", "InBlood", "GoalPercentage", "Liquid", "Cost" },
          new int[] { R.id.date, R.id.pure_alcohol, R.id.max_in_blood,
              R.id.goal, R.id.liquid, R.id.cost });
    else
      _adapter = new SimpleAdapter(this, days,
          R.layout.daily_results_list_item_no_cost, new String[] { "Date",
              "PureAlcohol", "InBlood", "GoalPercentage", "Liquid" },
          new int[] { R.id.date, R.id.pure_alcohol, R.id.max_in_blood,
              R.id.goal, R.id.liquid });
    setListAdapter(_adapter);

    ListView lv = getListView();
    lv.setTextFilterEnabled(true);
    // ALWAYS_SCROLL keeps the list scrolled to its end when the data changes, including after the
    // delayed refresh.
    lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.daily_results_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.export_log) {
      File dir = AppCore.getAppDirectory();
      // Without an app directory nothing is written, and the menu item is still reported as
      // handled.
      if (dir == null)
        return true;

      String filePrefix = null;
      String firstColumn = null;
      String alcoholColumn = null;

      // Raw Collection because daily entries and summarized periods come from different calls; the
      // write loop below casts both to DrinkRecord.
      Collection results = null;

      switch (_mode) {
      case DAILY:
        filePrefix = "daily-";
        firstColumn = getString(R.string.date);
        alcoholColumn = getString(R.string.pureAlcoholWithUnit, Settings2.pureAlcoholUnit.getName());
        results = AppCore.instance.dailyStats.getEntries();
        break;
      case WEEKLY:
        filePrefix = "weekly-";
        firstColumn = getString(R.string.weekOf);
        alcoholColumn = getString(R.string.pureAlcoholWithUnitPerDay, Settings2.pureAlcoholUnit.getName());
        results = AppCore.summarizePeriods(_mode);
        break;
      case MONTHLY:
        filePrefix = "monthly-";
        firstColumn = getString(R.string.month);
        alcoholColumn = getString(R.string.pureAlcoholWithUnitPerDay, Settings2.pureAlcoholUnit.getName());
        results = AppCore.summarizePeriods(_mode);
        break;
      default:
        throw new AssertionError();
      }

      // The name is the mode prefix, the current date formatted by formatIsoDate, and ".txt".
      // FileWriter truncates an existing file, so a second export of the same kind on the same day
      // replaces the first.
      String path = dir.getPath() + "/" + filePrefix
          + AppCore.formatIsoDate(new Date()) + ".txt";
      File file = new File(path);
      Writer writer = null;

      try {
        writer = new BufferedWriter(new FileWriter(file));

        // Header columns must match, in order, the values appended for each record below: first
        // column, alcohol, maximum BAC, liquid, then cost only when trackCosts is on.
        StringBuilder sb = new StringBuilder();
        sb.append(firstColumn);
        sb.append("\t");
        sb.append(alcoholColumn);
        sb.append("\t");
        sb.append(getString(R.string.maximumBacWithUnit, Settings2.bacUnit.getLabel()));

        sb.append("\t");
        sb.append(getString(R.string.totalLiquidWithUnit, Settings2.volumeUnit.getLabel()));

        if (Settings2.trackCosts) {
          sb.append("\t");
          sb.append(getString(R.string.costWithUnit, AppCore.getCurrencyLabel()));
        }
        sb.append("\n");
        writer.write(sb.toString());

        for (DrinkRecord result : (Collection<DrinkRecord>) results) {
          // One builder is reused, cleared before each row.
          sb.delete(0, sb.length());
          // The first column is the record's start date in every mode, so weekly and monthly rows
          // show the period's start under the "week of" or "month" header.
          sb.append(AppCore.formatIsoDate(result.getStartDate()));
          sb.append("\t");
          sb.append(UnitConverter.formatUnits(result.getAlcoholUnits()));
          sb.append("\t");
          sb.append(UnitConverter.formatConcentrationValue(result.getBac()));

          sb.append("\t");
          sb.append(UnitConverter.formatVolume(result.getVolumeMl()));
          if (Settings2.trackCosts) {
            sb.append("\t");
            sb.append(AppCore.formatNumber(result.getCost()));
          }

          sb.append("\n");
          writer.write(sb.toString());
        }
        // Reached only if every write succeeded; any IOException skips to the failure toast
        // instead.
        AppCore.showToast(getString(R.string.savedTo, path), true);
      }
      catch (IOException e) {
        AppCore.showToast(getString(R.string.failedToSaveTo, path), true);
      }
      finally {
        // writer stays null if opening the file failed, so there is nothing to close. Closing also
        // flushes the BufferedWriter, which is why a close failure gets its own toast.
        if (writer != null) {
          try
          {
            writer.close();
          }
          catch (IOException e)
          {
            AppCore.showToast(getString(R.string.failedToCloseFile, path), true);
          }
        }
      }
      return true;
    }
    // Any other menu item goes to the default handling.
    return super.onOptionsItemSelected(item);
  }
}
