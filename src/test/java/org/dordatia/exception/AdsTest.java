/*
 * Checks, under Robolectric, where the main activity puts its ad banner and how the remove-ads
 * preference reacts to the shared static BillingHelper.owned inventory. Each test starts from
 * TestApp.reset(). The paid test puts a remove_ads purchase into that inventory before the
 * activity starts, and tearDown takes it out again. bannerAt finds the banner by scanning the
 * children of mainLayout.
 */
package org.dordatia.exception;

import android.view.ViewGroup;

import org.dordatia.DordaTiaAdSupportedActivity;
import org.dordatia.OtherSettingsScreen;
import org.dordatia.R;
import org.dordatia.SettingsTest;
import org.dordatia.TestApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad banner and the remove-ads purchase, with the billing stand-in unpaid and, set by this test alone, paid. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    @After
    public void tearDown() {
        // BillingHelper.owned is static, so without this the paid state would carry into later
        // tests; removing a key that is absent changes nothing.
        BillingHelper.owned.purchases.remove("remove_ads");
    }

    /** @return the position of the ad banner in the main layout, or -1 when none is shown. */
    static int bannerAt(DordaTiaAdSupportedActivity main) {
        ViewGroup layout = main.findViewById(R.id.mainLayout);
        // Returns the index of the first AdView child, so -1 means no banner child at all.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof com.google.android.gms.ads.AdView) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void unpaidBannerShowsWhereChosenAndPurchaseFlowLeavesIt() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        OtherSettingsScreen other = SettingsTest.open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        SettingsTest.change(other, "adBannerOnTop", true);
        SettingsTest.close(main, other);
        // With adBannerOnTop set to true, the banner is expected as the first child, at index 0.
        assertEquals(0, bannerAt(main));

        other = SettingsTest.open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        SettingsTest.change(other, "adBannerOnTop", false);
        android.preference.Preference removeAds = other.findPreference("removeAds");
        assertTrue(removeAds.isEnabled());
        // Calls the listener directly rather than simulating a tap; the toast is expected to carry
        // the unpaid purchase-flow message.
        removeAds.getOnPreferenceClickListener().onPreferenceClick(removeAds);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("nothing was bought"));
        SettingsTest.close(main, other);
        ViewGroup layout = main.findViewById(R.id.mainLayout);
        // With adBannerOnTop set to false, the banner is expected as the last child: for 3
        // children, index 2.
        assertEquals(layout.getChildCount() - 1, bannerAt(main));
        assertEquals(1, main.getAdBannerState());
    }

    @Test
    public void paidStandInRemovesBannerAndDisablesRemoveAds() {
        // The purchase must be in place before startMain, so the inventory seen at start already
        // holds it.
        BillingHelper.owned.purchases.put("remove_ads", new Purchase("remove_ads"));
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        assertEquals(-1, bannerAt(main));
        assertEquals(0, main.getAdBannerState());
        OtherSettingsScreen other = SettingsTest.open(main, R.string.main_menu_other, OtherSettingsScreen.class);
        assertFalse(other.findPreference("removeAds").isEnabled());
        assertFalse(other.findPreference("adBannerOnTop").isEnabled());
    }
}
