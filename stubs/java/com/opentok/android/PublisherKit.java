// Stand-in for OpenTok's PublisherKit: a named publisher with a plain view instead of the camera picture.
package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class PublisherKit {

	public interface PublisherListener {
		void onStreamCreated(PublisherKit publisher, Stream stream);

		void onStreamDestroyed(PublisherKit publisher, Stream stream);

		void onError(PublisherKit publisher, OpentokError exception);
	}

	private final Context mContext;
	final String mName;
	PublisherListener mListener;
	Stream mStream;
	private View mView;
	private final HashMap<String, String> mStyles = new HashMap<String, String>();

	protected PublisherKit(Context context, String name) {
		mContext = context;
		mName = name;
	}

	public void setPublisherListener(PublisherListener listener) {
		mListener = listener;
	}

	public View getView() {
		// A blank view; unlike the library, no camera is opened and no video is drawn into it.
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
		mListener = null;
	}
}
