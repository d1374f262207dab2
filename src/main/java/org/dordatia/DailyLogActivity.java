package org.dordatia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the daily drink log view, unless redirected to the main activity.
 */
public class DailyLogActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppCore.ensureMainActivity(this)) {
      finish();
      return;
    }
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().add(android.R.id.content, new DailyLogView()).commit();
    }
  }
}
