/*
 * Holds one shared object, returned by every getInstance call, that hands Google Drive downloads
 * to a GoogleDriveService.
 */
package com.pg.odb.util;

import com.pg.element.PciAuthorizationTokenElement;
import com.pg.service.GoogleDriveService;

import java.io.BufferedInputStream;

import org.springframework.beans.factory.annotation.Autowired;

public class GoogleDriveUtil {

	@Autowired
	private GoogleDriveService googleDriveService;

	private   static GoogleDriveUtil  singleton=new GoogleDriveUtil();
    private GoogleDriveUtil(){
    	
    }
    
	
	

	public void setGoogleDriveService(GoogleDriveService googleDriveService) {
		this.googleDriveService = googleDriveService;
	}

	public static GoogleDriveUtil getInstance() {

		return singleton;
	}

	public BufferedInputStream downloadFileFromGD(
			PciAuthorizationTokenElement pciTokenElement,
			String fileNameToDownload) {
		
		// Passes both arguments through unchanged, so a service must already have been set through
		// setGoogleDriveService on this instance.
		return googleDriveService.downloadFileFromGD(pciTokenElement, fileNameToDownload);
	}
	
	

}
