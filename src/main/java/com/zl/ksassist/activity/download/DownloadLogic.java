/*
 * Runs each download on its own thread. start records 0 for the subject name. fetch writes the
 * HTTP body to MedicalDB.zip while updating the percentage, unpacks every entry flat into the
 * target folder and deletes the zip. start then records 100 or FAILED. The progress map is the
 * only state shared with readers such as DownloadActivity; a ConcurrentHashMap lets the worker
 * thread write to it while they read. newInstance always returns the one shared object.
 */
package com.zl.ksassist.activity.download;

import com.zl.ksassist.MainApplication;
import com.zl.ksassist.activity.subject.Subject;
import com.zl.ksassist.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches a subject's bank zip from the server and unpacks it into the subject's folder, keeping
 * each download's progress by subject name (0 to 100, or FAILED).
 */
public class DownloadLogic {

	public static final int FAILED = -1;
	private static final DownloadLogic instance = new DownloadLogic();
	private final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();

	public static DownloadLogic newInstance() {
		return instance;
	}

	/** The bank into the current subject's folder; isNew also leaves sign_new_db.txt there. */
	public void download(String name, String link, boolean isNew) {
		start(name, link, isNew, "");
	}

	/** The newest bank into the current subject's new/ folder, for data repair. */
	public void downloadLast(String name, String link, boolean isNew) {
		start(name, link, isNew, "/new");
	}

	public boolean isDownloading(String name) {
		Integer value = progress.get(name);
		// Values from 0 to 99 count as running. 100 and FAILED (-1) do not, so a finished or
		// failed download reads as idle.
		return value != null && value >= 0 && value < 100;
	}

	/** The download's progress, or null where none was started. */
	public Integer getProgress(String name) {
		return progress.get(name);
	}

	private void start(final String name, final String link, final boolean isNew, final String folder) {
		// The subject is read once, before the thread starts, so the files land in that subject's
		// folder even if the current subject changes during the download.
		final Subject subject = MainApplication.getInstance().getCurrentSubject();
		// This is set before the thread starts, so isDownloading is already true when this call
		// returns. A new call for the same name resets the value to 0.
		progress.put(name, 0);
		new Thread() {
			public void run() {
				try {
					fetch(name, "http://" + MainApplication.domain() + link, subject.getKey() + folder);
					// sign_new_db.txt goes into the subject folder itself, also for downloadLast,
					// whose bank files go into new/.
					if (isNew) {
						FileUtil.newFileByName(subject.getKey() + "/sign_new_db.txt").createNewFile();
					}
					// 100 is set only after unpacking and the marker file, because fetch caps its
					// own updates at 99.
					progress.put(name, 100);
				} catch (Exception e) {
					e.printStackTrace();
					progress.put(name, FAILED);
				}
			}
		}.start();
	}

	private void fetch(String name, String url, String folder) throws Exception {
		File zip = FileUtil.newFileByName(folder + "/MedicalDB.zip");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn.getResponseCode() != 200) {
			throw new IllegalStateException(url + " answered " + conn.getResponseCode());
		}
		long length = conn.getContentLengthLong(), done = 0;
		InputStream in = conn.getInputStream();
		FileOutputStream out = new FileOutputStream(zip);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			done += n;
			// When the length is unknown, getContentLengthLong gives -1 and the value stays 0
			// until the end. For example, 1,500,000 of 2,000,000 bytes gives 150,000,000 /
			// 2,000,000 = 75. The last chunk would give 100 but is capped at 99.
			if (length > 0) progress.put(name, (int) Math.min(99, done * 100 / length));
		}
		out.close();
		in.close();
		ZipInputStream entries = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
			// Only the last path segment of each entry name is kept. Entries inside zip folders
			// are therefore written directly into folder, and a later entry with the same file
			// name replaces an earlier one.
			out = new FileOutputStream(FileUtil.newFileByName(folder + "/" + new File(entry.getName()).getName()));
			for (int n; (n = entries.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.close();
		}
		entries.close();
		zip.delete();
	}
}
