/*
 * Puts a file cache in front of ImageDownloader. downloadBitmap decodes a non-empty cached file
 * when one exists and otherwise defers to the superclass. addBitmapToCache writes the file on a
 * background thread and also passes the bitmap to the superclass cache.
 */
package com.jaldarix.selfiex.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class DiskFileCache extends ImageDownloader {
    private static final String TAG = "DiskFileCache";
    private FileCache fileCache;

    public DiskFileCache(Context context) {
        super();
        this.mode = Mode.CORRECT;
        this.fileCache = new FileCache(context);
    }

    @Override
    protected Bitmap downloadBitmap(String url) {
        Bitmap bitmap;
        File cache = this.fileCache.getFile(url);
        // A missing or zero-length file counts as a miss and triggers the normal download.
        if (cache != null && cache.exists() && cache.length()>0) {
            bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
            Log.i("DiskFileCache.downloadBitmap", cache.getAbsolutePath());
        } else {
            bitmap = super.downloadBitmap(url);
        }
        return bitmap;
    }

    @Override
    protected void addBitmapToCache(final String url, final Bitmap bitmap) {
        // The disk write runs on its own thread so the caller is not blocked; the superclass call
        // below does not wait for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fileCache.addFile(url, bitmap);
            }
        });
        thread.start();
        super.addBitmapToCache(url, bitmap);
    }
}
