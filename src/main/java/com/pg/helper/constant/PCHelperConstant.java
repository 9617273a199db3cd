package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Values of sync-download.properties on the class path; a system property of the same key wins.
 */
public final class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/sync-download.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private PCHelperConstant() {
	}

	public static String getProperty(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key, ""));
	}

	/**
	 * The folder of a cloud's restored and decrypted sync files, ending in the separator.
	 */
	public static String getPropertyFileValueDefaultSyncUploadPath(String cloudName) {
		String path = getProperty("sync.upload.path");
		if (!path.endsWith(GeneralHelperConstant.CLOUD_PATH_SEPARATOR)) {
			path = path + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		}
		return path + cloudName + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	public static boolean getPropertyFileValueSyncFtpEnabled() {
		return Boolean.parseBoolean(getProperty("sync.ftp.enabled"));
	}

	public static String getSyncFtpHostProperty() {
		return getProperty("sync.ftp.host");
	}

	public static String getSyncFtpUserProperty() {
		return getProperty("sync.ftp.user");
	}

	public static String getSyncFtpPwdProperty() {
		return getProperty("sync.ftp.password");
	}

	/**
	 * The folder on the FTP server that holds the sync chunks.
	 */
	public static String getPropertyFileValueSyncUploadPath() {
		return getProperty("sync.ftp.remote.path");
	}

	public static String getProxyUserName() {
		return getProperty("proxy.user");
	}

	public static String getProxyPassword() {
		return getProperty("proxy.password");
	}

	public static String getProxyHost() {
		return getProperty("proxy.host");
	}

	public static int getProxyPort() {
		String port = getProperty("proxy.port");
		return port.isEmpty() ? 0 : Integer.parseInt(port);
	}

	public static String getOffice365TokenUrl() {
		return getProperty("office365.token.url");
	}

	/**
	 * The file in the library layout: the folder, then the storage path, on the account's site.
	 */
	public static String getLibraryDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String subFolder, String cloudStoragePath, String folderName) {
		return getFileUrl(sharePointUrl, accountId, folderName, subFolder, cloudStoragePath, fileName);
	}

	/**
	 * The file in the older layout: everything under the account's Documents library.
	 */
	public static String getDownloadUrl(String sharePointUrl, String fileName, String accountId,
			String subFolder, String cloudStoragePath, String folderName) {
		return getFileUrl(sharePointUrl, accountId, "Documents", folderName, subFolder, fileName);
	}

	private static String getFileUrl(String sharePointUrl, String accountId, String... pathParts) {
		String site = "/personal/" + accountId.replaceAll("[@.]", "_");
		StringBuilder path = new StringBuilder(site);
		for (String part : pathParts) {
			if (part != null && !part.isEmpty()) {
				path.append('/').append(part);
			}
		}
		return sharePointUrl + site + "/_api/web/GetFileByServerRelativeUrl('" + path + "')/$value";
	}
}
