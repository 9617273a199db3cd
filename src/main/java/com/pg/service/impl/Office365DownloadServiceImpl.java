/*
 * Downloads a backed-up file from a SharePoint-hosted OneDrive library as a buffered HTTP stream.
 * downloadFileFromOneDrive hashes the file name, builds the library URL from the token element,
 * the chunk's storage path and a folder name from Office365Dao, and makes one request. Depending
 * on the status it refreshes the token and retries, falls back to the older URL form on 404, or
 * hands off to retryDownloadFileFromOneDrive, which repeats the request up to three times with
 * doubling waits. Requests go through one shared proxied client when all proxy settings are
 * present, otherwise through HttpClientUtil's client.
 */
package com.pg.service.impl;

import com.zallavia.pcbd.domain.EncryptionKey;
import com.pg.dao.Office365Dao;
import com.pg.dao.UtilDao;
import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.Office365DownloadService;
import com.pg.service.RestoreUtilService;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * business methods of all the downloads related to Office365 drive
 */

@Service
public class Office365DownloadServiceImpl implements Office365DownloadService {
	private static Logger logger = LoggerFactory
			.getLogger(Office365DownloadServiceImpl.class);

	/**
	 * Read buffer size, in bytes, for every stream this class returns.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;
	/**
	 * Used only to save a refreshed access token for the user after a 401 on the first attempt.
	 */
	@Autowired
	private RestoreUtilService restoreUtilService;

	@Autowired
	private Office365Dao office365Dao;

	@Autowired
	private UtilDao utilDao;
	
	/**
	 * Prefix for the Authorization header value; the access token follows it directly.
	 */
	private static final String BEARER = "Bearer ";

	/**
	 * Created lazily by getProxyHttpClient and then reused by the proxied requests of all three
	 * download methods.
	 */
	private CloseableHttpClient proxyHttpClient;

	public void setOffice365Dao(Office365Dao office365Dao) {

		this.office365Dao = office365Dao;
	}

	/**
	 * The proxied client, built on first use with the given credentials and shared by every later
	 * request.
	 */
	private synchronized CloseableHttpClient getProxyHttpClient(CredentialsProvider credsProvider) {
		// Later credential providers are ignored once the client exists, so a change in proxy user
		// or password after the first proxied request does not reach this client; synchronized so
		// two concurrent first calls cannot build two clients.
		if (proxyHttpClient == null) {
			proxyHttpClient = HttpClients.custom()
					.setDefaultCredentialsProvider(credsProvider).build();
		}
		return proxyHttpClient;
	}

	/**
	 * Looks up the EncryptionKey for the cloud id and time stamp through UtilDao and returns its
	 * salt key; when none is found, an empty string is returned, not null.
	 */
	public String getKeyForDecrypt(int cloudId, long timeStamp) {

		EncryptionKey encryptionKey = utilDao.getKeyForDecrypt(cloudId,
				timeStamp, "");

		String encryptionKeyVal = "";
		if (encryptionKey != null) {
			encryptionKeyVal = encryptionKey.getSaltKey();
			logger.debug("Recieved salt key  for file ..... ");
		}

		return encryptionKeyVal;
	}
	
	/**
	 * Turns a name into a short URL-friendly token: MD5 gives 16 bytes, whose Base64 form is
	 * always 24 characters ending in two padding '=' signs, so dropping the last two leaves 22;
	 * each '/' then becomes '_' while '+' is kept. Null input gives null.
	 */
	private String convertStringTOBase64(String name) {
		String base64EncodeString = null;
		if (name != null) {
			byte[] bytes = DigestUtils.md5(name);
			byte[] bytesEncoded = Base64.encodeBase64(bytes);
			base64EncodeString = new String(bytesEncoded);
			base64EncodeString = base64EncodeString.substring(0,
					base64EncodeString.length() - 2);
			base64EncodeString = base64EncodeString.replaceAll("/", "_");
			logger.debug("ecncoded value for given string is "
					+ base64EncodeString);
		}

		return base64EncodeString;
	}

