// Stand-in for GPUImage 1.x's GPUImageGrayscaleFilter, with its default settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

	public GPUImageGrayscaleFilter() {
	}
}
