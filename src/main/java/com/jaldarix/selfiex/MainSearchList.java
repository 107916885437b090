/*
 * Shows a paged grid of member search results fetched over HTTP, with pull-to-refresh, load-more
 * on scroll, an interstitial ad and a gallery-to-crop photo flow. onCreateView reads the search
 * filters from the fragment arguments, builds the grid and adapter, loads the stored access key
 * and calls readArticle(MODE_READ). readArticle fills mPostParam and posts it through mHttpPost.
 * onReadArticleComplete parses the JSON, queues list changes with runOnUiThread, and its final UI
 * block calls gpsupdate, whose reply sets the premium/VIP display flags. mReadMode, mRet, mErrMsg
 * and mPostParam are shared by both requests, so each request resets them before connecting and
 * its callback reads them afterwards.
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
import android.preference.PreferenceManager;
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
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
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

public class MainSearchList extends Fragment {
    public static final String TAG = "MainSearchList";

    /**
     * Request codes matched in onActivityResult; CROP_FROM_CAMERA is also the code the crop intent
     * is launched with, so the cropped result comes back to the crop branch.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;

    /**
     * Read modes: MODE_READ clears the list and asks for page 1, MODE_READ_REFRESH asks for page 1
     * and inserts at the top, and MODE_READ_MORE asks for the next page and appends; MODE_NONE
     * holds until the first readArticle.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;

    /**
     * Set by readArticle and read again in onReadArticleComplete, so it always describes the most
     * recent list request.
     */
    private int mReadMode = MODE_NONE;
    private Activity mContext = null;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Button mBtnBack;
    private ArrayList<Article> mArticle;
    private GridView mGrdArticle;
    private ProgressBar mProgressbar;
    private ArticleAdapter mAdapter;

    private Thread mThread = null;
    private WNHttpPost mHttpPost;
    /**
     * Outcome of the latest request; reset by both readArticle and gpsupdate and read by the
     * completion toast.
     */
    private boolean mRet = false;
    private String mErrMsg, mID, mAccessKey;

    /**
     * Carries the parsed premium and VIP strings from the gps-update callback into the UI-thread
     * runnable that copies them into the display fields.
     */
    private HashMap<String, String> mUpdateMap = new HashMap<String, String>();
    /**
     * One parameter map reused by both requests; each request clears it before filling it.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private ProgressDialog mProgDlg = null;
    private SharedPreferences mPref = null;

    /**
     * mCurrentPage and mIsEnd come from the server's "page" and "b_end"; mIsLoading keeps scroll
     * and pull-to-refresh from starting a load while one is running.
     */
    private int mCurrentPage = 0;
    private boolean mIsLoading = false;
    private boolean mIsEnd = false;
    private boolean mIsMember = false;
    /**
     * mIVWidth and mIVHeight come from WNUtility.DPFromPixel(150) and fix the size of every grid
     * image in getView.
     */
    private int mLCDWidth, mLCDHeight;
    private int mIVWidth, mIVHeight;
    /**
     * Initial values only; onCreateView replaces them with the argument values, which may be null,
     * and readArticle sends only non-null, non-empty ones.
     */
    private String mWithinType = "WORLD";
    private String mGenderType = "MW";
    private String mSortType = "1";
    private String mCountryname = "";
    private String mSName = "";

    /**
     * mDisplay becomes "Y" when either the premium flag (mDisplay1) or the VIP flag (mDisplay2) is
     * "Y"; onCreateView requests the interstitial only while it is "N".
     */
    private String mDisplay = "N";
    private String mDisplay1 = "N";
    private String mDisplay2 = "N";

    private Uri mPhotoUri = null;

    SwipeRefreshLayout mPullRefreshScrollView;

    /**
     * On code 0, reads is_premium and is_vip, treating a missing key or the literal "null" as "N"
     * and URL-decoding anything else; on failure, a non-zero code or a JSONException the display
     * fields are left untouched.
     */
    WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            boolean bRet = false;
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        bRet = true;
                        String sDisplay1 = "N";
                        if (json.has("is_premium")) {
                            sDisplay1 = json.getString("is_premium");
                            if (!sDisplay1.equals("null")) {
                                sDisplay1 = URLDecoder.decode(sDisplay1);
                            } else {
                                sDisplay1 = "N";
                            }
                        }
                        mUpdateMap.put("premium", sDisplay1);

                        String sDisplay2 = "N";
                        if (json.has("is_vip")) {
                            sDisplay2 = json.getString("is_vip");
                            if (!sDisplay2.equals("null")) {
                                sDisplay2 = URLDecoder.decode(sDisplay2);
                            } else {
                                sDisplay2 = "N";
                            }
                        }
                        mUpdateMap.put("vip", sDisplay2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Copied to a final local so the UI runnable can read the outcome.
            final boolean bDone = bRet;

            // getActivity is null once the fragment is detached; the parsed flags are then
            // dropped.
            if (getActivity() != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bDone) {
                            mDisplay1 = mUpdateMap.get("premium");
                            mDisplay2 = mUpdateMap.get("vip");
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
     * Handles one page of results: on code 0 it turns each JSON entry into an Article with a
     * formatted distance, queues its insertion on the UI thread, records page and end flags, then
     * always finishes in a UI block that clears loading state and reports errors.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        // For a full reload this clear is queued before the item runnables below,
                        // so the new page replaces whatever the list holds when they run.
                        if(mReadMode == MODE_READ) {
                            if (!mAdapter.isEmpty()) {
                                // Returning here also skips the final UI block, so nothing further
                                // touches the views of a detached fragment.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 목록 초기화
                                        mArticle.clear();
                                        // 어댑터 변경사항을 표시
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        // The result list arrives as a string that is parsed again as a JSON
                        // array.
                        JSONArray jArr = new JSONArray(json.getString("search_list"));       // Article 배열 정보
                        int nCnt = jArr.length();
                        // An empty page counts as failure: the no-list message is toasted and
                        // mCurrentPage and mIsEnd keep their previous values.
                        if(nCnt < 1) {
                            // 끝임
                            mRet = false;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for(int i = 0 ; i < nCnt ; i++) {
                                // Each text field maps the literal "null" to an empty string and
                                // URL-decodes anything else.
                                String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));    // Id
                                String sName = jArr.getJSONObject(i).getString("name");                 // 이름
                                if(!sName.equals("null")) sName = URLDecoder.decode(sName); else sName = "";
                                String sPhoto = jArr.getJSONObject(i).getString("image");              // 사진
                                if(!sPhoto.equals("null")) sPhoto = URLDecoder.decode(sPhoto); else sPhoto = "";
                                String sSwapped = jArr.getJSONObject(i).getString("st_swapped");                // 스왑형태
                                if(!sSwapped.equals("null")) sSwapped = URLDecoder.decode(sSwapped); else sSwapped = "";
                                String sLatit = jArr.getJSONObject(i).getString("latit");      // latitude
                                if(!sLatit.equals("null")) sLatit = URLDecoder.decode(sLatit); else sLatit = "";
                                String sLongit = jArr.getJSONObject(i).getString("longit");      // longitude
                                if(!sLongit.equals("null")) sLongit = URLDecoder.decode(sLongit); else sLongit = "";

                                // Distance stays "?" unless the stored own coordinates and the
                                // member's coordinates are all non-empty. The computed value is
                                // divided by 1000 and formatted to one decimal; a result rounding
                                // to "0.0" is shown as "0.1". Example: 40 gives "0.1km", 2345
                                // gives "2.3km", or in miles 2.345×0.621≈1.456, shown as
                                // "1.5miles".
                                String sDistance = "?";
                                String myLatit = mPref.getString("latit", "");
                                String myLongit = mPref.getString("longit", "");
                                String youLatit = sLatit;
                                String youLongit = sLongit;
                                if(myLatit.length() > 0 && myLongit.length() > 0 && youLatit.length() > 0 && youLongit.length() > 0) {
                                    Double distance = WNUtility.getDistanceFromGPS(Double.parseDouble(myLatit), Double.parseDouble(myLongit),
                                            Double.parseDouble(youLatit), Double.parseDouble(youLongit));
                                    String dist = String.format(Locale.US, "%.1f", distance/1000);
                                    if (dist.equals("0.0")) dist = "0.1";
                                    // The unit preference defaults to true, meaning km.
                                    if(mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true) ) {
                                        if (dist.equals("0.1")) {
                                            sDistance = dist + "km";
                                        } else {
                                            sDistance = String.format("%.1f%s", distance/1000, "km");
                                        }
                                    } else {
                                        if (dist.equals("0.1")) {
                                            sDistance = dist + "miles";
                                        } else {
                                            sDistance = String.format("%.1f%s", distance/1000*0.621, "miles");
                                        }
                                    }
                                }
                                final Article item = new Article(sId, sName, sPhoto, sSwapped, sDistance);
                                // A refresh inserts each item at index 0, so a page arrives
                                // reversed at the top: entries A, B, C end up as C, B, A.
                                if (mReadMode == MODE_READ_REFRESH) {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            // Read only for a non-empty page; the next MODE_READ_MORE asks for
                            // page + 1.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");

                            mRet = true;
                        }

                    } else {
                        // A non-zero code leaves mRet false from the reset in readArticle, so the
                        // decoded server message is toasted.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // On a parse error mRet stays false and mErrMsg may still be null, in which
                    // case the generic error text is shown.
                    e.printStackTrace();
                }
            } else {
                // On a transport failure the result string itself becomes the toast text.
                mRet = false;
                mErrMsg = result;
            }

            // Runs after every list response whose fragment is still attached, success or not: it
            // re-enables loading, dismisses the dialog, hides the footer bar after a load-more and
            // stops the swipe spinner after a full reload.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        stopProgressbar();
                        mAdapter.notifyDataSetChanged();

                        if(mReadMode == MODE_READ_MORE) mProgressbar.setVisibility(View.GONE);
                        if(mReadMode == MODE_READ) mPullRefreshScrollView.setRefreshing(false);
                        if(!mRet) {
                            if(mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                            Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        }
                        // Called after the toast has read mRet and mErrMsg, because gpsupdate
                        // resets both.
                        gpsupdate();
                    }
                });
            }
        }
    };

    /**
     * Posts the stored longitude, latitude, local code, country and city. A fresh WNHttpPost is
     * used so mHttpPost keeps its list listener. The returned mRet is whatever it holds when
     * connect returns; the real outcome is delivered to onGpsUpdateComplete.
     */
    private boolean gpsupdate() {
        WNHttpPost httpPost2 = new WNHttpPost(mContext);
        httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);

        // Clearing the shared map here is safe for the list request only because gpsupdate is
        // called from that request's completion block.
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

        httpPost2.connect(mID, mAccessKey, "https://api.server.example/user/gps_update", mPostParam);
        return mRet;
    }

    /**
     * Placement ID passed to InterstitialAd.createInstance.
     */
    public static final String PLACEMENT_ID = "221049";
    private InterstitialAd interstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: arguments and the ad are set up first, the grid and adapter must exist
        // before readArticle touches mAdapter, and mPref must be assigned before readArticle reads
        // the stored location.
        View view = inflater.inflate(R.layout.mainsearchlist, container, false);

        //Tracker
        com.google.android.gms.analytics.Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
                ApplicationController.TrackerName.APP_TRACKER);
        // Sends one screen-view hit each time the view is created.
        t.setScreenName("Main Search List");
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());

        // getArguments must not be null here; a missing key yields null, which readArticle treats
        // as no filter.
        Bundle bundle = getArguments();
        mWithinType = bundle.getString("s_within");
        mGenderType = bundle.getString("s_gender");
        mSortType = bundle.getString("s_sort");
        mSName = bundle.getString("s_name");
        mCountryname = bundle.getString("country_name");

        // 광고 끼우기
        MMSDK.initialize(mContext);
        try {
            interstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
            // Only onLoaded acts: it shows the ad at once on the UI thread; every other callback
            // just logs.
            InterstitialAd.InterstitialListener interstitialListener = new InterstitialAd.InterstitialListener() {
                @Override
                public void onLoaded(InterstitialAd interstitialAd) {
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
                public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
                    Log.i(TAG, "Interstitial Ad load failed.");
                }

                @Override
                public void onShown(InterstitialAd interstitialAd) {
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
                public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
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
            };
            interstitialAd.setListener(interstitialListener);
            // On a first creation mDisplay still holds its initial "N", so an ad is requested; if
            // the view is recreated later, the premium/VIP result of an earlier gpsupdate decides.
            if (mDisplay.equals("N")) {
                requestAd();
            }
        } catch (MMException ex) {
            Log.e(TAG, "Error creating interstitial ad", ex);
        }

        // Display
        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.main_title_search);
        mBtnBack = (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);

        // The adapter keeps this same list as arSrc, so any change to mArticle followed by
        // notifyDataSetChanged redraws the grid.
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.main_searchlist_cell, mArticle);
        mGrdArticle = (GridView)view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener(OnGridScroll);

        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is running is ignored and its spinner is stopped at once;
                // otherwise a full reload runs, and the completion block stops the spinner.
                if (mIsLoading) {
                    mPullRefreshScrollView.setRefreshing(false);
                    return;
                }
                readArticle(MODE_READ);
            }
        });

        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
        // The stored key has the form "id,key". When it is null, Login is started and this method
        // carries on, with mID and mAccessKey left null for the requests below.
        String sKey = WNUtility.getAccessKey(getActivity());
        if(sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
        } else {
            // A key without a comma makes aUI[1] throw ArrayIndexOutOfBoundsException.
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
        // The first load shows a blocking dialog, which the completion block dismisses.
        startProgressbar();
        readArticle(MODE_READ);

        return view;
    }

    /**
     * Does nothing if createInstance failed; a successful load reaches onLoaded, which calls
     * showAd.
     */
    private void requestAd() {
        if (interstitialAd != null) {
            InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();
            interstitialAd.load(mContext, interstitialAdMetadata);
        }
    }

    private void showAd() {
        // Checks if an Ad is loaded and ready to be shown.
        if (interstitialAd != null) {
            // Immersive display follows the boolean stored under immersive_mode_key in the default
            // preferences, false when absent; a show failure is only logged.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            InterstitialAd.DisplayOptions displayOptions = new InterstitialAd.DisplayOptions()
                    .setImmersive(prefs.getBoolean(getResources().getString(R.string.immersive_mode_key), false));
            try {
                interstitialAd.show(mContext, displayOptions);
            } catch (MMException ex) {
                Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
                ex.printStackTrace();
            }
        } else {
            Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any open wait dialog so it does not outlive the visible fragment.
        stopProgressbar();

        // Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The back button pops this fragment from its parent, which must be a BaseContainerFragment or
     * the cast throws.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnBack :
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
            }
        }
    };


    /**
     * Records the mode, reattaches the list listener and builds the page parameter from the mode.
     * For load-more with the server's last page at 2, "3" is sent; once mIsEnd is set no page key
     * is added at all. The return value is the just-reset mRet; results come through
     * onReadArticleComplete.
     */
    private boolean readArticle(int nMode) {
        mReadMode = nMode;
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

        if(mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
            if(!mAdapter.isEmpty()) {
                // 목록 초기화
                mArticle.clear();
                // 어댑터 변경사항을 표시
                mAdapter.notifyDataSetChanged();
            }
        } else if(mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        } else if(mReadMode == MODE_READ_MORE) {
            // The footer spinner is hidden again by the completion block for this mode.
            mProgressbar.setVisibility(View.VISIBLE);
            if(!mIsEnd) mPostParam.put("page", ""+(mCurrentPage + 1));
        } else {
            mPostParam.put("page", "1");
        }

        // Filters are sent only when non-null and non-empty; the stored location is always sent,
        // possibly as empty strings.
        if(mWithinType != null && mWithinType.length() > 0) {
            mPostParam.put("s_within", mWithinType);
        }
        if(mGenderType != null && mGenderType.length() > 0) {
            mPostParam.put("s_gender", mGenderType);
        }
        if(mSortType != null && mSortType.length() > 0) {
            mPostParam.put("s_sort", mSortType);
        }
        if(mCountryname != null && mCountryname.length() > 0) {
            mPostParam.put("country_name", mCountryname);
        }
        if(mSName != null && mSName.length() > 0) {
            mPostParam.put("s_name", mSName);
        }
        mPostParam.put("latit", mPref.getString("latit", ""));
        mPostParam.put("longit", mPref.getString("longit", ""));

        mHttpPost.connect(mID, mAccessKey, "https://api.server.example/main/main_searchlist", mPostParam);
        return mRet;
    }


    /**
     * Loads the next page when scrolling stops with the last item visible: with 20 items, a last
     * visible position of 19 or more triggers it. mIsLoading is set here and cleared in the
     * completion block.
     */
    GridView.OnScrollListener OnGridScroll = new GridView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mIsLoading) return;

            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if(!mIsEnd) {
                        int cnt = mAdapter.getCount();
                        if (cnt > 0 && mGrdArticle.getLastVisiblePosition() >= cnt - 1) {
                            mIsLoading = true;
                            readArticle(MODE_READ_MORE);
                        }
                    }
                    break;
            }
        }
    };


    GridView.OnItemClickListener OnItemClick = new GridView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == mAdapter.getCount()) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
        }
    };


    /**
     * Keeps at most one wait dialog. A user cancel clears mProgDlg, so a later stopProgressbar
     * finds nothing to dismiss.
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
                    if(mThread != null && mThread.isAlive()) mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }


    /**
     * Safe to call repeatedly; it only dismisses a dialog that is still held.
     */
    public void stopProgressbar() {
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPref.edit();

        // Any non-OK result, including a cancelled crop, just dismisses the wait dialog.
        if(resultCode != Activity.RESULT_OK) {
            stopProgressbar();
            return;
        }

        switch(requestCode) {
            // Camera results skip straight to the crop step with whatever mPhotoUri already holds.
            case PHOTO_FROM_CAMERA :
                break;

            case PHOTO_FROM_GALLERY :
                // Gallery
                if(data != null) {
                    // 1. 원본 파일을 가져옴
                    mPhotoUri = data.getData();

                    // The gallery URI is resolved to a file path through MediaStore, then copied
                    // to a new crop file whose URI replaces mPhotoUri, so the crop works on the
                    // copy.
                    File original_file = getImageFile(mPhotoUri);

                    // 2. 원본 파일을 cropedImageFile 경로로 복사
                    mPhotoUri = WNUtility.createSaveCropFile();
                    File cpoy_file = new File(mPhotoUri.getPath());
                    WNUtility.copyFile(original_file, cpoy_file);
                }
                break;

            case CROP_FROM_CAMERA :
                // Crop result
                String photo_path = mPhotoUri.getPath();
                Bitmap photo = BitmapFactory.decodeFile(photo_path);
                WNUtility.log( "path : " + photo_path);
                WNUtility.log( "photo : " + photo);

                Intent it = new Intent(mContext, SelfieWrite.class);
                it.putExtra("crop_path", photo_path);
                startActivity(it);
                return;

            default:
                return;
        }

        // mPhotoUri is null only if nothing has set it; otherwise the crop activity writes a 1:1,
        // 300×300 result back to the same URI and returns with CROP_FROM_CAMERA.
        if(mPhotoUri == null) {
            Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(mPhotoUri, "image/*");

            // CROP된 이미지를 세팅할 URI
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
     * Looks up the DATA column for the URI, newest modified first. A null URI queries the whole
     * external image table, so the first row is the most recently modified image. A null or empty
     * cursor yields null; the cursor is closed before the File is built.
     */
    private File getImageFile(Uri uri) {
        File file = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Uri uri1 = uri;
        if(uri == null) uri1 = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor mCursor = getActivity().getContentResolver().query(uri1, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if(mCursor == null || mCursor.getCount() < 1) {
            if (mCursor != null) mCursor.close();
            return file;
        }

        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);
        if (mCursor != null ) { mCursor.close(); }

        file = new File(path);
        return file;
    }

    /**
     * Both helpers hand navigation to the parent container with the flag set to true; the parent
     * must be a BaseContainerFragment.
     */
    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }

    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }

    /**
     * Data for one grid cell; Distance is already formatted display text.
     */
    class Article {
        String Id;
        String Name;
        String Photo;
        String Swapped;
        String Distance;

        Article(String sId, String sName, String sPhoto, String sSwapped, String sDistance) {
            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Swapped = sSwapped;
            Distance = sDistance;
        }
    }


    /**
     * Caches the cell's ImageView so recycled views skip findViewById for it.
     */
    static class ViewHolder {
        ImageView img;
    }


    /**
     * Binds Articles to grid cells; arSrc is the same list object as mArticle, so getItem reading
     * mArticle and getCount reading arSrc agree.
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


        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }


        /**
         * Reuses convertView when given. The ImageView's tag holds the last photo URL, so a
         * recycled cell already showing the same URL is not reloaded. An empty photo gets the
         * placeholder drawable; other URLs load through ImageLoader with rounded corners of 300, a
         * loading frame and disk caching.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            final int pos = position;
            ViewHolder holder;

            if(convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
                holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // ImageLoader를 이용해 ImageView에 이미지 할당.
            String sPic = arSrc.get(position).Photo;
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(300))
                    .showImageOnLoading(R.drawable.photo_round_frame)
                    .cacheOnDisc(true)
                    .build();
            if(holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
                if(sPic.length() < 1 || sPic.equals("null")) {
                    holder.img.setImageResource(R.drawable.empty350_m);
                } else {
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                }
                holder.img.setTag(sPic);
            }
            // Every cell's image is forced to the same pixel size computed in onCreateView.
            holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));

            // The listener is replaced on each bind so it opens ProfileView with the id and name
            // of the position now shown.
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

            // The name and distance views are looked up on each bind rather than kept in the
            // holder.
            TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
            txtName.setText(arSrc.get(position).Name);

            TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
            txtDistance.setText(arSrc.get(position).Distance);

            return convertView;
        }
    }

}
