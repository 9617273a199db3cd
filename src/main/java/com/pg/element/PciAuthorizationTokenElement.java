/*
 * Carries one account's OAuth tokens and client settings for a cloud storage service.
 * Office365Dao.getAccessToken reads the client id, secret, redirect URI and refresh token from it
 * to build the refresh request. It then writes the new access token back into the same object, and
 * the new refresh token too when the reply carries one.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {

	private String accessToken;
	/**
	 * Replaced by a refresh only when the token reply carries a new refresh token; otherwise it
	 * keeps its old value.
	 */
	private String refreshToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String emailId;
	private String redirectUri;
	private String cloudStorageType;
	/**
	 * Account id. The SharePoint URL builder turns its '@' and '.' characters into '_' to name the
	 * personal site.
	 */
	private String accountId;
	/**
	 * Base address of the SharePoint host that file download URLs are built on.
	 */
	private String sharePointUrl;
	private String cloudName;
	private String serviceUserAcctLoginName;
	private String userName;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setCloudStorageType(String cloudStorageType) {
		this.cloudStorageType = cloudStorageType;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public void setServiceUserAcctLoginName(String serviceUserAcctLoginName) {
		this.serviceUserAcctLoginName = serviceUserAcctLoginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
