// Stand-in for the Millennial Media SDK's InlineAd: no ad is ever filled; each request calls back onRequestFailed.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class InlineAd {

	public interface InlineListener {
		void onRequestSucceeded(InlineAd inlineAd);

		void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

		void onClicked(InlineAd inlineAd);

		void onResize(InlineAd inlineAd, int width, int height);

		void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

		void onExpanded(InlineAd inlineAd);

		void onCollapsed(InlineAd inlineAd);

		void onAdLeftApplication(InlineAd inlineAd);
	}

	public static class InlineErrorStatus {
		public static final int NO_FILL = 7;

		private final int mErrorCode;
		private final String mDescription;

		InlineErrorStatus(int errorCode, String description) {
			mErrorCode = errorCode;
			mDescription = description;
		}

		@Override
		public String toString() {
			return "InlineErrorStatus[" + mErrorCode + "]: " + mDescription;
		}
	}

	public static class AdSize {
		public static final AdSize BANNER = new AdSize(320, 50);

		private final int mWidth;
		private final int mHeight;

		public AdSize(int width, int height) {
			mWidth = width;
			mHeight = height;
		}
	}

	public static class InlineAdMetadata {
		private AdSize mAdSize;

		public InlineAdMetadata setAdSize(AdSize adSize) {
			mAdSize = adSize;
			return this;
		}
	}

	private final String mPlacementId;
	private final ViewGroup mAdContainer;
	private InlineListener mListener;
	private int mRefreshInterval;

	private InlineAd(String placementId, ViewGroup adContainer) {
		mPlacementId = placementId;
		mAdContainer = adContainer;
	}

	public static InlineAd createInstance(String placementId, ViewGroup adContainer) throws MMException {
		return new InlineAd(placementId, adContainer);
	}

	public void setListener(InlineListener listener) {
		mListener = listener;
	}

	/**
	 * Only stored; nothing refreshes here.
	 */
	public void setRefreshInterval(int refreshInterval) {
		mRefreshInterval = refreshInterval;
	}

	public void request(InlineAdMetadata metadata) {
		// Always fails with NO_FILL, posted to the main thread after request returns; the metadata
		// is ignored and no ad server is contacted, unlike the library.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onRequestFailed(InlineAd.this,
							new InlineErrorStatus(InlineErrorStatus.NO_FILL, "No ad fill for placement " + mPlacementId));
			}
		});
	}
}
