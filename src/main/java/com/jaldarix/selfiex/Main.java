/*
 * Shows a horizontally swiped feed of member posts and handles the actions a viewer can take on
 * each one. Pages come from a paged server request: onCreateView and onResume start loads,
 * onReadMainNewSelfiesComplete turns each JSON entry into an Article, and ArticleAdapter builds
 * one cell per Article with buttons for liking, following, swapping, video chat and sharing. Each
 * action sends a WNHttpPost request, and a matching OnLoadCompleted listener updates the Article
 * at mPos and refreshes the adapter on the UI thread. Many requests share the fields mRet, mErrMsg
 * and mPostParam, so each request method resets them before connecting. Sharing a file first
 * downloads it in DownloadFileAsync and then hands the local path to the chosen share method.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.jaldarix.selfiex.helper.AutoHeightViewPager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the feed list, the request callbacks and the dialogs. It assumes its parent
 * fragment is a BaseContainerFragment, which the replace helpers at the end rely on.
 */
public class Main extends Fragment {

	/**
	 * One request object shared by likePhoto, unlikePhoto, addFollow and addFollowing; each of
	 * these swaps its completion listener before connecting, so the listener in place is the one
	 * set by the latest of those calls.
	 */
	private WNHttpPost mHttpPost;
	/**
	 * Error text filled by whichever callback ran last; most callbacks replace a null value with
	 * the generic error string before showing it.
	 */
	private String mErrMsg;
	
	private LinearLayout mLayPager;
	
	private final int MODE_MAIN_MENU = 2;
	private final int LOGIN_RESULT = 10;
	
	// Title
	private LinearLayout mLayTitle;
	private ImageView mBtnNotify;
	private TextView mTxtTitle;
	private TextView mTxtNoti;
	private ImageView mImgMenu;
	
	// Article data
	private ViewPager mViewPager;
	/**
	 * Backing list for the pager. The same instance is handed to ArticleAdapter as arSrc, so every
	 * add or clear here is what the adapter counts and draws.
	 */
	private ArrayList<Article> mArticle;
    private ArticleAdapter mAdapter;

	// Image size
	private int mIVWidth;
	/**
	 * Cell media size in pixels, set once in onCreateView to the screen width minus 40 for both
	 * sides, giving a square.
	 */
	private int mIVHeight;
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Load mode of the latest readMainNewSelfies call; the shared completion callback reads it to
	 * decide whether new items go to the front or the back of mArticle.
	 */
	private int mReadMode = MODE_NONE;
	/**
	 * Guards against overlapping page loads; set by the pager near-end trigger, checked by
	 * pull-to-refresh, and cleared at the end of every feed callback that still has an activity.
	 */
	private boolean mIsLoading = false;
	/**
	 * Server's b_end flag from the last page read; once true, the near-end trigger stops asking
	 * for more pages.
	 */
	private boolean mIsEnd = false;
	/**
	 * Page number returned by the server, used to request page mCurrentPage + 1 and to decide when
	 * the hidden-feed alert appears.
	 */
	private int mCurrentPage = 0;
	
	SwipeRefreshLayout mPullRefreshScrollView;
	ScrollView mScrollView;
	
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Success flag shared by most request callbacks and read on the UI thread after parsing; each
	 * request method resets it to false first.
	 */
	private boolean mRet = false;
	/**
	 * Separate success flag for the location update, so its result does not mix with mRet.
	 */
	private boolean mGpsRet = false;
	/**
	 * Member id taken from the part of the stored access key before the first comma; also compared
	 * with each Article's Id to hide buttons on the viewer's own posts.
	 */
	private String mID;
	private String mAccessKey = null;
	/**
	 * Reusable parameter map; every request method clears it before filling it, so parameters from
	 * an earlier request never leak into the next one.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Passes the parsed display flag from the location callback's parsing step to its UI-thread
	 * step.
	 */
	private HashMap<String, String> mUpdateMap = new HashMap<String, String>();
	private HashMap<String, String> mPostPopularParam = new HashMap<String, String>();
	private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();
	
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	
	// notification count
	private int mNotiCount = 0;
	private boolean mIsMember = false;
	
	// User
	private String mCity = "";
	private String mCountry = "";
	private String mLocalcode = "";
	private double mLatitude = 0;
	private double mLongitude = 0;
	
	/**
	 * Set by pull-to-refresh so the feed callback jumps the pager back to the first page once,
	 * then clears it.
	 */
	private boolean mScrollRefresh = false;
	/**
	 * Server display flag ("N" by default); while it is "N", the feed callback may show the
	 * hidden-feed purchase alert.
	 */
	private String mDisplay = "N";
	
	// Likes
	private int mLikes;
	
	// Share
    private int mPos;
    /**
     * Share fields are copied from the tapped Article before displayPhotoMenu runs, and the share
     * methods read only these copies. mShareKind "0" or "1" selects the photo URL and anything
     * else the video URL.
     */
    private String mShareKind = null;
    private String mSharePid = null;
    private String mSharePhotoUrl = null;
    private String mShareVideoUrl = null;
    /**
     * Local path of the downloaded share file, or null while the download has not finished or has
     * failed.
     */
    private String mSharePath = null;
    private String mShareName = null;
    /**
     * Current download; onPostExecute ignores any task that is no longer this one, so a replaced
     * task cannot overwrite newer state.
     */
    private DownloadFileAsync mDownloadTask = null;
    /**
     * Menu label of a share that waited for the download; onPostExecute consumes it and runs that
     * share.
     */
    private String mPendingShare = null;
    
    /**
     * Target member id and name for the video chat check, set by the cell's VC button before
     * VideoChatCheck runs and read again in its callback.
     */
    private String mSFID = "";
    private String mSFNAME = "";

	// Fragment Method
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Builds the view, reads login state, sizes the cells, wires pull-to-refresh and paging,
		// then starts the first feed, notification and location requests.
		final View mainview = inflater.inflate(R.layout.main, container, false);
		
		mContext = getActivity();
		
		// Http Connection
		mHttpPost = new WNHttpPost(getActivity());
		
		// get tracker.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		
		// Set screen name.
		t.setScreenName("Main");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Pref data
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		// The editor returned here is discarded; the preference writes below each open their own
		// editor and commit it.
		mPref.edit();
		
		// Get accessKey
		String sKey = WNUtility.getAccessKey(getActivity());
		// The access key is a comma-separated pair: with a value of the form "id,key", aUI[0]
		// becomes mID and aUI[1] becomes mAccessKey. A null key leaves the user a guest, and most
		// buttons then open Login instead of acting.
		if ( sKey == null ) {
			mIsMember = false;
		}else{
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}
		
		// Cell size comes from the physical screen width: at 1080 px wide, each cell is 1040 by
		// 1040 px.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int tIVWidth = dm.widthPixels;
		mIVWidth = tIVWidth - 40;
		mIVHeight = tIVWidth - 40;
		
		// Scroll listener
		mPullRefreshScrollView = (SwipeRefreshLayout) mainview.findViewById(R.id.main_scroll);
		// Pull-to-refresh reloads page 1, the notification count and the location; while a load is
		// already running it only stops the spinner and returns.
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if ( mIsLoading ){
					mPullRefreshScrollView.setRefreshing(false);
					return;
				}
				// Tells the feed callback to move back to the first page after this reload.
				mScrollRefresh = true;
				
