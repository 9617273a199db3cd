/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Cloud;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDao {

	private final MongoTemplate mongoTemplate;

	public CloudDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public List<Cloud> getAllClouds() {
		return mongoTemplate.findAll(Cloud.class);
	}

	public Cloud getCloudDetails(String cloudName) {
		return mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Cloud.class);
	}
}
