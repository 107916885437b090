// Stand-in for GPUImage 1.x's GPUImagePixelationFilter, with its default settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImagePixelationFilter extends GPUImageFilter {

	public GPUImagePixelationFilter() {
	}
}
