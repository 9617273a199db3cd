/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.Device;

import org.springframework.data.mongodb.core.MongoTemplate;

public class DeviceDao {

	private final MongoTemplate mongoTemplate;

	public DeviceDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public Device getDeviceInfoByUUID(int cloudId, String cloudName, String deviceUUID) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("deviceUUID").is(deviceUUID)),
				Device.class);
	}
}
