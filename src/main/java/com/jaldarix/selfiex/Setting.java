/*
 * Builds a settings screen whose rows open other fragments or activities, and talks to the server
 * through WNHttpPost with three requests: a location update, a profile read and a logout.
 * onCreateView reads the stored access key, shows the spinner, then starts the location and
 * profile requests. Their callbacks parse the JSON reply, then post to the UI thread to update
 * mDisplay, hide rows or show a toast. Every request shares the mRet, mErrMsg and mPostParam
 * fields, which each starter resets before connecting. A successful logout wipes preferences,
 * stored user and message data, the channel database and the Facebook session, then restarts
 * MainActivity.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Fragment {
	
	private Activity mContext;
	private TextView mTxtTitle = null;
	private TextView mTxtEmail = null;
	private TextView mTxtPassword = null;
	private TextView mTxtFindfriends = null;
	private TextView mTxtInvitefriends = null;
	private TextView mTxtDisplayPreference = null;
	private TextView mTxtNotification = null;
	private TextView mTxtDistance = null;
	private TextView mTxtBlock = null;
	private TextView mTxtTerms = null;
	private TextView mTxtPrivacy = null;
	private TextView mTxtLogout = null;
	
	private Button mBtnBack = null;
	private LinearLayout mLayTitle = null;
	
	private WNHttpPost mHttpPost;
	/**
	 * Result flag shared by all three request callbacks; it stays false unless a reply parses with
	 * code 0, so a JSONException also counts as failure.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mID;
	private String mAccessKey;
	private String mSNS = null;
	/**
	 * Parameter map reused by readProfile and logOut, which clear it first and send it with no
	 * entries.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();	
	/**
	 * Carries the parsed is_display value from the location callback to its UI-thread runnable.
	 */
	private HashMap<String, String> mUpdateMap = new HashMap<String, String>();	
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	/**
	 * UNIT_KILOMETER (1) and UNIT_MILE (2) are the values onActivityResult compares against the
	 * parsed unit extra.
	 */
	static final int[] mListUnit = {R.string.setting_unit_kilometers, R.string.setting_unit_miles};
	private int mSelectUnit = UNIT_KILOMETER;
	private Thread mThread = null;
	static final int UNIT_KILOMETER = 1;
	static final int UNIT_MILE = 2;
	private SQLiteDatabase mDb = null;
	private ChannelsDbAdapter mDbHelper = null;
	/**
	 * Starts as "N" and changes only when the location update reply arrives, so a tap on the
	 * display preference row before then opens the purchase activity.
	 */
	private String mDisplay = "N";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view=inflater.inflate(R.layout.setting, container, false);		
		// Reports this screen view to the app tracker each time the view is created.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Setting");
	    t.send(new HitBuilders.AppViewBuilder().build());
	    mContext = getActivity();
	    mHttpPost = new WNHttpPost(getActivity());
	    mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
	    
	    // title
	    mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
	    mLayTitle.setVisibility(View.VISIBLE);
	    mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_setting);
		mBtnBack = (Button)view.findViewById(R.id.btnBack);		
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		mTxtEmail = (TextView)view.findViewById(R.id.txtEmail);
		mTxtEmail.setOnClickListener(onButtonClick);
		mTxtPassword = (TextView)view.findViewById(R.id.txtPassword);
		mTxtPassword.setOnClickListener(onButtonClick);
		mTxtFindfriends = (TextView)view.findViewById(R.id.txtFindfriends);
		mTxtFindfriends.setOnClickListener(onButtonClick);
		mTxtInvitefriends = (TextView)view.findViewById(R.id.txtInvitefriends);
		mTxtInvitefriends.setOnClickListener(onButtonClick);
		mTxtDisplayPreference = (TextView)view.findViewById(R.id.txtDisplayPreference);
		mTxtDisplayPreference.setOnClickListener(onButtonClick);
		mTxtNotification = (TextView)view.findViewById(R.id.txtNotification);
		mTxtNotification.setOnClickListener(onButtonClick);
		mTxtDistance = (TextView)view.findViewById(R.id.txtDistance);
		
		// Builds the bracketed unit label; the preference defaults to true, so with nothing stored
		// the row reads the distance text followed by the kilometers string in brackets.
		String currentUnit = "[";
		if(mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true))
			currentUnit = currentUnit + getString(R.string.setting_unit_kilometers);
		else
			currentUnit = currentUnit + getString(R.string.setting_unit_miles);
		currentUnit = currentUnit + "]";
		
		mTxtDistance.setText(getString(R.string.setting_distance) + " " + currentUnit);
		mTxtDistance.setOnClickListener(onButtonClick);
		mTxtBlock = (TextView)view.findViewById(R.id.txtBlock);
		mTxtBlock.setOnClickListener(onButtonClick);
		mTxtTerms = (TextView)view.findViewById(R.id.txtTerms);
		mTxtTerms.setOnClickListener(onButtonClick);
		mTxtPrivacy = (TextView)view.findViewById(R.id.txtPrivacy);
		mTxtPrivacy.setOnClickListener(onButtonClick);
		mTxtLogout = (TextView)view.findViewById(R.id.txtLogout);
		mTxtLogout.setOnClickListener(onButtonClick);
		
		
		// With no stored key the Login activity is started and the view is returned without
		// sending any request, leaving mID and mAccessKey null.
		String sKey = WNUtility.getAccessKey(getActivity());
		if(sKey == null){
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}				
		// The key is stored as "id,accesskey"; a value without a comma makes aUI[1] throw
		// ArrayIndexOutOfBoundsException.
		String [] aUI = sKey.split(",");	
		mID = aUI[0];
		mAccessKey = aUI[1];	
		
		// The fallback value contains the checked suffix, so the email row is also hidden when no
		// email has been saved.
		String email = mPref.getString("email", "me_twt@photoapp.example");
		
		if(email.contains("_twt@photoapp.example")) {
            mTxtEmail.setVisibility(View.GONE); 
        }
		
		// The spinner shown here is dismissed only by the profile callback (or onStop); the
		// location callback leaves it up.
		startProgressbar();
		gpsupdate();
		readProfile();
		
		return view;
	}
	
	/**
	 * Handles the location update reply: a missing is_display field or the literal "null" gives
	 * "N", any other value is URL-decoded and stored in mDisplay on the UI thread.
	 */
	WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult (boolean bSuccess, String result) {

			if (bSuccess) {				
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {		
						String sDisplay = "N";						
						if(json.has("is_display"))
						{
							sDisplay = json.getString("is_display");
							if(!sDisplay.equals("null"))
							{
								sDisplay = URLDecoder.decode(sDisplay);								
							}
							else
								sDisplay = "N";
						}
						
						mUpdateMap.put("Display", sDisplay);
						mRet = true;
					}
					else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {	e.printStackTrace(); }
			}
			else{
				mRet = false;
				mErrMsg = result;
			}
			
			// Posting is skipped once the fragment is detached, since getActivity() then returns
			// null.
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// On failure only the message is defaulted; unlike the other callbacks, no
						// toast is shown.
						if (mRet == false) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
						} 
						else {
							mDisplay = mUpdateMap.get("Display");
						}
					}
				});
			}
		}
	};
	
	/**
	 * Sends the location fields saved in preferences, each defaulting to an empty string; the
	 * returned mRet is read before the reply arrives, so it is always false here.
	 */
	private boolean gpsupdate(){
		WNHttpPost httpPost2 = new WNHttpPost(mContext);
		httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		
		// This local map hides the mPostParam field, so the shared map is only cleared and the
		// location fields go into a fresh map.
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		String country = mPref.getString("country", "");
		String city = mPref.getString("city", "");		
		mPostParam.put("longit", ""+longit);
		mPostParam.put("latit", ""+latit);
		mPostParam.put("localcode", ""+localcode);
		mPostParam.put("country", ""+country);
		mPostParam.put("city", ""+city);
		
		String gps_update_api_url = "https://api.photoapp.example/user/gps_update";
		httpPost2.connect(mID, mAccessKey, gps_update_api_url, mPostParam);
		return mRet;
	}
	
	/**
	 * Asks the server for the user profile; the outcome is handled in onReadProfileComplete, not
	 * in the returned value.
	 */
	private boolean readProfile(){
		mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		String profile_api_url = "https://api.photoapp.example/user/profile";
		mHttpPost.connect(mID, mAccessKey, profile_api_url, mPostParam);
		return mRet;
	}
	
	/**
	 * Parses the profile's sns field: "null" becomes an empty string, anything else is
	 * URL-decoded; on success a value of "facebook" hides the email and password rows, while
	 * failure shows a toast with the server message or a generic error.
	 */
	WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult (boolean bSuccess, String result) {
			if(bSuccess) {				
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {		
						JSONObject jsonProfile = json.getJSONObject("profile");
						String sSns = jsonProfile.getString("sns");
						if(!sSns.equals("null")) {
							mSNS = URLDecoder.decode(sSns);
						}
						else {
							mSNS = "";
						}
						mRet = true;
					}
					else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {	e.printStackTrace(); }
			}
			else{
				mErrMsg = result;
			}
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Dismisses the spinner started in onCreateView whether the profile read
						// succeeded or not.
						stopProgressbar();
						if (mRet == false) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg,  Toast.LENGTH_SHORT).show();							
						} 
						else {
							if("facebook".equals(mSNS)) {
								mTxtEmail.setVisibility(View.GONE);
								mTxtPassword.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}
	};
	
	
	/**
	 * Requires the parent fragment to be a BaseContainerFragment; any other parent raises
	 * ClassCastException.
	 */
	private void replaceSlideFragment(Fragment fragment){
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true); 
	}
	
	private void replaceSlideFragmentTag(Fragment fragment, String tag){
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag); 
	}
		
	
	/**
	 * Single listener shared by the back button and every settings row, dispatched on the clicked
	 * view's id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {		
		public void onClick(View v) {
			switch(v.getId())
			{		
				case R.id.btnBack:
				{
					((BaseContainerFragment) getParentFragment()).popFragment();
				}
				break;
				
				case R.id.txtDistance:
				{
					// The result is delivered with request code 40003, which onActivityResult
					// matches to store the chosen unit.
					Intent i = new Intent(mContext, CommonList.class);
					i.putExtra("mode", 10);
					getActivity().startActivityForResult(i, 40003);
					
				}
				break;
			
				case R.id.txtEmail:
				{
					Fragment commontextinputfragment = new CommonTextInput();
					Bundle commontextinputbundle = new Bundle(); 		
					commontextinputbundle.putInt("mode", 4);
					commontextinputbundle.putInt("input_cnt", 2);
					commontextinputfragment.setArguments(commontextinputbundle);
					replaceSlideFragment(commontextinputfragment);
				}
				break;
				
				case R.id.txtPassword:
				{
					Fragment commontextinputfragment = new CommonTextInput();
					Bundle commontextinputbundle = new Bundle(); 		
					commontextinputbundle.putInt("mode", 3);
					commontextinputbundle.putInt("input_cnt", 3);
					commontextinputfragment.setArguments(commontextinputbundle);
					replaceSlideFragment(commontextinputfragment);
				}
				break;
				
				case R.id.txtDisplayPreference:
				{
					// Only the exact value "N" routes to the purchase activity; any other
					// is_display value opens DisplayPreference.
					if(mDisplay.equals("N"))
					{
						Intent intent = new Intent(mContext, DisplayPurchaseActivity.class);
				    	startActivity(intent);
				    	getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	    
					}
					else
					{						
						Fragment DisplayPreferencefragment = new DisplayPreference();												
						replaceSlideFragment(DisplayPreferencefragment);
					}
				}
				break;
				
				case R.id.txtFindfriends:
				{
					Fragment findfriendsfragment = new FindFriends();								
					replaceSlideFragment(findfriendsfragment);
				}
				break;
				
				case R.id.txtInvitefriends:
				{
					Intent intent = new Intent(mContext, FriendInviteContacts.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
				break;
				
				case R.id.txtNotification:
				{
					Fragment settingnotificationfragment = new SettingNotification();								
					replaceSlideFragment(settingnotificationfragment);
				}
				break;
				
				case R.id.txtBlock:
				{
					Fragment blockeduserfragment = new BlockedUser();								
					replaceSlideFragment(blockeduserfragment);
				}
				break;
				
				case R.id.txtTerms:
				{
					Fragment webconnfragment = new WebConn();
					Bundle webconnbundle = new Bundle(); 
					webconnbundle.putString("url", "http://api.photoapp.example/sys/policy/term");
					webconnbundle.putString("policy_mode", "term");
					webconnfragment.setArguments(webconnbundle);				
					replaceSlideFragment(webconnfragment);
				}
				break;
				
				case R.id.txtPrivacy:
				{
					Fragment webconnfragment2 = new WebConn();
    				Bundle webconnbundle2 = new Bundle(); 
    				webconnbundle2.putString("url", "http://api.photoapp.example/sys/policy/privacy");
    				webconnbundle2.putString("policy_mode", "privacy");
    				webconnfragment2.setArguments(webconnbundle2);				
    				replaceSlideFragment(webconnfragment2);
				}
				break;
				
				case R.id.txtLogout:
				{
					alertLogout();
				}
				break;
				
			}
		}
	};	
	
	@Override
    public void onResume() {
        super.onResume();
        // The flag defaults to true, so unless it was stored as false the id and access key are
        // reloaded from storage each time the fragment resumes.
        if (mPref.getBoolean("update_accesskey", true) == true) {
            String sKey = WNUtility.getAccessKey(getActivity());
            if (sKey != null) {
                String[] aUI = sKey.split(",");
                mID = aUI[0];
                mAccessKey = aUI[1];
            }
        }
		// Rebuilds the unit label because onActivityResult only writes the preference; the label
		// changes here once the fragment resumes.
		String currentUnit = "[";
		if(mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true))
			currentUnit = currentUnit + getString(R.string.setting_unit_kilometers);
		else
			currentUnit = currentUnit + getString(R.string.setting_unit_miles);
		currentUnit = currentUnit + "]";
		
		mTxtDistance.setText(getString(R.string.setting_distance) + " " + currentUnit);
    }
	
	@Override
	public void onStart() {
	  super.onStart();	  
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  // Dismisses any spinner still showing when the fragment stops, so a pending request cannot
	  // leave it on screen.
	  stopProgressbar();
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {				
		super.onActivityResult(requestCode, resultCode, intent);		
		// A cancelled or failed result also closes the spinner and leaves the unit preference
		// unchanged.
		if (resultCode != Activity.RESULT_OK) {
			stopProgressbar();
			return;
		}
		switch (requestCode) {		
			case 40003: {		
			    // Parses the unit extra as an integer: "1" stores true for the meter preference,
			    // any other number stores false, and a non-numeric value throws
			    // NumberFormatException.
			    mSelectUnit = Integer.valueOf(intent.getStringExtra("unit"));
			    SharedPreferences.Editor editor = mPref.edit();
			    if(mSelectUnit == UNIT_KILOMETER)    
			        editor.putBoolean(SettingNotification.PREF_UNIT_METER, true).commit();
			    else
			        editor.putBoolean(SettingNotification.PREF_UNIT_METER, false).commit();			    
			    break;
			}
		}		
	}
	
private void alertLogout(){
		
		// 로그아웃을 선택 했을 경우 
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(getString(R.string.global_logout_question));
		// The negative button carries the OK label and starts the logout; the positive button
		// carries the cancel label and only closes the dialog.
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				dialog.dismiss();	
				startProgressbar();
				logOut();	
			}
		});
		
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();		
			}
		});		
		builder.create().show();
	}
	
	/**
	 * Sends the logout request with the current id and key; cleanup happens in onLogOutComplete
	 * only after the server replies with code 0.
	 */
	private boolean logOut(){
		mHttpPost.setOnLoadCompleteListener(onLogOutComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		String logout_api_url = "https://api.photoapp.example/user/logout";
		mHttpPost.connect(mID, mAccessKey, logout_api_url, mPostParam);
		return mRet;
	}
	
	/**
	 * Success path clears local data in a fixed order and then replaces the screen with
	 * MainActivity; any failure keeps the user signed in and shows a toast.
	 */
	WNHttpPost.OnLoadCompleted onLogOutComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult (boolean bSuccess, String result) {
			if(bSuccess) {				
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {									
						mRet = true;			
					}
					else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {	e.printStackTrace(); }
			}
			else{
				mRet = false;
				mErrMsg = result;
			}
			if(getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if (mRet == false) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg,  Toast.LENGTH_SHORT).show();							
						} 
						else {	
							// 기존에 있던 모든 preference를 clear 해준다.					
							SharedPreferences.Editor editor = mPref.edit();
							// Clearing removes every key in this preferences file, including the
							// saved email, location and unit choice, so later reads fall back to
							// their defaults.
							editor.clear(); 
							editor.commit();
							
							WNUtility.deleteUserInfo(mContext);
							// 기존에 있던 모든 메세지 정보를 clear 해준다.
							WNUtility.deleteMsgAll(mContext);
							
							// If open throws, mDbHelper keeps its previous value, which is null
							// unless set before, and the channel clear below is skipped.
							try {
								mDbHelper = new ChannelsDbAdapter(getActivity()).open();
							} catch (SQLException e) {
								e.printStackTrace();
							}
							if (mDbHelper != null) {
							mDbHelper.clear();							
							mDbHelper.close();
							}
							
							//페이스북 세션 초기화
							if (Session.getActiveSession() != null) {
								// Clears the cached Facebook token so the next login does not
								// reuse it.
								Session.getActiveSession().closeAndClearTokenInformation();
							}
							Session.setActiveSession(null);

							Intent intent = new Intent(getActivity(), MainActivity.class);
							startActivity(intent);
							// Finishing the current activity keeps back navigation from returning
							// to the signed-in screens.
							getActivity().finish();	
						}
					}
				});
			}
		}
	};
	
	public void startProgressbar() {
		// Shows at most one spinner; repeated calls while one is visible do nothing.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);			// ProgressDialog Theme
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling by the user interrupts mThread if it is alive and nulls mProgDlg
					// so the next startProgressbar builds a new dialog; the HTTP request itself
					// keeps running.
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		// Setting mProgDlg to null lets a later startProgressbar show a fresh dialog.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}	

}
