/*
 * Shows one post and its comments inside a parent container fragment. onCreateView reads the fid,
 * pid and main_mode arguments and the stored access key, builds a list whose header holds the
 * post, then calls readArticle. That request's callback copies the post's fields into mProfileMap,
 * binds the header, wires the like, follow, swap, share and location actions, and starts
 * readComments, which fills the comment rows; more pages load when the list is scrolled to its
 * end. Most requests go through the shared mHttpPost: each sets its own completion listener and
 * clears the shared mPostParam, mRet and mErrMsg before connecting. Each callback moves its UI
 * work onto the UI thread and dismisses the one shared progress dialog.
 */
package com.jaldarix.selfiex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Expects a BaseContainerFragment parent: back, delete and every opened fragment go through casts
 * of getParentFragment to that type. Completion listeners pass request outcomes to their UI
 * runnables through the shared mRet and mErrMsg fields, not through return values, so two requests
 * in flight at once share those fields.
 */
@SuppressLint("NewApi")
public class SubMainList extends Fragment {

	/**
	 * Same value as AbsListView.OnScrollListener.SCROLL_STATE_IDLE, which is 0. OnListScroll
	 * switches on it so that it asks for the next comment page only once scrolling has stopped,
	 * not on every fling or touch scroll.
	 */
	private static final int SCROLL_STATE_IDLE		= 0;
	
	private static final List<String> PERMISSIONS		= Arrays.asList("publish_actions");
	private static final String PENDING_PUBLISH_KEY		= "pendingPublishReauthorization";
	private boolean pendingPublishReauthorization		= false;
	
	/**
	 * Hosting activity, captured in onCreateView. It is the Context for the per-request WNHttpPost
	 * clients, the intents this screen starts, and resource lookups made inside callbacks.
	 */
	private Activity mContext;
	/**
	 * Private preferences file. Here it holds the b_selfieswap_update reload flag, the
	 * b_swapmessagedontshow_update choice from the swap notice, and the Twitter token and secret
	 * saved after the OAuth step.
	 */
	private SharedPreferences mPref;
	private MediaPlayer mPlayer;
	private MediaRecorder mMediaRecorder;

	/**
	 * Pixel sizes set in onCreateView. The profile-picture box is the value WNUtility.DPFromPixel
	 * gives for 62, used for both width and height. The post image and video area is a square
	 * whose side is the display width: 1080 by 1080 on a 1080-pixel-wide screen.
	 */
	private int mPWidth, mPHeight, mIVWidth, mIVHeight;
	/**
	 * Like count shown under the post. It is parsed from sLikes when the post loads and replaced
	 * by the likes field that the like and unlike endpoints return, when that field is present.
	 */
	private int mLikes;
	/**
	 * Whether the viewer has liked the post. It picks the like drawable and decides whether a tap
	 * sends like or unlike. A tap flips it at once; the like and unlike callbacks set it again
	 * only on success.
	 */
	private boolean mLikesimg;
	
	//UI
	private LinearLayout mLn1, mLayTitle, mLayLocation;
	private ListView mList;
	private TextView mTxtTitle, mTxtNick, mTxtCountry, mTxtLike, mTxtDate, tvNolist, mTxtComment, mTxtTag, mTxtLocation;
	/**
	 * Wraps the same ArrayList object as mArticle, so rows added to or cleared from mArticle
	 * appear once notifyDataSetChanged is called.
	 */
	private ArticleAdapter mAdapter;
	private ImageView mImgProfile, mImgSelfie, mImgLike, mImgComment, mImgSettings, mVideoplay, mImgLocation;
	private VideoView mVideoview;
	private EditText mEdtComment;
	private Button mBtnBack, mBtnFollow, mBtnFollowing, mBtnSend;
	private Button mBtnSelfieswaprequest, mBtnSelfieswaprequested, mBtnSelfieswaprequestaccept;
	
	//Data
	private String mErrMsg, mAccessKey, mID, mPID, mFID = "", mName, mHashtag, mSwapName, mMainMode;
	/**
	 * Comment rows that back the adapter. They are changed only on the UI thread: by readComments
	 * on a fresh read, and by runnables that onCommentsListComplete posts.
	 */
	private ArrayList<Article> mArticle;
	/**
	 * Twitter OAuth objects, read by the 33000 branch of onActivityResult to exchange the verifier
	 * for an access token and post the share text.
	 */
	private AccessToken mAccessToken;
	private RequestToken mReqToken;
	private Twitter mTwitter;
	
	//Values
	private final int MODE_NONE			= 99;
	/**
	 * MODE_NONE means no comment read has run yet. The three read modes tell readComments which
	 * page to ask for and tell onCommentsListComplete whether rows go at the top or the bottom.
	 */
	private final int MODE_READ			= 0;
	private final int MODE_READ_REFRESH	= 1;
	private final int MODE_READ_MORE	= 2;
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. Each camera or
	 * gallery code leads to a crop request, and that crop code's own result opens the next screen.
	 */
	private final int SELFIESWAP_FROM_CAMERA		= 10;
	private final int PHOTO_FROM_CAMERA				= 11;
	private final int PHOTO_FROM_GALLERY			= 12;
	private final int CROP_FROM_CAMERA				= 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA	= 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA			= 15;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA		= 16;

	/**
	 * Mode of the latest readComments call. onCommentsListComplete reads it back when rows arrive
	 * to decide whether to prepend or append them.
	 */
	private int mReadMode				= MODE_NONE;
	/**
	 * Outcome flag shared by all requests. Each request method sets it false before connecting,
	 * its listener sets it true when the response code is 0, and the UI runnable branches on it.
	 */
	private boolean mRet				= false;
	
	/**
	 * Share link built from the loaded photo id; empty until a post has loaded. The Twitter share
	 * text and the Twitter OAuth branch append it.
	 */
	private String mShortURL			= "";
	/**
	 * Fields of the loaded post and its author, under keys such as photo_id, sLikes, checkswapped
	 * and checkfollow. The parse loop writes every key on each pass, so if sub_list holds several
	 * entries the last entry's values are the ones bound.
	 */
	private HashMap<String,String> mProfileMap	= new HashMap<String, String>();
	/**
	 * Request parameters reused by every request. Each request method clears it first, so keys
	 * from the previous call, such as page or comment_id, are not sent again.
	 */
	private HashMap<String,String> mPostParam	= new HashMap<String, String>();
	
	//Objects
	private WNHttpPost mHttpPost;
	/**
	 * Single progress dialog for the whole screen. The start methods do nothing while it is
	 * non-null, and stopProgressbar and the cancel listener reset it to null so the next start can
	 * create a new one.
	 */
	private ProgressDialog mProgDlg		= null;
	/**
	 * Interrupted by the dialog's cancel listener when it is non-null and alive.
	 */
	private Thread mThread				= null;
	
	/**
	 * Paging state for comments: mIsEnd comes from b_end and mCurrentPage from page in each
	 * non-empty reply_list response. mIsEnd starts true, so the scroll listener asks for no more
	 * pages before the first page has arrived.
	 */
	private boolean mIsEnd				= true;
	private int mCurrentPage			= 0;
	private int mLikesPos				= 0;
	private boolean mIsLike				= false;
	/**
	 * File Uri that passes through the camera, gallery-copy and crop steps in onActivityResult.
	 * The crop intent writes its output back to this same Uri, and the follow-up screens receive
	 * its path.
	 */
	private Uri mPhotoUri				= null;
	/**
	 * Set to Y after a comment is posted. The next comment-list result then scrolls to position 1
	 * and resets it to N.
	 */
	private String mReplyWrite			= "N";
	
