/*
 * Shows the followers of the member whose id arrives in the "fid" argument, loaded page by page
 * from a remote follow endpoint into a pull-to-refresh ListView. Each row offers follow/unfollow,
 * a video-chat check and a selfie-swap check. Every request goes through WNHttpPost with the
 * stored member id and access key. Each completion listener parses a JSON reply with a "code"
 * field, then moves to the UI thread to update mArticle, the adapter, the spinners and the toasts.
 * The fields mRet, mErrMsg, mPostParam, mSFID and mSFNAME are shared by all requests, so a
 * listener reads the values left by the most recent call. Camera and gallery results send a photo
 * through the system crop activity and hand the cropped file path to the next screen.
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

public class Followers extends Fragment {
	
	private Activity mContext;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private TextView mTxtAlert;
	/**
	 * Filled in onCreateView by splitting the stored access key at commas: element 0 becomes mID
	 * and element 1 becomes mAccessKey. Both are passed to every connect call, and mID also picks
	 * out the user's own row in getView.
	 */
	private String mID, mAccessKey;
	
	private ListView mListFollowers;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	
	SwipeRefreshLayout mPullRefreshScrollView;
	
	private ProgressBar mProgressbar;
	
	private WNHttpPost mHttpPost;
	
	/**
	 * Member whose followers are listed. It is read from the "fid" fragment argument and sent as
	 * mem_id on every list request.
	 */
	private String mFID = "";
	
	/**
	 * Row photo size in pixels, from 62 dp converted by WNUtility.DPFromPixel. getView applies it
	 * as layout params to each profile image.
	 */
	private int mPWidth, mPHeight;
	
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Holds the mode of the latest readArticle call. The list completion listener reads it to
	 * decide where rows are inserted and which spinner to stop. MODE_NONE is only the starting
	 * value.
	 */
	private int mReadMode = MODE_NONE;
	
	private String mErrMsg;
	
	private int mPos;
	
	/**
	 * Request codes for startActivityForResult. Each camera or gallery code leads to a crop
	 * request with its own code, and each crop code opens a different next screen.
	 */
	private final int SELFIESWAP_FROM_CAMERA = 10;
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA = 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA = 15;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;
	/**
	 * Result flag shared by every request. Each request method resets it to false and mErrMsg to
	 * null, and a completion listener sets it to true only on a code-0 reply. The UI runnables
	 * show a toast when it is still false.
	 */
	private boolean mRet = false;
	/**
	 * Target member of the selfie-swap and video-chat flows. Row buttons set both fields before
	 * the check request, and the check results and crop results read them afterwards.
	 */
	private String mSFID = "";
	private String mSFNAME = "";
	
	/**
	 * Reused for every request and cleared before new parameters are put in, so values from an
	 * earlier request are never sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();
	
	/**
	 * Null while no wait dialog is showing. startProgressbar only creates a dialog when this is
	 * null, so repeated calls still show a single dialog.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
	/**
	 * Starts true, so scrolling to the bottom requests nothing until a list reply sets b_end to
	 * false.
	 */
	private boolean mIsEnd = true;
	private SharedPreferences mPref = null;
	
	/**
	 * Last page number the server returned. A MODE_READ_MORE request asks for this value plus one.
	 */
	private int mCurrentPage = 0;
	/**
	 * Set by the scroll listener just before it requests another page, and cleared only in the
	 * list completion runnable. While it is true, further scroll events are ignored.
	 */
	private boolean mIsLoading = false;
	
    /**
     * Image file location shared by the camera, gallery and crop results. The crop request writes
     * its output back to this same Uri, so the crop results read the cropped file from it.
     */
    private Uri mPhotoUri = null;
	
	/**
	 * Inflates the layout, reports the screen view to analytics, wires the title bar, list,
	 * adapter and pull-to-refresh, then starts the first page load behind the wait dialog.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate (R.layout.followers, container, false);
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
    			ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Followers List");
        t.send(new HitBuilders.AppViewBuilder().build());
        mFID = getArguments().getString("fid");
    	String sKey = WNUtility.getAccessKey (getActivity());
    	// With no stored key, the login screen opens and the bare view is returned. In that case
    	// the list is not wired and no request is sent.
    	if (sKey == null) {
			Intent login = new Intent (getActivity(), Login.class);
			startActivity(login);
			return view;
		}
		// The key must contain at least one comma, or aUI[1] throws. For example, "7,k" gives mID
		// "7" and mAccessKey "k".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
	    mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
	    
	    mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.profile_followers);
		mBtnBack = (Button) view.findViewById (R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);
		
        mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
	    mListFollowers = (ListView) view.findViewById(R.id.listFollowers);
	    mProgressbar = (ProgressBar) view.findViewById (R.id.progressbar);
	    mProgressbar.setVisibility(View.GONE);
	    
	    // The adapter wraps this same list object. Adding to mArticle and then calling
	    // notifyDataSetChanged is how rows appear.
	    mArticle = new ArrayList<Article>();
	    mAdapter = new ArticleAdapter (getActivity(), R.layout.followers_cell, mArticle);
        mListFollowers.setAdapter(mAdapter);
        mListFollowers.setOnScrollListener(OnListScroll);
        
		mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
		// A pull reloads with MODE_READ, which clears the list and asks for page 1 again. It does
		// not use MODE_READ_REFRESH.
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	readArticle(MODE_READ);
            }
        });
        
		// The modal dialog covers the first load, and the completion runnable dismisses it.
		startProgressbar();
		readArticle(MODE_READ);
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
		// Dismisses the wait dialog so it does not stay up after the fragment stops.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the "b_selfieswap_update" preference is true, the list is reloaded from page 1 and
		// the flag is written back to false, so the reload happens once per set.
		if (mPref != null && mPref.getBoolean("b_selfieswap_update", false)) {
			readArticle(MODE_READ);
			SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean ("b_selfieswap_update", false);
            editor.commit();
		}
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;
			}
		}
	};
	
	/**
	 * Routes camera, gallery and crop results. A capture result starts a 1:1, 300x300 crop that
	 * overwrites mPhotoUri. The matching crop result then opens SelfieWrite, SwapRequest or
	 * SwapAccept with the cropped path. resultCode is not read here.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // A null mPhotoUri at this point shows the invalid-image toast instead of cropping.
        case SELFIESWAPACCEPT_FROM_CAMERA:
            if (mPhotoUri == null) {
                // alert error
                Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                        Toast.LENGTH_SHORT).show();
            } else {
                /* calling Image Crop */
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
        case SELFIESWAP_FROM_CAMERA:
            if (mPhotoUri == null) {
                // alert error
                Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                        Toast.LENGTH_SHORT).show();
            } else {
                /* calling Image Crop */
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
        // Resolves the picked image to a file through MediaStore and copies it into a new file
        // from WNUtility.createSaveCropFile, so the crop writes to the copy. There is no break, so
        // control falls into PHOTO_FROM_CAMERA to launch the crop. With null data, mPhotoUri keeps
        // its earlier value.
        case PHOTO_FROM_GALLERY:
            if (data != null) {
                mPhotoUri = data.getData();
                File original_file = getImageFile(mPhotoUri);
                mPhotoUri = WNUtility.createSaveCropFile();
                File cpoy_file = new File(mPhotoUri.getPath());
                WNUtility.copyFile(original_file, cpoy_file);
            }
        case PHOTO_FROM_CAMERA:
            if (mPhotoUri == null) {
                // alert error
                Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                        Toast.LENGTH_SHORT).show();
            } else {
                /* calling Image Crop */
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
        // The decoded bitmap is only logged. SelfieWrite receives just the cropped file path.
        case CROP_FROM_CAMERA:
            String sphoto_path = mPhotoUri.getPath();
            Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);
            WNUtility.log("path : " + sphoto_path);
            WNUtility.log("photo : " + sphoto);
            Intent itm = new Intent (mContext, SelfieWrite.class);
            itm.putExtra("crop_path", sphoto_path);
            startActivity(itm);
            break;
        // Sends the swap target mSFID with swap_order "1" to SwapRequest.
        case SELFIESWAP_CROP_FROM_CAMERA:
            String photo_path = mPhotoUri.getPath();
            Bitmap photo = BitmapFactory.decodeFile(photo_path);
            WNUtility.log("path : " + photo_path);
            WNUtility.log("photo : " + photo);
            Intent it = new Intent (mContext, SwapRequest.class);
            it.putExtra("crop_path", photo_path);
            it.putExtra("fid", mSFID);
            it.putExtra("swap_order", "1");
            startActivity(it);
            break;
        // Same as above but for the accepting side: swap_order "2", sent to SwapAccept.
        case SELFIESWAPACCEPT_CROP_FROM_CAMERA:
            String photo_paths = mPhotoUri.getPath();
            Bitmap photos = BitmapFactory.decodeFile(photo_paths);
            WNUtility.log("path : " + photo_paths);
            WNUtility.log("photo : " + photos);
            Intent its = new Intent (mContext, SwapAccept.class);
            its.putExtra("crop_path", photo_paths);
            its.putExtra("fid", mSFID);
            its.putExtra("swap_order", "2");
            startActivity(its);
            break;
        default:
        	break;
        }
    }
	
	/**
	 * Queries the DATA column of the Uri, newest modified first, and returns a File for the first
	 * row's path. A null Uri falls back to the whole external images table, which yields the most
	 * recently modified image. A null or empty cursor returns null. The cursor is closed on both
	 * paths.
	 */
	@SuppressWarnings("deprecation")
	private File getImageFile(Uri uri) {
        String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
        if (uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();
            String path = mCursor.getString(column_index);
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            return new File(path);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return null;
    }
	
	/**
	 * Sends one list request. MODE_READ asks for page 1 and first empties the list.
	 * MODE_READ_REFRESH asks for page 1 and keeps the rows. MODE_READ_MORE shows the footer bar
	 * and asks for the next page; for example, after page 2 it sends "3". The reply goes to
	 * onReadArticleComplete.
	 */
	private boolean readArticle (int nMode) {
		mReadMode = nMode;
	    final String sURL = "https://api.service.example/follow";
	    // Only the list uses mHttpPost; addFollow and addFollowing send on their own WNHttpPost.
	    mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
	    // Cleared here so the completion listener starts from failure with no message.
	    mRet = false;
	    mErrMsg = null;
	    mPostParam.clear();
	    if (mReadMode == MODE_READ) {
	    	mPostParam.put("page", "1");
			if (!mAdapter.isEmpty()) {
	    		mArticle.clear();
			    mAdapter.notifyDataSetChanged();
	    	}
	    } else if (mReadMode == MODE_READ_REFRESH) {
	    	mPostParam.put("page", "1");
	    } else if (mReadMode == MODE_READ_MORE) {
	    	mProgressbar.setVisibility(View.VISIBLE);
	    	mPostParam.put("page", "" + (mCurrentPage + 1));
	    }
	    mPostParam.put("mem_id", mFID);
	    mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
	    return mRet;
	}
	
	/**
	 * The dialog is cancelable. Cancelling it interrupts mThread if it is alive and clears
	 * mProgDlg, so the next call builds a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog (getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle (ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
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
	 * Parses followers_list from a code-0 reply into Article rows, queues their insertion on the
	 * UI thread, then records page and b_end. A final UI runnable stops the spinners, reports
	 * errors and toggles the empty-list alert.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult (boolean bSuccess, String result) {
			if (bSuccess) {
		    	try {
			    	JSONObject json = new JSONObject(result);
			    	int nCode = json.getInt("code");
			    	if (nCode == 0) {
			    		JSONArray jArr = json.getJSONArray("followers_list");
			    		int nCnt = jArr.length();
			    		// An empty array still counts as success. The err_no_list text is kept but
			    		// not toasted because mRet is true, and mCurrentPage and mIsEnd stay
			    		// unchanged.
			    		if (nCnt < 1) { // Result is empty
			    			mRet = true;
			    			mErrMsg = mContext.getResources().getString(R.string.err_no_list);
			    		} else {
			    			for (int i = 0; i < nCnt; i++) {
			    				JSONObject jRUser = jArr.getJSONObject(i).getJSONObject ("user"); 
			    				String sID = jRUser.getString("mem_id");
			    				// The server may send the literal string "null". Id, name and city
			    				// keep that text as it is, while image and country become empty
			    				// strings further down.
			    				if (!sID.equals("null"))
			    					sID = URLDecoder.decode(sID);
			    				String sName = jRUser.getString("name");
			    				if (!sName.equals("null"))
			    					sName = URLDecoder.decode(sName);
			    				String sImg = jRUser.getString("image");
			    				if (!sImg.equals("null")) {
			    					sImg = URLDecoder.decode(sImg);
			    				} else {
			    					sImg = "";
			    				}
			    				String sCity = jRUser.getString("city");
			    				if (!sCity.equals("null"))
			    					sCity = URLDecoder.decode(sCity);
			    				String sCountry = jRUser.getString("country");
			    				if (!sCountry.equals("null")) {
			    					sCountry = URLDecoder.decode(sCountry);
			    				} else {
			    					sCountry = "";
			    				}
			    				String sCheckOs = jRUser.getString("os");
			    				final String sCheckSwapped = jRUser.getString("checkswapped");
			    				// getBoolean and getString throw JSONException when a key is
			    				// missing. The catch then leaves mRet false, so the generic error
			    				// toast shows, although rows queued before the bad entry are still
			    				// added.
			    				final boolean sCheckFollow = jRUser.getBoolean("checkfollow");
			    				final Article item = new Article (sID, sName, sImg, sCity, sCountry, sCheckOs, sCheckSwapped, sCheckFollow);
			    				// Each refreshed row is inserted at index 0, so a page arrives
			    				// reversed above the old rows. For example, rows A, B, C from the
			    				// reply end up as C, B, A followed by the existing rows.
			    				if (mReadMode == MODE_READ_REFRESH) {
			    					if (getActivity() == null)
			    	            		return;
			    	            	// The list is only changed on the UI thread, and the adapter
			    	            	// is notified after each row.
			    	            	getActivity().runOnUiThread(new Runnable() {
			    						@Override
			    						public void run() {
			    			    			mArticle.add(0, item);
			    			    			mAdapter.notifyDataSetChanged();
			    						}
			    	            	});
			    				} else {
			    					if (getActivity() == null)
			    	            		return;
			    	            	getActivity().runOnUiThread(new Runnable() {
			    						@Override
			    						public void run() {
			    			    			mArticle.add(item);
			    			    			mAdapter.notifyDataSetChanged();
			    						}
			    	            	});
			    				}
			    			}
			    			// Read only after every row has been queued. The next MODE_READ_MORE
			    			// request uses this page plus one, and b_end false re-enables scroll
			    			// paging.
			    			mCurrentPage = json.getInt("page");
			    			mIsEnd = json.getBoolean("b_end");
			    			mRet = true;
			    		}
			    	} else {
			    		// On a nonzero code, the URL-decoded server message becomes the toast
			    		// text.
			    		mErrMsg = URLDecoder.decode(json.getString("msg"));
			    	}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
			} else {
				// On a transport failure, the result string itself is used as the error message.
				mRet = false;
				mErrMsg = result;
			}
			
	    	// With no activity attached, no UI update runs at all, including resetting mIsLoading.
	    	if (getActivity() == null)
        		return;
        	// Runs after all row inserts queued above, so mIsLoading and the spinners are
        	// handled together once per response.
        	getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if (mReadMode == MODE_READ_MORE) {
						mProgressbar.setVisibility(View.GONE);
					}
					if (mReadMode == MODE_READ) {
						// Only a MODE_READ request stops the swipe indicator, and only
						// MODE_READ_MORE hides the footer bar.
						mPullRefreshScrollView.setRefreshing(false);
					}
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString (R.string.global_occur_error);
						Toast.makeText (getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// A successful reply that leaves the adapter empty shows the no-followers
						// alert. Any rows hide it.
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
	 * Safe to call repeatedly: it does nothing when no dialog is held.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Index of the row whose follow state was last toggled. The follow and unfollow listeners use
	 * it to restore that row's flag when a request fails.
	 */
	private int mFollowPos = 0;
	
	/**
	 * Posts the target id to follow/regist. The caller has already shown the wait dialog and flips
	 * the row to followed after this call returns.
	 */
	private boolean addFollow (int pos, String fid) {
    	WNHttpPost httpPostFollow = new WNHttpPost (mContext);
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
	 * On failure, shows the toast and sets the row back to not followed. The index check skips the
	 * revert when a reload has since shrunk the list below mFollowPos.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult (boolean bSuccess, String result) {
			if (bSuccess) {
		    	try {
					JSONObject json = new JSONObject (result);
					int nCode = json.getInt ("code");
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
						if (mErrMsg == null)
							mErrMsg = getString (R.string.global_occur_error);
						Toast.makeText (getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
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
	 * Posts the target id to follow/unregist. It mirrors addFollow with the opposite row state.
	 */
	private boolean addFollowing (int pos, String fid) {
    	WNHttpPost httpPostFollowing = new WNHttpPost (mContext);
    	httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
    	mFollowPos = pos;
    	mRet = false;
    	mErrMsg = null;
    	mPostParam.clear();
    	mPostParam.put("mem_id", fid);
    	httpPostFollowing.connect(mID, mAccessKey, "https://api.service.example/follow/unregist", mPostParam);
    	return mRet;
    }
	/**
	 * On failure, shows the toast and marks the row as followed again. Success needs no UI change
	 * because the button already flipped.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult (boolean bSuccess, String result) {
			if (bSuccess) {
		    	try {
					JSONObject json = new JSONObject (result);
					int nCode = json.getInt ("code");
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
						if (mErrMsg == null)
							mErrMsg = getString (R.string.global_occur_error);
						Toast.makeText (getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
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
	 * Posts the swap target mSFID to swapped_check. The reply is handled by
	 * onSelfieswapCheckComplete, which picks the next dialog or screen.
	 */
	private boolean SelfieswapCheck() {
    	mRet = false;
    	mErrMsg = null;
    	WNHttpPost httpPosts = new WNHttpPost (mContext);
    	httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);
    	mPostParam.clear();
    	mPostParam.put("mem_id", mSFID);
    	httpPosts.connect(mID, mAccessKey, "https://api.service.example/swapped/swapped_check", mPostParam);
    	return mRet;
    }
    /**
     * The defaults are "N", "N" and "0". A code-0 reply without a swapped_check key keeps them,
     * which leads to the no-selfie prompt. A transport failure never copies the result into
     * mErrMsg, so the toast shows the generic error text.
     */
    WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult (boolean bSuccess, String result) {
            String selfieswapCheckSelfie, selfieswapCheckPayment;
            String selfieswapCheck;
            selfieswapCheckSelfie = "N";
            selfieswapCheckPayment = "N";
            selfieswapCheck = "0";
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject (result);
                    int nCode = json.getInt ("code");
                    if (nCode == 0) {
                        if(json.has("swapped_check")) {
                            selfieswapCheckSelfie = json.getString ("is_selfie");
                            selfieswapCheckPayment = json.getString ("is_payment");
                            selfieswapCheck = json.getString ("swapped_check");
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
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString (R.string.global_occur_error);
                        Toast.makeText (getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Decision table. is_selfie "N" prompts for a selfie. "Y" with is_payment
                        // "N" offers purchases. "Y"/"Y" with swapped_check "0" starts the swap
                        // camera right away when the don't-show preference is set, otherwise it
                        // shows the notice first. "2" offers to accept. "1" and any other value
                        // show nothing.
                        if (bSelfieswapCheckSelfie.equals("N")) {
                            final String msg = getString(R.string.selfieswap_request_no_selfie);
                            showSelfieswapNoSelfieAlert(msg, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
                            final String msg = getString(R.string.selfieswap_request_no_payment);
                            showSelfieswapNoPaymentAlert(msg, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y") && !bSelfieswapCheck.equals("1")) {
                            if (bSelfieswapCheck.equals("0")) {
                                boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
                                if (bUpdateSwapmessage) {
                                    SelfieswapStart();
                                } else {
                                    final String msg = getString(R.string.selfieswap_request_alert);
                                    showSelfieswapAlert(msg, false);
                                }
                            } else if (bSelfieswapCheck.equals("2")) {
                                // mSFNAME is the name stored by the button that started the check.
                                final String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mSFNAME);
                                showSelfieswapAcceptAlert(msg, false);
                            }
                        }
                    }
                }
            });
        }
    };
    
    /**
     * Posts the target mSFID to vc_check. The caller has already shown the wait dialog, and
     * onVideoChatCheckComplete dismisses it.
     */
    private boolean VideoChatCheck() {
    	mRet = false;
    	mErrMsg = null;
    	WNHttpPost httpPostVideoChat = new WNHttpPost (mContext);
    	httpPostVideoChat.setOnLoadCompleteListener(onVideoChatCheckComplete);
    	mPostParam.clear();
    	mPostParam.put("mem_id", mSFID);
    	httpPostVideoChat.connect(mID, mAccessKey, "https://api.service.example/opentok/vc_check", mPostParam);
    	return mRet;
    }
    /**
     * Stores the reply's "check" value. "Y" opens PublishActivity with the target's id and name;
     * any other value shows a dialog naming the target. On a transport failure, mErrMsg stays null
     * and the generic error text is toasted.
     */
    WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult (boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject (result);
                    int nCode = json.getInt ("code");
                    if (nCode == 0) {
                        String sCheck = json.getString ("check");
                        mVideoChatMap.put ("check", sCheck);
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString (R.string.global_occur_error);
                        Toast.makeText (getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (mVideoChatMap.get ("check").equals ("Y")) {
                            Intent intent = new Intent (mContext, PublishActivity.class);
                            intent.putExtra("mem_id", mSFID);
                            intent.putExtra("mem_name", mSFNAME);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                        } else {
                            final String msg = String.format(getString(R.string.vc_someone_else), mSFNAME);
                            showVCCheckDialog(msg, false);
                        }
                    }
                }
            });
        }
    };
    
    /**
     * A message dialog with a single OK button that only dismisses it.
     */
    private void showVCCheckDialog(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    
    /**
     * OK opens BottomCamera, sliding up from the bottom, so the user can take a selfie.
     */
    private void showSelfieswapNoSelfieAlert(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(str);
        builder.setPositiveButton(getString(R.string.global_ok),
            new DialogInterface.OnClickListener() {
                @Override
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
     * Close dismisses the dialog. The premium and VIP buttons open their purchase screens, sliding
     * in from the right.
     */
    private void showSelfieswapNoPaymentAlert(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_popup_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(getString(R.string.global_popup_premium),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                }
            });   
        builder.setPositiveButton(getString(R.string.global_popup_vip),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(mContext, VipPurchaseActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                }
            });            
        builder.create().show();
    }
    
    /**
     * Opens SwapCamera with the target id and no swap_order extra, in contrast with
     * SelfieswapAcceptStart.
     */
    private void SelfieswapStart() {
        Intent intent = new Intent (mContext, SwapCamera.class);
        intent.putExtra("fid", mSFID);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }
    
    /**
     * Both buttons start the swap camera. The positive one also saves
     * "b_swapmessagedontshow_update" as true, which makes later checks skip this notice. Every
     * caller here passes exit as false, so the host activity is not finished.
     */
    private void showSelfieswapAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfieswapStart();
                        if (exit)
                            getActivity().finish();
                    }
                });
        builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putBoolean("b_swapmessagedontshow_update", true);
                    editor.commit();
                    SelfieswapStart();
                    if (exit)
                        getActivity().finish();
                }
            });            
        builder.create().show();
    }
    
    /**
     * Opens SwapCamera with swap_order "2" for the accepting side.
     */
    private void SelfieswapAcceptStart() {
        Intent intent = new Intent (mContext, SwapCamera.class);
        intent.putExtra("fid", mSFID);
        intent.putExtra("swap_order", "2");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }
    
    private void showSelfieswapAcceptAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfieswapAcceptStart();
                        if (exit)
                            getActivity().finish();
                    }
                });         
        builder.create().show();
    }
	
	/**
	 * When scrolling stops with more pages left and the last row visible, it sets mIsLoading and
	 * requests the next page. For example, with 20 rows, a last visible position of 19 meets cnt -
	 * 1 = 19 and triggers the load.
	 */
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener () {
		@Override
		public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		@Override
		public void onScrollStateChanged (AbsListView view, int scrollState) {
			if (mIsLoading)
				return;
			switch (scrollState) {
			case SCROLL_STATE_IDLE :
				if (mIsEnd == false) {
					int cnt = mAdapter.getCount();
			    	if (cnt > 0) {
			    		if (mListFollowers.getLastVisiblePosition() >= cnt - 1) {
			    			mIsLoading = true;
			    			readArticle (MODE_READ_MORE);
			    		}
			    	}
				}
				break;
			}
		}
	};

	/**
	 * The parent fragment must be a BaseContainerFragment, or the cast throws.
	 */
	private void replaceSlideFragment (Fragment fragment) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	private void replaceSlideFragmentTag (Fragment fragment, String tag) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	
	/**
	 * Holds the row views found once per inflated row and kept as the row's tag, so recycled rows
	 * skip the findViewById calls.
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
	
	/**
	 * Binds Article rows to followers_cell views. arSrc is the fragment's mArticle list itself, so
	 * getItem reading mArticle returns the same elements as arSrc.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		private final WNImageDownloader imageLoader = new WNImageDownloader();
		
		public ArticleAdapter (Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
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
		
		public String getID (int position) { 
			return arSrc.get(position).Id; 
		}
		
		/**
		 * Reuses convertView when one is given, loads the photo, sets the name and country, shows
		 * the action buttons that fit the row's state, and attaches click listeners that find
		 * their row through the position tag.
		 */
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
				holder.btnVC = (Button) convertView.findViewById(R.id.btnVC);
				holder.btnSelfieswaprequest = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
                holder.btnSelfieswaprequested = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
                holder.btnSelfieswaprequestaccept = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);
				holder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
				holder.btnFollowing = (Button) convertView.findViewById(R.id.btnFollowing);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String img = arSrc.get(position).Image;
			
			DisplayImageOptions options = new DisplayImageOptions.Builder ()
 			   .displayer (new RoundedBitmapDisplayer (300))
 			   .showImageOnLoading (R.drawable.photo_round_frame)
 			   .cacheOnDisc(true)
 			   .build ();
			// An empty or "null" image URL gets the placeholder drawable. Any other URL loads
			// through ImageLoader with a rounded displayer, a loading frame and disk caching.
			if ((holder.imgProfile.getTag() != null && !holder.imgProfile.getTag().equals(img))
					|| holder.imgProfile.getTag() == null) {
				// Reset image at recycling
  			   if (img.length() < 1 || img.equals("null")) {
  				   holder.imgProfile.setImageResource (R.drawable.empty350_m);
  			   } else {
  				   ImageLoader.getInstance().displayImage (img, holder.imgProfile, options);
  			   }
			}
			// Views are recycled, so each bind writes the current position into the tags. The
			// click listeners read it back to index arSrc.
			holder.imgProfile.setTag (position);
			holder.imgProfile.setLayoutParams (new LinearLayout.LayoutParams (mPWidth, mPHeight));
			holder.txtNick.setTag (position);
			holder.txtNick.setText (arSrc.get (position).Name);
			TextView txtCountry = (TextView) convertView.findViewById(R.id.txtCountry);
			txtCountry.setText (arSrc.get(position).Country);
			// The user's own row hides every action button.
			if (mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id)) {
				holder.btnVC.setVisibility(View.GONE);
				holder.btnSelfieswaprequest.setVisibility(View.GONE);
                holder.btnSelfieswaprequested.setVisibility(View.GONE);
                holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                holder.btnFollow.setVisibility(View.GONE);
                holder.btnFollowing.setVisibility(View.GONE);
			} else {
				// The video-chat button shows only for CheckOs "G".
				if (arSrc.get(position).CheckOs.equals("G")) {
					holder.btnVC.setVisibility(View.VISIBLE);
				} else {
					holder.btnVC.setVisibility(View.GONE);
				}
                // "0", "1" and "2" each show exactly one of the three swap buttons. Any other
                // value leaves their visibility as the recycled view had it.
                String checkswapped = arSrc.get(position).CheckSwapped;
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
				if (arSrc.get(position).CheckFollow) {
					holder.btnFollow.setVisibility(View.GONE);
					holder.btnFollowing.setVisibility(View.VISIBLE);
				} else {
					holder.btnFollow.setVisibility(View.VISIBLE);
					holder.btnFollowing.setVisibility(View.GONE);
				}
			}
			
			holder.btnVC.setTag (position);
            // Records the target and shows the wait dialog before the check. The check's listener
            // dismisses the dialog.
            holder.btnVC.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    mSFID = arSrc.get(pos).Id;
                    mSFNAME = arSrc.get(pos).Name;
                    startProgressbar();
                    VideoChatCheck();
                }
            });
            
            Button btnSelfieswapRequest = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
            Button btnSelfieswapRequested = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
            Button btnSelfieswapRequestAccept = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);
            holder.btnSelfieswaprequest.setTag (position);
            // mPos is recorded alongside the target, but the check result itself does not read it.
            holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    mPos = pos;
                    mSFID = arSrc.get(pos).Id;
                    mSFNAME = arSrc.get(pos).Name;
                    // The check result decides which swap dialog or screen follows, using mSFID
                    // and mSFNAME set here.
                    SelfieswapCheck();
                }
            });
            holder.btnSelfieswaprequestaccept.setTag(position);
            // Accepting goes through the same server check, and its swapped_check value decides
            // whether the accept dialog appears.
            holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    mSFID = arSrc.get(pos).Id;
                    mSFNAME = arSrc.get(pos).Name;
                    mPos = pos;
                    SelfieswapCheck();
                }
            });
			
			// Tapping the photo or the name opens ProfileView with the row's id and name, through
			// the parent container.
			holder.imgProfile.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					int pos = (Integer) v.getTag();
					Fragment profileviewfragment = new ProfileView();
                    Bundle profileviewbundle = new Bundle();
                    profileviewbundle.putString("fid", arSrc.get(pos).Id);
                    profileviewbundle.putString("nick", arSrc.get(pos).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			
			holder.txtNick.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					int pos = (Integer) v.getTag();
					Fragment profileviewfragment = new ProfileView();
                    Bundle profileviewbundle = new Bundle();
                    profileviewbundle.putString("fid", arSrc.get(pos).Id);
                    profileviewbundle.putString("nick", arSrc.get(pos).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			
			// Captured by the two follow listeners below, so a tap flips the buttons of the same
			// row view it was bound with.
			Button Follow = (Button) convertView.findViewById(R.id.btnFollow);
	    	Button Following = (Button) convertView.findViewById(R.id.btnFollowing);
			holder.btnFollow.setTag (position);
			holder.btnFollow.setOnClickListener (new View.OnClickListener() {//btnfollow
				@Override
				public void onClick (View v) {
					int pos = (Integer) v.getTag();
					String fid = arSrc.get(pos).Id;
					startProgressbar();
	    			addFollow (pos, fid);
	    			// Updating the model too keeps the new state when the row is rebound. The
	    			// completion listener reverts it on failure.
	    			arSrc.get(pos).CheckFollow = true;
	    			// Buttons flip right away, before the server answers. On failure the toast
	    			// appears and the row is switched back.
	    			Follow.setVisibility(View.GONE);
	    			Following.setVisibility(View.VISIBLE);
				}
			});
			
			holder.btnFollowing.setTag (position);
			holder.btnFollowing.setOnClickListener (new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					int pos = (Integer) v.getTag();
					String fid = arSrc.get(pos).Id;
					startProgressbar();
					addFollowing (pos, fid);
					// Marks the row as not followed right away. onAddFollowingComplete sets it
					// back to true if the request fails.
					arSrc.get(pos).CheckFollow = false;
	    			Following.setVisibility(View.GONE);
	    			Follow.setVisibility(View.VISIBLE);
				}
			});
			return convertView;
		}
	}
	
	/**
	 * One follower row built from a followers_list entry. Only CheckFollow changes after creation,
	 * through the follow buttons and the failure reverts.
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
		
		Article (String sID, String sName, String sImg, String sCity, String sCountry, String sCheckOs, String sCheckSwapped, boolean sCheckFollow) {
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
