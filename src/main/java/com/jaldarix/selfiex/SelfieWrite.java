/*
 * Previews the chosen file and uploads it with a caption and optional place. onCreate reads the
 * extras, sends a logged-out user to Login, and otherwise builds the preview. Send builds the form
 * fields and file field in writeSelfie and posts them. The outcome arrives in
 * onWriteSelfieComplete, which hops to the UI thread to dismiss the spinner and either shows an
 * error or sets the update flag and closes. The place is shared state: onActivityResult fills
 * mAddress/mLatit/mLongit from the Map screen, and btnMapCancel clears them.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a selfie: previews the file given as "crop_path", takes a caption (its #words are the
 * tags) and an optional place, and uploads it. "kind" is "1" for a photo (default) or "2" for a
 * video.
 */
public class SelfieWrite extends Activity {
	/**
	 * Request code for the Map screen, matched again in onActivityResult.
	 */
	private final int MODE_CALL_MAP = 5;

	private Activity mContext = null;
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;
	private ProgressDialog mProgDlg = null;

	private String mID;
	private String mAccessKey = null;
	private boolean mRet = false;
	private String mErrMsg;

	private String mFileName = null;
	private String mKind = "1";
	private String mAddress = null;
	/**
	 * 0.0 means no coordinate; a place counts as set only when the address is non-null and both
	 * values are non-zero.
	 */
	private Double mLatit = 0.0;
	private Double mLongit = 0.0;

	/**
	 * Both maps are cleared and refilled on every send, so fields from an earlier attempt do not
	 * carry over.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private Button mBtnSend;
	private ImageView mImgSelfie;
	private EditText mEdtComment;
	private TextView mTxtAddress;
	private Button mBtnMapCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfie_write);

		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Selfie Write");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		// Same prefs file that SwapView writes its flags to; the completion flag is stored here.
		mPref = getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);

		Intent i = getIntent();
		mFileName = i.getStringExtra("crop_path");
		// The kind stays "1" unless the extra is present and non-null.
		if (i.hasExtra("kind") && i.getStringExtra("kind") != null) {
			mKind = i.getStringExtra("kind");
		}

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.selfie_write_title));
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);
		mBtnSend = (Button) findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);

		mImgSelfie = (ImageView) findViewById(R.id.imgSelfie);
		mEdtComment = (EditText) findViewById(R.id.edtComment);
		mTxtAddress = (TextView) findViewById(R.id.txtAddress);
		mTxtAddress.setText(getString(R.string.selfie_add_location));
		mTxtAddress.setOnClickListener(onButtonClick);
		mBtnMapCancel = (Button) findViewById(R.id.btnMapCancel);
		mBtnMapCancel.setVisibility(View.GONE);
		mBtnMapCancel.setOnClickListener(onButtonClick);

		// Null means no member record, so the screen hands over to Login and finishes without
		// building a preview.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			// "id,access_key,..."
			String[] aUI = sKey.split(",");
			// Only the id and the access key are used from the record.
			mID = aUI[0];
			mAccessKey = aUI[1];

			Bitmap bmp;
			// For kind "2" a mini thumbnail is taken from the video; either call can return null
			// for an unreadable file, and the image view then shows nothing.
			if ("2".equals(mKind)) {
				bmp = ThumbnailUtils.createVideoThumbnail(mFileName, MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				bmp = BitmapFactory.decodeFile(mFileName);
			}
			mImgSelfie.setImageBitmap(bmp);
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
		// The spinner is dismissed whenever the screen stops; a result arriving later finds
		// mProgDlg null and skips the dismiss.
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;
				case R.id.btnSend:
					// The keyboard is hidden first so the spinner and the following toast are not
					// covered.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
					startProgressbar();
					writeSelfie();
					break;
				case R.id.txtAddress:
					Intent intent = new Intent(mContext, Map.class);
					// The current place goes to Map so it can start there; with no place, this is
					// a null address and 0.0 coordinates.
					intent.putExtra("address", mAddress);
					intent.putExtra("latitude", mLatit);
					intent.putExtra("longitude", mLongit);
					startActivityForResult(intent, MODE_CALL_MAP);
					break;
				case R.id.btnMapCancel:
					// Resetting all three values returns to "no place", so the next send posts
					// empty place fields.
					mAddress = null;
					mLatit = 0.0;
					mLongit = 0.0;
					mTxtAddress.setText(getString(R.string.selfie_add_location));
					mBtnMapCancel.setVisibility(View.GONE);
					break;
			}
		}
	};

	/**
	 * The #words of the caption, space separated, as "#sea #sun".
	 */
	private String getSharpTag(String comment) {
		StringBuilder sb = new StringBuilder();
		// Java's \w is ASCII-only here, so "Sunny #sea, #sun_2!" gives "#sea #sun_2" and "#café"
		// gives "#caf".
		Matcher m = Pattern.compile("#\\w+").matcher(comment);
		while (m.find()) {
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(m.group());
		}
		return sb.toString();
	}

