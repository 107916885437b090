/*
 * A search screen with two tabs. The users tab collects within, gender and sort filter codes, an
 * optional country and a name, and hands them as arguments to a MainSearchList fragment. The
 * hashtags tab sends the typed text to the backend on a background task, lists the matching
 * hashtags with their counts, and opens MainSearchHashtagList for the tapped tag. At the end of
 * onCreateView a location update request runs, and its premium and VIP answers set mDisplay. Each
 * later hashtag tap reads mDisplay to decide whether to load an interstitial ad. The response
 * listeners share mRet, mErrMsg and mPostParam, so each request resets these before it connects.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every navigation call casts getParentFragment() to BaseContainerFragment, so this fragment must
 * be nested inside such a container.
 */
public class MainSearch extends Fragment {

	public static final String TAG = "MainSearch";

	// Search
	static final String WITHIN_WORLD = "WORLD";
	/**
	 * These values go unchanged into the s_within argument of the user list fragment; WITHIN_WORLD
	 * is the default until the country or world button is pressed.
	 */
	static final String WITHIN_COUNTRY = "COUNTRY";
	static final String WITHIN_MYCITY = "MYCITY";

	/**
	 * Gender codes go into s_gender as they are; the three gender buttons are the only code that
	 * changes mGenderType from its default "MW".
	 */
	static final String GENDER_BOTH = "MW";
	static final String GENDER_MEN = "M";
	static final String GENDER_WOMEN = "W";

	/**
	 * The progress dialog's cancel handler interrupts this thread, but only when it is non-null
	 * and still alive.
	 */
	private Thread mThread = null;

	private Activity mContext;

	/**
	 * onCreateView fills mID and mAccessKey from the stored access key, and both go into every
	 * WNHttpPost.connect call in this class.
	 */
	private String mID;
	private String mAccessKey;
	private WNHttpPost mHttpPost;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private TextView mTxtAlert;
	private Button mBtnBack;

	/**
	 * "1" means the users tab and "2" the hashtags tab; it is set by the two tab buttons and by
	 * the btnType argument in onCreateView.
	 */
	private String mSearchType = "1";
	private String mWithinType = WITHIN_WORLD;
	private String mGenderType = GENDER_BOTH;
	/**
	 * "1", "2" and "3" come from the new, near and popular buttons in that order and are passed as
	 * s_sort.
	 */
	private String mSortType = "1";

	/**
	 * This stays empty until onActivityResult receives a country for request 40001, and it goes
	 * into country_name as it stands.
	 */
	private String mCountryname = "";
	private String mStartAge = "";
	private String mEndAge = "";

	private EditText mEdtSName;
	private EditText mEdtHashtags;

	private LinearLayout mLaySearchusers;
	private LinearLayout mLaySearchhashtags1;
	private LinearLayout mLaySearchhashtags2;

	private Button mBtnSearchusers;
	private Button mBtnSearchhashtags;

	private Button mBtnSearchcountry;
	private Button mBtnSearchworld;
	private Button mBtnCountryname;

	private Button mBtnSearchboth;
	private Button mBtnSearchmen;
	private Button mBtnSearchwomen;

	private Button mBtnSearchnew;
	private Button mBtnSearchnear;
	private Button mBtnSearchpopular;

	private Button mBtnSearch1;
	private Button mBtnSearch2;

	private LinearLayout mLayHashtag;
	ProgressBar mProgressbar;
	/**
	 * The adapter is rebuilt around a new list by each getJson result, so it stays null until the
	 * first hashtag search has finished.
	 */
	private ArticleAdapter mAdapter;

	private ListView mListHashtag;
	private ArrayList<Article> mArticle;

	/**
	 * Read from the btnType argument; the value "btnSearchhashtags" opens the screen on the
	 * hashtags tab.
	 */
	private String mBtnType = "";

	private String mErrMsg;

	public ArrayAdapter<String> aAdapter;
	public List<String> suggest;
	/**
	 * Holds the raw response body of the latest getJson request, written on the worker thread.
	 */
	public String data;

	/**
	 * The placement identifier handed to InterstitialAd.createInstance on each hashtag tap.
	 */
	public static final String PLACEMENT_ID = "221049";
	private InterstitialAd interstitialAd;

	private SharedPreferences mPref = null;

	private LinearLayout mLayoutClearSearchText = null;
	private Button mBtnClearSearchText = null;

	/**
	 * This success flag is shared by readArticle, gpsupdate and both result listeners; each
	 * request sets it to false before connecting, and its listener sets it again.
	 */
	private boolean mRet = false;
	/**
	 * Request parameters shared by both POST requests; each one clears the map and refills it
	 * before calling connect.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	/**
	 * This field is non-null while a dialog is showing, and startProgressbar and stopProgressbar
	 * use that as their guard, so repeated start calls still show a single dialog.
	 */
	private ProgressDialog mProgDlg = null;

