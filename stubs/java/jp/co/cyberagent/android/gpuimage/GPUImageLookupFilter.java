// Stand-in for GPUImage 1.x's GPUImageLookupFilter: keeps its lookup picture.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter extends GPUImageFilter {
	private Bitmap mBitmap;

	public GPUImageLookupFilter() {
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
