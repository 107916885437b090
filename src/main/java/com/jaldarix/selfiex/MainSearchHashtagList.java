/*
 * Shows a grid of posts for one hashtag and loads them page by page from a server endpoint.
 * onCreateView takes the hashtag from the fragment arguments or from the activity's intent URI,
 * builds the views, reads the stored access key and starts the first load. readArticle sets
 * mReadMode and the request parameters, then sends the request. onReadArticleComplete parses the
 * JSON reply, changes mArticle through runOnUiThread and updates the paging state. The scroll
 * listener and swipe refresh start further loads. onActivityResult handles the gallery, crop and
 * filter results.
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

public class MainSearchHashtagList extends Fragment
{

	/**
	 * Request codes matched in onActivityResult. SELECT_RANGE (4) is handled in the same switch.
	 */
	private final int PHOTO_FROM_CAMERA  = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA   = 15;
	/**
	 * Starting value of mWithinType until a SELECT_RANGE result replaces it.
	 */
	static final String WITHIN_WORLD = "3";

	/**
	 * The adapter holds this same mArticle list as arSrc, so clearing or adding here and then
	 * calling notifyDataSetChanged changes the grid.
	 */
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	private WNHttpPost         mHttpPost;
	/**
	 * Set by the completion callback. If it is still null when a failure toast is shown, a generic
	 * error string is used.
	 */
	private String             mErrMsg;
	private GridView           mGrdArticle;
	private TextView           mTxtTitle;
	private LinearLayout       mLayTitle;
	private Button             mBtnBack;
	private int                mLCDWidth;
	private int                mLCDHeight;
	/**
	 * mIVWidth and mIVHeight are both a third of the screen width, so cells are square: a 1080 px
	 * wide screen gives 360x360 images.
	 */
	private int                mIVWidth;
	private int                mIVHeight;
	private final int SELECT_RANGE = 4;
	/**
	 * MODE_READ replaces the list from page 1, MODE_READ_REFRESH loads page 1 and puts it in
	 * front, and MODE_READ_MORE appends the next page. mReadMode keeps the mode of the latest
	 * request, and the callback reads it, so a newer request changes how an older reply is
	 * handled.
	 */
	private final int MODE_NONE       = 99;
	private final int MODE_READ       = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE  = 2;
	private int mReadMode = MODE_NONE;
	private Activity     mContext = null;
	private Thread       mThread  = null;
	/**
	 * Set true by the callback only after a non-empty list has been parsed. Every other outcome
	 * leaves it false.
	 */
	private boolean      mRet     = false;
	private String       mAccessKey = null;
	private HashMap <String, String> mPostParam = new HashMap<String, String> ();
	private ProgressBar    mProgressbar;
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	/**
	 * mCurrentPage and mIsEnd come from the "page" and "b_end" fields of the last non-empty reply.
	 * mIsLoading is set before a scroll load and cleared at the end of the callback.
	 */
	private int     mCurrentPage = 0;
	private boolean mIsLoading   = false;
	private boolean mIsEnd       = false;
	private boolean mIsMember    = false;
	private String mWithinType = WITHIN_WORLD;
	private String mGenderType;
	private String mHashtag;
	private String mHashtagId;
	private String mSName = "";
	private String mStartAge = "";
	private String mEndAge   = "";
	private Uri    mPhotoUri = null;
	private String mID;
	SwipeRefreshLayout mPullRefreshScrollView;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View view = inflater.inflate( R.layout.mainsearchhashtaglist, container, false );

		// Sends a screen view hit each time the view is created.
		Tracker t = ( (ApplicationController) getActivity().getApplication() ).getTracker( ApplicationController.TrackerName.APP_TRACKER );
		t.setScreenName( "Main Hashtag List" );
		t.send( new HitBuilders.AppViewBuilder().build() );

		Bundle bundle = getArguments();

		// The arguments bundle must be present. Without a "hashtag" entry, the tag is cut from the
		// activity's data URI: the prefix, every '#' and every ',' are removed, so a value
		// "#foo,bar" becomes "foobar".
		if( bundle.getString( "hashtag" ) != null ){
			mHashtag = bundle.getString( "hashtag" );
			mHashtagId = bundle.getString( "hid" );
		} else {
			// The activity intent must carry a data URI on this path.
			Uri uri = getActivity().getIntent().getData();
			String hashtag = uri.toString().replace( "selfiex://hashtag?hashtag=", "" ).replace( "#", "" ).replace(",", "");
			mHashtag = hashtag;
			mHashtagId = bundle.getString( "hid" );
		}

		mContext = getActivity();
		mHttpPost = new WNHttpPost( getActivity() );
		mLayTitle = ( LinearLayout )view.findViewById( R.id.title_layout );
		mLayTitle.setVisibility( View.VISIBLE );
		mTxtTitle = ( TextView )view.findViewById( R.id.title );
		mTxtTitle.setText("#" + mHashtag);
		mBtnBack = ( Button )view.findViewById( R.id.btnBack );
		mBtnBack.setOnClickListener( onButtonClick );

		mProgressbar = ( ProgressBar )view.findViewById( R.id.progressbar );
		mProgressbar.setVisibility( View.GONE );

		mArticle = new ArrayList< Article >();
		mAdapter = new ArticleAdapter( getActivity(), R.layout.main_searchhashtaglist_cell, mArticle );


		mGrdArticle = ( GridView )view.findViewById( R.id.grdNews );
		mGrdArticle.setAdapter( mAdapter );
		mGrdArticle.setOnItemClickListener( OnItemClick );
		mGrdArticle.setOnScrollListener( OnGridScroll );

		mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
		// A pull while a load is running only hides the spinner. Otherwise the list is reloaded
		// from page 1.
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if( mIsLoading ) {
					mPullRefreshScrollView.setRefreshing( false );
					return;
				}
				readArticle( MODE_READ );
			}
		});

		mPref = getActivity().getSharedPreferences( "com.jaldarix.selfiex", Activity.MODE_PRIVATE );
		String sKey = WNUtility.getAccessKey( getActivity() );
		// Without a stored key the login screen is started, and mID and mAccessKey stay null for
		// the first request below.
		if( sKey == null ) {
			Intent login = new Intent( mContext, Login.class );
			startActivity( login );
		} else {
			// The stored key is split on commas: element 0 becomes mID and element 1 mAccessKey,
			// so "42,abc" gives id "42" and key "abc".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics( dm );
		// mLCDWidth is a third of the screen width and mLCDHeight is the full height.
		mLCDWidth = dm.widthPixels / 3;
		mLCDHeight = dm.heightPixels;
		mIVWidth = dm.widthPixels / 3;
		mIVHeight= dm.widthPixels / 3;

		mGrdArticle.setVisibility( View.VISIBLE );
		// The dialog shown here is dismissed by stopProgressbar, either at the end of the callback
		// or in onStop.
		startProgressbar();
		readArticle( MODE_READ );

		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity start and stop are reported in step with this fragment's onStart and
		// onStop.
		GoogleAnalytics.getInstance( getActivity() ).reportActivityStart( getActivity() );
	}

	@Override
	public void onStop() {
		super.onStop();
		stopProgressbar();
		GoogleAnalytics.getInstance( getActivity() ).reportActivityStop( getActivity() );
	}

	/**
	 * Clears mRet, mErrMsg and the parameters, picks the page from the mode and sends the hashtag
	 * request. The reply goes to onReadArticleComplete, which is registered again on every call.
	 */
	private boolean readArticle( int nMode )
	{
		mReadMode = nMode;
		mHttpPost.setOnLoadCompleteListener( onReadArticleComplete );

		mRet   = false;
		mErrMsg    = null;
		mPostParam.clear();
		// MODE_READ empties the grid at once, so old posts vanish while the new page loads.
		if( mReadMode == MODE_READ ){
			mPostParam.put( "page", "1" );
			if( !mAdapter.isEmpty() ){
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if( mReadMode == MODE_READ_REFRESH ){
			mPostParam.put( "page", "1" );
		} else if( mReadMode == MODE_READ_MORE ){
			// For MODE_READ_MORE the small footer bar is shown. The callback hides it again.
			mProgressbar.setVisibility( View.VISIBLE );
			// Asks for the page after the last one received: with mCurrentPage 3 the request sends
			// "4". When mIsEnd is set, no page entry is added.
			if( !mIsEnd ) mPostParam.put( "page", "" + ( mCurrentPage + 1 ) );
		} else {
			// Any other mode, including MODE_NONE, asks for page 1.
			mPostParam.put( "page", "1" );
		}
		// Both hashtag fields are sent with every request, whatever the mode.
		mPostParam.put( "hashtag", mHashtag );
		mPostParam.put( "hashtag_id", mHashtagId );
		mHttpPost.connect( mID, mAccessKey, "https://api.service.example/main/sub_hashtag_selfies", mPostParam );

		return mRet;
	}

	/**
	 * Handles every reply to readArticle. It fills mArticle, then reports through the final UI
	 * block below.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult( boolean bSuccess, String result )
		{
			if( bSuccess ) {
				try {
					JSONObject j = null;
					j = new JSONObject( result );
					// A code other than 0 counts as a failure: the server's "msg" is URL-decoded
					// into mErrMsg and mRet stays false.
					int code = j.getInt("code");
					if( code == 0 ) {

						// 기존 글들을 모두 삭제한다.
						if( mReadMode == MODE_READ && !mAdapter.isEmpty() ) {
							// readArticle already cleared the list for MODE_READ. This clear is
							// queued on the UI thread ahead of the appends below, so anything
							// added since then is dropped.
							if( getActivity() == null ) return;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
								}
							});
						}

						JSONArray jArr = j.getJSONArray("sub_list");
						int nCnt = jArr.length();
						// An empty "sub_list" counts as a failure with the no-list message, and
						// mCurrentPage and mIsEnd are left as they were.
						if( nCnt < 1 ){
							mRet = false;
							mErrMsg = mContext.getResources().getString( R.string.err_no_list );
						} else {

							String sId;
							String sName;
							String sHashtag;
							String sPhoto;
							int    sPhotoId;
							String sKind;
							String sLikes;
							String sComments;
							String sRegDate;

							for( int i = 0; i < nCnt; i++ ) {
								// A JSON null read through getString arrives as the text "null".
								// Such fields become "" and the others are URL-decoded. "mem_id"
								// and "photo_id" must be integers, or a JSONException ends
								// parsing.
								sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
								sName = jArr.getJSONObject(i).getString("name");
								if( !sName.equals( "null" ) ) {
									sName = URLDecoder.decode( sName );
								} else {
									sName = "";
								}
								sHashtag = jArr.getJSONObject(i).getString("hashtag");
								if( !sHashtag.equals( "null" ) ) {
									sHashtag = URLDecoder.decode( sHashtag );
								} else {
									sHashtag = "";
								}
								sPhoto   = jArr.getJSONObject( i ).getString( "image" );
								if( !sPhoto.equals( "null" ) ) {
									// The decoded image path is passed through convertPicPath with
									// 200 before it is stored.
									sPhoto = WNUtility.convertPicPath( URLDecoder.decode( sPhoto ), 200 );
								} else {
									sPhoto = "";
								}
								sPhotoId = jArr.getJSONObject(i).getInt( "photo_id" );
								// "kind" is stored raw. The adapter shows the play overlay when it
								// is "2".
								sKind = jArr.getJSONObject(i).getString( "kind" );
								sLikes   = jArr.getJSONObject( i ).getString( "st_likes" );
								if( !sLikes.equals( "null" ) ) {
									sLikes = URLDecoder.decode( sLikes );
								} else {
									sLikes = "";
								}
								sComments  = jArr.getJSONObject( i ).getString( "st_comments" );
								if( !sComments.equals( "null" ) ) {
									sComments = URLDecoder.decode( sComments );
								} else {
									sComments = "";
								}
								sRegDate   = jArr.getJSONObject( i ).getString( "reg_date" );
								// Unlike the other fields, a null "reg_date" keeps the literal
								// text "null".
								if( !sRegDate.equals( "null" ) ) {
									sRegDate = URLDecoder.decode( sRegDate );
								}

								final Article item = new Article(
									sId,
									sName,
									sHashtag,
									sPhoto,
									sPhotoId,
									sKind,
									sLikes,
									sComments,
									sRegDate
								);

								// Refresh inserts each item at index 0, so the batch ends up
								// reversed: items A, B, C become C, B, A ahead of the old posts.
								if( mReadMode == MODE_READ_REFRESH ) {
									if( getActivity() == null ) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add( 0, item );
											mAdapter.notifyDataSetChanged();
										}
									});
								} else {
									// Every other mode appends items in reply order.
									if( getActivity() == null ) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add( item );
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}

							// Read after the items are queued. If either field is missing, the
							// JSONException leaves mRet false even though items were added.
							mCurrentPage = j.getInt("page");
							mIsEnd       = j.getBoolean("b_end");

							mRet = true;
						}
					} else {
						mErrMsg = URLDecoder.decode( j.getString( "msg" ) );
					}
				}
				catch( JSONException e ){
					// After a parse error mErrMsg is usually still null, so the toast shows the
					// generic error string.
					e.printStackTrace();
				}
			} else {
				// On a transport failure, the result text itself becomes the toast message.
				mRet = false;
				mErrMsg = result;
			}
			// This runs after every outcome, including a JSON error, and it is what clears
			// mIsLoading. An early return above skips it.
			if( getActivity() != null ) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mIsLoading = false;
						stopProgressbar();
						mAdapter.notifyDataSetChanged();
						// The footer bar is hidden only after a MODE_READ_MORE load, and the swipe
						// spinner is stopped only after a MODE_READ load.
						if(mReadMode == MODE_READ_MORE) mProgressbar.setVisibility(View.GONE);
						if(mReadMode == MODE_READ) mPullRefreshScrollView.setRefreshing(false);
						if (!mRet) {
							if (mErrMsg == null){
								mErrMsg = getString(R.string.global_occur_error);
							}
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};

	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch( scrollState ) {
				// The next page is requested only once scrolling stops
				// with the last cell visible. mIsLoading stays set until the callback clears it,
				// which blocks duplicate requests.
				case SCROLL_STATE_IDLE:
					if( !mIsLoading ) {
						if( mIsEnd ) break;

						int cnt = mAdapter.getCount();
						// The cnt > 0 check keeps an empty grid from paging. With 30 items, a last
						// visible position of 29 starts a load.
						if( cnt > 0 && mGrdArticle.getLastVisiblePosition() >= cnt - 1 ) {
							mIsLoading = true;
							readArticle( MODE_READ_MORE );
						}
					}
					break;
			}
		}

		@Override
		public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
		{
		}
	};

	/**
	 * The parent fragment must be a BaseContainerFragment, or the cast throws.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick( View v ){
			switch( v.getId() ){
				case R.id.btnBack:
					( ( BaseContainerFragment ) getParentFragment() ).popFragment();
					break;
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			if( position == mAdapter.getCount() ) {
				startProgressbar();
				readArticle( MODE_READ_MORE );
			}
		}
	};

	/**
	 * Creates a dialog only when none is open, so repeated calls show a single spinner. Cancelling
	 * interrupts mThread if it is alive and clears mProgDlg, so the next call builds a new dialog.
	 */
	public void startProgressbar()
	{
		if( mProgDlg == null ) {
			mProgDlg = new ProgressDialog( getActivity(), R.style.MyTheme );
			mProgDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			mProgDlg.setMessage( getString( R.string.global_wait ) );
			mProgDlg.setCancelable( true );
			mProgDlg.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public void onCancel( DialogInterface dialog )
				{
					if( mThread != null && mThread.isAlive() ) mThread.interrupt();
					mProgDlg = null;
				}
			} );
			mProgDlg.show();
		}
	}

	/**
	 * Does nothing when no dialog is open.
	 */
	public void stopProgressbar() {
		if( mProgDlg != null ) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i( "main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data );
		super.onActivityResult(requestCode, resultCode, data);

		mPref.edit();

		if( resultCode != Activity.RESULT_OK ) {
			stopProgressbar();
		} else {
			switch( requestCode ) {
				case PHOTO_FROM_CAMERA:
					break;

				case PHOTO_FROM_GALLERY:
					if( data != null ) {
						mPhotoUri = data.getData();
						// The picked image is resolved to a file through MediaStore. mPhotoUri is
						// then pointed at a new crop file, and the picked image is copied there so
						// the crop works on the copy.
						File original_file = getImageFile(mPhotoUri);
						mPhotoUri          = WNUtility.createSaveCropFile();
						File cpoy_file     = new File( mPhotoUri.getPath() );
						WNUtility.copyFile( original_file, cpoy_file );
					}
					break;
				case CROP_FROM_CAMERA:
					// Depends on mPhotoUri set in the gallery step before the crop was started.
					String photo_path = mPhotoUri.getPath();
					Bitmap photo      = BitmapFactory.decodeFile( photo_path );

					WNUtility.log( "path : "  + photo_path );
					WNUtility.log( "photo : " + photo );

					Intent it = new Intent( mContext, SelfieWrite.class );
					it.putExtra( "crop_path", photo_path );
					startActivity( it );
					return;

				case SELECT_RANGE:
					startProgressbar();
					if( resultCode == Activity.RESULT_OK ) {
						// Filter values come from the result extras. Any of them may be null if
						// the returning activity did not set it.
						mWithinType = data.getStringExtra("within");
						mGenderType = data.getStringExtra("gender");
						mStartAge = data.getStringExtra("s_age");
						mEndAge = data.getStringExtra("e_age");
						mSName = data.getStringExtra("s_name");
						readArticle( MODE_READ );
					}
					return;

				default:
					return;
			}
			// Reached only after the camera or gallery cases. A null URI ends with an error toast
			// instead of a crop.
			if( mPhotoUri == null ) {
				Toast.makeText( getActivity(), getString( R.string.err_invalid_image_file ), Toast.LENGTH_SHORT ).show();
			} else {
				// Asks for a square 300x300 crop written back to mPhotoUri. The result comes back
				// under CROP_FROM_CAMERA.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(mPhotoUri, "image/*");
				intent.putExtra( "output", mPhotoUri );
				intent.putExtra( "outputX", 300 );
				intent.putExtra( "outputY", 300 );
				intent.putExtra( "crop", "true" );
				intent.putExtra( "aspectX", 1 );
				intent.putExtra( "aspectY", 1 );
				startActivityForResult( intent, CROP_FROM_CAMERA );
			}
		}
	}

	/**
	 * Queries the DATA column sorted by newest modification first and returns a file for the first
	 * row. The result is null when the cursor is null or empty. A null uri queries the whole
	 * external image table, which yields the most recently modified image.
	 */
	private File getImageFile( Uri uri ) {
		String[] projection  = { MediaStore.Images.Media.DATA };
		File     file        = null;


		if( uri == null ) uri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor mCursor = getActivity().getContentResolver().query( uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc" );

		if( mCursor != null && mCursor.getCount() >= 1 ) {
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();

			String path = mCursor.getString( column_index );

			if( mCursor != null ) {
				mCursor.close();
			}

			file = new File( path );
		}

		return file;
	}

	/**
	 * One grid entry, holding the decoded fields of one reply item.
	 */
	class Article
	{
		String Id;
		String Name;
		String Hashtag;
		String Photo;
		int    PhotoId;
		String Kind;
		String Likes;
		String Comments;
		String RegDate;

		Article( String sId, String sName, String sHashtag, String sPhoto, int sPhotoId, String sKind, String sLikes, String sComments, String sRegDate )
		{
			Id       = sId;
			Name     = sName;
			Hashtag  = sHashtag;
			Photo    = sPhoto;
			PhotoId  = sPhotoId;
			Kind     = sKind;
			Likes    = sLikes;
			Comments = sComments;
			RegDate  = sRegDate;
		}
	}

	/**
	 * Renders Article items from arSrc, which is the fragment's mArticle list.
	 */
	class ArticleAdapter extends BaseAdapter
	{
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter( Context context, int alayout, ArrayList<Article> aarSrc )
		{
			mainContext = context;
			Inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

		public String getId( int pos ) {
			return arSrc.get(pos).Id;
		}

		/**
		 * Reads mArticle, which is the same list passed in as arSrc.
		 */
		public Object getItem( int position ) {
			return mArticle.get( position );
		}

		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			// Recycled cells reuse the ViewHolder stored in the view tag instead of looking up the
			// images again.
			ViewHolder holder;

			if( convertView == null ) {
				convertView = Inflater.inflate( layout, parent, false );
				holder    = new ViewHolder();
				holder.img     = (ImageView) convertView.findViewById( R.id.imgIcon );
				holder.videoplay     = (ImageView) convertView.findViewById( R.id.gallery_videoplay );
				convertView.setTag( holder );
			} else {
				holder = ( ViewHolder ) convertView.getTag();
			}

			String sPic    = arSrc.get( position ).Photo;
			DisplayImageOptions options  = new DisplayImageOptions.Builder().showImageOnLoading( R.drawable.photo_frame ).cacheOnDisc( true ).build();
			// The image view's tag holds the path last loaded, so a recycled cell reloads only
			// when the path changes. An empty or "null" path shows the placeholder.
			if( holder.img.getTag() == null || !holder.img.getTag().equals( sPic ) ) {
				if( sPic.length() >= 1 && !sPic.equals( "null" ) ) {
					ImageLoader.getInstance().displayImage( sPic, holder.img, options );
				} else {
					holder.img.setImageResource( R.drawable.selfie350 );
				}
				holder.img.setTag( sPic );
			}
			//Video Check
			if ( arSrc.get(position).Kind.equals( "2" ) ) {
				holder.videoplay.setVisibility( View.VISIBLE );
			} else {
				holder.videoplay.setVisibility( View.INVISIBLE );
			}

			// Sets the square size computed in onCreateView on every bind.
			holder.img.setLayoutParams( new FrameLayout.LayoutParams(mIVWidth, mIVHeight) );

			// Opens SubMainList with main_mode "10", the item's hashtag, its member id as "fid"
			// and its photo id as "pid". position is final so the listener reads the row it was
			// bound for.
			holder.img.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View vs )
				{
					Fragment SubMainListfragment = new SubMainList();
					Bundle SubMainListbundle = new Bundle();
					SubMainListbundle.putString("main_mode", "10" );
					SubMainListbundle.putString("hashtag", arSrc.get(position).Hashtag );
					SubMainListbundle.putString( "fid", arSrc.get( position ).Id );
					SubMainListbundle.putString("pid", Integer.toString(arSrc.get(position).PhotoId));
					SubMainListfragment.setArguments(SubMainListbundle);
					replaceSlideFragment(SubMainListfragment);
				}
			});

			// These text views are looked up on each bind because ViewHolder does not keep them.
			TextView txtName = ( TextView )convertView.findViewById( R.id.txtName );
			txtName.setText( arSrc.get( position ).Name );
			TextView txtLike = ( TextView )convertView.findViewById( R.id.txtLike );
			txtLike.setText( arSrc.get( position ).Likes  );
			TextView txtComments = ( TextView )convertView.findViewById( R.id.txtComments );
			txtComments.setText( arSrc.get( position ).Comments  );

			return convertView;
		}
	}

	/**
	 * Caches the two image views of one cell.
	 */
	static class ViewHolder {
		ImageView img;
		ImageView videoplay;
	}

	/**
	 * The parent must be a BaseContainerFragment. The new fragment is passed on with the flag
	 * true.
	 */
	private void replaceSlideFragment(Fragment fragment){
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}

	/**
	 * The same as replaceSlideFragment, but also passes a tag to the parent.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag){
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
