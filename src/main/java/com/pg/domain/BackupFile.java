/*
 * Holds one stored file revision: its id, its name and paths, and the chunks it was split into.
 * The restore service fetches and decrypts those chunks to rebuild the file.
 */
package com.pg.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile {

	private String id;
	private ObjectId backupId;
	private String fileName;
	private String filePath;
	private String cloudStoragePath;
	/**
	 * Chunks as stored. The restore sorts a copy by chunkOrder, so this list may be in any order.
	 */
	private List<ChunkFile> chunkFiles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
