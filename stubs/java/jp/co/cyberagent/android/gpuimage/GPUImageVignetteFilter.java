// Stand-in for GPUImage 1.x's GPUImageVignetteFilter: keeps its center, color, start and end.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {
	private PointF mVignetteCenter;
	private float[] mVignetteColor;
	private float mVignetteStart;
	private float mVignetteEnd;

	public GPUImageVignetteFilter(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd) {
		mVignetteCenter = vignetteCenter;
		mVignetteColor = vignetteColor;
		mVignetteStart = vignetteStart;
		mVignetteEnd = vignetteEnd;
	}
}
