/*
 * Single-method contract for a Google Drive download; GoogleDriveServiceImpl returns null instead
 * of throwing on failure.
 */
package com.pg.service;

import com.pg.element.PciAuthorizationTokenElement;

import java.io.BufferedInputStream;

@FunctionalInterface
public interface GoogleDriveService {
	public BufferedInputStream downloadFileFromGD(
			PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload);
}
