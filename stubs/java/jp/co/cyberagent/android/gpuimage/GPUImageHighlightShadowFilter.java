// Stand-in for GPUImage 1.x's GPUImageHighlightShadowFilter: keeps its shadows and highlights.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHighlightShadowFilter extends GPUImageFilter {
	private float mShadows;
	private float mHighlights;

	public GPUImageHighlightShadowFilter(float shadows, float highlights) {
		mShadows = shadows;
		mHighlights = highlights;
	}
}
