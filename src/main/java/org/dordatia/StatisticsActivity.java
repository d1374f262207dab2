/*
 * Hosts the statistics screens as four tabs: totals, then daily, weekly and monthly results, all
 * three shown by DailyResultsActivity. The period tabs differ only in the "mode" extra, which
 * carries the name of a PeriodColor constant. Daily statistics are calculated once in onCreate
 * before any tab is added, and the totals tab is selected at the end.
 */
package org.dordatia;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class StatisticsActivity  extends TabActivity {
	private void loadStatistics() {
		AppCore.instance.dailyStats.reload();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// When AppCore.ensureMainActivity returns true the activity finishes before calculating
		// statistics or building tabs.
		if(AppCore.ensureMainActivity(this)) {
			finish();
			return;
		}
        loadStatistics();

        setContentView(R.layout.statistics);
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, TotalStatsActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("totals").setIndicator(getString(R.string.totalStats),
                          res.getDrawable(R.drawable.tab_selector_totals))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, DailyResultsActivity.class);
        // The extra holds the enum constant's name as a string, for example "DAILY".
        intent.putExtra("mode", PeriodColor.DAILY.name());
        spec = tabHost.newTabSpec("daily").setIndicator(getString(R.string.DailyStats),
                          res.getDrawable(R.drawable.tab_selector_daily))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, DailyResultsActivity.class);
        intent.putExtra("mode", PeriodColor.WEEKLY.name());
        spec = tabHost.newTabSpec("weekly").setIndicator(getString(R.string.WeeklyStats),
                          res.getDrawable(R.drawable.tab_selector_weekly))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, DailyResultsActivity.class);
        intent.putExtra("mode", PeriodColor.MONTHLY.name());
        spec = tabHost.newTabSpec("monthly").setIndicator(getString(R.string.MonthlyStats),
                          res.getDrawable(R.drawable.tab_selector_monthly))
                      .setContent(intent);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(0);
    }
}
