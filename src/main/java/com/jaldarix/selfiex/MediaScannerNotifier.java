/*
 * Asks the media scanner to scan one file. The constructor stores the path and MIME type and
 * builds the connection; nothing happens until connect(). The connected callback then calls
 * scanFile, and the scan-completed callback disconnects.
 */
package com.jaldarix.selfiex;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/** Has the media scanner scan one file, then disconnects. */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		mPath = path;
		mMimeType = mimeType;
		mConnection = new MediaScannerConnection(context, this);
	}

	public void connect() {
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
