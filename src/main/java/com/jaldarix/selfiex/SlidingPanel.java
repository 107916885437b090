/*
 * A LinearLayout that slides vertically in and out using view animations. isOpen records the last
 * requested state. show, hide and toggle each start a TranslateAnimation that lasts for the
 * configured speed. Closing animations end by making the panel GONE through collapseListener.
 */
package com.jaldarix.selfiex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Animation length in milliseconds; the XML attribute overrides the default of 300.
	 */
	private int speed = 300;
	private boolean isOpen = true;
	private int startY = 0, height = 0;
	
	public SlidingPanel(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);

		TypedArray a = ctxt.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);

		// first attribute of the SlidingPanel styleable is the animation speed
		speed = a.getInt(0, 300);

		a.recycle();
	}

	/**
	 * startY is used as one end of every animation.
	 */
	public void setPanelValue(int height, int startY){
		this.startY = startY;
		this.height = height;
	}
	public boolean isOpen() {
		return isOpen;
	}
	
	public void show(){
		isOpen = true;
		this.setVisibility(View.VISIBLE);

		TranslateAnimation anim = new TranslateAnimation(0, 0, startY, this
				.getHeight());
		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}
	
	public void hide(){
		isOpen = false;
		// Moves up by the panel's height starting from startY; the listener then hides the panel.
		TranslateAnimation anim = new TranslateAnimation(0, 0, startY, -this
				.getHeight());
		anim.setAnimationListener(collapseListener);
		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);	}

	public void toggle() {
		TranslateAnimation anim;

		// The state flips first, so the branch acts on the new state. Opening slides from startY
		// to the height; closing runs in reverse and hides the panel at the end.
		isOpen = !isOpen;
		if (isOpen) {
			this.setVisibility(View.VISIBLE);

			anim = new TranslateAnimation(0, 0, startY, this.getHeight());
		} else {
			anim = new TranslateAnimation(0, 0, this.getHeight(), startY);
			anim.setAnimationListener(collapseListener);
		}

		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}

	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			// A view animation only moves the drawing, so the panel is set to GONE to release its
			// layout space.
			SlidingPanel.this.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};
}
