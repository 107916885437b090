package com.jaldarix.selfiex.helper;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaldarix.selfiex.RoundedAvatarDrawable;

/** An ImageDownloader that shows each image as a circle. */
public class ImageDownloaderRounded extends ImageDownloader {

	public ImageDownloaderRounded() {
		super();
	}

	@Override
	protected void showBitmap(ImageView imageView, String url, Bitmap bitmap) {
		imageView.setImageDrawable(new RoundedAvatarDrawable(bitmap));
	}
}
