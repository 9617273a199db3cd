/*
 * Decrypts stored sync revisions into plain files and streams them to HTTP responses. Each entry
 * point goes through restoreRevision, which loads the revision record, fetches its chunks in order
 * from the credential named by the gateway, decrypts them into one file under the cloud's upload
 * folder and hashes the plain bytes. Device downloads get the path back. Portal calls copy the
 * file to the response and delete it. A batch restore writes each file as one multipart part.
 * Restore failures yield an empty path, and portal calls turn that into status 449.
 */
package com.pg.sync.service.impl;

import com.zallavia.pcbd.domain.Cloud;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.FileInfo;
import com.pg.element.FileElement;
import com.pg.element.FileStatusElement;
import com.pg.element.RestoreElement;
import com.pg.exception.BlukryptClientAbortException;
import com.pg.exception.ParacloudBackupException;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.paracloud.to.DownloadTO;
import com.pg.service.CloudRestoreService;
import com.pg.service.RestoreUtilService;
import com.pg.sync.service.SyncDownloadService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Restores synced file revisions: their chunks are fetched in order from the storage of the named
 * credential, decrypted with the cloud's sync salt key and joined into one file on disk.
 *
 * A stored chunk is a 16-byte IV followed by the chunk's bytes encrypted with AES/CBC/PKCS5Padding
 * under the SHA-256 digest of the salt key (UTF-8).
 */
@Service
public class SyncDownloadServiceImpl implements SyncDownloadService {

	private static Logger logger = LoggerFactory.getLogger(SyncDownloadServiceImpl.class);

	private static final String SYNC_CONTAINER = "ZallaVia";
	private static final String PART_BOUNDARY = "----PARABLUEOF";
	private static final String CRLF = "\r\n";
	/**
	 * Size of the read buffer. Any size works, because the cipher carries partial blocks over
	 * between update calls.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;
	/**
	 * AES block size; every stored chunk opens with an IV this long.
	 */
	private static final int IV_LENGTH = 16;

	@Autowired
	private CloudRestoreService cloudRestoreService;

	@Autowired
	private RestoreUtilService restoreUtilService;

	@Override
	public DownloadTO restoreFile(Cloud cloud, String cloudName, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
			boolean restore) {
		// Device downloads land in the device folder's decrypted subfolder. For example, with
		// sync.upload.path /data/up, cloud c1 and device dev1, the file goes to
		// /data/up/c1/dev1/decrypted/<revision id>.
		return restoreRevision(cloud, userName, saltKey, deviceUUID, syncRevisionId, gatewayName,
				getDeviceFolder(cloud, deviceUUID) + "decrypted");
	}

	@Override
	public DownloadTO restoreFileForPortal(Cloud cloud, String cloudName, String userName, String fileName,
			String filePath, String saltKey, String deviceUUID, String syncRevisionId, String gatewayName,
			boolean restore, HttpServletResponse response) {
		DownloadTO downloadTO = restoreFile(cloud, cloudName, userName, fileName, filePath, saltKey, deviceUUID,
				syncRevisionId, gatewayName, restore);
		// An empty path covers both an unknown revision and a chunk that could not be fetched or
		// decrypted. The portal gets status 449 for either case.
		if (downloadTO.getPath().isEmpty()) {
			throw new ParacloudBackupException("Sync file not available: " + syncRevisionId, 449);
		}
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(fileName);
		fileInfo.setFileSize(downloadTO.getSize());
		response.setContentType(downloadTO.getMimeType());
		downloadFileFromPGForPortal(downloadTO.getPath(), response, fileInfo);
		return downloadTO;
	}

