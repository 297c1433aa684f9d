/*
 * Reads the whole content of a Uri or a file into an in-memory byte buffer. Both read methods use
 * copyStream for the transfer and closeQuietly for cleanup. They log failures through CrashLogger
 * instead of throwing.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;

/**
 * Stream 帮助类
 */
public final class StreamUtils {
	
	/**
	 * read all of the content in a {@link Uri}
	 * 
	 * @param uri
	 * @return {@link ByteArrayOutputStream}
	 */
	public static ByteArrayOutputStream readUri(Context ctx, Uri uri) {
		// Stays null if the Uri cannot be opened. If copying fails partway, the partly filled
		// buffer is returned.
		ByteArrayOutputStream byteStream = null;
		ContentResolver contentResolver = ctx.getContentResolver();
		InputStream inputStream = null;
		try {
			inputStream = contentResolver.openInputStream(uri);
			byteStream = new ByteArrayOutputStream();
			copyStream(inputStream, byteStream);
		} catch (Exception e) {
			CrashLogger.logError("read uri error:" + e.getMessage());
		} finally {
			closeQuietly(inputStream);
		}
		return byteStream;
	}
	
	/**
	 * read a file
	 * 
	 * @param file
	 * @return {@link ByteArrayOutputStream}
	 */
	public static ByteArrayOutputStream readFile(File file) {
		ByteArrayOutputStream byteStream = null;
		FileInputStream is = null;
		try {
			// A missing file is created empty, so reading it gives an empty buffer rather than
			// null, and the empty file is left on disk.
			if (!file.exists()) {
				file.createNewFile();
			}
			is = new FileInputStream(file);
			byteStream = new ByteArrayOutputStream();
			copyStream(is, byteStream);
		} catch (Exception e) {
			CrashLogger.logError("create file error:" + e.getMessage());
		} finally {
			closeQuietly(is);
		}
		return byteStream;
	}
	
	/**
	 * close stream
	 * 
	 * @param io
	 */
	public static void closeQuietly(Closeable io) {
		// null is accepted so that callers can pass a stream that never opened.
		if (io != null) {
			try {
				io.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * copy data from @in to @out
	 * 
	 * @param in
	 * @param out
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Reads in 1024-byte chunks until end of stream. Neither stream is closed here; that stays
		// the caller's job.
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int size = 0;
		while ((size = in.read(buffer, 0, bufferSize)) != -1) {
			out.write(buffer, 0, size);
		}
	}
}
