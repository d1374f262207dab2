/*
 * Lists up to 50 recent drink entries from AppCore, sorted by the order saved in
 * Settings2.recentDrinkSorting. Each DrinkPreset is bound through a SimpleAdapter by its Name,
 * Volume, Percentage and Cost keys. Tapping a row opens EditDrinkEntry prefilled from that entry;
 * an OK result is passed up, to the hosting tab activity when there is one, and the list closes.
 * The options menu changes and saves the sort order, resorting in place.
 */
package org.dordatia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.Collections;
import java.util.List;

public class RecentDrinksListActivity extends ListActivity {
	List<DrinkPreset> drinks;
	SimpleAdapter adapter;

	/**
	 * Sorts the list in place, so the adapter, which holds the same list, only needs notifying.
	 * The guard checks that AppCore's preset collection is non-null, not the recent list itself.
	 */
	private void sortDrinks(){
		if(AppCore.instance.drinkPresets.getPresets()!=null) {
			Collections.sort(drinks, Settings2.recentDrinkSorting.getComparator());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Request code 0 is the one onActivityResult checks.
	 */
	private void startAddDrink(int pos, long id) {
		Intent intent = new Intent(this, EditDrinkEntry.class);
		DrinkPreset drinkPreset=drinks.get(pos);

		intent.putExtra("drink_name", drinkPreset.name);
		intent.putExtra("drink_volume", drinkPreset.volumeMl);
		intent.putExtra("drink_alcohol", drinkPreset.abvPercent);
		intent.putExtra("drink_cost", drinkPreset.cost);

		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the editor counts. Inside a TabActivity the parent exists and the
		// result is set there, so it reaches whoever started the tab host; then this list
		// finishes.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if(getParent()==null) {
				setResult(resultCode);
			} else {
				getParent().setResult(resultCode);
			}
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_drink_list);

		drinks=AppCore.instance.getRecentEntries(50);
        adapter=new SimpleAdapter(this, drinks, R.layout.recent_drink_list_item,
				new String[] {"Name", "Volume", "Percentage", "Cost"}, new int[] {R.id.name,R.id.volume, R.id.alcohol, R.id.cost });
		setListAdapter(adapter);

		ListView lv=this.getListView();
		// Sorted after setListAdapter because sortDrinks notifies the adapter.
		sortDrinks();
		setTitle(R.string.addItemTabRecent);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startAddDrink(position, id);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.add_recent_menu, menu);
		return true;
	}

	/**
	 * Each sort item stores its order, resorts, then saves; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.sort_name_menu:
			Settings2.recentDrinkSorting=SortOrder.NAME;
			sortDrinks();
			AppCore.instance.savePreferences();
			break;
		case R.id.sort_alcohol_menu:
			Settings2.recentDrinkSorting=SortOrder.ALCOHOL;
			sortDrinks();
			AppCore.instance.savePreferences();
			break;
		case R.id.sort_volume_menu:
			Settings2.recentDrinkSorting=SortOrder.VOLUME;
			sortDrinks();
			AppCore.instance.savePreferences();
			break;
		case R.id.sort_recent_menu:
			Settings2.recentDrinkSorting=SortOrder.RECENT;
			sortDrinks();
			AppCore.instance.savePreferences();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

}
