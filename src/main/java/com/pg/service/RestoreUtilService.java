/*
 * Declares the lookups and updates that restore code relies on: cloud, device, user, key and
 * policy lookups keyed mainly by cloud id, file records keyed by cloud name, and writes for sync
 * totals and stored authorization tokens.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.domain.BackupFile;
import com.pg.domain.FileInfo;
import com.pg.element.PciAuthorizationTokenElement;

import org.bson.types.ObjectId;

public interface RestoreUtilService {

	Cloud getCloud(int cloudId);

	String getUserNameFromDevice(int cloudId, String deviceUUID);

	Device getDeviceForUUID(int cloudId, String deviceUUID);

	String getEncryptionKey(int cloudId, String productType);
	
	void saveSyncOverview(int cloudId, long totalSizeUploaded, long totalSizeDownloaded,long filesShared,long filesDownloaded);

	FileInfo getFileFromPG(String cloudName, String id, boolean sync);

	User getUserInfoByName(int cloudId, String userName);

	PciAuthorizationTokenElement getPCITokenElement(int cloudId, ObjectId userId);

	UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName);

	BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id); 

	FileInfo getBackupFileInfo(String cloudName, String dedupifiedBackupId);

	/**
	 * Office365DownloadServiceImpl calls this after refreshing an expired token on a 401, so the
	 * new token is stored for that user before the download is retried.
	 */
	void updatePciAuthorizationToken(PciAuthorizationTokenElement pciTokenElement,String userName);
	
}
