/*
 * Hosts the app's five-tab main screen and sends push actions, server checks and socket events on
 * to other screens. onCreate reads the launch extras and the stored access key, builds the tabs in
 * initView, then sends two HTTP posts whose listeners do their UI work through runOnUiThread. The
 * gps_update reply decides whether the inline banner ad is shown, and the random check may open
 * PublishRandomActivity. For members, the shared socket gets its listeners and connects in
 * onStart, and is disconnected and detached in onStop, onDestroy, and in onPause or onBackPressed
 * when finishing. Fragment swaps wait one second on a CountDownTimer, and tab touches and back
 * presses keep each tab's container stack and icon in step.
 */
package com.jaldarix.selfiex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.Session;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FragmentActivity because the tab host setup and every container lookup below go through
 * getSupportFragmentManager.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Placement passed to InlineAd.createInstance when the gps_update reply marks the account as
	 * neither premium nor vip.
	 */
	public static final String PLACEMENT_ID = "220787";
	private final static String TAG = MainActivity.class.getSimpleName();
	private InlineAd inlineAd;
	private View mAdContainer;

	private static final String TAB_1_TAG = "tab_1";
	private static final String TAB_2_TAG = "tab_2";
	private static final String TAB_3_TAG = "tab_3";
	private static final String TAB_4_TAG = "tab_4";
	private static final String TAB_5_TAG = "tab_5";
	
	private MyFragmentTabHost mTabHost;
	/**
	 * Request code that onActivityResult answers by starting a fresh MainActivity and finishing
	 * this one.
	 */
	private final int LOGIN_RESULT = 10;
	/**
	 * Tag of the tab view last released by a touch, read from the view tag that initView sets on
	 * each indicator.
	 */
	private String currentTag = "";

	private Activity mContext = null;
	private SharedPreferences mPref = null;
	private WNHttpPost	mHttpPost;
	/**
	 * Holds the premium and vip flags parsed by the gps_update listener, so the UI-thread runnable
	 * can read them back.
	 */
	private HashMap <String,String> mUpdateMap = new HashMap <String, String>();   
	/**
	 * Request parameters shared by gpsupdate and readPublishRandom; each clears the map before
	 * filling it and calling connect.
	 */
	private HashMap <String,String> mPostParam = new HashMap <String, String>();
	/**
	 * Holds the four random_ values parsed from the random-check reply for the UI-thread runnable
	 * that may open PublishRandomActivity.
	 */
	private HashMap <String,String> mRandomMap = new HashMap <String, String>();
	private ProgressDialog mProgDlg = null;
	/**
	 * Outcome of the random check, read on the UI thread; gpsupdate and readPublishRandom both
	 * reset it to false along with mErrMsg before posting.
	 */
	private boolean mRet = false;
	/**
	 * Outcome of gps_update, kept apart from mRet so the two replies do not overwrite each other's
	 * result.
	 */
	private boolean mGpsRet = false;
	private String mErrMsg;
	private Thread mThread = null;
	private boolean mIsSwapRate = false;
	/**
	 * Access key and user id come from the comma-joined value WNUtility.getAccessKey returns;
	 * mIsMember is true only when that value exists.
	 */
	private String mAccessKey = null;
	private String mID;
	private boolean mIsMember = false;
	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "1.0.0";
	/**
	 * Push action name and its arguments, filled from intent extras in onCreate and onNewIntent
	 * and read by gcmActionGo.
	 */
	private String mGCMAction;
	private String mFid = null;
	private String mPid = null;
	private String mNick = null;
	private String mChat_id = null;
	private String mSwap_id = null;
	private String mFh_id = null;
	/**
	 * Rank from the swap_with_me_rank extra; any value above zero shows the purchase-completed
	 * popup in onCreate.
	 */
	private int mSwapWithMeRank = 0;
	private String mCity = "";
	private String mCountry = "";
	private String mLocalcode = "";
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;

	private Socket mSocket;

	/**
	 * Holds the latest fragment-swap timer; each replace call overwrites it without cancelling a
	 * timer that is still running.
	 */
	CountDownTimer mCountDown = null;
	/**
	 * Set to Y when gps_update reports premium or vip and the banner is hidden, and to N when the
	 * banner is shown.
	 */
	private String mDisplay = "N";
	private String mDisplay1 = "N";
	private String mDisplay2 = "N";
	
	/**
	 * Set by the socket connect and disconnect listeners on the UI thread; onConnect logs its
	 * earlier value before setting it.
	 */
	private Boolean isConnected = true;
	/**
	 * The order of steps matters: push extras are read and acted on before the tabs exist, the
	 * access key must be parsed before initView because tab 5's bundle carries mID, and the random
	 * check runs only for members whose location is known.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Sends one screen view to the application's app tracker each time the activity is
		// created.
		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("MainActivity");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;

		mHttpPost = new WNHttpPost(this);
		// All persisted flags below (swap counts, rating state, stored location) live in this one
		// private preferences file.
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		mPref.edit();

		// Looked up before any reply arrives, because the gps_update listener hides or shows this
		// view and gives it to the ad as its parent.
		mAdContainer = findViewById(R.id.ad_container);
		MMSDK.initialize(this);  

		Intent i = getIntent();
		// Both extras are optional; without them no update prompt is shown and the version stays
		// at 1.0.0.
		if(i.hasExtra("app_update")) {
			mIsUpdateApp = i.getBooleanExtra("app_update", false);    
		}
		if(i.hasExtra("app_version")) {
			mNewAppVer = i.getStringExtra("app_version");
		}

		//-- init imageloader config
		if (ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().destroy();

		// Loader threads run two levels below normal priority, only one size of each image is kept
		// in memory, disk files are named by MD5 of the URI, and queued tasks run newest first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();
		ImageLoader.getInstance().init(config);

		// Push extras are read only when gcm_action is present; otherwise every push field stays
		// null and gcmActionGo does nothing.
		if(i.hasExtra("gcm_action")) {
			mGCMAction = i.getStringExtra("gcm_action");
			mFid = i.getStringExtra("fid");
			mPid = i.getStringExtra("pid");
			mNick = i.getStringExtra("nick");
			mChat_id = i.getStringExtra("chat_id");
			mSwap_id = i.getStringExtra("swap_id");
			mFh_id = i.getStringExtra("fh_id");
		}
		
		// The rank arrives as a string; a value that is not a whole number makes parseInt throw
		// NumberFormatException.
		if(i.hasExtra("swap_with_me_rank")) {
			mSwapWithMeRank = Integer.parseInt(i.getStringExtra("swap_with_me_rank"));
		}

		// Runs before initView builds the tabs; the fragment actions still work because
		// replaceFragment waits one second, and the activity actions wait 250 ms on a Handler.
		gcmActionGo();

		// The stored value is split on commas: "42,abc" gives mID "42" and mAccessKey "abc"; a
		// value with no comma would make aUI[1] throw.
		String sKey = WNUtility.getAccessKey(this);	
		if(sKey!=null) {
			String[] aUI = sKey.split(",");
			mID  = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;

			// The rating prompt needs at least two swaps, no earlier rating, fewer than four
			// refusals and the appear flag still true. For example swap_count 3, one refusal, not
			// rated and appear true shows it; a refusal in showSwapAlert writes appear false, and
			// nothing in this class writes it back to true.
			int swap_count = mPref.getInt("swap_count", 0);
			int SwapRateNoCount = mPref.getInt("mSwapRateNoCount", 0);
			// Reads the stored rating flag into a local variable, so the mIsSwapRate field keeps
			// its default of false.
			boolean mIsSwapRate = mPref.getBoolean("mIsSwapRate", false);
			boolean SwapRateAppear = mPref.getBoolean("b_swap_rate_appear", true);
			if(swap_count >= 2 && !mIsSwapRate && SwapRateNoCount < 4 && SwapRateAppear) {
				String msg = this.getString(R.string.rate_selfieswap_contents);
				showSwapAlert(msg, false);
			}
		}
		// Must follow the access-key parse because mypagecreateBundle puts mID into tab 5's
		// arguments.
		initView();
		// Sends the stored location right away; this request runs for members and non-members
		// alike, with null id and key for the latter.
		gpsupdate();

		// The update prompt and the rank popup are shown independently, so both can appear on the
		// same launch.
		if(mIsUpdateApp) {
			String msg = String.format(this.getString(R.string.global_app_update), mNewAppVer);
			showUpdateAlert(msg, false);
		}
		if(mSwapWithMeRank>0) {
			String popupmsg = String.format(this.getString(R.string.swap_with_me_purchase_completed), mSwapWithMeRank);
			showSwapWithMeAlert(popupmsg, true);
		}

		// Taken from the application object so that onStart, which always runs after onCreate,
		// finds it ready to register listeners on.
		mSocket =  ((ApplicationController)getApplication()).getSocket();

		// The device location is read only to decide whether to run the random check; mLatitude
		// and mLongitude are not sent by gpsupdate, which posts the stored values instead.
		GPSService mGPSService = new GPSService(this);
		mGPSService.getLocation();
		if (mGPSService.isLocationAvailable) {
			mLatitude = mGPSService.getLatitude();
			mLongitude = mGPSService.getLongitude();
			mGPSService.getLocationAddress();
			mGPSService.closeGPS();
			if(mIsMember) {
				readPublishRandom();
			}
		}

	}

	/**
	 * Starts the random-check post with no parameters; the reply is handled by
	 * onReadPublishRandomComplete, and the returned value is whatever mRet holds when connect
	 * returns.
	 */
	private boolean readPublishRandom() {

		WNHttpPost httpPost10 = new WNHttpPost(mContext);
		httpPost10.setOnLoadCompleteListener(onReadPublishRandomComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();  
		httpPost10.connect(mID,mAccessKey, "https://api.service.example/opentok/vc_new_random_check", mPostParam);

		return mRet;
	}

	/**
	 * Parses the random-check reply. A code of 0 fills mRandomMap, any other code keeps the
	 * server's decoded msg, and a transport failure keeps the raw result. A JSON error leaves mRet
	 * false from the reset in readPublishRandom.
	 */
	WNHttpPost.OnLoadCompleted onReadPublishRandomComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json = null;
			if(bSuccess) {
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode==0) {
						String sCheck = json.getString("check");
						// The server sends the literal text "null" for missing values; each one is
						// replaced by a default ("N" for check, "" for the rest) so the UI-thread
						// comparisons never meet a null.
						if(!sCheck.equals("null")) {
							sCheck = URLDecoder.decode(sCheck);
						} else {
							sCheck = "N";
						}
						mRandomMap.put("random_check", sCheck);

						String sVid = json.getString("vc_id");
						if(!sVid.equals("null")) {
							sVid = URLDecoder.decode(sVid);
						} else {
							sVid = "";
						}
						mRandomMap.put("random_vc_id", sVid);

						String sUserName = json.getString("userName");
						if(!sUserName.equals("null")) {
							sUserName = URLDecoder.decode(sUserName);
						} else {
							sUserName = "";
						}
						mRandomMap.put("random_userName", sUserName);

						String sUserPic = json.getString("userPic");
						if(!sUserPic.equals("null")) {
							sUserPic = URLDecoder.decode(sUserPic);
						} else {
							sUserPic = "";
						}
						mRandomMap.put("random_userPic", sUserPic);

						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						mRet = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// UI work is posted to the main thread because the activity is started from here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mRet) {
						if(mErrMsg==null) {
							mErrMsg = getString(R.string.global_occur_error);							
						}
					}
					else {
						String sVid = mRandomMap.get("random_vc_id");
						String sCheck = mRandomMap.get("random_check");
						String userName = mRandomMap.get("random_userName");
						String userPic = mRandomMap.get("random_userPic");
						// PublishRandomActivity opens only for check "Y" with a non-empty vc_id;
						// for example check "Y" with vc_id "" does nothing, and the error text
						// prepared above is never displayed.
						if(sCheck.equals("Y") && !sVid.equals("")) {
							Intent intent = new Intent(mContext,PublishRandomActivity.class);
							intent.putExtra("vc_id", sVid);
							intent.putExtra("userName", userName);
							intent.putExtra("userPic", userPic);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
						}
					}
				}
			});
		}
	};

	/**
	 * Posts the location fields saved in preferences, using an empty string for any that were
	 * never saved; the reply goes to onGpsUpdateComplete.
	 */
	private boolean gpsupdate() {

		WNHttpPost httpPost2 = new WNHttpPost(mContext);
		httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);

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
		httpPost2.connect(mID,mAccessKey, "https://api.service.example/user/gps_update", mPostParam);
		return mRet;
	}

	/**
	 * Parses the gps_update reply into premium and vip flags, each defaulting to "N" when it is
	 * absent or the text "null", and then on the UI thread either hides the banner or builds and
	 * requests the inline ad.
	 */
	WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json = null;
			if(bSuccess) {
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					// Only a code of 0 sets mGpsRet true; any other code leaves mGpsRet as it was
					// and keeps the decoded server message.
					if(nCode==0) {
						mGpsRet = true;
						String sDisplay1 = "N";
						if (json.has("is_premium")) {
							sDisplay1 = json.getString("is_premium");
							if(!sDisplay1.equals("null")) {
								sDisplay1 = URLDecoder.decode(sDisplay1);
							} else {
								sDisplay1 = "N";
							}
						}
						mUpdateMap.put("premium", sDisplay1);
						String sDisplay2 = "N";
						if (json.has("is_vip")) {
							sDisplay2 = json.getString("is_vip");
							if(!sDisplay2.equals("null")) {
								sDisplay2 = URLDecoder.decode(sDisplay2);
							} else {
								sDisplay2 = "N";
							}
						}
						mUpdateMap.put("vip", sDisplay2);

					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mGpsRet = false;
				mErrMsg = result;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mGpsRet) {
						if(mErrMsg==null) {
							mErrMsg = getString(R.string.global_occur_error);							
						}
					}
					else {
						mDisplay1 = (String)mUpdateMap.get("premium");
						mDisplay2 = (String)mUpdateMap.get("vip");
						WNUtility.log("display1="+mDisplay1);
						WNUtility.log("display2="+mDisplay2);
						// Either flag set to Y hides the ad: premium "N" with vip "Y" gives
						// mDisplay "Y" and a GONE container, while "N" and "N" shows the container
						// and requests an ad.
						if(!mDisplay1.equals("null") && 
								(mDisplay1.equals("Y") || mDisplay2.equals("Y"))) {
							mDisplay="Y";
							mAdContainer.setVisibility(View.GONE);
						} else {
							mDisplay="N";
							
							mAdContainer.setVisibility(View.VISIBLE);
							
							
							// Create the InlineAd instance
							try {
								// Creating the ad can throw MMException, which is logged; in that
								// case no listener is set and requestAd is not reached.
								inlineAd = InlineAd.createInstance(PLACEMENT_ID, (ViewGroup) mAdContainer);

								// Set the required listener
								inlineAd.setListener(new InlineAd.InlineListener() {

									// The SDK callback may come from another thread, so the
									// visibility change is posted to the UI thread.
									@Override
									public void onRequestSucceeded(InlineAd inlineAd) {
										runOnUiThread(new Runnable(){
											@Override
											public void run() { 
												mAdContainer.setVisibility(View.VISIBLE); 
											} 
										});
										Log.i(TAG, "Inline Ad loaded.");
									}

									@Override
									public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
										Log.i(TAG, errorStatus.toString());
									}

									@Override
									public void onClicked(InlineAd inlineAd) {
										Log.i(TAG, "Inline Ad clicked.");
									}

									@Override
									public void onResize(InlineAd inlineAd, int width, int height) {
										Log.i(TAG, "Inline Ad starting resize.");
									}

									@Override
									public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {
										Log.i(TAG, "Inline Ad resized.");
									}

									@Override
									public void onExpanded(InlineAd inlineAd) {
										Log.i(TAG, "Inline Ad expanded.");
									}

									@Override
									public void onCollapsed(InlineAd inlineAd) {
										Log.i(TAG, "Inline Ad collapsed.");
									}

									@Override
									public void onAdLeftApplication(InlineAd inlineAd) {
										Log.i(TAG, "Inline Ad left application.");
									}
								});

								requestAd();
							} catch (MMException e) {
								Log.e(TAG, "Error creating inline ad", e);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Requests a banner-sized ad that refreshes every 30000 ms, which is 30 seconds; nothing
	 * happens while inlineAd is still null.
	 */
	private void requestAd() {
		if (inlineAd != null) {
			inlineAd.setRefreshInterval(30000);
			InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(InlineAd.AdSize.BANNER);
			inlineAd.request(inlineAdMetadata);
		}
	}
	
	/**
	 * Turns the push action name into navigation. Fragment screens go through replaceFragment and
	 * its one-second timer, activities start 250 ms later on a Handler, ReactionView asks first
	 * with a popup, and "Main" or any other name does nothing.
	 */
	private void gcmActionGo() {
		if(mGCMAction!=null) {
			if(!mGCMAction.equals("Main")) {
				if(mGCMAction.equals("ProfileView")) {
					Fragment ProfileViewGcm = new ProfileView();
					Bundle ProfileViewbundle = new Bundle();
					ProfileViewbundle.putString("fid", mFid);
					ProfileViewbundle.putString("nick", "");
					ProfileViewGcm.setArguments(ProfileViewbundle);

					replaceFragment(ProfileViewGcm);
				} 
				else if(mGCMAction.equals("SelfieList")) {
					Fragment SelfieSingle = new SelfieList();
					Bundle SelfieSinglebundle = new Bundle();
					SelfieSinglebundle.putString("fid", mFid);
					SelfieSinglebundle.putString("pid", mPid);
					SelfieSinglebundle.putString("nick", mNick);
					SelfieSingle.setArguments(SelfieSinglebundle);

					replaceFragment(SelfieSingle);
				} 
				else if(mGCMAction.equals("SelfieTalk")) {
					// The Handler is created on the thread calling gcmActionGo (onCreate or
					// onNewIntent, both on the main thread), so the delayed start runs there.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext, SelfieTalk.class);
							intent.putExtra("chat_id", mChat_id);
							startActivity(intent);
						}
					}, 250);
				}
				else if(mGCMAction.equals("SwapView")) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext, SwapView.class);
							intent.putExtra("fid", mFid);
							intent.putExtra("swap_id", mSwap_id);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
						}
					}, 250);
				}
				else if(mGCMAction.equals("ReactionView")) {
					// The nick from the push fills the popup text; the reaction id travels in mPid
					// and is read when the user chooses to open it.
					String msg = String.format(this.getString(R.string.reaction_watch_popup), mNick);
					reactionPopup(msg, false);
				}
				else if(mGCMAction.equals("Vip")) {
					Fragment MainVipListfragment = new VipList();
					replaceFragment(MainVipListfragment);
				}
				else if(mGCMAction.equals("VipPurchase")) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext, VipPurchaseActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
						}
					}, 250);
				}
				else if(mGCMAction.equals("ProfileActivity")) {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(mContext, ProfileActivity.class);
							startActivity(intent);
						}
					}, 250);
				}
				else if(mGCMAction.equals("VideoChatList")) {
					Fragment VideoChatListfragment = new VideoChatList();
					replaceFragment(VideoChatListfragment);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();


	}

	/**
	 * Replaces the stored intent so later getIntent calls see the new one, then acts on its push
	 * extras while this instance stays alive.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		Intent i = getIntent();

		// Read before the hasExtra check, so an intent without gcm_action clears any earlier
		// action to null.
		mGCMAction = i.getStringExtra("gcm_action");
		if(i.hasExtra("gcm_action")) {
			mGCMAction = i.getStringExtra("gcm_action");
			mFid = i.getStringExtra("fid");
			mPid = i.getStringExtra("pid");
			mNick = i.getStringExtra("nick");
			mChat_id = i.getStringExtra("chat_id");
			mSwap_id = i.getStringExtra("swap_id");
			gcmActionGo();
		}
	}

	/**
	 * Detaches the socket only when the activity is finishing, and only for members.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if(mIsMember && isFinishing()) {
			mSocket.disconnect();
			mSocket.off("connect", onConnect);
			mSocket.off("disconnect", onDisconnect);
			mSocket.off("connect_error", onConnectError);
			mSocket.off("connect_timeout", onConnectError);
			mSocket.off("message", onMessage);
			mSocket.off("publish_message", onPublishMessage);
		}
	}

	/**
	 * Back first pops the current tab's own fragment stack. When nothing was popped, back on the
	 * home tab finishes the activity and on any other tab returns to tab 0. The camera tab never
	 * pops, so back there always returns home.
	 */
	@Override
	public void onBackPressed() {
		boolean isPopFragment = false;
		String currentTabTag = mTabHost.getCurrentTabTag();
		if (currentTabTag.equals(TAB_1_TAG)) {
			isPopFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_1_TAG)).popFragment();

		} else if (currentTabTag.equals(TAB_2_TAG)) {
			isPopFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_2_TAG)).popFragment();
		} else if (currentTabTag.equals(TAB_3_TAG)) {
			// the camera tab keeps no fragment back stack
		}
		else if (currentTabTag.equals(TAB_4_TAG)) {
			isPopFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_4_TAG)).popFragment();
		}
		else if (currentTabTag.equals(TAB_5_TAG)) {
			isPopFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_5_TAG)).popFragment();
		}
		if (!isPopFragment) {

			if (currentTabTag.equals(TAB_1_TAG)) {
				finish();
			} else {
				mTabHost.setCurrentTab(0);
				imagentextChange(TAB_1_TAG);
			}
		}
		// After finish() has been called above, isFinishing is true and the member socket is
		// disconnected and detached at once.
		if(mIsMember && isFinishing()) {
			mSocket.disconnect();
			mSocket.off("connect", onConnect);
			mSocket.off("disconnect", onDisconnect);
			mSocket.off("connect_error", onConnectError);
			mSocket.off("connect_timeout", onConnectError);
			mSocket.off("message", onMessage);
			mSocket.off("publish_message", onPublishMessage);
		}
	}

	/**
	 * Builds the five tabs and a touch listener on each tab view. Tabs 1, 2, 4 and 5 host a
	 * BaseContainerFragment whose "Fragment" argument picks its root screen, and tab 3 hosts
	 * BottomCamera. Each tab view's tag equals its spec tag, which the touch listener reads back.
	 */
	private void initView() {
		mTabHost = (MyFragmentTabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_1_TAG).setIndicator(getTabIndicator(mContext, R.layout.one, R.drawable.home_menu_on)),
				BaseContainerFragment.class, createBundle("FragmentA"));
		mTabHost.getTabWidget().getChildAt(0).setTag(TAB_1_TAG);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_2_TAG).setIndicator(getTabIndicator(mContext, R.layout.two, R.drawable.vc_menu_off)),
				BaseContainerFragment.class, createBundle("FragmentB"));
		mTabHost.getTabWidget().getChildAt(1).setTag(TAB_2_TAG);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_3_TAG).setIndicator(getTabIndicator(mContext, R.layout.three, R.drawable.camera_menu_off)),
				BottomCamera.class, null);
		mTabHost.getTabWidget().getChildAt(2).setTag(TAB_3_TAG);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_4_TAG).setIndicator(getTabIndicator(mContext, R.layout.four, R.drawable.talk_menu_off)),
				BaseContainerFragment.class, createBundle("FragmentD"));
		mTabHost.getTabWidget().getChildAt(3).setTag(TAB_4_TAG);

		mTabHost.addTab(mTabHost.newTabSpec(TAB_5_TAG).setIndicator(getTabIndicator(mContext, R.layout.five, R.drawable.me_menu_off)),
				BaseContainerFragment.class, mypagecreateBundle("FragmentE"));
		mTabHost.getTabWidget().getChildAt(4).setTag(TAB_5_TAG);

		// Turns off the strip and dividers so only the custom indicator views show.
		mTabHost.getTabWidget().setStripEnabled(false);
		mTabHost.getTabWidget().setDividerDrawable(null);

		// The listener acts only on ACTION_UP; returning true consumes the touch so the tab host
		// does not switch, while false lets it handle the tap as usual.
		for (int i =0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if(event.getAction() == MotionEvent.ACTION_UP) {
						String currentSelectedTag = mTabHost.getCurrentTabTag();
						currentTag = (String) v.getTag();
						WNUtility.log("currentSelectedTag: "+currentSelectedTag+" currentTag: "+currentTag);
						// Non-members may only use the home tab; a tap on any other tab opens
						// Login and the tab stays where it was.
						if(!currentTag.equals(TAB_1_TAG) && !mIsMember) {
							Intent login = new Intent(mContext,Login.class);
							startActivity(login);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
							return true;
						}
						else if (currentTag.equals(TAB_3_TAG) && mIsMember) {
							Intent bc = new Intent(mContext,BottomCamera.class);
							startActivity(bc);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
							return true;
						}
						else {
							// Only the stack count of the tab showing now is read, so the tapped
							// tab's count is above zero only when the user taps the tab already
							// showing. For example, tapping tab 2 while on tab 2 with two stacked
							// fragments clears them, while tapping tab 4 from tab 2 just switches.
							int PopFragmentCount1 = 0;
							int PopFragmentCount2 = 0;
							int PopFragmentCount3 = 0;
							int PopFragmentCount4 = 0;
							int PopFragmentCount5 = 0;
							imagentextChange(currentTag);
							if (currentSelectedTag.equals(TAB_1_TAG)) {
								BaseContainerFragment BaseContainerFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_1_TAG));
								PopFragmentCount1 = BaseContainerFragment.popFragmentCount();
							}
							if (currentSelectedTag.equals(TAB_2_TAG)) {
								BaseContainerFragment BaseContainerFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_2_TAG));
								PopFragmentCount2 = BaseContainerFragment.popFragmentCount();
							}
							if (currentSelectedTag.equals(TAB_3_TAG)) {
							}
							if (currentSelectedTag.equals(TAB_4_TAG)) {
								BaseContainerFragment BaseContainerFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_4_TAG));
								PopFragmentCount4 = BaseContainerFragment.popFragmentCount();
							}
							if (currentSelectedTag.equals(TAB_5_TAG)) {
								BaseContainerFragment BaseContainerFragment = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_5_TAG));
								PopFragmentCount5 = BaseContainerFragment.popFragmentCount();
							}

							if(currentTag.equals(TAB_1_TAG)) {
								if(PopFragmentCount1>0) {
									BaseContainerFragment BaseContainerFragment1 = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_1_TAG));
									BaseContainerFragment1.popFragmentClear();
									mTabHost.setCurrentTab(0);
								}
							} else if(currentTag.equals(TAB_2_TAG)) {
								if(PopFragmentCount2>0) {
									BaseContainerFragment BaseContainerFragment2 = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_2_TAG));
									BaseContainerFragment2.popFragmentClear();
									mTabHost.setCurrentTab(1);
								}
							} else if(currentTag.equals(TAB_3_TAG)) {
								if(PopFragmentCount3>0) {
								}
							} else if(currentTag.equals(TAB_4_TAG)) {
								if(PopFragmentCount4>0) {
									BaseContainerFragment BaseContainerFragment4 = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_4_TAG));
									BaseContainerFragment4.popFragmentClear();
									mTabHost.setCurrentTab(3);
								}
							} else if(currentTag.equals(TAB_5_TAG)) {
								if(PopFragmentCount5>0) {
									BaseContainerFragment BaseContainerFragment5 = ((BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_5_TAG));
									BaseContainerFragment5.popFragmentClear();
									mTabHost.setCurrentTab(4);
								}
							}
							// Tapping home while home is already showing with an empty stack
							// starts a fresh MainActivity with CLEAR_TOP and the "Main" action,
							// which gcmActionGo ignores, and finishes this one.
							if(currentTag.equals(TAB_1_TAG) && currentSelectedTag.equals(TAB_1_TAG)) {
								if(PopFragmentCount1==0) {						
									Intent it = new Intent(mContext,MainActivity.class);
									it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									it.putExtra("gcm_action", "Main");
									startActivity(it);
									finish();
								}
							}
						}
					}
					return false;
				}
			});
		}

	}

	/**
	 * Sets all five icons to their off image and then turns on the one for currentTag; the camera
	 * icon stays off even when its tag is passed.
	 */
	private void imagentextChange(String currentTag) {
		((ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.icon)).setImageResource(R.drawable.home_menu_off);
		((ImageView) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.icon)).setImageResource(R.drawable.vc_menu_off);
		((ImageView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.icon)).setImageResource(R.drawable.camera_menu_off);
		((ImageView) mTabHost.getTabWidget().getChildAt(3).findViewById(R.id.icon)).setImageResource(R.drawable.talk_menu_off);
		((ImageView) mTabHost.getTabWidget().getChildAt(4).findViewById(R.id.icon)).setImageResource(R.drawable.me_menu_off);

		if(currentTag.equals(TAB_1_TAG)) {
			((ImageView) mTabHost.getTabWidget().getChildAt(0).findViewById(R.id.icon)).setImageResource(R.drawable.home_menu_on);
		}
		if(currentTag.equals(TAB_2_TAG)) {
			((ImageView) mTabHost.getTabWidget().getChildAt(1).findViewById(R.id.icon)).setImageResource(R.drawable.vc_menu_on);
		}
		if(currentTag.equals(TAB_3_TAG)) {
			((ImageView) mTabHost.getTabWidget().getChildAt(2).findViewById(R.id.icon)).setImageResource(R.drawable.camera_menu_off);
		}
		if(currentTag.equals(TAB_4_TAG)) {
			((ImageView) mTabHost.getTabWidget().getChildAt(3).findViewById(R.id.icon)).setImageResource(R.drawable.talk_menu_on);
		}
		if(currentTag.equals(TAB_5_TAG)) {
			((ImageView) mTabHost.getTabWidget().getChildAt(4).findViewById(R.id.icon)).setImageResource(R.drawable.me_menu_on);
		}

	}

	/**
	 * Inflates an indicator layout without attaching it and sets its starting icon as the
	 * background, while imagentextChange later changes the image resource of the same view.
	 */
	private View getTabIndicator(Context context, int resource, int icon) {
		View view = LayoutInflater.from(context).inflate(resource, mTabHost.getTabWidget(), false);

		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setBackgroundResource(icon);

		return view;
	}

	/**
	 * The "Fragment" value tells the container fragment which root screen to show.
	 */
	private Bundle createBundle(String val) {
		Bundle bundle = new Bundle();
		bundle.putString("Fragment", val);
		return bundle;
	}

	private Bundle mypagecreateBundle(String val) {
		Bundle bundle = new Bundle();
		bundle.putString("Fragment", val);
		bundle.putString("fid", mID);
		String sName = WNUtility.getUserName(mContext);
		bundle.putString("nick", sName);
		
		return bundle;
	}

	/**
	 * Negative button finishes this activity; positive opens ReactionView with the fid, reaction
	 * id and nick taken from the push.
	 */
	private void reactionPopup(String str, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.selfieswap_request_check_later), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				finish();
			}
		});
		builder.setPositiveButton(getString(R.string.selfieswap_request_check_it_out), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();
				Intent intent = new Intent(mContext, ReactionView.class);
				intent.putExtra("fid", mFid);
				intent.putExtra("reaction_id", mPid);
				intent.putExtra("name", mNick);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		});	 

		builder.create().show();
	}

	/**
	 * Members register the six socket listeners and connect each time the activity becomes
	 * visible; Google Analytics is told the activity started for every user.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(mIsMember) {
			mSocket.on(Socket.EVENT_CONNECT, onConnect);
			mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
			mSocket.on(Socket.EVENT_CONNECT_ERROR,onConnectError);
			mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError); 
			mSocket.on("message", onMessage);
			mSocket.on("publish_message", onPublishMessage);
			mSocket.connect();
		}
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Hides any progress dialog, reports the stop, and for members disconnects and removes the
	 * listeners that onStart added, so each onStart adds them once more.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		if(mIsMember) {
			mSocket.disconnect();
			mSocket.off("connect", onConnect);
			mSocket.off("disconnect", onDisconnect);
			mSocket.off("connect_error", onConnectError);
			mSocket.off("connect_timeout", onConnectError);
			mSocket.off("message", onMessage);
			mSocket.off("publish_message", onPublishMessage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mIsMember) {
			mSocket.disconnect();
			mSocket.off("connect", onConnect);
			mSocket.off("disconnect", onDisconnect);
			mSocket.off("connect_error", onConnectError);
			mSocket.off("connect_timeout", onConnectError);
			mSocket.off("message", onMessage);
			mSocket.off("publish_message", onPublishMessage);
		}
	}

	/**
	 * Shows at most one spinner; a second call while one is open does nothing. Cancelling
	 * interrupts mThread when it is set and alive, and clears the field so the next call builds a
	 * new dialog.
	 */
	public void startProgressbar() {
		if(mProgDlg==null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme); 
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					if (mThread != null && mThread.isAlive()) 
						mThread.interrupt();
					mProgDlg = null;
				}
			}
					);
			mProgDlg.show();
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing once mProgDlg has been cleared.
	 */
	public void stopProgressbar() {
		if(mProgDlg != null) { 
			mProgDlg.dismiss();
			mProgDlg = null; 
		}
	}

	/**
	 * The negative button opens the store page; with exit true either button also finishes the
	 * activity, and onCreate passes false.
	 */
	private void showUpdateAlert(String str, boolean exit) {
		final boolean bExit = exit;

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_update), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=com.jaldarix.selfiex"));
				startActivity(marketLaunch);
				if(bExit)
					finish();
			}
		});
		builder.setPositiveButton(getString(R.string.global_cancel), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
				dialog.dismiss();
				if(bExit)
					finish();
			}
		});	 

		builder.create().show();
	}

	/**
	 * Rating prompt: accepting records the rating in preferences and opens the store page,
	 * refusing adds one to the refusal count and hides the prompt from later launches.
	 */
	private void showSwapAlert(String str, boolean exit) {
		final boolean bExit = exit;

		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.rate_selfieswap));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.lets_dance), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				SharedPreferences.Editor editor = mPref.edit(); 
				editor.putBoolean("mIsSwapRate", true);
				editor.commit();
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=com.jaldarix.selfiex"));
				startActivity(marketLaunch);
				if(bExit)
					finish();
			}
		});
		builder.setPositiveButton(getString(R.string.no_thanks), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {  
				int SwapRateNoCount = mPref.getInt("mSwapRateNoCount", 0);
				SharedPreferences.Editor editor = mPref.edit(); 
				editor.putBoolean("mIsSwapRate", false);
				editor.putInt("mSwapRateNoCount", SwapRateNoCount+1);
				editor.putBoolean("b_swap_rate_appear", false);
				editor.commit();
				dialog.dismiss();
				if(bExit)
					finish();
			}
		});	 

		builder.create().show();
	}

	/**
	 * Shows the message with one OK button that only closes the dialog.
	 */
	private void showSwapWithMeAlert(String str, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
			}
		});	 

		builder.create().show();
	}

	/**
	 * Results are handled when they succeeded, or always for the Facebook login code, whatever the
	 * result. Codes 40001 to 40003 are passed to the child fragment tagged MainSearch, Profile or
	 * Setting inside the fragment now in the tab content, when that child exists.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK || requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			switch(requestCode) {
			case (LOGIN_RESULT) :
				Intent refresh = new Intent(this, MainActivity.class);
				startActivity(refresh);
				finish();
				break;
			case 40001:
				Fragment searchFragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getChildFragmentManager().findFragmentByTag("MainSearch");
				if (searchFragment!=null)
					searchFragment.onActivityResult(requestCode, resultCode, data);           
				break;
			case 40002:  
				Fragment profileFragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getChildFragmentManager().findFragmentByTag("Profile");
				if (profileFragment!=null)
					profileFragment.onActivityResult(requestCode, resultCode, data);                 
				break;
			case 40003:    
				Fragment settingFragment = getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getChildFragmentManager().findFragmentByTag("Setting");
				if (settingFragment!=null)
					settingFragment.onActivityResult(requestCode, resultCode, data);                 
				break;
			// Facebook's login, started from here by FacebookFriends, goes back to the active session.
			case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
				// The active Facebook session completes the login from this result.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				return;
			}
		}
	}
	

	/**
	 * Waits one second before asking the container fragment now in the tab content to slide the
	 * new fragment in; onFinish runs on the main thread because the timer is started from it.
	 */
	public void replaceFragment(final Fragment fragment) {
		mCountDown = (new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {  

			}

			public void onFinish() {
				BaseContainerFragment BCF = (BaseContainerFragment) getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
				BCF.replaceSlideFragment(fragment, true);
			}
		}).start();
	}

	/**
	 * Same one-second wait, but the container swaps its main fragment instead of sliding a new one
	 * onto the stack.
	 */
	public void replaceMainFragment(final Fragment fragment) {
		mCountDown = (new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {  

			}

			public void onFinish() {
				BaseContainerFragment BCF = (BaseContainerFragment) getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
				BCF.replaceMainFragment(fragment, true);
			}
		}).start();
	}

	/**
	 * Same one-second wait, with the tag passed on so the container stores the fragment under that
	 * name.
	 */
	public void replaceFragmentTag(final Fragment fragment, final String tag) {
		mCountDown = (new CountDownTimer(1000, 1000) {
			public void onTick(long millisUntilFinished) {  

			}

			public void onFinish() {
				BaseContainerFragment BCF = (BaseContainerFragment) getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
				BCF.replaceSlideFragmentTag(fragment, true, tag);
			}
		}).start();
	}

	/**
	 * On connect, joins the server room for this user by emitting socket_join with the user id,
	 * then marks the socket as connected.
	 */
	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WNUtility.log("connected="+String.valueOf(isConnected));
					JSONObject obj = new JSONObject();
					try {
						obj.put("uid",mID);
						mSocket.emit("socket_join", obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					isConnected = true;
				}
			});
		}
	};

	private Emitter.Listener onDisconnect = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isConnected = false;
				}
			});
		}
	};

	/**
	 * Registered for both connect errors and timeouts; it posts an empty runnable, so either event
	 * changes no state.
	 */
	private Emitter.Listener onConnectError = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	};


	/**
	 * Opens SubscribeActivity for a publish event only when this activity is on top of the task.
	 * If any of the three keys is missing, the later fields stay null and are sent that way.
	 */
	private Emitter.Listener onPublishMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject data = (JSONObject) args[0];
			Log.d("ActivityName: ", "socket new message=" + data.toString());
			String vc_id=null;
			String userId=null;
			String userName=null;

			try {
				vc_id = data.getString("vId");
				userId = data.getString("userId");
				userName = data.getString("userName");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// getRunningTasks(1) returns the most recent task, and its top activity decides
			// whether to open the screen; the class name is compared as text.
			final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List < ActivityManager.RunningTaskInfo > Info = am.getRunningTasks(1);
			ComponentName topActivity = Info.get(0).topActivity;
			if (topActivity.getClassName().equals("com.jaldarix.selfiex.MainActivity")) { 
				Intent intent = new Intent(mContext,SubscribeActivity.class);
				intent.putExtra("uno",vc_id);
				intent.putExtra("mem_id", userId);
				intent.putExtra("mem_name", userName);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
			} 
		}
	};


	/**
	 * Same check as onPublishMessage, but a plain message opens PublishRandomActivity with the
	 * video id, name and picture.
	 */
	private Emitter.Listener onMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			JSONObject data = (JSONObject) args[0];
			Log.d("ActivityName: ", "socket new message=" + data.toString());
			String vc_id=null;
			String userName=null;
			String userPic=null;

			try {
				vc_id = data.getString("vId");
				userName = data.getString("userName");
				userPic = data.getString("userPic");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List < ActivityManager.RunningTaskInfo > Info = am.getRunningTasks(1);
			ComponentName topActivity = Info.get(0).topActivity;
			if (topActivity.getClassName().equals("com.jaldarix.selfiex.MainActivity")) { 
				Intent intent = new Intent(mContext,PublishRandomActivity.class);
				intent.putExtra("vc_id", vc_id);
				intent.putExtra("userName", userName);
				intent.putExtra("userPic", userPic);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
			} 
		}
	};

}
