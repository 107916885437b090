// Stand-in for OpenTok's Publisher (the camera publisher): a PublisherKit.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

	public Publisher(Context context, String name) {
		super(context, name);
	}
}
