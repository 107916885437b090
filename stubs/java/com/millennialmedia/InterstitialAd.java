// Stand-in for the Millennial Media SDK's InterstitialAd: no ad is ever filled; each load calls back onLoadFailed.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	public interface InterstitialListener {
		void onLoaded(InterstitialAd interstitialAd);

		void onLoadFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onShown(InterstitialAd interstitialAd);

		void onShowFailed(InterstitialAd interstitialAd, InterstitialErrorStatus errorStatus);

		void onClosed(InterstitialAd interstitialAd);

		void onClicked(InterstitialAd interstitialAd);

		void onAdLeftApplication(InterstitialAd interstitialAd);

		void onExpired(InterstitialAd interstitialAd);
	}

	public static class InterstitialErrorStatus {
		public static final int NO_FILL = 7;

		private final int mErrorCode;
		private final String mDescription;

		InterstitialErrorStatus(int errorCode, String description) {
			mErrorCode = errorCode;
			mDescription = description;
		}

		@Override
		public String toString() {
			return "InterstitialErrorStatus[" + mErrorCode + "]: " + mDescription;
		}
	}

	public static class InterstitialAdMetadata {
	}

	public static class DisplayOptions {
		private boolean mImmersive;

		public DisplayOptions setImmersive(boolean immersive) {
			mImmersive = immersive;
			return this;
		}
	}

	private final String mPlacementId;
	private InterstitialListener mListener;

	private InterstitialAd(String placementId) {
		mPlacementId = placementId;
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		return new InterstitialAd(placementId);
	}

	public void setListener(InterstitialListener listener) {
		mListener = listener;
	}

	public void load(Context context, InterstitialAdMetadata metadata) {
		// Always fails with NO_FILL, posted to the main thread after load returns; context and
		// metadata are ignored and no ad server is contacted, unlike the library.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onLoadFailed(InterstitialAd.this,
							new InterstitialErrorStatus(InterstitialErrorStatus.NO_FILL, "No ad fill for placement " + mPlacementId));
			}
		});
	}

	public void show(Context context, DisplayOptions displayOptions) throws MMException {
		throw new MMException("No interstitial ad is loaded");
	}
}
