/*
 * Shows a pull-to-refresh, paged list of users from a visitors request, where each row offers
 * profile links, follow and unfollow buttons, and a swap request or accept button. onCreateView
 * reads the stored access key, builds the list and starts the first read. readArticle sends the
 * page request, and onReadArticleComplete parses the reply, adds rows on the UI thread and updates
 * the paging state that the scroll listener uses to fetch the next page. Follow, unfollow and the
 * swap check each send their own request, and their callbacks share mRet and mErrMsg with the list
 * read. onActivityResult passes camera or gallery images through a square crop before opening the
 * write, swap request or swap accept screen.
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

/**
 * Runs inside a BaseContainerFragment parent, which it casts to for navigation and back handling.
 * Most fields are set in onCreateView and stay unset when no access key is stored.
 */
public class WhoSaw extends Fragment  {
	/**
	 * Activity captured in onCreateView; the adapter, the request objects and the intents built
	 * later use it.
	 */
	private Activity mContext;
	
	/**
	 * User id and access key split from the stored key; every request sends both.
	 */
	private String					mID;
	private String					mAccessKey;
	/**
	 * Size of each row's profile image view, set on every bind.
	 */
	private int						mPWidth;
	private int						mPHeight;
	private ListView				mListWhosaw;
	private TextView 				mTxtAlert;
	private ProgressBar				mProgressbar;
	/**
	 * Backing list that the adapter holds by the same reference. Changes must happen on the UI
	 * thread and be followed by notifyDataSetChanged.
	 */
	private ArrayList<Article>		mArticle;
	private ArticleAdapter			mAdapter;
	private TextView				mTxtTitle;
	private LinearLayout			mLayTitle;
	private Button 					mBtnBack;
	
	private final int MODE_NONE = 99;			// 인식안됨
	private final int MODE_READ = 0;			// 목록 새로 읽기
	private final int MODE_READ_REFRESH = 1;	// 신규 글 읽어오기 
	private final int MODE_READ_MORE = 2;		// 이전 글 더 읽어오기
	/**
	 * Set by readArticle before each request and read again by the reply callback, so it always
	 * reflects the most recently started read.
	 */
	private int mReadMode = MODE_NONE;			// 읽기 모드
	
	private String 		mErrMsg;
	/**
	 * Outcome of the latest request, shared by the list, follow, unfollow and swap-check calls.
	 * Each call resets it to false and mErrMsg to null, and only a reply code of 0 sets it true.
	 */
	private boolean 	mRet = false;
	private String 		mFID = "";
	/**
	 * mSFID and mSFNAME hold the id and name of the row whose swap button was tapped. The check
	 * request, the swap camera screens and the crop results all read them.
	 */
	private String 		mSFID = "";
	private String 		mSFNAME = "";
	private int 		mPos;
	/**
	 * One map reused by every request; each sender clears it before filling it, so it holds only
	 * the latest request's parameters.
	 */
	private HashMap<String, String>	mPostParam = new HashMap<String, String>();	
	private ProgressDialog mProgDlg = null;
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * Starts true, so the scroll listener loads no further page until a reply reports b_end as
	 * false.
	 */
	private boolean mIsEnd = true;
	
	private SharedPreferences mPref = null;
	/**
	 * Last page number reported by the server; a more-read asks for this value plus one.
	 */
	private int mCurrentPage = 0;
	/**
	 * Set by the scroll listener before a more-read and cleared in the reply's UI step, so idle
	 * scroll events during the request do not start a second one.
	 */
	private boolean mIsLoading = false;
	
	/**
	 * Request codes for onActivityResult. Each FROM_CAMERA code leads to its matching CROP code,
	 * and gallery picks join the plain camera path.
	 */
	private final int SELFIESWAP_FROM_CAMERA 			= 10;
	private final int PHOTO_FROM_CAMERA					= 11;		
	private final int PHOTO_FROM_GALLERY				= 12;		
	private final int CROP_FROM_CAMERA					= 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA		= 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA		= 15;	
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA	= 16;	
	
	/**
	 * File that the camera or the crop writes to; the crop result cases read its path without a
	 * null check.
	 */
	private Uri 		mPhotoUri = null;
	
	/**
	 * Pull-to-refresh wrapper around the list; a pull reloads from page 1.
	 */
	SwipeRefreshLayout mPullRefreshScrollView;
	