	@Override
	public void restoreFilesFromCloud(Cloud cloud, RestoreElement restoreElement, String userName,
			HttpServletResponse response, int skipValue, long count, long downloadedCount,
			Map<String, Long> fileVersionMap, List<FileElement> fileElements) {
		String deviceUUID = restoreElement.getDeviceUUID();
		// Batch files are decrypted into a folder named by the batch id under the device folder,
		// such as .../c1/dev1/batch1, kept apart from single downloads.
		String batchFolder = getDeviceFolder(cloud, deviceUUID) + restoreElement.getRestoreBatchId();
		String saltKey = restoreUtilService.getEncryptionKey(cloud.getCloudId(), "sync");
		boolean firstPart = true;
		for (FileElement fileElement : fileElements) {
			DownloadTO downloadTO = restoreRevision(cloud, userName, saltKey, deviceUUID,
					fileElement.getSyncRevisionId(), fileElement.getGatewayName(), batchFolder);
			// A revision that cannot be restored is logged and skipped. firstPart is left as it
			// was, so the next part that is sent still gets the right prefix.
			if (downloadTO.getPath().isEmpty()) {
				logger.error(fileElement.getSyncRevisionId() + " not restored ...... " + fileElement.getFileName());
				continue;
			}
			// The first part starts directly with the boundary. Each later part starts with CRLF,
			// which closes the previous file's raw bytes before the next boundary. Content-Length
			// tells a reader exactly how many file bytes follow the blank line.
			String partHeader = (firstPart ? "" : CRLF) + PART_BOUNDARY + CRLF
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileElement.getFileName() + "\""
					+ CRLF + "Content-Type: " + downloadTO.getMimeType() + CRLF
					+ "Content-Length: " + downloadTO.getSize() + CRLF + CRLF;
			try (InputStream in = new FileInputStream(downloadTO.getPath())) {
				response.getOutputStream().write(partHeader.getBytes(StandardCharsets.UTF_8));
				IOUtils.copy(in, response.getOutputStream());
			} catch (IOException e) {
				// A read or write failure ends the whole batch, so files after it are not sent.
				throw new BlukryptClientAbortException("Unable to send " + fileElement.getFileName(), e);
			}
			firstPart = false;
			// Records the size of each file actually sent, keyed by its revision id; skipped
			// revisions get no entry.
			fileVersionMap.put(fileElement.getSyncRevisionId(), downloadTO.getSize());
		}
	}

