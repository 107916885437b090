// Stand-in for GPUImage 1.x's GPUImageContrastFilter: keeps its contrast.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageContrastFilter extends GPUImageFilter {
	private float mContrast;

	public GPUImageContrastFilter(float contrast) {
		mContrast = contrast;
	}
}
