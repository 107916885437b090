/*
 * Uploads a reaction video for a swap and, once the server accepts it, moves on to SwapComment.
 * onCreate reads the swap extras and the video path, loads the stored account key, and then shows
 * a cancelable progress dialog before calling reaction_regist. reaction_regist sends the swap
 * fields and the video file as one multipart post. The reply comes back in
 * onReactionRegistComplete, which sets mRet and mErrMsg and then switches to the main thread to
 * show an error toast or open SwapComment. mCanceled, set only when the user cancels the dialog,
 * makes that final step do nothing.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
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

public class SwapVideoLoading extends Activity {
	private String mID = "";
	private String mAccessKey = null;
	private String mFID = "";
	private String mCmt = "";
	private String mSwapID = null;
	private String mSwapAD = null;
	private String mSwapLink = null;
	private String mCheckBlock = null;
	/**
	 * Ticket count kept as a string, read with getStringExtra and passed on as a string; it
	 * defaults to "0".
	 */
	private String mSwapTICKET = "0";
	private String mSecretAlbum = "N";
	private String mCID ;

	final String MSG_TYPE_TEXT = "0";
	private String mName = "";
	private int mSecretAlbumSelfie = 0;
	
	// 위젯
	private TextView mTxtComment;
	private LinearLayout mLayTitle;	// 상단 타이틀 영역
	private TextView mTxtTitle;		// 타이틀
	private TextView SVComment;	
	private int mIVWidth, mIVHeight;
	
	private Activity mContext = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
	/**
	 * Set only by the dialog's cancel listener; once true, a late upload result neither shows a
	 * toast nor opens the next screen.
	 */
	private boolean mCanceled = false;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mPostParam2 = new HashMap<String, String>();
    private HashMap<String, String> mFileParam = new HashMap<String, String>();	
    private HashMap<String, String> mProfileMap = new HashMap<String, String>();
    private WNHttpPost mHttpPost;
    private boolean mRet = false;
    private String mErrMsg;    
    
    private ProgressDialog mProgDlg = null;		// 서버 접속 시 대기 다이얼로그
	/**
	 * Local path of the file sent under the "video" field; it defaults to "" when the extra is
	 * absent.
	 */
	private String mVideoPath = "";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swapvideoloading);
        Tracker t = ((ApplicationController)getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("SwapVideoLoading");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        Intent i = getIntent();
    	if(i.hasExtra("fid"))
    		mFID	= i.getStringExtra("fid");
    	if(i.hasExtra("swap_id"))
    		mSwapID	= i.getStringExtra("swap_id");
    	if(i.hasExtra("swap_name"))
    		mName = i.getStringExtra("swap_name");
    	if(i.hasExtra("swap_ad"))
    		mSwapAD = i.getStringExtra("swap_ad");
    	if(i.hasExtra("swap_ticket"))
    		mSwapTICKET = i.getStringExtra("swap_ticket");
    	if(i.hasExtra("reaction_video"))
    		mVideoPath = i.getStringExtra("reaction_video");
    	
        mContext = this;            
        mHttpPost = new WNHttpPost(this);
	    mPref = this.getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
	    mPref.edit();
	    
	    // 계정 로딩
        String sKey = WNUtility.getAccessKey(this);
        // Without a key, Login is started but this activity is not finished, and no upload begins.
        if(sKey == null) {
    	    Intent login = new Intent(mContext, Login.class);
    	    startActivity(login);        	
        }
        else {
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	
        	DisplayMetrics dm = new DisplayMetrics();
    	    Display display = getWindowManager().getDefaultDisplay();
    	    display.getMetrics(dm); 
    	    mIVWidth = dm.widthPixels;

    	    
		    mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(mName);	
			
			// The dialog is shown before the upload starts, so cancelling it can set mCanceled
			// before the result arrives.
			startProgressbar();
			reaction_regist();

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
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish runs before overridePendingTransition, so the closing animation is the slide out
		// to the bottom.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
	
    WNHttpPost.OnLoadFileCompleted onReactionRegistComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					// A "code" of 0 means success; any other code leaves mRet false and takes the
					// URL-decoded "msg" as the error text.
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON leaves mRet false, because reaction_regist
					// reset it, and leaves mErrMsg null, so the generic error string is shown.
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			
			// Dialog, toast and navigation work is posted to the main thread, whatever thread
			// delivered the result.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mCanceled)
						return;
					// stopProgressbar dismisses without firing the cancel listener, so mCanceled
					// stays false after onStop and a later result still runs this block.
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
				        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else {
						Intent i = new Intent( mContext, SwapComment.class);							
						i.putExtra("fid", mFID);
						i.putExtra("swap_id", mSwapID);
						i.putExtra("swap_name", mName);
						i.putExtra("swap_ad", "YES");	
						i.putExtra("swap_ticket", mSwapTICKET);
						// The video path is forwarded only when it is non-null.
						if (mVideoPath != null) {
							i.putExtra("reaction_video", mVideoPath);
						}

		        		startActivity(i);
		        		overridePendingTransition(R.anim.slide_in_top, R.anim.hold);                    
						finish();
					}
				}
			});	
		}
	};
	  
	/*
	 * 리액션 영상 업로드
	 */	
	private boolean reaction_regist() {
  	     // 낱개 파라미터가 아닌 멀티파트 방식으로 한번에 모아 전송
		WNHttpPost httpPost = new WNHttpPost(mContext);
		// Each upload uses its own WNHttpPost carrying this listener, rather than mHttpPost.
		httpPost.setOnLoadFileCompleteListener(onReactionRegistComplete);
		// Result, error text and both parameter maps are reset so that nothing from an earlier
		// call carries into this one.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();
			
		// 리액션 정보 등록
		mPostParam.put("mem_id", mFID);
		mPostParam.put("present", "0");
		mPostParam.put("swap_id", mSwapID);
		mFileParam.put("video", mVideoPath);
		httpPost.sendFile(mID, mAccessKey, "https://api.app-server.example/video/reaction_regist", mPostParam, mFileParam, null);

		// Returns whatever mRet holds once sendFile returns; onCreate ignores the return value,
		// and the outcome is handled in onReactionRegistComplete.
		return mRet;
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();        
    }
    
	/*
	 * 진행 다이얼로그 시작
	 */	
	public void startProgressbar() {
		// The null check keeps at most one upload dialog on screen.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.reaction_video_uploading));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
					// Marks the upload as abandoned so the result callback skips its UI work, then
					// clears the dialog field.
					mCanceled = true;
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	/*
	 * 진행 다이얼로그 정지
	 */
	private void stopProgressbar() {
		// The null check makes repeated calls harmless, e.g. from the result callback and later
		// from onStop.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
