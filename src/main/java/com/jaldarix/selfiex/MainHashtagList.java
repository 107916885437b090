/*
 * Shows a grid of hashtag selfies that it loads page by page from a server for the logged-in
 * member, and opens a per-hashtag list when a cell is tapped. onCreateView wires the views, reads
 * the stored access key (or starts Login), sizes cells and issues the first read. readArticle
 * builds the POST parameters for the chosen mode and connects with onReadArticleComplete as the
 * listener. That callback parses the JSON reply, hands each list change to the UI thread, and
 * updates the paging state. mReadMode, mRet and mErrMsg are set by readArticle and read by the
 * callback, so each reply is handled by the mode of the latest request.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lives inside a BaseContainerFragment parent; navigation calls cast getParentFragment() to that
 * type.
 */
public class MainHashtagList extends Fragment {
	/**
	 * MODE_NONE is only the starting value; readArticle treats any unlisted mode like a first read
	 * for the page parameter, but without clearing the list.
	 */
	private final int MODE_NONE = 99;
    private final int MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1;
    private final int MODE_READ_MORE = 2;
    private int mReadMode = MODE_NONE;   // 읽기모드. 0 : 처음 읽기, 1: 새로 읽어 앞에 추가, 2: 다음 페이지 더 읽기
	
	private LinearLayout mLayTitle;
	private Button mBtnBack;
	private Button mBtnList1, mBtnList2;
	private Activity mContext = null;
	/**
	 * Filled from the stored key split on a comma; both stay null when no key exists, and are
	 * still passed to connect.
	 */
	private String mID, mAccessKey;
	private WNHttpPost		mHttpPost = null;
	private Thread			mThread = null;
	private String			mErrMsg;
	/**
	 * Reset to false by every readArticle; the callback sets it true only after a non-empty list
	 * was parsed, and a false value makes the final step show a toast.
	 */
	private boolean			mRet = false;
	SwipeRefreshLayout mPullRefreshScrollView;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private GridView   mGrdArticle;
	private ArticleAdapter mAdapter;
	/**
	 * The same list object is handed to ArticleAdapter, so every change is made on the UI thread
	 * and followed by notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	private ProgressBar 	mProgressbar;
	private ProgressDialog	mProgDlg = null;
	private SharedPreferences mPref = null;
	private int  mIVWidth, mIVHeight;
	private int   mLCDWidth, mLCDHeight;
	private Uri mPhotoUri =null;
    private TextView mTxtTitle;
    /**
     * mCurrentPage and mIsEnd are copied from the reply's page and b_end fields, and only when the
     * list was non-empty.
     */
    private int   mCurrentPage=0;
    /**
     * Set true before a scroll-triggered load so further idle events are ignored until the reply
     * arrives.
     */
    private boolean mIsLoading = false;
    private boolean mIsEnd = false;
	private boolean mIsMember = false;

