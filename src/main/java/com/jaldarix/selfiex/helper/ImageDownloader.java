package com.jaldarix.selfiex.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images on a background thread, keeps them in a memory cache shared by every
 * downloader, and sets them on their ImageView on the main thread. A view handed a newer URL
 * before an older download ends only shows the newer image.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	public enum Mode {
		CORRECT
	}

	protected Mode mode = Mode.CORRECT;

	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	// the URL each view waits for
	private static final Map<ImageView, String> sPending = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageDownloader() {
	}

	public void download(final String url, final ImageView imageView) {
		if (url == null || url.length() == 0) {
			sPending.remove(imageView);
			imageView.setImageDrawable(null);
			return;
		}
		sPending.put(imageView, url);

		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null) {
			showBitmap(imageView, url, bitmap);
			return;
		}

		imageView.setImageDrawable(null);
		final Handler handler = new Handler(Looper.getMainLooper());
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap result = downloadBitmap(url);
				if (result != null) {
					addBitmapToCache(url, result);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null && url.equals(sPending.get(imageView))) {
							showBitmap(imageView, url, result);
						}
					}
				});
			}
		});
	}

	/** Sets the image on the view; main thread. */
	protected void showBitmap(ImageView imageView, String url, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}

	/** Fetches and decodes the image; background thread. Null on failure. */
	protected Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Error " + conn.getResponseCode() + " while retrieving bitmap from " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "Error while retrieving bitmap from " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	protected void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			sMemoryCache.put(url, bitmap);
		}
	}

	protected Bitmap getBitmapFromCache(String url) {
		return sMemoryCache.get(url);
	}

	/** Decodes a cached file, or null when it is missing or unreadable. */
	protected static Bitmap readFile(File file) {
		if (file == null || !file.exists() || file.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Writes the bitmap to the file, as PNG when its name ends in .png, else as JPEG. */
	protected static void writeFile(File file, Bitmap bitmap) {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			bitmap.compress(format, 100, os);
		} catch (Exception e) {
			Log.w(TAG, "Error while writing " + file + ": " + e);
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
		}
	}
}
