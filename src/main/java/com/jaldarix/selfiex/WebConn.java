/*
 * Fragment that shows a page in a WebView, with the title chosen from the "policy_mode" argument.
 * When the "url" argument matches the payment endpoint, it sends user id, access key, parity and
 * price as a POST body. Otherwise it posts an empty body. A spinner dialog stays up until the page
 * reports progress above 98. A second path, loadUrlPage, posts through WNHttpPost and loads the
 * returned HTML on the UI thread from its callback. The back button pops this fragment through its
 * parent container, and the screen view and start/stop are reported to the analytics tracker.
 */
package com.jaldarix.selfiex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class WebConn extends Fragment {
	private Button mBtnBack;
	private TextView mTxtTitle;
	private LinearLayout mLayTitle;
	private WNHttpPost mHttpPost;
	//mode
	private MODE mMode;
	private String mUrl;
	private String mPMODE;
	//paypal
	private String mParity;
	private String mDollar;
	private String mID;
	private String mAccessKey;
	private String mGID;
	private WebView br = null;
	private ProgressDialog progDlg = null;
	private boolean mRet = false;
	private String mErrMsg = null;
	/**
	 * Reused across loadUrlPage calls and cleared at the start of each one.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	//mode
	private enum MODE {
		MODE_NORMAL,
		MODE_BAN,
		MODE_PAYPAL
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_conn, container, false);	
		
		// [START shared_tracker]
        // Obtain the shared Tracker instance.
        ApplicationController application = (ApplicationController) getActivity().getApplication();
        Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Web View");
        t.send(new HitBuilders.AppViewBuilder().build());
        // [END shared_tracker]
		
		mHttpPost = new WNHttpPost(getActivity());
		
		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);	
		mBtnBack.setOnClickListener(onButtonClick);		
		
		Bundle bundle = getArguments();		
		
		//Mode
		mUrl = bundle.getString("url");
		mPMODE = bundle.getString("policy_mode");
		if(mPMODE.equals("term")) {
			mTxtTitle.setText(R.string.setting_terms_service);
		} else if(mPMODE.equals("privacy")) {
			mTxtTitle.setText(R.string.setting_privacy_policy);
		} else if(mPMODE.equals("banner")) {
			mTxtTitle.setText(R.string.app_name);
		}else {
			mTxtTitle.setText(R.string.menu_setting);
		}
		
		// Chosen by exact string match, and the extra arguments are read only in this mode, so in
		// normal mode mID and mAccessKey stay null.
		if(mUrl.equals("http://www.pay.example/settle/mobile")) {
			mMode = MODE.MODE_PAYPAL;
			
			mParity = bundle.getString("parity");
			mDollar = bundle.getString("dollar");
			mID = bundle.getString("id");
			mAccessKey =  bundle.getString("accesskey");
		} else {
			mMode = MODE.MODE_NORMAL;
		}
        
        br= (WebView) view.findViewById(R.id.wvWeb);
		br.getSettings().setJavaScriptEnabled(true);
		
		//ProgressDialog
		progDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
		progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDlg.setMessage(getString(R.string.global_connecting));		
		// The dialog can be cancelled by the user, and it is otherwise dismissed once progress
		// reaches 99 or 100.
		progDlg.setCancelable(true);
		progDlg.show();
		
		br.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if(progress > 98)
					progDlg.dismiss();
			}
		});	
				
		// Normal mode sends an empty body; payment mode joins the argument values as given,
		// without encoding, into a form string.
		String details = "";
		if(mMode == MODE.MODE_NORMAL) {
		}
		else if(mMode == MODE.MODE_PAYPAL) {
			details += "user_id=" + mID;
			details += "&access_key=" + mAccessKey;
			details += "&codeParity=" + mParity;
			details += "&unitprice=" + mDollar;
		}
		byte[] post = EncodingUtils.getBytes(details, "UTF-8");
		br.postUrl(ApplicationController.toBackend(mUrl), post);
		
		return view;
	}
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with reportActivityStop in onStop so the analytics session follows the visible
	  // lifetime.
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	//sURL 페이지를 POST로 로딩한다.
	private boolean  loadUrlPage(String sURL) {
		mHttpPost.setOnLoadCompleteListener(onLoadUrlPageComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		
		if(mMode == MODE.MODE_NORMAL) {
			// g_id is added only in normal mode, so payment mode posts an empty map.
			mPostParam.put("g_id", mGID);
		}
		
		mHttpPost.connect(mID, mAccessKey, sURL, mPostParam);
		
		return mRet; 
	}
	
	WNHttpPost.OnLoadCompleted onLoadUrlPageComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result)
		{
			final String html = result;
			if(bSuccess) {
				mRet = true;
			} else {
				mRet = false;
				mErrMsg = result;
			}				
			// The fragment may be detached by the time the reply arrives; the result is then
			// dropped.
			if(getActivity() == null) {
				return;
			}
			
			// 화면 component의 value값은 UI Thread로부터 변화되여야 하기때문에
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(!mRet) {
						if(mErrMsg == null) {
							// Falls back to the generic error when the failure carried no message.
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// mUrl is both the base and history URL, so relative links in the returned
						// HTML resolve against it.
						br.loadDataWithBaseURL(mUrl, html, "text/html", "utf-8", mUrl);
					}
				}
			});
		}
	};	
	private View.OnClickListener onButtonClick = new View.OnClickListener()  {		
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			// The cast requires the parent fragment to be a BaseContainerFragment; any other
			// parent throws ClassCastException.
			case R.id.btnBack:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;	
			}
		}
	};
}
