/*
 * Offers video chat time either for sharing, for a review, or as paid in-app items. On create and
 * on every resume it posts a check request and shows or hides the share and review panels from the
 * returned flags. Paid buttons first request a code parity from the server, then launch a Play
 * billing buy flow through the bound billing service; the billing result reaches onActivityResult,
 * is posted to the charge endpoint and is then consumed. Share and review buttons post a share
 * record instead. All requests go through one WNHttpPost whose completion listener is replaced
 * before each connect, and mRet, mErrMsg, mPostParam and mPAYITEM are shared between each request
 * method and its callback, so state for only one request is held at a time.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatPurchaseActivity extends Activity {
	/**
	 * Set to this activity in onCreate and used as the context for dialogs, intents and the
	 * service binding.
	 */
	private Activity mContext = null; 
	/**
	 * Read only by the progress dialog's cancel listener, which interrupts it when it is set and
	 * alive.
	 */
	private Thread mThread = null;
	private String mID;
	/**
	 * Second half of the stored key; also passed as the developer payload in getBuyIntent.
	 */
	private String mAccessKey = null;
	private SharedPreferences mPref = null;
	/**
	 * Product id of the current action, set by each button before its request and read back by the
	 * callbacks to choose between charging directly and buying, and to pick the result message. An
	 * empty value makes getCodeParity stop with a prompt.
	 */
	private String mPAYITEM = "item_28";
	private ProgressDialog mProgDlg = null;
	private Button mBtnBack, mBtn1, mBtn11, mBtn2, mBtn3, mBtn4, mBtn5;
	private TextView mTxtTitle;
	private WNHttpPost mHttpPost;
	/**
	 * codeParity returned by the parity endpoint and sent back unchanged with the charge request.
	 */
	private String mParity = "";
	private String mErrMsg;
	/**
	 * One parameter map shared by every request; each request method clears it before filling it.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Each request method resets this to false, and only its callback sets it to true, and only
	 * when the server answers with code 0.
	 */
	private boolean mRet = false;
	private String mPurchaseData = "";
	private LinearLayout mLayTitle, mLayShare, mLayReview;
	private int mResponseCode = 0;
	/**
	 * orderId and purchaseToken after a billing purchase, or both "item_share" on the share path;
	 * sent to the charge endpoint.
	 */
	private String mReceiptCode = "";
	private String mReceiptData = "";
	/**
	 * Local path of the downloaded share image, written on the download's background thread and
	 * read by InstagramShare.
	 */
	private String mSharePath = null;
	/**
	 * Sent as gubun with pay_item: "S" from the two share paths, "R" from the review button.
	 */
	private String mGubun = "S";
	/**
	 * mReviewCheck and mShareCheck hold "Y" or "N" as returned by the check endpoint; until the
	 * first response both are "N".
	 */
	private String mReviewCheck = "N";
	private String mShareCheck = "N";
	private String mShareDays = "0";
	
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect; Buy and
	 * ConsumePurchaseItems call it without a null check, so a call before binding completes throws
	 * inside their catch-all.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videochat_purchase);
        
      //Google Analytics
      Tracker t = ((ApplicationController)getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
      t.setScreenName("video chat Purchase");
      t.send(new HitBuilders.AppViewBuilder().build());
      
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		mPref = getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		// With no stored key the user is sent to Login and the activity finishes without wiring
		// views or binding billing.
		final String sKey = WNUtility.getAccessKey(this);
		if(sKey==null) {
			final Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}else {
			// The key is stored as "id,key": for example "u1,k9" gives mID "u1" and mAccessKey
			// "k9".
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(getString(R.string.video_chat_time));
			
			mLayShare = (LinearLayout)findViewById(R.id.layShare);
			mLayReview = (LinearLayout)findViewById(R.id.layReview);
			
			mBtnBack = (Button)findViewById(R.id.btnBack);
			mBtnBack.setVisibility(View.VISIBLE);
			mBtnBack.setOnClickListener(onButtonClick);
			
			mBtn1 = (Button)findViewById(R.id.btn1);
			mBtn1.setOnClickListener(onButtonClick);
			
			mBtn11 = (Button)findViewById(R.id.btn11);
			mBtn11.setOnClickListener(onButtonClick);
			
			mBtn2 = (Button)findViewById(R.id.btn2);
			mBtn2.setOnClickListener(onButtonClick);
			
			mBtn3 = (Button)findViewById(R.id.btn3);
			mBtn3.setOnClickListener(onButtonClick);
			
			mBtn4 = (Button)findViewById(R.id.btn4);
			mBtn4.setOnClickListener(onButtonClick);
			
			mBtn5 = (Button)findViewById(R.id.btn5);
			mBtn5.setOnClickListener(onButtonClick);
			
			//초기호출
			readArticle();
			
			// Explicit binding to the Play Store package's billing service; the connection object
			// sets and clears mService.
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	public void onResume() {
		super.onResume();
		// Checks again on every return to the screen, for example after the share target or the
		// store listing closes, so the panels follow the server's latest flags.
		readArticle();
	}
	
	protected void onStop() {
		super.onStop();
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while a service is connected; after onServiceDisconnected mService is null
		// and no unbind happens here.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes the activity; the explicit finish is followed by
		// the slide-out transition.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
	
	private void displayPhotoMenu() {
		// The download fills mSharePath, which InstagramShare reads; the menu below opens at once
		// without waiting for it.
		new DownloadFileAsync().execute("http://www.videochat-app.example/images/video_chat_share.png");
		
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add(getString(R.string.profile_settings_facebook));
		menuList.add(getString(R.string.profile_settings_instagram));
		menuList.add(getString(R.string.profile_settings_cancel));
		
		final String[] dialog_list = menuList.toArray(new String[menuList.size()]);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setItems(dialog_list, 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen entry is matched by its label text, so any other label, here the
				// cancel entry, only dismisses the dialog.
				String dw = dialog_list[which];
				if(dw.equals(getString(R.string.profile_settings_facebook))) {
					FacebookShare();
				}else if(dw.equals(getString(R.string.profile_settings_instagram))) {
					InstagramShare();
				}
				dialog.dismiss();
			}
			}).create();
		dialog.show();	
	}
	
	
	/**
	 * Sends the downloaded image with ACTION_SEND, pinned to the first handler whose package name
	 * starts with the Instagram prefix; with no match the intent stays open to any image handler.
	 * The share is then posted with gubun "S" and the panels switch according to mReviewCheck.
	 */
	private void InstagramShare() {
		File media = new File(mSharePath);
		Uri uri = Uri.fromFile(media);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		boolean AppFound = false;
		final List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList) {
		    // Set some flag: I was found instagram installed in device
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android")) {
				intent.setPackage(info.activityInfo.packageName);
				AppFound = true;
				break;
			}
		}
		
		startActivity(intent);
		mGubun = "S";
		putVideoChatShare();
		if(mReviewCheck.equals("N")) {
			mLayShare.setVisibility(View.GONE);
			mLayReview.setVisibility(View.VISIBLE);
		}else if(mReviewCheck.equals("Y")) {
			mLayShare.setVisibility(View.VISIBLE);
			mLayReview.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Shares the fixed link as text, pinned to the Facebook app when a handler from its package
	 * exists; otherwise the web sharer page is opened in a browser. A share with gubun "S" is
	 * posted afterwards.
	 */
	private void FacebookShare() {
		String message = getString(R.string.vc_purchase_share);
		String url = "http://www.videochat-app.example/vc";
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,message+" "+url);
		intent.putExtra(Intent.EXTRA_TEXT,url);
		
		boolean fbAppFound = false;
		final List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList) {
		    // Set some flag: facebook app is installed in device
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
				intent.setPackage(info.activityInfo.packageName);
				fbAppFound = true;
				break;
			}
		}
		
		if(!fbAppFound) { 
			// e.g. with no Facebook app the view intent opens the sharer URL with the link
			// appended as u.
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+url;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}
		startActivity(intent);
		
		mGubun = "S";
		putVideoChatShare();
		if(mReviewCheck.equals("N")) {
			mLayShare.setVisibility(View.GONE);
			mLayReview.setVisibility(View.VISIBLE);
		}else if(mReviewCheck.equals("Y")) {
			mLayShare.setVisibility(View.VISIBLE);
			mLayReview.setVisibility(View.GONE);
		}
	}
	
	/**
	 * btn1 opens the share menu and swaps to the review panel; btn11 posts a share with gubun "R",
	 * hides both panels and opens the store listing; btn2 to btn5 select item_28 to item_31, show
	 * progress and start the parity request that leads to billing.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() { 
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btn1:
				mPAYITEM = "item_share";
				displayPhotoMenu();
				mLayShare.setVisibility(View.GONE);
				mLayReview.setVisibility(View.VISIBLE);
				break;
			case R.id.btn11:
				mPAYITEM = "item_share";
				mGubun = "R";
				putVideoChatShare();
				mLayShare.setVisibility(View.GONE);
				mLayReview.setVisibility(View.GONE);
				final Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        	    marketLaunch.setData(Uri.parse("market://details?id=com.jaldarix.selfiex"));
        	    startActivity(marketLaunch);
				break;
			case R.id.btn2:
				mPAYITEM = "item_28";
				startProgressbar();
				getCodeParity();
				break;
			case R.id.btn3:
				mPAYITEM = "item_29";
				startProgressbar();
				getCodeParity();
				break;
			case R.id.btn4:
				mPAYITEM = "item_30";
				startProgressbar();
				getCodeParity();
				break;
			case R.id.btn5:
				mPAYITEM = "item_31";
				startProgressbar();
				getCodeParity();
				break;
			}
		}
	};

	
	/**
	 * The OK button returns to MainActivity with CLEAR_TOP and gcm_action "VideoChatList" and
	 * finishes this activity.
	 */
	private void showDialog(String message, final boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//exit
				Intent it = new Intent(mContext, MainActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("gcm_action", "VideoChatList");
				startActivity(it);
				overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
				finish();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Same notice dialog as showDialog, but OK only dismisses and the user stays on this screen.
	 */
	private void showShareDialog(String message, final boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * On code 0 stores the three flags and sets mRet; a nonzero code keeps the server msg. A
	 * JSONException leaves mRet false and mErrMsg null, so the generic error toast is shown.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			try {
				if(bSuccess) {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {					
						mReviewCheck = URLDecoder.decode(json.getString("review_check"));
						mShareCheck = URLDecoder.decode(json.getString("share_check"));
						mShareDays = URLDecoder.decode(json.getString("share_days"));
						
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}else {
					mRet = false;
					mErrMsg = result;
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Copied before posting to the UI thread because a later request can reset mRet before
			// the runnable runs.
			final boolean ret = mRet;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!ret) {
						if(mErrMsg==null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else {						
						// Share Y with review Y hides both panels; share Y with review N shows the
						// review panel; share N shows the share panel whatever the review flag is.
						if(mShareCheck.equals("Y")) {
							if(mReviewCheck.equals("Y")) {
								mLayShare.setVisibility(View.GONE);
								mLayReview.setVisibility(View.GONE);
							}else {
								mLayShare.setVisibility(View.GONE);
								mLayReview.setVisibility(View.VISIBLE);
							}
						}else {
							//공유하지 않음
							mLayShare.setVisibility(View.VISIBLE);
							mLayReview.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};
	
	/**
	 * The outcome is delivered to onReadArticleComplete; the returned value is mRet as it stands
	 * when connect returns.
	 */
	private boolean readArticle() {
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		
		mHttpPost.connect(mID, mAccessKey, 
				"http://api.videochat-service.example/opentok/vc_purchase_check", mPostParam);
		return mRet;
	}
	
	/**
	 * Posts pay_item and gubun; onPutVideoChatShareComplete handles the answer.
	 */
	private boolean putVideoChatShare() {
		mHttpPost.setOnLoadCompleteListener(onPutVideoChatShareComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("pay_item",mPAYITEM);
		mPostParam.put("gubun",mGubun);
		mHttpPost.connect(mID, mAccessKey, 
				"http://api.videochat-service.example/opentok/vc_purchase_share", mPostParam);
		return mRet;
	}
	
	/**
	 * Unlike the check callback, this one reads mRet directly on the UI thread rather than a
	 * snapshot. On success the notice dialog is shown with the share text for item_share and a
	 * null message for any other item, and its OK leaves for MainActivity.
	 */
	WNHttpPost.OnLoadCompleted onPutVideoChatShareComplete = new WNHttpPost.OnLoadCompleted() { 
		@Override
		public void onResult(boolean bSuccess, String result) {
			try {
				if(bSuccess) {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {					
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}else {
					mRet = false;
					mErrMsg = result;
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg==null)
							mErrMsg = getString(R.string.global_occur_error);
					}else {
						String msg = null;
						if(mPAYITEM.equals("item_share")) {
							msg = getString(R.string.vc_item_share);
						}
						showDialog(msg, false);
					}
				}
			});
		}
	};
	
	/**
	 * An empty item shows a prompt, stops the progress bar and returns before any request is sent.
	 */
	private boolean getCodeParity() {
		mHttpPost.setOnLoadCompleteListener(onGetCodeParityComplete);
		mRet = false;
		mErrMsg = null;
		
		if(mPAYITEM.equals("")){
			String msg = getString(R.string.not_selected_purchase);
			WNUtility.showConfirm1(mContext,msg, getString(R.string.global_ok));
			stopProgressbar();
			return false;
		} 
		
		mPostParam.clear();
		mPostParam.put("pay_item",mPAYITEM);
		
		mHttpPost.connect(mID, mAccessKey, 
				"http://api.videochat-service.example/user/pay/parity", mPostParam);
		return mRet;
	}
	
	/**
	 * On code 0 keeps codeParity for the charge request. item_share skips billing: both receipt
	 * fields become "item_share" and the charge is posted at once; every other item goes to Buy.
	 */
	WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() { 
		@Override
		public void onResult(boolean bSuccess, String result) {
			try {
				if(bSuccess) {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {				
						mParity = URLDecoder.decode(json.getString("codeParity"));
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}else {
					mRet = false;
					mErrMsg = result;
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(!mRet) {
						if(mErrMsg==null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else {
						if(mPAYITEM.equals("item_share")) {
							mReceiptCode = "item_share";
							mReceiptData = "item_share";
							purchaseItemCompleted();
						}else {
							//구매하기
							Buy(mPAYITEM);
						}
					}
				}
			});
		}
	};
	
	/**
	 * Creates at most one dialog; a second call while it is showing does nothing. A user cancel
	 * interrupts mThread and drops the reference so the next call builds a new dialog.
	 */
	public void startProgressbar() {
		if( mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener (new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if( mThread != null && mThread.isAlive())
						mThread.interrupt();
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}
	
	/**
	 * Safe to call when no dialog is showing, so every callback and onStop call it
	 * unconditionally.
	 */
	public void stopProgressbar() {
		if( mProgDlg != null ) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
	/**
	 * Lists owned in-app purchases through billing API version 3 and consumes each one by its
	 * purchaseToken; each nonzero consume response shows the generic error toast. Any exception,
	 * including a null service or bad JSON, is caught and printed.
	 */
	public void ConsumePurchaseItems() {
		try {
			 Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			 
			 int response = ownedItems.getInt("RESPONSE_CODE");
	         if (response == 0) {
	             ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	             
	             for (int i = 0; i < purchaseDataList.size(); ++i) {
	                 String purchaseData = purchaseDataList.get(i);
	                 String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
	                 
	                 int consumeResponse = mService.consumePurchase(3, getPackageName(), purchaseToken);
	                 if(consumeResponse != 0 ) {
	                		mErrMsg = getString(R.string.global_occur_error);
		 					Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	                	 }
	             }
	         }
		} catch (Exception e) { e.printStackTrace(); }
		
	}
	
	/**
	 * Asks billing API version 3 for a buy intent with mAccessKey as the developer payload and
	 * starts it with request code 1001, which onActivityResult matches. When the bundle holds no
	 * BUY_INTENT, owned purchases are consumed instead of buying.
	 */
	public void Buy(String id_item) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
	    		   id_item, "inapp", mAccessKey);
    		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    	if(pendingIntent != null) {
	    		/*
	    		 * - mAccessKey : developerPayload를 전달
	    		 * - 결과값받기 : onActivityResult
	    		 */
	    	   startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
	    	         Integer.valueOf(0));
	    	} else {
	    		/*
	    		 * consume purchase items call
	    		 */
	    		ConsumePurchaseItems();
	    	}
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult",
	            "requestCode="+requestCode+", resultCode="+resultCode+", data="+data);
		
	   if (requestCode == 1001) {
		   mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
		   mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        
	        if (resultCode == RESULT_OK && mResponseCode == 0 ) {
	            try {
	                JSONObject jo = new JSONObject(mPurchaseData);
	                String purchaseToken = jo.getString("purchaseToken");
	                
	      	      	mReceiptCode = jo.getString("orderId");
	      	      	mReceiptData = jo.getString("purchaseToken");
	  	      		purchaseItemCompleted();
	                mService.consumePurchase(3, getPackageName(), purchaseToken);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }if ( requestCode == 64206 && resultCode == RESULT_OK ) {
			// Result code 64206 with RESULT_OK is passed on to the active Facebook Session.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * The failure branch keeps mRet false, as purchaseItemCompleted reset it before connecting. On
	 * failure the generic error toast replaces any server message. On success the message is
	 * chosen per item, for example item_30 uses vc_item_30, and an unlisted item yields a null
	 * message.
	 */
	WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted() { 
		@Override
		public void onResult(boolean bSuccess, String result) {
			
			try {
				if(bSuccess) {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) {
						mRet = true;
					}else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}else {
					mErrMsg = result;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() { 
				@Override 
				public void run() { 
					stopProgressbar();
					if(!mRet) {
						mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}else {
						mErrMsg = getString(R.string.global_complete);
						String msg = null;
						if(mPAYITEM.equals("item_share")) {
							msg = getString(R.string.vc_item_share);
						}else if(mPAYITEM.equals("item_28")) {
							msg = getString(R.string.vc_item_28);
						}else if(mPAYITEM.equals("item_29")) {
							msg = getString(R.string.vc_item_29);
						}else if(mPAYITEM.equals("item_30")) {
							msg = getString(R.string.vc_item_30);
						}else if(mPAYITEM.equals("item_31")) {
							msg = getString(R.string.vc_item_31);
						}
						showDialog(msg, false);
					}
				}
			});
		}
	};

	/**
	 * Sends the earlier codeParity, the item and the receipt pair, e.g. for item_29 bought through
	 * billing: receipt_code is the orderId and receipt_data the purchaseToken.
	 */
	private boolean purchaseItemCompleted() {
		mHttpPost.setOnLoadCompleteListener(onPurchaseItemComplete);
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("codeParity", mParity); 
		mPostParam.put("pay_item", mPAYITEM);
		mPostParam.put("receipt_code", mReceiptCode);
		mPostParam.put("receipt_data", mReceiptData);

		mHttpPost.connect(mID, mAccessKey, 
				"http://api.videochat-service.example/user/pay/charge", mPostParam);
		return mRet;
	}
	
	
	/**
	 * Downloads one image to the thumbnail directory while the progress dialog is shown, and
	 * closes the dialog when done.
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
	        FileOutputStream outStream = null;
	        try {

	            URL url = new URL(aurl[0]);
	            // The file keeps the last path segment of the URL, e.g.
	            // ".../images/video_chat_share.png" is stored as video_chat_share.png.
	            String fileName = aurl[0].substring(aurl[0].lastIndexOf('/')+1);
	            
	            mSharePath = WNUtility.THUMBNAIL_DIR+File.separator+fileName;
	            WNUtility.log("async="+mSharePath);

	            URLConnection ucon = url.openConnection();
	            // Reads time out after 5 seconds with no data; connecting may take up to 30
	            // seconds.
	            ucon.setReadTimeout(5000);
	            ucon.setConnectTimeout(30000);

	            is = ucon.getInputStream();

	            BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);

	            outStream = new FileOutputStream(mSharePath);
	            byte[] buff = new byte[5 * 1024];

	            // Copies 5 KB at a time until read returns -1 at end of stream.
	            while (true){
	        		int len = inStream.read(buff);
	        		if (len == -1){
	        			break;
	        		}
	        		outStream.write(buff, 0, len);
	            }
	            outStream.flush();
	            outStream.close();
	            inStream.close();

	        } catch (Exception e) {
	        } finally {
	            // Any exception during the copy is swallowed; these closes still run, and the file
	            // may be missing or partly written.
	            WNUtility.closeQuietly(outStream);
	            WNUtility.closeQuietly(is);
	        }

	        return null;
	    }

	
	    @Override
	    protected void onPostExecute(String unused) {
	    	// Runs on the UI thread whatever happened during the download, so the dialog always
	    	// closes.
	    	stopProgressbar();
	    }
	}


}