				startProgressbar();
				readMainNewSelfies(MODE_READ);
				readNoti();
				gpsupdate();
				stopProgressbar();
			}
		});
		
		// Title Layout
		mLayTitle = (LinearLayout) mainview.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mBtnNotify = (ImageView) mainview.findViewById(R.id.btnNotify);
		mBtnNotify.setOnClickListener(onNewButtonClick);
		mTxtTitle = (TextView) mainview.findViewById(R.id.title);
		mTxtNoti = (TextView) mainview.findViewById(R.id.txtNoti);
		mImgMenu = (ImageView) mainview.findViewById(R.id.imgMenu);
		mImgMenu.setOnClickListener(onNewButtonClick);
		
		// Article data
		mViewPager = (AutoHeightViewPager) mainview.findViewById(R.id.pager);
		
		// The list must exist before the adapter is created, because the adapter keeps this same
		// reference.
		mArticle = new ArrayList<Article>();
		
		mAdapter = new ArticleAdapter(getActivity(), mArticle);
		mViewPager.setAdapter(mAdapter);
		
	    // Converts 20 dp of side padding and 5 dp of page margin to pixels, rounding by adding
	    // 0.5: at density 2.0 these come to 40 px and 10 px.
	    float scale = mContext.getResources().getDisplayMetrics().density;
	    int dpAsPixels = (int) (20*scale + 0.5f);
	    
	    float scale_margin = mContext.getResources().getDisplayMetrics().density;
	    int dpAsPixels_margin = (int) (5*scale_margin + 0.5f);
	    
	    // With padding and clipToPadding false, the neighbouring pages peek in at the sides of the
	    // current page.
	    mViewPager.setPadding(dpAsPixels, 0, dpAsPixels, 0);
	    mViewPager.setClipToPadding(false);
	    mViewPager.setPageMargin(dpAsPixels_margin);
	    
		// ViewPager Swipe refresh conflict
	    mViewPager.setOnTouchListener(new View.OnTouchListener() {
	        // Disables pull-to-refresh on every touch of the pager and enables it again on
	        // ACTION_UP, so a sideways swipe is not taken as a pull-down; returning false leaves
	        // the touch to the pager.
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	mPullRefreshScrollView.setEnabled(false);
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_UP:
	                	mPullRefreshScrollView.setEnabled(true);
	                    break;
	            }
	            return false;
	        }
	    });
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Loads the next page when the user lands exactly five items before the end. With
				// 20 articles lastIdx is 15, so selecting item 15 sends page mCurrentPage + 1; no
				// request is made while one is running or after the last page.
				if ( mIsLoading == false && mIsEnd == false ){
			        int lastIdx = mAdapter.getCount() - 5;
			        int curItem = mViewPager.getCurrentItem();
			        
			        if( curItem == lastIdx )
			        {
			            // Set before the request so a second page change cannot trigger a
			            // duplicate load.
			            mIsLoading = true;

						readMainNewSelfies(MODE_READ_MORE);
			        }
				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// The spinner shown here is closed by the feed callback's UI step.
		startProgressbar();
		readMainNewSelfies(MODE_READ);
		readNoti();
		gpsupdate();
		
		return mainview;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
        // One-shot flags in preferences let other screens request work here. update_accesskey
        // defaults to true, so the first resume rereads the key, then the flag is stored as false.
        boolean bUpdateAccessKey = mPref.getBoolean("update_accesskey", true);
        if ( bUpdateAccessKey == true ){
			String sKey = WNUtility.getAccessKey(getActivity());
			if ( sKey != null ) {
				String[] aUI = sKey.split(",");
				mID = aUI[0];
				mAccessKey = aUI[1];
				mIsMember = true;
			}
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("update_accesskey", false);
			editor.commit();
        }
		
        // Notification Update
        boolean bUpdateNotify = mPref.getBoolean("b_notify_update", false);
        // When b_notify_update has been set true, the count is fetched again and the flag cleared
        // so it runs only once per request.
        if ( bUpdateNotify == true ){
			readNoti();
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_notify_update", false);
			editor.commit();
        }
        
        // Selfieswrite Update
        boolean bUpdateSelfieswrite = mPref.getBoolean("b_selfieswrite_update", false);
        // When b_selfieswrite_update has been set true, the feed reloads from page 1 and the flag
        // is cleared.
        if ( bUpdateSelfieswrite == true ){
			readMainNewSelfies(MODE_READ);
			
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_selfieswrite_update", false);
			editor.commit();
        }
        
		// The location update runs on every resume, whatever the flags say.
		gpsupdate();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// Closes any spinner left open so it does not outlive the visible screen.
		stopProgressbar();
		
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	@Override
	public void onPause()  {
		super.onPause();
	}
	
	/**
	 * Handles both title buttons; guests go to Login for a result with a slide-up animation,
	 * members open the notification list or the main menu inside the parent container.
	 */
	private View.OnClickListener onNewButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch( v.getId() ){
			case R.id.btnNotify:
			{
	      		// Opening the notification list hides the unread badge at once, without waiting
	      		// for the server.
	      		if ( mIsMember == false ){
					Intent intent = new Intent(getActivity(), Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	      		}else{
					Fragment notifyfragment = new Notify();
					replaceSlideFragment(notifyfragment);

					// The badge is hidden locally; onNotiCountComplete shows it again only if a
					// later read returns a count above zero.
					mTxtNoti.setVisibility( View.GONE );
	      		}
			}
			break;
			
			case R.id.imgMenu:
			{
	      		if ( mIsMember == false ){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	      		}else{
	      			Fragment MainMenufragment = new MainMenu();
	      			replaceDownFragment(MainMenufragment);
	      		}
			}
			break;
			}
		}
	};

// Notification count
	WNHttpPost.OnLoadCompleted onNotiCountComplete = new WNHttpPost.OnLoadCompleted() {
		// Parses notify_count when code is 0 and stores the server message otherwise; the badge
		// shows the count when it is above zero and is hidden at zero. Failures only fill mErrMsg
		// and show nothing.
		@Override
		public void onResult(boolean bSuccess, String result) {
			// A JSONException leaves mRet as reset by readNoti, so the UI step goes down the error
			// branch.
			if ( bSuccess ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ){
						mRet = true;
						mNotiCount = json.getInt("notify_count");
					}else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				mRet = false;
				mErrMsg = result;
			}

			// The fragment may be detached by the time the response arrives; without an activity
			// there is no UI thread to post to.
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( mRet == false ){
						if( mErrMsg == null ){
							mErrMsg = getString(R.string.global_occur_error);
						}
					}else{
						int i;
						
						// A count of 3 shows the badge with text "3"; a count of 0 hides it.
						if ( mNotiCount > 0 ){
							i = View.VISIBLE;
						}else{
							i = View.GONE;
						}
						
						mTxtNoti.setVisibility( i );
						mTxtNoti.setText( mNotiCount + "" );
					}
				}
			});
		}
	};

	/**
	 * Sends the stored location and locale values as the request; its listener reads notify_count
	 * from the reply. The request is sent only for members, and guests make no call.
	 */
	private boolean readNoti()
	{
		// A new request object per call, so this listener never replaces the one on the shared
		// mHttpPost.
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onNotiCountComplete);
		
		mRet = false;
		mErrMsg = null;
		
		// Only the local map declared below is filled and sent; the field is just cleared.
		mPostParam.clear();
		HashMap<String, String> mPostParam = new HashMap<String, String>();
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
		// Without a member id and key nothing is sent, and the return value stays the false set
		// above.
		if ( mIsMember == true ){
			httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/gps_update", mPostParam);
		}
		
		// Returns mRet as it stands when connect returns; the parsed result arrives through
		// onNotiCountComplete.
		return mRet;
	}
	
