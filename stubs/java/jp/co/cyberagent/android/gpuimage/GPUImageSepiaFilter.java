// Stand-in for GPUImage 1.x's GPUImageSepiaFilter, with its default settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

	public GPUImageSepiaFilter() {
	}
}
