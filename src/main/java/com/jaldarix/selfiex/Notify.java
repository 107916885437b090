/*
 * Shows the signed-in member's notifications in a pull-to-refresh ListView and turns taps on rows
 * into screen changes, follow changes, swap flows or a video-chat check. onCreateView takes the
 * member id and key from the stored access key, then readArticle posts a page request whose JSON
 * reply onReadArticleComplete parses into Article rows for ArticleAdapter. Scrolling to the last
 * row while more pages remain reads the next page, and flags in SharedPreferences make onResume
 * reload from page one. Follow, unfollow and video-chat requests each use their own WNHttpPost but
 * share mRet, mErrMsg and mPostParam with the list read, and every completion handler posts its UI
 * work with runOnUiThread. Camera, gallery and crop results return through onActivityResult, which
 * chains a square crop and then opens the write or swap screen.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must sit inside a BaseContainerFragment, because back navigation and every row tap that opens a
 * fragment cast getParentFragment() to that type.
 */
public class Notify extends Fragment{
	
	private Button mBtnBack;
	
    private ListView mListNotify;
	private ArticleAdapter mAdapter;
    
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	
    /**
     * Backing list for mAdapter; the adapter holds this same object, so rows appear by adding here
     * and calling notifyDataSetChanged. It is changed only inside runOnUiThread runnables and in
     * readArticle, whose callers all run on the UI thread.
     */
    private ArrayList<Article> mArticle;
    
    /**
     * Empty-state text, shown only after a successful read leaves the adapter with no rows.
     */
    private TextView mTxtAlert;
    
    /**
     * Field 0 of the access key; sent as mem_id with each list read, used to hide follow buttons
     * on the member's own rows and passed as fid when a like row's photo is tapped.
     */
    private String mID;
    private String mName;

    /**
     * Created once in onCreateView; readArticle installs onReadArticleComplete on it again before
     * each request.
     */
    private WNHttpPost		 	mHttpPost;
    
    /**
     * Shared error text. Every request builder resets it to null, a completion sets it to the
     * server's msg or the failure result, and the UI step falls back to global_occur_error when it
     * is still null.
     */
    private String				mErrMsg;
    private Activity 			mContext;
    private ProgressBar			mProgressbar;
    
    /**
     * Field 1 of the access key, passed with the member id to every WNHttpPost.connect call.
     */
    private String				mAccessKey;
    /**
     * Read modes. readArticle keeps the chosen one in mReadMode so the completion knows whether to
     * prepend or append rows, hide the footer spinner or stop the swipe spinner.
     */
    private final int			MODE_NONE			= 99;
	private final int			MODE_READ			= 0;
	private final int			MODE_READ_REFRESH 	= 1;
	private final int			MODE_READ_MORE		= 2;

	/**
	 * Stays MODE_NONE until the first readArticle call.
	 */
	private int					mReadMode			= MODE_NONE;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; each must be distinct
	 * because one switch dispatches on them.
	 */
	private final int	SELFIESWAP_FROM_CAMERA			= 10;
	private final int	PHOTO_FROM_CAMERA				= 11;	
	private final int	PHOTO_FROM_GALLERY				= 12;
	private final int	CROP_FROM_CAMERA				= 13; 
	private final int	SELFIESWAP_CROP_FROM_CAMERA		= 14;
	
	private final int	SELFIESWAPACCEPT_FROM_CAMERA			= 15;
	private final int	SELFIESWAPACCEPT_CROP_FROM_CAMERA		= 16;

	/**
	 * Pixel sizes for the profile and photo images, set in onCreateView and applied as layout
	 * params in getView.
	 */
	private int   mPWidth;
	private int   mPHeight;
	private int   mIVWidth;
	private int   mIVHeight;
	
	/**
	 * Values of each row's "kind" field. onReadArticleComplete keeps only kinds named in its
	 * switch and drops the rest; getView picks buttons and click actions from the same values.
	 */
	private final int		NOTIFY_FACEHISTORY_ALERT				= 120;
	private final int		NOTIFY_FACEHISTORY_MISSED_ALERT			= 121;
	
	private final int		NOTIFY_VIP_ALERT						= 130;
	private final int		NOTIFY_VIP_48_ALERT						= 131;
	private final int		NOTIFY_VIP_24_ALERT						= 132;
	
	private final int		NOTIFY_PHOTO_LIKE						= 200;
	private final int		NOTIFY_PHOTO_COMMENT					= 210;
	private final int		NOTIFY_SWAP_REGIST						= 220;
	private final int		NOTIFY_SWAP_CHECK						= 222;
	private final int		NOTIFY_SWAP_CHECK_LATER					= 223;
	private final int		NOTIFY_INVITE_JOIN						= 240;
	private final int		NOTIFY_ADMIN							= 260;
	private final int		NOTIFY_SWAP_WITH_ME_APPROVAL			= 270;
	private final int		NOTIFY_SWAP_WITH_ME_EXPIRED				= 280;
	private final int		NOTIFY_VC_REQUEST						= 290;

	/**
	 * Swap id of the last tapped or bound swap row.
	 */
	private String 		mSwapID;
	private String  	mSwapID2;
	/**
	 * Shared success flag for whichever request completed last; each request builder sets it false
	 * and its completion sets it true only on code 0.
	 */
	private boolean	    mRet = false;
	/**
	 * Member of the tapped swap-check row, sent as fid to SwapRequest; mFID2 holds the member of a
	 * swap-accept row and goes to SwapCamera and SwapAccept.
	 */
	private String 		mFID = "";
	private String 		mFID2 = "";
	
	/**
	 * Member id and name of the tapped video-chat row, read by onVideoChatCheckComplete to open
	 * the call or build its dialog text.
	 */
	private String 		mSFID = "";
	private String 		mSFNAME = "";

	/**
	 * One parameter map reused by every request; each builder clears it before filling it.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Holds the "check" value from the last successful vc_check reply.
	 */
	private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();
    
    /**
     * At most one dialog exists; null means none is showing.
     */
    private ProgressDialog		mProgDlg = null;		// 처리중 알림
	private Thread				mThread = null;
	/**
	 * Starts true, so no paging happens before a successful read sets it from "b_end".
	 */
	private boolean				mIsEnd = true;
	
	/**
	 * Preferences file holding b_swapview_update and b_swapaccept_update, read in onResume, and
	 * b_notify_update, written after a successful read.
	 */
	private SharedPreferences mPref = null;
	
	/**
	 * Page number last reported by the server; a MODE_READ_MORE read asks for this plus one.
	 */
	private int 				mCurrentPage = 0;
	private String 				mProfileName= "SelfieSwap";
	
	
	/**
	 * A public no-argument constructor lets the framework recreate the fragment.
	 */
	public Notify(){}
	/**
	 * Set by the scroll listener before a next-page read and cleared in the read completion, which
	 * keeps a second page read from starting.
	 */
	private boolean				mIsLoading = false; 
	
