/*
 * Fetches and shows the partner's side of a swap. onCreate reads the extras and, when logged in,
 * shows a spinner and posts fid and swap_id. onSwapViewComplete decodes the reply into mSwapMap,
 * then on the UI thread sets two prefs flags, titles the screen with the partner's name and starts
 * either video playback or a photo countdown. mTimer is shared between showPhoto, its onFinish and
 * onDestroy, which cancels it so a destroyed screen gets no further ticks or finish call.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the partner's side of a completed selfie swap ("fid", "swap_id") for its display time:
 * "swap_time" when the uploading screen passes it, else the "second" of the reply. A photo is
 * shown with a countdown and the screen closes when it runs out; a video closes when it ends.
 */
public class SwapView extends Activity {
	private Activity mContext = null;
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;
	private ProgressDialog mProgDlg = null;
	/**
	 * The running countdown, or null when none is running; onFinish and onDestroy reset it.
	 */
	private CountDownTimer mTimer = null;

	private String mID;
	private String mAccessKey = null;
	private boolean mRet = false;
	private String mErrMsg;

	private String mFID = null;
	private String mSwapID = null;
	/**
	 * When null or empty, the reply's "second" is used instead.
	 */
	private String mSwapTIME = null;

	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Decoded reply fields; a JSON null is stored as "".
	 */
	private HashMap<String, String> mSwapMap = new HashMap<String, String>();

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnClose;
	private ImageView mImgSwap;
	private VideoView mVideoView;
	private TextView mTxtSecond;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swap_view);

		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Swap View");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);

		Intent i = getIntent();
		mFID = i.getStringExtra("fid");
		mSwapID = i.getStringExtra("swap_id");
		mSwapTIME = i.getStringExtra("swap_time");

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.swap_write_title);
		mBtnClose = (Button) findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(onButtonClick);
		mImgSwap = (ImageView) findViewById(R.id.imgSwap);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mVideoView.setVisibility(View.GONE);
		mTxtSecond = (TextView) findViewById(R.id.txtSecond);

		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			// The spinner is dismissed in the result callback's UI runnable, or when the screen
			// stops.
			startProgressbar();
			swapView();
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
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling stops onTick/onFinish from running against a destroyed screen.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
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
			}
		}
	};

	private boolean swapView() {
		// The partner's fid is sent as "mem_id".
		mHttpPost.setOnLoadCompleteListener(onSwapViewComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		mPostParam.put("swap_id", mSwapID);
		mHttpPost.connect(mID, mAccessKey, CmdURL.URL_SWAP_VIEW, mPostParam);
		return mRet;
	}

	/**
	 * org.json returns a JSON null as the text "null", which becomes "". A missing key throws, so
	 * onResult sees no data. Other values are URL-decoded, e.g. "Ann%20Bo" becomes "Ann Bo".
	 */
	private String getText(JSONObject json, String key) throws JSONException {
		String s = json.getString(key);
		if (s.equals("null"))
			return "";
		return URLDecoder.decode(s);
	}

	WNHttpPost.OnLoadCompleted onSwapViewComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// From here json is the nested object; a missing key throws, leaving mRet
						// false with no message, so the generic error is shown.
						json = json.getJSONObject("swap_view");
						mSwapMap.put("name", getText(json, "name"));
						mSwapMap.put("kind", getText(json, "kind"));
						mSwapMap.put("image", getText(json, "image"));
						mSwapMap.put("video", getText(json, "video"));
						mSwapMap.put("second", getText(json, "second"));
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

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					// On failure only a toast appears; the screen stays open with no image or
					// video.
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// Notify turns its "view" button off, and the lists reload their swap state.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_swapview_update", true);
						editor.putBoolean("b_selfieswap_update", true);
						editor.commit();

						mTxtTitle.setText(String.format(getString(R.string.swap_view_title), mSwapMap.get("name")));
						String video = mSwapMap.get("video");
						// A kind "2" reply with an empty video URL falls back to the photo path.
						if ("2".equals(mSwapMap.get("kind")) && video.length() > 0) {
							showVideo(video);
						} else {
							// A non-empty swap_time extra takes priority over the reply's
							// "second".
							String time = mSwapTIME;
							if (time == null || time.length() < 1)
								time = mSwapMap.get("second");
							showPhoto(mSwapMap.get("image"), getSeconds(time));
						}
					}
				}
			});
		}
	};

	/**
	 * The first number in the text ("5" or "5 seconds"), or 5 when there is none.
	 */
	private int getSeconds(String time) {
		// The regex skips leading non-digits and keeps the first digit run. "5 seconds" gives 5,
		// "abc" or null gives 5, and "0" gives 0, so the timer finishes almost at once.
		String digits = time == null ? "" : time.replaceAll("^\\D*(\\d*).*$", "$1");
		if (digits.length() < 1)
			return 5;
		return Integer.parseInt(digits);
	}

	private void showPhoto(String image, int seconds) {
		// With no image URL the countdown still runs and still closes the screen.
		if (image.length() > 0) {
			ImageLoader.getInstance().displayImage(image, mImgSwap);
		}
		mTxtSecond.setText(String.valueOf(seconds));
		// The long literal keeps seconds * 1000 from overflowing int; it ticks once a second.
		mTimer = new CountDownTimer(seconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up, so 4300 ms left shows 5; the label counts down to 1, and onFinish
				// shows 0.
				mTxtSecond.setText(String.valueOf((millisUntilFinished + 999) / 1000));
			}

			@Override
			public void onFinish() {
				// Cleared first so onDestroy, triggered by finish(), has nothing to cancel.
				mTimer = null;
				mTxtSecond.setText("0");
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
			}
		};
		mTimer.start();
	}

	private void showVideo(String video) {
		mTxtSecond.setVisibility(View.GONE);
		mImgSwap.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		// Every "https" in the URL, including the scheme, becomes "http" before playback.
		mVideoView.setVideoURI(Uri.parse(video.replace("https", "http")));
		// Videos have no countdown; the screen closes when playback completes.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
			}
		});
		mVideoView.start();
	}

	public void startProgressbar() {
		// At most one spinner exists. Cancelling it only clears the field; the request still
		// completes and is handled.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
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
