/*
 * Shows a single-choice picker list and returns the chosen row to the launching activity through
 * setResult, then finishes. The integer "mode" extra sets the title, how rows are filled and which
 * result extras are sent back. Rows come either from local arrays and string resources, or from a
 * WNHttpPost request whose completion listener parses JSON, posts one row per element to the UI
 * thread, then dismisses the spinner and toasts any error. Every read method runs the same steps
 * in order: register its listener, reset mRet and mErrMsg, clear the list, then connect.
 * ArticleAdapter draws the shared mArticle list, and selectRow handles both row taps and taps on a
 * row's name.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jaldarix.selfiex.WNHttpPost.OnLoadCompleted;

public class CommonList extends Activity {
	/***************************************
	 * SELECT TYPES
	 **************************************/
	static final int SELECT_CORP		= 0;
	/**
	 * Together with SELECT_CORP above, these are the codes accepted in the "mode" extra; the low
	 * codes also index mListUrl, whose nine entries cover codes 0 to 8 only.
	 */
	static final int SELECT_CATEGORY	= 1;
	static final int SELECT_SOUND		= 2;
	static final int SELECT_RANGE		= 3;
	static final int SELECT_BRANCH		= 4;
	static final int SELECT_SORT 		= 5;
	static final int SELECT_REGION 		= 6;
	static final int SELECT_SEX 		= 7;
	static final int SELECT_EVALUATE	= 8;
	static final int SELECT_BIRTH		= 9;
	static final int SELECT_UNIT		= 10;
	static final int SELECT_REPORT 		= 11;
	static final int SELECT_RESTRICT	= 12;
	static final int PICKONE_SEX		= 13;
	static final int PICKONE_WITHIN		= 14;
	static final int SELECT_COUNTRY		= 15;
	static final int SELECT_SECOND		= 16;
	static final int SELECT_FOURSQUARE	= 17;
	
	/*******************************
	 * APIs
	 *******************************/
	String[] mListUrl = {
      		"https://api.photoapp.example/user/joins",//0
      		"https://api.photoapp.example/biz/category",//1
      		null,//2
      		null,//3
      		"https://api.photoapp.example/biz/branches",//4
      		null,//5
      		null,//6
      		null,//7
      		null,//8
    };
	/**
	 * After onCreate this holds one of the seven codes accepted by the title switch, because an
	 * absent or different extra is replaced by SELECT_RANGE.
	 */
	private int mModeSelect = 0; //default
	
	private Button mBtnClose;
	private TextView mTxtTitle;
	private ListView mListArticle;
	private LinearLayout mLayTitle;
	private LinearLayout mLayLogo;
	
	/**
	 * Parallel arrays from resources: a name at index i is shown, and the value at the same index
	 * is the sound identifier.
	 */
	private String[] mSoundName;
    private String[] mSoundValue;

    /**
     * Parallel arrays: mRangeName[i] is the row label, and mRangeValue[i] becomes the row id and
     * is compared with the saved "unit" preference.
     */
    private String[] mRangeName;
    private String[] mRangeValue;
    
	private Activity mContext = null;
	private ArticleAdapter mAdapter;
	private Thread mThread = null;
	/**
	 * Outcome state shared by a read method and its listener. The read method resets both fields,
	 * the listener sets mRet true only after queuing rows, and the closing UI runnable toasts
	 * mErrMsg whenever mRet is still false.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	
	/**
	 * Same list object the adapter holds as arSrc, so only change it on the UI thread and follow
	 * each change with notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	/**
	 * Cleared before every connect, so each request made here carries no POST parameters.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private WNHttpPost mHttpPost;
	/**
	 * Filled from a stored "id,key" string split on the comma, and left null when no key is
	 * stored.
	 */
	private String mID = null;
	private String mAccessKey = null;
	
	/**
	 * Non-null exactly while a spinner is showing; startProgressbar and stopProgressbar use it as
	 * their guard.
	 */
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list);
        mContext = this;
        
        getIntent();
        
        // One connection object is shared by all reads, so the listener registered most recently
        // receives the reply.
        mHttpPost = new WNHttpPost(this);
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)findViewById(R.id.title);
		
		mBtnClose = (Button)findViewById(R.id.btnClose);
		mBtnClose.setVisibility(View.VISIBLE);
		mBtnClose.setOnClickListener(onButtonClick);
		
		mArticle = new ArrayList<Article>();
		// The adapter wraps mArticle itself, so rows added later appear after the next
		// notifyDataSetChanged.
		mAdapter = new ArticleAdapter(this, R.layout.common_list_cell, mArticle);
		mListArticle = (ListView) findViewById(R.id.lstCommon);
		mListArticle.setAdapter(mAdapter);
		mListArticle.setOnItemClickListener(OnItemClick);
		mListArticle.setDividerHeight(0);
		
		// The preferences read and written here are "unit", "latit", "longit" and
		// "update_setting".
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		String sKey = WNUtility.getAccessKey(this);
		if (sKey != null) {
			// Only the first two comma-separated parts are used: the user id and the access key.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}
		
		Intent i = getIntent();
		if (i.hasExtra("mode")) {
			mModeSelect = i.getIntExtra("mode", 0);
			// Only these seven codes keep their value. Any other code, like a missing extra,
			// becomes SELECT_RANGE with the range title.
			switch (mModeSelect) {
				case SELECT_RANGE:
					mTxtTitle.setText(getString(R.string.main_show_within));
					break;
				case SELECT_FOURSQUARE:
					mTxtTitle.setText(getString(R.string.selfie_add_location));
					break;
				case SELECT_SEX:
					mTxtTitle.setText(getString(R.string.search_gender));
					break;
				case SELECT_BIRTH:
					mTxtTitle.setText(getString(R.string.select_birth));
					break;
				case SELECT_COUNTRY:
					mTxtTitle.setText(getString(R.string.select_country));
					break;
				case SELECT_UNIT:
					mTxtTitle.setText(getString(R.string.setting_distance));
					break;
				case SELECT_SECOND:
					mTxtTitle.setText(getString(R.string.select_second));
					break;
				default:
					mModeSelect = SELECT_RANGE;
					mTxtTitle.setText(getString(R.string.main_show_within));
			}
		}
		else {
			mModeSelect = SELECT_RANGE;
			mTxtTitle.setText(getString(R.string.main_show_within));
		}
		
		// Remote modes show the spinner first and leave filling to a listener. Local modes build
		// their rows at once and notify.
		if (mModeSelect == SELECT_CORP) {
			startProgressbar();
			readList(mListUrl[mModeSelect]);
		}
		else if (mModeSelect == SELECT_BRANCH) {
			startProgressbar();
		}
		else if (mModeSelect == SELECT_CATEGORY) {
			startProgressbar();
		}
		else if (mModeSelect == SELECT_SOUND) { //music name
			mSoundName = getResources().getStringArray(R.array.setting_alert_list);
			mSoundValue = getResources().getStringArray(R.array.setting_alert_value);
			for (int idx = 0; idx < mSoundName.length; idx++) {
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_RANGE) { //range
			 // A range row starts selected when its value equals the saved "unit" preference,
			 // which defaults to "World". For example, if the saved string matches mRangeValue[2],
			 // only row 2 gets its flag set and its check mark shown.
			 mRangeName = getResources().getStringArray(R.array.range_name);
		     mRangeValue = getResources().getStringArray(R.array.range_value);
		     for (int idx = 0; idx < mRangeName.length; idx++) {
			     String sUnit =	mPref.getString("unit","World");
				 boolean bSelect = false;
				 if (sUnit.equals(mRangeValue[idx]))
					 bSelect = true;
				 Article item = new Article(mRangeValue[idx], mRangeName[idx], bSelect);
				 mArticle.add(item);
		     }
		     mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_SEX) { //sex
			// Ids "1", "2" and "3" pair with the man, woman and both labels; no row starts
			// selected.
			int[] mValue = {1, 2, 3};
			int[] mName = {R.string.profile_seeking_man,
					       R.string.profile_seeking_woman,
					       R.string.search_both};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(""+mValue[idx], getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_BIRTH) { //birth
			startProgressbar();
			readBirth();
		}
		else if (mModeSelect == SELECT_COUNTRY) { //country
			startProgressbar();
			readCountry();
		}
		else if (mModeSelect == SELECT_FOURSQUARE) {
			startProgressbar();
			readFoursquare();
		}
		else if (mModeSelect == SELECT_UNIT) { //unit
			// The loop runs over the labels in Setting.mListUnit but indexes this two-value array,
			// so mListUnit must have no more than two entries.
			int[] mValue = {1, 2};
			int[] mName = Setting.mListUnit;
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(""+mValue[idx], getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else if (mModeSelect == SELECT_SECOND) {
			// Row ids 3 to 7 pair with the matching label strings; selecting a row returns its
			// label, not its number.
			int[] mValue = {3, 4, 5, 6, 7};
			int[] mName = {R.string.swap_3seconds,
						   R.string.swap_4seconds,
						   R.string.swap_5seconds,
						   R.string.swap_6seconds,
						   R.string.swap_7seconds};
			for (int idx = 0; idx < mName.length; idx++) {
				Article item = new Article(""+mValue[idx], getString(mName[idx]), false);
				mArticle.add(item);
			}
			mAdapter.notifyDataSetChanged();
		}
		else {
			// Fetch the list from the URL stored at this mode's index in mListUrl.
			startProgressbar();
			readList(mListUrl[mModeSelect]);
		}
    }

    /**
     * Dismiss the spinner so no dialog stays attached once the activity is no longer visible.
     */
    protected void onStop() {
		super.onStop();
		stopProgressbar();
	}
     
	/**
	 * The close button also comes here; the list leaves with the hold and slide-out-bottom
	 * animation pair.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	private OnClickListener onButtonClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Parses a company list. "cnt" sets how many entries are read from "sp_list". Each text field
	 * is URL-decoded unless it is the literal "null", and images are rescaled with
	 * WNUtility.convertPicPath: 100 for the logo and 400 for the brand image.
	 */
	OnLoadCompleted onReadArticleComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) { //success code
						int nCnt = json.getInt("cnt");
						// A zero or negative count is reported as an empty list, and mRet stays
						// false.
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							final JSONArray jArr = new JSONArray(json.getString("sp_list"));
							// The loop trusts "cnt" rather than the array's length.
							for (int i = 0; i < nCnt; i++) {
								String sCId    = String.valueOf(jArr.getJSONObject(i).getInt("corp_id"));
								String sCName = jArr.getJSONObject(i).getString("name");
								// For a JSON null value, org.json's getString returns the string
								// "null". That literal is kept as the missing-value marker, and
								// getView checks CLogo against it.
								if (!sCName.equals("null"))
									sCName = URLDecoder.decode(sCName);
								// The display name falls back to the full name when "brand_name"
								// is absent; the brand image likewise falls back to the logo.
								String sCSName = sCName;
								if (jArr.getJSONObject(i).has("brand_name")) {
									sCSName = jArr.getJSONObject(i).getString("brand_name");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								String sCLogo = jArr.getJSONObject(i).getString("logo");
								if (!sCLogo.equals("null")) {
									sCLogo = URLDecoder.decode(sCLogo);
									sCLogo = WNUtility.convertPicPath(sCLogo, 100);
								}
								String sCSLogo = sCLogo;
								if (jArr.getJSONObject(i).has("brand")) {
									sCSLogo = jArr.getJSONObject(i).getString("brand");
									if (!sCSLogo.equals("null")) {
										sCSLogo = URLDecoder.decode(sCSLogo);
										sCSLogo = WNUtility.convertPicPath(sCSLogo, 400);
									}
								}
								String sCIntro = jArr.getJSONObject(i).getString("intro");
								if (!sCIntro.equals("null"))
									sCIntro = URLDecoder.decode(sCIntro);
								String sCPhone = jArr.getJSONObject(i).getString("phone");
								if (!sCPhone.equals("null"))
									sCPhone = URLDecoder.decode(sCPhone);
								// The address is optional and defaults to the same "null" marker.
								String sCAddr = "null";
								if (jArr.getJSONObject(i).has("addr")) {
									sCAddr = jArr.getJSONObject(i).getString("addr");
									if (!sCAddr.equals("null"))
										sCAddr = URLDecoder.decode(sCAddr);
								}
								String sCLatit = jArr.getJSONObject(i).getString("latit");
								if (!sCLatit.equals("null"))
									sCLatit = URLDecoder.decode(sCLatit);
								String sCLongit = jArr.getJSONObject(i).getString("longit");
								if (!sCLongit.equals("null"))
									sCLongit = URLDecoder.decode(sCLongit);
								String sCRegDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sCRegDate.equals("null")) {
									sCRegDate = URLDecoder.decode(sCRegDate);
									// Both timestamps go through WNUtility.getLocalFromGMT to
									// convert them from GMT to local time.
									sCRegDate = WNUtility.getLocalFromGMT(mContext, sCRegDate);
								}
								String sCLastModify = jArr.getJSONObject(i).getString("last_modify");
								if (!sCLastModify.equals("null")) {
									sCLastModify = URLDecoder.decode(sCLastModify);
									sCLastModify = WNUtility.getLocalFromGMT(mContext, sCLastModify);
								}
								boolean bAdmin = jArr.getJSONObject(i).getBoolean("manager");
								// The element order must match the indexes read by
								// Article(String[], boolean): id at 0 through brand logo at 11.
								String[] listCompany = {sCId, sCName, sCLogo, sCIntro, sCPhone, sCAddr, sCLatit, sCLongit, sCRegDate, sCLastModify, sCSName, sCSLogo};
								final Article item = new Article(listCompany, bAdmin);
								// Rows are posted to the UI thread one at a time; the closing
								// runnable is posted after all of them, so the refresh sees every
								// row.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
					}
					else { //failed code
						// A nonzero code leaves mRet false, so the decoded server message is
						// toasted.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			// Always runs, on success and on failure: dismiss the spinner, refresh the list, and
			// toast when mRet is false.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Registers the company parser before connecting so the reply reaches it. Old rows are cleared
	 * first so the new result does not append to them. Returns whatever mRet holds when connect
	 * returns.
	 */
	private boolean readList(String url) {
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;

		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	
	/**
	 * Parses a category list. Ids come from "cate_id", names from the optional "name", and the
	 * count comes from the array's own length; every row starts unchecked.
	 */
	OnLoadCompleted onReadCategoryComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) { //success code
						final JSONArray jArr = new JSONArray(json.getString("category"));
						final int nCnt = jArr.length();
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i = 0; i < nCnt; i++) {
								String sCId = String.valueOf(jArr.getJSONObject(i).getInt("cate_id"));
								String sCSName = "";
								if (jArr.getJSONObject(i).has("name")) {
									sCSName = jArr.getJSONObject(i).getString("name");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								final Article item = new Article(sCId, sCSName);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
					}
					else { //failed code
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Parses the country list: each "idx" becomes the row id and "country" the label. The adapter
	 * is also refreshed after each row is added.
	 */
	OnLoadCompleted onReadCountryComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) { //success code
						final JSONArray jArr = new JSONArray(json.getString("country_list"));
						final int nCnt = jArr.length();
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i = 0; i < nCnt; i++) {
								String sCId = String.valueOf(jArr.getJSONObject(i).getInt("idx"));
								String sCSName = "";
								if (jArr.getJSONObject(i).has("country")) {
									sCSName = jArr.getJSONObject(i).getString("country");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								final Article item = new Article(sCId, sCSName, false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
							}
							mRet = true;
						}
					}
					else { //failed code
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Same steps as readList, but the country reply goes to the country parser.
	 */
	private boolean readCountry() {
		mHttpPost.setOnLoadCompleteListener(onReadCountryComplete);
		mRet = false;
		mErrMsg = null;

		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/select_country", mPostParam);
		return mRet;
	}
	
	/**
	 * Parses a Foursquare venue search. Success is meta.code 200, and each venue in
	 * response.venues gives a name and location.lat/lng. Rows have no id, so a venue is picked by
	 * its name and coordinates.
	 */
	OnLoadCompleted onReadFoursquareComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject meta = json.getJSONObject("meta");
					int nCode = meta.getInt("code");
					if (nCode == 200) { //success code
						JSONObject response = json.getJSONObject("response");
						final JSONArray venues = response.getJSONArray("venues");
						final int arraylength = venues.length();
						if (arraylength < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i = 0; i < arraylength; i++) {
								JSONObject location = venues.getJSONObject(i).getJSONObject("location");
								String sCLatit = location.getString("lat");
								String sCLongit = location.getString("lng");
								String sCSName = venues.getJSONObject(i).getString("name");
								final Article item = new Article(sCSName, sCLatit, sCLongit, false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
									}
								});
							}
							mRet = true;
						}
					}
					else { //failed code
						// Uses meta.errorDetail when present; otherwise mErrMsg stays null and the
						// generic error text is shown.
						mErrMsg = meta.optString("errorDetail", null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * The search uses the saved "latit" and "longit" preferences, which default to empty strings,
	 * as ll=lat,lng and asks for at most 50 venues.
	 */
	private boolean readFoursquare() {
		mHttpPost.setOnLoadCompleteListener(onReadFoursquareComplete);
		mRet = false;
		mErrMsg = null;

		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		String myLatit = mPref.getString("latit", "");
		String myLongit = mPref.getString("longit", "");
		mPostParam.clear();
		mHttpPost.connect(mID, 
						  mAccessKey, 
				  "https://api.foursquare.com/v2/venues/search?ll=" + myLatit + "," + myLongit + "&client_id=YOUR_FOURSQUARE_CLIENT_ID&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET&limit=50&v=20130815", 
				  mPostParam);
		return mRet;
	}
	
	/**
	 * Parses the birth list: "idx" is the row id and the decoded "birth" value is the label, which
	 * is what a selection returns.
	 */
	OnLoadCompleted onReadBirthComplete = new OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) { //success code
						final JSONArray jArr = new JSONArray(json.getString("msg_list"));
						final int nCnt = jArr.length();
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i = 0; i < nCnt; i++) {
								String sCId = String.valueOf(jArr.getJSONObject(i).getInt("idx"));
								String sCSName = "";
								if (jArr.getJSONObject(i).has("birth")) {
									sCSName = jArr.getJSONObject(i).getString("birth");
									if (!sCSName.equals("null"))
										sCSName = URLDecoder.decode(sCSName);
								}
								final Article item = new Article(sCId, sCSName, false);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
							}
							mRet = true;
						}
					}
					else { //failed code
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mRet == false) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Same steps as readList, but the reply goes to the birth parser.
	 */
	private boolean readBirth() {
		mHttpPost.setOnLoadCompleteListener(onReadBirthComplete);
		mRet = false;
		mErrMsg = null;

		if (!mAdapter.isEmpty()) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/select_birth", mPostParam);
		return mRet;
	}
	
	/**
	 * Shows a spinner only when none is showing, so repeated calls do not stack dialogs. The user
	 * can cancel it, and cancelling clears mProgDlg so a later call creates a new one.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	
	/**
	 * Safe to call repeatedly; a second call finds mProgDlg null and does nothing.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Caches the icon and the three divider images per recycled row. The name text and the check
	 * mark are still looked up on every getView call.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView imgLine;
		ImageView imgTop;
		ImageView imgBottom;
	}
	
	/**
	 * A tap on a row and a tap on its name both go through selectRow.
	 */
	private OnItemClickListener OnItemClick = new OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectRow(position);
		}
	};
	
	/** A tap on a row and one on its name pick it the same way, by the list's mode. */
	private void selectRow(int pos) {
		// Category mode toggles the tapped row, so several rows can be checked. Single-choice
		// modes set only the tapped row; for example, tapping index 2 of 5 leaves only index 2
		// true. Outside company lists, bAdmin serves as this selection flag.
		if (mModeSelect == SELECT_CATEGORY)
			mAdapter.arSrc.get(pos).bAdmin = !mAdapter.arSrc.get(pos).bAdmin;
		else if (mModeSelect == SELECT_SOUND ||
				 mModeSelect == SELECT_RANGE ||
				 mModeSelect == SELECT_REGION ||
				 mModeSelect == SELECT_SEX ||
				 mModeSelect == SELECT_BIRTH ||
				 mModeSelect == SELECT_COUNTRY ||
				 mModeSelect == SELECT_FOURSQUARE ||
				 mModeSelect == SELECT_UNIT ||
				 mModeSelect == SELECT_EVALUATE ||
				 mModeSelect == SELECT_REPORT ||
				 mModeSelect == SELECT_RESTRICT ||
				 mModeSelect == PICKONE_SEX ||
				 mModeSelect == PICKONE_WITHIN) {
			int cnt = mAdapter.getCount();
			for (int idx = 0; idx < cnt; idx++) {
				if (idx == pos)
					mAdapter.arSrc.get(idx).bAdmin = true;
				else
					mAdapter.arSrc.get(idx).bAdmin = false;
			}
		}
		mAdapter.notifyDataSetChanged();
		// The value "default" plays the system notification tone; any other value plays the raw
		// resource of that name. The activity stays open so more sounds can be tried, and
		// "update_setting" records that a change was made.
		if (mModeSelect == SELECT_SOUND) { //play sound and flag setting update
			String soundValue = mAdapter.arSrc.get(pos).CId;
			String s = mAdapter.arSrc.get(pos).CSName;
			if (soundValue.equals("default")) {
	            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), 
	                                                                      RingtoneManager.TYPE_NOTIFICATION);
	            Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), uri);
	            ring.play();
			} else {
				String sPath = "android.resource://" + mContext.getPackageName() + "/raw/" + soundValue;
				Uri uri = Uri.parse(sPath);
	            MediaPlayer mp = MediaPlayer.create(mContext, uri);
	            mp.start();
			}
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("update_setting", true);
			editor.commit();
		}
		else if (mModeSelect == SELECT_RANGE) {
			Intent i = new Intent();
			i.putExtra("range", mAdapter.arSrc.get(pos).CId);
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_CORP ||
				 mModeSelect == SELECT_BRANCH) {
			Intent i = new Intent();
			i.putExtra("cid", mAdapter.getCId(pos));
			i.putExtra("b_admin", mAdapter.isAdmin(pos));
			i.putExtra("name", mAdapter.getCSName(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_SORT) { //get selected sort
			Intent i = new Intent();
			i.putExtra("sort", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_REGION) {
			Intent i = new Intent();
			i.putExtra("region", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_SEX) { //get selected sex
			Intent i = new Intent();
			i.putExtra("sex", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_BIRTH) { //get selected birth
			Intent i = new Intent();
			i.putExtra("birth", mAdapter.getCSName(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_COUNTRY) { //get selected country
			Intent i = new Intent();
			i.putExtra("country_name", mAdapter.getCSName(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_FOURSQUARE) {
			Intent i = new Intent();
			i.putExtra("foursquare_location", mAdapter.getCSName(pos));
			i.putExtra("foursquare_latit", mAdapter.arSrc.get(pos).CLatit);
			i.putExtra("foursquare_longit", mAdapter.arSrc.get(pos).CLongit);
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_REPORT) {
			Intent i = new Intent();
			i.putExtra("report", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_UNIT) { //unit
			Intent i = new Intent();
			i.putExtra("unit", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_EVALUATE) { //evaluate
			Intent i = new Intent();
			i.putExtra("evaluate", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_RESTRICT) {
			Intent i = new Intent();
			i.putExtra("restrict", mAdapter.getCId(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == PICKONE_SEX) {
			Intent i = new Intent();
			i.putExtra("sex", Integer.parseInt(mAdapter.getCId(pos)));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == PICKONE_WITHIN) {
			Intent i = new Intent();
			i.putExtra("within", Integer.parseInt(mAdapter.getCId(pos)));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
		else if (mModeSelect == SELECT_SECOND) {
			Intent i = new Intent();
			i.putExtra("second", mAdapter.getCSName(pos));
			mContext.setResult(Activity.RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * Draws arSrc, which is the same list as mArticle; that is why getItem can read mArticle
	 * directly.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc; int layout;
		
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc; layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}
		
		public String getCId(int position) {
			return arSrc.get(position).CId;
		}
		
		public String getCName(int pos) {
			return arSrc.get(pos).CName;
		}
		
		public String getCSName(int pos) {
			return arSrc.get(pos).CSName;
		}
		
		public boolean isAdmin(int pos) {
			return arSrc.get(pos).bAdmin;
		}

		@Override
		public Object getItem(int position) {
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.imgLine = (ImageView) convertView.findViewById(R.id.imgLine);
				holder.imgTop = (ImageView) convertView.findViewById(R.id.imgTop);
				holder.imgBottom = (ImageView) convertView.findViewById(R.id.imgBottom);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The icon is tagged with its row position because recycled views move between
			// positions.
			holder.img.setTag(position);
			
			// Dividers depend on the row's place in the list. A lone row shows both caps and no
			// line. With three rows, row 0 shows the top cap and line, row 1 only the line, and
			// row 2 only the bottom cap.
			if (mAdapter.getCount() == 1) {
				holder.imgTop.setVisibility(View.VISIBLE);
				holder.imgBottom.setVisibility(View.VISIBLE);
				holder.imgLine.setVisibility(View.GONE);
			}
			else {
				if (position == 0) {
					holder.imgTop.setVisibility(View.VISIBLE);
					holder.imgBottom.setVisibility(View.GONE);
					holder.imgLine.setVisibility(View.VISIBLE);
				}
				else if (position == mAdapter.getCount()-1) {
					holder.imgTop.setVisibility(View.GONE);
					holder.imgBottom.setVisibility(View.VISIBLE);
					holder.imgLine.setVisibility(View.GONE);
				}
				else {
					holder.imgTop.setVisibility(View.GONE);
					holder.imgBottom.setVisibility(View.GONE);
					holder.imgLine.setVisibility(View.VISIBLE);
				}
			}
			
			String sPic = arSrc.get(position).CLogo;
			// Icons appear only for company and branch lists. The "null" marker shows a
			// placeholder; any other value is fetched through the adapter's single
			// WNImageDownloader.
			if (mModeSelect == SELECT_CORP ||
				mModeSelect == SELECT_BRANCH) {
				if (sPic.equals("null"))
					holder.img.setImageResource(R.drawable.contents_photo_box);
				else {
					imageLoader.download(sPic, holder.img);
				}
				holder.img.setVisibility(View.VISIBLE);
			}
			else {
				holder.img.setVisibility(View.GONE);
			}
			
			TextView txtCName = (TextView) convertView.findViewById(R.id.txtCName);
			txtCName.setText(arSrc.get(position).CSName);
			// The position tag lets the click handler pass the current row to selectRow even after
			// the view is recycled.
			txtCName.setTag(position);
			txtCName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectRow((Integer) v.getTag());
				}
			});
			
			ImageView imgSelect = (ImageView) convertView.findViewById(R.id.imgCheck);
			// The check mark is shown only in category, sound and range modes, and only on rows
			// whose flag is set.
			if (mModeSelect == SELECT_CATEGORY ||
				mModeSelect == SELECT_SOUND ||
				mModeSelect == SELECT_RANGE) {
				if (arSrc.get(position).bAdmin)
					imgSelect.setVisibility(View.VISIBLE);
				else
					imgSelect.setVisibility(View.GONE);
			}
			else
				imgSelect.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	/**
	 * One list row. Which fields are filled depends on the constructor, and the rest stay null.
	 * bAdmin holds the manager flag for company rows and the selection flag for all other rows.
	 */
	class Article {
		String CId;
		String CLogo;
		String CLatit;
		String CLongit;
		String CName;
		String CSName;
		String CIntro;
		String CPhone;
		String CAddr;
		String CRegDate;
		String CModifyDate;
		String CSLogo;
		boolean bAdmin;
		
		/**
		 * Expects the twelve-element layout built by the company parser: id, name, logo, intro,
		 * phone, address, latitude, longitude, registration date, modify date, display name and
		 * brand logo.
		 */
		Article(String[] company, boolean isAdmin) {
			this.CId = company[0];
			this.CName = company[1];
			this.CLogo = company[2];
			this.CIntro = company[3];
			this.CPhone = company[4];
			this.CAddr = company[5];
			this.CLatit = company[6];
			this.CLongit = company[7];
			this.CRegDate = company[8];
			this.CModifyDate = company[9];
			this.CSName = company[10];
			this.CSLogo = company[11];
			this.bAdmin = isAdmin;
		}
		
		Article(String id, String name, boolean isSelect) {
			this.CId = id;
			this.CSName = name;
			this.bAdmin = isSelect;
		}
		
		/**
		 * Venue row: it has no id, so selection returns the name and coordinates instead.
		 */
		Article(String name, String latit, String longit, boolean isSelect) {
			this.CSName = name;
			this.CLatit = latit;
			this.CLongit = longit;
			this.bAdmin = isSelect;
		}
		
		Article(String id, String name) {
			this.CId = id;
			this.CSName = name;
			this.bAdmin = false;
		}
		
		/**
		 * This form starts the row with its flag set, so in check-mark modes it is drawn already
		 * checked.
		 */
		Article(String id, String logo, String name) {
			this.CId = id;
			this.CLogo = logo;
			this.CSName = name;
			this.bAdmin = true;
		}
	}
}
