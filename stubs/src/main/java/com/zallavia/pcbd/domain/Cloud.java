/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

}
