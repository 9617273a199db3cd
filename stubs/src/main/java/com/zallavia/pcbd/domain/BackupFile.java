/*
 * Stand-in for the com.zallavia.pcbd library (domain and DAOs), which no registry serves. It holds
 * only the members that this service calls, mapped onto MongoDB by Spring Data.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private ObjectId id;
	private String fileName;
	private String filePath;
	private String cloudStoragePath;
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

}
