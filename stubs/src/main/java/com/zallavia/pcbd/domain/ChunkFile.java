/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class ChunkFile {

	private ObjectId id;
	private String fileName;
	private int chunkOrder;
	private String cloudStoragePath;
	private String fSPath;

	public ObjectId getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public int getChunkOrder() {
		return chunkOrder;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public String getfSPath() {
		return fSPath;
	}
}
