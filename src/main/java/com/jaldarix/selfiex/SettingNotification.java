/*
 * Shows six push-notification switches: on creation it loads their current Y/N values from the
 * server, draws each as a checked or unchecked image, lets taps flip them locally, and posts all
 * six back when Save is pressed. Both requests go through one WNHttpPost whose completion listener
 * is swapped before each call. Both callbacks report through the shared mRet and mErrMsg fields,
 * which each request resets first. A spinner dialog is shown before each request and dismissed in
 * the callback or when the fragment stops. If no access key is stored, Login is started and
 * nothing is loaded.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingNotification extends Fragment {
	private Activity mContext;
	private WNHttpPost  mHttpPost;
	/**
	 * Outcome of the latest request, shared by both callbacks; readArticle and notiSave reset it
	 * to false, and only a reply with code 0 sets it true.
	 */
	private boolean mRet = false;
	/**
	 * Reused request body, cleared before every request so the six save fields never ride along on
	 * a load.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Holds keys noti1 to noti6 from the load reply; the UI-thread update reads them back by the
	 * same keys.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();

	private ProgressDialog	mProgDlg = null;
	private SharedPreferences mPref = null;
	/**
	 * Each of the six flags holds "Y" or "N" and mirrors one switch image; all start as "Y" until
	 * the load reply overwrites them, and notiSave sends them as noti_1 to noti_6 in declaration
	 * order.
	 */
	private String mIsSelfieSwap = "Y"; 
	private String mIsSelfieSwapRequest = "Y"; 
	private String mIsSelfieTalk = "Y"; 
	private String mIsCommentsOnSelfie = "Y"; 
	private String mIsLikesOnSelfie = "Y"; 
	private String mIsFriendsJoinOnSelfieSwap = "Y"; 

	private LinearLayout mLayTitle  ;
	private TextView mTxtTitle ;
	private Button mBtnBack  ;
	private Button mBtnSave  ;
	private ImageView mImgSelfieSwap  ;
	private ImageView mImgSelfieSwapRequest  ;
	private ImageView mImgSelfieTalk  ;
	private ImageView mImgCommentsOnSelfie  ;
	private ImageView mImgLikesOnSelfie  ;
	private ImageView mImgFriendsJoinOnSelfieSwap  ;
	
	private Thread mThread = null;
	private String mID;
	private String mAccessKey;

	/**
	 * Text for the failure toast; when it is still null, the generic error string is shown
	 * instead.
	 */
	private String mErrMsg;

	static String PREF_UNIT_METER = "b_meter";
	static String PREF_SOUND = "set_sound";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_notification, container, false);
			
		// Obtain the shared Tracker instance.
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		// Registers this screen view with the app-wide analytics tracker each time the view is
		// created.
		Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Setting Notification");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
		
		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout); 
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title); 
		mTxtTitle.setText(R.string.setting_notification);	
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);
		mImgSelfieSwap = (ImageView) view.findViewById(R.id.imgSelfieSwap);
		mImgSelfieSwap.setOnClickListener(onButtonClick);
		mImgSelfieSwapRequest = (ImageView) view.findViewById(R.id.imgSelfieSwapRequest);
		mImgSelfieSwapRequest.setOnClickListener(onButtonClick);
		mImgSelfieTalk = (ImageView) view.findViewById(R.id.imgSelfieTalk);
		mImgSelfieTalk.setOnClickListener(onButtonClick);
		mImgCommentsOnSelfie = (ImageView) view.findViewById(R.id.imgCommentsOnSelfie);
		mImgCommentsOnSelfie.setOnClickListener(onButtonClick);
		mImgLikesOnSelfie = (ImageView) view.findViewById(R.id.imgLikesOnSelfie);
		mImgLikesOnSelfie.setOnClickListener(onButtonClick);
		mImgFriendsJoinOnSelfieSwap = (ImageView) view.findViewById(R.id.imgFriendsJoinOnSelfieSwap);
		mImgFriendsJoinOnSelfieSwap.setOnClickListener(onButtonClick);
		
        mBtnSave = (Button) view.findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(onButtonClick);

        // With no stored key the user is sent to Login and the view is returned without any
        // request or spinner.
        String sKey = WNUtility.getAccessKey(getActivity());
		if( sKey == null ) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		
		// The access key is stored as "id,key"
		String[] aUI = sKey.split(",");
		// For a stored key "42,abc", mID becomes "42" and mAccessKey becomes "abc"; both go with
		// every request.
		mID = aUI[0];
		mAccessKey = aUI[1];

		// The spinner is shown before the request so that the load callback's stopProgressbar has
		// a dialog to dismiss.
		startProgressbar();
		readArticle();
		
		return view;
	}
		 
	/**
	 * Parses the load reply into mProfileMap, then on the UI thread either shows an error toast or
	 * sets each switch image and flag from the map.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess) {
				try {
					JSONObject	json = new JSONObject(result);
					int	nCode = json.getInt("code"); 
					String sNoti1 = "Y";
					if (nCode == 0) {
						
						// Only the first element of push_list is read. Each noti_N value is
						// URL-decoded, and the literal text "null", which getString yields for a
						// JSON null, defaults to "Y".
						JSONArray jArr = json.getJSONArray("push_list");
						sNoti1 = jArr.getJSONObject(0).getString("noti_1");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti1", sNoti1);
						
						sNoti1 = jArr.getJSONObject(0).getString("noti_2");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti2", sNoti1);
						
						sNoti1 = jArr.getJSONObject(0).getString("noti_3");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti3", sNoti1);
						
						sNoti1 = jArr.getJSONObject(0).getString("noti_4");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti4", sNoti1);
						
						sNoti1 = jArr.getJSONObject(0).getString("noti_5");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti5", sNoti1);
						
						sNoti1 = jArr.getJSONObject(0).getString("noti_6");
						if ( !sNoti1.equals("null") ) 	sNoti1 = URLDecoder.decode(sNoti1);
						else							sNoti1 = "Y";
						mProfileMap.put("noti6", sNoti1);
						
						mRet = true;
					}
					else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			// If the fragment is detached, getActivity() is null and no UI work happens; otherwise
			// the spinner and views are updated on the UI thread.
			if( getActivity() != null)		{getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if( !mRet ) {
			        		if( mErrMsg == null ) {
			        			mErrMsg = getString(R.string.global_occur_error);
			        		}

							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
			        	else {
							// Only an exact "Y" shows the checked image; any other decoded value
							// shows unchecked and stores "N", so afterwards every flag is "Y" or
							// "N".
							if( mProfileMap.get("noti1").equals("Y") ) {
								mImgSelfieSwap.setBackgroundResource(R.drawable.checked_btn);
						        mIsSelfieSwap = "Y"; 
							}
							else {
								mImgSelfieSwap.setBackgroundResource(R.drawable.check_btn);
								mIsSelfieSwap = "N";
							}
							
							if (mProfileMap.get("noti2").equals("Y")) {
								mImgSelfieSwapRequest.setBackgroundResource(R.drawable.checked_btn);
								mIsSelfieSwapRequest = "Y";
							}
							else {
								mImgSelfieSwapRequest.setBackgroundResource(R.drawable.check_btn);
								mIsSelfieSwapRequest = "N";
							}
							
							if (mProfileMap.get("noti3").equals("Y")) {
								mImgSelfieTalk.setBackgroundResource(R.drawable.checked_btn);
								mIsSelfieTalk = "Y";
							}
							else {
								mImgSelfieTalk.setBackgroundResource(R.drawable.check_btn);
								mIsSelfieTalk = "N";
							}
							
							if (mProfileMap.get("noti4").equals("Y")) {
								mImgCommentsOnSelfie.setBackgroundResource(R.drawable.checked_btn);
								mIsCommentsOnSelfie = "Y";
							}
							else {
								mImgCommentsOnSelfie.setBackgroundResource(R.drawable.check_btn);
								mIsCommentsOnSelfie = "N";
							}
							
							if (mProfileMap.get("noti5").equals("Y")) {
								mImgLikesOnSelfie.setBackgroundResource(R.drawable.checked_btn);
								mIsLikesOnSelfie = "Y";
							}
							else {
								mImgLikesOnSelfie.setBackgroundResource(R.drawable.check_btn);
								mIsLikesOnSelfie = "N";
							}
							
							if (mProfileMap.get("noti6").equals("Y")) {
								mImgFriendsJoinOnSelfieSwap.setBackgroundResource(R.drawable.checked_btn);
								mIsFriendsJoinOnSelfieSwap = "Y";
							}
							else {
								mImgFriendsJoinOnSelfieSwap.setBackgroundResource(R.drawable.check_btn);
								mIsFriendsJoinOnSelfieSwap = "N";
							}
			        	}
					}
				});
		   }
		}
	};

	/**
	 * Handles the save reply: code 0 gives a completion toast, and any other code, a transport
	 * failure or unparseable JSON gives an error toast.
	 */
	WNHttpPost.OnLoadCompleted onNotifySaveComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess) {
				try {
					JSONObject	json = new JSONObject(result);
					int	nCode = json.getInt("code"); 
					if (nCode == 0) {
						mRet = true;
					}
					else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Transport failure: result carries the error text to show.
				mRet = false;
				mErrMsg = result;
			}
			
			if( getActivity() != null)		{getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if( !mRet ) {
			        		if( mErrMsg == null ) {
			        			mErrMsg = getString(R.string.global_occur_error);
			        		}

							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
			        	else {
							Toast.makeText(getActivity(), getString(R.string.global_complete), Toast.LENGTH_SHORT).show();
			        	}
					}
				});
		   }
		}
	};

	/**
	 * Points the shared poster at the load callback, clears the shared result fields and sends an
	 * empty body. The settings arrive through onReadArticleComplete; the returned value is only
	 * mRet as it stands when connect returns.
	 */
	private boolean readArticle() {
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, "https://api.service-host.example/notify/device_push_list", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Same pattern as readArticle but with the save callback, sending the six current flags as
	 * noti_1 to noti_6.
	 */
	private boolean notiSave() {
		mHttpPost.setOnLoadCompleteListener(onNotifySaveComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("noti_1", mIsSelfieSwap);
		mPostParam.put("noti_2", mIsSelfieSwapRequest);
		mPostParam.put("noti_3", mIsSelfieTalk);
		mPostParam.put("noti_4", mIsCommentsOnSelfie);
		mPostParam.put("noti_5", mIsLikesOnSelfie);
		mPostParam.put("noti_6", mIsFriendsJoinOnSelfieSwap);
		mHttpPost.connect(mID, mAccessKey, "https://api.service-host.example/notify/device_push", mPostParam);
		
		return mRet;
	}
	
	/**
	 * One listener serves the back button, the six switch images and Save, choosing the action by
	 * view id. A switch tap only flips its flag and image locally; nothing is sent until Save.
	 */
	private View.OnClickListener	 onButtonClick = new View.OnClickListener() {  
	        public void onClick(View v) {  
	        	mPref.edit();
	        	
	        	switch (v.getId()) {	  
	        	// Casts the parent to BaseContainerFragment and pops this screen; unsaved switch
	        	// changes are dropped.
	        	case R.id.btnBack:
					((BaseContainerFragment) getParentFragment()).popFragment();
	        		break;
	        	case R.id.imgSelfieSwap:
	        		// A flag of "N" becomes "Y" with the checked image; any other value becomes
	        		// "N" with the unchecked image. The other five cases follow the same rule.
	        		if( mIsSelfieSwap == "N" ){
	        			mImgSelfieSwap.setBackgroundResource(R.drawable.checked_btn);
	        			mIsSelfieSwap = "Y";
	        		} else {
	        			mImgSelfieSwap.setBackgroundResource(R.drawable.check_btn);
	        			mIsSelfieSwap = "N";
	        		}
	        		break;
	        	case R.id.imgSelfieSwapRequest:
					if (mIsSelfieSwapRequest == "N") {
						mImgSelfieSwapRequest.setBackgroundResource(R.drawable.checked_btn);
						mIsSelfieSwapRequest = "Y";
					} else {
						mImgSelfieSwapRequest.setBackgroundResource(R.drawable.check_btn);
						mIsSelfieSwapRequest = "N";
					}
	        		break;
	        	case R.id.imgSelfieTalk:
					if (mIsSelfieTalk == "N") {
						mImgSelfieTalk.setBackgroundResource(R.drawable.checked_btn);
						mIsSelfieTalk = "Y";
					} else {
						mImgSelfieTalk.setBackgroundResource(R.drawable.check_btn);
						mIsSelfieTalk = "N";
					}
	        		break;
	        	case R.id.imgCommentsOnSelfie:
					if (mIsCommentsOnSelfie == "N") {
						mImgCommentsOnSelfie.setBackgroundResource(R.drawable.checked_btn);
						mIsCommentsOnSelfie = "Y";
					} else {
						mImgCommentsOnSelfie.setBackgroundResource(R.drawable.check_btn);
						mIsCommentsOnSelfie = "N";
					}
	        		break;
	        	case R.id.imgLikesOnSelfie:
					if (mIsLikesOnSelfie == "N") {
						mImgLikesOnSelfie.setBackgroundResource(R.drawable.checked_btn);
						mIsLikesOnSelfie = "Y";
					} else {
						mImgLikesOnSelfie.setBackgroundResource(R.drawable.check_btn);
						mIsLikesOnSelfie = "N";
					}
	        		break;
	        	case R.id.imgFriendsJoinOnSelfieSwap:
	        		if( mIsFriendsJoinOnSelfieSwap == "N" ) {
	        			mImgFriendsJoinOnSelfieSwap.setBackgroundResource(R.drawable.checked_btn);
	        			mIsFriendsJoinOnSelfieSwap = "Y";
	        		} else {
	        			mImgFriendsJoinOnSelfieSwap.setBackgroundResource(R.drawable.check_btn);
	        			mIsFriendsJoinOnSelfieSwap = "N";
	        		}
	        		break;
	        	// Posts the flags as they stand now; onNotifySaveComplete dismisses the spinner.
	        	case R.id.btnSave:	        		
		        	startProgressbar();
		        	notiSave();
		        	break;
	        	}
	        }  
	};
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Pairs with reportActivityStop in onStop so analytics sees when this screen is visible.
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Dismissing here keeps the spinner from outliving the stopped fragment; a callback
	    // arriving later finds mProgDlg null and skips the dismissal.
	    stopProgressbar();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	/**
	 * Builds a dialog only when none exists, so back-to-back calls share one spinner.
	 */
	public void startProgressbar(){
		if( mProgDlg == null ) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			// The user may cancel with back. The listener then clears mProgDlg so that a later
			// start builds a fresh dialog; the completion listener stays registered.
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt(); 
					}
					
					mProgDlg = null;
				}
			});

			mProgDlg.show();
		}
	}
	
	/**
	 * Does nothing when no dialog exists, so both callbacks and onStop can call it in any order.
	 */
	public void stopProgressbar(){
		if( mProgDlg != null ) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
