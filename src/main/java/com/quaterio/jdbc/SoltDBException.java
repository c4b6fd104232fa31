/*
 * Wraps SQLException and IOException, and reports invalid arguments such as null ids or empty
 * where strings.
 */
package com.quaterio.jdbc;

// Runtime Exception
public class SoltDBException  extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public SoltDBException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public SoltDBException(String message) {
		super(message);
	}

	public SoltDBException(Throwable cause) {
		super(cause);
	}

}