	/**
	 * A pull calls readArticle(MODE_READ); the completion stops this spinner only in that mode.
	 */
	SwipeRefreshLayout 			mPullRefreshScrollView;
	/**
	 * Image URI shared across the capture, gallery and crop steps; the crop intent writes its
	 * result back to the same URI through its "output" extra.
	 */
	private Uri					mPhotoUri = null;
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notify, container, false);
		
		// Sends one screen-view hit named "Noti List" to the app tracker each time the view is
		// built.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
		        ApplicationController.TrackerName.APP_TRACKER);
		    t.setScreenName("Noti List");
		    t.send(new HitBuilders.AppViewBuilder().build());
		
		// Kept so the completion handlers and click listeners can build intents and read strings.
		mContext = getActivity();
				
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.notifications_title);
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);
		
		// With no stored key, Login is opened and the bare view is returned, so the list, adapter
		// and scroll listener are never set up.
		String sKey = WNUtility.getAccessKey(getActivity());
		
		if(sKey == null){
			Intent login = new Intent(mContext,Login.class);
        	startActivity(login);
			return view;
		}
		// The key is comma-separated: for "a,b,c,d" the id is "a", the access key "b" and the name
		// "d"; field 2 is not read. A key with fewer than four fields throws
		// ArrayIndexOutOfBoundsException here.
		String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];
        mName = aUI[3];

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
 
        // Profile and photo images share one size, the value WNUtility.DPFromPixel returns for 62.
        mPWidth = WNUtility.DPFromPixel(mContext, 62);
        mPHeight = WNUtility.DPFromPixel(mContext, 62);
        
        mIVWidth = WNUtility.DPFromPixel(mContext, 62);
        mIVHeight = WNUtility.DPFromPixel(mContext, 62);
        
        mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);

        mListNotify = (ListView)view.findViewById(R.id.listNotify);
        
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);
		
        mArticle = new ArrayList<Article>();
        // The adapter gets mArticle itself, so its arSrc and this field are one list.
        mAdapter = new ArticleAdapter(getActivity(), R.layout.notify_cell, mArticle);
		mListNotify.setAdapter(mAdapter);
        
		// Pages are requested from this listener when scrolling stops at the last row.
		mListNotify.setOnScrollListener(OnListScroll);
		
		mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				readArticle(MODE_READ);
			}
		});

		// The dialog shown here is dismissed by the read completion, or by onStop.
		startProgressbar();
		readArticle(MODE_READ);
		// This read is already the latest list: onResume's swap reloads are not run on top of it.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_swapview_update", false);
		editor.putBoolean("b_swapaccept_update", false);
		editor.commit();
		
		return view;
	 }
	 
	 @Override
		public void onStart(){
			super.onStart();
			// Reports the host activity's start to Google Analytics; onStop reports the stop.
			GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
		}
	 
	 @Override
		public void onStop(){
			super.onStop();
			// Closes a waiting dialog when the screen stops; a later completion's stopProgressbar
			// then finds mProgDlg null and does nothing.
			stopProgressbar();
			
			GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
		}
	 
	 @Override
		public void onResume(){
			super.onResume();
			
			// Each flag triggers one reload and is then cleared, so it acts only once. If both
			// flags are set, the first reload clears both, so only one reload runs.
			if(mPref.getBoolean("b_swapview_update", false)) {
				startProgressbar();
				readArticle(MODE_READ);
				
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_swapview_update", false);
				editor.putBoolean("b_swapaccept_update", false);
				editor.commit();
			}
			if(mPref.getBoolean("b_swapaccept_update", false)) {
				startProgressbar();
				readArticle(MODE_READ);
				
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_swapaccept_update", false);
				editor.commit();
			}
		}
	 
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
			Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
			super.onActivityResult(requestCode,resultCode,data);
			mPref.edit();
			// Each capture code launches the system crop intent on mPhotoUri, and the matching
			// crop code hands the cropped file path to the next screen, so a full flow passes
			// through this switch twice.
			switch(requestCode) {
			case SELFIESWAP_FROM_CAMERA: {
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					break;
				}
				// The crop asks for a 300 by 300 square with a 1:1 aspect and writes over the same
				// file at mPhotoUri.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mPhotoUri, "image/*");
				intent.putExtra("output", mPhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);
			}
			break;
			// The picked image is resolved to a file and copied into a new file from
			// createSaveCropFile, so the crop writes to the copy rather than the gallery file.
			// With no break, this case continues into the camera case, which crops the copy. When
			// data is null, mPhotoUri keeps its earlier value.
			case PHOTO_FROM_GALLERY:
				if(data != null) {
					mPhotoUri = data.getData();
					File original_file = getImageFile(mPhotoUri);
					mPhotoUri = WNUtility.createSaveCropFile();
					File cpoy_file = new File(mPhotoUri.getPath());
					WNUtility.copyFile(original_file, cpoy_file);
				}
			case PHOTO_FROM_CAMERA: {
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mPhotoUri, "image/*");
				intent.putExtra("output", mPhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, CROP_FROM_CAMERA);				
			}
				break;
			// The bitmap is decoded only for the log line; SelfieWrite receives the path as
			// "crop_path".
			case CROP_FROM_CAMERA:{
					String sphoto_path = mPhotoUri.getPath();
					Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);
					WNUtility.log("path : " + sphoto_path);
					WNUtility.log("photo : " + sphoto);
					
					Intent itm = new Intent(mContext,SelfieWrite.class);
					itm.putExtra("crop_path",sphoto_path);
					startActivity(itm);
				}
				break;
			// Opens SwapRequest with the cropped file, the member in mFID and swap_order "1".
			case SELFIESWAP_CROP_FROM_CAMERA:{
				String photo_path = mPhotoUri.getPath();
				Bitmap photo = BitmapFactory.decodeFile(photo_path);
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
					
				Intent it = new Intent(mContext,SwapRequest.class);	
				it.putExtra("crop_path", photo_path);
				it.putExtra("fid", mFID);
				it.putExtra("swap_order", "1");
				startActivity(it);		

			}
			break;
			// Same crop step as above, but its result comes back under the accept crop code.
			case SELFIESWAPACCEPT_FROM_CAMERA:
			{
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mPhotoUri, "image/*");
				intent.putExtra("output", mPhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, SELFIESWAPACCEPT_CROP_FROM_CAMERA);
			}
			break;
			// Opens SwapAccept with the cropped file, the member in mFID2 and swap_order "2".
			case SELFIESWAPACCEPT_CROP_FROM_CAMERA:{
				String photo_path = mPhotoUri.getPath();
				Bitmap photo = BitmapFactory.decodeFile(photo_path);
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
					
				Intent it = new Intent(mContext,SwapAccept.class);	
				it.putExtra("crop_path", photo_path);
				it.putExtra("fid", mFID2);
				it.putExtra("swap_order", "2");
				startActivity(it);		

			}
			break;
		}
	}
	
	/**
	 * Resolves a URI to a file path through the MediaStore DATA column of the first row, sorted
	 * newest-modified first. A null URI queries the whole external images table, so the most
	 * recently modified image is picked. Returns null when there is no cursor or no row, and
	 * closes the cursor on every path.
	 */
	private File getImageFile(Uri uri){
		String[] projection = { MediaStore.Images.ImageColumns.DATA };
		
		if(uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}		
		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
		if(mCursor == null || mCursor.getCount() < 1) {
			if(mCursor != null) mCursor.close();
			return null; // no cursor or no record
		}
		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
		mCursor.moveToFirst();
		
		String path = mCursor.getString(column_index);
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		return new File(path);
	}
	
	/**
	 * Starts a list read whose result arrives in onReadArticleComplete. MODE_READ empties the list
	 * and asks for page 1; MODE_READ_REFRESH asks for page 1 but keeps the rows, and the
	 * completion puts new rows in front; MODE_READ_MORE shows the footer spinner and asks for the
	 * next page. It returns mRet as it stands once connect returns; only the completion sets it
	 * true.
	 */
	private boolean	readArticle(int nMode){
		mReadMode	= nMode;
		
		String sURL				= "https://api.snapapp.example/notify";
		
		// Only readArticle uses mHttpPost; the follow calls send on their own WNHttpPost.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		
		mRet = false;
		mErrMsg		= null;

		mPostParam.clear();
		if(mReadMode == MODE_READ){
			mPostParam.put("page", "1");
			// Rows are cleared before the request so page 1 is appended to an empty list.
			if(!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		}else if(mReadMode == MODE_READ_REFRESH){
			mPostParam.put("page", "1");
		}else if(mReadMode == MODE_READ_MORE){
			mProgressbar.setVisibility(View.VISIBLE);
			// After page 2 has loaded, mCurrentPage is 2, so this sends page "3".
			mPostParam.put("page", "" + (mCurrentPage + 1));
		}
		
		// mem_id is added after the page so every mode sends both keys.
		mPostParam.put("mem_id", mID);
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

		return mRet;
	}
	
	private int mFollowPos = 0;
	
	/**
	 * Posts a follow request for member fid to follow/regist on a fresh WNHttpPost. pos is kept in
	 * mFollowPos so onAddFollowComplete can reset that row if the request fails; only the latest
	 * tap's position is kept.
	 */
	private boolean addFollow(int pos, String fid){
		WNHttpPost httpPostFollow = new WNHttpPost(mContext);
		httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
		mFollowPos = pos;
		
		mRet = false;
		mErrMsg		= null;

		// Clearing drops any page or mem_id left by a list read, since the map is shared.
		mPostParam.clear();
		
		mPostParam.put("mem_id", fid);
		httpPostFollow.connect(mID, mAccessKey, "https://api.snapapp.example/follow/regist", mPostParam);

		return mRet;
	}
	
	/**
	 * Posts an unfollow request for fid to follow/unregist, keeping pos in mFollowPos in the same
	 * way; onAddFollowingComplete resets the row on failure.
	 */
	private boolean addFollowing(int pos, String fid){
		WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
		httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
		mFollowPos = pos;
		
		mRet = false;
		mErrMsg		= null;
		
		mPostParam.clear();
		
		mPostParam.put("mem_id", fid);
		httpPostFollowing.connect(mID, mAccessKey, "https://api.snapapp.example/follow/unregist", mPostParam);

		return mRet;
	}
	
	/**
	 * This uses its own WNHttpPost, so it does not replace the listener installed on
	 * mHttpPost by readArticle. The member checked is mSFID, which the row
	 * click sets just before this call.
	 */
	private boolean VideoChatCheck(){ 
		mRet = false;
		 
		mErrMsg = null;
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onVideoChatCheckComplete);
			
		mPostParam.clear();
		// mSFID is the member of the tapped video-chat row; the reply's "check" value goes to
		// mVideoChatMap.
		mPostParam.put("mem_id", mSFID);
		
		httpPost.connect(mID, mAccessKey, 
			"https://api.snapapp.example/opentok/vc_check", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Shows message in a CustomDialog whose single OK button only dismisses it.
	 */
	private void showVCCheckDialog(String message, final boolean exit){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
		        });
		builder.create().show();
	}

	/**
	 * Creates a dialog only when none exists, so repeated calls before a completion show one
	 * dialog. Cancelling it interrupts mThread if that thread is alive and clears mProgDlg, so a
	 * later call builds a new one.
	 */
	public void startProgressbar() {
		if(mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive()) {
						mThread.interrupt();	
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	
	/**
	 * Does nothing when no dialog is showing; otherwise dismisses it and clears the field so
	 * startProgressbar can show a new one.
	 */
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;			
		}
	}

    /**
     * Opens SwapCamera for the member in mFID2 with swap_order "2", sliding in from the bottom;
     * mFID2 must already hold the tapped swap-accept row's member.
     */
    private void SelfieswapAcceptStart(){
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID2);
		intent.putExtra("swap_order", "2");
        startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);	
    }
    
	/**
	 * The OK button dismisses the dialog, opens SwapCamera and, when exit is true, finishes the
	 * host activity; the accept tap passes false.
	 */
	private void showSelfieswapAcceptAlert(String message, final boolean exit){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    			SelfieswapAcceptStart();
		                if(exit) {
		                	getActivity().finish();
		                }
		            }
		        });
		builder.create().show();
	}
	
	/**
	 * Hands the fragment to the parent container with true as its second argument; a parent of
	 * another type makes the cast throw ClassCastException.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	/**
	 * Same as replaceSlideFragment but also passes tag to the container.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	
	/*-------------------------------------------------------------------------
	 * Data Type : Structures
	 *-------------------------------------------------------------------------*/
	class Article{
		/**
		 * One parsed notification. Type holds the kind code; Id, Name and Image describe the
		 * member the reply's "user" object names; SwapAccept and SwapView hold the server text
		 * with "null" turned into an empty string.
		 */
		String		TId;
		String		Message;
		String		Url;
		String		Id;				// 작성자 ID
		String		Name;			// 작성자 이름
		String		Image;			// 작성자 이미지
		String		Body;			// 수신 데이터
		String		Date;			// 등록시간
		String		PID;			// 셀피 사진 id
		String		SwapId;			// 스왑 요청 id
		int			Type;			// 타입
		String		SwapAccept;		// 스왑 수락 여부
		String		SwapView;		// 스왑 보기 여부
		String		Photo;			// 작성한 셀피
		int 		ShareType;
		int 		InviteType;
		/**
		 * Follow state shown by invite rows; the follow buttons flip it at once, and the
		 * completion handlers flip it back when the request fails.
		 */
		boolean     isCheckOut;
		/**
		 * Built from the reply's top-level "owner" object, so every row of one page gets the same
		 * content.
		 */
		HashMap<String, String> Owner;

		Article(String sTID, int nType, String sMessage, String sUrl, String sID, String sName, String sImage, String sBody, String sDate, 
				String sPid, String sSwapId, String sSwapAccept, String sSwapView, String aPhoto, HashMap<String, String> mapOwner, int nShareType, int nInviteType, boolean nCheckOut)
		{
			// Plain field copy; the Owner map is kept by reference.
			TId				= sTID;
			Type			= nType;
			Message			= sMessage;
			Url				= sUrl;
			Id				= sID;
			Name			= sName;
			Image			= sImage;
			Body			= sBody;
			Date			= sDate;
			PID				= sPid;
			SwapId 			= sSwapId;
			SwapAccept 		= sSwapAccept;
			SwapView 		= sSwapView;
			Photo			= aPhoto;
			Owner			= mapOwner;
			ShareType       = nShareType;
			InviteType      = nInviteType;
			isCheckOut      = nCheckOut;
		}
	}

	/**
	 * Cached cell views, stored as the convertView tag so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
	    ImageView imgProfile;
	 	ImageView imgPhoto;
	 	TextView txtNick;
	 	TextView txtDate;
	 	Button btnFollow;
	 	Button btnFollowing;
	 	Button btnSwapAccept;
	 	Button btnSwapAcceptOff;
	 	Button btnSwapCheck;
	 	Button btnSwapCheckOff;
	}
	
	/*-------------------------------------------------------------------------
	 * Class : Article Adapter
	 *-------------------------------------------------------------------------*/
	class ArticleAdapter extends BaseAdapter{
		Context  			mainContext;
		LayoutInflater		Inflater;
		/**
		 * The same list object as mArticle, so rows added there are seen here.
		 */
		ArrayList<Article>  arSrc;
		int					layout;
		private final WNImageDownloader imageLoader	= new WNImageDownloader();
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc){
			mainContext 	= context;
			Inflater 		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc 			= aarSrc;
			layout 			= alayout;
		}

		@Override
		public int getCount(){
			return arSrc.size();
		}
		
		/**
		 * Position-based accessors; each indexes arSrc directly and throws
		 * IndexOutOfBoundsException for a position outside the list.
		 */
		public String getTID(int position){
			return arSrc.get(position).TId;
		}

		public int getType(int pos){
			return arSrc.get(pos).Type;
		}

		public String getID(int position){
			return arSrc.get(position).Id;
		}
		
		public String getBody(int position){
			return arSrc.get(position).Body;
		}
		
		public int getShareType(int pos){
			return arSrc.get(pos).ShareType;
		}
		
		/**
		 * Changes the stored row only; the cell changes after the next notifyDataSetChanged.
		 */
		public void setShareType(int pos, int type){
			arSrc.get(pos).ShareType = type;
		}
		
		public boolean getCheckFollow(int position) {
			return arSrc.get(position).isCheckOut;
		}
		
		/**
		 * Builds or reuses a notify_cell row, then sets button visibility and click listeners by
		 * the row's Type. Listeners read the row index back from the tapped view's tag rather than
		 * from position, because a cell is rebound to other rows as the list scrolls.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			if(convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
				holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
				holder.btnFollowing = (Button) convertView.findViewById(R.id.btnFollowing);
				holder.btnSwapAccept = (Button) convertView.findViewById(R.id.btnSwapAccept);	
				holder.btnSwapAcceptOff = (Button) convertView.findViewById(R.id.btnSwapAcceptOff);	
				holder.btnSwapCheck = (Button) convertView.findViewById(R.id.btnSwapCheck);	
				holder.btnSwapCheckOff = (Button) convertView.findViewById(R.id.btnSwapCheckOff);			
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final int nType			= arSrc.get(position).Type;

			// Profile image: null, empty or the text "null" shows the empty140_m placeholder;
			// anything else loads through ImageLoader with a round displayer and disk caching.
			String img = arSrc.get(position).Image;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(300)) // 정원 형태 이미지를 위한
            .showImageOnLoading(R.drawable.photo_round_frame)
            .cacheOnDisc(true).build();
			if(holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
				if(img == null || img.equals("null") || img.length () <= 0) {
					holder.imgProfile.setImageResource(R.drawable.empty140_m);
				} else {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				}
				// The tag becomes the row index, which the profile click listener reads back as an
				// Integer.
				holder.imgProfile.setTag(position);
			}
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams((int)mPWidth, (int)mPHeight));
			
			// The name text's tag carries the row index for the profile and admin link listeners.
			holder.txtNick.setTag(position);
			// The member name is drawn in blue, followed by a space and the body text in black.
			holder.txtNick.setText(Html.fromHtml("<font color='#0000FF'>"+arSrc.get(position).Name +"</font><font color='#000000'> "+arSrc.get(position).Body + "</font>"));
			
			holder.txtDate.setText(arSrc.get(position).Date);
			
			// hide follow buttons on the user's own notifications
			if(mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id)) {
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
			}

			// Each case sets the visibility of every button it handles, since a recycled cell
			// keeps whatever the previous row set.
			switch(nType){
			// Tapping the text of a VIP alert opens the VipList fragment.
			case NOTIFY_VIP_ALERT:
				holder.imgPhoto.setVisibility(ImageView.GONE);

				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);						
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				holder.txtNick.setOnClickListener(
						new Button.OnClickListener(){
							
							public void onClick(View v) {
									Fragment VipListfragment = new VipList();
									replaceSlideFragment(VipListfragment);
								}						
				});	
				
				break;
				
			// Both the 48-hour and 24-hour alerts open VipPurchaseActivity with a slide-in from
			// the right.
			case NOTIFY_VIP_48_ALERT:
				holder.imgPhoto.setVisibility(ImageView.GONE);

				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);						
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				holder.txtNick.setOnClickListener(
						new Button.OnClickListener(){
						
							public void onClick(View v) {
								Intent it = new Intent(mContext,VipPurchaseActivity.class);	
								startActivity(it);
								getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
								}						
				});		
				
				break;
			case NOTIFY_VIP_24_ALERT:
				holder.imgPhoto.setVisibility(ImageView.GONE);

				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);						
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);		
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				holder.txtNick.setOnClickListener(
						new Button.OnClickListener(){
						
								public void onClick(View v) {
									Intent it = new Intent(mContext,VipPurchaseActivity.class);	
									startActivity(it);
									getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
								}						
				});
				break;
			// The thumbnail is fetched only when Photo is not empty. A tap opens SelfieList at the
			// row's PID for the signed-in member, using mID and mName rather than the row's
			// member.
			case NOTIFY_PHOTO_LIKE:
				holder.imgPhoto.setVisibility(ImageView.VISIBLE);
				
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);						
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);		
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				
				WNImageDownloader downloader = new WNImageDownloader();
				String sPhoto = arSrc.get(position).Photo;
				if(!sPhoto.equals("")){
					downloader.download(sPhoto, holder.imgPhoto);
					holder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				}
				holder.imgPhoto.setTag(position);
				holder.imgPhoto.setOnClickListener(
							new Button.OnClickListener(){
					
							public void onClick(View v) {								
								if(v.getId() == R.id.imgPhoto) {
									int pos 			= (Integer)v.getTag();
									Fragment SelfieSingle 		= new SelfieList();
									Bundle SelfieSinglebundle = new Bundle();
									SelfieSinglebundle.putString("fid", mID);
									SelfieSinglebundle.putString("nick", mName);
									SelfieSinglebundle.putString("pid", arSrc.get(pos).PID);
									SelfieSingle.setArguments(SelfieSinglebundle);
									replaceSlideFragment(SelfieSingle);
								}
							}						
		});		
				break;
			// Like the like case, except the tap opens SelfieList for the row's member, using its
			// Id and Name.
			case NOTIFY_PHOTO_COMMENT:		
				holder.imgPhoto.setVisibility(ImageView.VISIBLE);
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);						
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);		
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);					
				WNImageDownloader downloader2 = new WNImageDownloader();
				String sPhoto2 = arSrc.get(position).Photo;
				if(!sPhoto2.equals(""))
				{
					downloader2.download(sPhoto2, holder.imgPhoto);
					holder.imgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
				}
				holder.imgPhoto.setTag(position);
				holder.imgPhoto.setOnClickListener(
						new Button.OnClickListener(){
						
							public void onClick(View v) {								
								if(v.getId() == R.id.imgPhoto) {
									int pos 			= (Integer)v.getTag();
									Fragment SelfieSingle 		= new SelfieList();
									Bundle SelfieSinglebundle = new Bundle();
									SelfieSinglebundle.putString("fid", arSrc.get(pos).Id);
									SelfieSinglebundle.putString("nick", arSrc.get(pos).Name);
									SelfieSinglebundle.putString("pid", arSrc.get(pos).PID);
									SelfieSingle.setArguments(SelfieSinglebundle);
									replaceSlideFragment(SelfieSingle);
								} 
							}						
		});	
			break;
				
			// SwapAccept "0" shows the active accept button and "1" the inactive one. A tap stores
			// the swap id and the member in mFID2 and shows the alert whose OK opens SwapCamera.
			case NOTIFY_SWAP_REGIST://셀피스왑 요청 등록
				holder.imgPhoto.setVisibility(ImageView.GONE);

				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
				if(arSrc.get(position).SwapAccept.equals("0")) {
					holder.btnSwapAccept.setVisibility(ImageView.VISIBLE);
					holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				} else if(arSrc.get(position).SwapAccept.equals("1")) {
					holder.btnSwapAccept.setVisibility(ImageView.GONE);
					holder.btnSwapAcceptOff.setVisibility(ImageView.VISIBLE);
				}
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				
				holder.btnSwapAccept.setTag(position);
				holder.btnSwapAccept.setOnClickListener(
						new Button.OnClickListener(){
					
							public void onClick(View v) {								
								if(v.getId() == R.id.btnSwapAccept) {
								int pos 			= (Integer)v.getTag();
								ImageView view	= (ImageView) v.findViewById(R.id.imgPhoto);
						
								mFID2 = "";
								mSwapID = arSrc.get(pos).SwapId;
								mFID2 = arSrc.get(pos).Id;
								String msg = String.format(getString(R.string.selfieswap_request_accept_alert), arSrc.get(pos).Name);
								showSelfieswapAcceptAlert(msg, false);
							}
						}						
		});
			break;
			// SwapView "0" shows the active check button and "1" the inactive one. Binding also
			// writes mSwapID and mFID, so the tap reads both again from its own row before opening
			// SwapView with fid and swap_id.
			case NOTIFY_SWAP_CHECK://셀피스왑 승인
				holder.imgPhoto.setVisibility(ImageView.GONE);
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
				holder.btnSwapAccept.setVisibility(ImageView.GONE);		
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);	
				if(arSrc.get(position).SwapView.equals("0")) {
					holder.btnSwapCheck.setVisibility(ImageView.VISIBLE);	
					holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				} else if(arSrc.get(position).SwapView.equals("1")) {
					holder.btnSwapCheck.setVisibility(ImageView.GONE);	
					holder.btnSwapCheckOff.setVisibility(ImageView.VISIBLE);	
				}
				
				mSwapID = arSrc.get(position).SwapId;
				mFID = arSrc.get(position).Id;
				
				holder.btnSwapCheck.setTag(position);
				holder.btnSwapCheck.setOnClickListener(
						new Button.OnClickListener(){
						
							public void onClick(View v) { 							
								if(v.getId() == R.id.btnSwapCheck) { 
								int pos 			= (Integer)v.getTag();
								
								mSwapID = arSrc.get(pos).SwapId;
								mFID = arSrc.get(pos).Id;
									
								Intent it = new Intent(mContext,SwapView.class);							
								it.putExtra("fid", mFID);
								it.putExtra("swap_id", mSwapID);
									
								startActivity(it);	
								getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);	
							}
						}						
		});
				break;
				
			// Handled the same way as a swap-check row.
			case NOTIFY_SWAP_CHECK_LATER://셀피스왑 나중에 보기
				holder.imgPhoto.setVisibility(ImageView.GONE);
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
				holder.btnSwapAccept.setVisibility(ImageView.GONE);		
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);	
				if(arSrc.get(position).SwapView.equals("0")) {
					holder.btnSwapCheck.setVisibility(ImageView.VISIBLE);	
					holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				} else if(arSrc.get(position).SwapView.equals("1")) {
					holder.btnSwapCheck.setVisibility(ImageView.GONE);	
					holder.btnSwapCheckOff.setVisibility(ImageView.VISIBLE);	
				}				
				
				mSwapID = arSrc.get(position).SwapId;
				mFID = arSrc.get(position).Id;
				
				holder.btnSwapCheck.setTag(position);
				holder.btnSwapCheck.setOnClickListener(
						new Button.OnClickListener(){
						
							public void onClick(View v) {								
								if(v.getId() == R.id.btnSwapCheck) {
								int pos 			= (Integer)v.getTag();
								
								mSwapID = arSrc.get(pos).SwapId;
								mFID = arSrc.get(pos).Id;
														
								Intent it = new Intent(mContext,SwapView.class);									
								it.putExtra("fid", mFID);
								it.putExtra("swap_id", mSwapID);
									
								startActivity(it);	
								getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);	
							}
						}						
		});
			break;
			
			// A followed row (isCheckOut true) shows the Following button, which unfollows;
			// otherwise the Follow button shows.
			case NOTIFY_INVITE_JOIN:
				//SNS 친구가입 정책
				holder.imgPhoto.setVisibility(ImageView.GONE);
				
				if(arSrc.get(position).isCheckOut){
					holder.btnFollowing.setVisibility(ImageView.VISIBLE);
					holder.btnFollow.setVisibility(ImageView.GONE);
				}else{
					holder.btnFollow.setVisibility(ImageView.VISIBLE);
					holder.btnFollowing.setVisibility(ImageView.GONE);
				}
				
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				break;
				
			// Admin rows show only the body without a name; the name listener is cleared here and
			// set again below only when the row has a Url.
			case NOTIFY_ADMIN:
				holder.txtNick.setText(Html.fromHtml("<font color='#000000'> "+arSrc.get(position).Body + "</font>"));
				holder.txtNick.setOnClickListener(null);
				holder.imgPhoto.setVisibility(ImageView.GONE);
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				
				break;
				
			// The photo slot shows the vc_list background. A tap records the row's member in mSFID
			// and mSFNAME, shows the dialog and runs VideoChatCheck.
			case NOTIFY_VC_REQUEST:
				holder.imgPhoto.setVisibility(ImageView.VISIBLE);
				holder.btnFollow.setVisibility(ImageView.GONE);
				holder.btnFollowing.setVisibility(ImageView.GONE);
				holder.btnSwapAccept.setVisibility(ImageView.GONE);
				holder.btnSwapAcceptOff.setVisibility(ImageView.GONE);
				holder.btnSwapCheck.setVisibility(ImageView.GONE);	
				holder.btnSwapCheckOff.setVisibility(ImageView.GONE);	
				holder.imgPhoto.setBackgroundResource(R.drawable.vc_list);	
				holder.imgPhoto.setTag(position);
				holder.imgPhoto.setOnClickListener(
						new Button.OnClickListener(){
						
							public void onClick(View v) {								
								if(v.getId() == R.id.imgPhoto) {
									int pos = (Integer)v.getTag();
									
									mSFID = arSrc.get(pos).Id;
									mSFNAME = arSrc.get(pos).Name;
									
									startProgressbar();
									VideoChatCheck();
								}
							}       
				});	
				break;
			}//end switch
			
			// For these seven kinds a profile-image tap opens ProfileView with the row member's Id
			// and Name.
			if(nType == NOTIFY_PHOTO_LIKE || nType == NOTIFY_PHOTO_COMMENT || nType == NOTIFY_SWAP_REGIST || 
					nType == NOTIFY_SWAP_CHECK || nType == NOTIFY_SWAP_CHECK_LATER || nType == NOTIFY_INVITE_JOIN || nType == NOTIFY_VC_REQUEST){
				holder.imgProfile.setOnClickListener(
						new Button.OnClickListener(){
							
							public void onClick(View v){
								int pos				= (Integer)v.getTag();
								Fragment profileviewfragment = new ProfileView();
								Bundle profileviewbundle = new Bundle();
								profileviewbundle.putString("fid", arSrc.get(pos).Id);
								profileviewbundle.putString("nick", arSrc.get(pos).Name);
								profileviewfragment.setArguments(profileviewbundle);
																
								replaceSlideFragment(profileviewfragment);
							}
				});
			}//end if
			// The same seven kinds open ProfileView from the name text. An admin row with a
			// non-empty Url opens WebConn with that url and policy_mode "banner"; other kinds keep
			// the listener the switch set, if any.
			if(nType == NOTIFY_PHOTO_LIKE || nType == NOTIFY_PHOTO_COMMENT || nType == NOTIFY_SWAP_REGIST || 
					nType == NOTIFY_SWAP_CHECK || nType == NOTIFY_SWAP_CHECK_LATER || nType == NOTIFY_INVITE_JOIN || nType == NOTIFY_VC_REQUEST){
				holder.txtNick.setOnClickListener(
						new Button.OnClickListener(){
							
							public void onClick(View v){
								int pos				= (Integer)v.getTag();
								Fragment profileviewfragment = new ProfileView();
								Bundle profileviewbundle = new Bundle();
								profileviewbundle.putString("fid", arSrc.get(pos).Id);
								profileviewbundle.putString("nick", arSrc.get(pos).Name);
								profileviewfragment.setArguments(profileviewbundle);
														
								replaceSlideFragment(profileviewfragment);
							}
				});
			}else if(nType == NOTIFY_ADMIN && arSrc.get(position).Url != null && arSrc.get(position).Url.length() > 0){
				holder.txtNick.setOnClickListener(
						new Button.OnClickListener(){
							
							public void onClick(View v){
								int pos				= (Integer)v.getTag();
	
								Fragment webconnfragment = new WebConn();
								Bundle webconnbundle = new Bundle();
								webconnbundle.putString("url", arSrc.get(pos).Url);
								webconnbundle.putString("policy_mode", "banner");
								webconnfragment.setArguments(webconnbundle);
								
								replaceSlideFragment(webconnfragment);
							}
				});
			}
			
			// The buttons are flipped as soon as they are tapped, before the server replies. On
			// failure the completion handlers show a toast and switch the row back.
			Button Follow = (Button) convertView.findViewById(R.id.btnFollow);
			Button Following = (Button) convertView.findViewById(R.id.btnFollowing);
			
			// Follow tap: shows the dialog, posts the follow for the row's member, then marks the
			// row followed and swaps the two buttons on this cell.
			holder.btnFollow.setTag(position);
			holder.btnFollow.setOnClickListener(
					new Button.OnClickListener() {
						
						@Override
						public void onClick(View v) {								
							int pos 			= (Integer)v.getTag();	
							String fid 	= arSrc.get(pos).Id;	
							
							startProgressbar();
							addFollow(pos, fid);
							
							arSrc.get(pos).isCheckOut = true;
							Follow.setVisibility(ImageView.GONE);
							Following.setVisibility(ImageView.VISIBLE);
							
						}
			});
			
			// Unfollow tap: the mirror of the follow tap, marking the row not followed.
			holder.btnFollowing.setTag(position);
			holder.btnFollowing.setOnClickListener(
					new Button.OnClickListener() {
						
						@Override
						public void onClick(View v) {								
							int pos 			= (Integer)v.getTag();	
							String fid 		= arSrc.get(pos).Id;	
							
							startProgressbar();
							addFollowing(pos, fid);
							
							arSrc.get(pos).isCheckOut = false;
							Following.setVisibility(ImageView.GONE);
							Follow.setVisibility(ImageView.VISIBLE);
							
						}
			});
			
			return convertView;
		}
		
		@Override
		public Object getItem(int position){
			// Reads mArticle, which is the same list as arSrc.
			return mArticle.get(position);
		}
		
		@Override
		public long getItemId(int position){
			// The row id is just its position, so ids shift when rows are inserted in front.
			return position;
		}
	}

	/*-------------------------------------------------------------------------
	 * Custom Event Listener : onButtonClick
	 *-------------------------------------------------------------------------*/
	private View.OnClickListener onButtonClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The back button pops this fragment from the parent container; other ids are ignored.
			switch (v.getId()) {
				case R.id.btnBack:  
				    ((BaseContainerFragment)getParentFragment()).popFragment();
				    break;
				default: 
					break;
			}
		}
	};
	
	/*-------------------------------------------------------------------------
	 * Http Post Complete Event : onReadArticleComplete
	 *-------------------------------------------------------------------------*/
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		// Parses the notify reply. Code 0 with a non-empty nt_list builds one Article per known
		// kind, queues each insertion on the UI thread, then stores page and b_end. A non-zero
		// code takes the server's msg, and a failed request takes result as the message. A
		// JSONException is only logged, leaving mRet false, so the generic error toast shows while
		// rows queued before it stay.
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			
			if(bSuccess){
				try {
					json = new JSONObject(result);

					if(json.getInt("code") == 0){
						JSONArray jArr 	= new JSONArray(json.getString("nt_list"));
						int nCnt		= jArr.length();
						
						// An empty list counts as success, so no toast shows and mTxtAlert decides
						// what the user sees; page and b_end are not read, so mIsEnd keeps its
						// earlier value.
						if( nCnt < 1 ) {
							mRet = true;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						}else{
							for(int i=0; i<nCnt; i++) {
								String sTId;			// 글번호
								int nType;				// 타입	
								String sMessage;	
								String sUrl;
								String sName;			// 작성자 이름
								String sImage;			// 작성자 이미지
								String sBody;			// 수신 데이터
								String sDate;			// 등록시간
								String sPid;
								String sSwapId;
								String sSwapAccept;
								String sSwapView;
								String sPhoto;
								int    shareType;
								int    inviteType;
								
								boolean bCheckOut;
								
								// 작성자 정보 
								HashMap<String, String> mapOwner = new HashMap<String, String>();
								// 글번호
								sTId	= String.valueOf(jArr.getJSONObject(i).getInt("notify_id"));
								// kind
								nType	= jArr.getJSONObject(i).getInt("kind");
								// message
								sMessage = jArr.getJSONObject(i).getString("message");
								// A JSON null comes back from getString as the text "null", which
								// is why every field is compared with it before decoding.
								if(!sMessage.equals("null")) {
									sMessage = URLDecoder.decode(sMessage);
								} else {
									sMessage = "";
								}
								// Url
								sUrl = jArr.getJSONObject(i).getString("url");
								if(!sUrl.equals("null")) {
									sUrl = URLDecoder.decode(sUrl);
								} else {
									sUrl = "";
								}
								// reg_date
								sDate	= jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
								}
								// "attache" must be an object; if it is missing, getJSONObject
								// throws and the rest of the reply is dropped.
								JSONObject Jphoto = jArr.getJSONObject(i).getJSONObject("attache");
								//photo id
								sPid	= Jphoto.getString("photo_id");
								if(sPid.equals("null")) {
									sPid	= "";
								}
								// photo image
								sPhoto	= Jphoto.getString("image");
								if(!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto);
									WNUtility.convertPicPath(sPhoto, 200);
								}
								// A row without "checkfollow" counts as followed.
								bCheckOut = true;
								if(jArr.getJSONObject(i).has("checkfollow")){			
									bCheckOut	= jArr.getJSONObject(i).getBoolean("checkfollow");
								}
								
								// swap_id
								String swap_id	= jArr.getJSONObject(i).getString("swap_id");
								if(swap_id.equals("null")) {
									swap_id = "";
								}
								// swap_accept
								sSwapAccept	= jArr.getJSONObject(i).getString("swap_accept");
								if(sSwapAccept.equals("null")) {
									sSwapAccept = "";
								}
								// swap_view
								sSwapView	= jArr.getJSONObject(i).getString("swap_view");
								if(sSwapView.equals("null")) {
									sSwapView = "";
								}
								
								// sharedtype and invitedtype must be present as integers or the
								// parse stops here.
								shareType			= jArr.getJSONObject(i).getInt("sharedtype");
								inviteType			= jArr.getJSONObject(i).getInt("invitedtype");
								
								// The owner is read from the top level of the reply, not from the
								// row.
								JSONObject jOwner	= json.getJSONObject("owner");
								int nOID			= jOwner.getInt("mem_id");
								mapOwner.put("id",  "" + nOID);
								String sOName		= jOwner.getString("name");
								if(!sOName.equals("null")) {
									sOName = URLDecoder.decode(sOName);
								}else{
									sOName = "";
								}								
								mapOwner.put("Name", sOName);
								String sOProfile	= jOwner.getString("image");
								
								if(!sOProfile.equals("null")) {
									sOProfile = URLDecoder.decode(sOProfile);
								}								
								
								
								mapOwner.put("profile", sOProfile);
								String sOSex		= jOwner.getString("gender");
								mapOwner.put("gender", sOSex);
								// Gender "M" in any case stores "1" under Man; any other value
								// stores "0".
								boolean isOMan = sOSex.equalsIgnoreCase("M") ? true : false;
								if(isOMan) mapOwner.put("Man", "1");
								else mapOwner.put("Man", "0");

								// The "user" object names the member shown on the row, whose
								// mem_id becomes the Article Id.
								JSONObject jitem = jArr.getJSONObject(i).getJSONObject("user");
								int nID			= jitem.getInt("mem_id");
								sName			= jitem.getString("name");
								if(!sName.equals("null")) {
									sName = URLDecoder.decode(sName);
								}
								else {
									sName = "";
								}
								sImage		= jitem.getString("image");
								if(!sImage.equals("null")) {
									sImage = URLDecoder.decode(sImage);
								}
								sBody		= "";
								sSwapId		= "";
								// Server text is the body for admin, VIP, face-history and
								// video-chat kinds; other kinds use fixed strings. Like, comment
								// and swap-request rows read resources only while the fragment is
								// added, since getResources on a detached fragment throws
								// IllegalStateException, and keep an empty body otherwise.
								switch(nType){
								case NOTIFY_ADMIN:
									sBody = sMessage;
									break;
								
								case NOTIFY_VIP_ALERT:
									sBody = sMessage;
									break;
									
								case NOTIFY_VIP_48_ALERT:
									sBody = sMessage;
									break;
									
								case NOTIFY_VIP_24_ALERT:
									sBody = sMessage;
									break;
									
								case NOTIFY_FACEHISTORY_MISSED_ALERT:
									sBody = sMessage;
									break;
									
								case NOTIFY_FACEHISTORY_ALERT:
									sBody = sMessage;
									break;
									
								case NOTIFY_SWAP_WITH_ME_APPROVAL:
									sBody = mContext.getString(R.string.notify_swapwithme_approval);
									break;	
								case NOTIFY_SWAP_WITH_ME_EXPIRED:
									sBody = mContext.getString(R.string.notify_swapwithme_expired);
									break;	
									
								case NOTIFY_VC_REQUEST:
									sBody = sMessage;
									break;
								
								case NOTIFY_PHOTO_LIKE:
									sBody = "";
									if(isAdded()) {
										sBody = getResources().getString(R.string.notify_photo_like);
									}
									break;
								case NOTIFY_PHOTO_COMMENT:
									sBody = "";
									if(isAdded()) {
										sBody = getResources().getString(R.string.notify_photo_comment);
									}
									break;
								case NOTIFY_SWAP_REGIST:// 셀피 스왑 요청
									sBody = "";
									if(isAdded()) {
										sBody = getResources().getString(R.string.notify_swap_regist);
									}
									if(!swap_id.equals("null")) {
										sSwapId		= swap_id;
									}
									break;
								
								case NOTIFY_SWAP_CHECK:// 셀피 스왑 승인
									sBody = mContext.getString(R.string.notify_swap_check);
									
									if(!swap_id.equals("null")) {
										sSwapId		= swap_id;
									}
									break;
									
								case NOTIFY_SWAP_CHECK_LATER:// 셀피 스왑 나중보기
									sBody = mContext.getString(R.string.notify_swap_check);
									
									if(!swap_id.equals("null")) {
										sSwapId		= swap_id;
									}
									break;
							
								// inviteType 1 and 2 give the plain join text with sName; 3 to 9
								// put a network label and a space in front, so 5 gives the
								// whatsapp label, a space, then the join text. Any other value
								// leaves the body empty.
								case NOTIFY_INVITE_JOIN:
									if(inviteType == 1){
										sBody= String.format(mContext.getString(R.string.notify_invite_join), sName);										
									}else if(inviteType == 2){
										sBody =	String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 3){
										sBody = mContext.getString(R.string.notify_invite_facebook) + " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 4){
										sBody = mContext.getString(R.string.notify_invite_twitter) + " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 5){
										sBody = mContext.getString(R.string.notify_invite_whatsapp)+ " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 6){
										sBody = mContext.getString(R.string.notify_invite_kik)+ " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 7){
										sBody = mContext.getString(R.string.notify_invite_wechat)+ " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 8){
										sBody = mContext.getString(R.string.notify_invite_line)+ " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}else if(inviteType == 9){
										sBody = mContext.getString(R.string.notify_invite_kakaotalk)+ " " + String.format(mContext.getString(R.string.notify_invite_join), sName);
									}
									
									break;
								default:
									// unknown notification types are skipped
									continue;
								}	
								// 게시글 전체 정리
								Article item = new Article(sTId, nType, sMessage, sUrl, String.valueOf(nID), sName, sImage, sBody, sDate, sPid, sSwapId, sSwapAccept, sSwapView, sPhoto, mapOwner, shareType, inviteType, bCheckOut);	
								
								// Refresh inserts each row at index 0, so a page of A, B, C ends
								// up as C, B, A ahead of the existing rows; the other modes append
								// in reply order. With no activity the handler returns at once,
								// leaving later rows, the page fields and the final UI step unrun.
								if(mReadMode == MODE_READ_REFRESH){							
									if(getActivity() == null) { return; }
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {											
											mArticle.add(0, item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
								else {
									if(getActivity() == null) { return; }
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {									
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}//end for
							
							// Both fields are required; b_end true stops the scroll listener from
							// paging.
							mCurrentPage	= json.getInt("page");	
							mIsEnd			= json.getBoolean("b_end");
							
							mRet		= true;
						}
					} else {
						// The server's msg is URL-decoded before it is shown in the toast.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}catch (JSONException e){
					WNUtility.log(e.getMessage());
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
						
			// The final UI step clears mIsLoading, dismisses the dialog, hides the footer spinner
			// in MODE_READ_MORE and stops the swipe spinner only in MODE_READ.
			if(getActivity() == null) { return; }			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {					
					mIsLoading = false;
					
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
				
					
					if(mReadMode == MODE_READ_MORE)		mProgressbar.setVisibility(ProgressBar.GONE);
						
					if(mReadMode == MODE_READ) {
						mPullRefreshScrollView.setRefreshing(false);						
					}
									
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {						
						// Counted after this step's notifyDataSetChanged, so it sees the rows
						// queued before it.
						if(mAdapter.getCount() < 1)	mTxtAlert.setVisibility(View.VISIBLE);
						else 						mTxtAlert.setVisibility(View.GONE);
						
						// Set true after each successful read.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_notify_update", true);
						editor.commit();
					}
				}
			});
		}
	};
		
	/*-------------------------------------------------------------------------
	 * Http Post Complete Event : onAddFollowComplete
	 *-------------------------------------------------------------------------*/
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		
		// Code 0 sets mRet; otherwise mErrMsg gets the server's msg or the failure result. On
		// failure the UI step shows the toast and marks the row at mFollowPos not followed again,
		// so the next bind shows the Follow button.
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			
			if(bSuccess) {
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			if(getActivity() == null) { return; } 
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();			
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						// The index is checked because a reload may have shortened the list since
						// the tap.
						if (mFollowPos < mArticle.size()) {
							mArticle.get(mFollowPos).isCheckOut = false;
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});			
		}
	};
	
	/*-------------------------------------------------------------------------
	 * Http Post Complete Event : onAddFollowingComplete
	 *-------------------------------------------------------------------------*/
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		
		// Mirror of onAddFollowComplete for unfollow: on failure the row at mFollowPos is marked
		// followed again.
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			
			if(bSuccess) {
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mErrMsg = result;
			}
			if(getActivity() == null) { return; } 
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();			
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						if (mFollowPos < mArticle.size()) {
							mArticle.get(mFollowPos).isCheckOut = true;
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});			
		}
	};
	
	/*-------------------------------------------------------------------------
	 * Http Post Complete Event : onVideoChatCheckComplete
	 *-------------------------------------------------------------------------*/
	WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
		
		// Code 0 stores the reply's "check" value and sets mRet. A failed request leaves mErrMsg
		// null, since VideoChatCheck reset it, so the toast shows the generic error instead of
		// result.
		@Override
		public void onResult(boolean bSuccess, String result) {
			JSONObject json;
			
			if(bSuccess) {				
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						String sCheck = json.getString("check");
						mVideoChatMap.put("check", sCheck);
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(getActivity() == null) { return; } 
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();		
					if(!mRet) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						
						// Only "Y" opens PublishActivity with the member's id and name; any other
						// value shows vc_someone_else filled with the name.
						if(mVideoChatMap.get("check").equals("Y")){
							Intent intent = new Intent(mContext, PublishActivity.class);
							intent.putExtra("mem_id", mSFID);
							intent.putExtra("mem_name", mSFNAME);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);	
						}else{
							String msg = String.format(getString(R.string.vc_someone_else), mSFNAME);
							showVCCheckDialog(msg, false);
						}
					}
				}
			});			
		}
	};
	
	/*-------------------------------------------------------------------------
	 * ListView ScrollEvent
	 *-------------------------------------------------------------------------*/
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// Idle scroll state with the last row visible asks for the next page. For example,
			// with 20 rows and last visible position 19, it loads page mCurrentPage + 1.
			// mIsLoading is cleared only when a read completes, so scrolling cannot start a second
			// read while one is running.
			if ( mIsLoading == false ) {
				switch(scrollState){
					case SCROLL_STATE_IDLE:
						if(mIsEnd == false) {
							int cnt = mAdapter.getCount();
							// The count check keeps an empty list from asking for a page.
							if(cnt > 0 && mListNotify.getLastVisiblePosition() >= cnt - 1) {
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
						break;
				}
			}
		}
		
		// Required by the interface; paging is decided only when scrolling stops.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
	};
}
