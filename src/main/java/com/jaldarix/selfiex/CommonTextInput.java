/*
 * Hosts up to five text fields that serve either to collect tags, which are handed back to the
 * host activity as result extras, or to change the stored user's name, password or email through
 * an HTTP post. onCreateView reads the locally stored user info and the fragment arguments ("cnt",
 * "tagN", "input_cnt", "mode") to prefill, hide, relabel or mask the rows. The OK button validates
 * input for the current mode, then shows a spinner and calls one of the change methods. Each
 * change method resets mRet and mErrMsg before posting, and onCommonDoingComplete sets them. It
 * then, on the UI thread, dismisses the spinner, reports the outcome and saves the confirmed
 * values locally.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonTextInput extends Fragment {
	/**
	 * Values the "mode" argument may carry; mInputMode picks which branch of the OK handler runs
	 * and how the rows are labelled.
	 */
	static final int INPUT_MODE_TAG = 1;
	static final int INPUT_MODE_NAME_CHANGE = 2;
	static final int INPUT_MODE_PASSWORD_CHANGE = 3;
	static final int INPUT_MODE_EMAIL_CHANGE = 4;

	private int mInputMode = INPUT_MODE_TAG;

	/**
	 * These three lists are parallel and hold rows 1 to 5 in order, so index i in each refers to
	 * the same row; onCreateView uses them to prefill fields and hide rows by index.
	 */
	private ArrayList<EditText> mListEdit = new ArrayList<EditText>();
	private ArrayList<TextView> mListText = new ArrayList<TextView>();
	private ArrayList<LinearLayout> mListLayout = new ArrayList<LinearLayout>();

	/**
	 * Rebuilt on every click from the non-empty trimmed fields, in field order.
	 */
	private ArrayList<String> mTagList;

	private Thread mThread = null;

	/**
	 * Outcome of the last request: each change method sets mRet to false and mErrMsg to null
	 * before posting, the callback may overwrite them, and the UI runnable reads them.
	 */
	private boolean mRet = true;
	private String mErrMsg = null;
	private String mID = null;
	private String mIDEncoded = null;
	private String mEmail = null;
	private String mAccessKey = null;
	private String mAccessKeyEncoded = null;
	private String mNowIMSI = null;
	private String mIMSIEncoded = null;
	private String mPW = "";
	private String mNewPW = null;
	private String mPWEncoded = null;
	private String mNewEmail = null;
	private String mName = null;
	private String mNameEncoded = null;
	private String mNewName = null;
	private WNHttpPost mHttpPost;
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref;
	private SharedPreferences.Editor mEditor;
	private Context mContext;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnOk, mBtnDelete, mBtnBack;
	private EditText mEdt1st, mEdt2nd, mEdt3rd, mEdt4th, mEdt5th;
	private TextView mTxt1st, mTxt2nd, mTxt3rd, mTxt4th, mTxt5th;

	/**
	 * Shared by OK, Delete and Back; all five fields are read and trimmed before the button is
	 * identified.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag1 = "";
			String tag2 = "";
			String tag3 = "";
			String tag4 = "";
			String tag5 = "";

			tag1 = mEdt1st.getText().toString().trim();
			tag2 = mEdt2nd.getText().toString().trim();
			tag3 = mEdt3rd.getText().toString().trim();
			tag4 = mEdt4th.getText().toString().trim();
			tag5 = mEdt5th.getText().toString().trim();
			// Cleared before the switch so that tags from an earlier click never carry over.
			mTagList.clear();

			switch (v.getId()) {
			case R.id.btnDelete:
				mEdt1st.setText("");
				mEdt2nd.setText("");
				mEdt3rd.setText("");
				mEdt4th.setText("");
				mEdt5th.setText("");
				mTagList.clear();
				break;
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;
			case R.id.btnOk:
				// With every field empty, tag mode still finishes the host activity with an empty
				// result ("tag" empty, "cnt" 0); the other modes stay open and show a toast.
				if (tag1.length() < 1 && tag2.length() < 1 && tag3.length() < 1 && tag4.length() < 1 && tag5.length() < 1) {
					if (mInputMode == INPUT_MODE_TAG) {
						Intent intent = new Intent(getActivity(), CommonWrite.class);
						intent.putExtra("tag", "");
						intent.putExtra("cnt", 0);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					} else {
						String msg = "";
						msg = getString(R.string.err_no_input);
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
					}
					return;
				} else {
					// Empty fields are skipped, so the list is compacted: fields "a", "", "b" give
					// [a, b].
					if (tag1.length() > 0)
						mTagList.add(tag1);
					if (tag2.length() > 0)
						mTagList.add(tag2);
					if (tag3.length() > 0)
						mTagList.add(tag3);
					if (tag4.length() > 0)
						mTagList.add(tag4);
					if (tag5.length() > 0)
						mTagList.add(tag5);
				}
				// Extras use the same keys onCreateView reads: for [a, b] they are cnt=2, tag0=a,
				// tag1=b, so passing them back as arguments refills the same rows.
				if (mInputMode == INPUT_MODE_TAG) {
					Intent intent = new Intent(getActivity(), CommonWrite.class);
					int cnt = mTagList.size();
					intent.putExtra("cnt", cnt);
					for (int idx = 0; idx < cnt; idx++)
						intent.putExtra("tag" + idx, mTagList.get(idx));
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					return;
				}
				if (mInputMode == INPUT_MODE_NAME_CHANGE) {
					startProgressbar();
					// Name change uses only the first field; the spinner opened here is dismissed
					// in the callback.
					mNewName = tag1;
					changeName(mNewName);
				} else if (mInputMode == INPUT_MODE_PASSWORD_CHANGE) {
					// This message serves both mismatch checks below (current password against the
					// stored one, new against confirmation); empty fields get a different message.
					String msg = getString(R.string.err_confirm_pw);
					if (tag1.length() < 1 || tag2.length() < 1 || tag3.length() < 1) {
						msg = getString(R.string.err_enter_pw);
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						return;
					}
					if (mPW.equals(tag1) == false) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					if (tag2.equals(tag3) == false) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					startProgressbar();
					// The new password is kept aside and copied into mPW only after the server
					// reports success.
					mNewPW = tag2;
					changePassword(tag1, tag2);
				} else if (mInputMode == INPUT_MODE_EMAIL_CHANGE) {
					String msg = "";
					msg = getString(R.string.err_email_invalid);
					if (tag1.length() < 1 || tag2.length() < 1) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					// The first field must equal the stored email, which onCreateView prefills,
					// and both fields must match Android's EMAIL_ADDRESS pattern; every failure
					// shows the same message.
					if (mEmail.equals(tag1) == false) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					if (!Patterns.EMAIL_ADDRESS.matcher(tag1).matches()) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					if (!Patterns.EMAIL_ADDRESS.matcher(tag2).matches()) {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						return;
					}
					startProgressbar();
					mNewEmail = tag2;
					changeEmail(tag1, tag2);
				}
				break;
			}
		}
	};

	/**
	 * Called when a post finishes; the UI work is posted with runOnUiThread. A JSON code of 0 sets
	 * mRet to true and takes an optional new access key. A non-zero code leaves mRet false and
	 * decodes "msg". A JSONException leaves mRet false with mErrMsg null, which yields the generic
	 * error toast. A failed transport puts the raw result text in mErrMsg.
	 */
	WNHttpPost.OnLoadCompleted onCommonDoingComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, final String result) {
			String sNewAccesskey = "";
			
			if( bSuccess ) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					
					if( nCode == 0 ) {
						if( json.isNull("access_key") == false )
							sNewAccesskey = json.getString("access_key");
						mRet = true;
					} else {
						// The one-argument decode uses the platform default encoding.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch( JSONException e ) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
			// Copied into a final local so the runnable below can capture it.
			final String sNewKey = sNewAccesskey;
			
			// Without an attached activity there is nothing to post to, so the result is dropped
			// here.
			if( getActivity() == null ) return ;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if( mRet == false ) {
						if( mErrMsg == null )
							Toast.makeText(getActivity(), getString(R.string.global_occur_error), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_LONG).show();
					} else {
						String msg = getString(R.string.global_complete);
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						try {
							// Local data changes only after the server confirms. The name is
							// URL-encoded because onCreateView URL-decodes the stored name as
							// UTF-8.
							if( mInputMode == INPUT_MODE_NAME_CHANGE ) {
								String sID = mID;
								String sName = URLEncoder.encode(mNewName, "UTF-8");
								WNUtility.updateUserName(mContext, sID, sName);
							} else if( mInputMode == INPUT_MODE_PASSWORD_CHANGE ) {
								// encodeData rebuilds all five encoded fields from the current
								// members, so mPW must be updated before it runs.
								mPW = mNewPW;
								encodeData();
								WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
							} else if( mInputMode == INPUT_MODE_EMAIL_CHANGE ) {
								// If the response had no access_key, sNewKey is the empty string
								// and encodeData turns it into an empty stored key.
								mAccessKey = sNewKey;
								encodeData();								
								WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);
								
								SharedPreferences.Editor editor = mPref.edit();
								editor.putString("email", mNewEmail);
								// Besides the new email, this flag is saved in the shared
								// preferences.
								editor.putBoolean("update_accesskey", true);
								editor.commit();
							}
						} catch ( UnsupportedEncodingException e ) {
							WNUtility.log(e.getMessage());
						}
					}
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.common_text_input, container, false);
		Bundle bundle = this.getArguments();
		
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
		mEditor = mPref.edit();
		
		String sKey = WNUtility.getUserInfo(getActivity());
		if( sKey == null ) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return rootView;
		}
		// stored user info: id,password,access key,IMSI,name
		String[] aUI = sKey.split(",");
		// All five comma-separated parts must be present; String.split drops trailing empty
		// strings, so an empty name leaves four parts and index 4 throws.
		mID = aUI[0];
		mPW = aUI[1];
		mAccessKey = aUI[2];
		mNowIMSI = aUI[3];
		mName = aUI[4];

		try {
			// The stored name is URL-encoded; if decoding fails, a placeholder string is shown
			// instead.
			mName = URLDecoder.decode(mName, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {
			WNUtility.log(e.getMessage());
			mName = getString(R.string.global_no_input);
		}
		
		// The email is empty if it has never been saved, so email mode then prefills an empty
		// field.
		mEmail = mPref.getString("email", "");
		
		mLayTitle = (LinearLayout) rootView.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) rootView.findViewById(R.id.title);
		
		mBtnBack = (Button) rootView.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);
		
		mContext = getActivity();
		mListLayout.add((LinearLayout) rootView.findViewById(R.id.layout_input1));
		mTxt1st = (TextView) rootView.findViewById(R.id.txt1);
		mListText.add(mTxt1st);
		mEdt1st = (EditText) rootView.findViewById(R.id.edt1);
		mListEdit.add(mEdt1st);
		
		mListLayout.add((LinearLayout) rootView.findViewById(R.id.layout_input2));
		mTxt2nd = (TextView) rootView.findViewById(R.id.txt2);
		mListText.add(mTxt2nd);
		mEdt2nd = (EditText) rootView.findViewById(R.id.edt2);
		mListEdit.add(mEdt2nd);
		
		mListLayout.add((LinearLayout) rootView.findViewById(R.id.layout_input3));
		mTxt3rd = (TextView) rootView.findViewById(R.id.txt3);
		mListText.add(mTxt3rd);
		mEdt3rd = (EditText) rootView.findViewById(R.id.edt3);
		mListEdit.add(mEdt3rd);
		
		mListLayout.add((LinearLayout) rootView.findViewById(R.id.layout_input4));
		mTxt4th = (TextView) rootView.findViewById(R.id.txt4);
		mListText.add(mTxt4th);
		mEdt4th = (EditText) rootView.findViewById(R.id.edt4);
		mListEdit.add(mEdt4th);
		
		mListLayout.add((LinearLayout) rootView.findViewById(R.id.layout_input5));
		mTxt5th = (TextView) rootView.findViewById(R.id.txt5);
		mListText.add(mTxt5th);
		mEdt5th = (EditText) rootView.findViewById(R.id.edt5);
		mListEdit.add(mEdt5th);

		mBtnOk = (Button) rootView.findViewById(R.id.btnOk);
		mBtnOk.setOnClickListener(onButtonClick);
		mBtnDelete = (Button) rootView.findViewById(R.id.btnDelete);
		mBtnDelete.setOnClickListener(onButtonClick);

		// Arguments must be present, and "cnt" may be at most five, the number of rows; a larger
		// count makes the list lookup throw.
		int cnt = bundle.getInt("cnt", 0);
		for (int idx = 0; idx < cnt; idx++) {
			mListEdit.get(idx).setText(bundle.getString("tag" + idx));
		}
		// Applies only when no tags were prefilled: input_cnt 3 hides rows 4 and 5 (indices 3 and
		// 4). The default of 3 is never used because of the check above.
		if (cnt == 0 && bundle.getInt("input_cnt", 0) > 0) {
			int inputCnt = bundle.getInt("input_cnt", 3);
			for (int idx = inputCnt; idx < mListEdit.size(); idx++) {
				mListLayout.get(idx).setVisibility(View.GONE);
			}
		}
		// Password mode masks the first three fields; email mode prefills the current email. Any
		// other positive value falls to the default branch.
		if (bundle.getInt("mode", 0) > 0) {
			mInputMode = bundle.getInt("mode", INPUT_MODE_NAME_CHANGE);
			switch (mInputMode) {
			case INPUT_MODE_PASSWORD_CHANGE:
				mTxtTitle.setText(getString(R.string.setting_change_password));
				mTxt1st.setText(getString(R.string.setting_current_password));
				mEdt1st.setTransformationMethod(new PasswordTransformationMethod());
				mTxt2nd.setText(getString(R.string.setting_new_password));
				mEdt2nd.setTransformationMethod(new PasswordTransformationMethod());
				mTxt3rd.setText(getString(R.string.setting_confirm_password));
				mEdt3rd.setTransformationMethod(new PasswordTransformationMethod());
				break;
			case INPUT_MODE_EMAIL_CHANGE:
				mTxtTitle.setText(getString(R.string.setting_change_email));
				mTxt1st.setText(getString(R.string.setting_current_email));
				mEdt1st.setText(mEmail);
				mTxt2nd.setText(getString(R.string.setting_new_email));
				break;
			default:
				mInputMode = INPUT_MODE_TAG;
				break;
			}
		} else {
			mInputMode = INPUT_MODE_TAG;
		}

		// The tag list is created last, after all the views are bound.
		mTagList = new ArrayList<String>();

		return rootView;
	}

	@Override  
	public void onStop() {         
        super.onStop();  
        stopProgressbar();
	}

	/**
	 * Builds JSON by string concatenation, URL-encoding each tag: [a, b c] gives
	 * {"tag_list":[{"tag":"a"},{"tag":"b+c"}]}. An empty list returns "", and an encoding failure
	 * returns null.
	 */
	private String makeTagList() {
		String json = null;

		if (mTagList.size() < 1)
			return "";
		String json1 = "{\"tag_list\":[";
		int nCnt = mTagList.size();
		try {
			for (int nIdx = 0; nIdx < nCnt; nIdx++) {
				if( nIdx > 0 ) json1 += ",";
				String nameEncoded = URLEncoder.encode(mTagList.get(nIdx), "UTF-8");
				json1 += "{\"tag\":\"" + nameEncoded + "\"}";
			}
			json = json1 + "]}";
		} catch (UnsupportedEncodingException uee) { }

		WNUtility.log("makeTagList() : Json = " + json);
		return json;
	}

	/**
	 * The three change methods share one pattern: register the callback, reset the outcome fields
	 * so failure is the default, clear the shared parameter map, then post with the stored id and
	 * access key.
	 */
	private void changeName(String name) {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("name", name);
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/profile/setting", mPostParam);
	}

	private void changePassword(String oldPw, String newPw) {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("old_pwd", oldPw);
		mPostParam.put("new_pwd", newPw);
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/passwd/change", mPostParam);
	}

	private void changeEmail(String oldEmail, String newEmail) {
		mHttpPost.setOnLoadCompleteListener(onCommonDoingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("current_email", oldEmail);
		mPostParam.put("email", newEmail);
		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/email_change", mPostParam);
	}

	/**
	 * Copies id, password, IMSI and access key unchanged and URL-encodes only the name as UTF-8;
	 * any empty source value becomes "". It always returns true.
	 */
	private boolean encodeData() {
		if( mID.equals("") == false) {
			try {
				mIDEncoded = mID;
			} catch (Exception e) {
				e.printStackTrace();
				mIDEncoded = "";
			}
			if (mIDEncoded == null)
				mIDEncoded = "";
		} else {
			mIDEncoded = "";
		}
		
		if( mPW.equals("") == false ) {
			try {
				mPWEncoded = mPW;
			} catch (Exception e) {
				e.printStackTrace();
				mPWEncoded = "";
			}
			if (mPWEncoded == null)
				mPWEncoded = "";
		} else {
			mPWEncoded = "";
		}

		if( mNowIMSI.equals("") == false) {
			try {
				mIMSIEncoded = mNowIMSI;
			} catch (Exception e) {
				e.printStackTrace();
				mIMSIEncoded = "";
			}
			if (mIMSIEncoded == null)
				mIMSIEncoded = "";
		} else {
			mIMSIEncoded = "";
		}
		
		if( mAccessKey.equals("") == false ) {
			try {
				mAccessKeyEncoded = mAccessKey;
			} catch (Exception e) {
				e.printStackTrace();
				mAccessKeyEncoded = "";
			}
			if (mAccessKeyEncoded == null)
				mAccessKeyEncoded = "";
		} else {
			mAccessKeyEncoded = "";
		}
		
		if( mName.equals("") == false ) {
			try {
				mNameEncoded = URLEncoder.encode(mName, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				mNameEncoded = "";
			}
			if (mNameEncoded == null)
				mNameEncoded = "";
		} else {
			mNameEncoded = "";
		}
		
		return true;
	}

	/**
	 * Creates a dialog only when none is showing, so repeated calls share one spinner. Cancelling
	 * it interrupts mThread if that thread is alive and clears the reference, so the next call
	 * builds a new dialog.
	 */
	public void startProgressbar() {
		if ( mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
	
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage( getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive()) {
						mThread.interrupt();
					}
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing once the reference is null.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
