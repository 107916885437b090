/*
 * Shows a grid of recent selfies fetched page by page from the server, with optional filters for
 * region, gender, name and age range. onCreateView builds the title bar and the grid
 * (pull-to-refresh and load-on-last-item), reads the stored access key, and requests page 1.
 * readArticle fills the shared mPostParam from the filter fields and page state, registers
 * onReadArticleComplete and calls connect. The callback turns the JSON rows into Article objects
 * in mArticle, the list ArticleAdapter draws, then clears the loading state on the UI thread.
 * onActivityResult applies new filters or runs the gallery, crop and SelfieWrite flow.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the back button and photo taps cast getParentFragment() to BaseContainerFragment, so this
 * fragment must be hosted inside one.
 */
public class MainNewList extends Fragment {
	// 보기 지역
	static final String WITHIN_WORLD = "3";
	
	// 카메라와 갤러리로 부터 사진을 가져오기 위해
	private final int PHOTO_FROM_CAMERA = 11;
	/**
	 * Request codes for onActivityResult: the gallery and camera results lead to a crop request
	 * under CROP_FROM_CAMERA, and SELECT_RANGE returns new filter values.
	 */
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 15;
	private final int SELECT_RANGE = 4;
	
	// 읽기 모드
	private final int MODE_NONE = 99;
	/**
	 * The mode is kept in mReadMode so the shared completion callback knows whether to reset,
	 * append or prepend rows; MODE_NONE is only the starting value.
	 */
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	
	// Core
	private Activity mContext = null; 
	private Thread mThread = null; 
	/**
	 * readArticle resets mRet and mErrMsg, the callback sets them, and the final UI runnable reads
	 * them to decide whether to show a toast.
	 */
	private boolean mRet = false;
	private String mAccessKey = null;
	/**
	 * Reused for every request; readArticle clears it first so a filter that is now empty is not
	 * sent again from a previous call.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private String mErrMsg;
	/**
	 * Non-null only while the wait dialog is showing; startProgressbar and stopProgressbar both
	 * use it as the guard, so at most one dialog exists.
	 */
	private ProgressDialog mProgDlg = null;
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;
	
	// Layout
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private ProgressBar mProgressbar;
	private PullToRefreshGridView mGrdArticle;
	/**
	 * The adapter holds this same list reference, so rows added by the callback appear once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	/**
	 * Last page number reported by the server; MODE_READ_MORE requests mCurrentPage+1, e.g. page 3
	 * after page 2 was loaded.
	 */
	private int mCurrentPage = 0;
	/**
	 * mIsLoading is set before a load-more request and cleared in the callback's UI step, so
	 * repeated last-item events cannot start overlapping page loads; mIsEnd copies the server's
	 * b_end flag and stops further paging.
	 */
	private boolean mIsLoading = false;
	private boolean mIsEnd = false;
	
