/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.UserBackupPolicyMapping;

import org.springframework.data.mongodb.core.MongoTemplate;

public class UserBackupPolicyMappingDao {

	private final MongoTemplate mongoTemplate;

	public UserBackupPolicyMappingDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public UserBackupPolicyMapping getUserBackupPolicyMapping(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("user.userName").is(userName)),
				UserBackupPolicyMapping.class);
	}
}
