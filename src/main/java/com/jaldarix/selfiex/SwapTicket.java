/*
 * Offers a choice before a swap comment, then opens SwapComment with the same swap extras plus a
 * "swap_ad" flag. onCreate reads the "fid", "swap_id", "swap_name" and "swap_ticket" extras and
 * loads the stored account key. If there is no key, it sends the user to Login and closes.
 * Otherwise it shows one of two button pairs, chosen by the ticket count. A shared click listener
 * forwards the same extras from every button, and the progress-dialog helpers keep a single dialog
 * in mProgDlg, which onStop dismisses.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class SwapTicket extends Activity {
	final int CUSTOM_FREQ_SOAP = 2;
	private static String recordingFile = null;
	private String mProfile = "";
	private boolean bInteractive;
	private boolean bListening = false;

	private String mID = "";
	private String mAccessKey = null;
	private String mFID = "";
	
	private String dlVoiceMessageFile = null;
	private String mSwapID = null;
	private String mSwapTIME = null;
	private String mSwapIMAGE = null;
	/**
	 * Ticket count from the int "swap_ticket" extra, default 0; it picks the button pair in
	 * onCreate and is passed on unchanged to SwapComment.
	 */
	private int mSwapTICKET = 0;
	private String mName = "Selfie Swap";
	private MediaPlayer mPlayer = null;     // 음성 메세지 플레이어
	private int mPWidth ;
	private int mPHeight ;
	private int mIVWidth, mIVHeight;
	
	// 위젯
	private LinearLayout mLayTitle;	// 상단 타이틀 영역
	private TextView mTxtTitle;		// 타이틀
	private TextView mTicketGuide;
	private Button mBtnTN, mBtnTY, mBtnTN2, mBtnTY2;
	
	private Activity mContext = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mProfileMap = new HashMap<String, String>();
    private WNHttpPost mHttpPost;
    private boolean mRet = false;
    private String mErrMsg;    
    
    private ProgressDialog mProgDlg = null;		// 서버 접속 시 대기 다이얼로그
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swapticket);
        Tracker t = ((ApplicationController)getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("SwapTicket");
        t.send(new HitBuilders.AppViewBuilder().build());
       
        Intent i = getIntent();
    	// Each extra is read only when present, so missing ones keep the field defaults, e.g. with
    	// no "swap_name" the title stays "Selfie Swap".
    	if(i.hasExtra("fid"))
    		mFID	= i.getStringExtra("fid");
    	if(i.hasExtra("swap_id"))
    		mSwapID	= i.getStringExtra("swap_id");
    	if(i.hasExtra("swap_name"))
    		mName = i.getStringExtra("swap_name");
    	if(i.hasExtra("swap_ticket"))
    		mSwapTICKET = i.getIntExtra("swap_ticket", 0);
    	
        mContext = this;            
        mHttpPost = new WNHttpPost(this);
	    mPref = this.getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
	    mPref.edit();
	    
	    // 계정 로딩
        String sKey = WNUtility.getAccessKey(this);
        // Without a stored key, Login is started and this screen finishes, so none of the views
        // below are set up.
        if(sKey == null) {
    	    Intent login = new Intent(mContext, Login.class);
    	    startActivity(login);        	
    	    finish();
        }
        else {
        	// The stored key holds the id and the access key joined by a comma, e.g. "u1,k9" gives
        	// mID "u1" and mAccessKey "k9".
        	String[] aUI = sKey.split(",");
        	mID = aUI[0];
        	mAccessKey = aUI[1];
        	
        	DisplayMetrics dm = new DisplayMetrics();
    	    Display display = getWindowManager().getDefaultDisplay();
    	    display.getMetrics(dm); 
    	    // Both sizes take the screen width, giving a square area, e.g. a 1080-pixel-wide
    	    // screen sets width and height to 1080.
    	    mIVHeight = (mIVWidth = dm.widthPixels);

    	    
		    mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(mName);	
			mTicketGuide = (TextView)findViewById(R.id.TicketGuide);

			
	    	mBtnTN = (Button)findViewById(R.id.btnTicketNo);
			mBtnTN.setOnClickListener(onButtonClick);	    	
	    	
	    	mBtnTY = (Button)findViewById(R.id.btnTicketYes);
			mBtnTY.setOnClickListener(onButtonClick);

	    	mBtnTN2 = (Button)findViewById(R.id.btnTicketNo2);
			mBtnTN2.setOnClickListener(onButtonClick);
	    	
	    	mBtnTY2 = (Button)findViewById(R.id.btnTicketYes2);
			mBtnTY2.setOnClickListener(onButtonClick);			

			// With at least one ticket, the second button pair and a formatted guide are shown,
			// and the first pair is hidden; with zero or a negative count, the plain guide and
			// first pair are shown.
			if (mSwapTICKET > 0) {
				// The format string receives the count then the name in that order, e.g. 3 and
				// "Selfie Swap".
				String msg = String.format(getString(R.string.swap_ticket_guide2), mSwapTICKET, mName );
				mTicketGuide.setText(msg);
				mBtnTN.setVisibility(View.GONE);
				mBtnTY.setVisibility(View.GONE);
				mBtnTN2.setVisibility(View.VISIBLE);
				mBtnTY2.setVisibility(View.VISIBLE);
			}
			else  {
				mTicketGuide.setText(getString(R.string.swap_ticket_guide));
				mBtnTN.setVisibility(View.VISIBLE);
				mBtnTY.setVisibility(View.VISIBLE);
				mBtnTN2.setVisibility(View.GONE);
				mBtnTY2.setVisibility(View.GONE);
			}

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
		// The dialog is dismissed whenever the screen stops, so it is never left showing over
		// another activity.
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}	

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Every button opens SwapComment with the same fid, swap id, name and ticket count, then
	 * finishes so Back does not return here; only the "swap_ad" value differs.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnTicketNo:
				{
					Intent i = new Intent( mContext, SwapComment.class);							
					i.putExtra("fid", mFID);
					i.putExtra("swap_id", mSwapID);
					i.putExtra("swap_name", mName);
					i.putExtra("swap_ad", "YES");	
					i.putExtra("swap_ticket", mSwapTICKET);
					startActivity(i);
					finish();
				}
                break;
            case R.id.btnTicketYes:

				{
					Intent i = new Intent( mContext, SwapComment.class);							
					i.putExtra("fid", mFID);
					i.putExtra("swap_id", mSwapID);
					i.putExtra("swap_name", mName);
					i.putExtra("swap_ad", "YES");	
					i.putExtra("swap_ticket", mSwapTICKET);
					startActivity(i);
					finish();
				}                	
            	break;
            case R.id.btnTicketNo2:               	
				{
					Intent i = new Intent( mContext, SwapComment.class);							
					i.putExtra("fid", mFID);
					i.putExtra("swap_id", mSwapID);
					i.putExtra("swap_name", mName);
					i.putExtra("swap_ad", "YES");	
					i.putExtra("swap_ticket", mSwapTICKET);
					startActivity(i);
					finish();
				}
                break;
            case R.id.btnTicketYes2:

				{
					Intent i = new Intent( mContext, SwapComment.class);							
					i.putExtra("fid", mFID);
					i.putExtra("swap_id", mSwapID);
					i.putExtra("swap_name", mName);
					// This is the only button that sends "NO" for "swap_ad"; the other three send
					// "YES".
					i.putExtra("swap_ad", "NO");	
					i.putExtra("swap_ticket", mSwapTICKET);
					startActivity(i);
					finish();
				}                	
				break;
			}
		}
	};
	
	/*
	 * 진행 다이얼로그 시작
	 */
	public void startProgressbar() {
		// The null check stops a second dialog from being created while one is already showing.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			// Cancelling interrupts mThread if it is running and clears mProgDlg, so a later start
			// builds a fresh dialog.
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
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
		// Clearing the field after dismissing makes repeated calls harmless and lets
		// startProgressbar show a new dialog.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}	
}
