/*
 * Stand-in for a purchase record of the store's in-app billing service (outside this project).
 */
package org.dordatia.exception;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
