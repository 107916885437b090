/*
 * Main menu screen, shown as a fragment inside a BaseContainerFragment. When its view is created,
 * it reports a screen view to Google Analytics and reads the stored access key to decide whether
 * the user is a member. One shared click listener then routes each menu image. For guests it opens
 * the Login activity. For members it pushes a list fragment through the parent container, or opens
 * a web page. mIsMember is set only in onCreateView, so a login finished elsewhere changes the
 * routing only once the view is created again.
 */
package com.jaldarix.selfiex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MainMenu extends Fragment {

	private Context mContext;
	
	private SharedPreferences mPref;
	
	private WNHttpPost mHttpPost;
	
	/**
	 * Request code passed to startActivityForResult whenever a guest taps a gated menu item.
	 */
	private final int LOGIN_RESULT = 10;	
	
	private Thread mThread = null;
	
	private String mID = null;	
	private String mName = null;	
	private String mAccessKey = null;	
	/**
	 * Decides the route for every menu item except main_up and the default case. False until a
	 * stored access key is found.
	 */
	private boolean mIsMember = false;	
	
	private ProgressDialog mProgDlg = null;
	private boolean mRet = true;
	private String mErrMsg = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String> ();
	private HashMap<String, String> mProfileMap = new HashMap<String, String> ();	
	
	// UI
	private LinearLayout mLayBackground;
	private ImageView mImgMainUp;
	private ImageView mImgMainNewuser;
	private ImageView mImgMainNearme;
	private ImageView mImgMainFollowing;
	private ImageView mImgMainPopular;
	private ImageView mImgMainHashtag;
	private ImageView mImgSearch; 
	private ImageView mImgMainQna; 	  
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
													
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.mainmenu, container, false);	
		
		// Kept as the Intent source for the click listener, which runs after onCreateView has
		// returned.
		mContext = getActivity();
		
		mHttpPost = new WNHttpPost(getActivity());

		// Report this screen to Google Analytics
		ApplicationController application = (ApplicationController) getActivity().getApplication();
		Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Main Menu");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Mode 0 is Context.MODE_PRIVATE, so the preferences file is readable only by this app.
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
		mPref.edit();	
		
        // Stored access key has the form "id,key"; none means not logged in
        String sKey = WNUtility.getAccessKey(getActivity());													
        if(sKey == null) { 
			mIsMember = false; 															
		} else {			
			// The stored key must contain a comma, otherwise aUI[1] throws. For example, "42,abc9"
			// gives mID "42" and mAccessKey "abc9". Any text after a second comma is ignored.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mIsMember = true;
		}
															
		// Init layout
		mLayBackground = (LinearLayout) view.findViewById(R.id.layBackground);
		// The background's id has no case in the switch below, so tapping it falls to the default
		// branch and pops this fragment, just like main_up.
		mLayBackground.setOnClickListener(onButtonClick);
		mImgMainUp = (ImageView) view.findViewById(R.id.main_up);
		mImgMainUp.setOnClickListener(onButtonClick);

		mImgMainNewuser = (ImageView) view.findViewById(R.id.main_newuser);
		mImgMainNewuser.setOnClickListener(onButtonClick);
		
		mImgMainNearme = (ImageView) view.findViewById(R.id.main_nearme);
		mImgMainNearme.setOnClickListener(onButtonClick);
		
		mImgMainFollowing = (ImageView) view.findViewById(R.id.main_following);
		mImgMainFollowing.setOnClickListener(onButtonClick);
		
		mImgMainPopular = (ImageView) view.findViewById(R.id.main_popular);
		mImgMainPopular.setOnClickListener(onButtonClick);
		
		mImgMainHashtag = (ImageView) view.findViewById(R.id.main_hashtag);
		mImgMainHashtag.setOnClickListener(onButtonClick);
		
		mImgSearch = (ImageView) view.findViewById(R.id.main_search);
		mImgSearch.setOnClickListener(onButtonClick);

		mImgMainQna = (ImageView) view.findViewById(R.id.main_qna);
		mImgMainQna.setOnClickListener(onButtonClick);
				
		return view;
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so Analytics can measure the visible session of
		// the host activity.
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
				
	/**
	 * One listener serves all nine clickable views and picks the action by view id.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {								
			case R.id.main_up:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			case R.id.main_newuser:
				// The guest branch, repeated in each gated case below, opens Login with
				// LOGIN_RESULT. overridePendingTransition is called right after the start call, so
				// Login slides in from the bottom while the current screen holds still.
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					Fragment MainFreshxerListfragment = new MainFreshxerList();
					replaceSlideFragment(MainFreshxerListfragment);
				}
				break;
			case R.id.main_nearme:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					Fragment MainNearestListfragment = new MainNearestList();
					replaceSlideFragment(MainNearestListfragment);
				}
				break;
			case R.id.main_following:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					Fragment MainFollowingListExchangefragment = new MainFollowingListExchange();
					// Following and popular go through the exchange variant of the container's
					// replace call. The other lists use the plain slide replace.
					replaceSlideExchangeFragment(MainFollowingListExchangefragment);
				}
				break;
			case R.id.main_popular:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					Fragment MainPopularListExchangefragment = new MainPopularListExchange();
					replaceSlideExchangeFragment(MainPopularListExchangefragment);
				}
				break;
			case R.id.main_hashtag:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					Fragment MainHashtagListfragment = new MainHashtagList();
					replaceSlideFragment(MainHashtagListfragment);
				}
				break;
			case R.id.main_search:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{					
					Fragment mainsearchfragment = new MainSearch();
					// The only push that passes a tag, "MainSearch", to the container along with
					// the fragment.
					replaceSlideFragmentTag(mainsearchfragment, "MainSearch");
				}
				break;
			case R.id.main_qna:
				if (mIsMember == false){
					Intent intent = new Intent(mContext, Login.class);
					startActivityForResult(intent, LOGIN_RESULT);
					getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
				}else{
					// Q&A is an activity, not a fragment: the page address travels in the "url"
					// extra and the screen slides in from the right.
					Intent intent = new Intent(mContext, WebConnActivity.class);
					intent.putExtra("url", "http://www.photoapp.example/mobile/event3");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				}
				break;
			// Reached by the background layout, whose id has no case of its own.
			default:
				((BaseContainerFragment)getParentFragment()).popFragment();
				break;
			}
			
		}
	};        		
		
	/**
	 * Each helper casts getParentFragment() to BaseContainerFragment. That throws
	 * ClassCastException if this fragment is hosted by any other parent, and NullPointerException
	 * if it has no parent.
	 */
	private void replaceSlideFragment(Fragment fragment) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
	}
	
	/**
	 * Used for the following and popular lists.
	 */
	private void replaceSlideExchangeFragment(Fragment fragment){		
		((BaseContainerFragment)getParentFragment()).replaceSlideExchangeFragment(fragment, true);
	}
	/**
	 * Same as replaceSlideFragment, but also forwards the caller's tag.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag) {
		((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
	
}
