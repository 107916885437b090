/*
 * Shows a paged list of VIP members fetched from the server and lets the user start or answer a
 * selfie swap with any member in it. onCreateView splits the stored access key into an id and a
 * key, binds ArticleAdapter to mArticle and calls readArticle; onReadArticleComplete parses each
 * page and adds rows on the UI thread, and the scroll listener asks for the next page once the
 * list rests at its bottom. A swap or accept button stores the member in mSFID and mPos and calls
 * SelfieswapCheck, whose callback picks a dialog or opens SwapCamera. onActivityResult chains
 * camera or gallery results into a square crop and then into the write, request or accept screen,
 * all sharing mPhotoUri and mSFID. Both requests share mRet, mErrMsg and mPostParam, which are
 * reset before each call and read in the UI runnable that ends it.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
 * Keeps the list state (mArticle, mCurrentPage, mIsEnd, mIsLoading) and the swap target (mSFID,
 * mPos) across network callbacks and activity results; fields set in onCreateView stay null when
 * it returns early at the access-key check.
 */
public class VipList extends Fragment {
    private LinearLayout mLayTitle = null;
    private TextView mTxtTitle = null; // 제목
    private Button mBtnBack = null;
	/**
	 * Avatar size computed from 62 by WNUtility.DPFromPixel in onCreateView and applied to every
	 * row's image in getView.
	 */
	private int mPWidth = 0;
	private int mPHeight = 0;

	private ListView mListWhosaw = null;
	private ProgressBar mProgressbar = null;
	private TextView mTxtAlert = null;
	/**
	 * Backing list for the adapter, which holds the same reference, so every change must be made
	 * on the UI thread and followed by notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle = null;
	private ArticleAdapter mAdapter = null;
	private String mID = null;
	private String mAccessKey = null;
	private Activity mContext = null;
	/**
	 * Used only for list reads; readArticle sets its listener to onReadArticleComplete on each
	 * call, while the swap check builds its own WNHttpPost so that listener is not replaced.
	 */
	private WNHttpPost mHttpPost = null;
	private String mErrMsg = null;
	
	/**
	 * MODE_READ empties the list and loads page 1, MODE_READ_REFRESH loads page 1 and inserts rows
	 * at the top, MODE_READ_MORE loads the next page and appends; MODE_NONE is only the starting
	 * value and takes readArticle's page-1 branch.
	 */
	private final int MODE_NONE = 99; // 임의의 값을 취한다.
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE; // 읽기 방법 모드
	
	/**
	 * Request codes pair up as camera or gallery result to crop: 10 leads to 14, 11 and 12 lead to
	 * 13, and 15 leads to 16; each crop code opens the next screen.
	 */
	private final int SELFIESWAP_FROM_CAMERA = 10;
	private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 13;
    private final int SELFIESWAP_CROP_FROM_CAMERA = 14;
    private final int SELFIESWAPACCEPT_FROM_CAMERA = 15;
    private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;

	/**
	 * Outcome of the latest request, set by the completion callbacks and read in their UI
	 * runnables to choose between an error toast and the normal result.
	 */
	private boolean mRet = false;
	private String mFID = "";
	/**
	 * Id of the member whose swap button was tapped; sent as mem_id to the swap check and passed
	 * as fid to the camera and swap screens.
	 */
	private String mSFID = "";
	/**
	 * Row index of that member, used to pick the name shown in the accept dialog.
	 */
	private int mPos = 0;
	/**
	 * Cleared and refilled before each request, so the page number and mem_id never mix.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Starts true, so scroll paging stays off until the first successful page sets it from the
	 * server's b_end value.
	 */
	private boolean mIsEnd = true;
	private SharedPreferences mPref = null;
	/**
	 * Last page number the server reported; MODE_READ_MORE asks for this plus one.
	 */
	private int mCurrentPage = 0; // 서버로부터 글을 읽을 때, 현재 페이지
	/**
	 * Set only by the scroll listener and cleared in the read callback's UI runnable, which keeps
	 * repeated idle scroll events from sending more than one next-page request.
	 */
	private boolean mIsLoading = false;
	/**
	 * Image URI for the current photo flow; the crop intent writes its output back to this same
	 * URI, so the crop step reads the cropped file from it.
	 */
	private Uri mPhotoUri = null;
	
