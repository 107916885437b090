// Stand-in for GPUImage 1.x's GPUImageView: shows the picture it is given (unfiltered) and keeps its filter.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {
	private GPUImageFilter mFilter;

	public GPUImageView(Context context) {
		super(context);
	}

	public GPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}

	public void setFilter(GPUImageFilter filter) {
		mFilter = filter;
		invalidate();
	}

	public GPUImageFilter getFilter() {
		return mFilter;
	}
}
