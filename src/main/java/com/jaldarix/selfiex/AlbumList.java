/*
 * Shows the signed-in user's albums in a grid, fetched from a server one page at a time, and lets
 * the user open an album or crop a picked photo for a new post. onCreateView reads the stored
 * "id,key" access string, sends the user to Login when it is missing, sizes the cells, and starts
 * the first read. readArticle fills mPostParam and sends it through WNHttpPost.
 * onReadArticleComplete parses the JSON reply, queues list changes on the UI thread, and ends with
 * one runnable that refreshes the adapter, the progress views and the empty-list text. Idle
 * scrolling to the last cell loads the next page, and onActivityResult chains gallery pick, copy,
 * crop and SelfieWrite.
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

/**
 * mReadMode is set when a read starts and checked again in the callback, so each reply is handled
 * by the mode of the most recent read.
 */
public class AlbumList extends Fragment {

    private Button mBtnBack;
    private LinearLayout mLayTitle;
    private ProgressBar mProgressbar;
    private TextView mTxtTitle;
    private TextView mTxtAlert;

    private GridView mGrdArticle;
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;

    private WNHttpPost mHttpPost;
    private String mID;
    private String mAccessKey;

    /**
     * MODE_READ clears the list and loads page 1. MODE_READ_REFRESH loads page 1 and puts its
     * items in front of the existing ones. MODE_READ_MORE appends the next page. MODE_NONE is only
     * the starting value.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    private int mReadMode = MODE_NONE;

    /**
     * These are request codes for startActivityForResult. A gallery pick leads to a crop request
     * under CROP_FROM_CAMERA, and a camera result passes straight on to the crop step.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;

    /**
     * The image width and height are both a third of the screen width, so each grid image is
     * square. On a 1080 px wide screen that is 360×360.
     */
    private int mIVWidth,mIVHeight;
    private int mLCDWidth,mLCDHeight;

    private Activity mContext;
    /**
     * mRet and mErrMsg carry the outcome of the current read from the parsing code to the final UI
     * runnable in the callback.
     */
    private boolean mRet = false;
    private String mErrMsg;
    private String mFID = "";
    private HashMap<String,String> mPostParam = new HashMap<String,String>();

    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;

    /**
     * mIsLoading blocks scroll-triggered reads until the callback's final runnable clears it.
     * mIsEnd starts true, so no "more" read fires until a reply reports b_end as false.
     */
    private boolean mIsLoading = false;
    private boolean mIsEnd = true;

    private SharedPreferences mPref = null;
    /**
     * Page number last reported by the server. A MORE read asks for this plus one.
     */
    private int mCurrentPage = 0;

