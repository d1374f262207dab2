/*
 * Checked exception with an optional detail message and no other state.
 */
package org.dordatia.exception;

public class ProcessingException extends Exception {

	public ProcessingException() {}

	public ProcessingException(String format) {
		super(format);
	}
}
