/*
 * Stand-in for the in-app billing helper around the store's billing service, which is outside
 * this project and not rebuilt. Setup succeeds, the inventory holds no purchase, and a purchase
 * flow always ends unpaid with a failure result.
 */
package org.dordatia.exception;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** What the store reports as owned; nothing in this stand-in adds to it. */
    static final Inventory owned = new Inventory();

    private boolean disposed = false;

    public BillingHelper(Context context, String publicKey) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
    }

    public void queryInventoryAsync(InventoryFinishedListener listener) throws ValidationException {
        checkNotDisposed();
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."),
                owned);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) throws ValidationException {
        checkNotDisposed();
        listener.onPurchaseFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE,
                "In-app billing is not available on this device; nothing was bought."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws ValidationException {
        checkNotDisposed();
        // no purchase activity is ever started, so no result belongs to this helper
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() throws ValidationException {
        if (disposed) {
            throw new ValidationException("Billing helper was disposed.");
        }
    }
}
