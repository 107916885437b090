/*
 * Lets the signed-in user buy a video-chat time gift for another member through Google Play in-app
 * billing and reports the purchase to the server. A tap on btn1 starts a chain: a server request
 * for a parity code, then a Play buy intent, then onActivityResult, which posts the receipt to a
 * charge endpoint and consumes the purchase, and finally a dialog that returns to the main screen.
 * Both server calls share one WNHttpPost, whose listener is swapped before each call. They also
 * share mRet, mErrMsg and mPostParam, which each request resets and its callback reads. The
 * billing service bound in onCreate is usable only after onServiceConnected sets mService.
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
import android.os.CountDownTimer;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChatPurchaseGiftActivity extends Activity {

    private Activity mContext = null;
    private Thread mThread = null;
    private String mID;
    private String mAccessKey = null;
    private String mNAME = null;
    private String mFID = null;
    private String mFNAME = null;
    private SharedPreferences mPref = null;
    /**
     * Product id sent both to the server and to Play; btn1 sets it again before each purchase.
     */
    private String mPAYITEM = "item_32";

    private ProgressDialog mProgDlg = null;

    private WNHttpPost mHttpPost;
    /**
     * Parity code from the first server call, sent back unchanged with the charge request so the
     * two calls belong together.
     */
    private String mParity = "";
    private String mErrMsg;
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    /**
     * Success flag shared by both server requests: each request method clears it, and its callback
     * sets it to true only for a response whose code is 0.
     */
    private boolean mRet = false;

    private String mPurchaseData = "";
    private int mResponseCode = 0;
    /**
     * Filled from the Play purchase result: mReceiptCode gets the orderId and mReceiptData the
     * purchaseToken, and both are posted as the receipt.
     */
    private String mReceiptCode = "";
    private String mReceiptData = "";

    private String mSharePath = null;
    CountDownTimer mCountDown = null;

    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private TextView mTxtGuide;
    private Button mBtnBack;
    private Button mBtn1;

    /**
     * Set once the billing binding made in onCreate connects, and set back to null on disconnect.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videochat_purchasegift);
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("video chat Purchase");
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;
        mHttpPost = new WNHttpPost(this);
        mPref = getSharedPreferences("com.jaldarix.selfiex", 0);

        // The stored key is a comma-separated record: field 0 is the member id, field 1 the access
        // key and field 3 the URL-encoded display name. For "a,b,c,d" this gives mID "a",
        // mAccessKey "b" and mNAME "d".
        String sKey = WNUtility.getAccessKey(this);
        // Without a stored key the user is sent to Login and this screen closes, and neither the
        // views nor the billing binding are set up.
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            finish();
        } else {
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            mNAME = aUI[3];
            try {
                mNAME = URLDecoder.decode(mNAME, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The recipient's id and name come from the launching intent. mFID is later posted as
            // mem_id in the charge request, and mFNAME fills the guide and completion texts.
            Intent i = getIntent();
            if (i.hasExtra("mem_id"))
                mFID = i.getStringExtra("mem_id");
            if (i.hasExtra("mem_name"))
                mFNAME = i.getStringExtra("mem_name");


            mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
            mLayTitle.setVisibility(View.VISIBLE);

            mTxtTitle = (TextView) findViewById(R.id.title);
            mTxtTitle.setText(getString(R.string.video_chat_time));

            mTxtGuide = (TextView) findViewById(R.id.txtGuide);
            String msg = String.format(getString(R.string.video_chat_time_purchase_guide7), mFNAME);
            mTxtGuide.setText(msg);

            mBtnBack = (Button) findViewById(R.id.btnBack);
            mBtnBack.setVisibility(View.VISIBLE);
            mBtnBack.setOnClickListener(onButtonClick);

            mBtn1 = (Button) findViewById(R.id.btn1);
            mBtn1.setOnClickListener(onButtonClick);

            // Binds to the Play Store's billing service by explicit package; the connection
            // arrives later through mServiceConn.
            Intent intent = new
                    Intent("com.android.vending.billing.InAppBillingService.BIND");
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
        // Dismisses any spinner still open so it does not outlast the visible activity.
        stopProgressbar();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding happens only while mService is set, so after a disconnect, or when the binding
        // never connected, no unbind is attempted.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finish plus the slide-out animation gives this screen
        // its exit transition.
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnBack:
                    onBackPressed();
                    break;
                // Each purchase resets the item, shows the spinner and starts with the parity
                // request; that request's callback dismisses the spinner.
                case R.id.btn1:
                    mPAYITEM = "item_32";
                    startProgressbar();
                    getCodeParity();
                    break;
            }
        }
    };

    /**
     * Its OK button returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes any
     * activities above an existing MainActivity. It also passes gcm_action "VideoChatList" and
     * then finishes this activity.
     */
    private void showDialog(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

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
     * Same notice dialog, but its OK button just goes back from this screen.
     */
    private void showFinishDialog(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
        builder.create().show();
    }


    /**
     * Handles the parity response. Code 0 stores the URL-decoded codeParity and sets mRet, another
     * code keeps the decoded server msg, and a transport failure keeps the raw result text. A
     * malformed JSON body leaves mRet false and mErrMsg null.
     */
    WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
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

            // The UI work runs on the main thread. On failure, a null message falls back to the
            // generic error string; on success, Buy starts with the same item.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();

                    } else {
                        Buy(mPAYITEM);
                    }
                }
            });
        }
    };

    /**
     * The listener swap must come first, because mHttpPost reports to whichever listener was set
     * last. An empty item shows a notice and drops the spinner without sending any request. The
     * purchase continues from onGetCodeParityComplete, not from the value returned here.
     */
    private boolean getCodeParity() {
        mHttpPost.setOnLoadCompleteListener(onGetCodeParityComplete);
        mRet = false;
        mErrMsg = null;

        if (mPAYITEM.equals("")) {
            String msg = getString(R.string.not_selected_purchase);
            WNUtility.showConfirm1(mContext, msg, getString(R.string.global_ok));
            stopProgressbar();

            return false;
        }

        mPostParam.clear();
        mPostParam.put("pay_item", mPAYITEM);
        mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/pay/parity", mPostParam);
        return mRet;
    }

    /**
     * Shows at most one cancellable spinner; a call while one is held does nothing. Cancelling
     * interrupts mThread if it is alive and clears the reference, so the next call can create a
     * new dialog.
     */
    public void startProgressbar() {
        if (mProgDlg == null) {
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

    /**
     * Does nothing when no dialog is held, so the callbacks and onStop can all call it.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * Consumes every in-app item Play still reports as owned, using billing API version 3, so the
     * product can be bought again. A response of 0 means success for both getPurchases and
     * consumePurchase. A failed consume shows a toast and the loop moves on to the next item,
     * while any exception, including a JSON error, ends the loop and is only logged.
     */
    public void ConsumePurchaseItems() {
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    JSONObject o = new JSONObject(purchaseData);
                    String purchaseToken = o.getString("purchaseToken");

                    int consumeResponse = mService.consumePurchase(3, getPackageName(), purchaseToken);
                    if (consumeResponse != 0) {
                        mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play for a buy intent for id_item, passing mAccessKey as the developer payload, and
     * launches it with request code 1001, which onActivityResult matches. Any exception, including
     * one from a null mService, is logged and nothing else happens.
     */
    public void Buy(String id_item) {
        try {

            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), id_item, "inapp", mAccessKey);
            PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null)
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            else
                // No buy intent: clear items still owned from earlier purchases
                ConsumePurchaseItems();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        switch (requestCode) {
            case 1001:
                // The response code defaults to 0 when the extra is absent.
                mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
                mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                // Only a confirmed purchase is processed; the purchase JSON supplies orderId as
                // the receipt code and purchaseToken as the receipt data.
                if (resultCode == Activity.RESULT_OK && mResponseCode == 0) {
                    try {
                        JSONObject jo = new JSONObject(mPurchaseData);
                        String purchaseToken = jo.getString("purchaseToken");

                        mReceiptCode = jo.getString("orderId");
                        mReceiptData = jo.getString("purchaseToken");
                        // The charge request goes out before the item is consumed, and consuming
                        // frees the product for another purchase. The charge response arrives
                        // later in onPurchaseItemComplete.
                        purchaseItemCompleted();
                        mService.consumePurchase(3, getPackageName(), purchaseToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Works like the parity handler and sets mRet only for code 0. On the UI thread, failure shows
     * the generic error text. Success formats vc_item_32 with the buyer's and recipient's names
     * and opens the dialog that returns to MainActivity.
     */
    WNHttpPost.OnLoadCompleted onPurchaseItemComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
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

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    stopProgressbar();
                    if (!mRet) {
                        mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {

                        mErrMsg = getString(R.string.global_complete);
                        String msg = String.format(getString(R.string.vc_item_32), mNAME, mFNAME);
                        showDialog(msg, false);
                    }
                }
            });
        }
    };


    /**
     * Posts the parity code, item, Play receipt and recipient id to the charge endpoint. It uses
     * the same listener swap and mRet/mErrMsg reset as getCodeParity, and the outcome is handled
     * in onPurchaseItemComplete.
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
        mPostParam.put("mem_id", mFID);
        mHttpPost.connect(mID, mAccessKey, "https://api.service.example/user/pay/charge", mPostParam);
        return mRet;
    }
}