	/**
	 * When no access key is stored, starts the login screen and returns before any list or request
	 * setup. mPref is still set on that path, so onResume can read it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.whosaw, container, false);
		
		// google analytics
		Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Who saw List");
		t.send(new HitBuilders.AppViewBuilder().build());        
		
		Intent i = getActivity().getIntent();
		if(i.hasExtra("fid")) {
			mFID = i.getStringExtra("fid");
		}
		
		String sKey = WNUtility.getAccessKey(getActivity());
		if(sKey == null) {
			Intent login = new Intent(getActivity(),Login.class);
			startActivity(login);
			mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex",0);
			return view;
		}
		// The stored key is expected in the form id,key: "u1,abc" gives mID "u1" and mAccessKey
		// "abc". It needs at least one comma, or reading aUI[1] throws.
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];		
		mContext = getActivity();		
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex",0);
		
		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.profileview_btn_profilewho);
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both sides come from the same call with 62, so the row image is square.
		mPWidth =  WNUtility.DPFromPixel(mContext,62);
		mPHeight =  WNUtility.DPFromPixel(mContext,62);

		mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);
		mListWhosaw = (ListView)view.findViewById(R.id.listWhosaw);
		mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		// The adapter keeps this same list, so later adds and clears on mArticle show up after
		// notifyDataSetChanged.
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(),
										R.layout.whosaw_cell,
										mArticle);			
		mListWhosaw.setAdapter(mAdapter);
		mListWhosaw.setOnScrollListener(OnListScroll);	
		
		mPullRefreshScrollView = (SwipeRefreshLayout)view.findViewById(R.id.main_scroll);
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull empties the current rows and reloads page 1. The callback turns the
				// refresh indicator off only in this mode.
				readArticle(MODE_READ);
			}
		});		
		
		// The blocking dialog is shown only for the first load, and the read callback's
		// stopProgressbar closes it.
		startProgressbar();
		readArticle(MODE_READ);		
		
		return view;
	}
	//------------------------------------------------
	//  Start - 상위 프레그먼트 호출 
	//-------------------------------------------------	
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}

	/**
	 * Delegates to the parent container, which must be a BaseContainerFragment, passing true
	 * together with the tag.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	//------------------------------------------------
	//  End - 상위 프레그먼트 호출 
	//-------------------------------------------------	
	@Override
	public void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Closes any open dialog so it does not outlive the visible fragment; with no dialog
		// shown, stopProgressbar does nothing.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// When b_selfieswap_update is true, the list reloads from page 1 and the flag is written
		// back to false, so each setting triggers one reload.
		boolean bUpdate = mPref.getBoolean("b_selfieswap_update",false);
		// 업데이트 필요시
		if(bUpdate) {
			readArticle(MODE_READ);
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_selfieswap_update",false);
			editor.commit();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Intent itm;
		String photo_path;
		Intent intent;
		SharedPreferences.Editor editor = mPref.edit();
		Bitmap photo;
		
		switch(requestCode) {
			case SELFIESWAP_FROM_CAMERA : {
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				else {
					// Crops to a 1:1 square scaled to 300 by 300 and writes back over mPhotoUri,
					// so the crop result case reads the same path.
					intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri,"image/*"); 
					intent.putExtra("output", mPhotoUri); 
					intent.putExtra("outputX", 300); 
					intent.putExtra("outputY", 300);
					
					// CROP 하기 
					intent.putExtra("crop","true"); 
					intent.putExtra("aspectX",1); 
					intent.putExtra("aspectY",1); 
						
					startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);
				}
			}
				break;
			case SELFIESWAP_CROP_FROM_CAMERA : {
				photo_path = mPhotoUri.getPath();
				photo = BitmapFactory.decodeFile(photo_path);
				
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
					
				itm = new Intent(mContext, SwapRequest.class);
				itm.putExtra("crop_path", photo_path);
				itm.putExtra("fid", mSFID);
				// swap_order is "1" here and "2" in the accept flow; both pass the tapped row's id
				// as fid.
				itm.putExtra("swap_order", "1");
				startActivity(itm);
			}
				break;				
			case PHOTO_FROM_GALLERY : {
		        if(data != null) {
		        			// The picked image is copied to a new crop file, so the crop writes to
		        			// the copy and not to the gallery original. If data is null, mPhotoUri
		        			// stays as it was. This case has no break and continues into
		        			// PHOTO_FROM_CAMERA.
		        			mPhotoUri = data.getData();
						File original_file = getImageFile(mPhotoUri);
						mPhotoUri = WNUtility.createSaveCropFile();
						File cpoy_file = new File(mPhotoUri.getPath());
						
						// 갤러리 이미지파일을 크롭용 파일로 복사
						  WNUtility.copyFile(original_file, cpoy_file);
				}
			}
				// 이어서 크롭 진행
			case PHOTO_FROM_CAMERA : {
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				else {
					intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri,"image/*"); 
					intent.putExtra("output", mPhotoUri); 
					intent.putExtra("outputX", 300); 
					intent.putExtra("outputY", 300);
					
					// CROP 하기 
					intent.putExtra("crop","true"); 
					intent.putExtra("aspectX",1); 
					intent.putExtra("aspectY",1); 
						
					startActivityForResult(intent, CROP_FROM_CAMERA);
				}
			}
				break;
			case CROP_FROM_CAMERA : {
				photo_path = mPhotoUri.getPath();
				photo = BitmapFactory.decodeFile(photo_path);
				
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
					
				// The plain crop path opens the write screen with only the crop path, without fid
				// or swap_order.
				itm = new Intent(mContext, SelfieWrite.class);
				itm.putExtra("crop_path", photo_path);
				startActivity(itm);
			}
				break;	
				
			// Same crop settings as the other camera cases, but the result comes back under the
			// accept crop code.
			case SELFIESWAPACCEPT_FROM_CAMERA : {
				if(mPhotoUri == null) {
					Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				}
				else {
					intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri,"image/*"); 
					intent.putExtra("output", mPhotoUri); 
					intent.putExtra("outputX", 300); 
					intent.putExtra("outputY", 300);
					
					// CROP 하기 
					intent.putExtra("crop","true"); 
					intent.putExtra("aspectX",1); 
					intent.putExtra("aspectY",1); 
						
					startActivityForResult(intent, SELFIESWAPACCEPT_CROP_FROM_CAMERA);
				}
			}
				break;	
			case SELFIESWAPACCEPT_CROP_FROM_CAMERA : {
				photo_path = mPhotoUri.getPath();
				photo = BitmapFactory.decodeFile(photo_path);
				
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
					
				// Accept flow: opens SwapAccept with swap_order "2" for the row stored in mSFID.
				itm = new Intent(mContext, SwapAccept.class);
				itm.putExtra("crop_path", photo_path);
				itm.putExtra("fid", mSFID);
				itm.putExtra("swap_order", "2");
				startActivity(itm);
			}
				break;					
		}
	}	
	
	// uri가 가리키는 이미지의 실제 파일을 찾는다
	private File getImageFile(Uri uri) {
	    // Asks the content resolver for the DATA column, which holds a file path, sorted by newest
	    // modification. With the fallback uri, the first row is therefore the most recently
	    // modified image.
	    String[] projection = {MediaStore.Images.Media.DATA};

	    // Uri가 null이면 외부 저장소 이미지 목록에서 최근 수정된 이미지를 사용
	    if (uri == null) {
	        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    }

	    File file = null;

	        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
	    	// Only the first row is used. With no rows or a null cursor the result is null, and
	    	// any cursor is closed on both paths.
	    	if(mCursor != null && mCursor.getCount() >= 1) {
	    		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    		mCursor.moveToFirst();
	    		String path = mCursor.getString(column_index);
	    		if(mCursor != null)
	    			mCursor.close();
	           file = (new File(path));
	    	} else if(mCursor != null) {
	    		mCursor.close();
	    	}
	    return file;
	}

	//------------------------------------------------
	//  Start - 이벤트 리스너 
	//-------------------------------------------------
	private View.OnClickListener onButtonClick = new View.OnClickListener() {			
		public void onClick(View v) {
			switch(v.getId()) {
			// Back pops this fragment from the parent container.
			case R.id.btnBack :
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;				
			}					
		}
	};

	/**
	 * Parses a list reply holding code, mem_list, page and b_end. In each element, reg_date sits
	 * at the top level and the other fields sit inside its user object.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			int nCnt = 0;
			
			if(bSuccess) {	// 성공
				try {
					JSONObject jData;
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {						
						JSONArray jArr = json.getJSONArray("mem_list");
						nCnt = jArr.length();
						// 받아온 값의 크기가 0 이면 
						if(nCnt < 1) { 
							// An empty page counts as success, so mRet is true and no toast
							// appears. The page and b_end values are not read on this path, so the
							// paging state stays as it was.
							mRet = true;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							for(int i=0;i<nCnt;i++) {
								jData = jArr.getJSONObject(i).getJSONObject("user");
								
								// Each string is URL-decoded unless it is the literal text null. A
								// null image becomes an empty string, so getView shows the default
								// picture.
								String sID = jData.getString("mem_id");
								if(!sID.equals("null"))
									sID = URLDecoder.decode(sID);
								
								String sName = jData.getString("name");
								if(!sName.equals("null"))
									sName = URLDecoder.decode(sName);
								
								String sImg = jData.getString("image");
								if(!sImg.equals("null"))
									sImg = URLDecoder.decode(sImg);
								else
									sImg = "";
								
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(!sDate.equals("null"))
									sDate = URLDecoder.decode(sDate);
								
								String sCheckSwapped = jData.getString("checkswapped");
								
								// A missing or non-boolean checkfollow throws JSONException. That
								// skips the rest of the reply and leaves mRet false, while rows
								// already posted stay in the list.
								boolean sCheckFollow = jData.getBoolean("checkfollow");
								
								final Article item = new Article(sID,
										   					      sName,
										   					      sImg,
								    		 					  sDate,
								    		 					  sCheckSwapped,
								    		 					  sCheckFollow);
								// #신규글 읽기#
								if(mReadMode == MODE_READ_REFRESH ) {
									// Refresh inserts each row at index 0 in reply order, so rows
									// A, B, C end up on top as C, B, A. If the activity is gone,
									// the whole callback stops here, including the final UI step.
									if( getActivity() == null )
										return;
									
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0,item);
											mAdapter.notifyDataSetChanged();
										}
									});
								} 
								// #그 외에는 목록 뒤에 추가
								else {
									if( getActivity() == null )
										return;								
									
									// Each row is posted as its own runnable. They run in order on
									// the UI thread, ahead of the final runnable below.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}
							
							// Paging state changes only after all rows of a non-empty page. For
							// example, a reply with page 2 and b_end false lets the next more-read
							// ask for page 3.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							
							mRet = true;
						}
					}	
					// #에러가 발생
					else {
						// A nonzero code leaves mRet false, so the decoded server message becomes
						// the toast text.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {	// 에러
				// On a failed request, the result string itself becomes the toast text.
				mRet = false;
				mErrMsg = result;
			}
			
			if( getActivity() == null )
				return;
			
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Clearing mIsLoading lets the scroll listener check for the next page again.
					mIsLoading = false;
					
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					// Each mode stops its own indicator: the footer bar for more-reads and the
					// pull indicator for full reads. The dialog is closed in every mode.
					if(mReadMode == MODE_READ_MORE)
						mProgressbar.setVisibility(View.GONE); 
					
					if(mReadMode == MODE_READ)
						mPullRefreshScrollView.setRefreshing(false);		

					if ( mRet == false )
					{
						if( mErrMsg == null )
							mErrMsg = getString( R.string.global_occur_error );
						Toast.makeText(getActivity(), mErrMsg , Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The empty label follows the adapter's total count, not this reply's
						// count. An empty later page therefore keeps existing rows visible and the
						// label hidden.
						if(mAdapter.getCount() < 1) {
							mTxtAlert.setVisibility(View.VISIBLE);
						}else {
							mTxtAlert.setVisibility(View.GONE);
						}
					}
				}
			});
		}			
	};

	/****************** 팔로우 *******************/
	private int mFollowPos = 0;
	/**
	 * The row already shows as followed from the tap. On failure this turns the row at mFollowPos
	 * back to not followed. The bounds check skips the undo when the list has shrunk since the
	 * tap, for example after a full reload.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess) {	// 성공
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {	// 에러
				mErrMsg = result;
			}
			
			if( getActivity() == null )
				return;
			
			getActivity().runOnUiThread(new Runnable() {
				public void run() {		
					stopProgressbar();
					
					if( mRet == false ) {
						if( mErrMsg == null )
							mErrMsg = getString( R.string.global_occur_error );				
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
	
	/****************** 팔로윙 삭제 *******************/
	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		// Mirror of the follow callback: a failed unfollow sets CheckFollow back to true on the
		// row at mFollowPos.
		public void onResult(boolean bSuccess, String result) {
			if(bSuccess) {	// 성공
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {	// 에러
				mErrMsg = result;
			}
			
			if( getActivity() == null )
				return;
			
			getActivity().runOnUiThread(new Runnable() {
				public void run() {		
					stopProgressbar();		

					if( mRet == false ) {
						if( mErrMsg == null )
							mErrMsg = getString( R.string.global_occur_error );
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
		
	/****************** selfieswap 체크 *******************/
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
		// Starts from "N", "N" and "0". These values are kept when the code is 0 but swapped_check
		// is absent, and they lead to the no-selfie alert.
		public void onResult(boolean bSuccess, String result) {
			String bSelfieswapCheckSelfie = "N";
			String bSelfieswapCheckPayment = "N";
			String bSelfieswapCheck = "0";
			
			if(bSuccess) {	// 성공
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						if(json.has("swapped_check")) {		
							// is_selfie and is_payment are read only when swapped_check is
							// present; reading a missing one throws and leaves mRet false.
							bSelfieswapCheckSelfie = json.getString("is_selfie");
							bSelfieswapCheckPayment = json.getString("is_payment");
							bSelfieswapCheck = json.getString("swapped_check");
						}						
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {	// 에러
				mErrMsg = result;
			}
			
			// 체크 후 
			final String bSelfieswapCheckSelfie_f = bSelfieswapCheckSelfie;
			final String bSelfieswapCheckPayment_f = bSelfieswapCheckPayment;
			final String bSelfieswapCheck_f = bSelfieswapCheck;
			if( getActivity() == null )
				return;			
			getActivity().runOnUiThread(new Runnable() {
				public void run() {				
					// is_selfie "N" shows the camera prompt, and "Y" with is_payment "N" shows the
					// purchase prompt. "Y" and "Y" with swapped_check "0" shows the swap prompt or
					// opens the swap camera directly, and with "2" shows the accept prompt. Any
					// other combination shows nothing.
					if( mRet == false ) {
						if( mErrMsg == null )
							mErrMsg = getString( R.string.global_occur_error );				
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// 셀피가 없는경우
						if(bSelfieswapCheckSelfie_f.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_selfie);
							showSelfieswapNoSelfieAlert(msg, false);								
						}
						else if(bSelfieswapCheckSelfie_f.equals("Y") && bSelfieswapCheckPayment_f.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_payment);
							showSelfieswapNoPaymentAlert(msg, false);
						}
						// Swapped를 보냈으면("1") 따로 팝업을 띄우지 않는다.
						else if(bSelfieswapCheckSelfie_f.equals("Y") && bSelfieswapCheckPayment_f.equals("Y") &&
								!bSelfieswapCheck_f.equals("1")) {
							// swapped_check values other than "0" and "2" show no dialog.
							if(bSelfieswapCheck_f.equals("0")) {
								// 스왑메세지 업데이트
								boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update",false);
								
								// The positive button of the swap alert sets this flag. Once it is
								// set, the alert is skipped and the swap camera opens directly.
								if(bUpdateSwapmessage) {
									SelfieswapStart();
								}
								else {
									String msg = getString(R.string.selfieswap_request_alert);
									showSelfieswapAlert(msg, false);								
								}							
							}
							else if(bSelfieswapCheck_f.equals("2")) {
								// mSFNAME is the name of the row whose swap button started this check.
								String msg = String.format(getString(R.string.selfieswap_request_accept_alert),mSFNAME);
								showSelfieswapAcceptAlert(msg, false);
							}
						}
					}
				}
			});
		}			
	};	
	
	/*********************** 목록 읽기 **********************/	
	private boolean readArticle(int nMode) {
		mReadMode = nMode;

		// Returns whatever mRet holds when connect returns; the reply itself is handled in
		// onReadArticleComplete, and no caller uses the return value.
		String sURL = "https://api.photoapp.example/user/visitors";		
		// Only the list uses mHttpPost; follow and unfollow send on their own WNHttpPost.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		// A full read asks for page 1 and empties the list first, so the reply replaces the rows
		// instead of extending them.
		if(mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// 아답터 비우기
			if( !mAdapter.isEmpty() ) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();			
			}			
		} else if(mReadMode == MODE_READ_REFRESH) {
			// Refresh also asks for page 1 but keeps the current rows; the callback puts the new
			// rows on top.
			mPostParam.put("page", "1");
		} else if(mReadMode == MODE_READ_MORE) {
			mProgressbar.setVisibility(View.VISIBLE);		
			// More-read shows the footer bar and asks for the page after the last one received,
			// for example page 4 after page 3.
			mPostParam.put("page", ""+(mCurrentPage+1) );			
		} else {
			// MODE_NONE and any other value also ask for page 1, without clearing rows.
			mPostParam.put("page", "1");
		}
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
			
		return mRet;
	}
	//------------------------------------------------
	//  End - 이벤트 리스너 
	//-------------------------------------------------
	//------------------------------------------------
	//  Start - 프로그래스 다이얼로그
	//-------------------------------------------------
	public void startProgressbar() {
		// Shows at most one dialog: while mProgDlg is set, further calls do nothing. Both cancel
		// and stopProgressbar clear the field, so a later call builds a new dialog.
		if(mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Interrupts mThread only if one has been set and is still running.
					if(mThread != null && mThread.isAlive()) mThread.interrupt();
					mProgDlg = null;					
				}
	       });				
			mProgDlg.show();
		}
	}	
	//------------------------------------------------
	//  End - 프로그래스 다이얼로그 
	//-------------------------------------------------		
	//------------------------------------------------
	//  Start - 팔로우/팔로윙
	//-------------------------------------------------		
	private boolean addFollow(int pos, String fid) {
		// Sends the follow request on its own WNHttpPost and records the row in mFollowPos, so a
		// failed reply can undo the button change. A second tap before the reply overwrites
		// mFollowPos.
		WNHttpPost httpPostFollow = new WNHttpPost(mContext);
		httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);

