/*
 * Fetches posts page by page from the server's following_list, shows them as group rows with their
 * replies as child rows that are expanded every time a row is drawn, and lets the user like,
 * follow, block, report, delete, share or start a swap from a row. Every server call follows the
 * same steps: reset mRet and mErrMsg, fill the shared mPostParam map, hand it to a WNHttpPost with
 * a completion listener, then parse a JSON reply in which code 0 means success. UI changes are
 * posted through runOnUiThread. mArticle is the same list the ArticleAdapter reads, so it is
 * changed on the UI thread and followed by notifyDataSetChanged. mPos must still point at the same
 * Article when a row action's callback runs.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A child fragment that expects its parent to be a BaseContainerFragment. Every navigation helper
 * and both title buttons cast getParentFragment() to that type.
 */
public class MainFollowingListExchange extends Fragment {
	/**
	 * Initial value of mWithinType.
	 */
	static final String WITHIN_WORLD	= "3";

	private final int SELECT_RANGE			= 4;
	private final int MODE_NONE				= 99;
	/**
	 * Read modes passed to readArticle. The mode is kept in mReadMode so the completion callback
	 * knows whether to clear, prepend or append. MODE_NONE is only the value before the first
	 * read.
	 */
	private final int MODE_READ				= 0;
	private final int MODE_READ_REFRESH		= 1;
	private final int MODE_READ_MORE		= 2;

	/**
	 * Written at the start of every readArticle call and read later by onReadArticleComplete. A
	 * second read started before the first reply arrives therefore changes how the first reply is
	 * handled.
	 */
	private int mReadMode					= MODE_NONE;

	private PullToRefreshExpandableListView mListArticle;
	private ExpandableListView mActualListView;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private Button mBtnList1;
	private Button mBtnList2;
	private ProgressBar mProgressbar;

	private Activity mContext				= null;
	/**
	 * Only interrupted from the progress dialog's cancel listener when it is non-null and alive.
	 */
	private Thread mThread					= null;
	/**
	 * Result flag shared by all requests. Each request method sets it to false before connecting,
	 * and its callback sets it to true only when the reply has code 0.
	 */
	private boolean mRet					= false;
	/**
	 * Error text shown in a toast when mRet is false. When it is null the callback substitutes the
	 * generic global_occur_error string.
	 */
	private String mErrMsg;

	/**
	 * Shared client for the feed, delete, report, block, unblock, like and unlike requests. Each
	 * of those methods replaces its listener before connecting, so only the most recently set
	 * listener receives a result.
	 */
	private WNHttpPost mHttpPost;
	private String mID;
	private String mAccessKey				= null;
	/**
	 * One map reused by every request. It is cleared and refilled before each connect call.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Null whenever no spinner dialog is showing. startProgressbar and stopProgressbar use that to
	 * avoid a second dialog or a double dismiss.
	 */
	private ProgressDialog mProgDlg			= null;
	private SharedPreferences mPref			= null;
	/**
	 * Last page number reported by the server. A MODE_READ_MORE request asks for this plus one.
	 */
	private int mCurrentPage				= 0;
	/**
	 * Guards infinite scroll so that reaching the last item again while a page is loading does not
	 * start a second request. Cleared in the feed callback's final UI block.
	 */
	private boolean mIsLoading				= false;
	/**
	 * Server's b_end flag from the last successful page. Once true, onLastItemVisible stops
	 * requesting more.
	 */
	private boolean mIsEnd					= false;
	private boolean mIsMember				= false;
	private String mWithinType				= WITHIN_WORLD;
	private String mSName					= "";
	private String mStartAge				= "";
	private String mEndAge					= "";

	/**
	 * Backing list for the adapter. The same instance is passed to ArticleAdapter, so clearing or
	 * adding here changes what the list shows after notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	private ArrayList<ArticleComment> mArticleC;

	private ArticleAdapter mAdapter;
	private String mGenderType;
	/**
	 * Group position of the row the user last acted on. The like, follow, block, delete and swap
	 * callbacks read it to know which Article to update or remove.
	 */
	private int mPos;
	/**
	 * Profile thumbnail size, and photo size, in pixels.
	 */
	private int mPWidth;
	private int mPHeight;
	private int mIVWidth;
	private int mIVHeight;
	/**
	 * Like count returned by the last successful like or unlike reply. The callback copies it into
	 * the row at mPos.
	 */
	private int mLikes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must contain title_layout, title, btnBack, btnList1, btnList2, progressbar
		// and ListSelfie, or the lookups below return null.
		View view = inflater.inflate(R.layout.common_selfie_layout, container, false);

