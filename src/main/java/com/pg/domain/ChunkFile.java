/*
 * Describes one stored piece of a file: its name in storage, its position among the file's chunks
 * and the storage folder it sits in.
 */
package com.pg.domain;

import org.bson.types.ObjectId;

public class ChunkFile {

	private ObjectId id;
	private String fileName;
	/**
	 * Position used to join the chunks in ascending order; the test records number them from 0.
	 */
	private int chunkOrder;
	private String cloudStoragePath;
	private String fSPath;

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getChunkOrder() {
		return chunkOrder;
	}

	public void setChunkOrder(int chunkOrder) {
		this.chunkOrder = chunkOrder;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}
}
