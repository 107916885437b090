// Stand-in for GPUImage 1.x's GPUImageDilationFilter, with its default settings.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDilationFilter extends GPUImageFilter {

	public GPUImageDilationFilter() {
	}
}
