// Stand-in for GPUImage 1.x's GPUImageLevelsFilter: keeps its levels (min, mid, max).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLevelsFilter extends GPUImageFilter {
	private float mMin = 0.0f;
	private float mMid = 1.0f;
	private float mMax = 1.0f;

	public GPUImageLevelsFilter() {
	}

	public void setMin(float min, float mid, float max) {
		mMin = min;
		mMid = mid;
		mMax = max;
	}
}
