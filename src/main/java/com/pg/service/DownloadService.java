/*
 * Declares the operations that move backed-up files out of a cloud: restoring files to external
 * storage or for a RestoreElement, counting what a restore would cover, serving a backup file to
 * the portal through an HttpServletResponse, and turning a downloaded stream into a decrypted
 * File. Most operations take the Cloud or its id together with an API endpoint string.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.element.RestoreElement;
import com.pg.paracloud.to.DownloadFileTO;
import com.pg.paracloud.to.DownloadTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface DownloadService {

	DownloadTO restoreFileForExternalStorage(PciAuthorizationTokenElement pciTokenElement, String cloudApiEndPoint, String fileName, String fileType,
			String uuid, String userName, String path, boolean deleteFromSource);

	long countOfFilesToDownload(int cloudId, RestoreElement restoreElement, String path);

	long restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String cloudApiEndPoint,
			HttpServletResponse httpResponse, int restoreId, long startTime, long elapsedTime,Map<String, Long> successFileStatusMap);

	/**
	 * Takes exactly the same parameters as restoreFilesFromCloud and also returns a long, so a
	 * caller can switch between the two without changing its arguments.
	 */
	long restoreFilesFromCloudNew(Cloud cloud, RestoreElement restoreElement, String cloudApiEndPoint,
			HttpServletResponse httpResponse, int restoreId, long startTime, long elapsedTime,Map<String, Long> successFileStatusMap);

	DownloadTO downloadBackupFileForPortal(DownloadFileTO downloadFileTO, Cloud cloud, String cloudApiEndPoint,
			HttpServletResponse response);

	File getDecryptedFileForPortal(String userName, String deviceUUID, String toDownload, String fileName,
			BufferedInputStream fileStream, String encryptionKey, String salt, ChunkFile chunkFile,
			int chunkCount, ChunkDetail chunkDetail);
}
