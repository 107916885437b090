/*
 * Caches downloaded images as files in the app's cache directory, named by the last path segment
 * of a URL, so two URLs that end in the same name share one file. getFile looks up that file and
 * expires it after three days. Both addFile variants call getFile first and write only when it
 * returns null or a missing file, and clear empties the directory. Every method except the
 * constructor locks on the cache directory object, and the lock is reentrant, so the add methods
 * can call getFile while holding it.
 */
package com.jaldarix.selfiex.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	/**
	 * Set once in the constructor and used as the shared lock for every file operation.
	 */
	private File cacheDir;

	public FileCache(Context context) {
		// Find the directory to save cached images
		cacheDir = context.getCacheDir();

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		if (cacheDir.canWrite()) { // is the cache directory writeable?
			// OK we can write the images to the cache directory
			Log.i("FileCache", cacheDir.getAbsolutePath());
		}
	}

	/**
	 * Returns the file for the URL's name only if it is younger than the age limit; a stale file
	 * is deleted from disk before null is returned.
	 */
	public File getFile(String url) {
		synchronized (cacheDir) {
			File f = null;
			String filename = new File(url).getName();
			f = new File(cacheDir, filename); // Is it in the cache directory
			// The maximum age is 259,200,000 ms; lastModified returns 0 for a missing file, so an
			// uncached URL yields null.
			if (f != null && f.lastModified() < System.currentTimeMillis() - (1440 * 60) * 3 * 1000) {
				f.delete();
				f = null;
			}

			return f;
		}
	}

	public void addFile(String url, Bitmap bitmap) {
		synchronized (cacheDir) {
			File f = getFile(url);
			if (f==null || !f.exists()) {
				String fileName = new File(url).getName();
				File destinationFile = new File(cacheDir, fileName);
				OutputStream os = null;
				try {
					// Any leftover file is removed, so the write starts from an empty file.
					destinationFile.delete();
					destinationFile.createNewFile();

					os = new FileOutputStream(destinationFile);
					// Quality 100 writes the bitmap as JPEG at maximum quality, whatever format
					// the image was downloaded in.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				} catch (Exception ex) {
					ex.printStackTrace();
				}finally {
					try {
					if (os!=null) os.close();
					}
					catch(IOException ioe){
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	public void addFile(String url, InputStream is) {
		synchronized (cacheDir) {
			File f = getFile(url);
			if (f==null || !f.exists()) {
				String fileName = new File(url).getName();
				Log.i("addFile.inputStream", fileName);
				byte[] buffer = new byte[1024];
				int length = 0;
				File destinationFile = new File(cacheDir, fileName);
				if (destinationFile.exists())
					destinationFile.delete();
				OutputStream os = null;
				// Set only after the stream is fully written and closed, so the finally block
				// deletes partly written files.
				boolean copied = false;
				try {
					destinationFile.createNewFile();
					os = new FileOutputStream(destinationFile);
					while ((length = is.read(buffer, 0, buffer.length)) != -1) {
						os.write(buffer, 0, length);
					}
					os.close();
					copied = true;
					// Rewinds the source so the caller can read it again; copied is already true,
					// so a failure here keeps the cached file.
					is.reset();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (os != null) os.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					if (!copied)
						destinationFile.delete();
				}
			}
		}
	}

	public void clear() {
		synchronized (cacheDir) {
			File[] files = cacheDir.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
		}
	}

}
