// Stand-in for the Play Store's billing service: answers unpaid (no purchases owned; every buy is canceled by the user).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StoreService extends Service {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private IBinder mBinder;

	@Override
	public IBinder onBind(Intent intent) {
		if (mBinder == null)
			mBinder = new Unpaid(this);
		return mBinder;
	}

	/** The intent the app binds with: bind a test's own Stub for it to replace this store. */
	public static Intent bindIntent() {
		Intent intent = new Intent(ACTION_BIND);
		intent.setPackage(STORE_PACKAGE);
		return intent;
	}

	/** The unpaid store: nothing is owned, and the buy screen ends as canceled by the user. */
	public static class Unpaid extends IInAppBillingService.Stub {
		private final Context mContext;

		public Unpaid(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent(mContext, StoreBuyActivity.class);
			buy.putExtra("sku", sku);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		}
	}
}