		// Reports a screen view to Analytics each time the view is created, not only once per
		// fragment instance.
		Tracker mTracker = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		mTracker.setScreenName("Main Following List");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		// The stored key is expected as "id,key". Splitting "42,abc" gives mID "42" and mAccessKey
		// "abc". A string without a comma would make key[1] throw.
		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key, a Login activity is started but the view is still built and the
		// first read still runs, with mID and mAccessKey null.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		} else {
			String[] key = sKey.split(",");
			mID = key[0];
			mAccessKey = key[1];
			mIsMember = true;
		}

	    DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // Both sides use the same 62 value, so profile thumbnails are square.
	    mPWidth = WNUtility.DPFromPixel(mContext, 62);
	    mPHeight = WNUtility.DPFromPixel(mContext, 62);
	    // Photo and video areas use the screen width for both sides, so on a 1080-pixel-wide
	    // screen every post image is 1080 by 1080.
	    mIVWidth = dm.widthPixels;
	    mIVHeight = dm.widthPixels;

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.main_title_following_selfies);

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);

		mBtnList1 = (Button) view.findViewById(R.id.btnList1);
		mBtnList1.setOnClickListener(onButtonClick);
		mBtnList1.setVisibility(View.GONE);

		mBtnList2 = (Button) view.findViewById(R.id.btnList2);
		mBtnList2.setOnClickListener(onButtonClick);
		mBtnList2.setVisibility(View.VISIBLE);

		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);

		mArticle = new ArrayList<Article>();
		mArticleC = new ArrayList<ArticleComment>();
		// The adapter holds a reference to mArticle rather than a copy, which is why later code
		// edits mArticle and then notifies the adapter.
		mAdapter = new ArticleAdapter(getActivity(), mArticle);

		mListArticle = (PullToRefreshExpandableListView) view.findViewById(R.id.ListSelfie);
		mActualListView = mListArticle.getRefreshableView();
		mActualListView.setAdapter(mAdapter);

		// Infinite scroll. When the last row becomes visible and the server has not reported the
		// end, it loads the next page. The mIsLoading check stops repeated triggers while the
		// request is in flight.
		mListArticle.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mIsEnd == false && !mIsLoading) {
					mIsLoading = true;
					startProgressbar();
					readArticle(MODE_READ_MORE);
				}
			}
		});
		// Pull-to-refresh reloads from page 1 with MODE_READ, which clears the list first. Only
		// MODE_READ calls onRefreshComplete later, so this mode is what releases the pull
		// indicator.
		mListArticle.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				startProgressbar();
				readArticle(MODE_READ);
			}
		});

		// Initial load. The blocking spinner stays up until the feed callback's final UI block
		// dismisses it.
		startProgressbar();
		readArticle(MODE_READ);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart () {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop () {
		super.onStop();
		// Dismisses any spinner so that no dialog is left attached when the fragment stops.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * Prepares and sends a feed request for the given mode, and returns mRet as it stands right
	 * after connect. The real outcome arrives in onReadArticleComplete.
	 */
	private boolean readArticle(int nMode) {
		mReadMode = nMode;

		// The feed listener must be installed on the shared client before connecting, because
		// other actions install their own listeners on the same client.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();

		// MODE_READ and MODE_READ_REFRESH both restart at page 1 and empty the list at once, so
		// stale rows vanish before the reply arrives.
		if (mReadMode == MODE_READ) {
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
			mProgressbar.setVisibility(View.VISIBLE);
			if (!mIsEnd) {
				mPostParam.put("page", "" + (mCurrentPage + 1));
			}
		} else {
			mPostParam.put("page", "1");
		}

		// Page size requested from the server for every mode.
		mPostParam.put("offset_rows", "15");
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/main/main_following", mPostParam);

		return mRet;
	}

	/**
	 * Handles the feed reply. It turns each entry of following_list into an Article with its
	 * reply_list as ArticleComment children, then inserts the Articles according to mReadMode. It
	 * finally updates paging state and the progress UI.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, final String result) {

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// A non-zero code leaves mRet false, so the final block toasts the server's
					// URL-decoded msg.
					if (nCode != 0) {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					} else {
						// Clears the list a second time on the UI thread for MODE_READ. This
						// ensures the new page does not land after rows that were present when the
						// reply came back.
						if (mReadMode == MODE_READ) {
							if (!mAdapter.isEmpty()) {
								// If the fragment is detached the whole callback stops here.
								// Nothing is added and the spinner and loading flag are not reset.
								if (getActivity() == null) return;
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										mArticle.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}

						// The field is read as text and parsed again into an array.
						JSONArray jArr = new JSONArray(json.getString("following_list"));
						int nCnt = jArr.length();
						// An empty list counts as a failure: the no-list message is shown, and
						// mCurrentPage and mIsEnd are left unchanged.
						if (nCnt < 1) {
							mRet = false;
							mErrMsg = mContext.getResources().getString(R.string.err_no_list);
						} else {
							for (int i = 0; i < nCnt; ++i) {
								//photo get
								String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));

								String sName = jArr.getJSONObject(i).getString("name");
								// The server sends the literal text "null" for missing values.
								// Those become "", and anything else is URL-decoded, so
								// "John%20Doe" becomes "John Doe".
								if (!sName.equals("null")) sName = URLDecoder.decode(sName); else sName = "";

								String sPhoto = jArr.getJSONObject(i).getString("image");
								// Non-null image paths are decoded and then passed through
								// WNUtility.convertPicPath with 750 before being stored.
								if (!sPhoto.equals("null")) sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 750); else sPhoto = "";

								String sVideo = jArr.getJSONObject(i).getString("video");
								if (!sVideo.equals("null")) sVideo = URLDecoder.decode(sVideo); else sVideo = "";

								String sComment = jArr.getJSONObject(i).getString("comment");
								if (!sComment.equals("null")) sComment = URLDecoder.decode(sComment); else sComment = "";

								String sTag = jArr.getJSONObject(i).getString("sharptag");
								if (!sTag.equals("null")) sTag = URLDecoder.decode(sTag); else sTag = "";

								String sAddress = jArr.getJSONObject(i).getString("address");
								if (!sAddress.equals("null")) sAddress = URLDecoder.decode(sAddress); else sAddress = "";

								String sLatit = jArr.getJSONObject(i).getString("latit");
								if (!sLatit.equals("null")) sLatit = URLDecoder.decode(sLatit); else sLatit = "";

								String sLongit = jArr.getJSONObject(i).getString("longit");
								if (!sLongit.equals("null")) sLongit = URLDecoder.decode(sLongit); else sLongit = "";

								// photo_id must be an integer. It is later turned back into text
								// for the like, comment, delete and share requests.
								int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");

								String sKind = jArr.getJSONObject(i).getString("kind");

								String sLikes = jArr.getJSONObject(i).getString("st_likes");
								if (!sLikes.equals("null")) sLikes = URLDecoder.decode(sLikes); else sLikes = "";

								Boolean sLikesCheck = jArr.getJSONObject(i).getBoolean("determine");

								String sComments = jArr.getJSONObject(i).getString("st_comments");
								if (!sComments.equals("null")) sComments = URLDecoder.decode(sComments); else sComments = "";

								String sRegDate = jArr.getJSONObject(i).getString("reg_date");
								// Unlike the other fields, a missing reg_date keeps the literal
								// "null" text, which is then shown as the date.
								if (!sRegDate.equals("null")) sRegDate = URLDecoder.decode(sRegDate);

								//member get
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								String sCountry = jRUser.getString("country");
								if (!sCountry.equals("null")) sCountry = URLDecoder.decode(sCountry); else sCountry = "";

								// Stored raw without decoding. The adapter compares it with "0",
								// "1" and "2" to pick which swap button to show.
								String sCheckSwapped = jRUser.getString("checkswapped");

								Boolean sCheckFollow = jRUser.getBoolean("checkfollow");

								Boolean sCheckBlock = jRUser.getBoolean("checkblock");

								// Booleans are kept as the strings "true" or "false" because the
								// adapter, menu and callbacks compare CF and CB with those exact
								// strings.
								String sCF = String.valueOf(sCheckFollow);
								String sCB = String.valueOf(sCheckBlock);

								String sIDimg = jRUser.getString("profile_image");
								if (!sIDimg.equals("null")) sIDimg = URLDecoder.decode(sIDimg); else sIDimg = "";

								//selfie create
								final Article item = new Article(sId, sName, sPhoto, sVideo, sPhotoId, sKind, sLikes, sLikesCheck, sComments, sComment, sTag, sAddress, sLatit, sLongit, sIDimg, sCountry, sCheckSwapped, sCF, sCB, sRegDate);

								//comment
								JSONArray jArrComment = new JSONArray(jArr.getJSONObject(i).getString("reply_list"));
								int nCommentCnt = jArrComment.length();
								if (nCommentCnt >= 1) {
									for (int c = 0; c < nCommentCnt; ++c) {
										JSONObject jRUserComment = jArrComment.getJSONObject(c).getJSONObject("user");
										String sReply_uid = jRUserComment.getString("mem_id");
										// A missing reply mem_id keeps the literal "null", which
										// is then passed as fid when the commenter's name or photo
										// is tapped.
										if (!sReply_uid.equals("null")) sReply_uid = URLDecoder.decode(sReply_uid);

										String sReply_name = jRUserComment.getString("name");
										if (!sReply_name.equals("null")) sReply_name = URLDecoder.decode(sReply_name); else sReply_name = "";

										String sReply_image = jRUserComment.getString("image");
										if (!sReply_image.equals("null")) sReply_image = URLDecoder.decode(sReply_image); else sReply_image = "";

										String sReply_id = "" + jArrComment.getJSONObject(c).getInt("reply_id");

										String sReply_contents = jArrComment.getJSONObject(c).getString("contents");
										if (sReply_contents.equals("null")) sReply_contents = ""; else sReply_contents = URLDecoder.decode(sReply_contents);

										String sReply_date = jArrComment.getJSONObject(c).getString("reg_date");
										if (!sReply_date.equals("null")) sReply_date = URLDecoder.decode(sReply_date); else sReply_date = "";

										final ArticleComment itemcomment = new ArticleComment(sReply_id, sReply_uid, sReply_image, sReply_name, sReply_date, sReply_contents);
										item.addChildrenItem(itemcomment);
									}

								}

								// MODE_READ_REFRESH inserts each item at index 0 in turn, so a
								// page of A, B, C ends up at the top as C, B, A. Every other mode
								// appends in server order.
								if (mReadMode == MODE_READ_REFRESH) {
									if (getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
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

							// Paging state is updated only after every entry has been parsed. A
							// parse error part way leaves the added rows but keeps the old page
							// and end values.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");

							mRet = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On a transport failure the result text itself is shown as the error.
				mRet = false;
				mErrMsg = result;
			}

			// Final UI step for every outcome: it clears the loading guard, closes the spinner,
			// and hides whichever progress indicator the mode used.
			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					// Only MODE_READ_MORE showed the inline bar, and only MODE_READ came from a
					// pull gesture, so each indicator is closed by its own mode.
					if (mReadMode == MODE_READ_MORE) mProgressbar.setVisibility(View.GONE);
					if (mReadMode == MODE_READ) mListArticle.onRefreshComplete();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Shows a cancelable spinner only if none is already showing, so nested calls produce one
	 * dialog. Cancelling it with back clears mProgDlg so the next call can create a new one.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	 * Safe to call repeatedly. The null check and reset make the second call a no-op.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	private android.view.View.OnClickListener onButtonClick = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Back pops this fragment from the parent container.
				case R.id.btnBack:
					((BaseContainerFragment)getParentFragment()).popFragment();
					break;

				// Switches to the MainFollowingList view by popping this fragment and then pushing
				// the new one through the parent.
				case R.id.btnList2:
					((BaseContainerFragment)getParentFragment()).popFragment();
					Fragment MainFollowingListfragment = new MainFollowingList();
					replaceFragment(MainFollowingListfragment);
					break;
			}
		}
	};



	/**
	 * Returns start and end offsets of every word that begins with the prefix character. "#sun and
	 * #sea" with '#' gives [0,4] and [9,13]. \w+ stops at the first character that is not a
	 * letter, digit or underscore, so "#a-b" yields only [0,2]. The prefix is placed into the
	 * regex unescaped.
	 */
	public ArrayList<int[]> getSpans(String body, char prefix) {
		ArrayList<int[]> spans = new ArrayList<int[]>();

		Pattern pattern = Pattern.compile(prefix + "\\w+");
		Matcher matcher = pattern.matcher(body);

        // Check all occurrences
		while (matcher.find()) {
			int[] currentSpan = new int[2];
			currentSpan[0] = matcher.start();
			currentSpan[1] = matcher.end();
			spans.add(currentSpan);
		}

		return spans;
	}

	/**
	 * Caches the photo and play-marker views of a group row. The photo view's tag holds the URL
	 * last loaded into it.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView videoplay;
	}

	/**
	 * Exposes mArticle as expandable groups, one per Article, with that Article's comments as
	 * children. Row clicks open other fragments through the parent container.
	 */
	class ArticleAdapter extends BaseExpandableListAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;

		public ArticleAdapter(Context context, ArrayList<Article> aData) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aData;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return arSrc.get(groupPosition).getChildItem(childPosition);
		}

		/**
		 * Ids are plain positions. hasStableIds still returns true, so an id refers to whatever
		 * item is currently at that position.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			return arSrc.get(groupPosition).getChildrenCount();
		}

		public Object getGroup(int groupPosition) {
			return arSrc.get(groupPosition);
		}

		public int getGroupCount() {
			return arSrc.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Binds one comment row. The profile picture is loaded rounded when a URL is present, and
		 * tapping the name or picture opens ProfileView with the commenter's uid and name.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mainContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.common_selfie_comment, null);
			}

			ImageView txtComments_imgProfile = (ImageView) convertView.findViewById(R.id.txtComments_imgProfile);
			TextView txtComments_name = (TextView) convertView.findViewById(R.id.txtComments_name);
			TextView txtComments_date = (TextView) convertView.findViewById(R.id.txtComments_date);
			TextView txtComments_contents = (TextView) convertView.findViewById(R.id.txtComments_contents);

			// comment image get
			final String img = arSrc.get(groupPosition).getChildItem(childPosition).Reply_image;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(300))
				.showImageOnLoading(R.drawable.photo_round_frame)
				.cacheOnDisc(true)
			.build();

			// An empty or "null" image falls back to a bundled drawable instead of a network load.
			if (img != null && !img.equals("null") && img.length() > 0) {
				ImageLoader.getInstance().displayImage(img, txtComments_imgProfile, options);
			} else txtComments_imgProfile.setImageResource(R.drawable.empty350_m);
			// Resets the size on every bind because a recycled row might otherwise keep other
			// layout params.
			txtComments_imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			txtComments_name.setText(arSrc.get(groupPosition).getChildItem(childPosition).Reply_name);
			txtComments_date.setText(arSrc.get(groupPosition).getChildItem(childPosition).Reply_date);
			txtComments_contents.setText(arSrc.get(groupPosition).getChildItem(childPosition).Reply_contents);

			txtComments_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(groupPosition).getChildItem(childPosition).Reply_uid);
					profileviewbundle.putString("nick", arSrc.get(groupPosition).getChildItem(childPosition).Reply_name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});

			txtComments_imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(groupPosition).getChildItem(childPosition).Reply_uid);
					profileviewbundle.putString("nick", arSrc.get(groupPosition).getChildItem(childPosition).Reply_name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});

			return convertView;
		}

		/**
		 * Binds one post row: the author header, photo or video, follow and swap buttons, like
		 * state, caption, hashtags and location. Click listeners are set again on every bind
		 * because convertView may have been bound to another post.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// pos is final so the click listeners created below capture this row's position. They
			// look up arSrc.get(pos) at click time rather than holding the Article.
			final int pos = groupPosition;

			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) mainContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.common_selfie, null);

				holder = new ViewHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.imgSelfie);
				holder.videoplay = (ImageView) convertView.findViewById(R.id.gallery_videoplay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Expands the group each time its row is drawn, so comments are always visible and
			// collapsing does not last.
			mActualListView.expandGroup(groupPosition);

			// Image Profile
			ImageView imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
			String sImgProfile = arSrc.get(pos).IDimg;
			// With no profile image, a placeholder is loaded from the server rather than from a
			// bundled drawable.
			if (sImgProfile != null && !sImgProfile.equals("null") && sImgProfile.length() > 0) {
				DisplayImageOptions profileOptions = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(300))
					.showImageOnLoading(R.drawable.photo_round_frame)
					.cacheOnDisc(true)
				.build();
				ImageLoader.getInstance().displayImage(sImgProfile, imgProfile, profileOptions);
				imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			} else {
				DisplayImageOptions profileOptions = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(300))
					.showImageOnLoading(R.drawable.photo_round_frame)
					.cacheOnDisc(true)
				.build();
				ImageLoader.getInstance().displayImage("http://www.snapshare.example/resources/empty280.png", imgProfile, profileOptions);
				imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			}
			imgProfile.setOnClickListener(new View.OnClickListener() {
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

			// Nick
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(pos).Name);

			// Country
			TextView txtCountry = (TextView) convertView.findViewById(R.id.txtCountry);
			txtCountry.setText(arSrc.get(pos).Country);

			//photo
			String sPic = arSrc.get(pos).Photo;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading350)
				.cacheOnDisc(true)
			.build();
			// Skips reloading when the recycled view already holds this URL, which avoids a
			// flicker when the same row is rebound. A view tagged "a.jpg" bound again to "a.jpg"
			// is left alone, and one bound to "b.jpg" is reloaded.
			if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
				if (sPic.length() < 1 || sPic.equals("null")) {
					holder.img.setImageResource(R.drawable.selfie350);
				} else {
					ImageLoader.getInstance().displayImage(sPic, holder.img, options);
				}
				holder.img.setTag(sPic);
			}

			// Video Mark Play
			String sKind = arSrc.get(pos).Kind;
			// Kind "2" shows the play marker and enables tap-to-play. Any other kind shows a still
			// photo.
			if (sKind.equals("2")) holder.videoplay.setVisibility(View.VISIBLE);
			else holder.videoplay.setVisibility(View.INVISIBLE);
			holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

			// Video Play
			final VideoView Videoview = (VideoView)convertView.findViewById(R.id.videoview);
			// Tapping a kind "2" photo plays the video in place. A spinner is shown until the
			// player is prepared, and the photo and play marker are hidden until playback
			// completes.
			if (sKind.equals("2")) {
				final ViewHolder videoHolder = holder;
				holder.img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startProgressbar();
						String sVideo = arSrc.get(pos).Video;
						// Every occurrence of "https" in the address is replaced with "http", not
						// only the scheme.
						sVideo = sVideo.replace("https", "http");

						Videoview.setVisibility(View.VISIBLE);
						videoHolder.img.setVisibility(View.INVISIBLE);
						videoHolder.videoplay.setVisibility(View.INVISIBLE);

						Videoview.setVideoURI(Uri.parse(sVideo));

						Videoview.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
						// If the view was already playing, it is paused and rewound before start
						// runs again.
						if (Videoview != null && Videoview.isPlaying()) {
							Videoview.pause();
							Videoview.seekTo(0);
						}

						// Preparation closes the spinner opened on tap. Completion swaps the photo
						// and play marker back in.
						Videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								stopProgressbar();
							}
						});
						Videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								Videoview.setVisibility(View.INVISIBLE);
								videoHolder.img.setVisibility(View.VISIBLE);
								videoHolder.videoplay.setVisibility(View.VISIBLE);
							}
						});
						Videoview.start();
					}
				});
			} else {
				// a row view that showed a video may be reused for a photo
				holder.img.setOnClickListener(null);
				holder.img.setVisibility(View.VISIBLE);
				Videoview.setVisibility(View.INVISIBLE);
			}

			Button mBtnSelfieswaprequest = (Button)convertView.findViewById(R.id.btnSelfieswaprequest);
			Button mBtnSelfieswaprequested = (Button)convertView.findViewById(R.id.btnSelfieswaprequested);
			Button mBtnSelfieswaprequestaccept = (Button)convertView.findViewById(R.id.btnSelfieswaprequestaccept);
			final Button mBtnFollow = (Button)convertView.findViewById(R.id.btnFollow);
			final Button mBtnFollowing = (Button)convertView.findViewById(R.id.btnFollowing);

			// The user's own post shows no follow or swap buttons. A null or empty mID never
			// matches, so every post then shows them.
			if (mID != null && mID.length() > 0 && mID.equals(arSrc.get(pos).Id)) {
				mBtnSelfieswaprequest.setVisibility(View.GONE);
				mBtnSelfieswaprequested.setVisibility(View.GONE);
				mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
				mBtnFollow.setVisibility(View.GONE);
				mBtnFollowing.setVisibility(View.GONE);
			} else {
				// "0", "1" and "2" each show exactly one of the three swap buttons. Any other
				// value leaves their visibility as the recycled view had it.
				String checkswapped = arSrc.get(pos).CheckSwapped;
				if (checkswapped.equals("0")) {
					mBtnSelfieswaprequest.setVisibility(View.VISIBLE);
					mBtnSelfieswaprequested.setVisibility(View.GONE);
					mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
				} else if (checkswapped.equals("1")) {
					mBtnSelfieswaprequest.setVisibility(View.GONE);
					mBtnSelfieswaprequested.setVisibility(View.VISIBLE);
					mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
				} else if (checkswapped.equals("2")) {
					mBtnSelfieswaprequest.setVisibility(View.GONE);
					mBtnSelfieswaprequested.setVisibility(View.GONE);
					mBtnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
				}

				if (arSrc.get(pos).CF.equals("true")) {
					mBtnFollow.setVisibility(View.GONE);
					mBtnFollowing.setVisibility(View.VISIBLE);
				} else {
					mBtnFollow.setVisibility(View.VISIBLE);
					mBtnFollowing.setVisibility(View.GONE);
				}
			}

			// Both the request and accept buttons go through SelfieswapCheck, and its reply
			// decides which dialog appears. mPos is set first so the callback can find this row.
			mBtnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPos = pos;
					SelfieswapCheck(arSrc.get(pos).Id);
				}
			});

			mBtnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPos = pos;
					SelfieswapCheck(arSrc.get(pos).Id);
				}
			});

			// The button swap happens at once. onAddFollowComplete later sets CF from the server
			// result and redraws, which reverts the button on failure.
			mBtnFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPos = pos;
					startProgressbar();
					addFollow(arSrc.get(pos).Id);
					mBtnFollow.setVisibility(View.GONE);
					mBtnFollowing.setVisibility(View.VISIBLE);
				}
			});

			// The reverse toggle. On failure onAddFollowingComplete sets CF back to "true".
			mBtnFollowing.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPos = pos;
					startProgressbar();
					addFollowing(arSrc.get(pos).Id);
					mBtnFollowing.setVisibility(View.GONE);
					mBtnFollow.setVisibility(View.VISIBLE);
				}
			});

			TextView mTxtLike = (TextView)convertView.findViewById(R.id.txtLike);
			// Renders the count followed by the localized likes label in grey, for example "12
			// likes". Likes is inserted without escaping into the HTML.
			mTxtLike.setText(Html.fromHtml((arSrc.get(pos).Likes) + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>"));

			TextView mTxtDate = (TextView)convertView.findViewById(R.id.txtDate);
			mTxtDate.setText(arSrc.get(pos).RegDate);

			final ImageView mImgLike = (ImageView)convertView.findViewById(R.id.imgLike);
			if (arSrc.get(pos).LikesCheck) mImgLike.setImageResource(R.drawable.selfiepage_like_after); else mImgLike.setImageResource(R.drawable.selfiepage_like_before);

			mTxtLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment LikesListfragment = new LikesList();
					Bundle LikesListbundle = new Bundle();
					LikesListbundle.putString("fid", arSrc.get(pos).Id);
					LikesListbundle.putString("pid", String.valueOf(arSrc.get(pos).PhotoId));
					LikesListfragment.setArguments(LikesListbundle);
					replaceSlideFragment(LikesListfragment);
				}
			});
			mImgLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPos = pos;
					// Like or unlike is chosen from the icon currently shown, not from LikesCheck.
					// The icon is flipped at once, and the callback later refreshes count and
					// state from the server.
					if (mImgLike.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.selfiepage_like_after).getConstantState()) {
						unlikePhoto(String.valueOf(arSrc.get(pos).PhotoId));
						mImgLike.setImageResource(R.drawable.selfiepage_like_before);
					} else {
						likePhoto(String.valueOf(arSrc.get(pos).PhotoId));
						mImgLike.setImageResource(R.drawable.selfiepage_like_after);
					}
				}
			});

			ImageView mImgComment = (ImageView)convertView.findViewById(R.id.imgComment);
			mImgComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment CommentsListfragment = new CommentsList();
					Bundle CommentsListbundle = new Bundle();
					CommentsListbundle.putString("mem_id", arSrc.get(pos).Id);
					CommentsListbundle.putString("photo_id", String.valueOf(arSrc.get(pos).PhotoId));
					CommentsListbundle.putString("keyboard_mode", "1");
					CommentsListfragment.setArguments(CommentsListbundle);
					replaceSlideFragment(CommentsListfragment);
				}
			});

			ImageView mImgSettings = (ImageView)convertView.findViewById(R.id.imgSettings);
			mImgSettings.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Passes the row's block flag so the menu can offer block or unblock, and
					// stores mPos for the block callbacks.
					String sname = arSrc.get(pos).Name;
					String checkblock = arSrc.get(pos).CB;
					mPos = pos;
					displayPhotoMenu(checkblock, sname, arSrc.get(pos).Id, arSrc.get(pos).PhotoId);
				}
			});

			//comments
			TextView mTxtComment = (TextView)convertView.findViewById(R.id.txtComment);
			// Captions that are empty or the literal "null" hide the caption view.
			if (arSrc.get(pos).Comment.length() >= 1 && !arSrc.get(pos).Comment.equals("null")) {
				mTxtComment.setVisibility(View.VISIBLE);
				mTxtComment.setText(arSrc.get(pos).Comment);
			} else mTxtComment.setVisibility(View.GONE);

			//hash tag
			TextView mTxtTag = (TextView) convertView.findViewById(R.id.txtTag);
			final String holderT = arSrc.get(pos).Tag;
			// Spans are computed before the empty check. On an empty tag they are simply not used.
			ArrayList<int[]> hashtagSpans = getSpans(arSrc.get(pos).Tag, '#');
			SpannableString tags = new SpannableString(arSrc.get(pos).Tag);

			if (holderT.length() < 1 || holderT.equals("null")) {
				mTxtTag.setVisibility(View.GONE);
			} else {
				mTxtTag.setVisibility(View.VISIBLE);

				// Each #word becomes a clickable span. Tapping one opens Hashtag with the word
				// minus its '#', so "#sun" passes "sun".
				for(int i=0; i < hashtagSpans.size(); i++){
					int[] span = hashtagSpans.get(i);
					int hashTagStart = span[0];
					int hashTagEnd = span[1];

					tags.setSpan(new ClickableSpan() {
						public void onClick(View view) {
							TextView tv = (TextView) view;
							Spanned s = (Spanned) tv.getText();
							int start = s.getSpanStart(this);
							int end = s.getSpanEnd(this);
							String theWord = s.subSequence(start + 1, end).toString();
							Fragment Hashtagfragment = new Hashtag();
							Bundle Hashtagbundle = new Bundle();
							Hashtagbundle.putString("hashtag", theWord);
							Hashtagfragment.setArguments(Hashtagbundle);
							replaceSlideFragment(Hashtagfragment);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							// The link color is set and then replaced by a fixed opaque blue, so
							// the theme's link color never shows.
							ds.setColor(ds.linkColor);
							ds.setARGB(255, 30, 144, 255);
						}

					}, hashTagStart, hashTagEnd, 0);
				}

				// LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
				mTxtTag.setMovementMethod(LinkMovementMethod.getInstance());
				mTxtTag.setText(tags);
			}

			//address
			LinearLayout mLayLocation = (LinearLayout)convertView.findViewById(R.id.LayLocation);
			ImageView mImgLocation = (ImageView)convertView.findViewById(R.id.imgLocation);
			TextView mTxtLocation = (TextView)convertView.findViewById(R.id.txtLocation);

			String Address = arSrc.get(pos).Address;
			// The parser turns a missing address into "", which hides the location row. A present
			// one opens MapSelfie with the stored address, latitude and longitude.
			if (Address != null && Address.length() > 0) {
				mLayLocation.setVisibility(View.VISIBLE);
				mImgLocation.setVisibility(View.VISIBLE);
				mTxtLocation.setVisibility(View.VISIBLE);
				mTxtLocation.setText(Address);
				mLayLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment MapSelfiefragment = new MapSelfie();
						Bundle MapSelfiebundle = new Bundle();
						MapSelfiebundle.putString("address", arSrc.get(pos).Address);
						MapSelfiebundle.putString("latitude", arSrc.get(pos).Latit);
						MapSelfiebundle.putString("longitude", arSrc.get(pos).Longit);
						MapSelfiefragment.setArguments(MapSelfiebundle);
						replaceSlideFragment(MapSelfiefragment);
					}
				});
			} else {
				mLayLocation.setVisibility(View.GONE);
				mImgLocation.setVisibility(View.GONE);
				mTxtLocation.setVisibility(View.GONE);
			}

			LinearLayout layTop = (LinearLayout)convertView.findViewById(R.id.layTop);
			// The top divider shows only when the previous post has comments. Row 0 is not
			// touched, so it keeps whatever visibility its recycled view had.
			if (groupPosition - 1 >= 0) {
				if (getChildrenCount(groupPosition - 1) > 0)
					layTop.setVisibility(View.VISIBLE);
				else
					layTop.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * One post. Follow and block flags are held as "true"/"false" strings and the swap state as
	 * server text. The comment list starts empty and is filled through addChildrenItem.
	 */
	class Article {
		String Id, Name, Photo, Video, Kind, Likes, Comments, Address, Latit, Longit, IDimg, Country, CheckSwapped, Comment, Tag, CF, CB, RegDate;
		int PhotoId;
		Boolean LikesCheck;
		private ArrayList<ArticleComment> mArticleComment;

		Article(String sId, String sName, String sPhoto, String sVideo, int sPhotoId, String sKind, String sLikes, Boolean sLikesCheck, String sComments, String sComment, String sTag, String sAddress, String sLatit, String sLongit, String sIDimg, String sCountry, String sCheckSwapped, String sCF, String sCB, String sRegDate) {
			Id = sId;
			Name = sName;
			Photo = sPhoto;
			Video = sVideo;
			PhotoId = sPhotoId;
			Kind = sKind;
			Likes = sLikes;
			LikesCheck = sLikesCheck;
			Comments = sComments;
			Comment = sComment;
			Tag = sTag;
			Address = sAddress;
			Latit = sLatit;
			Longit = sLongit;
			IDimg = sIDimg;
			Country = sCountry;
			CheckSwapped = sCheckSwapped;
			CF = sCF;
			CB = sCB;
			RegDate = sRegDate;
			mArticleComment = new ArrayList<ArticleComment>();
		}

		/**
		 * The setters are used by the request callbacks to change one row's state before
		 * notifyDataSetChanged redraws it.
		 */
		public void setLikes(String likes) {
			Likes = likes;
		}

		public void setLikesCheck(Boolean likescheck) {
			LikesCheck = likescheck;
		}

		public void setCheckSwapped(String checkswapped) {
			CheckSwapped = checkswapped;
		}

		public void setCF(String cf) {
			CF = cf;
		}

		public void setCB(String cb) {
			CB = cb;
		}

		public void addChildrenItem(ArticleComment child){
			mArticleComment.add(child);
		}

		public int getChildrenCount() {
			return mArticleComment.size();
		}

		public ArticleComment getChildItem(int index){
			return mArticleComment.get(index);
		}
	}

	/**
	 * One reply shown as a child row of an Article.
	 */
	class ArticleComment{
		String Reply_id, Reply_uid, Reply_image, Reply_name, Reply_date, Reply_contents;

		ArticleComment(String sReply_id, String sReply_uid, String sReply_image, String sReply_name, String sReply_date, String sReply_contents) {
			Reply_id = sReply_id;
			Reply_uid = sReply_uid;
			Reply_image = sReply_image;
			Reply_name = sReply_name;
			Reply_date = sReply_date;
			Reply_contents = sReply_contents;
		}
		public String getContents() {
			return Reply_contents;
		}
	}

	/**
	 * Builds a menu from string resources. The user's own post offers delete. Other posts offer
	 * report plus block or unblock, depending on checkblock. Every post then gets Facebook,
	 * Twitter, email, link and cancel entries. A choice is matched by comparing its label text, so
	 * two resources with equal text would resolve to the first branch.
	 */
	private void displayPhotoMenu(String checkblock, String name, String fid, int pid) {
		final String mFID = fid;
		final String sname = name;
		final String mPID = String.valueOf(pid);

		ArrayList<String> menuList = new ArrayList<String>();
		if (mID != null && mID.length() > 0 && mID.equals(mFID)) {
			menuList.add(getString(R.string.profile_settings_delete));
		} else {
			// User Report
			menuList.add(getString(R.string.profile_settings_report));
			if (checkblock.equals("true")) {
				menuList.add(getString(R.string.profile_settings_blocked));
			} else {
				menuList.add(getString(R.string.profile_settings_block));
			}
		}

		menuList.add(getString(R.string.profile_settings_facebook));
		menuList.add(getString(R.string.profile_settings_twitter));
		menuList.add(getString(R.string.profile_settings_email));
		menuList.add(getString(R.string.profile_settings_link));
		menuList.add(getString(R.string.profile_settings_cancel));

		final String[] dialog_list = menuList.toArray(new String[menuList.size()]);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String dw = dialog_list[which];
				// Delete only asks for confirmation here. The request runs from the dialog's OK
				// button.
				if (dw.equals(getString(R.string.profile_settings_delete))) {
					showDeleteConfirm(mPID, getString(R.string.global_delete_question), false);
				} else if (dw.equals(getString(R.string.profile_settings_report))) {
					startProgressbar();
					reportSelfie(mFID, mPID);
				} else if (dw.equals(getString(R.string.profile_settings_block))) {
					startProgressbar();
					blockUser(mFID);
				} else if (dw.equals(getString(R.string.profile_settings_blocked))) {
					startProgressbar();
					unblockUser(mFID);
				} else if (dw.equals(getString(R.string.profile_settings_facebook))) {
					FacebookShare(sname, mPID);
				} else if (dw.equals(getString(R.string.profile_settings_twitter))) {
					TwitterShare(sname, mPID);
				} else if (dw.equals(getString(R.string.profile_settings_email))) {
					// message/rfc822 limits the chooser to apps that handle email.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_via_email_subject));
					String mySharedLink_secret = "http://www.picshare.example/ss/" + mPID;
					i.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_via_email_text), sname, mySharedLink_secret));

					// createChooser normally resolves, so the catch mainly covers devices with no
					// matching app.
					try {
						startActivity(Intent.createChooser(i, getString(R.string.profile_settings_email)));
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
				} else if (dw.equals(getString(R.string.profile_settings_link))) {
					String url = "http://www.picshare.example/ss/" + mPID;
					// Copies the public share link for this photo id to the clipboard.
					android.content.ClipboardManager clip=(android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(url);
					Toast.makeText(getActivity(), getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
				}
				// Every choice, including cancel, ends by dismissing the menu.
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}

	/**
	 * Shares a text message made from the localized template, name and link. If an app whose
	 * package starts with the matched prefix handles text sharing, the intent is pinned to it.
	 * Otherwise the plain intent is started and the system picks a handler.
	 */
	private void TwitterShare(String name, String pid) {
		final String sname = name;
		final String mPID = pid;

		String url = "http://www.picshare.example/ss/" + mPID;
		String message = String.format(getString(R.string.share_via_sns), sname) + " " + url;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain"); // Text only
		boolean AppFound = false;
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList)
		{
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android"))
			{
				intent.setPackage(info.activityInfo.packageName);
				AppFound = true;
				break;
			}
		}
		startActivity(intent);
	}

	/**
	 * OK is placed on the negative button and runs the delete. Cancel is on the positive button
	 * and only closes the dialog.
	 */
	private void showDeleteConfirm(String pid, String str, final boolean exit) {
		final String npid = pid;
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startProgressbar();
				deletePhoto(npid);
			}
		});
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Sends photo_id to the unregister endpoint on the shared client. onDeletePhotoComplete
	 * removes the row at mPos when code 0 comes back.
	 */
	private void deletePhoto(String pid) {
		mHttpPost.setOnLoadCompleteListener(onDeletePhotoComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", pid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/photo/unregist", mPostParam);
	}

	WNHttpPost.OnLoadCompleted onDeletePhotoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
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
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						else Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_LONG).show();
					} else {
						// Removes by position, so mPos must still index the deleted post. A
						// refresh between the tap and the reply would remove a different row or
						// throw.
						mArticle.remove(mPos);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Reports the post and its author. The callback only shows a toast and changes no row.
	 */
	private boolean reportSelfie(String fid, String pid) {
		mHttpPost.setOnLoadCompleteListener(onReportUserComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", pid);
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/user/report", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onReportUserComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// On success the thanks message is shown instead of an error.
						mErrMsg = getString(R.string.report_thanks);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};

	/**
	 * Registers a block on the member. The callback sets the row's CB to "true" on success and
	 * "false" on failure, so the next menu shows the matching entry.
	 */
	private boolean blockUser(String fid) {
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/blocking/regist", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						mArticle.get(mPos).setCB("false");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						mArticle.get(mPos).setCB("true");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Mirror of blockUser. Success sets CB to "false" and failure sets it back to "true".
	 */
	private boolean unblockUser(String fid) {
		mHttpPost.setOnLoadCompleteListener(onUnBlockUserComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", fid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/blocking/unregist", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onUnBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						mArticle.get(mPos).setCB("true");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						mArticle.get(mPos).setCB("false");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Shares the post link. If an app whose package starts with the matched prefix handles text
	 * sharing, the intent is pinned to it. Otherwise a browser opens the web sharer with the link
	 * appended unencoded. The subject holds the full message and the text holds only the link.
	 */
	private void FacebookShare(String name, String pid) {
		final String sname = name;
		final String mPID = pid;

		String url = "http://www.picshare.example/ss/" + mPID;
		String mySharedLink = url;
		String mySubject = String.format(getString(R.string.share_via_sns), sname) + " " + url;

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mySubject);
		intent.putExtra(Intent.EXTRA_TEXT, mySharedLink);
		final PackageManager pm = getActivity().getPackageManager();
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent,0);
		boolean fbAppFound = false;
		for (ResolveInfo info : matches)
		{
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
			{
				intent.setPackage(info.activityInfo.packageName);
				fbAppFound = true;
				break;
			}
		}

		if (!fbAppFound) {
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + mySharedLink;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		startActivity(intent);
	}

	/**
	 * Uses its own WNHttpPost so the shared client's listener is not replaced. It still shares
	 * mRet, mErrMsg and mPostParam with the other requests.
	 */
	private boolean addFollow(String mFID) {
		WNHttpPost httpPostFollow = new WNHttpPost(mContext);
		httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		httpPostFollow.connect(mID, mAccessKey, "https://api.snapshare.example/follow/regist", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// st_followers is read only when present, and the value is not kept.
						if (json.has("st_followers")) {
							int follow = json.getInt("st_followers");
						}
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						// Failure resets CF to "false", undoing the button swap made on tap.
						// Success confirms it with "true".
						mArticle.get(mPos).setCF("false");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mArticle.get(mPos).setCF("true");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Posts to the follow unregister endpoint with its own client. Its callback sets CF to "false"
	 * on success and back to "true" on failure.
	 */
	private boolean addFollowing(String mFID) {
		WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
		httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		httpPostFollowing.connect(mID, mAccessKey, "https://api.snapshare.example/follow/unregist", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						if (json.has("st_followers")) {
							int follow = json.getInt("st_followers");
						}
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						mArticle.get(mPos).setCF("true");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mArticle.get(mPos).setCF("false");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Sends a like on the shared client. On success the row at mPos takes the server's count and
	 * is marked liked.
	 */
	private boolean likePhoto(String pid) {
		mHttpPost.setOnLoadCompleteListener(onLikePhotoComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/likes/like", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onLikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// If the reply has no likes field, mLikes keeps the value from the
						// previous like or unlike and that is written into the row.
						if (json.has("likes")) mLikes = json.getInt("likes");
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mArticle.get(mPos).setLikes(String.valueOf(mLikes));
						mArticle.get(mPos).setLikesCheck(true);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Counterpart of likePhoto. On success the server's count is stored and the row is marked not
	 * liked.
	 */
	private boolean unlikePhoto(String pid) {
		mHttpPost.setOnLoadCompleteListener(onUnlikePhotoComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/likes/unlike", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onUnlikePhotoComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						if (json.has("likes")) mLikes = json.getInt("likes");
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

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mArticle.get(mPos).setLikes(String.valueOf(mLikes));
						mArticle.get(mPos).setLikesCheck(false);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Uses a local WNHttpPost that shadows the mHttpPost field, so this check does not replace the
	 * shared client's listener.
	 */
	private boolean SelfieswapCheck(String fid) {
		final String mFID = fid;
		mRet = false;
		mErrMsg = null;

		WNHttpPost mHttpPost = new WNHttpPost(mContext);
		mHttpPost.setOnLoadCompleteListener(onSelfieswapCheckComplete);
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);
		mHttpPost.connect(mID, mAccessKey, "https://api.snapshare.example/swapped/swapped_check", mPostParam);
		return mRet;
	}

	/**
	 * Picks the swap dialog from the reply. A missing selfie shows the no-selfie alert. A selfie
	 * without payment shows the purchase alert. With both present, swapped_check "0" starts or
	 * offers a new swap, "2" offers acceptance, and "1" does nothing. When swapped_check is
	 * absent, the defaults N, N and "0" lead to the no-selfie alert.
	 */
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			String selfieswapCheckSelfie = "N";
			String selfieswapCheckPayment = "N";
			String selfieswapCheck = "0";

			// A transport failure leaves mErrMsg null here, so the generic error is shown rather
			// than the failure text.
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
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
			final String bSelfieswapCheckPayment = selfieswapCheckPayment;
			final String bSelfieswapCheck = selfieswapCheck;

			if (getActivity() == null) return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						if (bSelfieswapCheckSelfie.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_selfie);
							showSelfieswapNoSelfieAlert(msg, false);
						} else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
							String msg = getString(R.string.selfieswap_request_no_payment);
							showSelfieswapNoPaymentAlert(msg, false);
						} else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y") && !bSelfieswapCheck.equals("1")) {
							if (bSelfieswapCheck.equals("0")) {
								// After the user picked the second button in showSelfieswapAlert
								// once, this flag skips that alert and the camera opens directly.
								boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
								if (bUpdateSwapmessage) {
									SelfieswapStart(mArticle.get(mPos).Id);
								} else {
									String msg = getString(R.string.selfieswap_request_alert);
									showSelfieswapAlert(msg, false, mArticle.get(mPos).Id);
								}
							} else if (bSelfieswapCheck.equals("2")) {
								// The accept alert names the author of the row at mPos, so mPos
								// must still refer to the tapped post.
								String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mArticle.get(mPos).Name);
								showSelfieswapAcceptAlert(msg, false, mArticle.get(mPos).Id);
							}
						}
					}
				}
			});
		}
	};

	private void showSelfieswapNoSelfieAlert(String str, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(str);
		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// OK opens BottomCamera sliding up from the bottom.
				Intent intent = new Intent(mContext, BottomCamera.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);

			}
		});
		builder.create().show();
	}

	/**
	 * Close only dismisses. The other two buttons open PremiumPurchaseActivity or
	 * VipPurchaseActivity sliding in from the right.
	 */
	private void showSelfieswapNoPaymentAlert(String str, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});
		builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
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
	 * Opens SwapCamera for the given member without a swap_order extra.
	 */
	private void SelfieswapStart(String fid) {
		final String mFID = fid;
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	/**
	 * Both buttons start the swap. The positive one also stores the flag that makes
	 * onSelfieswapCheckComplete skip this alert next time, using commit, which writes before
	 * returning.
	 */
	private void showSelfieswapAlert(String str, boolean exit, String fid) {
		final String mFID = fid;

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SelfieswapStart(mFID);
			}
		});
		builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("b_swapmessagedontshow_update", true);
				editor.commit();
				SelfieswapStart(mFID);
			}
		});
		builder.create().show();
	}

	/**
	 * Same as SelfieswapStart but adds swap_order "2", which the accept path uses.
	 */
	private void SelfieswapAcceptStart(String fid) {
		final String mFID = fid;
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", mFID);
		intent.putExtra("swap_order", "2");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	private void showSelfieswapAcceptAlert(String str, final boolean exit, String fid) {
		final String mFID = fid;

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SelfieswapAcceptStart(mFID);
				// exit finishes the host activity after starting the camera. The only caller
				// passes false.
				if (exit) getActivity().finish();
			}
		});
		builder.create().show();
	}

	/**
	 * Pushes a fragment through the parent container with the second argument true.
	 */
	private void replaceFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, true);
	}

	/**
	 * Same as replaceFragment but through the parent's slide variant. Every row click that opens
	 * another screen goes through here.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}

	/**
	 * Slide variant that also passes a tag to the parent container.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
