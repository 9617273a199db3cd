/*
 * Restores one backed-up or synced file and hands it back as a buffered stream. downloadFile looks
 * up the cloud credential named by the caller and takes one path. A local storage mount is read in
 * place. An S3, Swift or Azure store is read through jclouds in downloadFromCloud, whose writeFile
 * saves the object into a temp directory; getStream then opens that file and deletes it. OneDrive
 * and Google Drive are read through their download helpers using authorization tokens. Most
 * failures set upload status code 507 on the caller's FileStatusElement and give a null stream,
 * and each path built from a file name is first checked with isInsideDirectory.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.CloudCustomisableDetails;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;
import com.pg.dao.Office365Dao;
import com.pg.dao.SyncFileDao;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.element.FileStatusElement;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.odb.util.GoogleDriveUtil;
import com.pg.service.CloudRestoreService;
import com.pg.service.Office365DownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.jclouds.ContextBuilder;
import org.jclouds.apis.ApiMetadata;
import org.jclouds.azureblob.AzureBlobApiMetadata;
import org.jclouds.azureblob.AzureBlobClient;
import org.jclouds.azureblob.domain.AzureBlob;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.http.options.GetOptions;
import org.jclouds.io.Payload;
import org.jclouds.openstack.swift.SwiftApiMetadata;
import org.jclouds.openstack.swift.SwiftClient;
import org.jclouds.openstack.swift.domain.SwiftObject;
import org.jclouds.s3.S3ApiMetadata;
import org.jclouds.s3.S3Client;
import org.jclouds.s3.domain.S3Object;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;

public class CloudRestoreServiceImpl implements CloudRestoreService {
	/**
	 * Compared, ignoring case, with the credential's cloud name; a match makes downloadFile read
	 * straight from the mounted endpoint path.
	 */
	public static final String LOCAL_STORAGE = "localStorage";
	/**
	 * Compared with the credential's provider; a match makes the credential's own container name,
	 * or its identity, replace the container argument.
	 */
	private static final String AWS_S3 = "aws-s3";
	/**
	 * In the local storage branch this container name selects the /sync tree; lowercased, it is
	 * also the default container when none is given.
	 */
	private static final String ZALLAVIA = "ZallaVia";
	private static final String IN_CONTAINER = " in container ...";
	private static final String EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER = "Exception While Download File From Local Server :";
	private SyncFileDao syncFileDao;
	@Autowired
	private Office365DownloadService office365DownloadService;

	@Autowired
	private UtilDao utilDao;

	@Autowired
	private Office365Dao office365Dao;

	private Logger logger = LoggerFactory
			.getLogger(CloudRestoreServiceImpl.class);
	/**
	 * Used both as the BufferedInputStream buffer size and as the copy buffer in writeFile, so the
	 * two change together.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	public void setSyncFileDao(SyncFileDao syncFileDao) {
		this.syncFileDao = syncFileDao;
	}

	public void setOffice365DownloadService(
			Office365DownloadService office365DownloadService) {
		this.office365DownloadService = office365DownloadService;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}

	public Office365Dao getOffice365Dao() {
		return office365Dao;
	}

	public void setOffice365Dao(Office365Dao office365Dao) {
		this.office365Dao = office365Dao;
	}

	/**
	 * containerName must not be null, because it is lowercased before the empty check. The length
	 * test runs before substitution. For example, "ab" becomes "ab-zallavia", and "My Files"
	 * becomes "my-files". Commas survive; every other non-alphanumeric character becomes "-".
	 */
	private String checkPreConditionForCreateContainer(String containerName) {
		String containerNameTemp = containerName.toLowerCase();
		if (!StringUtils.isEmpty(containerNameTemp)) {
			if (containerNameTemp.length() < 3) {
				containerNameTemp = containerNameTemp + "-zallavia";
			}

			containerNameTemp = containerNameTemp.replaceAll("[^A-Za-z0-9,]",
					"-");
			containerNameTemp = containerNameTemp.replaceAll(" ", "-");
		}
		return containerNameTemp;
	}

	/**
	 * Returns the owner of the mini cloud named by the second "/" segment of the backup file path,
	 * or the given user name otherwise; for "/team/a.txt" the split is ["", "team", "a.txt"], so
	 * "team" is looked up.
	 */
	private String getUserNameForSync(BackupFile backupFile,
			String userNameTemp) {
		List<MiniCloud> miniCloudElementList = syncFileDao
				.getAllMiniClouds(1);
		String mcNameForPath = getMCName(backupFile.getFilePath());
		boolean isPathInsideMiniCloud = isPathInsideMC(miniCloudElementList,
				mcNameForPath);
		if (isPathInsideMiniCloud) {
			return getMiniCloudOwner(miniCloudElementList, mcNameForPath);
		}
		return userNameTemp;
	}

	/**
	 * True only for a non-null credential whose cloud name is "oneDrive", ignoring case; a null
	 * credential gives false, which downloadFile relies on when no credential name is passed.
	 */
	private boolean isODBEnabled(CloudCredentials cloudCredentials) {
		boolean isODBEnabled = false;
		if (cloudCredentials != null
				&& !StringUtils
						.isEmpty(cloudCredentials.getCloudName())
				&& "oneDrive".equalsIgnoreCase(cloudCredentials.getCloudName())) {
			isODBEnabled = true;
		}
		return isODBEnabled;
	}

	private boolean isGDEnabled(CloudCredentials cloudCredentials) {
		boolean isGDEnabled = false;
		if (cloudCredentials != null
				&& !StringUtils
						.isEmpty(cloudCredentials.getCloudName())
				&& "googleDrive"
						.equalsIgnoreCase(cloudCredentials.getCloudName())) {
			isGDEnabled = true;
		}
		return isGDEnabled;
	}

	/**
	 * Scans the license entries for one named "GD Service Account Enabled", ignoring case,
	 * skipping null entries and stopping at the first match.
	 */
	private boolean isGDServiceAcctEnabled(
			List<CloudCustomisableDetails> licenseDetails) {
		boolean isGDServiceAcctEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null
					&& "GD Service Account Enabled"
							.equalsIgnoreCase(license.getName())) {
				isGDServiceAcctEnabled = true;
				break;
			}
		}
		return isGDServiceAcctEnabled;
	}

	/**
	 * Copies every token field into a new element; a null input gives an empty element. The user
	 * name comes from utilDao by the token's user id and stays unset if no user is found, though
	 * downloadFile overwrites it right after.
	 */
	private PciAuthorizationTokenElement getTokenElement(
			PciAuthorizationTokens pciAuthorizationTokens) {
		PciAuthorizationTokenElement tokenElement = new PciAuthorizationTokenElement();
		if (pciAuthorizationTokens == null)
			return tokenElement;

		tokenElement.setAccessToken(pciAuthorizationTokens.getAccessToken());
		tokenElement.setAuthenticationToken(pciAuthorizationTokens
				.getAuthenticationToken());
		tokenElement.setClientId(pciAuthorizationTokens.getClientId());
		tokenElement.setClientSecret(pciAuthorizationTokens.getClientSecret());
		tokenElement.setEmailId(pciAuthorizationTokens.getEmailId());
		tokenElement.setRedirectUri(pciAuthorizationTokens.getRedirectUri());
		tokenElement.setRefreshToken(pciAuthorizationTokens.getRefreshToken());
		tokenElement.setCloudStorageType(pciAuthorizationTokens
				.getCloudStorageType().getName());
		tokenElement.setAccountId(pciAuthorizationTokens.getAccountId());
		tokenElement
				.setSharePointUrl(pciAuthorizationTokens.getSharePointUrl());
		tokenElement.setCloudName(pciAuthorizationTokens.getCloudName());
		tokenElement.setServiceUserAcctLoginName(pciAuthorizationTokens
				.getServiceUserAcctLoginName());

		User user = utilDao.getUserInfo(
				1, "",
				pciAuthorizationTokens.getUserId().toString());
		if (user != null) {
			tokenElement.setUserName(user.getUserName());
		}
		return tokenElement;
	}

	/**
	 * Fetches the file over FTP into a tempdownloadsync folder under the default sync upload path
	 * for this cloud and device. A failed login returns quietly, IOExceptions are only logged, and
	 * any other exception becomes a ParacloudBackupException with code 507.
	 */
	private void downloadFileFromLocalServer(String fileName, String cloudName,
			String deviceUUID) {

		String path = PCHelperConstant
				.getPropertyFileValueDefaultSyncUploadPath(cloudName)
				+ deviceUUID + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;

		// mkdir creates only the last folder, so the sync upload path and device folder must
		// already exist.
		File tempdownloadDir = new File(path + "tempdownloadsync");
		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdir();
		}
		try{
		String downloadFileName = tempdownloadDir
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + fileName;
		// Canonical paths turn a name such as "../x" into a path outside the temp folder, which is
		// refused here before any connection is made.
		if (!isInsideDirectory(tempdownloadDir, new File(downloadFileName))) {
			logger.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER
					+ "invalid file name " + fileName);
			return;
		}

		FTPClient ftpClient = new FTPClient();
		FileOutputStream outputStream = null;

		try {
			ftpClient.connect(PCHelperConstant.getSyncFtpHostProperty());

			// LOGIN TO FTP SERVER
			boolean login = ftpClient.login(PCHelperConstant
					.getSyncFtpUserProperty(), PCHelperConstant
					.getSyncFtpPwdProperty());

			if (login) {
				logger.debug("Connection established...");
			} else {
				logger.debug("Connection fail...");
				return;
			}

			// The local file is opened only after login succeeds, so a failed login leaves no
			// empty file behind.
			outputStream = new FileOutputStream(downloadFileName);
			/*
			 * RETRIEVE THE FILE FROM SERVER AND WRITE TO FileOutputStream
			 * OBJECT
			 */
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			// Binary type, set just above, keeps bytes unchanged; passive mode makes the client
			// open the data connection.
			ftpClient.enterLocalPassiveMode();
			
			ftpClient.setAutodetectUTF8(true);
			// The remote path is the sync upload path plus the file name; a false result is only
			// logged and the partly written local file stays.
			boolean downloaded = ftpClient
					.retrieveFile(PCHelperConstant
							.getPropertyFileValueSyncUploadPath()
							+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
							+ fileName, outputStream);

			if (downloaded) {
				logger.debug("File downloaded successfully !");
			} else {
				logger.debug("Error in downloaded file !");
			}

			boolean logout = ftpClient.logout();
			if (logout) {
				logger.debug("Connection close...");
			}
		} catch (IOException e) {
			logger.trace("" + e);
			logger
					.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER
							+ e.getMessage());
		} finally {
			// Runs on the early return after a failed login too; an IOException from disconnect
			// here reaches the outer catch and becomes the 507 exception.
			IOUtils.closeQuietly(outputStream);
			ftpClient.disconnect();
		}
		}catch(Exception e){
			logger.trace("" + e);
			logger
					.error(EXCEPTION_WHILE_DOWNLOAD_FROM_LOCAL_SERVER
							+ e.getMessage());
			throw new ParacloudBackupException("Azure download error",
					507);
		}
	}

	/**
	 * Returns null instead of throwing when the file cannot be opened, so getStream keeps the
	 * stream it was given.
	 */
	private InputStream convertFileToInputStream(String downloadFileName) {

		InputStream is = null;
		logger
				.debug("inside converting to file stream!!!!!!!!!!!!!!!!!1");
		try {
			is = new FileInputStream(downloadFileName);
		} catch (FileNotFoundException e) {
			logger.trace("" + e);
			logger
					.error("File does not exist in path ..... " + downloadFileName
							+ e.getMessage());

		}

		return is;

	}

	/**
	 * A credential that is neither OneDrive nor Google Drive is served from local storage, which
	 * returns at once, or through downloadFromCloud followed by getStream. The OneDrive and Google
	 * Drive branches below run only when the credential's cloud name selects them. A blank
	 * credential name leaves cc null, so every branch is skipped and null is returned.
	 */
	@Override
	public BufferedInputStream downloadFile(Cloud cloud, String restorePathDir,
			String fileNameToDownload, String userName, String deviceUUID,
			String containerName, ChunkFile chunkFile, boolean isSync, BackupFile backupFile,FileStatusElement fileStatusElement, String cloudCredentialName) {
		String containerNameTemp = containerName;
		String userNameTemp = userName;
		BufferedInputStream bufferedInputStream = null;
		String cloudName = cloud.getCloudName();
		boolean isFileDownloaded = false;
		boolean sync = isSync;
		// For sync the temp folder is restorePathDir itself; for backup it is
		// restorePathDir/tempdownloadbackup.
		File tempdownloadDir = downloadPathDir(deviceUUID, cloudName, sync,restorePathDir);
		if (!tempdownloadDir.exists()) {
			tempdownloadDir.mkdirs();
		}
		String downloadFileName = tempdownloadDir
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
				+ fileNameToDownload;

		logger.debug(cloudCredentialName + " ....Before download .... " + downloadFileName);
		CloudCredentials cc = null;
		// Fetched up front but read only by the OneDrive and Google Drive branches, to choose the
		// account id.
		UserBackupPolicyMapping userBackupPolicyMapping = utilDao.getUserBackupPolicyMapping(cloud.getCloudId(), userNameTemp);
		if (!StringUtils
				.isEmpty(cloudCredentialName)) {
			
			cc = utilDao.getCloudCredentialForName(
					cloud.getCloudId(), cloudCredentialName);
			
		}
		// Both flags are false when cc is null, so a missing credential can only end in a null
		// stream.
		boolean isODBEnabled = isODBEnabled(cc);
		boolean isGDEnabled = isGDEnabled(cc);
		if (cc != null
				&& !isGDEnabled
				&& !isODBEnabled) {
			if (LOCAL_STORAGE.equalsIgnoreCase(cc.getCloudName())) {

				// read directly from the mounted storage path
				String localStoragePath = cc.getEndPointUrl();
				// Starts as the sync path; the backup case below replaces it with
				// /backup/<container>.
				String completeDownloadpath = localStoragePath + "/sync";
				// The container name, not the isSync argument, decides sync versus backup here.
				// "ZallaVia" in any case selects /sync, and anything else selects
				// /backup/<container>.
				if(containerNameTemp.equalsIgnoreCase(ZALLAVIA)){
					sync = true;
				}else{
					sync = false;
				}
				logger.debug("Is Sync value inside local storage>>"+sync+"cloudStorage path>>"+chunkFile.getCloudStoragePath());
				// The requested file must resolve inside this root. Example: endpoint
				// "/mnt/store", container "docs", storage path "a/b", file "f.bin" gives
				// /mnt/store/backup/docs/a/b/f.bin under root /mnt/store/backup.
				File storageRoot = new File(sync ? localStoragePath + "/sync"
						: localStoragePath + "/backup");
			if(!sync){
					completeDownloadpath = localStoragePath + "/backup"+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+containerNameTemp;
			}
			// A chunk's storage sub-path is added only when it is non-empty; otherwise the file
			// sits directly in the sync or container folder.
			if(!StringUtils.isEmpty(chunkFile.getCloudStoragePath())){
				completeDownloadpath = completeDownloadpath+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR+chunkFile.getCloudStoragePath();
			}
				logger.debug(" download from local storage ....... " + completeDownloadpath);
				downloadFileName = completeDownloadpath
						+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR
						+ fileNameToDownload;

				logger
						.debug(" @##@#@#@#@#download from local storage in path ....... "
								+ downloadFileName);
				try {
					File file = new File(downloadFileName);
				// A path outside the root or a missing file sets 507 and returns null; a valid
				// file is streamed in place with no temp copy, and the caller must close the
				// stream.
				if( !isInsideDirectory(storageRoot, file) || !file.exists()){
					fileStatusElement
							.setUploadStatuscode(507);
						return null;
				}
					bufferedInputStream = new BufferedInputStream(new FileInputStream(file),  BUFFER_CHUNK_SIZE);
				} catch (Exception e) {
					logger.trace("" + e);
					logger.error(" FILE DOES NOT EXISTS IN LOCAL STORAGE ...."
							+ fileNameToDownload + e.getMessage());
				}
				// If opening fails, the stream stays null and no status code is set, unlike the
				// other failure paths.
				return bufferedInputStream;
			}
			else if (AWS_S3.equalsIgnoreCase(cc.getProvider())) {

				containerNameTemp = cc.getContainerName();

				if (StringUtils.isEmpty(cc.getContainerName())) {

					containerNameTemp = cc.getIdentity();
				}

			}
			// Reached for every non-drive provider, so an empty container falls back to the
			// lowercased ZALLAVIA constant.
			if (StringUtils.isEmpty(containerNameTemp)) {
				containerNameTemp = ZALLAVIA.toLowerCase();
			}

			// downloadFileName still points into the temp folder here, since only the local
			// storage branch replaced it and that branch has returned.
			if (!isInsideDirectory(tempdownloadDir, new File(downloadFileName))) {
				logger.error(" invalid file name for download ...." + fileNameToDownload);
				fileStatusElement
						.setUploadStatuscode(507);
				return null;
			}

			// Container and user name are lowercased before use, and the temp folder is the write
			// target; a false result sets 507 and returns null before any stream is opened.
			isFileDownloaded = downloadFromCloud(cc.getProvider(), cc
					.getIdentity(), cc.getCredential(), cc.getEndPointUrl(),
					containerNameTemp.toLowerCase(), userNameTemp.toLowerCase(),
					tempdownloadDir.getPath(), fileNameToDownload, cloudName,
					deviceUUID, sync,fileStatusElement);
					if (!isFileDownloaded) {
					fileStatusElement
							.setUploadStatuscode(507);
					return null;
				}
					// The temp file is opened before getStream deletes it and its folder.
					bufferedInputStream = getStream(bufferedInputStream,
					tempdownloadDir, downloadFileName);
		} else {
			// This log also appears for OneDrive and Google Drive credentials, since both flags
			// send them to this else as well.
			logger.error(" cloud credential not mapped........");
		}
		
		List<CloudCustomisableDetails> licenseDetails = cloud
				.getCloudCustomisableDetails();
		logger.error(userNameTemp + " ISODB ENABLED .for Download....... "+ isODBEnabled);
		// For sync the user becomes the owner of the mini cloud named in the path, as
		// getUserNameForSync does; the tokens are the cloud-wide set fetched with the true flag.
		if (isODBEnabled) {
			if (sync) {
				List<MiniCloud> miniCloudElementList = syncFileDao
						.getAllMiniClouds(1);
				String mcNameForPath = getMCName(backupFile.getFilePath());
				boolean isPathInsideMiniCloud = isPathInsideMC(
						miniCloudElementList, mcNameForPath);
				if (isPathInsideMiniCloud) {
					userNameTemp = getMiniCloudOwner(miniCloudElementList,
							mcNameForPath);
				}
			}
			PciAuthorizationTokens pciAuthorizationTokens = utilDao
					.getPciAuthorizationTokens(cloud.getCloudId(), true);
			if (pciAuthorizationTokens != null) {
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);

				// This fills in the caller's chunkFile: a missing fSPath becomes the shortened
				// MD5/Base64 of the file name with "/" changed to "_", and a missing storage path
				// becomes "1".
				if (chunkFile.getfSPath() == null) {
					chunkFile.setfSPath(convertStringTOBase64(fileNameToDownload).replaceAll("/", "_"));
				}

				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}

				logger.error(chunkFile.getfSPath() + " Try to download  from ODB..." + chunkFile.getCloudStoragePath());
				

				// The account id is the user's ODB login id, or the email id when that is empty;
				// without a policy mapping the token's own account id stays.
				if (userBackupPolicyMapping != null) {
					User user = userBackupPolicyMapping.getUser();
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId());
					} else {
						pciTokenElement.setAccountId(user
								.getOdbLoginId());
					}
				}
				bufferedInputStream = office365DownloadService
						.downloadFileFromOneDrive(pciTokenElement,
								fileNameToDownload, chunkFile);

				if (bufferedInputStream == null) {
					fileStatusElement.setUploadStatuscode(507);
				}

				logger.error(" After down load from ODB..."+ bufferedInputStream);

			}
		}

		// With the service-account license the cloud-wide tokens are used; otherwise tokens are
		// looked up by the user name, which for sync may already be the mini cloud owner.
		if (isGDEnabled) {
			if (sync) {
				userNameTemp = getUserNameForSync(backupFile, userNameTemp);
			}
			boolean isGDServiceAcctEnabled = isGDServiceAcctEnabled(licenseDetails);
			PciAuthorizationTokens pciAuthorizationTokens = null;
			if (isGDServiceAcctEnabled) {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokens(cloud.getCloudId(), true);
			} else {
				pciAuthorizationTokens = utilDao.getPciAuthorizationTokensForUserName(cloud.getCloudId(), userNameTemp);
			}
			if (pciAuthorizationTokens != null) {
				PciAuthorizationTokenElement pciTokenElement = getTokenElement(pciAuthorizationTokens);
				pciTokenElement.setUserName(userNameTemp);
				if (chunkFile.getfSPath() == null) {
					// Unlike the OneDrive branch, the default fSPath here is derived from the
					// chunk's own file name, not fileNameToDownload.
					chunkFile.setfSPath(convertStringTOBase64(chunkFile.getFileName()).replaceAll("/", "_"));
				}

				if (chunkFile.getCloudStoragePath() == null) {
					chunkFile.setCloudStoragePath("1");
				}

				logger.error(chunkFile.getfSPath() + " Try to download  from GD..." + chunkFile.getCloudStoragePath());

				if (userBackupPolicyMapping != null) {
					User user = userBackupPolicyMapping.getUser();
					if (StringUtils.isEmpty(user.getOdbLoginId())) {
						pciTokenElement.setAccountId(user.getEmailId());
					} else {
						pciTokenElement.setAccountId(user.getOdbLoginId());
					}
				}
				// Only the token element and file name are passed, so the chunkFile fields set
				// above are not used by this call.
				GoogleDriveUtil googleDriveUtil = GoogleDriveUtil.getInstance();
				bufferedInputStream = googleDriveUtil.downloadFileFromGD(pciTokenElement, fileNameToDownload);

				if (bufferedInputStream == null) {
					fileStatusElement.setUploadStatuscode(507);
				}

				logger.error(" After down load from GD..." + bufferedInputStream);
			}
		}
		// For a non-drive credential this is the getStream result; for a drive credential it is
		// the helper's stream, or null.
		return bufferedInputStream;
	}

	/**
	 * Canonical paths resolve "." and ".." segments, and the trailing separator stops a sibling
	 * such as /data/temp2 from matching base /data/temp. Any IOException counts as outside.
	 */
	private boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			logger.trace("" + e);
			return false;
		}
	}

	/**
	 * A null name gives null. Otherwise the 16-byte MD5 digest of the name is Base64 encoded to 24
	 * characters ending in "==", and the last two are cut, leaving 22.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			logger.debug("ecncoded value for given string is " + base64EncodeString);
		}

		return base64EncodeString;
	}

	/**
	 * Creates the folder, with any parents, if it is missing and returns it; sync writes straight
	 * into restorePath, backup into its tempdownloadbackup child.
	 */
	private File downloadPathDir(String deviceUUID, String cloudName,
			boolean isSync,String restorePath) {
		File tempdownloadDir;
		if (isSync) {
			String path = restorePath
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			
			tempdownloadDir = new File(restorePath);
			logger.debug(tempdownloadDir.getPath() +" path inside sync ........... "+path);
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		} else {
			String path = restorePath
					+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			tempdownloadDir = new File(path + "tempdownloadbackup");
			if (!tempdownloadDir.exists()) {
				tempdownloadDir.mkdirs();
			}
		}
		return tempdownloadDir;
	}

	/**
	 * Keeps the incoming stream when the file cannot be opened. The folder delete succeeds only if
	 * it is empty, and in sync mode that folder is restorePath itself; File.delete reports failure
	 * only by returning false.
	 */
	private BufferedInputStream getStream(
			BufferedInputStream bufferedInputStream, File tempdownloadDir,
			String downloadFileName) {
		BufferedInputStream bufferedInputStreamTemp = bufferedInputStream;
		InputStream inputStream = convertFileToInputStream(downloadFileName);
		if (inputStream != null) {
			logger.debug("inside change input stream..................");
			bufferedInputStreamTemp = new BufferedInputStream(inputStream, BUFFER_CHUNK_SIZE);
		}
		File file = new File(downloadFileName);
		if (file.exists()) {
			file.delete();
		}
		tempdownloadDir.delete();
		return bufferedInputStreamTemp;
	}

	/**
	 * Builds a jclouds context from provider and credentials, normalizes the container, and
	 * dispatches on the API type to a typed client. Exceptions, including those thrown by
	 * writeFile, are logged and leave the result false, and the context is closed either way.
	 */
	private boolean downloadFromCloud(String provider, String identity,
			String passKey, String endpointUrl, String containerName,
			String userName, String filePath, String fileName,
			String cloudName, String deviceUUID, boolean isSync, FileStatusElement fileStatusElement) {
		String containerNameTemp = containerName;
		boolean isFileDownloaded = false;
		ContextBuilder credentials = ContextBuilder
				.newBuilder(provider).credentials(identity, passKey);
		// Only Swift is given the stored endpoint; other providers use their default endpoints.
		if ("swift".equalsIgnoreCase(provider)) {
			credentials.endpoint(endpointUrl);
		}
		// Normalizing before the empty check keeps an empty name empty, so the default below still
		// applies.
		containerNameTemp = checkPreConditionForCreateContainer(containerNameTemp);
		BlobStoreContext context = credentials
				.buildView(BlobStoreContext.class);
		try {
			if (StringUtils.isEmpty(containerNameTemp)) {
				containerNameTemp = ZALLAVIA.toLowerCase();
			}
			containerNameTemp = containerNameTemp.replaceAll(" ", "-");

			ApiMetadata apiMetadata = context.unwrap().getProviderMetadata()
					.getApiMetadata();
			if (apiMetadata instanceof S3ApiMetadata) {
				logger.debug(userName + " downloading  from Amazon S3 .... " + fileName
						+ IN_CONTAINER + containerNameTemp);
				S3Client api = context
						.unwrapApi(S3Client.class);
				// Backup objects are keyed by user, so user "alice" and file "f.bin" give key
				// "alice/f.bin"; sync objects use the bare file name.
				String as3fileName = userName + "/" + fileName;
				if (isSync) {
					as3fileName = fileName;
				}
				S3Object result = api.getObject(containerNameTemp, as3fileName,
						new GetOptions());

				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				
				isFileDownloaded = true;
			} else if (apiMetadata instanceof SwiftApiMetadata) {
				logger.debug(" downloading  from IBM Softlayer .... " + fileName
						+ IN_CONTAINER + containerNameTemp);
				SwiftClient api = context
						.unwrapApi(SwiftClient.class);
				SwiftObject result = api.getObject(containerNameTemp,
						fileName, new GetOptions());
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
				
				isFileDownloaded = true;
			} else if (apiMetadata instanceof AzureBlobApiMetadata) {
				logger.debug(" downloading  from Azure blob .... " + fileName
						+ IN_CONTAINER + containerNameTemp);
				AzureBlobClient api = context
						.unwrapApi(AzureBlobClient.class);
				AzureBlob result = api.getBlob(containerNameTemp,
						fileName, new GetOptions());
				// A missing Azure blob comes back as null, so it is reported with code 507 instead
				// of being written.
				if(result==null){
					logger.debug("Blob doesnt exist in the azure....");
					fileStatusElement
							.setUploadStatuscode(507);
					isFileDownloaded = false;
				}else{
				Payload payload = result.getPayload();
				writeFile(filePath, fileName, payload);
					isFileDownloaded = true;
					}
					
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" File not downloaded ..... "+ e.getMessage());
		} finally {
			context.close();
		}
		//added to restore file from Local server
		if(PCHelperConstant.getPropertyFileValueSyncFtpEnabled() ){
			downloadFileFromLocalServer(fileName, cloudName, deviceUUID);
			isFileDownloaded = true;
		}
		return isFileDownloaded;
	}

	/**
	 * Copies the payload to filePath/fileName; try-with-resources closes both streams even when
	 * the copy fails.
	 */
	private void writeFile(String filePath, String fileName, Payload payload) {
		// A rejected name is only logged. A write error is thrown, so downloadFromCloud reports the
		// file as not downloaded.
		if (!isInsideDirectory(new File(filePath), new File(filePath + "/" + fileName))) {
			logger.error(filePath + " Error  trying to download .... invalid file name " + fileName);
			return;
		}
		try (InputStream inputStream = payload.openStream();
				FileOutputStream outputStream = new FileOutputStream(new File(
						filePath + "/" + fileName))) {
			int read = 0;
			byte[] bytes = new byte[BUFFER_CHUNK_SIZE];
			// read returns -1 at end of stream, and only the bytes read are written because the
			// last chunk can be short: 2500 bytes are written as 1024, 1024 and 452.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			
			logger.debug("Done!............. "+filePath+"..File length>>>"+new File(
					filePath + "/" + fileName).length());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(filePath+ " Error  trying to download .... "+ e.getMessage());
			throw new ParacloudBackupException(filePath + " Error  trying to download .... " + e.getMessage(), 507);
		}
	}

	/**
	 * An empty name gives false at once; otherwise the first mini cloud whose name matches,
	 * ignoring case, gives true.
	 */
	private boolean isPathInsideMC(List<MiniCloud> cloudElementList,
			String mcNameFromPath) {
		if (StringUtils.isEmpty(mcNameFromPath)) {
			return false;
		}
		boolean isPathInsideMC = false;
		for (MiniCloud miniCloudElement : cloudElementList) {
			if (mcNameFromPath.equalsIgnoreCase(miniCloudElement
					.getMiniCloudName())) {
				isPathInsideMC = true;
				break;
			}
		}

		return isPathInsideMC;
	}

	/**
	 * The name is the second "/" part: "a.txt" has one part and gives "", "/team/a.txt" gives
	 * "team", and "docs/a.txt" gives "a.txt".
	 */
	private static String getMCName(String path) {
		String[] list = path.split("/");
		if (list != null && list.length == 1) {
			return "";
		} else {
			return list[1];
		}
	}

	/**
	 * 
	 * @param miniCloudList
	 * @param miniCloudName
	 * @return owner of the mini cloud, or null if no mini cloud has that name.
	 */
	private String getMiniCloudOwner(List<MiniCloud> miniCloudList,
			String miniCloudName) {

		// The first name match wins, ignoring case, so of two mini clouds with the same name only
		// the first one's owner is returned.
		for (MiniCloud miniCloud : miniCloudList) {
			if (miniCloud.getMiniCloudName().equalsIgnoreCase(miniCloudName)) {
				return miniCloud.getOwner();
			}
		}
		return null;
	}

}
