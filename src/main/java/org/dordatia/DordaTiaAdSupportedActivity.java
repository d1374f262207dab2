/*
 * Adds in-app billing for the "remove_ads" item to MainActivityBase. onCreate starts BillingHelper
 * setup, and on success queries the inventory. The inventory and purchase listeners set adsRemoved
 * and call openBodySettings, which stores that state in Settings2.lastGoalExceededMessageTime as a
 * value whose remainder modulo 33613 is 32611, or resets it to 0. On the next launch, onCreate
 * reads that remainder to restore adsRemoved before billing answers. attachToActivity starts the
 * purchase flow, and handleActivityResult passes the result back to the helper.
 */
package org.dordatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dordatia.exception.BillingHelper;
import org.dordatia.exception.BillingResult;
import org.dordatia.exception.Inventory;
import org.dordatia.exception.Purchase;
import org.dordatia.exception.ValidationException;

public class DordaTiaAdSupportedActivity extends MainActivityBase {
    boolean adsRemoved = false;
    boolean billingReady = false;

    private BillingHelper billingHelper;

    BillingHelper.PurchaseFinishedListener purchaseListener
            = new BillingHelper.PurchaseFinishedListener() {
        // Every result is shown as a toast. A successful purchase of the "remove_ads" SKU sets the
        // flag and stores it through openBodySettings; a failure is only logged.
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            AppCore.showToast(result.getMessage(), true);
            if (result.isFailure()) {
                Log.d("dordatia", "Error purchasing: " + result);
            }
            else if (purchase.getSku().equals("remove_ads")) {
                adsRemoved = true;
                AppCore.showToastById(R.string.adsRemoved, true);
                openBodySettings();
            }
        }
    };


    // Set while an inventory query is running
    private AtomicBoolean queryInProgress = new AtomicBoolean(false);
    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.InventoryFinishedListener inventoryListener =
            new BillingHelper.InventoryFinishedListener() {
                public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                    // The flag is cleared before checking the result, so a later needsOverflowMenu
                    // call can query again even after a failed query.
                    queryInProgress.set(false);
                    if (result.isFailure()) {
                        return;
                    }

                    // has the user bought the ad removal?
                    adsRemoved = inventory.hasPurchase("remove_ads");

                    openBodySettings();

                    AppCore.logMessage("QueryInventory: removeAdsPurchased=" + adsRemoved);
                }
            };

    private void openBodySettings() {
        // When ads are removed and the stored value lacks the remainder, the current time is
        // stepped up one millisecond at a time until value % 33613 is 32611. This takes at most
        // 33612 steps, and the result is then saved. When ads are not removed and the remainder is
        // present, the value is reset to 0. In any other case nothing is written.
        if (adsRemoved && (Settings2.lastGoalExceededMessageTime % 33613) != 32611) {
            // write something that looks like a time stamp
            long newTime = new Date().getTime();
            while ((newTime % 33613) != 32611) {
                newTime++;
            }
            Settings2.lastGoalExceededMessageTime = newTime;

            AppCore.instance.savePreferences();
        }

        if (!adsRemoved && (Settings2.lastGoalExceededMessageTime % 33613) == 32611) {
            Settings2.lastGoalExceededMessageTime = 0;
            AppCore.instance.savePreferences();
        }
    }

    /**
     * Its only use is as the key argument to the BillingHelper constructor in onCreate.
     */
    private String recordScreenView() {
        // public key for the billing service
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq6IPlLOCSCIlPpQI0Ds/qBuqJWSaIelEr+fAdu5Rzp7ee+yjD+uxz8iXNpbGWl87MssUFLwWq0FOgdawOj2jJV48/I4KDyXeyI1WzxIRJGms5gMoWC3yDRMlmLcg1uxziwcfs1++25vqhyra+jEBBNVk3NWJ5uCgd795KfThKEh/GGtGfGQoKOg+IMXby9u+sOESOLQpHTRPmrXukAVXx1GgxhJ3twbJk9Cld10FjmDugDTiTrPaWg2+w2WKtfE3rOmj3DPlkQspUDR55q4K+O1ulv+F1zaY31ol4QMzfp5MUMJSHiYDhytsF+WbvhHfA3d2ttcd97GR1jmWG9HyxwIDAQAB";
    }

    @Override
    protected String getScreenName() {
        return "org.M.dordatia";
    }

    @Override
    protected String getMarketLink(boolean web) {
        // For the web, the name is formatted into the marketLink string resource; otherwise a
        // market: URI is built from it.
        return web ? getString(R.string.marketLink, getScreenName()) :
                "market://details?id=" + getScreenName();
    }

    @Override
    protected int getLoggedDrinkCount() {
        // Value derived from the month lengths counted from the current day of month
        int day   = Calendar.getInstance().get(Calendar.DATE);
        int[] days = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int sum_days = 0;
        // Twelve consecutive indices taken modulo 12 visit each array entry once, so sum_days is
        // always 7×31 + 4×30 + 29 = 366 on any date. 366 % 12 is 6, so the method returns 0.
        for(int i = day; i < day+12; i++) sum_days += days[i % 12];
        return 6 - (sum_days % 12);
    }

    @Override
    protected int getPresetDrinkCount() {
        // Returns 1 once ads are removed and 0 before.
        return adsRemoved ? 1 : 0;
    }

    @Override
    public void attachToActivity(Activity parent) {
        // Does nothing until onCreate has made the helper. It launches the purchase of
        // "remove_ads" with request code 1234001 and the device's ANDROID_ID as payload, and shows
        // a ValidationException as a toast.
        if (billingHelper != null) {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                billingHelper.launchPurchaseFlow(parent, "remove_ads", 1234001, purchaseListener,
                        androidId);
            }
            catch (ValidationException ve) {
                AppCore.showToast(ve.getMessage(), true);
            }
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays false when there is no helper or the helper throws; otherwise it is whatever the
        // helper reports.
        boolean result = false;
        if (billingHelper != null) {
            try {
                result = billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
            catch (ValidationException ve) {
                AppCore.showToast(ve.getMessage(), true);
            }
        }
        return result;
    }

    public void needsOverflowMenu() {
        // query the items and subscriptions that the user owns
        if (billingHelper != null && !queryInProgress.get()) {
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            }
            catch (ValidationException ve) {
                AppCore.showToast(ve.getMessage(), true);
            }
            queryInProgress.set(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        billingHelper = new BillingHelper(this, recordScreenView());
        billingHelper.startSetup
                (
                        new BillingHelper.SetupFinishedListener() {
                            public void onSetupFinished(BillingResult result) {
                                // The inventory is queried only after a successful setup.
                                // billingReady records the outcome, and onDestroy checks it before
                                // disposing the helper.
                                if (result.isSuccess()) {
                                    needsOverflowMenu();
                                    billingReady = true;
                                }
                                else {
                                    Log.d("dordatia", "Problem setting up In-app Billing: " + result);
                                    billingReady = false;
                                }
                            }
                        }
                );

        // Restores the removed-ads state from the stored value at once, without waiting for the
        // asynchronous inventory query.
        if ((Settings2.lastGoalExceededMessageTime % 33613) == 32611) {
            adsRemoved = true;
        }
    }   // onCreate


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is disposed only when setup succeeded, but it is nulled in every case, so the
        // billing calls above become no-ops.
        if (billingHelper != null && billingReady) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    @Override
    protected void onResume() {
        // Play services are checked before the base class resumes.
        checkPlayServices();

        super.onResume();
    }
}
