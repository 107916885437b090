/*
 * Shows a paged grid of member profiles fetched from a server, loading the next page when the user
 * scrolls to the end and reloading from page 1 on pull-to-refresh. onCreateView builds the grid,
 * reads the stored access key and starts the first readArticle call. readArticle fills the shared
 * request parameters and posts them through WNHttpPost, whose callback onReadArticleComplete
 * parses the JSON, adds Article items on the UI thread and updates the paging state. mReadMode,
 * mIsLoading, mCurrentPage and mIsEnd are shared between the request and the callback; the scroll
 * and refresh listeners skip a new read while mIsLoading is set. onActivityResult handles photo
 * pick, crop and filter results, and a filter result reloads the list with the new search
 * parameters.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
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
 * - 설명 : 메인 페이머스 스와퍼 리스트
 */
public class MainFamousList extends Fragment {
	/**
	 * Default value for the s_within request parameter; it is sent with every request until a
	 * SELECT_RANGE result replaces mWithinType.
	 */
	static final String WITHIN_WORLD		= "3";
	private PullToRefreshGridView 	mGrdArticle;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;

	/**
	 * mLCDWidth holds a third of the screen width in pixels, and mLCDHeight the full screen
	 * height.
	 */
	private int mLCDWidth;
	private int mLCDHeight;
	/**
	 * Size given to each cell's ImageView, taken from WNUtility.DPFromPixel with 150.
	 */
	private int mIVWidth;
	private int mIVHeight;

	private TextView mTxtTitle;
	private LinearLayout mLayTitle;

	// 상수
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;
    private final int SELECT_RANGE = 4;

    /**
     * MODE_READ clears the list and loads page 1, MODE_READ_REFRESH loads page 1 and puts its
     * items at the top, MODE_READ_MORE appends the next page.
     */
    private final int MODE_NONE			= 99;	// 읽기 아님
    private final int MODE_READ			= 0;	// 읽기
    private final int MODE_READ_REFRESH	= 1;	// 읽기 : 새로운글을 읽는다.
    private final int MODE_READ_MORE	= 2;	// 읽기 : 이전글을 읽는다.

    /**
     * Set by readArticle and read again by the callback to choose between clearing, prepending and
     * appending.
     */
    private int mReadMode = MODE_NONE;		// 읽기

	private Activity mContext = null;
    private Thread mThread = null;
	private String mID;
    /**
     * readArticle resets both before each request; the callback sets them, and its final UI step
     * shows mErrMsg as a toast when mRet is false.
     */
    private boolean mRet		= false;
    private String mErrMsg;
    private String mAccessKey = null;
    /**
     * Reused for every request and cleared at the start of readArticle, so no parameter carries
     * over from an earlier read.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private WNHttpPost mHttpPost;
    private ProgressDialog mProgDlg = null;
    private SharedPreferences mPref = null;

	/**
	 * mCurrentPage and mIsEnd come from the server's "page" and "b_end" fields; mIsLoading stays
	 * true from readArticle until the callback's final UI step.
	 */
	private int mCurrentPage	= 0;
	private boolean mIsLoading	= false;
	private boolean mIsEnd		= false;
	private boolean mIsMember	= false;
	private String mWithinType	= WITHIN_WORLD;
	private String mGenderType;
	/**
	 * An empty or null filter value means the matching parameter is left out of the request.
	 */
	private String mSName		= "";
	private String mStartAge	= "";
	private String mEndAge		= "";

	/** 사진촬영으로 저장된 파일의 Uri (절대경로) */
	private Uri mPhotoUri	= null;
	
