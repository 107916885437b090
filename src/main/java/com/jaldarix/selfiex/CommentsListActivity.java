/*
 * Shows the comments on one photo, lets the signed-in user post a new comment and delete their
 * own, and pages through the list as the user scrolls or pulls to refresh. onCreate reads the
 * intent extras, splits the stored access key, wires up the views and starts the first read.
 * Reading, sending and deleting all share one WNHttpPost, one parameter map and the mRet/mErrMsg
 * pair, and each request sets its own completion listener just before it connects. Each callback
 * parses the JSON reply and then posts its UI work through runOnUiThread. A successful send or
 * delete reloads the list from page 1.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class CommentsListActivity extends Activity
{
    private Activity mContext;
    private WNHttpPost mHttpPost;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private ImageView mBtnRefresh;
    private Button mBtnSend, mBtnBack;
    private EditText mEdtComment;
    private PullToRefreshListView mListWho;
    private ArrayList<Article> mArticle;
    private ArticleAdapter mAdapter;
    private ProgressBar mProgressbar;
    private TextView mTxtAlert;
    private String   mErrMsg;
    /**
     * Both values come from splitting the stored access key on its comma, and both are passed with
     * every request.
     */
    private String   mID, mAccessKey;
    /**
     * mPID names the photo whose comments are listed and commented on; it stays empty when the
     * intent carries no "photo_id" extra, and that empty value is then sent.
     */
    private String   mPID = "", mFID = "";
    /**
     * Size applied to every cell's profile image, set once in onCreate.
     */
    private int      mPWidth, mPHeight;
    private int      mPos;
    private String   mReply_id, mReply_uid;
    private String   mReply_image, mReply_name;
    private String   mReply_date, mReply_contents;
		/**
		 * A value of "1" forces the soft keyboard open on create; any other value hides it.
		 */
		private String   mKEYMODE = "";

    /**
     * MODE_READ clears the list and loads page 1, MODE_READ_REFRESH loads page 1 without clearing,
     * and MODE_READ_MORE loads the page after mCurrentPage; the list callback reads mReadMode to
     * decide how to finish the UI.
     */
    private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
    
	private int      mReadMode = MODE_NONE;

    /**
     * Shared success flag: each request resets it to false before connecting, only a successful
     * callback sets it to true, and the UI runnable reads it to choose between an error toast and
     * the follow-up step.
     */
    private boolean  mRet = false;
    
    /**
     * One map serves all requests; it is cleared and refilled before each connect, so its contents
     * belong to the latest request.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    
    // progress dialog
    private ProgressDialog mProgDlg = null;

    // worker thread, interrupted when the progress dialog is cancelled
    private Thread mThread = null;

    // last page flag
    private boolean mIsEnd = true;

    private SharedPreferences mPref = null;

    /**
     * Page number from the last non-empty list response; a next-page read asks for this plus one.
     */
    private int      mCurrentPage = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commentslist);
        // Google Analytics
		Tracker t = ((ApplicationController)this.getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Comments List");
		t.send(new HitBuilders.AppViewBuilder().build());
		
        // get intent object 
		Intent i = getIntent();
		// get extra data 
		if(i.getStringExtra("mem_id") != null)
		{
			mFID = i.getStringExtra("mem_id");		
		}

		if(i.getStringExtra("photo_id") != null)
		{
			mPID = i.getStringExtra("photo_id");
		}
		if(i.getStringExtra("keyboard_mode") != null)
		{
			mKEYMODE = i.getStringExtra("keyboard_mode");
		}
		// getIntExtra returns 0 when the extra is absent, so the test passes and mPos becomes 0; a
		// negative value such as -1 is skipped and mPos keeps its field default of 0.
		if(i.getIntExtra("groupposition", 0) >= 0)
		{
			mPos = i.getIntExtra("groupposition", 0);
		}
    	mContext = this;
        mHttpPost = new WNHttpPost(this);
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)findViewById(R.id.title);
        mTxtTitle.setText(R.string.menu_title_comments_list);
        mBtnBack = (Button)findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);
        mBtnRefresh = (ImageView)findViewById(R.id.btnRefresh);
        mBtnRefresh.setVisibility(View.VISIBLE);
        mBtnRefresh.setOnClickListener(
        		new View.OnClickListener() 
    			{
					@Override
					public void onClick(View v) 
					{
						startProgressbar();						
						readArticle(MODE_READ);
					}
    			}		
		);
	    // Without a stored key the login screen opens and this activity finishes, returning before
	    // any list view is bound or request sent.
	    String sKey = WNUtility.getAccessKey(this);
	    if(sKey == null)
	    {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
			return;
	    }
	    // split id , key
	    String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width and height come from the same 62, so every profile image is square.
		mPWidth = WNUtility.DPFromPixel(mContext, 62);
		mPHeight = WNUtility.DPFromPixel(mContext, 62);

		mTxtAlert  = (TextView) findViewById(R.id.txtAlert);
		mEdtComment = (EditText) findViewById(R.id.edtComment);
		mBtnSend  = (Button) findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);
		
		if(mKEYMODE.equals("1"))
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEdtComment, InputMethodManager.SHOW_FORCED);
		}
		else
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
		}
		mProgressbar = (ProgressBar)findViewById(R.id.progressbar);
		mProgressbar.setVisibility(View.GONE);
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(this, R.layout.comments_list_cell, mArticle);
		mListWho = (PullToRefreshListView) findViewById(R.id.lstWho);
		mListWho.setAdapter(mAdapter);
		mListWho.setOnItemClickListener(onItemClick);
		// Reaching the last row loads the next page only when the server reported more pages and
		// no load is running; mIsLoading is set before the request so repeated callbacks while
		// scrolling do not stack requests, and the list callback clears it.
		mListWho.setOnLastItemVisibleListener(
			new PullToRefreshBase.OnLastItemVisibleListener()
			{
				@Override
				public void onLastItemVisible()
				{
					if(mIsEnd == false && mIsLoading == false)
					{
						mIsLoading = true;
						startProgressbar();											
						readArticle(MODE_READ_MORE);											
					}
				}
			});		
		// Pull-to-refresh uses MODE_READ, which empties the list first; the list callback calls
		// onRefreshComplete only for that mode.
		mListWho.setOnRefreshListener(
			new PullToRefreshBase.OnRefreshListener<ListView>() 
			{
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					startProgressbar();											
					readArticle(MODE_READ);										
				}
			});
		startProgressbar();								
		readArticle(MODE_READ);
    }
    /**
     * Override : onStart
     */
	@Override
    public void onStart()
	{
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }     
	/**
     * Override : onStop
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	// Dismissing here keeps the progress dialog from outliving the visible screen.
    	stopProgressbar();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }  
	/** 
	 * verify input data
	 * @return if success return true, else return false.
	 */
	private boolean verifyInput()
	{
		boolean ret = true;        
		// Trimming makes a whitespace-only comment such as "   " count as length 0 and be
		// rejected.
		if(mEdtComment.getText().toString().trim().length() < 1)
		{
			String msg = getString(R.string.input_hint_photo_you_think);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			ret = false;
		}	
		return ret;
	}	
    /**
	 * send reply
	 */
	WNHttpPost.OnLoadCompleted onSendReplyComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			// Code 0 means the comment was saved; other codes carry a URL-encoded message. A JSON
			// parse failure leaves mRet false and mErrMsg null, so the generic error toast is
			// shown.
			if(bSuccess)
			{
				try 
				{
        			JSONObject json = new JSONObject(result);
        			int nCode = json.getInt("code");
        			if(nCode == 0)
        			{
        				mRet = true;
        			}
        			else
        			{
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        			}
	    		} 
				catch (JSONException e) 
				{
	    			e.printStackTrace();
	    		}
			}
			else
			{
				mErrMsg = result;
			}
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
				        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// After a successful send the input is cleared, the keyboard hidden, and
						// the list reloaded from page 1 so the new comment shows.
						mEdtComment.setText("");
						InputMethodManager imm = (InputMethodManager)
								getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
						startProgressbar();								
						readArticle(MODE_READ);					
					}
				}
			});
		}
	};
	/**
	 * comments list
	 */
	WNHttpPost.OnLoadCompleted onCommentsListComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess)
			{
				try 
				{
        			JSONObject json = new JSONObject(result);
        			int nCode = json.getInt("code");
        			if(nCode == 0)
        			{
        			    // The list arrives as a string field and is parsed again as a JSON array.
        			    JSONArray jArr = new JSONArray(json.getString("reply_list"));
						int nCnt = jArr.length();
						// An empty list still counts as success, so no toast appears; the alert
						// text is shown instead when the adapter is empty, and page and end flags
						// are left as they were.
						if(nCnt < 1)
						{
							mRet = true;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else
						{
							for(int i = 0 ; i < nCnt ; i ++)
							{
								JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
								String sID = jRUser.getString("mem_id");
								// The server sends the literal text "null" for missing values:
								// name and image become empty, contents become a placeholder
								// string, and id and date keep "null".
								if(sID.equals("null") == false)
									sID = URLDecoder.decode(sID);
								String sName = jRUser.getString("name");
								if(sName.equals("null") == false)
								{
									sName = URLDecoder.decode(sName);
								}
								else
									sName = "";
								String sImg = jRUser.getString("image");
								if(sImg.equals("null") == false)
								{
									sImg = URLDecoder.decode(sImg);
								}
								else
									sImg = "";
								// reply_id is read as a number and turned into text, since Article
								// stores every field as a String.
								String sRid = ""+ jArr.getJSONObject(i).getInt("reply_id");
								String sComment = jArr.getJSONObject(i).getString("contents");
								if(sComment.equals("null") == true)
								{
									sComment = getString(R.string.err_no_input);
								}
								else
									sComment = URLDecoder.decode(sComment);
								String sDate = jArr.getJSONObject(i).getString("reg_date");
								if(sDate.equals("null") == false)
								{
									sDate = URLDecoder.decode(sDate);
								}
								
								// Both branches insert at index 0 on the UI thread, so a page
								// arrives in reverse array order: [a, b, c] ends up as c, b, a
								// ahead of the rows already shown. These runnables are posted
								// before the final one below, so notifyDataSetChanged sees all of
								// them.
								final Article item = new Article(sID, sName, sImg, sDate, sRid, sComment);
								
								if(mReadMode == MODE_READ_REFRESH)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mArticle.add(0, item);
										}
									});
								}
								else
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mArticle.add(0, item);
										}
									});
								}
								mReply_id = sID;
								mReply_uid = sRid;
								mReply_image = sImg;
								mReply_name = sName;
								mReply_date = sDate;
								mReply_contents = sComment;
							}

							// These keys are read only after all items were queued; if either is
							// missing the JSONException leaves mRet false and an error toast
							// appears even though the rows were added.
							mCurrentPage = json.getInt("page");
							mIsEnd = json.getBoolean("b_end");
							mRet = true;
						}
        			}
        			else
        			{
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        			}
	    		} 
				catch (JSONException e) 
				{
	    			e.printStackTrace();
	    		}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
    		// This final UI step runs on every outcome, so the loading flag and progress dialog
    		// are always reset.
    		runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				mIsLoading = false;
    				stopProgressbar();
					mAdapter.notifyDataSetChanged();
					// The refresh animation belongs to MODE_READ, and the inline progress bar that
					// readArticle shows for MODE_READ_MORE is hidden again here.
					if(mReadMode == MODE_READ)
						mListWho.onRefreshComplete();	
					if(mReadMode == MODE_READ_MORE)
						mProgressbar.setVisibility(View.GONE);	
					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
				        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The "no comments" alert tracks the adapter count after a successful
						// read, not the size of the page just received.
						if(mAdapter.getCount() < 1)
							mTxtAlert.setVisibility(View.VISIBLE);
						else
						{
							mTxtAlert.setVisibility(View.GONE);
							if(mReadMode == MODE_READ_MORE)
							{

							}
						}
					}
    			}
    		});
		} 
	};
	/**
	 * Guards against overlapping next-page reads; set by the scroll handlers and cleared only in
	 * the list callback.
	 */
	private boolean mIsLoading = false;
	 //list status 
    AbsListView.OnScrollListener OnListScroll = new AbsListView.OnScrollListener() 
    {
    	@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) 
    	{
    		if(mIsLoading == false)
    		{
    			switch (scrollState)
    			{
    			// scroll list state change
	    			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	    				if (mIsEnd == false && view.getFirstVisiblePosition() == 0 ) 
	    				{
	    					mIsLoading = true;
    						readArticle(MODE_READ_MORE);
	    				}
		    		break;
		    		default:
		    		break;
	    		}
    		}
        }    	
    	@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
    	{
		}
	};
	/**
	 * read list
	 */
	private boolean readArticle(int nMode)
	{ 
		// The list listener is set before connect, replacing any send or delete listener, and the
		// shared flag and message are reset so a stale result cannot leak into this request.
		mReadMode = nMode;
		String url = "https://api.photoapp.example/photo/reply";
		mHttpPost.setOnLoadCompleteListener(onCommentsListComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		if (mReadMode == MODE_READ)
		{
			mPostParam.put("page", "1");
			// MODE_READ empties the shown list before the request so page 1 replaces the rows
			// rather than adding to them.
			if(mAdapter.isEmpty() == false)
			{
					mArticle.clear();
					mAdapter.notifyDataSetChanged();
			}
		}
		else if(mReadMode == MODE_READ_REFRESH)
		{
			// read refresh
			mPostParam.put("page", "1");
		}
		else if(mReadMode == MODE_READ_MORE)
		{
			mProgressbar.setVisibility(View.VISIBLE);	
			// read more 
			mPostParam.put("page", ""+(mCurrentPage +1));
		}
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
	/**
	 * click event handler
	 */
    View.OnClickListener onButtonClick = new View.OnClickListener() 
    {
    	@Override
    	public void onClick(View v) 
    	{
    		switch (v.getId()) 
    		{
				case (R.id.btnSend):
					// The text is trimmed before sending; verifyInput checks the same field again
					// and shows the hint toast when it is empty.
					String cmt = mEdtComment.getText().toString().trim();
					if (verifyInput()) 
					{
						startProgressbar();
						sendReply(mPID, cmt);
					}					
				break;
				default:
				break;
    		} 
     	}
   	};
   	/**
     * item click
     */
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) 
        {
			// Builds a ProfileView fragment with the clicked comment author's id as "fid" and name
			// as "nick".
			Fragment profileviewfragment = new ProfileView();
			Bundle profileviewbundle = new Bundle();
			Article item = (Article) parent.getItemAtPosition(position);
			profileviewbundle.putString("fid", item.Id);
			profileviewbundle.putString("nick", item.Name);
			profileviewfragment.setArguments(profileviewbundle);
        }
    };
    /**
	 * send reply
	 */
	private boolean sendReply(String pid, String cmt)
	{
		mHttpPost.setOnLoadCompleteListener(onSendReplyComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", "" + pid);
		mPostParam.put("contents", cmt);

		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/photo/reply/regist", mPostParam);
		return mRet;
	}
	private int mSelectPos = -1;
	/**
	 * show item menu
	 * @param pos list position
	 */
    private void displayMenu(int pos)
	{
		// Offers a single profile option and remembers the row in mSelectPos for onMenuClick to
		// read.
		String[] dialog_list =
			new String[]{ getString(R.string.profile_profile) };
		mSelectPos = pos;
		AlertDialog.Builder dialog =
			new AlertDialog.Builder(getApplicationContext())
				.setTitle(getString(R.string.global_menu_title));	
		dialog.setItems(dialog_list, onMenuClick);
		dialog.show();
	}
	/** 
	 * select menu
	 */
	private DialogInterface.OnClickListener onMenuClick = 
    new DialogInterface.OnClickListener()
    {
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			// The author id is read for the remembered row before the chosen option is handled.
			String fid = mAdapter.getID(mSelectPos);
			switch(which)
			{
				case 1:
					Fragment profileviewfragment = new ProfileView();
					Bundle profileviewbundle = new Bundle();
					profileviewbundle.putString("fid", fid);
					profileviewbundle.putString("nick", mAdapter.getName(mSelectPos));
					profileviewfragment.setArguments(profileviewbundle);
				break;
				default:
				break;
			}
			dialog.dismiss();
		}
    };
