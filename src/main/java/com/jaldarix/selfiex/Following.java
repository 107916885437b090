/*
 * Shows a paged list of the users that one member follows, fetched from the server, and lets the
 * signed-in user follow or unfollow each one, open a profile, start a video chat or begin a selfie
 * swap. onCreateView reads the member id from the arguments and the stored access key, then
 * readArticle posts a page request; onReadArticleComplete parses the JSON reply and posts row
 * additions and UI updates back through runOnUiThread. Paging state (mCurrentPage, mIsEnd,
 * mIsLoading) links the scroll listener to readArticle, so the next page is asked for when
 * scrolling stops on the last row. The request helpers share mRet, mErrMsg and mPostParam: each
 * resets them before connecting, and its callback reads them back, while row buttons store the
 * chosen user in mSFID and mSFNAME before the checks that use them. onActivityResult passes camera
 * or gallery results through a square crop step before it opens the writing or swap screens.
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
import android.util.DisplayMetrics;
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

public class Following extends Fragment {
	private Activity mContext;
	private Button mBtnBack;
	private TextView mTxtAlert;
	private ListView mListFollowing;
	private ProgressBar mProgressbar;
	/**
	 * Backing list for the rows; the adapter's arSrc is this same list object, so every change
	 * must be followed by notifyDataSetChanged on the UI thread.
	 */
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	/**
	 * Used only for list page requests; the follow, unfollow, swap check and video chat check
	 * requests each build their own WNHttpPost, so they never replace this object's listener.
	 */
	private WNHttpPost mHttpPost;
	/**
	 * mID and mAccessKey are the two comma-separated parts of the stored key; both are sent with
	 * every request, and mID is also matched against each row's Id to hide the action buttons on
	 * the user's own row.
	 */
	private String mID;
	private String mAccessKey;
	private String mErrMsg;
	private int mPWidth;
	private int mPHeight;
	/**
	 * readArticle stores the chosen mode in mReadMode, and the reply callback reads it to decide
	 * where new rows go and which loading indicator to hide; MODE_NONE holds only until the first
	 * read.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	/**
	 * Request codes for startActivityForResult. Each *_FROM_CAMERA or *_FROM_GALLERY result starts
	 * a crop, and each *_CROP_FROM_CAMERA result opens the screen that uses the cropped file.
	 */
	private final int SELFIESWAP_FROM_CAMERA = 10;
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA = 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA = 15;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;
	/**
	 * Success flag shared by every request in this class: each request method sets it false before
	 * connecting, and its callback sets it true only when the server answers with code 0.
	 */
	private boolean mRet = false;
    /**
     * Id of the member whose following list is shown, read from the "fid" argument and sent as
     * mem_id with each page request.
     */
    private String mFID = "";
    private String mSFID = ""; // selfie, selfieswap friend's id
    private String mSFNAME = "";  // selfie, selfieswap friend's name
    private int mPos; // selfie, selfieswap friend's selected position
    /**
     * Shared request body, cleared and refilled by each request method just before it connects.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    /**
     * Holds the "check" value from the last successful video chat check reply.
     */
    private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();
	/**
	 * Non-null only while the wait dialog is showing; startProgressbar and stopProgressbar both
	 * test it, so repeated calls neither stack dialogs nor dismiss one twice.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Starts true so the scroll listener asks for no further page until the first reply sets it
	 * from "b_end".
	 */
	private boolean mIsEnd = true;

	// Refresh
	SwipeRefreshLayout mPullRefreshScrollView;

	/**
	 * Holds the "b_selfieswap_update" and "b_swapmessagedontshow_update" flags read and written by
	 * this fragment.
	 */
	private SharedPreferences mPref = null;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	
	/**
	 * Last page number reported by the server; a load-more request asks for the next one, e.g.
	 * after a reply with page 2 the next request sends "3".
	 */
	private int mCurrentPage = 0;
	/**
	 * Set by the scroll listener before a load-more request and cleared in the reply's UI step, so
	 * further scroll stops start no second request while one is pending.
	 */
	private boolean mIsLoading = false;

	/**
	 * Passed to the crop activity as both input and "output", so the crop writes back over the
	 * same file; the crop result cases read the final path from here.
	 */
	private Uri mPhotoUri = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.following, container, false);

		// Records a screen view for this list each time the view is created.
		Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(
				ApplicationController.TrackerName.APP_TRACKER);

		t.setScreenName("Following List");
		t.send(new HitBuilders.AppViewBuilder().build());

		// The caller must supply the "fid" argument; it selects whose following list is loaded.
		mFID = getArguments().getString("fid");
		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key the login screen opens and the bare view is returned with nothing
		// wired up; mPref stays null in that case, which is why onResume tests it for null.
		if (sKey == null) {
			Intent login = new Intent(getActivity(), Login.class);
			startActivity(login);
			return view;
		}
		
		// The stored key has the form "id,key"; for "42,abc" mID becomes "42" and mAccessKey
		// becomes "abc".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		
		mContext = this.getActivity();
		mHttpPost = new WNHttpPost(this.getActivity());
        mPref = this.getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);

		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.profile_following);
		mBtnBack = (Button)view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The value WNUtility.DPFromPixel returns for 62 is used as both width and height of every
		// row's profile image in getView.
		mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);

		mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);
		mListFollowing = (ListView)view.findViewById(R.id.listFollowing);
		mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);
		
		mArticle = new ArrayList<Article>();
		// The adapter gets mArticle itself, not a copy, so rows added to mArticle appear after
		// notifyDataSetChanged.
		mAdapter = new ArticleAdapter(this.getActivity(), R.layout.following_cell, mArticle);
		mListFollowing.setAdapter(mAdapter);
		mListFollowing.setOnScrollListener(OnListScroll);
		
		// PullToRefresh
		mPullRefreshScrollView = (SwipeRefreshLayout)view.findViewById(R.id.main_scroll);
		// A pull reloads from page 1 in MODE_READ; readArticle clears the current rows first, and
		// the reply callback turns the refresh indicator off.
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					    @Override
						public void onRefresh() {
					    	readArticle(MODE_READ);
					    }
		});
		
		// The first load shows the blocking wait dialog; the reply's UI step dismisses it through
		// stopProgressbar.
		startProgressbar();
		readArticle(MODE_READ);
		
		return view;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics activity reporting is tied to this fragment's start and stop.
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Dismisses any wait dialog still showing once the fragment is no longer visible.
	    stopProgressbar();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// When the "b_selfieswap_update" flag is true the list is reloaded from page 1 and the
		// flag is written back to false, so one set flag causes exactly one reload; commit writes
		// it at once.
		if (mPref != null && mPref.getBoolean("b_selfieswap_update", false)) {
			startProgressbar();

			readArticle(MODE_READ);
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_selfieswap_update", false);
			editor.commit();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);

        SharedPreferences.Editor editor = mPref.edit();
         
        switch(requestCode) { 
        // After the camera returns for a swap request, a crop activity is asked for a 1:1 square
        // of 300 by 300 pixels written back to mPhotoUri; its result arrives as
        // SELFIESWAP_CROP_FROM_CAMERA.
        case SELFIESWAP_FROM_CAMERA : {
        	if (mPhotoUri == null) {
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
	        	startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);
        	}
			break;
        }
        case PHOTO_FROM_GALLERY :
        	// The picked image is copied into a new file from WNUtility.createSaveCropFile, so the
        	// crop that follows writes to the copy and not to the picked original; when data is
        	// null mPhotoUri keeps whatever value it had.
        	if (data != null) {
				mPhotoUri = data.getData();
				File original_file = getImageFile(mPhotoUri);

				mPhotoUri = WNUtility.createSaveCropFile();
				File cpoy_file = new File(mPhotoUri.getPath());
				WNUtility.copyFile(original_file, cpoy_file);
        	}
        	// falls through to crop the copied gallery image
        case PHOTO_FROM_CAMERA :
        	// Same square crop as above, but its result comes back as CROP_FROM_CAMERA, the plain
        	// selfie path.
        	if (mPhotoUri == null) {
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
			break;
		case CROP_FROM_CAMERA : {
			// The decoded bitmap is only logged; SelfieWrite receives just the file path of the
			// cropped image.
			String sphoto_path = mPhotoUri.getPath();
			Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);

			WNUtility.log("path : "+sphoto_path);
			WNUtility.log("photo : "+sphoto);

			Intent itm = new Intent(mContext, SelfieWrite.class);
			itm.putExtra("crop_path", sphoto_path);
			startActivity(itm);
			break;
		}
		case SELFIESWAP_CROP_FROM_CAMERA : {
			// Opens the swap request screen for the friend chosen in the list (mSFID) with
			// swap_order "1".
			String photo_path = mPhotoUri.getPath();
			Bitmap photo = BitmapFactory.decodeFile(photo_path);
			WNUtility.log("path : "+photo_path);
			WNUtility.log("photo : "+photo);

			Intent it = new Intent(mContext, SwapRequest.class);
			it.putExtra("crop_path", photo_path);
			it.putExtra("fid", mSFID);
			it.putExtra("swap_order", "1");
			startActivity(it);
			break;
		}
		case SELFIESWAPACCEPT_FROM_CAMERA : {
        	// Accepting a swap uses the same crop settings, with its result coming back as
        	// SELFIESWAPACCEPT_CROP_FROM_CAMERA.
        	if (mPhotoUri == null) {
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
			break;
		}
		case SELFIESWAPACCEPT_CROP_FROM_CAMERA : {
			String photo_paths = mPhotoUri.getPath();
			Bitmap photos = BitmapFactory.decodeFile(photo_paths);
			WNUtility.log("path : "+photo_paths);
			WNUtility.log("photo : "+photos);

			// Opens the swap accept screen for mSFID with swap_order "2", the counterpart of the
			// "1" sent for a request.
			Intent its = new Intent(mContext, SwapAccept.class);
			its.putExtra("crop_path", photo_paths);
			its.putExtra("fid", mSFID);
			its.putExtra("swap_order", "2");
			startActivity(its);
			break;
		}
		default:
			break;
        }
	}
	
	/**
	 * Looks up the DATA column of the MediaStore row for the uri to turn it into a File; a null
	 * uri falls back to the external images table, sorted newest-modified first so the first row
	 * is the most recent image. Returns null when the query finds no row. The inner close sets
	 * mCursor to null so the later check does not close the cursor a second time.
	 */
	private File getImageFile(Uri uri) {
		File file = null;
		String[] projection = {
				MediaStore.Images.Media.DATA
		};

		if(uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(mCursor != null && mCursor.getCount() >= 1) {
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();
	
			String path = mCursor.getString(column_index);
	
			if (mCursor !=null ) {
				mCursor.close();
				mCursor = null;
			}
	
			file = new File(path);
		}
		if (mCursor != null) {
			mCursor.close();
		}

		return file;
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back button pops this fragment from its parent, which must be a
			// BaseContainerFragment.
			switch(v.getId()) {
			case R.id.btnBack :
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			default:
				break;
			}
		}
	};

    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
            // Each entry's "user" object becomes one Article. A field holding the literal text
            // "null" is left as "null" for id, name and city, but becomes "" for image and
            // country; any other value is URL-decoded.
            if (bSuccess) {
            	try{
            		JSONObject json = new JSONObject(result);
            		int nCode = json.getInt("code");
            		if (nCode == 0) {
                		JSONArray jArr = json.getJSONArray("following_list");
                		int nCnt = jArr.length();
                		// An empty list counts as success: mRet is true, so no toast appears, and
                		// the empty-list alert is shown. page and b_end are not read in this case,
                		// so mIsEnd keeps its earlier value.
                		if (nCnt < 1) {
                			mRet = true;
                			mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                		} else {
		                    for (int i = 0; i < nCnt; i++) {
		                    	JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
		                		String sID = jRUser.getString("mem_id");
		                		if (!sID.equals("null"))
		                			sID = URLDecoder.decode(sID);

		                		String sName = jRUser.getString("name");
		                		if (!sName.equals("null"))
		                			sName = URLDecoder.decode(sName);

		                		String sImg = jRUser.getString("image");
		                		if (!sImg.equals("null"))
		                			sImg = URLDecoder.decode(sImg);
		                		else
		                			sImg = "";

		                		String sCity = jRUser.getString("city");
		                		if (!sCity.equals("null"))
		                			sCity = URLDecoder.decode(sCity);

		                		String sCountry = jRUser.getString("country");
		                		if (!sCountry.equals("null"))
		                			sCountry = URLDecoder.decode(sCountry);
		                		else
		                			sCountry = "";

		                		String sCheckOs = jRUser.getString("os");

		                		String sCheckSwapped = jRUser.getString("checkswapped");

		                		boolean sCheckFollow = jRUser.getBoolean("checkfollow");

		                		final Article item = new Article(sID, sName, sImg, sCity, sCountry, sCheckOs, sCheckSwapped, sCheckFollow);
		                		// In refresh mode each row is inserted at index 0 in turn, so a
		                		// page [A, B, C] ends up at the top as C, B, A; the other modes
		                		// append in server order.
		                		if (mReadMode == MODE_READ_REFRESH) {
			                		// Processing stops once the fragment has no activity, since
			                		// getActivity is needed to reach the UI thread.
			                		if (getActivity() == null) return;
		                			getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
			                				mArticle.add(0, item);
			                				mAdapter.notifyDataSetChanged();
										}
									});
		                		} else {
			                		if (getActivity() == null) return;
		                			getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
			                				mArticle.add(item);
			                				mAdapter.notifyDataSetChanged();
										}
									});
		                		}
		                    }
		                    // These are read after the loop has queued its rows; a missing key
		                    // throws JSONException, which leaves mRet false and shows the generic
		                    // error.
		                    mCurrentPage = json.getInt("page");
		                    mIsEnd = json.getBoolean("b_end");
		                    mRet = true;
                		}
                	} else {
                		mErrMsg = json.getString("msg");
                		mErrMsg = URLDecoder.decode(mErrMsg);
                	}
            	} catch(JSONException e) {
            		// After a parse error mRet stays false and mErrMsg is still null, so the UI
            		// step shows the generic global_occur_error message.
            		e.printStackTrace();
            	}
            } else {
            	mRet = false;
            	mErrMsg = result;
            }

    		// Final UI step for every reply: clear the loading flag, dismiss the wait dialog, hide
    		// the footer bar after a load-more, stop the pull indicator after MODE_READ, then show
    		// either the error toast or, on success, the empty-list alert when no rows remain.
    		if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                	mIsLoading = false;
                	stopProgressbar();
                	mAdapter.notifyDataSetChanged();
                	if (mReadMode == MODE_READ_MORE)
                		mProgressbar.setVisibility(View.GONE);
                	if (mReadMode == MODE_READ)
                		mPullRefreshScrollView.setRefreshing(false);
    	    		if (!mRet){
    	    			if (mErrMsg == null)
    	    				mErrMsg = getString(R.string.global_occur_error);
    		    		Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    	    		} else {
    	    			if (mAdapter.getCount() < 1) {
    	    				mTxtAlert.setVisibility(View.VISIBLE);
    	    			} else {
    	    				mTxtAlert.setVisibility(View.GONE);
    	    			}
    	    		}
                }
            });
		}
    };
    
    /**
     * Records the mode, resets the shared result state, builds the page parameters and hands them
     * to mHttpPost; the outcome is handled in onReadArticleComplete.
     */
    private boolean readArticle(int nMode) {
    	mReadMode = nMode;

        String url = "https://api.service.example/follow/others";
        String sURL = url;
        
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// clear the current rows so reloading the first page does not duplicate them
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			mProgressbar.setVisibility(View.VISIBLE);
			// Shows the footer progress bar that the reply's UI step hides again in this mode;
			// with mCurrentPage 2 the request sends page "3".
			mPostParam.put("page", "" + (mCurrentPage + 1));
		}

        // mem_id here is the member being viewed, not the signed-in user, who is identified by mID
        // in connect.
        mPostParam.put("mem_id", mFID);
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
        
        return mRet;
    }

	/**
	 * Creates and shows a cancelable spinner only when none is showing. Cancelling it interrupts
	 * mThread if that thread is running and clears mProgDlg, so the next call builds a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
     * Sends the follow request for fid and stores the row index in mFollowPos so the callback can
     * roll the row back on failure.
     */
    private boolean addFollow(int pos,String fid) {
        WNHttpPost httpPostFollow = new WNHttpPost(mContext);
        httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
        mFollowPos = pos;
        mRet = false;
     	mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        httpPostFollow.connect(mID, mAccessKey, "https://api.service.example/follow/regist", mPostParam);
        return mRet;
    }

    /**
     * Row index of the last follow or unfollow tap; the callbacks compare it with mArticle.size()
     * first, since a reload may have changed the list size since the tap.
     */
    private int mFollowPos = 0;
    WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
            // Success needs no UI change because the row was already flipped when tapped; on
            // failure the toast is shown and the row's CheckFollow goes back to false.
            if (bSuccess) {
            	try{
            		JSONObject json = new JSONObject(result);
            		int nCode = json.getInt("code");
            		if (nCode == 0) {
            			mRet = true;
                	} else {
                		mErrMsg = json.getString("msg");
                		mErrMsg = URLDecoder.decode(mErrMsg);
                	}
            	} catch(JSONException e) {
            		e.printStackTrace();
            	}
            } else {
            	mErrMsg = result;
            }

    		if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                	stopProgressbar();
    	    		if (!mRet){
    	    			if (mErrMsg == null)
    	    				mErrMsg = getString(R.string.global_occur_error);
    		    		Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    		    		if (mFollowPos < mArticle.size()) {
    		    			mArticle.get(mFollowPos).CheckFollow = false;
    		    			mAdapter.notifyDataSetChanged();
    		    		}
    	    		}
                }
            });
		}
    };

    /**
     * Sends the request that removes the follow of fid, the reverse of addFollow, remembering the
     * row index for rollback.
     */
    private boolean addFollowing(int pos,String fid) {
        WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
        httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
        mFollowPos = pos;
        mRet = false;
     	mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        httpPostFollowing.connect(mID, mAccessKey, "https://api.service.example/follow/unregist", mPostParam);
        return mRet;
    }

    WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
            // Mirror of onAddFollowComplete: on failure the row's CheckFollow is set back to true,
            // undoing the unfollow shown at tap time.
            if (bSuccess) {
            	try{
            		JSONObject json = new JSONObject(result);
            		int nCode = json.getInt("code");
            		if (nCode == 0) {
            			mRet = true;
                	} else {
                		mErrMsg = json.getString("msg");
                		mErrMsg = URLDecoder.decode(mErrMsg);
                	}
            	} catch(JSONException e) {
            		e.printStackTrace();
            	}
            } else {
            	mErrMsg = result;
            }

    		if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                	stopProgressbar();
    	    		if (!mRet){
    	    			if (mErrMsg == null)
    	    				mErrMsg = getString(R.string.global_occur_error);
    		    		Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    		    		if (mFollowPos < mArticle.size()) {
    		    			mArticle.get(mFollowPos).CheckFollow = true;
    		    			mAdapter.notifyDataSetChanged();
    		    		}
    	    		}
                }
            });
		}
    };

    /**
     * Asks the server about swap state with the user stored in mSFID; no wait dialog is shown for
     * this request.
     */
    private boolean SelfieswapCheck() {
    	mRet = false;
    	mErrMsg = null;
    	WNHttpPost httpPosts = new WNHttpPost(mContext);
    	httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);

    	mPostParam.clear();
    	mPostParam.put("mem_id", mSFID);
    	httpPosts.connect(mID, mAccessKey, "https://api.service.example/swapped/swapped_check", mPostParam);
    	return mRet;
    }

    WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
    	@Override
    	public void onResult(boolean bSuccess, String result) {
    		// Defaults used when the reply lacks "swapped_check"; with "N" for the selfie flag the
    		// UI step takes the no-selfie alert path.
    		String selfieswapCheckSelfie = "N";
    		String selfieswapCheckPayment = "N";
    		String selfieswapCheck = "0";
    		// A failed transport leaves mErrMsg null here, so the user sees only the generic error
    		// message.
    		if (bSuccess) {
    			try {
    				JSONObject json = new JSONObject(result);
    				int nCode = json.getInt("code");
    				if (nCode == 0) {
    				if (json.has("swapped_check")) {
    					selfieswapCheckSelfie = json.getString("is_selfie");
    					selfieswapCheckPayment = json.getString("is_payment");
    					selfieswapCheck = json.getString("swapped_check");
    				}
        			mRet = true;
        		} else {
        			mErrMsg = json.getString("msg");
        			mErrMsg = URLDecoder.decode(mErrMsg);
        		}
    			} catch(JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
    		final String bSelfieswapCheckPayment = selfieswapCheckPayment;
    		final String bSelfieswapCheck = selfieswapCheck;
    		if (getActivity() == null) return;
    		getActivity().runOnUiThread(new Runnable() {
    			public void run()
    			{
    				if (!mRet){
    					if (mErrMsg == null)
    						mErrMsg = getString(R.string.global_occur_error);
    					Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    				} else {
    					// The decision runs in order: no selfie opens the camera prompt; selfie
    					// but no payment offers premium and VIP; both present then uses
    					// swapped_check, where "0" starts a request, "2" offers to accept, and "1"
    					// shows nothing.
    					if (bSelfieswapCheckSelfie.equals("N")) {
    						String msg = getString(R.string.selfieswap_request_no_selfie);
    						showSelfieswapNoSelfieAlert(msg, false);
    					} else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
    						String msg = getString(R.string.selfieswap_request_no_payment);
    						showSelfieswapNoPaymentAlert(msg, false);
    					} else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y")) {
    						if (!bSelfieswapCheck.equals("1")) {
    							if (bSelfieswapCheck.equals("0")) {
    								// This flag becomes true once the user picks the positive
    								// button in showSelfieswapAlert; after that the swap camera
    								// opens without the alert.
    								boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
    								if (bUpdateSwapmessage) {
    									SelfieswapStart();
    								} else {
    									String msg = getString(R.string.selfieswap_request_alert);
    									showSelfieswapAlert(msg, false);
    								}
    							} else if (bSelfieswapCheck.equals("2")) {
    								// mSFNAME holds the name of the row tapped when the check was
    								// sent.
    								String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mSFNAME);
    								showSelfieswapAcceptAlert(msg, false);
    							}
    						}
    					}
    				}
    			}
    		});
    	}
    };

    /**
     * Asks whether mSFID can take a video chat now. mErrMsg is reset here before connecting.
     */
    private boolean VideoChatCheck() {
    	mRet = false;
    	mErrMsg = null;
    	WNHttpPost httpPost = new WNHttpPost(mContext);
    	httpPost.setOnLoadCompleteListener(onVideoChatCheckComplete);

    	mPostParam.clear();
    	mPostParam.put("mem_id", mSFID);
    	httpPost.connect(mID, mAccessKey, "https://api.service.example/opentok/vc_check", mPostParam);
    	return mRet;
    }

    /**
     * On code 0 the "check" value is stored; "Y" opens the video chat screen for the chosen user,
     * and any other value shows the vc_someone_else dialog naming that user.
     */
    WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
    	@Override
    	public void onResult(boolean bSuccess, String result) {
    		if (bSuccess) {
    			try {
    				JSONObject json = new JSONObject(result);
    				int nCode = json.getInt("code");
    				if (nCode == 0) {
    					String sCheck = json.getString("check");
    					mVideoChatMap.put("check", sCheck);
    					mRet = true;
    				} else {
    					mErrMsg = json.getString("msg");
    					mErrMsg = URLDecoder.decode(mErrMsg);
    				}
    			} catch(JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		// The wait dialog shown by the video chat button tap is dismissed here, whatever the
    		// result.
    		if (getActivity() == null) return;
    		getActivity().runOnUiThread(new Runnable() {
    			public void run()
    			{
    				stopProgressbar();
    				if (!mRet){
    					if (mErrMsg == null)
    						mErrMsg = getString(R.string.global_occur_error);
    					Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    				} else {
    					// "check" was stored just before mRet was set true, so the map holds it
    					// whenever this branch runs.
    					if (mVideoChatMap.get("check").equals("Y")) {
    						Intent intent = new Intent(mContext, PublishActivity.class);
    						intent.putExtra("mem_id", mSFID);
    						intent.putExtra("mem_name", mSFNAME);
    						startActivity(intent);
    						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    					} else {
    						String msg = String.format(getString(R.string.vc_someone_else), mSFNAME);
    						showVCCheckDialog(msg, false);
    					}
    				}
    			}
    		});
    	}
    };

    /**
     * Single OK button that sends the user to BottomCamera to take a selfie first.
     */
    private void showSelfieswapNoSelfieAlert(String message, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				Intent intent = new Intent(mContext, BottomCamera.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
			}
		});
		builder.create().show();
	}

	/**
	 * Three choices: close, open the premium purchase screen, or open the VIP purchase screen.
	 */
	private void showSelfieswapNoPaymentAlert(String message, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
		builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				Intent intent = new Intent(mContext, VipPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
		builder.create().show();
	}

	/**
	 * Informational dialog with only an OK button that just dismisses it.
	 */
	private void showVCCheckDialog(String message, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Opens the swap camera for mSFID without a swap_order extra, while SelfieswapAcceptStart
	 * sends "2".
	 */
	private void SelfieswapStart() {
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mSFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

    /**
     * Both buttons start the swap camera; the positive one also saves
     * "b_swapmessagedontshow_update" so this alert is skipped next time. When exit is true the
     * host activity is finished afterwards; the shown caller passes false.
     */
    private void showSelfieswapAlert(String message, boolean exit) {
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				SelfieswapStart();
				if(bExit) {
					getActivity().finish();
				}
			}
		});
		builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_swapmessagedontshow_update", true);
				editor.commit();
				SelfieswapStart();
				if(bExit) {
					getActivity().finish();
				}
			}
		});
		builder.create().show();
	}

    private void SelfieswapAcceptStart() {
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mSFID);
		intent.putExtra("swap_order","2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * The one button starts the accept flow in the swap camera with swap_order "2".
     */
    private void showSelfieswapAcceptAlert(String message, boolean exit) {
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				SelfieswapAcceptStart();
				if(bExit) {
					getActivity().finish();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Does nothing when no dialog is showing, so callbacks can call it without checking first.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
    
    /**
     * Hands navigation to the parent container fragment, which must be a BaseContainerFragment;
     * true is passed through unchanged.
     */
    private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }

    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick;
		Button btnVC;
		Button btnSelfieswaprequest;
		Button btnSelfieswaprequested;
		Button btnSelfieswaprequestaccept;
		Button btnFollow;
		Button btnFollowing;
	}

	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The next page is requested only when scrolling stops, no request is pending, the
			// server has not reported the end, and the last row is visible; e.g. with 20 rows, a
			// last visible position of 19 triggers it.
			if (!mIsLoading) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE:
					if (mIsEnd == false) {
						int cnt = mAdapter.getCount();
						if (cnt > 0 && mListFollowing.getLastVisiblePosition() >= (cnt - 1)) {
							mIsLoading = true;
							readArticle(MODE_READ_MORE);
						}
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				case SCROLL_STATE_FLING:
					break;
				}
			}
		}
	};

	/**
	 * Binds Article rows to following_cell views; arSrc is the fragment's mArticle list, so both
	 * names refer to the same data.
	 */
	class ArticleAdapter extends BaseAdapter {
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}

		@Override
		public Object getItem(int position) {
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getID(int position) {
			return arSrc.get(position).Id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();

				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
				holder.btnVC = (Button)convertView.findViewById(R.id.btnVC);
				holder.btnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
				holder.btnSelfieswaprequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
				holder.btnSelfieswaprequestaccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
				holder.btnFollow = (Button)convertView.findViewById(R.id.btnFollow);
				holder.btnFollowing = (Button)convertView.findViewById(R.id.btnFollowing);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String img = arSrc.get(position).Image;
			// Round images with a 300 corner radius, a frame drawable while loading, and disk
			// caching.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(300))
			.showImageOnLoading(R.drawable.photo_round_frame)
			.cacheOnDisc( true )
			.build();
			if (!(holder.imgProfile.getTag() != null && holder.imgProfile.getTag().equals(img))) {
				// An empty or "null" image shows the empty350_m drawable; otherwise the image
				// loader fetches and displays the URL.
				if (img.length() < 1 || img.equals("null")) {
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				} else {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				}
			}
			
			// Tags hold the row position so each click listener can find its row through
			// v.getTag(); they are reset on every bind because views are recycled.
			holder.imgProfile.setTag(position);
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			holder.txtNick.setTag(position);
			holder.txtNick.setText(arSrc.get(position).Name);
			TextView txtCountry = (TextView)convertView.findViewById(R.id.txtCountry);
			txtCountry.setText(arSrc.get(position).Country);
			
			// The signed-in user's own row hides every action button.
			if ((mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id))) {
				holder.btnVC.setVisibility(View.GONE);
				holder.btnSelfieswaprequest.setVisibility(View.GONE);
				holder.btnSelfieswaprequested.setVisibility(View.GONE);
				holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				holder.btnFollow.setVisibility(View.GONE);
				holder.btnFollowing.setVisibility(View.GONE);
			} else {
				// The video chat button appears only for rows whose CheckOs is "G".
				if (arSrc.get(position).CheckOs.equals("G"))
					holder.btnVC.setVisibility(View.VISIBLE);
				else
					holder.btnVC.setVisibility(View.GONE);
				
				String checkswapped = arSrc.get(position).CheckSwapped; 
				// CheckSwapped picks which one of the three swap buttons is visible: "0" request,
				// "1" already requested, "2" accept.
				if (checkswapped.equals("0")) {
					holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				} else if (checkswapped.equals("1")) {
					holder.btnSelfieswaprequest.setVisibility(View.GONE);
					holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				} else if (checkswapped.equals("2")) {
					holder.btnSelfieswaprequest.setVisibility(View.GONE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
				}
				
				// CheckFollow picks between the follow button and the following button.
				if (arSrc.get(position).CheckFollow) {
					holder.btnFollow.setVisibility(View.GONE);
					holder.btnFollowing.setVisibility(View.VISIBLE);
				} else {
					holder.btnFollow.setVisibility(View.VISIBLE);
					holder.btnFollowing.setVisibility(View.GONE);
				}
			}
			
			holder.btnVC.setTag(position);
			holder.btnVC.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the tapped user for VideoChatCheck and its callback, which also
					// dismisses the wait dialog shown here.
					int pos = (Integer)v.getTag();
					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;

					startProgressbar();
					VideoChatCheck();
				}
			});

			final Button btnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
			final Button btnSelfieswaprequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
			final Button btnSelfieswaprequestaccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
			
			holder.btnSelfieswaprequest.setTag(position);
			holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the tapped user, then lets the server's swap check decide which alert
					// or screen follows.
					int pos = (Integer)v.getTag();
					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;
					mPos = pos;
					SelfieswapCheck();
				}
			});

			holder.btnSelfieswaprequestaccept.setTag(position);
			holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accept runs the same check as a request; the server's swapped_check value
					// ("2") is what leads to the accept alert.
					int pos = (Integer)v.getTag();
					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;
					mPos = pos;
					SelfieswapCheck();
				}
			});

			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the image or the nickname opens ProfileView for that row's user
					// through the parent container.
					int pos = (Integer)v.getTag();
					
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(pos).Id);
					profileviewbundle.putString("nick", arSrc.get(pos).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});

			holder.txtNick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(pos).Id);
					profileviewbundle.putString("nick", arSrc.get(pos).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			
			// These references are captured so the click listeners can flip both follow buttons in
			// this row at once, without waiting for a rebind.
			final Button btnFollow = (Button)convertView.findViewById(R.id.btnFollow);
			final Button btnFollowing = (Button)convertView.findViewById(R.id.btnFollowing);
			holder.btnFollow.setTag(position);
			holder.btnFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;
					startProgressbar();
					addFollow(pos, fid);
					// The buttons and the row's CheckFollow are flipped before the server
					// answers. onAddFollowComplete restores CheckFollow if the request fails.
					arSrc.get(pos).CheckFollow = true;
					btnFollow.setVisibility(View.GONE);
					btnFollowing.setVisibility(View.VISIBLE);
				}
			});

			holder.btnFollowing.setTag(position);
			holder.btnFollowing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unfollow flips the row at once; onAddFollowingComplete sets CheckFollow back
					// to true if the request fails.
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;
					startProgressbar();
					addFollowing(pos, fid);
					arSrc.get(pos).CheckFollow = false;
					btnFollowing.setVisibility(View.GONE);
					btnFollow.setVisibility(View.VISIBLE);
				}
			});
			
			return convertView;
		}
	}

	/**
	 * One row of the list, holding the parsed JSON values: image and country are "" when the
	 * server sent "null", and CheckOs and CheckSwapped are kept as raw strings that getView
	 * compares with "G" and "0", "1" or "2".
	 */
	class Article {
		String Id;
		String Name;
		String Image;
		String City;
		String Country;
		String CheckOs;
		String CheckSwapped;
		boolean CheckFollow;
		
		Article(String sID, String sName, String sImg, String sCity, String sCountry, String sCheckOs, String sCheckSwapped, boolean sCheckFollow)
		{	
			Id = sID;
			Name = sName;
			Image = sImg;
			City = sCity;
			Country = sCountry;
			CheckOs = sCheckOs;
			CheckSwapped = sCheckSwapped;
			CheckFollow = sCheckFollow;
		}
	}
}
