/*
 * Fragment for a find-friends screen with a back button and a Facebook entry, both delegating
 * navigation to the parent fragment, which must be a BaseContainerFragment or the casts throw
 * ClassCastException. onCreateView records an analytics screen view, reads the stored
 * "id,accessKey" key, and when no key exists starts the app's launch intent while still building
 * the view. Back pops this fragment through the parent; the Facebook button slides in a
 * FacebookFriends fragment.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class FindFriends extends Fragment {
	private Activity mContext = null;
	private String mID;
	private String mAccessKey = null;
	private SharedPreferences mPref = null;
	private TextView mTxtTitle;

	private Button mBtnBack;
	private LinearLayout mLayTitle;
	private Button mLayFaceook;
	private boolean mRet = false;
	
	private WNHttpPost mHttpPost;
	private HashMap<String,String> mPostParam = new HashMap<String,String>();
	private String mErrMsg;
	private ProgressDialog mProgDlg = null;
    private Thread mThread = null;    
    
    private boolean mIsEnd = true;
    private ArrayList<CommonList.Article> mArticle;
    private CommonList.ArticleAdapter mAdapter;
    private int mCurrentPage = 0;
    private Facebook mFacebook = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_friends, container, false);

		// Google Analytics
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Find Friends");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		// The key is stored as "id,accessKey", split at the comma into mID and mAccessKey.
		String sKey = WNUtility.getAccessKey(getActivity());
		if(sKey == null){
			// Restarts the app's launch activity so the user can sign in; this fragment still
			// inflates and returns its view.
			Intent login = getActivity().getPackageManager().getLaunchIntentForPackage("com.jaldarix.selfiex");
			startActivity(login);
		}
		else{
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

		// set action bar
        mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView) view.findViewById(R.id.title);
        mTxtTitle.setText(R.string.find_friend);
        mBtnBack = (Button) view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);

		mLayFaceook = (Button) view.findViewById(R.id.facebook_layout);
		mLayFaceook.setOnClickListener(onButtonClick);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics tracks the host activity's visible
		// time.
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops any spinner so it does not outlive the visible fragment.
		stopProgressbar();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// The parent container owns the fragment back stack, so back is passed up to it rather
			// than handled by the activity.
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;
			case R.id.facebook_layout:
				// A new FacebookFriends instance is built on every tap and handed to the parent
				// for a slide transition.
				Fragment facebookfriendsfragment = new FacebookFriends();
		        replaceSlideFragment(facebookfriendsfragment);		        
				break;
			default:
				break;
			}
		}
	};
	
    public void stopProgressbar()
    {
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}        
    }
	
    /**
     * Casts the parent fragment, so this fragment works only when hosted inside a
     * BaseContainerFragment.
     */
    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
    }
    
    @SuppressWarnings("unused")
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
