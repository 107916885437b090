// Stand-in for OpenTok's SubscriberKit: subscribes to a stream, with a plain view instead of the video.
package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class SubscriberKit {
	private final Context mContext;
	private final Stream mStream;
	private View mView;
	private final HashMap<String, String> mStyles = new HashMap<String, String>();

	protected SubscriberKit(Context context, Stream stream) {
		mContext = context;
		mStream = stream;
	}

	public Stream getStream() {
		return mStream;
	}

	public View getView() {
		if (mView == null)
			mView = new View(mContext);
		return mView;
	}

	public void setStyle(String key, String value) {
		mStyles.put(key, value);
	}

	public void destroy() {
		if (mView != null && mView.getParent() instanceof ViewGroup)
			((ViewGroup) mView.getParent()).removeView(mView);
		mView = null;
	}
}