	/**
	 * Builds the screen. getArguments must be non-null and main_mode set, or the string
	 * comparisons below throw. With no stored access key it opens Login and returns the bare view
	 * before the list, adapter or any request is set up. Otherwise it splits the key, sizes
	 * images, binds the header and list, and starts the first post read with the spinner showing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.submainlist, container, false);
		
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
			    ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Sub Main List");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		Bundle bundle = getArguments();
		// mFID starts from the fid argument. A successful readArticle replaces it with the loaded
		// post's mem_id, and follow, block, report and swap requests then target that author.
		mFID = bundle.getString("fid");
		mPID = bundle.getString("pid");
		mMainMode = bundle.getString("main_mode");

		mContext = getActivity();		
		mHttpPost = new WNHttpPost(getActivity());
		
		// Same preferences file that onResume, the swap notice and the Twitter flow use.
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPref.edit();
		
		//pref info						
		String sKey = WNUtility.getAccessKey(getActivity());
		// A null key is treated as no signed-in user. Login is started and setup stops here, so no
		// adapter is set and no read is sent.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		// The stored key holds two comma-separated parts: index 0 becomes mID and index 1 becomes
		// mAccessKey. A key with no comma throws ArrayIndexOutOfBoundsException on aUI[1].
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];		

		//screen info
		DisplayMetrics dm = new DisplayMetrics();
		// Metrics of the default display. Only widthPixels is used, and only for the post size.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//Profile Image Size
		mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);
		
		//Selfie Image Size
		int tIVWidth = dm.widthPixels;
		// The post image and video share one square side, so a 720-pixel-wide display gives a 720
		// by 720 area.
		mIVWidth = mIVHeight = tIVWidth;
		
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.submainlist_cell, mArticle);

		mList = (ListView) view.findViewById(R.id.list);
		// The header holds the post, like bar and comment box. It is added before setAdapter, the
		// order that addHeaderView needs on older ListView versions. It takes list position 0, so
		// the first comment is position 1.
		final View header = getActivity().getLayoutInflater().inflate(R.layout.submainlist_header, null, false);
	    mList.addHeaderView(header);
	    
		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		// The title is chosen below from main_mode, and readArticle maps the same codes to
		// endpoints, so a new mode needs a branch in both places. Unknown codes fall back to the
		// service name here and to the following endpoint there.
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);				
		
		//Title by list mode
		if(mMainMode.equals("1")){
			mTxtTitle.setText(R.string.main_title_following_selfies);
		}else if(mMainMode.equals("3")){
			mTxtTitle.setText(R.string.main_title_popular_selfies);
		}else if(mMainMode.equals("5")){
			mTxtTitle.setText(R.string.main_title_new_selfies);
		}else if(mMainMode.equals("7")){
			mTxtTitle.setText(R.string.profile_likes);
		}else if(mMainMode.equals("8")){
			mTxtTitle.setText(R.string.search_hashtags);
		}else if(mMainMode.equals("9")){
			mTxtTitle.setText(R.string.global_service_name);
		}else if(mMainMode.equals("10")){
			// Mode 10 titles the screen with the hashtag argument. Without that argument mHashtag
			// stays null and the title reads #null.
			if (bundle.getString("hashtag") != null) {
				mHashtag = bundle.getString("hashtag");
			}
			mTxtTitle.setText("#" + mHashtag);
		}else if(mMainMode.equals("18")){
			mTxtTitle.setText(R.string.title_face_history);
		}else{
			mTxtTitle.setText(R.string.global_service_name);
		}
		
		// Shown only when the post read fails with the no-list message. Hidden again on a
		// successful read.
		tvNolist = (TextView) view.findViewById(R.id.tvNolist);
		
		//header
		mImgProfile = (ImageView) view.findViewById(R.id.imgProfile);
		mTxtNick = (TextView) view.findViewById(R.id.txtNick);
		mTxtCountry = (TextView) view.findViewById(R.id.txtCountry);	
		mBtnSelfieswaprequest = (Button) view.findViewById(R.id.btnSelfieswaprequest);
		mBtnSelfieswaprequested = (Button) view.findViewById(R.id.btnSelfieswaprequested);
		mBtnSelfieswaprequestaccept = (Button) view.findViewById(R.id.btnSelfieswaprequestaccept);
		mBtnFollow = (Button) view.findViewById(R.id.btnFollow);
		mBtnFollowing = (Button) view.findViewById(R.id.btnFollowing);
		
		// Views from here on are looked up in the list header. The profile, name, country, swap
		// and follow views above come from the fragment's own layout.
		mImgSelfie = (ImageView) header.findViewById(R.id.imgSelfie);		
		mVideoplay = (ImageView) header.findViewById(R.id.gallery_videoplay);	
		mVideoview = (VideoView) header.findViewById(R.id.videoview);
		mTxtLike = (TextView) header.findViewById(R.id.txtLike);
		mTxtDate = (TextView) header.findViewById(R.id.txtDate);
		mImgLike = (ImageView) header.findViewById(R.id.imgLike);
		mImgComment = (ImageView) header.findViewById(R.id.imgComment);
		mImgSettings = (ImageView) header.findViewById(R.id.imgSettings);	
		mEdtComment = (EditText) header.findViewById(R.id.edtComment);
		mBtnSend = (Button) header.findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);
		mTxtComment = (TextView) header.findViewById(R.id.txtComment);
		mLn1 = (LinearLayout) header.findViewById(R.id.tagLayout);
		mTxtTag = (TextView) header.findViewById(R.id.txtTag);
		mLayLocation = (LinearLayout) header.findViewById(R.id.LayLocation);
		mImgLocation = (ImageView) header.findViewById(R.id.imgLocation);
		mTxtLocation = (TextView) header.findViewById(R.id.txtLocation);
		
		//Set Adapter
		mList.setAdapter(mAdapter);
		// OnListScroll asks for further comment pages once scrolling stops near the end of the
		// list.
		mList.setOnScrollListener(OnListScroll);

		//Read SelfiePhoto list
		startProgressbar();
		// onReadPhotoListComplete dismisses this spinner before it requests the first comment
		// page.
		readArticle();
	
		return view;
	}

	/**
	 * Pairs with onStop to report the activity's visible span to Google Analytics.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	/**
	 * Dismisses any progress dialog so it does not stay on screen past this point, then closes the
	 * Analytics span that onStart opened.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// stopProgressbar is null-checked, so calling it when no dialog is showing is fine.
		stopProgressbar();
		
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	/**
	 * Reloads the post when another screen has set b_selfieswap_update, then clears the flag so
	 * each update causes one reload. No spinner is shown for this reload; the callback's
	 * stopProgressbar tolerates that because it checks for null.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// mPref is set in onCreateView before the access-key check, so it is available here even
		// on the path that opened Login.
		if (mPref.getBoolean("b_selfieswap_update", false)) {
			readArticle();

			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_selfieswap_update", false);
			editor.commit();
		}
	}

	/**
	 * Asks for the post named by mPID from the endpoint that matches mMainMode, with
	 * onReadPhotoListComplete as the listener. Modes 8, 9 and 10 share the new-selfies endpoint,
	 * and mode 7 also sends mem_id. It returns mRet as it stands when connect returns; both
	 * callers ignore the value and rely on the callback.
	 */
	private boolean readArticle() {
		
		String url;
		
		// Cleared before the mode branch, so only mode 7 adds mem_id and every mode then adds
		// photo_id.
		mPostParam.clear();
		
		if(mMainMode.equals("1")){
			url = "https://api.photoapp.example/main/sub_following";
		}else if(mMainMode.equals("3")){
			url = "https://api.photoapp.example/main/sub_popular_selfies";
		}else if(mMainMode.equals("5")){
			url = "https://api.photoapp.example/main/sub_new_selfies";
		}else if(mMainMode.equals("7")){
			url = "https://api.photoapp.example/likes/sub_likes";
			mPostParam.put("mem_id", mFID);
		}else if(mMainMode.equals("8")){
			url = "https://api.photoapp.example/main/sub_new_selfies";
		}else if(mMainMode.equals("9")){
			url = "https://api.photoapp.example/main/sub_new_selfies";
		}else if(mMainMode.equals("10")){
			url = "https://api.photoapp.example/main/sub_new_selfies";
		}else if(mMainMode.equals("18")){
			url = "https://api.photoapp.example/main/sub_facehistory";
		}else{
			url = "https://api.photoapp.example/main/sub_following";
		}
		
		// Set on every call because like, unlike, reply, delete and comment reads replace the
		// listener on this shared client.
		mHttpPost.setOnLoadCompleteListener(onReadPhotoListComplete);
		
		mRet = false;
		mErrMsg = null;
		
		// photo_id is sent for every mode, including mode 7, which also sends the mem_id set
		// above.
		mPostParam.put("photo_id", mPID);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}

