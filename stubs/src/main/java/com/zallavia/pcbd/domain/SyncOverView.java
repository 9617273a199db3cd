/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class SyncOverView {

	private ObjectId id;
	private int cloudId;
	private long totalFilesShared;
	private long totalFilesDownloaded;
	private long totalSizeUploaded;
	private long totalSizeDownloaded;

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public long getTotalFilesShared() {
		return totalFilesShared;
	}

	public void setTotalFilesShared(long totalFilesShared) {
		this.totalFilesShared = totalFilesShared;
	}

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public void setTotalFilesDownloaded(long totalFilesDownloaded) {
		this.totalFilesDownloaded = totalFilesDownloaded;
	}

	public long getTotalSizeUploaded() {
		return totalSizeUploaded;
	}

	public void setTotalSizeUploaded(long totalSizeUploaded) {
		this.totalSizeUploaded = totalSizeUploaded;
	}

	public long getTotalSizeDownloaded() {
		return totalSizeDownloaded;
	}

	public void setTotalSizeDownloaded(long totalSizeDownloaded) {
		this.totalSizeDownloaded = totalSizeDownloaded;
	}

}
