/*
 * A fragment that shows a paged grid of photos from members the user follows and lets the user
 * pull to refresh or scroll for more. onCreateView wires the title buttons, grid, adapter and
 * swipe layout, then reads the stored access key and starts the first load. readArticle fills
 * mPostParam and posts it through mHttpPost. onReadArticleComplete parses the JSON reply into
 * Article items and changes mArticle on the UI thread, using the shared mReadMode to decide
 * whether to clear, prepend or append. onActivityResult copies a picked gallery image, sends it to
 * a square crop, and hands the cropped file to SelfieWrite.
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

public class MainFollowingList extends Fragment {
    /**
     * Member id taken from the part of the stored access key before the comma; sent with every
     * request.
     */
    private String mID = null;
    /**
     * Same list instance the adapter reads from (passed in at creation), so every change is
     * followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<MainFollowingList.Article> mArticle = null;
    private MainFollowingList.ArticleAdapter mAdapter = null;
    private GridView mGrdArticle = null;
    private Button mBtnBack = null;
    private Button mBtnList1 = null;
    private Button mBtnList2 = null;
    private LinearLayout mLayTitle = null;
    private TextView mTxtTitle = null;
    private ProgressBar mProgressbar = null;

    /**
     * Request codes for onActivityResult; a gallery or camera result leads to a crop request, and
     * the crop result comes back under CROP_FROM_CAMERA.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;
    //-- Read Mode ---------------------------------------
    private final int MODE_NONE = 99;
    /**
     * Read modes: MODE_READ clears and loads page 1, MODE_READ_REFRESH loads page 1 and prepends,
     * MODE_READ_MORE appends the next page.
     */
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    /**
     * Mode of the latest request, read by the reply callback; a new readArticle overwrites it
     * before an earlier reply is handled.
     */
    private int mReadMode = MODE_NONE;

    private WNHttpPost mHttpPost = null;
    private Activity mContext = null;
    private Thread mThread = null;
    private String mErrMsg;
    /**
     * Set by the reply callback, true only after a non-empty list was parsed; decides whether an
     * error toast is shown.
     */
    private boolean mRet = false;
    /**
     * Second comma-separated part of the stored access key, sent with each request.
     */
    private String mAccessKey = null;

    /**
     * Reused for every request and cleared at the start of readArticle.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private ProgressDialog mProgDlg = null;
    private SharedPreferences mPref = null;

    /**
     * Page number the server last reported; MODE_READ_MORE asks for this plus one.
     */
    private int mCurrentPage = 0;
    /**
     * True while a scroll-triggered page load is running; cleared in the callback's final UI
     * block, and the swipe and scroll listeners do nothing while it is set.
     */
    private boolean mIsLoading = false;
    /**
     * Server's "b_end" flag from the last successful reply; once true, scrolling to the bottom no
     * longer loads pages.
     */
    private boolean mIsEnd = false;
    private boolean mIsMember = false;

    /**
     * Grid cell image size; width and height are both a third of the screen width, so cells are
     * square, e.g. 1080 px wide gives 360 x 360.
     */
    private int mIVWidth;
    private int mIVHeight;
    private int mLCDWidth;
    private int mLCDHeight;
    SwipeRefreshLayout mPullRefreshScrollView;
    /**
     * After a gallery pick this holds the copy made for cropping, which the crop also writes its
     * output to.
     */
    private Uri mPhotoUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mainfollowinglist, container, false);
        // Obtain the shared Tracker instance.
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        // Sends a screen-view hit under this screen name each time the view is created.
        t.setScreenName("Main Following List");
        t.send(new HitBuilders.AppViewBuilder().build());
        mContext = getActivity();
        // One poster for the fragment's lifetime; readArticle sets its completion listener before
        // each request.
        mHttpPost = new WNHttpPost(getActivity());
        //--- Title Layout--------------------------------------------------------------------
        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.main_title_following_selfies);
        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        mBtnList1 = (Button) view.findViewById(R.id.btnList1);
        mBtnList1.setOnClickListener(onButtonClick);
        mBtnList1.setVisibility(View.VISIBLE);
        mBtnList2 = (Button) view.findViewById(R.id.btnList2);
        mBtnList2.setOnClickListener(onButtonClick);
        // Only the first list button is shown; it switches to the exchange view.
        mBtnList2.setVisibility(View.GONE);
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
        mArticle = new ArrayList<MainFollowingList.Article>();
        mAdapter = new MainFollowingList.ArticleAdapter(getActivity(), R.layout.main_followinglist_cell, mArticle);
        mGrdArticle = (GridView) view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        // The scroll listener loads more pages when the grid comes to rest at its last cell.
        mGrdArticle.setOnScrollListener(OnGridScroll);

        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // While a page load is running, the swipe spinner is stopped at once and no second
                // request is sent.
                if (mIsLoading) {
                    mPullRefreshScrollView.setRefreshing(false);
                    return;
                }
                // A swipe uses MODE_READ, which empties the grid and reloads page 1.
                readArticle(MODE_READ);
            }
        });
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
        String sKey = WNUtility.getAccessKey(getActivity());
        // With no stored key the login screen is opened; mID and mAccessKey stay null and the load
        // below still runs.
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
        } else {
            // The key is "id,key", e.g. "42,abc" gives mID "42" and mAccessKey "abc"; it must
            // contain a comma.
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            mIsMember = true;
        }
        //----- 디스플레이의 해상도를 구한다.-------------------------------------------------------------
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // mLCDWidth holds a third of the width and mLCDHeight the full screen height in pixels.
        mLCDWidth = dm.widthPixels / 3;
        mLCDHeight = dm.heightPixels;
        mIVWidth = dm.widthPixels / 3;
        mIVHeight = dm.widthPixels / 3;
        //----------------------------------------------------------------------------------
        mGrdArticle.setVisibility(View.VISIBLE);
        // The blocking spinner covers the first load and is dismissed in the reply callback.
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
        // Dismisses any spinner left open so it does not stay up while the fragment is stopped.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    //**********************************************************************************************
    private boolean readArticle(int nMode) {
        // Records the mode for the callback, points the poster at onReadArticleComplete, resets
        // the result fields, builds the page parameters and posts them; the reply arrives later in
        // the callback.
        mReadMode = nMode;
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // A full reload empties the grid right away; the callback clears again if items were added
        // meanwhile.
        if (mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
            if (mAdapter.isEmpty()==false) {
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        } else if(mReadMode == MODE_READ_REFRESH) {
            // A refresh keeps current items and asks for page 1, whose items the callback inserts
            // at the top.
            mPostParam.put("page", "1");
        } else if(mReadMode == MODE_READ_MORE) {
            // Shows the footer progress bar; after the last page no "page" value is sent, only
            // "offset_rows".
            mProgressbar.setVisibility(View.VISIBLE);
            if(!mIsEnd)
                mPostParam.put("page", "" + (mCurrentPage+1));
        }
        else{
            mPostParam.put("page", "1");
        }
        // Page size sent with every request: 15 rows.
        mPostParam.put("offset_rows", "15");
        mHttpPost.connect(mID, mAccessKey, "https://api.photo-share.example/main/main_following", mPostParam);
        // Returns mRet as it stands when connect returns; no caller in this class uses the value.
        return mRet;
    }

    public void startProgressbar() {
        // Only one dialog exists at a time; a second call while it shows does nothing.
        if(mProgDlg == null) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts the thread held in mThread if it is still running, and
                    // clears the dialog reference so a later call can create a new one.
                    if(mThread != null && mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }

    public void stopProgressbar() {
        // Safe to call repeatedly; does nothing when no dialog is showing.
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent;
        mPref.edit();
        // Any result other than OK, including a cancelled crop, just dismisses the spinner.
        if(resultCode != Activity.RESULT_OK) {
            stopProgressbar();
            return;
        }
        switch(requestCode) {
            // A camera result changes nothing here and goes on to the crop with the current
            // mPhotoUri.
            case PHOTO_FROM_CAMERA:
                break;
            case PHOTO_FROM_GALLERY:
                // Resolves the picked image to a file, makes a new crop file and copies the image
                // into it, so the crop writes to the copy.
                if (data != null) {
                    mPhotoUri = data.getData();
                    File original_file = getImageFile(mPhotoUri);
                    mPhotoUri = WNUtility.createSaveCropFile();

                    File cpoy_file = new File(mPhotoUri.getPath());
                    WNUtility.copyFile(original_file, cpoy_file);

                }
                break;
            // The cropped file's path goes to SelfieWrite as "crop_path"; returning here avoids
            // starting another crop.
            case CROP_FROM_CAMERA: {

                final String _filePath = mPhotoUri.getPath();
                // The decoded bitmap is only logged.
                Bitmap _photo = BitmapFactory.decodeFile(_filePath);
                WNUtility.log("path : " + _filePath);
                WNUtility.log("photo : " + _photo);
                Intent it = new Intent(mContext, SelfieWrite.class);
                it.putExtra("crop_path", _filePath);
                startActivity(it);
                return;
            }
            default:
                return;
        }
        // If no image location is known, a toast reports an invalid image file.
        if(mPhotoUri == null) {
            Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
        } else {
            //-- start cropping activity for pre-acquired image saved on the device----
            intent = new Intent("com.android.camera.action.CROP");
            // Requests a 1:1 crop scaled to 300 x 300, saved back to mPhotoUri; the result returns
            // as CROP_FROM_CAMERA.
            intent.setDataAndType(mPhotoUri, "image/*");
            intent.putExtra("output", mPhotoUri);  // save to original path
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            startActivityForResult(intent, CROP_FROM_CAMERA);

        }
    }

    /**
     * Looks up the file path in the media DATA column; with a null URI it queries all external
     * images, newest first, so the first row is the latest image. Returns null when the query
     * gives no cursor or no rows.
     */
    private File getImageFile(Uri uri)
    {
        File file = null;
        String[] projection = { MediaStore.Images.Media.DATA };

        if(uri == null)
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null,
                null, MediaStore.Images.Media.DATE_MODIFIED+" desc");
        if(mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();

            String path = mCursor.getString(column_index);
            if (mCursor != null) {
                mCursor.close();
            }
            file = new File(path);
        }
        return file;
    }
    /**
     * These helpers delegate to the parent fragment, which must be a BaseContainerFragment for the
     * cast to succeed.
     */
    private void replaceFragment(Fragment fragment){
        ((BaseContainerFragment)getParentFragment()).replaceFragment(fragment, true);
    }
    private void replaceSlideFragment(Fragment fragment){
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }
    private void replaceSlideFragmentTag(Fragment fragment, String tag){
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }

    //**********************************************************************************************
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        // Called by WNHttpPost with the raw reply; all list and view changes are posted with
        // runOnUiThread, and each post is skipped once the fragment has no activity.
        @Override
        public void onResult(boolean bSuccess, String result) {
            if(bSuccess){
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    // Code 0 means success; any other code shows the decoded "msg" text.
                    if(nCode == 0) {
                        // A full reload clears items added since the request was sent, so the new
                        // page 1 is not shown after them.
                        if(mReadMode == MODE_READ && mAdapter.isEmpty()==false) {
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mArticle.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // "following_list" is read as a string and parsed as a JSON array.
                        JSONArray jArr = new JSONArray(json.getString("following_list"));
                        int nCnt = jArr.length();
                        // An empty list shows err_no_list and leaves mCurrentPage and mIsEnd
                        // unchanged.
                        if(nCnt < 1) {
                            mRet = false;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for(int i=0; i<nCnt; i++) {
                                String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));

                                String sName = jArr.getJSONObject(i).getString("name");
                                // The literal text "null" becomes an empty string; other names are
                                // URL-decoded.
                                if(sName.equals("null") == false)
                                    sName = URLDecoder.decode(sName);
                                else
                                    sName = "";

                                String sPhoto = jArr.getJSONObject(i).getString("image");
                                // Image paths are decoded and passed to convertPicPath with 200;
                                // "null" becomes empty, which the adapter shows as a placeholder.
                                if(sPhoto.equals("null") == false)
                                    sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
                                else
                                    sPhoto = "";

                                int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");

                                String sKind = jArr.getJSONObject(i).getString("kind");

                                String sLikes = jArr.getJSONObject(i).getString("st_likes");
                                if(sLikes.equals("null") == false)
                                    sLikes = URLDecoder.decode(sLikes);
                                else
                                    sLikes = "";

                                String sComments = jArr.getJSONObject(i).getString("st_comments");
                                if(sComments.equals("null") == false)
                                    sComments = URLDecoder.decode(sComments);
                                else
                                    sComments = "";

                                String sRegDate = jArr.getJSONObject(i).getString("reg_date");
                                // Unlike the other fields, a "null" date is kept as the text
                                // "null".
                                if(sRegDate.equals("null") == false)
                                    sRegDate = URLDecoder.decode(sRegDate);
                                final MainFollowingList.Article item = new MainFollowingList.Article(sId, sName, sPhoto, sPhotoId, sKind, sLikes, sComments, sRegDate);
                                // On refresh each item is inserted at index 0, so a reply of A, B,
                                // C shows as C, B, A above the old items; items already in the
                                // list are not filtered out.
                                if(mReadMode == MODE_READ_REFRESH) {
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                            }
                            // The next MODE_READ_MORE request asks for this page plus one.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    } else {
                        // The server message is URL-decoded; mRet stays false from readArticle, so
                        // it is shown as a toast.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A parse failure leaves mRet false and mErrMsg unset, so the generic error
                    // toast is shown.
                    e.printStackTrace();
                }
            } else {
                mRet = false;
                mErrMsg = result;
            }
            // The final UI step ends the loading state: it clears mIsLoading, dismisses the
            // dialog, hides the footer bar after MODE_READ_MORE and stops the swipe spinner after
            // MODE_READ.
            if(getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    if(mReadMode == MODE_READ_MORE)
                        mProgressbar.setVisibility(View.GONE);
                    if(mReadMode == MODE_READ)
                        mPullRefreshScrollView.setRefreshing(false);
                    if(!mRet) {
                        // Falls back to the generic error text when no message was set.
                        if(mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    //**********************************************************************************************
    private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // On coming to rest, loads the next page when the last cell is visible, e.g. with 15
            // items, last visible position 14 triggers it; cnt > 0 keeps an empty grid from
            // triggering.
            if(mIsLoading)
                return;
            switch(scrollState) {
                case SCROLL_STATE_IDLE:
                    if(mIsEnd)
                        return;
                    int cnt = mAdapter.getCount();
                    if(cnt > 0 && mGrdArticle.getLastVisiblePosition() >= cnt-1) {
                        mIsLoading = true;
                        readArticle(MODE_READ_MORE);
                    }
                    break;
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    };

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back pops this fragment; the list button pops it and then opens
            // MainFollowingListExchange through the parent container.
            switch (v.getId()) {
                case R.id.btnBack:
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
                case R.id.btnList1:
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    Fragment MainFollowingListExchangefragment = new MainFollowingListExchange();
                    replaceFragment(MainFollowingListExchangefragment);
                    break;
            }
        }
    };
    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Acts only when the clicked position equals the item count, then shows the spinner
            // and loads the next page.
            if(position == mAdapter.getCount()) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
        }

    };
    //**********************************************************************************************
    class Article {
        String Id;
        String Name;
        String Photo;
        int PhotoId;
        String Kind;
        String Likes;
        String Comments;
        String RegDate;
        /**
         * One grid cell's values: Id is the member id as text, PhotoId the numeric photo id, and
         * Kind "2" marks a video.
         */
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
    //**********************************************************************************************
    class ArticleAdapter extends BaseAdapter {
        Context mainContext;
        LayoutInflater Inflater;
        /**
         * Same list object as mArticle, so getItem reading mArticle and the other methods reading
         * arSrc see the same items.
         */
        ArrayList<MainFollowingList.Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<MainFollowingList.Article> aarSrc) {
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
        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }
        /**
         * Uses the position as the item id.
         */
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses recycled cells through ViewHolder and binds the image, video marker, size, click
         * handler and texts for the given position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final int pos = position;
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
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo_frame)
                    .cacheOnDisc(true)
                    .build();
            // The URL last shown is stored as the image's tag, so a recycled cell reloads only
            // when the URL changes; an empty or "null" URL shows the selfie350 placeholder.
            if(holder.img.getTag()==null || holder.img.getTag().equals(sPic)==false) {
                if(sPic.length() < 1 || sPic.equals("null")) {
                    holder.img.setImageResource(R.drawable.selfie350);
                } else {
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                }
                holder.img.setTag(sPic);
            }

            // Kind "2" shows the play overlay; INVISIBLE hides it but keeps its space in the
            // layout.
            if(arSrc.get(position).Kind.equals("2")) {
                holder.videoplay.setVisibility(View.VISIBLE);
            } else {
                holder.videoplay.setVisibility(View.INVISIBLE);
            }
            // Gives each cell the square size computed in onCreateView.
            holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a photo opens SubMainList with main_mode "1", the member id as "fid"
                    // and the photo id as "pid"; pos is captured so the handler uses this cell's
                    // position.
                    Fragment SubMainListfragment = new SubMainList();
                    Bundle SubMainListbundle = new Bundle();
                    SubMainListbundle.putString("main_mode", "1");
                    SubMainListbundle.putString("fid", arSrc.get(pos).Id);
                    SubMainListbundle.putString("pid", Integer.toString(arSrc.get(pos).PhotoId));
                    SubMainListfragment.setArguments(SubMainListbundle);
                    replaceSlideFragment(SubMainListfragment);
                }
            });
            // The text views are looked up on every call rather than kept in the holder.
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
     * Static so a holder keeps no reference to the fragment; it is stored as the cell view's tag.
     */
    static class ViewHolder {
        ImageView img;
        ImageView videoplay;
    }
}
