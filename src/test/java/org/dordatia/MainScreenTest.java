package org.dordatia;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void launcherOpensMainScreenWithItsTexts() {
        DordaTiaAdSupportedActivity activity =
                Robolectric.buildActivity(DordaTiaAdSupportedActivity.class).setup().get();
        TextView bac = activity.findViewById(R.id.currentBac);
        assertTrue(bac.getText().toString(), bac.getText().length() > 0);
        TextView add = activity.findViewById(R.id.addDrink);
        assertTrue(add.getText().toString().contains("Add"));
    }
}
