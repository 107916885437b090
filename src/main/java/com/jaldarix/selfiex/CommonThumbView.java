/*
 * Lets the user pick one gallery image and returns it to the caller as the activity result. The
 * back button ends with RESULT_CANCELED and no data. A successful pick ends with RESULT_OK and the
 * picked content URI as a string.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Picks one gallery image for CommonWrite and returns it as "cnt"=1 and "photo0" (a URI string).
 */
public class CommonThumbView extends Activity {
	/**
	 * Request code checked in onActivityResult so that only the gallery's answer is handled.
	 */
	private final int PHOTO_FROM_GALLERY = 1;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private Button mBtnGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_thumb_view);

		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Common Thumb View");
		t.send(new HitBuilders.AppViewBuilder().build());

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.global_select_picture);
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);
		mBtnGallery = (Button) findViewById(R.id.btnGallery);
		mBtnGallery.setText(R.string.global_select_picture);
		mBtnGallery.setOnClickListener(onButtonClick);
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
					setResult(RESULT_CANCELED);
					finish();
					break;
				case R.id.btnGallery:
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(intent, PHOTO_FROM_GALLERY);
					break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty pick sets no result and finishes nothing, leaving this screen open
		// to pick again or go back.
		if (requestCode == PHOTO_FROM_GALLERY && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			Intent result = new Intent();
			// A count plus indexed photo keys, here holding a single entry.
			result.putExtra("cnt", 1);
			result.putExtra("photo0", data.getData().toString());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
