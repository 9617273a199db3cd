/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, reading and writing MongoDB through MongoTemplate.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.BackupFile;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;

public class ExternalStorageBackupFileDao {

	private final MongoTemplate mongoTemplate;

	public ExternalStorageBackupFileDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	/**
	 * The revision of a synced file with this id, if it belongs to the user.
	 */
	public BackupFile getSyncFile(int cloudId, String cloudName, String userName, String id) {
		if (!ObjectId.isValid(id)) {
			return null;
		}
		return mongoTemplate.findOne(query(where("_id").is(new ObjectId(id)).and("cloudId").is(cloudId)
				.and("userName").is(userName)), BackupFile.class);
	}
}
