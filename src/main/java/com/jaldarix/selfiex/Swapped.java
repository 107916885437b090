/*
 * Shows, inside a parent BaseContainerFragment, the users returned by the swapped endpoint for the
 * profile id passed as argument "fid", with paging, pull-to-refresh, follow toggles and the entry
 * points of the selfie swap flow. readArticle posts a page request through mHttpPost, and
 * onReadArticleComplete parses the JSON, adds Article rows to mArticle on the UI thread and
 * updates the paging state that the scroll listener reads to ask for the next page. Row buttons in
 * ArticleAdapter call addFollow, addFollowing or SelfieswapCheck, whose handlers share mRet,
 * mErrMsg and mPostParam with the list request, so each starter resets them before connecting. The
 * swap check handler picks a dialog or opens the camera screen, and onActivityResult turns a
 * captured or picked photo into a 300 by 300 square crop before opening the screen that uses it.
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

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be created with an arguments Bundle holding "fid"; onCreateView reads getArguments()
 * without a null check.
 */
public class Swapped extends Fragment {
    // 변수 선언
    private Activity mContext;
    /**
     * Serves only the list request; follow, unfollow and swap check each create their own
     * WNHttpPost, so their listeners do not replace this one.
     */
    private WNHttpPost mHttpPost;
    // 보더 변수
    private String mID;
    private String mAccessKey;
    /**
     * Error text shared by all response handlers; when it is null at display time they toast the
     * generic error string instead.
     */
    private String mErrMsg;
    // 리스트
    private ListView mListSwapped;
    SwipeRefreshLayout mPullRefreshScrollView;
    private ArrayList<Article> mArticle;
    private ArticleAdapter mAdapter;

    // Pull to Refresh 리스트
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;

    /**
     * Written by readArticle and read by onReadArticleComplete, so it always reflects the most
     * recent read started, not necessarily the one whose response is being handled.
     */
    private int mReadMode = MODE_NONE;

    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private TextView mTxtAlert;
    private Button mBtnBack;
    private ProgressBar mProgressbar;

    /**
     * Request codes come in pairs: a capture step (10, 11 or 15, with gallery pick 12 sharing the
     * path of 11) leads to a crop started with the matching crop code (14, 13 or 16).
     */
    private final int SELFIESWAP_FROM_CAMERA = 10;
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 13;
    private final int SELFIESWAP_CROP_FROM_CAMERA = 14;
    private final int SELFIESWAPACCEPT_FROM_CAMERA = 15;
    private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;

    /**
     * Success flag shared by the list, follow, unfollow and swap check handlers; each starter sets
     * it false before connecting and the handlers set it true only on code 0.
     */
    private boolean mRet = false;
    /**
     * Id of the profile whose swapped list is shown; sent as mem_id with each page request.
     */
    private String mFID = "";

    /**
     * Target user of the current swap check, set by the row's swap buttons and reused by the
     * camera starts, the crop results and the accept message.
     */
    private String mSFID = "";
    private String mSFNAME = "";
    private int mPWidth;
    private int mPHeight;

    /**
     * One map reused by every request starter, cleared before each fill.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    /**
     * Starts true, so scrolling requests no further page until a non-empty response reports b_end
     * false.
     */
    private boolean mIsEnd = true;
    private SharedPreferences mPref = null;

    /**
     * Last page number reported by the server; the next MODE_READ_MORE request asks for this plus
     * one.
     */
    private int mCurrentPage = 0;
    /**
     * Guards the scroll listener against a second page request while one is running; cleared in
     * the list handler's UI step.
     */
    private boolean mIsLoading = false;
    private int mPos;

    /**
     * File of the image being cropped; the crop action reads from and writes back into this same
     * Uri.
     */
    private Uri mPhotoUri = null;