    /**
     * First holds the picked gallery uri, then the uri of the crop file. The crop writes into that
     * file and the CROP_FROM_CAMERA case reads it back.
     */
    private Uri mPhotoUri = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.albumlist, container, false);

        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("AlbumList");
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());

        // Mode 0 is Context.MODE_PRIVATE.
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);

        mLayTitle = ((LinearLayout)view.findViewById(R.id.title_layout));
        mLayTitle.setVisibility(View.VISIBLE);

        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.albumlist_title);

        mBtnBack = (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);

        // The access key is stored as "id,key". Null means no one is signed in, so Login starts
        // and all setup below, including the first read, is skipped.
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            return view;
        }

        // 사용자 ID 와 AccessKey 변수에 임시 저장
        String[] aUI = sKey.split(",");
        // A key with no comma has only one element, so reading index 1 would throw
        // ArrayIndexOutOfBoundsException.
        mID = aUI[0];
        mAccessKey = aUI[1];

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // mLCDWidth is also a third of the width, while mLCDHeight keeps the full screen height.
        mLCDWidth = dm.widthPixels/3;
        mLCDHeight = dm.heightPixels;
        mIVWidth = dm.widthPixels/3;
        mIVHeight = dm.widthPixels/3;

        mTxtAlert = (TextView)view.findViewById(R.id.txtAlert);

        mArticle = new ArrayList<Article>();
        // The adapter keeps the same list instance as mArticle, so changing mArticle and then
        // calling notifyDataSetChanged updates the grid.
        mAdapter = new ArticleAdapter(getActivity(), R.layout.albumlist_cell, mArticle);

        mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
        // The inline bar is only for MODE_READ_MORE loads. The first load uses the modal dialog
        // started below.
        mProgressbar.setVisibility(View.GONE);

        mGrdArticle = (GridView)view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener(OnGridScroll);

        // The dialog stays up until the callback's final runnable or onStop dismisses it.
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
        // Dismissing here stops the dialog from outliving the visible fragment.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SharedPreferences.Editor editor = mPref.edit();

        // 포토에서 선택했을때의 처리
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                // 카메라 촬영으로 사진 가져오기(OK)
                case PHOTO_FROM_CAMERA: {
                    // 작업 없음
                    break;
                }
                // 갤러리에서 가져오기
                case PHOTO_FROM_GALLERY: {
                    if (data != null) {
                        // The picked image's path is looked up and then copied into a fresh crop
                        // file. The crop output uri is that copy, so cropping overwrites the copy
                        // and never the gallery original.
                        mPhotoUri = data.getData();
                        // Gallery Path
                        File original_file = getImageFile(mPhotoUri);

                        // Crop image Path
                        mPhotoUri = WNUtility.createSaveCropFile();
                        File cpoy_file = new File(mPhotoUri.getPath());

                        // SD카드에 저장된 파일을 이미지 Crop을 위해 복사한다.
                        WNUtility.copyFile(original_file, cpoy_file);
                    }
                    break;
                }
                case CROP_FROM_CAMERA: {

                    // The crop result is already saved at mPhotoUri's path. That path goes to
                    // SelfieWrite as "crop_path", and the method returns so no new crop starts.
                    // The decoded bitmap is only logged.
                    String photo_path = mPhotoUri.getPath();
                    Bitmap photo = BitmapFactory.decodeFile(photo_path);
                    WNUtility.log("path : " + photo_path);
                    WNUtility.log("photo : " + photo);

                    Intent it = new Intent(mContext, SelfieWrite.class);
                    it.putExtra("crop_path", photo_path);
                    startActivity(it);
                    return;
                }
                // Unknown request codes return without starting a crop.
                default:
                    return;
            }

            // Reached after the camera or gallery case. If no uri was set, for example when the
            // gallery returned no data and nothing was set earlier, an error toast shows instead
            // of the crop.
            if(mPhotoUri == null) {
                Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
            } else {
                // CROP 할 이미지를 300*300 크기로 저장
                Intent intent = new Intent("com.android.camera.action.CROP");
                // The crop is locked to 1:1 and writes back to the same uri. Its result comes back
                // through the CROP_FROM_CAMERA case.
                intent.setDataAndType(mPhotoUri, "image/*");
                intent.putExtra("output", mPhotoUri);
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY",300);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1); // CROP Image X축 비율
                intent.putExtra("aspectY", 1); // CROP Image Y축 비율
                startActivityForResult(intent, CROP_FROM_CAMERA);
            }

        } else {
            stopProgressbar();
        }
    }

    /**
     * Queries the MediaStore DATA column for the uri and returns a File for the first row's path,
     * or null when the cursor is null or empty. A null uri falls back to all external images
     * sorted by DATE_MODIFIED descending, so the first row is the most recently modified image.
     */
    private File getImageFile(Uri uri) {

        File file = null;

        String[] projection = { MediaStore.Images.Media.DATA };

        if(uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        Cursor mCursor =  getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        if(mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();
            String path = mCursor.getString(column_index);

            // The cursor is closed here and set to null, so the close after this block is skipped
            // and the cursor is never closed twice.
            if(mCursor != null){
                mCursor.close();
                mCursor = null;
            }

            file = new File(path);
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return file;
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btnBack: {
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
                }
            }
        }
    };

    // 글 가져오기
   private boolean readArticle(int nMode) {

        // The reply arrives through onReadArticleComplete. The return value is mRet as it stands
        // when connect returns, after being reset to false just above.
        mReadMode = nMode;
        String sURL =  "https://api.photoshare.example/swapped/album_list";
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

        if (mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
            // A full read empties the grid at once, before any reply arrives.
            if (!mAdapter.isEmpty()){
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
        else if (mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        }
        else if (mReadMode == MODE_READ_MORE) {
            // Shows the inline bar and asks for the next page, so after page 2 the value "3" is
            // sent.
            mProgressbar.setVisibility(View.VISIBLE);
            if (!mIsEnd) {
                mPostParam.put("page", "" + (mCurrentPage + 1));
            }
        }
        else {
            mPostParam.put("page", "1");
        }

        // mem_id is always sent, and connect also receives the id and access key.
        mPostParam.put("mem_id", mID);
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

        return mRet;
    }

    // 글 가져오기 콜백 함수
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String strJson) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(strJson);
                    int nCode = json.getInt("code");

                    // Code 0 means success. Any other code puts the URL-decoded "msg" into
                    // mErrMsg, leaves mRet false, and the message shows as a toast.
                    if(nCode == 0) {
                        if (mReadMode == MODE_READ) {
                            // 메모리의 아이템 모두 삭제
                            if (!mAdapter.isEmpty()) {
                                if(getActivity() == null) return ;
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        mArticle.clear();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                        JSONArray jArr = json.getJSONArray("album_list");
                        int nCnt = jArr.length();

                        // An empty page counts as success. The final runnable then shows mTxtAlert
                        // if the list is empty, and page and b_end are not read, so mCurrentPage
                        // and mIsEnd keep their values.
                        if (nCnt < 1){
                            mRet = true;
                            mErrMsg = getResources().getString(R.string.err_no_list);
                        }
                        else {
                            // 글 목록 만들기
                            for (int i = 0; i < nCnt; i++) {
                                // getString returns the text "null" for a JSON null. Id, kind,
                                // name and date keep that literal, while photo and video become
                                // "". Other values are URL-decoded, and the photo path also passes
                                // through convertPicPath with 200.
                                String sAid = jArr.getJSONObject(i).getString("album_id");
                                if (!sAid.equals("null")) {sAid = URLDecoder.decode(sAid);}

                                String sKind = jArr.getJSONObject(i).getString("album_kind");
                                if (!sKind.equals("null")) {sKind = URLDecoder.decode(sKind);}

                                String sPhoto = jArr.getJSONObject(i).getString("album_image");
                                if (!sPhoto.equals("null")) {
                                    sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto),200);
                                }else{
                                    sPhoto = "";
                                }

                                String sVideo = jArr.getJSONObject(i).getString("album_video");
                                if (!sVideo.equals("null")) {
                                    sVideo = URLDecoder.decode(sVideo);
                                }else{
                                    sVideo = "";
                                }

                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");

                                String sId = jRUser.getString("mem_id");
                                if (!sId.equals("null")) {sId = URLDecoder.decode(sId);}

                                String sName = jRUser.getString("name");
                                if (!sName.equals("null")) {sName = URLDecoder.decode(sName);}

                                String sDate = jArr.getJSONObject(i).getString("reg_date");
                                if (!sDate.equals("null")) {sDate = URLDecoder.decode(sDate);}

                                final Article item = new Article(sId,  sName, sKind, sPhoto, sVideo, sAid, sDate);
                                // Refresh inserts each item at index 0, so a page of A, B, C ends
                                // up as C, B, A above the existing items.
                                if (mReadMode == MODE_READ_REFRESH) {
                                    // If the fragment is no longer attached, the callback stops
                                    // here and its final UI update does not run.
                                    if(getActivity() == null) return ;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(0, item);
                                        }
                                    });
                                }
                                else {
                                    if(getActivity() == null) return ;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(item);
                                        }
                                    });
                                }
                            }

                            // page and b_end are only read when the page had items.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    }
                    else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch (JSONException e) {
                    // On a parse error mRet stays false, so the final runnable shows mErrMsg or
                    // the generic global_occur_error text.
                    e.printStackTrace();
                }
            }
            else {
                // On a transport failure strJson holds the error text, and it is shown as the
                // toast.
                mRet = false;
                mErrMsg = strJson;
            }

            // Posted after all item-add runnables, so notifyDataSetChanged and the count check see
            // the new items.
            if(getActivity() == null) return ;            getActivity().runOnUiThread(new Runnable() {

                public void run() {
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    if (mReadMode == MODE_READ_MORE) mProgressbar.setVisibility(View.GONE);
                    if (!mRet){
                        if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }else{
                        if (mAdapter.getCount() < 1){
                            mTxtAlert.setVisibility(View.VISIBLE); //데이터가 없는 경우 No File  Txt 표시
                        }else{
                            mTxtAlert.setVisibility(View.GONE); //데이터가 있는 경우 No File  Txt 안보임
                        }
                    }
                }
            });
        }
    };

    // 각 항목 클릭시 상세 정보 보이기
    AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

       @Override
       public void onItemClick(AdapterView parent, View view, int position, long id) {

            // A position equal to the item count starts a MORE read with the progress dialog.
            if (position == mAdapter.getCount()) {
                // 추가 로딩 버튼 선택시
                startProgressbar();
                readArticle(MODE_READ_MORE);
            }
            else {
                // 선택한 앨범의 상세 화면을 생성한다.
                Fragment AlbumItemfragment = new AlbumItem();
                Bundle AlbumItembundle = new Bundle();

                AlbumItembundle.putString("aid",mAdapter.getAid(position));
                AlbumItembundle.putString("mname", mAdapter.getName(position));
                AlbumItemfragment.setArguments(AlbumItembundle);

                replaceSlideFragment(AlbumItemfragment);
           }
        }
    };


    AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // The next page loads only when scrolling stops, no read is pending, the server has
            // not reported the end, and the last visible position reaches the last item. With 30
            // items, a last visible position of 29 triggers it.
            if (!mIsLoading) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE: {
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
                    }
                }
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    // 글 항목 구조체
    class Article
    {
        String Id;
        String Name;
        String Kind;
        String Photo;
        String Video;
        String Aid;
        String Date;

        Article(String sId, String sName, String sKind, String sPhoto, String sVideo, String sAid, String sDate){

            Id = sId;
            Name = sName;
            Kind = sKind;
            Photo = sPhoto;
            Video = sVideo;
            Aid = sAid;
            Date = sDate;
        }
    }

    /**
     * Both helpers need the parent fragment to be a BaseContainerFragment.
     */
    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }

    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }

    /**
     * Caches a cell's two image views so a recycled cell skips the lookup on each bind.
     */
    static class ViewHolder {
        ImageView img;
        ImageView videoplay;
    }

    // 글 목록 어댑터
    class ArticleAdapter extends BaseAdapter {

        Context mainContext;
        LayoutInflater Inflater;
        /**
         * Same list instance as the fragment's mArticle.
         */
        ArrayList<Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout,ArrayList<Article> aarSrc) {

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

        /**
         * Uses the position as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }

        public String getName(int pos) {
            return arSrc.get(pos).Name;
        }

        public String getAid(int pos) {
            return arSrc.get(pos).Aid;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {

                convertView = Inflater.inflate(layout, parent, false);

                holder = new ViewHolder();

                holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
                holder.videoplay = (ImageView)convertView.findViewById(R.id.gallery_videoplay);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // 앨범 사진
            String sPic = arSrc.get(position).Photo;

            // Built on each bind. It shows photo_frame while loading and caches downloads on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo_frame) // resource or drawable
                    .cacheOnDisc(true)
                    .build();

            // The image view's tag holds the url last bound to it, so a recycled cell with the
            // same url is not reloaded. An empty or "null" url clears the bitmap.
            if (holder.img.getTag() == null ||  !holder.img.getTag().equals(sPic)) {
                if(sPic.length() >= 1 && !sPic.equals("null")) {
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                }else{
                    holder.img.setImageBitmap(null);
                }
                holder.img.setTag(sPic);
            }

            // Kind "2" shows the video-play overlay. INVISIBLE keeps the overlay's layout space in
            // every cell.
            if (arSrc.get(position).Kind.equals("2")){
                holder.videoplay.setVisibility(View.VISIBLE);
            }else{
                holder.videoplay.setVisibility(View.INVISIBLE);
            }

            // Forces the square size computed in onCreateView.
            holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

            // 글쓴이 이름
            TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
            txtName.setText(arSrc.get(position).Name);

            TextView txtDate = (TextView)convertView.findViewById(R.id.txtDate);
            txtDate.setText(arSrc.get(position).Date);

            return convertView;
        }
    }

    // 프로그래스 다이얼로그 활성화
    public void startProgressbar() {

        // Only one dialog exists at a time. Cancelling it interrupts mThread if set and running,
        // and clears the field so the next call builds a new dialog.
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

    // 프로그래스 다이얼로그 정지
    public void stopProgressbar() {

        // The null check makes repeated calls from the callback and onStop harmless.
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
}