	/**
	 * Builds the view, sends an analytics screen hit, and loads the first page; if no access key
	 * is stored it pops itself and returns before any list field is set.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.viplist, container, false);
       
        // Google Analytics
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("VIP Membership List");
        t.send(new HitBuilders.AppViewBuilder().build());

        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
			((BaseContainerFragment)getParentFragment()).popFragment();
			return view;
        }
        // The stored key holds the user id and the access key joined by a comma, e.g. "u1,k9"
        // gives mID "u1" and mAccessKey "k9".
        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

		// Title
		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.vip_membership);
		
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

	    // 화면 해상도
	    DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

	    mPWidth = WNUtility.DPFromPixel(mContext, 62);
	    mPHeight = WNUtility.DPFromPixel(mContext, 62);
				
		mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);
		mListWhosaw = (ListView) view.findViewById(R.id.listVip);
		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.viplist_cell, mArticle);
        mListWhosaw.setAdapter(mAdapter);
        // The scroll listener drives paging once the first response has set mIsEnd to false.
        mListWhosaw.setOnScrollListener(OnListScroll);

        // The blocking spinner is dismissed in the read callback's UI runnable, or in onStop if
        // the fragment stops first.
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
		// Dismissing here keeps the dialog from outliving the fragment's window.
		stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

	public void onResume() {
		super.onResume();

	    // mPref is null when onCreateView returned early, hence the check; a set flag reloads the
	    // list from page 1 once, and clearing it right after stops the reload from repeating on
	    // the next resume.
	    if(mPref != null && mPref.getBoolean("b_selfieswap_update", false)) {
	    	// 리스트 갱신
	    	readArticle(MODE_READ);

			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_selfieswap_update", false);
			editor.commit();
	    }
	}

    /**
     * Branches on requestCode alone: each camera result leads to a crop request that writes over
     * mPhotoUri, and each crop result opens the next screen with the cropped file's path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	mPref.edit();
    	switch (requestCode) {
    	case SELFIESWAP_FROM_CAMERA: {
            if(mPhotoUri == null) {
                Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
            } else {
	            // Asks the system crop activity for a 300 by 300 square (aspect 1:1), written back
	            // to the same URI it reads.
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

        // The picked gallery image is copied to a new file from WNUtility.createSaveCropFile so
        // the crop writes to that copy and not over the original; the case then falls through to
        // PHOTO_FROM_CAMERA, which launches the crop. With no data, mPhotoUri keeps its earlier
        // value and the null check below decides.
        case PHOTO_FROM_GALLERY:
            // 갤러리 사진을 복사한 뒤 아래의 크롭 처리로 이어진다.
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
        }
        
    	case CROP_FROM_CAMERA: {
            final String photo_path = mPhotoUri.getPath();
            // The decoded bitmap is only logged; the next screen receives the file path.
            final Bitmap photo = BitmapFactory.decodeFile(photo_path);
            WNUtility.log("path : " + photo_path);
            WNUtility.log("photo : " + photo);
            
			// Add photo
			Intent itm = new Intent(mContext, SelfieWrite.class);
			itm.putExtra("crop_path", photo_path);
			startActivity(itm);
    		break;
    	}
    	
    	case SELFIESWAP_CROP_FROM_CAMERA: {
            final String photo_path = mPhotoUri.getPath();
            final Bitmap photo = BitmapFactory.decodeFile(photo_path);
            WNUtility.log("path : " + photo_path);
            WNUtility.log("photo : " + photo);
            
			// Add photo
			Intent it = new Intent(mContext, SwapRequest.class);
			it.putExtra("crop_path", photo_path);
			it.putExtra("fid", mSFID);
			it.putExtra("swap_order", "1");
			startActivity(it);
    		break;
    	}
    	
    	case SELFIESWAPACCEPT_FROM_CAMERA: {
            if(mPhotoUri == null) {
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
        
    	case SELFIESWAPACCEPT_CROP_FROM_CAMERA: {
            final String photo_path = mPhotoUri.getPath();
            final Bitmap photo = BitmapFactory.decodeFile(photo_path);
            WNUtility.log("path : " + photo_path);
            WNUtility.log("photo : " + photo);
            
			Intent it = new Intent(mContext, SwapAccept.class);
			it.putExtra("crop_path", photo_path);
			it.putExtra("fid", mSFID);
			it.putExtra("swap_order", "2");
			startActivity(it);
    		break;
    	}
       }
    }
    
    /**
     * Looks up the file path in the DATA column and takes the first row of the result sorted by
     * DATE_MODIFIED descending; a null uri queries all external images, so the newest image wins.
     * Returns null when the query yields no cursor or no rows.
     */
    private File getImageFile(Uri uri) {
        String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
        if(uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        
        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        if(mCursor == null || mCursor.getCount() < 1) {
            if(mCursor != null) {
                mCursor.close();
            }
            return null;
        }
        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);
        if (mCursor != null ) {
            mCursor.close();
            mCursor = null;
        }
        
        return new File(path);
    }

