/*
 * One entry of a restore request. It names the file, the revision to restore and the gateway name
 * that selects the storage credential holding the chunks.
 */
package com.pg.element;

public class FileElement {

	private String fileName;
	private String filePath;
	private String syncRevisionId;
	private String gatewayName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSyncRevisionId() {
		return syncRevisionId;
	}

	public void setSyncRevisionId(String syncRevisionId) {
		this.syncRevisionId = syncRevisionId;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
