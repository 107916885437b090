/*
 * Uploads a cropped selfie to the swap service, then routes the user according to the server's
 * reply. onCreate reads the target member, crop path and optional swap id and order from the
 * launching intent. It splits the stored access key into member id and key, shows the image, and
 * sends a location update whose reply sets mDisplay from the premium and VIP flags. Pressing send
 * posts the photo and the chosen seconds through writeQuestion; its callback either offers to view
 * an incoming swap (swapPopup) or confirms a sent request (guidePopup). Only in the guidePopup
 * path, and only while mDisplay is "N", is an interstitial ad requested; every request method
 * resets the shared mRet, mErrMsg and mPostParam before calling.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SwapWrite extends Activity
{
	static final int WRITE_MODE_TIMELINE = 11;
	static final int WRITE_MODE_QUESTION = 12;
	static final int WRITE_MODE_COMMENT = 13;
	static final int WRITE_MODE_REPLY = 14;
	static final int WRITE_MODE_ADMIN_MSG = 15;
	static final int WRITE_EMAIL = 16;
	final int COIN_RECHARGE = 1;

	private int mWriteMode = WRITE_MODE_TIMELINE;
	private final int MAX_BODY_LEN = 300;

	private final int MODE_MAIN_MENU = 1;
	private final int MODE_FROM_CAMERA = 2;
	private final int MODE_FROM_GALLERY = 3;
	private final int MODE_FROM_THUMB_VIEW = 4;

	/**
	 * Request code for the seconds picker; its result sets the text of mBtnSecond, which
	 * writeQuestion sends as "second".
	 */
	private final int LIST_SELECT_SECOND = 5;

	private Activity mContext = null;
	private Thread mThread = null;

	private String mID;
	private String mNID;
	private String mRID;
	/**
	 * Result flag for the upload and check-later replies; each request resets it to false and only
	 * a reply with code 0 sets it true, so a JSON parse error leaves it false.
	 */
	private boolean mRet = false;
	/**
	 * Set true by a successful location update; gpsupdate does not reset it, and a reply with a
	 * nonzero code leaves its previous value.
	 */
	private boolean mGpsRet = false;
	/**
	 * Error text for the next toast; when it is still null at toast time, the generic error string
	 * is used instead.
	 */
	private String mErrMsg;

	private String mFID = null;
	private String mSwapID = null;
	private String mSwapORDER = null;
	private String mSwapTIME = null;
	private String mSwapIMAGE = null;
	private String mAccessKey = null;
	private Double mLatit = 0.0;
	private Double mLongit = 0.0;
	private String mAddress = null;
	private String mLink = null;
	private ArrayList<String> mTagList = new ArrayList<String>();

	/**
	 * Form fields for the next request; every request method clears it before filling, so it holds
	 * only the latest request's parameters.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Values parsed from swap_info in the upload reply (name, swap_time), copied to mName and
	 * mSwapTIME on the UI thread.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * premium and vip flags from the location reply, handed to the UI thread where mDisplay is
	 * derived.
	 */
	private HashMap<String, String> mUpdateMap = new HashMap<String, String>();

	private ProgressDialog mProgDlg = null;
	private TextView mTxtTitle;
	private TextView mTxtCount;
	private TextView mTxtPhotoCount;
	private EditText mWriteTag;
	private LinearLayout mLayTitle;
	private LinearLayout mLayAttach;
	private LinearLayout mLayGallery;
	private Gallery mGalPhoto;
	private ArrayList<String> mListPhoto;
	private ArrayList<Bitmap> mListThumb;

	private Button mBtnSend;
	private Button mBtnSecond;
	private ImageView mImgSelfie;
	private SharedPreferences mPref = null;
	private WNHttpPost mHttpPost;

	private boolean mIsMe = false;
	private String mFileName = null;
	private Uri mPhotoUri = null;
	private File mFileAttach = null;
	private int mMyCoins = 0;
	private String mFid = null;
	private String mName = "";

	/**
	 * Y when either the premium or VIP flag is Y, otherwise N; it is also N until the location
	 * reply arrives, and guidePopup requests an ad only while it is N.
	 */
	private String mDisplay = "N";
	private String mDisplay1 = "N";
	private String mDisplay2 = "N";

	private int mIVWidth;
	private int mIVHeight;


	private InterstitialAd interstitialAd;
	/**
	 * Placement id passed to InterstitialAd.createInstance in guidePopup.
	 */
	public static final String PLACEMENT_ID = "221049";
	public static final String TAG = "SwapWrite";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swap_write);

		// Get tracker.
		Tracker t = ((ApplicationController) getApplication()).getTracker(
			ApplicationController.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Swap Write");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;

		mHttpPost = new WNHttpPost(this);
		MMSDK.initialize(mContext);

		Intent i = getIntent();
		// Each extra is optional and a missing one leaves its field null; writeQuestion then omits
		// swap_order and swap_id but still sends mem_id and the photo path as they are.
		if (i.hasExtra("fid"))
		{
			mFID = i.getStringExtra("fid");
		}
		if (i.hasExtra("crop_path"))
		{
			mFileName = i.getStringExtra("crop_path");
		}
		if (i.hasExtra("swap_id"))
		{
			mSwapID = i.getStringExtra("swap_id");
			WNUtility.log("swap_id=" + mSwapID);
		}
		if (i.hasExtra("swap_order"))
		{
			mSwapORDER = i.getStringExtra("swap_order");
		}

		// Decoded before the login check, but shown only when an access key exists.
		Bitmap selfieBitmap = BitmapFactory.decodeFile(mFileName);

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.swap_write_title));

		mWriteTag = (EditText) findViewById(R.id.writeTag);

		mBtnSecond = (Button) findViewById(R.id.btnSecond);
		mBtnSecond.setOnClickListener(onButtonClick);
		mBtnSend = (Button) findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);

		mIVWidth = WNUtility.PixelFromDP(mContext, 200);
		// Height keeps a 428:240 ratio with integer division, e.g. a width of 400 px gives
		// 400*240/428 = 224 px.
		mIVHeight = mIVWidth * 240 / 428;

		mImgSelfie = (ImageView) findViewById(R.id.imgSelfie);

		mPref = getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);

		// The stored key is a comma-joined pair: the part before the first comma becomes mID and
		// the next part mAccessKey, and both go with every request below.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null)
		{
			// Without a key the login screen is started, and neither the image nor the location
			// update is handled here.
			Intent login = new Intent(this, Login.class);
			startActivity(login);
		} else
		{
			String[] keyParts = sKey.split(",");
			mID = keyParts[0];
			mAccessKey = keyParts[1];

			mImgSelfie.setImageBitmap(selfieBitmap);
			gpsupdate();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Handles the location reply. Code 0 reads is_premium and is_vip; a missing key or the literal
	 * string "null" yields N, and any other value is URL-decoded. The UI-thread step then derives
	 * mDisplay from the two flags.
	 */
	WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess == true)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						mGpsRet = true;
						String sDisplay1 = "N";
						if (json.has("is_premium"))
						{
							sDisplay1 = json.getString("is_premium");
							if (!sDisplay1.equals("null"))
								sDisplay1 = URLDecoder.decode(sDisplay1);
							else
								sDisplay1 = "N";
						}
						mUpdateMap.put("premium", sDisplay1);

						String sDisplay2 = "N";
						if (json.has("is_vip"))
						{
							sDisplay2 = json.getString("is_vip");
							if (!sDisplay2.equals("null"))
								sDisplay2 = URLDecoder.decode(sDisplay2);
							else
								sDisplay2 = "N";
						}
						mUpdateMap.put("vip", sDisplay2);
					} else
					{
						// A nonzero code only records the message; mGpsRet is not changed here.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} else
			{
				mGpsRet = false;
				mErrMsg = result;
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A failed update shows nothing; it only fills mErrMsg, and mDisplay keeps its
					// previous value.
					if (mGpsRet == false)
					{
						// connection error msg
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
					} else
					{
						mDisplay1 = mUpdateMap.get("premium");
						mDisplay2 = mUpdateMap.get("vip");
						// For example, premium N and vip Y give mDisplay Y, so guidePopup requests
						// no ad.
						if (mDisplay1.equals("Y") || mDisplay2.equals("Y"))
						{
							mDisplay = "Y";
						} else
						{
							mDisplay = "N";
						}
					}
				}
			});
		}
	};

	/**
	 * Sends the location saved in preferences, with each missing key sent as an empty string. It
	 * uses its own WNHttpPost, so its listener does not replace the one set on mHttpPost.
	 */
	private boolean gpsupdate()
	{
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onGpsUpdateComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		String country = mPref.getString("country", "");
		String city = mPref.getString("city", "");

		mPostParam.put("longit", longit);
		mPostParam.put("latit", latit);
		mPostParam.put("localcode", localcode);
		mPostParam.put("country", country);
		mPostParam.put("city", city);

		httpPost.connect(mID, mAccessKey, "https://api.selfieswap.net/user/gps_update", mPostParam);
		// Returns mRet as it stands when connect returns; the reply is handled in
		// onGpsUpdateComplete, which sets mGpsRet rather than mRet.
		return mRet;
	}

	/**
	 * Loads an interstitial only if one was created; a successful load reaches
	 * BasicInterstitialAdListener.onLoaded, which calls showAd.
	 */
	private void requestAd()
	{
		if (interstitialAd != null)
		{

			InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();

			interstitialAd.load(mContext, interstitialAdMetadata);
		}
	}

	/**
	 * Shows the loaded interstitial, in immersive mode when that preference is set; a failure to
	 * show is logged and otherwise ignored.
	 */
	private void showAd()
	{
		if (interstitialAd != null)
		{
			// Immersive mode is read from the default preferences, not from the
			// "com.jaldarix.selfiex" file held in mPref.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

			// Configure ad options
			InterstitialAd.DisplayOptions displayOptions = new InterstitialAd.DisplayOptions()
				.setImmersive(sharedPreferences.getBoolean(getResources().getString(R.string.immersive_mode_key), false));

			try
			{
				interstitialAd.show(mContext, displayOptions);
			} catch (MMException e)
			{
				Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
				e.printStackTrace();
			}
		} else
		{
			Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
		}
	}

	/**
	 * Handles the upload reply. Code 0 reads name and swap_time from swap_info, turning the
	 * literal "null" into an empty string, and sets mRet. The UI step then picks a popup according
	 * to whether this screen was opened with a swap id.
	 */
	WNHttpPost.OnLoadFileCompleted onWriteQuestionComplete = new WNHttpPost.OnLoadFileCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap)
		{
			if (bSuccess == true)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						json = json.getJSONObject("swap_info");

						String sName = json.getString("name");
						if (!sName.equals("null"))
							sName = URLDecoder.decode(sName);
						else
							sName = "";
						mProfileMap.put("name", sName);

						String sSwapTime = json.getString("swap_time");
						if (!sSwapTime.equals("null"))
							sSwapTime = URLDecoder.decode(sSwapTime);
						else
							sSwapTime = "";
						mProfileMap.put("swap_time", sSwapTime);

						// Set only after both fields parse; a missing swap_info or field throws
						// JSONException and leaves mRet false, which ends in the generic error
						// toast.
						mRet = true;
					} else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} else
			{
				mRet = false;
				mErrMsg = result;
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					if (mRet == false)
					{
						// connection error msg
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else
					{
						mName = mProfileMap.get("name");
						mSwapTIME = mProfileMap.get("swap_time");

						// A non-empty swap id means the user is answering an existing swap, so the
						// popup offers to view it now or later.
						if (mSwapID != null && mSwapID.length() > 0)
						{
							String msg = String.format(getString(R.string.selfieswap_request_arrived), mName);
							swapPopup(msg, false);
						}
						else
						{
							// With no swap id, a new request was sent; the b_selfieswap_update
							// flag is stored with commit, so it is written before the popup
							// appears.
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("b_selfieswap_update", true);
							editor.commit();

							String msg = getString(R.string.selfieswap_request_send_alert);
							guidePopup(msg, false);
						}
					}
				}
			});
		}
	};

	/**
	 * Posts the crop file as "photo" along with the target member, the optional swap order and id,
	 * and the seconds label on mBtnSecond. The listener is set on the shared mHttpPost before
	 * sending, so the reply reaches onWriteQuestionComplete.
	 */
	private boolean writeQuestion()
	{
		mHttpPost.setOnLoadFileCompleteListener(onWriteQuestionComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		mPostParam.put("mem_id", mFID);
		if(mSwapORDER != null && mSwapORDER.length() >0)
			mPostParam.put("swap_order", mSwapORDER);
		if(mSwapID != null && mSwapID.length() >0)
			mPostParam.put("swap_id", mSwapID);
		mPostParam.put("second", mBtnSecond.getText().toString());

		mFileParam.put("photo", mFileName);

		mHttpPost.sendFile(mID, mAccessKey, "https://api.selfieswap.net/swapped/swap_regist", mPostParam, mFileParam, null);
		return mRet;
	}

	/**
	 * Handles the check-later reply; success shows nothing, while a failure shows mErrMsg, or the
	 * generic error, in a toast.
	 */
	WNHttpPost.OnLoadCompleted onSwapCheckLaterComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess == true)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0)
					{
						mRet = true;
					} else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			} else
			{
				mRet = false;
				mErrMsg = result;
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					if (mRet == false)
					{
						// connection error msg
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Asks the server to defer the swap identified by mFID and mSwapID; it sets the plain listener
	 * on the same mHttpPost that writeQuestion uses.
	 */
	private boolean SwapCheckLater()
	{
		mHttpPost.setOnLoadCompleteListener(onSwapCheckLaterComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		mPostParam.put("mem_id", mFID);
		mPostParam.put("swap_id", mSwapID);

		mHttpPost.connect(mID, mAccessKey, "https://api.selfieswap.net/swapped/swapped_check_later", mPostParam);
		return mRet;
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.btnSecond:
				{
					// 시간 선택
					Intent intent = new Intent(mContext, CommonList.class);
					// The picker's choice comes back through onActivityResult under request code
					// LIST_SELECT_SECOND.
					intent.putExtra("mode", 16);
					startActivityForResult(intent, LIST_SELECT_SECOND);
					break;
				}

				// Write
				case R.id.btnSend:
				{
					// The spinner stays up until onWriteQuestionComplete calls stopProgressbar on
					// the UI thread.
					startProgressbar();
					writeQuestion();
					break;
				}
			}
		}
	};

	/**
	 * Shows a single cancelable spinner; a second call while one is showing does nothing.
	 */
	public void startProgressbar()
	{

		if (mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// 쓰레드 종료
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					// Clearing the field lets the next startProgressbar create a fresh dialog
					// after the user cancels.
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing, so the reply callbacks and onStop may both call it.
	 */
	public void stopProgressbar()
	{
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}

	}

	/**
	 * Confirmation popup after a new swap request. OK closes it, creates an interstitial with its
	 * listener, requests an ad only when mDisplay is N, and finishes the activity.
	 */
	private void guidePopup(String message, final boolean bExit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				// Create an interstitial ad.
				try
				{
					interstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);

					interstitialAd.setListener(new BasicInterstitialAdListener());

					// Premium or VIP users (mDisplay Y) get no ad request, although the instance
					// is still created.
					if (mDisplay.equals("N"))
					{
						requestAd();
					}

				} catch (MMException e)
				{
					// If creation fails, the error is logged and the activity still finishes.
					Log.e(TAG, "Error creating interstitial ad", e);
				}

				finish();

				if (bExit == true)
					finish();
			}
		});

		builder.create().show();
	}

	/**
	 * Ad callbacks: onLoaded moves to the UI thread to call showAd, and the other events are only
	 * logged.
	 */
	private class BasicInterstitialAdListener implements InterstitialAd.InterstitialListener
	{
		@Override
		public void onLoaded(InterstitialAd interstitialAd)
		{
			// This call is made off the ui thread, perform a
			// runOnUithread before performing any ui operations
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Show an ad if available
					showAd();
					Log.i(TAG, "Interstitial loaded successfully.");
				}
			});
			// Using logs to notify developers of event for debugging
			Log.i(TAG, "Interstitial Ad loaded.");
		}

		@Override
		public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
		{
			Log.i(TAG, "Interstitial Ad load failed.");
		}

		@Override
		public void onShown(InterstitialAd interstitialAd)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.i(TAG, "Interstitial shown.");
				}
			});
			Log.i(TAG, "Interstitial Ad loaded.");
		}

		@Override
		public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
		{
			Log.i(TAG, "Interstitial Ad show failed.");
		}

		@Override
		public void onClosed(InterstitialAd interstitialAd)
		{
			Log.i(TAG, "Interstitial Ad closed.");
		}

		@Override
		public void onClicked(InterstitialAd interstitialAd)
		{
			Log.i(TAG, "Interstitial Ad clicked.");
		}

		@Override
		public void onAdLeftApplication(InterstitialAd interstitialAd)
		{
			Log.i(TAG, "Interstitial Ad left application.");
		}

		@Override
		public void onExpired(InterstitialAd interstitialAd)
		{
			Log.i(TAG, "Interstitial Ad expired.");
		}
	}

	/**
	 * Popup for a reply to an incoming swap. The negative button defers it via SwapCheckLater and
	 * closes this screen. The positive button opens SwapView with the member, swap id and swap
	 * time, then closes this screen.
	 */
	private void swapPopup(String message, final boolean bExit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.selfieswap_request_check_later), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The request is sent before the dialog is dismissed and the activity finishes;
				// its reply goes to onSwapCheckLaterComplete.
				startProgressbar();
				SwapCheckLater();
				dialog.dismiss();
				finish();
			}
		});
		builder.setPositiveButton(getString(R.string.selfieswap_request_check_it_out), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				Intent it = new Intent(mContext, SwapView.class);
				it.putExtra("fid", mFID);
				it.putExtra("swap_id", mSwapID);
				it.putExtra("swap_time",mSwapTIME);
				startActivity(it);
				// Slides SwapView in from the bottom while this screen holds in place.
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				finish();
			}
		});

		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled result returns early for every request code except 1, the value of
		// COIN_RECHARGE. Code 1 falls through, and since it is not RESULT_OK, nothing further
		// happens.
		if (requestCode != 1 && resultCode == Activity.RESULT_CANCELED)
		{
			return;
		}

		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				default:
					return;

				// 시간 선택
				case LIST_SELECT_SECOND:
				{
					String name = data.getStringExtra("second");
					// The chosen label becomes the button text, which writeQuestion later sends as
					// the "second" field.
					mBtnSecond.setText(name);
					break;
				}

			}
		}
	}
}