	/* WNHttpPost 콜백함수
	 * 아티클 읽기 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		// On code 0 each entry becomes an Article added through the UI thread, so mArticle changes
		// only there; for example a MODE_READ_MORE reply with three entries appends three items
		// and then stores the new page number.
		public void onResult(boolean bSuccess, String sResult) {
			JSONObject json;
			if (bSuccess) {
				try {
					json = new JSONObject(sResult);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// The list is also cleared in readArticle; this second clear runs only for
						// MODE_READ when items remain.
						if (mReadMode == MODE_READ && !mAdapter.isEmpty()) {
							// Without an attached activity parsing stops here and the final UI
							// step below is not run.
							if(getActivity() == null) return;
							getActivity().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {		
											mArticle.clear();
											mAdapter.notifyDataSetChanged();
										}
									}
									);						
						}

						// getString returns the array's text whether the server sends a string or
						// an array, and the text is parsed again as an array.
						JSONArray jArr = new JSONArray(json.getString("famousswappers_list"));
						int nCnt = jArr.length();
						// An empty list counts as a failure with the err_no_list message, and the
						// page number and end flag keep their old values.
						if(nCnt < 1){
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							String sId, sName, sPhoto, sSwapped, sCountry;
							for(int i = 0; i < nCnt; i++) {
								sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								sName = jArr.getJSONObject(i).getString("name");
								// name이 "null"로 오는 경우 빈 문자열로 처리한다.
                                if (!sName.equals("null")) {
                                    sName = URLDecoder.decode(sName);
                                } else {
                                    sName = "";
                                }
								// The image, swapped count and country follow the same rule as the
								// name: the literal "null" becomes an empty string, anything else
								// is URL-decoded.
								sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto);
								} else {
									sPhoto = "";
								}
								sSwapped = jArr.getJSONObject(i).getString("st_swapped");
								if(!sSwapped.equals("null")){
									sSwapped = URLDecoder.decode(sSwapped);
								} else {
									sSwapped = "";
								}
								sCountry = jArr.getJSONObject(i).getString("country");
								if(!sCountry.equals("null")){
									sCountry = URLDecoder.decode(sCountry);
								} else {
									sCountry = "";
								}

                                final Article item = new Article(sId, sName, sPhoto, sSwapped, sCountry);

								// Each item is inserted at index 0, so a page A, B, C ends up as
								// C, B, A above the older items.
								if (mReadMode == MODE_READ_REFRESH) {
									if(getActivity() == null) return;
									getActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {	
													mArticle.add(0, item);
												}
											}
											);								
								} else {
									if(getActivity() == null) return;
									getActivity().runOnUiThread(
											new Runnable() {
												@Override
												public void run() {	
													mArticle.add(item);
												}
											}
											);
								}
							}

							// Stored only after a non-empty page, so the next MODE_READ_MORE asks
							// for this page plus one.
							mCurrentPage	= json.getInt("page");
							mIsEnd			= json.getBoolean("b_end");
							mRet	= true;
						}
					} else {
						// A non-zero code leaves mRet false, as reset in readArticle, and the
						// decoded server message is shown.
						mErrMsg = json.getString("msg");
						mErrMsg = URLDecoder.decode(mErrMsg);
					}
				} catch (JSONException e) {
					// A parse error only prints the trace; mRet stays false unless the whole parse
					// finished, and a null mErrMsg later becomes the generic error text.
					e.printStackTrace();
				}

			} else {
				// On a transport failure the raw result text is used as the error message.
				mRet	= false;
				mErrMsg	= sResult;
			}
			
			// Final UI step: clears the loading flag, closes the dialog, redraws the grid, ends
			// the pull indicator for MODE_READ and shows any error.
			if(getActivity() != null) {
				getActivity().runOnUiThread(
						new Runnable() {
							@Override
							public void run() {		
								mIsLoading = false;
								stopProgressbar();		
								mAdapter.notifyDataSetChanged();
								if (mReadMode == MODE_READ) {
									mGrdArticle.onRefreshComplete();
								}								
								if (mRet == false) {
									if (mErrMsg == null) {
										mErrMsg = getString(R.string.global_occur_error);
									}
									Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
								}
							}
						}
						);
			}
		}
	};

	/**
	 * Caches the cell's ImageView in the recycled view's tag so getView does not look it up again.
	 */
	static class ViewHolder {
		public ImageView img;
	}
	
