/*
 * Shows the list of members returned under block_list by the blocking endpoint and lets the user
 * remove one from it. onCreateView reads the stored access key, attaches an ArticleAdapter over
 * mArticle and calls readArticle, which sends a page request through mHttpPost;
 * onReadArticleComplete parses the reply and posts list changes to the UI thread. An idle scroll
 * that reaches the last row asks for the next page while the server has not reported the end. An
 * unblock button opens showDialog, whose confirm action calls unblockUser on a separate
 * WNHttpPost; onUnblockUserComplete then drops the row at mUnblockPos.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUser extends Fragment {

	private Activity mContext;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;

	private ListView mListBlock;

	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;

	/**
	 * Filled from the two comma-separated parts of the stored access key and sent with every
	 * request.
	 */
	private String mID;
	private String mAccessKey;
	private WNHttpPost mHttpPost;
	/**
	 * Width and height set on each row's profile image; both come from the same value of 62, so
	 * the image is square.
	 */
	private int mPWidth;
	private int mPHeight;
	private TextView mTxtAlert;

	/**
	 * MODE_READ reloads page 1 into an emptied list, MODE_READ_REFRESH puts page 1 at the top,
	 * MODE_READ_MORE appends the next page, and MODE_NONE is the value before any read.
	 */
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;

	private int mReadMode = MODE_NONE;
	/**
	 * mRet and mErrMsg are shared by the read and unblock paths; each request resets them, and its
	 * callback sets them before its UI-thread step reads them.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	/**
	 * One parameter map reused for every request and cleared before each one is built.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Set by the scroll listener before a load-more request and cleared in the read callback, so
	 * further idle scroll events send nothing meanwhile.
	 */
	private boolean mIsLoading = false;
	/**
	 * Starts true and changes only through the server's b_end flag, so scrolling fetches nothing
	 * until a page with items has reported that more exist.
	 */
	private boolean mIsEnd = true;
	private ProgressBar mProgressbar;
	private SharedPreferences mPref = null;
	/**
	 * Last page number the server reported; a load-more request asks for this number plus one.
	 */
	private int mCurrentPage = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.blocked_user, container, false);

		Tracker t = ((ApplicationController) getActivity().getApplication())
				.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Blocked User List");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.setting_blocked_user);

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

		// With no stored key the login screen is opened and the view is returned before the list,
		// adapter and member ID are set up.
		String sKey = WNUtility.getAccessKey(getActivity());
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		// The key holds the member ID and the access key joined by a comma, e.g. "abc,xyz" gives
		// mID "abc" and mAccessKey "xyz".
		String aUI[] = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);

		mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
		mListBlock = (ListView) view.findViewById(R.id.lstBlock);
		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.blocked_user_cell,
				mArticle);
		mListBlock.setAdapter(mAdapter);
		mListBlock.setOnScrollListener(OnListScroll);

		// The spinner stays up until onReadArticleComplete dismisses it.
		startProgressbar();
		readArticle(MODE_READ);

		return view;
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(
				getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Dismisses any open spinner when the screen stops.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(
				getActivity());
	}

	/**
	 * A code of 0 means success; any other code shows the server's URL-decoded msg. Changes to
	 * mArticle are posted to the UI thread because the adapter reads that same list there.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess == true) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					int nCode = json.getInt("code");

					if (nCode == 0) {
						// A full reload clears, once more, any rows that were added after
						// readArticle emptied the list.
						if (mReadMode == MODE_READ && !mAdapter.isEmpty()) {
							if (getActivity() == null)
								return;
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
								}
							});
						}

						JSONArray jArr = json.getJSONArray("block_list");
						int nCnt = jArr.length();

						// An empty block_list still counts as success: mErrMsg is set but only
						// shown on failure, so the empty-list alert appears instead.
						if (nCnt < 1) {
							mRet = true;
							mErrMsg = mContext.getResources()
									.getString(R.string.err_no_list);
						} else {
							for (int i = 0; i < nCnt; i++) {
								JSONObject jRUser = jArr.getJSONObject(i)
										.getJSONObject("user");
								String sID = jRUser.getString("mem_id");
								// A JSON null comes back from getString as the text "null"; the ID
								// and name keep that text, while the image and date become empty
								// strings.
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
								String sDate = jArr.getJSONObject(i).getString(
										"reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
									// The date is URL-decoded first and then converted from GMT to
									// local time.
									sDate = WNUtility.getLocalFromGMT(mContext,
											sDate);
								} else {
									sDate = "";
								}

								final Article item = new Article(sID, sName,
										sImg, sDate);
								// Refresh inserts each item at index 0, so a page of A, B, C ends
								// up at the top as C, B, A.
								if (mReadMode == MODE_READ_REFRESH) {
									if (getActivity() == null)
										return;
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

							// Paging state changes only when the page held items.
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

			// This step clears mIsLoading, dismisses the spinner and the load-more bar, then shows
			// an error toast, the empty-list alert or the list.
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					if (mReadMode == MODE_READ_MORE) {
						mProgressbar.setVisibility(View.GONE);
					}

					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					} else if (mAdapter.getCount() < 1) {
						mTxtAlert.setVisibility(View.VISIBLE);
					} else {
						mTxtAlert.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/**
	 * Sets the mode, points mHttpPost at the read callback, builds the page parameter and sends
	 * the request; the outcome arrives in onReadArticleComplete.
	 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;
		String url = "https://api.photoapp.example/blocking";

		// Only reads use mHttpPost; an unblock sends on its own WNHttpPost.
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
			// Example: with mCurrentPage 2 and mIsEnd false the request asks for page "3"; when
			// mIsEnd is true no page key is sent.
			mProgressbar.setVisibility(View.VISIBLE);
			if (!mIsEnd) {
				mPostParam.put("page", "" + (mCurrentPage + 1));
			}
		} else {
			mPostParam.put("page", "1");
		}
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			int totalCnt = mListBlock.getHeaderViewsCount() + mAdapter.getCount();
			if (position == 0 || position != totalCnt)
				return;
			startProgressbar();
			readArticle(MODE_READ_MORE);
		}
	};

	private AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Scroll changes are ignored while a load-more request is still out.
			if (!mIsLoading) {
				switch (scrollState) {
				case SCROLL_STATE_IDLE: // 스크롤이 멈추어 있는 상태
					if (!mIsEnd) {
						// 스크롤의 최하단을 잡기위함 - 스크롤뷰에서 전체데이터수에서 하나빼야 맨끝
						int cnt = mAdapter.getCount();
						if (cnt > 0) {
							// The last row is visible once getLastVisiblePosition reaches count
							// minus one, e.g. position 19 for 20 rows.
							if (mListBlock.getLastVisiblePosition() >= cnt - 1) {
								// Set before sending, so later idle events do nothing until the
								// read callback clears the flag.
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
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Posts the member's ID to the unregister endpoint on a new WNHttpPost, so the read listener
	 * on mHttpPost stays in place; the row index is kept in mUnblockPos for the callback.
	 */
	private boolean unblockUser(int pos, String fid) {
		WNHttpPost httpPostUnblock = new WNHttpPost(mContext);
		httpPostUnblock.setOnLoadCompleteListener(onUnblockUserComplete);
		mUnblockPos = pos;
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		httpPostUnblock.connect(mID, mAccessKey,
				"https://api.photoapp.example/blocking/unregist", mPostParam);
		return mRet;
	}

	/**
	 * On code 0 a completion toast is shown and the row at mUnblockPos is removed on the UI
	 * thread; otherwise the server message or the generic error is shown.
	 */
	WNHttpPost.OnLoadCompleted onUnblockUserComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess == true) {
				JSONObject json;
				try {
					json = new JSONObject(result);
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
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg,
								Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), mErrMsg,
								Toast.LENGTH_SHORT).show();
						// Removes the row whose position was recorded when its button was clicked,
						// then toggles the empty-list alert.
						mArticle.remove(mUnblockPos);
						mAdapter.notifyDataSetChanged();
						if (mArticle.size() < 1)
							mTxtAlert.setVisibility(View.VISIBLE);
						else
							mTxtAlert.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/**
	 * One list row: member ID, display name, image URL (empty when absent) and local-time date.
	 */
	class Article {
		String Id;
		String Name;
		String Image;
		String Date;

		Article(String sID, String sName, String sImg, String sDate) {
			this.Id = sID;
			this.Name = sName;
			this.Image = sImg;
			this.Date = sDate;
		}
	}

	/**
	 * Reads rows from the list passed in, which is mArticle, so changing mArticle and calling
	 * notifyDataSetChanged redraws the list.
	 */
	class ArticleAdapter extends BaseAdapter {

	    Context mainContext;

	    LayoutInflater Inflater;

	    ArrayList<Article> arSrc;

	    int layout;

		private final WNImageDownloader imageLoader = new WNImageDownloader();

	    public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {

	    	mainContext = context;

	    	Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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

	    public String getID(int position) {
	    	return arSrc.get(position).Id;
	    }
	    
	    /**
	     * Rows are recycled, with their views kept in a ViewHolder stored as the row's tag.
	     */
	    public View getView(int position, View convertView,ViewGroup parent) {

	    	ViewHolder holder;

			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnUnblock = (Button) convertView.findViewById(R.id.btnUnblock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The button's tag is reset to the current position each time, so a recycled button
			// acts on the row it now shows.
			holder.btnUnblock.setTag(position);
			holder.btnUnblock.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch(id) {
					case R.id.btnUnblock:
						int pos = (Integer) v.getTag();
						String name = arSrc.get(pos).Name;
						String msg = String.format(getString(R.string.block_unblock_question), name);
						// Stored so the dialog's confirm button knows which row to unblock.
						mUnblockPos = pos;
						showDialog(msg, false);
						break;
					}
				}
			});

	    	String img = arSrc.get(position).Image;

	    	// Rounded display with radius 300, a frame drawable while loading, and disk caching.
	    	DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(300)).showImageOnLoading(R.drawable.photo_round_frame).cacheOnDisc(true).build();
	    	// The image is set only when the view's tag differs from the URL; an empty, null or
	    	// "null" URL gets the placeholder drawable.
	    	if (holder.imgProfile.getTag() == null
					|| !holder.imgProfile.getTag().equals(img)) {

				if (img != null && !img.equals("null") && img.length() > 0) {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
					
				} else {
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				}
				holder.imgProfile.setTag(position);
			}

	    	LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
	    			mPWidth, mPHeight);
			holder.imgProfile.setLayoutParams(imgParams);

			// The nickname view is looked up on each call, as the ViewHolder does not keep it.
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Name);

	    	return convertView;
	    }

		class ViewHolder {
			ImageView imgProfile;
			Button btnUnblock;
		}

	}

	private int mUnblockPos = 0;
	/**
	 * The negative button is the confirm action that unblocks the row at mUnblockPos, and the
	 * positive one cancels; when exit is true either button also finishes the activity.
	 */
	private void showDialog(String message, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));

		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String fid = mAdapter.getID(mUnblockPos);
						startProgressbar();
						unblockUser(mUnblockPos, fid);
						dialog.dismiss();

						if (exit)
							getActivity().finish();
					}
				});
		builder.setPositiveButton(getString(R.string.global_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						if (exit)
							getActivity().finish();
					}
				});
		builder.create().show();
	}

	/**
	 * Shows at most one spinner; a call while one is open does nothing. Cancelling it interrupts
	 * mThread when alive and drops the reference, so the next call builds a new dialog.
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
	 * Does nothing when no spinner is open, so the callbacks and onStop can each call it.
	 */
	public void stopProgressbar() {

		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
