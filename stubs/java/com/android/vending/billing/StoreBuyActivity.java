// Stand-in for the Play Store's buy screen: the user always cancels (RESPONSE_CODE 1).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StoreBuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("RESPONSE_CODE", StoreService.BILLING_RESPONSE_RESULT_USER_CANCELED);
		setResult(RESULT_CANCELED, data);
		finish();
	}
}