	public MainFamousList() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mainfamouslist, container, false);
        
        // Reports this screen to the app's analytics tracker each time the view is created.
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Main Famous List");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mTxtTitle	= (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.main_title_famous_swappers);

        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.main_famouslist_cell, mArticle);
        mGrdArticle = (PullToRefreshGridView) view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		// 하단도달 이벤트
		mGrdArticle.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// 마지막 페이지인 경우 처리하지 않도록 한다.
				if(mIsEnd == false && !mIsLoading){
					// mIsLoading keeps a second request from starting while one is still pending.
					startProgressbar();
					readArticle(MODE_READ_MORE);
				}
			}
		});
		// 새로고침 이벤트
		mGrdArticle.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull during a load ends the refresh indicator at once so the grid does not
				// stay in its refreshing state.
				if (mIsLoading) {
					mGrdArticle.onRefreshComplete();
					return;
				}
				startProgressbar();
				readArticle(MODE_READ);
			}
		});

        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
		// The key is stored as "id,key"; when none is stored the login screen opens, mID and
		// mAccessKey stay null, and the first read below still runs.
		String sKey = WNUtility.getAccessKey(getActivity()); 
		if (sKey == null) {			
			Intent main = new Intent(mContext, Login.class);
			startActivity(main);
		} else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}
        
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLCDWidth = dm.widthPixels / 3;
        mLCDHeight = dm.heightPixels;
        
        mIVWidth = WNUtility.DPFromPixel(mContext, 150);
        mIVHeight = WNUtility.DPFromPixel(mContext, 150);
		
		mGrdArticle.setVisibility(View.VISIBLE);
		
		// First load of page 1 once the grid and credentials are set up.
		startProgressbar();
		readArticle(MODE_READ);	

        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart(){
        super.onStart();        
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }
    
    @Override
    public void onStop(){
        super.onStop();        
        // Closes any open wait dialog so it is not left showing after the fragment stops.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }
    
    /* 아티클 읽기 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		mIsLoading = true;
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet	= false;
		mErrMsg = null;		

		// 페이딩 옵션값 추가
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
			// When the last page has been reached no page parameter is added.
			if(mIsEnd == false){
				mPostParam.put("page", "" + (mCurrentPage + 1));
			}
		} else {
			mPostParam.put("page", "1");
		}
		// 검색 조건
		if(mWithinType != null && !(mWithinType.length() <= 0)){
			mPostParam.put("s_within", mWithinType);
		}
		
		if(mGenderType != null && !(mGenderType.length() <= 0)){
			mPostParam.put("s_gender", mGenderType);
		}
		
		if(mSName != null && !(mSName.length() <= 0)){
			mPostParam.put("s_name", mSName);
		}
		if(mStartAge != null && !(mStartAge.length() <= 0)){
			mPostParam.put("age_min", mStartAge);
		}
		if(mEndAge != null && !(mEndAge.length() <= 0)){
			mPostParam.put("age_max", mEndAge);
		}
		
		// The reply arrives through onReadArticleComplete, registered on mHttpPost above.
		mHttpPost.connect(mID, mAccessKey, "https://api.sample-host.example/main/main_famous_swappers", mPostParam);
		
		return mRet;
	}
	
	public void startProgressbar() {
        // Only one dialog exists at a time; calls while it is shown do nothing.
        if(mProgDlg == null) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            // Cancelling clears mProgDlg so the next startProgressbar builds a new dialog; it does
            // not touch mHttpPost.
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mThread != null && mThread.isAlive()) {
                                mThread.interrupt();
                            }
                            mProgDlg = null;
                        }
                    }
            );
            mProgDlg.show();
        }
    }
    
    public void stopProgressbar() {
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            // Cleared so a later startProgressbar creates a fresh dialog.
            mProgDlg = null;
        }
    }
    
    /**
     * Receives the same list object as mArticle, so additions made in the callback appear after
     * notifyDataSetChanged.
     */
    class ArticleAdapter extends BaseAdapter {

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

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			// Reads mArticle directly, which is the same list as arSrc.
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			final int position = pos;
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.img.setTag(Integer.valueOf(position));
			  
			String sPic = arSrc.get(position).Photo;
			
			// Rounded corners with radius 300, a placeholder while loading and disk caching; the
			// options are built again on every call.
			final DisplayImageOptions options = new DisplayImageOptions.Builder()
														.displayer(new RoundedBitmapDisplayer(300))
														.showImageOnLoading(R.drawable.photo_round_frame)
														.cacheOnDisc(true)
														.build();
			// An empty photo value, which the callback makes from the literal "null", shows the
			// default drawable.
			if(sPic.length() >= 1 && !sPic.equals("null")){
				ImageLoader.getInstance().displayImage(sPic, holder.img, options);
			} else {
				holder.img.setImageResource(R.drawable.empty350_m);
			}
			
			holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
			// Tapping the image opens ProfileView with the member's id and name through the parent
			// container fragment.
			holder.img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(pos).Id);
					profileviewbundle.putString("nick", arSrc.get(pos).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(arSrc.get(position).Name);
			
			TextView txtSwapped = (TextView) convertView.findViewById(R.id.txtSwapped);
			txtSwapped.setText(arSrc.get(position).Swapped + " " + getString(R.string.profile_swapped));

			return convertView;
		}
	}
    
    /**
     * Holds one list entry's fields, already URL-decoded or emptied by the callback.
     */
    class Article {
		String Id;
		String Name;
		String Photo;
		String Swapped;
		String Country;

		Article(String sId, String sName, String sPhoto, String sSwapped, String sCountry) {
			Id = sId;
			Name = sName;
			Photo = sPhoto;
			Swapped = sSwapped;
			Country = sCountry;
		}
	}

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            default:
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener OnItemClick= new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Loads the next page only when the clicked position equals the item count; other
			// positions do nothing.
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        super.onActivityResult(requestCode, resultCode, data);

        mPref.edit();

        // Any cancelled or failed result closes the dialog and stops here.
        if(resultCode != Activity.RESULT_OK) {
            stopProgressbar();
            return;
        }
        
        switch(requestCode) {
            case PHOTO_FROM_GALLERY   :
                // Copies the chosen image to a new file from WNUtility.createSaveCropFile and
                // points mPhotoUri at the copy; with no data mPhotoUri keeps its earlier value,
                // and control falls through to the crop step.
                if(data != null) {                	
                    mPhotoUri = data.getData();

                    File original_file = getImageFile(mPhotoUri);

                    mPhotoUri = WNUtility.createSaveCropFile();
                    File cpoy_file = new File(mPhotoUri.getPath());

                    WNUtility.copyFile(original_file, cpoy_file);
                }
                // 촬영/선택한 사진을 자르기 화면으로 넘긴다.
            case PHOTO_FROM_CAMERA :
                // A missing Uri shows an error instead of opening the crop screen.
                if (mPhotoUri == null){
                	Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
					break;
                }
                
                // Asks the system crop activity for a square 300 by 300 result written back to
                // mPhotoUri.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(mPhotoUri, "image/*");
                intent.putExtra("output", mPhotoUri);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, CROP_FROM_CAMERA);
                break;
            case CROP_FROM_CAMERA :
                // Passes the cropped file's path to SelfieWrite; the decoded bitmap is only
                // logged.
                String photo_path = mPhotoUri.getPath();
                Bitmap photo = BitmapFactory.decodeFile(photo_path);

                WNUtility.log("path : " + photo_path);
                WNUtility.log("photo : " + photo);

                Intent it = new Intent(mContext, SelfieWrite.class);
                it.putExtra("crop_path", photo_path);
                startActivity(it);
                
                break;

            case SELECT_RANGE:
            	startProgressbar();
            	
            	// A missing extra gives null, which readArticle leaves out of the request; this
            	// reload does not check mIsLoading.
            	mWithinType = data.getStringExtra("within");
            	mGenderType = data.getStringExtra("gender");
            	mStartAge = data.getStringExtra("s_age");
            	mEndAge = data.getStringExtra("e_age");
            	mSName = data.getStringExtra("s_name");
            	
            	readArticle(MODE_READ);
            	
            	break;
        }
    }

    /**
     * Looks up the file path of an image through MediaStore; a null Uri queries the whole external
     * image collection newest first and takes the first row, and an empty or null cursor gives
     * null.
     */
    private File getImageFile(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Uri url = null;
        if(uri == null) {
            url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        else {
            url = uri;
        }
        Cursor mCursor = getActivity().getContentResolver().query(url, projection, null, null, "date_modified desc");
        if(mCursor == null || mCursor.getCount() < 1) {
            if (mCursor != null) {
                mCursor.close();
            }
            return null;
        }

        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();
        String path = mCursor.getString(column_index);

        if (mCursor!=null ) {
            mCursor.close();
            mCursor = null;
        }

        return new File(path);
    }

	/**
	 * Requires the parent fragment to be a BaseContainerFragment, which performs the replacement.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}

	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
