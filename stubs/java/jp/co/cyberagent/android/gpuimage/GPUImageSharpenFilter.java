// Stand-in for GPUImage 1.x's GPUImageSharpenFilter: keeps its sharpness.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
	private float mSharpness;

	public GPUImageSharpenFilter() {
	}

	public void setSharpness(float sharpness) {
		mSharpness = sharpness;
	}
}
