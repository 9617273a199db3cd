/*
 * Reports one restored file: its path on disk, its byte size, the MD5 hex of its content and its
 * MIME type.
 */
package com.pg.paracloud.to;

public class DownloadTO {

	/**
	 * Empty rather than null when nothing was restored; callers test isEmpty.
	 */
	private String path;
	private long size;
	private String md5;
	private String mimeType;
	private String errorCode;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