	/**
	 * Writes a restored file to the portal's response and deletes it.
	 */
	@Override
	public void downloadFileFromPGForPortal(String filePath, HttpServletResponse response, FileInfo fileInfo) {
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileInfo.getFileName() + "\"");
		response.setContentLengthLong(fileInfo.getFileSize());
		try (InputStream in = new FileInputStream(filePath)) {
			IOUtils.copy(in, response.getOutputStream());
		} catch (IOException e) {
			throw new BlukryptClientAbortException("Unable to send " + fileInfo.getFileName(), e);
		} finally {
			// Deletion runs in finally, after the input stream is closed, so the decrypted copy is
			// removed whether the copy to the response succeeded or failed.
			new File(filePath).delete();
		}
	}

	/**
	 * Restores each listed revision of the file for the portal, as restoreFileForPortal does.
	 */
	@Override
	public boolean downloadFileFromCloudForPortal(Cloud cloud, String userName, String gatewayName,
			BackupFile backupFile, List<String> syncRevisionIds, String saltKey, HttpServletResponse response,
			boolean expire, boolean overallDownload) {
		// Each revision is restored under the device name Portal and written to the same response
		// in turn. The first revision that cannot be restored throws, so true is returned only
		// after all of them were written.
		for (String syncRevisionId : syncRevisionIds) {
			restoreFileForPortal(cloud, cloud.getCloudName(), userName, backupFile.getFileName(),
					backupFile.getFilePath(), saltKey, "Portal", syncRevisionId, gatewayName, false, response);
		}
		return true;
	}

	private String getDeviceFolder(Cloud cloud, String deviceUUID) {
		return PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloud.getCloudName()) + deviceUUID
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
	}

	/**
	 * Decrypts the revision into targetFolder, in a file named by its id. The path is empty when the
	 * revision is unknown or one of its chunks can't be had.
	 */
	private DownloadTO restoreRevision(Cloud cloud, String userName, String saltKey, String deviceUUID,
			String syncRevisionId, String gatewayName, String targetFolder) {
		DownloadTO downloadTO = new DownloadTO();
		downloadTO.setPath("");
		BackupFile backupFile = restoreUtilService.getSyncFile(cloud.getCloudId(), cloud.getCloudName(), userName,
				syncRevisionId);
		if (backupFile == null) {
			logger.debug(syncRevisionId + " sync revision not found for user " + userName);
			return downloadTO;
		}
		// Sorting a copy leaves the record's own list untouched. Chunks stored as a2, a0, a1 are
		// fetched as a0, a1, a2.
		List<ChunkFile> chunkFiles = new ArrayList<>(backupFile.getChunkFiles());
		chunkFiles.sort(Comparator.comparingInt(ChunkFile::getChunkOrder));
		String chunkFolder = getDeviceFolder(cloud, deviceUUID) + "tempdownloadsync";
		File target = new File(targetFolder, backupFile.getId());
		// The mkdirs result is ignored. A folder that still cannot be made surfaces as the
		// FileOutputStream's IOException, which the catch handles.
		target.getParentFile().mkdirs();
		MessageDigest md5 = DigestUtils.getMd5Digest();
		boolean restored = false;
		// Every byte written passes through the MD5 digest, so the hash covers the decrypted
		// content that a client receives.
		try (OutputStream out = new DigestOutputStream(new FileOutputStream(target), md5)) {
			for (ChunkFile chunkFile : chunkFiles) {
				try (BufferedInputStream in = cloudRestoreService.downloadFile(cloud, chunkFolder,
						chunkFile.getFileName(), userName, deviceUUID, SYNC_CONTAINER, chunkFile, true, backupFile,
						new FileStatusElement(), gatewayName)) {
					// A chunk the storage cannot supply becomes an IOException, which aborts the
					// whole revision.
					if (in == null) {
						throw new IOException("chunk not available " + chunkFile.getFileName());
					}
					decryptChunk(in, out, saltKey);
				}
			}
			restored = true;
		} catch (IOException | GeneralSecurityException e) {
			logger.trace("" + e);
			logger.error(syncRevisionId + " Unable to restore sync file ...." + e.getMessage());
		}
		// The delete comes after the try has closed the output stream, so a partly written file is
		// removed and never reported as restored.
		if (!restored) {
			target.delete();
			return downloadTO;
		}
		downloadTO.setPath(target.getPath());
		downloadTO.setSize(target.length());
		downloadTO.setMd5(Hex.encodeHexString(md5.digest()));
		// The MIME type is guessed from the record's file name. b.txt gives text/plain, and a name
		// the JDK's table does not know falls back to application/octet-stream.
		String mimeType = URLConnection.guessContentTypeFromName(backupFile.getFileName());
		downloadTO.setMimeType(mimeType == null ? "application/octet-stream" : mimeType);
		return downloadTO;
	}

	private static void decryptChunk(InputStream in, OutputStream out, String saltKey)
			throws IOException, GeneralSecurityException {
		// readNBytes blocks until it has all 16 bytes or reaches end of stream; fewer bytes means
		// the chunk is truncated.
		byte[] iv = in.readNBytes(IV_LENGTH);
		if (iv.length != IV_LENGTH) {
			throw new IOException("chunk shorter than its IV");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key is the SHA-256 of the salt key's UTF-8 bytes, which is 32 bytes long, so this is
		// AES-256.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DigestUtils.sha256(saltKey), "AES"),
				new IvParameterSpec(iv));
		byte[] buffer = new byte[BUFFER_CHUNK_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			// update may hold back the last block for padding removal, and it returns null when it
			// has no output yet.
			byte[] plain = cipher.update(buffer, 0, read);
			if (plain != null) {
				out.write(plain);
			}
		}
		// doFinal strips the padding and throws a GeneralSecurityException when the padding does
		// not check out, the usual result of a wrong salt key. Size example: a 600-byte piece is
		// stored as 16 IV bytes plus 608 encrypted bytes.
		out.write(cipher.doFinal());
	}
}
