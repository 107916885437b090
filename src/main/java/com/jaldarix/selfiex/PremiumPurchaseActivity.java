/*
 * Sells one premium in-app item by combining Google Play In-App Billing (API version 3) with two
 * posts to the app's server. Tapping purchase shows a spinner and asks the server for a parity
 * code. On success, Buy opens the Play purchase screen. The result comes back in onActivityResult,
 * which posts a charge request carrying the parity, item, order id and token, then consumes the
 * purchase. The fields mRet, mErrMsg and mPostParam, and the single WNHttpPost, are shared by both
 * server requests; each request resets them and installs its own completion listener before
 * connecting.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumPurchaseActivity extends Activity
{
	private Activity		mContext = null;
	private Thread			mThread = null;
	/**
	 * Second half of the stored "id,key" access string; also sent to Play as the developer payload
	 * in Buy.
	 */
	private String			mAccessKey = null;
	private SharedPreferences mPref = null;
	private String 			mPAYITEM =  "item_22";
	private ProgressDialog  mProgDlg = null;
	private LinearLayout	mLayTitle;
	private TextView		mTxtTitle;
	private Button			mBtnBack;
	private Button			mBtnPurchase;
	/**
	 * Parity code from the first server request; sent back in the charge request, so it must be
	 * set before a purchase completes.
	 */
	private String			mParity = "";
	private String			mID;
	/**
	 * Reused for both server requests and cleared before each one fills it.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private WNHttpPost		mHttpPost;
	/**
	 * Success flag written by whichever completion listener is active; reset to false before each
	 * request.
	 */
	private boolean			mRet = false;
	private String			mErrMsg;
	private String			mPurchaseData = "";
	private int				mResponseCode = 0;
	private String			mReceiptCode = "";
	private String			mReceiptData = "";
	
	/**
	 * Stays null until onServiceConnected runs, and is set back to null on disconnect.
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
	       // Wraps the raw binder in the billing AIDL proxy so its calls go to the Play Store
	       // process.
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premium_purchase);
		
		// Get tracker.
		Tracker t = ((ApplicationController)getApplication()).getTracker(
		    ApplicationController.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("PremiumPurchase");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		
		mHttpPost = new WNHttpPost(mContext);
		
		mPref = getSharedPreferences("com.jaldarix.selfiex", 0);

		// The stored key has the form "id,key": "42,abc" gives mID "42" and mAccessKey "abc". With
		// no key, the user goes to Login and this screen closes without building its views.
		String sKey = WNUtility.getAccessKey(mContext);
		if (sKey == null)
		{
			Intent i = new Intent(this, Login.class);
			startActivity(i);
			finish();
		} else {
			String[] temp = sKey.split(",");
			mID = temp[0];
			mAccessKey = temp[1];
			
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			mTxtTitle.setText(getString(R.string.premium_membership));
			mBtnBack = (Button)findViewById(R.id.btnBack);
			mBtnBack.setVisibility(View.VISIBLE);
			mBtnBack.setOnClickListener(onButtonClick);
			
			mBtnPurchase = (Button)findViewById(R.id.btnPurchase);
			mBtnPurchase.setOnClickListener(onButtonClick);
			
			mPAYITEM = "item_22";
			
		    // The intent is bound to the Play Store package explicitly, because Android rejects
		    // implicit intents for bindService.
		    Intent serviceIntent =
		    		new Intent("com.android.vending.billing.InAppBillingService.BIND");
		    
		    serviceIntent.setPackage("com.android.vending");
		    mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	public void onStart() 
	{
	    super.onStart();
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   // Dismisses any open spinner so the dialog doesn't outlive the visible activity.
	   stopProgressbar();
	   GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   // Unbinds only while a connection is recorded.
	   if (mService != null) {
	       unbindService(mServiceConn);
	   }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
	
	/** Called when user act button clicks. **/
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
	public void onClick(View v) {
			switch (v.getId()) {
	        case R.id.btnBack:
	        	onBackPressed();
	        	break;
	        	
	        case R.id.btnPurchase:
	        	// The spinner stays up until a completion listener or a failure path calls
	        	// stopProgressbar.
	        	startProgressbar();
	        	getCodeParity();
	        	break;
	        }
	    }
	};
	
	/**
	 * Parses the parity reply. Code 0 stores the decoded parity; any other code stores the decoded
	 * server message. A JSONException leaves mRet false and mErrMsg null, so the user sees the
	 * generic error.
	 */
	WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String sResult) {
			if (bSuccess) {
				try {
					JSONObject jObject = null;
					jObject = new JSONObject(sResult);
					
					int nCode = jObject.getInt("code");

					if (nCode == 0) {
						// The one-argument URLDecoder.decode uses the platform default charset.
						mParity = URLDecoder.decode((String) jObject.getString("codeParity"));
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode((String) jObject.getString("msg"));
					}							
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = sResult;
			}
			
			// The dialog and toast must be touched on the UI thread, so the outcome is handled in
			// a posted Runnable.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (!mRet) 
					{
						if (mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// The Play purchase starts only after the parity is stored, because the
						// charge request needs it.
						Buy(mPAYITEM);
					}
				};
			});
		}
	};

	/**
	 * Handles the charge reply. On success it confirms to the user and returns to MainActivity.
	 */
	WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String sResult) {
			if (bSuccess) {
				try {
					JSONObject jObject = null;
					jObject = new JSONObject(sResult);
					
					int nCode = jObject.getInt("code");
					
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode((String) jObject.getString("msg"));
					}							
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = sResult;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if (!mRet) 
					{
						// On failure any server message is replaced with the generic error text
						// before it is shown.
						mErrMsg = getString(R.string.global_occur_error);
						
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

						// CLEAR_TOP reuses an existing MainActivity and drops activities above it;
						// the "gcm_action" extra is set to "Main".
						Intent intent = new Intent(mContext, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("gcm_action", "Main");
						startActivity(intent);
						overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
						finish();
					}
				};
			});
		}
	};
	
	//------------------------------------------------------------------------------------
	private boolean getCodeParity()
	{
		// Returns mRet as it stands once connect returns; the outcome is delivered through
		// onGetCodeParityComplete, and the click handler ignores the return value.
		boolean ret = false;
		mHttpPost.setOnLoadCompleteListener(onGetCodeParityComplete);
		
		mRet = false;
		mErrMsg = null;
		
		if (mPAYITEM.equals("")) {
			String msg = getString(R.string.not_selected_purchase);
			WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
			stopProgressbar();
		} else {
			mPostParam.clear();
			mPostParam.put("pay_item", mPAYITEM);
			String url = "https://api.app.example/user/pay/parity";
			mHttpPost.connect(mID, mAccessKey, url, mPostParam);
			ret = mRet;
		}

		return ret;
	}

    public void startProgressbar() {
        if (mProgDlg == null)
        {
            // A dialog is created only when none exists, so repeated taps don't stack spinners.
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (mThread != null  && mThread.isAlive())
                        mThread.interrupt();
                     
                     // Clearing the reference on cancel lets the next startProgressbar build a new
                     // dialog.
                     mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }
     
     /**
      * Can be called any number of times; it does nothing when no dialog is open.
      */
     public void stopProgressbar()
     {
         if (mProgDlg != null)
         {
             mProgDlg.dismiss();
             mProgDlg = null;
         }
     }

	//------------------------------------------------------------------------------------
	public void ConsumePurchaseItems() {
		try {
		    // Check for in-app purchases.
		    Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
		    int response = ownedItems.getInt("RESPONSE_CODE");
		    if (response  == 0){
                ArrayList<String> purchaseDataList  = ownedItems.getStringArrayList(
                            "INAPP_PURCHASE_DATA_LIST");
                // Each owned purchase is consumed by its token; every non-zero result shows the
                // generic error toast, and the loop goes on to the rest.
                for (int i = 0; i < purchaseDataList.size(); ++i)
                {
			    	String purchaseData = purchaseDataList.get(i);
		            JSONObject purchase = new JSONObject(purchaseData);
		            String purchaseToken=purchase.getString("purchaseToken");	
			        int ret = mService.consumePurchase(3, getPackageName(), purchaseToken);
			        if (ret != 0) {
			        	mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
			        } 	
                }
		    }   
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void Buy(String id_item) {
		try {
			// Passes the access key as the developer payload, so it comes back inside the purchase
			// JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					id_item,"inapp",mAccessKey);				
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if(pendingIntent != null) {
				// Request code 1001 is the value onActivityResult checks; the zero arguments leave
				// intent flags and extra flags unset.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				
			} else {
				// When Play returns no purchase intent, owned items are consumed so a later
				// attempt can buy the item again.
				ConsumePurchaseItems();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode=" + requestCode + 
				", resultCode=" + resultCode
				+ ", data=" + data);
		
		if(requestCode == 1001) 
		{
				// A missing RESPONSE_CODE reads as 0, so the check below then relies on resultCode
				// alone.
				mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
				mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

				if(resultCode == RESULT_OK && mResponseCode == 0) {
					try {
						// orderId becomes the receipt code, and purchaseToken serves both as the
						// receipt data and as the token to consume.
						JSONObject jo = new JSONObject(mPurchaseData);
						String token = jo.getString("purchaseToken");
						mReceiptCode = jo.getString("orderId");
						mReceiptData = jo.getString("purchaseToken");

						// The charge post is sent before the purchase is consumed; the consume
						// call's return value is ignored.
						purchaseItemCompleted();

						mService.consumePurchase(3, getPackageName(), token);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		}
	}
	
	private boolean purchaseItemCompleted()
	{
		boolean ret = false;
		mHttpPost.setOnLoadCompleteListener(onPurchaseItemComplete);
		
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		// Sends the parity from the first request together with the receipt fields set in
		// onActivityResult.
		mPostParam.put("codeParity", mParity);
		mPostParam.put("pay_item", mPAYITEM);
		mPostParam.put("receipt_code", mReceiptCode);
		mPostParam.put("receipt_data", mReceiptData);
		String url = "https://api.app.example/user/pay/charge";
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		ret = mRet;

		return ret;
	}
}
