/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class PciAuthorizationTokens {

	private ObjectId userId;
	private String cloudName;
	private String accessToken;
	private String refreshToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String emailId;
	private String redirectUri;
	private String accountId;
	private String sharePointUrl;
	private String serviceUserAcctLoginName;
	private CloudStorageType cloudStorageType;

	public ObjectId getUserId() {
		return userId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public String getServiceUserAcctLoginName() {
		return serviceUserAcctLoginName;
	}

	public CloudStorageType getCloudStorageType() {
		return cloudStorageType;
	}

	public static class CloudStorageType {

		private String name;

		public String getName() {
			return name;
		}
	}
}