	/**
	 * "Y" when the account is premium or VIP, as worked out in onGpsUpdateComplete; while it stays
	 * "N", a hashtag tap requests an ad.
	 */
	private String mDisplay = "N";
	private String mDisplay1 = "N"; // premium
	private String mDisplay2 = "N"; // vip

	/**
	 * Carries the premium and vip strings from the network callback into the UI runnable that
	 * derives mDisplay1, mDisplay2 and mDisplay.
	 */
	private HashMap<String, String> mUpdateMap = new HashMap<String, String>();

	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Inflates the layout and sends an analytics screen view. It then requires a stored access
	 * key, wires each control to onButtonClick or an inline listener, and ends by calling
	 * gpsupdate so the ad flag gets refreshed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main_search, container, false);

		// Get the Tracker.
		Tracker t = ((ApplicationController) getActivity().getApplication())
				.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Main Search");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		Bundle bundle = this.getArguments();

		// Without arguments, mBtnType keeps "" and the screen opens on the users tab.
		if (this.getArguments() != null) {
			mBtnType = bundle.getString("btnType");
		}

		mContext = getActivity();

		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key, Login is started and the inflated view is returned unwired, so every
		// field set below stays null.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}

		// For example, "42,abc" gives mID "42" and mAccessKey "abc". A key string with no comma
		// makes aUI[1] throw ArrayIndexOutOfBoundsException.
		String aUI[] = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		mHttpPost = new WNHttpPost(getActivity());

		// This private preferences file supplies the country label below and the five location
		// values that gpsupdate sends.
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

		mContext = getActivity();

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.global_search);

		mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

		mLaySearchusers = (LinearLayout) view.findViewById(R.id.LayoutSearchusers);
		mLaySearchhashtags1 = (LinearLayout) view.findViewById(R.id.LayoutSearchhashtags1);
		mLaySearchhashtags2 = (LinearLayout) view.findViewById(R.id.LayoutSearchhashtags2);

		mEdtSName = (EditText) view.findViewById(R.id.edtSName);
		// The keyboard's search action on the name field builds the same five arguments as the
		// btnSearch1 click and then opens the user list.
		mEdtSName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:

					// 이름
					Fragment MainSearchListfragment = new MainSearchList();
					Bundle MainSearchListbundle = new Bundle();

					MainSearchListbundle.putString("s_within", mWithinType);
					MainSearchListbundle.putString("s_gender", mGenderType);
					MainSearchListbundle.putString("s_sort", mSortType);
					MainSearchListbundle.putString("country_name", mCountryname);
					MainSearchListbundle.putString("s_name", mEdtSName.getText().toString());

					MainSearchListfragment.setArguments(MainSearchListbundle);
					replaceSlideFragment(MainSearchListfragment);

					break;

				default:
					break;
				}

				// Returning false reports the action as not consumed, so the editor's default
				// handling still runs after navigation.
				return false;
			}

		});

		mEdtHashtags = (EditText) view.findViewById(R.id.edtHashtags);

		mBtnSearchusers = (Button) view.findViewById(R.id.btnSearchusers);
		mBtnSearchusers.setOnClickListener(onButtonClick);
		mBtnSearchhashtags = (Button) view.findViewById(R.id.btnSearchhashtags);
		mBtnSearchhashtags.setOnClickListener(onButtonClick);

		// The hashtag tab needs its look and mSearchType set here, because no button click has
		// happened yet. Otherwise only the two hashtag panels are hidden, and the users tab keeps
		// its layout appearance.
		if (mBtnType != null && mBtnType.equals("btnSearchhashtags")) {
			mBtnSearchusers.setBackgroundResource(R.drawable.button_left_off);
			mBtnSearchusers.setTextColor(Color.parseColor("#FA3C32"));
			mBtnSearchhashtags.setBackgroundResource(R.drawable.button_right_on_red);
			mBtnSearchhashtags.setTextColor(Color.parseColor("#FFFFFF"));

			mLaySearchusers.setVisibility(View.GONE);
			mLaySearchhashtags1.setVisibility(View.VISIBLE);
			mLaySearchhashtags2.setVisibility(View.VISIBLE);
			mSearchType = "2";
		} else {
			mLaySearchhashtags1.setVisibility(View.GONE);
			mLaySearchhashtags2.setVisibility(View.GONE);
		}

		mBtnSearchcountry = (Button) view.findViewById(R.id.btnSearchcountry);
		mBtnSearchcountry.setOnClickListener(onButtonClick);
		mBtnSearchworld = (Button) view.findViewById(R.id.btnSearchworld);
		mBtnSearchworld.setOnClickListener(onButtonClick);
		mBtnCountryname = (Button) view.findViewById(R.id.btnCountryname);
		mBtnCountryname.setOnClickListener(onButtonClick);

		String countryname = mPref.getString("country", "");
		// The saved "country" preference labels the button when present; an empty value shows the
		// tap-here prompt instead.
		if (countryname != null && countryname.length() > 0) {
			mBtnCountryname.setText(countryname);
		} else {
			mBtnCountryname.setText(R.string.search_taphere);
		}

		mBtnSearchboth = (Button) view.findViewById(R.id.btnSearchboth);
		mBtnSearchboth.setOnClickListener(onButtonClick);
		mBtnSearchmen = (Button) view.findViewById(R.id.btnSearchmen);
		mBtnSearchmen.setOnClickListener(onButtonClick);
		mBtnSearchwomen = (Button) view.findViewById(R.id.btnSearchwomen);
		mBtnSearchwomen.setOnClickListener(onButtonClick);

		mBtnSearchnew = (Button) view.findViewById(R.id.btnSearchnew);
		mBtnSearchnew.setOnClickListener(onButtonClick);
		mBtnSearchnear = (Button) view.findViewById(R.id.btnSearchnear);
		mBtnSearchnear.setOnClickListener(onButtonClick);
		mBtnSearchpopular = (Button) view.findViewById(R.id.btnSearchpopular);
		mBtnSearchpopular.setOnClickListener(onButtonClick);

		mBtnSearch1 = (Button) view.findViewById(R.id.btnSearch1);
		mBtnSearch1.setOnClickListener(onButtonClick);

		mBtnSearch2 = (Button) view.findViewById(R.id.btnSearch2);
		mBtnSearch2.setOnClickListener(onButtonClick);

		mLayHashtag = (LinearLayout) view.findViewById(R.id.LayoutHashtag);
		mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);

		mArticle = new ArrayList<Article>();

		mListHashtag = (ListView) view.findViewById(R.id.lstHashtag);
		mListHashtag.setOnItemClickListener(onItemClick);

		mBtnClearSearchText = (Button) view.findViewById(R.id.btn_clear_search_text);
		mLayoutClearSearchText = (LinearLayout) view.findViewById(R.id.layout_clear_search_text);

		// The clear button tracks the text, and suggestions are fetched while the user types.
		mEdtHashtags.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				WNUtility.log("onTextChanged");

				// A new getJson task starts on every change whose trimmed text is not blank and
				// whose raw length is over 1. For example, "a" sends nothing, "ab" sends "ab", and
				// "a " sends "a". Several tasks can run at once, and whichever finishes last
				// decides the list.
				if (mEdtHashtags.getText().toString().trim().equals("")) {

					// none.
				} else {
					int textLength = mEdtHashtags.getText().length();

					if (textLength > 1) {
						mLayHashtag.setVisibility(View.VISIBLE);
						mProgressbar.setVisibility(View.VISIBLE);
						mTxtAlert.setText(R.string.global_connecting);
						new getJson().execute(mEdtHashtags.getText().toString().trim());
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				WNUtility.log("beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				WNUtility.log("afterTextChanged");
				// The raw length is checked here, so text made only of spaces still shows the
				// clear button.
				int textLength = mEdtHashtags.getText().length();

				if (textLength > 0) {
					mLayoutClearSearchText.setVisibility(View.VISIBLE);
				} else {
					mLayoutClearSearchText.setVisibility(View.GONE);
				}
			}
		});

		mBtnClearSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting "" fires the watcher too, but onTextChanged sees blank text and starts
				// no request.
				mEdtHashtags.setText("");
				mLayoutClearSearchText.setVisibility(View.GONE);
			}
		});

		// Unlike the watcher, the search action fetches with no length check, so blank input sends
		// an empty hashtag query.
		mEdtHashtags.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:

					mLayHashtag.setVisibility(View.VISIBLE);
					mProgressbar.setVisibility(View.VISIBLE);
					mTxtAlert.setText(R.string.global_connecting);

					new getJson().execute(mEdtHashtags.getText().toString().trim());

					break;

				default:
					break;
				}

				return false;

			}

		});

		// gps refresh
		gpsupdate();

		// A missing access key has already returned the view above; this return is reached only
		// after gpsupdate has been sent.
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());

	}

	@Override
	public void onStop() {
		super.onStop();

		// The dialog is dismissed when the fragment stops, so it does not stay attached after the
		// screen is hidden.
		stopProgressbar();

		// Google Analytics
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * Runs the GET request and JSON parsing on the worker thread. It then posts the list swap to
	 * the UI thread from doInBackground itself, and onPostExecute is not overridden. The request
	 * URL is passed through ApplicationController.toBackend before use.
	 */
	class getJson extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... key) {
			// Reading JSON

			String newText = key[0];
			// The input is trimmed again here even though every caller already trims it.
			newText = newText.trim();
			final ArrayList<Article> found = new ArrayList<Article>();
			// A one-element array lets the anonymous Runnable read a flag that the catch block
			// sets, since captured locals must be effectively final.
			final boolean[] failed = new boolean[1];

			try {

				HttpClient hClient = new DefaultHttpClient();
				// URLEncoder turns spaces into '+' and escapes the rest of the query value
				HttpGet hGet = new HttpGet(ApplicationController.toBackend("http://api.photoapp.example/main/main_hashtag?hashtag="
						+ URLEncoder.encode(newText, "UTF-8")));
				ResponseHandler<String> rHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, so error responses end up in the catch below.
				data = hClient.execute(hGet, rHandler);

				JSONObject json = new JSONObject(data);
				// The response must hold a top-level "hashtag" key whose value parses as a JSON
				// array.
				final JSONArray jArr = new JSONArray(json.getString("hashtag"));

				int nCnt = jArr.length();

				// Each element needs both "hashtag" and "hashtag_count". A missing key throws
				// JSONException, which stops the loop and marks the request failed, but rows
				// already added to found are kept.
				for (int i = 0; i < nCnt; i++) {

					String sHashtag = jArr.getJSONObject(i).getString("hashtag");
					String sHashtagCount = jArr.getJSONObject(i).getString("hashtag_count");

					Article item = new Article(sHashtag, sHashtagCount);
					found.add(item);

				}

			} catch (Exception e) {
				failed[0] = true;
				Log.w("Error", e.getMessage());
			}

			// If the fragment was detached while the request ran, the results are dropped and the
			// UI is left alone.
			final Activity activity = getActivity();
			if (activity == null) return null;

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressbar.setVisibility(View.INVISIBLE);

					// The list is replaced rather than cleared, and a new adapter wraps it, so the
					// earlier adapter's data is never changed.
					mArticle = found;
					mAdapter = new ArticleAdapter(activity, R.layout.hashtag_list_cell, mArticle);

					// On failure the error text stays visible, and on zero rows the no-result text
					// shows. Only a non-empty success hides the status layout to reveal the list.
					if (failed[0]) {
						mTxtAlert.setText(R.string.global_occur_error);
						mTxtAlert.setVisibility(View.VISIBLE);
					} else if (mAdapter.getCount() < 1) {
						mTxtAlert.setText(R.string.err_no_search_result);
						mTxtAlert.setVisibility(View.VISIBLE);
					} else {
						mLayHashtag.setVisibility(View.GONE);
					}

					// The adapter is set in all three cases, so a failed search still lists any
					// rows parsed before the error.
					mListHashtag.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}

			});

			return null;
		}

	}

	/**
	 * Renders Article rows from the list passed to the constructor; getCount, getHashtag and
	 * getView all read that list.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arhSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarhSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arhSrc = aarhSrc;
			layout = alayout;
		}

		public int getCount() {
			return arhSrc.size();
		}

		/**
		 * onItemClick uses this to pass the raw tag, without the leading '#', to the hashtag list
		 * fragment.
		 */
		public String getHashtag(int position) {
			return arhSrc.get(position).Hashtag;
		}

		public String getHashtagCount(int position) {
			return arhSrc.get(position).HashtagCount;
		}

		public Object getItem(int position) {
			return mArticle.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row view is inflated once and then recycled through convertView, with its holder
		 * stored as the view tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {

				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();

				holder.txtHashtag = (TextView) convertView.findViewById(R.id.txtHashtag);
				holder.txtHashtagCount = (TextView) convertView.findViewById(R.id.txtHashtagCount);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtHashtag.setTag(position);

			String sHashtag = arhSrc.get(position).Hashtag;

			// org.json's getString returns the text "null" for a JSON null. Such rows, like empty
			// tags, render blank, yet they still take up a row and can be tapped.
			if (sHashtag.length() >= 1 && !sHashtag.equals("null")) {

				holder.txtHashtag.setText("#" + arhSrc.get(position).Hashtag);
				holder.txtHashtagCount.setText(arhSrc.get(position).HashtagCount);

			} else {
				holder.txtHashtag.setText("");
				holder.txtHashtagCount.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Caches the two text views of an inflated row, so findViewById runs once per view and not on
	 * every bind.
	 */
	static class ViewHolder {
		TextView txtHashtag;
		TextView txtHashtagCount;
	}

	/**
	 * A hashtag and its count, both kept as text and shown exactly as received.
	 */
	class Article {
		String Hashtag;
		String HashtagCount;

		Article(String sHashtag, String sHashtagCount) {
			Hashtag = sHashtag;
			HashtagCount = sHashtagCount;
		}
	}

	/*
	 * 해시태그 검색
	 */
	private boolean readArticle() {
		// Sends the trimmed hashtag text through mHttpPost with onMainHashtagComplete as its
		// listener. Blank text hides the status layout and shows the hint toast instead. The value
		// returned is mRet as it stands right after connect returns.
		boolean Status = false;

		mHttpPost.setOnLoadCompleteListener(onMainHashtagComplete);

		mRet = false;
		mErrMsg = null;

		// mArticle is cleared before the blank-input check, so both branches start from an empty
		// list.
		mArticle.clear();

		if (mEdtHashtags.getText().toString().trim().length() < 1) {
			mLayHashtag.setVisibility(View.GONE);

			String msg = getString(R.string.search_hashtags_hint);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

		} else {
			mPostParam.clear();
			mPostParam.put("hashtag", mEdtHashtags.getText().toString().trim());

			mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/main/main_hashtag", mPostParam);

			Status = mRet;
		}

		return Status;
	}

	/**
	 * Parses a response whose "code" of 0 means success. Each tag and count is URL-decoded, and a
	 * JSON null count becomes "0". Each item is added to mArticle through its own UI-thread
	 * runnable, so the shared list is only changed on the main thread.
	 */
	WNHttpPost.OnLoadCompleted onMainHashtagComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");

					if (nCode == 0) {
						mArticle.clear();

						JSONArray jArr = new JSONArray(json.getString("hashtag"));
						int nCnt = jArr.length();

						if (nCnt >= 1) {

							for (int i = 0; i < nCnt; i++) {
								String sHashtag = jArr.getJSONObject(i).getString("hashtag");

								// The one-argument URLDecoder.decode uses the platform default
								// charset and turns '+' into a space, so "a+b" becomes "a b".
								if (!sHashtag.equals("null")) sHashtag = URLDecoder.decode(sHashtag);

								String sHashtagCount = jArr.getJSONObject(i).getString("hashtag_count");

								if (!sHashtagCount.equals("null"))
									sHashtagCount = URLDecoder.decode(sHashtagCount);
								else
									sHashtagCount = "0";

								final Article item = new Article(sHashtag, sHashtagCount);

								// If the fragment detaches partway through the loop, the remaining
								// items and the final UI update are both skipped.
								if (getActivity() == null) return;

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
									}
								});
							}

							// An empty array still counts as success, but err_no_list goes into
							// mErrMsg, and the UI step then shows the no-result text because
							// nothing was added.
							mRet = true;
						} else {
							mRet = true;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}

					} else {
						// A non-zero code keeps mRet false, as set before the request, and stores
						// the decoded server message.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressbar.setVisibility(View.INVISIBLE);

						mAdapter.notifyDataSetChanged();

						// On success, the adapter count decides between the no-result text and
						// hiding the status layout, the same way getJson does.
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						} else {

							if (mAdapter.getCount() < 1) {
								mTxtAlert.setText(R.string.err_no_search_result);
								mTxtAlert.setVisibility(View.VISIBLE);
							} else {
								mLayHashtag.setVisibility(View.GONE);
							}
						}
					}
				});
			}
		}
	};

	/**
	 * On each tap the ad SDK is initialised and a new interstitial is created with its listener. A
	 * load is requested only when mDisplay is "N". Navigation then happens at once, whatever the
	 * ad's outcome, and a loaded ad is shown later from onLoaded on the UI thread.
	 */
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {

			/**
			 * Initialize interstitial SDK and create and load instance of
			 * interstitial ad.
			 */
			MMSDK.initialize(mContext);

			try {
				// If createInstance throws MMException, the catch only logs it, and the code after
				// the try still opens the hashtag list.
				interstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
				interstitialAd.setListener(new InterstitialAd.InterstitialListener() {
					@Override
					public void onLoaded(final InterstitialAd interstitialAd) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									showAd();
									Log.i(TAG, "Interstitial loaded successfully.");
								}

							});
							Log.i(TAG, "Interstitial Ad loaded.");
						}
					}

					@Override
					public void onLoadFailed(InterstitialAd interstitialAd,
							InterstitialAd.InterstitialErrorStatus errorStatus) {
						Log.i(TAG, "Interstitial Ad load failed.");
					}

					@Override
					public void onShown(final InterstitialAd interstitialAd) {
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Log.i(TAG, "Interstitial shown.");
								}

							});
							Log.i(TAG, "Interstitial Ad loaded.");
						}
					}

					@Override
					public void onShowFailed(InterstitialAd interstitialAd,
							InterstitialAd.InterstitialErrorStatus errorStatus) {
						Log.i(TAG, "Interstitial Ad show failed.");
					}

					@Override
					public void onClosed(InterstitialAd interstitialAd) {
						Log.i(TAG, "Interstitial Ad closed.");
					}

					@Override
					public void onClicked(InterstitialAd interstitialAd) {
						Log.i(TAG, "Interstitial Ad clicked.");
					}

					@Override
					public void onAdLeftApplication(InterstitialAd interstitialAd) {
						Log.i(TAG, "Interstitial Ad left application.");
					}

					@Override
					public void onExpired(InterstitialAd interstitialAd) {
						Log.i(TAG, "Interstitial Ad expired.");
					}
				});

				// Premium or VIP users, with mDisplay "Y", skip the load. Since showAd runs only
				// from onLoaded, no ad appears for them.
				if (mDisplay.equals("N")) requestAd();

			} catch (MMException e) {
				Log.e(TAG, "Error creating interstitial ad", e);
			}

			Fragment MainSearchHashtagListfragment = new MainSearchHashtagList();

			Bundle MainSearchHashtagListbundle = new Bundle();
			// The tag comes from the current adapter at the tapped position.
			MainSearchHashtagListbundle.putString("hashtag", mAdapter.getHashtag(position));

			MainSearchHashtagListfragment.setArguments(MainSearchHashtagListbundle);
			replaceSlideFragment(MainSearchHashtagListfragment);

		}
	};

	/*
	 * GPS정보 업데이트
	 */
	WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
		// Reads is_premium and is_vip, each defaulting to "N" when missing or JSON null, and
		// passes them through mUpdateMap to the UI thread. For example, is_premium "N" with is_vip
		// "Y" gives mDisplay "Y".
		@Override
		public void onResult(boolean bSuccess, String result) {

			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");

					if (nCode == 0) {
						mRet = true;

						String sDisplay1 = "N"; // Premium

						if (json.has("is_premium")) {
							sDisplay1 = json.getString("is_premium");

							if (!sDisplay1.equals("null")) {
								sDisplay1 = URLDecoder.decode(sDisplay1);
							} else {
								sDisplay1 = "N";
							}
						}

						mUpdateMap.put("premium", sDisplay1);

						String sDisplay2 = "N"; // VIP

						if (json.has("is_vip")) {
							sDisplay2 = json.getString("is_vip");

							if (!sDisplay2.equals("null")) {
								sDisplay2 = URLDecoder.decode(sDisplay2);
							} else {
								sDisplay2 = "N";
							}
						}

						mUpdateMap.put("vip", sDisplay2);
					} else {
						// A non-zero code leaves mRet false and keeps only the decoded message, so
						// mDisplay is not changed.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// On failure or a parse error, mDisplay keeps its earlier value, which is
						// "N" on a fresh fragment.
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);

						} else {

							// is_premium
							mDisplay1 = mUpdateMap.get("premium");
							mDisplay2 = mUpdateMap.get("vip");

							// The match is exact and case-sensitive, so "y" or "yes" counts as not
							// premium.
							if (mDisplay1.equals("Y") || mDisplay2.equals("Y")) {
								mDisplay = "Y";
							} else {
								mDisplay = "N";
							}
						}

					}
				});
			}
		}
	};

	/**
	 * Starts an asynchronous load with empty metadata; it does nothing when creating the ad failed
	 * earlier.
	 */
	private void requestAd() {
		/**
		 * Load the interstitial ad.
		 */

		if (interstitialAd != null) {
			final InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();
			interstitialAd.load(mContext, interstitialAdMetadata);
		}
	}

	/**
	 * Immersive display follows a boolean in the default shared preferences, keyed by a string
	 * resource and defaulting to false. A show failure is only logged.
	 */
	private void showAd() {
		/**
		 * If interstitial ad is available to be shown, set interstitial ad
		 * properties and show the interstitial ad.
		 */
		if (interstitialAd != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

			final InterstitialAd.DisplayOptions displayOptions = new InterstitialAd.DisplayOptions().setImmersive(sharedPreferences
							.getBoolean(getResources().getString(R.string.immersive_mode_key), false));

			try {
				interstitialAd.show(mContext, displayOptions);
			} catch (MMException e) {
				Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
				e.printStackTrace();

			}
		} else {
			Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
		}
	}

	/**
	 * A local WNHttpPost shadows the field, so registering onGpsUpdateComplete here does not
	 * replace the hashtag listener on mHttpPost. Five location preferences are sent, with "" for
	 * any that are missing, and the method returns mRet as it stands right after connect.
	 */
	private boolean gpsupdate() {

		WNHttpPost mHttpPost;
		mHttpPost = new WNHttpPost(mContext);

		mHttpPost.setOnLoadCompleteListener(onGpsUpdateComplete);

		mRet = false;
		mErrMsg = null;

		mPostParam.clear();

		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		String country = mPref.getString("country", "");
		String city = mPref.getString("city", "");

		mPostParam.put("longit", longit);
		mPostParam.put("latit", latit);
		mPostParam.put("localcode", localcode);
		mPostParam.put("country", country);
		mPostParam.put("city", city);

		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/gps_update", mPostParam);

		return mRet;
	}

	/**
	 * One listener handles every button by view id. Each toggle group repaints all its members, so
	 * exactly one looks selected, and then stores the matching filter code.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;

			/* 유저 / 해시태그 선택 */
			case R.id.btnSearchusers:
				mBtnSearchusers.setBackgroundResource(R.drawable.button_left_on_red);
				mBtnSearchusers.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchhashtags.setBackgroundResource(R.drawable.button_right_off);
				mBtnSearchhashtags.setTextColor(Color.parseColor("#FA3C32"));

				mLaySearchusers.setVisibility(View.VISIBLE);
				mLaySearchhashtags1.setVisibility(View.GONE);
				mLaySearchhashtags2.setVisibility(View.GONE);
				mSearchType = "1";
				break;

			case R.id.btnSearchhashtags:
				mBtnSearchusers.setBackgroundResource(R.drawable.button_left_off);
				mBtnSearchusers.setTextColor(Color.parseColor("#FA3C32"));
				mBtnSearchhashtags.setBackgroundResource(R.drawable.button_right_on_red);
				mBtnSearchhashtags.setTextColor(Color.parseColor("#FFFFFF"));

				mLaySearchusers.setVisibility(View.GONE);
				mLaySearchhashtags1.setVisibility(View.VISIBLE);
				mLaySearchhashtags2.setVisibility(View.VISIBLE);
				mSearchType = "2";
				break;

			/* 국가 */
			case R.id.btnSearchcountry:
				mBtnSearchcountry.setBackgroundResource(R.drawable.button_left_on);
				mBtnSearchcountry.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchworld.setBackgroundResource(R.drawable.button_right_off);
				mBtnSearchworld.setTextColor(Color.parseColor("#000000"));

				// Country mode reveals the country-name button, and world mode hides it, but
				// mCountryname keeps any value already picked.
				mBtnCountryname.setVisibility(View.VISIBLE);
				mWithinType = WITHIN_COUNTRY;
				break;

			case R.id.btnSearchworld:
				mBtnSearchcountry.setBackgroundResource(R.drawable.button_left_off);
				mBtnSearchcountry.setTextColor(Color.parseColor("#000000"));
				mBtnSearchworld.setBackgroundResource(R.drawable.button_right_on);
				mBtnSearchworld.setTextColor(Color.parseColor("#FFFFFF"));

				mBtnCountryname.setVisibility(View.GONE);
				mWithinType = WITHIN_WORLD;
				break;

			case R.id.btnCountryname: // 국가명 버튼 클릭시 CommonList에서 국가 선택
				Intent intent = new Intent(mContext, CommonList.class);
				intent.putExtra("mode", 15);
				// This is launched through the host activity, so the result reaches this
				// fragment's onActivityResult only if that activity passes it on; 40001 is the
				// code matched there.
				getActivity().startActivityForResult(intent, 40001);

				break;

			/* 성별 */
			case R.id.btnSearchboth:
				mBtnSearchboth.setBackgroundResource(R.drawable.button3_left_on);
				mBtnSearchboth.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchmen.setBackgroundResource(R.drawable.button3_center_off);
				mBtnSearchmen.setTextColor(Color.parseColor("#000000"));
				mBtnSearchwomen.setBackgroundResource(R.drawable.button3_right_off);
				mBtnSearchwomen.setTextColor(Color.parseColor("#000000"));
				mGenderType = GENDER_BOTH;
				break;

			case R.id.btnSearchmen:
				mBtnSearchboth.setBackgroundResource(R.drawable.button3_left_off);
				mBtnSearchboth.setTextColor(Color.parseColor("#000000"));
				mBtnSearchmen.setBackgroundResource(R.drawable.button3_center_on);
				mBtnSearchmen.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchwomen.setBackgroundResource(R.drawable.button3_right_off);
				mBtnSearchwomen.setTextColor(Color.parseColor("#000000"));
				mGenderType = GENDER_MEN;
				break;

			case R.id.btnSearchwomen:
				mBtnSearchboth.setBackgroundResource(R.drawable.button3_left_off);
				mBtnSearchboth.setTextColor(Color.parseColor("#000000"));
				mBtnSearchmen.setBackgroundResource(R.drawable.button3_center_off);
				mBtnSearchmen.setTextColor(Color.parseColor("#000000"));
				mBtnSearchwomen.setBackgroundResource(R.drawable.button3_right_on);
				mBtnSearchwomen.setTextColor(Color.parseColor("#FFFFFF"));
				mGenderType = GENDER_WOMEN;
				break;

			/* 정렬순서 */
			case R.id.btnSearchnew:
				mBtnSearchnew.setBackgroundResource(R.drawable.button3_left_on);
				mBtnSearchnew.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchnear.setBackgroundResource(R.drawable.button3_center_off);
				mBtnSearchnear.setTextColor(Color.parseColor("#000000"));
				mBtnSearchpopular.setBackgroundResource(R.drawable.button3_right_off);
				mBtnSearchpopular.setTextColor(Color.parseColor("#000000"));
				mSortType = "1";
				break;

			case R.id.btnSearchnear:
				mBtnSearchnew.setBackgroundResource(R.drawable.button3_left_off);
				mBtnSearchnew.setTextColor(Color.parseColor("#000000"));
				mBtnSearchnear.setBackgroundResource(R.drawable.button3_center_on);
				mBtnSearchnear.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnSearchpopular.setBackgroundResource(R.drawable.button3_right_off);
				mBtnSearchpopular.setTextColor(Color.parseColor("#000000"));
				mSortType = "2";
				break;

			case R.id.btnSearchpopular:
				mBtnSearchnew.setBackgroundResource(R.drawable.button3_left_off);
				mBtnSearchnew.setTextColor(Color.parseColor("#000000"));
				mBtnSearchnear.setBackgroundResource(R.drawable.button3_center_off);
				mBtnSearchnear.setTextColor(Color.parseColor("#000000"));
				mBtnSearchpopular.setBackgroundResource(R.drawable.button3_right_on);
				mBtnSearchpopular.setTextColor(Color.parseColor("#FFFFFF"));
				mSortType = "3";
				break;

			// Opens the user list with the current within, gender, sort and country codes and the
			// untrimmed name text.
			case R.id.btnSearch1:
				Fragment MainSearchListfragment = new MainSearchList();
				Bundle MainSearchListbundle = new Bundle();

				MainSearchListbundle.putString("s_within", mWithinType);
				MainSearchListbundle.putString("s_gender", mGenderType);
				MainSearchListbundle.putString("s_sort", mSortType);
				MainSearchListbundle.putString("country_name", mCountryname);
				MainSearchListbundle.putString("s_name", mEdtSName.getText().toString());

				MainSearchListfragment.setArguments(MainSearchListbundle);
				replaceSlideFragment(MainSearchListfragment); // Slide 상태에서 사용자 화면으로
																// 전환.

				break;

			// Shows the status layout and progress, then fetches with the same trimmed input as
			// the search key action.
			case R.id.btnSearch2:
				mLayHashtag.setVisibility(View.VISIBLE);
				mProgressbar.setVisibility(View.VISIBLE);
				mTxtAlert.setText(R.string.global_connecting);

				new getJson().execute(mEdtHashtags.getText().toString().trim());

				break;

			default:
				break;
			}
		}
	};

	/**
	 * The dialog can be cancelled. Cancelling interrupts mThread if it is running and clears
	 * mProgDlg, so the next start call builds a new dialog.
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
					if (mThread != null && mThread.isAlive()) mThread.interrupt();

					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		// The field is set back to null so a later startProgressbar call can show a dialog again.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		WNUtility.log("data=" + data);

		Activity activity = getActivity();

		// Only a RESULT_OK result for request 40001 is handled, and its data intent must carry the
		// "country_name" extra. The extra sets both the button label and the s_within country
		// argument.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

			case 40001:
				WNUtility.log("country_name=" + data.getStringExtra("country_name"));

				mBtnCountryname.setText(data.getStringExtra("country_name"));
				mCountryname = data.getStringExtra("country_name");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Delegates to the parent container, always passing true as the second argument.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}

	/**
	 * The same delegation, also passing a tag to the container's tagged variant.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
