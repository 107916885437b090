// Stand-in for GPUImage 1.x's GPUImageGammaFilter: keeps its gamma.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGammaFilter extends GPUImageFilter {
	private float mGamma;

	public GPUImageGammaFilter(float gamma) {
		mGamma = gamma;
	}
}
