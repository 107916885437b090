/*
 * Runs an in-app purchase for a signed-in user who picks one of two products, then reports the
 * receipt to the app's server. Pressing purchase shows a spinner, and getCodeParity posts the
 * chosen item. onGetCodeParityComplete keeps the returned parity and calls Buy, which starts the
 * billing service's buy flow. onActivityResult reads the purchase JSON, and purchaseItemCompleted
 * posts the parity and receipt; onPurchaseItemComplete then sets a preference flag and closes the
 * screen. Both requests share one WNHttpPost, one parameter map and the mRet/mErrMsg fields, so
 * the listener is swapped and the fields reset before each request.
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

public class SwapPurchaseActivity extends Activity {

	/**
	 * Always this activity, once onCreate has set it.
	 */
	private Activity mContext = null;
	/**
	 * Only read by the progress dialog's cancel handler, which interrupts it when it is set and
	 * alive.
	 */
	private Thread mThread = null;

	/**
	 * These four are filled from optional intent extras in onCreate and stay null when an extra is
	 * absent.
	 */
	private String mFileName = null;
	private String mAccessKey = null;
	private String mFID = null;
	private String mSwapORDER = null;
	private String mSwapID = null;

	private SharedPreferences mPref = null;
	/**
	 * The selected product: "item_01", "item_02", or "" when both choices are unchecked, which
	 * getCodeParity refuses.
	 */
	private String mPAYITEM = "item_01";

	private ProgressDialog mProgDlg = null;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private TextView mTxtCount;
	private Button mBtnBack;

	private Button mBtnTicketChecking;
	private Button mBtnTicketChecked;
	private Button mBtnAlbumChecking;
	private Button mBtnAlbumChecked;
	private Button mBtnPurchase;
	private TextView mTxtRestoration;
	private TextView mTxtPurchaseGuide1;
	private TextView mTxtPurchaseGuide2;

	/**
	 * Parity returned by the parity request, sent back unchanged with the charge request.
	 */
	private String mParity = "";
	private WNHttpPost mHttpPost;
	/**
	 * Reused by both requests and cleared before each one is filled.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Result of the latest request, reset to false before each request and set by the matching
	 * callback.
	 */
	private boolean mRet = false;
	private String mErrMsg;

	/**
	 * Image size in pixels, 200dp wide with height kept at a 428:240 ratio.
	 */
	private int mIVWidth;
	private int mIVHeight;

	/**
	 * First comma-separated field of the stored access key; sent with every request together with
	 * mAccessKey.
	 */
	private String mID;

	// ================ IN-APP PURCHASE MARKET ================//
	IInAppBillingService mService;

	/**
	 * mService stays null until the bind from onCreate connects, and again after a disconnect. Buy
	 * and ConsumePurchaseItems use it inside try blocks that catch Exception, so a call while it
	 * is null ends in a printed stack trace.
	 */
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

	// ================ IN-APP PURCHASE MARKET ================//
	// ================ IN-APP PURCHASE DEVELOPER PAYLOAD ================//

	private int mResponseCode = 0;
	/**
	 * Raw purchase JSON from the last billing result.
	 */
	private String mPurchaseData = "";
	/**
	 * Order id and purchase token taken from that JSON and posted as the receipt.
	 */
	private String mReceiptCode = "";
	private String mReceiptData = "";

	// ================ IN-APP PURCHASE DEVELOPER PAYLOAD ================//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.swap_purchase);

		// Records a screen view under the name "SwapPurchase" with the app tracker.
		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("SwapPurchase");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		//
		// 기본 처리
		//

		mContext = this;

		mHttpPost = new WNHttpPost(this);

		//
		// activity가 시작될때, 이미지 전송등에 필요한 값들을 Intent로 받는다.
		//

		Intent i = getIntent();
		// Each extra is optional; a missing one leaves its field null.
		if (i.hasExtra("fid"))
			mFID = i.getStringExtra("fid");

		if (i.hasExtra("crop_path"))
			mFileName = i.getStringExtra("crop_path");

		if (i.hasExtra("swap_id"))
			mSwapID = i.getStringExtra("swap_id");

		if (i.hasExtra("swap_order"))
			mSwapORDER = i.getStringExtra("swap_order");

		//
		// title 영역
		//

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		// title 내용
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.swap_purchase_title));

		// 이전 버튼
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

		// 복원 텍스트
		mTxtRestoration = (TextView) findViewById(R.id.txtRestoration);
		mTxtRestoration.setText(getString(R.string.swap_purchase_guide));

		// 구입 가이드 텍스트1
		mTxtPurchaseGuide1 = (TextView) findViewById(R.id.txtPurchaseGuide1);
		// 구입 가이드 텍스트2
		mTxtPurchaseGuide2 = (TextView) findViewById(R.id.txtPurchaseGuide2);
		// 첫번째 상품 선택 버튼
		mBtnTicketChecking = (Button) findViewById(R.id.btnTicketChecking);
		mBtnTicketChecking.setOnClickListener(onButtonClick);
		// 첫번째 상품 선택됨 표시 (누르면 해제)
		mBtnTicketChecked = (Button) findViewById(R.id.btnTicketChecked);
		mBtnTicketChecked.setOnClickListener(onButtonClick);
		// 두번째 상품 선택 버튼
		mBtnAlbumChecking = (Button) findViewById(R.id.btnAlbumChecking);
		mBtnAlbumChecking.setOnClickListener(onButtonClick);
		// 두번째 상품 선택됨 표시 (누르면 해제)
		mBtnAlbumChecked = (Button) findViewById(R.id.btnAlbumChecked);
		mBtnAlbumChecked.setOnClickListener(onButtonClick);
		// 구매 하기 버튼
		mBtnPurchase = (Button) findViewById(R.id.btnPurchase);
		mBtnPurchase.setOnClickListener(onButtonClick);

		// 첫번째 상품 선택 초기값
		mBtnTicketChecking.setVisibility(View.GONE);
		mBtnTicketChecked.setVisibility(View.VISIBLE);
		mBtnAlbumChecking.setVisibility(View.VISIBLE);
		mBtnAlbumChecked.setVisibility(View.GONE);
		// The first product starts selected, matching the button states set just above.
		mPAYITEM = "item_01";

		// IMAGEVIEW 기본 설정
		mIVWidth = WNUtility.PixelFromDP(mContext, 200);
		// Integer division truncates, e.g. a width of 600px gives 600*240/428 = 336.
		mIVHeight = (mIVWidth * 240) / 428;

		mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
		String sKey = WNUtility.getAccessKey(this);

		// With no stored key the user is sent to Login and this screen closes. The billing service
		// is then never bound, so mService stays null and onDestroy skips unbinding.
		if (sKey == null) // no key info
		{
			Intent login = new Intent(this, Login.class);
			startActivity(login);
			finish();
		} else {
			// The key is expected as "id,accessKey"; "abc,xyz" gives mID "abc" and mAccessKey
			// "xyz". A key without a comma makes aUI[1] throw ArrayIndexOutOfBoundsException.
			String aUI[] = sKey.split(",");

			mID = aUI[0];
			mAccessKey = aUI[1];

			// ================ IN-APP PURCHASE MARKET ================//
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Binding must name the package, because Android 5.0 and later reject implicit intents
			// for bindService.
			intent.setPackage("com.android.vending");
			mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
			// ================ IN-APP PURCHASE MARKET ================//

		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// Google Analytics Lifecycle
	// ---------------------------------------------------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Dismisses any open spinner when the screen leaves view, so the dialog is not left
		// attached to a stopped activity.
		stopProgressbar();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while connected; mService is null when the bind never happened or the
		// service disconnected.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// 사용자 입력 이벤트
	// ---------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
		// Plays the slide-out animation as the screen closes.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	// ---------------------------------------------------------------------------------------------------------
	// 버튼 이벤트 처리
	// ---------------------------------------------------------------------------------------------------------

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btnBack: {
				onBackPressed();
			}
				break;
			case R.id.btnPurchase: {
				//
				// 구매 작업을 합니다.
				//
				startProgressbar();

				getCodeParity();
			}
				break;
			// Each product has a pair of buttons, only one visible, that show its checked state;
			// checking one product unchecks the other, like a radio group.
			case R.id.btnTicketChecking: {
				mBtnTicketChecking.setVisibility(View.GONE);
				mBtnTicketChecked.setVisibility(View.VISIBLE);
				mBtnAlbumChecking.setVisibility(View.VISIBLE);
				mBtnAlbumChecked.setVisibility(View.GONE);

				mPAYITEM = "item_01";

			}
				break;
			// Unchecking leaves nothing selected, so a purchase press then shows the not-selected
			// dialog.
			case R.id.btnTicketChecked: {
				mBtnTicketChecking.setVisibility(View.VISIBLE);
				mBtnTicketChecked.setVisibility(View.GONE);

				mPAYITEM = "";

			}
				break;
			case R.id.btnAlbumChecking: {
				mBtnAlbumChecking.setVisibility(View.GONE);
				mBtnAlbumChecked.setVisibility(View.VISIBLE);
				mBtnTicketChecking.setVisibility(View.VISIBLE);
				mBtnTicketChecked.setVisibility(View.GONE);

				mPAYITEM = "item_02";

			}
				break;
			// Also shows the ticket as unchecked, so nothing is selected.
			case R.id.btnAlbumChecked: {
				mBtnAlbumChecking.setVisibility(View.VISIBLE);
				mBtnAlbumChecked.setVisibility(View.GONE);
				mBtnTicketChecking.setVisibility(View.VISIBLE);
				mBtnTicketChecked.setVisibility(View.GONE);

				mPAYITEM = "";

			}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns mRet as it stands when connect returns, not the parity outcome; that outcome is
	 * handled in onGetCodeParityComplete.
	 */
	private boolean getCodeParity() {

		// The listener is set first because mHttpPost is shared with the charge request.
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

			mHttpPost.connect(mID, mAccessKey, "https://api.photoexchange.example/user/pay/parity", mPostParam);
		}

		return mRet;
	}

	// ---------------------------------------------------------------------------------------------------------
	// 프로그레스바 생성
	// ---------------------------------------------------------------------------------------------------------

	public void startProgressbar() {
		// Only one dialog exists at a time; a call while one is showing does nothing.
		if (mProgDlg == null) {

			/////////////////////////////////////////// 프로그레스바 디자인 적용하는 부분
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			////////////////////////////////////////////////////////////////////////////////

			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling also drops the reference, so stopProgressbar does nothing later
					// and the next start builds a new dialog. A request that is already running
					// still reaches its callback.
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();

					mProgDlg = null;
				}
			});

			mProgDlg.show();
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// 프로그레스바 중지
	// ---------------------------------------------------------------------------------------------------------

	public void stopProgressbar() {
		// The null check makes repeated calls harmless.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// 구글마켓 처리
	// ---------------------------------------------------------------------------------------------------------

	public void ConsumePurchaseItems() {
		// Uses billing API version 3. It lists owned in-app items and consumes each by its
		// purchase token, so they can be bought again. A nonzero consume result only shows a
		// toast, and the loop goes on with the remaining items.
		try {
			// get the list of owned items
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");

			if (response == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);

					JSONObject jo = new JSONObject(purchaseData);
					String token = jo.getString("purchaseToken");
					int consume = mService.consumePurchase(3, getPackageName(), token);
					if (consume != 0) {
						mErrMsg = getString(R.string.global_occur_error);
						// Duration 0 is Toast.LENGTH_SHORT.
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The access key is passed as the developer payload. Request code 1001 is the code
	 * onActivityResult checks for.
	 */
	public void Buy(String id_item) {
		try {
			PendingIntent pendingIntent;

			pendingIntent = (PendingIntent) mService.getBuyIntent(3, getPackageName(), id_item, "inapp", mAccessKey).getParcelable("BUY_INTENT");

			if (pendingIntent != null) {
				// The three zero arguments are the flags mask, flag values and extra flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
						Integer.valueOf(0).intValue());

			} else {

				// With no buy intent, such as when the item is already owned, owned items are
				// consumed instead. The user must press purchase again, since nothing retries the
				// buy.
				ConsumePurchaseItems();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		// RESPONSE_CODE defaults to 0 when the extra is missing, so only resultCode can rule out a
		// missing code.
		if (requestCode == 1001) {
			mResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
			mPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (resultCode == Activity.RESULT_OK && mResponseCode == 0) {

				try {
					JSONObject jo = new JSONObject(mPurchaseData);
					// The purchase token is both the receipt data sent to the server and the token
					// used to consume the purchase.
					String token = jo.getString("purchaseToken");
					mReceiptCode = jo.getString("orderId");
					mReceiptData = jo.getString("purchaseToken");

					purchaseItemCompleted();

					// Consumption is requested right after the charge request is started, without
					// waiting for onPurchaseItemComplete.
					mService.consumePurchase(3, getPackageName(), token);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// Get a codeParity
	// ---------------------------------------------------------------------------------------------------------

	WNHttpPost.OnLoadCompleted onGetCodeParityComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			// On failure the result string is the error text shown in the toast.
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);

					int nCode = json.getInt("code");
					if (nCode == 0) {
						// The value arrives percent-encoded and is decoded before use.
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

			// 메인 쓰레드에서 실행한다.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopProgressbar();

					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);

						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();

					} else {
						// Buys whatever item is selected at this moment.
						Buy(mPAYITEM);
					}
				}
			});
		}
	};

	// ---------------------------------------------------------------------------------------------------------
	// Purchase item
	// ---------------------------------------------------------------------------------------------------------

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

			// 메인 쓰레드에서 실행한다.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopProgressbar();

					if (!mRet) {

						// Any server message stored above is replaced by the generic error text.
						mErrMsg = getString(R.string.global_occur_error);

						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();

					} else {

						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, 0).show();

						// commit writes the flag at once, before finish closes the screen.
						SharedPreferences.Editor editor = mPref.edit();

						editor.putBoolean("b_reactionview_update", true);

						editor.commit();

						finish();

					}
				}
			});
		}
	};

	/**
	 * Sends the parity together with the item and the receipt, and reuses the shared listener and
	 * parameter map the same way getCodeParity does.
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

		mHttpPost.connect(mID, mAccessKey, "https://api.photoexchange.example/user/pay/charge", mPostParam);

		return mRet;
	}
}
