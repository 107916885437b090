/*
 * Gets one picture for a new selfie, passes its file path on and finishes. The camera button has
 * the camera app write into a fresh crop file whose URI is kept in mPhotoUri and saved across
 * recreation. The gallery button picks an image that is then copied into a fresh crop file.
 * onActivityResult tells the two apart by request code and calls startFilter only with a usable
 * file. Without an access key the screen sends the user to Login and finishes.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The camera tab: takes a selfie with the camera app or picks one from the gallery, then hands
 * the file to the filter step (ImageViewerActivity), which goes on to SelfieWrite.
 */
public class BottomCamera extends Activity {
	/**
	 * The two request codes must differ so onActivityResult can tell which picker answered.
	 */
	private final int PHOTO_FROM_CAMERA = 10;
	private final int PHOTO_FROM_GALLERY = 20;

	private Context mContext;
	private Uri mPhotoUri = null;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnClose;
	private Button mBtnCamera;
	private Button mBtnGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_camera);

		mContext = this;
		// Restored here because the camera result may reach a recreated activity whose field would
		// otherwise be null.
		if (savedInstanceState != null && savedInstanceState.getString("photo_uri") != null) {
			mPhotoUri = Uri.parse(savedInstanceState.getString("photo_uri"));
		}

		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Bottom Camera");
		t.send(new HitBuilders.AppViewBuilder().build());

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.selfie_write_title);
		mBtnClose = (Button) findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(onButtonClick);
		mBtnCamera = (Button) findViewById(R.id.btnCamera);
		mBtnCamera.setText(R.string.global_take_picture);
		mBtnCamera.setOnClickListener(onButtonClick);
		mBtnGallery = (Button) findViewById(R.id.btnGallery);
		mBtnGallery.setText(R.string.global_select_picture);
		mBtnGallery.setOnClickListener(onButtonClick);

		// Checked after the views are set up, so the screen is fully built even when it closes at
		// once for the login.
		if (WNUtility.getAccessKey(this) == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may outlive this activity; keep where it writes.
		if (mPhotoUri != null) {
			outState.putString("photo_uri", mPhotoUri.toString());
		}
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnClose:
					onBackPressed();
					break;
				case R.id.btnCamera: {
					// The camera app writes the picture into a new crop file.
					mPhotoUri = WNUtility.createSaveCropFile();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					startActivityForResult(intent, PHOTO_FROM_CAMERA);
					break;
				}
				case R.id.btnGallery: {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(intent, PHOTO_FROM_GALLERY);
					break;
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick returns silently and leaves the screen open for another try.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case PHOTO_FROM_CAMERA: {
				// The camera app may report OK without writing anything, so the file must exist
				// and be non-empty before it is used.
				File f = new File(mPhotoUri.getPath());
				if (f.exists() && f.length() > 0) {
					startFilter(f.getAbsolutePath());
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case PHOTO_FROM_GALLERY: {
				// The picked image is copied into a crop file, so the filters never touch the
				// original.
				String path = null;
				if (data != null && data.getData() != null) {
					path = copyToCropFile(data.getData());
				}
				if (path != null) {
					startFilter(path);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Returns the new file's path. It returns null when the content resolver gives no stream or
	 * when reading or writing throws, and the finally block closes the streams in both cases.
	 * Copies in 8192-byte chunks until read returns no more bytes.
	 */
	private String copyToCropFile(Uri src) {
		String path = WNUtility.createSaveCropFile().getPath();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(src);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(path);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			WNUtility.log(e.getMessage());
			path = null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				WNUtility.log(e.getMessage());
			}
		}
		return path;
	}

	/**
	 * Passes the path as "savepath" and finishes, so Back from the filter step does not return
	 * here.
	 */
	private void startFilter(String path) {
		Intent it = new Intent(mContext, ImageViewerActivity.class);
		it.putExtra("savepath", path);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
	}
}
