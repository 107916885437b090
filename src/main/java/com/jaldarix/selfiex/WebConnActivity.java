/*
 * Shows a web page in a WebView with a spinner that stays up until loading is nearly done, titled
 * from the "policy_mode" extra. onCreate resolves the "url" extra through
 * ApplicationController.toBackend and loads it with an HTTP POST. loadUrlPage is a second path: it
 * posts through WNHttpPost with the stored id and access key, and onLoadUrlPageComplete either
 * shows an error toast or renders the returned HTML in the same WebView. mRet and mErrMsg carry
 * the outcome from that callback to the UI thread.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class WebConnActivity extends Activity {
	/**
	 * Chooses which fields are posted: MODE_PAYPAL adds user id, access key, parity and unit price
	 * in onCreate, and MODE_NORMAL makes loadUrlPage send "g_id".
	 */
	private enum MODE {MODE_NORMAL, MODE_BAN, MODE_PAYPAL};
	
	private WebView webView = null;
	private ProgressDialog progDlg = null;
	private String mID;
	private String mAccessKey;
	private String mGID;
	private String mPMODE;
	private MODE mMode;
	private String mUrl;
	private String mParity;
	private String mDollar;
	private WNHttpPost mHttpPost;
	
	private TextView mTxtTitle;
    private Button mBtnBack;
	private LinearLayout mLayTitle;
	
	private boolean mRet = false;
	private String mErrMsg = null;
	private HashMap<String,String> mPostParam = new HashMap<String,String>();
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web_conn);
		
		mHttpPost = new WNHttpPost(this);
	    
	    mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView) findViewById(R.id.title);
		
		// 버튼 등록
	    mBtnBack = (Button) findViewById(R.id.btnBack);
	    mBtnBack.setVisibility(View.VISIBLE);
	    mBtnBack.setOnClickListener(onButtonClick);
		
	    Intent intent = getIntent();
	    if(intent.hasExtra("url")) {
	    	mUrl = intent.getStringExtra("url");
	    }
	    if(intent.hasExtra("policy_mode"))
	    	mPMODE = intent.getStringExtra("policy_mode");
	    
	    // Comparing against the literal means a missing extra (mPMODE null) falls through to the
	    // app name title instead of throwing.
	    if("term".equals(mPMODE))
	    {
	    	mTxtTitle.setText(R.string.setting_terms_service);
	    }
	    else if("privacy".equals(mPMODE))
	    {
	    	mTxtTitle.setText(R.string.setting_privacy_policy);
	    }
	    else
	    	mTxtTitle.setText(R.string.app_name);
	    
	    mMode = MODE.MODE_NORMAL;
	    
	    webView = (WebView)findViewById(R.id.wvWeb);
	    webView.getSettings().setJavaScriptEnabled(true);
	    
		progDlg = new ProgressDialog(this, R.style.MyTheme);
		progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progDlg.setMessage(getString(R.string.global_connecting));
	    
	    progDlg.setCancelable(true);
	    progDlg.show();

	    WebChromeClient wc = new WebChromeClient() {
        	@Override
        	public void onProgressChanged(WebView view, int progress) {
        		// Progress runs from 0 to 100, so the dialog closes only at 99 or 100.
        		if (progress > 98)
                    progDlg.dismiss();
        	}
        };
        webView.setWebChromeClient(wc);
        String postData = "";
        // mMode is set to MODE_NORMAL above, so postData stays empty here and the POST carries an
        // empty body.
        if(mMode != MODE.MODE_NORMAL)
        {
        	if(mMode == MODE.MODE_PAYPAL)
        	{
        		postData += "user_id=" + mID;
        		postData += "&access_key=" + mAccessKey;
        		postData += "&codeParity=" + mParity;
        		postData += "&unitprice=" + mDollar;
        	}
        }
        
        webView.postUrl(ApplicationController.toBackend(mUrl), EncodingUtils.getBytes(postData, "UTF-8"));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnBack:
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
				break;
			}
		}
	};
	
	private boolean loadUrlPage(String sURL) {
	
	// Set HTTP parameter
		mHttpPost.setOnLoadCompleteListener(onLoadUrlPageComplete);
		// Reset before each request so an earlier result or error cannot leak into this one; the
		// returned mRet is whatever the listener has set by the time connect returns.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		if(mMode == MODE.MODE_NORMAL)
			mPostParam.put("g_id", mGID);

		mHttpPost.connect(mID, mAccessKey,  sURL, mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onLoadUrlPageComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			final String html = result;
			if(bSuccess) {
				mRet = true;
			} else {
				// On failure the result text becomes the error message; a null one is replaced by
				// a generic error string on the UI thread.
				mRet = false;
				mErrMsg = result;
			}
			
			// Hands the toast and WebView work to the UI thread, where WebView calls must run.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!mRet) {
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// mUrl serves as both base URL and history URL, so relative links in the
						// returned HTML resolve against it.
						webView.loadDataWithBaseURL(mUrl, html, "text/html", "utf-8", mUrl);
					}
				}
			});
		}
	};
}
