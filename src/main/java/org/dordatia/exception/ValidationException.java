/*
 * Checked exception carrying only a detail message; serial warnings are suppressed.
 */
package org.dordatia.exception;

@SuppressWarnings("serial")
public class ValidationException extends Exception {

	public ValidationException(String format) {
		super(format);
	}
}