    /**
	 * VIP 목록을 서버에서 읽는다.
	 * @param nMode 읽기 방법 모드
	 * @return 요청 직후의 mRet 값
	 */
	private boolean readArticle(int nMode) {
		// Sends one page request and sets the mode the callback uses to place rows; e.g. with
		// mCurrentPage 2, MODE_READ_MORE asks for page "3", every other mode asks for page "1".
		mReadMode = nMode;

		String url = "https://api.app-server.example/user/vip_list";
		
		final String sURL = url;

		// Reset on each call because mHttpPost is shared and the callback must see this read's
		// mode.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		if(mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// MODE_READ empties the list before the request so the new page is appended to an
			// empty list.
			if(!mAdapter.isEmpty()) { // 어댑터의 데이터가 있다면 비운다.
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if(mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if(mReadMode == MODE_READ_MORE) {
			// The footer progress bar stays visible until the callback's UI runnable hides it for
			// this mode.
			mProgressbar.setVisibility(View.VISIBLE);
			mPostParam.put("page", "" + (mCurrentPage + 1));
		} else {
			mPostParam.put("page", "1");
		}

		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

		// mRet was set to false above, so this returns only what the callback has set by the time
		// connect returns.
		return mRet;
	}

    /**
     * Creates at most one dialog at a time; cancelling it interrupts mThread if that thread is
     * running and clears mProgDlg so a later call can show a new one.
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
	 * Selfieswap Check
	 */
	private boolean SelfieswapCheck() {
		String url = "https://api.app-server.example/swapped/swapped_check";
				
		final String sURL = url;

		mRet = false;
		mErrMsg = null;

		WNHttpPost httpPosts = new WNHttpPost(mContext);
		httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);

        mPostParam.clear();
        mPostParam.put("mem_id", mSFID);
        
        httpPosts.connect(mID, mAccessKey, sURL, mPostParam);

		return mRet;
	}
	
    /**
     * Shown when the server reports no selfie for the user; OK opens BottomCamera from the bottom.
     */
    private void showSelfieswapNoSelfieAlert(String message, final boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    	        final Intent intent = new Intent(mContext, BottomCamera.class);
    	        startActivity(intent);
    	        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    		}
    	});
        builder.create().show();
    }
    
    /**
     * Offers three ways out: close, buy premium, or buy VIP, each purchase button opening its
     * screen with a slide-in.
     */
    private void showSelfieswapNoPaymentAlert(String message, final boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        	}
        });
        builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			final Intent intent = new Intent(mContext, PremiumPurchaseActivity.class); 
    	        startActivity(intent);
    	        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    		}
    	});
        builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			final Intent intent = new Intent(mContext, VipPurchaseActivity.class); 
    	        startActivity(intent);
    	        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    		}
    	});
        builder.create().show();
    }

    /**
     * Opens SwapCamera for mSFID without a swap_order, unlike SelfieswapAcceptStart which sends
     * "2".
     */
    private void SelfieswapStart() {
    	final Intent intent = new Intent(mContext, SwapCamera.class); 
        intent.putExtra("fid", mSFID);

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }
    
    /**
     * Both buttons start the swap; the positive one also stores b_swapmessagedontshow_update,
     * which the check callback reads to skip this dialog next time. With exit true the host
     * activity is finished after starting the camera.
     */
    private void showSelfieswapAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			SelfieswapStart();
    			
    			if(exit) {
            		getActivity().finish();
            	}
    		}
    	});
        builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			SharedPreferences.Editor editor = mPref.edit();
    			editor.putBoolean("b_swapmessagedontshow_update", true);
    			editor.commit();

    			SelfieswapStart();
    			
    			if(exit) {
            		getActivity().finish();
            	}
    		}
    	});
        builder.create().show();
    }
    
    private void SelfieswapAcceptStart() {
    	final Intent intent = new Intent(mContext, SwapCamera.class); 
    	intent.putExtra("fid", mSFID);
        intent.putExtra("swap_order", "2");

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }
    
    /**
     * A single button starts the accept flow; callers in the shown code pass exit false, so the
     * activity stays open.
     */
    private void showSelfieswapAcceptAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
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

    public void stopProgressbar() {
		if(mProgDlg != null) {
    		mProgDlg.dismiss();
    		mProgDlg = null;
    	}
    }
    
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		switch(v.getId()) {
    		case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
    		}
		}
    };

	/**
	 * Parses a vip_list response: code 0 with a non-empty mem_list adds one Article per entry and
	 * stores page and b_end; an empty mem_list still counts as success, so no toast appears and
	 * the empty-state text decides what the user sees.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
        public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
                	if (nCode == 0) {
                		// TODO: 여기서 ArrayList에 넣는데 하나하나 직접tran변환함수를 써야한다
                		// 더좋은 방법은 없는지 잘 알아볼것
                        JSONArray jArr = json.getJSONArray("mem_list");
    					int nCnt = jArr.length();
    					
    					if(nCnt < 1) {
    						mRet = true;
                    		mErrMsg = mContext.getResources().getString(R.string.err_no_list); // 더이상 읽을 글이 없습니다.
    					} else {
        					for(int i = 0; i < nCnt; i++) {
        						JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
        						String sID = jRUser.getString("mem_id");
        						// The server sends the text "null" for missing values; other
        						// values are URL-decoded, e.g. "a%20b" becomes "a b", and a
        						// missing image becomes "" so getView shows the default picture.
        						if(!sID.equals("null")) {
        							sID = URLDecoder.decode(sID);
        						}
        						String sName = jRUser.getString("name");
        						if(!sName.equals("null")) {
        							sName = URLDecoder.decode(sName);
        						}
        						String sImg = jRUser.getString("image");
        						if(!sImg.equals("null")) {
        							sImg = URLDecoder.decode(sImg);
        						} else {
        							sImg = "";
        						}
        						String sDate = jArr.getJSONObject(i).getString("reg_date");
        						if(!sDate.equals("null")) {
        							sDate = URLDecoder.decode(sDate);
        						}
        						
        						String sCheckSwapped = jRUser.getString("checkswapped");
        						boolean sCheckFollow = jRUser.getBoolean("checkfollow");

                				Article item = new Article(sID, sName, sImg, sDate, sCheckSwapped, sCheckFollow);
                				// Refresh inserts each row at index 0 while the other modes
                				// append; either way the add runs in a runnable posted to the UI
                				// thread, because the adapter's list may only change there.
                				if(mReadMode == MODE_READ_REFRESH) {
                					// Without an activity nothing can be posted, so the method
                					// returns at once and skips the final UI runnable as well.
                					if(getActivity() == null) {
                						return; // Thread에서 빠져나간다.
                					}
                					
                					getActivity().runOnUiThread(new Runnable() {
                						@Override
                						public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                						}
                					});
                				} else {
                					if(getActivity() == null) {
                						return; // Thread에서 빠져나간다.
                					}
                					
                					getActivity().runOnUiThread(new Runnable() {
                						@Override
                						public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                						}
                					});
                				}
        					}
        				
        					// Updated only after every row has been posted, so the next MORE
        					// request asks for the page after this one.
        					mCurrentPage = json.getInt("page");
        					mIsEnd = json.getBoolean("b_end");
        					mRet = true;
    					}
                	} else {
                		// A non-zero code leaves mRet false, so the server's decoded message
                		// becomes the toast.
                		mErrMsg = URLDecoder.decode(json.getString("msg")); // 에러 메세지
                	}
				} catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
    			// On a transport failure the result string itself is shown as the toast.
    			mRet = false;
        		mErrMsg = result;
            }

			if(getActivity() != null) {
	            // Posted after the row runnables, so it runs after them and getCount already
	            // includes the new rows.
	            getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
		            	mIsLoading = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();

						// Only a MORE read showed the footer bar, so only that mode hides it.
						if(mReadMode == MODE_READ_MORE) {
							mProgressbar.setVisibility(View.GONE);
						}
    		            
    				    if(!mRet) {
    		                if(mErrMsg == null) {
    		                	mErrMsg = getString(R.string.global_occur_error);
    		                }
    		                Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    				    } else {
    				    	// After a successful read, an empty list shows the alert text and any
    				    	// rows hide it.
    				    	if(mAdapter.getCount() < 1) {
    				    		mTxtAlert.setVisibility(View.VISIBLE);
    				    	} else {
    				    		mTxtAlert.setVisibility(View.GONE);
    				    	}
    				    }
					}
	            });
			}
		}
	};

	// Item Clicked Event
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
			if(position == mAdapter.getCount()) { // "추가하기" 항목 클릭
				startProgressbar();
				readArticle(MODE_READ_MORE); // 추가로 더 읽기
			}
        }
    };

    // 리스트가 스크롤됨을 감지
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	if(mIsLoading) { // 이미 로딩중이라면
        		return;
        	}
        	
        	switch(scrollState) {
        	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        		if(!mIsEnd) {
                	int cnt = mAdapter.getCount();
                	if(cnt > 0 && mListWhosaw.getLastVisiblePosition() >= (cnt - 1)) {
                		mIsLoading = true; // 로딩시작
                		readArticle(MODE_READ_MORE); // 목록 계속 읽기
                	}
        		}
        		break;
        	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        		break;
        	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        		break;
        	}
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Defaults "N", "N" and "0" stand when the call fails or swapped_check is absent, so a success
     * without that key shows the no-selfie dialog. A selfie with no payment shows the purchase
     * dialog; with both, "0" starts a swap (directly when the don't-show flag is stored), "2"
     * shows the accept dialog, and "1" shows nothing.
     */
    WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
        public void onResult(boolean bSuccess, String result) {
            String bSelfieswapCheckSelfie = "N";
            String bSelfieswapCheckPayment = "N";
            String bSelfieswapCheck = "0";
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
                	if (nCode == 0) {
                		if(json.has("swapped_check")) {
                            bSelfieswapCheckSelfie = json.getString("is_selfie");
                            bSelfieswapCheckPayment = json.getString("is_payment");
                            bSelfieswapCheck = json.getString("swapped_check");
                		}
        				
    					mRet = true;
                	} else {
                		mErrMsg = URLDecoder.decode(json.getString("msg")); // 에러 메세지
                	}
				} catch (JSONException e) {
                    e.printStackTrace();
                }
            }

			if(getActivity() != null) {
    			// Final copies let the anonymous runnable capture the values chosen above.
    			final String bSelfieswapCheckSelfie_copy = bSelfieswapCheckSelfie;
    			final String bSelfieswapCheckPayment_copy = bSelfieswapCheckPayment;
    			final String bSelfieswapCheck_copy = bSelfieswapCheck;
	            getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
    		            
    				    if(!mRet) {
    		                if(mErrMsg == null) {
    		                	mErrMsg = getString(R.string.global_occur_error);
    		                }
    		                Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
    		            } else {
    			            if(bSelfieswapCheckSelfie_copy.equals("N")) {
    			            	String msg = getString(R.string.selfieswap_request_no_selfie);
    			                showSelfieswapNoSelfieAlert(msg, false);
    			            } else if(bSelfieswapCheckSelfie_copy.equals("Y") && bSelfieswapCheckPayment_copy.equals("N")) {
    			            	String msg = getString(R.string.selfieswap_request_no_payment);
    			                showSelfieswapNoPaymentAlert(msg, false);
    			            } else if(bSelfieswapCheckSelfie_copy.equals("Y") && bSelfieswapCheckPayment_copy.equals("Y")
    			            		&& !bSelfieswapCheck_copy.equals("1")) { // Selfieswap 간의 관계체크
    			            	if(bSelfieswapCheck_copy.equals("0")) { // Selfieswap하기
    				            	boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
    
    				            	if(bUpdateSwapmessage) {
    				            		SelfieswapStart();
    				            	} else {
    			            			String msg = getString(R.string.selfieswap_request_alert);
    			        				showSelfieswapAlert(msg, false);
    				            	}
    			            	} else if(bSelfieswapCheck_copy.equals("2")) { // Selfieswap받음
    					            // mPos was stored by the button tap that started this check,
    					            // so the dialog names that row's member.
    					            String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mArticle.get(mPos).Name);
    			    				showSelfieswapAcceptAlert(msg, false);
    			            	}
    			            }
    		            }
					}
	            });
			}
		}
	};

	/**
	 * One list row; CheckSwapped holds "0", "1" or "2" and picks which swap button getView shows.
	 */
	class Article {
        String Id = null;
        String Name = null;
		String Image = null;
		String Date = null;
		String CheckSwapped = null;
		boolean CheckFollow;

        Article(String sID, String sName, String sImg, String sDate, String sCheckSwapped, boolean sCheckFollow) {
        	Id = sID;
        	Name = sName;
			Image = sImg;
			Date = sDate;
			CheckSwapped = sCheckSwapped;
			CheckFollow = sCheckFollow;
        }
	}

    /**
     * Adapter over the same list object as mArticle, so getItem reading mArticle and the other
     * methods reading arSrc see the same rows; item ids are the positions.
     */
    class ArticleAdapter extends BaseAdapter {
        Context mainContext = null;
        LayoutInflater Inflater = null;
        ArrayList<Article> arSrc = null;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            mainContext = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

        // idx번째 줄에 보여줄 View를 생성하여 반환
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	final ViewHolder holder;
            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
                holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
                holder.btnSelfieswaprequest = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
                holder.btnSelfieswaprequested = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
                holder.btnSelfieswaprequestaccept = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            String img = arSrc.get(position).Image;

            // Round avatars with a 300 radius, a frame drawable while loading, and disk caching.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(300))
			.showImageOnLoading(R.drawable.photo_round_frame).cacheOnDisc(true).build();
            if(holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
                // An empty or "null" image URL shows the default drawable instead of starting a
                // load.
                if(img != null && !img.equals("null") && img.length() > 0) {
                	ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
                } else {
                	holder.imgProfile.setImageResource(R.drawable.empty350_m);
                }
                // The image click listener below reads this tag to find its row.
                holder.imgProfile.setTag(position); // 클릭된 이미지가 어떤 항목인지 찾기 위함
            }
    	    holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));

    	    holder.txtNick.setTag(position); // 현재 TextView에 position을 저장(클릭된 txt가 어떤 txt인지 찾기 위함)
            holder.txtNick.setText(arSrc.get(position).Name);

		    TextView txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
            // Shows a 1-based rank, e.g. position 0 is formatted with 1.
            String msg = String.format(getString(R.string.smart_matching), position + 1);
            txtMessage.setText(msg);
            
    	    // The user's own row hides all three swap buttons.
    	    if(mID != null && mID.length() > 0 && (mID.equals(arSrc.get(position).Id))) {
                holder.btnSelfieswaprequest.setVisibility(View.GONE);
                holder.btnSelfieswaprequested.setVisibility(View.GONE);
                holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
    	    } else {
                String checkswapped = arSrc.get(position).CheckSwapped;
                
                // "0" shows the request button, "1" the already-requested button, "2" the accept
                // button.
                if(checkswapped.equals("0")) {
        		    holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
                    holder.btnSelfieswaprequested.setVisibility(View.GONE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
        	    } else if(checkswapped.equals("1")) {
        		    holder.btnSelfieswaprequest.setVisibility(View.GONE);
                    holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                } else if(checkswapped.equals("2")) {
        		    holder.btnSelfieswaprequest.setVisibility(View.GONE);
                    holder.btnSelfieswaprequested.setVisibility(View.GONE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
                }
            }

    	    Button button = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
    	    Button button1 = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
    	    Button button2 = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);

    	    // The click reads the position back from the tag so it picks the row this view now
    	    // shows, not the one it was first built for.
    	    holder.btnSelfieswaprequest.setTag(position); // 현재 버튼에 position을 저장(클릭된 btn이 어떤 btn인지 찾기 위함)
    	    holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
    				// mSFID and mPos must be set before SelfieswapCheck, because its callback
    				// reads them.
    				int pos = (Integer)v.getTag();
    				mSFID = arSrc.get(pos).Id;
    				mPos = pos;

    	            SelfieswapCheck();
				}
			});

    	    // Accepting goes through the same server check; the callback's swapped_check value
    	    // decides whether the accept dialog appears.
    	    holder.btnSelfieswaprequestaccept.setTag(position); // 현재 버튼에 position을 저장(클릭된 btn이 어떤 btn인지 찾기 위함)
    	    holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
    				int pos = (Integer)v.getTag();
    				mSFID = arSrc.get(pos).Id;
    				mPos = pos;

    	            SelfieswapCheck();
				}
			});

    	    // Opens the member's profile with fid and nick through the parent container.
    	    holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
    			public void onClick(View v) {
	    	    	int pos = (Integer) v.getTag();
	        	    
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
	    	    	int pos = (Integer) v.getTag();
	        	    
	        	    Fragment profileviewfragment = new ProfileView();
	        	    Bundle profileviewbundle = new Bundle();
	        	    profileviewbundle.putString("fid", arSrc.get(pos).Id);
	        	    profileviewbundle.putString("nick", arSrc.get(pos).Name);
	        	    profileviewfragment.setArguments(profileviewbundle);
	        	    replaceSlideFragment(profileviewfragment);
	        	}
    		});
            
            return convertView;
        }
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById for these five.
     */
    static class ViewHolder {
		ImageView imgProfile;
        TextView txtNick;
		Button btnSelfieswaprequest;
        Button btnSelfieswaprequested;
        Button btnSelfieswaprequestaccept;
    }
    
    /**
     * The parent fragment must be a BaseContainerFragment; any other parent makes this cast throw
     * ClassCastException.
     */
    private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }
    
    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
