/*
 * Shows a grid of posts tagged with one hashtag and loads them from the server a page at a time.
 * readArticle sends a page request through WNHttpPost. onReadArticleComplete parses the JSON
 * reply, adds Article items to mArticle on the UI thread and sets mCurrentPage, mIsEnd, mRet and
 * mErrMsg, which the next request and the scroll listener then read. Scrolling to the last cell
 * asks for the next page, and tapping a cell opens SubMainList for that photo. The photo pick and
 * crop results lead on to SelfieWrite.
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Hashtag extends Fragment{
	/**
	 * Read modes decide how readArticle picks the page and how each parsed item is inserted;
	 * mReadMode holds the mode of the request in flight.
	 */
	private final static int MODE_NONE = 99;
	private final static int MODE_READ = 0;
	private final static int MODE_READ_REFRESH = 1;
	private final static int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and
	 * CROP_FROM_CAMERA is also the code of the crop step that this fragment starts itself.
	 */
	private final static int PHOTO_FROM_CAMERA = 11;
	private final static int PHOTO_FROM_GALLERY = 12;
	private final static int CROP_FROM_CAMERA = 15;
	
	private GridView mGrdArticle;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Activity mContext;
	private TextView mTxtAlert;
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	
	private String mID,mAccessKey,mHashtag;
	/**
	 * Cells are square: on a 1080 px wide screen, mIVWidth and mIVHeight are both 1080 / 3 = 360
	 * px.
	 */
	private int mLCDWidth, mLCDHeight, mIVWidth, mIVHeight;
	private int mCurrentPage = 0;
	/**
	 * Starts true, so scroll paging stays off until a reply carries b_end false.
	 */
	private boolean mIsEnd = true;
	private WNHttpPost mHttpPost;
	private boolean mRet = false;
	private String mErrMsg;
	/**
	 * Stays empty here and is passed as "fid" to SubMainList on every tap.
	 */
	private String mFID = "";
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	private SharedPreferences mPref = null;
	private Uri mPhotoUri = null;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hashtag, container, false);
        
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Hashtag List");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// getArguments must not be null. A "hashtag" argument wins; otherwise the activity's
		// intent data URI is used.
		Bundle bundle = getArguments();
		if (bundle.getString("hashtag") != null){
			this.mHashtag = bundle.getString("hashtag");
		}else{
			Uri uri = getActivity().getIntent().getData();
	        String hashtag = uri.toString().replace("selfiex://hashtag?hashtag=","");
	        hashtag = hashtag.replace("#", "");
	        this.mHashtag = hashtag.replace(",", "");
		}
		
		String sKey = WNUtility.getAccessKey(getActivity());
		// With no stored key, the fragment opens Login and returns the bare view, so the grid,
		// adapter and HTTP client stay unset.
		if (sKey == null) {
			Intent login = new Intent(getActivity(), Login.class);
			startActivity(login);
			return view;
		}
		// The stored key is "id,key", so "abc,123" gives mID "abc" and mAccessKey "123".
		String aUI[] = sKey.split(",");
		this.mID = aUI[0];
		this.mAccessKey = aUI[1];
        this.mContext = getActivity();
		
        mHttpPost = new WNHttpPost(getActivity());
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
        
        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(LinearLayout.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText("#" + mHashtag);
        
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLCDWidth = dm.widthPixels / 3;
        mLCDHeight = dm.heightPixels;
        mIVWidth = dm.widthPixels / 3;
        mIVHeight = dm.widthPixels / 3;
     
        mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
 
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.hashtag_cell, mArticle);
        mGrdArticle = (GridView) view.findViewById(R.id.grdNews);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnItemClickListener(OnItemClick);
        mGrdArticle.setOnScrollListener(OnGridScroll);
        
		// The first load runs behind the progress dialog; the UI runnable of onReadArticleComplete
		// dismisses it.
		startProgressbar();
		readArticle(Hashtag.MODE_READ);
		
       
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
		// Dismisses any dialog still showing so it does not outlive the fragment's visible state.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	private String replace(String string, String string2, String string3) {
		return null;
	}
	
	@Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
  	
  	SharedPreferences.Editor editor = mPref.edit();
		
		// A cancelled or failed pick or crop only closes the progress dialog.
		if(resultCode != Activity.RESULT_OK) {
			stopProgressbar();
			return;
		}
		
		switch(requestCode) {
			// A camera result keeps the mPhotoUri already set and falls through to the crop step
			// below.
			case PHOTO_FROM_CAMERA:
				break;
			case PHOTO_FROM_GALLERY:
				if(data != null){
					mPhotoUri = data.getData();
					File original_file = getImageFile(mPhotoUri);
					// The picked image is copied to a new file from WNUtility, so the crop writes
					// to that copy and not to the gallery original.
					mPhotoUri = WNUtility.createSaveCropFile();
					File cpoy_file = new File(mPhotoUri.getPath());
					
					WNUtility.copyFile(original_file, cpoy_file);
				}
				break;
			case CROP_FROM_CAMERA:
				// The crop wrote its output to mPhotoUri, so that file's path is what SelfieWrite
				// receives as "crop_path".
				String photo_path = mPhotoUri.getPath();
				
				Bitmap photo = BitmapFactory.decodeFile(photo_path);
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);
				
				Intent it = new Intent( mContext ,SelfieWrite.class);
				it.putExtra("crop_path", photo_path);
				this.startActivity(it);
				return;
			default:
				return;
		}
		
		if(mPhotoUri == null) {
			Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
		}else {
			// Starts the system crop action, which writes a 300 x 300 square (aspect 1:1) back
			// over mPhotoUri; its result comes back here as CROP_FROM_CAMERA.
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
	}
	
	/**
	 * Looks up the file path in the DATA column, newest first by DATE_MODIFIED, and returns the
	 * first row's file, or null when the query gives no rows.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = new String[] {MediaStore.Images.Media.DATA};
		
		if(uri == null) {
			// With no URI, the whole external images table is queried, so the most recently
			// modified image is used.
			uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(mCursor == null || mCursor.getCount() < 1) {
			if (mCursor != null) mCursor.close();
			return null;
		}
		
		int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		mCursor.moveToFirst();
		
		String path = mCursor.getString(column_index);
		if (mCursor!=null) {
			mCursor.close();
			mCursor = null;
		}
		
		return new File(path);
	}
	
	/**
	 * One grid cell's data, kept as strings from the JSON. Photo, Likes and Comments are "" when
	 * the server sent "null".
	 */
	class Article
    {
    	String
    		Id, Name, Photo, Pid, Kind, Likes, Comments;

    	Article(String sId, String sName, String sPhoto, String sPid, String sKind, String sLikes, String sComments)
    	{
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
	 * Adapter over the shared mArticle list; the list is changed only on the UI thread and
	 * followed by notifyDataSetChanged.
	 */
	class ArticleAdapter extends BaseAdapter 
    {
    	Context mainContext;
    	LayoutInflater Inflater;
		ArrayList<Article> arSrc;
    	int layout;
		
	    public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) 
	    {
	        mainContext = context;
	        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        arSrc = aarSrc;
	        layout = alayout;
	    }
	    public int getCount() {
	        return arSrc.size();
	    }
	    public String getId(int pos)
	    {
	        return arSrc.get(pos).Id;
	    }
	    public String getName(int pos)
	    {
	        return arSrc.get(pos).Name;
	    }
	    public String getPid(int pos)
	    {
	        return arSrc.get(pos).Pid;
	    }
	    public Object getItem(int position) {
	        return mArticle.get(position);
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	View view;
	        ViewHolder holder;
	
	        // Recycled cells reuse their ViewHolder, so only a fresh inflate runs findViewById for
	        // the two image views.
	        if(convertView == null) {
	        	view = Inflater.inflate(layout, parent, false);
	        	holder = new ViewHolder();
	            holder.img = (ImageView)view.findViewById(R.id.imgIcon);
	        	holder.videoplay = (ImageView)view.findViewById(R.id.gallery_videoplay);
	            view.setTag(holder);
	        }else {
	            view = convertView;       
	            holder = (ViewHolder)view.getTag();   
	        }
	        holder.img.setTag(position);
	        
	        String sPic = arSrc.get(position).Photo;
	        DisplayImageOptions options = new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.drawable.photo_frame)
	            .cacheOnDisc(true)
	            .build();
	        
	        // An empty photo path or the literal "null" clears the image, so a recycled cell does
	        // not keep the previous post's picture.
	        if (sPic.length() < 1 || sPic.equals("null"))
				holder.img.setImageBitmap(null);
			else
			{
				ImageLoader.getInstance().displayImage(sPic, holder.img, options);
			}
	        
	        
	        // Kind "2" shows the play overlay; every other kind hides it, again so recycled cells
	        // are reset.
	        if(arSrc.get(position).Kind.equals("2")){
	        	holder.videoplay.setVisibility(View.VISIBLE);
			}else{
				holder.videoplay.setVisibility(View.INVISIBLE);
			}
	        
	        holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

	        TextView txtName = (TextView)view.findViewById(R.id.txtName);
	        txtName.setText(arSrc.get(position).Name);
	        
	        TextView txtLike = (TextView)view.findViewById(R.id.txtLike);
	        txtLike.setText(arSrc.get(position).Likes);
	        TextView txtComments = (TextView)view.findViewById(R.id.txtComments);
	        txtComments.setText(arSrc.get(position).Comments);
	       
	        return view;
	    }
	}
    
    /**
     * Runs when WNHttpPost finishes. Code 0 means success, and any other code makes the server's
     * "msg" the error. A reply with zero items sets mRet true with a no-list message, so no toast
     * appears and the empty alert may show instead. A JSONException leaves mRet false and mErrMsg
     * null, which leads to the generic error toast.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, final String result)
	    {
	    	if (bSuccess)
	    	{
			    try {
			    	JSONObject json = new JSONObject(result);
			    	int nCode = json.getInt("code");
			    	// page and b_end are read only when the list is non-empty, so an empty reply
			    	// leaves the paging state unchanged.
			    	if(nCode == 0){
			    		JSONArray jArr = json.getJSONArray("hashtag_list");
			    		int nCnt = jArr.length();
			    		// 표시할 글이 없어요..
			    		if(nCnt < 1) {
			    			mRet = true;
			    			mErrMsg = mContext.getResources().getString(R.string.err_no_list);
			    		}else{
				    		for (int i=0; i<nCnt; i++) { 
								String sId = jArr.getJSONObject(i).getString("mem_id");
								if (!sId.equals("null"))
									sId = URLDecoder.decode(sId);
								
								String sName = jArr.getJSONObject(i).getString("name");
								if (!sName.equals("null"))
									sName = URLDecoder.decode(sName);
								
								String sPid = jArr.getJSONObject(i).getString("photo_id");
								if (!sPid.equals("null"))
									sPid = URLDecoder.decode(sPid);
								
								String sPhoto = jArr.getJSONObject(i).getString("image");
								if (!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto);
									sPhoto = WNUtility.convertPicPath(sPhoto, 200);
								}else{
									sPhoto = "";
								}
								
								String sKind = jArr.getJSONObject(i).getString("kind");

								String sLikes = jArr.getJSONObject(i).getString("st_likes");
								if (!sLikes.equals("null"))
									sLikes = URLDecoder.decode(sLikes);
								else
									sLikes = "";
								
								String sComments = jArr.getJSONObject(i).getString("st_comments");
								if (!sComments.equals("null"))
									sComments = URLDecoder.decode(sComments);
								else
									sComments = "";

								
								final Article item = new Article(sId, sName, sPhoto, sPid, sKind, sLikes, sComments);
								// A refresh inserts each item at index 0, so replies A, B, C end
								// up as C, B, A ahead of the old items; other modes append in
								// reply order.
								if(mReadMode == MODE_READ_REFRESH) {
									// If the fragment is detached, the callback returns at once
									// and posts nothing more, including the final runnable that
									// clears mIsLoading.
									if(getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(0, item);
											mAdapter.notifyDataSetChanged();
									  }
									});
								} else {
									if(getActivity() == null) return;
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											mArticle.add(item);
											mAdapter.notifyDataSetChanged();
									  }
									});
								}
					        }
				    		mCurrentPage = json.getInt("page");
				    		mIsEnd = json.getBoolean("b_end");
				    		mRet = true;
			    		}
			    	}else{
			    		mErrMsg = URLDecoder.decode(json.getString("msg"));
			    	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}else{
	    		mRet = false;
	    		mErrMsg = result;
	    	}
	         
	        if(getActivity() == null) return;
			// Queued after the per-item adds, so every item of this response is in mArticle by then.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					// Clearing mIsLoading here lets the scroll listener ask for another page.
					mIsLoading = false;
					
					mAdapter.notifyDataSetChanged();
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else {
						if (mAdapter.getCount() < 1)
							mTxtAlert.setVisibility(View.VISIBLE);
						else
							mTxtAlert.setVisibility(View.GONE);
					} 
			  }
			});
	    }
	};
	
	/**
	 * Sets the mode and resets mRet and mErrMsg before sending, because the callback reads the
	 * mode and writes those fields. It returns mRet as it stands when connect returns.
	 */
	private boolean readArticle(int nMode)
	{
		mReadMode = nMode;
		
		String sURL = "https://api.photoapp.example/main/main_hashtag_list";
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		if(mReadMode == Hashtag.MODE_READ){
			mPostParam.put("page", "1");
			
			// A fresh read empties the list first, so page 1 replaces the current items.
			if(!mAdapter.isEmpty()) {
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
			
		}else if(mReadMode == Hashtag.MODE_READ_REFRESH){
			mPostParam.put("page", "1");
    	}else if(mReadMode == Hashtag.MODE_READ_MORE){
    		// Load more asks for the page after the last one received: after page 3 it sends "4".
    		mPostParam.put("page", "" + (mCurrentPage+1));
    	}
		
		mPostParam.put("hashtag", this.mHashtag);
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
		return mRet;
	}
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			
			// A position equal to the adapter count, past the last article, asks for the next
			// page. Any other position opens SubMainList in mode "8" for that cell's photo id.
			if (position == mAdapter.getCount()) {
				startProgressbar();
				readArticle(Hashtag.MODE_READ_MORE);
			}
			else
			{
				final Fragment SubMainListfragment = new SubMainList();
				Bundle SubMainListbundle = new Bundle();
				SubMainListbundle.putString("main_mode","8");
				SubMainListbundle.putString("fid",mFID);
				SubMainListbundle.putString("pid",mAdapter.getPid(position));
				SubMainListfragment.setArguments(SubMainListbundle);
				replaceSlideFragment(SubMainListfragment);
			}
		}
	};
	
	/**
	 * Guards the scroll listener against starting a second load-more before the current one's
	 * callback has run.
	 */
	boolean mIsLoading = false;
	private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!mIsLoading)
				switch (scrollState)
				{
					case SCROLL_STATE_IDLE :
						if(!mIsEnd){
							int cnt = mAdapter.getCount();
							// Loads more only when the grid has stopped scrolling, more pages
							// remain, and the last item is visible; for example, with 30 items the
							// last visible position must be at least 29.
							if (cnt > 0 && mGrdArticle.getLastVisiblePosition() >= (cnt - 1)) {
								mIsLoading = true;
								readArticle(Hashtag.MODE_READ_MORE);
							}
						}
				}
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
	
	
	static class ViewHolder {
		ImageView img, videoplay;
    }
	
  public void startProgressbar() {
    // Only one dialog exists at a time; a second call while one is showing does nothing.
    if(mProgDlg == null) {
      mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
      mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mProgDlg.setMessage(getString(R.string.global_wait));
      mProgDlg.setCancelable(true);
      mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        	// Cancelling interrupts mThread if it is running and drops the dialog reference, so
        	// the next start builds a new dialog.
        	if (mThread != null && mThread.isAlive()) {
        		mThread.interrupt();
        	}
          mProgDlg = null;
        }
        
      });
      mProgDlg.show();
    }
  }
  
  public void stopProgressbar() {
    if(mProgDlg != null) {
      mProgDlg.dismiss();
      mProgDlg = null;
    }
  }
  
  /**
   * The parent fragment must be a BaseContainerFragment, or the cast throws.
   */
  private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}
  
  private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
