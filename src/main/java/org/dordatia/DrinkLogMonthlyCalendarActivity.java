/*
 * Shows the monthly calendar layout, unless ensureMainActivity returns true, in which case the
 * activity closes at once.
 */
package org.dordatia;

import android.app.Activity;
import android.os.Bundle;

public class DrinkLogMonthlyCalendarActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppCore.ensureMainActivity(this)) {
      finish();
      return;
    }
    setContentView(R.layout.drink_log_monthly_calendar);
  }
}
