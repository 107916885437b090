/*
 * Shows a screen for sending a comment to the member behind a swap, and for blocking or unblocking
 * that member. On creation it reads the member and swap from the intent extras and checks for a
 * saved access key. It then asks the server for the swap details, which fill the title, the
 * comment hint and the block buttons. Tapping Send first creates a chat with that member, and only
 * if that succeeds posts the trimmed comment into the returned chat. A successful send sets a
 * preference flag and closes the screen. All requests share one WNHttpPost, the mRet and mErrMsg
 * fields and one progress dialog, so each request method resets those fields and installs its own
 * completion listener before connecting.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity drives every request: each listener parses the reply on the thread it is called on,
 * then posts its UI changes with runOnUiThread.
 */
public class SwapComment extends Activity {
	
	private TextView mTxtTitle;
	private TextView SVComment;
	private TextView mTxtComment;
	private EditText mEdtComment;
	private Button mBtnBlock;
	private Button mBtnUnBlock;
	private Button mBtnSend;
	private Button mBtnLike;
	private Button mBtnUnLike;
	private ImageView mBtnClose;
	private int mIVWidth;
	private int mIVHeight;
	
    private WNHttpPost mHttpPost;
	private String mErrMsg;
	/**
	 * mID and mAccessKey come from splitting the saved access key and are passed to every connect
	 * call.
	 */
	private String mID = "";
	private String mAccessKey = null;

	/**
	 * Member id from the "fid" extra, sent as mem_id to the chat/create, block, unblock and
	 * swap_ad requests; it stays "" if the extra is missing.
	 */
	private String mFID = "";
	private String mCmt = "";
	/**
	 * Starts as the "swap_id" extra and is replaced by the value from the swap_ad reply; sendReply
	 * sends whichever value is current.
	 */
	private String mSwapID = null;
	private String mSwapAD = null;
	CountDownTimer timer = null;
	
	private LinearLayout mLayTitle;
	private LinearLayout mLayDisplay;
	private LinearLayout mLayDisplay2;
	private LinearLayout mLayPremium;
	private LinearLayout mLayPremium2;
	private LinearLayout mLayVip;
	private LinearLayout mLayVip2;

