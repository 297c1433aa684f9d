/*
 * Asks the platform media scanner to index one file. The constructor connects, the connected
 * callback starts the scan, and the completion callback disconnects. Because the object drives
 * itself, a caller can create it and drop the reference.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection connection;
	private File file;

	/**
	 * media scanner
	 * 
	 * @param ctx
	 * @param file
	 */
	public MediaScanner(Context ctx, File file) {
		this.file = file;
		connection = new MediaScannerConnection(ctx, this);
		connection.connect();
	}

	@Override
	public final void onMediaScannerConnected() {
		// A null MIME type lets the scanner infer the type from the file extension.
		connection.scanFile(file.getAbsolutePath(), null);
	}

	@Override
	public final void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
