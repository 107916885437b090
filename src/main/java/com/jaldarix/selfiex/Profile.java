/*
 * Loads the signed-in user's profile from the server, shows it in editable fields, and posts the
 * edited fields back with an optional photo file. onCreateView reads the stored access key;
 * without one it opens Login and loads nothing, otherwise it shows a spinner and calls
 * readProfile. The read callback fills mListProfile, then copies it into the views on the UI
 * thread. The start button runs validateInfo and then updateProfile, whose callback stores
 * completion flags and pops the fragment. Both requests share mHttpPost, mPostParam, mRet and
 * mErrMsg, which each request resets before sending and its callback then sets.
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
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Profile extends Fragment {
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private ImageView mImgPhoto;
	private TextView mTxtPhoto;
	private Button mBtnBack, mBtnSexMan, mBtnSexWoman, mBtnBirthday, mBtnStart;
	private EditText mEdtName, mEdtUrl, mEdtIntroduce;
	
	// profile photo size
	private int mPWidth, mPHeight;

	// sex constant
	private final int SEX_MAN = 1;
	private final int SEX_WOMAN = 2;
	/**
	 * 0 means no gender chosen, which validateInfo rejects; otherwise it indexes mListSex, so
	 * SEX_WOMAN (2) gives "W".
	 */
	private int mSexSelect = 0;

	/**
	 * Index 0 is empty so that updateProfile leaves out the gender field when nothing is selected.
	 */
	private final String[] mListSex = { "", "M", "W" };

	private Activity mContext = null;
	private WNHttpPost mHttpPost;

	// progress dialog
	private Thread mThread = null;
	/**
	 * Set when the user cancels the spinner; after a successful update it stops the fragment from
	 * being popped.
	 */
	private boolean mCancelled = false;

	// return http-post
	private boolean mRet = false;
	/**
	 * mRet and mErrMsg are written by the request callbacks and read by the Runnable each callback
	 * posts to the UI thread.
	 */
	private String mErrMsg;

	// access-key
	private String mID;
	private String mAccessKey = null;

	// post/file param
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Filled by onReadProfileComplete; "website" and "intro" are only added when the response has
	 * non-null values, so get may return null for them.
	 */
	private HashMap<String, String> mListProfile = new HashMap<String, String>();

	// progress dialog
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;

	// user information
	private String mBirthSelect = "";
	
	// photo
	private String mFileName = null;
	private Uri mPhotoUri = null;
	/**
	 * Path sent as the "photo" file on update; set either from the photo chosen through the Photos
	 * screen (see onResume) or from the image name in the read response, and validateInfo refuses
	 * to save while it is null.
	 */
	private String mCropFile = null;
	
	private String mPostContent = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile, container, false);
		
		// Sends a screen-view hit named "Profile Modify" to the app tracker each time the view is
		// created.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
		    ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Profile Modify");
		t.send(new HitBuilders.AppViewBuilder().build());

		// context
		mContext = getActivity();
		
		// http-post
		mHttpPost = new WNHttpPost(getActivity());

		// screen layout
		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.profile_title));

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

		mImgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
		mImgPhoto.setOnClickListener(onButtonClick);

		mTxtPhoto = (TextView) view.findViewById(R.id.txtPhoto);
		mTxtPhoto.setOnClickListener(onButtonClick);

		mEdtName = (EditText) view.findViewById(R.id.edtName);

		// sex(male/female)
		mBtnSexMan = (Button) view.findViewById(R.id.btnSexMan);
		mBtnSexMan.setOnClickListener(onButtonClick);
		mBtnSexWoman = (Button) view.findViewById(R.id.btnSexWoman);
		mBtnSexWoman.setOnClickListener(onButtonClick);

		// birth
		mBtnBirthday = (Button) view.findViewById(R.id.btnBirthday);
		mBtnBirthday.setOnClickListener(onButtonClick);

		// other information
		mEdtUrl = (EditText) view.findViewById(R.id.edtUrl);
		mEdtIntroduce = (EditText) view.findViewById(R.id.edtIntroduce);

		// start button
		mBtnStart = (Button) view.findViewById(R.id.btnStart);
		mBtnStart.setOnClickListener(onButtonClick);

		// shared preference information
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex",
				Context.MODE_PRIVATE);

		// profile
		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key the Login screen opens and the method returns early, so mID,
		// mAccessKey and the photo size stay unset and no profile is read.
		if (sKey == null) {
			// login page
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		
		// The stored key has the form "id,key"; for "17,abc" mID becomes "17" and mAccessKey
		// "abc".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		// get width/height size on device
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The converted value of 155 sizes the photo view once the profile arrives.
		mPWidth = WNUtility.DPFromPixel(mContext, 155);
		mPHeight = WNUtility.DPFromPixel(mContext, 155);

		// The spinner is shown before the request; the read callback dismisses it whether the read
		// succeeds or fails.
		startProgressbar();
		readProfile();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses any spinner so it does not outlive the visible fragment.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// The Photos screen hands back the chosen photo through these preferences instead of an
		// activity result; the photo is decoded, shown as a rounded avatar and kept as mCropFile.
		if (mPref.getBoolean("b_myphoto_update", false)) {
			String path = mPref.getString("myprofile_photo", "");
			mCropFile = path;
			Bitmap mCropBitmap = BitmapFactory.decodeFile(path);
			
			mImgPhoto.setBackgroundDrawable(null);
			
			RoundedAvatarDrawable rs = new RoundedAvatarDrawable(mCropBitmap);
			mImgPhoto.setImageDrawable(rs);

			// Clearing both keys makes the new photo apply only once, not on every later resume.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_myphoto_update", false);
			editor.putString("myprofile_photo", "");
			editor.commit();
		}
	}
	
	private void recycleBitmap(ImageView iv) {
	    Drawable d = iv.getDrawable();
	    if (d instanceof BitmapDrawable) {
	        Bitmap b = ((BitmapDrawable)d).getBitmap();
	        if(b != null) {
	        	b.recycle();
	        }
	    }
	    d.setCallback(null);
	}

	public void startProgressbar() {
		// The null check prevents stacking a second dialog; mCancelled is reset for each new
		// dialog.
		if (mProgDlg == null) {
			mCancelled = false;
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);

			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
					mCancelled = true;

					// Clearing the field lets the next startProgressbar build a new dialog and
					// makes stopProgressbar a no-op for this one.
					mProgDlg = null;
				}
			});

			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Checks run in a fixed order (photo, name, birth year, gender) and only the first failure is
	 * shown; a birthday text of "0000" counts as not chosen.
	 */
	private boolean validateInfo() {
		boolean bRet = false;

		// get profile information
		String sName = mEdtName.getText().toString().trim();
		String sBirth = mBtnBirthday.getText().toString();

		if (mCropFile == null) {
			showDialog(getString(R.string.err_please_add_profile_photo), false);
		} else if (TextUtils.isEmpty(sName)) {
			showDialog(getString(R.string.err_please_enter_your_name), false);
		} else if (TextUtils.isEmpty(sBirth) || sBirth.equals("0000")) {
			showDialog(getString(R.string.err_select_year_birth), false);
		} else if (mSexSelect == 0) {
			showDialog(getString(R.string.err_select_gender_alert), false);
		} else {
			bRet = true;
		}

		return bRet;
	}

	// dialog popup
	private void showDialog(String str, boolean exit) {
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
		
		// Request code 40002 matches the birthday picker started from the click listener; the
		// returned "birth" text becomes the button label, which validateInfo and updateProfile
		// read.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case 40002:
					mBirthSelect = data.getStringExtra("birth");
					mBtnBirthday.setText(data.getStringExtra("birth"));
					break;
			}
		}
	}

	// button click listener
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnBack:
				{
					((BaseContainerFragment) getParentFragment()).popFragment();
					break;
				}
				case R.id.imgPhoto:
				case R.id.txtPhoto:
				{
					// The chosen photo comes back through SharedPreferences and is picked up in
					// onResume.
					Intent photos = new Intent(mContext, Photos.class);
					photos.putExtra("mode", "profile");
					startActivity(photos);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
					
					break;
				}
				case R.id.btnBirthday:
				{
					Intent mapView = new Intent(mContext, CommonList.class);
					mapView.putExtra("mode", 9);
					getActivity().startActivityForResult(mapView, 40002);
					break;
				}
				case R.id.btnSexMan:
				{
					// These style changes and mSexSelect mirror what setSex does for a value
					// loaded from the server.
					mBtnSexMan.setBackgroundResource(R.drawable.button_right_on);
					mBtnSexMan.setTextColor(0xffffffff);
					mBtnSexWoman.setBackgroundResource(R.drawable.button_left_off);
					mBtnSexWoman.setTextColor(0xff000000);
					mSexSelect = SEX_MAN;
					break;
				}
				case R.id.btnSexWoman:
				{
					mBtnSexMan.setBackgroundResource(R.drawable.button_right_off);
					mBtnSexMan.setTextColor(0xff000000);
					mBtnSexWoman.setBackgroundResource(R.drawable.button_left_on);
					mBtnSexWoman.setTextColor(0xffffffff);
					mSexSelect = SEX_WOMAN;
					break;
				}
				case R.id.btnStart: 
				{
					// The spinner only appears once validation passes, and updateProfile's
					// callback dismisses it.
					if (validateInfo()) {
						startProgressbar();
						updateProfile();
					}
					break;
				}
				default:
					break;
			}
		}
	};
	
	/*
	 * Read Profile
	 */
	private boolean readProfile() {
		// The listener is set before every read because mHttpPost is shared with updateProfile,
		// which uses its own file-upload listener.
		mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		this.mHttpPost.connect(mID, mAccessKey, "https://api.sample-host.example/user/profile", mPostParam);
		
		// Neither call site uses this return value; the outcome is reported through the callback.
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// A code of 0 means success; any other code carries a URL-encoded "msg" that
					// is shown as a toast.
					if (nCode == 0) {
						json = json.getJSONObject("profile");

						// image
						String sPhoto = json.getString("image");
						String sThumb = "";
						// The server can send the literal string "null"; it is stored as empty so
						// the UI falls back to the placeholder image.
						if (sPhoto.equals("null")) {
							sPhoto = "";							
						} else {
							sPhoto = URLDecoder.decode(sPhoto);
						}
						// put into hash map
						mListProfile.put("image", sPhoto);
						// The thumbnail is always stored as an empty string.
						mListProfile.put("thumb", sThumb);
						

						// name
						String name = URLDecoder.decode(json.getString("name"));
						if (name.equals("null")) {
							mListProfile.put("name", "");
						} else {
							mListProfile.put("name", name);
						}

						// gender
						mListProfile.put("gender", json.getString("gender"));

						// birthday
						String birthday = json.getString("birthday");
						if (birthday.equals("null")) {
							mListProfile.put("birthday", "");
						} else {
							mListProfile.put("birthday", birthday);
						}

						// website
						if (!json.isNull("website")) {
							String sWebsite = URLDecoder.decode(json.getString("website"));
							if (sWebsite.equals("null")) {
								mListProfile.put("website", "");
							} else {
								mListProfile.put("website", sWebsite);
							}
						}

						// introduce
						if (!json.isNull("intro")) {							
							String sIntro = URLDecoder.decode(json.getString("intro"));
							if (sIntro.equals("null")) {
								mListProfile.put("intro", "");
							} else {
								mListProfile.put("intro", sIntro);
							}
						}

						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			} else {
				mErrMsg = result;
			}

			// If the fragment has been detached, getActivity is null and no UI update runs.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
	
						if (!mRet) {
							if (mErrMsg == null) {
								mErrMsg = getString(R.string.global_occur_error);
							}
	
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							/**
							 * update layout
							 */
							// photo
							WNImageDownloaderRounded mDownloaderRounded = new WNImageDownloaderRounded();
							// An empty image shows the default drawable; otherwise the URL is
							// downloaded into the view as a rounded image.
							if (mListProfile.get("image").length() == 0 || mListProfile.get("image").equals("null")) {
								mImgPhoto.setImageResource(R.drawable.empty350_m);
							} else {
								mDownloaderRounded.download(mListProfile.get("image"), mImgPhoto);
							}
							mImgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
	
							String fname = mListProfile.get("image");
							// Keeps the text after the last separator, so ".../u/p.jpg" gives
							// "p.jpg" and mCropFile becomes THUMBNAIL_DIR/p.jpg; an empty image
							// gives "" and leaves mCropFile unchanged.
							fname = fname.substring(fname.lastIndexOf(File.separator) + 1, fname.length());
	
							if (fname != null && fname.length() > 0) {
								mCropFile = WNUtility.THUMBNAIL_DIR + File.separator + fname;
							}
	
							// name
							mEdtName.setText(mListProfile.get("name"));
	
							// sex
							setSex(mListProfile.get("gender"));
	
							// birth
							String sBirth = mListProfile.get("birthday");
							mBtnBirthday.setText(sBirth);
	
							// other information
							mEdtUrl.setText(mListProfile.get("website"));
							mEdtIntroduce.setText(mListProfile.get("intro"));
						}
					}
				});
			}
		}
	};

	/*
	 * Update Profile
	 */
	private boolean updateProfile() {
		mHttpPost.setOnLoadFileCompleteListener(onUpdateProfileComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mFileParam.clear();

		// The photo file is attached only when a path exists; the text fields are always sent.
		if (mCropFile != null && mCropFile.length() > 0) {
			mFileParam.put("photo", mCropFile);
		}

		mPostParam.put("name", mEdtName.getText().toString());
		// With mSexSelect at 0 the entry is empty and gender is left out of the request.
		if (mListSex[mSexSelect] != null && mListSex[mSexSelect].length() > 0) {
			mPostParam.put("gender", mListSex[mSexSelect]);
		}
		// The birthday sent is the button label set by the picker or by the read response.
		mPostParam.put("birthday", mBtnBirthday.getText().toString());
		mPostParam.put("website", mEdtUrl.getText().toString());
		mPostParam.put("intro", mEdtIntroduce.getText().toString());

		this.mHttpPost.sendFile(mID, mAccessKey, "https://api.sample-host.example/user/profile/setting", mPostParam, mFileParam, null);
		return mRet;
	}
	
	WNHttpPost.OnLoadFileCompleted onUpdateProfileComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if (bSuccess) {
				try {
                    JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// As with the read, code 0 is success and other codes supply a URL-encoded
					// "msg".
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

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
	
						if (!mRet) {
							if (mErrMsg == null) {
								mErrMsg = getString(R.string.global_occur_error);
							}
	
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							String msg = getString(R.string.global_complete);
							Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	
							// These flags are written only on a successful save, for other screens
							// that read the same preferences.
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("profile_done", true);
							editor.putBoolean("b_profile_update", true);
							editor.commit();
	
							// If the user cancelled the spinner while the upload ran, the fragment
							// stays open even though the save succeeded.
							if (!mCancelled)
								((BaseContainerFragment) getParentFragment()).popFragment();
						}
					}
				});
			}
		}
	};

	/*
	 * Function Name : setSex SetUp Sex Information (m/w)
	 */
	private void setSex(String sex) {
		// Only "M" or "W" change the selection; "null" or any other value leaves mSexSelect and
		// the buttons as they were.
		if (!sex.equals("null")) {
			if (sex.equals(mListSex[SEX_MAN])) {
				mBtnSexMan.setBackgroundResource(R.drawable.button_right_on);
				mBtnSexMan.setTextColor(0xffffffff);
				mBtnSexWoman.setBackgroundResource(R.drawable.button_left_off);
				mBtnSexWoman.setTextColor(0xff000000);
				mSexSelect = SEX_MAN;
			}

			if (sex.equals(mListSex[SEX_WOMAN])) {
				mBtnSexMan.setBackgroundResource(R.drawable.button_right_off);
				mBtnSexMan.setTextColor(0xff000000);
				mBtnSexWoman.setBackgroundResource(R.drawable.button_left_on);
				mBtnSexWoman.setTextColor(0xffffffff);
				mSexSelect = SEX_WOMAN;
			}
		}
	}

	/*
	 * Function Name : getRoundedShape Convert Bitmap image to RoundedShape
	 */
	public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
		// Scales the whole source bitmap into a 50x50 ARGB_8888 bitmap clipped to a circle, so
		// everything outside the circle stays transparent.
		int targetWidth = 50;
		int targetHeight = 50;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		// With 50x50 the circle is centred at (24.5, 24.5) with radius 25.
		path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight))) / 2, Path.Direction.CCW);
		
		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
		
		return targetBitmap;
	}
	
	/**
	 * Passes true with the fragment to the parent container's slide replacement.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(
				fragment, true);
	}

	/**
	 * Same as replaceSlideFragment but also passes a tag for the new fragment.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(
				fragment, true, tag);
	}
}
