/*
 * Makes the pager wrap its pages' height instead of taking the height its parent offers. It
 * measures every child at full width and unbounded height, keeps the tallest result, and passes
 * that height plus vertical padding on as an exact height.
 */
package com.jaldarix.selfiex.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A ViewPager as tall as its tallest page. */
public class AutoHeightViewPager extends ViewPager {

	public AutoHeightViewPager(Context context) {
		super(context);
	}

	public AutoHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each child gets the pager's width minus left and right padding, so pages are measured at
		// the width they will be laid out with.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
				getPaddingLeft() + getPaddingRight(), ViewGroup.LayoutParams.MATCH_PARENT);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// UNSPECIFIED lets each child report its natural height.
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			if (child.getMeasuredHeight() > height) {
				height = child.getMeasuredHeight();
			}
		}
		// With no children, or only zero-height ones, the original height spec stays. Example:
		// tallest child 300, padding 8 top and 8 bottom gives EXACTLY 316.
		if (height > 0) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
					MeasureSpec.EXACTLY);
		}
		// The pager still runs its own measuring, now with the fixed height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