	/**
	 * Download File
	 * 
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @return BufferedInputStream
	 */
	
	@Override
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,
			String fileName,ChunkFile chunkFile){
		
		// From here on fileName holds the hashed form, and that form is what the retry and
		// old-path calls below receive, so they do not hash it again.
		fileName = convertStringTOBase64(fileName);
		// The folder name comes from Office365Dao for the fixed argument 1, the same lookup all
		// three download methods make.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		String downloadurl = PCHelperConstant
				.getLibraryDownloadUrl(
						authorizationTokenElement.getSharePointUrl(), fileName,
						authorizationTokenElement.getAccountId(), "",
						chunkFile.getCloudStoragePath(), pbFolderName);

		logger.debug(chunkFile.getFileName() + " ............new path................."
				+ downloadurl);
		
		
		BufferedInputStream bufferedInputStream = null;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization",
				BEARER + authorizationTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");

		HttpResponse result = null;
		int responseCode;
		try {
			// The proxy is used only when user name, password and host are all non-empty and the
			// port is positive; otherwise the request goes through HttpClientUtil's SSL client.
			if (!StringUtils.isEmpty(proxyUserName)
					&& !StringUtils.isEmpty(password)
					&& !StringUtils.isEmpty(host) && port > 0) {
				logger.debug(" using proxy ...");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName,
								password));
				// One client, with credentials scoped to the proxy host and port, serves every
				// proxied request.
				CloseableHttpClient httpclient = getProxyHttpClient(credsProvider);

				// The proxy itself is set per request through RequestConfig, because the shared
				// client carries only the credentials.
				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy)
						.build();

				httpGet.setConfig(config);
				
				result = httpclient.execute(httpGet);

			} else {
				logger.debug(" without proxy ...");
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
			String userName = authorizationTokenElement.getUserName();
			responseCode = result.getStatusLine().getStatusCode();
			logger.debug("Response status code: " + responseCode);
			// Any non-200 body is consumed first so its connection is released before a follow-up
			// request is made.
			if (responseCode != 200) {
				EntityUtils.consumeQuietly(result.getEntity());
			}
			if(responseCode == 200){
				InputStream inputStream = result.getEntity().getContent();
				bufferedInputStream = new BufferedInputStream(inputStream,
					BUFFER_CHUNK_SIZE);
				logger.debug("Response status code: " + responseCode);
				logger.debug(userName + "download url : " + downloadurl);
			}
			else if (responseCode == 401){
				// updatePciAuthorizationToken
				authorizationTokenElement = office365Dao.getAccessToken(authorizationTokenElement);
				// On 401 the token is refreshed through Office365Dao and saved for the user before
				// retrying; a null refresh result skips both and leaves the result null.
				if(authorizationTokenElement != null){
					restoreUtilService.updatePciAuthorizationToken(authorizationTokenElement, userName);
					bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElement,fileName,chunkFile);
					
				}
			} else if(responseCode == 404){
								
				// A 404 on the library URL falls back once to the older URL form, without retries.
				bufferedInputStream = downloadFileFromOneDriveOldPath(authorizationTokenElement,fileName,chunkFile);
				
			} else {
				// Any other status, such as 500 or 503, goes to the retry loop, which repeats the
				// request at once and waits only after a failed attempt.
				bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElement,fileName,chunkFile);
			}

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :"
					+ e.getMessage());
			// An exception during the first request, such as a connection failure, also hands off
			// to the retry loop rather than propagating.
			bufferedInputStream = retryDownloadFileFromOneDrive(authorizationTokenElement,fileName,chunkFile);
		}

		return bufferedInputStream;
	}
	
	/**
	 * Downloading the file from One Drive on RETRY Mechanism
	 * 
	 * @param authorizationTokenElement
	 * @param fileName
	 * @param chunkFile
	 * @return BufferedInputStream
	 */

	public BufferedInputStream retryDownloadFileFromOneDrive(
			PciAuthorizationTokenElement authorizationTokenElement,
			String fileName, ChunkFile chunkFile) {

		// Makes up to three attempts with the already-hashed name. The URL is built once from the
		// element passed in, so a token refresh inside the loop changes only the Authorization
		// header of later attempts.
		logger.debug("Retrying file download form ODB");

		String pbFolderName = office365Dao.getOdbFolderName(1);
		
		PciAuthorizationTokenElement pciTokenElement = authorizationTokenElement;
		
		String downloadurl = PCHelperConstant
				.getLibraryDownloadUrl(
						pciTokenElement.getSharePointUrl(), fileName,
						pciTokenElement.getAccountId(), "",
						chunkFile.getCloudStoragePath(), pbFolderName);

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();
		
		BufferedInputStream bufferedInputStream = null;
		
		// The wait doubles after each failed attempt: with three failures the thread sleeps 60,
		// 120 and 240 seconds, 420 in all, including a wait after the last attempt before null is
		// returned.
		int retryCount = 0;
		long sleepTime = 60000;
		boolean retry;
		
		do{
			retry = false;
			
			try {
				
				HttpGet httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization",
						BEARER + pciTokenElement.getAccessToken());
				httpGet.addHeader("Accept", "application/json;odata=verbose");
				httpGet.addHeader("Content-Type", "*/*");

				HttpResponse result = null;

				if(!StringUtils.isEmpty(proxyUserName) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(host) && port > 0){
					logger.debug(" using proxy ...");
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					credsProvider.setCredentials(new AuthScope(host, port),
							new UsernamePasswordCredentials(proxyUserName, password));
					CloseableHttpClient httpclient = getProxyHttpClient(credsProvider);
					
					HttpHost proxy = new HttpHost(host, port);
					RequestConfig config = RequestConfig.custom()
							.setProxy(proxy).build();
					
					httpGet.setConfig(config);
					result = httpclient.execute(httpGet);
				
				} else {
					logger.debug(" without proxy ...");
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
					result = httpclient.execute(httpGet);
				}
				
				int responseCode = result.getStatusLine().getStatusCode();
				if (responseCode != 200) {
					EntityUtils.consumeQuietly(result.getEntity());
				}
				
				if(responseCode == 200){
					InputStream inputStream = result.getEntity()
							.getContent();
					bufferedInputStream = new BufferedInputStream(inputStream,
							BUFFER_CHUNK_SIZE);
					logger.debug("Retry Response status code: " + responseCode);
					logger.debug("Retry download url : " + downloadurl);
				} else if (responseCode == 401) {
					// On 401 the token element is replaced by the one Office365Dao returns before
					// the next attempt.
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					pciTokenElement = office365Dao.getAccessToken(pciTokenElement);
				} else if ((responseCode != 200) && (responseCode != 404)) {
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
				} else if (responseCode == 404){
					// A 404 ends the loop with a single call to the older URL form; retry stays
					// false, so no further attempt is made.
					bufferedInputStream = downloadFileFromOneDriveOldPath(pciTokenElement, fileName, chunkFile);
				}
				
			} catch (Exception e) {
				// An exception counts as a failed attempt, with the same wait and counter increase
				// as a bad status.
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				logger.trace("" + e);
				logger.error("Exception While Retying Download File From One Drive :"
						+ e.getMessage());
			}
			
		} while (retry && (retryCount < 3));

		// Null when all three attempts failed or the old-path fallback found nothing.
		return bufferedInputStream;
		
	}
	/**
	 * Wait for some time
	 * 
	 * @param sleepTime long value
	 * @return sleepTime
	 */

	private long sleepForGivenTime(long sleepTime) {
		// Returns double the input after sleeping. If interrupted, it keeps the thread's interrupt
		// flag and returns the input unchanged, so the next wait does not grow.
		long sleepTimeTemp = sleepTime;
		
		try {
			logger.debug("SleepTime is" + sleepTimeTemp);
			Thread.sleep(sleepTimeTemp);
			sleepTimeTemp = sleepTimeTemp * 2;
		} catch (InterruptedException e) {
			logger.error("Thread interupted error");
			Thread.currentThread().interrupt();
		}
		
		return sleepTimeTemp;
	}

	/**
	 * Download file using the older download url
	 * 
	 * @param authorizationTokenElement
	 * @param uploadedFileName
	 * @param chunkFile
	 * @return BufferedInputStream
	 */
	
	public BufferedInputStream downloadFileFromOneDriveOldPath(
			PciAuthorizationTokenElement authorizationTokenElement,
			String uploadedFileName, ChunkFile chunkFile) {

		// Makes the same request as downloadFileFromOneDrive but with the URL from
		// PCHelperConstant.getDownloadUrl and a single attempt: no token refresh and no retry, and
		// any exception or non-200 status gives null.
		String pbFolderName = office365Dao.getOdbFolderName(1);
		
		String downloadurl = PCHelperConstant.getDownloadUrl(
				authorizationTokenElement.getSharePointUrl(), uploadedFileName,
				authorizationTokenElement.getAccountId(), "", chunkFile.getCloudStoragePath(), pbFolderName);

		logger.debug(
				chunkFile.getCloudStoragePath() +
				" ......downloadFileFromOneDriveOldPath...test ...path................."
						+ downloadurl + "........" + uploadedFileName);
		logger.debug(
				chunkFile.getFileName() +
				" .........downloadFileFromOneDriveOldPath...new path................."
						+ downloadurl);
		BufferedInputStream bufferedInputStream = null;

		String proxyUserName = PCHelperConstant.getProxyUserName();
		String password = PCHelperConstant.getProxyPassword();
		String host = PCHelperConstant.getProxyHost();
		int port = PCHelperConstant.getProxyPort();

		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization",
				BEARER + authorizationTokenElement.getAccessToken());
		httpGet.addHeader("Accept", "application/json;odata=verbose");
		httpGet.addHeader("Content-Type", "*/*");

		HttpResponse result = null;
		int responseCode;
		try {
			if (!StringUtils.isEmpty(proxyUserName)
					&& !StringUtils.isEmpty(password)
					&& !StringUtils.isEmpty(host) && port > 0) {
				logger.debug(" downloadFileFromOneDriveOldPath using proxy ...");
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(new AuthScope(host, port),
						new UsernamePasswordCredentials(proxyUserName,
								password));
				CloseableHttpClient httpclient = getProxyHttpClient(credsProvider);

				HttpHost proxy = new HttpHost(host, port);
				RequestConfig config = RequestConfig.custom().setProxy(proxy)
						.build();

				httpGet.setConfig(config);
				
				result = httpclient.execute(httpGet);
			} else {
				logger.debug("downloadFileFromOneDriveOldPath  without proxy ...");
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				result = httpclient.execute(httpGet);
			}
			// Only a 200 body is the file; an error answer is released and gives null.
			responseCode = result.getStatusLine().getStatusCode();
			if (responseCode == 200) {
				InputStream inputStream = result.getEntity().getContent();
				bufferedInputStream = new BufferedInputStream(inputStream,
						BUFFER_CHUNK_SIZE);
			} else {
				EntityUtils.consumeQuietly(result.getEntity());
			}
			logger.debug(" downloadFileFromOneDriveOldPath Response status code: "
					+ responseCode);
			String userName = authorizationTokenElement.getUserName();
			logger.debug(userName + " downloadFileFromOneDriveOldPath download url : " + downloadurl);

		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception While Downloading File From One Drive :"
					+ e.getMessage());
		}

		return bufferedInputStream;
	}

}
