/*
 * Shows the comment thread of one photo in a pull-to-refresh list, lets the signed-in user post a
 * comment, and lets them delete their own comments. Each request method clears the shared result
 * state (mRet, mErrMsg, mPostParam) and sets its own completion listener on the single WNHttpPost
 * before calling connect. The matching handler then parses the JSON reply and posts UI work
 * through runOnUiThread. Posting or deleting successfully ends in readArticle(MODE_READ), which
 * reloads page 1. A ProgressDialog started before each request is dismissed by the handlers and in
 * onStop.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsList extends Fragment {
	
	private Activity mContext;
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private ImageView mBtnRefresh;
	private String mID;
	private String mAccessKey;
	private ArticleAdapter mAdapter;
	private PullToRefreshListView mListWho;
	private WNHttpPost mHttpPost;
	private int mPWidth;
	private int mPHeight;
	private TextView mTxtAlert;
	
	// http post
    private ProgressBar mProgressbar;
    private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	/**
	 * Set by readArticle for each request and read back by onCommentsListComplete to pick the page
	 * number, the refresh completion and progress-bar handling.
	 */
	private int mReadMode = MODE_NONE;
	private boolean mRet = false;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private String mErrMsg;

	private EditText mEdtComment;
	private Button mBtnSend;

	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	private ArrayList<Article> mArticle;
	
	/**
	 * Starts true, so paging on scroll stays off until a non-empty response reports b_end as
	 * false.
	 */
	private boolean mIsEnd = true;
	private SharedPreferences mPref = null;
	/**
	 * Last page number the server returned; MODE_READ_MORE asks for this plus one.
	 */
	private int mCurrentPage = 0;
	
	private String mFID = "";
	private String mPID = "";
	private String mKEYMODE = "";
	/**
	 * Set only when a scroll-triggered page load starts, and cleared in the list completion
	 * runnable, so the last-item callback cannot start a second page load while one is running.
	 */
	private boolean mIsLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.commentslist, container, false);
        
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Comments List");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Each argument is optional; a missing key leaves the field at its empty-string default.
		Bundle bundle = this.getArguments();
		if(bundle.getString("mem_id") != null){
			mFID = bundle.getString("mem_id");
		}
		if(bundle.getString("photo_id") != null){
			mPID = bundle.getString("photo_id");
		}
		if(bundle.getString("keyboard_mode") != null){
			mKEYMODE = bundle.getString("keyboard_mode");
		}
        
        // Initialize resource
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.menu_title_comments_list);
		mBtnBack = (Button)view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		mBtnRefresh = (ImageView) view.findViewById(R.id.btnRefresh);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startProgressbar();
				readArticle(MODE_READ);
			}
		});
		String sKey = WNUtility.getAccessKey(getActivity());
	    // Without a stored key the Login screen is opened and this fragment is popped, returning
	    // early before any listener is attached or any load starts.
	    if (sKey == null) {
	    	Intent login = new Intent(mContext, Login.class);
	    	getActivity().startActivity(login);
	    	((BaseContainerFragment)getParentFragment()).popFragment();
	    	return view;
	    }
		// The stored key holds the member id and access key separated by a comma, e.g. "123,abcd"
		// gives mID "123" and mAccessKey "abcd"; both are sent with every request.
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width and height get the same value, so the avatar cell is square.
		mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);

		mTxtAlert = (TextView) view.findViewById(R.id.txtAlert);
		mEdtComment = (EditText)view.findViewById(R.id.edtComment);
		mBtnSend = (Button)view.findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);
		// Keyboard mode "1" forces the soft keyboard open so the user can type at once; any other
		// value hides it.
		if(mKEYMODE.equals("1")){
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEdtComment, InputMethodManager.SHOW_FORCED);
		}else{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
		}
		// Progress
        mProgressbar = (ProgressBar)view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);
		
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(getActivity(), R.layout.comments_list_cell, mArticle);
		mListWho = (PullToRefreshListView) view.findViewById(R.id.lstWho);
		mListWho.setAdapter(mAdapter);
		mListWho.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
					// Only loads the next page when the server has said more exist and no page
					// load is already running.
					if(mIsEnd == false && mIsLoading == false){
						mIsLoading = true;
						startProgressbar();
						readArticle(MODE_READ_MORE);
					}
			}
        });
        mListWho.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				startProgressbar();
				readArticle(MODE_READ);
			}
		});
        // The first load runs as soon as the view is built.
        startProgressbar();
        readArticle(MODE_READ);
        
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
		// Dismisses any spinner still showing so it does not outlive the visible fragment.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
		
	}
	
	private boolean verifyInput()
	{
		boolean ret = true;
		
		// The text is trimmed first, so input of only spaces, e.g. "   ", counts as length 0 and
		// is rejected with a toast.
		int nCnt = mEdtComment.getText().toString().trim().length();
		if (nCnt < 1) {
    		String msg = getString(R.string.input_hint_photo_you_think);
    		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * The request finishes asynchronously through onSendReplyComplete, so the value returned here
	 * is the mRet just reset to false, not the outcome of the post.
	 */
	private boolean sendReply(String pid, String cmt)
    {
		mHttpPost.setOnLoadCompleteListener(onSendReplyComplete);
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mPostParam.put("contents", cmt);

		String url = "https://api.photoapp.example/photo/reply/regist";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);

		return mRet;
    }
	
	WNHttpPost.OnLoadCompleted onSendReplyComplete = new WNHttpPost.OnLoadCompleted(){

    	@Override
    	public void onResult(boolean bSuccess, String result)
    	{
    		// A server code of 0 means success; any other code takes the URL-decoded msg as the
    		// error text. A JSONException leaves mRet false and mErrMsg null, which later shows
    		// the generic error.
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
    		{
    			mErrMsg = result;
    		}
    		// A missing activity means the fragment is detached, so no UI work is posted.
    		if (getActivity() != null) {
	    		getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				stopProgressbar();
	    				
	    				if (mRet == false) {
	    					if (mErrMsg == null) {
	    						mErrMsg = getString(R.string.global_occur_error);
	    					}
	    					Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
	    				} else {
	    					// After a successful post the input is cleared, the keyboard is hidden
	    					// and page 1 is reloaded so the new comment appears.
	    					mEdtComment.setText("");
	    					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
	    							Context.INPUT_METHOD_SERVICE);
	    					imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
	    					startProgressbar();
	    					readArticle(MODE_READ);
	    				}
	    			}
				});
    		}
    	}

    };
    
    /**
     * Sends page "1" for MODE_READ and MODE_READ_REFRESH, and mCurrentPage + 1 for MODE_READ_MORE
     * (after page 2 it asks for "3"). MODE_READ also empties the list first, so the old rows
     * vanish before the new ones arrive.
     */
    private boolean readArticle(int nMode)
    {
    	mReadMode = nMode;
		String url = "https://api.photoapp.example/photo/reply";
		mHttpPost.setOnLoadCompleteListener(onCommentsListComplete);
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		if (mReadMode == MODE_READ) {
			mPostParam.put("page", "1");
			if(mAdapter.isEmpty() == false){
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} else if (mReadMode == MODE_READ_REFRESH) {
			mPostParam.put("page", "1");
		} else if (mReadMode == MODE_READ_MORE) {
			mProgressbar.setVisibility(View.VISIBLE);
			mPostParam.put("page", "" + (mCurrentPage + 1));
		}
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);

		return mRet;
    }
	
	WNHttpPost.OnLoadCompleted onCommentsListComplete = new WNHttpPost.OnLoadCompleted(){

    	@Override
    	public void onResult(boolean bSuccess, String result)
    	{
    		// Each reply item supplies a nested user object plus reply_id, contents and reg_date;
    		// page and b_end come from the top level of the reply.
    		if (bSuccess) {
    			try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr;
						jArr = new JSONArray(json.getString("reply_list"));
			            int nCnt = jArr.length();
			            // An empty reply_list still counts as success, so the err_no_list text is
			            // never toasted. mCurrentPage and mIsEnd keep their old values, and the
			            // empty alert appears when the list has no rows.
			            if (nCnt < 1) {
			            	mRet = true;
			            	mErrMsg = mContext.getResources().getString(R.string.err_no_list);
			            } else {
			            	for (int i = 0; i < nCnt; i++) {
			            		JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
			            		String sID = jRUser.getString("mem_id");
			            		// Fields whose value reads as the text "null" skip URL decoding.
			            		// Name and image then become empty strings, contents is replaced
			            		// by the err_no_input text, and mem_id and reg_date stay "null".
			            		if (!sID.equals("null")) {
			            			sID = URLDecoder.decode(sID);
			            		}
			            		String sName = jRUser.getString("name");
			            		if (!sName.equals("null")) {
			            			sName = URLDecoder.decode(sName);
			            		} else {
			            			sName = "";
			            		}
			            		String sImg = jRUser.getString("image");
			            		if (!sImg.equals("null")) {
			            			sImg = URLDecoder.decode(sImg);
			            		} else {
			            			sImg = "";
			            		}
			            		String sRid = "" + jArr.getJSONObject(i).getInt("reply_id");
			            		String sComment = jArr.getJSONObject(i).getString("contents");
			            		if (sComment.equals("null")) {
			            			sComment = mContext.getString(R.string.err_no_input);
			            		}
			            		else
			            			sComment = URLDecoder.decode(sComment);
			            		String sDate = jArr.getJSONObject(i).getString("reg_date");
			            		if (!sDate.equals("null")) {
			            			sDate = URLDecoder.decode(sDate);
			            		}
			            		// Every row is inserted at index 0, so a page arriving as [a, b]
			            		// in front of existing [x, y] leaves the list as [b, a, x, y].
			            		final Article item = new Article(sID, sName, sImg, sDate, sRid, sComment);

			            		if (mReadMode == MODE_READ_REFRESH) {
			            			// If the fragment detaches partway through, the handler
			            			// returns at once. Rows already posted stay, and the final
			            			// completion runnable is skipped.
			            			if(getActivity()== null)
				            			return;
			            			getActivity().runOnUiThread(new Runnable() {
				    					@Override
				    					public void run() {
			            					mArticle.add(0, item);
			            					mAdapter.notifyDataSetChanged();
				    					}
				    				});
			            		} else {
			            			if(getActivity()== null)
				            			return;
			            			getActivity().runOnUiThread(new Runnable() {
				    					@Override
				    					public void run() {
			            					mArticle.add(0, item);
			            					mAdapter.notifyDataSetChanged();
				    					}
				    				});
			            		}
			            	}
			            	// Read only after all rows are posted; a JSONException on these keys
			            	// leaves mRet false even though the rows were added.
			            	mCurrentPage = json.getInt("page");
			            	mIsEnd = json.getBoolean("b_end");
			            	
			            	mRet = true;
			            }
					} else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		} else					
    		{
    			mRet = false;
    			mErrMsg = result;
    		}

    		// This runnable is queued after the per-row runnables, so the count check below sees
    		// every row added from this response.
    		if (getActivity() != null) {
    			getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				mIsLoading = false;
	    				stopProgressbar();
	    				mAdapter.notifyDataSetChanged();
	    				// Only a full reload ends the pull-to-refresh animation; a page load hides
	    				// the inline progress bar instead.
	    				if (mReadMode == MODE_READ) {
	    					mListWho.onRefreshComplete();
	    				}
	    				if (mReadMode == MODE_READ_MORE) {
	    					mProgressbar.setVisibility(View.GONE);
	    				}
	        			
	    				if (mRet == false) {
	    					if (mErrMsg == null) {
	    						mErrMsg = getString(R.string.global_occur_error);
	    					}
	    					Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
	    				} else {
	    					// The empty-list alert depends on the adapter count after the update,
	    					// not on this response alone.
	    					if (mAdapter.getCount() < 1) {
	        					mTxtAlert.setVisibility(View.VISIBLE);
	        				} else {
	        					mTxtAlert.setVisibility(View.GONE);
	        					if (mReadMode == MODE_READ_MORE) {
	        					}
	        				}
	        				
	    				}
	    			}
				});
    		}

    	}

    };
    
    /**
     * Row index chosen in displayMenu, read back when a menu item is tapped.
     */
    int mSelectPos = -1;
    private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {  
		  
        @Override  
        public void onClick(DialogInterface dialog, int which) {
			// Looks up the row stored in mSelectPos. Item 1 opens that member's profile with fid
			// and nick; item 0 only dismisses the dialog.
			String fid = mAdapter.getID(mSelectPos);
            switch (which) {
	            case 0:
	            	
	            	break;
	            case 1:
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", fid);
					profileviewbundle.putString("nick", mAdapter.getName(mSelectPos));
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
	            	break;
	            default:
	            	break;
            }
            
            dialog.dismiss();
       }
   };
   
   /**
    * The menu holds the single profile entry, and the position is stored before showing because
    * the listener has no other way to know the row.
    */
   private void displayMenu(int pos)
   {
	   final String[] dialog_list = {getString(R.string.profile_profile)};
	   mSelectPos = pos;
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, this.onMenuClick);
		dialog.show();
   }
   
	/**
	 * Plain holder for one comment row as parsed from the reply list: member id, name, avatar
	 * image, date, reply id and text.
	 */
	class Article {
		String Id;
		String Name;
		String Image;
		String Date;
		String Rid;
		String Comment;
		
		Article(String sID, String sName, String sImg, String sDate, String sRid, String sComment)
		{
			Id = sID;
			Name = sName;
			Image = sImg;
			Date = sDate;
			Rid = sRid;
			Comment = sComment;
		}
	}

	/**
	 * Wraps the same ArrayList as mArticle, so changes made to mArticle followed by
	 * notifyDataSetChanged are what refresh the rows.
	 */
	class ArticleAdapter extends BaseAdapter {
		private final WNImageDownloader imageLoader = new WNImageDownloader();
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
		
		public String getID(int position) {
			return arSrc.get(position).Id;
		}
		
		public String getName(int position) {
			return arSrc.get(position).Name;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();
				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				holder.btnDelete = (Button)convertView.findViewById(R.id.btnDelete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String img = arSrc.get(position).Image;
			DisplayImageOptions options = new DisplayImageOptions.Builder()
		    .displayer(new RoundedBitmapDisplayer(300))
		    .showImageOnLoading(R.drawable.photo_round_frame)
		    .cacheOnDisc(true)
		    .build();
			// The image view is tagged with the URL it last loaded, so a recycled cell already
			// showing the same URL is not loaded again; an empty or "null" URL gets the
			// placeholder drawable.
			if (holder.imgProfile.getTag() == null || (!holder.imgProfile.getTag().equals(img))) {
				if (img == null || img.equals("null") || img.length() <= 0) {
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				} else {
					ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
				}
				holder.imgProfile.setTag(img);
			}
			
			holder.imgProfile.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
			// The avatar, the name and the comment text each open the commenter's profile, using
			// the position captured when the cell was bound.
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(position).Id);
					profileviewbundle.putString("nick", arSrc.get(position).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Name);
			txtNick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(position).Id);
					profileviewbundle.putString("nick", arSrc.get(position).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			TextView txtComments = (TextView) convertView.findViewById(R.id.txtComments);
			txtComments.setText(arSrc.get(position).Comment);
			txtComments.setTag(position);
			txtComments.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", arSrc.get(position).Id);
					profileviewbundle.putString("nick", arSrc.get(position).Name);
					profileviewfragment.setArguments(profileviewbundle);
					replaceSlideFragment(profileviewfragment);
				}
			});
			
			TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);
			
			// The delete button shows only on rows whose member id equals the signed-in mID.
			// Hiding it on other rows keeps a listener left over from a recycled cell unreachable.
			if (mID.equals(arSrc.get(position).Id)) {
				holder.btnDelete.setVisibility(View.VISIBLE);
			} else {
				holder.btnDelete.setVisibility(View.GONE);
			}
			
			final String Rid = arSrc.get(position).Rid;
			if (mID.equals(arSrc.get(position).Id)) {
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDeleteCommentConfirm(Rid, getString(R.string.global_delete_question), false);
					}
				});
			}
			
			return convertView;
		}
	}
	
	/**
	 * Sends the photo id and comment id; the result goes to onDeleteCommentComplete, which reloads
	 * page 1 on success.
	 */
	private void deleteComment(String cid)
    {
		mHttpPost.setOnLoadCompleteListener(onDeleteCommentComplete);
		
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		mPostParam.put("comment_id", cid);
		String url = "https://api.photoapp.example/photo/del_comment";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
    }

	/**
	 * The negative button carries the OK label and runs the delete, while the positive button
	 * carries Cancel. When exit is true either choice also finishes the hosting activity.
	 */
	private void showDeleteCommentConfirm(final String cid, String str, boolean exit)
    {
		final boolean bExit = exit;
		final String ncid = cid;
    	CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						startProgressbar();
						deleteComment(ncid);
						
						if (bExit == true) {
		    			getActivity().finish();
		    			}
					}
		});
	
	builder.setPositiveButton(getString(R.string.global_cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					if (bExit == true) {
		    			getActivity().finish();
		    		}
				}
	});
	
	builder.create().show();
	
    }
	
	WNHttpPost.OnLoadCompleted onDeleteCommentComplete = new WNHttpPost.OnLoadCompleted(){

    	@Override
    	public void onResult(boolean bSuccess, String result)
    	{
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
    		{
    			// A transport failure keeps mErrMsg null (deleteComment cleared it), so the
    			// generic error text is shown.
    			mRet = false;
    		}
    		if (getActivity() != null) {
	    		getActivity().runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				stopProgressbar();
	    				if (mRet == false) {
	    					if (mErrMsg == null) {
	    						Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
	    					} else {
	    						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_LONG).show();
	    					}
	    				} else {
	    					readArticle(MODE_READ);
	    				}
	    			}
				});
    		}
    	}
    };
    
    /**
     * Creates a dialog only when none is showing, so repeated calls before a stop do not stack
     * spinners.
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
					if ((mThread != null) && (mThread.isAlive())) {
						mThread.interrupt();
					}
					// Clearing the field after a user cancel lets the next startProgressbar build
					// a fresh dialog.
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
    
    public void stopProgressbar() {
		if (mProgDlg != null) {

			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
    
    /**
     * Assumes this fragment lives inside a BaseContainerFragment; the cast fails otherwise.
     */
    private void replaceSlideFragment(Fragment fragment){
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	private void replaceSlideFragmentTag(Fragment fragment,String tag){
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}

	/**
	 * One listener shared by the send and back buttons, dispatched by view id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSend:
				final String cmt = mEdtComment.getText().toString().trim();
				if (verifyInput() == true) {
					startProgressbar();
					sendReply(mPID, cmt);
				}
				break;
			case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			}
		}
	};
	
    /**
     * Caches only the avatar and delete button per cell; the text views are looked up again on
     * every bind.
     */
    static class ViewHolder {
        ImageView imgProfile;
        Button btnDelete;
    }
}
