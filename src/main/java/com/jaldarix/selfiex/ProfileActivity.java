/*
 * Shows and edits the signed-in user's profile. On creation it reads the stored key, shows a
 * spinner and requests the current profile, and that callback fills the form. A new photo comes
 * back through shared preferences, read in onResume, and the birth year comes back through
 * onActivityResult. Submitting checks the form and then posts the fields and photo path; that
 * callback returns to the main screen on success or shows a toast. Both requests share mRet and
 * mErrMsg, which each request resets before sending, and mProgDlg, which each callback dismisses
 * on the UI thread.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private ImageView mImgPhoto;
	private TextView mTxtPhoto;
	private EditText mEdtName;
	private Button mBtnSexMan;
	private Button mBtnSexWoman;
	private Button mBtnBirthday;
	private EditText mEdtUrl;
	private EditText mEdtIntroduce;
	private Button mBtnStart;

	RoundedAvatarDrawable roundedImage;
	
	private final int SEX_MAN = 1;
	private final int SEX_WOMAN = 2;
	private int mSexSelect = 0;
	/**
	 * Indexed by mSexSelect: 0 means no choice and maps to "", SEX_MAN (1) maps to "M", and
	 * SEX_WOMAN (2) maps to "W", so the constants must keep matching these positions.
	 */
	private final String[] mListSex = {"", "M", "W"};

	private Activity mContext = null;
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * Set when the user cancels the spinner; the update callback checks it and skips all UI work.
	 * startProgressbar resets it whenever it builds a new dialog.
	 */
	private boolean mCancelled = false;

	/**
	 * Written by whichever request callback runs and then read inside the Runnable that callback
	 * posts, so a request must reset both before it sends.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mID;
	private String mAccessKey = null;
	
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Maps a form field name to a local file path for the multipart upload; only "photo" is ever
	 * put here.
	 */
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	
	/**
	 * Holds the decoded server fields as strings, with JSON "null" turned into "". The keys
	 * "website" and "intro" are present only when the server sent non-null values.
	 */
	private HashMap<String, String> mListProfile = new HashMap<String, String>();
	
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	
	/**
	 * Both hold the result of WNUtility.DPFromPixel for 155 and are applied to the photo view once
	 * the profile has loaded.
	 */
	private int mPWidth;
	private int mPHeight;
	
	private String mBirthSelect = "";
	private String mFileName = null;
	private Uri mPhotoUri = null;
	private String mCropFile = null;
	private String mPostContent = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profileactivity);
		
		Tracker t = ((ApplicationController) getApplication()).getTracker(
			    ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Profile Modify");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = this;

		mHttpPost = new WNHttpPost(this);
		
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.profile_title));

		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		mImgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		mImgPhoto.setOnClickListener(onButtonClick);
		
		mTxtPhoto = (TextView) findViewById(R.id.txtPhoto);
		mTxtPhoto.setOnClickListener(onButtonClick);
		
		mEdtName = (EditText) findViewById(R.id.edtName);
		
		mBtnSexMan = (Button) findViewById(R.id.btnSexMan);
		mBtnSexMan.setOnClickListener(onButtonClick);
		
		mBtnSexWoman = (Button) findViewById(R.id.btnSexWoman);
		mBtnSexWoman.setOnClickListener(onButtonClick);
		
		mBtnBirthday = (Button) findViewById(R.id.btnBirthday);
		mBtnBirthday.setOnClickListener(onButtonClick);
		
		mEdtUrl = (EditText) findViewById(R.id.edtUrl);
		mEdtIntroduce = (EditText) findViewById(R.id.edtIntroduce);
		
		mBtnStart = (Button) findViewById(R.id.btnStart);
		mBtnStart.setOnClickListener(onButtonClick);
		
		// onResume reads the "b_myphoto_update" and "myprofile_photo" keys from this store.
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		
		// Get Access key & ID
		String sKey = WNUtility.getAccessKey(this);
		// Without a stored key, the user is sent to Login and this screen finishes; the return
		// stops the rest of setup from running with no ID.
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
			return;
		}
		// The stored value is "id,key". For example, "42,abc" gives mID "42" and mAccessKey "abc".
		// The value must contain a comma, otherwise aUI[1] throws.
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    mPWidth = WNUtility.DPFromPixel(mContext, 155);
	    mPHeight = WNUtility.DPFromPixel(mContext, 155);
	    
		// The spinner stays up until onReadProfileComplete dismisses it on the UI thread.
		startProgressbar();
		readProfile();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  // Dismisses any open spinner, so no dialog stays attached while the activity is stopped.
	  stopProgressbar();
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back always lands on MainActivity; CLEAR_TOP removes the screens above it, and the exit
		// animation slides this screen out downward.
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		boolean notify = mPref.getBoolean("b_myphoto_update", false);
		// The flag means a new photo path is waiting. The photo is decoded from that path, shown
		// rounded and kept in mCropFile, and both keys are then cleared so it is applied only
		// once.
		if(notify) {
			String path = mPref.getString("myprofile_photo", "");
			mCropFile = path;
			Bitmap mCropBitmap = BitmapFactory.decodeFile(path);
			mImgPhoto.setBackgroundDrawable(null);
			roundedImage = new RoundedAvatarDrawable(mCropBitmap);
			mImgPhoto.setImageDrawable(roundedImage);
			
			// Remove value
			SharedPreferences.Editor editor = mPref.edit();
				
			editor.putBoolean("b_myphoto_update", false);
			editor.putString("myprofile_photo", "");

			// Commit the edits!
			editor.commit();
		}
	}
	
	public void startProgressbar()
	{
		// Only one dialog exists at a time, so a call while it is showing does nothing. Cancelling
		// interrupts mThread if it is running, marks the request as cancelled and drops the
		// reference, so the next call builds a fresh dialog.
		if(mProgDlg == null) {
			mCancelled = false;
			mProgDlg = new ProgressDialog(mContext, R.style.MyTheme);
	    	mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mProgDlg.setMessage(getString(R.string.global_wait));
	    	mProgDlg.setCancelable(true);
	    	mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive())
						mThread.interrupt();
					mCancelled = true;
					mProgDlg = null;
				}
			});
	    	mProgDlg.show();
		}
	}
	
	public void stopProgressbar() 
	{
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		// The image and its caption both open Photos in "profile" mode; the chosen photo returns
		// through onResume.
		case R.id.imgPhoto:
			Intent intentup = new Intent(mContext, Photos.class);
			intentup.putExtra("mode", "profile");
			startActivity(intentup);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			break;
		case R.id.txtPhoto:
			Intent intentup2 = new Intent(mContext, Photos.class);
			intentup2.putExtra("mode", "profile");
			startActivity(intentup2);
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			break;
		// The two buttons act as a toggle: the selected one gets the "on" background and white
		// text, and the other is reset.
		case R.id.btnSexMan:
			mBtnSexMan.setBackgroundResource(R.drawable.button_right_on);
			mBtnSexMan.setTextColor(Color.WHITE);
			mBtnSexWoman.setBackgroundResource(R.drawable.button_left_off);
			mBtnSexWoman.setTextColor(Color.BLACK);
			mSexSelect = SEX_MAN;
			break;

		case R.id.btnSexWoman:
			mBtnSexMan.setBackgroundResource(R.drawable.button_right_off);
			mBtnSexMan.setTextColor(Color.BLACK);
			mBtnSexWoman.setBackgroundResource(R.drawable.button_left_on);
			mBtnSexWoman.setTextColor(Color.WHITE);
			mSexSelect = SEX_WOMAN;
			break;
			
		case R.id.btnBirthday:
			intent = new Intent(mContext, CommonList.class);
			// Request code 40002 is matched in onActivityResult, which copies the returned "birth"
			// extra onto this button.
			intent.putExtra("mode", 9);
			startActivityForResult(intent, 40002);
			break;
			
		case R.id.btnStart:
			// The spinner appears only after validation passes; a failed check shows a dialog
			// instead.
			if(validateInfo()) {
				startProgressbar();
				updateProfile();
			}
			break;
		}
	}
};