	public MainHashtagList() {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mainhashtaglist, container, false);
	    Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
	    t.setScreenName("Main Hashtag List");
	    t.send(new HitBuilders.AppViewBuilder().build());

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
    	mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.search_hashtags);
        mBtnBack = (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        mBtnList1 = (Button)view.findViewById(R.id.btnList1);
        mBtnList1.setOnClickListener(onButtonClick);
        mBtnList1.setVisibility(View.GONE);
		mBtnList2 = (Button)view.findViewById(R.id.btnList2);
		mBtnList2.setOnClickListener(onButtonClick);
		mBtnList2.setVisibility(View.GONE);
        
        mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter( getActivity(), R.layout.main_hashtaglist_cell, mArticle);
        mGrdArticle  = (GridView)view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener( OnGridScroll);
        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);

        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load is dropped, and the spinner is switched off at once so
                // it does not keep spinning.
                if (mIsLoading) {
                    mPullRefreshScrollView.setRefreshing(false);
                    return;
                }
                // Pull-to-refresh uses MODE_READ, which clears the grid and fetches page 1 again,
                // not MODE_READ_REFRESH.
                readArticle(MainHashtagList.this.MODE_READ);
            }});

        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
        String sKey = WNUtility.getAccessKey( getActivity());
		// Without a key the Login screen is started, but this fragment still goes on to issue its
		// first read.
		if(sKey==null)
		{
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		}
		else{
			// The key must hold a comma: the part before it is the member ID, the part after it
			// the access key.
			String aUI[] = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}

	    // 현재 화면 해상도 구하기
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLCDWidth = dm.widthPixels/3;
        mLCDHeight = dm.heightPixels;

        // Cells are square at a third of the screen width, e.g. 1080 px wide gives 360 x 360.
        mIVWidth  = dm.widthPixels/3;
        mIVHeight = dm.widthPixels/3;

   		mGrdArticle.setVisibility( View.VISIBLE);
        // The wait dialog is dismissed by the callback's last step or by onStop.
        startProgressbar();
    	readArticle(MODE_READ);

        return view;
	}
	@Override
	public void onResume( ){
	    super.onResume();
	}

    @Override
    public void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(getActivity()).reportActivityStart( getActivity());
    }
    
    @Override
    public void onStop() {
      super.onStop();
      // Dismissing here keeps the dialog from outliving the visible screen.
      stopProgressbar();
      GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }
    
	/**
	 * Caches a cell's two image views in its tag, so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		public ImageView img;
		public ImageView videoplay;
	}   
    WNHttpPost.OnLoadCompleted onReadArticleComplete= new WNHttpPost.OnLoadCompleted( )	{
        public void onResult(boolean bSuccess, String result) {
            if( bSuccess==true )	{
            	try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");		// return 값
					if(nCode==0){
						// In a first read, any items still shown are cleared on the UI thread, so
						// page 1 replaces the grid instead of being appended.
						if( mReadMode==MODE_READ && !mAdapter.isEmpty() )	{
							if( getActivity()==null ) return;
							getActivity().runOnUiThread( new Runnable() {
								public void run() {
				    				mArticle.clear();
				            		mAdapter.notifyDataSetChanged();
								}
							});
		             	}                		
                		// The list arrives as a string field that holds JSON, so it is parsed a
                		// second time.
                		JSONArray jArr = new JSONArray(json.getString("hashtagselfies_list"));
                		int nCnt = jArr.length();
                		// An empty list is reported as an error: the err_no_list message is
                		// toasted and the paging state is left unchanged.
                		if(nCnt<1){
                			mRet = false;
                			// A null activity means the fragment is detached; returning here also
                			// skips the final runnable below.
                			if( getActivity()==null ) return;
            				mErrMsg = getResources().getString(R.string.err_no_list);
                		}
                		else{	
                    		for( int i=0; i<nCnt; i++ ) {
    							String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));
    							String sHashtagid = jArr.getJSONObject(i).getString("hashtag_id");
    							String sHashtag = jArr.getJSONObject(i).getString("hashtag");
								// org.json returns the text "null" for a JSON null, so that value
								// is checked before decoding.
								if( !sHashtag.equals("null") ){
									sHashtag = URLDecoder.decode( sHashtag);
								}
								else
									sHashtag = "";
    							String sPhoto = jArr.getJSONObject(i).getString("image");
	                            // An empty Photo later makes the cell show the selfie350 image.
	                            if( !sPhoto.equals("null") ) {
	                                sPhoto= WNUtility.convertPicPath( URLDecoder.decode(sPhoto), 200);
	                            }
								else
									sPhoto = "";
    							// A missing or non-numeric field throws JSONException, which ends
    							// the loop; items already posted stay in the grid.
    							int sPhotoId = jArr.getJSONObject(i).getInt("photo_id");
    							String sKind = jArr.getJSONObject(i).getString("kind");
    							String sRegDate = jArr.getJSONObject(i).getString("reg_date");
    							if( !sRegDate.equals("null") ){
    								sRegDate = URLDecoder.decode( sRegDate);
    							}
    							final Article item = new Article(sId, sHashtagid, sHashtag, sPhoto, sPhotoId, sKind, sRegDate);
                       			// Refresh inserts each item at index 0, so a reply A, B, C ends up
                       			// as C, B, A ahead of the items already shown.
                       			if( mReadMode==MODE_READ_REFRESH) {
                       				if( getActivity()==null ) return;
                    				getActivity().runOnUiThread(new Runnable() {
                    					public void run() {
                    						mArticle.add(0, item);
                    						mAdapter.notifyDataSetChanged();
                    					}
                    				});
                    			}
                       			else {
                       				if( getActivity()==null ) return;
                    				getActivity().runOnUiThread(new Runnable() {
                    					public void run() {
                    						mArticle.add(item);
                    						mAdapter.notifyDataSetChanged();
                    					}
                    				});
                       			}
                    		}
                    		mCurrentPage  = json.getInt("page");
	                		mIsEnd = json.getBoolean("b_end");
                    		mRet = true;
                		}
					}
					else{						// 오류
						// A non-zero code leaves mRet false, so this decoded server message is
						// what the toast shows.
						mErrMsg = URLDecoder.decode( json.getString("msg") );
					}

				} catch ( JSONException e) {
					e.printStackTrace();
				}
            }
            else{
            	// On a transport failure, the result text itself becomes the message.
            	mRet = false;
            	mErrMsg = result;
            }
			if( getActivity()==null ) return;
			// Posted after every add.
			// This runnable is also the only place mIsLoading goes back to false.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					mIsLoading = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();
					// Hides the small bar that readArticle showed for a next-page load.
					if( mReadMode == MODE_READ_MORE){
						mProgressbar.setVisibility(View.GONE);
					}
					if( mReadMode==MODE_READ)
					mPullRefreshScrollView.setRefreshing( false);	// 수동으로 호출한경우 로딩중화면을 off시킨다.

					// Shows the toast for every failed outcome: an empty list, a server error
					// code, a parse error or a transport failure.
					if( !mRet ) {
						if(mErrMsg==null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
        }
	};	
    /**
     * Returns mRet as it stands right after connect is called; the outcome of the request is
     * handled in onReadArticleComplete.
     */
    private boolean readArticle( int nMode) {
	    mReadMode = nMode;
	    mHttpPost.setOnLoadCompleteListener( onReadArticleComplete);
	    mRet = false;
    	mErrMsg = null;
		mPostParam.clear();
	    // A first read empties the grid at once, so old cells are gone while page 1 loads.
	    if( mReadMode==MODE_READ){
	    	mPostParam.put("page", "1");
    		if( !mAdapter.isEmpty()) {
    			mArticle.clear();
        		mAdapter.notifyDataSetChanged();
	    	}
	    }
	    else if( mReadMode==MODE_READ_REFRESH){
	    	mPostParam.put("page", "1");
	    }
	    else if( mReadMode==MODE_READ_MORE) {
	    	mProgressbar.setVisibility(View.VISIBLE);
     		// When the last page was already reached, no page is put, and the request carries only
     		// offset_rows.
     		if( !mIsEnd ) {
		    	// For example, mCurrentPage 2 asks for page "3".
		    	int nPage = mCurrentPage+1;
		    	mPostParam.put("page", ""+nPage);
     		}
	    }
	    else {
		    mPostParam.put("page", "1");
	    }
	    // Each request asks for 15 rows.
	    mPostParam.put("offset_rows", "15");
		mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/main/main_hashtag_selfies", mPostParam);
		return mRet;
	}	// readArticle
	public void startProgressbar( ) {
		// Only one dialog exists at a time; calls while one is showing do nothing.
		if( mProgDlg==null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgDlg.setMessage(getString(R.string.global_wait ));
	        mProgDlg.setCancelable(true);
	        // Cancelling sets mProgDlg to null, so the next startProgressbar builds a new dialog.
	        mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            	if (mThread!=null&&mThread.isAlive()) mThread.interrupt();
	                mProgDlg = null;
	            }
	        });
	        
	        mProgDlg.show();
		}
	}
	/**
	 * Can be called repeatedly; after the first call it does nothing until a new dialog is
	 * started.
	 */
	public void stopProgressbar() {
		if( mProgDlg!=null){
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}        
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if( mIsLoading ) return;
		switch( scrollState) {
			case SCROLL_STATE_IDLE:
	        	 if( !mIsEnd ) {
	                 final int cnt = mAdapter.getCount();
	                 if( cnt>0 ) {
	                     // Loads the next page once the last item is visible; with 15 items, a
	                     // last visible position of 14 triggers it.
	                     if( mGrdArticle.getLastVisiblePosition()>=cnt-1 ) {
	                         mIsLoading = true;
	                         readArticle(MODE_READ_MORE);
	                     }
	                 }
	        	 }
				break;
		}	// end of switch
	}	// end of onScrollStateChanged
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
	}
	
};	// end of OnGridScroll

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
			// Both cases pop the current fragment from the parent container.
			switch(v.getId()) {
			 case R.id.btnBack:
		   		 ((BaseContainerFragment) getParentFragment()).popFragment();
				 break;
			 case R.id.btnList1:
		   		 ((BaseContainerFragment) getParentFragment()).popFragment();
				 break;
			}	// switch(v.getId()
	    }
	 };

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == mAdapter.getCount()) {
        		startProgressbar();// show the progressbar
                readArticle(MODE_READ_MORE);
            }
		}	// end of onItemClick(AdapterView<?>
	};	// end of onItemClickListener

	/**
	 * Renders cells straight from arSrc, the same list the callback fills.
	 */
	class ArticleAdapter extends BaseAdapter { // Adapter
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		Context mainContext;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount() {
			return arSrc.size();
		}
		/**
		 * Returns the member ID of the item, not the hashtag ID.
		 */
		public String getId( int pos )	{
			return arSrc.get(pos).Id;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			final int p = position;
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView)convertView.findViewById(R.id.imgIcon);
				holder.videoplay = (ImageView)convertView.findViewById(R.id.gallery_videoplay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final String sPic = arSrc.get(position).Photo;

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.photo_frame) //로딩중일때 보여줄 이미지
					.cacheOnDisc(true) //캐시사용유무 설정
					.build();
			
			// 리스트뷰는 스크롤시 아이템을 재사용한다. 이전 이미지가 남아 있으면 지운다.
				if( holder.img.getTag() == null || !holder.img.getTag().equals( sPic)) {
					// Both an empty path and the text "null" get the selfie350 image instead of a
					// download.
					if( sPic.length()<1 || sPic.equals("null") ) {
						holder.img.setImageResource( R.drawable.selfie350);
					}
					else {
						ImageLoader.getInstance().displayImage(sPic, holder.img, options);// 문서위치, 이미지뷰, 옵션
					}
                	holder.img.setTag(sPic);
                }
	            // Kind "2" shows the video-play overlay; any other kind hides it.
	            if( arSrc.get(position).Kind.equals("2") ) {
                  	holder.videoplay.setVisibility(View.VISIBLE);
              	}
				else
               	  	holder.videoplay.setVisibility(View.INVISIBLE);

				holder.img.setLayoutParams( new FrameLayout.LayoutParams( 
			    		mIVWidth,mIVHeight) );
	            // The listener is rebuilt on each bind and captures the position p, so a tap opens
	            // MainSearchHashtagList with the hashtag ID and decoded hashtag of the item shown.
	            holder.img.setOnClickListener( new View.OnClickListener() {
		             public void onClick(View arg0) {
							Fragment MainSearchHashtagListfragment = new MainSearchHashtagList();
							Bundle MainSearchHashtagListbundle = new Bundle();
							MainSearchHashtagListbundle.putString("hid", arSrc.get(p).HashtagId);
							MainSearchHashtagListbundle.putString("hashtag", arSrc.get(p).Hashtag);
							MainSearchHashtagListfragment.setArguments(MainSearchHashtagListbundle);
							replaceSlideFragment(MainSearchHashtagListfragment);
		             }
				 });
	            final TextView txtHashtag = (TextView)convertView.findViewById(R.id.txtHashtag);
	            txtHashtag.setText("#"+arSrc.get(position).Hashtag);
	            
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// Reads mArticle directly, which is the same list as arSrc here.
			return mArticle.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}	// end of class

	/**
	 * Hashtag and RegDate are URL-decoded, Hashtag and Photo are empty when the server sent null,
	 * and Photo holds the path WNUtility.convertPicPath returned.
	 */
	class Article {
		String Id, HashtagId, Hashtag, Photo ;
		int PhotoId;
		String Kind, RegDate;
		
		Article( String sId, String sHashtagId, String sHashtag, String sPhoto, int sPhotoId, 
				 String sKind, String sRegDate) {
			this.Id = sId;
			this.HashtagId = sHashtagId;
			this.Hashtag   = sHashtag;
			this.Photo = sPhoto;
			this.PhotoId = sPhotoId;
			this.Kind = sKind;
			this.RegDate = sRegDate;
		}
	}	// end of class
	
    /**
     * These helpers need the parent fragment to be a BaseContainerFragment; each passes true to
     * the parent's method.
     */
    private void replaceFragment(Fragment fragment) {
    	((BaseContainerFragment) getParentFragment()).replaceFragment(fragment, true);

    }
    
    private void replaceSlideFragment(Fragment fragment){
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }
    
    private void replaceSlideFragmentTag(Fragment fragment, String tag){
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
