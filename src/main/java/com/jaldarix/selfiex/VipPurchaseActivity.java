/*
 * Sells a membership product through Google Play in-app billing and confirms each step with the
 * app's server. On creation it requires a stored access key, sending the user to Login otherwise,
 * then binds the billing service and wires the Back, Apply and Purchase buttons. Apply posts the
 * typed discount code, and on success may replace the product id with one the server returns.
 * Purchase asks the server for a parity code, then opens the Play buy flow for the current product
 * id. The Play result is posted with the parity code to the charge endpoint and then consumed. The
 * three server steps share one WNHttpPost, one parameter map and the mRet/mErrMsg fields, so each
 * step resets them before sending and reads them in its callback.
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
import android.widget.EditText;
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

public class VipPurchaseActivity extends Activity {
    // Context(Activity) 
    private Activity mContext = null;
    private TextView mTxtTitle;
    private LinearLayout mLayTitle;
    private Button mBtnBack; 
    
    // Thread
    private Thread mThread = null;
    
    private EditText mEdtDiscountCode;
    private Button mBtnApply;
    private Button mBtnPurchase;
    
    /**
     * User id taken from the part of the stored key before the first comma, and sent with every
     * server request.
     */
    private String mID;
    /**
     * Access key taken from the second comma-separated part of the stored key; it is also passed
     * to getBuyIntent as the developer payload.
     */
    private String mAccessKey = null;
    private SharedPreferences mPref = null;
    /**
     * Product id used by the parity request, the buy intent and the charge post. onCreate sets it
     * again, and a successful discount apply may replace it with the server's pay_item.
     */
    private String mPAYITEM = "item_24";
    
    private ProgressDialog mProgDlg = null;
    private String mErrMsg;
    private WNHttpPost mHttpPost;
    /**
     * Parity code from the parity response; it is sent back unchanged as codeParity in the charge
     * request.
     */
    private String mParity = "";
    /**
     * Shared request body. Each request method clears it first so keys from an earlier step, such
     * as discount_code, are not sent with the next one.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    /**
     * Holds the Price, Discount and Item values parsed from the apply response until the UI thread
     * reads them.
     */
    private HashMap<String, String> mPayMap = new HashMap<String, String>();
    /**
     * Success flag of the request in progress. Each request method sets it false before
     * connecting, and its callback sets it true only on a server code of 0.
     */
    private boolean mRet = false;
    private String mPurchaseData = "";
    private int mResponseCode = 0;
    private String mReceiptCode = "";
    private String mReceiptData = "";
    private String mDiscountCode = "";
    /**
     * Becomes true after a successful apply and is not reset in this class, so later purchases
     * skip the apply-first check.
     */
    private boolean mApplyDiscountCode = false;
    
    /**
     * Stays null until the asynchronous bind completes and again after a disconnect. Buy and
     * ConsumePurchaseItems call it inside try blocks that catch any exception.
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
        setContentView(R.layout.vip_purchase);
        
        // Get tracker.
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("VIPPurchase");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
        mContext = this;
        mHttpPost = new WNHttpPost(VipPurchaseActivity.this);
        mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
        // A null key means no saved login, so the screen hands over to Login and closes without
        // building its views.
        String sKey = WNUtility.getAccessKey(VipPurchaseActivity.this);
        if (sKey == null) {
            Intent login = new Intent(VipPurchaseActivity.this, Login.class);
            startActivity(login);
            finish();
        } else {
            // The key is expected as "id,key", so "42,abc" gives mID "42" and mAccessKey "abc".
            String[] parts = sKey.split(",");
            mID = parts[0];
            mAccessKey = parts[1];

            mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
            mLayTitle.setVisibility(View.VISIBLE);
            mTxtTitle = (TextView)findViewById(R.id.title);
            mTxtTitle.setText(getString(R.string.vip_membership));
            mBtnBack = (Button)findViewById(R.id.btnBack);
            mBtnBack.setVisibility(View.VISIBLE);
            mBtnBack.setOnClickListener(onButtonClick);
                
            mEdtDiscountCode = (EditText)findViewById(R.id.edtDiscountCode);
            
            mBtnApply = (Button)findViewById(R.id.btnApply);
            mBtnApply.setOnClickListener(onButtonClick);
            mBtnPurchase = (Button)findViewById(R.id.btnPurchase);
            mBtnPurchase.setOnClickListener(onButtonClick);
            mPAYITEM = "item_24";
            
            // Google Play billing.
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
            
            String msg = getString(R.string.vip_membership_alert);
            // This alert opens every time the screen is created with a valid key.
            showDialog(msg, false);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any spinner so it is not left open while the activity is hidden.
        stopProgressbar();
        // Report the activity stop to Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connection is held; after onServiceDisconnected mService is null
        // and the unbind is skipped.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is set after finishing so the slide-out animation replaces the default
        // exit.
        super.onBackPressed();

        // Finish this activity.
        finish();
        // Display the transition effect to remove this activity.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }
    
    /***********************************************************************
     * Function Name: onButtonClick
     * Parameter: None
     * Return: None
     * Description: Set the button event.
    **********************************************************************/
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Apply and Purchase each validate first, then show the spinner. The callback of the
            // request they start dismisses it.
            switch (v.getId()) {
                case R.id.btnBack:
                    onBackPressed();
                    break;
                case R.id.btnPurchase:
                    if (validateInfo2()) {
                        startProgressbar();
                        getCodeParity();
                    }
                    break;
                case R.id.btnApply:
                    if (validateInfo()) {
                        startProgressbar();
                        readApply();
                    }
                    break;
            }
        }
    };
    
    /***********************************************************************
     * Function Name: validateInfo
     * Parameter: None
     * Return: boolean
     * Description: Check the validation.
    **********************************************************************/
    private boolean validateInfo() {
        // Also stores the trimmed code in mDiscountCode. Input of only spaces trims to "" and gets
        // the enter-code alert.
        boolean valid = false;
        
        // Get the discount code.
        mDiscountCode = mEdtDiscountCode.getText().toString().trim();
    
        // Is there discount code?
        if (TextUtils.isEmpty(mDiscountCode)) {
            String msg = getString(R.string.enter_discountcode_alert);
            showDialog(msg, false);
        } else {
            valid = true;
        }
        return valid;
    }
    
    /**
     * Purchase may go ahead when the field is empty, or with any text once an apply has succeeded.
     * Text typed but never applied shows the apply-first alert and blocks the purchase.
     */
    private boolean validateInfo2() {
        boolean valid = false;
        
        // Get the discount code.
        mDiscountCode = mEdtDiscountCode.getText().toString().trim();
        if (!mApplyDiscountCode && !TextUtils.isEmpty(mDiscountCode)) {
            String msg = getString(R.string.payment_apply_code);
            showDialog(msg, false);
        } else {
            valid = true;
        }
        return valid;
    }
    
    /***********************************************************************
     * Function Name: showDialog
     * Parameter: 
     *    String message: message text.
     *    boolean exit: unused.
     * Return: None
     * Description: Display the message as dialog.
    **********************************************************************/
    private void showDialog(String message, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext); 
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_ok), 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    
    /***********************************************************************
     * Function Name: readApply
     * Parameter: None
     * Return: boolean
     * Description: Apply the input discountcode.
    **********************************************************************/
    WNHttpPost.OnLoadCompleted onReadApplyComplete = new WNHttpPost.OnLoadCompleted()  {
        @Override
        public void onResult(boolean bSuccess, final String result) {
            // Parses the response off the UI path and posts all dialog work through runOnUiThread,
            // so views are touched only on the main thread.
            if (bSuccess) {
                // Parsing the result.
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    // A code of 0 means the code was accepted. Fields sent as JSON null read back
                    // as the text "null" and fall back to "$0", "0%" and the current product id.
                    if (nCode == 0) {
                        mRet = true;
                        String sPrice = json.getString("price");
                        if (!sPrice.equals("null")) {
                            sPrice = URLDecoder.decode(sPrice);
                        } else {
                            sPrice = "$0";
                        }
                        mPayMap.put("Price" , sPrice);
                        String sDiscount = json.getString("discount_rate");
                        if (!sDiscount.equals("null")) {
                            sDiscount = URLDecoder.decode(sDiscount);
                        } else {
                            sDiscount = "0%";
                        }
                        mPayMap.put("Discount" , sDiscount);   
                        String sItem = json.getString("pay_item");
                        if (!sItem.equals("null")) {
                            sItem = URLDecoder.decode(sItem);
                        } else {
                            sItem = mPAYITEM;
                        }
                        mPayMap.put("Item" , sItem);   
                    }
                    else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }     
            } else {
                mErrMsg = result;
            }     
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        showDialog(mErrMsg, false);
                    } else {
                        // With discount "10%" and price "$9" the message is formatted with those
                        // two values in that order, and mPAYITEM now holds the server's item for
                        // the next purchase.
                        mApplyDiscountCode = true;
                        String sPrice = mPayMap.get("Price");
                        String sDiscount = mPayMap.get("Discount");
                        mPAYITEM = mPayMap.get("Item");
                        String msg = String.format(getString(R.string.discountcode_applied), sDiscount, sPrice);
                        showDialog(msg, false);
                    }
                }
            });
        }
    };
    /**
     * Registers the apply callback on the shared poster before connecting, then sends only
     * discount_code. It returns mRet as it stands right after connect; the click handler ignores
     * it.
     */
    private boolean readApply() {
        mHttpPost.setOnLoadCompleteListener(onReadApplyComplete);
        mRet = false;
        mErrMsg = null;
        
        // Get the input.
        mDiscountCode = mEdtDiscountCode.getText().toString().trim();

        // Send the apply information to server.
        mPostParam.clear();
        mPostParam.put("discount_code", mDiscountCode); 
        mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/apply_discountcode", mPostParam);            
        return mRet;
    }
    
    /***********************************************************************
     * Function Name: getCodeParity
     * Parameter: None
     * Return: boolean
     * Description: Get parity code.
    **********************************************************************/
    WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted()  {
        @Override
        public void onResult(boolean bSuccess, final String result) {
            if (bSuccess) {
                // Parsing the result.
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    // A code of 0 stores the parity code for the later charge request. The UI step
                    // then starts Buy with the current product id.
                    if (nCode == 0) {
                        mParity = URLDecoder.decode(json.getString("codeParity"));
                        mRet = true;
                    }
                    else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }     
            } else {
                mRet = false;
                mErrMsg = result;
            }           
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        // Parity failures appear as a short toast rather than a dialog, and the
                        // purchase flow stops here.
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Buy(mPAYITEM);
                    }
                }
            });
        }
    };
    private boolean getCodeParity() {
        boolean valid = false;
        mHttpPost.setOnLoadCompleteListener(onGetCodeParityComplete);
        mRet = false;
        mErrMsg = null;
        
        // An empty product id sends no request; the spinner is closed here because no callback
        // will run.
        if (mPAYITEM.equals(""))
        {
            // Display notifiy message.
            String msg = getString(R.string.not_selected_purchase);
            WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
            stopProgressbar();
        }
        else {
            // Request the parity code for the pay item from server.
            mPostParam.clear();
            mPostParam.put("pay_item", mPAYITEM);
            mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/pay/parity", mPostParam);
            valid = mRet;
        }
        return valid;
    }
    
    /***********************************************************************
     * Function Name: startProgressbar
     * Parameter: None
     * Return: None
     * Description: Start progress dialog.
    **********************************************************************/
    public void startProgressbar() {
        // Only one spinner exists at a time, so repeated calls while it is showing do nothing.
        if(mProgDlg == null)
        {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling with the back key interrupts mThread if it is alive and clears
                    // the reference, so the next start builds a new dialog.
                    if(mThread != null && mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }// End of startProgressbar ------------------
    
    /***********************************************************************
     * Function Name: stopProgressbar
     * Parameter: None
     * Return: None
     * Description: Stop progress dialog.
    **********************************************************************/
    public void stopProgressbar() {
        // Safe to call when nothing is showing, which lets onStop and every callback call it
        // unconditionally.
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        } 
    }// End of stopProgressbar ------------------ 
    
    /***********************************************************************
     * Function Name: ConsumePurchaseItems
     * Parameter: None
     * Return: None
     * Description: Consume Purchase Items.
    **********************************************************************/
    public void ConsumePurchaseItems() {
        try {
            // Billing API version 3, product type "inapp", and a null continuation token, which
            // asks for the first page of owned items.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response of 0 is the billing OK code. Each owned purchase is consumed by its token
            // so the same product can be bought again, and each failed consume shows its own
            // toast.
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
                    int consumeResponse = mService.consumePurchase(3, getPackageName(), purchaseToken); 
                    if (consumeResponse != 0) {
                        mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } 
                }
            }  
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /***********************************************************************
     * Function Name: Buy
     * Parameter: id_item
     * Return: None
     * Description: Start the purchase flow for the item, or consume owned
     *    items if no buy intent is returned.
    **********************************************************************/
    public void Buy(String id_item) {
        try {
            // Version 3, the current product id and type "inapp", with the access key passed as
            // the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), id_item, "inapp", mAccessKey);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Play omits BUY_INTENT on an error response such as an item already owned. In that
            // case the owned items are consumed instead, and the user must press Purchase again.
            if (pendingIntent != null) {
                // Request code 1001 must match the check in onActivityResult, where the Play
                // purchase result arrives.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
            else {
                ConsumePurchaseItems();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }  
    
    /***********************************************************************
     * Function Name: onActivityResult
     * Parameter: 
     *  int requestCode
     *  int resultCode
     *  Intent data
     * Return: None
     * Description: Send the purchase result to server and consume the item.
    **********************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        if (requestCode == 1001) {
            // RESPONSE_CODE defaults to 0 when the extra is absent, so only the activity result
            // then decides success.
            mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);

            mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            // Both the activity result and the billing response must report success before
            // anything is sent or consumed.
            if (resultCode == RESULT_OK && mResponseCode == 0) {
                try {
                    JSONObject jo = new JSONObject(mPurchaseData);
                    String purchaseToken = jo.getString("purchaseToken");
                    // The order id is sent as receipt_code and the purchase token as receipt_data.
                    mReceiptCode = jo.getString("orderId");
                    mReceiptData = jo.getString("purchaseToken");
                    purchaseItemCompleted();
                    // Consumes the purchase after starting the charge request, so the same product
                    // can be bought again later.
                    mService.consumePurchase(3, getPackageName(), purchaseToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }     
        }
    }
    
    /***********************************************************************
     * Function Name: purchaseItemCompleted
     * Parameter: None
     * Return: boolean
     * Description: Send the purchase information to server.
    **********************************************************************/    
    WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted()  {
        @Override
        public void onResult(boolean bSuccess, final String result) {
            if (bSuccess) {
                // Parsing the result.
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    // A code of 0 marks the charge as recorded. Any other code only records the
                    // server message, which the UI step replaces with the generic error text.
                    if (nCode == 0) {
                        mRet = true;
                    }
                    else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }     
            } else {
                mErrMsg = result;
            }     
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        mErrMsg = getString(R.string.global_complete);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                        // CLEAR_TOP removes any activities above an existing MainActivity. The
                        // gcm_action extra "Main" is the value MainActivity receives, and this
                        // screen then finishes.
                        Intent it = new Intent(mContext, MainActivity.class);
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        it.putExtra("gcm_action", "Main");
                        startActivity(it);
                        // Display the transition effect to show the main activity.
                        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
                        finish();
                    }
                }
            });
        }
    };
    /**
     * Registers the charge callback on the shared poster and posts the parity code, product id,
     * order id and token. It returns mRet as it stands right after connect; onActivityResult
     * ignores it.
     */
    private boolean purchaseItemCompleted() {
        mHttpPost.setOnLoadCompleteListener(onPurchaseItemComplete);
        mRet = false;
        mErrMsg = null;
        // Send the purchase receipt information to server.
        mPostParam.clear();
        mPostParam.put("codeParity", mParity); 
        mPostParam.put("pay_item", mPAYITEM);
        mPostParam.put("receipt_code", mReceiptCode);
        mPostParam.put("receipt_data", mReceiptData);
        mHttpPost.connect(mID, mAccessKey, "https://api.app-server.example/user/pay/charge", mPostParam);            
        return mRet;
    }
    
}
