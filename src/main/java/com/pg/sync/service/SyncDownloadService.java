/*
 * Declares the sync service's operations for restoring and downloading files. restoreFile returns
 * a DownloadTO and takes no HttpServletResponse, while the other four methods each take a
 * response; restoreFileForPortal also returns a DownloadTO.
 */
package com.pg.sync.service;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadTO;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface SyncDownloadService {

	/**
	 * Takes the same arguments as restoreFileForPortal except the HttpServletResponse, and names
	 * one file by name, path and sync revision id.
	 */
	DownloadTO restoreFile(Cloud cloud, String cloudName, String userName,
			String fileName, String filePath, String saltKey,
			String deviceUUID, String syncRevisionId, String gatewayName,
			boolean restore );

	DownloadTO restoreFileForPortal(Cloud cloud, String cloudName, String userName,
			String fileName, String filePath, String saltKey,
			String deviceUUID, String syncRevisionId, String gatewayName,
			boolean restore, HttpServletResponse response);

	/**
	 * skipValue, count and downloadedCount are passed by value, so changes an implementation makes
	 * to them never reach the caller; only the map and list are shared references.
	 */
	void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement,
			String userName, HttpServletResponse response, int skipValue,
			long count, long downloadedCount, Map<String, Long> fileVersionMap,
			List<FileElement> fileElements);
	
	void downloadFileFromPGForPortal(String filePath, HttpServletResponse response, FileInfo fileInfo);
	
	/**
	 * Unlike the other methods, this one takes a list of sync revision ids and reports its outcome
	 * as a boolean.
	 */
	boolean downloadFileFromCloudForPortal(Cloud cloud, String userName,
			String gatewayName, BackupFile backupFile, List<String> syncRevisionIds,
			String saltKey, HttpServletResponse response, boolean expire, boolean overallDownload);

}
