package com.pg.exception;

/**
 * Thrown when the client can no longer be written to during a restore.
 */
public class BlukryptClientAbortException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BlukryptClientAbortException(String message, Throwable cause) {
		super(message, cause);
	}
}
