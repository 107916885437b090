/*
 * Shows a grid of the photos liked by the member whose id arrives in the "fid" argument, fetched
 * page by page from a server through WNHttpPost, and hands photos picked from the camera or
 * gallery on to cropping and then to SelfieWrite. readArticle builds the request and stores the
 * mode in mReadMode. onReadArticleComplete then reads that mode to decide whether to clear,
 * prepend or append results into mArticle, which the grid adapter shows. Scrolling to the last
 * cell asks for the next page until the server reports the end. mIsLoading, mIsEnd and
 * mCurrentPage carry the paging state between the scroll listener, the request and its callback.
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

public class Likes extends Fragment {
	private Button mBtnBack;
	private TextView mTxtTitle;
	private LinearLayout mLayTitle;
	
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;
    private TextView mTxtAlert;
    private ProgressBar mProgressbar;
    private GridView mGrdArticle;

    private String mID;
    private String mAccessKey;
    private String mErrMsg;

    private int mLCDWidth;
    private int mLCDHeight;
    private int mIVWidth;
    private int mIVHeight;

    /**
     * Read modes choose the page sent and how results are applied: MODE_READ restarts at page 1
     * and clears the list, MODE_READ_REFRESH fetches page 1 and puts the items at the top, and
     * MODE_READ_MORE asks for the page after mCurrentPage.
     */
    private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    /**
     * Set by each readArticle call and read later by the completion callback, so it always
     * reflects the most recent request.
     */
    private int mReadMode = MODE_NONE;

    /**
     * Request codes for onActivityResult; the crop request reuses mPhotoUri as both input and
     * output.
     */
    private final int PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12;
    private final int CROP_FROM_CAMERA = 15;

    private WNHttpPost mHttpPost;
    private boolean mRet = false;
    private Activity mContext;

    private String mFID = "";
    SwipeRefreshLayout mPullRefreshScrollView;

    private HashMap<String, String> mPostParam = new HashMap<>();

    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    /**
     * Set true by the scroll listener before a next-page request and cleared in the completion
     * callback, so idle scroll events don't start a second request while one is pending.
     */
    private boolean mIsLoading = false;
    /**
     * Copied from the server's "b_end" flag; once true, scrolling stops requesting more pages.
     */
    private boolean mIsEnd = false;
    private SharedPreferences mPref = null;
    /**
     * Page number last returned by the server, used to ask for mCurrentPage + 1 on the next page.
     */
    private int mCurrentPage = 0;

    private Uri mPhotoUri = null;
	
	/**
	 * Only the back button is handled; it asks the enclosing BaseContainerFragment to pop this
	 * fragment, so the parent must be of that type.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			
			}

		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.likes, container, false);

        // Google Analytics
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Likes List");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The "fid" argument is required here; it is sent as mem_id with every list request and
        // passed on when a cell is opened.
        mFID = getArguments().getString("fid");

        // Without a stored access key the login screen is started and the bare inflated view is
        // returned, so no list request is made and no listeners are wired.
        String sKey = WNUtility.getAccessKey(getActivity());
        if( sKey == null ) {
            Intent login = new Intent(getActivity(), Login.class);
            startActivity(login);
            return view;
        }

        // The stored key holds two comma-separated values: the member id first and the access key
        // second, both sent with every request.
        String aUI[] = sKey.split(",");
        mID          = aUI[0];
        mAccessKey   = aUI[1];

        mContext  = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        mPref     = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
        
        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.profile_likes);
        

        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);

        // Each cell is a square a third of the screen wide; on a 1080-pixel-wide screen mIVWidth
        // and mIVHeight are both 360.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLCDWidth  = dm.widthPixels/3;
        mLCDHeight = dm.heightPixels;
        mIVWidth   = dm.widthPixels/3;
        mIVHeight  = dm.widthPixels/3;

        mTxtAlert   = (TextView) view.findViewById(R.id.txtAlert);
        mProgressbar = (ProgressBar) view.findViewById( R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);

        // The adapter is given this same list object, so later changes to mArticle followed by
        // notifyDataSetChanged update the grid.
        mArticle = new ArrayList<>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.likes_cell, mArticle);

        //리스트에 아답터를 연결한다.
        mGrdArticle = (GridView)view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);

        mGrdArticle.setOnScrollListener(OnListScroll);

        // Pull-to-refresh runs a full MODE_READ reload, and the completion callback stops the
        // refresh spinner for that mode.
        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                readArticle(MODE_READ);
            }
        });
        // The blocking spinner shows during the first load and is dismissed by the completion
        // callback.
        startProgressbar();
        readArticle(MODE_READ);

        return view;

    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override public void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    /**
     * Called when the Fragment is no longer started.  This is generally
     * tied to {@link Activity#onStop() Activity.onStop} of the containing
     * Activity's lifecycle.
     */
    @Override public void onStop() {
        super.onStop();
        // Dismisses any progress dialog still showing so it is not left attached while the
        // fragment is stopped.
        stopProgressbar();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mPref.edit();

        switch (requestCode) {
            // A gallery pick is resolved to a file path, copied into a new file from
            // WNUtility.createSaveCropFile, and then falls through into the camera case so the
            // copy is cropped like a camera photo.
            case PHOTO_FROM_GALLERY:
                if (data != null) {
                    /** 파일에서 불러와서 저장하였다면 경로를 보관한다.*/
                    mPhotoUri = data.getData();
                    File original_file = getImageFile( mPhotoUri); //원본파일
                    // mPhotoUri now points at the copy, which serves as both the crop input and
                    // its output.
                    mPhotoUri = WNUtility.createSaveCropFile();
                    File cpoy_file = new File( mPhotoUri.getPath() ); // 복사본 파일(절대경로, 아웃풋 경로 )
                    WNUtility.copyFile( original_file, cpoy_file ); // 원본 > 복사본으로
                }
            // Also reached from the gallery case; when the gallery returned no data, the previous
            // mPhotoUri is used, and with none a toast reports an invalid image.
            case PHOTO_FROM_CAMERA:
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                } else {
                    // Starts the system crop action with a fixed 1:1 aspect and a 300 by 300
                    // output written back over mPhotoUri.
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
                break;
            // The cropped file at mPhotoUri is decoded only for logging; SelfieWrite receives the
            // path in "crop_path", not the bitmap.
            case CROP_FROM_CAMERA:
                String photo_path = mPhotoUri.getPath();
                Bitmap				photo = BitmapFactory.decodeFile(photo_path);
                WNUtility.log("path : " + photo_path );
                WNUtility.log("photo : " + photo );
                Intent it = new Intent( mContext, SelfieWrite.class );
                it.putExtra("crop_path" , photo_path);
                startActivity(it);
                break;

        }
    }

    /**
     * Resolves a content Uri to a File through the MediaStore DATA column, returning null when the
     * query gives no cursor or no rows; the cursor is closed in either case.
     */
    private File getImageFile(Uri uri) {

        File file = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // With a null Uri the whole external image collection is queried, and the
        // newest-modified-first sort makes the first row the most recently modified image.
        Uri    uri1      = ( uri == null ) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : uri;

        Cursor mCursor = getActivity().getContentResolver().query(
                uri1,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if ( mCursor != null && mCursor.getCount() >= 1) {
            int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            mCursor.moveToFirst();
            String path = mCursor.getString(column_index);

            file = new File( path );
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return file;

    }

    /**
     * Sends one list request for the given mode and returns mRet as it stands when connect
     * returns; results are applied later in onReadArticleComplete.
     */
    private boolean readArticle( int nMode ) {

        mReadMode = nMode;

        String url = "https://api.photoapp.example/likes";
        String sURL = url;

        mHttpPost.setOnLoadCompleteListener( onReadArticleComplete );
        //매번 초기화해 주어야 함.//
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // A full reload empties the grid at once, so stale cells are not shown while waiting; the
        // callback clears it again if items arrived in between.
        if( mReadMode == MODE_READ ) {
            mPostParam.put("page", "1");
            if (!mAdapter.isEmpty()) {
                mArticle.clear();
                mAdapter.notifyDataSetChanged();
            }
        }
        else if( mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        }
        else if (mReadMode == MODE_READ_MORE ) {
            mProgressbar.setVisibility(View.VISIBLE);
            // When the end is already reached no "page" parameter is sent; otherwise with
            // mCurrentPage 2 the request asks for page 3.
            if( !mIsEnd )
                mPostParam.put( "page" , ( mCurrentPage + 1 ) + ""  );
        }
        else {
            mPostParam.put("page", "1");
        }
        mPostParam.put("mem_id", mFID);
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);

        return mRet;
    }

    /**
     * Parses the server reply and updates the list, posting every change to mArticle through
     * runOnUiThread so the adapter's data only changes on the UI thread. Each getActivity() check
     * returns early once the fragment is detached, which also skips the final spinner and message
     * handling.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {

            if( bSuccess ) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if( nCode == 0 ) {

                        // Repeats the clear from readArticle in case items were appended after
                        // that request was sent.
                        if (mReadMode == MODE_READ && !mAdapter.isEmpty()) {
                            if( getActivity() == null ) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mArticle.clear();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // An empty "likes_list" counts as success but leaves mCurrentPage and
                        // mIsEnd untouched; the stored message is not shown, because the final
                        // step only toasts when mRet is false and shows mTxtAlert for an empty
                        // grid instead.
                        JSONArray jArr = json.getJSONArray("likes_list");

                        int nCnt = jArr.length();
                        if( nCnt < 1 ) {
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        }
                        else {
                            String sId;
                            String sPid;
                            String sName;
                            String sPhoto;
                            String sKind;
                            String sLikes;
                            String sComments;

                            for (int i = 0; i < nCnt; i ++) {

                                     // org.json returns a JSON null as the text "null", so fields
                                     // are compared against that text. Photo, likes and comments
                                     // turn it into an empty string, while ids and names keep the
                                     // text "null".
                                     sPid = jArr.getJSONObject(i).getString("photo_id");
                                if(   !sPid.equals("null") ) sPid = URLDecoder.decode(sPid);

                                 // The decoded photo path is passed through
                                 // WNUtility.convertPicPath with 200 before it is stored as the
                                 // cell image.
                                 sPhoto = jArr.getJSONObject(i).getString("photo_image");
                                if(   !sPhoto.equals("null") )
                                    sPhoto = WNUtility.convertPicPath( URLDecoder.decode(sPhoto) , 200 );
                                else
                                    sPhoto = "";

                                   sKind = jArr.getJSONObject(i).getString("kind");

                                 sLikes = jArr.getJSONObject(i).getString("likes_cnt"); //좋아요
                                if(   !sLikes.equals("null") )
                                    sLikes = URLDecoder.decode(sLikes);
                                else
                                    sLikes = "";

                              sComments = jArr.getJSONObject(i).getString("comments_cnt"); //코멘트
                                if(   !sComments.equals("null") )
                                    sComments = URLDecoder.decode(sComments);
                                else
                                    sComments= "";

                                // The member id and name come from the nested "user" object of
                                // each entry.
                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                                        sId   =    jRUser.getString("mem_id");
                                if(   !sId.equals("null") ) sId   = URLDecoder.decode(sId);
                                        sName = jRUser.getString("name");
                                if( !sName.equals("null") ) sName = URLDecoder.decode(sName);

                                final Article item = new Article( sId, sName, sPhoto, sPid, sKind, sLikes, sComments);

                                // Refresh inserts each item at index 0, so a page returned as A,
                                // B, C ends up at the top as C, B, A.
                                if( mReadMode == MODE_READ_REFRESH ) {
                                    if( getActivity() == null ) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                                else {
                                    if( getActivity() == null ) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            // Paging state is taken from the reply only when at least one item
                            // arrived, and it drives the next MODE_READ_MORE request and the
                            // scroll listener.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");
                            mRet = true;
                        }
                    }
                    else {
                        // A non-zero code carries a URL-encoded server message, which is decoded
                        // and shown as a toast by the final step.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // On transport failure the result text itself becomes the message shown to the
                // user.
                mRet = false;
                mErrMsg = result;
            }

            // Final UI step for every outcome: clears the loading flag, removes spinners, then
            // shows a toast on failure (falling back to a generic message when none was set, as
            // after a JSONException) or toggles the empty-list alert.
            if( getActivity() == null ) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsLoading = false;
                    stopProgressbar();
                    mAdapter.notifyDataSetChanged();
                    // Only a next-page request showed the inline progress bar, and only a full
                    // reload came from the pull-to-refresh gesture, so each is undone just for its
                    // mode.
                    if (mReadMode == MODE_READ_MORE) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                    if( mReadMode == MODE_READ ) {
                        mPullRefreshScrollView.setRefreshing(false);
                    }

                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else if (mAdapter.getCount() < 1) {
                        mTxtAlert.setVisibility(View.VISIBLE);
                    } else {
                        mTxtAlert.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    //아답터 데이터
    class Article {
        /**
         * One grid cell's data; each field holds the decoded server string, possibly "null" or
         * empty as described in the callback.
         */
        String Id;
        String Name;
        String Photo;
        String Pid;
        String Kind;
        String Likes;
        String Comments;

        //데이타 저장 생성자
        Article(String sId, String sName, String sPhoto, String sPid, String sKind, String sLikes, String sComments ) {

            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Pid = sPid;
            Kind = sKind;
            Likes = sLikes;
            Comments = sComments;
        }
    }

    /**
     * Feeds mArticle to the grid, reusing recycled cell views through a ViewHolder stored in each
     * view's tag.
     */
    class ArticleAdapter extends  BaseAdapter {

        Context mainContext;
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            mainContext = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        public int getCount() {
            return arSrc.size();
        }

        /**
         * Reads mArticle directly, which is the same list object passed in as arSrc from
         * onCreateView.
         */
        public Object getItem(int position) {
            return mArticle.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Accessors used by the item click handler; positions must be within the current list
         * size.
         */
        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }

        public String getName(int pos) {
            return arSrc.get(pos).Name;
        }

        public String getPid(int pos) {
            return arSrc.get(pos).Pid;
        }

        /**
         * Builds or recycles a cell and fills its image, the videoplay overlay, the name, the like
         * count and the comment count.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Only the two image views are cached in the holder; the text views are looked up on
            // every call.
            if( convertView == null ) {
                convertView = Inflater.inflate(layout, parent, false);

                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.videoplay = (ImageView) convertView.findViewById( R.id.gallery_videoplay );

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String sPic = arSrc.get(position).Photo;
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_frame).cacheOnDisc(true).build();
            // The ImageView's tag remembers the path it last showed, so a recycled cell with the
            // same path is not reloaded, while a different path triggers a new load or clears the
            // image when the path is empty or "null".
            if( (holder.img.getTag() == null) || (holder.img.getTag() != null && !holder.img.getTag().equals(sPic) ) ) {
                if (sPic.length() >= 1 && !sPic.equals("null"))
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                else
                    holder.img.setImageBitmap( null);
                holder.img.setTag(sPic);
            }

            // The videoplay overlay is visible only when Kind equals "2"; INVISIBLE keeps its
            // space in the layout for other kinds.
            if (arSrc.get(position).Kind.equals("2"))
                holder.videoplay.setVisibility(View.VISIBLE);
            else
                holder.videoplay.setVisibility( View.INVISIBLE );

            // Forces the square size computed in onCreateView onto every cell image.
            holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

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
     * Static so that it holds only the two cached views and no reference to the fragment.
     */
    static class ViewHolder {
        ImageView img;
        ImageView videoplay;
    }

    /**
     * Opens the tapped photo in SubMainList; a position equal to the item count instead triggers a
     * next-page load.
     */
    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView parent, View view, int position, long id) {

            if (position == mAdapter.getCount()) {
                startProgressbar();
                readArticle(MODE_READ_MORE);
            } else {

            	// SubMainList receives main_mode "7", the member id from this fragment's arguments
            	// and the tapped photo's id.
            	Fragment SubMainListfragment = new SubMainList(); //서브메인 리스트 화면
                Bundle SubMainListbundle = new Bundle();
                SubMainListbundle.putString( "main_mode" , "7" );
                SubMainListbundle.putString("fid",mFID);
                SubMainListbundle.putString("pid",mAdapter.getPid( position ));

                SubMainListfragment.setArguments(SubMainListbundle);
                replaceSlideFragment( SubMainListfragment );
            }
        }
    };

    /**
     * Starts the next-page load when scrolling stops with the last cell in view, unless a load is
     * running or the server reported the end.
     */
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if( !mIsLoading ) {

                switch (scrollState) {

                    case SCROLL_STATE_IDLE:
                        if( !mIsEnd ) {
                            int cnt = mAdapter.getCount();
                            if( cnt > 0 ) {
                                // With 30 cells, a last visible position of 29 or more starts the
                                // request for the next page.
                                if( mGrdArticle.getLastVisiblePosition() >= cnt - 1 ) {
                                    mIsLoading = true;
                                    readArticle( MODE_READ_MORE );
                                }
                            }
                        }
                        break;
                }
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };


    /**
     * Shows at most one cancelable spinner dialog; a call while one is showing does nothing.
     */
    public void startProgressbar() {

        if( mProgDlg == null ) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable( true );
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling interrupts mThread when it is running and drops the dialog
                    // reference so the next call creates a new dialog.
                    if( mThread != null && mThread.isAlive() ) mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }

    }

    /**
     * Safe to call repeatedly, since the reference is cleared after the first dismissal.
     */
    public void stopProgressbar() {

        if( mProgDlg != null ) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }

    }

    /**
     * Hands the fragment to the parent BaseContainerFragment with true as the second argument; the
     * parent must be of that type.
     */
    private void replaceSlideFragment( Fragment fragment ) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }

    /**
     * Same as replaceSlideFragment but also passes a tag to the container.
     */
    private void replaceSlideFragmentTag( Fragment fragment , String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true , tag);
    }

}
