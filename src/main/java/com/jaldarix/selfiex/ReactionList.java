/*
 * Shows a paged, pull-to-refresh list of reactions fetched from the server, and lets the user open
 * a reaction, view a poster's profile, delete a reaction or share it. onCreateView splits the
 * stored access key into an id and a key, binds ArticleAdapter to the shared mArticle list and
 * calls readArticle, which posts a page request through the single WNHttpPost.
 * onReadArticleComplete parses the JSON reply, adds Article rows on the UI thread and updates the
 * paging state that the scroll listener reads to request the next page. Deletion and list loading
 * share mHttpPost, mPostParam, mRet and mErrMsg, so each request swaps the completion listener and
 * resets that state before connecting. Sharing downloads the reaction video with
 * DownloadFileAsync; a menu choice made before the download ends is kept in mPendingShare and
 * carried out when the download finishes.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionList extends Fragment {
    
    /**
     * Set only after a valid access key is found, so it is still null if the early login branch in
     * onCreateView returned.
     */
    private Activity mContext;
    
    /**
     * Both credentials come from splitting the stored access key on commas and are sent with every
     * request made through mHttpPost.
     */
    private String mID;
    private String mAccessKey;
    
    /**
     * One poster serves both list reads and deletes; whichever method calls
     * setOnLoadCompleteListener last decides which callback receives the next reply.
     */
    private WNHttpPost mHttpPost = null;
    
    /**
     * Pixel size applied to both the profile and the video thumbnail in every row, computed once
     * in onCreateView.
     */
    private int mPWidth;
    private int mPHeight;
    
    private Button mBtnBack;
    private TextView mTxtTitle;
    private TextView mTxtAlert;
    private ListView mListReactionList;
    private ProgressBar mProgressbar;
    private LinearLayout mLayTitle;
    
    /**
     * The same list instance is handed to ArticleAdapter as arSrc, so adding or clearing here
     * changes what the ListView shows once notifyDataSetChanged runs.
     */
    private ArrayList<Article> mArticle; 
    private ArticleAdapter mAdapter;
    SwipeRefreshLayout mPullRefreshScrollView;

    /**
     * Read modes decide the page parameter and how parsed rows are inserted: MODE_READ clears and
     * reloads page 1, MODE_READ_REFRESH prepends page 1 without clearing, MODE_READ_MORE appends
     * the next page.
     */
    final private int MODE_NONE = 99;
    final private int MODE_READ = 0;
    final private int MODE_READ_REFRESH = 1;
    final private int MODE_READ_MORE = 2;
    private int mReadMode= MODE_NONE;
    
    /**
     * Outcome of the latest request, reset by readArticle and reactionDelete and set by the
     * callbacks; the UI runnable toasts mErrMsg when mRet is false.
     */
    private boolean mRet = false;
    private String  mErrMsg;
    
    private String mFID = "";
    private String mSFID = "";
    private HashMap<String, String> mPostParam = new HashMap<String, String>();

    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;

    /**
     * Starts true so the scroll listener asks for no further page until a reply with b_end false
     * arrives.
     */
    private boolean mIsEnd = true;
    private SharedPreferences mPref = null;
    /**
     * Last page number reported by the server; MODE_READ_MORE asks for this plus one.
     */
    private int  mCurrentPage = 0;
    private String mSecretAlbum = "N"; 

    /**
     * Blocks the scroll listener from firing a second page request while one is running; cleared
     * in the read callback's UI runnable.
     */
    private boolean mIsLoading = false;
    /**
     * Reaction chosen by the latest delete or share tap in a row; the delete request and all share
     * links read it.
     */
    private String mReactionId = null;
    private String mShareVideoPath = null;
    private Uri mPhotoUri = null;
    /**
     * Only the task stored here may deliver a result; onPostExecute ignores any other task.
     */
    private DownloadFileAsync mDownloadTask = null;
    /**
     * Menu label of a share chosen before the download finished, consumed by
     * DownloadFileAsync.onPostExecute.
     */
    private String mPendingShare = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View view = inflater.inflate(R.layout.reactionlist, container, false);
    	
        // Reports a screen view to the application's analytics tracker each time the view is
        // created.
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Reaction List");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // The fragment must have been given arguments; a missing bundle would throw here.
        Bundle bundle = this.getArguments();
        if(bundle.getString("SecretAlbum") != null) {
        	mSecretAlbum = bundle.getString("SecretAlbum");
        }
        
        String sKey = WNUtility.getAccessKey(getActivity());
        // With no stored key the login screen starts and the view is returned without wiring any
        // widgets or loading data.
        if (sKey == null) {
            Intent login = new Intent(getActivity(), Login.class);
            
            startActivity(login);
            mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
            return view;

        }
        
        // The key is expected as "id,key"; for example "u42,abc" gives mID "u42" and mAccessKey
        // "abc", and a value without a comma would throw on aUI[1].
        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];
        
        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
        
        // Title
        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.reactionlist_title);
        
        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        mPWidth  = WNUtility.DPFromPixel(mContext, 62); 
        mPHeight = WNUtility.DPFromPixel(mContext, 62); 
        
        mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
        mListReactionList = (ListView) view.findViewById(R.id.listReactionList);
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
             
        // The adapter must be created before readArticle runs, because readArticle checks
        // mAdapter.isEmpty and the callback adds to mArticle.
        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.reactionlist_cell, mArticle);
        mListReactionList.setAdapter(mAdapter);
        
        mListReactionList.setOnScrollListener(OnListScroll);  

        // A swipe-down reloads from page 1 in MODE_READ, which clears the current rows first.
        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	public void onRefresh() {
        	    readArticle(MODE_READ);
        	}
        });
        
      	// The blocking wait dialog is shown only for this first load and for reloads after a
      	// delete; swipe and paging loads use their own indicators.
      	startProgressbar();
    	readArticle(MODE_READ); // 기존의 처리 내용을 동일하게 처리한다.
    	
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
        // Dismissing here keeps the dialog from outliving the visible fragment.
        stopProgressbar();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Another screen can set this preference flag to ask for a reload; the flag is cleared
        // after the reload starts so it fires once.
        if(mPref.getBoolean("b_reactionview_update", false) == true) {
        	readArticle(MODE_READ);
        	
        	SharedPreferences.Editor edit = mPref.edit();
    		edit.putBoolean("b_reactionview_update", false);
    		edit.commit();
        }
        
    }
    
	// 기본적인 OnClick 처리 루틴
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button is handled; it asks the parent container, which must be a
            // BaseContainerFragment, to pop this fragment.
            switch (v.getId()) {
                case R.id.btnBack:
                    ((BaseContainerFragment) getParentFragment()).popFragment();
                    break;
            }
        }
    };
    
    // 목록을 읽어오기 성공 또는 실패 처리에 대한 콜백 함수
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
 
    	// Runs when a list request ends; parsing happens on the calling thread, while list changes
    	// and widget updates are posted to the UI thread.
    	@Override
    	public void onResult(boolean bSuccess, String result) {
    		
    		if(bSuccess) {
    			try {
    				JSONObject json = new JSONObject(result);	
    				
    				int nCode = json.getInt("code");
    				
    				if(nCode == 0) {
        				JSONArray jArr = json.getJSONArray("mem_list");
        				
                        // An empty mem_list counts as success: mRet becomes true, so the error
                        // text is not toasted and the empty-list alert is shown instead; page and
                        // b_end are left unchanged.
                        int nCnt = jArr.length();
                        if(nCnt < 1) {
	                		mRet = true;
	                		mErrMsg = mContext.getResources().getString(R.string.err_no_list);
	                	}
	                	else {                    
		                    String sReactionId;
		                    String sReactionVideo;
		                    String sReactionKind;
		                    String sReactionImage;
		                    String sReactionPresent;
		                    String sMyTicket;
		                    
		                    String sID;
		                    String sName;
		                    String sImg;
		                    String sDate;
		                    
		                    for (int i = 0; i < nCnt; i++) {
		                    	
		                    	// Each field that arrives as the literal string "null" becomes an
		                    	// empty string (my_ticket becomes "0"); any other value is
		                    	// URL-decoded.
		                    	sReactionId = jArr.getJSONObject(i).getString("reaction_id");
		                    	if(sReactionId.equals("null") == false) {
		                    		sReactionId = URLDecoder.decode(sReactionId);
		                        }
		                        else {
		                        	sReactionId = "";
		                        }
		                    	
		                    	sReactionVideo = jArr.getJSONObject(i).getString("reaction_video");
		                    	if(sReactionVideo.equals("null") == false) {
		                    		sReactionVideo = URLDecoder.decode(sReactionVideo);
		                        }
		                        else {
		                        	sReactionVideo = "";
		                        }
		                    	
		                    	sReactionKind = jArr.getJSONObject(i).getString("reaction_kind");
		                    	if(sReactionKind.equals("null") == false) {
		                    		sReactionKind = URLDecoder.decode(sReactionKind);
		                        }
		                        else {
		                        	sReactionKind = "";
		                        }
		                    	
		                    	sReactionImage = jArr.getJSONObject(i).getString("reaction_image");
		                    	if(sReactionImage.equals("null") == false) {
		                    		// The image path is decoded first and then passed to
		                    		// WNUtility.convertPicPath with 200 before it is stored as the
		                    		// thumbnail address.
		                    		sReactionImage = WNUtility.convertPicPath(URLDecoder.decode(sReactionImage),200); 
		                        }
		                        else {
		                        	sReactionImage = "";
		                        }
		                    	
		                    	sReactionPresent = jArr.getJSONObject(i).getString("reaction_present");
		                    	if(sReactionPresent.equals("null") == false) {
		                    		sReactionPresent = URLDecoder.decode(sReactionPresent);
		                        }
		                        else {
		                        	sReactionPresent = "";
		                        }
		                    	
		                    	sMyTicket = jArr.getJSONObject(i).getString("my_ticket");
		                    	if(sMyTicket.equals("null") == false) {
		                    		sMyTicket = URLDecoder.decode(sMyTicket);
		                        }
		                        else {
		                        	sMyTicket = "0";
		                        }
		                    	
		                    	JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
		                    	
		                    	// Unlike the reaction fields, mem_id, name and reg_date keep the
		                    	// literal "null" when the server sends it.
		                    	sID = jRUser.getString("mem_id");
		                        if(sID.equals("null") == false) {
		                        	sID = URLDecoder.decode(sID);
		                        }
		                    	
		                        sName = jRUser.getString("name");
		                        if(sName.equals("null") == false) {
		                        	sName = URLDecoder.decode(sName);
		                        }
		                        
		                        sImg = jRUser.getString("image");
		                        if(sImg.equals("null") == false) {
		                        	sImg = URLDecoder.decode(sImg);
		                        }
		                        else {
		                        	sImg = "";
		                        }
		                       
		                        sDate = jArr.getJSONObject(i).getString("reg_date");
		                        if(sDate.equals("null") == false) {
		                        	sDate = URLDecoder.decode(sDate);
		                        }
		                        
		                        final Article item = new Article(sReactionId, sReactionVideo, sReactionKind, sReactionImage, sReactionPresent, sMyTicket, sID, sName, sImg, sDate);
		                        
		                        // In refresh mode each row is inserted at index 0, so a reply of
		                        // A, B, C ends up as C, B, A above the rows already shown; other
		                        // modes append in reply order.
		                        if(mReadMode == MODE_READ_REFRESH) {
		                        	// Adding stops if the fragment has lost its activity, since
		                        	// rows can only be added through runOnUiThread.
		                        	if(getActivity() == null) {
		        		         		return;
		        		         	}
		                        	getActivity().runOnUiThread(new Runnable() { 
		        		         		public void run() {		        		         		
				                        	mArticle.add(0, item); 
				                        	mAdapter.notifyDataSetChanged();
		        		         		}
		                        	});
		                        }
		                        else {
		                        	if(getActivity() == null) {
		        		         		return;
		        		         	}
		                        	getActivity().runOnUiThread(new Runnable() { 
		        		         		public void run() {		        		         		
				                        	mArticle.add(item); 
				                        	mAdapter.notifyDataSetChanged();
		        		         		}
		                        	});
		                        }
		                    }
		                    
		                    // 현재 페이지, 끝에 도달하였는지에 대한 체크
		                    mCurrentPage = json.getInt("page");
		                    // Paging state is taken only from a non-empty reply; a missing page or
		                    // b_end key raises JSONException and leaves mRet false.
		                    mIsEnd = json.getBoolean("b_end");
		                    
		                    mRet = true;
	                	}
    				}
    				else {
    					// A non-zero code keeps mRet false and shows the server's decoded msg
    					// text.
    					mErrMsg = URLDecoder.decode(json.getString("msg"));
    				}
    	        } 
    			catch (JSONException e) {
    	            // A parse error leaves mRet false and mErrMsg null, so the generic error
    	            // string is shown below.
    	            e.printStackTrace();
    	        }
    		}
    		else {
    			mRet = false;
                mErrMsg = result;
    		}
    		
    		if(getActivity() == null) {
         		return;
         	}
    		getActivity().runOnUiThread(new Runnable() { 
         		public void run() {         		
         			// Clearing the loading flag here lets the scroll listener request another page
         			// after this reply, whether it succeeded or failed.
         			mIsLoading = false;
                    stopProgressbar(); 
                    mAdapter.notifyDataSetChanged();
                   
                    // The footer spinner is used only by next-page loads and the swipe spinner
                    // only by full reloads, so each is hidden for its own mode.
                    if(mReadMode == MODE_READ_MORE) {
                    	mProgressbar.setVisibility(View.GONE);
                    }
                    
                    if(mReadMode == MODE_READ) {
                    	mPullRefreshScrollView.setRefreshing(false);
                    }
                    
                    if (!mRet) {
                    	if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // After a successful read the alert text is visible only while the list
                        // has no rows.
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
     * Runs when a delete request ends; on success it reloads the whole list from page 1 with the
     * wait dialog showing.
     */
    WNHttpPost.OnLoadCompleted onReactionDeleteComplete = new WNHttpPost.OnLoadCompleted() {
    	 
    	@Override
    	public void onResult(boolean bSuccess, String result) {
    		
    		if(bSuccess) {
    			try {
    				JSONObject json = new JSONObject(result);	
    				
    				int nCode = json.getInt("code");
    				
    				if(nCode == 0) {
    					// Only code 0 counts as a successful delete; any other code shows the
    					// decoded msg text.
    					mRet = true;
    				}
    				else {
    					mErrMsg = URLDecoder.decode(json.getString("msg"));
    				}
    	        } 
    			catch (JSONException e) {
    	            e.printStackTrace();
    	        }
    		}
    		else {
    			mRet = false;
                mErrMsg = result;
    		}
    		
    		if(getActivity() == null) {
         		return;
         	}
    		getActivity().runOnUiThread(new Runnable() { 
         		public void run() {         		
                    stopProgressbar();                   
                    
                    if (!mRet) {
                    	if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                    	// The reload replaces mHttpPost's listener with onReadArticleComplete, so
                    	// later replies go to the list callback.
                    	startProgressbar();
                    	readArticle(MODE_READ); // 기존의 처리 내용을 동일하게 처리한다.
                    }
         		}
        	});
    	}
    };
    
    // 리스트 스크롤에 대한 처리
 	AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() {  
 		
 		// Paging triggers only when scrolling stops, not while the list is moving.
 		@Override  
 		public void onScrollStateChanged(AbsListView view, int scrollState) {  

 			if(mIsLoading) return;
 			
 			switch(scrollState) { 
		
				case SCROLL_STATE_IDLE: { 	
					if(mIsEnd == false) {
						int cnt = mAdapter.getCount();
						if(cnt > 0) {
				        	// The next page loads once the last row is visible; with 20 rows that
				        	// means position 19 or higher.
				        	if(mListReactionList.getLastVisiblePosition() >= cnt - 1) { // check if scroll reached bottom
				        		mIsLoading = true;
				        		readArticle(MODE_READ_MORE);
				        	}
				        }
					}
					
					break;
				}
				default: break;
 			}
 		}
 		
 		@Override  
 		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
 		}
 	};  

    // 목록을 읽어온다.
    private boolean readArticle(int nMode) {  
    	// Sets the mode first because the callback reads mReadMode to choose insertion order and
    	// which spinner to hide.
    	mReadMode = nMode;
    	
        String sURL = "https://api.app.example/video/reaction_list";
        
        // The listener must be set before connect so the reply reaches the list callback rather
        // than the delete callback.
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
        
        // Resetting here lets the callback report only this request's result; callers ignore the
        // returned value.
        mRet = false;
        mErrMsg = null;
        
        mPostParam.clear();
        
        if(mReadMode == MODE_READ) {
        	mPostParam.put("page", "1");
        	
        	// MODE_READ drops the shown rows before asking for page 1, so a reload never mixes old
        	// and new rows.
        	if(!mAdapter.isEmpty()) {
        		mArticle.clear();
        		mAdapter.notifyDataSetChanged();
        	}
        }
        else if(mReadMode == MODE_READ_REFRESH){
        	mPostParam.put("page", "1");
        }
        else if(mReadMode == MODE_READ_MORE){
        	mProgressbar.setVisibility(View.VISIBLE);
        	// Asks for the page after the last one received; with mCurrentPage 3 the request
        	// carries "4".
        	mPostParam.put("page", ""+(mCurrentPage + 1));
        }
        else {
        	mPostParam.put("page", "1");
        }
        
        mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
        
        return mRet;
    }  

	/**
	 * Creates a dialog only when none is showing, so repeated calls stack nothing; cancelling it
	 * by the user clears the reference so a later call can show a new one.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);

			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}

					mProgDlg = null;
				}
			});

			mProgDlg.show();
		}
	}

	/**
	 * Safe to call with no dialog showing; it clears the reference so startProgressbar can create
	 * a fresh dialog.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Sends the reaction id chosen by the row's delete button; the reply is handled by
	 * onReactionDeleteComplete.
	 */
	private boolean reactionDelete() {
		mHttpPost.setOnLoadCompleteListener(onReactionDeleteComplete);
		 
	    mRet = false;
	    mErrMsg = null;
	        
	    mPostParam.clear();
	    mPostParam.put("reaction_id", mReactionId);
	        
	    mHttpPost.connect(mID, mAccessKey, "https://api.app.example/video/reaction_delete", mPostParam);        
		  
		return mRet;
    }
    
    /**
     * The negative button carries the OK label and starts the delete, and the positive button
     * carries the cancel label and only closes the dialog.
     */
    private void showDeleteConfirm(String str, final boolean exit) {
    	
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
 		builder.setTitle(getString(R.string.global_notify));
 		builder.setMessage(str);
 		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog,int which) {
 				dialog.dismiss();
 				startProgressbar();
 				reactionDelete();
 			}
 		});
 		
 		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog,int which) {
 				dialog.dismiss();
 			}
 		});
 		builder.create().show();
	}
    
    /**
     * Both helpers cast the parent to BaseContainerFragment and ask it to show the given fragment
     * with the slide transition flag set.
     */
    private void replaceSlideFragment(Fragment fragment) {
    	((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
    }
    
    private void replaceSlideFragmentTag(Fragment fragment , String Tag) {
    	((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true ,Tag );
    }
    
    /**
     * Caches the row views that getView binds every time, so a recycled row skips repeated
     * findViewById calls for them.
     */
    static class ViewHolder {
    	ImageView imgProfile; 
	    ImageView imgVideo;
 		TextView  txtNick;
 	}

    // 리액션 목록에 표시될 데이터
    class Article {
    	/**
    	 * Holds one parsed reaction row; values already had "null" replaced or kept as described
    	 * in onReadArticleComplete.
    	 */
    	String ReactionId;	//리액션 아이디 
    	String ReactionVideo;
    	String ReactionKind;
    	String ReactionImage;
    	String ReactionPresent;
    	String MyTicket;
    	
    	String  Id;		//리액션 셀피 유저 아이디
    	String  Name;  
    	String  Image;    
        String  Date; 
        
        Article(String sReactionId, String sReactionVideo, String sReactionKind, String sReactionImage, String sReactionPresent, String sMyTicket, String sID, String sName, String sImg, String sDate) {
        	ReactionId = sReactionId; 
        	ReactionVideo = sReactionVideo;
        	ReactionKind = sReactionKind;
        	ReactionImage = sReactionImage;
        	ReactionPresent = sReactionPresent;
        	MyTicket = sMyTicket;
        	
        	Id = sID; 
        	Name = sName; 
        	Image = sImg; 
            Date = sDate;
        }
    }
   
    // 리스트뷰에 뿌릴 Adapter 설정
    class ArticleAdapter extends BaseAdapter { 
    	
        /**
         * Displays arSrc, which is the fragment's mArticle list, one reactionlist_cell row per
         * entry.
         */
        Context mainContext;
        LayoutInflater  Inflater;
        ArrayList<Article> arSrc;
        int layout;
     
        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc){
        	
             mainContext=context;
             Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
             arSrc = aarSrc;
             layout = alayout; 
        }
    
        /**
         * Row count follows the shared list size, so it changes as soon as mArticle is changed on
         * the UI thread.
         */
        public int getCount(){  
            return arSrc.size(); 
        }
        
        public Object getItem(int position){
        	
            return mArticle.get(position);
        }

       
        /**
         * Lookup helpers by row index; getReactionVideo supplies the download address used for
         * sharing.
         */
        public String getID(int position){
        	
            return arSrc.get(position).Id;
        }
        
        public long getItemId(int position){      	
            return position;
        }
        
        public String getReactionVideo(int position) {
        	return arSrc.get(position).ReactionVideo;
        }

        /**
         * Binds a row's profile picture, name, date, thumbnail and buttons, and stores the row
         * position in view tags that the click listeners read back.
         */
        public View getView(final int position, View convertView, ViewGroup parent){ 
        	
    	    ViewHolder holder;
            View view = convertView;
          
            // 만약 convertView가 null이 아니면 초기화를 할 필요가 없다.
            if(view==null){
            	view = Inflater.inflate(layout, parent, false);
            	
            	holder = new ViewHolder();
            	holder.imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
            	holder.imgVideo = (ImageView) view.findViewById(R.id.imgVideo);
                holder.txtNick = (TextView)view.findViewById(R.id.txtNick);
                view.setTag(holder);
            }
            else {
            	holder = (ViewHolder) view.getTag();
            }
            
            // 이미지는 이미지로더를 이용해서 가져오도록 한다.
            String img = arSrc.get(position).Image;
        
            DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(300)) 
                    .showImageOnLoading(R.drawable.photo_round_frame)
                    .cacheOnDisc(true)
                    .build();
            
            if(holder.imgProfile.getTag() == null || holder.imgProfile.getTag().equals(img) == false) {
            	// A missing, empty or literal "null" profile picture shows the empty350_m
            	// placeholder; otherwise the image loader draws it round with a loading frame.
            	if(img == null || img.equals("null") == true || img.length() <= 0) {
                	holder.imgProfile.setImageResource(R.drawable.empty350_m);
            	}
            	else {
            		ImageLoader.getInstance().displayImage(img, holder.imgProfile, options2);
            	}
            	holder.imgProfile.setTag(position);
            }
            
            holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
            
            holder.txtNick.setTag(position);
            holder.txtNick.setText(arSrc.get(position).Name);
            
            TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
            txtDate.setText(arSrc.get(position).Date);
            
            Button  btnWaste = (Button) view.findViewById(R.id.btnWaste); 
            Button  btnShare = (Button) view.findViewById(R.id.btnShare);
            
            // Each button listener captures this row's position, so the tapped row's reaction id
            // is stored in mReactionId before the confirm dialog or share menu opens.
            btnWaste.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mReactionId = arSrc.get(position).ReactionId;
            		showDeleteConfirm(getString(R.string.global_delete_question), false);
            	}
            });
            
            btnShare.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		mReactionId = arSrc.get(position).ReactionId;
            		displayPhotoMenu(position);
            	}
            });
            
            // 프로필 이미지 클릭시 표시될 리스너를 정의한다.
            holder.imgProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {             	
                	// The Integer tag holds the row index, which selects the user id and name
                	// passed to ProfileView.
                	int pos = (Integer)v.getTag();
                	
                	Fragment profileviewfragment = new ProfileView();
              	  	Bundle  profileviewbundle = new Bundle();
                	
                	profileviewbundle.putString("fid", arSrc.get(pos).Id);
                	profileviewbundle.putString("nick", arSrc.get(pos).Name);
                	profileviewfragment.setArguments(profileviewbundle);
                	replaceSlideFragment(profileviewfragment);
                }
            });
            
            
            // 닉네임 클릭시 표시될 리스너를 정의한다.
            holder.txtNick.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	                	
                	int pos = (Integer)v.getTag();
                	
                	Fragment profileviewfragment = new ProfileView();
              	  	Bundle  profileviewbundle = new Bundle();
                	
                	profileviewbundle.putString("fid", arSrc.get(pos).Id);
                	profileviewbundle.putString("nick", arSrc.get(pos).Name);
                	profileviewfragment.setArguments(profileviewbundle);
                	replaceSlideFragment(profileviewfragment);
                }
            });       

            // The thumbnail's tag gives its click listener the row index for the ReactionView
            // extras.
            holder.imgVideo.setTag(position);
             
            String imgVideo = arSrc.get(position).ReactionImage;
         
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo_frame)
                    .cacheOnDisc(true)
                    .build();
            
            // A missing, empty or literal "null" thumbnail shows the selfie350 placeholder instead
            // of loading a remote image.
            if(imgVideo == null || imgVideo.equals("null") == true || imgVideo.length() <= 0) {
            	holder.imgVideo.setImageResource(R.drawable.selfie350);
        	}
        	else {
        		ImageLoader.getInstance().displayImage(imgVideo, holder.imgVideo, options);
        	} 
            
            holder.imgVideo.setLayoutParams(new FrameLayout.LayoutParams(mPWidth, mPHeight));
            
            // 게시물 이미지 클릭시 표시될 리스너를 정의한다.
            holder.imgVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	                	
                	int pos = (Integer)v.getTag();
                	                	
                	Intent intent = new Intent(mContext, ReactionView.class);
                	intent.putExtra("fid", arSrc.get(pos).Id);
                	intent.putExtra("reaction_id", arSrc.get(pos).ReactionId);
                	intent.putExtra("name", arSrc.get(pos).Name);
                	
                	// The slide-in animation must be set right after startActivity to apply to
                	// this transition.
                	startActivity(intent);
                	   	
                	// Animation
                	getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                }
            });       

            return view;
        }  
    }
    
    /**
     * Downloads one video to local storage for sharing, showing the wait dialog during the
     * download and handing the path to any pending share.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
    	@Override  
        protected void onPreExecute() {  
            super.onPreExecute();  
            startProgressbar();
        }
    	
        @Override    
        protected String doInBackground(String... aurl) {  
            InputStream is = null;
            FileOutputStream outputStream = null;
            try { 
            	String VideoURL = aurl[0];
                URL url = new URL(VideoURL);
                // The file is named after the last path segment of the address; for example an
                // address ending in "/v/abc.mp4" is saved as "abc.mp4" inside
                // WNUtility.THUMBNAIL_DIR.
                String fileName = VideoURL.substring(VideoURL.lastIndexOf('/') + 1);
                String sharePath = WNUtility.THUMBNAIL_DIR + File.separator + fileName;
                WNUtility.log("async="+sharePath);
                URLConnection ucon = url.openConnection();  
                // A stalled read fails after 5 seconds and a connection attempt after 30 seconds,
                // both ending in the null result below.
                ucon.setReadTimeout(5000);
                ucon.setConnectTimeout(30000);
                
                is = ucon.getInputStream();  
                BufferedInputStream insbis = new BufferedInputStream(is, 5 * 1024);
                outputStream = new FileOutputStream(sharePath);     
                byte[] buffer = new byte[5*1024];
                int len;
                
                // Copies in 5 KB chunks until the stream reports end of data.
                while ((len = insbis.read(buffer)) != -1) {        
                	outputStream.write(buffer, 0, len);   
                } 
                
                outputStream.flush();
                outputStream.close();
                insbis.close();
                
                return sharePath;
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	// The quiet closes run on every path, so streams are released even when the copy
            	// throws.
            	WNUtility.closeQuietly(outputStream);
            	WNUtility.closeQuietly(is);
            }
            return null;  
        }  
             
           
        @Override
        protected void onPostExecute(String sharePath) {
        	// A task replaced by a newer one is ignored, so an older download cannot overwrite the
        	// path or consume the pending share.
        	if(this != mDownloadTask) {
        		return;
        	}
        	stopProgressbar();
        	// The path is stored even with no pending share, so a later menu choice can share at
        	// once.
        	mShareVideoPath = sharePath;
        	String pending = mPendingShare;
        	mPendingShare = null;
        	if(getActivity() == null) {
        		return;
        	}
        	// A failed download shows the generic error and drops any pending share, which was
        	// already cleared above.
        	if(sharePath == null) {
        		Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
        	}
        	else if(getString(R.string.profile_settings_facebook).equals(pending)) {
        		FacebookShare();
        	}
        	else if(getString(R.string.profile_settings_instagram).equals(pending)) {
        		InstagramShare();
        	}
        }
    } 
	
    private void displayPhotoMenu(final int pos) {
		
		// Each menu opening forgets the previous video and pending choice and starts downloading
		// this row's video at once, so it may be ready before a share is chosen.
		mShareVideoPath = null;
		mPendingShare = null;
		mDownloadTask = new DownloadFileAsync();
		mDownloadTask.execute(mAdapter.getReactionVideo(pos));
	  	
    	final ArrayList<String> menuList = new ArrayList<String>();
	    menuList.add(getString(R.string.profile_settings_facebook));
	    menuList.add(getString(R.string.profile_settings_twitter));
	    menuList.add(getString(R.string.profile_settings_instagram));
	    menuList.add(getString(R.string.profile_settings_link));
	    menuList.add(getString(R.string.profile_settings_cancel));
	     
	    // Menu choices are matched by their label text, so the strings compared below must match
	    // the ones added here.
	    final String dialog_list[] = menuList.toArray(new String[menuList.size()]);
	      
	    AlertDialog dialog = new AlertDialog.Builder(getActivity())
	    .setItems(dialog_list, new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	     
	        String dw=dialog_list[which];
	    
	       	if(dw.equals(getString(R.string.profile_settings_facebook))) {
	        	// If the video is still downloading, the choice is stored and carried out when the
	        	// download completes.
	        	if(mShareVideoPath == null) {
	        		shareAfterDownload(dw, mAdapter.getReactionVideo(pos));
	        	}
	        	else {
					FacebookShare();
	        	}
		    }  
	       	else if(dw.equals(getString(R.string.profile_settings_twitter))) {
	      		// This share sends only text and a link, so it does not wait for the download.
	      		TwitterShare();
		    }
		    else if(dw.equals(getString(R.string.profile_settings_instagram))) {
		    	if(mShareVideoPath == null) {
	        		shareAfterDownload(dw, mAdapter.getReactionVideo(pos));
	        	}
		    	else {
		    		InstagramShare();
		    	}
		    }
		    else if(dw.equals(getString(R.string.profile_settings_link))) {
		    	// Copies a link built from the tapped row's reaction id to the clipboard and
		    	// confirms with a toast.
		    	String url = "http://www.share.example/rv/" + mReactionId; 
		    	ClipboardManager clip=(ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		    	clip.setText(url);
				Toast.makeText(getActivity(), getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
			}
		    
	        dialog.dismiss();
	      }
	    }).create();
	     
	    dialog.show();
	  }
	
	/**
	 * A new download starts only if none exists or the last one finished, for example after a
	 * failed download left no path; otherwise the running task picks up the target.
	 */
	private void shareAfterDownload(String target, String videoUrl) {
		mPendingShare = target;
		if(mDownloadTask == null || mDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
			mDownloadTask = new DownloadFileAsync();
			mDownloadTask.execute(videoUrl);
		}
	}
	
	/**
	 * Sends the share text and link as plain text, pinning the intent to the first installed app
	 * whose package name matches the prefix checked in the loop.
	 */
	private void TwitterShare() {
		String message = getString(R.string.reaction_share);
		String url = "http://www.share.example/rv/" + mReactionId;
			
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
		intent.setType("text/plain");
		boolean AppFound = false;
		
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : resolveInfoList)
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
	            intent.setPackage(info.activityInfo.packageName);
	            AppFound = true;
	            break;
	    }
	    // With no matching app the intent stays unpinned and the system chooses among any handlers
	    // for plain text.
	    startActivity(intent);
	}
	
	private void InstagramShare() {
		// Needs a finished download; mShareVideoPath is set before this runs from the menu or from
		// onPostExecute.
		File media = new File(mShareVideoPath);
		Uri uri = Uri.fromFile(media);
	 
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		boolean AppFound = false;
		
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList)
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
	            intent.setPackage(info.activityInfo.packageName);
	            AppFound = true;
	            break;
	    }
	    startActivity(intent);
	}
	
	private void FacebookShare() {
		ContentValues content = new ContentValues(4);
		// The media store expects seconds, so milliseconds are divided by 1000; 5000 ms becomes 5.
		content.put(MediaStore.Video.VideoColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		content.put(MediaStore.Video.Media.DATA, mShareVideoPath);
		
		ContentResolver resolver = getActivity().getBaseContext().getContentResolver();
		// Registers the downloaded file as a video so a content URI can be attached as the shared
		// stream.
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
		
		String message = getString(R.string.reaction_share);
		String url = "http://www.share.example/rv/" + mReactionId;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, message);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		boolean fbAppFound = false;
		
		// Looks for an installed app matching the package prefix and pins the intent to it when
		// found.
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : resolveInfoList)
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	            intent.setPackage(info.activityInfo.packageName);
	            fbAppFound = true;
	            break;
	    }
	    
	    // Without that app the share falls back to opening the web sharer page for the link in a
	    // viewer.
	    if (!fbAppFound) {
	    	String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
	    	intent = new Intent(Intent.ACTION_VIEW,Uri.parse(sharerUrl));
	    }
	    startActivity(intent);
	}
	
}
