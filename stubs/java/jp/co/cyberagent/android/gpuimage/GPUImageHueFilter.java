// Stand-in for GPUImage 1.x's GPUImageHueFilter: keeps its hue.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHueFilter extends GPUImageFilter {
	private float mHue;

	public GPUImageHueFilter(float hue) {
		mHue = hue;
	}
}
