/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

public class CloudCredentials {

	private String cloudName;
	private String provider;
	private String identity;
	private String credential;
	private String endPointUrl;
	private String containerName;

	public String getCloudName() {
		return cloudName;
	}

	public String getProvider() {
		return provider;
	}

	public String getIdentity() {
		return identity;
	}

	public String getCredential() {
		return credential;
	}

	public String getEndPointUrl() {
		return endPointUrl;
	}

	public String getContainerName() {
		return containerName;
	}

}
