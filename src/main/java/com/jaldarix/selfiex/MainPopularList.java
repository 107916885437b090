/*
 * A fragment that shows a grid of popular selfies fetched page by page from a remote API, each
 * cell a square a third of the screen width. readArticle picks the POST parameters for the
 * requested mode (fresh load, refresh or next page) and hands them to WNHttpPost. The callback
 * onReadArticleComplete parses the JSON reply and makes every list change through runOnUiThread.
 * mIsLoading, mCurrentPage and mIsEnd are shared by the callback, the swipe-refresh listener and
 * the scroll listener, so swipe and scroll do not start a second request while one is pending.
 * Tapping a cell opens a detail fragment through the parent container, and onActivityResult takes
 * a gallery pick through a crop step to a compose screen.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPopularList extends android.support.v4.app.Fragment {

	/**
	 * Request codes matched in onActivityResult. Gallery results go on to the crop intent, whose
	 * result comes back as CROP_FROM_CAMERA.
	 */
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 15;
	private final int SELECT_RANGE = 4;

	/**
	 * Read modes kept in mReadMode. MODE_READ clears the list and loads page 1, MODE_READ_REFRESH
	 * loads page 1 and prepends it, and MODE_READ_MORE appends the next page. MODE_NONE holds only
	 * until the first request.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;


	/**
	 * Set by readArticle and read later inside the callback, so starting a new request before the
	 * previous reply arrives changes how that reply is applied.
	 */
	private int mReadMode = MODE_NONE;
	/**
	 * Each grid image is square at a third of the screen width, so a 1080 px wide screen gives
	 * 360x360 cells.
	 */
	private int mIVHeight;
	private int mIVWidth;
	private int mLCDHeight;
	private int mLCDWidth;
	private String mID;
	private String mErrMsg;
	private Activity mContext = null;
	private Thread mThread = null;
	/**
	 * Outcome of the latest request. readArticle resets both values, the callback sets them, and
	 * the UI-thread step reads them to decide whether to show a toast.
	 */
	private boolean mRet = false;

	private String mAccessKey = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;

	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private Button mBtnList1;
	private Button mBtnList2;
	private GridView mGrdArticle;

	private ProgressBar mProgressbar;

	/**
	 * mCurrentPage holds the "page" value from the last successful reply, and mIsEnd holds
	 * "b_end", which stops scroll-triggered paging.
	 */
	private int mCurrentPage = 0;
	private boolean mIsLoading = false;
	private boolean mIsEnd = false;
	private boolean mIsMember = false;

	SwipeRefreshLayout mPullRefreshScrollView;

	private Uri mPhotoUri = null;

	/**
	 * When the reply succeeds with code 0, each element of "popularselfies_list" becomes an
	 * Article. The literal string "null" becomes empty text for name, photo, likes and comments,
	 * but reg_date keeps it. If the fragment is detached, the method returns early at any of its
	 * getActivity checks and skips the final UI step.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// A fresh load never appends to old items: if the list is non-empty when
						// the reply arrives, it is cleared again on the UI thread.
						if (mReadMode == MODE_READ && mAdapter.isEmpty() == false) {
							if(getActivity() == null)
								return;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
								}
							});
						}
						JSONArray jArr = new JSONArray(json.getString("popularselfies_list"));

						int nCnt = jArr.length();
						// An empty array counts as a failure and shows the no-list message. Paging
						// state stays unchanged, so mIsEnd keeps its previous value.
						if(nCnt < 1) {
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						}
						else {
							for (int i = 0; i < nCnt; i++) {
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								String sName = jArr.getJSONObject(i).getString("name");
								if (!sName.equals("null"))
									sName = URLDecoder.decode(sName);
								else
									sName = "";

								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null"))
									sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
								else
									sPhoto = "";

								int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");

								String sKind = jArr.getJSONObject(i).getString("kind");

								String sLikes = jArr.getJSONObject(i).getString("st_likes");
								if (!sLikes.equals("null"))
									sLikes = URLDecoder.decode(sLikes);
								else
									sLikes = "";

								String sComments = jArr.getJSONObject(i).getString("st_comments");
								if (!sComments.equals("null"))
									sComments = URLDecoder.decode(sComments);
								else
									sComments = "";

								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sRegDate.equals("null"))
									sRegDate = URLDecoder.decode(sRegDate);
								final Article item = new Article(sId, sName, sPhoto, sPhotoId, sKind, sLikes, sComments, sRegDate);

								// Refresh inserts each item at index 0, so the items end up in
								// reverse server order: a reply A, B, C places C, B, A ahead of
								// the existing items.
								if (mReadMode == MODE_READ_REFRESH) {
									if(getActivity() == null)
										return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
											mAdapter.notifyDataSetChanged();
										}
									});

								} else {
									if(getActivity() == null)
										return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}
							// The page counters are updated only after every item is queued. A
							// JSONException before this point leaves mRet false and mErrMsg null,
							// which leads to the generic error toast.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}
					} else {
						// A nonzero code shows the server's decoded message, and mRet stays false
						// from readArticle.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
			if(getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					// The footer bar is only made visible for MODE_READ_MORE, and the swipe
					// spinner only runs for MODE_READ. Both checks use mReadMode as it stands when
					// this Runnable runs.
					if (mReadMode == MODE_READ_MORE) {
						mProgressbar.setVisibility(View.GONE);
					}
					if (mReadMode == MODE_READ) {
						mPullRefreshScrollView.setRefreshing(false);
					}
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Cached in each cell's view tag, so recycled cells skip the findViewById lookups.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView videoplay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mainpopularlist, container, false);

		// Sends a Google Analytics screen-view hit each time the view is created.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
	    t.setScreenName("Main Popular List");
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.main_title_popular_selfies);

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);

		mBtnList1 = (Button) view.findViewById(R.id.btnList1);
		mBtnList1.setOnClickListener(onButtonClick);
		mBtnList1.setVisibility(View.VISIBLE);

		mBtnList2 = (Button) view.findViewById(R.id.btnList2);
		mBtnList2.setOnClickListener(onButtonClick);
		mBtnList2.setVisibility(View.GONE);

		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.main_popularlist_cell, mArticle);

		mGrdArticle = (GridView) view.findViewById(R.id.grdNews);
		mGrdArticle.setAdapter(mAdapter);
		mGrdArticle.setOnItemClickListener(OnItemClick);
		mGrdArticle.setOnScrollListener(OnGridScroll);

		mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
		// A swipe during a pending load is ignored, and its spinner is turned off at once.
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mIsLoading) {
					mPullRefreshScrollView.setRefreshing(false);
					return;
				}
				mIsLoading = true;
				readArticle(MODE_READ);
			}
		});

		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		// The stored key is split on the comma into member id and access key. If no key is stored,
		// Login opens and mID and mAccessKey stay null, but the first readArticle below still
		// runs.
		String sKey = WNUtility.getAccessKey(getActivity());
		if (sKey == null) {
			Intent Login = new Intent(mContext, Login.class);
			startActivity(Login);
		} else {
			// access key is stored as "id,key"
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		mLCDWidth = dm.widthPixels / 3;
		mLCDHeight = dm.heightPixels;
		mIVWidth = dm.widthPixels / 3;
		mIVHeight = dm.widthPixels / 3;

		mGrdArticle.setVisibility(View.VISIBLE);

		// The first load shows the blocking dialog, and the callback's final UI step dismisses it.
		startProgressbar();
		readArticle(MODE_READ);

		return view;
	}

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
		// The dialog is dismissed when the fragment stops. A later reply's stopProgressbar then
		// does nothing, because mProgDlg is already null.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * These helpers cast the parent to BaseContainerFragment, so this fragment must be nested
	 * inside one; otherwise the cast throws ClassCastException.
	 */
	private void replaceFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, true);
	}
	
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}

	/**
	 * Resets mRet and mErrMsg, chooses the page parameter by mode, adds the page size and the
	 * local code, then posts. It returns mRet as it stands when connect returns, and every caller
	 * in this class ignores that value.
	 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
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
			// At the end of the list no "page" parameter is sent at all. Otherwise, for example,
			// mCurrentPage 2 requests "3".
			if (!mIsEnd) {
				mPostParam.put("page", "" + (mCurrentPage + 1));
			}
		} else {
			mPostParam.put("page", "1");
		}

		// "offset_rows" is the page size sent with every mode.
		mPostParam.put("offset_rows", "15");

		// Read from the same preferences file opened in onCreateView, and sent as an empty string
		// if no local code was ever saved.
		String mLocalcode = mPref.getString("localcode", "");
		mPostParam.put("localcode", "" + mLocalcode);

		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/main/main_popular_selfies", mPostParam);
		return mRet;
	}

	/**
	 * Loads the next page when scrolling stops with the last cell visible. With 30 items, a last
	 * visible position of 29 meets 29 >= 29 and triggers a load. Nothing is loaded while a request
	 * is pending, at the end of the list, or when the grid is empty.
	 */
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!mIsLoading) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (!mIsEnd) {
						int cnt = mAdapter.getCount();
						if (cnt > 0) {
							if (mGrdArticle.getLastVisiblePosition() >= cnt - 1) {
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Back pops this fragment. btnList1 pops it and then pushes MainPopularListExchange in its
	 * place. btnList2 is hidden and has no case.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack: {
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			}
			
			case R.id.btnList1: {
				((BaseContainerFragment)getParentFragment()).popFragment();
				Fragment MainPopularListExchangefragment = new MainPopularListExchange();
				replaceFragment(MainPopularListExchangefragment);
				break;
			}

			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(MODE_READ_MORE);
			}
		}
	};

	/**
	 * arSrc is the same list object as mArticle, so changes made to mArticle appear after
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
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public String getId(int pos) {
			return arSrc.get(pos).Id;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;

			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.videoplay = (ImageView) convertView.findViewById(R.id.gallery_videoplay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String sPic = arSrc.get(position).Photo;

			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_frame).cacheOnDisc(true).build();

			// The ImageView's tag holds the URL last bound to it, so a recycled cell already
			// showing the same URL skips reloading. An empty or "null" path shows the bundled
			// placeholder instead.
			if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
				if (sPic.length() >= 1 && !sPic.equals("null")) {
					ImageLoader.getInstance().displayImage(sPic, holder.img, options);
				} else {
					holder.img.setImageResource(R.drawable.selfie350);
				}
				holder.img.setTag(sPic);
			}

			// Kind "2" shows the play overlay. Any other value hides it with INVISIBLE, which
			// keeps its layout space.
			if (arSrc.get(position).Kind.equals("2")) {
				holder.videoplay.setVisibility(View.VISIBLE);
			} else {
				holder.videoplay.setVisibility(View.INVISIBLE);
			}

			holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
			// Opens SubMainList with main_mode "3", the member id as "fid" and the photo id as
			// "pid". The final pos is captured so the listener reads the item this cell was bound
			// to.
			holder.img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					android.support.v4.app.Fragment SubMainListfragment = new SubMainList();

					Bundle SubMainListbundle = new Bundle();

					SubMainListbundle.putString("main_mode", "3");
					SubMainListbundle.putString("fid", arSrc.get(pos).Id);
					SubMainListbundle.putString("pid", Integer.toString(arSrc.get(pos).PhotoId));
					SubMainListfragment.setArguments(SubMainListbundle);
					replaceSlideFragment(SubMainListfragment);
				}
			});
			TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
			txtName.setText(arSrc.get(position).Name);

			TextView txtLike = (TextView) convertView.findViewById(R.id.txtLike);
			txtLike.setText(arSrc.get(position).Likes);
			
			TextView txtComments = (TextView) convertView.findViewById(R.id.txtComments);
			txtComments.setText(arSrc.get(position).Comments);
			

			return convertView;
		}
	}

	/**
	 * One grid cell, filled from the reply after URL decoding. Likes and Comments are kept and
	 * shown as text exactly as received.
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
	 * A dialog is created only when none is showing, so repeated calls do not stack dialogs.
	 * Cancelling with back clears mProgDlg, so the next call builds a new dialog.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null) {
						if (mThread.isAlive())
							mThread.interrupt();
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	/**
	 * After the first call, repeated calls do nothing until startProgressbar runs again.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Any non-OK result dismisses the dialog and stops. A gallery pick copies the chosen image
	 * into a new crop file and falls through to the crop intent. A camera result falls through
	 * with the current mPhotoUri. A crop result opens SelfieWrite, and SELECT_RANGE reloads the
	 * list.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		super.onActivityResult(requestCode, resultCode, data);

		mPref.edit();
		
		if (resultCode != Activity.RESULT_OK) {
			stopProgressbar();
			return;
		}

		switch (requestCode) {

		case PHOTO_FROM_CAMERA:
			break;
		case PHOTO_FROM_GALLERY: {
			
			if (data != null) {

				mPhotoUri = data.getData();
				// mPhotoUri is replaced by the new crop file, so the crop step below edits the
				// copy rather than the picked image.
				File original_file = getImageFile(mPhotoUri);
				mPhotoUri = WNUtility.createSaveCropFile();
				File cpoy_file = new File(mPhotoUri.getPath());
				WNUtility.copyFile(original_file, cpoy_file);
			}
		}
			break;
		case CROP_FROM_CAMERA: {
			// Reads the file at mPhotoUri, where the crop intent was told to write its output. The
			// decoded bitmap is only logged, and SelfieWrite receives the path.
			String photo_path = mPhotoUri.getPath();
			Bitmap photo = BitmapFactory.decodeFile(photo_path);

			WNUtility.log("path : " + photo_path);
			WNUtility.log("photo : " + photo);

			Intent it = new Intent(mContext, SelfieWrite.class);
			it.putExtra("crop_path", photo_path);

			startActivity(it);
		}
			return;

		case SELECT_RANGE: {
			startProgressbar();
			getActivity();
			// resultCode is already RESULT_OK at this point, so the reload runs whenever
			// SELECT_RANGE returns.
			if (resultCode == Activity.RESULT_OK) {
				readArticle(MODE_READ);
			}
		}
			return;

		default:
			return;
		}

		// camera and gallery results go on to the crop step
		if (mPhotoUri == null) {
			Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		} else {
			// Requests a 1:1 crop scaled to 300x300 and written back to mPhotoUri. The result
			// returns as CROP_FROM_CAMERA.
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
	 * Queries the DATA column of the given uri. A null uri falls back to the external images
	 * table, ordered by most recently modified, so the first row is the newest image. It returns
	 * null when there are no rows and closes the cursor on both paths.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		if (uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (mCursor == null || mCursor.getCount() < 1) {
			if (mCursor != null)
				mCursor.close();
			return null; // no cursor or no record
		}
		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();

		String path = mCursor.getString(column_index);

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		return new File(path);
	}
}
