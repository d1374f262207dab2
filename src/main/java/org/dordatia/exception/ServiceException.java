/*
 * Checked exception wrapping a BillingResult. Each constructor funnels into the last one, which
 * takes the exception message from that result's getMessage and keeps the result for getError.
 */
package org.dordatia.exception;

public class ServiceException extends Exception {
	BillingResult error;
	
	public ServiceException(int code, String message) {
		this(new BillingResult(code, message));
	}

	public ServiceException(int code, String message, Exception cause) {
		this(new BillingResult(code, message), cause);
	}
	
	public ServiceException(BillingResult errorContainer) {
		this(errorContainer, null);
	}
	
	public ServiceException(BillingResult errorContainer, Exception cause) {
		super(errorContainer.getMessage(), cause);
		error = errorContainer;
	}

	public BillingResult getError() {
		return error;
	}
}
