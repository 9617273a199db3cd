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

/**
 * Contract for restoring and downloading backed-up files. The portal and cloud-download methods
 * take the caller's HttpServletResponse, so the caller and the implementation share one response
 * object.
 */
public interface SyncDownloadService {

	DownloadTO restoreFile(Cloud cloud, String userId, String deviceId,
			String fileId, String restorePath, String requestType,
			String versionId, String bucketName, String folderPrefix,
			boolean restore );

	DownloadTO restoreFileForPortal(Cloud cloud, String userId, String deviceId,
			String fileId, String restorePath, String requestType,
			String versionId, String bucketName, String folderPrefix,
			boolean restore, HttpServletResponse response);

	/**
	 * The file count and sizes come from the caller as arguments rather than being derived from
	 * the element.
	 */
	void restoreFilesFromCloud(Cloud cloud, RestoreElement element,
			String transactionId, HttpServletResponse response, int totalFiles,
			long downloadInitiatedTime, long totalRestoreFilesSize, Map<String, Long> totalSizeForEachFile,
			List<FileElement> restoredFiles);
	
	void downloadFileFromPGForPortal(String fileHandle, HttpServletResponse response, FileInfo fileInfo);
	
	boolean downloadFileFromCloudForPortal(Cloud cloud, String deviceName,
			String bucketName, BackupFile backupFile, List<String> versionIds,
			String folderPrefix, HttpServletResponse servletResponse, boolean expire, boolean overallDownload);

}