	// Data
	private String mID;
	private boolean mIsMember = false;
	/**
	 * These filters are sent only when non-empty; a SELECT_RANGE result overwrites all five.
	 */
	private String mWithinType = WITHIN_WORLD;
	private String mGenderType;
	private String mSName = "";
	private String mStartAge = "";
	private String mEndAge = "";
	private Uri mPhotoUri = null;
	private int mLCDWidth, mLCDHeight;
	private int mIVWidth, mIVHeight;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mainnewlist, container, false);
		
		// Get tracker.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		
		// Set screen name.
		t.setScreenName("Main New List");
		
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = getActivity();
		// One WNHttpPost serves every list request; readArticle registers the completion listener
		// again before each connect.
		mHttpPost = new WNHttpPost(getActivity());
		
		// 타이틀 Bar
		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.main_title_new_selfies);
		
		mBtnBack = (Button)view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);

		mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.main_newlist_cell, mArticle);
		mGrdArticle = (PullToRefreshGridView) view.findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		// Load-more trigger, guarded by mIsEnd and mIsLoading so it does nothing after the last
		// page or while a page is still loading.
		mGrdArticle.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!mIsEnd && !mIsLoading) {
					mIsLoading = true;
					startProgressbar();
					readArticle(MODE_READ_MORE);
				}
			}
		});
		// Pull-to-refresh reloads page 1 in MODE_READ, which empties the list first; the callback
		// calls onRefreshComplete only for this mode, which hides the refresh header.
		mGrdArticle.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				startProgressbar();
				readArticle(MODE_READ);
			}
		});
		
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
		
		// 엑세스키를 가지고 온다.(로그인 된 사용자의 각종 정보를 얻기 위해)
		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key the Login screen opens, but loading still continues below with mID
		// and mAccessKey left null.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		} else {
			// The stored key holds the user id and the access key separated by a comma; only the
			// first two parts are used.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}
		
		// LCD Size
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLCDWidth = dm.widthPixels/3;
		mLCDHeight = dm.heightPixels;
		
		// Grid cells are square: both sides are a third of the screen width, e.g. a 1080 px wide
		// screen gives 360x360 images whatever the height.
		mIVWidth = dm.widthPixels/3;
		mIVHeight = dm.widthPixels/3;
		
		mGrdArticle.setVisibility(View.VISIBLE);
		startProgressbar();
		readArticle(MODE_READ);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the wait dialog when the fragment stops, so it does not stay on screen after
		// the fragment is hidden.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
    
    //----------------------------------------------------------------------------------------------
	// 조간 정보를 읽는다.
	//----------------------------------------------------------------------------------------------
	private boolean readArticle(int nMode) {
		// Stored in a field because the completion callback reads it later to choose clear,
		// prepend or append behaviour.
		mReadMode = nMode;
    	mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
    	
		mRet = false;
		mErrMsg = null;
		
    	// 일기 페이지 정보 읽기
		mPostParam.clear();
		
		//페이지
		if (mReadMode == MODE_READ) {
			// MODE_READ and MODE_READ_REFRESH both ask for page 1 and empty the visible list
			// before the request.
			mPostParam.put("page", "1");
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			// Load-more shows the inline bar, which the callback hides again; once mIsEnd is true
			// no page parameter is sent at all.
			mProgressbar.setVisibility(View.VISIBLE);
			if (!mIsEnd) {
				mPostParam.put("page", String.valueOf(mCurrentPage+1));
			}
		} else {
			mPostParam.put("page", "1");
		}
		
		// Within type
		if (mWithinType != null && mWithinType.length() > 0) {
			mPostParam.put("s_within", mWithinType);
		}
		// Gender
		if (mGenderType != null && mGenderType.length() > 0) {
			mPostParam.put("s_gender", mGenderType);
		}
		// Name
		if (mSName != null && mSName.length() > 0) {
			mPostParam.put("s_name", mSName);
		}
		// Start age
		if (mStartAge != null && mStartAge.length() > 0) {
			mPostParam.put("age_min", mStartAge);
		}
		// End age
		if (mEndAge != null && mEndAge.length() > 0) {
			mPostParam.put("age_max", mEndAge);
		}
		
		// localcode is always sent, as an empty string when the preference is unset, and
		// offset_rows is fixed at 15 for every request.
		String mLocalcode = mPref.getString("localcode", ""); 
		mPostParam.put("localcode", String.valueOf(mLocalcode));
		mPostParam.put("offset_rows", "15");
		
    	mHttpPost.connect(
    			mID,
    			mAccessKey,
    			"https://api.photoapp.example/main/main_new_selfies", 
    			mPostParam);

		// Returns whatever mRet holds when connect returns; it starts as false above and only the
		// callback sets it to true, after a successful parse.
		return mRet;
	}
	
	/**
	 * The list changes below go through runOnUiThread, so the adapter's backing list is only
	 * changed on the UI thread and the posted runnables run in the order they were posted.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// Code 0 means success; any other code takes the decoded msg as the error text
					// and leaves mRet false.
					if (nCode == 0) {
						// For MODE_READ the clear is posted before any row is added, so it cannot
						// wipe the new rows that follow it.
						if (mReadMode == MODE_READ && !mAdapter.isEmpty()) {
							// Each of these detach checks returns from onResult entirely, which
							// skips the rest of the parsing and the final UI step.
							if (getActivity() == null) return;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
								}
							});
						}
						
						JSONArray jArr = new JSONArray(json.getString("newselfies_list"));
						int nCnt = jArr.length();
						// An empty array counts as a failure with the no-list message, and
						// mCurrentPage and mIsEnd keep their old values.
						if (nCnt >= 1) {
							for (int i=0; i<nCnt; i++) {
								final String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								String sName = jArr.getJSONObject(i).getString("name");
								// Missing fields arrive as the text null and become empty strings;
								// reg_date is the exception and keeps the text null.
								if (!sName.equals("null")) {
									sName = URLDecoder.decode(sName);
								} else sName = "";
								
								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null")) {
									sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
								} else sPhoto = "";
								
								final int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");
								final String sKind = jArr.getJSONObject(i).getString("kind");
								
								String sLikes = jArr.getJSONObject(i).getString("st_likes");
								if (!sLikes.equals("null")) {	
									sLikes = URLDecoder.decode(sLikes);
								} else sLikes = "";
								
								String sComments = jArr.getJSONObject(i).getString("st_comments");
								if (!sComments.equals("null")) {	
									sComments = URLDecoder.decode(sComments);
								} else sComments = "";
								
								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sRegDate.equals("null")) {	
									sRegDate = URLDecoder.decode(sRegDate);
								}
								
								final Article item = new Article(sId, sName, sPhoto, sPhotoId, sKind, sLikes, sComments, sRegDate);
								
								// MODE_READ_REFRESH inserts each row at index 0, so server rows A,
								// B, C end up as C, B, A at the top; the other modes append in
								// server order.
								if (mReadMode == MODE_READ_REFRESH) {
									if (getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
										}
									});
								} else {
									if (getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
										}
									});
								}
							}
							
							// If page or b_end is missing, the JSONException is only logged: mRet
							// stays false and a generic error toast follows, even though the rows
							// were already added.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						} else {
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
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
			
			// Runs for every outcome while the fragment is attached. It clears mIsLoading,
			// dismisses the dialog and refreshes the grid, then shows mErrMsg, or a generic
			// message when mErrMsg is null, whenever mRet is false.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mIsLoading = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();
						if (mReadMode == MODE_READ_MORE) {
							mProgressbar.setVisibility(View.GONE);
						}
						if (mReadMode == MODE_READ) {
							mGrdArticle.onRefreshComplete();
						}
						if (!mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};
	/**
	 * One grid row built from one JSON entry; Id is the member id and PhotoId the photo id that a
	 * photo tap passes on.
	 */
	class Article {
		String Id;
		String Name;
		String Photo;
		int PhotoId;
		String Kind;
		String Likes;
		String Comments;
		String RegDate;
		
		Article(String sId, String sName, String sPhoto, int sPhotoId, String sKind, String sLikes, String sComments, String sRegDate) {
			Id = sId;
			Name = sName;
			Photo = sPhoto;
			PhotoId = sPhotoId;
			Kind = sKind;
			Likes = sLikes;
			Comments = sComments;
			RegDate = sRegDate;
		}
	}
	
	/**
	 * Draws one square photo cell per Article; arSrc is the fragment's mArticle list, so getItem
	 * and getCount read the same data.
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
	    	return mArticle.get(position);
	    }

		/**
		 * The position doubles as the id, so ids shift whenever rows are prepended or the list is
		 * cleared.
		 */
		public long getItemId(int position) {
	    	return position;
	    }
		
		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final int pos = position;
	    	ViewHolder holder;

	        // Recycled cells reuse the ViewHolder stored as the view tag, which avoids repeating
	        // findViewById for the two image views.
	        if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.videoplay = (ImageView)convertView.findViewById(R.id.gallery_videoplay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	        
			// Photo
			String sPic = arSrc.get(position).Photo;
			// The photo_frame drawable shows while an image loads, and downloaded images are
			// cached on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
	        	.showImageOnLoading(R.drawable.photo_frame)
	        	.cacheOnDisc(true)
	        	.build();
			
			// The image view's tag remembers which path it shows, so a recycled view showing the
			// same path skips reloading; an empty path or the text null shows the selfie350
			// placeholder instead.
			if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
				if (sPic.length() >= 1 && !sPic.equals("null")) {
					ImageLoader.getInstance().displayImage(sPic, holder.img, options);
				} else {
					holder.img.setImageResource(R.drawable.selfie350);
				}
				holder.img.setTag(sPic);
			}
			
			//비디오 표시 유무
			if (arSrc.get(position).Kind.equals("2")) holder.videoplay.setVisibility(View.VISIBLE);
			else holder.videoplay.setVisibility(View.INVISIBLE);
			// Applies the square size computed in onCreateView to every cell, whether new or
			// recycled.
			holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth,mIVHeight));
			
			// Selfie Clicked Listener
			holder.img.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Opens SubMainList in mode "5" with the tapped row's member id and photo id,
					// pushed through the parent container.
					Fragment SubMainListfragment = new SubMainList();
					Bundle SubMainListbundle = new Bundle();

					SubMainListbundle.putString("main_mode", "5");//모드
					SubMainListbundle.putString("fid", arSrc.get(pos).Id);//팔로우 아이디
					SubMainListbundle.putString("pid", Integer.toString(arSrc.get(pos).PhotoId));//사진 아이디

					SubMainListfragment.setArguments(SubMainListbundle);
					replaceSlideFragment(SubMainListfragment);
				}				
			});

			// Name
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			txtName.setText(arSrc.get(position).Name);
			
			// Like
			TextView txtLike = (TextView)convertView.findViewById(R.id.txtLike);
			txtLike.setText(arSrc.get(position).Likes);
			
			// Comments
			TextView txtComments = (TextView)convertView.findViewById(R.id.txtComments);
			txtComments.setText(arSrc.get(position).Comments);
	    	
	        return convertView;
	    }
	}
	   
	/**
	 * Caches only the two image views; the three text views are still looked up on each getView
	 * call.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView videoplay;
	}

	//----------------------------------------------------------------------------------------------
	// 버튼 클릭
	//----------------------------------------------------------------------------------------------
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btnBack:
				 ((BaseContainerFragment) getParentFragment()).popFragment();
				break;
			}
		}
	};
	
	//----------------------------------------------------------------------------------------------
	// 아이템 클릭
	//----------------------------------------------------------------------------------------------
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		// Starts a load-more only when the tapped position equals the item count, one position
		// past the last Article.
		public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) {
			// Is loading more old articles
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};

	/**
	 * Creates the cancelable wait dialog only when none is showing; cancelling interrupts mThread
	 * if it is running and clears mProgDlg so a later call can show a new dialog.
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
	 * Does nothing when no dialog is showing, so it can be called from several paths in any order.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * SELECT_RANGE stores the new filters and reloads page 1. The camera and gallery results fall
	 * through to the crop request at the end, and CROP_FROM_CAMERA hands the cropped file's path
	 * to SelfieWrite.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data="
				+ data);
		super.onActivityResult(requestCode, resultCode, data);
		mPref.edit();
		
		// any request that did not end with RESULT_OK only closes the progress dialog
		if (resultCode != android.app.Activity.RESULT_OK) {
			stopProgressbar();
		} else {
			switch (requestCode) {
			case SELECT_RANGE:
				startProgressbar();

				if (resultCode == android.app.Activity.RESULT_OK) {
					mWithinType = data.getStringExtra("within");
					mGenderType = data.getStringExtra("gender");
					mStartAge = data.getStringExtra("s_age");
					mEndAge = data.getStringExtra("e_age");
					mSName = data.getStringExtra("s_name");

					readArticle(MODE_READ);
				}
				return;
			case PHOTO_FROM_CAMERA:
				break;
			case PHOTO_FROM_GALLERY:
				if (data != null) {
					// The picked image is copied into a new crop file, so the crop below reads and
					// writes the copy and leaves the gallery file as it was.
					mPhotoUri = data.getData();

					// 이미지 파일명을 바탕으로 이미지 파일을 가져온다.
					File original_file = getImageFile(mPhotoUri);

					// 크롭 결과를 저장할 파일을 생성한다.
					mPhotoUri = WNUtility.createSaveCropFile();
					File cpoy_file = new File(mPhotoUri.getPath());

					// 원본 이미지를 Copy 파일에 저장한다.
					WNUtility.copyFile(original_file, cpoy_file);
				}
				break;

			case CROP_FROM_CAMERA:
				// Depends on mPhotoUri still holding the crop file set before the crop request was
				// started.
				String photo_path = mPhotoUri.getPath();

				Bitmap photo = BitmapFactory.decodeFile(photo_path);

				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
				
				Intent it = new Intent(mContext, SelfieWrite.class);
				it.putExtra("crop_path", photo_path);
				startActivity(it);
				
				return;

			default:
				return;
			}

			// 카메라 또는 갤러리에서 가져온 이미지를 크롭한다.
			if (mPhotoUri == null) {
				Toast.makeText(getActivity(),
						getString(R.string.err_invalid_image_file),
						Toast.LENGTH_SHORT).show();
			} else {
				// Asks for a square 1:1 crop at 300x300 px, written back to mPhotoUri; the result
				// comes back as CROP_FROM_CAMERA.
				final Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mPhotoUri, "image/*");

				intent.putExtra("output", mPhotoUri);
				intent.putExtra("outputX", 300);
				intent.putExtra("outputY", 300);
				// crop=true 를 설정하면 이미지를 받아서 편집할 수 있는 Crop 기능이 활성화된다.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				startActivityForResult(intent, CROP_FROM_CAMERA);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	// URI를 바탕으로 이미지 파일을 가져온다.
	//----------------------------------------------------------------------------------------------
	private File getImageFile(Uri uri) {
		// Resolves a content URI to a file through the DATA column, taking the first row in
		// newest-modified order. A null uri queries all external images, which yields the most
		// recently modified picture. Returns null when the cursor is null or empty.
		File file = null;
		final String[] projection = { MediaStore.Images.Media.DATA };

		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor mCursor = getActivity().getContentResolver().query(uri, projection,
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor != null && mCursor.getCount() >= 1) {
			int column_index = mCursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();
			String path = mCursor.getString(column_index);

			if (mCursor != null)
				mCursor.close();

			file = new File(path);
		} else if (mCursor != null) {
			mCursor.close();
		}

		return file;
	}
	
	/**
	 * Both helpers cast the parent to BaseContainerFragment and pass true as the second argument.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	private void replaceSlideFragmentTag(Fragment fragment,String MainTag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, MainTag);
	}


}
