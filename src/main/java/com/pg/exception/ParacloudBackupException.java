package com.pg.exception;

/**
 * Unchecked, so it is thrown with a message and a status code without a throws clause.
 */
public class ParacloudBackupException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public ParacloudBackupException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
