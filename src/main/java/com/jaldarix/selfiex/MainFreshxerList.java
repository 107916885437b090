/*
 * Shows a paged grid of members loaded from a server endpoint and handles a gallery-to-crop image
 * chain. onCreateView sets up the views, reads the stored "UserID,AccessKey" pair and starts the
 * first read. readArticle fills mPostParam and calls mHttpPost.connect with onReadArticleComplete
 * as the listener. That callback parses the JSON, builds Article rows, posts list changes through
 * runOnUiThread and finally resets the loading state. mReadMode, mRet and mErrMsg are set by
 * readArticle and read by the callback, so each request's result is handled according to whatever
 * mode was set last.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFreshxerList extends Fragment {

	private Activity mContext = null;
	/**
	 * Initial value of mWithinType; onActivityResult may replace it with the "within" extra.
	 */
	static final String WITHIN_WORLD = "3";
	private int mLCDWidth, mLCDHeight;
	private int mIVWidth, mIVHeight;
	private WNHttpPost mHttpPost;
	private Thread mThread = null;
	/**
	 * Reset to false and null by readArticle before each request; the callback's final UI step
	 * toasts mErrMsg when mRet is still false, using a generic string when mErrMsg is null.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mAccessKey = null;
	private String mID;
	private GridView mGrdArticle;
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	private String mGenderType;
	/**
	 * Taken from the server's "page" and "b_end" fields after a non-empty page; MODE_READ_MORE
	 * asks for mCurrentPage + 1.
	 */
	private int mCurrentPage = 0;
	/**
	 * Set true by the scroll listener before a "more" request and cleared in the callback, so
	 * repeated idle scroll events or a swipe cannot start a second request meanwhile.
	 */
	private boolean mIsLoading = false;
	private boolean mIsEnd = false;	
	private boolean mIsMember = false;
	SwipeRefreshLayout mPullRefreshScrollView;
	private String mWithinType = WITHIN_WORLD;
	private String mSName = "";
	private String mStartAge = "";
	private String mEndAge = "";
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 15;
	private final int SELECT_RANGE = 4;
	private Uri mPhotoUri = null;	
	/**
	 * MODE_READ restarts at page 1 and clears the grid, MODE_READ_REFRESH asks for page 1 and
	 * prepends, and MODE_READ_MORE asks for the next page and appends.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private ProgressBar mProgressbar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mainfreshxerlist, container, false);

		// Sends one screen-view hit each time the view is created.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Main Freshxer List");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());

		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.main_title_fresh_xer);
		mBtnBack = (Button)view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);

		mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.main_nearestlist_cell, mArticle);
		mGrdArticle = (GridView) view.findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnScrollListener(OnGridScroll);

		mPullRefreshScrollView = (SwipeRefreshLayout)view.findViewById(R.id.main_scroll);
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// While a request is in flight the swipe spinner is simply stopped, because the
				// single WNHttpPost and mReadMode are shared with the pending response.
				if (mIsLoading) {
					mPullRefreshScrollView.setRefreshing(false);
					return;
				}
				readArticle(MODE_READ);
			}
		});

		// These prefs supply "latit", "longit" and "localcode" and the unit setting used while
		// parsing.
		mPref= getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
		mPref.edit();

		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key the login screen opens and mIsMember stays false; the read below
		// still runs with mID and mAccessKey unset.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		} else {
			String[] aUI = sKey.split(","); // sKey : UserID,AccessKey
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mLCDWidth = dm.widthPixels / 3;
		mLCDHeight = dm.heightPixels;
		// Both sides of every cell image, applied in getView through setLayoutParams.
		mIVWidth = WNUtility.DPFromPixel(mContext, 150);
		mIVHeight = WNUtility.DPFromPixel(mContext, 150);

		mGrdArticle.setVisibility(View.VISIBLE);
		// The dialog stays up until the callback's final UI step calls stopProgressbar.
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
		// Dismisses any open wait dialog so it does not outlive the visible fragment.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	//===============================================
	// Event Listener
	//===============================================
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					// A code of 0 means success; any other code puts the decoded "msg" into
					// mErrMsg and leaves mRet false.
					int nCode = json.getInt("code");
					if (nCode == 0) {
						if (mReadMode == MODE_READ) {
							// The clear is posted through runOnUiThread, so it is queued before
							// the add runnables posted below and runs before them.
							if (!mAdapter.isEmpty()) {
								if (getActivity() == null) return;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// removing article if pull to refresh
										mArticle.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
						JSONArray jArr = new JSONArray(json.getString("freshxers_list"));
						int nCnt = jArr.length();						
						// An empty array gives the "no list" toast and leaves mCurrentPage and
						// mIsEnd unchanged.
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							for (int i=0; i<nCnt; i++){
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));

								// The literal text "null" becomes an empty string and anything
								// else is URL-decoded; a missing key throws JSONException, which
								// ends the loop, keeps rows already posted and leads to the
								// generic error toast.
								String sName = jArr.getJSONObject(i).getString("name");
								if (!sName.equals("null"))
									sName = URLDecoder.decode(sName);
								else
									sName = "";

								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null"))
									sPhoto = URLDecoder.decode(sPhoto);
								else
									sPhoto = "";

								String sSwapped = jArr.getJSONObject(i).getString("st_swapped");
								if (!sSwapped.equals("null"))
									sSwapped = URLDecoder.decode(sSwapped);
								else
									sSwapped = "";

								String sLatit = jArr.getJSONObject(i).getString("latit");
								if (!sLatit.equals("null"))
									sLatit = URLDecoder.decode(sLatit);
								else
									sLatit = "";

								String sLongit = jArr.getJSONObject(i).getString("longit");
								if (!sLongit.equals("null"))
									sLongit = URLDecoder.decode(sLongit);
								else
									sLongit = "";

								// Distance between me and you
								String sDistance = "?";
								// A distance is shown only when both the stored own position and
								// the member's position are non-empty; otherwise the row shows
								// "?".
								String myLatit = mPref.getString("latit", "");
								String myLongit = mPref.getString("longit", "");
								String youLatit = sLatit;
								String youLongit= sLongit;
								if (myLatit.length() > 0 && myLongit.length() > 0 && youLatit.length() > 0 && youLongit.length() > 0) {
									Double distance = WNUtility.getDistanceFromGPS(Double.parseDouble(myLatit), Double.parseDouble(myLongit), Double.parseDouble(youLatit), Double.parseDouble(youLongit));
									// The result divided by 1000 is formatted to one decimal. For
									// example, 1234 gives "1.2", and 30 gives "0.0", which is
									// raised to "0.1", so the smallest value shown is 0.1.
									String dist = String.format(Locale.US, "%.1f",distance.doubleValue() / 1000);
									// 0.000001(0.0m)은 0.1km로 표시하도록 함
									if (dist.equals("0.0"))
										dist = "0.1";
									// Km is the default. For miles the km value is multiplied by
									// 0.621, so 1234 gives "0.8miles". The 0.1 check uses the km
									// string in both branches, and the other formats use the
									// default locale rather than Locale.US.
									if (mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true)) {
										if (dist.equals("0.1"))
											sDistance = dist + "km";
										else
											sDistance = String.format("%.1f%s", (distance.doubleValue() / 1000), "km");
									} else {
										if (dist.equals("0.1"))
											sDistance = dist + "miles";
										else
											sDistance = String.format("%.1f%s", ((distance.doubleValue() / 1000) * 0.621), "miles");
									}
								}

								final Article item = new Article(sId, sName, sPhoto, sSwapped, sDistance);

								// Refresh inserts each row at index 0, so a page of A, B, C ends
								// up at the top as C, B, A; every other mode appends in server
								// order.
								if (mReadMode == MODE_READ_REFRESH) {
									if (getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0,item);
											mAdapter.notifyDataSetChanged();
										}
									});
								} else {
									if (getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}
							// Stored only after a non-empty page, so an empty or failed response
							// never advances paging.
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
			// Runs for success, server error, parse error and transport failure alike; it hides
			// the footer bar for "more" reads and the swipe spinner for full reads.
			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					if(mReadMode == MODE_READ_MORE)
						mProgressbar.setVisibility(View.GONE);
					if(mReadMode == MODE_READ)
						mPullRefreshScrollView.setRefreshing(false);
					
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops, another page is needed, and the last visible position reaches
			// the last row, the next page is loaded. For example, with 15 rows a last visible
			// position of 14 meets 15-1 and requests page 2.
			if (!mIsLoading) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (!mIsEnd) {
						int cnt = mAdapter.getCount();
						if(cnt > 0) {
							if (mGrdArticle.getLastVisiblePosition() >= cnt-1) {
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
					}
					break;
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Title
			case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (position == mAdapter.getCount()) {
				// 더 보기
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};

	//===============================================
	// Function
	//===============================================
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		// The listener is set on every call, so the shared WNHttpPost always reports back to
		// onReadArticleComplete.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

		mRet = false;
		mErrMsg = null;

		mPostParam.clear();	

		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// Clearing here empties the grid right away while the first page loads.
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			mProgressbar.setVisibility(View.VISIBLE);
			// Once mIsEnd is true, no "page" key is added at all.
			if (!mIsEnd)
				mPostParam.put("page", "" + (mCurrentPage + 1));
		} else {
			mPostParam.put("page", "1");
		}
		// Fifteen rows are requested per page.
		mPostParam.put("offset_rows", "15");

		String mLocalcode = mPref.getString("localcode", "");
		mPostParam.put("localcode", "" + mLocalcode);
		mHttpPost.connect(mID, mAccessKey, "https://api.photo-app.example/main/main_fresh_xers", mPostParam);

		return mRet;
	}

	public void startProgressbar() {
		// A dialog is built only when none exists, so repeated calls never stack dialogs.
		// Cancelling or stopping clears the reference so the next call builds a fresh one.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Holds the decoded strings of one grid row; Distance is already formatted display text such
	 * as "1.2km" or "?".
	 */
	class Article {
		String Id;
		String Name;
		String Photo;
		String Swapped;
		String Distance;

		Article(String sId, String sName, String sPhoto, String sSwapped, String sDistance){
			this.Id = sId;
			this.Name = sName;
			this.Photo = sPhoto;
			this.Swapped = sSwapped;
			this.Distance = sDistance;
		}
	}

	/**
	 * arSrc is the same list object as mArticle, so changes to mArticle followed by
	 * notifyDataSetChanged show up in the grid.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size() ;
		}

		public Object getItem(int position) {
			return mArticle.get(position) ;
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position ;
		}

		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String sPic = arSrc.get(position).Photo;

			// Images get rounded corners, show the frame drawable while loading, and are cached on
			// disc.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(300))
			.showImageOnLoading(R.drawable.photo_round_frame)
			.cacheOnDisc(true)
			.build();

			// The tag remembers the URL last bound to a recycled ImageView, so the same URL is not
			// reloaded on every rebind. Empty or "null" paths show the placeholder drawable.
			if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
				if (sPic.length() < 1 || sPic.equals("null")){
					holder.img.setImageResource(R.drawable.empty350_m);
				} else {
					//使用ImageLoader載入遠端圖片
					ImageLoader.getInstance().displayImage(sPic, holder.img, options);
				}
				holder.img.setTag(sPic);
			}

			holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
			// pos is captured per bind, so a click opens the profile of the row currently shown,
			// passing "fid" and "nick" to ProfileView through the parent container.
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

			TextView txtDistance= (TextView) convertView.findViewById(R.id.txtDistance);
			txtDistance.setText(arSrc.get(position).Distance);

			return convertView;
		}
	}

	/**
	 * Caches only the image view; the two text views are looked up on every getView.
	 */
	static class ViewHolder {
		ImageView img;
	}
	
	/**
	 * 부모 컨테이너에서 sub fragment 전환
	 * 
	 * @param fragment	전환하고자 하는 fragment
	 * */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	/**
	 * Same as replaceSlideFragment but also passes a tag to the parent container.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		super.onActivityResult(requestCode, resultCode, data);
		mPref.edit();

		// Any result other than RESULT_OK closes the wait dialog and stops the chain.
		if (resultCode != Activity.RESULT_OK) {
			stopProgressbar();
			return;
		}

		switch (requestCode) {
		// Stores the returned filter extras and reloads from page 1.
		case SELECT_RANGE:
			startProgressbar();
			if (resultCode == Activity.RESULT_OK) {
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
			// Copies the picked image into a new file from WNUtility.createSaveCropFile, so the
			// crop step below works on that copy and writes its result back to it.
			if (data != null) {		
				mPhotoUri = data.getData();
				File original_file = getImageFile(mPhotoUri);
				mPhotoUri = WNUtility.createSaveCropFile();
				File cpoy_file = new File(mPhotoUri.getPath());			
				WNUtility.copyFile(original_file, cpoy_file);					
			}
			break;
		case CROP_FROM_CAMERA:			
			// 크롭된 이미지 세이브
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

		// Only the camera and gallery cases reach this point; a null mPhotoUri gives the
		// invalid-image toast instead of a crop.
		if (mPhotoUri == null) {
			Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		} else {
			// Asks for a 300 by 300, 1:1 crop written back to mPhotoUri; the result returns here
			// as CROP_FROM_CAMERA.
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
	}


	/**
	 * uri => file 변환
	 * */
	private File getImageFile(Uri uri) {		
		// Returns the first DATA path from the query, or null when the cursor is null or empty,
		// closing the cursor in both branches.
		File file =  null;
		String[] projection = { MediaStore.Images.Media.DATA };

		// With a null uri the whole external images table is queried, and the descending
		// DATE_MODIFIED order makes the first row the most recently modified image.
		if(uri == null) uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor != null && mCursor.getCount() >= 1) {
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();

			String path = mCursor.getString(column_index);

			if (mCursor != null) {
				mCursor.close();			
			}

			file = new File(path);
		} else if (mCursor != null) {
			mCursor.close();
		}

		return file;
	}
}
