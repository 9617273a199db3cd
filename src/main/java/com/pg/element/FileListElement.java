/*
 * Wraps the list of files a restore request names, read from the fileElementList of its JSON body.
 */
package com.pg.element;

import java.util.List;

public class FileListElement {

	private List<FileElement> fileElementList;

	public List<FileElement> getFileElementList() {
		return fileElementList;
	}

	public void setFileElementList(List<FileElement> fileElementList) {
		this.fileElementList = fileElementList;
	}
}
