/*
 * Stand-in for the store's inventory of owned items (the billing service is outside this
 * project). The stand-in never adds a purchase itself: the inventory stays empty, i.e. unpaid.
 */
package org.dordatia.exception;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
