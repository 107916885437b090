// Stand-in for GPUImage 1.x's GPUImageMonochromeFilter: keeps its intensity and color.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageMonochromeFilter extends GPUImageFilter {
	private float mIntensity;
	private float[] mColor;

	public GPUImageMonochromeFilter(float intensity, float[] color) {
		mIntensity = intensity;
		mColor = color;
	}
}
