/*
 * File helpers: a recursive directory delete that reports whether the whole tree was removed, and
 * a buffered copy from one file path to another.
 */
package cn.velnebex.aider.dotalegend.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
	
	/**
	 * Returns false when the path is not an existing directory or cannot be listed. Subdirectories
	 * are handled depth-first, so each one is empty before its own delete.
	 */
	public static boolean deleteFolder(String path) {
		boolean done = false;
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return done;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return done;
		}
		// delete the contents first, then the directory itself
		boolean canDelete = true;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				String name = files[i].getAbsolutePath();
				File fd = new File(name);
				if (fd.isFile() && fd.exists()) {
					canDelete = fd.delete();
				} else {
					canDelete = false;
				}
				// stop at the first file that could not be deleted
				if (!canDelete) {
					break;
				}

			} else {
				canDelete = deleteFolder(files[i].getAbsolutePath());
				// stop at the first sub directory that could not be deleted
				if (!canDelete) {
					break;
				}
			}
		}
		// The directory itself is removed only when every entry went; after a failure, entries
		// already deleted stay deleted and the rest remain.
		if (canDelete) {
			done = dir.delete();
		}
		return done;
	}
	
	/**
	 * Copies in 4096-byte chunks and overwrites dstPath. It returns true or throws IOException,
	 * never false, and closes both streams even when it fails.
	 */
	public static boolean copyFile(String srcPath, String dstPath) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcPath));
		FileOutputStream out = null;
		byte[] buf = new byte[4096];
		int len;
		try {
			// Opening the destination happens inside the try, so if it fails the finally block
			// still closes the input.
			out = new FileOutputStream(dstPath);
			// copy until the end of the input is reached
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			return true;
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
	}

}