// Main New Selfies
	WNHttpPost.OnLoadCompleted onReadMainNewSelfiesComplete = new WNHttpPost.OnLoadCompleted() {
		// Turns each entry of newselfies_list into an Article and posts it to the UI thread, then
		// records the page number and end flag, and finally stops the spinners and may show the
		// hidden-feed alert.
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// A code other than 0 keeps the server message for display; an empty list
					// counts as success but stores the no-list message.
					if (nCode == 0) {
						JSONArray jArr = json.getJSONArray("newselfies_list");
						int nCnt = jArr.length();
						// An empty page leaves mCurrentPage and mIsEnd untouched.
						if (nCnt < 1) {
							mRet = true;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						}else{
							// Text fields that arrive as the literal string "null" become empty
							// strings; all others are URL-decoded. Any JSONException stops the
							// loop, but items already posted to the UI thread stay in the list.
							for (int i = 0; i < nCnt; i++) {
								// mem_id
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								
								// name
								String sName = jArr.getJSONObject(i).getString("name");
								// Same pattern as the fields below: the "null" text is replaced,
								// so the adapter can test text fields by length.
								if(!sName.equals("null")){
									sName = URLDecoder.decode(sName);
								}else{
									sName = "";
								}
								
								// Photo
								String sPhoto = jArr.getJSONObject(i).getString("image");
								// The image URL is decoded and then rewritten by convertPicPath
								// with 750 as its second argument before it is stored.
								if(!sPhoto.equals("null")){
									sPhoto = URLDecoder.decode(sPhoto);
									sPhoto = WNUtility.convertPicPath(sPhoto, 750);
								}else{
									sPhoto = "";
								}
								
								// Video
								String sVideo = jArr.getJSONObject(i).getString("video");
								if(!sVideo.equals("null")){
									sVideo = URLDecoder.decode(sVideo);
								}else{
									sVideo = "";
								}
								
								// Comment
								String sComment = jArr.getJSONObject(i).getString("comment");
								if(!sComment.equals("null")){
									sComment = URLDecoder.decode(sComment);
								}else{
									sComment = "";
								}
								
								// Tag
								String sTag = jArr.getJSONObject(i).getString("sharptag");
								if(!sTag.equals("null")){
									sTag = URLDecoder.decode(sTag);
								}else{
									sTag = "";
								}
								
								// Address
								String sAddress = jArr.getJSONObject(i).getString("address");
								if(!sAddress.equals("null")){
									sAddress = URLDecoder.decode(sAddress);
								}else{
									sAddress = "";
								}
								
								// pid 
								int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");
								
								// kind 
								String sKind = jArr.getJSONObject(i).getString("kind");
								
								// os
								String sOs = jArr.getJSONObject(i).getString("os");
								// A missing os value falls back to "I", which the adapter treats
								// like any value other than "G".
								if(!sOs.equals("null")){
									sOs = URLDecoder.decode(sOs);
								}else{
									sOs = "I";
								}
								
								// Likes
								String sLikes = jArr.getJSONObject(i).getString("st_likes");
								if(!sLikes.equals("null")){
									sLikes = URLDecoder.decode(sLikes);
								}else{
									sLikes = "";
								}
								
								// Likes Check
								boolean sLikesCheck = jArr.getJSONObject(i).getBoolean("determine");
								
								// Comments
								String sComments = jArr.getJSONObject(i).getString("st_comments");
								if(!sComments.equals("null")){
									sComments = URLDecoder.decode(sComments);
								}else{
									sComments = "";
								}
								
								// RegDate
								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								// reg_date has no fallback; a "null" value is stored as that text.
								if(!sRegDate.equals("null")){
									sRegDate = URLDecoder.decode(sRegDate);
								}
								
								// User
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								
								// Country
								String sCountry = jRUser.getString("country");
								if(!sCountry.equals("null")){
									sCountry = URLDecoder.decode(sCountry);
								}else{
									sCountry = "";
								}
								
								// Checkswapped
								String sCheckSwapped = jRUser.getString("checkswapped");
								
								// CF
								boolean sCheckFollow = jRUser.getBoolean("checkfollow");
								
								// CB
								boolean sCheckBlock = jRUser.getBoolean("checkblock");
								
								// Follow and block flags are stored as the strings "true" or
								// "false"; the adapter and the follow callbacks compare against
								// those strings.
								String sCF = String.valueOf(sCheckFollow);
								String sCB = String.valueOf(sCheckBlock);
								
								// IDimg
								String sIDimg = jRUser.getString("profile_image");
								if(!sIDimg.equals("null")){
									sIDimg = URLDecoder.decode(sIDimg);
								}else{
									sIDimg = "";
								}
								
								// Latit
								String sLatit = jRUser.getString("latit");
								if(!sLatit.equals("null")){
									sLatit = URLDecoder.decode(sLatit);
								}else{
									sLatit = "";
								}
								
								// Longit
								String sLongit = jRUser.getString("longit");
								if(!sLongit.equals("null")){
									sLongit = URLDecoder.decode(sLongit);
								}else{
									sLongit = "";
								}
								
								// distance
								String sDistance = "";
								// Distance needs both the viewer's stored coordinates and the
								// poster's; if any of the four strings is empty, Distance stays
								// empty and the adapter hides it.
								String myLatit = mPref.getString("latit", "");
								String myLongit = mPref.getString("longit", "");
								String youLatit = sLatit;
								String youLongit = sLongit;
								
								// Coordinates are parsed with Double.parseDouble; text that is not
								// a number throws NumberFormatException, which the JSONException
								// handler here does not catch.
								if ( myLatit.length() > 0 && myLongit.length() > 0 && youLatit.length() > 0 && youLongit.length() > 0){
									Double distance = WNUtility.getDistanceFromGPS(Double.parseDouble(myLatit), Double.parseDouble(myLongit), Double.parseDouble(youLatit), Double.parseDouble(youLongit));
									
									// The meter result is rounded to one decimal of kilometres;
									// anything under 50 m rounds to "0.0" and is shown as "0.1" so
									// a nearby poster never reads as zero.
									String dist = String.format(Locale.US, "%.1f", distance/1000);
									
									if ( dist.equals("0.0") ) { dist = "0.1"; }
									
									// PREF_UNIT_METER defaults to true. For 2345 m it gives
									// "2.3km", and with the setting off 2345 / 1000 * 0.621 =
									// 1.456, shown as "1.5miles".
									if ( mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true) == true ){
										if ( dist.equals("0.1") ){
											sDistance = dist + "km";
										}else{
											// The rounded case above keeps the "0.1" text and only
											// changes the unit suffix; this branch formats the
											// full value again.
											sDistance = String.format("%.1f%s", distance/1000, "km");
										}
									}else{
										if ( dist.equals("0.1") ){
											sDistance = dist + "miles";
										}else{
											sDistance = String.format("%.1f%s", distance/1000*0.621, "miles");
										}
									}
								}
								
								// Proc
								Article item = new Article(sId, sName, sPhoto, sVideo, sPhotoId, sOs, sKind, sLikes, sLikesCheck, sComments, sComment, sTag, sAddress, sIDimg,
																	sCountry, sCheckSwapped, sCF, sCB, sDistance, sRegDate);
								
								// Proc Result
								if (mReadMode == MODE_READ_REFRESH ){
									
									if ( getActivity() == null )
									{
										return;
									}
									
									// Each item is posted separately; in refresh mode each is
									// inserted at index 0, so a page arrives in reverse order at
									// the front of the list.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Runs on the UI thread, which the adapter requires
											// for changes to its list.
											mArticle.add(0, item);
											mAdapter.notifyDataSetChanged();
										}
									});
								
								}else{
									
									if ( getActivity() == null )
									{
										return;
									}
									
									// Normal and load-more modes append in server order.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
								
							}
							
							// Current Page
							mCurrentPage = json.getInt("page");
							// Read only after the loop, so a page that fails partway keeps the
							// previous page number and end flag.
							mIsEnd = json.getBoolean("b_end");

							mRet = true;
						}
					} else {
						// A JSONException at any point leaves mRet false and the load counts as
						// failed.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
			// Without an activity mIsLoading stays true, and pull-to-refresh and the near-end
			// trigger will not start new loads.
			if( getActivity() == null )
			{
				return;
			}
			
			// This step runs after every item posted above, because the UI thread handles posts in
			// order.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Clearing the flag here lets the near-end trigger and pull-to-refresh start
					// loads again.
					mIsLoading = false;
					
					stopProgressbar();

					mPullRefreshScrollView.setRefreshing(false);
					
					WNUtility.log("currentpage=" + mCurrentPage);
					
			        // The alert shows only while mDisplay is "N", on page 4 and on every page that
			        // is a multiple of 6: pages 4, 6, 12 and 18 trigger it, page 8 does not.
			        if ( mDisplay.equals("N") && mCurrentPage > 0 && ( mCurrentPage == 4 || mCurrentPage % 6 == 0 ) ){
			        	String msg = getString(R.string.main_hidden_alert);
		    			showMainHiddenAlert(msg, false);
			        }
					
					mAdapter.notifyDataSetChanged();
					// Only a pull-to-refresh reload jumps back to the first item; scrolling loads
					// leave the position alone.
					if ( mScrollRefresh == true ) {
						mViewPager.setCurrentItem(0);
						mScrollRefresh = false;
					}
				}
			});
		}
	};

	/**
	 * Resets the list as the mode requires and requests one page with the stored localcode;
	 * results arrive through onReadMainNewSelfiesComplete.
	 */
	private void readMainNewSelfies(int nMode)
	{
		// Stored before the request because the shared callback reads the mode when the answer
		// arrives.
		mReadMode = nMode;
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onReadMainNewSelfiesComplete);
		
		// Clearing drops the keys of any earlier request, so only page and localcode are sent.
		mPostParam.clear();
		// Both full-reload modes empty the list and ask for page 1. Load-more asks for
		// mCurrentPage + 1, so after page 3 it sends "4".
		if (mReadMode == MODE_READ){
			mPostParam.put("page", "1");
			
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
		}else if ( mReadMode == MODE_READ_REFRESH ) {
			mArticle.clear();
			mAdapter.notifyDataSetChanged();
			mPostParam.put("page", "1");
		}else if ( mReadMode == MODE_READ_MORE ) {
	        // After the last page no page parameter is added, so the request carries only
	        // localcode.
	        if(!mIsEnd){
	            mPostParam.put("page", "" + (mCurrentPage + 1));
	        }
		}else{
			mPostParam.put("page", "1");
		}
		
		// An unset localcode is sent as an empty string.
		String slocalcode = mPref.getString("localcode", "");
		
		mPostParam.put("localcode", slocalcode);
		
		// The same request is sent for guests, with mID and mAccessKey still null.
		httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/main/main_view_selfies", mPostParam);
	}
	
	/**
	 * Pager adapter over arSrc; it builds each page's view from scratch and wires that view's
	 * buttons to the fragment's request methods.
	 */
	class ArticleAdapter extends PagerAdapter{
        Context mainContext;
        LayoutInflater Inflater;
        /**
         * Same list object as mArticle, so the count and the cell contents follow the fragment's
         * list.
         */
        ArrayList<Article> arSrc;
        
        /**
         * Keeps the caller's list reference and gets the inflater from the context.
         */
        public ArticleAdapter(Context context, ArrayList<Article> aarSrc){
            mainContext = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
        }
        
        @Override
        public int getCount(){
            // Reads the live list size, so it must only be called after list changes made on the
            // UI thread.
            return arSrc.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object){
            // The page key is the LinearLayout returned by instantiateItem, so a page matches only
            // its own root view.
            return view == ((LinearLayout)object);
        }
        
        @Override
        public int getItemPosition(Object object){
            // Every existing page is reported as gone, so each notifyDataSetChanged destroys and
            // rebuilds all loaded pages from the current Article data. The like, follow and swap
            // callbacks rely on this to redraw buttons.
            return PagerAdapter.POSITION_NONE;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, final int position){
            // Inflates a fresh cell for this position; no view is reused across positions.
            View itemView = Inflater.inflate(R.layout.main_viewpager_cell, container, false);
            
            FrameLayout laySelfie = (FrameLayout) itemView.findViewById(R.id.laySelfie);
            // The media frame gets the square size computed in onCreateView.
            laySelfie.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
            final ImageView imageView = (ImageView) itemView.findViewById(R.id.imgSelfie);
            final ImageView playView = (ImageView) itemView.findViewById(R.id.videoplay);
            
            // nick
            TextView txtNick = (TextView) itemView.findViewById(R.id.txtNick);
            txtNick.setText(arSrc.get(position).Name);

            // country
            TextView txtCountry = (TextView) itemView.findViewById(R.id.txtCountry);
	    	txtCountry.setText(arSrc.get(position).Country);
	    	
	    	// distance
	    	TextView txtDistance = (TextView) itemView.findViewById(R.id.txtDistance);
	    	// Distance is shown only when it has text other than "null"; INVISIBLE keeps its space
	    	// so the layout does not shift.
	    	if ( arSrc.get(position).Distance.length() >= 1 && ! arSrc.get(position).Distance.equals("null") ){
	    		txtDistance.setVisibility( View.VISIBLE );
	    		txtDistance.setText( arSrc.get(position).Distance );
		    }else{
		    	txtDistance.setVisibility( View.INVISIBLE );
		    }

	    	// photo
	    	String sPic = arSrc.get(position).Photo;
	    	// Images are cached in memory and on disk and scaled exactly; a loading placeholder
	    	// shows until the download ends.
	    	final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.loading350)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888).handler(new Handler())
            .build();
	    	
	    	// The view's tag holds the URL last requested for it; a matching tag skips a second
	    	// load. An empty or "null" URL shows the default drawable.
	    	if( imageView.getTag() == null || !imageView.getTag().equals(sPic) ){
	    		if ( sPic.length() >= 1 && ! sPic.equals("null") ){
		    		ImageLoader.getInstance().displayImage( sPic, imageView, options );
	 			} else {
	 				imageView.setImageResource( R.drawable.selfie350 );
	 			}
	    		
	    		imageView.setTag(sPic);
	    	}
	    	

			// VC(Video Chat)
            LinearLayout mLayVisibleVC = (LinearLayout) itemView.findViewById(R.id.layVisibleVC);
	    	LinearLayout mLayGoneVC = (LinearLayout) itemView.findViewById(R.id.layGoneVC);
            // Os "G" shows the layVisibleVC block and hides layGoneVC; any other value does the
            // opposite. The same value later chooses between the two sets of swap buttons.
            String sOs = arSrc.get(position).Os;
	        if (sOs.equals("G")){
	        	mLayVisibleVC.setVisibility(View.VISIBLE);
				mLayGoneVC.setVisibility(View.GONE);
	        }else{
	        	mLayVisibleVC.setVisibility(View.GONE);
				mLayGoneVC.setVisibility(View.VISIBLE);
	        }
	        
	        // image or video
	        String sKind = arSrc.get(position).Kind;
	        // Only Kind "2" shows the play overlay; "3" and every other value hide it.
	        if (sKind.equals("3")){
	        	playView.setVisibility(View.INVISIBLE);
	        }else if (sKind.equals("2")){
	        	playView.setVisibility(View.VISIBLE);
	        }else{
	        	playView.setVisibility(View.INVISIBLE);
	        }
	        
	        // The image view is sized to match the frame so both layers cover the same square.
	        imageView.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
	        
            // Final so the play and completion listeners can switch between video and image
            // layers.
            final VideoView Videoview = (VideoView) itemView.findViewById(R.id.videoview);
	        
            // Play Event
            playView.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View view) {
	        		startProgressbar();
	        		
	        		// Every "https" in the URL becomes "http" before playback, so a scheme of
	        		// "https" is sent as "http".
	        		String sVideo = arSrc.get(position).Video.replace("https", "http");
	        		
	        		// Video replaces image and play icon while it plays; the completion listener
	        		// restores them.
	        		Videoview.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.INVISIBLE);
					playView.setVisibility(View.INVISIBLE);
					Videoview.setVideoURI(Uri.parse(sVideo));
					Videoview.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
					// If this view is already playing, it pauses and rewinds before starting again
					// from the top.
					if (Videoview != null && Videoview.isPlaying()) {
						Videoview.pause();
						Videoview.seekTo(0);
					}
					
					// The spinner shown by the tap closes once the player is prepared.
					Videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp) {
							stopProgressbar();
						}
					});
					
					// Restores the image and play overlay when playback ends so the cell can be
					// played again.
					Videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Videoview.setVisibility(View.INVISIBLE);
							imageView.setVisibility(View.VISIBLE);
							playView.setVisibility(View.VISIBLE);
						}
					});
					
					Videoview.start();
	        	}
	        });
			
			// Click Event
	        imageView.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		// Guests get the login screen; members open the poster's profile with fid and
		      		// nick arguments.
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{

						Fragment profileviewfragment = new ProfileView();
						
						Bundle profileviewbundle = new Bundle();
						profileviewbundle.putString("fid", arSrc.get(position).Id);
						profileviewbundle.putString("nick", arSrc.get(position).Name);
						
						profileviewfragment.setArguments(profileviewbundle);
						
						replaceSlideFragment(profileviewfragment);
		      		}
				}
			});
	        
	        
	        // Share Event
			Button mBtnShare = (Button) itemView.findViewById(R.id.btnShare);
	        mBtnShare.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
		      			// Copies the item's fields to the fragment before opening the menu, since
		      			// the share methods read only those copies.
		      			mPos = position;
		      			mShareKind = arSrc.get(position).Kind;
		      			mSharePhotoUrl = arSrc.get(position).Photo;
		      			mShareVideoUrl = arSrc.get(position).Video;
		      			mSharePid = String.valueOf( arSrc.get(position).PhotoId );
		      			mShareName = arSrc.get(position).Name;
		      			
		      			displayPhotoMenu(position);
		      		}
				}
			});
			
			// Button
	        Button mBtnSelfieswaprequest = (Button) itemView.findViewById(R.id.btnSelfieswaprequest);
	        Button mBtnSelfieswaprequested = (Button) itemView.findViewById(R.id.btnSelfieswaprequested);
	        Button mBtnSelfieswaprequestaccept = (Button) itemView.findViewById(R.id.btnSelfieswaprequestaccept);
	        Button mBtnSelfieswaprequest2 = (Button) itemView.findViewById(R.id.btnSelfieswaprequest2);
	        Button mBtnSelfieswaprequested2 = (Button) itemView.findViewById(R.id.btnSelfieswaprequested2);
	        Button mBtnSelfieswaprequestaccept2 = (Button) itemView.findViewById(R.id.btnSelfieswaprequestaccept2);
	        Button mBtnFollow = (Button) itemView.findViewById(R.id.btnFollow);
	        Button mBtnFollowing = (Button) itemView.findViewById(R.id.btnFollowing);
	        Button mBtnVC = (Button) itemView.findViewById(R.id.btnVC);

			// On the viewer's own posts every swap and follow button is hidden; a guest has a null
			// mID and never matches.
			if ( mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id) ){
				// Swap Button
				mBtnSelfieswaprequest.setVisibility( View.GONE );
				mBtnSelfieswaprequested.setVisibility( View.GONE );
				mBtnSelfieswaprequestaccept.setVisibility( View.GONE );
				mBtnSelfieswaprequest2.setVisibility( View.GONE );
				mBtnSelfieswaprequested2.setVisibility( View.GONE );
				mBtnSelfieswaprequestaccept2.setVisibility( View.GONE );
				
				// Follow Button
				mBtnFollow.setVisibility( View.GONE );
				mBtnFollowing.setVisibility( View.GONE );
			}else{
				// CheckSwapped "0", "1" and "2" show the request, requested and accept buttons
				// from the set picked by Os; any other value leaves the layout defaults.
				String checkswapped = arSrc.get(position).CheckSwapped;
				
				// For example "1" with Os "G" shows only btnSelfieswaprequested, and "1" with any
				// other Os shows only btnSelfieswaprequested2.
				if ( checkswapped.equals("0") ){
					if (sOs.equals("G")){
						mBtnSelfieswaprequest.setVisibility(View.VISIBLE);
						mBtnSelfieswaprequested.setVisibility(View.GONE);
						mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
					}else{
						mBtnSelfieswaprequest2.setVisibility(View.VISIBLE);
						mBtnSelfieswaprequested2.setVisibility(View.GONE);
						mBtnSelfieswaprequestaccept2.setVisibility(View.GONE);
					}
				}else if ( checkswapped.equals("1") ){
					if (sOs.equals("G")){
						mBtnSelfieswaprequest.setVisibility(View.GONE);
						mBtnSelfieswaprequested.setVisibility(View.VISIBLE);
						mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
					}else{
						mBtnSelfieswaprequest2.setVisibility(View.GONE);
						mBtnSelfieswaprequested2.setVisibility(View.VISIBLE);
						mBtnSelfieswaprequestaccept2.setVisibility(View.GONE);
					}
				}else if ( checkswapped.equals("2") ){
					if (sOs.equals("G")){
						mBtnSelfieswaprequest.setVisibility(View.GONE);
						mBtnSelfieswaprequested.setVisibility(View.GONE);
						mBtnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
					}else{
						mBtnSelfieswaprequest2.setVisibility(View.GONE);
						mBtnSelfieswaprequested2.setVisibility(View.GONE);
						mBtnSelfieswaprequestaccept2.setVisibility(View.VISIBLE);
					}
				}
				
				// CF is compared with the string "true" written when the item was parsed or by the
				// follow callbacks.
				if (arSrc.get(position).CF.equals("true")){
					mBtnFollow.setVisibility(View.GONE);
					mBtnFollowing.setVisibility(View.VISIBLE);
				}else{
					mBtnFollow.setVisibility(View.VISIBLE);
					mBtnFollowing.setVisibility(View.GONE);
				}
			}
	        
			// Selfieswap Request
			mBtnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		// mPos is set before the check so onSelfieswapCheckComplete can find this
		      		// Article when the answer arrives.
		      		mPos = position;

	      			if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
						SelfieswapCheck(arSrc.get(position).Id);
		      		}
				}
			});
			
			// Selfieswap Request Accept
			mBtnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					mPos = position;
					
	      			if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
						SelfieswapCheck(arSrc.get(position).Id);
		      		}
				}
			});
			
			// for iOS user
			// Selfieswap Request
			mBtnSelfieswaprequest2.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					mPos = position;

	      			if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
						SelfieswapCheck(arSrc.get(position).Id);
		      		}
				}
			});
			
			// Selfieswap Request Accept
			mBtnSelfieswaprequestaccept2.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					mPos = position;

	      			if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
						SelfieswapCheck(arSrc.get(position).Id);
		      		}
				}
			});
			
	        // Like Button
	        Button mBtnLike = (Button) itemView.findViewById(R.id.btnLike);
	        Button mBtnLikes = (Button) itemView.findViewById(R.id.btnLikes);
	        String Likes = arSrc.get(position).Likes;
            mBtnLikes.setText( Likes );
	        // The liked state picks the drawable, and the click handler below reads that drawable
	        // back to decide between like and unlike.
	        if (arSrc.get(position).LikesCheck == true){
				mBtnLike.setBackgroundResource(R.drawable.main_liked);
			}else{
				mBtnLike.setBackgroundResource(R.drawable.main_like);
			}
	        
	        mBtnLike.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		mPos = position;
		      		
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext,Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition( R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
		      			// The direction comes from the drawable's constant state: liked sends
		      			// unlike, otherwise like. The background switches at once, and the
		      			// callback then stores the count and state and rebuilds the page.
		      			if ( mBtnLike.getBackground().getConstantState() == getResources().getDrawable(R.drawable.main_liked).getConstantState() ) {
		      				unlikePhoto( String.valueOf( arSrc.get(position).PhotoId ) );
		      				mBtnLike.setBackgroundResource( R.drawable.main_like );
		      			} else {
		      				likePhoto( String.valueOf( arSrc.get(position).PhotoId ) );
		      				mBtnLike.setBackgroundResource( R.drawable.main_liked );
		      			}
		      		}
				}
			});
	        
	        // Comment Button
	        Button mBtnComment = (Button) itemView.findViewById(R.id.btnComment);
	        Button mBtnComments = (Button) itemView.findViewById(R.id.btnComments);
	        String Comments = arSrc.get(position).Comments;
            mBtnComments.setText( Comments );
	        
	        mBtnComment.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
						Fragment CommentsListfragment = new CommentsList();
						
						Bundle CommentsListbundle = new Bundle();
						CommentsListbundle.putString("mem_id", arSrc.get(position).Id);
						CommentsListbundle.putString("photo_id", String.valueOf(arSrc.get(position).PhotoId));
						CommentsListbundle.putString("keyboard_mode", "1");
						
						CommentsListfragment.setArguments(CommentsListbundle);
						
						replaceSlideFragment(CommentsListfragment);
		      		}
				}
			});
	        
			// Follow Button
	        mBtnFollow.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
		      			// mPos must be set before addFollow, because its callback writes CF on
		      			// mArticle.get(mPos).
		      			mPos = position;
		      			startProgressbar();
		      			addFollow(arSrc.get(position).Id);
		      			
		      			// The button switch happens before the reply; on failure the callback
		      			// writes CF back to "false" and the rebuild shows Follow again.
		      			mBtnFollow.setVisibility(View.GONE);
						mBtnFollowing.setVisibility(View.VISIBLE);
		      		}
				}
			});
	        
			// Following Button
	        mBtnFollowing.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
		      		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
		      			// Unfollow mirrors follow: mPos first, a local switch, and on failure the
		      			// callback writes CF back to "true".
		      			mPos = position;
		      			startProgressbar();
		      			addFollowing(arSrc.get(position).Id);
		      			
		      			// The local switch is only provisional until onAddFollowingComplete
		      			// rewrites CF.
		      			mBtnFollowing.setVisibility(View.GONE);
						mBtnFollow.setVisibility(View.VISIBLE);
		      		}
				}
			});
	        
			// VC(Video Chat) Button
	        mBtnVC.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	        		if ( mIsMember == false ){
						Intent intent = new Intent(mContext, Login.class);
						startActivityForResult(intent, LOGIN_RESULT);
						getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
		      		}else{
		      			// Target id and name are kept in fields because VideoChatCheck and its
		      			// callback read them, not parameters.
		      			mSFID = arSrc.get(position).Id;
		      			mSFNAME = arSrc.get(position).Name;
		      			startProgressbar();
		      			VideoChatCheck();
		      		}
				}
			});

		    // The pager needs the view attached to the container before it is returned as the page
		    // key.
		    container.addView(itemView);
		   
            return itemView;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same LinearLayout that instantiateItem returned.
            container.removeView((LinearLayout) object);
        }
    }
	
	// Like
	private boolean likePhoto( String pid )
	{
		// The listener is set on the shared mHttpPost before connecting; a later unlike or follow
		// call replaces it on this same object.
		mHttpPost.setOnLoadCompleteListener(onLikePhotoComplete);
		
		// Resets the shared result fields so a stale success from another request cannot be read
		// as this one.
		mRet = false;
		mErrMsg = null;
		
		// Only photo_id is sent; pid already holds the decimal text of the Article's PhotoId.
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/likes/like", mPostParam);
		
		// Returns the flag as it stands right after connect; the outcome is handled in
		// onLikePhotoComplete.
		return mRet;
	}
	
	/**
	 * On code 0 stores the returned likes count if present, then on the UI thread marks the
	 * Article at mPos as liked with that count; any failure shows a toast.
	 */
	WNHttpPost.OnLoadCompleted onLikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if( bSuccess == true ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 ){
						// If the reply has no likes field, mLikes keeps the count from an earlier
						// reply and that value is written to the Article.
						if ( json.has("likes") ) {
							mLikes = json.getInt("likes");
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
			
			if( getActivity() == null )
			{
				return;
			}
			
			// The spinner is closed in both branches.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					// On failure the Article is left unchanged; the drawable already switched by
					// the click stays until the next rebuild redraws the cell from the Article.
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else{
						((Article) mArticle.get(mPos)).setLikes(String.valueOf(mLikes));
						((Article) mArticle.get(mPos)).setLikesCheck(true);
						
						// Triggers the full page rebuild, which draws the new count and the liked
						// drawable.
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	// Unlike
	private boolean unlikePhoto( String pid )
	{
		// Same flow as likePhoto, with onUnlikePhotoComplete listening.
		mHttpPost.setOnLoadCompleteListener(onUnlikePhotoComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/likes/unlike", mPostParam);

		return mRet;
	}
	
	/**
	 * Mirror of onLikePhotoComplete: on success stores the count and clears LikesCheck on the
	 * Article at mPos.
	 */
	WNHttpPost.OnLoadCompleted onUnlikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if( bSuccess == true ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 ){
						if ( json.has("likes") ) {
							mLikes = json.getInt("likes");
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
			
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else{
						((Article) mArticle.get(mPos)).setLikes(String.valueOf(mLikes));
						((Article) mArticle.get(mPos)).setLikesCheck(false);
						
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	// Add Follow
	private boolean addFollow(String mFID)
	{
		// Sends the target member id to the follow endpoint; onAddFollowComplete settles the CF
		// value of the Article at mPos.
		mHttpPost.setOnLoadCompleteListener(onAddFollowComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/follow/regist", mPostParam);

		return mRet;
	}
	
	/**
	 * The follower count is read only when present and its value is not kept; success depends only
	 * on code 0.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if( bSuccess == true ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 ){
						// getInt here can still throw if the field is not a number, which sends
						// control to the JSONException handler with mRet false.
						if ( json.has("st_followers") ) {
							json.getInt("st_followers");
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
			
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					// Failure writes CF back to "false" so the rebuilt cell shows Follow again;
					// success confirms "true".
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						((Article) mArticle.get(mPos)).setCF("false");
						// The rebuild must run before the toast so the cell matches the stored
						// state right away.
						mAdapter.notifyDataSetChanged();
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else{
						((Article) mArticle.get(mPos)).setCF("true");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	// Add Following
	private boolean addFollowing(String mFID)
	{
		// Counterpart of addFollow, posting to the unregister endpoint with the same single mem_id
		// parameter.
		mHttpPost.setOnLoadCompleteListener(onAddFollowingComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/follow/unregist", mPostParam);

		return mRet;
	}
	
	/**
	 * Mirror of onAddFollowComplete: failure writes CF back to "true", success stores "false".
	 */
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if( bSuccess == true ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if( nCode == 0 ){
						if ( json.has("st_followers") ) {
							json.getInt("st_followers");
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
			
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					// Each branch writes CF before the rebuild, because getItemPosition forces
					// every page to redraw from Article data.
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						((Article) mArticle.get(mPos)).setCF("true");
						mAdapter.notifyDataSetChanged();
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else{
						((Article) mArticle.get(mPos)).setCF("false");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	// Selfieswap check
	private boolean SelfieswapCheck( String fid )
	{
		// Asks the server about swap eligibility and state for the member;
		// onSelfieswapCheckComplete then decides which dialog or screen follows.
		String mFID = fid;
		mRet = false;
		mErrMsg = null;
		
		// A fresh request object, so the listener on the shared mHttpPost is not disturbed.
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onSelfieswapCheckComplete);
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		
		// The reply is matched to its row through mPos, which the tapped button set before this
		// call.
		httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/swapped_check", mPostParam);
		
		return mRet;
	}
	/**
	 * Picks the next step from three server fields; a transport failure leaves mRet false and only
	 * a toast is shown.
	 */
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Defaults used when swapped_check is missing: "N", "N", "0". A success reply without
			// it therefore takes the no-selfie branch.
			String bSelfieswapCheckSelfie = "N";
			String bSelfieswapCheckPayment = "N";
			String bSelfieswapCheck = "0";
			
			if ( bSuccess ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ){
						// is_selfie and is_payment are read only when swapped_check is present,
						// and all three come from the same reply.
						if ( json.has("swapped_check") ){
							bSelfieswapCheckSelfie = json.getString("is_selfie");
							bSelfieswapCheckPayment = json.getString("is_payment");
							bSelfieswapCheck = json.getString("swapped_check");
						}
						mRet = true;
					}else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Final copies are required so the UI-thread Runnable can read them.
			final String mSelfieswapCheckSelfie = bSelfieswapCheckSelfie;
			final String mSelfieswapCheckPayment = bSelfieswapCheckPayment;
			final String mSelfieswapCheck = bSelfieswapCheck;
			
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( mRet == false ){
						if( mErrMsg == null ){
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						
					}else{
						// Without a selfie the user is sent to the camera; with a selfie but no
						// payment, the purchase options open.
						if ( mSelfieswapCheckSelfie.equals("N") ){
				        	String msg = getString(R.string.selfieswap_request_no_selfie);
			    			showSelfieswapNoSelfieAlert(msg, false);
				        }else if ( mSelfieswapCheckSelfie.equals("Y") && mSelfieswapCheckPayment.equals("N") ){
				        	String msg = getString(R.string.selfieswap_request_no_payment);
			    			showSelfieswapNoPaymentAlert(msg, false);
				        }else if ( mSelfieswapCheckSelfie.equals("Y") && mSelfieswapCheckPayment.equals("Y") ){
							if ( mSelfieswapCheck.equals("1") ){
								// already requested: nothing to do
							}else if ( mSelfieswapCheck.equals("0") ){
								// When the don't-show preference is true the camera opens
								// directly; otherwise the alert explains first and can set that
								// preference.
								boolean bUpdateSwapmessage = mPref.getBoolean( "b_swapmessagedontshow_update", false);
								if ( bUpdateSwapmessage == true ){
									SelfieswapStart( ((Article) mArticle.get(mPos)).Id );
								}else{
									String msg = getString(R.string.selfieswap_request_alert);
					    			showSelfieswapAlert(msg, false, ((Article) mArticle.get(mPos)).Id);
								}
							}else if ( mSelfieswapCheck.equals("2") ){
								// The accept message is the string resource formatted with the
								// poster's name from the Article at mPos.
								String msg = String.format(getString(R.string.selfieswap_request_accept_alert), ((Article) mArticle.get(mPos)).Name);
				    			showSelfieswapAcceptAlert(msg, false, ((Article) mArticle.get(mPos)).Id );
							}
				        }
						
						((Article) mArticle.get(mPos)).setCheckSwapped(mSelfieswapCheck);
						// Stores the server's swap state on the Article and rebuilds, so the
						// matching swap button appears.
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	// Show Selfieswap No Selfie Alert
    private void showSelfieswapNoSelfieAlert(String message, boolean exit) {
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // set alert message
        builder.setMessage(message);
        // The only button closes the dialog and opens the camera screen with a slide-up animation.
        builder.setPositiveButton( getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				
				// Uses mContext, the activity captured in onCreateView, as the intent's context.
				Intent intent = new Intent(mContext, BottomCamera.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		});
        builder.create().show();
    }
    
	// Show Selfieswap No Payment Alert
    private void showSelfieswapNoPaymentAlert(String message, boolean exit) {
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // set alert message
        builder.setMessage(message);
        // Three choices: close, or open one of two purchase screens, both sliding in from the
        // right.
        builder.setNegativeButton( getString(R.string.global_popup_close), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
        // Neutral opens the premium purchase screen.
        builder.setNeutralButton( getString(R.string.global_popup_premium), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
        // Positive opens the VIP purchase screen.
        builder.setPositiveButton( getString(R.string.global_popup_vip), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				Intent intent = new Intent(mContext, VipPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
        builder.create().show();
    }
    
	// Selfieswap Start
	private void SelfieswapStart( String fid )
	{
		// Opens the swap camera with only fid, unlike SelfieswapAcceptStart, which also sends
		// swap_order.
		String mFID = fid;
		
		// Uses mContext and getActivity() together, so the fragment must still be attached.
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}
	
    /**
     * Both buttons start the swap; only the positive one also stores the don't-show preference, so
     * later checks skip this dialog.
     */
    private void showSelfieswapAlert(String message, boolean exit, final String fid) {
    	final String mFID = fid;
    	
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.global_notify) );
        // set alert message
        builder.setMessage(message);
        // Note the label swap: the negative button uses the neutral string, the positive one the
        // negative string.
        builder.setNegativeButton( getString(R.string.selfieswap_request_alert_neutral), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
    			SelfieswapStart(mFID);
			}
		});
        // The preference is written and committed before the camera opens, so the next check in
        // onSelfieswapCheckComplete already sees it.
        builder.setPositiveButton( getString(R.string.selfieswap_request_alert_negative), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				// commit writes the value synchronously, so it is stored before SelfieswapStart
				// runs.
				SharedPreferences.Editor editor = mPref.edit();
        		editor.putBoolean("b_swapmessagedontshow_update", true);
        		editor.commit();
        		
    			SelfieswapStart(mFID);
			}
		});
        builder.create().show();
    }
    
	// Selfieswap Accept Start
	private void SelfieswapAcceptStart( String fid )
	{
		// Same camera screen as SelfieswapStart, with swap_order "2" added.
		String mFID = fid;

		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		// Extra sent only on the accept path.
		intent.putExtra("swap_order", "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}
	
    /**
     * One OK button opens the accept camera; when exit is true the host activity is also finished.
     */
    private void showSelfieswapAcceptAlert(String message, final boolean exit, final String fid) {
    	final String mFID = fid;
    	
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.global_notify) );
        // set alert message
        builder.setMessage(message);
        builder.setNegativeButton( getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
    			SelfieswapAcceptStart(mFID);
    			// Callers in this class pass false, so the activity stays open.
    			if ( exit ) {
    				getActivity().finish();
    			}
			}
		});
        builder.create().show();
    }
	
	/**
	 * Holds one parsed feed entry as plain fields; text fields hold decoded strings or empty
	 * strings, and CF and CB hold "true" or "false".
	 */
	class Article
	{
		// Main Variables
        String Id;
        String Name;
        String Photo;
        String Video;
        int PhotoId;
        String Os;
        String Kind;
        String Likes;
        Boolean LikesCheck;
        String Comments;
        String Comment;
        String Tag;
        String Address;
        String IDimg;
        String Country;
        String CheckSwapped;
        /**
         * Follow state as text; the adapter compares it with "true" and the follow callbacks write
         * "true" or "false".
         */
        String CF;
        String CB;
        String Distance;
        String RegDate;
        
        /**
         * Stores each argument as given; cleanup such as replacing "null" text happens during
         * parsing.
         */
        Article(String sId, String sName, String sPhoto, String sVideo, int sPhotoId, String sOs, String sKind, String sLikes, Boolean sLikesCheck, String sComments, String sComment, String sTag, String sAddress, String sIDimg, String sCountry, String sCheckSwapped,
        		String sCF, String sCB, String sDistance, String sRegDate)
        {
            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Video = sVideo;
            PhotoId = sPhotoId;
            Os = sOs;
            Kind = sKind;
            Likes = sLikes;
            LikesCheck = sLikesCheck;
            Comments = sComments;
            Comment = sComment;
            Tag = sTag;
            Address = sAddress;
            IDimg = sIDimg;
            Country = sCountry;
            CheckSwapped = sCheckSwapped;
            CF = sCF;
            CB = sCB;
            Distance = sDistance;
            RegDate = sRegDate;
        }
        
        /**
         * Mutators used by the request callbacks before they rebuild the pager.
         */
        public void setLikes(String likes){
        	Likes = likes;
        }
        
        public void setLikesCheck(Boolean likescheck){
        	LikesCheck = likescheck;
        }
        public void setCheckSwapped(String checkswapped){
        	CheckSwapped = checkswapped;
        }
        public void setCF(String cf){
        	CF = cf;
        }
	}

	// Show photo menu
	private void displayPhotoMenu(int pos)
	{
		// Download
		mSharePath = null;
		// Clears the previous share state so a path or pending share from an earlier post is not
		// reused.
		mPendingShare = null;
		// The download starts as soon as the menu opens so the file may be ready before a choice
		// is made. Kind "0" or "1" downloads the photo URL, any other value the video URL.
		mDownloadTask = new DownloadFileAsync();
      	// mShareKind is copied from the tapped Article just before this call.
      	if ( mShareKind.equals("0") || mShareKind.equals("1") ){
  	    	mDownloadTask.execute(mSharePhotoUrl);
      	}else{
      		mDownloadTask.execute(mShareVideoUrl);
      	}
      	
		// Five entries, compared later by their text; the last one, cancel, matches no branch and
		// just closes the menu.
		ArrayList<String> menuList = new ArrayList<String>();
		
		menuList.add( getString(R.string.profile_settings_facebook) );
		menuList.add( getString(R.string.profile_settings_twitter) );
		menuList.add( getString(R.string.profile_settings_instagram) );
		menuList.add( getString(R.string.profile_settings_link) );
		menuList.add( getString(R.string.profile_settings_cancel) );

		// Final array so the click listener can look up the chosen label by index.
		final String[] dialog_list = menuList.toArray( new String[menuList.size()] );
		AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
		dialog.setItems( dialog_list, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is matched by its label text, not by position.
				String dw = dialog_list[which];
				
				// The file-based shares run at once when the path is ready; otherwise they wait
				// for the download through shareAfterDownload.
				if ( dw.equals( getString(R.string.profile_settings_facebook) ) ) {
					// Share Facebook
					if ( mSharePath == null ){
						shareAfterDownload(dw);
					}else{
						FacebookShare();
					}
				} else if ( dw.equals( getString(R.string.profile_settings_twitter) ) ) {
					// Share Twitter
					TwitterShare();
				} else if ( dw.equals( getString(R.string.profile_settings_instagram) ) ) {
					// Share Instagram
					if ( mSharePath == null ){
						shareAfterDownload(dw);
					}else{
						InstagramShare();
					}
				} else if ( dw.equals( getString(R.string.profile_settings_link) ) ) {
					// Share Link
					String url = "http://www.photoapp.example/ss/" + mSharePid;
					// The link choice needs no download: it copies the page URL built from
					// mSharePid to the clipboard and shows a toast.
					ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
					clip.setText( url );
					
					Toast.makeText(getActivity(), getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
				}
				
				// The menu closes after every choice, including the ones still waiting for the
				// download.
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}
	
	/**
	 * Records which share to run when the file arrives. If the current task has finished, which
	 * here means it failed since mSharePath is still null, a new download starts; a running one is
	 * left to finish.
	 */
	private void shareAfterDownload(String target)
	{
		// Stored before any restart so onPostExecute of the new task finds it.
		mPendingShare = target;
		// A pending or running task will deliver its result to onPostExecute, which reads
		// mPendingShare.
		if ( mDownloadTask.getStatus() == AsyncTask.Status.FINISHED ){
			mDownloadTask = new DownloadFileAsync();
			if ( mShareKind.equals("0") || mShareKind.equals("1") ){
				mDownloadTask.execute(mSharePhotoUrl);
			}else{
				mDownloadTask.execute(mShareVideoUrl);
			}
		}
	}
	
	/**
	 * Sends a text share of the formatted message and the post URL; a resolver whose package name
	 * starts with the given prefix is pinned, and otherwise the system picks the target.
	 */
	private void TwitterShare(){
		String message;

      	// Kind "0" or "1" uses the photo message, any other kind the video message, each formatted
      	// with the poster's name.
      	if ( mShareKind.equals("0") || mShareKind.equals("1") ){
      		message = String.format( getString(R.string.global_sns_share_photo), mShareName );
      	}else{
      		message = String.format( getString(R.string.global_sns_share_video), mShareName );
      	}
      	
		// The same page URL form is used by the link, Facebook and Twitter shares.
		String url = "http://www.photoapp.example/ss/" + mSharePid;
	    
		//Create intent
	    Intent intent = new Intent();
	    // ACTION_SEND with text/plain lets any app that accepts shared text handle it.
	    intent.setAction(Intent.ACTION_SEND);
	    
	    // Tweet : Passing the message to be tweeted
	    intent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
	    intent.setType("text/plain");
	    
	    // Prefer the Twitter app if installed
	    boolean AppFound = false;
        // Package names are lowercased before the prefix test, and the first match wins.
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
                intent.setPackage(info.activityInfo.packageName);
                AppFound = true;
                break;
            }
	    // Without a pinned package, startActivity goes through normal intent resolution.
	    startActivity(intent);
	}
	
	/**
	 * Sends the downloaded file as a file Uri stream; it requires mSharePath to be set, so callers
	 * reach it only after the download finished.
	 */
	private void InstagramShare(){
		// A null mSharePath would make new File throw, which is why displayPhotoMenu and
		// onPostExecute check it first.
		File media = new File(mSharePath);
	    Uri uri = Uri.fromFile(media);

	    Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_SEND);
    	
    	// MIME type follows the same kind split as the download: "0" or "1" image, otherwise
    	// video.
    	if ( mShareKind.equals("0") || mShareKind.equals("1") ){
    		intent.setType("image/*");
    		intent.putExtra(Intent.EXTRA_STREAM, uri);
      	}else{
      		intent.setType("video/*");
      		intent.putExtra(Intent.EXTRA_STREAM, uri);
      	}

        // Prefer the Instagram app if installed
        boolean AppFound = false;
        // A matching package is pinned as in TwitterShare; otherwise normal resolution applies.
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
            if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
                intent.setPackage(info.activityInfo.packageName);
                AppFound = true;
                break;
            }
        startActivity(intent);
	}
	
	/**
	 * For video kinds registers the downloaded file in the media store and attaches it; photo
	 * kinds share only text and the page URL. Without a matching app it opens the web share page
	 * instead.
	 */
	private void FacebookShare(){
		
		Uri uri = null;
		
		// A video media row is inserted pointing at mSharePath with type video/mp4; the Uri that
		// insert returns becomes the stream for video shares.
		ContentValues content = new ContentValues(4);
	    content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
	    content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	    content.put(MediaStore.Video.Media.DATA, mSharePath);
	    ContentResolver resolver = getActivity().getBaseContext().getContentResolver();
	    uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

		String message;
		
      	if ( mShareKind.equals("0") || mShareKind.equals("1") ){
      		message = String.format( getString(R.string.global_sns_share_photo), mShareName );
      	}else{
      		message = String.format( getString(R.string.global_sns_share_video), mShareName );
      	}
      	
		String url = "http://www.photoapp.example/ss/" + mSharePid;
	    
	    Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // Photo kinds put message and URL in the subject and the URL in the text; video kinds add
        // the media stream.
        if ( mShareKind.equals("0") || mShareKind.equals("1") ){
        	intent.setType("text/plain");
        	intent.putExtra(Intent.EXTRA_SUBJECT, message + " " + url);
		    intent.putExtra(Intent.EXTRA_TEXT, url);
      	}else{
      		intent.setType("video/*");
      		intent.putExtra(Intent.EXTRA_SUBJECT, message);
		    intent.putExtra(Intent.EXTRA_TEXT, url);
		    intent.putExtra(Intent.EXTRA_STREAM,uri);
      	}

        // Becomes true only when a resolver package starts with the prefix checked below.
        boolean fbAppFound = false;

        // Same first-match prefix search as the other share methods.
        List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        intent.setPackage(info.activityInfo.packageName);
                        fbAppFound = true;
                        break;
                }

        // The fallback replaces the send intent with a view intent for the web share page, with
        // the post URL appended as its u parameter.
        if (!fbAppFound) {
                String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+ url;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }        
        // Starts whichever intent was chosen above.
        startActivity(intent);
	}
	
	
	/**
	 * Downloads one URL into the thumbnail directory, returning the local path or null, and hands
	 * the result to any share waiting for it.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
              super.onPreExecute();
              // The spinner stays until onPostExecute of the current task closes it.
              startProgressbar();
        }
	  
        /**
         * Runs off the UI thread; any exception during connect, read or write returns null.
         */
        @Override
        protected String doInBackground(String... aurl) {
        	InputStream is = null;
        	FileOutputStream outStream = null;
        	try {
    	        // Only the first URL argument is used.
    	        String VideoURL = aurl[0];
    	        URL url = new URL(VideoURL);
    	        
    	        // The file name is the text after the last slash: a URL ending in "/a/clip.mp4" is
    	        // saved as "clip.mp4" in THUMBNAIL_DIR, replacing any file of that name.
    	        String fileName = VideoURL.substring(VideoURL.lastIndexOf('/') + 1);
    	        String sharePath = WNUtility.THUMBNAIL_DIR + File.separator + fileName;
    	        
    	        WNUtility.log("async=" + sharePath);
    	 
    	        URLConnection ucon = url.openConnection();
    	        // Read timeout 5 seconds, connect timeout 30 seconds.
    	        ucon.setReadTimeout(5000);
    	        ucon.setConnectTimeout(30000);

    	        is = ucon.getInputStream();
    	        BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
    	
    	        // Creating the output file fails if THUMBNAIL_DIR does not exist, and that
    	        // exception also leads to null.
    	        outStream = new FileOutputStream(sharePath);
    	        byte[] buff = new byte[5 * 1024];
    	
    	        int len;
    	        // Copies in 5 KB chunks until read returns -1 at end of stream.
    	        while ((len = inStream.read(buff)) != -1)
    	        {outStream.write(buff, 0, len);}
    	
    	        outStream.flush();
    	        outStream.close();
    	        inStream.close();
    	        // Returned only after the whole stream is written and closed.
    	        return sharePath;
            } catch (Exception e) {
            } finally {
            	// The finally block closes the raw streams on every path, including failures
            	// partway through.
            	WNUtility.closeQuietly(outStream);
            	WNUtility.closeQuietly(is);
            }
	 
	        // Reached only after an exception; onPostExecute treats null as a failed download.
	        return null;
        }
        /**
         * Runs on the UI thread with the path or null.
         */
        @Override
        protected void onPostExecute(String sharePath) {
              // A task replaced by shareAfterDownload returns here without touching the spinner or
              // share state, so only the newest download counts.
              if ( this != mDownloadTask ) return;
              stopProgressbar();
              mSharePath = sharePath;
              // The pending share is read and cleared in one step so it runs at most once.
              String pending = mPendingShare;
              mPendingShare = null;
              // With no waiting share the path is just kept for a later menu choice.
              if ( pending == null || getActivity() == null ) return;
              // A failed download with a waiting share shows the generic error; the pending label
              // picks Facebook or Instagram otherwise.
              if ( sharePath == null ){
                  Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
              }else if ( getString(R.string.profile_settings_facebook).equals(pending) ){
                  FacebookShare();
              }else if ( getString(R.string.profile_settings_instagram).equals(pending) ){
                  InstagramShare();
              }
        }
	}

	
	/**
	 * Shows at most one spinner; calls while one is visible do nothing.
	 */
	public void startProgressbar(){		
		// Because of this check, a stop call closes the spinner no matter how many starts came
		// before it.
		if (mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage( getString(R.string.global_wait) );
			// Cancelable by back press; the cancel listener interrupts mThread if it is alive and
			// forgets the dialog.
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// mThread is null unless something assigns it, in which case nothing is
					// interrupted.
					if( mThread != null && mThread.isAlive() ) {
						mThread.interrupt();
					}
					
					// Clearing the reference lets the next start create a new dialog.
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	
	/**
	 * Safe to call with no dialog showing; it dismisses and forgets the current one.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	// GPS Update
	private boolean gpsupdate()
	{
		// Sends the stored location values; onGpsUpdateComplete reads is_display from the reply
		// into mDisplay.
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onGpsUpdateComplete);
		
		// Resets the location flag only; the shared mErrMsg is also cleared and may be overwritten
		// by another callback.
		mGpsRet = false;
		mErrMsg = null;
		
		// The field map is cleared, but the local map declared next is the one filled and sent.
		mPostParam.clear();
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		String country = mPref.getString("country", "");
		String city = mPref.getString("city", "");

		mPostParam.put("longit", "" + longit);
		mPostParam.put("latit", "" + latit);
		mPostParam.put("localcode", "" + localcode);
		mPostParam.put("country", "" + country);
		mPostParam.put("city", "" + city);
		
		httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/gps_update", mPostParam);
		
		return mRet;
	}
	
	/**
	 * On code 0 reads is_display, with "N" when the field is missing or "null", and hands it to
	 * the UI thread through mUpdateMap.
	 */
	WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if ( bSuccess ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ){
						mGpsRet = true;
						String sDisplay = "N";
						
						// An is_display value of "Y" arrives as "Y" after decoding; missing or
						// "null" keeps "N".
						if ( json.has("is_display") ) {
							sDisplay = json.getString("is_display");
							if(!sDisplay.equals("null")){
								sDisplay = URLDecoder.decode(sDisplay);
							}else{
								sDisplay = "N";
							}
						}
						
						// Stored in the map first because the UI-thread Runnable reads it later.
						mUpdateMap.put("Display", sDisplay );
					}else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				mGpsRet = false;
				mErrMsg = result;
			}

			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( mGpsRet == false ){
						if( mErrMsg == null ){
							mErrMsg = getString(R.string.global_occur_error);
						}
					}else{
						// Only a successful update changes mDisplay; failures keep its old value,
						// so the hidden-feed alert logic keeps its last known flag.
						mDisplay = mUpdateMap.get("Display");
					}
				}
			});
		}
	};
	
	// VC(Video Chat)
	private boolean VideoChatCheck(){
		
		// Resets the shared result fields before asking whether video chat with mSFID is possible.
		mRet = false;
		mErrMsg = null;
		
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onVideoChatCheckComplete);
		
		mPostParam.clear();
		// mSFID must already be set by the VC button; it is the only parameter sent.
		mPostParam.put("mem_id", mSFID);
		
		httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/opentok/vc_check", mPostParam);
		
		return mRet;
	}
	
	// VC(Video Chat) Check
	WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
		// Stores the server's check value on code 0; on the UI thread, "Y" opens the video chat
		// screen with the target's id and name, and any other value shows a dialog naming the
		// target.
		@Override
		public void onResult(boolean bSuccess, String result) {
			if ( bSuccess ){
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ){
						String sCheck = json.getString("check");
						mVideoChatMap.put("check", sCheck);
						mRet = true;
					}else{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch ( JSONException e ){
					e.printStackTrace();
				}
			}
			
			if( getActivity() == null )
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					stopProgressbar();
					
					if (mRet == false) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						
					}else{
						
						// The check value must be a non-null string; getString on a present field
						// returns its text, so comparing with "Y" is direct.
						if ( mVideoChatMap.get("check").equals("Y") ){
			      			Intent intent = new Intent(mContext, PublishActivity.class);
							intent.putExtra("mem_id", mSFID);
							intent.putExtra("mem_name", mSFNAME);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			      		}else{
				      		// The dialog text is the vc_someone_else string formatted with
				      		// mSFNAME.
				      		String msg = String.format(getString(R.string.vc_someone_else), mSFNAME);
				      		showVCCheckDialog(msg, false);
			      		}
					}
				}
			});
		}
	};
	
	// Video Chat Alert
    private void VideoChatCheckRequest(String message, boolean exit) {
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // set alert message
        builder.setMessage(message);
        // Yes shows the spinner and runs VideoChatCheck again with the same mSFID; No only closes
        // the dialog.
        builder.setNegativeButton( getString(R.string.global_yes), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				startProgressbar();
				VideoChatCheck();
			}
		});
        // The positive slot holds the No choice.
        builder.setPositiveButton( getString(R.string.global_no), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
        builder.create().show();
    }
    
	// Display Alert
    private void showMainHiddenAlert(String message, boolean exit) {
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // set alert message
        builder.setMessage(message);
        // Later only closes; Yes opens the display purchase screen sliding in from the right.
        builder.setNegativeButton( getString(R.string.global_later), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
        // The purchase screen is opened with mContext, the activity captured in onCreateView.
        builder.setPositiveButton( getString(R.string.global_yes), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				Intent intent = new Intent(mContext, DisplayPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
        builder.create().show();
    }
    
	// VC(Video Chat) Check
    private void showVCCheckDialog(String message, boolean exit) {
        // build alert dialog
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        // set alert message
        builder.setMessage(message);
        // Information only: the single OK button closes the dialog.
        builder.setNegativeButton( getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
        builder.create().show();
    }

	/**
	 * Delegates navigation to the parent container with true as the second argument; the parent
	 * must be a BaseContainerFragment, otherwise the cast throws.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	/**
	 * Same delegation as replaceSlideFragment, using the container's downward variant.
	 */
	private void replaceDownFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceDownFragment(fragment, true);
	}
	
	/**
	 * Exchange variant of the slide replacement, with true passed as the second argument.
	 */
	@SuppressWarnings("unused")
	private void replaceSlideExchangeFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideExchangeFragment(fragment, true);
	}
	
	/**
	 * Slide replacement that also passes a tag to the container along with the fragment.
	 */
	@SuppressWarnings("unused")
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	
}
