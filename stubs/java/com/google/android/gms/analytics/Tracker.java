// Stand-in for Google Analytics v4's Tracker: keeps its settings and the hits in memory, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mParams.put("&tid", trackingId);
	}

	public void setScreenName(String screenName) {
		mParams.put("&cd", screenName);
	}

	public void send(Map<String, String> params) {
		HashMap<String, String> hit = new HashMap<String, String>(mParams);
		hit.putAll(params);
		synchronized (mHits) {
			mHits.add(hit);
		}
	}
}
