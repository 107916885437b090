/*
 * Shows the member's chosen gender, lets them switch between W and M, and sends the choice on
 * Save. onCreateView reads the credentials, opens a spinner and posts URL_SELECTED_PREFERGENDER,
 * whose reply marks the loaded choice. Save posts URL_UPDATE_PREFERGENDER with the current choice.
 * Both requests share one WNHttpPost, whose listener is swapped before each call. They also share
 * mRet and mErrMsg, which each request resets and its reply fills before the UI thread reads them.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bought display preference: which gender ("W" or "M") is shown to the member. Loads the
 * current choice and saves a new one on Save.
 */
public class DisplayPreference extends Fragment {
	private Activity mContext;
	private WNHttpPost mHttpPost;
	private ProgressDialog mProgDlg = null;
	/**
	 * Reused request parameters, cleared before each call.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();

	private String mID;
	private String mAccessKey;
	private boolean mRet = false;
	private String mErrMsg;
	/**
	 * The choice that Save sends. It is set by the buttons or the loaded value and is null until
	 * either happens.
	 */
	private String mGender = null;
	/**
	 * Passes the value from the read reply to the UI runnable that shows it.
	 */
	private String mLoadedGender = null;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;
	private Button mBtnWoman;
	private Button mBtnMan;
	private Button mBtnSave;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.display_preference, container, false);

		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Display Preference");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.display_preference);
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);

		mBtnWoman = (Button) view.findViewById(R.id.btnWoman);
		mBtnWoman.setText(R.string.profile_seeking_woman);
		mBtnWoman.setOnClickListener(onButtonClick);
		mBtnMan = (Button) view.findViewById(R.id.btnMan);
		mBtnMan.setText(R.string.profile_seeking_man);
		mBtnMan.setOnClickListener(onButtonClick);
		mBtnSave = (Button) view.findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(onButtonClick);

		// The key is stored as "id,accessKey" and split on the comma into the two request
		// credentials.
		String sKey = WNUtility.getAccessKey(getActivity());
		// Without a key the login screen opens and the view is returned with nothing loaded, so
		// mID and mAccessKey stay null.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		startProgressbar();
		readGender();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses any spinner still open so it does not outlive the visible screen.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	/**
	 * Records the choice and highlights its button. Any value other than "W" or "M", such as the
	 * empty string for a missing gender, is stored but leaves both buttons unchanged.
	 */
	private void showGender(String gender) {
		mGender = gender;
		if ("W".equals(gender)) {
			mBtnWoman.setBackgroundResource(R.drawable.selected_gender);
			mBtnMan.setBackgroundResource(R.drawable.select_gender);
		} else if ("M".equals(gender)) {
			mBtnWoman.setBackgroundResource(R.drawable.select_gender);
			mBtnMan.setBackgroundResource(R.drawable.selected_gender);
		}
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				// Assumes this page was pushed into a BaseContainerFragment; popping its child
				// back stack returns to the page below.
				case R.id.btnBack:
					((BaseContainerFragment) getParentFragment()).popFragment();
					break;
				case R.id.btnWoman:
					showGender("W");
					break;
				case R.id.btnMan:
					showGender("M");
					break;
				case R.id.btnSave:
					// An empty choice counts as none, so a member whose stored gender came back as
					// "null" must tap a button before saving.
					if (mGender == null || mGender.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.err_enter_gender), Toast.LENGTH_SHORT).show();
					} else {
						startProgressbar();
						saveGender();
					}
					break;
			}
		}
	};

	private boolean readGender() {
		mHttpPost.setOnLoadCompleteListener(onReadGenderComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mHttpPost.connect(mID, mAccessKey, CmdURL.URL_SELECTED_PREFERGENDER, mPostParam);
		return mRet;
	}

	WNHttpPost.OnLoadCompleted onReadGenderComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						String sGender = json.getString("gender");
						// The server sends the text "null" for no choice, which becomes the empty
						// string; any other value is URL-decoded.
						if (!sGender.equals("null"))
							sGender = URLDecoder.decode(sGender);
						else
							sGender = "";
						mLoadedGender = sGender;
						mRet = true;
					} else {
						// A nonzero code fails with the server's decoded message. A JSONException
						// leaves mRet false and mErrMsg null, which shows the generic error below.
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}

			// A reply that arrives after the fragment has left its activity is dropped without
			// touching the UI.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if (!mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							showGender(mLoadedGender);
						}
					}
				});
			}
		}
	};

	private boolean saveGender() {
		mHttpPost.setOnLoadCompleteListener(onSaveGenderComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("gender", mGender);
		mHttpPost.connect(mID, mAccessKey, CmdURL.URL_UPDATE_PREFERGENDER, mPostParam);
		return mRet;
	}

	WNHttpPost.OnLoadCompleted onSaveGenderComplete = new WNHttpPost.OnLoadCompleted() {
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
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						stopProgressbar();
						if (!mRet) {
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), getString(R.string.global_complete), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Shows at most one spinner; a call while one is open does nothing. Cancelling it with back
	 * only clears the field, so the request keeps running and its reply still updates the screen.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
