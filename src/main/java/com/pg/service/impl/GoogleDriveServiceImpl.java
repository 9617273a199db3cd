/*
 * Downloads a Google Drive file as a stream using stored OAuth client credentials and a refresh
 * token. downloadFileFromGD first posts the refresh token to Google's token endpoint and writes
 * the fresh access token back into the same element. It then builds a Drive client to look up the
 * file's metadata by the given id, and fetches the file's download URL with that access token as a
 * bearer header. Failures are logged and turn into a null result rather than an exception.
 */
package com.pg.service.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.GoogleDriveService;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveServiceImpl implements GoogleDriveService {
	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private static Logger logger = LoggerFactory
			.getLogger(GoogleDriveServiceImpl.class);

	/**
	 * Read buffer size, in bytes, for the returned stream.
	 */
	private static final int BUFFER_CHUNK_SIZE = 1024;

	/**
	 * A common method to call to decode a base64 string to UTF string
	 * 
	 * @param encodedString
	 * @return
	 */
	protected String decodeBase64UTFString(String encodedString) {
		// Falls back to returning the input unchanged if UTF-8 were unsupported; the Java platform
		// always supports UTF-8, so in practice the decoded text is returned.
		String decodedString = encodedString;
		try {
			decodedString = new String(Base64.decodeBase64(encodedString),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.debug("UnsupportedEncodingException", e);
		}
		return decodedString;
	}

	/**
	 * Whatever is passed as refreshToken becomes the credential's refresh token;
	 * downloadFileFromGD passes the element's refresh token.
	 */
	private static Drive getDrive(String refreshToken, String clientId,
			String clientSecret) {
		// A new transport and credential are built on every call; the credential is given only the
		// client secrets and the refresh token, no access token.
		HttpTransport httpTransport = new NetHttpTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		GoogleCredential credential = new GoogleCredential.Builder()
				.setJsonFactory(jsonFactory).setTransport(httpTransport)
				.setClientSecrets(clientId, clientSecret).build();

		credential.setRefreshToken(refreshToken);

		return new Drive.Builder(httpTransport, jsonFactory, credential)
				.build();
	}

	private static PciAuthorizationTokenElement getGoogleDriveAccessToken(
			PciAuthorizationTokenElement element) {

		Client client = Client.create();

		WebResource webResource = client
				.resource("https://accounts.google.com/o/oauth2/token");

		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
		queryParams.add("client_id", element.getClientId());
		queryParams.add("client_secret", element.getClientSecret());
		queryParams.add("refresh_token", element.getRefreshToken());
		queryParams.add("grant_type", "refresh_token");

		webResource.queryParams(queryParams);

		webResource.accept(APPLICATION_X_WWW_FORM_URLENCODED);
		webResource.type(APPLICATION_X_WWW_FORM_URLENCODED);

		// Sends the client id, secret, refresh token and grant type as a form body to the token
		// endpoint; the reply is then parsed as JSON.
		String output = webResource.type(APPLICATION_X_WWW_FORM_URLENCODED)
				.accept("application/xml")
				.post(String.class, queryParams);
		client.destroy();

		String accessToken = "";

		try {
			JSONObject json = new JSONObject(output);
			// Only access_token is taken from the reply; if the reply is not JSON or lacks that
			// key, the error is logged and the element's access token is still overwritten below.
			accessToken = json.get("access_token").toString();
		} catch (JSONException e) {
			logger.trace("" + e);
			logger.error(" ERROR fetching access token for Google drive account :"
					+ e.getMessage());
		}

		element.setAccessToken(accessToken);

		return element;
	}

	@Override
	public BufferedInputStream downloadFileFromGD(
			PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload) {
		BufferedInputStream bufferedInputStream = null;
		try {

			logger.debug(" file to download .....gd latest...... "
					+ fileNameToDownload);
			// Mutates and returns the caller's own element, so after this call pciTokenElement and
			// element are the same object holding the new access token.
			PciAuthorizationTokenElement element = getGoogleDriveAccessToken(pciTokenElement);

			Drive drive = getDrive(element.getRefreshToken(),
					pciTokenElement.getClientId(),
					pciTokenElement.getClientSecret());

			// The fileNameToDownload argument is used as the Drive file id for the metadata
			// lookup; the returned metadata supplies the URL fetched next.
			File serviceFile = drive.files().get(fileNameToDownload).execute();

			HttpGet get = new HttpGet(serviceFile.getDownloadUrl());

			get.addHeader("Authorization", "Bearer " + element.getAccessToken());

			HttpClient httpclient = HttpClientUtil.getSSlConnection();

			HttpResponse response = httpclient.execute(get);

			HttpEntity entity = response.getEntity();

			// Only a 200 body is the file. The stream reads from the open HTTP response; closing it
			// releases the connection. An error answer is released here and gives null.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream inputStream = entity.getContent();
				bufferedInputStream = new BufferedInputStream(inputStream,
						BUFFER_CHUNK_SIZE);
			} else {
				EntityUtils.consumeQuietly(entity);
			}

		} catch (Exception e) {
			logger.error(" Download File failed..... " + e.getMessage());
			logger.trace("" + e);
		}

		// Null for any non-200 status or any exception from the token request, metadata lookup or
		// HTTP call, so callers must check before reading.
		return bufferedInputStream;
	}

}