    /**
     * Builds the view, sends one screen view hit and, when an access key is stored, wires the
     * list, adapter, swipe refresh and scroll listeners before starting the first page read under
     * the spinner dialog. Without a key it opens Login and returns the inflated view with the
     * other fields left null, which is why onResume checks mPref before use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swapped, container, false);
        // Get tracker.
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);

        // Set screen name.
        // Where path is a String representing the screen name.
        t.setScreenName("Swapped List");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());


        // The "fid" argument becomes the mem_id sent with every page request.
        mFID = getArguments().getString("fid");
        // 액세스키 얻어서 분당내기
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
            // 로그인 되어 있지 않으면 로그인 창으로 이동한다.
            Intent login = new Intent(getActivity(), Login.class);
            startActivity(login);
            return view;
        }
        // The stored key has the form "<id>,<key>": for "u7,abc", mID is "u7" and mAccessKey is
        // "abc". A key without a comma makes aUI[1] throw ArrayIndexOutOfBoundsException.
        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());

        // Same preferences file in which onResume and showSelfieswapAlert read and write their
        // flags.
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.profile_swapped);
        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Both sides come from the same value 62, so the profile picture is square; getView
        // applies this size to every row.
        mPWidth = WNUtility.DPFromPixel(mContext, 62); // 화면의 사이즈에 따라 이미지 사이즈를 조절
        mPHeight = WNUtility.DPFromPixel(mContext, 62);

        mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
        mListSwapped = (ListView) view.findViewById(R.id.listSwapped);


        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        // This bar is the footer indicator for MODE_READ_MORE only; the first load uses the
        // ProgressDialog started below.
        mProgressbar.setVisibility(View.GONE); // 프로그래스 바를 안보이게 함

        mArticle = new ArrayList<Article>(); // 배열 선언
        // mArticle is handed over as the adapter's arSrc, so the fragment and the adapter work on
        // one list.
        mAdapter = new ArticleAdapter(getActivity(), R.layout.swapped_cell, mArticle); // 어댑터 설정
        mListSwapped.setAdapter(mAdapter); // 리스트 어댑터 적용
        mListSwapped.setOnScrollListener(OnListScroll); // 스크롤 리스너 적용

        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        // A swipe reloads with MODE_READ, which clears the list and asks for page 1; the response
        // handler stops the swipe spinner only for that mode.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { // 새로고침 리스너 적용
            @Override
            public void onRefresh() {
                readArticle(MODE_READ); // 새로고침 수행
            }
        });

        // The dialog is dismissed by stopProgressbar in the list handler's UI step, or by onStop.
        startProgressbar();
        readArticle(MODE_READ); // 글 읽기 함수 수행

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
        // Dismissing here keeps the dialog from outliving the visible fragment; a response
        // arriving later finds mProgDlg null and stopProgressbar does nothing.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPref is null when onCreateView returned early for a missing login. When the flag is
        // true the list reloads from page 1 and the flag is cleared, so one set of the flag causes
        // one reload.
        if(mPref != null && mPref.getBoolean("b_selfieswap_update", false)) { // 공유 환경설정 옵션으로 새로고침 확인
            readArticle(MODE_READ); // 새로고침 수행
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("b_selfieswap_update", false);
            editor.commit(); // 값 저장
        }
    }

    /**
     * Handles three two-step photo flows keyed by request code: a capture code or gallery pick
     * launches the system crop action on mPhotoUri, and the matching crop code opens the screen
     * that uses the cropped file. The plain photo flow ends in SelfieWrite, the swap request flow
     * in SwapRequest with "swap_order" "1", and the swap accept flow in SwapAccept with
     * "swap_order" "2".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SharedPreferences.Editor editor1 = mPref.edit();

        switch (requestCode) {
            // The picked image is resolved to a file path and copied into a new file from
            // WNUtility.createSaveCropFile, so the crop writes to the copy and not to the gallery
            // original. There is no break after this block, so control continues into the
            // PHOTO_FROM_CAMERA case, which crops the copy; with null data, mPhotoUri keeps its
            // earlier value.
            case PHOTO_FROM_GALLERY:
                if (data != null) {
                    mPhotoUri = data.getData(); // 이미지 uri를 받음
                    File original_file = getImageFile(mPhotoUri);
                    mPhotoUri = WNUtility.createSaveCropFile();
                    File cpoy_file = new File(mPhotoUri.getPath());
                    WNUtility.copyFile(original_file, cpoy_file); // 이미지 이동
                }
                // 갤러리 코드 추가해야함
            case PHOTO_FROM_CAMERA:
                // 카메라 코드 시작
                if (mPhotoUri == null) {
                    // With no file to crop, the toast ends this flow without starting the crop.
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    break;
                }

                // outputX and outputY of 300 with aspect 1:1 ask for a 300 by 300 square; the
                // result returns as CROP_FROM_CAMERA.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(mPhotoUri, "image/*");

                intent.putExtra("output", mPhotoUri);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, CROP_FROM_CAMERA);
                // 카메라 끝
                break;
            case CROP_FROM_CAMERA:
                // 카메라 크롭 시작
                String sphoto_path = mPhotoUri.getPath(); // 이미지 패스를 얻음
                // The decoded bitmap is only logged, so a null from decodeFile does not stop the
                // hand-off; SelfieWrite receives just the path.
                final Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path); // 비트맵을 이미지
                WNUtility.log("path : " + sphoto_path);
                WNUtility.log("photo : " + sphoto);
                // 카메라 크롭 끝
                Intent itm = new Intent(mContext, SelfieWrite.class);
                itm.putExtra("crop_path", sphoto_path);
                startActivity(itm);
                break;
            // Same crop step as the photo flow, but its result returns as
            // SELFIESWAP_CROP_FROM_CAMERA so the cropped file goes to the swap request screen.
            case SELFIESWAP_FROM_CAMERA:
                // 슬리프 스와프 실행
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent itintend = new Intent("com.android.camera.action.CROP");
                itintend.setDataAndType(mPhotoUri, "image/*");

                itintend.putExtra("output", mPhotoUri);
                itintend.putExtra("outputX", 300);
                itintend.putExtra("outputY", 300);
                itintend.putExtra("crop", "true");
                itintend.putExtra("aspectX", 1);
                itintend.putExtra("aspectY", 1);
                startActivityForResult(itintend, SELFIESWAP_CROP_FROM_CAMERA);
                // 슬리프 스와프 실행 끝
                break;
            case SELFIESWAP_CROP_FROM_CAMERA:
                // selfieswap 카메라 크롭 시작
                String photo_path = mPhotoUri.getPath(); // 이미지 패스를 얻음
                final Bitmap photo = BitmapFactory.decodeFile(photo_path); // 비트맵을 이미지
                WNUtility.log("path : " + photo_path);
                WNUtility.log("photo : " + photo);
                // 카메라 크롭 끝
                Intent it = new Intent(mContext, SwapRequest.class);
                it.putExtra("crop_path", photo_path);
                it.putExtra("fid", mSFID);
                it.putExtra("swap_order", "1");
                startActivity(it);
                break;
            // Accept variant of the crop step; its result returns as
            // SELFIESWAPACCEPT_CROP_FROM_CAMERA.
            case SELFIESWAPACCEPT_FROM_CAMERA:
                // 슬리프 스와프 실행
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent itintends = new Intent("com.android.camera.action.CROP");
                itintends.setDataAndType(mPhotoUri, "image/*");

                itintends.putExtra("output", mPhotoUri);
                itintends.putExtra("outputX", 300);
                itintends.putExtra("outputY", 300);
                itintends.putExtra("crop", "true");
                itintends.putExtra("aspectX", 1);
                itintends.putExtra("aspectY", 1);
                startActivityForResult(itintends, SELFIESWAPACCEPT_CROP_FROM_CAMERA);
                // 슬리프 스와프 실행 끝
                break;
            case SELFIESWAPACCEPT_CROP_FROM_CAMERA:
                String photo_paths = mPhotoUri.getPath(); // 이미지 패스를 얻음
                final Bitmap photos = BitmapFactory.decodeFile(photo_paths); // 비트맵을 이미지
                WNUtility.log("path : " + photo_paths);
                WNUtility.log("photo : " + photos);
                // 카메라 크롭 끝
                Intent its = new Intent(mContext, SwapAccept.class);
                its.putExtra("crop_path", photo_paths);
                its.putExtra("fid", mSFID);
                its.putExtra("swap_order", "2");
                startActivity(its);
                break;
        }
    }

/**
 * Returns the file behind a media Uri by reading its DATA column. With a null uri it queries the
 * whole external image collection, and the DATE_MODIFIED desc order makes the first row the most
 * recently modified image. Returns null when the query gives no cursor or no rows, closing the
 * cursor on both paths.
 */
private File getImageFile(Uri uri) {
    File file = null;

    String[] projection = { MediaStore.Images.ImageColumns.DATA};

    if(uri == null)
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");

    if(mCursor == null||mCursor.getCount()<1) {
        if (mCursor != null) mCursor.close();
        return null;
    }

    int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
    mCursor.moveToFirst();

    String path = mCursor.getString(column_index);

    if(mCursor!=null) {
        mCursor.close();
        mCursor = null;
    }
    file = new File(path);

    return file;
}