	private String mSwapLink = null;
	private String mCheckBlock = null;
	/**
	 * Overwritten from the swap_ad reply, whose ticket value is turned into a string and parsed
	 * back here.
	 */
	private int mSwapTICKET = 0;
	private String mSecretAlbum = "N";
	private int mSecretAlbumSelfie = 0;
	/**
	 * Sent as m_type so the chat/send request marks the message as plain text.
	 */
	final String MSG_TYPE_TEXT = "0";
	/**
	 * Chat id from a successful chat/create reply; sendReply depends on it, which is why the send
	 * request only runs after chat creation.
	 */
	private String mCID;
	private String mName = "";
	private Thread mThread = null;
	private Activity mContext = null;
	private SharedPreferences mPref = null;
	/**
	 * mPostParam is cleared and refilled by the chat, send, block and unblock requests; the
	 * swap_ad request uses mPostParam2 instead.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mPostParam2 = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Holds the swap_ad fields as strings between parsing on the callback thread and applying them
	 * on the UI thread.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * Success flag shared by all requests, reset to false by each request method and set true by a
	 * listener only when the reply code is 0.
	 */
	private boolean mRet = false;
	/**
	 * Null whenever no spinner is showing; startProgressbar and stopProgressbar both test it.
	 */
	private ProgressDialog mProgDlg = null;
	private String mVideoPath = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swapcomment);
		
		// Google Analytics
		Tracker t = ((ApplicationController) this.getApplication())
				.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("SwapComment");
		t.send(new HitBuilders.AppViewBuilder().build());

		Intent i = getIntent();
		// Each extra is optional, and a missing one leaves the field's default.
		if (i.hasExtra("fid")) {
			mFID = i.getStringExtra("fid");
		}
		if (i.hasExtra("swap_id")) {
			mSwapID = i.getStringExtra("swap_id");
		}
		if (i.hasExtra("swap_name")) {
			mName = i.getStringExtra("swap_name");
		}
		if (i.hasExtra("swap_ad")) {
			mSwapAD = i.getStringExtra("swap_ad");
		}
		if (i.hasExtra("swap_ticket")) {
			String mst = i.getStringExtra("swap_ticket");
			// The ticket extra arrives as a string, so a non-numeric value makes parseInt throw
			// NumberFormatException.
			mSwapTICKET = Integer.parseInt(mst);		
		}
		if (i.hasExtra("reaction_video")) {
			mVideoPath = i.getStringExtra("reaction_video");
		}

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		mPref = getSharedPreferences("com.jaldarix.selfiex",
				Context.MODE_PRIVATE);
		mPref.edit();
		
		// A null key means no login is saved, so the login screen opens and this activity finishes
		// without building its views.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		} else { 
			// The key holds the member id and access key separated by a comma: "12,abc" gives mID
			// "12" and mAccessKey "abc".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int tIVWidth = dm.widthPixels;
			mIVWidth = tIVWidth ;
			
			mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView) findViewById(R.id.title);			
			mTxtTitle.setText(mName);
			
			mBtnClose = (ImageView) findViewById(R.id.btnClose);
			mBtnClose.setVisibility(View.VISIBLE);
			mBtnClose.setOnClickListener(onButtonClick);
			SVComment = (TextView) findViewById(R.id.swapLikeComment);	
			mBtnBlock = (Button) findViewById(R.id.btnBlock);
			mBtnBlock.setOnClickListener(onButtonClick);
			mBtnUnBlock = (Button) findViewById(R.id.btnUnBlock);
			mBtnUnBlock.setOnClickListener(onButtonClick);
			// Unblock stays hidden until the swap_ad reply reports that the member is blocked.
			mBtnUnBlock.setVisibility(View.GONE);
			
			mTxtComment = (TextView) findViewById(R.id.swapLikeComment);
			mEdtComment = (EditText) findViewById(R.id.edtComment);
			mBtnSend = (Button) findViewById(R.id.btnSend);
			mBtnSend.setOnClickListener(onButtonClick);
			
			mLayDisplay = (LinearLayout) findViewById(R.id.layDisplay);
			mLayDisplay.setOnClickListener(onButtonClick);
			mLayDisplay2 = (LinearLayout) findViewById(R.id.layDisplay2);
			mLayDisplay2.setOnClickListener(onButtonClick);
			
			mLayPremium = (LinearLayout) findViewById(R.id.layPremium);
			mLayPremium.setOnClickListener(onButtonClick);
			mLayPremium2 = (LinearLayout) findViewById(R.id.layPremium2);
			mLayPremium2.setOnClickListener(onButtonClick);
			mLayVip = (LinearLayout) findViewById(R.id.layVip);
			mLayVip.setOnClickListener(onButtonClick);
			mLayVip2 = (LinearLayout) findViewById(R.id.layVip2);
			mLayVip2.setOnClickListener(onButtonClick);
			
			// The spinner stays up until onSwapAdComplete calls stopProgressbar.
			startProgressbar();
			
			swapAd();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the spinner when the screen is no longer visible; a reply arriving afterwards
		// finds mProgDlg null, so its stopProgressbar call does nothing.
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Runs after finish so that the screen leaves with a slide-out-to-bottom animation while
		// the screen beneath holds.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

    WNHttpPost.OnLoadCompleted onSendReplyComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result)
        {
        	// A successful connect still needs code 0 in the JSON body. Any other code yields its
        	// URL-decoded msg, while a JSONException leaves mErrMsg null and leads to the generic
        	// error toast.
        	if (bSuccess) {
        		try {
        		    JSONObject json = new JSONObject(result);
        		    int nCode = json.getInt("code");
        		    if (nCode == 0) {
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
        		mErrMsg = result;
        	} 
        	
        	// Dialogs, toasts and navigation must run on the UI thread, so the outcome is applied
        	// there.
        	runOnUiThread(new Runnable() {
    			public void run() {
    		    	stopProgressbar();
    		    	if (!mRet) {
    		    		if (mErrMsg == null) {
    		    			mErrMsg = getString(R.string.global_occur_error);
    		    		}
    					Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
    		    	} 
    		    	else { 
    		    		SharedPreferences.Editor editor = mPref.edit();
    		    		// Stores true under b_selfieswap_update in the shared preferences file
    		    		// before the screen closes.
    		    		editor.putBoolean("b_selfieswap_update", true);
        				editor.commit();
    					onBackPressed();
    		    	}
    			}
    		});
        }
    };
    
    private boolean sendReply() {
    	// Reads the edit box again, so the text sent is whatever is there once chat creation
    	// finishes.
    	mCmt = mEdtComment.getText().toString().trim();	
    	mHttpPost.setOnLoadCompleteListener(onSendReplyComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("swap_id", mSwapID);
        mPostParam.put("msg", mCmt);
        // Sends the chat id taken from the chat/create reply.
        mPostParam.put("chat_id", mCID);
        mPostParam.put("m_type", MSG_TYPE_TEXT);
        
        mHttpPost.connect(mID, mAccessKey, 
        		"https://api.app.example/chat/send", 
        		mPostParam);
        // Returns mRet as it stands when connect returns; the real outcome comes back through
        // onSendReplyComplete.
        return mRet;
    }
    
    WNHttpPost.OnLoadCompleted onStartChatComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result)
        {
        	if (bSuccess) {
        		try {
        		    JSONObject json = new JSONObject(result);
        		    int nCode = json.getInt("code");
        		    if (nCode == 0) {
        		    	// Keeps the new chat id for sendReply, which runs on the UI thread just
        		    	// below.
        		    	mCID = json.getString("chat_id");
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
        		mErrMsg = result;
        	}
        	
        	runOnUiThread(new Runnable() {
    			public void run() {
    		    	stopProgressbar();
    		    	if (!mRet) {
    		    		if (mErrMsg == null) {
    		    			mErrMsg = getString(R.string.global_occur_error);
    		    		}
    					Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
    		    	} 
    		    	else {
    		    		// The spinner was dismissed just above, so the send request runs with no
    		    		// dialog, and its listener's stopProgressbar call finds nothing to close.
    		    		sendReply();
    		    	}
    			}
    		});
        }
    };

    private boolean startChat() {  	
        mHttpPost.setOnLoadCompleteListener(onStartChatComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        // Creates the chat with the member from the "fid" extra.
        mPostParam.put("mem_id", mFID);
        
        mHttpPost.connect(mID, mAccessKey, 
        		"https://api.app.example/chat/create", 
        		mPostParam);
        return mRet;
    }
    
    WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result)
        {
        	if (bSuccess) {
        		try {
        		    JSONObject json = new JSONObject(result);
        		    int nCode = json.getInt("code");
        		    if (nCode == 0) {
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
        		mErrMsg = result;
        	}
        	
        	runOnUiThread(new Runnable() {
    			public void run() {
    		    	stopProgressbar();
    		    	if (!mRet) {
    		    		if (mErrMsg == null) {
    		    			mErrMsg = getString(R.string.global_occur_error);
    		    		}
    					Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
    		    	} 
    		    	else { 
    		    		// On success Block is replaced by Unblock, so only the button for the next
    		    		// possible action shows.
    		    		mBtnUnBlock.setVisibility(View.VISIBLE);
        				mBtnBlock.setVisibility(View.GONE);
    		    	} 
    			}
    		});
        }
    };
	
    /**
     * Takes the member id as a parameter; the click handler passes mFID.
     */
    private boolean blockUser(String fid) {
        mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        
        mHttpPost.connect(mID, mAccessKey, 
        		"https://api.app.example/blocking/regist", 
        		mPostParam);
        return mRet;
    }
    
    WNHttpPost.OnLoadCompleted onUnblockUserComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result)
        {
        	if (bSuccess) {
        		try {
        		    JSONObject json = new JSONObject(result);
        		    int nCode = json.getInt("code");
        		    if (nCode == 0) {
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
        		mErrMsg = result;
        	}
        	
        	runOnUiThread(new Runnable() {
    			public void run() {
    		    	stopProgressbar();
    		    	if (!mRet) {
    		    		if (mErrMsg == null) {
    		    			mErrMsg = getString(R.string.global_occur_error);
    		    		}
    					Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
    		    	} 
    		    	else { 
    		    		// Mirror of the block result: Block comes back and Unblock hides.
    		    		mBtnBlock.setVisibility(View.VISIBLE);
        				mBtnUnBlock.setVisibility(View.GONE);
    		    	} 
    			}
    		});
        }
    };
	
    private boolean unblockUser(String fid) {
        mHttpPost.setOnLoadCompleteListener(onUnblockUserComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        
        mHttpPost.connect(mID, mAccessKey, 
        		"https://api.app.example/blocking/unregist", 
        		mPostParam);
        return mRet;
    }
    
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) 
			{
				case R.id.btnSend:
       			    // Trims the text into mCmt before checking it; sendReply reads the box again
       			    // later.
       			    mCmt = mEdtComment.getText().toString().trim();	
        			// Empty input shows a toast from verifyInput and sends nothing; otherwise chat
        			// creation starts, and the send follows from its listener.
        			if (verifyInput()) {
            			startProgressbar();
                		startChat();
          			}
       			 	break;			

				case R.id.btnClose:
					onBackPressed();
					break;
				
				// Both display layouts open the same purchase screen, sliding in from the right
				// while this screen holds; the premium and VIP pairs below work the same way.
				case R.id.layDisplay:
				case R.id.layDisplay2:
					Intent intent1 = new Intent(mContext, DisplayPurchaseActivity.class);
    		    	startActivity(intent1);
    		    	overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
					break;
				
				case R.id.layPremium:
				case R.id.layPremium2:
					Intent intent2 = new Intent(mContext, PremiumPurchaseActivity.class);
    		    	startActivity(intent2);
    		    	overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
					break;
				
				case R.id.layVip:
				case R.id.layVip2:
					Intent intent3 = new Intent(mContext, VipPurchaseActivity.class);
    		    	startActivity(intent3);
    		    	overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
					break;
					
				case R.id.btnBlock:
					// The spinner is dismissed by the block listener whether the request succeeds
					// or fails.
					startProgressbar();
					blockUser(mFID);
					break;
				
				case R.id.btnUnBlock:
					startProgressbar();
					unblockUser(mFID);
					break;
			}
		}
	};
	
	private boolean verifyInput() {
		boolean ret = true;
		// This checks the length of the trimmed text, so input of only spaces fails. The Send handler
		// trims the text into mCmt.
		if (mEdtComment.getText().toString().trim().length() < 1) {
			// Fills the hint string with mName from the "swap_name" extra, not with the name from
			// the server reply.
			String msg = String.format(getString(R.string.selfieswap_request_comment_hint), mName);
			Toast.makeText(getApplicationContext(), msg , Toast.LENGTH_SHORT).show();
			ret = false;
		}
		return ret;
	}
	
    WNHttpPost.OnLoadCompleted onSwapAdComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result)
        {
        	if (bSuccess) {
        		try {
        		    JSONObject json = new JSONObject(result);
        		    int nCode = json.getInt("code");
        		    if (nCode == 0) {
        		    	// The fields live in a nested swap_ad object, so json now points at that
        		    	// object.
        		    	json = json.getJSONObject("swap_ad");
        		    	
        		    	// name
        		    	String sName = json.getString("name");
        				// org.json's getString returns the text "null" for a JSON null, so that
        				// literal is checked and replaced by "" before decoding.
        				if (!sName.equals("null"))
        					sName = URLDecoder.decode(sName);
        				else
        					sName = "";
        				mProfileMap.put("name", sName);
        				
        				// swap_id
        				String sSwapId = json.getString("swap_id");
        				if (!sSwapId.equals("null"))
        					sSwapId = URLDecoder.decode(sSwapId);
        				else
        					sSwapId = "";
        				mProfileMap.put("swap_id", sSwapId);
        				
        				// image
        				String sSwapImage = json.getString("image");
                        if (!sSwapImage.equals("null")) {
                            sSwapImage = URLDecoder.decode(sSwapImage);
                            sSwapImage = WNUtility.convertPicPath(sSwapImage, 350);
                        }
                        else
                        	sSwapImage = "";
                        mProfileMap.put("swap_image", sSwapImage);
                        
        		    	// ticket
        				int sSwapTicket = json.getInt("ticket");
        				String sTICKET = String.valueOf(sSwapTicket);
        				mProfileMap.put("swap_ticket", sTICKET);
        				
        				// secret_album
        				String sSecretAlbum = json.getString("secret_album");
        				if (!sSecretAlbum.equals("null"))
        					sSecretAlbum = URLDecoder.decode(sSecretAlbum);
        				else
        					sSecretAlbum = "N";
        				mProfileMap.put("secret_album", sSecretAlbum);
        				
        				// secret_album_selfie
        				int sSecretAlbumSelfie = json.getInt("secret_album_selfie");
        				String sSelfie = String.valueOf(sSecretAlbumSelfie);
        				mProfileMap.put("secret_album_selfie", sSelfie);
        		    	
        		    	// ad image and link
        				String sAdImage = json.getString("ad_image");
                        if (!sAdImage.equals("null"))
                            sAdImage = URLDecoder.decode(sAdImage);
                        else
                        	sAdImage = "";
                        mProfileMap.put("ad_image", sAdImage);
                                	                        
        		    	String sAdLink = json.getString("ad_image_link");
                        if (!sAdLink.equals("null"))
                            sAdLink = URLDecoder.decode(sAdLink);
        		    	else
        		    		sAdLink = "";
                        mProfileMap.put("ad_image_link", sAdLink);	
                        
                        // check_block
                        boolean sCheckBlock = json.getBoolean("checkblock");
                        // Stored as "true" or "false" so the UI thread can compare it with the
                        // string "true".
                        String sCB = String.valueOf(sCheckBlock);
                        mProfileMap.put("check_block", sCB);	

            			// Reached only after every field above has parsed without an exception.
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
        		// Set false explicitly because the connect call itself failed, and result holds
        		// the error text to show.
        		mRet = false;
        		mErrMsg = result;
        	}
        	
        	runOnUiThread(new Runnable() {
    			public void run() {
    		    	stopProgressbar();
    		    	if (!mRet) {
    		    		if (mErrMsg == null) {
    		    			mErrMsg = getString(R.string.global_occur_error);
    		    		}
    					Toast.makeText(getApplicationContext(), mErrMsg , Toast.LENGTH_SHORT).show();
    		    	} 
    		    	else { 
    		    		String sName = mProfileMap.get("name");
    		    		mSwapID = mProfileMap.get("swap_id");
    		    		// These parseInt calls get strings made by String.valueOf from ints, so
    		    		// they always parse.
    		    		mSwapTICKET = Integer.parseInt(mProfileMap.get("swap_ticket"));				
    		    		mSecretAlbum = mProfileMap.get("secret_album");
    		    		mSecretAlbumSelfie = Integer.parseInt(mProfileMap.get("secret_album_selfie"));
    		    		mSwapLink = mProfileMap.get("ad_image_link");
    		    		mCheckBlock = mProfileMap.get("check_block");
    		    		
    		    		mTxtTitle.setText(sName);	
    		    		
    		    		// The comment title and the hint both use the name from the server,
    		    		// overriding the intent's name shown at creation.
    		    		String nCommentTitle = String.format(getString(R.string.selfieswap_request_comment_title), sName);;
    		    		mTxtComment.setText(nCommentTitle);
    		    		
    		    		String nCommentHint = String.format(getString(R.string.selfieswap_request_comment_hint), sName);;
    		    		mEdtComment.setHint(nCommentHint);
    		    		
    		    		// The server's checkblock decides which of Block and Unblock is visible:
    		    		// "true" shows Unblock, and anything else shows Block.
    		    		if (mCheckBlock.equals("true")) {
    		    			mBtnUnBlock.setVisibility(View.VISIBLE);
    		    			mBtnBlock.setVisibility(View.GONE);
    		    		} else {
    		    			mBtnUnBlock.setVisibility(View.GONE);
    		    			mBtnBlock.setVisibility(View.VISIBLE);
    		    		}
    		    	} 
    			}
    		});
        }
    };
	
	/**
	 * Uses mPostParam2, so clearing it does not touch the map used by the chat and block requests.
	 */
	private boolean swapAd() {
		mHttpPost.setOnLoadCompleteListener(onSwapAdComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam2.clear();
		mPostParam2.put("mem_id", mFID);
		// Sends both the member id and the swap id taken from the intent extras.
		mPostParam2.put("swap_id", mSwapID);
		
		mHttpPost.connect(mID, mAccessKey,
					"https://api.app.example/swapped/swap_ad",
					mPostParam2);
		return mRet;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void startProgressbar() {
		// The null check keeps repeated calls from stacking a second dialog over the first.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			// Cancelable means the user can dismiss the spinner with Back; the listener then
			// interrupts mThread if it is set and still alive.
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) { 
						mThread.interrupt();
					}
					// Cleared so that the next startProgressbar creates a fresh dialog.
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	
	private void stopProgressbar() { 
		// Calling this when no dialog is showing does nothing, and clearing the field lets
		// startProgressbar create a new one.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
