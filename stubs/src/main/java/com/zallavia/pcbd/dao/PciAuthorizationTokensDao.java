/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.mongodb.core.MongoTemplate;

public class PciAuthorizationTokensDao {

	private final MongoTemplate mongoTemplate;

	public PciAuthorizationTokensDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userId").is(userId)),
				PciAuthorizationTokens.class);
	}

	public void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId,
			String accessToken, String refreshToken) {
		mongoTemplate.updateFirst(query(where("cloudId").is(cloudId).and("userId").is(userId)),
				Update.update("accessToken", accessToken).set("refreshToken", refreshToken),
				PciAuthorizationTokens.class);
	}
}
