/*
 * Shows a member's profile page inside a parent container fragment, covering both the signed-in
 * user's own page and another member's page. onCreateView reads the viewed member's id and nick
 * from the arguments, builds the grid and its header, then starts three asynchronous posts: a
 * location update, the profile read, and (through the callbacks) two list reads. Each WNHttpPost
 * reports back through one OnLoadCompleted listener, which parses JSON on the calling thread and
 * posts UI work with runOnUiThread. The chain runs readProfile, then readFHArticle, then
 * readArticle, and later pages come from grid scrolling. Header buttons lead to follow, swap,
 * video-chat and navigation actions, and crop results arrive in onActivityResult.
 */
package com.jaldarix.selfiex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only as a child of a BaseContainerFragment: back, navigation and the signed-out path all
 * cast getParentFragment() to that type, so hosting it anywhere else fails at the cast.
 */
public class ProfileView extends Fragment {

    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Button mBtnBack, mBtnMobileWeb;
    private Button mBtnSwapped, mBtnLikes, mBtnFollowers, mBtnFollowing;
    private ImageView mBtnVip, mBtnAlbum, mBtnCart;
    private LinearLayout mLayBtnProfileMe, mLayBtnProfileOther, mBtnIntroProfileView;
    private Button mBtnVC, mBtnProfileSelfieswaprequest, mBtnProfileSelfieswaprequested,
            mBtnProfileSelfieswaprequestaccept, mBtnProfileFollow, mBtnProfileFollowing,
            mBtnProfileChange, mBtnProfileSettings, mBtnProfileWho;

    /**
     * Grid of photo cells with the profile header attached as a header view; mArticle is the one
     * list the adapter reads, filled first by the face-history list and then by the selfie pages.
     */
    private GridViewWithHeaderAndFooter mGrdArticle;
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;
    private ImageView mImgPhoto;
    private TextView mTxtCountry, mTxtIntroduce, mTxtAlert, mTxtVCRemainTime;
    private TextView mTxtMobileWebGuide, mTxtMobileWebUrl;
    private ProgressBar mProgressbar;

    /**
     * Size for the round profile photo, taken from WNUtility.DPFromPixel for 125; it is applied as
     * LinearLayout params each time a profile load succeeds.
     */
    private int mPWidth, mPHeight;
    /**
     * mLCDWidth is a third of the screen width and mLCDHeight the full height, both set in
     * onCreateView; the other code shown does not read them.
     */
    private int mLCDWidth, mLCDHeight;
    /**
     * Side of each square grid cell: a third of the screen width, so a 1080-pixel-wide display
     * gives 360 by 360 cells and three fit across a row.
     */
    private int mIVWidth, mIVHeight;
    /**
     * Read modes stored in mReadMode by readFHArticle and readArticle. READ and REFRESH ask for
     * page 1, MORE asks for the next page, and NONE is the value before any read starts.
     */
    private final int MODE_NONE = 99, MODE_READ = 0;
    private final int MODE_READ_REFRESH = 1, MODE_READ_MORE = 2;
    /**
     * Shared by both list callbacks: onReadArticleComplete uses it to choose between prepending
     * (refresh) and appending, and to hide the bottom progress bar after a load-more.
     */
    private int mReadMode = MODE_NONE;
    /**
     * Request codes that onActivityResult switches on; the camera and gallery codes lead to a crop
     * request, and the three crop codes lead to the screen that uses the cropped file.
     */
    private final int SELFIESWAP_FROM_CAMERA = 10, PHOTO_FROM_CAMERA = 11;
    private final int PHOTO_FROM_GALLERY = 12, CROP_FROM_CAMERA = 13;
    private final int SELFIESWAP_CROP_FROM_CAMERA = 14, SELFIESWAPACCEPT_FROM_CAMERA = 15;
    private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;

    /**
     * Signed-in member id and access key, split out of WNUtility.getAccessKey; every connect call
     * sends them along with its own parameters.
     */
    private String mID = null, mAccessKey = null;
    private String mName = null, mMobileWeb = "";
    private String mErrMsg;
    /**
     * Outcome flag shared by all requests. Each request method sets it to false before connecting,
     * and the matching callback sets it to true only when the reply has code 0 and parses.
     */
    private boolean mRet = false;
    /**
     * Created in onCreateView and replaced on every readProfile call; addFollow and addFollowing
     * reuse whichever instance is current and only swap its listener.
     */
    private WNHttpPost mHttpPost;
    private Thread mThread = null;   //스레드 변수를 만든다

    /**
     * Title text and the name passed to video chat and swap dialogs. It starts from the "nick"
     * argument and is replaced by the decoded name after each successful profile read.
     */
    private String mProfileName = "Selfie X";

    /**
     * mPostParam is cleared and refilled by every request except readProfile, which has its own
     * map, so a profile refresh does not overwrite the parameters of a list or follow request in
     * flight.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mPostParam_profile = new HashMap<String, String>();
    /**
     * The one "please wait" dialog; startProgressbar creates it only while this is null, and
     * stopProgressbar or a user cancel sets it back to null.
     */
    private ProgressDialog mProgDlg = null;

    private Context mContext;
    private SharedPreferences mPref;

    /**
     * Set before a load-more request and cleared when a list callback finishes, so the scroll
     * listener starts at most one page request at a time.
     */
    boolean mIsLoading = false;
    /**
     * Starts true, which keeps scroll paging off until a list reply sets it from "b_end"; replies
     * with empty lists leave it unchanged.
     */
    private boolean mIsEnd = true;
    /**
     * True when the signed-in id equals the viewed id; the view code makes the same check again by
     * comparing mID and mOTHERID directly.
     */
    private boolean mIsOwner = false;
    /**
     * Last page number reported by the server; a load-more asks for this plus one.
     */
    private int mCurrentPage = 0;
    private String mOTHERID = null;

    /**
     * Decoded profile fields as strings, keyed by name, filled on the network thread and read in
     * the UI runnable of the same callback.
     */
    private HashMap<String, String> mProfileMap = new HashMap<String, String>();
    /**
     * mUpdateMap holds the reaction badge and VIP flag from the location update; mVideoChatMap
     * holds the "check" value from the video-chat check.
     */
    private HashMap<String, String> mUpdateMap = new HashMap<String, String>();
    private HashMap<String, String> mVCMap = new HashMap<String, String>();
    private HashMap<String, String> mVideoChatMap = new HashMap<String, String>();

    SwipeRefreshLayout mPullRefreshScrollView;

    /**
     * Set true once onCreateView finds a stored access key; while it is false, onButtonClick sends
     * every click except imgProfile to the login screen.
     */
    private boolean mIsMember = false;

    /**
     * Secret-album flag from the profile status, forwarded to the reaction list; it stays "N"
     * until a profile read succeeds.
     */
    private String mSecretAlbum = "N";

    /**
     * File location shared by the photo, crop and swap steps; the crop intent writes its output
     * back to this same URI, and the crop result cases read the file from its path.
     */
    private Uri mPhotoUri = null;