/**
 * delete comment
 */
	WNHttpPost.OnLoadCompleted  onDeleteCommentComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess)
			{
				try 
				{
        			JSONObject json = new JSONObject(result);
        			int nCode = json.getInt("code");
        			if(nCode == 0)
        			{
        				mRet = true;
        			}
        			else
        			{
        				mErrMsg = URLDecoder.decode(json.getString("msg"));
        			}
	    		} 
				catch (JSONException e) 
				{
	    			e.printStackTrace();
	    		}
			}
			else
			{
				mRet = false;
			}
			
			// On network failure mErrMsg stays null here, so the generic error message is shown;
			// success reloads the list from page 1.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					stopProgressbar();
					if(mRet == false )
					{
						if(mErrMsg == null)
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_LONG).show();
					}
					else
					{
						readArticle(MODE_READ);
					}
				}
			});
		}
	};
	
	/**
	 * delete comment
	 * @param cid comment id
	 */
	private void deleteComment(String cid)
	{
		// Sends the photo id and the comment id; the result arrives in onDeleteCommentComplete.
		mHttpPost.setOnLoadCompleteListener(onDeleteCommentComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("photo_id", mPID);
		mPostParam.put("comment_id", cid);
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/photo/del_comment", mPostParam);
	}
	/**
	 * confirm comment deletion
	 * @param cid comment id
	 * @param message dialog msg
	 * @param exit is exit Activity
	 */
	private void showDeleteCommentConfirm(String cid, String message, boolean exit)
	{
		// Copied into finals so the anonymous button listeners can read them.
		final boolean bExit = exit;
		final String ncid = cid;
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		// The OK label sits on the negative button and starts the deletion, while the cancel label
		// sits on the positive button.
		builder.setNegativeButton(getString(R.string.global_ok), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					String cid = ncid;
					dialog.dismiss();
					startProgressbar();
					deleteComment(cid);
					// With bExit the activity finishes right after the request starts, without
					// waiting for the delete result.
					if(bExit)
						finish();
				}
			});
		builder.setPositiveButton(getString(R.string.global_cancel), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					if(bExit)
						finish();
				}
			});
		builder.create().show();
	}
    
	/**
	 * progress start
	 */
	public void startProgressbar() 
	{
		// Only one dialog exists at a time; calls while it is showing do nothing. Cancelling
		// interrupts mThread if it is running and clears the reference so the next call builds a
		// new dialog.
		if(mProgDlg == null) 
		{
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if(mThread != null && mThread.isAlive()) 
					{
						mThread.interrupt();
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	/**
	 *  progress stop
	 */
	public void stopProgressbar() 
	{
		if(mProgDlg != null) 
		{
			// The reference is cleared after dismissing so the next startProgressbar creates a
			// fresh dialog.
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * comments list cell view holder
	 */
	static class ViewHolder 
	{
		ImageView imgProfile;
		Button btnDelete;
	}
	/**
	 *  comments list cell adapter
	 */
	class ArticleAdapter extends BaseAdapter 
	{
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		private final WNImageDownloader imageLoader = new WNImageDownloader();
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc)
		{
			mainContext = context;
			Inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		@Override
		public int getCount()
		{
			return arSrc.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Reads mArticle, which is the same list passed in as arSrc by onCreate.
			return mArticle.get(position);
		}

		public String getID(int position) 
		{
			return arSrc.get(position).Id;
		}

		public String getName(int position) 
		{
			return arSrc.get(position).Name;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = Inflater.inflate(layout, parent, false);
				holder = new ViewHolder();

				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnDelete = (Button) convertView.findViewById(R.id.btnDelete);
				
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder) convertView.getTag();
						
			String img = arSrc.get(position).Image;
			 
			 DisplayImageOptions options = new DisplayImageOptions.Builder()
			
			        .displayer(new RoundedBitmapDisplayer(300))
			
			        .showImageOnLoading(R.drawable.photo_round_frame)
			
			        .cacheOnDisc(true)
			
			        .build();
			// The image view's tag holds the URL it last showed, so a recycled row with the same
			// URL skips reloading; empty or "null" URLs get the placeholder drawable instead.
			if(holder.imgProfile.getTag() == null || holder.imgProfile.getTag().equals(img) == false)
			{
				if(img != null && img.equals("null") == false && img.length() > 0)
				{
					ImageLoader.getInstance().displayImage(img, 
							holder.imgProfile, options);
				}
				else
					holder.imgProfile.setImageResource(R.drawable.empty350_m);
				// The tag is set even for the placeholder case, so the same empty value is not
				// reset on the next bind.
				holder.imgProfile.setTag(img);
			}
			
			holder.imgProfile.setLayoutParams(
					new LinearLayout.LayoutParams(
							mPWidth, 
							mPHeight));
			
			TextView txtNick = (TextView) convertView.findViewById(R.id.txtNick);
			txtNick.setText(arSrc.get(position).Name);
			
			TextView txtComments = (TextView) convertView.findViewById(R.id.txtComments);
			txtComments.setText(arSrc.get(position).Comment);
			txtComments.setTag(position);
			
			TextView txtDate = (TextView) convertView.findViewById(R.id.txtDate);
			txtDate.setText(arSrc.get(position).Date);
			
			// The delete button shows only on rows whose author id equals the signed-in user's id.
			if(mID.equals(arSrc.get(position).Id))
			{
				holder.btnDelete.setVisibility(View.VISIBLE);					
			}
			else
			{
				holder.btnDelete.setVisibility(View.GONE);		
			}
			final String Rid = arSrc.get(position).Rid ;

			// The click listener is set only on the user's own rows; other rows hide the button,
			// so a listener left over from recycling cannot be clicked.
			if(mID.equals(arSrc.get(position).Id))
			{
				holder.btnDelete.setOnClickListener(
					new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							showDeleteCommentConfirm(Rid, getString(R.string.global_delete_question), false);
						}
					}); 
			}
			return convertView;
		}
	}	
    /**
     * comment item
     */
	class Article
	{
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

}
