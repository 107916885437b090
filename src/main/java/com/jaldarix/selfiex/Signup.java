/*
 * Runs the sign-up screen. It checks the entered email and the two password fields, then posts
 * them to the sign-up endpoint together with the location values saved in preferences, and handles
 * the JSON reply. A reply with code 0 is written to the local profile database, compared with the
 * installed app version, and copied into the shared user info and preferences. threadCallback then
 * records the sign-up state, starts push registration and opens the profile screen. signUp resets
 * mRet and mErrMsg, and the reply handler reads them to choose between an error toast and that
 * next step.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;
import com.jaldarix.selfiex.helper.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Signup extends Activity {

	/**
	 * Preferences file that holds the location values read at sign-up, the saved email, the
	 * sign-up flags and the unit setting.
	 */
	private SharedPreferences mPref;
	
	// default
	private String mID = null;
	/**
	 * The Encoded fields are filled by encodeData and passed to WNUtility.updateUserInfo; each one
	 * is "" when its source value is empty.
	 */
	private String mIDEncoded = null;
	private String mPW = null;
	private String mPW2 = null;
	private String mPWEncoded = null;
	private String mName = null;
	private String mNameEncoded = null;
	private String mEmail = null;
	private String mLang = null;
	private String mNowIMSI = null;
	private String mIMSIEncoded = null;
	private String mAccessKey = null;
	private String mAccessKeyEncoded = null;
	private EditText edtID, edtPwd, edtPwd2;
	private Context mContext = null;
	private TextView txtTerms, txtTerms1, txtTerms2, txtTerms3, txtTerms4, txtTerms5;
	/**
	 * Agreement flags read from the agreements object of a successful reply.
	 */
	private boolean bRuleUpdate = false;
	private boolean bInfoRuleUpdate = false;
	private boolean bLocRuleUpdate = false;
	/**
	 * Set by the reply handler only when the server's version packs to a larger number than the
	 * installed one.
	 */
	private boolean mIsUpdateApp = false;
	private String mNewAppVer = "";
	private Button btnOk;
	// for progressbar
	private ProgressDialog mProgDlg = null;
	/**
	 * Outcome of the last request: signUp resets both fields, the reply handler fills them, and
	 * the UI-thread step reads them.
	 */
	private String mErrMsg = null;
	private boolean mRet = true;
	private WNHttpPost mHttpPost;
	/**
	 * Reused for every request; signUp clears it before refilling it, so no keys from an earlier
	 * request are sent.
	 */
	private HashMap<String, String>	mPostParam = new HashMap<String,String>();
	// for thread
	private Thread mThread = null;
	// current sqlite db
	ChannelsDbAdapter mDbHelper;

	// opens the terms and privacy pages
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.signup_terms2:
				// Both policy pages open in WebConnActivity with a url extra and a policy_mode
				// extra that names the page.
				Intent intentTrn = new Intent(Signup.this, WebConnActivity.class); 
		        intentTrn.putExtra("url", "http://service.example/sys/policy/term"); 
				intentTrn.putExtra("policy_mode", "term");
		        startActivity(intentTrn);

		        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
				
				break;

			case R.id.signup_terms4:
				Intent intentPrivacy = new Intent(Signup.this, WebConnActivity.class); 
		        intentPrivacy.putExtra("url", "http://service.example/sys/policy/privacy");
		        intentPrivacy.putExtra("policy_mode", "privacy");		        
		        startActivity(intentPrivacy);

		        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
				
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.signup);

		// Get the tracker
	    Tracker t = ((ApplicationController) getApplication()).getTracker(
	        ApplicationController.TrackerName.APP_TRACKER);
	    t.setScreenName("SignUp");
	    t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		// Mode 0 is the private mode, so only this app can read the file.
		mPref = getSharedPreferences("com.jaldarix.selfiex", 0);
		mPref.edit();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
   		mNowIMSI = tm.getSubscriberId();
		// When there is no readable subscriber ID the value is null, so it is replaced with ""
		// because encodeData later calls equals on it.
		if ( mNowIMSI == null ) mNowIMSI = "";
		
		edtID = (EditText) findViewById(R.id.edtID);
		edtPwd = (EditText) findViewById(R.id.edtPwd);
		edtPwd.setTransformationMethod(new PasswordTransformationMethod());
		edtPwd2 = (EditText) findViewById(R.id.edtPwd2);

		txtTerms2 = (TextView) findViewById(R.id.signup_terms2);
		txtTerms2.setOnClickListener(onButtonClick);

		txtTerms4 = (TextView) findViewById(R.id.signup_terms4);
		txtTerms4.setOnClickListener(onButtonClick);
		
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(OnOkClick);

		try {
			// If opening fails, mDbHelper stays null; onDestroy checks for this before closing.
			mDbHelper = new ChannelsDbAdapter(this).open();
		} catch ( SQLException sqle ) {
			sqle.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if ( mDbHelper != null )
			mDbHelper.close();

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics Tracker
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onBackPressed() {
		// super already finishes this screen. The new intent uses CLEAR_TOP, so an existing
		// MainActivity is brought back and any screens above it are dropped.
		super.onBackPressed();

		finish();
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// stop progress destroy to keep leakage
		stopProgressbar();

		// Google Analytics Tracker
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	// basic ok button check routine
	private View.OnClickListener OnOkClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// The request is sent only when every check in validateInfo passes. The dialog is
				// opened first so it is already showing when the reply handler closes it.
				if (validateInfo() == true) {
					startProgressbar();
					signUp("https://service.example/user/signup");
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	};

	// handles the sign up response
	WNHttpPost.OnLoadCompleted onSignUpComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
	    			int nCode = json.getInt("code");
	    			if (nCode == 0) {
	    				// The whole reply is stored as the profile before any other field is read,
	    				// so the profile stays saved even if a later field is missing and parsing
	    				// stops.
	    				mDbHelper.setProfile(StringUtil.parserJSONObject(result), "");
						if(json.has("version")){
							mNewAppVer = json.getString("version");
						}else{
							// A reply without a version field is treated as version 1.0.0.
							mNewAppVer = "1.0.0";
						}	    				
						
						String nowAppVer = WNUtility.getAppVersion(mContext);
						
						// Equal strings skip the parsing; otherwise each dotted part is parsed as
						// an integer.
						if(mNewAppVer.equals(nowAppVer)){
							mIsUpdateApp = false;
						}else{
							try {
							StringTokenizer st = new StringTokenizer(mNewAppVer,".");
							ArrayList<Integer> newVer = new ArrayList<Integer>();

							while(st.hasMoreTokens()){
								newVer.add(Integer.parseInt(st.nextToken()));
							}
							
							StringTokenizer st1 = new StringTokenizer(nowAppVer,".");
							ArrayList<Integer> nowVer = new ArrayList<Integer>();

							while(st1.hasMoreTokens()){
								nowVer.add(Integer.parseInt(st1.nextToken()));
							}
							
							// Only three-part versions are compared; any other count of parts
							// leaves mIsUpdateApp false.
							if(newVer.size() == 3 && nowVer.size() == 3){
								// Packs major, minor and patch into one number. For example, 1.2.3
								// gives 65536 + 512 + 3 = 66051, and 1.3.0 gives 66304, so 1.3.0
								// counts as newer.
								long nVer = (newVer.get(0) << 16) + (newVer.get(1) << 8) + newVer.get(2);
								WNUtility.log(nVer+"");
								long oVer = (nowVer.get(0) << 16) + (nowVer.get(1) << 8) + nowVer.get(2);
								WNUtility.log(oVer+"");
								if(nVer > oVer){
									mIsUpdateApp = true;
								}else{
									mIsUpdateApp = false;
								}
							}else{
								mIsUpdateApp = false;
							}
							} catch (NumberFormatException e) {
								// A part that is not a number, as in 1.0b, also means no update.
								mIsUpdateApp = false;
							}
							
						}
						
	    				JSONObject term = json.getJSONObject("agreements");
	    				bRuleUpdate = term.getBoolean("terms");
	    				bInfoRuleUpdate = term.getBoolean("privacy");
	    				bLocRuleUpdate = term.getBoolean("lbs");
	    				// The numeric user_id becomes a string here; decoding a plain number
	    				// leaves it unchanged.
	    				mID = URLDecoder.decode(String.valueOf(json.getInt("user_id")));
	    				mAccessKey = json.getString("access_key");
	    				String Name = URLDecoder.decode(json.getString("name"));
	    				// The name is decoded and then encoded again, so mName holds the encoded
	    				// form that becomes mNameEncoded.
	    				mName = URLEncoder.encode(Name);
	    				mEmail = json.getString("email");
	    				// A JSON null comes back from getString as the text null and is stored as
	    				// it is; any other value is URL-decoded.
	    				if(!mEmail.equals("null")) mEmail = URLDecoder.decode(mEmail);
	    				
	    				// encode data
	    				encodeData();
	    				
	    				// update global
	    				WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
	    				
	    				// update email
	    				SharedPreferences.Editor editor = mPref.edit();
	    				editor.putString("email", mEmail);
	    				editor.commit();
	    				
	    				mRet = true;

	    			} else {
	    				// On a non-zero code only the server message is kept. mRet stays false as
	    				// signUp left it, so the UI step shows this message.
	    				mErrMsg = URLDecoder.decode(json.getString("msg"));
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// On a transport failure the result text itself becomes the error shown.
				mRet = false;
				mErrMsg = result;
			}				

			// The finishing step is posted to the UI thread because it closes the dialog, shows a
			// toast or starts an activity.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if ( mRet == false ) {
						// A null message, as after a JSON parse error, falls back to the generic
						// error string.
						if (mErrMsg == null ) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else { 
						threadCallback();
					}
				}
			});		
		}
	}; 

	// copies the user values into the fields stored as user info
	private boolean encodeData() {
		// Each value is copied into its Encoded field, and "" is kept for empty input. mID, mPW,
		// mNowIMSI, mAccessKey and mName must all be non-null here, because equals is called on
		// each. The method always returns true.
		if (!mID.equals("")) {
			try {
				mIDEncoded = mID;
			}
			catch(Exception e) {
				e.printStackTrace();
				mIDEncoded = "";
			}
			
			if (mIDEncoded == null) mIDEncoded = "";
		}
		else
			mIDEncoded = "";
		
		if (!mPW.equals("")) {
			try {
				mPWEncoded = mPW;
			}
			catch(Exception e) {
				e.printStackTrace();
				mPWEncoded = "";
			}
			
			if (mPWEncoded == null) mPWEncoded = "";
		}
		else
			mPWEncoded = "";
		
		if (!mNowIMSI.equals("")) {
			try {
				mIMSIEncoded = mNowIMSI;
			}
			catch(Exception e) {
				e.printStackTrace();
				mIMSIEncoded = "";
			}
			
			if (mIMSIEncoded == null) mIMSIEncoded = "";
		}
		else
			mIMSIEncoded = "";
		
		if (!mAccessKey.equals("")) {
			try {
				mAccessKeyEncoded = mAccessKey;
			}
			catch(Exception e) {
				e.printStackTrace();
				mAccessKeyEncoded = "";
			}
			
			if (mAccessKeyEncoded == null) mAccessKeyEncoded = "";
		}
		else
			mAccessKeyEncoded = "";
		
		if (!mName.equals("")) {
			try {
				mNameEncoded = mName;
			}
			catch(Exception e) {
				e.printStackTrace();
				mNameEncoded = "";
			}
			
			if (mNameEncoded == null) mNameEncoded = "";
		}
		else
			mNameEncoded = "";
		
		return true;
	}

	// try sign up
	private boolean signUp(String addr) {
		String sURL = addr;
		// The listener is set before connect, so the reply reaches onSignUpComplete.
		mHttpPost.setOnLoadCompleteListener(onSignUpComplete);
		// Starts as a failure; only a reply with code 0 sets it to true.
		mRet = false;
		mErrMsg = null;

		mID 	= edtID.getText().toString();
		mPW 	= edtPwd.getText().toString();
		mPW2 	= edtPwd2.getText().toString();
		
		mPostParam.clear();
		mPostParam.put("uid", mID);
		mPostParam.put("pwd", mPW);
		mPostParam.put("pwd2", mPW2);
		
		// Location values saved in preferences; a missing key is sent as an empty string.
		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		
		mPostParam.put("longit", longit);
		mPostParam.put("latit", latit);
		mPostParam.put("localcode", localcode);
		
		mHttpPost.connect(null, null, sURL, mPostParam);
		
		// Returns mRet as it stands when connect returns; the actual outcome is handled in
		// onSignUpComplete.
		return mRet;
	}

	// shows a cancelable wait dialog
	public void startProgressbar() {
		// Only one dialog exists at a time; a second call while one is showing does nothing.
		if ( mProgDlg == null ) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts the registration thread if it is still running. It
					// also clears the reference, so the next call builds a new dialog.
					if ( mThread != null && mThread.isAlive() == true ) {
						mThread.interrupt();		
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		if ( mProgDlg != null ) {
			mProgDlg.dismiss();
			// Cleared so that startProgressbar can show a new dialog later.
			mProgDlg = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void showDialog(String str, final boolean exit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
    	builder.setMessage(str);
    	
    	builder.setNegativeButton(getString(R.string.global_ok),
        	new android.content.DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {

    			dialog.dismiss();
    				
    			// When exit is true, pressing OK also closes this screen.
    			if ( exit == true ) {
    				finish();
    			}
    		}
    	});
    	
        builder.create().show();			
	}

	private void showThanksDialog(String str, final boolean exit) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.global_notify));
    	dlg.setMessage(str);
    	dlg.setNeutralButton(getString(R.string.global_ok),
        	new android.content.DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {

    			dialog.dismiss();

    			threadCallback();
    			
    			if ( exit == true ) {
    				finish();
    			}
    		}
    	});
    	// Cancelling with back also runs threadCallback, so both OK and cancel continue the
    	// sign-up flow.
    	dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				threadCallback();
			}
		});
    	dlg.show();
	}

	// stores sign up state, registers for push and opens the profile
	private void threadCallback() {
		// add default 5 days if is signup 
		long today = System.currentTimeMillis() + (1000*60*60*120);
		// The stored date is the current time plus 120 hours (432,000,000 ms). A sign-up at time T
		// therefore saves T + 5 days.
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("first_login", true);
		editor.putLong("signup_date", today);
		editor.commit();

		// Push registration starts before this screen finishes; the work is queued on the UI
		// thread.
		requestRegID();
		
		// if US or GB then imperial
		String country = WNUtility.getSystemCountry(mContext);
		boolean isMeter = true;
		if (country.equals("GB") || country.equals("US")) isMeter = false;
		// A unit choice that is already stored is kept; the country default applies only when no
		// value exists yet.
		editor.putBoolean(SettingNotification.PREF_UNIT_METER, mPref.getBoolean(SettingNotification.PREF_UNIT_METER, isMeter));
		editor.commit();		
		
		Intent intent = new Intent(mContext, ProfileActivity.class);
		startActivity(intent);
		// This screen is finished, so it is no longer on the back stack below the profile screen.
		finish();
		
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	private void initMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	private void requestRegID() {
		// The thread only posts registerGCM to the UI thread. It is kept in mThread so that
		// cancelling the wait dialog can interrupt it.
		Thread thd = new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						registerGCM();
					}
				});
			}
		});
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	public void registerGCM() {
	    GCMRegistrar.checkDevice(this);
	    GCMRegistrar.checkManifest(this);
	    final String regId = GCMRegistrar.getRegistrationId(this);
	    // An empty ID means the device is not registered yet, so registration is requested;
	    // otherwise the stored ID is sent to the server.
	    if (regId.equals("")) {
	      GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	    } else {
	      WNUtility.log("GCM already registered - " + regId);
	      // send regID
	      HashMap<String, String> param = new HashMap<String, String>();
	      WNHttpPost api = new WNHttpPost(this);
	      api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
				@Override
				public void onResult(boolean bSuccess, String result) {
					// do nothing if already registered gcm
				}
	      });
	      param.put("m_did", regId);
	      param.put("m_os", "G");
	      // Sends the user ID and access key from the sign-up reply; the response is ignored.
	      api.connect(mID, mAccessKey, "https://service.example/user/device", param);
	    }
	}	
	
	public void startBRService() {
		// Starts push registration directly with an intent, without going through GCMRegistrar.
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		regIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));	//Must do this line
		regIntent.putExtra("sender", "contact@service.example");
		startService(regIntent);
    }	
	
	// validate check information
	private boolean validateInfo() {
		
		boolean bValid = false;
		
		String sID = edtID.getText().toString();
		String sPwd = edtPwd.getText().toString();
		String sPwd2 = edtPwd2.getText().toString();
		
		// The checks run in order and stop at the first failure, each showing its own message.
		// They reject a trimmed email under 5 characters (for example a@b), a missing @, a failed
		// email pattern match, a password under 4 characters, and a mismatch between the two
		// passwords.
		if (sID.trim().length() < 5) {
			showDialog(getString(R.string.err_email_invalid), false);
		} else {
			sID = sID.trim();
			if (!sID.contains("@")) {
				showDialog(getString(R.string.err_email_invalid), false);
			}
			else {
				if ( !android.util.Patterns.EMAIL_ADDRESS.matcher(sID).matches()) {
					showDialog(getString(R.string.err_email_invalid), false);
				} else {
					if (sPwd.length() < 4) {
						showDialog(getString(R.string.err_enter_pw), false);
					} else
						if (!sPwd.equals(sPwd2)) {
							showDialog(getString(R.string.err_dont_match_pw), false);
						} else
							bValid = true;
				}
			}
		}

		return bValid;
	}
}
