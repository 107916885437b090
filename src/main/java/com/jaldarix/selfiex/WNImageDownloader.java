/*
 * Extends ImageDownloader with an optional disk cache and a completion callback. downloadBitmap
 * reads the cached file first, downloads on a miss and writes the result back. showBitmap then
 * reports the shown bitmap's size to the listener, if one is set.
 */
package com.jaldarix.selfiex;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaldarix.selfiex.helper.ImageDownloader;

import java.io.File;

/**
 * Loads an image URL into an ImageView in the background. With a cache folder, images are also
 * kept there and read back from it.
 */
public class WNImageDownloader extends ImageDownloader {

	public interface OnDownloadListener {
		void onComplete(Object view, String fileUrl, int width, int height);
	}

	private File mCacheDir;
	private OnDownloadListener mListener;

	public WNImageDownloader() {
		super();
	}

	public WNImageDownloader(String cacheDir) {
		super();
		if (cacheDir != null) {
			mCacheDir = new File(cacheDir);
		}
	}

	public void setDownloadListener(OnDownloadListener listener) {
		mListener = listener;
	}

	/**
	 * The file name is the hex hashCode of the URL; for example, "a" hashes to 97, giving the name
	 * "61".
	 */
	private File cacheFile(String url) {
		if (mCacheDir == null) {
			return null;
		}
		return new File(mCacheDir, Integer.toHexString(url.hashCode()));
	}

	@Override
	protected Bitmap downloadBitmap(String url) {
		// Without a cache folder, cacheFile gives null and a downloaded bitmap is not written
		// anywhere.
		Bitmap bitmap = readFile(cacheFile(url));
		if (bitmap == null) {
			bitmap = super.downloadBitmap(url);
			File file = cacheFile(url);
			if (bitmap != null && file != null) {
				writeFile(file, bitmap);
			}
		}
		return bitmap;
	}

	@Override
	protected void showBitmap(ImageView imageView, String url, Bitmap bitmap) {
		super.showBitmap(imageView, url, bitmap);
		if (mListener != null) {
			// The listener is called after the base class has shown the bitmap, with its pixel
			// width and height.
			mListener.onComplete(imageView, url, bitmap.getWidth(), bitmap.getHeight());
		}
	}
}
