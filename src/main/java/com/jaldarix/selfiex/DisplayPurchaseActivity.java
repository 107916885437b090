/*
 * Lets a signed-in user pick a gender and buy one in-app item through the Play billing service,
 * then reports the purchase to the server. onCreate reads the stored key; without one it opens
 * Login, otherwise it wires the buttons and binds the billing service. The purchase button checks
 * the gender, shows a spinner and posts to the parity endpoint. On code 0 that callback calls Buy,
 * whose billing screen returns to onActivityResult, which posts parity, receipt and gender to the
 * charge endpoint before consuming the purchase. Both requests share mHttpPost, mPostParam, mRet
 * and mErrMsg, so only one request may be in flight at a time.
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
import android.text.TextUtils;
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

public class DisplayPurchaseActivity extends Activity {
	private Activity mContext = null;
	private Thread mThread = null;
	private String mID;
	private String mAccessKey = null;
	private SharedPreferences mPref = null;
	private TextView mTxtTitle;

	private Button mBtnBack;
	private LinearLayout mLayTitle;
	private Button mBtnWoman;
	private Button mBtnMan;
	private Button mBtnPurchase;
	
	/**
	 * Product id used both in the two server requests and in getBuyIntent.
	 */
	private String mPAYITEM = "item_21";
	private ProgressDialog mProgDlg = null;
	private WNHttpPost mHttpPost;
	/**
	 * Token returned by the parity request; it must be echoed back as "codeParity" in the charge
	 * request, so parity always precedes charge.
	 */
	private String mParity = "";
	/**
	 * One map reused for both requests and cleared before each is filled.
	 */
	private HashMap<String,String> mPostParam = new HashMap<String,String>();
	private String mErrMsg;
    /**
     * Success flag written by whichever response callback is installed; reset to false by the
     * method that starts each request.
     */
    private boolean mRet = false;
    private String mPurchaseData = "";
    private int mResponseCode = 0;
    private String mReceiptCode = "";
    private String mReceiptData = "";
    private String mGender = null;
    
	/**
	 * Null until onServiceConnected runs and again after a disconnect.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_purchase);

		// Google Analytics
		Tracker t = ((ApplicationController) this.getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("display_preference Purchase");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);

		// The key is stored as "id,accessKey": "42,abc" splits into mID "42" and mAccessKey "abc".
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null){
			// With no key the user must log in first, so this screen closes without building its
			// controls.
			Intent login = new Intent(DisplayPurchaseActivity.this, Login.class);
			startActivity(login);
			finish();
		}
		else{
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			// set action bar
	        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
	        mLayTitle.setVisibility(View.VISIBLE);
	        mTxtTitle = (TextView) findViewById(R.id.title);
	        mTxtTitle.setText(getString(R.string.display_preference));
	        mBtnBack = (Button) findViewById(R.id.btnBack);
	        mBtnBack.setVisibility(View.VISIBLE);
	        mBtnBack.setOnClickListener(onButtonClick);
	        
			mBtnWoman = (Button) findViewById(R.id.btnWoman);		
			mBtnWoman.setOnClickListener(onButtonClick);
			mBtnMan = (Button) findViewById(R.id.btnMan);		
			mBtnMan.setOnClickListener(onButtonClick);
	        
			mBtnPurchase = (Button) findViewById(R.id.btnPurchase);
			mBtnPurchase.setOnClickListener(onButtonClick);
			
			mPAYITEM = "item_21";
			
			// setPackage limits the bind to the Play Store app, which hosts the billing service.
			Intent intent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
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
		// Dismissing here keeps the spinner from outliving the visible activity.
		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only once a connection was made.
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

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnWoman:
				// Highlights the chosen button, resets the other, and stores "W" or "M", which is
				// later sent as "gender" in the charge request.
				mBtnWoman.setBackgroundResource(R.drawable.selected_gender);
				mBtnMan.setBackgroundResource(R.drawable.select_gender);
				mGender = "W";
				break;
			case R.id.btnMan:
				mBtnWoman.setBackgroundResource(R.drawable.select_gender);
				mBtnMan.setBackgroundResource(R.drawable.selected_gender);
				mGender = "M";
				break;
			case R.id.btnPurchase:
				// The spinner started here is stopped by the parity callback, or by getCodeParity
				// when no item is set.
				if(validateInfo() == true){
					startProgressbar();
					getCodeParity();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Passes only when a gender button has been pressed; a null or empty mGender shows the notice
	 * dialog.
	 */
	private boolean validateInfo(){
		boolean isPass = false;

		if(TextUtils.isEmpty(mGender)){
			showDialog(getString(R.string.err_enter_gender), false);				
		}
		else
			isPass = true;
		
		return isPass;
	}
	
	/**
	 * Builds a notice dialog whose single button just dismisses it.
	 */
	private void showDialog(String str, final boolean exit){
		final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(getString(R.string.global_notify));        
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
	}

    /**
     * Handles the parity response: code 0 stores the URL-decoded "codeParity" and sets mRet, any
     * other code keeps the URL-decoded "msg". A JSON error leaves mRet false and mErrMsg null.
     */
    WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if(bSuccess){
                try {
    				JSONObject json = new JSONObject(result);
    				int nCode = json.getInt("code");
    				if(nCode == 0){
    	            	mParity = URLDecoder.decode(json.getString("codeParity"));
    	            	mRet = true;
    				}
    				else{
    					mErrMsg = URLDecoder.decode(json.getString("msg"));
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}        		
            }
            else{
                mRet = false;
                mErrMsg = result;
            }
			// The dialog, toast and billing launch are done on the main thread.
			DisplayPurchaseActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(mRet == false){
	 					// Null when the JSON could not be read, so a generic error is shown
	 					// instead.
	 					if(mErrMsg == null)
	 						mErrMsg = getString(R.string.global_occur_error);
	 					Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	 				}
	 				else					
	 					Buy(mPAYITEM);							
				}
			});
        }
    };

	/**
	 * Starts the parity request; the outcome arrives in onGetCodeParityComplete, so the returned
	 * mRet is just the freshly reset value.
	 */
	private boolean getCodeParity(){

		// Installing the listener before connect routes this response to the parity handler rather
		// than the charge handler.
		mHttpPost.setOnLoadCompleteListener(onGetCodeParityComplete);		
		mRet = false;
		mErrMsg = null;

    	if(mPAYITEM.equals("")){
    		String msg = getString(R.string.not_selected_purchase);
			WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
			stopProgressbar();
    	}
    	else{
			mPostParam.clear();
			mPostParam.put("pay_item", mPAYITEM);				
			mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/pay/parity", mPostParam);        		
    	}

        return mRet;
	}

    /**
     * Creates at most one spinner; cancelling it with back clears the reference so the next call
     * builds a new one.
     */
    public void startProgressbar()
    {
		if (mProgDlg == null)
		{
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mThread != null && mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();    		
		}
    }

    public void stopProgressbar()
    {
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}        
    }

    /**
     * Lists owned "inapp" items (billing API version 3) and consumes each by its purchaseToken,
     * which lets them be bought again. Each failed consume shows its own toast; any exception is
     * only printed.
     */
    public void ConsumePurchaseItems(){
		Bundle ownedItems;
		try {
			ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");        

			   for (int i = 0; i < purchaseDataList.size(); ++i) {
			       String purchaseData = purchaseDataList.get(i);
			       JSONObject json = new JSONObject(purchaseData);			 
			       String purchaseToken = json.getString("purchaseToken");
			       int consumeResponse = mService.consumePurchase(3, getPackageName(), purchaseToken);
			       if(consumeResponse != 0){
						mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
			       }
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
    }
    
    public void Buy(String id_item) {
		try {
			// mAccessKey is passed as the developer payload. Request code 1001 is the one
			// onActivityResult checks.
			Bundle paybundle = mService.getBuyIntent(3, getPackageName(), id_item, "inapp", mAccessKey);
			PendingIntent pendingIntent = (PendingIntent) paybundle.getParcelable("BUY_INTENT");			
			if (pendingIntent != null) {
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
			else{
				// With no buy intent returned, owned items are consumed instead of launching the
				// purchase screen.
				ConsumePurchaseItems();							
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", 
				"requestCode=" + requestCode + 
				", resultCode=" + resultCode + 
				", data=" + data);

		if (requestCode == 1001) {           
			// A missing RESPONSE_CODE counts as 0, so the JSON decides success.
			mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
			mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			
			if (resultCode == RESULT_OK && mResponseCode == 0) {
				try {
					JSONObject jo = new JSONObject(mPurchaseData);
					String purchaseToken = jo.getString("purchaseToken");
					// orderId becomes the receipt code and purchaseToken the receipt data for the
					// charge request.
					mReceiptCode = jo.getString("orderId");
					mReceiptData = jo.getString("purchaseToken");
					// The charge request is sent before the purchase is consumed locally.
					purchaseItemCompleted();
					mService.consumePurchase(3, getPackageName(), purchaseToken);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Handles the charge response: code 0 sets mRet; on failure a generic error toast replaces any
     * server message. On success it shows a completion toast and returns to MainActivity with
     * CLEAR_TOP and "gcm_action" = "Main", then finishes.
     */
    WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if(bSuccess){
                try {
    				JSONObject json = new JSONObject(result);
    				int nCode = json.getInt("code");
    				if(nCode == 0){
    	            	mRet = true;
    				}
    				else{
    					mErrMsg = URLDecoder.decode(json.getString("msg"));
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}        		
            }
            else{
                mErrMsg = result;
            }
			DisplayPurchaseActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					if(mRet == false){
						mErrMsg = getString(R.string.global_occur_error);
	 					Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
	 				}
					else{
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						Intent it = new Intent(mContext, MainActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						it.putExtra("gcm_action", "Main");
						startActivity(it);
						overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
						finish();
					}
				}
			});
        }
    };
    
	/**
	 * Sends parity, item, receipt and gender to the charge endpoint; the result comes through
	 * onPurchaseItemComplete.
	 */
	private boolean purchaseItemCompleted(){

		mHttpPost.setOnLoadCompleteListener(onPurchaseItemComplete);		
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("codeParity", mParity);				
		mPostParam.put("pay_item", mPAYITEM);				
		mPostParam.put("receipt_code", mReceiptCode);				
		mPostParam.put("receipt_data", mReceiptData);				
		mPostParam.put("gender", mGender);				
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/pay/charge", mPostParam);        		

        return mRet;
	}
}
