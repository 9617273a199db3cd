/*
 * Names a restore batch: the cloud, the device whose folder receives the files, and the batch id
 * that becomes the batch's folder under that device folder.
 */
package com.pg.element;

public class RestoreElement {

	private String cloudName;
	private String deviceUUID;
	private String restoreBatchId;
	private String devicePath;

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getRestoreBatchId() {
		return restoreBatchId;
	}

	public void setRestoreBatchId(String restoreBatchId) {
		this.restoreBatchId = restoreBatchId;
	}

	public String getDevicePath() {
		return devicePath;
	}
}
