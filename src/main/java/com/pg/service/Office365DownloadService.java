/*
 * Single-method OneDrive download contract; the implementation hashes the given name into the URL
 * and returns null on failure.
 */
package com.pg.service;

import com.pg.domain.ChunkFile;
import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

@FunctionalInterface
public interface Office365DownloadService {
	public BufferedInputStream downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String downloadedFileName, ChunkFile chunkFile);
}
