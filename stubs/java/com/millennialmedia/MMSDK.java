// Stand-in for the Millennial Media SDK's MMSDK: initialization only; no ad network is reached.
package com.millennialmedia;

import android.content.Context;

public final class MMSDK {
	private static Context sContext;

	private MMSDK() {
	}

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}
}