	private boolean writeSelfie() {
		// The listener is set again on each send, before the request starts.
		mHttpPost.setOnLoadFileCompleteListener(onWriteSelfieComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		String comment = mEdtComment.getText().toString().trim();
		mPostParam.put("kind", mKind);
		mPostParam.put("comment", comment);
		mPostParam.put("sharptag", getSharpTag(comment));
		// This is the same rule onActivityResult uses; an incomplete place is sent as three empty
		// strings.
		if (mAddress != null && mLatit != 0.0 && mLongit != 0.0) {
			mPostParam.put("address", mAddress);
			mPostParam.put("latit", String.valueOf(mLatit));
			mPostParam.put("longit", String.valueOf(mLongit));
		} else {
			mPostParam.put("address", "");
			mPostParam.put("latit", "");
			mPostParam.put("longit", "");
		}

		String url;
		// Kind "2" uploads under the "video" field to the video endpoint; any other kind goes as
		// "photo".
		if ("2".equals(mKind)) {
			mFileParam.put("video", mFileName);
			url = CmdURL.URL_VIDEO_SELFIE_WRITE;
		} else {
			mFileParam.put("photo", mFileName);
			url = CmdURL.URL_SELFIE_WRITE;
		}
		// The outcome is delivered to onWriteSelfieComplete, not through the value returned below.
		mHttpPost.sendFile(mID, mAccessKey, url, mPostParam, mFileParam, null);
		return mRet;
	}

	WNHttpPost.OnLoadFileCompleted onWriteSelfieComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			// Code 0 means success, and any other code carries a URL-encoded "msg". A JSON error
			// leaves mRet false and mErrMsg null, so the generic error text is shown. A transport
			// failure uses result itself as the message.
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// UI work runs on the UI thread because this callback may not.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// Main reloads its new selfies; a profile page reads its grid when it is shown.
						SharedPreferences.Editor editor = mPref.edit();
						// commit() writes the flag synchronously before the screen finishes.
						editor.putBoolean("b_selfieswrite_update", true);
						editor.commit();

						Toast.makeText(getApplicationContext(), getString(R.string.global_complete), Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
					}
				}
			});
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled Map screen or a missing result leaves the current place unchanged.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
			case MODE_CALL_MAP:
				mAddress = data.getStringExtra("address");
				mLatit = data.getDoubleExtra("latitude", 0.0);
				mLongit = data.getDoubleExtra("longitude", 0.0);
				// The returned values are stored even when incomplete. The label and cancel button
				// change only for a complete place, and writeSelfie then sends empty fields for an
				// incomplete one.
				if (mAddress != null && mLatit != 0.0 && mLongit != 0.0) {
					mTxtAddress.setText(mAddress);
					mBtnMapCancel.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	public void startProgressbar() {
		// At most one spinner exists; a second call while one is showing does nothing.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			// Cancelling only hides the spinner and clears the field. The request keeps going and
			// its result is still handled.
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		// Does nothing when no spinner is showing.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
