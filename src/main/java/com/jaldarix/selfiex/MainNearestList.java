/*
 * Shows a paged grid of nearby members fetched from a server, with each cell showing a photo, a
 * name and a distance, and also handles the results of the range filter and the photo pick and
 * crop flow. onCreateView loads the stored credentials and starts the first read. readArticle
 * records the read mode in mReadMode, builds the POST parameters and calls WNHttpPost, whose
 * onReadArticleComplete callback parses the JSON and posts UI-thread runnables that change
 * mArticle and refresh the adapter. The request path and the callback share mReadMode, mRet,
 * mErrMsg, mIsLoading, mIsEnd and mCurrentPage, so each read must set them before the response is
 * parsed. Scrolling to the last cell loads the next page, and pull-to-refresh reloads page 1.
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

public class MainNearestList extends Fragment {

    /**
     * Default for mWithinType until a SELECT_RANGE result in onActivityResult replaces it.
     */
    static final String WITHIN_WORLD = "3";
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Button mBtnBack;
    /**
     * Request codes matched in onActivityResult; CROP_FROM_CAMERA is also the code the crop intent
     * is started with.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;
    private final int SELECT_RANGE = 4;
    /**
     * Read modes kept in mReadMode. MODE_READ replaces the list with page 1, MODE_READ_REFRESH
     * fetches page 1 and inserts its items at the top, and MODE_READ_MORE appends the next page.
     * MODE_NONE is only the initial value.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    private int mReadMode = MODE_NONE;
    private Activity mContext = null;
    /**
     * Interrupted when the progress dialog is cancelled, if it is set and still alive.
     */
    private Thread mThread = null;
    private WNHttpPost mHttpPost;
    /**
     * Outcome of the current read: readArticle resets both, the callback fills them, and the final
     * UI runnable shows mErrMsg as a toast whenever mRet is false.
     */
    private boolean mRet = false;
    private String mErrMsg;
    /**
     * Set together with mID from the stored key; both stay null when no key is stored.
     */
    private String mAccessKey = null;
    /**
     * Reused for every request and cleared at the start of each readArticle, so no parameter from
     * an earlier read carries over.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private int mLCDWidth;
    private int mLCDHeight;
    /**
     * Size of each cell image, from WNUtility.DPFromPixel applied to 150; getView applies it to
     * every cell.
     */
    private int mIVWidth;
    private int mIVHeight;
    /**
     * Null means no dialog is showing; startProgressbar and stopProgressbar both rely on this to
     * avoid duplicate or stale dialogs.
     */
    private ProgressDialog mProgDlg = null;
    private GridView mGrdArticle;
    private ArticleAdapter mAdapter;
    /**
     * The same list instance the adapter reads as arSrc, so any change here shows once
     * notifyDataSetChanged runs.
     */
    private ArrayList<Article> mArticle;
    private SharedPreferences mPref = null;
    private ProgressBar mProgressbar;
    /**
     * Last page number reported by the server; MODE_READ_MORE asks for this plus one.
     */
    private int mCurrentPage = 0;
    /**
     * Set while a read is in flight so scrolling or pull-to-refresh cannot start a second
     * overlapping read; cleared by the callback's final runnable.
     */
    private boolean mIsLoading = false;
    /**
     * Taken from the server's "b_end" flag; once true, scrolling to the bottom stops requesting
     * more pages.
     */
    private boolean mIsEnd = false;
    private boolean mIsMember = false;
    private String mWithinType = WITHIN_WORLD;
    /**
     * Filter values filled from a SELECT_RANGE result.
     */
    private String mSName = "";
    private String mGenderType;
    private String mStartAge = "";
    private String mEndAge = "";
    private String mID;
    /**
     * Caches a recycled cell's image view; the image view's tag holds the photo URL it last
     * displayed.
     */
    static class ViewHolder {
        ImageView img;
    }
    SwipeRefreshLayout mPullRefreshScrollView;
    public MainNearestList() {
    }
    /**
     * Runs in a set order. The listeners, adapter, preferences and mID are all set before
     * readArticle runs, because readArticle and the callback use each of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mainnearestlist, container, false);
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Main Nearest List");
        t.send(new HitBuilders.AppViewBuilder().build());
        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.main_title_100_nearest);
        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.main_nearestlist_cell,
                mArticle);
        mGrdArticle = (GridView) view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener(OnGridScroll);
        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        // While a read is in flight, pulling only stops the spinner; otherwise it reloads page 1
        // in MODE_READ.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (mIsLoading) {
                    mPullRefreshScrollView.setRefreshing(false);
                    return;
                }
                readArticle(MODE_READ);
            }
        });
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex",
                Activity.MODE_PRIVATE);
        mPref.edit();
        // The stored key holds the id and the access key separated by a comma, so "17,xyz" gives
        // mID "17" and mAccessKey "xyz". With no key the Login activity opens, and the read below
        // still runs with both values null.
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
        } else {
            String[] keyParts = sKey.split(",");
            mID = keyParts[0];
            mAccessKey = keyParts[1];
            mIsMember = true;
        }
        // mLCDWidth is a third of the screen width, so a 1080-pixel-wide screen gives 360.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().
                        getDefaultDisplay().getMetrics(dm);
        mLCDWidth = dm.widthPixels / 3;
        mLCDHeight = dm.heightPixels;
        mIVWidth = WNUtility.DPFromPixel(mContext, 150);
        mIVHeight = WNUtility.DPFromPixel(mContext, 150);
        mGrdArticle.setVisibility(View.VISIBLE);
        // The dialog shown here is dismissed by the callback's final runnable, or by onStop.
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
        // Dismisses any open dialog so it does not stay up while the fragment is stopped.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    /**
     * Handles each read response. A code of 0 with a non-empty "nearest_list" builds the Article
     * items, and any other outcome leaves an error for the final runnable. A JSONException is only
     * printed, which leaves mRet false and mErrMsg null, so the user sees the generic error toast.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                JSONObject json;

                try {

                    json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        // Queues a clear before the item runnables are queued, so page 1 replaces
                        // the grid instead of extending it.
                        if (mReadMode == MODE_READ) {
                            if (!mAdapter.isEmpty()) {
                                // A null activity means the fragment is detached. Returning here
                                // skips the final runnable, so the loading flags and the dialog
                                // are not reset.
                                if (getActivity() == null) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mArticle.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        // The list arrives as a JSON array encoded inside a string field.
                        JSONArray jArr = new JSONArray(
                                json.getString("nearest_list"));
                        int nCnt = jArr.length();
                        // An empty list shows the err_no_list toast and leaves mCurrentPage and
                        // mIsEnd unchanged.
                        if (nCnt < 1) {
                            mRet = false;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i = 0; i < nCnt; i++) {
                                // Each text field is URL-decoded with the platform default
                                // charset, except the literal string "null", which becomes an
                                // empty string.
                                String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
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
                                // get my position
                                String sDistance = "";
                                // Distance is shown only when both the stored own position and the
                                // member's position are non-empty; otherwise the cell's distance
                                // text stays empty.
                                String myLatit = mPref.getString("latit", "");
                                String myLongit = mPref.getString("longit", "");
                                String youLatit = sLatit;
                                String youLongit = sLongit;
                                if (myLatit.length() > 0 && myLongit.length() > 0 &&
                                        youLatit.length() > 0 && youLongit.length() > 0) {
                                    Double distance = WNUtility.getDistanceFromGPS(Double.parseDouble(myLatit), Double.parseDouble(myLongit),
                                            Double.parseDouble(youLatit), Double.parseDouble(youLongit));
                                    // The result is divided by 1000 for kilometres. Formatting
                                    // with Locale.US keeps the "0.0" comparison reliable, and
                                    // anything under 0.05 km, such as 40 m, shows as 0.1.
                                    String dist = String.format(Locale.US, "%.1f", distance/1000);
                                    if (dist.equals("0.0")) {
                                        dist = "0.1";
                                    }
                                    // Kilometres are the default when the unit preference is
                                    // unset. For 2345 m the text is "2.3km", or 2.345 × 0.621 ≈
                                    // 1.456, giving "1.5miles". These lines use the default
                                    // locale, so the decimal separator can differ.
                                    if (mPref.getBoolean(SettingNotification.PREF_UNIT_METER, true)) {
                                        if (dist.equals("0.1")) {
                                            sDistance = dist+"km";
                                        } else {
                                            sDistance = String.format("%.1f%s", distance/1000, "km");
                                        }
                                    } else {
                                        if (dist.equals("0.1")) {
                                            sDistance = dist+"miles";
                                        } else {
                                            sDistance = String.format("%.1f%s", distance/1000*0.621, "miles");
                                        }
                                    }
                                }
                                // Declared final so the UI runnables below can capture it.
                                final Article item = new Article(sId, sName,
                                        sPhoto, sSwapped, sDistance);
                                // In refresh mode each item goes to index 0 in turn, so items a,
                                // b, c from the server end up as c, b, a above the old entries.
                                if (mReadMode == MODE_READ_REFRESH) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            // Read only after a non-empty list; these values drive the next
                            // MODE_READ_MORE page and stop scroll loading at the end.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    } else {
                        // A non-zero code shows the server's decoded message; mRet stays false
                        // from readArticle.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On transport failure the result string itself becomes the toast text.
                mRet = false;
                mErrMsg = result;
            }
            if (getActivity() == null) {
                return;
            }
            // Posted after every item runnable from the same callback, so it runs once the list is
            // fully updated.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag here lets the next scroll or pull start a new read.
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    // Hides the footer progress bar that readArticle showed for MODE_READ_MORE;
                    // for MODE_READ, stops the swipe spinner instead.
                    if (mReadMode == MODE_READ_MORE) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                    if (mReadMode == MODE_READ) {
                        mPullRefreshScrollView.setRefreshing(false);
                    }
                    if (!mRet) {
                        // mErrMsg is null when, for example, a JSONException stopped parsing.
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Loads the next page only when scrolling has stopped, no read is in flight, the last page has
     * not been reached and the last cell is visible. With 15 cells, a last visible position of 14
     * meets 14 >= 14 and triggers the read.
     */
    private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mIsLoading) return;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (mIsEnd) {
                        break;
                    }
                    int cnt = mAdapter.getCount();
                    if ((cnt > 0) && (mGrdArticle.getLastVisiblePosition() >= (cnt - 1))) {
                        // Set before the call so repeated idle events cannot queue a second read
                        // before the response arrives.
                        mIsLoading = true;
                        readArticle(MODE_READ_MORE);
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };

    /**
     * The cast requires the parent fragment to be a BaseContainerFragment; popping there returns
     * to the previous screen.
     */
    private View.OnClickListener onButtonClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener () {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Starts the dialog and a MODE_READ_MORE read only when the clicked position equals
            // the adapter's item count.
            if (position == mAdapter.getCount()) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
        }
    };

    /**
     * Starts one read and does not wait for it: the outcome arrives through onReadArticleComplete.
     * The return value is mRet as it stands when connect returns, and the callers shown ignore it.
     */
    private boolean readArticle(int nMode) {
        mReadMode = nMode;
	    // Set before every connect so this fragment's callback receives the response.
	    mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
	    if (mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
            // Empties the grid at once, so old cells disappear while page 1 loads.
            if (!mAdapter.isEmpty()) {
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else if (mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        } else if (mReadMode == MODE_READ_MORE) {
            // For mCurrentPage 2 the request asks for page "3". If mIsEnd is already true, no page
            // parameter is sent at all.
            mProgressbar.setVisibility(View.VISIBLE);
		    if (!mIsEnd)
		        mPostParam.put("page", ""+(mCurrentPage+1));
	    } else {
            mPostParam.put("page", "1");
        }

        // Uses the same preference keys the callback reads for its own position; a missing value
        // is sent as an empty string.
        String slatit = mPref.getString("latit", "");
        String slongit = mPref.getString("longit", "");
        mPostParam.put("latit", slatit);
        mPostParam.put("longit", slongit);
        // Page size: each request asks for 15 rows.
        mPostParam.put("offset_rows", "15");
        // Sends the credentials and parameters to the nearest-list endpoint; the reply goes to
        // onReadArticleComplete.
        mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/main/main_nearest", mPostParam);
	    return mRet;
	}

	/**
	 * Shows at most one cancellable spinner dialog; a second call while one is showing does
	 * nothing.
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
                    // Cancelling interrupts mThread if it is running and clears mProgDlg, so a
                    // later startProgressbar creates a new dialog.
                    if (mThread != null && mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }

    }
    
    /**
     * Safe to call repeatedly, because the null check makes later calls do nothing.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * Any result other than RESULT_OK only dismisses the dialog. SELECT_RANGE stores the filter
     * values and reloads page 1, and the camera and gallery codes fall through to the crop intent
     * below. A crop result opens SelfieWrite with the cropped file's path.
     */
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.i("main.onActivityResult", "requestCode="+requestCode+", resultCode="+resultCode+", data="+data);
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode != activity.RESULT_OK) {
            stopProgressbar();
            return;
        }
        switch(requestCode) {
            case SELECT_RANGE:
                startProgressbar();
                if (resultCode == activity.RESULT_OK) {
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
                if(data != null) {
                    // The picked image is copied into a new crop file whose URI replaces
                    // mPhotoUri, so the crop step reads and overwrites the copy rather than the
                    // picked file.
                    mPhotoUri = data.getData();
                    File original_file = getImageFile(mPhotoUri);
                    mPhotoUri = WNUtility.createSaveCropFile();
                    File cpoy_file = new File(mPhotoUri.getPath());

                    WNUtility.copyFile(original_file, cpoy_file);
                }
                break;
            case CROP_FROM_CAMERA:
                // The bitmap is decoded only for logging; SelfieWrite receives the path as
                // "crop_path".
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

        // Camera and gallery results go on to the crop screen
        if(mPhotoUri == null) {
            // Reached only from the camera and gallery cases, after their break.
            Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
            return;
        }
        // Requests a square 1:1 crop scaled to 300 by 300 and written back to mPhotoUri; the
        // result returns with CROP_FROM_CAMERA.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mPhotoUri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        //Output 300 x 300 size image
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, CROP_FROM_CAMERA);
	}

    /**
     * Holds the image URI between the gallery or camera step and the crop result.
     */
    private Uri mPhotoUri = null;

    /**
     * Resolves a content URI to a file path through the DATA column. A null URI queries the whole
     * external images table, where the newest-first sort makes the first row the most recently
     * modified image. Returns null when the cursor is null or has no rows.
     */
    private File getImageFile(Uri uri) {

    	if(uri == null) {
    		uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	}
    	
    	String[] projection = { MediaStore.Images.Media.DATA };
    	Cursor mCursor = getActivity().getContentResolver().query(uri,
			      projection,
			      null,
			      null,
			      MediaStore.Images.Media.DATE_MODIFIED + " desc");
    	
    	if(mCursor == null || mCursor.getCount() < 1) {
    		if (mCursor != null) {
    			mCursor.close();
    		}
    		return null; // no cursor or no record
    	}
    	
    	int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    	// Only the first row is read: the single matching item, or the newest image in the
    	// fallback case.
    	mCursor.moveToFirst();
    	
    	String path = mCursor.getString(column_index);
    	
    	if ( mCursor !=null ) {
            mCursor.close();
            mCursor = null;
        }
    	
    	return new File(path);
    }
    
    /**
     * One grid entry built by the callback. Distance is already formatted text and may be empty.
     */
    class Article {
    	Article(String sId, String sName, String sPhoto,
                       String sSwapped, String sDistance) {
            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Swapped = sSwapped;
            Distance = sDistance;
        }
		String Id;
		String Name;
		String Photo;
		String Swapped;
		String Distance;
	}

	/**
	 * Wraps the same list instance as mArticle, so the fragment changes the data and this adapter
	 * only renders it.
	 */
	class ArticleAdapter extends BaseAdapter {

		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;
		
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext=context;
			 Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 arSrc=aarSrc;
			 layout=alayout;
		}
		@Override
		public int getCount() {
			return arSrc.size();
		}

        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }

		@Override
		public Object getItem(int position) {
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
			final int pos = position;	// For OnClick
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.imgIcon);
                convertView.setTag(holder);
			} else {
                holder = (ViewHolder)convertView.getTag();
            }
            String sPic = arSrc.get(position).Photo;
            // Images show rounded with a corner radius of 300, use a placeholder while loading,
            // and are cached on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(300))
                    .showImageOnLoading(R.drawable.photo_round_frame)
                    .cacheOnDisc(true)
                    .build();
            // Update only the changes on the screen
            if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
                // An empty photo field, or one that is the literal "null", shows the default
                // drawable instead of starting a load.
                if (sPic.length() < 1 || sPic.equals("null")) {
                    holder.img.setImageResource(R.drawable.empty350_m);
                } else {
                    ImageLoader.getInstance()
                            .displayImage(sPic, holder.img, options);
                }
                // Records the URL now on this cell so the next bind with the same URL skips the
                // reload.
                holder.img.setTag(sPic);
            }

            holder.img.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
			// The position is captured as final, so a tap opens ProfileView with the "fid" and
			// "nick" of the entry this cell was last bound to.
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
	    	
			// Name and distance are set on every bind because a recycled cell would otherwise keep
			// the previous entry's text.
			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
            txtName.setText(arSrc.get(position).Name);
            TextView txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
            txtDistance.setText(arSrc.get(position).Distance);
			
            return convertView;
		}

	}

    /*
    * Fragment
    */
    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }
    /**
     * Same as replaceSlideFragment but also passes a tag to the parent container.
     */
    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
