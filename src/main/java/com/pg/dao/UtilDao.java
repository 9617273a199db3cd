/*
 * Single-record lookups in MongoDB through findOne. Each is scoped by cloudId and each returns
 * null when nothing matches. The tokens-by-user-name lookup chains two queries: first the user by
 * name, then the tokens by that user's id. The key lookup for decryption picks by time rather than
 * by an exact match.
 */
package com.pg.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Lookups of users, credentials, tokens and keys; every record carries the cloudId it belongs to.
 */
public class UtilDao {

	private final MongoTemplate mongoTemplate;

	public UtilDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public User getUserInfo(int cloudId, String cloudName, String userId) {
		// userId must be a 24-character hex string. new ObjectId throws IllegalArgumentException
		// for anything else, before any query runs.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("_id").is(new ObjectId(userId))),
				User.class);
	}

	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
		// Matches the userName field nested inside the mapping's user sub-document.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("user.userName").is(userName)),
				UserBackupPolicyMapping.class);
	}

	/**
	 * The storage credential stored under this name (the gateway name of the sync clients).
	 */
	public CloudCredentials getCloudCredentialForName(int cloudId, String name) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("name").is(name)),
				CloudCredentials.class);
	}

	/**
	 * The cloud-wide tokens of the service account when serviceAccount is true.
	 */
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId, boolean serviceAccount) {
		return mongoTemplate.findOne(
				query(where("cloudId").is(cloudId).and("serviceAccount").is(serviceAccount)),
				PciAuthorizationTokens.class);
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		User user = mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)),
				User.class);
		// No user of that name in this cloud means no tokens, so the second query only runs with a
		// known userId.
		if (user == null) {
			return null;
		}
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userId").is(user.getUserId())),
				PciAuthorizationTokens.class);
	}

	public EncryptionKey getEncryptionKey(int cloudId, String productType) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("productType").is(productType)),
				EncryptionKey.class);
	}

	/**
	 * The newest key that was in force at the given time.
	 */
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp, String productType) {
		// timeStamp lte plus a descending sort makes findOne return the newest key not later than
		// the given time. With keys at 100 and 200, a time of 150 picks 100 and a time of 250
		// picks 200. A time before every key gives null.
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("timeStamp").lte(timeStamp))
				.with(Sort.by(Sort.Direction.DESC, "timeStamp")), EncryptionKey.class);
	}
}
