/*
 * Looks up file records in the fileInfo collection through the shared MongoTemplate. The backup
 * lookup is the sync lookup with its flag forced to false.
 */
package com.pg.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.domain.FileInfo;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * File information records (collection fileInfo), marked as sync or backup files.
 */
public class FileDao {

	private final MongoTemplate mongoTemplate;

	public FileDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public FileInfo getFileFromPG(String userName, String cloudName, String id, boolean sync) {
		// All three criteria must hold. A record stored with sync true is not found when false is
		// asked for, and the result is then null.
		return mongoTemplate.findOne(
				query(where("_id").is(id).and("cloudName").is(cloudName).and("sync").is(sync)), FileInfo.class);
	}

	public FileInfo getBackupFileInfo(String cloudName, String userName, String deviceUUID, String id) {
		return getFileFromPG(userName, cloudName, id, false);
	}
}
