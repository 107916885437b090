// Stand-in for Google Analytics v4's HitBuilders: builds the parameter map of a screen hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		private final HashMap<String, String> mParams = new HashMap<String, String>();

		public AppViewBuilder() {
			mParams.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}
}
