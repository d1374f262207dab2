/*
 * Hosts the drink-adding lists as two tabs, presets and recent drinks, each launched with the
 * "mode" string extra copied from this activity's own intent. The tab last chosen is saved in
 * Settings2.lastAddDrinkTab on every change and reselected when the host is created.
 */
package org.dordatia;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class TabbedItemListActivity extends TabActivity {
	private void copyModeExtra(Intent fromIntent, Intent toIntent) {
		copyExtra(fromIntent, toIntent, "mode");
	}
	/**
	 * Copies one string extra; if the source has none, null is put under the same key.
	 */
	private void copyExtra(Intent fromIntent, Intent toIntent, String key) {
		toIntent.putExtra(key, fromIntent.getStringExtra(key));

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TabHost tabHost;
		Intent intent;
		TabHost.TabSpec spec;
		setContentView(R.layout.add_item);
		tabHost = getTabHost();

		Intent parentIntent=getIntent();

		intent = new Intent().setClass(this,DrinkPresetListActivity.class);
		copyModeExtra(parentIntent, intent);
		spec = tabHost.newTabSpec("presets").setIndicator(getString(R.string.addItemTabPresets))
		.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this,RecentDrinksListActivity.class);
		copyModeExtra(parentIntent, intent);
		spec = tabHost.newTabSpec("recent").setIndicator(getString(R.string.addItemTabRecent))
		.setContent(intent);
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Settings2.lastAddDrinkTab=tabHost.getCurrentTab();
				AppCore.instance.savePreferences();
			}
		});
		// Selected after the change listener is attached, so restoring a tab other than the first
		// also triggers a save.
		tabHost.setCurrentTab(Settings2.lastAddDrinkTab);
	}
}
