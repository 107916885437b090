/*
 * An ImageView with the two standard constructors that declares a nested listener interface taking
 * a MotionEvent action code.
 */
package com.jaldarix.selfiex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The photo view of ImageViewer. */
public class TouchImageView extends ImageView {

	public interface OnTouchUpListener {
		void onResult(int motionEventAction);
	}

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