/**
 * Checks the photo, then the trimmed name, then the birth year, then the gender, and stops at the
 * first failure with its own message. For example, a name of "  " trims to "" and reports the name
 * error even when no year is chosen. A birth year of "0000" counts as unset.
 */
private boolean validateInfo() {
	String sName = mEdtName.getText().toString().trim();
	String sBirth = mBtnBirthday.getText().toString();
	if (mCropFile == null) {
		showDialog(getString(R.string.err_please_add_profile_photo), false);
	} else if (TextUtils.isEmpty(sName)) {
		showDialog(getString(R.string.err_please_enter_your_name), false);
	} else if (TextUtils.isEmpty(sBirth) || sBirth.equals("0000")) {
		showDialog(getString(R.string.err_select_year_birth), false);
	} else if(mSexSelect == 0) {
		showDialog(getString(R.string.err_select_gender_alert), false);
	} else {
		return true;
	}
	
	return false;
}

private void showDialog(String str, final boolean exit) {
	CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
	builder.setTitle(getString(R.string.global_notify));
	builder.setMessage(str);
    builder.setNegativeButton(getString(R.string.global_ok), 
	new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	});
    builder.create().show();
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	// Any result other than RESULT_OK is ignored before data is read.
	if(resultCode != RESULT_OK)
		return;

	switch(requestCode) {
	case 40002:
		mBirthSelect = data.getStringExtra("birth");
		mBtnBirthday.setText(data.getStringExtra("birth"));
		break;
	}
}

