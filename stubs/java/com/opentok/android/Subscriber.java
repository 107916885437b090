// Stand-in for OpenTok's Subscriber: a SubscriberKit.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

	public Subscriber(Context context, Stream stream) {
		super(context, stream);
	}
}
