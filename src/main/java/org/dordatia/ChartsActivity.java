/*
 * Shows a tab host with daily, weekly and monthly tabs, each running ConsumptionChartActivity with
 * a "mode" extra holding the PeriodColor name, and opens on the daily tab. As in the other
 * activities, it closes at once when ensureMainActivity returns true.
 */
package org.dordatia;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

public class ChartsActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppCore.ensureMainActivity(this)) {
            finish();
            return;
        }

        setContentView(R.layout.charts);

        Resources resources = getResources();
        TabHost tabHost = getTabHost();

        // Each tab gets its own Intent so that its "mode" extra is not shared; the value is the
        // enum name as a string.
        Intent intent = new Intent().setClass(this, ConsumptionChartActivity.class);
        intent.putExtra("mode", PeriodColor.DAILY.name());
        tabHost.addTab(tabHost.newTabSpec("daily").setIndicator(getString(R.string.DailyStats),
                resources.getDrawable(R.drawable.tab_selector_daily)).setContent(intent));

        intent = new Intent().setClass(this, ConsumptionChartActivity.class);
        intent.putExtra("mode", PeriodColor.WEEKLY.name());
        tabHost.addTab(tabHost.newTabSpec("weekly").setIndicator(getString(R.string.WeeklyStats),
                resources.getDrawable(R.drawable.tab_selector_weekly)).setContent(intent));

        intent = new Intent().setClass(this, ConsumptionChartActivity.class);
        intent.putExtra("mode", PeriodColor.MONTHLY.name());
        tabHost.addTab(tabHost.newTabSpec("monthly").setIndicator(getString(R.string.MonthlyStats),
                resources.getDrawable(R.drawable.tab_selector_monthly)).setContent(intent));

        tabHost.setCurrentTab(0);
    }
}