    /**
     * mReactionBadge and mDisplay are copied from mUpdateMap on the UI thread and decide the album
     * icon and whether the VIP icon shows.
     */
    private String mReactionBadge = "false";
    private String mDisplay = "N";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_view, container, false);

        // Sends a screen-view hit through the application's Google Analytics tracker before any
        // other setup work.
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("ProfileView");
        t.send(new HitBuilders.AppViewBuilder().build());

        mOTHERID = null;
        mProfileName = null;

        // The arguments must carry "fid" (the viewed member id) and "nick" (the initial title). A
        // missing bundle would fail here, before the access-key check.
        Bundle bundle = getArguments();
        mOTHERID = bundle.getString("fid");
        mProfileName = bundle.getString("nick");

        mContext = getActivity();
        mHttpPost = new WNHttpPost(getActivity());
        mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
        mPref.edit();

        // With no stored key the login screen opens and this fragment pops itself. The view is
        // returned with no listeners wired and no requests started.
        String sKey = WNUtility.getAccessKey(getActivity());
        if (sKey == null) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            ((BaseContainerFragment) getParentFragment()).popFragment();
            return view;
        }

        // The stored key is comma-separated: field 0 is the member id, field 1 the access key and
        // field 3 the name, so it needs at least four fields for aUI[3] to exist.
        String[] aUI = sKey.split(",");
        mID = aUI[0];
        mAccessKey = aUI[1];
        mName = aUI[3];

        mIsMember = true;

        if(mID.equals(mOTHERID)) {
            mIsOwner = true;
        }

        mPullRefreshScrollView = (SwipeRefreshLayout) view.findViewById(R.id.main_scroll);
        // Pull-to-refresh re-runs the whole chain from the profile read; the spinner is stopped in
        // the face-history callback, or in the profile callback if that read fails.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                readProfile(mOTHERID);
            }
        });

        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        mTxtTitle.setText(mProfileName);

        mBtnCart = (ImageView)view.findViewById(R.id.btnCart);
        mBtnVip = (ImageView)view.findViewById(R.id.btnVip);
        mBtnAlbum = (ImageView)view.findViewById(R.id.btnAlbum);
        mBtnBack = (Button)view.findViewById(R.id.btnBack);

        mGrdArticle = (GridViewWithHeaderAndFooter) view.findViewById(R.id.grdNews);

        //헤더를 달아준다.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.profile_view_header, null);
        mImgPhoto = (ImageView) header.findViewById(R.id.imgPhoto);
        mLayBtnProfileMe = (LinearLayout) header.findViewById(R.id.LayBtnProfileMe);
        mLayBtnProfileOther = (LinearLayout) header.findViewById(R.id.LayBtnProfileOther);
        mBtnVC = (Button) header.findViewById(R.id.btnVC);
        mBtnVC.setOnClickListener(onButtonClick);
        mBtnProfileSelfieswaprequest = (Button) header.findViewById(R.id.btnProfileSelfieswaprequest);
        mBtnProfileSelfieswaprequest.setOnClickListener(onButtonClick);
        mBtnProfileSelfieswaprequested = (Button) header.findViewById(R.id.btnProfileSelfieswaprequested);
        mBtnProfileSelfieswaprequested.setOnClickListener(onButtonClick);
        mBtnProfileSelfieswaprequestaccept = (Button) header.findViewById(R.id.btnProfileSelfieswaprequestaccept);
        mBtnProfileSelfieswaprequestaccept.setOnClickListener(onButtonClick);
        mBtnProfileFollow = (Button) header.findViewById(R.id.btnProfileFollow);
        mBtnProfileFollow.setOnClickListener(onButtonClick);
        mBtnProfileFollowing = (Button) header.findViewById(R.id.btnProfileFollowing);
        mBtnProfileFollowing.setOnClickListener(onButtonClick);
        mBtnProfileChange = (Button) header.findViewById(R.id.btnProfileChange);
        mBtnProfileSettings = (Button) header.findViewById(R.id.btnProfileSettings);
        mBtnProfileWho = (Button) header.findViewById(R.id.btnProfileWho);

        mTxtCountry = (TextView) header.findViewById(R.id.txtCountry);
        mTxtAlert = (TextView) header.findViewById(R.id.txtAlert);
        mTxtIntroduce = (TextView) header.findViewById(R.id.txtIntroduce);
        mTxtVCRemainTime = (TextView) header.findViewById(R.id.txtVCRemainTime);

        mTxtMobileWebGuide = (TextView) header.findViewById(R.id.txtMobileWebGuide);
        mTxtMobileWebUrl = (TextView) header.findViewById(R.id.txtMobileWebUrl);
        mBtnMobileWeb = (Button) header.findViewById(R.id.btnMobileWeb);
        mBtnMobileWeb.setOnClickListener(onButtonClick);

        mBtnSwapped = (Button) header.findViewById(R.id.btnSwapped);
        mBtnSwapped.setVisibility(View.VISIBLE);
        mBtnSwapped.setOnClickListener(onButtonClick);
        mBtnLikes = (Button) header.findViewById(R.id.btnLikes);
        mBtnLikes.setVisibility(View.VISIBLE);
        mBtnLikes.setOnClickListener(onButtonClick);
        mBtnFollowers = (Button) header.findViewById(R.id.btnFollowers);
        mBtnFollowers.setVisibility(View.VISIBLE);
        mBtnFollowers.setOnClickListener(onButtonClick);
        mBtnFollowing = (Button) header.findViewById(R.id.btnFollowing);
        mBtnFollowing.setVisibility(View.VISIBLE);
        mBtnFollowing.setOnClickListener(onButtonClick);

        // The header is attached before setAdapter is called further down.
        mGrdArticle.addHeaderView(header);

        // The screen width is divided by three for both mLCDWidth and the cell size, matching a
        // three-column grid.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLCDWidth = dm.widthPixels / 3;
        mLCDHeight = dm.heightPixels;

        mPWidth = WNUtility.DPFromPixel(mContext, 125);
        mPHeight = WNUtility.DPFromPixel(mContext, 125);

        mIVWidth = dm.widthPixels / 3;
        mIVHeight = dm.widthPixels / 3;

        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mProgressbar.setVisibility(View.GONE);

        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(getActivity(), R.layout.profileview_list_cell, mArticle);
        mGrdArticle.setAdapter(mAdapter);
        mGrdArticle.setOnScrollListener(OnGridScroll);

        // Own profile shows cart, album, edit, settings, who-saw, the remaining video-chat time
        // and the mobile-web link, and hides back. Another member's profile, or an empty signed-in
        // id, shows the action row and the back button instead.
        if(mID != null && mID.length() > 0) {
            if (mID.equals(mOTHERID)) {
                mBtnCart.setVisibility(View.VISIBLE);
                mBtnAlbum.setVisibility(View.VISIBLE);

                mBtnCart.setOnClickListener(onButtonClick);
                mBtnVip.setOnClickListener(onButtonClick);
                mBtnAlbum.setOnClickListener(onButtonClick);

                mBtnBack.setVisibility(View.GONE);

                mLayBtnProfileMe.setVisibility(View.VISIBLE);
                mLayBtnProfileOther.setVisibility(View.GONE);
                mBtnProfileChange.setOnClickListener(onButtonClick);
                mBtnProfileSettings.setOnClickListener(onButtonClick);

                mBtnProfileWho.setOnClickListener(onButtonClick);

                mTxtVCRemainTime.setVisibility(View.VISIBLE);

                mTxtMobileWebGuide.setVisibility(View.VISIBLE);
                mBtnMobileWeb.setVisibility(View.VISIBLE);
                mTxtMobileWebUrl.setVisibility(View.VISIBLE);
            } else {
                mLayBtnProfileMe.setVisibility(View.GONE);
                mLayBtnProfileOther.setVisibility(View.VISIBLE);
                mBtnMobileWeb.setVisibility(View.GONE);

                mBtnBack.setVisibility(View.VISIBLE);
                mBtnBack.setOnClickListener(onButtonClick);
            }
        } else {
            mLayBtnProfileMe.setVisibility(View.GONE);
            mLayBtnProfileOther.setVisibility(View.VISIBLE);
            mBtnMobileWeb.setVisibility(View.GONE);

            mBtnBack.setVisibility(View.VISIBLE);
            mBtnBack.setOnClickListener(onButtonClick);
        }

        // The dialog opened here stays up across the location update and the profile read, and
        // closes when a profile read fails or when the selfie list callback finishes.
        startProgressbar();

        // Two posts are started one after the other without waiting; their callbacks may finish in
        // either order, and both write the shared mRet and mErrMsg.
        gpsupdate();

        readProfile(mOTHERID);

        return view;
    }

    /**
     * Routes every header and title click. Navigation targets receive the viewed id as "fid" when
     * they list that member's data. Follow and video-chat actions show the wait dialog before
     * their request starts, and their callbacks close it.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // mIsMember is false only when onCreateView left early, and in that case no listener
            // is registered; imgProfile is exempt from the login redirect.
            if(!mIsMember && v.getId() != R.id.imgProfile){
                WNUtility.removeAllActivity();

                Intent login = new Intent(mContext, Login.class);
                startActivity(login);

            } else {

                switch(v.getId()) {

                    case R.id.btnBack:
                        ((BaseContainerFragment)getParentFragment()).popFragment();
                        break;
                    case R.id.btnCart:
                        Fragment PremiumServicefragment = new PremiumService();
                        replaceSlideFragment(PremiumServicefragment);
                        break;
                    case R.id.btnVip:
                        Fragment VipListfragment = new VipList();
                        replaceSlideFragment(VipListfragment);
                        break;
                    case R.id.btnAlbum:
                        Fragment ReactionListfragment = new ReactionList();
                        Bundle ReactionListbundle = new Bundle();

                        ReactionListbundle.putString("SecretAlbum", mSecretAlbum);
                        ReactionListfragment.setArguments(ReactionListbundle);
                        replaceSlideFragment(ReactionListfragment);
                        break;
                    // Request and accept both run the same server check; the reply decides whether
                    // a new request, an accept, or a payment or selfie prompt follows.
                    case R.id.btnProfileSelfieswaprequest:
                        SelfieswapCheck();
                        break;
                    case R.id.btnProfileSelfieswaprequestaccept:
                        SelfieswapCheck();
                        break;
                    // Registers a follow; changeButtonState(4) resets the follow button background
                    // at once, and onAddFollowComplete swaps in the Following button when the
                    // server agrees.
                    case R.id.btnProfileFollow:
                        startProgressbar();
                        addFollow();
                        changeButtonState(4);
                        break;
                    // Tapping Following removes the follow through the unregister call;
                    // onAddFollowingComplete shows the Follow button again when the reply
                    // succeeds.
                    case R.id.btnProfileFollowing:
                        startProgressbar();
                        addFollowing();
                        changeButtonState(5);
                        break;
                    case R.id.btnVC:
                        startProgressbar();
                        VideoChatRequest();
                        break;
                    case R.id.btnProfileChange:
                        Fragment profilefragment = new Profile();
                        replaceSlideReplaceFragmentTag(profilefragment, "Profile");
                        break;
                    case R.id.btnProfileSettings:
                        Fragment settingfragment = new Setting();
                        replaceSlideFragmentTag(settingfragment, "Setting");
                        break;
                    case R.id.btnProfileWho:
                        Fragment whosawfragment = new WhoSaw();
                        replaceSlideFragment(whosawfragment);
                        break;
                    // Copies the stored mobile-web address, set only by a successful own-profile
                    // read and empty before that, to the clipboard and confirms with a toast.
                    case R.id.btnMobileWeb: {
                        String url = mMobileWeb;

                        ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clip.setText(url);

                        Toast.makeText(getActivity(), getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
                    }
                    break;
                    case R.id.btnSwapped: {
                        Fragment swappedfragment = new Swapped();
                        Bundle swappedbundle = new Bundle();

                        swappedbundle.putString("fid", mOTHERID);
                        swappedfragment.setArguments(swappedbundle);
                        replaceSlideFragment(swappedfragment);
                    }
                    break;
                    case R.id.btnLikes: {
                        Fragment likesfragment = new Likes();
                        Bundle likesbundle = new Bundle();

                        likesbundle.putString("fid", mOTHERID);
                        likesfragment.setArguments(likesbundle);
                        replaceSlideFragment(likesfragment);
                    }
                    break;
                    case R.id.btnFollowers: {
                        Fragment followersfragment = new Followers();
                        Bundle followersbundle = new Bundle();

                        followersbundle.putString("fid", mOTHERID);
                        followersfragment.setArguments(followersbundle);
                        replaceSlideFragment(followersfragment);
                    }
                    break;
                    case R.id.btnFollowing: {
                        Fragment followingfragment = new Following();
                        Bundle followingbundle = new Bundle();

                        followingbundle.putString("fid", mOTHERID);
                        followingfragment.setArguments(followingbundle);
                        replaceSlideFragment(followingfragment);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Handles the location-update reply, whose extra fields refresh the reaction badge and VIP
     * icon. Only the own profile reacts: a "true" badge swaps the album icon, and the VIP icon
     * shows only for "Y".
     */
    WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        //Success
                        mRet = true;

                        // The boolean becomes "true" or "false"; a missing key throws
                        // JSONException, which skips the VIP parse as well and leaves mUpdateMap
                        // unchanged.
                        String sReactionBadge = String.valueOf(json.getBoolean("reaction_badge"));
                        mUpdateMap.put("ReactionBadge", sReactionBadge);

                        // The VIP flag defaults to "N" when the key is missing or holds the JSON
                        // null text, and otherwise it is URL-decoded.
                        String sDisplay = "N";
                        if(json.has("is_vip")) {
                            sDisplay = json.getString("is_vip");
                            if(!sDisplay.equals("null")){
                                sDisplay = URLDecoder.decode(sDisplay);
                            } else {
                                sDisplay="N";
                            }
                        }
                        mUpdateMap.put("vip", sDisplay);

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

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // Reads the map even after a failed reply. If a key was never stored it yields
                    // null, the equals checks are false, the album icon stays as it is and the VIP
                    // icon is hidden.
                    mReactionBadge = mUpdateMap.get("ReactionBadge");
                    mDisplay = mUpdateMap.get("vip");

                    if(mID != null && mID.length() > 0) {
                        if (mID.equals(mOTHERID)) {
                            if("true".equals(mReactionBadge)){
                                mBtnAlbum.setImageResource(R.drawable.reaction_new_my_page);
                            }

                            if("Y".equals(mDisplay)){
                                mBtnVip.setVisibility(View.VISIBLE);
                            } else {
                                mBtnVip.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles the video-chat check. On code 0 it stores "check" and sets mRet. On the UI thread it
     * closes the wait dialog, then either opens the publish screen or shows a dialog saying the
     * member is unavailable.
     */
    WNHttpPost.OnLoadCompleted onVideoChatCheckComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        String sCheck = json.getString("check");
                        mVideoChatMap.put("check", sCheck);

                        //Success
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    stopProgressbar();

                    // A failed transport leaves mErrMsg as it was, so the toast falls back to the
                    // generic error string if VideoChatRequest cleared the message and nothing set
                    // it since.
                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {

                        String sCheck = mVideoChatMap.get("check");

                        // "Y" opens PublishActivity with the viewed id and name; any other value
                        // formats vc_someone_else with mProfileName into an OK-only dialog.
                        if(sCheck.equals("Y")){
                            Intent intent = new Intent(mContext, PublishActivity.class);
                            intent.putExtra("mem_id", mOTHERID);
                            intent.putExtra("mem_name", mProfileName);
                            startActivity(intent);

                            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                        } else {
                            String msg = String.format(getString(R.string.vc_someone_else), mProfileName);

                            showVCCheckDialog(msg, false);
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles the swap check in two steps. It first syncs the three swap buttons for another
     * member's page, then chooses a prompt from the selfie flag, the payment flag and
     * swapped_check.
     */
    WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {
            // Defaults apply when swapped_check is absent: the selfie flag stays "N", so a
            // successful reply without that key leads to the no-selfie alert.
            String selfieswapCheckSelfie = "N";
            String selfieswapCheckPayment = "N";
            String selfieswapCheck = "0";

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        if(json.has("swapped_check")) {
                            selfieswapCheckSelfie = json.getString("is_selfie");
                            selfieswapCheckPayment = json.getString("is_payment");
                            selfieswapCheck = json.getString("swapped_check");

                        }

                        //Success
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
            final String bSelfieswapCheckPayment = selfieswapCheckPayment;
            final String bSelfieswapCheck = selfieswapCheck;

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if(mID == null || mID.length() <= 0 || !mID.equals(mOTHERID)) {
                            // Button states by swapped_check: "1" shows the requested button, "0"
                            // the request button, "2" the accept button; any other value leaves
                            // the buttons as they are.
                            if (bSelfieswapCheck.equals("1")) {
                                mBtnProfileSelfieswaprequest.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequested.setBackgroundResource(R.drawable.round_button_ing);
                                mBtnProfileSelfieswaprequested.setVisibility(View.VISIBLE);
                            } else if (bSelfieswapCheck.equals("0")) {
                                mBtnProfileSelfieswaprequested.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequest.setBackgroundResource(R.drawable.round_button_r);
                                mBtnProfileSelfieswaprequest.setVisibility(View.VISIBLE);
                            } else if (bSelfieswapCheck.equals("2")) {
                                mBtnProfileSelfieswaprequest.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequested.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setBackgroundResource(R.drawable.round_button_accept);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.VISIBLE);
                            }
                        }

                        // Example trace: selfie "Y", payment "Y", check "0" with the don't-show
                        // preference set starts the swap camera directly, and without the
                        // preference it shows the request alert. Check "1" with both flags "Y"
                        // shows no prompt.
                        if (bSelfieswapCheckSelfie.equals("N")) {
                            String msg = getString(R.string.selfieswap_request_no_selfie);

                            showSelfieswapNoSelfieAlert(msg, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")) {
                            String msg = getString(R.string.selfieswap_request_no_payment);

                            showSelfieswapNoPaymentAlert(msg, false);
                        } else if (bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y")
                                && !bSelfieswapCheck.equals("1")) {

                            if (bSelfieswapCheck.equals("0")) {
                                boolean bUpdateSwapmessage = mPref.getBoolean("b_swapmessagedontshow_update", false);

                                if (bUpdateSwapmessage) {
                                    SelfieswapStart();
                                } else {
                                    String msg = getString(R.string.selfieswap_request_alert);

                                    showSelfieswapAlert(msg, false);
                                }
                            } else if (bSelfieswapCheck.equals("2")) {
                                String msg = String.format(getString(R.string.selfieswap_request_accept_alert), mProfileName);

                                showSelfieswapAcceptAlert(msg, false);
                            }
                        }
                    }
                }
            });
        }
    };


    /**
     * Posts the location values saved in preferences; a key that was never saved is sent as an
     * empty string. The boolean returned is mRet as it stands right after connect, and
     * onGpsUpdateComplete handles the reply.
     */
    private boolean gpsupdate() {
        WNHttpPost httpPost2 = new WNHttpPost(mContext);
        httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();

        String longit;
        String latit;
        String localcode;
        String country;
        String city;


        longit = mPref.getString("longit","");
        latit = mPref.getString("latit","");
        localcode = mPref.getString("localcode","");
        country = mPref.getString("country","");
        city = mPref.getString("city","");

        mPostParam.put("longit", longit);
        mPostParam.put("latit", latit);
        mPostParam.put("localcode", localcode);
        mPostParam.put("country", country);
        mPostParam.put("city", city);
        httpPost2.connect(mID, mAccessKey, "https://api.photoapp.example/user/gps_update", mPostParam);

        return mRet;
    }

    /**
     * Continues the photo flows. Gallery and camera results are cropped to a 300 by 300 square
     * written back to mPhotoUri. Each crop result then opens the write, swap-request or
     * swap-accept screen with the cropped file path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        super.onActivityResult(requestCode, resultCode, data);

        mPref.edit();

        switch (requestCode) {
            // A gallery pick copies the chosen image to a new crop file from WNUtility, so the
            // crop writes to that copy. There is no break, so control falls through into the
            // camera case, which starts the crop.
            case PHOTO_FROM_GALLERY:
                if (data != null) {
                    mPhotoUri = data.getData();

                    File original_file = getImageFile(mPhotoUri);
                    mPhotoUri = WNUtility.createSaveCropFile();

                    File cpoy_file = new File(mPhotoUri.getPath());
                    WNUtility.copyFile(original_file, cpoy_file);
                }
                // falls through to crop the copied image

            case PHOTO_FROM_CAMERA:
                // mPhotoUri is null when the gallery returned no data and no earlier step set it;
                // a toast is shown and no crop starts.
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mPhotoUri, "image/*");

                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, CROP_FROM_CAMERA);
                }
                break;

            // Reads mPhotoUri without a null check, so this case relies on the crop having been
            // started from a case that set it. The decoded bitmap is only logged.
            case CROP_FROM_CAMERA:
                String sphoto_path = mPhotoUri.getPath();
                Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);

                WNUtility.log("path : " + sphoto_path);
                WNUtility.log("photo : " + sphoto);

                Intent itm = new Intent(mContext, SelfieWrite.class);
                itm.putExtra("crop_path", sphoto_path);
                startActivity(itm);
                break;

            case SELFIESWAP_FROM_CAMERA:
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mPhotoUri, "image/*");

                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);
                }
                break;

            case SELFIESWAPACCEPT_FROM_CAMERA:
                if (mPhotoUri == null) {
                    Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mPhotoUri, "image/*");

                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, SELFIESWAPACCEPT_CROP_FROM_CAMERA);
                }
                break;

            // swap_order "1" marks the requester side for SwapRequest, while the accept case below
            // passes "2" to SwapAccept; both also carry the viewed member id.
            case SELFIESWAP_CROP_FROM_CAMERA:
                String photo_path = mPhotoUri.getPath();
                Bitmap photo = BitmapFactory.decodeFile(photo_path);

                WNUtility.log("path : " + photo_path);
                WNUtility.log("photo : " + photo);

                Intent it = new Intent(mContext, SwapRequest.class);
                it.putExtra("crop_path", photo_path);
                it.putExtra("fid", mOTHERID);
                it.putExtra("swap_order", "1");
                startActivity(it);
                break;

            case SELFIESWAPACCEPT_CROP_FROM_CAMERA:
                String photo_paths = mPhotoUri.getPath();
                Bitmap photos = BitmapFactory.decodeFile(photo_paths);

                WNUtility.log("path : " + photo_paths);
                WNUtility.log("photo : " + photos);

                Intent its = new Intent(mContext, SwapAccept.class);
                its.putExtra("crop_path", photo_paths);
                its.putExtra("fid", mOTHERID);
                its.putExtra("swap_order", "2");
                startActivity(its);
                break;
        }
    }

    /**
     * Finds the file path behind a content URI by reading the MediaStore DATA column. A null URI
     * queries all external images newest-first, so the first row is the most recently modified
     * image, and no rows gives null.
     */
    private File getImageFile(Uri uri) {
        String[] projection = new String[]{MediaStore.Images.Media.DATA};

        if(uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        // The cursor is closed on every return path: the empty-result branch closes it before
        // returning null, and the path is read before the close below.
        Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if(mCursor == null || mCursor.getCount() < 1) {
            if (mCursor != null) {
                mCursor.close();
            }
            return null; // no cursor or no record
        }

        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        return new File(path);
    }

    /**
     * Asks the server whether the viewed member can take a video chat; the reply goes to
     * onVideoChatCheckComplete, which also closes the dialog opened by the click handler.
     */
    private boolean VideoChatRequest() {
        mRet = false;
        mErrMsg = null;

        WNHttpPost httpPost13 = new WNHttpPost(mContext);
        httpPost13.setOnLoadCompleteListener(onVideoChatCheckComplete);

        mPostParam.clear();
        mPostParam.put("mem_id", mOTHERID);
        httpPost13.connect(mID, mAccessKey, "https://api.photoapp.example/opentok/vc_check", mPostParam);

        return mRet;
    }


    /**
     * One-button dialog whose only action is dismiss; the exit flag is not read here.
     */
    private void showVCCheckDialog(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }



    /**
     * Posts the viewed id to the swap-check endpoint; onSelfieswapCheckComplete both refreshes the
     * swap buttons and decides which swap prompt to show.
     */
    private boolean SelfieswapCheck() {
        mRet = false;
        mErrMsg = null;

        WNHttpPost httpPosts = new WNHttpPost(mContext);
        httpPosts.setOnLoadCompleteListener(onSelfieswapCheckComplete);

        mPostParam.clear();
        mPostParam.put("mem_id", mOTHERID);
        httpPosts.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/swapped_check", mPostParam);

        return mRet;
    }


    /**
     * Tells the user a selfie is needed first; OK opens the bottom camera screen sliding up from
     * the bottom.
     */
    private void showSelfieswapNoSelfieAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setMessage(str);
        builder.setPositiveButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(mContext, BottomCamera.class);
                        startActivity(intent);

                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    }
                });
        builder.create().show();
    }

    /**
     * Payment prompt with three choices: close, the premium purchase screen, or the VIP purchase
     * screen.
     */
    private void showSelfieswapNoPaymentAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setMessage(str);

        builder.setNegativeButton(getString(R.string.global_popup_close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(getString(R.string.global_popup_premium),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(mContext, PremiumPurchaseActivity.class);
                        startActivity(intent);

                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);

                    }
                });
        builder.setPositiveButton(getString(R.string.global_popup_vip),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(mContext, VipPurchaseActivity.class);
                        startActivity(intent);

                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                    }
                });
        builder.create().show();
    }

    /**
     * Opens the swap camera as the requester (swap_order "1") for the viewed member.
     */
    private void SelfieswapStart() {
        Intent intent = new Intent(mContext, SwapCamera.class);
        intent.putExtra("fid", mOTHERID);
        intent.putExtra("swap_order", "1");
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * Both buttons start the swap camera. The positive button also saves
     * "b_swapmessagedontshow_update", so later checks with swapped_check "0" go straight to
     * SelfieswapStart without this alert.
     */
    private void showSelfieswapAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SelfieswapStart();

                        if (exit) {
                            getActivity().finish();
                        }
                    }
                });

        builder.setPositiveButton(getString(R.string.selfieswap_request_alert_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putBoolean("b_swapmessagedontshow_update", true);
                        editor.commit();

                        SelfieswapStart();

                        if (exit) {
                            getActivity().finish();
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * Same camera as SelfieswapStart, but swap_order "2" marks the accepting side.
     */
    private void SelfieswapAcceptStart() {
        Intent intent = new Intent(mContext, SwapCamera.class);
        intent.putExtra("fid", mOTHERID);
        intent.putExtra("swap_order", "2");
        startActivity(intent);

        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
    }

    /**
     * Shown when swapped_check is "2"; OK opens the camera on the accepting side, and exit, when
     * true, also finishes the host activity.
     */
    private void showSelfieswapAcceptAlert(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SelfieswapAcceptStart();

                        if (exit) {
                            getActivity().finish();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Resets one button's background by code: 1 request, 2 requested, 3 accept, 4 follow, 5
     * following. The default is written first but still runs only for other values, and it resets
     * both the request and follow buttons.
     */
    private void changeButtonState(int type) {
        switch (type){
            default:
                mBtnProfileSelfieswaprequest.setBackgroundResource(R.drawable.round_button_r);
                mBtnProfileFollow.setBackgroundResource(R.drawable.round_button_b);
                break;

            case 1:
                mBtnProfileSelfieswaprequest.setBackgroundResource(R.drawable.round_button_r);
                break;

            case 2:
                mBtnProfileSelfieswaprequested.setBackgroundResource(R.drawable.round_button_ing);
                break;

            case 3:
                mBtnProfileSelfieswaprequestaccept.setBackgroundResource(R.drawable.round_button_accept);
                break;

            case 4:
                mBtnProfileFollow.setBackgroundResource(R.drawable.round_button_b);
                break;

            case 5:
                mBtnProfileFollowing.setBackgroundResource(R.drawable.round_button_b_over);
                break;
        }
    }






    /**
     * Pages the selfie list when scrolling stops. Nothing happens while a load is running, after
     * the last page, or on an empty grid. Example: with 30 items, a last visible position of 29 or
     * more starts a MODE_READ_MORE read.
     */
    private AbsListView.OnScrollListener OnGridScroll = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView list, int scrollState) {
            if (mIsLoading) {
                return;
            }
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (mIsEnd) {
                        return;
                    }

                    int cnt = mAdapter.getCount();
                    if (cnt > 0 && mGrdArticle.getLastVisiblePosition() >= cnt - 1) {
                        mIsLoading = true;
                        readArticle(mOTHERID, MODE_READ_MORE);
                    }
                    break;
            }
        }

        public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Handles the face-history list, the first list after a profile read. It clears mArticle and
     * queues each item to be appended on the UI thread. It then re-enables paging, stops the
     * refresh spinner and always chains into readArticle with MODE_READ, whatever the reply was.
     */
    WNHttpPost.OnLoadCompleted onReadFHArticleComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        // The clear runs on the callback thread while the adds are posted to the
                        // UI thread, so the cleared list shows only the new items once the queued
                        // adds run.
                        mArticle.clear();

                        JSONArray jArr = new JSONArray(json.getString("facehistory_list"));
                        int nCnt = jArr.length();
                        // An empty list counts as success with the no-list message stored, and the
                        // page counters are left unchanged.
                        if (nCnt < 1){
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i = 0; i < nCnt; i++) {

                                // Numeric fields become strings; "null" text for name or image
                                // becomes an empty string. A real image path is decoded and passed
                                // to convertPicPath with 200.
                                String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));

                                String sName = jArr.getJSONObject(i).getString("name");
                                if (!sName.equals("null")) {
                                    sName = URLDecoder.decode(sName);
                                } else {
                                    sName = "";
                                }

                                String sPhoto = jArr.getJSONObject(i).getString("image");
                                if (!sPhoto.equals("null")) {
                                    sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
                                } else {
                                    sPhoto = "";
                                }

                                String sPid = String.valueOf(jArr.getJSONObject(i).getInt("photo_id"));
                                String sKind = String.valueOf(jArr.getJSONObject(i).getInt("kind"));
                                String sLikes = String.valueOf(jArr.getJSONObject(i).getInt("likes"));

                                final Article item = new Article(sId, sName, sPhoto, sPid, sKind, sLikes);

                                // If the fragment has been detached, the callback returns in the
                                // middle of the loop and skips the page update and the chained
                                // selfie read.
                                if(getActivity() == null) {
                                    return;
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        mArticle.add(item);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");

                            //Success
                            mRet = true;
                        }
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

            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mIsLoading = false;
                    mAdapter.notifyDataSetChanged();

                    mPullRefreshScrollView.setRefreshing(false);

                    readArticle(mOTHERID, MODE_READ);
                }
            });
        }
    };

    /**
     * Handles the selfie list pages. Refresh mode inserts each item at index 0, so a reply of A,
     * B, C ends up as C, B, A at the top. The other modes append in reply order after the
     * face-history items.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        JSONArray jArr = new JSONArray(json.getString("selfie_list"));
                        int nCnt = jArr.length();
                        if (nCnt < 1){
                            mRet = true;
                            mErrMsg = mContext.getResources().getString(R.string.err_no_list);
                        } else {
                            for (int i = 0; i < nCnt; i++) {
                                String sId = String.valueOf(jArr.getJSONObject(i).getInt("mem_id"));

                                String sName = jArr.getJSONObject(i).getString("name");
                                if (!sName.equals("null")) {
                                    sName = URLDecoder.decode(sName);
                                } else {
                                    sName = "";
                                }

                                String sPhoto = jArr.getJSONObject(i).getString("image");
                                if (!sPhoto.equals("null")) {
                                    sPhoto = WNUtility.convertPicPath(URLDecoder.decode(sPhoto), 200);
                                } else {
                                    sPhoto = "";
                                }

                                String sPid = String.valueOf(jArr.getJSONObject(i).getInt("photo_id"));
                                String sKind = String.valueOf(jArr.getJSONObject(i).getInt("kind"));
                                String sLikes = String.valueOf(jArr.getJSONObject(i).getInt("likes"));

                                final Article item = new Article(sId, sName, sPhoto, sPid, sKind, sLikes);
                                if (mReadMode == MODE_READ_REFRESH) {
                                    if(getActivity() == null) {
                                        return;
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(0, item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    if(getActivity() == null) {
                                        return;
                                    }

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            mArticle.add(item);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            // Page and end flag come only from non-empty replies; a missing
                            // "b_end" throws after the items were already queued, which leaves
                            // mRet false.
                            mCurrentPage = json.getInt("page");
                            mIsEnd = json.getBoolean("b_end");

                            //Success
                            mRet = true;
                        }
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

            if (getActivity() == null) {
                return;
            }

            // Closes the startup wait dialog, hides the bottom bar after a load-more, and shows
            // the empty-list notice only when the grid has no items after a successful read.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mIsLoading = false;
                    stopProgressbar();

                    mAdapter.notifyDataSetChanged();

                    if (mReadMode == MODE_READ_MORE) {
                        mProgressbar.setVisibility(View.GONE);
                    }

                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if (mAdapter.getCount() < 1) {
                            mTxtAlert.setVisibility(View.VISIBLE);
                        } else {
                            mTxtAlert.setVisibility(View.GONE);
                        }
                    }
                }
            });

        }
    };

    /**
     * Parses the profile into mProfileMap, then fills the header on the UI thread and starts
     * readFHArticle. Its own bProfileRet flag, not the shared mRet, decides success, so other
     * callbacks cannot change this outcome.
     */
    WNHttpPost.OnLoadCompleted onReadProfileComplete = new WNHttpPost.OnLoadCompleted() {
        public void onResult(boolean bSuccess, final String result) {
            boolean bProfileRet = false;

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if (nCode == 0) {
                        // From here on json is the nested "profile" object. Optional fields fall
                        // back to defaults: country, website, intro and mobileweb to "", os to
                        // "I", and vc_remain_time to "0".
                        json = json.getJSONObject("profile");

                        String sName = json.getString("name");
                        if (!sName.equals("null")) {
                            sName = URLDecoder.decode(sName);
                        } else {
                            sName = "";
                        }
                        mProfileMap.put("name", sName);

                        // The image key is written only for a value other than the JSON null text;
                        // the UI branch tests this key to choose the placeholder image.
                        String sPhoto = json.getString("image");
                        if (!sPhoto.equals("null")) {
                            sPhoto = URLDecoder.decode(sPhoto);
                            mProfileMap.put("image", sPhoto);
                        }

                        String sCountry = "";

                        if (json.has("country")) {
                            sCountry = json.getString("country");
                            if (!sCountry.equals("null")) {
                                sCountry = URLDecoder.decode(sCountry);
                            } else {
                                sCountry = "";
                            }
                        }

                        mProfileMap.put("country", sCountry);

                        String sOs = "I";

                        if (json.has("os")) {
                            sOs = json.getString("os");
                            if (!sOs.equals("null")) {
                                sOs = URLDecoder.decode(sOs);
                            } else {
                                sOs = "I";
                            }
                        }

                        mProfileMap.put("Os", sOs);

                        String sWebsite = "";

                        if (json.has("website")) {
                            sWebsite = json.getString("website");
                            if (!sWebsite.equals("null")) {
                                sWebsite = URLDecoder.decode(sWebsite);
                            } else {
                                sWebsite = "";
                            }
                        }

                        mProfileMap.put("website", sWebsite);

                        String sIntro = "";

                        if (json.has("intro")) {
                            sIntro = json.getString("intro");
                            if (!sIntro.equals("null")) {
                                sIntro = URLDecoder.decode(sIntro);
                            } else {
                                sIntro = "";
                            }
                        }

                        mProfileMap.put("intro", sIntro);

                        String sVCRemainTime = "0";

                        if (json.has("vc_remain_time")) {
                            sVCRemainTime = json.getString("vc_remain_time");
                            if (!sVCRemainTime.equals("null")) {
                                sVCRemainTime = URLDecoder.decode(sVCRemainTime);
                            } else {
                                sVCRemainTime = "0";
                            }
                        }

                        mProfileMap.put("vc_remain_time", sVCRemainTime);

                        String sMobileWeb = "";

                        if (json.has("mobileweb")) {
                            sMobileWeb = json.getString("mobileweb");
                            if (!sMobileWeb.equals("null")) {
                                sMobileWeb = URLDecoder.decode(sMobileWeb);
                            } else {
                                sMobileWeb = "";
                            }
                        }

                        mProfileMap.put("mobileweb", sMobileWeb);

                        // checkswapped, checkfollow and the status counts have no fallback; a
                        // missing key throws, bProfileRet stays false and the generic error is
                        // shown.
                        String sCheckSwapped = json.getString("checkswapped");
                        mProfileMap.put("checkswapped", sCheckSwapped);

                        boolean sCheckFollow = json.getBoolean("checkfollow");
                        String sCF = String.valueOf(sCheckFollow);
                        mProfileMap.put("checkfollow", sCF);

                        String sSwapped = "" + json.getJSONObject("status").getInt("swapped_cnt");
                        mProfileMap.put("swapped_cnt", sSwapped);

                        String sLikes = "" + json.getJSONObject("status").getInt("likes_cnt");
                        mProfileMap.put("likes_cnt", sLikes);

                        String sFollowers = "" + json.getJSONObject("status").getInt("followers_cnt");
                        mProfileMap.put("followers_cnt", sFollowers);

                        String sFollowing = "" + json.getJSONObject("status").getInt("following_cnt");
                        mProfileMap.put("following_cnt", sFollowing);

                        String sSecretAlbum = json.getJSONObject("status").getString("secret_album");
                        mProfileMap.put("secret_album", sSecretAlbum);

                        //Success
                        mRet = true;
                        bProfileRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                mErrMsg = result;
            }

            final boolean bRet = bProfileRet;

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // On failure the wait dialog and the refresh spinner are both stopped here,
                    // because the list chain that would normally stop them never starts.
                    if (!bRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        stopProgressbar();
                        mPullRefreshScrollView.setRefreshing(false);
                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        mProfileName = mProfileMap.get("name");
                        mTxtTitle.setText(mProfileName);
                        if (mProfileMap.get("image") != null) {
                            // Loads the photo through Universal Image Loader with rounded corners
                            // of radius 300, a round placeholder while loading and disk caching;
                            // without an image it loads a fixed empty picture with the same
                            // options.
                            DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                                    .displayer(new RoundedBitmapDisplayer(300))
                                    .showImageOnLoading(R.drawable.photo_round_frame)
                                    .cacheOnDisc(true)
                                    .build();

                            ImageLoader.getInstance().displayImage(mProfileMap.get("image"), mImgPhoto, options2);
                            mImgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
                        } else {
                            DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                                    .displayer(new RoundedBitmapDisplayer(300))
                                    .showImageOnLoading(R.drawable.photo_round_frame)
                                    .cacheOnDisc(true)
                                    .build();

                            ImageLoader.getInstance().displayImage("http://www.photoapp.example/resources/empty280.png", mImgPhoto, options2);
                            mImgPhoto.setLayoutParams(new LinearLayout.LayoutParams(mPWidth, mPHeight));
                        }
                        mTxtCountry.setText(mProfileMap.get("country"));

                        // Intro and website share one text view, separated by a newline; on the
                        // own profile an empty intro hides the view entirely.
                        String sProfile = mProfileMap.get("intro") + "\n" + mProfileMap.get("website");
                        mTxtIntroduce.setText(sProfile);

                        if(mID != null && mID.length() > 0 && mID.equals(mOTHERID)) {
                            mLayBtnProfileMe.setVisibility(View.VISIBLE);
                            mLayBtnProfileOther.setVisibility(View.GONE);
                            mBtnProfileChange.setOnClickListener(onButtonClick);
                            mBtnProfileSettings.setOnClickListener(onButtonClick);
                            mBtnProfileWho.setVisibility(View.VISIBLE);
                            mBtnProfileWho.setOnClickListener(onButtonClick);

                            if(mProfileMap.get("intro").equals("")){
                                mTxtIntroduce.setVisibility(View.GONE);
                            }

                            String sVCRemainTime = mProfileMap.get("vc_remain_time");

                            // Splits the remaining video-chat seconds without zero padding: 3725
                            // gives 1 hour, a remainder of 125, 2 minutes and 5 seconds, so "1h 2m
                            // 5s" is formatted into profile_vc_remain_time.
                            int seconds = Integer.parseInt(sVCRemainTime);
                            int hr = seconds/3600;
                            int rem = seconds%3600;
                            int mn = rem/60;
                            int sec = rem%60;
                            String hrStr = (hr<10 ? "" : "")+hr;
                            String mnStr = (mn<10 ? "" : "")+mn;
                            String secStr = (sec<10 ? "" : "")+sec;

                            String RemainTime = hrStr+"h "+mnStr+"m "+secStr+"s";

                            String msg = String.format(getString(R.string.profile_vc_remain_time), RemainTime);

                            mTxtVCRemainTime.setText(msg);

                            String sMobileWebUrl = mProfileMap.get("mobileweb");
                            mMobileWeb = sMobileWebUrl;
                            mTxtMobileWebUrl.setText(sMobileWebUrl);
                        } else {
                            mLayBtnProfileMe.setVisibility(View.GONE);
                            mLayBtnProfileOther.setVisibility(View.VISIBLE);

                            // The video-chat button shows only when the viewed member's os value
                            // is "G", and the swap and follow buttons follow the same codes that
                            // the swap-check and follow callbacks use.
                            if (mProfileMap.get("Os").equals("G")) {
                                mBtnVC.setVisibility(View.VISIBLE);

                            } else {
                                mBtnVC.setVisibility(View.GONE);
                            }

                            String sCheckSwapped = mProfileMap.get("checkswapped");
                            if (sCheckSwapped.equals("1")) {
                                mBtnProfileSelfieswaprequest.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequested.setBackgroundResource(R.drawable.round_button_ing);
                                mBtnProfileSelfieswaprequested.setVisibility(View.VISIBLE);
                            } else if (sCheckSwapped.equals("0")) {
                                mBtnProfileSelfieswaprequested.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequest.setBackgroundResource(R.drawable.round_button_r);
                                mBtnProfileSelfieswaprequest.setVisibility(View.VISIBLE);
                            } else if (sCheckSwapped.equals("2")) {
                                mBtnProfileSelfieswaprequest.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequested.setVisibility(View.GONE);
                                mBtnProfileSelfieswaprequestaccept.setBackgroundResource(R.drawable.round_button_accept);
                                mBtnProfileSelfieswaprequestaccept.setVisibility(View.VISIBLE);
                            }

                            String sCheckFollow = mProfileMap.get("checkfollow");
                            if (sCheckFollow.equals("true")) {
                                mBtnProfileFollow.setVisibility(View.GONE);
                                mBtnProfileFollowing.setText(R.string.profileview_btn_following);
                                mBtnProfileFollowing.setVisibility(View.VISIBLE);
                            } else {
                                mBtnProfileFollowing.setVisibility(View.GONE);
                                mBtnProfileFollow.setText(R.string.profileview_btn_follow);
                                mBtnProfileFollow.setVisibility(View.VISIBLE);
                            }
                        }

                        String sSwapped = mProfileMap.get("swapped_cnt");
                        mBtnSwapped.setText(sSwapped + "\n" + getString(R.string.profile_swapped));

                        String sLikes = mProfileMap.get("likes_cnt");
                        mBtnLikes.setText(sLikes + "\n" + getString(R.string.profile_likes));

                        String sFollowers = mProfileMap.get("followers_cnt");
                        mBtnFollowers.setText(sFollowers + "\n" + getString(R.string.profile_followers));

                        String sFollowing = mProfileMap.get("following_cnt");
                        mBtnFollowing.setText(sFollowing + "\n" + getString(R.string.profile_following));

                        String sSecretAlbum = mProfileMap.get("secret_album");
                        mSecretAlbum = sSecretAlbum;

                        // Chains the list loads, which replace the grid contents, so each
                        // successful profile read or refresh reloads the photos from page 1.
                        readFHArticle(mOTHERID, MODE_READ);
                    }
                }
            });
        }
    };

    /**
     * Handles a follow-state check: a true "follow_check" shows Following, and otherwise Follow. A
     * reply without the key counts as not following.
     */
    WNHttpPost.OnLoadCompleted onFollowCheckComplete = new WNHttpPost.OnLoadCompleted() {

        public void onResult(boolean bSuccess, String result) {
            boolean followCheck = false;

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        if(json.has("follow_check")) {
                            followCheck = json.getBoolean("follow_check");
                        }

                        //Success
                        mRet = true;
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            final boolean bFollowCheck = followCheck;

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        if(bFollowCheck){
                            mBtnProfileFollow.setVisibility(View.GONE);
                            mBtnProfileFollowing.setText(R.string.profileview_btn_following);
                            mBtnProfileFollowing.setVisibility(View.VISIBLE);
                        } else {
                            mBtnProfileFollowing.setVisibility(View.GONE);
                            mBtnProfileFollow.setText(R.string.profileview_btn_follow);
                            mBtnProfileFollow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    /**
     * Handles the follow registration. On success it shows Following and, when "st_followers" is
     * present, the new follower count; -1 marks the count as missing, and the label is then left
     * unchanged.
     */
    WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {

        public void onResult(boolean bSuccess, String result) {
            int followers = -1;

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        if(json.has("st_followers")) {
                            followers = json.getInt("st_followers");
                        }

                        //Success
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

            final int nFollowers = followers;

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    stopProgressbar();

                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        mBtnProfileFollow.setVisibility(View.GONE);
                        mBtnProfileFollowing.setText(R.string.profileview_btn_following);

                        if(nFollowers != -1){
                            mBtnFollowers.setText(nFollowers + "\n" + getString(R.string.profile_followers));
                        }

                        mBtnProfileFollowing.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Mirror of the follow handler for unfollowing: it shows Follow again and updates the follower
     * count from "st_followers" when the reply has it.
     */
    WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() {

        public void onResult(boolean bSuccess, String result) {
            int followers = -1;

            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        if(json.has("st_followers")) {
                            followers = json.getInt("st_followers");
                        }

                        //Success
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

            final int nFollowers = followers;

            if(getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    stopProgressbar();

                    if (!mRet) {
                        if(mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        mBtnProfileFollow.setText(R.string.profileview_btn_follow);
                        mBtnProfileFollow.setVisibility(View.VISIBLE);

                        if(nFollowers != -1){
                            mBtnFollowers.setText(nFollowers + "\n" + getString(R.string.profile_followers));
                        }

                        mBtnProfileFollowing.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Loads the viewed member's face-history list; it sets mReadMode, which the chained
     * readArticle call then overwrites with MODE_READ.
     */
    private boolean readFHArticle(String fid, int nMode) {
        mReadMode = nMode;

        WNHttpPost httpPost1 = new WNHttpPost(mContext);
        httpPost1.setOnLoadCompleteListener(onReadFHArticleComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        mPostParam.put("mem_id", fid);
        httpPost1.connect(mID, mAccessKey, "https://api.photoapp.example/user/profile_facehistorylist", mPostParam);

        return mRet;
    }

    /**
     * Loads one page of the viewed member's selfies. Example: in MODE_READ_MORE with mCurrentPage
     * 2 it asks for page "3". When mIsEnd is already true no page is sent, and the bottom progress
     * bar is still shown.
     */
    private boolean readArticle(String fid, int nMode) {
        mReadMode = nMode;

        WNHttpPost httpPost = new WNHttpPost(mContext);
        httpPost.setOnLoadCompleteListener(onReadArticleComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();

        if (mReadMode == MODE_READ) {
            mPostParam.put("page", "1");
        } else if (mReadMode == MODE_READ_REFRESH) {
            mPostParam.put("page", "1");
        }else if (mReadMode == MODE_READ_MORE) {
            mProgressbar.setVisibility(View.VISIBLE);
            if (!mIsEnd) {
                mPostParam.put("page", "" + (mCurrentPage + 1));
            }
        } else {
            mPostParam.put("page", "1");
        }

        mPostParam.put("mem_id", fid);

        httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/profile_selfielist", mPostParam);

        return mRet;
    }

    //프로파일 읽기
    private boolean readProfile(String profile_id) {
        mHttpPost = new WNHttpPost(mContext);
        mHttpPost.setOnLoadCompleteListener(onReadProfileComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam_profile.clear();
        mPostParam_profile.put("mem_id", profile_id);
        mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/user/profile", mPostParam_profile);

        return mRet;
    }

    /**
     * Checks whether the signed-in member follows the viewed member; the reply goes to
     * onFollowCheckComplete.
     */
    private boolean FollowCheck() {
        mRet = false;
        mErrMsg = null;

        WNHttpPost httpPost = new WNHttpPost(mContext);
        httpPost.setOnLoadCompleteListener(onFollowCheckComplete);

        mPostParam.clear();
        mPostParam.put("mem_id", mOTHERID);
        httpPost.connect(mID, mAccessKey, "https://api.photoapp.example/follow/follow_check", mPostParam);

        return mRet;
    }

    /**
     * Relies on mHttpPost from the latest readProfile call. Setting the listener before connect
     * makes the reply go to onAddFollowComplete and no longer to the profile handler.
     */
    private boolean addFollow() {
        mHttpPost.setOnLoadCompleteListener(onAddFollowComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        mPostParam.put("mem_id", mOTHERID);
        mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/follow/regist", mPostParam);

        return mRet;
    }

    private boolean addFollowing() {
        mHttpPost.setOnLoadCompleteListener(onAddFollowingComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        mPostParam.put("mem_id", mOTHERID);
        mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/follow/unregist", mPostParam);

        return mRet;
    }

    /**
     * Per-cell view cache kept in the cell's tag, so recycled cells skip findViewById.
     */
    static class ViewHolder {
        ImageView img;
        ImageView videoplay;
    }

    /**
     * Notice dialog with a confirm button; when exit is true, confirming also finishes the host
     * activity.
     */
    private void showDialog (String str,final boolean exit){
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);
        builder.setNegativeButton(getString(R.string.global_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if(exit){
                            getActivity().finish();
                        }

                    }
                });
        builder.create().show();
    }

    /**
     * Creates and shows the spinner dialog only when none is showing, so repeated calls keep a
     * single dialog. A user cancel interrupts mThread if it is alive and clears the reference.
     */
    public void startProgressbar() {

        if( mProgDlg == null ) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if( mThread != null && mThread.isAlive() ) {
                        mThread.interrupt();
                    }

                    mProgDlg = null;
                }
            });

            mProgDlg.show();
        }
    }

    public void stopProgressbar() {
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * These helpers hand navigation to the parent container with the slide flag set to true; the
     * tag versions pass a tag so the container can find the fragment by name.
     */
    private void replaceSlideFragment(Fragment fragment) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }

    private void replaceSlideFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }

    private void replaceSlideReplaceFragmentTag(Fragment fragment, String tag) {
        ((BaseContainerFragment)getParentFragment()).replaceSlideReplaceFragmentTag(fragment, true, tag);
    }

    /**
     * Analytics activity start and stop are reported from this fragment's onStart and onStop;
     * onStop also closes any open wait dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        stopProgressbar();

        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Other screens raise the profile-update and swap-update preference flags. Either one triggers
     * a profile reload and is then cleared, so a pending flag causes one reload and both together
     * cause two.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean bUpdateProfile = mPref.getBoolean("b_profile_update", false);

        if (bUpdateProfile) {
            readProfile(mOTHERID);

            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("b_profile_update", false);
            editor.commit();
        }

        boolean bUpdateSelfieswap = mPref.getBoolean("b_selfieswap_update", false);

        if (bUpdateSelfieswap) {
            readProfile(mOTHERID);

            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("b_selfieswap_update", false);
            editor.commit();
        }
    }

    /**
     * One grid cell: member id, name, image URL, photo id, kind and like count, all kept as
     * strings converted from the list JSON.
     */
    class Article {
        String Id;
        String Name;
        String Photo;
        String Pid;
        String Kind;
        String Likes;

        Article(String sId, String sName, String sPhoto, String sPid, String sKind, String sLikes) {
            Id = sId;
            Name = sName;
            Photo = sPhoto;
            Pid = sPid;
            Kind = sKind;
            Likes = sLikes;
        }
    }


    /**
     * Adapter over the same ArrayList that onCreateView passes in, so changes to mArticle show
     * after notifyDataSetChanged. getItem reads mArticle, while the other accessors read arSrc,
     * the same object.
     */
    class ArticleAdapter extends BaseAdapter {
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;
        Context mainContext;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            this.mainContext = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        @Override
        public int getCount() {
            return arSrc.size();
        }

        public String getId(int pos) {
            return arSrc.get(pos).Id;
        }

        public String getName(int pos) {
            return arSrc.get(pos).Name;
        }

        public String getPid(int pos) {
            return arSrc.get(pos).Pid;
        }

        @Override
        public Object getItem(int position) {
            return mArticle.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);

                holder = new ViewHolder();

                holder.img = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.videoplay = (ImageView) convertView.findViewById(R.id.gallery_videoplay);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String sPic = arSrc.get(position).Photo;

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.photo_frame)
                    .cacheOnDisc(true)
                    .build();

            // The image tag holds the URL last shown in this view, so a recycled cell reloads only
            // when the URL changes; an empty or "null" URL shows the local selfie350 picture.
            if (holder.img.getTag() == null || !holder.img.getTag().equals(sPic)) {
                if (sPic.length() >= 1 && !sPic.equals("null")) {
                    ImageLoader.getInstance().displayImage(sPic, holder.img, options);
                } else {
                    holder.img.setImageResource(R.drawable.selfie350);
                }
                holder.img.setTag(sPic);
            }

            // Kind "2" shows the video play overlay; every other kind, "3" included, hides it
            // while keeping its space.
            String sKind = arSrc.get(position).Kind;
            if (sKind.equals("3")) {
                holder.videoplay.setVisibility(View.INVISIBLE);
            } else if (sKind.equals("2")) {
                holder.videoplay.setVisibility(View.VISIBLE);
            } else {
                holder.videoplay.setVisibility(View.INVISIBLE);
            }

            // Each cell image is sized to the square third-of-width cell computed in onCreateView.
            holder.img.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

            /******** setOn Click Listener for ImageView in Gv ****************/
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment SelfieListfragment = new SelfieList();
                    Bundle SelfieListbundle = new Bundle();

                    SelfieListbundle.putString("fid", arSrc.get(position).Id);
                    SelfieListbundle.putString("nick", arSrc.get(position).Name);
                    SelfieListbundle.putString("pid", arSrc.get(position).Pid);
                    SelfieListfragment.setArguments(SelfieListbundle);
                    replaceSlideFragment(SelfieListfragment);
                }
            });

            return convertView;
        }
    }


}
