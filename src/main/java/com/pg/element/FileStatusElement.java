/*
 * Receives a download's status code; the tests expect 507 when a chunk cannot be fetched.
 */
package com.pg.element;

public class FileStatusElement {

	private int uploadStatuscode;

	public int getUploadStatuscode() {
		return uploadStatuscode;
	}

	public void setUploadStatuscode(int uploadStatuscode) {
		this.uploadStatuscode = uploadStatuscode;
	}
}
