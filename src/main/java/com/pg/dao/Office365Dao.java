/*
 * Reads a cloud's OneDrive folder name from MongoDB and renews an Office 365 access token over
 * HTTP. The refresh posts a refresh_token grant form to the configured token URL through the
 * shared system HTTP client. It then copies the new tokens into the caller's element, which is
 * both the input and the result. Nothing is written back to the database here.
 */
package com.pg.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;

import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

public class Office365Dao {

	private static Logger logger = LoggerFactory.getLogger(Office365Dao.class);

	private final MongoTemplate mongoTemplate;

	public Office365Dao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The OneDrive folder that holds the cloud's files, stored on the cloud record.
	 */
	public String getOdbFolderName(int cloudId) {
		Document cloud = mongoTemplate.findOne(query(where("cloudId").is(cloudId)), Document.class, "cloud");
		// Null both when no cloud record has this cloudId and when the record lacks an
		// odbFolderName field.
		return cloud == null ? null : cloud.getString("odbFolderName");
	}

	/**
	 * Refreshes the access token with the element's refresh token at the configured token URL. Returns
	 * the element with the new tokens, or null when no new token was obtained.
	 */
	public PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement element) {
		HttpPost post = new HttpPost(PCHelperConstant.getOffice365TokenUrl());
		try {
			// The form is URL-encoded as UTF-8 and carries the five fields a refresh_token grant
			// needs, each taken from the element.
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(
					new BasicNameValuePair("grant_type", "refresh_token"),
					new BasicNameValuePair("client_id", element.getClientId()),
					new BasicNameValuePair("client_secret", element.getClientSecret()),
					new BasicNameValuePair("redirect_uri", element.getRedirectUri()),
					new BasicNameValuePair("refresh_token", element.getRefreshToken())), "UTF-8"));
			HttpResponse response = HttpClientUtil.getSSlConnection().execute(post);
			// The body is read before the status check, so the pooled connection is released on
			// every path, including a refused refresh.
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				logger.error("Token refresh refused: " + response.getStatusLine());
				return null;
			}
			JSONObject json = new JSONObject(body);
			element.setAccessToken(json.getString("access_token"));
			// A reply without refresh_token keeps the old one. A reply without access_token makes
			// getString throw, and the catch turns that into null.
			element.setRefreshToken(json.optString("refresh_token", element.getRefreshToken()));
			return element;
		} catch (Exception e) {
			// Any failure is logged and reported as null, so callers cannot tell the causes apart:
			// the network, a non-JSON body or a missing field.
			logger.trace("" + e);
			logger.error("Exception While Refreshing One Drive Token :" + e.getMessage());
			return null;
		}
	}
}