private boolean readProfile() {
	// Each request installs its own listener first, then resets the shared result state. The
	// profile read sends no form fields, only the ID and key.
	mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);
	
	mRet = false;
	mErrMsg = null;
	
	mPostParam.clear();
	
	mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/profile", mPostParam);
	
	return mRet;
}

private boolean updateProfile() {
	mHttpPost.setOnLoadFileCompleteListener(onUpdateProfileComplete);
	
	mRet = false;
	mErrMsg = null;
	
	mPostParam.clear();
	mFileParam.clear();
	
	// The photo is attached only when mCropFile is non-empty. The gender is sent only when
	// mSexSelect is non-zero, because mListSex[0] is "". The birthday is taken from the button
	// text.
	if(mCropFile != null && mCropFile.length() > 0) {
		mFileParam.put("photo", mCropFile);
	}

	mPostParam.put("name", mEdtName.getText().toString());
	if(mListSex[mSexSelect] != null && mListSex[mSexSelect].length() > 0)
		mPostParam.put("gender", mListSex[mSexSelect]);
	mPostParam.put("birthday", mBtnBirthday.getText().toString());
	mPostParam.put("website", mEdtUrl.getText().toString());
	mPostParam.put("intro", mEdtIntroduce.getText().toString());
	
	mHttpPost.sendFile(mID, mAccessKey, "https://api.app-server.example/user/profile/setting", mPostParam, mFileParam, null);
	
	return mRet;
}

WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
	@Override
	public void onResult(boolean bSuccess, String result) {
		// A code of 0 means success; any other code takes its decoded "msg" as the error. A
		// JSONException leaves mRet false and mErrMsg null, so the generic error is shown.
		if(bSuccess) {
			try {
				JSONObject json = new JSONObject(result);
				int nCode = json.getInt("code");
				if(nCode == 0) {
					json = json.getJSONObject("profile");
					String sPhoto = json.getString("image");
					// The "thumb" entry is always stored as an empty string.
					String sThumb = "";
						if(sPhoto.equals("null"))
							sPhoto = "";
						else
						{
							sPhoto = URLDecoder.decode(sPhoto);
						}
						mListProfile.put("image", sPhoto);
						mListProfile.put("thumb", sThumb);
						String name = URLDecoder.decode(json.getString("name"));
						if(name.equals("null"))
							mListProfile.put("name", "");
						else
							mListProfile.put("name", name);
						mListProfile.put("gender", json.getString("gender"));
						String birthday = json.getString("birthday");
						if(birthday.equals("null"))
							mListProfile.put("birthday", "");
						else
							mListProfile.put("birthday", birthday);
						if(json.isNull("website") == false) {
							String sWebsite = URLDecoder.decode(json.getString("website"));
							if(sWebsite.equals("null"))
								mListProfile.put("website", "");
							else
								mListProfile.put("website", sWebsite);
						}
						if(json.isNull("intro") == false) {
							String sIntro = URLDecoder.decode(json.getString("intro"));
							if(sIntro.equals("null"))
								mListProfile.put("intro", "");
							else
								mListProfile.put("intro", sIntro);
						}
						mRet = true;
				} else {
					mErrMsg = URLDecoder.decode(json.getString("msg"));
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			mErrMsg = result;
		}
		
		// The UI update is posted through runOnUiThread because views may be touched only on the
		// UI thread. A missing message falls back to the generic error string.
		runOnUiThread(new Runnable(){
			public void run() {
				
				stopProgressbar();
				
				if(!mRet) {
					if(mErrMsg == null)
						mErrMsg = getString(R.string.global_occur_error);
					Toast.makeText(mContext, mErrMsg, Toast.LENGTH_SHORT).show();
				} else {
					WNImageDownloaderRounded mDownloaderRounded = new WNImageDownloaderRounded();
					if(mListProfile.get("image").length() == 0) {
						mImgPhoto.setImageResource(R.drawable.empty350_m);
					} else {
						mDownloaderRounded.download(mListProfile.get("image"), mImgPhoto);
					}
					mImgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
					
					String fname = mListProfile.get("image");
					// Keeps the last path segment of the image URL and points mCropFile at that
					// name under THUMBNAIL_DIR, so a profile that already has a photo passes
					// validateInfo. For example, ".../u/7/a.jpg" gives "a.jpg". An empty image
					// gives lastIndexOf -1, so fname is "" and mCropFile is left as it was.
					fname = fname.substring(fname.lastIndexOf(File.separator) + 1, fname.length());
					if (fname != null && fname.length() > 0)
						mCropFile = WNUtility.THUMBNAIL_DIR + File.separator + fname;
					
					mEdtName.setText(mListProfile.get("name"));
					// Selects the gender toggle to match the server value, the same as a tap
					// would.
					setSex(mListProfile.get("gender"));
					String sBirth = mListProfile.get("birthday");
					mBtnBirthday.setText(sBirth);
					mEdtUrl.setText(mListProfile.get("website"));
					mEdtIntroduce.setText(mListProfile.get("intro"));
				}
			}
		});
	}
};

WNHttpPost.OnLoadFileCompleted onUpdateProfileComplete = new WNHttpPost.OnLoadFileCompleted() {
	@Override
	public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
		// Success is judged only by code 0; nothing else in the response body is used.
		if(bSuccess) {
			try {
				JSONObject json = new JSONObject(result);
				int nCode = json.getInt("code");
				if(nCode == 0) {
						mRet = true;
				} else {
					mErrMsg = URLDecoder.decode(json.getString("msg"));
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		} else {
			mRet = false;
			mErrMsg = result;
		}
		
		runOnUiThread(new Runnable(){
			public void run() {
				// If the spinner was cancelled, the result is dropped silently and the user stays
				// on the form.
				if(mCancelled)
					return;
				stopProgressbar();

				if(!mRet) {
					if(mErrMsg == null)
						mErrMsg = getString(R.string.global_occur_error);
					Toast.makeText(mContext, mErrMsg, Toast.LENGTH_SHORT).show();
				} else {
					// A saved profile returns to MainActivity with CLEAR_TOP, and this screen
					// finishes.
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
	}
};

/**
 * "null" leaves the selection untouched. Otherwise the value is matched against indices 1 and 2 of
 * mListSex, so "W" selects SEX_WOMAN at index 2. An unknown value changes nothing, which keeps
 * mSexSelect at 0 and makes validateInfo ask for a gender.
 */
private void setSex(String sex) {
	if(sex.equals("null"))
		return;
	
	for(int i=1; i<mListSex.length; i++){
		if(sex.equals(mListSex[i])) {
			switch(i) {
			case SEX_MAN:
				mBtnSexMan.setBackgroundResource(R.drawable.button_right_on);
				mBtnSexMan.setTextColor(Color.WHITE);
				mBtnSexWoman.setBackgroundResource(R.drawable.button_left_off);
				mBtnSexWoman.setTextColor(Color.BLACK);
				mSexSelect = SEX_MAN;
				break;

			case SEX_WOMAN:
				mBtnSexMan.setBackgroundResource(R.drawable.button_right_off);
				mBtnSexMan.setTextColor(Color.BLACK);
				mBtnSexWoman.setBackgroundResource(R.drawable.button_left_on);
				mBtnSexWoman.setTextColor(Color.WHITE);
				mSexSelect = SEX_WOMAN;
				break;
			}
		}
	}
}
}
