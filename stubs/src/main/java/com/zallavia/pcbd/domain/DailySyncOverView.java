/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

/**
 * The sync overview of one day, overViewDate being its local midnight.
 */
public class DailySyncOverView extends SyncOverView {

	private long overViewDate;

	public void setOverViewDate(long overViewDate) {
		this.overViewDate = overViewDate;
	}
}
