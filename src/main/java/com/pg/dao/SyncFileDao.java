/*
 * Lists every MiniCloud record stored under one cloudId. An unknown id gives an empty list from
 * MongoTemplate.find, not null.
 */
package com.pg.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.MiniCloud;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class SyncFileDao {

	private final MongoTemplate mongoTemplate;

	public SyncFileDao(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public List<MiniCloud> getAllMiniClouds(int cloudId) {
		return mongoTemplate.find(query(where("cloudId").is(cloudId)), MiniCloud.class);
	}
}
