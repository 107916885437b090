// Stand-in for Google Analytics v4 (com.google.android.gms.analytics): takes hits, sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private int mStartedActivities;

	/**
	 * This stub ignores the context, while the real library uses it to set up its singleton.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public synchronized void reportActivityStart(Activity activity) {
		mStartedActivities++;
	}

	public synchronized void reportActivityStop(Activity activity) {
		if (mStartedActivities > 0)
			mStartedActivities--;
	}
}
