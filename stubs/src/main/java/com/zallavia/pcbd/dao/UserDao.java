/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.User;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

public class UserDao {

	private final MongoTemplate mongoTemplate;

	public UserDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("userName").is(userName)), User.class);
	}

	public User getUserInfo(int cloudId, String cloudName, String userId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("_id").is(new ObjectId(userId))),
				User.class);
	}
}
