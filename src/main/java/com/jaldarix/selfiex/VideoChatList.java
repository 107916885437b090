/*
 * Shows a paged list of video-chat entries fetched from a server, lets the user toggle an
 * auto-connection setting, and checks whether a call can start with a chosen entry. readArticle
 * posts a page request through the shared WNHttpPost, and onReadArticleComplete parses the JSON,
 * adds Article rows on the UI thread, then updates paging state and buttons. Scrolling to the
 * bottom while more pages remain triggers another read, and pull-to-refresh restarts from page
 * one. The three request methods share mRet, mErrMsg and mPostParam: each resets them before
 * posting, and its callback reads them. A single progress dialog field is shown and dismissed
 * around requests.
 */
package com.jaldarix.selfiex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class VideoChatList extends Fragment {

	/**
	 * Login id and access key, split from the comma-separated value returned by
	 * WNUtility.getAccessKey; every request sends both.
	 */
	private String mID, mAccessKey;
	private String mErrMsg;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnAutoStart, mBtnAutoStop;
	private TextView mTxtAlert;
	private ListView mListArticle;
	private ProgressBar mProgressbar;
	SwipeRefreshLayout mPullRefreshScrollView;
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	/**
	 * Square size applied to each row's profile image, computed once from 62 in onCreateView.
	 */
	private int mIVWidth, mIVHeight;
	private WNHttpPost mHttpPost;
	private final int MODE_NONE = 99;
	/**
	 * Read modes passed to readArticle. MODE_READ clears the list and asks for page 1.
	 * MODE_READ_REFRESH asks for page 1 and inserts rows at the top. MODE_READ_MORE asks for the
	 * page after mCurrentPage. MODE_NONE only marks that no read has started yet.
	 */
	private final int MODE_READ = 0, MODE_READ_REFRESH = 1, MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;
	/**
	 * Result flag shared by all three requests. It is cleared before each post, set true by a
	 * callback on code 0, and read on the UI thread to choose between the error path and the
	 * success path.
	 */
	private boolean mRet = false;
	/**
	 * Id and name of the entry whose call button was tapped, kept for the vc_check callback and
	 * the PublishActivity extras.
	 */
	private String mSFID = "", mSFNAME = "";

	private Context mContext = null;
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Holds the last "check" value from vc_check; the success path of onVideoChatCheckComplete
	 * reads it.
	 */
	private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();
	
	/**
	 * Starts true so no load-more can fire before the first list response sets it from b_end.
	 */
	private boolean mIsEnd = true;
	private int mCurrentPage = 0;
	/**
	 * Guard set by the scroll listener before a load-more and cleared in the list callback, so a
	 * second idle scroll event does not request the same page again.
	 */
	private boolean mIsLoading = false;

	/**
	 * Auto-connection flag compared with "Y". The list response overwrites it, and the two auto
	 * buttons set it before readAuto sends it.
	 */
	private String mAutoConnection = "N";
	private Uri mPhotoUri = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.videochatlist, container, false);
		
		@SuppressWarnings("deprecation")
		Tracker tracker = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		tracker.setScreenName("VideoChat List");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

		// 인증정보 얻기
		String sKey = WNUtility.getAccessKey(getActivity());
		// Without stored credentials the Login activity is started, and the view is returned
		// before any listener, adapter or request is set up.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		// Example: a key "user1,key1" gives mID "user1" and mAccessKey "key1".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		mIVWidth = WNUtility.DPFromPixel(mContext, 62);
		mIVHeight = WNUtility.DPFromPixel(mContext, 62);
		mLayTitle = (LinearLayout ) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.video_chat);
		mBtnAutoStart = (Button) view.findViewById(R.id.btnAutoStart);
		mBtnAutoStart.setOnClickListener(onButtonClick);
		mBtnAutoStop = (Button) view.findViewById(R.id.btnAutoStop);
		mBtnAutoStop.setOnClickListener(onButtonClick);
		mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);

		mListArticle = (ListView) view.findViewById(R.id.listview);

		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);
		
		// mArticle is the adapter's backing list, so the callbacks change it and then call
		// notifyDataSetChanged.
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.videochatlist_cell, mArticle);
		mListArticle.setAdapter(mAdapter);
		mListArticle.setOnScrollListener(OnListScroll);

		mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh uses MODE_READ, which empties the list and reloads page 1; the
				// callback clears the refreshing spinner only in this mode.
				readArticle(MODE_READ);
			}
		});

		// The blocking progress dialog covers the first load and is dismissed in the list
		// callback.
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
		// Dismisses any open progress dialog so it is not left showing after the fragment stops.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * Sends the current mAutoConnection to vc_auto_connection on a fresh WNHttpPost, so the list
	 * loader's listener is left untouched. The return value is whatever mRet holds when connect
	 * returns; onReadAutoComplete applies the outcome.
	 */
	private boolean readAuto() {
		WNHttpPost httpPost = new WNHttpPost(mContext);

		httpPost.setOnLoadCompleteListener(onReadAutoComplete);

		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("vc_auto", mAutoConnection);
		httpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_auto_connection", mPostParam);
		return mRet;
	}

	/**
	 * A non-zero code stores the server's URL-decoded msg, and a transport failure stores the raw
	 * result. A JSONException leaves mRet false and mErrMsg null.
	 */
	WNHttpPost.OnLoadCompleted onReadAutoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");
					switch (nCode) {
					case 0:
						mRet = true;
						break;

					default:
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// On failure this block only fills in mErrMsg. On success it swaps the button
					// pair, so start shows when the flag is Y and stop shows otherwise.
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
					} else {
						if (mAutoConnection.equals("Y")) {
							mBtnAutoStop.setVisibility(View.GONE);
							mBtnAutoStart.setVisibility(View.VISIBLE);
						} else {
							mBtnAutoStop.setVisibility(View.VISIBLE);
							mBtnAutoStart.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		
		// Like onStop, this dismisses the progress dialog.
		stopProgressbar();
	}
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Sets the mode and listener, builds the page parameter and posts to vc_list;
	 * onReadArticleComplete updates the list later.
	 */
	private boolean readArticle(int nMode) {

		mReadMode = nMode;

		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			// Clearing before the request makes a full reload drop the old rows at once; the
			// isEmpty check skips a needless notify.
			if (!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if(mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if(mReadMode == MODE_READ_MORE) {
			mProgressbar.setVisibility(View.VISIBLE);
			// Example: after page 3 has loaded, mCurrentPage is 3, so page "4" is requested. The
			// callback hides this footer progress bar again.
			mPostParam.put("page", "" + (mCurrentPage + 1));
		}
		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_list", mPostParam);
		return mRet;
	}

	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");
					switch (nCode) {
					case 0:
						// The flag is read before the list, so it is updated even when the list is
						// empty.
						mAutoConnection = json.getString("auto_connection");
						JSONArray jArr = json.getJSONArray("vc_list");
						int nCnt = jArr.length();
						// An empty list counts as success with the no-list message, and page and
						// b_end keep their old values.
						if (nCnt < 1) {
							mRet = true;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							for(int i = 0; i < nCnt; i++) {
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								String sID = jRUser.getString("mem_id");
								// org.json returns the text "null" for a JSON null. Id, name and
								// date keep that text, while image and message become empty
								// strings.
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID);
								}
								String sName = jRUser.getString("name");
								if (!sName.equals("null")) {
									sName = URLDecoder.decode(sName);
								}
								String sImg = jRUser.getString("image");
								if (!sImg.equals("null")) {
									sImg = URLDecoder.decode(sImg);
								} else {
									sImg = "";
								}
								String sMessage = jArr.getJSONObject(i).getString("message");
								if (!sMessage.equals("null")) {
									sMessage = URLDecoder.decode(sMessage);
								} else {
									sMessage = "";
								}
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if (!sDate.equals("null")) {
									sDate = URLDecoder.decode(sDate);
								}
								
								// Final so the UI-thread runnable can capture it.
								final Article item = new Article(sID, sName, sImg, sMessage, sDate);
								
								// In refresh mode each item is inserted at index 0, so response
								// rows A, B, C end up at the top as C, B, A.
								if (mReadMode == MODE_READ_REFRESH) {
									// If the fragment is detached mid-loop, the callback returns
									// at once and skips the page state and the final UI update.
									if(getActivity() == null)
										return;
									
									// List changes are posted to the UI thread one item at a time,
									// and the adapter is notified after each one.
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

							// Page and end flag come from the response and drive the next
							// load-more in OnListScroll.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}

						break;

					default:
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread after parsing. It clears the load guard, dismisses the
					// dialog and, depending on the mode, hides the footer bar or the
					// pull-to-refresh spinner.
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					if (mReadMode == MODE_READ_MORE) {
						mProgressbar.setVisibility(View.GONE);
					}
					if (mReadMode == MODE_READ) {
						mPullRefreshScrollView.setRefreshing(false);
					}

					// Errors show a toast. On success the auto buttons follow mAutoConnection, and
					// txtAlert appears only when the adapter has no rows.
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						if (mAutoConnection.equals("Y")) {
							mBtnAutoStop.setVisibility(View.GONE);
							mBtnAutoStart.setVisibility(View.VISIBLE);
						} else {
							mBtnAutoStop.setVisibility(View.VISIBLE);
							mBtnAutoStart.setVisibility(View.GONE);
						}

						if (mAdapter.getCount() < 1) {
							mTxtAlert.setVisibility( View.VISIBLE );
						} else {
							mTxtAlert.setVisibility( View.GONE );
						}
					}
				}
			});
		}
	};

	/**
	 * One row as parsed from vc_list: the user's id, name, image URL, message and registration
	 * date.
	 */
	class Article {
		String	 Id, Name, Image, Message, Date;

		Article(String sID, String sName, String sImg, String sMessage, String sDate) {
			Id = sID;
			Name = sName;
			Image = sImg;
			Message = sMessage;
			Date = sDate;
		}
	};

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView imgProfile;
		TextView txtNick, txtDate, txtMsg;
		Button btnVC;
	};

	/**
	 * Adapter over the list given at construction. getItem reads mArticle, which is that same list
	 * as created in onCreateView, and getItemId returns the position.
	 */
	class ArticleAdapter extends BaseAdapter {
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		Context mainContext;
		private final WNImageDownloader imageLoader = new WNImageDownloader();

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getID(int position) {
			return arSrc.get(position).Id;
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
				holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
				holder.txtMsg = (TextView) convertView.findViewById(R.id.txtMsg);
				holder.btnVC = (Button) convertView.findViewById(R.id.btnVC);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String img = arSrc.get(position).Image;
			// Rounded display with radius 300, a loading placeholder and disk caching; the options
			// are rebuilt on every bind.
			DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(300)).showImageOnLoading(R.drawable.photo_round_frame).cacheOnDisc(true).build();
			if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
				// An empty URL or the text "null" gets the local placeholder instead of a
				// download.
				if (img.length() >= 1 && !img.equals("null")) {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				} else {
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				}
			}
			// Position is stored in the tags of the image, nickname and call button. The click
			// listeners are re-attached on every bind and read the position of the row the
			// recycled view now shows.
			holder.imgProfile.setTag(position);
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
			holder.txtNick.setTag(position);
			holder.txtNick.setText(arSrc.get(position).Name);
			holder.txtDate.setText(arSrc.get(position).Date);
			holder.txtMsg.setText(arSrc.get(position).Message);

			// Tapping the photo or the nickname opens ProfileView for that row, with its id as fid
			// and its name as nick, through the parent container fragment.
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

			holder.btnVC.setTag(position);
			// The call button records the row's id and name, shows the dialog and asks vc_check
			// whether a call can start.
			holder.btnVC.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer)v.getTag();

					mSFID = arSrc.get(pos).Id;
					mSFNAME = arSrc.get(pos).Name;

					startProgressbar();
					VideoChatCheck();
				}
			});

			return convertView;
		}
	};

	/**
	 * The start button sends "N" and the stop button sends "Y"; readAuto's callback then swaps
	 * which button is visible.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnAutoStart:
				mAutoConnection = "N";
				readAuto();
				break;

			case R.id.btnAutoStop:
				mAutoConnection = "Y";
				readAuto();
				break;

			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(mContext, SelfieTalk.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

		}
	};

	/**
	 * Posts the selected mSFID to vc_check on its own WNHttpPost. Like readAuto, it returns mRet
	 * as it stands when connect returns.
	 */
	private boolean VideoChatCheck() {
		mRet = false;
		mErrMsg = null;
		
		WNHttpPost httpPost = new WNHttpPost(mContext);

		httpPost.setOnLoadCompleteListener(onVideoChatCheckComplete);

		mPostParam.clear();
		mPostParam.put("mem_id", mSFID);
		httpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_check", mPostParam);
		return mRet;
	}

	WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
		// When bSuccess is false, mRet stays false and the generic message is shown.
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");

					switch (nCode) {
					case 0:
						// The check value is stored in mVideoChatMap for the UI-thread block
						// below.
						String sCheck = json.getString("check");
						mVideoChatMap.put("check", sCheck);
						mRet = true;
						break;

					default:
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (getActivity() == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// A check of "Y" opens PublishActivity with the selected id and name. Any
						// other value shows a dialog built from the vc_someone_else format and
						// mSFNAME.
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
	 * Shows a one-button CustomDialog with the message, and OK only dismisses it.
	 */
	private void showVCCheckDialog(String message, boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		// A load-more starts only when no load is running, more pages remain, the list has rows
		// and scrolling stopped with the last row visible. Example: with 20 rows, a last visible
		// position of 19 requests page mCurrentPage + 1.
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsLoading == false) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					break;
				case SCROLL_STATE_IDLE:
					// scroll to end
					if (!mIsEnd) {
						int cnt = mAdapter.getCount();
						if (cnt > 0) {
							if (mListArticle.getLastVisiblePosition() >= cnt - 1) {
								// load next articles
								mIsLoading = true;
								readArticle(MODE_READ_MORE);
							}
						}
					}
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	};

	/**
	 * Creates and shows the dialog only when none is held, so repeated calls show a single dialog.
	 * Cancelling it interrupts mThread if that is alive and clears the field, so the next call
	 * builds a new dialog.
	 */
	public void startProgressbar() {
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

	/**
	 * Does nothing when no dialog is held, so the callbacks, onPause and onStop can all call it in
	 * any order.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Delegates to the parent fragment, which must be a BaseContainerFragment for the cast to
	 * succeed.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
