/*
 * Runs an in-app purchase screen as a fragment. The user toggles between two products, and
 * pressing purchase first asks the server for a parity code, then launches a Google Play billing
 * purchase, and finally reports the order id and purchase token to the server before consuming the
 * purchase. The billing service is bound in onCreateView and unbound in onDestroy; mService is
 * usable only after the connection callback fires. Both server steps share one WNHttpPost, one
 * parameter map and the mRet and mErrMsg fields, so each step resets them and swaps the completion
 * listener before connecting.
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SwapPurchase extends Fragment {
	
	private LinearLayout mLayTitle;		// 윗 부분 고정영역
	private TextView mTxtTitle;
	private Button mBtnBack;			// 뒤로 가기

	private TextView mTxtRestoration;
	private TextView mTxtPurchaseGuide1;
	private TextView mTxtPurchaseGuide2;
	private Button mBtnTicketChecking;	
	private Button mBtnTicketChecked;
	private Button mBtnAlbumChecking;
	private Button mBtnAlbumChecked;
	private TextView mTxtCount;
	private Button mBtnPurchase;
	
	private Activity mContext = null;
	private Thread mThread = null;
	private String mFileName = null;			// 업로드한 파일
	private String mAccessKey = null;			// 엑세스 키
	private String mFID = null;					// fid
	private String mSwapORDER = null;
	private String mSwapID = null;
	private String mID = null;					// id
	private SharedPreferences mPref = null;
	/**
	 * Product id sent to both the server and billing: "item_01" or "item_02" for the two options,
	 * or empty when neither is selected, which getCodeParity rejects.
	 */
	private String mPAYITEM = "item_01";
	
	private ProgressDialog mProgDlg = null;

	/**
	 * Set in onCreateView to a 200dp width and a height in 240:428 proportion; for example, a
	 * width of 400 px gives 400*240/428 = 224 with integer division.
	 */
	private int mIVWidth;
	private int mIVHeight;
	
	private WNHttpPost mHttpPost;
	private String mErrMsg;							// 오류 메시지

	/**
	 * Parity code from the server, URL-decoded in onGetCodeParityComplete and sent back as
	 * codeParity in the charge request, so it must be set before purchaseItemCompleted runs.
	 */
	private String mParity = "";
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Outcome flag shared by both server steps; each request resets it to false, and only a reply
	 * with code 0 sets it true.
	 */
	private boolean mRet = false;
	private String mPurchaseData = "";
    private int mResponseCode = 0;
	private String mReceiptCode = "";
	private String mReceiptData = "";
    
	/**
	 * Billing service proxy, null until onServiceConnected and again after a disconnect; Buy and
	 * ConsumePurchaseItems use it without a null check.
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

	/**
	 * Builds the view, copies the optional arguments, wires every button to onButtonClick,
	 * preselects the first product and binds the billing service.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.swap_purchase, container, false);
		
		Tracker t = ((ApplicationController) this.getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Swap Purchase");
        t.send(new HitBuilders.AppViewBuilder().build());		

        mContext = getActivity();
    	mHttpPost = new WNHttpPost(getActivity());
    	
    	// getArguments() is used without a check, so the fragment needs an arguments Bundle; each
    	// key is copied only when present, leaving its field null otherwise.
    	Bundle bundle = this.getArguments();
		if (bundle.getString("fid") != null)
			mFID = bundle.getString("fid");
		if (bundle.getString("crop_path") != null)
			mFileName = bundle.getString("crop_path");
		if (bundle.getString("swap_id") != null)
			mSwapID = bundle.getString("swap_id");
		if (bundle.getString("swap_order") != null)
			mSwapORDER = bundle.getString("swap_order");
		
		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.swap_purchase_title));
		mBtnBack = (Button)view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		mTxtRestoration = (TextView)view.findViewById(R.id.txtRestoration);
		mTxtRestoration.setText(getString(R.string.swap_purchase_guide));
		mTxtPurchaseGuide1 = (TextView)view.findViewById(R.id.txtPurchaseGuide1);
		mTxtPurchaseGuide2 = (TextView)view.findViewById(R.id.txtPurchaseGuide2);
		mBtnTicketChecking = (Button)view.findViewById(R.id.btnTicketChecking);
		mBtnTicketChecking.setOnClickListener(onButtonClick);
		mBtnTicketChecked = (Button)view.findViewById(R.id.btnTicketChecked);
		mBtnTicketChecked.setOnClickListener(onButtonClick);
		mBtnAlbumChecking = (Button)view.findViewById(R.id.btnAlbumChecking);
		mBtnAlbumChecking.setOnClickListener(onButtonClick);
		mBtnAlbumChecked = (Button)view.findViewById(R.id.btnAlbumChecked);
		mBtnAlbumChecked.setOnClickListener(onButtonClick);
		mBtnPurchase = (Button)view.findViewById(R.id.btnPurchase);
		mBtnPurchase.setOnClickListener(onButtonClick);
		
		// The initial state matches the first option being selected: the ticket shows its checked
		// button, the album shows its unchecked one, and mPAYITEM is item_01.
		mBtnTicketChecking.setVisibility(View.GONE);
		mBtnTicketChecked.setVisibility(View.VISIBLE);
		mBtnAlbumChecking.setVisibility(View.VISIBLE);
		mBtnAlbumChecked.setVisibility(View.GONE);
		mPAYITEM = "item_01";
		
        mIVWidth = WNUtility.PixelFromDP(mContext, 200);
        mIVHeight = mIVWidth * 240 / 428;

		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
        // With no stored key the login screen opens and the method returns before the billing
        // service is bound, so mService stays null.
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
    		Intent login = new Intent(mContext, Login.class);
    		startActivity(login);
    		return view;
        }
    	// The key is split on commas: for "42,abc", mID becomes "42" and mAccessKey becomes "abc".
    	// Both authenticate each server request, and the key is also passed to Play as the
    	// developer payload.
    	String aUI[] = sKey.split(",");
    	mID = aUI[0];
    	mAccessKey = aUI[1];
		
		// The explicit package directs the bind to the Play Store billing service; the connection
		// result arrives later through mServiceConn.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		getActivity().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);		
		
		return view;
	}
	
	/**
	 * Each option has a checked and an unchecked button, and only one of the pair is visible at a
	 * time. Checking one option unchecks the other, and unchecking either one leaves mPAYITEM
	 * empty.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnTicketChecking:
					mBtnTicketChecking.setVisibility(View.GONE);
					mBtnTicketChecked.setVisibility(View.VISIBLE);
					mBtnAlbumChecking.setVisibility(View.VISIBLE);
					mBtnAlbumChecked.setVisibility(View.GONE);
					mPAYITEM = "item_01";
					break;
					
				// Unchecking the ticket swaps only its own pair and leaves the album buttons as
				// they are.
				case R.id.btnTicketChecked:
					mBtnTicketChecking.setVisibility(View.VISIBLE);
					mBtnTicketChecked.setVisibility(View.GONE);
					mPAYITEM = "";
					break;

				case R.id.btnAlbumChecking:
					mBtnAlbumChecking.setVisibility(View.GONE);
					mBtnAlbumChecked.setVisibility(View.VISIBLE);
					mBtnTicketChecking.setVisibility(View.VISIBLE);
					mBtnTicketChecked.setVisibility(View.GONE);
					mPAYITEM = "item_02";
					break;
				case R.id.btnAlbumChecked:
					mBtnAlbumChecking.setVisibility(View.VISIBLE);
					mBtnAlbumChecked.setVisibility(View.GONE);
					mBtnTicketChecking.setVisibility(View.VISIBLE);
					mBtnTicketChecked.setVisibility(View.GONE);
					mPAYITEM = "";
					break;

				// The cast requires the parent fragment to be a BaseContainerFragment.
				case R.id.btnBack:
					((BaseContainerFragment)getParentFragment()).popFragment();
					break;
					
				// The spinner goes up first, so the empty-selection branch or the parity callback
				// can take it down.
				case R.id.btnPurchase:
					startProgressbar();
					
					getCodeParity();	// 유효성 체크
					
					break;
			}
		}
	};

	/**
	 * Unbinds only while mService is set, so nothing is unbound if the service never connected or
	 * has already disconnected.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mService != null) {
			this.getActivity().unbindService(mServiceConn);
		}        
	}

    @Override
    public void onStart() {
        super.onStart();
        // google analytics setting
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Dismisses any spinner so the dialog does not outlive the visible fragment.
        stopProgressbar();
        
        // google analytics setting
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }    
    
    /**
     * First step of a purchase. An empty selection gets a dialog and no request; otherwise
     * pay_item is posted to the parity endpoint. The reply is handled in onGetCodeParityComplete,
     * which starts Buy on success.
     */
    private boolean getCodeParity() {
    	// The listener is set before each connect because the same WNHttpPost object also serves
    	// the charge request.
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
			
			mHttpPost.connect(mID, mAccessKey, "http://api.photoapp.example/user/pay/parity", mPostParam);
    	}
    
    	return mRet;
    }
    
	/**
	 * Parses a reply with code plus codeParity or msg. Code 0 stores the decoded parity and sets
	 * mRet; any other code keeps the decoded msg. A JSON error leaves mRet false and mErrMsg null,
	 * which falls back to the generic error text.
	 */
	WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {	// 성공
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mParity = URLDecoder.decode(json.getString("codeParity"));
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
			// UI work is posted to the UI thread, and the result is dropped when the fragment is
			// no longer attached to an activity.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						stopProgressbar();

						if (! mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
					        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							Buy(mPAYITEM);
						}
					}
				});
			}
		}
	};

    /**
     * Creates a dialog only when none is held, so repeated presses do not stack dialogs;
     * cancelling it clears mProgDlg so that the next call builds a new one.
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
    				if (mThread != null && mThread.isAlive())
    					mThread.interrupt();
    				mProgDlg = null;
    			}
    		});
    		mProgDlg.show();
        }
    }
    /**
     * Does nothing when no dialog is held, so the several callers may call it in any order.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
        	mProgDlg.dismiss();
            mProgDlg = null;
        }
    }	
    
    /**
     * Called when Play returns no buy intent. It queries owned in-app purchases with billing API
     * version 3 and consumes each one by its purchaseToken. A failed consume shows a toast and the
     * loop continues, while any exception ends the loop and prints a stack trace.
     */
    public void ConsumePurchaseItems() {
    	try {
        	Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
        	int response = ownedItems.getInt("RESPONSE_CODE");
        	// In the billing API, 0 means success; any other code consumes nothing.
        	if (response == 0) {
        		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        		
        		for (int i = 0; i < purchaseDataList.size(); ++i) {
        			String purchaseData = purchaseDataList.get(i);
    				JSONObject json = new JSONObject(purchaseData);
    				String purchaseToken = json.getString("purchaseToken");
    				
        			int consumeResponse = mService.consumePurchase(3, getActivity().getPackageName(), purchaseToken);
        			if (consumeResponse != 0) {
                		mErrMsg = getString(R.string.global_occur_error);
        		        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
        			}
        		}
        	}
    	} catch (Exception e) {
			e.printStackTrace();
		}	
    }
	
    /**
     * Requests a buy intent for the product, with mAccessKey as the payload. A non-null intent is
     * launched with request code 1001, which onActivityResult matches; a null intent leads to
     * consuming the owned items instead.
     */
    public void Buy(String id_item) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), id_item, "inapp", mAccessKey);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			if (pendingIntent != null) {
				// Launched through the activity, so the result reaches the activity's
				// onActivityResult first.
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} else {
				ConsumePurchaseItems();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Handles only request 1001. On RESULT_OK with response code 0, it reads orderId and
	 * purchaseToken, reports them to the server and then consumes the purchase; other result codes
	 * fall through the switch with no action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode="+requestCode+", resultCode="+resultCode+", data="+data);

		if (requestCode == 1001) {
			// RESPONSE_CODE defaults to 0 when the extra is missing.
			mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
			mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			
			switch (resultCode) { // resultcode could be RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER			
			case Activity.RESULT_OK:
				if (mResponseCode == 0) {
					try {
						JSONObject jo = new JSONObject(mPurchaseData);
						String purchaseToken = jo.getString("purchaseToken");
						mReceiptCode = jo.getString("orderId");
						mReceiptData= jo.getString("purchaseToken");
						
						// The receipt fields are assigned first because purchaseItemCompleted
						// reads them from the fields, and the charge request is started before
						// consumption.
						purchaseItemCompleted();
						
						mService.consumePurchase(3, getActivity().getPackageName(), purchaseToken);
					} catch (Exception e) {
						e.printStackTrace();
					}		

					break;
				}
			}
		}
	}

	// 구매 결과를 서버에 전송
    private boolean purchaseItemCompleted() {
    	// The parameters combine mParity from the first step with the order id and token taken
    	// from the Play result.
    	mHttpPost.setOnLoadCompleteListener(onPurchaseItemComplete);
		mRet = false;				
		mErrMsg = null;		
    	
		mPostParam.clear();
		mPostParam.put("codeParity", mParity);
		mPostParam.put("pay_item", mPAYITEM);
		mPostParam.put("receipt_code", mReceiptCode);
		mPostParam.put("receipt_data", mReceiptData);
		
		mHttpPost.connect(mID, mAccessKey, "http://api.photoapp.example/user/pay/charge", mPostParam);
    
    	return mRet;
    }    
    
	/**
	 * Uses the same code and msg format as the parity reply, but the toast shows only generic
	 * error or completion text, because mErrMsg is overwritten before display.
	 */
	WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {	// 성공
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
			} else {
				mErrMsg = result;
			}
			
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						stopProgressbar();

						if (! mRet) {
							mErrMsg = getString(R.string.global_occur_error);
					        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							mErrMsg = getString(R.string.global_complete);
					        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};    
	
}
