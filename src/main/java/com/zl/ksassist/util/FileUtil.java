package com.zl.ksassist.util;

import com.zl.ksassist.MainApplication;

import java.io.File;

/**
 * Files by name under the app's own storage folder.
 */
public class FileUtil {

	public static File getFileByName(String name) {
		return new File(MainApplication.getContext().getFilesDir(), name);
	}

	/** The file with its parent folders made; the file itself is not created. */
	public static File newFileByName(String name) {
		File file = getFileByName(name);
		file.getParentFile().mkdirs();
		return file;
	}

	public static boolean exist(String name) {
		return getFileByName(name).exists();
	}

	public static boolean deleteFileByName(String name) {
		return getFileByName(name).delete();
	}

	public static boolean renameFile(String oldName, String newName) {
		return getFileByName(oldName).renameTo(newFileByName(newName));
	}
}
