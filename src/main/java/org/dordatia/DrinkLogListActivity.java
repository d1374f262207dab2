/*
 * Lists every drink log entry, newest first, with a search box that filters the list as the user
 * types. Picking an entry ends the activity and returns that entry's id to the caller under the
 * "drinkLogEntryId" extra. putEntryExtra is public and static, so the same extra can be built
 * without an instance. The list is a copy of the shared log taken once in onCreate.
 */
package org.dordatia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrinkLogListActivity extends ListActivity {
  List<DrinkLogEntry> entries;
  private MapAdapter adapter = null;
  EditText searchInput;
  TextWatcher filterWatcher;

  public static void putEntryExtra(Intent intent, DrinkLogEntry entry) {
    if (entry == null) {
      // -1 stands for no entry, so whoever reads this extra must treat -1 as "none".
      intent.putExtra("drinkLogEntryId", -1);
    } else {
      intent.putExtra("drinkLogEntryId", entry.id);
    }
  }

  private void finishWithEntry(DrinkLogEntry entry) {
    Intent i = new Intent();
    putEntryExtra(i, entry);
    setResult(RESULT_OK, i);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When ensureMainActivity returns true, this activity closes at once and sets nothing up.
    if (AppCore.ensureMainActivity(this)) {
      finish();
      return;
    }
    setContentView(R.layout.drink_log_list);
    assert entries == null;
    entries = new ArrayList<DrinkLogEntry>();
    // Copies the shared entry set into a new list, so the reversal below reorders only this copy
    // and not the log itself.
    entries.addAll(AppCore.instance.drinkLog.getEntrySet());
    // Newest entries first.
    Collections.reverse(entries);
    adapter = new MapAdapter(this, entries,
                             R.layout.drink_log_list_item_legacy,
                             new String[] { "DateText", "NameDetail",
                                            "PureAlcoholAndCost",
                                            "TopSeparator", "BottomSeparator" },
                             new int[] { R.id.date, R.id.name,
                                         R.id.pure_alcohol_and_cost,
                                         R.id.top_separator,
                                         R.id.bottom_separator });
    setListAdapter(adapter);
    ListView lv = getListView();
    lv.setTextFilterEnabled(true);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
          // Takes the chosen entry from the adapter by the position the list view reports, and
          // returns it as the result.
          finishWithEntry((DrinkLogEntry) DrinkLogListActivity.this.adapter.getItem(position));
        }
      });

    filterWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Each text change reruns the adapter's filter with the whole current text, not just the
          // changed part.
          MapAdapter a = (MapAdapter) getListAdapter();
          Filter f = a.getFilter();
          f.filter(s);
        }
      };
    searchInput = (EditText) findViewById(R.id.inputSearch);
    searchInput.addTextChangedListener(filterWatcher);
    // Focus starts in the search field so typing filters straight away.
    searchInput.requestFocus();
  }
}
