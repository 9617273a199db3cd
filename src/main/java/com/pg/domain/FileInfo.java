/*
 * Carries a file record's name, path, owner, size and MD5. Only name and size have setters, and
 * the portal download fills them to set its response headers.
 */
package com.pg.domain;

public class FileInfo {

	private String id;
	private String fileName;
	private String filePath;
	private String userName;
	private long fileSize;
	private String md5Checksum;

	public String getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getUserName() {
		return userName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}
}