    /**
     * Items are added to mArticle through runOnUiThread, so the list is only changed on the UI
     * thread. Every item is posted before the final runnable, so the final notifyDataSetChanged
     * there sees the whole page.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);

                    // Only code 0 counts as success; any other code takes the server's URL-decoded
                    // "msg" and leaves mRet false, so the UI step toasts it.
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        JSONArray jArr = json.getJSONArray("swapped_list");
                        int nCnt = jArr.length();
                        // An empty page still counts as success: mRet is true, so err_no_list is
                        // not toasted, and mCurrentPage and mIsEnd keep their previous values. The
                        // UI step then shows mTxtAlert if the adapter has no rows.
                        if (nCnt < 1) {
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i = 0; i < nCnt; i++) // 목록 데이터 파싱
                            {
                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                                String sID = jRUser.getString("mem_id");
                                // Fields arrive URL-encoded; the literal string "null" is kept as
                                // is for id, name and city, while for image and country it becomes
                                // an empty string.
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
                                String sCity = jRUser.getString("city");
                                if (!sCity.equals("null")) {
                                    sCity = URLDecoder.decode(sCity);
                                }
                                String sCountry = jRUser.getString("country");
                                if (!sCountry.equals("null")) {
                                    sCountry = URLDecoder.decode(sCountry);
                                } else {
                                    sCountry = "";
                                }

                                // checkswapped "0", "1" or "2" selects which swap button getView
                                // shows; checkfollow selects the follow or following button.
                                String sCheckSwapped = jRUser.getString("checkswapped");
                                boolean sCheckFollow = jRUser.getBoolean("checkfollow");

                                final Article item = new Article(sID, sName, sImg, sCity, sCountry, sCheckSwapped, sCheckFollow);// 속성별로 String을 Article에 datalist생성
                                // In refresh mode each item is inserted at index 0, so a page A,
                                // B, C ends up as C, B, A at the top of the list; the other modes
                                // append in server order.
                                if (mReadMode == MODE_READ_REFRESH) {
                                    // A detached fragment returns here, skipping the remaining
                                    // items and the final UI step.
                                    if ((getActivity() == null)) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if ((getActivity() == null)) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                            // Set only after a non-empty page: "page" is the base for the next
                            // MODE_READ_MORE request, and "b_end" true stops the scroll listener
                            // from asking for more.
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
                // A transport failure passes its text as result, which becomes the toast message.
                mRet = false;
                mErrMsg = result;
            }
            if ((getActivity() == null)) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Clearing mIsLoading here lets the scroll listener load again; the dialog,
                    // footer bar and swipe spinner are stopped according to mReadMode.
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    if (mReadMode == MODE_READ_MORE) mProgressbar.setVisibility(View.GONE);
                    // Only MODE_READ stops the swipe spinner, since the swipe listener reads with
                    // that mode.
                    if (mReadMode == MODE_READ) {
                        mPullRefreshScrollView.setRefreshing(false);
                    }
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // On success the empty-state text shows only when the list has no rows
                        // after this response.
                        if (mAdapter.getCount() < 1) {
                            mTxtAlert.setVisibility(View.VISIBLE);
                        } else {
                            mTxtAlert.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    };

    /**
     * mRet is set only for code 0. On failure a toast is shown and the row that the click handler
     * switched is switched back.
     */
    WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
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
            } else
                mErrMsg = result;

            if ((getActivity() == null)) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        // mFollowPos is the position of the latest follow click; the bounds check
                        // covers a list cleared or shortened by a reload since then.
                        if (mFollowPos < mArticle.size()) {
                            mArticle.get(mFollowPos).CheckFollow = false;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Mirror of onAddFollowComplete for the unfollow request: on failure the row at mFollowPos is
     * set back to followed, undoing the change the Following button made before the response.
     */
    WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {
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
            } else
                mErrMsg = result;
            if ((getActivity() == null)) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        if (mFollowPos < mArticle.size()) {
                            mArticle.get(mFollowPos).CheckFollow = true;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    /**
     * Decides the next swap step from the check response. is_selfie, is_payment and swapped_check
     * are read only when "swapped_check" is present; otherwise they keep "N", "N", "0", so a code
     * 0 reply without that key leads to the no-selfie dialog.
     */
    WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {


            String selfieswapCheckSelfie = "N";
            String selfieswapCheckPayment = "N";
            String selfieswapCheck = "0";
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
            } else
                mErrMsg = result;
            final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
            final String bSelfieswapCheckPayment = selfieswapCheckPayment;
            final String bSelfieswapCheck = selfieswapCheck;
            if ((getActivity() == null)) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Decision order: no selfie opens the camera prompt; a selfie without
                        // payment offers the purchase screens; with both, swapped_check "1" does
                        // nothing, "0" starts or confirms a new request and "2" offers to accept
                        // an incoming one. Any other combination of values shows nothing.
                        if (bSelfieswapCheckSelfie.equals("N")) {
                            String message = getString(R.string.selfieswap_request_no_selfie);
                            showSelfieswapNoSelfieAlert(message, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
                            String message = getString(R.string.selfieswap_request_no_payment);
                            showSelfieswapNoPaymentAlert(message, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y")) {
                            if (bSelfieswapCheck.equals("1")) {
                                // no 더 이상 요청 ㅠㅠ

                            } else if (bSelfieswapCheck.equals("0")) {
                                // yes 셀피스와프 요청
                                boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);
                                if (bUpdateSwapmessage == true)
                                    SelfieswapStart();
                                else {
                                    String message = getString(R.string.selfieswap_request_alert);
                                    showSelfieswapAlert(message, false);
                                }
                            } else if (bSelfieswapCheck.equals("2")) {
                                // yes 셀피스와프 요청받음
                                String message = String.format(getString(R.string.selfieswap_request_accept_alert), mSFNAME);
                                showSelfieswapAcceptAlert(message, false);
                            }
                        }

                    }
                }
            });


        }
    };


    // 리스트 접근하는 함수
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {

        // Loads the next page when scrolling stops with the last row visible, no read is running
        // and the server has not reported the end. With 20 rows, a last visible position of 19
        // starts a MODE_READ_MORE request for mCurrentPage + 1.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mIsLoading == false) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        if (mIsEnd == false) {
                            int cnt = mAdapter.getCount();

                            if (cnt > 0 && mListSwapped.getLastVisiblePosition() >= cnt - 1) {
                                // Set before the request so later idle events do not ask for the
                                // same page again; onReadArticleComplete clears it.
                                mIsLoading = true;
                                readArticle(MODE_READ_MORE);
                            }
                        }
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

    };

    /**
     * Back pops this fragment off the parent container, which must be a BaseContainerFragment or
     * the cast throws.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnBack:
                    ((BaseContainerFragment) getParentFragment()).popFragment();
                    break;
            }
        }
    };

    /**
     * Starts a list request for mFID in the given mode after resetting mRet, mErrMsg and the
     * shared parameter map. MODE_READ empties the list first and asks for page 1;
     * MODE_READ_REFRESH asks for page 1 but keeps the current rows, which the handler prepends to;
     * MODE_READ_MORE shows the footer bar and asks for mCurrentPage + 1, page 3 after page 2. It
     * returns mRet as it stands when connect returns.
     */
    private boolean readArticle(int nMode) {
        String url;
        mReadMode = nMode;
        url = "https://api.photoapp.example/swapped";

        String sURL = url;

        // The listener is set on each call because the follow and swap check starters use other
        // WNHttpPost objects and leave this one alone.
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
        } else if (mReadMode == MODE_READ_REFRESH)
            mPostParam.put("page", "1");
        else if (mReadMode == MODE_READ_MORE) {
            mProgressbar.setVisibility(View.VISIBLE);
            mPostParam.put("page", "" + (mCurrentPage + 1));
        }

        mPostParam.put("mem_id", mFID);

        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
        return mRet;
    }

    /**
     * Shows at most one cancelable spinner dialog; a call while one is showing does nothing.
     * Cancelling clears mProgDlg so the next call can create a new dialog, and interrupts mThread
     * if it is alive.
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

    /**
     * Row position of the latest follow or unfollow click, read by both follow handlers to roll
     * back a failed change; a newer click replaces it before an older response arrives.
     */
    private int mFollowPos = 0;

    /**
     * Sends a follow request for fid on its own WNHttpPost. mRet and mErrMsg are reset here and
     * shared with the other handlers; onAddFollowComplete reads them.
     */
    private boolean addFollow(int pos, String fid) {
        WNHttpPost httpPostFollow = new WNHttpPost(mContext);
        httpPostFollow.setOnLoadCompleteListener(onAddFollowComplete);
        mFollowPos = pos;
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

        mPostParam.put("mem_id", fid);
        httpPostFollow.connect(mID, mAccessKey, "https://api.photoapp.example/follow/regist", mPostParam);

        return mRet;
    }

    /**
     * Unfollow counterpart of addFollow, answered by onAddFollowingComplete.
     */
    private boolean addFollowing(int pos, String fid) {
        WNHttpPost httpPostFollowing = new WNHttpPost(mContext);
        httpPostFollowing.setOnLoadCompleteListener(onAddFollowingComplete);
        mFollowPos = pos;
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

        mPostParam.put("mem_id", fid);
        httpPostFollowing.connect(mID, mAccessKey, "https://api.photoapp.example/follow/unregist", mPostParam);

        return mRet;
    }

    /**
     * Asks the server whether a swap with mSFID can go ahead; a row click sets mSFID before this
     * runs, and onSelfieswapCheckComplete acts on the answer.
     */
    private boolean SelfieswapCheck() {
        mRet = false;
        WNHttpPost httpPosts = new WNHttpPost(mContext);

        httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);

        mPostParam.clear();

        mPostParam.put("mem_id", mSFID);

        httpPosts.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/swapped_check", mPostParam);

        return mRet;
    }

    /**
     * Shown when the user has no selfie; the only button opens BottomCamera sliding in from the
     * bottom.
     */
    private void showSelfieswapNoSelfieAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, BottomCamera.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
            }
        });
        builder.create().show();
    }

    /**
     * Shown when a selfie exists but no payment: Close only dismisses, the neutral button opens
     * PremiumPurchaseActivity and the positive one VipPurchaseActivity, both sliding in from the
     * right.
     */
    private void showSelfieswapNoPaymentAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_popup_close), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.global_popup_premium), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }
        });
        builder.setPositiveButton(getString(R.string.global_popup_vip), new DialogInterface.OnClickListener() {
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
     * Opens SwapCamera for mSFID without a "swap_order" extra; this is the path for a new request.
     */
    private void SelfieswapStart() {
        Intent intent = new Intent(mContext, SwapCamera.class);
        intent.putExtra("fid", mSFID);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * Both buttons start the swap camera; the positive one also stores
     * b_swapmessagedontshow_update so the next check in onSelfieswapCheckComplete skips this
     * dialog. Every call in this file passes exit false, so finish() is not reached from here.
     */
    private void showSelfieswapAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SelfieswapStart();
                if (exit) {
                    getActivity().finish();
                }
            }
        });
        builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("b_swapmessagedontshow_update", true);
                editor.commit();
                SelfieswapStart();
                if (exit) {
                    getActivity().finish();
                }
            }
        });
        builder.create().show();
    }


    /**
     * Accept variant of SelfieswapStart: adds "swap_order" "2" so the camera screen works on the
     * accepting side.
     */
    private void SelfieswapAcceptStart() {
        Intent intent = new Intent(mContext, SwapCamera.class);
        intent.putExtra("fid", mSFID);
        intent.putExtra("swap_order", "2");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * One button that dismisses and starts the accept camera flow.
     */
    private void showSelfieswapAcceptAlert(String message, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SelfieswapAcceptStart();
                if (exit) {
                    getActivity().finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Dismisses and forgets the dialog; a second call finds null and does nothing.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }


    /**
     * Row views cached in the recycled convertView's tag, so getView looks them up once per
     * inflated row.
     */
    static class ViewHolder {
        ImageView imgProfile;
        TextView txtNick;
        Button btnSelfieswaprequest;
        Button btnSelfieswaprequested;
        Button btnSelfieswaprequestaccept;
        Button btnFollow;
        Button btnFollowing;
    }

    /**
     * Binds Article rows from arSrc, the same list as mArticle. Row buttons carry their position
     * in the view tag and their click handlers read it back, so a recycled row acts on the row it
     * currently shows.
     */
    class ArticleAdapter extends BaseAdapter {
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;
        private final WNImageDownloader imageLoader = new WNImageDownloader();

        Context mainContext;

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

        public String getID(int position) {
            return arSrc.get(position).Id;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);

                holder = new ViewHolder();
                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
                holder.txtNick = (TextView) convertView.findViewById(R.id.txtNick);
                holder.btnSelfieswaprequest = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
                holder.btnSelfieswaprequested = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
                holder.btnSelfieswaprequestaccept = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);
                holder.btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
                holder.btnFollowing = (Button) convertView.findViewById(R.id.btnFollowing);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String img = arSrc.get(position).Image;

            // Rounded display with radius 300, a round frame while loading, and disk caching for
            // profile pictures.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(300)).showImageOnLoading(R.drawable.photo_round_frame).cacheOnDisc(true).build();

            if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
                // An empty or "null" image value shows the default empty350_m picture instead of
                // loading.
                if (img != null && !img.equals("null") && img.length() > 0) {
                    ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
                } else {
                    holder.imgProfile.setImageResource(R.drawable.empty350_m);
                }
                holder.imgProfile.setTag(position);
            }
            // Every row's picture gets the 62-based size computed in onCreateView.
            holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
            // The name click handler reads this position tag to open that user's ProfileView.
            holder.txtNick.setTag(position);
            holder.txtNick.setText(arSrc.get(position).Name);


            TextView txtCountry = (TextView) convertView.findViewById(R.id.txtCountry);
            txtCountry.setText(arSrc.get(position).Country);

            // The logged-in user's own row hides all swap and follow buttons.
            if (mID != null && mID.length() > 0 && mID.equals(arSrc.get(position).Id)) { // id 가 user와 같다면
                holder.btnSelfieswaprequest.setVisibility(View.GONE);
                holder.btnSelfieswaprequested.setVisibility(View.GONE);
                holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                holder.btnFollow.setVisibility(View.GONE);
                holder.btnFollowing.setVisibility(View.GONE);
            } else {
                String checkswapped = arSrc.get(position).CheckSwapped;
                if (checkswapped.equals("0")) { // swap request 할수 있음
                    holder.btnSelfieswaprequest.setVisibility(View.VISIBLE);
                    holder.btnSelfieswaprequested.setVisibility(View.GONE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                } else if (checkswapped.equals("1")) { // view가 로그인 유저 기준으로 이미 스와프를 요청한 상태
                    holder.btnSelfieswaprequest.setVisibility(View.GONE);
                    holder.btnSelfieswaprequested.setVisibility(View.VISIBLE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.GONE);
                } else if (checkswapped.equals("2")) { // view가 로그인 유저 기준으로 스와프를 받은 상태
                    holder.btnSelfieswaprequest.setVisibility(View.GONE);
                    holder.btnSelfieswaprequested.setVisibility(View.GONE);
                    holder.btnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
                }

                boolean checkfollow = arSrc.get(position).CheckFollow;
                if (checkfollow) {
                    holder.btnFollow.setVisibility(View.GONE);
                    holder.btnFollowing.setVisibility(View.VISIBLE);
                } else {
                    holder.btnFollow.setVisibility(View.VISIBLE);
                    holder.btnFollowing.setVisibility(View.GONE);
                }

            }

            final Button btnSelfieswaprequest;
            final Button btnSelfieswaprequested;
            final Button btnSelfieswaprequestaccept;

            btnSelfieswaprequest = (Button) convertView.findViewById(R.id.btnSelfieswaprequest);
            btnSelfieswaprequested = (Button) convertView.findViewById(R.id.btnSelfieswaprequested);
            btnSelfieswaprequestaccept = (Button) convertView.findViewById(R.id.btnSelfieswaprequestaccept);

            // The request and accept buttons both store the row's id and name and run
            // SelfieswapCheck; the server's swapped_check answer, not which button was pressed,
            // decides between the request and accept dialogs.
            holder.btnSelfieswaprequest.setTag(position); // 셀피스와프 버튼 자동 추가시작
            holder.btnSelfieswaprequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    mSFID = arSrc.get(pos).Id; // id
                    mSFNAME = arSrc.get(pos).Name;
                    mPos = pos;
                    SelfieswapCheck();
                }
            });

            holder.btnSelfieswaprequestaccept.setTag(position);
            holder.btnSelfieswaprequestaccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    mSFID = arSrc.get(pos).Id; // id
                    mSFNAME = arSrc.get(pos).Name;
                    mPos = pos;
                    SelfieswapCheck();
                }
            });


            // Tapping the picture or the name opens ProfileView for that row's id and name through
            // the parent container.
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

            final Button Follow;
            final Button Following;

            Follow = (Button) convertView.findViewById(R.id.btnFollow);
            Following = (Button) convertView.findViewById(R.id.btnFollowing);

            holder.btnFollow.setTag(position);
            // Follow changes the row before any response: after addFollow returns, the flag and
            // buttons switch at once, and onAddFollowComplete switches them back on failure.
            holder.btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    String fid = arSrc.get(pos).Id;

                    startProgressbar();
                    addFollow(pos, fid);
                    arSrc.get(pos).CheckFollow = true;
                    Follow.setVisibility(View.GONE);
                    Following.setVisibility(View.VISIBLE);
                }
            });

            holder.btnFollowing.setTag(position);
            // Unfollow mirror: shows Follow at once, and onAddFollowingComplete restores the
            // followed state on failure.
            holder.btnFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    String fid = arSrc.get(pos).Id;

                    startProgressbar();
                    addFollowing(pos, fid);
                    arSrc.get(pos).CheckFollow = false;
                    Following.setVisibility(View.GONE);
                    Follow.setVisibility(View.VISIBLE);
                }
            });

            return convertView;
        }
    }

    /**
     * One row of the swapped list as parsed from the "user" object; CheckFollow is changed in
     * place by the follow buttons and their rollback.
     */
    class Article {
        String Id;
        String Name;
        String Image;
        String City;
        String Country;
        String CheckSwapped;
        boolean CheckFollow;

        Article(String sID, String sName, String sImg, String sCity, String sCountry, String sCheckSwapped, boolean sCheckFollow) {
            Id = sID;
            Name = sName;
            Image = sImg;
            City = sCity;
            Country = sCountry;
            CheckSwapped = sCheckSwapped;
            CheckFollow = sCheckFollow;
        }
    }

    /**
     * Pushes the fragment into the parent BaseContainerFragment with the slide flag true.
     */
    private void replaceSlideFragment(Fragment fragment) { // 네비게이션 이동
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
    }

    /**
     * Same as replaceSlideFragment but also passes a tag for the pushed fragment.
     */
    private void replaceSlideFragmentTag(Fragment fragment, String tag) { // 태그 네비게이션 이동
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
