/*
 * Lets a user ask for a temporary password by email. The Send button checks the email field and
 * then opens a confirmation dialog. Confirming starts a spinner and posts the field through
 * WNHttpPost. The completion callback parses the JSON reply and sets mRet and mErrMsg, which
 * sendTempPassword resets before each request. It then closes the spinner on the UI thread and
 * either shows an error dialog or shows a toast and finishes.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity
{
	private Context mContext;
	private EditText mEdtEmail;
	private Button mBtnSend;
	
	private Thread mThread = null;
	private WNHttpPost mHttpPost;

	private SharedPreferences mPref;
	private String mID = null;
	private String mEmail = null;
	private String mLang = null;
	private String mAccessKey = null;
	
	private ProgressDialog mProgDlg = null;
	private boolean mRet = true;
	private String mErrMsg = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		

		mEdtEmail = (EditText)findViewById(R.id.edtEmail);
		mBtnSend = (Button)findViewById(R.id.btnSend);
		
		mBtnSend.setOnClickListener(onButtonClick);

		// Google Analytics
		Tracker t = ((ApplicationController)getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("ForgotPassword");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so Analytics sees the visible span of this
		// screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Closes the spinner when the screen stops; a later callback's stopProgressbar then does
		// nothing because mProgDlg is already null.
		stopProgressbar();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
		// Applies the slide-out animation to the closing transition.
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btnSend:
					String szEmail = mEdtEmail.getText().toString();
					// Rejects blank input or input without "@", such as "   " or "user.example",
					// with a toast and no request.
					if(szEmail.trim().length() < 1 || !szEmail.contains("@"))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.err_email_invalid), Toast.LENGTH_SHORT).show();
						return;
					}
					// bExit is false, so the screen stays open whichever dialog button is pressed.
					showEmailDialog(getString(R.string.login_send_password_guide), false);
					break;
			}
		}
	};
	
	public void startProgressbar()
	{	
		// Guard so repeated calls keep a single dialog.
		if(mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(mThread != null && mThread.isAlive())
					{
						mThread.interrupt();
					}
					// Clearing the field lets the next startProgressbar build a new dialog and
					// turns stopProgressbar into a no-op.
					mProgDlg = null;
				}
			});
			
			mProgDlg.show();
		}
	}
	
	public void stopProgressbar()
	{
		if(mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	* @brief Send Temp Password
	* @return mRet, reset to false before the asynchronous request starts
	*/
	private boolean sendTempPassword()
	{
		// The listener is set before connect so this request's completion reaches
		// onSendTempPasswordComplete.
		mHttpPost.setOnLoadCompleteListener(onSendTempPasswordComplete);
		
		// mRet becomes true only when the callback sees code 0, so every other outcome is reported
		// as failure.
		mRet = false;
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put("email", mEdtEmail.getText().toString());
		
		mHttpPost.connect(mID, mAccessKey,  "https://api.service.example/user/passwd/forget", mPostParam);
		
		return mRet;
	}
	
	WNHttpPost.OnLoadCompleted onSendTempPasswordComplete = new WNHttpPost.OnLoadCompleted()
	{
		@Override
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					
					int nCode = json.getInt("code"); 
					// Code 0 means success; any other code carries a URL-encoded msg that is
					// decoded. A JSON parse error leaves mRet false.
					if(nCode == 0)
					{
						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mErrMsg = result;
			}
			
			// runOnUiThread runs the block at once if already on the UI thread, otherwise posts it
			// there, so the dialog and toast work from either thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					stopProgressbar();

					// HTTP failure, a nonzero code and malformed JSON all land here, and any
					// server message in mErrMsg is replaced by the fixed unregistered-email text.
					if(mRet == false)
					{
						mErrMsg = getString(R.string.login_unregistered_email_guide);
						WNUtility.showConfirm1(mContext, mErrMsg, getString(R.string.global_confirm));
					}
					else
					{
						mErrMsg = getString(R.string.login_check_your_email);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						// On success the screen closes after the toast.
						finish();
					}
				}
			});
		}
	};	
	
	private void showEmailDialog(String message, final boolean bExit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		
		// The confirm-labelled negative button sends the request, while the positive button only
		// dismisses.
		builder.setNegativeButton(getString(R.string.global_confirm),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						// The spinner is shown before the request so that the completion's
						// stopProgressbar has a dialog to close.
						startProgressbar();
						sendTempPassword();
						
						// With bExit true the screen would close right after the request starts.
						if(bExit)
						{
							finish();
						}
					}
				});
		
		builder.setPositiveButton(getString(R.string.global_wait),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						if(bExit)
						{
							finish();
						}
					}
				});
		
		builder.create().show();
	}
}
