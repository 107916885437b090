// Stand-in for GPUImage 1.x's GPUImage: keeps the picture and the filter; hands the picture back unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
	private final Context mContext;
	private Bitmap mBitmap;
	private GPUImageFilter mFilter = new GPUImageFilter();

	public GPUImage(Context context) {
		mContext = context;
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
	}

	public Bitmap getBitmapWithFilterApplied() {
		if (mBitmap == null)
			return null;
		return mBitmap.copy(mBitmap.getConfig() != null ? mBitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
	}
}
