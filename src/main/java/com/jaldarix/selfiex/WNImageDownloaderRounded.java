package com.jaldarix.selfiex;

import android.graphics.Bitmap;

import com.jaldarix.selfiex.helper.ImageDownloaderRounded;

import java.io.File;

/**
 * Loads an avatar URL into an ImageView as a circle, and keeps the image as
 * WNUtility.THUMBNAIL_DIR/<last URL segment>, the file Profile and ProfileActivity upload when the
 * photo is left unchanged.
 */
public class WNImageDownloaderRounded extends ImageDownloaderRounded {

	public WNImageDownloaderRounded() {
		super();
	}

	private File avatarFile(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (WNUtility.THUMBNAIL_DIR == null || name.length() == 0) {
			return null;
		}
		return new File(WNUtility.THUMBNAIL_DIR, name);
	}

	@Override
	protected Bitmap getBitmapFromCache(String url) {
		// fetched again while its file is missing, so that the file gets written
		File file = avatarFile(url);
		if (file != null && !file.exists()) {
			return null;
		}
		return super.getBitmapFromCache(url);
	}

	@Override
	protected Bitmap downloadBitmap(String url) {
		File file = avatarFile(url);
		Bitmap bitmap = readFile(file);
		if (bitmap == null) {
			bitmap = super.downloadBitmap(url);
			if (bitmap != null && file != null) {
				writeFile(file, bitmap);
			}
		}
		return bitmap;
	}
}
