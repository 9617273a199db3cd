/*
 * Declares a single-method contract for fetching one file from a cloud as a buffered stream, so
 * any lambda or method reference with this parameter list can act as an implementation.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;

import java.io.BufferedInputStream;

@FunctionalInterface
public interface CloudRestoreService {
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir, String fileNameToDownload, String userName, String deviceUUID, String containerName, ChunkFile chunkFile, boolean isSync, BackupFile backupFile, FileStatusElement fileStatusElement,String cloudCredentialName) ;


}