		mFollowPos = pos;
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();		
	   	mPostParam.put("mem_id", fid);
		httpPostFollow.connect(mID, mAccessKey, "https://api.photoapp.example/follow/regist", mPostParam);
		
		return mRet;
	}
	
	/**
	 * Sends the unfollow request for fid in the same way as addFollow; onAddFollowingComplete
	 * restores the followed state on failure.
	 */
	private boolean addFollowing(int pos, String fid) {
		WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
		httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);

		mFollowPos = pos;
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		httpPostFollowing.connect(mID, mAccessKey, "https://api.photoapp.example/follow/unregist", mPostParam);
		return mRet;
	}
	//------------------------------------------------
	//  End - 팔로우/팔로윙
	//-------------------------------------------------			
	//------------------------------------------------
	//  Start - selfieswap
	//-------------------------------------------------					
	
	// 셀피스왑 체크
	private boolean SelfieswapCheck() {
		// Asks the server about swapping with the tapped user in mSFID; onSelfieswapCheckComplete
		// picks the dialog. No progress dialog is shown for this request.
		mRet = false;
		mErrMsg = null;
	
		WNHttpPost httpPosts = new WNHttpPost(mContext);
		httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);
		mPostParam.clear();
		mPostParam.put("mem_id", mSFID);
		httpPosts.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/swapped_check", mPostParam);
			
		return mRet;
	}
	
	/**
	 * Single OK button that opens the bottom camera screen with a slide-up animation.
	 */
	private void showSelfieswapNoSelfieAlert(String str, final boolean bExit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(str);
		
		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				Intent intent = new Intent(mContext,BottomCamera.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);									
			}
		});
		builder.create().show();
	}
	
	/**
	 * Three buttons: close only dismisses, the neutral button opens the premium purchase screen
	 * and the positive button opens the VIP purchase screen.
	 */
	private void showSelfieswapNoPaymentAlert(String str, final boolean bExit) {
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
				
				Intent intent = new Intent(mContext,PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);									
			}
		});
		
		builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				
				Intent intent = new Intent(mContext,VipPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);									
			}
		});		
		builder.create().show();
	}	
	
	/**
	 * Opens the swap camera for mSFID without a swap_order extra, unlike SelfieswapAcceptStart,
	 * which passes "2".
	 */
	private void SelfieswapStart() {
		Intent intent = new Intent(mContext,SwapCamera.class);
		intent.putExtra("fid", mSFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);		
	}
	
	/**
	 * Both buttons start the swap, but only the positive one also stores
	 * b_swapmessagedontshow_update so later checks skip this dialog. With bExit true the host
	 * activity also finishes; every caller here passes false.
	 */
	private void showSelfieswapAlert(String str, final boolean bExit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);;
		
		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				
				SelfieswapStart();
				if( bExit )
					getActivity().finish();
			}
		});
		
		builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_swapmessagedontshow_update",true);
				editor.commit();				
				
				SelfieswapStart();
				if( bExit )
					getActivity().finish();
			}
		});		
		
		builder.create().show();
	}
	
	private void SelfieswapAcceptStart() {
		Intent intent = new Intent(mContext,SwapCamera.class);
		intent.putExtra("fid", mSFID);
		intent.putExtra("swap_order", "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);		
	}	
	
	/**
	 * Single button that opens the swap camera in accept mode; every caller here passes bExit as
	 * false, so the activity stays open.
	 */
	private void showSelfieswapAcceptAlert(String str, final boolean bExit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);;
		
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				
				SelfieswapAcceptStart();
				if( bExit )
					getActivity().finish();
			}
		});		
		
		builder.create().show();
	}	
	//------------------------------------------------
	//  End - selfieswap
	//-------------------------------------------------
	//------------------------------------------------
	//  Start - 종료, UI Handle, 
	//-------------------------------------------------
	public void stopProgressbar() {
		// Does nothing when no dialog is shown, so onStop and every reply callback can call it
		// without checking.
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	// article list의 items
	class Article {
		/**
		 * One row. CheckSwapped picks which swap button getView shows ("0" request, "1" requested,
		 * "2" accept), and CheckFollow picks between the follow and following buttons.
		 */
		String Id;
		String Name;
		String Image;
		String Date;
		String CheckSwapped;
		boolean CheckFollow;
		
		Article(
				String sID,
				String sName, 
				String sImg, 
				String sDate,
				String sCheckSwapped,
				boolean sCheckFollow) {
			this.Id = sID;
			this.Name = sName;
			this.Image = sImg;
			this.Date = sDate;
			this.CheckSwapped = sCheckSwapped;
			this.CheckFollow = sCheckFollow;
		}
	}
	
	// 목록 아답터
	class ArticleAdapter extends BaseAdapter
	{
	    /**
	     * arSrc is the fragment's mArticle list; getItem reads mArticle directly, which is the
	     * same list.
	     */
	    Context mainContext;
	    LayoutInflater Inflater;
	    ArrayList<Article> arSrc;
	    int layout;
	    
	    public ArticleAdapter(Context context, 
	    		                                 int alayout,
	    		                                 ArrayList<Article> aarSrc) {
	        mainContext=context;
	        Inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc=aarSrc;
	        layout=alayout;
	    }
	    
	    public int getCount()
	    {
	      return arSrc.size();
	    }

	    public String getID(int position)
	    {
	      return arSrc.get(position).Id;
	    }
	    
	    public Object getItem(int position)
	    {
	      return mArticle.get(position);
	    }
	    
	    /**
	     * Positions double as ids, so a row's id changes when a refresh inserts rows above it.
	     */
	    public long getItemId(int position)
	    {
	      return position;
	    }
	    
	    /**
	     * Binds one row and reuses the holder on recycled views. The listeners read their row
	     * index from the view's tag at tap time, so a recycled view always acts on the row it
	     * currently shows.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent)
	    {
	    	ViewHolder holder;
	    	final Article item = arSrc.get(position);
	    	
			if ( convertView == null ) {
				convertView = Inflater.inflate(layout, parent, false);
				
				holder = new ViewHolder();
				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView)convertView.findViewById(R.id.txtNick);
				holder.btnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
				holder.btnSelfieswaprequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
				holder.btnSelfieswaprequestaccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
				holder.btnFollow = (Button)convertView.findViewById(R.id.btnFollow);
				holder.btnFollowing = (Button)convertView.findViewById(R.id.btnFollowing);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
	      	// 프로필 이미지 세팅
			String img = arSrc.get(position).Image;
			
			// Options are built on every bind: rounded display, a placeholder frame while loading,
			// and disk caching.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(300)) // rounded corner bitmap
			.showImageOnLoading(R.drawable.photo_round_frame)
			.cacheOnDisc(true)
			.build();	
			
			if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) 
			{
				// A null, empty or literal "null" image shows the default picture instead of
				// starting a load.
				if(img==null||img.equals("null")||img.length()<=0) {
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				} else {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				}
				holder.imgProfile.setTag(position);
			}			
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			// Tapping the picture or the name opens ProfileView for that row through the parent
			// container, passing fid and nick.
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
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
			
			holder.txtNick.setTag(position);
			holder.txtNick.setText(arSrc.get(position).Name);
			holder.txtNick.setOnClickListener(new View.OnClickListener() {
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
			
			// txtDate is not kept in the holder, so it is looked up again on every bind.
			TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);			
			
			// 본인의 것은 버튼 안보이게
			if(mID != null && mID.length() > 0 && mID.equals(item.Id)) {
				// Hidden only when mID is non-empty and equals the row's id, so with no id, no row
				// counts as the user's own.
				holder.btnSelfieswaprequest.setVisibility(View.GONE);
				holder.btnSelfieswaprequested.setVisibility(View.GONE);
				holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				holder.btnFollow.setVisibility(View.GONE);
				holder.btnFollowing.setVisibility(View.GONE);				
			}
			else {
				String checkswapped = arSrc.get(position).CheckSwapped;
			
				// CheckSwapped must be non-null here, because equals is called on it.
				if(checkswapped.equals("0")) {
					holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				}
				else if(checkswapped.equals("1")) {
					holder.btnSelfieswaprequest.setVisibility(View.GONE);	
					holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
				}
				else if(checkswapped.equals("2")) {
					holder.btnSelfieswaprequest.setVisibility(View.GONE);
					holder.btnSelfieswaprequested.setVisibility(View.GONE);
					holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
				}	
				
				boolean bFollow = arSrc.get(position).CheckFollow;	
			
				if(bFollow) {
					holder.btnFollow.setVisibility(View.GONE);
					holder.btnFollowing.setVisibility(View.VISIBLE);
				}
				else {
					holder.btnFollow.setVisibility(View.VISIBLE);
					holder.btnFollowing.setVisibility(View.GONE);
				}
			}
			
			// These are the same views as the holder's; the final copies let the click listeners
			// below change their visibility.
			final Button btnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
			final Button btnSelfieswaprequested  = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
			final Button btnSelfieswaprequestaccept  = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
		
			holder.btnSelfieswaprequest.setTag(position);
			holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					// Stores the row's id and name for the check reply and the screens it opens,
					// then sends the check.
					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;
					mPos = pos;
					SelfieswapCheck();
				}
			});
			
			holder.btnSelfieswaprequestaccept.setTag(position);
			// Runs the same check as the request button; the reply's swapped_check value, not the
			// tapped button, decides which dialog appears.
			holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;
					mPos = pos;
					SelfieswapCheck();
				}
			});
			
			final Button btnFollow = (Button)convertView.findViewById(R.id.btnFollow);
			final Button btnFollowing  = (Button)convertView.findViewById(R.id.btnFollowing);
			
			holder.btnFollow.setTag(position);
			holder.btnFollow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;
					
					// Shows the dialog until the follow reply arrives, and the reply's
					// stopProgressbar closes it.
					startProgressbar();
					addFollow(pos, fid);
					arSrc.get(pos).CheckFollow = true;
					
					// The buttons swap right away without waiting for the reply. A failure
					// shows a toast and switches the row back.
					btnFollow.setVisibility(View.GONE);
					btnFollowing.setVisibility(View.VISIBLE);					
				}
			});	

			holder.btnFollowing.setTag(position);
			holder.btnFollowing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					String fid = arSrc.get(pos).Id;
					
					startProgressbar();
					addFollowing(pos, fid);
					// Marks the row not followed at once; a failed reply sets it back to true.
					arSrc.get(pos).CheckFollow = false;
					
					btnFollowing.setVisibility(View.GONE);
					btnFollow.setVisibility(View.VISIBLE);					
				}
			});	
			
	      return convertView;
	    }
	}
	
	/**
	 * Views of one row, stored as the row view's tag so that recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick;
		Button btnSelfieswaprequest;
		Button btnSelfieswaprequested;
		Button btnSelfieswaprequestaccept;
		Button btnFollow;
		Button btnFollowing;
	}
	
	// bottom 스크롤이벤트 처리
	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		 // Only the scroll state matters here; the per-frame scroll callback does nothing.
		 @Override
		 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		 }

		 @Override
		 public void onScrollStateChanged(AbsListView view, int scrollState) {
		    // 스크롤이 멈췄을 때 마지막 항목이 보이면 리스트의 제일 밑에 도달한 상태이다.     
			if( mIsLoading )
				return;
			switch( scrollState ) {
			// 스크롤바 멈춤
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Example: with 20 rows, stopping with the last visible index at 19 starts a
				// more-read. An empty list never triggers one.
				if( mIsEnd == false ) {
					int cnt = mAdapter.getCount();
					if( cnt > 0 && mListWhosaw.getLastVisiblePosition() >= cnt-1 ) {
						mIsLoading = true;
						readArticle( MODE_READ_MORE );
					}
				}
				break;
				// 터치한 채로 스크롤 중인 상태  
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// Touch scrolling and fling do nothing; only the idle state checks whether the
				// bottom is reached.
				break;
				// 손으로 밀어서 관성스크롤 후 멈춤 전 상태
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				break;
			}
		 }
	};
	
}
//------------------------------------------------
//  End - 종료, UI Handle, 
//-------------------------------------------------
