/*
 * Serves sync restores and single-file downloads over Spring MVC, each endpoint resolving the
 * cloud record with id 1 through RestoreUtilService and handing the actual fetch to
 * SyncDownloadService. The bulk restore endpoint builds device and batch directories under the
 * configured sync upload path, checks that they stay inside it, streams the requested files as one
 * multipart body and then deletes the working files. The device download endpoint gets a
 * DownloadTO whose path points at a decrypted file on disk, which the controller opens and copies
 * into the response. The portal endpoints pass the response to the service, which writes the body,
 * so the controller only sets the status and records statistics; getFileInfo returns file metadata
 * or 404.
 */
package com.pg.controller;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.FileListElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.RestoreUtilService;
import com.pg.sync.service.SyncDownloadService;
import com.pg.util.ResourceFileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class SyncDownloadController {
	
	private static Logger logger = LoggerFactory.getLogger(SyncDownloadController.class);
	@Autowired
	private SyncDownloadService syncDownloadService;
	@Autowired
	private RestoreUtilService  restoreUtilService;
	/**
	 * Log-message prefixes only; neither string is ever written to a client.
	 */
	private static final String UNABLE_TO_DOWNLOAD_FILE = "  UNALBE TO DOWNLOAD FILE ";
	private static final String DOWNLOAD_FILE_COMPLETED = "  DOWNLOAD FILE  Completed ....";

	/**
	 * File names come from the JSON body, while device UUID and batch id come from the headers
	 * read by getRestoreElementFromRequest. Failures set status 500; success leaves the default
	 * status.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/restore/", method = RequestMethod.POST)
	public void downloadFile(@PathVariable("cloudName") String cloudName, @RequestBody FileListElement fileListElement,
			HttpServletRequest request, HttpServletResponse response) {
		logger.debug(" inside restore ............... "+fileListElement);
		List<FileElement> list=fileListElement.getFileElementList();

		// Only logs each requested name; the list itself is passed unchanged to the service below.
		for(FileElement element:list)
		{
			logger.debug(" 1111 ......... "+element.getFileName());
		}
		// The cloud is looked up by the fixed id 1, and its name replaces whatever cloud name the
		// restore element would otherwise carry.
		int cloudId=1;
		Cloud cloud=restoreUtilService.getCloud(cloudId);
		// Both start empty so that deleteDirs in the finally block skips deletion when an
		// exception occurs before the paths are validated.
		String restorePath = "";
		String deviceMntPath = "";
		try {
			RestoreElement restoreElement = getRestoreElementFromRequest(request);
			restoreElement.setCloudName(cloud.getCloudName());
			String basePath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(restoreElement.getCloudName());
			// For example, base "/sync/", device "dev1" and batch "b7" give a device path of
			// "/sync/dev1" plus the separator, and a batch path with "b7/" appended to that.
			String path = basePath
					+ restoreElement.getDeviceUUID() + GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
			String batchPath = path + restoreElement.getRestoreBatchId() + "/";
			// Rejects a device UUID or batch id such as "../x" that resolves outside its parent,
			// or an empty one that resolves to the parent itself.
			if (!isInsideDirectory(basePath, path) || !isInsideDirectory(path, batchPath)) {
				throw new IllegalArgumentException("Invalid device or batch id");
			}
			// Assigned only after the check, so cleanup touches only directories that passed it.
			restorePath = batchPath;
			deviceMntPath = path;
			String userName = restoreUtilService.getUserNameFromDevice(cloudId, restoreElement.getDeviceUUID());
			logger.debug("##Start of full restore of device .... " + userName + " ... device .... "
					+ restoreElement.getDeviceUUID());
			long count = list.size();
		
			logger.debug(count + " RESTORE-total count ........ " + restoreElement.getDevicePath());
			// the restored files are streamed back as multipart parts separated by this boundary
			try {
				// The multipart content type is written as the first line of the body, not as a
				// header; if that write fails the restore still continues.
				response.getOutputStream().println("Content-Type: multipart/form-data;boundary=--PARABLUEOF");
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Exception When Getting Downloading File :" + e.getMessage());
			}

			// The counters are primitives passed by value, so whatever the service does with them
			// is not visible here afterwards.
			int skipValue = 0;
			long downloadedCount = 0;
			Map<String, Long> fileVersionMap=new HashMap<String, Long>();
			syncDownloadService.restoreFilesFromCloud(cloud, restoreElement, userName, response, skipValue, count,
					downloadedCount, fileVersionMap,list);
			response.getOutputStream().println();
			// Closing delimiter: the declared boundary with two more dashes in front and two
			// after, as multipart syntax requires.
			response.getOutputStream().write("----PARABLUEOF--\r\n".getBytes());

			response.getOutputStream().close();
		} catch (BlukryptClientAbortException e) {
			logger.trace("" + e);
			logger.error("Client aborted ........" + e.getMessage());
			response.setStatus(500);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());
			response.setStatus(500);
		} finally {
			try {
				logger.debug(restorePath + " inside finally block ..... " + deviceMntPath);
				deleteDirs(restorePath, deviceMntPath);
				response.getOutputStream().close();
			} catch (IOException e) {
				logger.trace("" + e);
				logger.error("Client abort exception ......" + e.getMessage());
			}

		}
		logger.debug(" download completed .... ");
		
	}
	
	/**
	 * All inputs arrive as request headers, and a missing header reaches the service as null. The
	 * encryption key for "sync" on cloud 1 is passed along as the salt key.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/download/file/", method = RequestMethod.GET)
	public void downloadFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;
		
		try {
			String fileName = request.getHeader("file-name");
			logger.debug("  DOWNLOAD FILE  STARTED ...." + fileName);
			String folderPath = request.getHeader("file-path");		
			String deviceUUID = request.getHeader("deviceUUID");
			String userName = request.getHeader("userName");
			String syncRevisionId = request.getHeader("syncRevisionId");
			String gatewayName = request.getHeader("gatewayName");
			String saltKey=restoreUtilService.getEncryptionKey(1, "sync");
			logger.debug(syncRevisionId+"  SALT KEY retrieved .....................");
			Cloud cloud = restoreUtilService.getCloud(1);
			DownloadTO downloadTO = syncDownloadService.restoreFile(cloud, cloudName, userName, fileName, folderPath, saltKey,
					deviceUUID, syncRevisionId, gatewayName, false);
			
			// A null result sets no status and writes no body, so the client gets the servlet
			// default.
			if (downloadTO != null) {

				// The service leaves its output at downloadTO.getPath(); a null stream means that
				// file is absent or could not be opened.
				BufferedInputStream decryptedStream = getDecryptedStreamFromDisk(downloadTO);
				if (decryptedStream != null) {

					// Size, MD5 and content type are added before streaming starts, while the
					// response is not yet committed.
					response.addHeader("file-size", String.valueOf(downloadTO.getSize()));
					response.setStatus(200);
					response.addHeader("fileMD5", downloadTO.getMd5());
					response.setContentType(downloadTO.getMimeType());
					inputStream = decryptedStream;
					readStreamAndSetToResponse(response, inputStream);
					response.setHeader("MD5", downloadTO.getMd5());
					logger.debug(DOWNLOAD_FILE_COMPLETED + downloadTO.getMd5());
					response.setStatus(200);

				} else {

					// Without a readable file, a missing error code or an invalid access token
					// maps to 204 (no content), and any other error code maps to 500.
					if (downloadTO.getErrorCode() == null
							|| "INVALID_ACCESS_TOKEN".equals(downloadTO.getErrorCode())) {
						response.setStatus(204);
					} else {
						response.setStatus(500);
					}
				}
			}
			
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());
			response.setStatus(500);
		} finally {
			// Covers exceptions thrown between opening the stream and handing it to
			// readStreamAndSetToResponse, which closes it otherwise.
			IOUtils.closeQuietly(inputStream);
		}
			
		logger.debug(DOWNLOAD_FILE_COMPLETED);
	}
	
	/**
	 * Reads inputs from request parameters instead of headers and matches keys case-insensitively.
	 * If a key repeats, its last value wins, and absent keys stay empty strings.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/download/file/", method = RequestMethod.GET)
	public void downloadSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;
		
		try {
			
			String fileName="";
			String syncRevisionId="";
			String filePath="";
			String userName="";
			String gatewayName="";
			Map<String, String[]> parameters = request
					.getParameterMap();
	            for(String key: parameters.keySet()) {
	                String[] vals= parameters.get(key);
	                for(String val : vals){
	                    if("fileName".equalsIgnoreCase(key))
	                    {
	                    	fileName=val;
	                    }
	                    if("syncRevisionId".equalsIgnoreCase(key))
	                    {
	                    	syncRevisionId=val;
	                    }
	                    if("filePath".equalsIgnoreCase(key))
	                    {
	                    	filePath=val;
	                    }
	                    if("userName".equalsIgnoreCase(key))
	                    {
	                    	userName=val;
	                    }
	                    if("gatewayName".equalsIgnoreCase(key))
	                    {
	                    	gatewayName=val;
	                    }
	                }
	               
	            }
	            logger.debug(syncRevisionId+" Filename ..."+fileName );
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
			
			// Portal requests carry no device, so the fixed UUID "Portal" is passed.
			String deviceUUID = "Portal";
			String saltKey=restoreUtilService.getEncryptionKey(1, "sync");
			Cloud cloud = restoreUtilService.getCloud(1);
			// The response is handed to the service, which writes the file body itself.
			DownloadTO downloadTO = syncDownloadService.restoreFileForPortal(cloud, cloudName, userName, fileName, filePath, saltKey,
					deviceUUID, syncRevisionId, gatewayName, false,response);
			
			
			if (downloadTO != null) {
				response.setStatus(200);
				// Size is rounded up to whole KB: 1500 bytes gives 1500/1024.0 ≈ 1.46, which
				// becomes 2; 1024 gives 1; 0 gives 0.
				long filesizeInKB = (long) Math.ceil(downloadTO.getSize() / 1024.0);
				restoreUtilService.saveSyncOverview(1, 0l,
						filesizeInKB, 0l, 1l);

				
			}
			
		} catch (ParacloudBackupException pbe) {
			logger.trace("" + pbe);
			logger.debug(" File not found during download  ...." + pbe.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
			
		logger.debug(" end of  download file  Completed for portal ....");
	}
	
	/**
	 * Works like downloadSyncPortalFile but reads headers and records no statistics. A null result
	 * or a negative size returns the same 449 as the not-found exception.
	 */
	@RequestMapping(value = "/cloud/{cloudName}/sync/portal/view/file/", method = RequestMethod.GET)
	public void viewSyncPortalFile(@PathVariable("cloudName") String cloudName, HttpServletRequest request,
			HttpServletResponse response) {
		InputStream inputStream = null;
		
		try {
			String fileName = request.getHeader("file-name");
			String syncRevisionId = request.getHeader("syncRevisionId");
			logger.debug(syncRevisionId + "  DOWNLOAD FILE  STARTED for portal1 ...." + fileName);
			String folderPath = request.getHeader("file-path");		
			String deviceUUID = "Portal";
			String userName = request.getHeader("userName");
			String gatewayName = request.getHeader("gatewayName");
			String saltKey=restoreUtilService.getEncryptionKey(1, "sync");
			Cloud cloud = restoreUtilService.getCloud(1);
			DownloadTO downloadTO = syncDownloadService.restoreFileForPortal(cloud, cloudName, userName, fileName, folderPath, saltKey,
					deviceUUID, syncRevisionId, gatewayName, false,response);
			
			
			if (downloadTO != null && downloadTO.getSize()>=0) {
				response.setStatus(200);		
			} else {
				logger.debug("file download file input stream is null>>>>>>>>>>>$$$$$$$$$$$$ "); 
				
				response.setStatus(449);
			}
			
		} catch (ParacloudBackupException pbe) {
			logger.trace("" + pbe);
			logger.debug(" File not found during download  ...." + pbe.getMessage());
			response.setStatus(449);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(UNABLE_TO_DOWNLOAD_FILE + e.getMessage());
			response.setStatus(500);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
			
		logger.debug(" end of  download file  Completed for portal ....");
	}

	/**
	 * Canonical forms resolve ".." and symbolic links before comparing. Path.startsWith compares
	 * whole name elements, so "/data/sync2" is not inside "/data/sync". Equal paths count as
	 * outside. A null base is treated as "", so the working directory becomes the base. An
	 * IOException from canonicalisation reaches the caller's generic catch.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * Only device UUID and batch id are filled in; a missing header leaves that field null.
	 */
	private RestoreElement getRestoreElementFromRequest(HttpServletRequest request) {
		RestoreElement restoreElement = new RestoreElement();
		String deviceUUID = request.getHeader("deviceUUID");
		restoreElement.setDeviceUUID(deviceUUID);
		restoreElement.setRestoreBatchId(request.getHeader("batchId"));
		return restoreElement;
	}
	/**
	 * File.delete removes a directory only when it is empty, so the batch directory remains if
	 * anything is left inside. The decrypted directory's files are cleared but the directory
	 * itself is kept.
	 */
	private void deleteDirs(String restorePath, String deviceMntPath) {
		if (!StringUtils.isEmpty(restorePath)) {
			File restoreDir = new File(restorePath);
			if (restoreDir.exists()) {
				ResourceFileHelper.deleteAllChildFilesExcludingDirectories(restoreDir);
				restoreDir.delete();
			}
		}

		if (!StringUtils.isEmpty(deviceMntPath)) {
			String decryptPath = deviceMntPath + "decrypted";
			logger.debug(" decrypt folder delete " + decryptPath);
			File decryptPathDir = new File(decryptPath);
			if (decryptPathDir.exists()) {
				ResourceFileHelper.deleteAllChildFilesExcludingDirectories(decryptPathDir);
			}

		}

	}

	/**
	 * The caller owns the returned stream. Null is returned both when the file does not exist and
	 * when opening it fails, and the second case is only logged.
	 */
	private BufferedInputStream getDecryptedStreamFromDisk(DownloadTO downloadTO) {
		String destFile = downloadTO.getPath();
		BufferedInputStream decryptedStreamTemp = null;
		try {
			File file = new File(destFile);
			if (file.exists()) {
				decryptedStreamTemp = new BufferedInputStream(new FileInputStream(file), 1024);
				logger.debug("************************DOWNLOADED*********************************" + destFile);
			}

		} catch (FileNotFoundException fne) {
			logger.trace("" + fne);
			logger.error(fne + " Unable to get decrypt file stream " + downloadTO.getPath(), fne.getMessage());
		}
		return decryptedStreamTemp;
	}
	/**
	 * Copies in 4096-byte chunks until read returns 0 or -1. Errors are logged, not rethrown, so
	 * the caller still reports 200, and the input stream is closed in every case.
	 */
	private void readStreamAndSetToResponse(HttpServletResponse response, InputStream inputStream) {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) > 0) {
				response.getOutputStream().write(buffer, 0, len);
			}
		} catch (Exception exception) {
			logger.trace("" + exception);
			logger.error("Exception While Reading the Stream and set to Response :" + exception.getMessage());
		} finally {
			IOUtils.closeQuietly(inputStream);
		}

	}
	
	/**
	 * Cloud name and sync id come from headers. A null lookup gives 404 with no body; otherwise
	 * the FileInfo is returned with 200. Service exceptions are not caught here and propagate to
	 * Spring.
	 */
	@RequestMapping(value = "get/fileInfo/sync/", method = RequestMethod.GET)
	public ResponseEntity<FileInfo> getFileInfo(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		ResponseEntity<FileInfo> entity = null;
		String cloudName= request.getHeader("cloudName");
		String syncId= request.getHeader("syncId");
		logger.debug(syncId+" get/fileInfo/sync/  ..........."+ cloudName);
		FileInfo fileInfo = restoreUtilService.getFileFromPG(cloudName, syncId,true);
		if (fileInfo == null) {
			logger.debug(cloudName+" file not found  ..........."+ syncId);
			entity = new ResponseEntity<FileInfo>(HttpStatus.NOT_FOUND);
		} else {
		
			entity = new ResponseEntity<FileInfo>(fileInfo, HttpStatus.OK);
		}
		
		logger.debug(" end of get/fileInfo/sync/  ... ...........");
		return entity;
	}
}
