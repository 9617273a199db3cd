/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.DailySyncOverView;
import com.zallavia.pcbd.domain.SyncOverView;

import org.springframework.data.mongodb.core.MongoTemplate;

public class FileRevisionDao {

	private final MongoTemplate mongoTemplate;

	public FileRevisionDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public SyncOverView getSyncOverview(int cloudId) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId)), SyncOverView.class);
	}

	public void saveSyncOverview(int cloudId, SyncOverView syncOverView) {
		syncOverView.setCloudId(cloudId);
		mongoTemplate.save(syncOverView);
	}

	public DailySyncOverView getDailySyncOverview(int cloudId, long overViewDate) {
		return mongoTemplate.findOne(query(where("cloudId").is(cloudId).and("overViewDate").is(overViewDate)),
				DailySyncOverView.class);
	}

	public void saveDailySyncOverview(int cloudId, DailySyncOverView dailySyncOverView) {
		dailySyncOverView.setCloudId(cloudId);
		mongoTemplate.save(dailySyncOverView);
	}
}