	//Progress bar
	public void startProgressbar()
	{
		// Creates and shows a cancelable spinner only when none is showing, so overlapping
		// requests share one dialog and one dismiss.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts mThread if it is alive and forgets the dialog. It does
                    // not remove any request listener, so the pending callback still runs later
                    // and finds no dialog to dismiss.
                    if (mThread != null && mThread.isAlive())
                        mThread.interrupt();

                    mProgDlg = null;
                }
            });
            mProgDlg.show();
		}
	}
	
	/**
	 * Same dialog as startProgressbar. It is used while a video prepares and dismissed from the
	 * VideoView's prepared callback.
	 */
	public void startProgressbar_new()
	{
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	 * Null-checked so every callback can call it whether or not a dialog is up, for example after
	 * the user cancelled one or when the request started none.
	 */
	public void stopProgressbar()
	{
		if (mProgDlg != null) {
			mProgDlg.dismiss();
	        mProgDlg = null;
		}
	} 
	
	/**
	 * Parses code. When it is 0, reads sub_list and copies each entry's fields into mProfileMap:
	 * the JSON string null becomes empty text or 0, and other values are URL-decoded. An empty
	 * list sets the no-list message. On the UI thread it then either toasts and pops this
	 * fragment, or binds the header from mProfileMap and requests the first comment page.
	 */
	WNHttpPost.OnLoadCompleted onReadPhotoListComplete	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("sub_list"));
						final int nCnt = jArr.length();
						
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {							
							for (int i = 0; i < nCnt; i++) {
								//photo_id
								String sPID = jArr.getJSONObject(i).getString("photo_id");

								// For a JSON null, getString returns the text null. Each field is
								// therefore compared with that text before decoding, and photo_id
								// falls back to 0.
								if (!sPID.equals("null")) {
									sPID = URLDecoder.decode(sPID);
								} else {
									sPID = "0";
								}
								mProfileMap.put("photo_id", sPID);
								
								//Selfie_image 1
								String sPIDimg = jArr.getJSONObject(i).getString("image");
								
								if (!sPIDimg.equals("null")) {
									sPIDimg = URLDecoder.decode(sPIDimg);
									// Only the post image goes through convertPicPath with 750.
									// The video and profile-picture URLs are only decoded.
									sPIDimg = WNUtility.convertPicPath(sPIDimg, 750);
								} else {
									sPIDimg = "";
								}
								mProfileMap.put("selfie_image", sPIDimg);
								
								//Selfie_video 1
								String sPIDvideo = jArr.getJSONObject(i).getString("video");
								if (!sPIDvideo.equals("null")) {
									sPIDvideo = URLDecoder.decode(sPIDvideo);
								}else{
									sPIDvideo = "";
								}
								mProfileMap.put("sVideo", sPIDvideo);
								
								//Selfie_kind 1
								String sKind = jArr.getJSONObject(i).getString("kind");
								// kind is stored as-is, with no null mapping or decoding. The
								// binding step treats 2 and 3 as video posts.
								mProfileMap.put("sKind", sKind);
								
								//리스트 날자
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
								}else{
									sDate = "";
								}
								mProfileMap.put("sDate", sDate);
								
								//리스트 글
								String sComment = jArr.getJSONObject(i).getString("comment");
								if (!sComment.equals("null")) {
									sComment = URLDecoder.decode(sComment);
								}else{
									sComment = "";
								}
								mProfileMap.put("sComment", sComment);
								
								//리스트 팩해쉬
								String sTag = jArr.getJSONObject(i).getString("tag");
								if (!sTag.equals("null")) {
									sTag = URLDecoder.decode(sTag);
								}else{
									sTag = "";
								}
								mProfileMap.put("sTag", sTag);
								
								//리스트 샵해쉬
								String sSharpTag = jArr.getJSONObject(i).getString("sharptag");
								if (!sSharpTag.equals("null")) {
									sSharpTag = URLDecoder.decode(sSharpTag);
								}else{
									sSharpTag = "";
								}
								mProfileMap.put("sSharpTag", sSharpTag);
								
								//리스트 좋아요
								String sLikes = jArr.getJSONObject(i).getString("likes");
								if (!sLikes.equals("null")) {
									sLikes = URLDecoder.decode(sLikes);
								}else{
									// Defaults to 0 so the later Integer.parseInt has a number to
									// read.
									sLikes = "0";
								}
								mProfileMap.put("sLikes", sLikes);
								
								//리스트 좋아요 이미지
								boolean sLikesimg = jArr.getJSONObject(i).getBoolean("determine");
								// determine goes straight into mLikesimg instead of mProfileMap,
								// so it is the one post field the binding step reads from a plain
								// field.
								mLikesimg = sLikesimg;
								
								//리스트 댓글
								String sComments = jArr.getJSONObject(i).getString("comments");
								if (!sComments.equals("null")) {
									sComments = URLDecoder.decode(sComments);
								}
		
								//리스트 주소
								String sAddress = jArr.getJSONObject(i).getString("address");
								if (!sAddress.equals("null")) {
									sAddress = URLDecoder.decode(sAddress);
								}else{
									sAddress = "";
								}
								mProfileMap.put("sAddress", sAddress);
								
								//리스트 위도
								String sLatit = jArr.getJSONObject(i).getString("latit");
								if (!sLatit.equals("null")) {
									sLatit = URLDecoder.decode(sLatit);
								}else{
									sLatit = "";
								}
								mProfileMap.put("sLatit", sLatit);
								
								//리스트 경도
								String sLongit= jArr.getJSONObject(i).getString("longit");
								if (!sLongit.equals("null")) {
									sLongit = URLDecoder.decode(sLongit);
								}else{
									sLongit = "";
								}
								mProfileMap.put("sLongit", sLongit);
								
								//Parse user child
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								
								//user ID
								String sID = jRUser.getString("mem_id");
								// mem_id keeps the text null when absent. The binding step
								// compares it with mID and copies it into mFID.
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID);
								}
								mProfileMap.put("mem_id", sID);
								
								//User name
								String sName = jRUser.getString("name");								
								if (!sName.equals("null")) {
									sName = URLDecoder.decode(sName);
								}else{
									sName = "";
								}
								mProfileMap.put("name", sName);

								//User country
								String sCountry = jRUser.getString("country");
								if (!sCountry.equals("null")) {
									sCountry = URLDecoder.decode(sCountry);
								}else{
									sCountry = "";
								}
								mProfileMap.put("country", sCountry);

								//User swapped
								String sCheckSwapped = jRUser.getString("checkswapped");
								WNUtility.log("swapped11=" + sCheckSwapped);
								// A missing checkswapped becomes 0, the value that shows the
								// swap-request button. The binding step maps 1 and 2 to the
								// requested and accept buttons.
								if(sCheckSwapped.equals("null")) {
									sCheckSwapped = "0";
								}
								WNUtility.log("swapped22=" + sCheckSwapped);
								// User check flag
								boolean sCheckFollow = jRUser.getBoolean("checkfollow");
								// getBoolean throws JSONException if checkfollow or checkblock is
								// missing or not a boolean. That ends parsing with mRet still
								// false, and the error path pops the fragment.
								boolean sCheckBlock = jRUser.getBoolean("checkblock");
								
								mProfileMap.put("checkswapped", sCheckSwapped);
								// Both flags are stored as the text true or false. The follow
								// binding and the photo menu compare them with true.
								String sCF = String.valueOf(sCheckFollow);
								mProfileMap.put("checkfollow", sCF);
								String sCB = String.valueOf(sCheckBlock);
								mProfileMap.put("checkblock", sCB);
								
								//User image
								String sIDimg = jRUser.getString("profile_image");
								if (!sIDimg.equals("null")) {
									sIDimg = URLDecoder.decode(sIDimg);
								}else{
									sIDimg = "";
								}
								mProfileMap.put("image", sIDimg);	
							}							
							// Set only after every entry has parsed. A JSONException part-way
							// through leaves it false, and the UI step then shows the generic
							// error and pops the fragment.
							mRet = true;
						}
					} else {
						// A nonzero code keeps mRet false and shows the server's decoded msg
						// instead.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Transport failure: result carries the error text that the toast shows.
				mRet = false;
				mErrMsg = result;
			}
				
			// The fragment may be detached by the time the response arrives. With no activity
			// there is no UI to update, and the spinner is left as is.
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					// Any failure, including an empty list, toasts and removes this fragment.
					// tvNolist is made visible first only when the message equals the no-list
					// string.
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						if (mErrMsg.equals(getResources().getString(R.string.err_no_list))) {
							tvNolist.setVisibility(View.VISIBLE);
					    }
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						((BaseContainerFragment)getParentFragment()).popFragment();
					} else {						
						// Success path. mFID is taken from the post's author first, so follow,
						// block, report and swap requests from this screen target that author
						// rather than the fid argument.
						tvNolist.setVisibility(View.GONE);
						
						//User ID
						mFID = mProfileMap.get("mem_id");
						
						//User Img
						if ( mProfileMap.get("image") != null && !mProfileMap.get("image").equals("null") && mProfileMap.get("image").length() > 0) {
							// The rounded displayer and placeholder are the same on both paths. A
							// missing picture loads a fixed placeholder URL instead, and either
							// way the view is sized to mPWidth by mPHeight.
							DisplayImageOptions options2 = new DisplayImageOptions.Builder()
					        .displayer(new RoundedBitmapDisplayer(300))
					    	.showImageOnLoading(R.drawable.photo_round_frame)
					    	.cacheOnDisc(true)
					    	.build();
							
							ImageLoader.getInstance().displayImage(mProfileMap.get("image"), mImgProfile, options2);
							mImgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
						}else{
							DisplayImageOptions options2 = new DisplayImageOptions.Builder()
					        .displayer(new RoundedBitmapDisplayer(300))
					    	.showImageOnLoading(R.drawable.photo_round_frame)
					    	.cacheOnDisc(true)
					    	.build();
							
							ImageLoader.getInstance().displayImage("http://www.photoapp.example/resources/empty280.png", mImgProfile, options2);
							mImgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
						}
						
						//User Name
						mSwapName = mProfileMap.get("name");
						mTxtNick.setText(mProfileMap.get("name"));
						
						//User Country
						mTxtCountry.setText(mProfileMap.get("country"));
						
						//User ImageView
						mImgProfile.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
								// Tapping the avatar opens the author's profile through the parent
								// container, passing the author's id and name.
								Fragment profileviewfragment = new ProfileView();
								Bundle profileviewbundle = new Bundle(); 
								profileviewbundle.putString("fid", mProfileMap.get("mem_id"));
								profileviewbundle.putString("nick", mProfileMap.get("name"));
								profileviewfragment.setArguments(profileviewbundle);
								replaceSlideFragment(profileviewfragment);
						    }
						});						
						
						// Check is follow
						if(mID != null && mID.length() > 0 && mID.equals(mProfileMap.get("mem_id"))){
							// The viewer's own post hides every swap and follow button, since none
							// of them applies to oneself.
							mBtnSelfieswaprequest.setVisibility(View.GONE);
							mBtnSelfieswaprequested.setVisibility(View.GONE);
							mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
							mBtnFollow.setVisibility(View.GONE);
							mBtnFollowing.setVisibility(View.GONE);
						}else{
							// checkswapped picks one of the three swap buttons: 0 or null shows
							// request, 1 shows requested, 2 shows accept. Any other value leaves
							// the buttons as the layout or an earlier load set them.
							String checkswapped = mProfileMap.get("checkswapped");
							WNUtility.log("swapped="+checkswapped);
							 if (checkswapped.equals("0") || checkswapped.equals("null")) {
								 mBtnSelfieswaprequest.setVisibility(View.VISIBLE);
								 mBtnSelfieswaprequested.setVisibility(View.GONE);
								 mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
							 } else if (checkswapped.equals("1")) {
								 mBtnSelfieswaprequest.setVisibility(View.GONE);
								 mBtnSelfieswaprequested.setVisibility(View.VISIBLE);
								 mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
							 } else if (checkswapped.equals("2")) {
								 mBtnSelfieswaprequest.setVisibility(View.GONE);
								 mBtnSelfieswaprequested.setVisibility(View.GONE);
								 mBtnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
							 }
							 if (mProfileMap.get("checkfollow").equals("true")) {
								 mBtnFollow.setVisibility(View.GONE);
								 mBtnFollowing.setVisibility(View.VISIBLE);
							 }else{
								 mBtnFollow.setVisibility(View.VISIBLE);
								 mBtnFollowing.setVisibility(View.GONE);
							 }
						}
						
						// The request and accept buttons both start with SelfieswapCheck. The
						// server's answer there decides which dialog or screen follows.
						mBtnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SelfieswapCheck();
							}
						});
						
						mBtnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SelfieswapCheck();
							}
						});
						
						//Follow action
						mBtnFollow.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						   	 // The buttons are swapped right after the request starts.
						   	 // onAddFollowComplete puts follow back if the request fails.
						   	 startProgressbar();
						   	 addFollow();
						   	 mBtnFollow.setVisibility(View.GONE);
						   	 mBtnFollowing.setVisibility(View.VISIBLE);
						    }
						});
						
						//Following Action
						mBtnFollowing.setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						   	 // Unfollow path: the buttons flip at once, and onAddFollowingComplete
						   	 // restores following if the request fails.
						   	 startProgressbar();
					   		 addFollowing();
					   		 mBtnFollowing.setVisibility(View.GONE);
					   		 mBtnFollow.setVisibility(View.VISIBLE);
						    }
						});			
						
						// Photo Image
						String simg = mProfileMap.get("selfie_image");
						// kind 2 and 3 mark a video post: the play overlay is shown and tapping
						// the image plays sVideo.
						String sKind = mProfileMap.get("sKind");
						String mVideo = mProfileMap.get("sVideo");
						// Every https in the video URL is replaced with http before playback,
						// because the URL is later passed to setVideoURI.
						final String sVideo = mVideo.replace("https", "http");
								
						 if (simg != null && !simg.equals("null") && simg.length() > 0) {
							 DisplayImageOptions options = new DisplayImageOptions.Builder()
						     .showImageOnLoading(R.drawable.loading350)
						     .cacheOnDisc(true)
						     .build();
							 
							 ImageLoader.getInstance().displayImage(simg, mImgSelfie, options);
							 
							 if(sKind.equals("2") || sKind.equals("3"))
							 {
								 mVideoplay.setVisibility( View.VISIBLE );
							 }else{
								 mVideoplay.setVisibility( View.INVISIBLE );
							 }
							 
							 mImgSelfie.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
						 }
						 
						 
						 // The click listener is attached only for video kinds. A plain photo gets
						 // no new listener on this image.
						 if(sKind.equals("2") || sKind.equals("3"))
						 {
							 mImgSelfie.setOnClickListener(new View.OnClickListener() {
								public void onClick(View view) 
								{
									// The spinner covers the time until the VideoView reports it
									// is prepared.
									startProgressbar_new();
									
									mVideoview.setVisibility(View.VISIBLE);
									mImgSelfie.setVisibility(View.INVISIBLE);
									mVideoplay.setVisibility(View.INVISIBLE);
									
									mVideoview.setVideoURI(Uri.parse(sVideo));
									mVideoview.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

						            // If a previous playback is still running, it is paused and
						            // rewound before start is called again.
						            if(mVideoview != null && mVideoview.isPlaying()){
						            	mVideoview.pause();
						            	mVideoview.seekTo( 0 );
						            }
						            
								    mVideoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
										@Override
										public void onPrepared(MediaPlayer mp) {
											stopProgressbar();
										}
									});
									
								    // When playback ends, the still image and play overlay come
								    // back, so another tap plays the video again.
								    mVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
										@Override
										public void onCompletion(MediaPlayer mp) 
										{
											mVideoview.setVisibility(View.INVISIBLE);
											mImgSelfie.setVisibility(View.VISIBLE);
											mVideoplay.setVisibility( View.VISIBLE );
										}
									});
								    
									mVideoview.start();
							    }
						    });
						 }
						 
						 mName = mProfileMap.get("name");
						 // Share link for the Twitter flow. The photo menu builds the same form of
						 // link from mPID for Facebook, email and copy-link.
						 mShortURL = "http://www.photoshare.example/ss/"+ mProfileMap.get("photo_id");
						 
						 //Like checked
						 if(mLikesimg){
							 mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
						 }else{
							 mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);
						 }
						 
						 //Like number
						 mLikes = Integer.parseInt(mProfileMap.get("sLikes"));
						 // parseInt throws NumberFormatException if likes is not an integer; a
						 // JSON null was already mapped to 0 during parsing. The count is rendered
						 // as HTML so the label after it appears in grey.
						 mTxtLike.setText(Html.fromHtml(mProfileMap.get("sLikes") + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>"));
						 
						 //Selfie Date
						 mTxtDate.setText(mProfileMap.get("sDate"));
						 
						 //Like List
						 if (Integer.parseInt(mProfileMap.get("sLikes")) > 0) {
							 // The likers list opens only when the loaded count is above zero. It
							 // passes the author's id and the photo id.
							 mTxtLike.setOnClickListener(new View.OnClickListener() {
								 @Override
								 public void onClick(View v) {
									 Fragment LikesListfragment = new LikesList();
									 Bundle LikesListbundle = new Bundle();
									 LikesListbundle.putString("mem_id", mProfileMap.get("mem_id"));
									 LikesListbundle.putString("pid", mProfileMap.get("photo_id"));
									 LikesListfragment.setArguments(LikesListbundle);
									 replaceSlideFragment(LikesListfragment);
								 }
							 });
						 }
						 
						 //Like Action
						 mImgLike.setOnClickListener(new View.OnClickListener() {
							 @Override
							 public void onClick(View v) {
								 // The drawable and flag flip before the request so the tap shows
								 // at once. The callbacks set them again, and update the count,
								 // only on success.
								 if(mLikesimg){
									 mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);
									 mLikesimg = false;
									 unlikePhoto(mProfileMap.get("photo_id"));
								 }else{
									 mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
									 mLikesimg = true;
									 likePhoto(mProfileMap.get("photo_id"));						 
								 }
							 }
						 });
						  
						//Comment Action
						mImgComment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the full comment screen for this photo and author, with
								// keyboard_mode set to 1.
								Fragment CommentsListfragment = new CommentsList();
								Bundle CommentsListbundle = new Bundle(); 
								CommentsListbundle.putString("mem_id", mProfileMap.get("mem_id"));
								CommentsListbundle.putString("photo_id", mProfileMap.get("photo_id"));
								CommentsListbundle.putString("keyboard_mode", "1");
								CommentsListfragment.setArguments(CommentsListbundle);
								replaceSlideFragment(CommentsListfragment);
							}
						});
						 
						//Share Action
						mImgSettings.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String s = mProfileMap.get("photo_id");
								String name = mProfileMap.get("name");
								String checkblock = mProfileMap.get("checkblock");
								// The menu's entries depend on whether the viewer owns the post
								// and on checkblock from the last readArticle.
								displayPhotoMenu(checkblock, name);
							}
						});						
						
						//Comment
						String holderC = mProfileMap.get("sComment");
						
						// A caption that is empty or the text null hides the caption view.
						if ((holderC.length() < 1) || holderC.equals("null")) {
							mTxtComment.setVisibility(View.GONE);
						} else {
							mTxtComment.setVisibility(View.VISIBLE);
							mTxtComment.setText(holderC);
						}
						
						//Hash Tag
						String holderT = mProfileMap.get("sSharpTag");
						// getSpans finds each # followed by word characters. Each match gets a
						// ClickableSpan that opens Hashtag with the word minus its #. For '#sun
						// #sea' the spans are 0 to 4 and 5 to 9, opening sun and sea.
						ArrayList<int[]> hashtagSpans = getSpans(mProfileMap.get("sSharpTag"), '#');
					    SpannableString tags = new SpannableString(mProfileMap.get("sSharpTag"));
					   
					    if ((holderT.length() < 1) || holderT.equals("null")) {
					    	mTxtTag.setVisibility(View.GONE);
					    } else {		
				    		mTxtTag.setVisibility(View.VISIBLE);

						    for(int i2 = 0; i2< hashtagSpans.size(); i2++){
							   int[] span = hashtagSpans.get(i2);
							   
							   int hashTagStart = span[0];
							   int hashTagEnd = span[1];
							   
							   ClickableSpan myClickableSpan = new ClickableSpan() { 
								   @Override
								   public void onClick(View widget) {
									   TextView tv = (TextView) widget;
									   Spanned s = (Spanned) tv.getText();
									   int start = s.getSpanStart(this);
									   int end = s.getSpanEnd(this);
									   // start+1 drops the leading #, so the Hashtag screen
									   // receives only the word.
									   String theWord = s.subSequence(start+1, end).toString();
									   Fragment Hashtagfragment = new Hashtag();
									   Bundle Hashtagbundle = new Bundle();
									   Hashtagbundle.putString("hashtag", theWord);
									   Hashtagfragment.setArguments(Hashtagbundle);
									   replaceSlideFragment(Hashtagfragment);
								   }
								   
								   @Override
								   public void updateDrawState(TextPaint ds) {
									   // setARGB overrides the link colour set just before it, so
									   // tags are drawn in this fixed colour whatever the theme's
									   // link colour is.
									   ds.setColor(ds.linkColor);
									   ds.setARGB(255,30,144,255);
								   }
							   };
							    
							   tags.setSpan(myClickableSpan, hashTagStart, hashTagEnd, 0);
						    }
						    
						    // LinkMovementMethod routes taps to the spans; without it the
						    // ClickableSpans would not receive clicks.
						    mTxtTag.setMovementMethod(LinkMovementMethod.getInstance()); 
						    mTxtTag.setText(tags); 
					    }
					    
					    //Location
					    String Address = mProfileMap.get("sAddress");
					    
						// The location row appears only for a non-empty address. Its tap passes
						// the address, latitude and longitude strings to MapSelfie.
						if (Address != null && Address.length() > 0) {
							mLayLocation.setVisibility(View.VISIBLE);
							mImgLocation.setVisibility(View.VISIBLE);
							mTxtLocation.setVisibility(View.VISIBLE);
							mTxtLocation.setText(Address);
							mLayLocation.setOnClickListener(new View.OnClickListener() {
								 @Override
								 public void onClick(View v) {
									 Fragment MapSelfiefragment = new MapSelfie();
									 Bundle MapSelfiebundle = new Bundle();
									 MapSelfiebundle.putString("address", mProfileMap.get("sAddress"));
									 MapSelfiebundle.putString("latitude", mProfileMap.get("sLatit"));
									 MapSelfiebundle.putString("longitude", mProfileMap.get("sLongit"));
									 MapSelfiefragment.setArguments(MapSelfiebundle);
									 replaceSlideFragment(MapSelfiefragment);
								 }
							 });
						} else {
							mLayLocation.setVisibility(View.GONE);
							mImgLocation.setVisibility(View.GONE);
							mTxtLocation.setVisibility(View.GONE);
						}
						
						//Comments
					    readComments(MODE_READ);
					}
				}
			});
		}
	};
	
	/**
	 * Returns the start and end offsets of each match of prefix followed by one or more word
	 * characters, in text order. An empty body gives an empty list.
	 */
	public ArrayList<int[]> getSpans(String body, char prefix) { 
        ArrayList<int[]> spans = new ArrayList<int[]>(); 

        // The prefix char is inserted into the regex as-is. A regex metacharacter would change the
        // pattern's meaning; # is matched literally here.
        Pattern pattern = Pattern.compile(prefix + "\\w+"); 
        Matcher matcher = pattern.matcher(body); 

        // Check all occurrences 
        while (matcher.find()) { 
            int[] currentSpan = new int[2]; 
            currentSpan[0] = matcher.start(); 
            currentSpan[1] = matcher.end(); 
            spans.add(currentSpan); 
        } 

        return spans;      
    }

	/**
	 * Set when a more-comments request starts and cleared in onCommentsListComplete's UI step.
	 * Idle events that arrive while that request is pending therefore start no second page
	 * request.
	 */
	boolean mIsLoading = false;    
    /**
     * When scrolling stops with pages left, asks for the next comment page if the last adapter row
     * is near the bottom. The header shifts positions by one: with 20 comments, cnt is 20 and
     * comments sit at positions 1 to 20, so the request fires once position 19, the 19th comment,
     * is visible.
     */
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(!mIsLoading) {
				switch(scrollState){
					case SCROLL_STATE_IDLE:
						if (!mIsEnd) {
							final int cnt = mAdapter.getCount();
							
							// cnt > 0 keeps an empty list, where no page has loaded yet, from
							// asking for page 2.
							if(cnt > 0 && mList.getLastVisiblePosition() >= cnt - 1) {
								mIsLoading = true;
								startProgressbar();
								readComments(MODE_READ_MORE);
							}
						}
						break;
				}
	     	}
		}

		@Override
		public void onScroll(AbsListView list, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
		}
	};
	
	/**
	 * A success leaves the following button that the click already showed. A failure toasts and
	 * shows the follow button again.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {	
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							if (json.has("st_followers")) {
								int nTot = json.getInt("st_followers");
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						// Reverts the optimistic switch made by the follow button's click.
						mBtnFollow.setVisibility(View.VISIBLE);
						mBtnFollowing.setVisibility(View.GONE);
					} else {						
						//Follow
						mBtnFollow.setVisibility(View.GONE);
						mBtnFollowing.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};
	
	/**
	 * Sends the follow request for mFID. After a successful load, mFID is the post's author.
	 */
	private boolean addFollow() {

		String url = "https://api.photoapp.example/follow/regist";
		
		// A separate client, so a like or comment request started meanwhile on mHttpPost cannot
		// replace this request's listener.
		WNHttpPost httpPostFollow = new WNHttpPost(mContext);
		httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		httpPostFollow.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * Mirror of onAddFollowComplete for the unfollow request. A failure shows following again, and
	 * a success keeps follow visible.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							if (json.has("st_followers")) {
								int nTot = json.getInt("st_followers");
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						mBtnFollow.setVisibility(View.GONE);
						mBtnFollowing.setVisibility(View.VISIBLE);
					} else {
						//Follow
						mBtnFollow.setVisibility(View.VISIBLE);
						mBtnFollowing.setVisibility(View.GONE);
					}
				}
			});
		}
	};
	
	/**
	 * Posts mFID to the follow unregist endpoint on its own client. It is called from the
	 * following button, whose success path shows follow.
	 */
	private boolean addFollowing() {

		String url = "https://api.photoapp.example/follow/unregist";
		
		WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
		httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		httpPostFollowing.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * On success it takes the server's likes count when the field is present and otherwise keeps
	 * the previous mLikes. It then sets the liked drawable and redraws the count text.
	 */
	WNHttpPost.OnLoadCompleted onLikePhotoComplete = new WNHttpPost.OnLoadCompleted() {	
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							if(json.has("likes")){
								// The server's count replaces the local one, so likes added by
								// others since the load are shown too.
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {						
						//change action image
						mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
						mLikesimg = true;
						mTxtLike.setText(Html.fromHtml(mLikes + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>"));
					}
				}
			});
		}
	};
	
	/**
	 * Sends the like for pid, the loaded photo_id, through the shared client. No spinner is
	 * started for it.
	 */
	private boolean likePhoto(String pid) {
		
		String url = "https://api.photoapp.example/likes/like";
		
		mHttpPost.setOnLoadCompleteListener(onLikePhotoComplete);		
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * Same as onLikePhotoComplete, except that success sets the not-liked drawable and clears
	 * mLikesimg.
	 */
	WNHttpPost.OnLoadCompleted onUnlikePhotoComplete = new WNHttpPost.OnLoadCompleted() {	
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							if(json.has("likes")){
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						//change action image
						mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);
						mLikesimg = false;
						mTxtLike.setText(Html.fromHtml(mLikes + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>"));
					}
				}
			});
		}
	};
	
	/**
	 * Sends the unlike for pid through the shared client, with onUnlikePhotoComplete as listener.
	 */
	private boolean unlikePhoto(String pid) {
		
		String url = "https://api.photoapp.example/likes/unlike";
		
		mHttpPost.setOnLoadCompleteListener(onUnlikePhotoComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	//ListView addapter
	class ArticleAdapter extends BaseAdapter {		
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc){
			mainContext = context;
			Inflater = (LayoutInflater)context.
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
		
		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public String getID(int position) {
			return arSrc.get(position).Reply_uid;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Reply_name;
		}
			
		/**
		 * Fills one comment row: picture, name, date and text. A tap on the picture or name opens
		 * that commenter's profile, and the delete button is shown only on the viewer's own
		 * comments. Views come from the ViewHolder in the row's tag, so a recycled row skips
		 * findViewById. Visibility and listeners are set again on every bind, because a recycled
		 * row still holds the last comment's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				
				holder.txtComments_imgProfile = (ImageView)convertView.findViewById(R.id.txtComments_imgProfile);
				holder.txtComments_name = (TextView) convertView.findViewById(R.id.txtComments_name);
				holder.txtComments_date = (TextView) convertView.findViewById(R.id.txtComments_date);
				holder.txtComments_contents = (TextView) convertView.findViewById(R.id.txtComments_contents);				
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.txtComments_name.setTag(position);
			holder.txtComments_imgProfile.setTag(position);
			
			String img = arSrc.get(position).Reply_image; 
			
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        .displayer(new RoundedBitmapDisplayer(300))
	    	.showImageOnLoading(R.drawable.photo_round_frame)
	    	.cacheOnDisc(true)
	    	.build();
			
			// An empty or null picture uses a local placeholder resource instead of the image
			// loader.
			if (img != null && !img.equals("null") && img.length() > 0) {				
				ImageLoader.getInstance().displayImage(img, holder.txtComments_imgProfile, options);
			} else {
				holder.txtComments_imgProfile.setImageResource(R.drawable.empty350_m);
			}
			
			holder.txtComments_imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			
			holder.txtComments_name.setText(arSrc.get(position).Reply_name);
			holder.txtComments_date.setText(arSrc.get(position).Reply_date);
			holder.txtComments_contents.setText(arSrc.get(position).Reply_contents);
			
			final String comments_fid = arSrc.get(position).Reply_uid;
			final String comments_nick = arSrc.get(position).Reply_name;
			final String comments_id = arSrc.get(position).Reply_id;
			
			holder.txtComments_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Fragment profileviewfragment = new ProfileView();
					 Bundle profileviewbundle = new Bundle(); 
					 profileviewbundle.putString("fid", comments_fid);
					 profileviewbundle.putString("nick", comments_nick);
					 profileviewfragment.setArguments(profileviewbundle);
					 replaceSlideFragment(profileviewfragment);
				}
			});
			
			// mID is compared with the commenter's id. Only matching rows show the delete button
			// and get its listener, which asks for confirmation before deleteComment runs.
			if (mID.equals(comments_fid)) {
				holder.btnDelete.setVisibility(View.VISIBLE);
			} else {
				holder.btnDelete.setVisibility(View.GONE);
			}
			
			if (mID.equals(comments_fid)) {
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDeleteCommentConfirm(comments_id, getString(R.string.global_delete_question), false);
					}
				});
			}
			
			holder.txtComments_imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Fragment profileviewfragment = new ProfileView();
					 Bundle profileviewbundle = new Bundle(); 
					 profileviewbundle.putString("fid", comments_fid);
					 profileviewbundle.putString("nick", comments_nick);
					 profileviewfragment.setArguments(profileviewbundle);
					 replaceSlideFragment(profileviewfragment);
				}
			});
						
			return convertView;
		}
	}
	
	/**
	 * Cached row views. The class is static, so it holds no reference to the fragment.
	 */
	static class ViewHolder {
		ImageView txtComments_imgProfile;
		TextView txtComments_name, txtComments_date, txtComments_contents;
		TextView header;
		Button btnDelete;
	}
	
	//Photo report 
	private boolean reportSelfie(String fid, String pid) {
		
		// Reports photo pid by author fid through the shared client. The callback only toasts,
		// either the server message or a thanks string.
		String url = "https://api.photoapp.example/user/report";
		
		mHttpPost.setOnLoadCompleteListener(onReportUserComplete);

		mRet = false;
		mErrMsg = null;

		//post data
		mPostParam.clear();
		mPostParam.put("photo_id", pid);
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * Success replaces mErrMsg with the thanks text so the same toast call shows it.
	 */
	WNHttpPost.OnLoadCompleted onReportUserComplete 	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.report_thanks);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	//Photo block
	private boolean blockUser(String fid) {
		
		// Blocks fid through the shared client. mProfileMap's checkblock is not changed here, so
		// the menu entry still reflects the value from the last readArticle.
		String url = "https://api.photoapp.example/blocking/regist";
		
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);

		mRet = false;
		mErrMsg = null;

		//post data
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * A success toasts the completion text and refreshes the adapter. The header is left
	 * unchanged.
	 */
	WNHttpPost.OnLoadCompleted onBlockUserComplete 	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	//Photo unblock
	private boolean unblockUser(String fid) {
		
		// Removes the block on fid. The callback mirrors onBlockUserComplete.
		String url = "https://api.photoapp.example/blocking/unregist";
		
		mHttpPost.setOnLoadCompleteListener(onUnBlockUserComplete);

		mRet = false;
		mErrMsg = null;

		//post data
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onUnBlockUserComplete 	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess)
			{
				 try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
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
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	//Photo delete 
	private void deletePhoto(String pid) {
		
		// Deletes post pid. A success pops this fragment through popFragmentRefresh rather than
		// popFragment; a failure shows a long toast.
		String url = "https://api.photoapp.example/photo/unregist";
		
		mHttpPost.setOnLoadCompleteListener(onDeletePhotoComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", pid);
		
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}
	
	/**
	 * mRet is set false explicitly on transport failure, even though deletePhoto already reset it.
	 */
	WNHttpPost.OnLoadCompleted onDeletePhotoComplete	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							//Parse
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

			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						//Go back
						((BaseContainerFragment)getParentFragment()).popFragmentRefresh();
					}
				}
			});
		}
	};
	
	/**
	 * Deletes comment cid of post mPID. A success reloads the comment list from page 1 in
	 * MODE_READ.
	 */
	private void deleteComment(String cid) {
		
		String url = "https://api.photoapp.example/photo/del_comment";
		
		mHttpPost.setOnLoadCompleteListener(onDeleteCommentComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		mPostParam.put("comment_id", cid);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
	}

	/**
	 * Unlike most callbacks, a transport failure here leaves mErrMsg null, so the generic error
	 * text is shown.
	 */
	WNHttpPost.OnLoadCompleted onDeleteCommentComplete	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			if (bSuccess)
			{
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							//Parse
							mRet = true;
						} else {
							mErrMsg = URLDecoder.decode(json.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			} else {
				mRet = false;
			}

			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) {
							Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						readComments(MODE_READ);
					}
				}
			});
		}
	};
	
	/**
	 * Passes every result to the active Facebook session first, then stops at anything other than
	 * RESULT_OK after dismissing the spinner. A camera result for a swap, a swap accept or a new
	 * post goes to a square crop written back to mPhotoUri. That crop's result opens SwapRequest,
	 * SwapAccept or SelfieWrite with the file path. A gallery pick is copied into a new crop file
	 * and falls through to the camera branch's crop step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		
		File original_file, cpoy_file;
    	Uri original_uri;
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Called before the result-code check, so the session also sees cancelled and failed
		// results.
		Session.getActiveSession().onActivityResult(this.getActivity(), requestCode, resultCode, data);
		
		SharedPreferences.Editor editor = mPref.edit();	
		
		// A cancelled camera, crop or gallery step ends the flow here with the spinner dismissed.
		if (resultCode != Activity.RESULT_OK) {
			stopProgressbar();
			
			return;
		}
		
		Bitmap photo = null;
	    Intent it = null;
		
		switch (requestCode) {
		case SELFIESWAP_FROM_CAMERA: //Selfie swap
			if(mPhotoUri == null){
				Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			} else {
				// The platform crop action: output, outputX/Y and aspectX/Y ask for a 1:1 crop of
				// 300 by 300 pixels, saved over the source Uri so the next step reads the same
				// path.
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
			return;
		case SELFIESWAP_CROP_FROM_CAMERA: //Selfie swap end
			// Relies on mPhotoUri still holding the Uri it had when the crop was started.
			String photo_path = mPhotoUri.getPath();
			// The decoded bitmap is only logged; the next screen receives the path, not the
			// bitmap.
			photo = BitmapFactory.decodeFile(photo_path);
			WNUtility.log("path : " + photo_path);
			WNUtility.log("photo : " + photo);
			it = new Intent(mContext, SwapRequest.class);
			it.putExtra("crop_path", photo_path);
			it.putExtra("fid", mFID);
			// swap_order 1 marks the request side; the accept branch passes 2 with the same path
			// and fid extras.
			it.putExtra("swap_order", "1");
			startActivity(it);
			
			return;
		case SELFIESWAPACCEPT_FROM_CAMERA: //Selfie swap accept
			if(mPhotoUri == null){
				Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			} else {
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
			return;
		case SELFIESWAPACCEPT_CROP_FROM_CAMERA: //Selfie swap accept end
			String photo_paths = mPhotoUri.getPath();
			Bitmap photos = BitmapFactory.decodeFile(photo_paths);
			WNUtility.log("path : " + photo_paths);
			WNUtility.log("photo : " + photos);
			Intent its = new Intent(mContext, SwapAccept.class);
			its.putExtra("crop_path", photo_paths);
			its.putExtra("fid", mFID);
			// Same hand-off as the request branch, but to SwapAccept with swap_order 2.
			its.putExtra("swap_order", "2");
			startActivity(its);
			
			return;
		// With no data, mPhotoUri keeps its earlier value, and the crop step below checks only
		// that it is non-null.
		case PHOTO_FROM_GALLERY:
			if (data != null) {				
		    	// The picked Uri is resolved to a file path through getImageFile. Copying it into
		    	// a fresh crop file keeps the crop from writing over the user's own picture.
		    	original_uri = data.getData();
		    	original_file = getImageFile(original_uri);
		    	
		    	// A new crop file Uri from WNUtility replaces mPhotoUri before the copy; the crop
		    	// then reads and writes this copy.
		    	mPhotoUri = WNUtility.createSaveCropFile();
		    	cpoy_file = new File(mPhotoUri.getPath());
		    	
		    	WNUtility.copyFile(original_file, cpoy_file);
			}
			// continues with the crop step
		case PHOTO_FROM_CAMERA:
			// Reached directly from the camera or by fall-through from the gallery branch.
			if(mPhotoUri == null){
				Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
			} else {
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
			return;
		case CROP_FROM_CAMERA: //Selfie write 
			// The cropped file's path goes to SelfieWrite; the bitmap is decoded only for the log
			// line.
			String sphoto_path = mPhotoUri.getPath();
			Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);
			WNUtility.log("path : " + sphoto_path);
			WNUtility.log("photo : " + sphoto);
			Intent itm = new Intent(mContext, SelfieWrite.class);
			itm.putExtra("crop_path", sphoto_path);
			startActivity(itm);
			return;
        // Finishes the Twitter OAuth flow. It exchanges the returned verifier for an access token,
        // saves the token and secret, and posts the share text with mShortURL. Only
        // TwitterException is caught.
        case 33000:
			try {
				String pin = data.getStringExtra("oauth_verifier");
				// oauth_verifier is read from the result intent and paired with mReqToken to
				// obtain the access token.
				mAccessToken = mTwitter.getOAuthAccessToken(mReqToken, pin);
				editor.putString("twt_token", mAccessToken.getToken());
				editor.putString("twt_secret", mAccessToken.getTokenSecret());
				editor.commit();
                String msg = String.format(getString(R.string.share_via_sns), mName);
				mTwitter.updateStatus(msg + " " + mShortURL);
				Toast.makeText(getActivity(), getString(R.string.sns_share_done), Toast.LENGTH_SHORT).show();
			} catch (TwitterException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
			}
			break;
       default:     
       	break;
    }
	}
	
	/**
	 * Queries MediaStore's DATA column for uri, newest first, and returns a File for the first
	 * row's path. It returns null when the cursor is null or empty.
	 */
	private File getImageFile(Uri uri) {
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Uri mImageUri = uri;
    	Cursor mCursor;
    	File mFile = null;
    	
    	// A null uri queries the whole external images table; ordering by DATE_MODIFIED descending
    	// then yields the most recently modified image.
    	if( mImageUri == null ) {
    		mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	}
    	
    	mCursor = getActivity().getContentResolver().query(mImageUri, projection, null, null,
    			MediaStore.Images.Media.DATE_MODIFIED + " desc");
    	// The cursor is closed on both paths: here when it has no rows, and below once the path
    	// has been read.
    	if(mCursor == null || mCursor.getCount() < 1) {
    		if( mCursor != null ) {
    			mCursor.close();
    		}
    	} else {
    		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    		mCursor.moveToFirst();
    		String path = mCursor.getString(column_index);
    		
    		if( mCursor !=null ) {
    			mCursor.close();
    			mCursor = null;
    		}
    		
    		mFile = new File(path);
    	}
    	
    	return mFile;
    }
	
	//Check Selfieswap
	private boolean SelfieswapCheck() {	
		
		// Asks the server whether the viewer can send or accept a swap with mFID. No spinner is
		// started, and the callback does not stop one.
		mRet = false;
		mErrMsg = null;
		
		// A separate client, so the swap check's listener is not replaced by requests running on
		// mHttpPost.
		WNHttpPost httpPosts = new WNHttpPost(mContext);
		httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);
		
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		
		httpPosts.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/swapped_check", mPostParam);
		
		return mRet;
	}
	
	/**
	 * is_selfie and is_payment default to N and swapped_check to 0, overridden only when the
	 * response has swapped_check. With no selfie the camera prompt follows; with no payment, the
	 * purchase prompt. With both Y, a check of 0 starts a request, either directly or after the
	 * notice, while 2 offers to accept; 1 and any other value do nothing.
	 */
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {	
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			String selfieswapCheckSelfie = "N";
			String selfieswapCheckPayment = "N";
			String selfieswapCheck = "0";
	
			// A transport failure sets neither mRet nor mErrMsg, so the UI step toasts the generic
			// error.
			if (bSuccess)
			{				
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {					
						if(json.has("swapped_check")){					
							selfieswapCheckSelfie	= json.getString("is_selfie");						
							selfieswapCheckPayment	= json.getString("is_payment");
							selfieswapCheck			= json.getString("swapped_check");					
						}	
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
			final String bSelfieswapCheckPayment = selfieswapCheckPayment;
			final String bSelfieswapCheck = selfieswapCheck;
			
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {

					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {	
						if(bSelfieswapCheckSelfie.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_selfie);
							showSelfieswapNoSelfieAlert(msg, false);
						} else{							
							if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
								String msg = getString(R.string.selfieswap_request_no_payment);
								showSelfieswapNoPaymentAlert(msg, false);
							} else {								
								// swapped_check 1 falls outside this branch, so no dialog or
								// screen opens for it.
								if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y") && !bSelfieswapCheck.equals("1")){
						    		 if(bSelfieswapCheck.equals("0")){
						    			        
						    			 	// Once the viewer has chosen the notice's
						    			 	// don't-show-again button, the swap camera opens
						    			 	// directly.
						    			 	boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
											if(bUpdateSwapmessage){
												SelfieswapStart();
											}else{
												String msg = getString(R.string.selfieswap_request_alert);
												showSelfieswapAlert(msg, false);
											}
							         }else if(bSelfieswapCheck.equals("2")){
							        	String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mSwapName);
										showSelfieswapAcceptAlert(msg, false);
							         }								 
								}		
							}
						}
					}
				}
			});
		}
	};

	//Selfie swap no selfie alert
	private void showSelfieswapNoSelfieAlert(String str, final boolean exit) {

		// One OK button, which opens BottomCamera with a slide-up animation so the viewer can take
		// a selfie.
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(str);

		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {					
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					Intent intent = new Intent(mContext, BottomCamera.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}
			});
		
		builder.create().show();
	}
	
	/**
	 * Three choices: close, or open the premium or the VIP purchase screen with a slide-in
	 * animation.
	 */
	private void showSelfieswapNoPaymentAlert(String str, final boolean exit) {

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(str);	
		
		builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

		builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
			});

		builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					Intent intent = new Intent(mContext, VipPurchaseActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
			});
		
		builder.create().show();
	}
	
	//Selfie swap start
	private void SelfieswapStart(){
		// Opens SwapCamera for mFID without swap_order; SelfieswapAcceptStart passes 2.
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	//Selfie swap Check alert
	private void showSelfieswapAlert(String str, final boolean exit) {

		// Both buttons start the swap camera. With exit true, both also finish the activity.
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		
		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					SelfieswapStart();
					
					if (exit) {
						getActivity().finish();
					}
				}
			});
		
		// This button also stores b_swapmessagedontshow_update, so later checks with swapped_check
		// 0 skip this notice.
		builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					SharedPreferences.Editor editor = mPref.edit();
					editor.putBoolean("b_swapmessagedontshow_update", true);
					editor.commit();
					
					SelfieswapStart();
					
					if (exit) {
						getActivity().finish();
					}
				}
			});
		
		builder.create().show();   
	}
	
	//Selfie swap Accept start
	private void SelfieswapAcceptStart(){		
		// Accept mode: swap_order 2 goes to SwapCamera with the author id.
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		intent.putExtra("swap_order", "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}
	//Selfie swap Accept alert
	private void showSelfieswapAcceptAlert(String str, final boolean exit) {
		
		// A single OK button, which opens the swap camera in accept mode.
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					SelfieswapAcceptStart();
					
					if (exit) {
						getActivity().finish();
					}
				}
			});
		
		builder.create().show();   
	}
	
	//Display Confirm
	private void showDeleteConfirm(String pid, String str, final boolean exit) {
		
		// The negative button carries the OK label and runs the delete with a spinner; the
		// positive button carries the cancel label.
		final String npid = pid;
		
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					startProgressbar();
					deletePhoto(npid);
					
					// With exit true, the activity finishes right after the request starts, before
					// its callback can run.
					if (exit) {
						getActivity().finish();
					}
				}
			});
		
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					if (exit)
						getActivity().finish();
				}
			});
		
		builder.create().show();   
	}
	
	/**
	 * Same layout as showDeleteConfirm, but the OK button deletes comment cid through
	 * deleteComment.
	 */
	private void showDeleteCommentConfirm(String cid, String str, final boolean exit) {
		
		final String ncid = cid;
		
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					startProgressbar();
					deleteComment(ncid);
					
					if (exit) {
						getActivity().finish();
					}
				}
			});
		
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					if (exit)
						getActivity().finish();
				}
			});
		
		builder.create().show();   
	}
	
	/**
	 * Shared by the back and send buttons. Back pops this fragment from the parent. Send posts the
	 * trimmed comment for mPID only if verifyInput accepts the box's text.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
			    break;
			case R.id.btnSend:
				// Trimmed here, so leading and trailing spaces are not sent.
				String cmt = mEdtComment.getText().toString().trim();
				if (verifyInput()) {
					 startProgressbar();
					 sendReply(mPID, cmt);
				}
			    break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Rejects a comment that is empty after trimming, such as three spaces, and shows the input
	 * hint as a toast.
	 */
	private boolean verifyInput() {
		
		boolean ret = true;

		//Required :: photo you think
		if (mEdtComment.getText().toString().trim().length() < 1) {
			String msg = getString(R.string.input_hint_photo_you_think);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();		
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Posts comment cmt for pid through the shared client. The callback clears the box, hides the
	 * keyboard and reloads the comments from page 1.
	 */
	private boolean sendReply(String pid, String cmt) {

		String url = "https://api.photoapp.example/photo/reply/regist";
		
		mHttpPost.setOnLoadCompleteListener(onSendReplyComplete);		
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mPostParam.put("contents", cmt);
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onSendReplyComplete	= new WNHttpPost.OnLoadCompleted() {		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				 try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							//Parse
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

			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {					
					// This callback does not call stopProgressbar. On success, the comment reload
					// it starts dismisses the spinner in onCommentsListComplete.
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {				
						mEdtComment.setText("");
						
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(),0); 
						
						// Makes the reload scroll to the first comment row once it has arrived.
						mReplyWrite = "Y";
						readComments(MODE_READ);
					}
				}
			});
		}
	};
	
	/**
	 * Records nMode, then asks for a comment page. MODE_READ clears the rows and asks for page 1,
	 * MODE_READ_REFRESH asks for page 1 without clearing, and MODE_READ_MORE asks for mCurrentPage
	 * + 1, for example page 3 after page 2 arrived. Rows are added by onCommentsListComplete.
	 */
	private boolean readComments(int nMode) {

		mReadMode = nMode;
		String url = "https://api.photoapp.example/photo/reply";
		
		mHttpPost.setOnLoadCompleteListener(onCommentsListComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		
		// MODE_NONE and any other value send no page parameter.
		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// The old rows are cleared before the request is sent, so they disappear while the
			// first page loads.
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			// mCurrentPage is the page number from the last non-empty response.
			mPostParam.put("page", "" + (mCurrentPage + 1));
		}
		
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		
		return mRet;
	}
	
	/**
	 * Builds one Article per reply_list entry and posts each add to the UI thread separately.
	 * MODE_READ_REFRESH inserts each row at index 0, so a refreshed page lands at the top in
	 * reverse order; other modes append. page and b_end update the paging state only when the list
	 * is non-empty.
	 */
	WNHttpPost.OnLoadCompleted onCommentsListComplete = new WNHttpPost.OnLoadCompleted() {			
		@Override
		public void onResult(boolean bSuccess, String result) {
			String sReply_id, sReply_uid, sReply_image, sReply_name, sReply_date, sReply_contents;
			
			if (bSuccess)
			{
				 try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("reply_list"));
						final int nCnt = jArr.length();	
						
						if (nCnt < 1) {
							// An empty page counts as success, so no toast appears and mIsEnd
							// keeps its old value. mErrMsg is set, but it is shown only when mRet
							// is false.
							mRet = true;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							for (int i = 0; i < nCnt; i++) {
								
								//User child
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								
								//User ID
								sReply_uid = jRUser.getString("mem_id");
								if (!sReply_uid.equals("null")) {
									sReply_uid = URLDecoder.decode(sReply_uid);
								}
								
								//User name
								sReply_name = jRUser.getString("name");
								if (!sReply_name.equals("null")) {
									sReply_name = URLDecoder.decode(sReply_name);
								}else{
									sReply_name = "";
								}

								//User image
								sReply_image = jRUser.getString("image");
								if (!sReply_image.equals("null")) {
									sReply_image = URLDecoder.decode(sReply_image);
								}else{
									sReply_image = "";
								}
								
								// reply_id is read with getInt, so it must be numeric. It becomes
								// the string id that deleteComment later sends.
								sReply_id = "" + jArr.getJSONObject(i).getInt("reply_id");							
								
								//List contents 
								sReply_contents = jArr.getJSONObject(i).getString("contents");
								if (sReply_contents.equals("null")) {
									sReply_contents = "";
								}else{
									sReply_contents = URLDecoder.decode(sReply_contents);
								}
								
								//List date
								sReply_date = jArr.getJSONObject(i).getString("reg_date");
								
								if (!sReply_date.equals("null")) {
									sReply_date = URLDecoder.decode(sReply_date);
								}else{
									sReply_date = "";
								}
								
								final Article item = new Article(sReply_id, sReply_uid, sReply_image, sReply_name, sReply_date, sReply_contents);								
								
								// mReadMode is read when each row is queued, so the mode in force
								// at that moment decides where the row goes.
								if (mReadMode == MODE_READ_REFRESH) {
									// Checked for each row because the fragment can detach
									// mid-loop. Returning here skips the final UI step, so the
									// spinner and mIsLoading stay as they were.
									if (getActivity() == null)
										return;
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run() {								
											mArticle.add(0, item);
											mAdapter.notifyDataSetChanged();
										}
									});
								} else {
									if (getActivity() == null)
										return;
									getActivity().runOnUiThread(new Runnable()
									{
										@Override
										public void run() {								
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}								
							}
							
							// Read after the loop. A response without page or b_end throws after
							// its rows were already queued, leaving mRet false so an error toast
							// follows.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;
						}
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
			
			if (getActivity() == null)
				return;								
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					stopProgressbar();
					// Cleared whatever the outcome, so a failed page does not block later
					// scroll-triggered loads.
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {	
						if (mReplyWrite.equals("Y")) {
							// Position 1 is the first comment row, directly below the header.
							mList.smoothScrollToPosition(1);
							mReplyWrite = "N";
						}
					}
				}
			});
		}
	};	
	
	//Photo Interest Menu View
	private void displayPhotoMenu(String checkblock, String name){
		
		// pid is the mPID argument this fragment was opened with; fid is mFID, which is the post's
		// author after loading.
		final String fid = mFID;
		final String sname = name;
		final String pid = mPID;
		
	  	ArrayList<String> menuList = new ArrayList<String>();
	
	  	//Member
		if(mID != null && mID.length() > 0 && mID.equals(fid))
		{
			// The post owner gets delete. Everyone else gets report, plus block or unblock chosen
			// from checkblock.
			menuList.add(getString(R.string.profile_settings_delete));
		}else{
			menuList.add(getString(R.string.profile_settings_report));
			// Check block flag
			if(checkblock.equals("true")){
				menuList.add(getString(R.string.profile_settings_blocked));
			}else{
				menuList.add(getString(R.string.profile_settings_block));
			}
		}
		
		//All users
		menuList.add(getString(R.string.profile_settings_facebook));
		menuList.add(getString(R.string.profile_settings_twitter));
		menuList.add(getString(R.string.profile_settings_email));
		menuList.add(getString(R.string.profile_settings_link));
		menuList.add(getString(R.string.profile_settings_cancel));		
		
		// The tapped entry is identified by comparing its label with the same string resources. If
		// two resources had equal text, the earlier branch in the chain would run.
		final String[] dialog_list = menuList.toArray(new String[menuList.size()]);
	
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {		
					//a string variable to hold the currently selected item in the list
					String dw = dialog_list[which];
							
					// Each request entry starts the spinner first, and its own callback dismisses
					// it.
					if (dw.equals(getString(R.string.profile_settings_delete))) {
						showDeleteConfirm(pid, getString(R.string.global_delete_question), false);
					} else if (dw.equals(getString(R.string.profile_settings_report))) {
						startProgressbar();
						reportSelfie(fid, pid);
					} else if (dw.equals(getString(R.string.profile_settings_block))) {
						startProgressbar();
						blockUser(fid);
					} else if (dw.equals(getString(R.string.profile_settings_blocked))) {
						startProgressbar();
						unblockUser(fid);
					} else if (dw.equals(getString(R.string.profile_settings_facebook))) { //facebook					
						FacebookShare(mContext, pid);
					} else if(dw.equals(getString(R.string.profile_settings_twitter))) { //twitter
						TwitterShare();					
					} else if(dw.equals(getString(R.string.profile_settings_email))) {//email
						// message/rfc822 limits the chooser to mail apps. The body fills the email
						// text string with the author's name and the share link.
						Intent i = new Intent(Intent.ACTION_SEND);						 
					    i.setType("message/rfc822");
					    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_via_email_subject));
					    i.putExtra(Intent.EXTRA_TEXT   , String.format(getString(R.string.share_via_email_text), sname, "http://www.photoshare.example/ss/" + pid));
					    try {
					        startActivity(Intent.createChooser(i, getString(R.string.profile_settings_email)));
					    } catch (ActivityNotFoundException ex) {
					        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					    }
					}  else if (dw.equals(getString(R.string.profile_settings_link))) {
						String url = "http://www.photoshare.example/ss/" + pid;
					    // Uses the older android.text.ClipboardManager, whose setText puts plain
					    // text on the clipboard.
					    ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					    clip.setText(url);
					    Toast.makeText(getActivity(), getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
					}				
					dialog.dismiss();
				 }
			}).create();
			dialog.show();
	}

	/**
	 * Builds a plain-text send intent with the share message and mShortURL, and pins it to the
	 * first installed app whose package starts with com.twitter.android. If none matches, the
	 * intent goes out unpinned and the system picks the target.
	 */
	private void TwitterShare() {
		
        String message = String.format(getString(R.string.share_via_sns), mName) + " " + mShortURL;
        
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_TEXT, message);
	    intent.setType("text/plain");
	    // Prefer the official Twitter app when installed
	    boolean AppFound = false;    
	    // Lists every activity that can handle the send intent; packages are lowercased before the
	    // prefix test.
	    List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
	    for(ResolveInfo info : resolveInfoList) {
	        if(info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
	            intent.setPackage(info.activityInfo.packageName);
	            AppFound = true;
	            break;
	        }
	    }       
	    startActivity(intent);
	}
	
	/**
	 * Sends the share link, with the message as subject, to the first app whose package starts
	 * with com.facebook.katana. If none matches, the intent is replaced with a browser view of the
	 * Facebook sharer page for the link.
	 */
	private void FacebookShare(Context context, String pid) {
		
		String mPID = pid;
	    String url = "http://www.photoshare.example/ss/" + mPID;
	    String mySharedLink = url;
        String msg = String.format(getString(R.string.share_via_sns), mName);
	    String mySubject = msg + " " + url;
	    
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
	    intent.putExtra(Intent.EXTRA_TEXT, mySharedLink);
	    // See if official Facebook app is found
	    boolean fbAppFound = false;
	    // Same package search as TwitterShare, with the Facebook prefix.
	    List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : resolveInfoList) {
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	            intent.setPackage(info.activityInfo.packageName);
	            fbAppFound = true;
	            break;
	        }
	    }

	    // As fallback, launch sharer.php in a browser
	    if (!fbAppFound) {

	        // The link is appended to the sharer URL as-is, without encoding.
	        String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + mySharedLink;
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

	    }
	    startActivity(intent);
	}
   	
    //Replace
 	private void replaceSlideFragment(Fragment fragment){
 		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
 	}

 	private void replaceSlideFragmentTag(Fragment fragment, String tag){
 		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
 	}

	/**
	 * One comment row as parsed by onCommentsListComplete; Reply_id is what deleteComment sends
	 * and Reply_uid decides whether delete is shown.
	 */
	class Article {
	    
		String Reply_id;
		String Reply_uid;
		String Reply_name;
		String Reply_date;
		String Reply_contents;
		String Reply_image;
		
		/**
		 * The image parameter comes before the name, unlike the field order, so callers must pass
		 * arguments in this order.
		 */
		Article(String sReply_id, String sReply_uid, String sReply_image, String sReply_name, String sReply_date, String sReply_contents) {
			Reply_id			= sReply_id;
			Reply_uid			= sReply_uid;
			Reply_image			= sReply_image;
			Reply_name			= sReply_name;
			Reply_date			= sReply_date;
			Reply_contents		= sReply_contents;
		}
	}
}
