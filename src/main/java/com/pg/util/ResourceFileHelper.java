package com.pg.util;

import java.io.File;

public final class ResourceFileHelper {

	private ResourceFileHelper() {
	}

	/**
	 * Deletes the files directly inside the directory; sub-directories and their contents stay.
	 */
	public static void deleteAllChildFilesExcludingDirectories(File directory) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile()) {
				child.delete();
			}
		}
	}
}
