/*
 * Stand-in for the store's in-app billing result (the real billing service is outside this
 * project and is not rebuilt): a response code and its message.
 */
package org.dordatia.exception;

public class BillingResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + code + " " + message;
    }
}
