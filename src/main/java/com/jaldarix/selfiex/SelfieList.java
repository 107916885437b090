/*
 * Shows one selfie post: its owner's header, the photo or video, likes, date, caption, clickable
 * hashtags, location, and a paged list of replies that the viewer can add to or delete from.
 * onCreateView reads the fid, nick and pid arguments, builds the list header, starts a spinner and
 * calls readArticle; onReadPhotoListComplete fills the header from mProfileMap and then calls
 * readComments, whose callback appends Article rows that ArticleAdapter renders. Every server
 * action posts form fields through WNHttpPost with a completion listener. Each listener parses a
 * JSON "code", records the outcome in the shared mRet and mErrMsg fields, and switches to the UI
 * thread before touching views. Most requests reuse mHttpPost and set its listener just before
 * connecting, while follow, unfollow and the swap check each create their own WNHttpPost.
 */
package com.jaldarix.selfiex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SelfieList extends Fragment 
{
	private Twitter mTwitter;
	/**
	 * Filled only in the request-33000 branch of onActivityResult, from the returned OAuth
	 * verifier. Its token and secret are then saved under twt_token and twt_secret in mPref.
	 */
	private AccessToken mAccessToken;
	private RequestToken mReqToken;
	/**
	 * Set to the post owner's name once the post has loaded, and formatted into the share_via_sns
	 * message for both social shares.
	 */
	private String mName;
	/**
	 * Share link for this post, built from a fixed prefix plus photo_id after the post loads. It
	 * starts empty, so a Twitter share sent before loading ends with just a trailing space.
	 */
	private String mShortURL = "";
	
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private boolean pendingPublishReauthorization;
	
	/**
	 * Activity captured in onCreateView and used as the Context for intents, string resources and
	 * new WNHttpPost instances.
	 */
	private Activity mContext;
	private ListView mList;
	private ImageView mImgProfile, mVideoplay;
	private TextView tvNolist, mTxtNick, mTxtCountry, mTxtTitle;
	private Button mBtnSelfieswaprequest, mBtnSelfieswaprequested, mBtnSelfieswaprequestaccept, mBtnFollow, mBtnFollowing, mBtnBack; 
	private LinearLayout mLayTitle, mLn1;
	private ImageView mImgSelfie;
	private VideoView mVideoview;
	MediaPlayer player;
	
	/**
	 * mArticle is the same list object that the adapter reads, so code changes mArticle directly
	 * and then calls notifyDataSetChanged instead of handing data to the adapter.
	 */
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	
	/**
	 * Shared request object for the post, reply, like, report, block and delete calls. Each of
	 * those sets its own completion listener on it immediately before connect.
	 */
	private WNHttpPost mHttpPost;

	/**
	 * Both set to the screen width in pixels, so the selfie image and the video view are drawn as
	 * a square as wide as the display.
	 */
	private int mIVWidth, mIVHeight;
	/**
	 * Size of the owner's avatar in the header and of each reply avatar, both computed by
	 * WNUtility.DPFromPixel from 62.
	 */
	private int mPWidth, mPHeight;
	
	private TextView mTxtLike, mTxtDate;
	private ImageView mImgLike, mImgComment, mImgSettings;
	private EditText mEdtComment;
	private Button mBtnSend;
	private TextView mTxtComment;
	private TextView mTxtTag;
	
	private LinearLayout mLayLocation;
	private ImageView mImgLocation;
	private TextView mTxtLocation;
	
	/**
	 * Split from the stored access key, which has the form "id,key". The first part identifies the
	 * viewer, and both parts are passed to every connect call.
	 */
	private String mID, mAccessKey;
	private SharedPreferences mPref;
	/**
	 * Shared error text written by whichever callback ran last. When it is null on failure, the
	 * callbacks show the generic global_occur_error message instead.
	 */
	private String mErrMsg;
	
	/**
	 * Paging modes for readComments. MODE_NONE is only the initial value, and readComments
	 * overwrites mReadMode with the mode it is given.
	 */
	private final int MODE_NONE			= 99;
	private final int MODE_READ			= 0;
	private final int MODE_READ_REFRESH	= 1;
	private final int MODE_READ_MORE	= 2;
	/**
	 * Same value as AbsListView.OnScrollListener.SCROLL_STATE_IDLE (0), used as the case label in
	 * OnListScroll.
	 */
	private static final int SCROLL_STATE_IDLE	= 0;
	private int mReadMode				= MODE_NONE;
	
	/**
	 * Request codes for onActivityResult. Each *_FROM_CAMERA code launches a crop of mPhotoUri,
	 * and the matching *_CROP_FROM_CAMERA code hands the cropped file path to the next screen.
	 */
	private final int SELFIESWAP_FROM_CAMERA		= 10;
	private final int PHOTO_FROM_CAMERA				= 11;
	private final int PHOTO_FROM_GALLERY			= 12;
	private final int CROP_FROM_CAMERA				= 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA	= 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA	= 15;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;
	/**
	 * File the crop activity writes into, because it is passed both as the data and as
	 * EXTRA_OUTPUT. For gallery picks it is replaced by a fresh copy made with
	 * WNUtility.createSaveCropFile.
	 */
	private Uri mPhotoUri;
	/**
	 * Shared success flag. Each request method resets it to false, and its callback sets it to
	 * true only when the server returns code 0 and parsing finishes.
	 */
	private boolean mRet = false;
	/**
	 * Member id of the post owner, taken from the "fid" argument. It is used for the swap check,
	 * follow and unfollow, the swap screens, and the owner check in displayPhotoMenu.
	 */
	private String mFID = "";
	private String mProfileName = "Selfies";
	/**
	 * Form fields reused by every request. Each request method clears the map before adding its
	 * own keys, so no fields carry over from the previous call.
	 */
	private HashMap<String, String> mPostParam	= new HashMap<String, String>();
	/**
	 * Flat string map of the loaded post. Booleans are stored as "true" or "false", and missing
	 * values fall back to defaults. The parse loop writes the same keys for each array element, so
	 * with several elements the last one wins.
	 */
	private HashMap<String, String> mProfileMap	= new HashMap<String, String>();
	/**
	 * Null means no spinner is showing. The start methods create one only when this is null, and
	 * stopProgressbar and the cancel listener set it back to null.
	 */
	private ProgressDialog mProgDlg = null;
	
	/**
	 * Interrupted, if still alive, when the user cancels the spinner.
	 */
	private Thread mThread = null;
	
	/**
	 * Starts as true, so scroll paging stays off until a reply page arrives whose b_end is false.
	 */
	private boolean mIsEnd			= true;
	/**
	 * Last page number reported by the server. MODE_READ_MORE requests the page after this one.
	 */
	private int mCurrentPage		= 0;
	
	private String mSwapName;

    /**
     * Photo id from the "pid" argument. It is sent with the post load, reply load, reply posting
     * and comment deletion, and appears in the settings menu actions.
     */
    private String mPID;
    /**
     * Like count. It is parsed from sLikes on load and replaced by the "likes" field of a like or
     * unlike response when that field is present.
     */
    private int mLikes;
    /**
     * Set to "Y" after the viewer posts a reply, so the next successful reply load scrolls to the
     * first row and resets it to "N".
     */
    private String mReplyWrite = "N";
    /**
     * Whether the viewer currently likes this post. It is seeded from the server's "determine"
     * flag and toggled by the like icon and the like callbacks.
     */
    private boolean mLikesimg;
    private boolean mIsLike;
    private int mLikesPos;

	/**
	 * Handles the swap_check response and picks one of several outcomes. Examples: is_selfie "N"
	 * shows the no-selfie alert; "Y" with is_payment "N" shows the purchase alert; both "Y" with
	 * swapped_check "0" opens the camera or asks first, depending on a saved preference; "2" shows
	 * the accept alert; "1" shows nothing.
	 */
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete	= new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult( boolean bSuccess, String result ) 
		{
			// Defaults used when the response has no swapped_check key. With these, a successful
			// call ends in the no-selfie branch.
			String bSelfieswapCheckSelfie = "N";
			String bSelfieswapCheckPayment = "N";
			String bSelfieswapCheck = "0";
			if( bSuccess ) 
			{
				try 
				{
					JSONObject json = new JSONObject( result );
					int nCode = json.getInt( "code" );
					
					if( nCode == 0 ) 
					{
						// The three flags are read only when swapped_check is present. If that key
						// exists but is_selfie or is_payment is missing, getString throws, the
						// catch runs, and mRet stays false.
						if( json.has( "swapped_check" ) )
						{
							bSelfieswapCheckSelfie = json.getString( "is_selfie" );
							bSelfieswapCheckPayment = json.getString( "is_payment" );
							bSelfieswapCheck = json.getString( "swapped_check" );
						}
					
						mRet = true;
					} 
					else 
					{
						mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
					}
					
				} 
				catch( JSONException e ) 
				{
					// A parse failure leaves mRet false as reset by SelfieswapCheck, so the UI
					// step below shows an error toast.
					e.printStackTrace();
				}
			}
			
			// The anonymous Runnable can only capture final locals, so the three flags are copied
			// into final variables.
			final String bSelfieswapCheckSelfie_ = bSelfieswapCheckSelfie;
			final String bSelfieswapCheckPayment_ = bSelfieswapCheckPayment;
			final String bSelfieswapCheck_ = bSelfieswapCheck;
			
			// If the fragment has been detached, the result is dropped, because getString and the
			// views need an attached activity.
			if( getActivity() == null ) 
			{
				return;
			}
			
			getActivity().runOnUiThread( new Runnable() 
			{
				@Override
				public void run() 
				{
					if( mRet == false ) 
					{
						if( mErrMsg == null ) 
						{
							mErrMsg = getString( R.string.global_occur_error );
						}
						
						Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
					}
					else if (bSelfieswapCheckSelfie_.equals("N"))
					{
						String msg = getString( R.string.selfieswap_request_no_selfie );
						
						showSelfieswapNoSelfieAlert( msg, false );
					}
					else if (bSelfieswapCheckSelfie_.equals("Y") && bSelfieswapCheckPayment_.equals("N"))
					{
						String msg = getString( R.string.selfieswap_request_no_payment );
						
						showSelfieswapNoPaymentAlert( msg, false );
					}
					else if (bSelfieswapCheckSelfie_.equals("Y") && bSelfieswapCheckPayment_.equals("Y") && !bSelfieswapCheck_.equals("1"))
					{
						if (bSelfieswapCheck_.equals("0"))
						{
							// This preference is set to true by the positive button of
							// showSelfieswapAlert. Once set, later checks skip the dialog and go
							// straight to the swap camera.
							boolean bUpdateSwapmessage = mPref.getBoolean( "b_swapmessagedontshow_update", false );
							if (bUpdateSwapmessage)
							{
								SelfieswapStart();
							}
							else
							{
								String msg = getString( R.string.selfieswap_request_alert );
								
								showSelfieswapAlert( msg, false );
							}
						}
						else if (bSelfieswapCheck_.equals("2"))
						{
								// mSwapName holds the owner's name captured when the post loaded,
								// and it is filled into the accept message.
								String msg = String.format( getString( R.string.selfieswap_request_accept_alert ), mSwapName);
								
								showSelfieswapAcceptAlert( msg, false );
						}
					}
				}
			});
		}	
	};
	
	/**
	 * Parses the selfie_listing response into mProfileMap, then on the UI thread fills the header,
	 * wires its buttons, and starts the first reply load. An empty list or any failure shows a
	 * toast and pops this fragment from its container.
	 */
	WNHttpPost.OnLoadCompleted onReadPhotoListComplete	= new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult( boolean bSuccess, String result ) 
		{
			if( bSuccess ) 
			{
				try 
				{
					JSONObject json = new JSONObject( result );
					int nCode = json.getInt( "code" );
					
					if( nCode == 0 ) 
					{
						JSONArray jArr = new JSONArray( json.getString( "image_list" ) );
						int nCnt = jArr.length();
						// An empty image_list counts as a failure with the err_no_list message.
						// The UI step compares against that same message to decide whether to
						// reveal the empty-list label before popping.
						if(nCnt < 1)
						{
							// no data
							mRet = false;
							
							mErrMsg = mContext.getResources().getString( R.string.err_no_list );
						}
						else
						{	
							for( int i=0; i<nCnt; i++ ) 
							{
								String sPID = jArr.getJSONObject( i ).getString( "photo_id" );
								// Android's org.json returns the text "null" from getString for a
								// JSON null, so each field compares against that literal and
								// substitutes a default, such as "0" here or "1" for the kind.
								if( !"null".equals( sPID ) ) 
								{
									sPID = URLDecoder.decode( sPID );
								} 
								else 
								{
									sPID = "0";
								}
						        mProfileMap.put( "photo_id", sPID );
						        
								String sKind = jArr.getJSONObject( i ).getString( "kind" );
								if( !"null".equals( sKind ) ) 
								{
									sKind = URLDecoder.decode( sKind );
								} 
								else 
								{
									sKind = "1";
								}
						        mProfileMap.put( "sKind", sKind );
								
								String sPIDimg = jArr.getJSONObject( i ).getString( "image" );
								if( !"null".equals( sPIDimg ) ) 
								{
									sPIDimg = URLDecoder.decode( sPIDimg );
									sPIDimg = WNUtility.convertPicPath( sPIDimg, 750 );
								} 
								else 
								{
									sPIDimg = "";
								}
						        mProfileMap.put( "selfie_image", sPIDimg );
								
								String sPIDvideo = jArr.getJSONObject( i ).getString( "video" );
								if( !"null".equals( sPIDvideo ) ) 
								{
									sPIDvideo = URLDecoder.decode( sPIDvideo );
								} 
								else 
								{
									sPIDvideo = "";
								}
						        mProfileMap.put( "sVideo", sPIDvideo );
						        
								String sDate = jArr.getJSONObject( i ).getString( "reg_date" );
								if( !"null".equals( sDate ) ) 
								{
									sDate = URLDecoder.decode( sDate );
								} 
								else 
								{
									sDate = "";
								}
						        mProfileMap.put( "sDate", sDate );       
						        
								String sComment = jArr.getJSONObject( i ).getString( "comment" );
								if( !"null".equals( sComment ) ) 
								{
									sComment = URLDecoder.decode( sComment );
								} 
								else 
								{
									sComment = "";
								}
						        mProfileMap.put( "sComment", sComment );
								
								String sTag = jArr.getJSONObject( i ).getString( "tag" );
								if( !"null".equals( sTag ) ) 
								{
									sTag = URLDecoder.decode( sTag );
								} 
								else 
								{
									sTag = "";
								}
						        mProfileMap.put( "sTag", sTag );
						        
						        String sSharpTag = jArr.getJSONObject( i ).getString( "sharptag" );
								if( !"null".equals( sSharpTag ) ) 
								{
									sSharpTag = URLDecoder.decode( sSharpTag );
								} 
								else 
								{
									sSharpTag = "";
								}
						        mProfileMap.put( "sSharpTag", sSharpTag );
								
								String sLikes = jArr.getJSONObject( i ).getString( "likes" );
								if( !"null".equals( sLikes ) ) 
								{
									sLikes = URLDecoder.decode( sLikes );
								}
								else 
								{
									sLikes = "0";
								}
						        mProfileMap.put( "sLikes", sLikes );
						        
						        // Kept in a field rather than in mProfileMap. getBoolean throws if
						        // "determine" is missing, which aborts the parse and leaves mRet
						        // false.
						        boolean sLikesimg = jArr.getJSONObject( i ).getBoolean( "determine" );
								mLikesimg = sLikesimg;	
								
								String sComments = jArr.getJSONObject( i ).getString( "comments" );
								if( !"null".equals( sComments ) ) 
								{
									sComments = URLDecoder.decode( sComments );
								} 
								else 
								{
									sComments = "";
								}
						        
						        String sAddress = jArr.getJSONObject( i ).getString( "address" );
								if( !"null".equals( sAddress ) ) 
								{
									sAddress = URLDecoder.decode( sAddress );
								}
								else 
								{
									sAddress = "";
								}
						        mProfileMap.put( "sAddress", sAddress );	
						        
						        String sLatit = jArr.getJSONObject( i ).getString( "latit" );
								if( !"null".equals( sLatit ) ) 
								{
									sLatit = URLDecoder.decode( sLatit );
								}
								else 
								{
									sLatit = "";
								}
						        mProfileMap.put( "sLatit", sLatit );

						        String sLongit = jArr.getJSONObject( i ).getString( "longit" );
								if( !"null".equals( sLongit ) ) 
								{
									sLongit = URLDecoder.decode( sLongit );
								}
								else 
								{
									sLongit = "";
								}
						        mProfileMap.put( "sLongit", sLongit );	
						        
								// Owner details come from the nested "user" object of the same
								// array element.
								JSONObject jRUser = jArr.getJSONObject( i ).getJSONObject( "user" );

								String sID = jRUser.getString( "mem_id" );
								if( !"null".equals( sID ) ) 
								{
									sID = URLDecoder.decode( sID );
								} 
								else 
								{
									sID = "";
								}
						        mProfileMap.put( "mem_id", sID );
								
								String sName = jRUser.getString( "name" );
								if( !"null".equals( sName ) ) 
								{
									sName = URLDecoder.decode( sName );
								} 
								else 
								{
									sName = "";
								}
						        mProfileMap.put( "sName", sName );
						        
								String sCountry = jRUser.getString( "country" );
								if( !"null".equals( sCountry ) ) 
								{
									sCountry = URLDecoder.decode( sCountry );
								} 
								else 
								{
									sCountry = "";
								}
						        mProfileMap.put( "country", sCountry );								
								
						        boolean sCheckFollow = jRUser.getBoolean( "checkfollow" );
						        boolean sCheckBlock = jRUser.getBoolean( "checkblock" );
						        // Kept as the raw string without URL decoding. The UI step matches
						        // it against "0", "1" and "2" to choose which swap button to show.
						        String sCheckSwapped = jRUser.getString( "checkswapped" );
						        
						        mProfileMap.put( "checkswapped", sCheckSwapped );
								// Stored as "true" or "false" text because mProfileMap only holds
								// strings. Later checks compare with equals("true").
								String sCF = String.valueOf( (boolean) sCheckFollow );
						        mProfileMap.put( "checkfollow", sCF );
								String sCB = String.valueOf( (boolean) sCheckBlock );
						        mProfileMap.put( "checkblock", sCB );
						        
								String sIDimg = jRUser.getString( "profile_image" );
								if( !"null".equals( sIDimg ) ) 
								{
									sIDimg = URLDecoder.decode( sIDimg );
								} 
								else 
								{
									sIDimg = "";
								}
						        mProfileMap.put( "image", sIDimg );
							}
						
							mRet = true;
						}

					} 
					else 
					{
						mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
					}
					
				} 
				catch( JSONException e ) 
				{
					e.printStackTrace();
				}
			} 
			else 
			{
				// Transport failure: the result string is kept as the message that the toast
				// shows.
				mRet = false;
				
				mErrMsg = result;
			}

			if( getActivity() == null ) 
			{
				return;
			}
			
			getActivity().runOnUiThread( new Runnable() 
			{
				@Override
				public void run() 
				{
					// Dismisses the spinner started in onCreateView, whether the load succeeded or
					// failed.
					stopProgressbar();
					
					if( mRet == false ) 
					{
						if( mErrMsg == null ) 
						{
							mErrMsg = getString( R.string.global_occur_error );
						}
						
						// Only the no-list case reveals tvNolist. Every failure then toasts and
						// pops the fragment.
						if (mErrMsg.equals(SelfieList.this.getResources().getString( R.string.err_no_list )))
						{
							tvNolist.setVisibility(View.VISIBLE);
						}
						Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						
						((BaseContainerFragment)getParentFragment()).popFragment();
					} 
					else
					{	
						// Success path: hides the empty-list label and renders the owner header
						// from mProfileMap.
						tvNolist.setVisibility(View.GONE);
						
						// profile
		                WNImageDownloaderRounded mDownloaderRounded = new WNImageDownloaderRounded();
		                // The owner avatar loads through WNImageDownloaderRounded into
		                // mImgProfile, which is then sized to the 62-based avatar dimensions.
		                mDownloaderRounded.download(mProfileMap.get( "image" ), mImgProfile);
		                mImgProfile.setLayoutParams( new LinearLayout.LayoutParams( mPWidth, mPHeight ) );
		                mTxtNick.setText( mProfileMap.get( "sName" ) );
		                mTxtCountry.setText( mProfileMap.get( "country" ) );
				        
				        // Tapping the owner avatar opens ProfileView with the owner's member id
				        // and name as its fid and nick arguments.
				        mImgProfile.setOnClickListener( new View.OnClickListener() 
				        {
				        	@Override
				        	public void onClick(View v) 
				        	{
								Fragment profileviewfragment = new ProfileView();
							    Bundle profileviewbundle = new Bundle();

							    profileviewbundle.putString( "fid", mProfileMap.get( "mem_id" ) );
							    profileviewbundle.putString( "nick", mProfileMap.get( "sName" ) );
							    profileviewfragment.setArguments( profileviewbundle ); 
								replaceSlideFragment( profileviewfragment );
				        	}
				        });
				        // When the viewer owns the post, all swap and follow buttons are hidden. A
				        // null or empty mID never matches, so those users get the stranger layout.
				        if( (mID != null) && (mID.length() > 0) && mID.equals( mProfileMap.get( "mem_id" ) )) 
				        {
				        	mBtnSelfieswaprequest.setVisibility(View.GONE);
				        	mBtnSelfieswaprequested.setVisibility(View.GONE);
				        	mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
				        	mBtnFollow.setVisibility(View.GONE);
				        	mBtnFollowing.setVisibility(View.GONE);
				        }
				        else
				        {
					        // header profile button
					        String checkswapped = mProfileMap.get( "checkswapped" );
					        // Exactly one of the three swap buttons is shown for checkswapped
					        // values "0", "1" or "2". Any other value leaves all three with their
					        // layout visibility.
					        if (checkswapped.equals("0"))
					        {
					        	mBtnSelfieswaprequest.setVisibility(View.VISIBLE);
					        	mBtnSelfieswaprequested.setVisibility(View.GONE);
					        	mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
					        }
					        else if (checkswapped.equals("1"))
					        {
					        	mBtnSelfieswaprequest.setVisibility(View.GONE);
					        	mBtnSelfieswaprequested.setVisibility(View.VISIBLE);
					        	mBtnSelfieswaprequestaccept.setVisibility(View.GONE);
					        }
					        else if (checkswapped.equals("2"))
					        {
					        	mBtnSelfieswaprequest.setVisibility(View.GONE);
					        	mBtnSelfieswaprequested.setVisibility(View.GONE);
					        	mBtnSelfieswaprequestaccept.setVisibility(View.VISIBLE);
					        }
					        if( mProfileMap.get( "checkfollow").equals("true") ) 
					        {
					        	mBtnFollow.setVisibility(View.GONE);
					        	mBtnFollowing.setVisibility(View.VISIBLE);
					        }
					        else
					        {
					        	mBtnFollow.setVisibility(View.VISIBLE);
					        	mBtnFollowing.setVisibility(View.GONE);
					        }
				        }

				        // The request and accept buttons both run SelfieswapCheck. The server's
				        // swapped_check answer, not the button pressed, decides which dialog or
				        // screen follows.
				        mBtnSelfieswaprequest.setOnClickListener( new View.OnClickListener() 
				        {
				        	@Override
				        	public void onClick(View v) 
				        	{
				        		SelfieswapCheck();
				        	}
				        });
				        
				        mBtnSelfieswaprequestaccept.setOnClickListener( new View.OnClickListener() 
				        {
				        	@Override
				        	public void onClick(View v) 
				        	{
				        		SelfieswapCheck();
				        	}
				        });
				        
				        // The button swap happens before the server replies. onAddFollowComplete
				        // restores Follow on failure.
				        mBtnFollow.setOnClickListener( new View.OnClickListener() 
				        {
				        	@Override
				        	public void onClick(View v) 
				        	{
				        		startProgressbar();
				        		addFollow();
				        		mBtnFollow.setVisibility(View.GONE);
					        	mBtnFollowing.setVisibility(View.VISIBLE);
				        	}
				        });
				        
				        // Runs the follow/unregist request and shows Follow right away.
				        // onAddFollowingComplete shows Following again if the request fails.
				        mBtnFollowing.setOnClickListener( new View.OnClickListener() 
				        {
				        	@Override
				        	public void onClick(View v) 
				        	{
				        		startProgressbar();
				        		addFollowing();
				        		mBtnFollowing.setVisibility(View.GONE);
					        	mBtnFollow.setVisibility(View.VISIBLE);
				        	}
				        });

    					// Captured for the swap accept message built in onSelfieswapCheckComplete.
    					mSwapName = mProfileMap.get("sName");
				        
				        // list header item
				        String simg = mProfileMap.get("selfie_image");
				        String sKind = mProfileMap.get("sKind");
				        String mVideo = mProfileMap.get("sVideo");
		            	// Every "https" in the video address becomes "http" before playback. The
		            	// changed string is only used for setVideoURI.
		            	String sVideo = mVideo.replace("https","http");
				        // The image and play overlay are set up only when an image address exists.
				        // Kinds "2" and "3" show the play overlay and get a tap-to-play listener
				        // below.
				        if ((simg != null) && (!simg.equals("null")) && (simg.length() > 0))
				        {
						    DisplayImageOptions options = new DisplayImageOptions.Builder()
						         .showImageOnLoading(R.drawable.loading350) // List_L
						         .cacheOnDisc(true)
						         .build();
						    // The loading350 drawable shows while the image downloads, and the
						    // result is cached on disc through the ImageLoader configured in
						    // onCreateView.
						    ImageLoader.getInstance().displayImage(simg, mImgSelfie, options);
					        
					        if (sKind.equals("2") || sKind.equals("3"))
					        {
					            mVideoplay.setVisibility( View.VISIBLE );
					        }
					        else
					        {
					        	mVideoplay.setVisibility( View.INVISIBLE );
					        }

					        mImgSelfie.setLayoutParams( new FrameLayout.LayoutParams( mIVWidth, mIVHeight ) );
				        }
				        // Only kinds "2" and "3" get a click listener, so tapping a plain photo
				        // does nothing.
				        if (sKind.equals("2") || sKind.equals("3"))
				        {
				        	mImgSelfie.setOnClickListener(new View.OnClickListener() 
				        	{
							public void onClick(View view) 
							{
								// This spinner stays up until the video's onPrepared callback
								// dismisses it. The video view replaces the still image and
								// overlay while playing.
								startProgressbar_new();
								mVideoview.setVisibility( View.VISIBLE );
								mImgSelfie.setVisibility( View.INVISIBLE );
								mVideoplay.setVisibility( View.INVISIBLE );
						        
								mVideoview.setVideoURI(Uri.parse(sVideo));
								mVideoview.setLayoutParams( new FrameLayout.LayoutParams( mIVWidth, mIVHeight ) );

								 // If a previous playback is still running, it is paused and
								 // rewound to 0 before the new start.
								 if (mVideoview != null && mVideoview.isPlaying()) 
								 {
									 mVideoview.pause();
									 mVideoview.seekTo(0);
								 }							
						        
								// after prepare completed
								 mVideoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){ 
									 // Fires once the stream can play, and closes the spinner
									 // shown on tap.
									 public void onPrepared(MediaPlayer mp) 
									 { 
										stopProgressbar();
									 } 
								}); 
								
								// event for play completed
								 mVideoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									// When playback ends, the still image and play overlay come
									// back and the video view is hidden, so a later tap replays
									// the video.
									@Override
									public void onCompletion(MediaPlayer mp) 
									{
										mVideoview.setVisibility( View.INVISIBLE );
										mImgSelfie.setVisibility( View.VISIBLE );
										mVideoplay.setVisibility( View.VISIBLE );
									}    
								 });
								mVideoview.start();
							}
				        	});
				        }
						            
		                // Like, Comment, Location
				        
				        mName = mProfileMap.get("sName");
				        // Same link layout as the email and copy-link menu actions, used by the
				        // Twitter share.
				        mShortURL = "http://www.photoshare.example/ss/" + mProfileMap.get("photo_id");
				        
				        // The like icon's starting state comes from the server's "determine" flag.
				        if (mLikesimg)
				        {
				        	mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
				        }
				        else
				        {
				        	mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);				        	
				    	}
				        
				        mLikes = Integer.parseInt( mProfileMap.get( "sLikes") );
				        // Shows the count followed by the profile_likes label in grey, for example
				        // "3" followed by the grey label.
				        mTxtLike.setText( Html.fromHtml( ""+ mProfileMap.get("sLikes") + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>" ) );
				        mTxtDate.setText( mProfileMap.get("sDate") );
				        
		        		// The likers list is wired only when the loaded count is above zero. The
		        		// check runs once, when the post loads.
		        		if (Integer.parseInt( mProfileMap.get( "sLikes") ) > 0)
		        		{
		        			mTxtLike.setOnClickListener(new View.OnClickListener() 
		        			{
		        				@Override
		        				public void onClick( View v ) 
		        				{	        					
		        					Fragment LikesListfragment = new LikesList();
		        				    Bundle LikesListbundle = new Bundle();

		        				    LikesListbundle.putString("mem_id", mProfileMap.get("mem_id"));
		        				    LikesListbundle.putString("pid", mProfileMap.get("photo_id"));
		        					LikesListfragment.setArguments( LikesListbundle );
		        					replaceSlideFragment(LikesListfragment);
		        				}
		        			});
		        		}
				        
			            // The icon and flag flip before the request is sent. The callbacks then
			            // set the same state on success and refresh the count from mLikes.
			            mImgLike.setOnClickListener(new View.OnClickListener() 
			            {
			            	@Override
					    	public void onClick(View v) 
			            	{
			            		if (mLikesimg)
			            		{
			            			mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);
				            		mLikesimg = false;
			            			unlikePhoto(mProfileMap.get( "photo_id" ));
			            		}
			            		else
			            		{
				            		mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
				            		mLikesimg = true;
			            			likePhoto(mProfileMap.get( "photo_id" ));
			            		}
			            		
			                }
			            });
			            
			            // Opens CommentsList for this photo with keyboard_mode "1".
			            mImgComment.setOnClickListener(new View.OnClickListener() 
			            {
			            	@Override
					    	public void onClick(View v) 
			            	{
								Fragment CommentsListfragment = new CommentsList();
							    Bundle CommentsListbundle = new Bundle();

							    CommentsListbundle.putString("mem_id", mProfileMap.get("mem_id"));
							    CommentsListbundle.putString("photo_id", mProfileMap.get("photo_id"));
							    CommentsListbundle.putString("keyboard_mode", "1");
							    CommentsListfragment.setArguments( CommentsListbundle );
								replaceSlideFragment(CommentsListfragment);
			            	}
			            });
			            
			            // The menu gets the owner's block state ("true" or "false") and name, and
			            // picks between block and unblock labels from that state.
			            mImgSettings.setOnClickListener( new View.OnClickListener()
			            {
			            	@Override
					    	public void onClick( View v ) 
			            	{
			    				String s = mProfileMap.get( "photo_id" );
			            		String name = mProfileMap.get("sName");
			            		String checkblock = mProfileMap.get( "checkblock" );
			            		displayPhotoMenu(checkblock, name);
			            	}
			            });
					        
			            // caption
			            String holderC = mProfileMap.get("sComment");
						// The caption row is shown only for non-empty text that is not the literal
						// "null", otherwise it is collapsed.
						if( (holderC.length() >= 1) && !"null".equals( holderC ) ) 
						{
					        mTxtComment.setVisibility(View.VISIBLE);
							mTxtComment.setText(holderC);

						}
						else
						{
					        mTxtComment.setVisibility(View.GONE);
						}
						
						// sharptag
			            String holderT = mProfileMap.get("sSharpTag");
			            
			            // Start and end offsets of each "#word" in the tag text. These offsets
			            // index into the SpannableString built on the next line from the same
			            // text.
			            ArrayList<int[]> hashtagSpans = getSpans(mProfileMap.get("sSharpTag"), '#');

			            SpannableString tags = new SpannableString(mProfileMap.get("sSharpTag"));
						
						if( (holderT.length() >= 1) && !"null".equals( holderT ) ) 
						{
					        mTxtTag.setVisibility(View.VISIBLE);
					        // One ClickableSpan per match. On click, the span reads its own bounds
					        // and drops the leading '#': a span over "#sun" at 0..4 yields "sun"
					        // for the Hashtag fragment.
					        for (int i2 = 0; i2 < hashtagSpans.size(); i2++)
					        {
					            int[] span = hashtagSpans.get(i2);
					            int hashTagStart = span[0];
					            int hashTagEnd = span[1];

					            tags.setSpan(new ClickableSpan() 
					            {
					                  @Override
					                  public void onClick( View widget )
					                  {    
					                        // open the page of the clicked hashtag
					                        TextView tv = (TextView) widget;
					                        Spanned s = (Spanned) tv.getText();
					                        int start = s.getSpanStart(this);
					                        int end = s.getSpanEnd(this);
					                        String theWord = s.subSequence(start+1, end).toString();

											Fragment Hashtagfragment = new Hashtag();
										    Bundle Hashtagbundle = new Bundle();
										    Hashtagbundle.putString("hashtag", theWord);
											Hashtagfragment.setArguments( Hashtagbundle );
											replaceSlideFragment(Hashtagfragment);
					                  }
					                  @Override
					                  public void updateDrawState(TextPaint ds) 
					                  {
					                      // setARGB runs after setColor, so it decides the final
					                      // colour: opaque RGB 30, 144, 255.
					                      ds.setColor(ds.linkColor);
					                      ds.setARGB(255, 30, 144, 255);
					                    }
					            }, hashTagStart, hashTagEnd, 0);
					        }
			                
			                // A TextView only delivers taps to ClickableSpans when
			                // LinkMovementMethod is set.
			                mTxtTag.setMovementMethod(LinkMovementMethod.getInstance());
			                mTxtTag.setText(tags);
						}
						else
						{
					        mTxtTag.setVisibility(View.GONE);
						}
						
						// Location
			            String Address = mProfileMap.get("sAddress");
						
						// The location row, pin and text appear only for a non-empty address.
						// Tapping the row opens MapSelfie with the address and the latitude and
						// longitude strings.
						if( (Address != null) && (Address.length() > 0) ) 
						{
							mLayLocation.setVisibility( View.VISIBLE );
					        mImgLocation.setVisibility(View.VISIBLE);
					        mTxtLocation.setVisibility(View.VISIBLE);
					        mTxtLocation.setText(Address);
							mLayLocation.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v) 
								{
									Fragment MapSelfiefragment = new MapSelfie();
								    Bundle MapSelfiebundle = new Bundle();

								    MapSelfiebundle.putString("address", mProfileMap.get("sAddress"));
								    MapSelfiebundle.putString("latitude", mProfileMap.get("sLatit"));
								    MapSelfiebundle.putString("longitude", mProfileMap.get("sLongit"));
									MapSelfiefragment.setArguments( MapSelfiebundle );
									replaceSlideFragment(MapSelfiefragment);								
								}
							});
						}
						else 
						{
							mLayLocation.setVisibility( View.GONE );
				            mImgLocation.setVisibility(View.GONE);
			                mTxtLocation.setVisibility(View.GONE);
						}
						
						// Replies load only after the post loads successfully. This call switches
						// mHttpPost's listener to onCommentsListComplete.
						readComments(MODE_READ);
					}
				}
			});
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
    	View view = inflater.inflate(R.layout.selfielist, container, false);
    	
		// Sends a Google Analytics screen view named "Selfie List" through the application's app
		// tracker.
		Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(
				ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName( "Selfie List" );
		t.send( new HitBuilders.AppViewBuilder().build() );		
		
		// Expects fid (owner id), nick (owner name for the title) and pid (photo id) in the
		// arguments.
		Bundle bundle = getArguments();
		mFID = bundle.getString("fid");
	    mProfileName = bundle.getString("nick");
        mPID = bundle.getString( "pid" );
		
		mContext = getActivity();
		mHttpPost = new WNHttpPost( getActivity() );

		// ImageLoader is a process-wide singleton whose init is ignored while already initialised,
		// so it is destroyed first for this configuration to take effect.
		if( ImageLoader.getInstance().isInited() ) 
		{
			ImageLoader.getInstance().destroy();
        }

	    // Lower-priority loading threads, one cached size per image in memory, MD5 file names on
	    // disc, and LIFO order so the most recently requested images load first.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		.threadPriority( Thread.NORM_PRIORITY - 2 )
		.denyCacheImageMultipleSizesInMemory()
	    .discCacheFileNameGenerator( new Md5FileNameGenerator() )
	    .tasksProcessingOrder( QueueProcessingType.LIFO )
	    .build();
	    
	    ImageLoader.getInstance().init( config );

		mPref = getActivity().getSharedPreferences( "com.jaldarix.selfiex", Context.MODE_PRIVATE );
		mPref.edit();

		// Without a stored key the Login activity is started and the bare view is returned.
		// Nothing is wired and no request is sent.
		String sKey = WNUtility.getAccessKey( getActivity() );
		
		if( sKey == null ) 
		{
			Intent login = new Intent( mContext, Login.class );
			startActivity( login );
			return view;
		}
		

		// For example, a key "12,ab" gives mID "12" and mAccessKey "ab".
		String[] aUI = sKey.split( "," );
		mID = aUI[ 0 ];
		mAccessKey = aUI[ 1 ];
		
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics( dm );
        mIVWidth = mIVHeight = dm.widthPixels;
        
        // The same 62-based size is used for the header avatar and every reply avatar.
        mPWidth = WNUtility.DPFromPixel( mContext, 62 );
		mPHeight = WNUtility.DPFromPixel( mContext, 62 );

		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter( getActivity(), R.layout.selfielist_cell, mArticle );

        // 프로파일
		mList = (ListView)view.findViewById( R.id.list );
		// The header is inflated with no parent and added before setAdapter, which older ListView
		// versions require. It takes list position 0, so reply rows start at position 1.
		View header = getActivity().getLayoutInflater().inflate( R.layout.selfielist_header, null, false );
		mList.addHeaderView( header );    
		
		mLayTitle = (LinearLayout)view.findViewById( R.id.title_layout );
    	mLayTitle.setVisibility( View.VISIBLE );
    	mTxtTitle = (TextView)view.findViewById( R.id.title );
    	// The title is the owner's nick followed by two spaces and the short service name.
    	mTxtTitle.setText( mProfileName + "  " + getString( R.string.global_service_short_name ) );
    	mBtnBack = (Button)view.findViewById( R.id.btnBack );
    	mBtnBack.setVisibility( View.VISIBLE );
		// The back button and the send button share onButtonClick, which tells them apart by view
		// id.
		mBtnBack.setOnClickListener( onButtonClick );
    	
    	tvNolist = (TextView)view.findViewById( R.id.tvNolist );
		mImgProfile = (ImageView)view.findViewById( R.id.imgProfile );	
		mTxtNick = (TextView)view.findViewById( R.id.txtNick ); 
		mTxtCountry = (TextView)view.findViewById( R.id.txtCountry );

		mBtnSelfieswaprequest = (Button)view.findViewById( R.id.btnSelfieswaprequest );
		mBtnSelfieswaprequested = (Button)view.findViewById( R.id.btnSelfieswaprequested );
		mBtnSelfieswaprequestaccept = (Button)view.findViewById( R.id.btnSelfieswaprequestaccept );
		mBtnFollow = (Button)view.findViewById( R.id.btnFollow );
		mBtnFollowing = (Button)view.findViewById( R.id.btnFollowing );

		// The media, like, comment, caption, tag and location views live in the header, so they
		// are looked up there rather than in the fragment's root view.
		mImgSelfie = (ImageView)header.findViewById( R.id.imgSelfie );
		mVideoplay = (ImageView)header.findViewById( R.id.gallery_videoplay );
		mVideoview = (VideoView)header.findViewById(R.id.videoview);
		
        mTxtLike = (TextView)header.findViewById( R.id.txtLike );
        mTxtDate = (TextView)header.findViewById( R.id.txtDate );
        
        mImgLike = (ImageView)header.findViewById( R.id.imgLike );
        mImgComment = (ImageView)header.findViewById( R.id.imgComment );
        mImgSettings = (ImageView)header.findViewById( R.id.imgSettings );

        mEdtComment = (EditText)header.findViewById( R.id.edtComment );
		mBtnSend = (Button)header.findViewById( R.id.btnSend );
		mBtnSend.setOnClickListener( onButtonClick );
		
        mTxtComment = (TextView)header.findViewById( R.id.txtComment );
        
        mLn1 = (LinearLayout)header.findViewById( R.id.tagLayout );
        mTxtTag = (TextView)header.findViewById( R.id.txtTag );
        
        mLayLocation = (LinearLayout)header.findViewById( R.id.LayLocation );
        mImgLocation = (ImageView)header.findViewById( R.id.imgLocation );
        mTxtLocation = (TextView)header.findViewById( R.id.txtLocation );

        // The scroll listener drives paging of the reply list.
        mList.setAdapter( mAdapter );
        mList.setOnScrollListener( OnListScroll );
        
		//프로그래스바 실행
		startProgressbar();
		
        // The spinner started above stays up until onReadPhotoListComplete dismisses it.
        readArticle();
		
		return view;
	}

	@Override
    public void onStart() 
	{
        super.onStart();
        // Reports the host activity's start to Google Analytics.
        GoogleAnalytics.getInstance( getActivity() ).reportActivityStart( getActivity() );
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        // A spinner left open would outlive the visible fragment, so it is dismissed on stop. A
        // late callback then finds mProgDlg null and does nothing.
        stopProgressbar();
        GoogleAnalytics.getInstance( getActivity() ).reportActivityStop( getActivity() );
    }
	
	////////////////////// selfieswap
	//

	private boolean SelfieswapCheck()
	{
		// Uses its own WNHttpPost, so the listener on the shared mHttpPost is left untouched. The
		// shared mPostParam is still cleared and refilled.
		mRet = false;
		mErrMsg = null;
		WNHttpPost httpPosts = new WNHttpPost( mContext );
		httpPosts.setOnLoadCompleteListener( onSelfieswapCheckComplete );
		
		mPostParam.clear();
		mPostParam.put( "mem_id", mFID );			
		
		httpPosts.connect( mID, mAccessKey, 
				"https://api.photoapp.example/swapped/swapped_check", 
				mPostParam );	
		
		return mRet;
	}
	
	/**
	 * Tells the user to take a selfie first. OK dismisses the dialog and opens BottomCamera
	 * sliding in from the bottom.
	 */
	private void showSelfieswapNoSelfieAlert( String str, boolean exit )
	{
		CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
		builder.setMessage( str );
		builder.setPositiveButton( getString( R.string.global_ok ), 
				new android.content.DialogInterface.OnClickListener() 
				{
			public void onClick( DialogInterface dialog, int which ) 
			{
				dialog.dismiss();
				
				Intent intent = new Intent( mContext, BottomCamera.class );
				startActivity( intent );
				getActivity().overridePendingTransition( R.anim.slide_in_bottom, R.anim.hold );
			}
		});
		builder.create().show();
	}
	
	/**
	 * Offers close, premium and VIP options. The last two open their purchase activity sliding in
	 * from the right.
	 */
	private void showSelfieswapNoPaymentAlert( String str, boolean exit )
	{
		CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
		builder.setMessage( str );
		builder.setNegativeButton( 
			getString( R.string.global_popup_close ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
				}
			});
		builder.setNeutralButton( 
			getString( R.string.global_popup_premium ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
		
					Intent intent = new Intent( mContext, PremiumPurchaseActivity.class );
					startActivity( intent );
					getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.hold );
				}
			});
		builder.setPositiveButton( 
			getString( R.string.global_popup_vip ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
		
					Intent intent = new Intent( mContext, VipPurchaseActivity.class );
					startActivity( intent );
					getActivity().overridePendingTransition( R.anim.slide_in_right, R.anim.hold );
				}
			});
		builder.create().show();
	}
	
	/**
	 * Opens SwapCamera for the owner given by mFID, with no swap_order extra.
	 */
	private void SelfieswapStart() 
	{
		Intent intent = new Intent( mContext, SwapCamera.class );		
		intent.putExtra( "fid", mFID );

		startActivity( intent );
		getActivity().overridePendingTransition( R.anim.slide_in_bottom, R.anim.hold );
	}
	
	
	/**
	 * Both buttons start the swap camera. The positive button also saves
	 * b_swapmessagedontshow_update, so later checks skip this dialog.
	 */
	private void showSelfieswapAlert( String str, boolean exit )
	{
		CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
		builder.setTitle( getString( R.string.global_notify ) );
		builder.setMessage( str );
		builder.setNegativeButton( 
			getString( R.string.selfieswap_request_alert_neutral ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
					SelfieswapStart();
					// When exit is true the host activity is finished after launching the camera.
					if( exit == true ) 
					{
						getActivity().finish();
					}
				}
			});
		builder.setPositiveButton( 
			getString( R.string.selfieswap_request_alert_negative ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
					
					SharedPreferences.Editor ed = mPref.edit();
					ed.putBoolean( "b_swapmessagedontshow_update", true );
					ed.commit();
					
					SelfieswapStart();
					if( exit == true ) 
					{
						getActivity().finish();
					}
				}
			});
		builder.create().show();
	}
	
	/**
	 * Like SelfieswapStart, but passes swap_order "2" to open the camera in accept mode.
	 */
	private void SelfieswapAcceptStart() 
	{
		Intent intent = new Intent( mContext, SwapCamera.class );		
		intent.putExtra( "fid", mFID );
		intent.putExtra( "swap_order", "2" );

		startActivity( intent );
		getActivity().overridePendingTransition( R.anim.slide_in_bottom, R.anim.hold );
	}
	
	/**
	 * The single button dismisses the dialog and starts the accept camera.
	 */
	private void showSelfieswapAcceptAlert( String str, boolean exit )
	{
		CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
		builder.setTitle( getString( R.string.global_notify ) );
		builder.setMessage( str );
		builder.setNegativeButton( 
			getString( R.string.global_ok ), 
			new android.content.DialogInterface.OnClickListener() 
			{
				public void onClick( DialogInterface dialog, int which ) 
				{
					dialog.dismiss();
					SelfieswapAcceptStart();
					if( exit == true ) 
					{
						getActivity().finish();
					}
				}
			});
		builder.create().show();
	}
	
	/////////////////////////////////////////////////////////////
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		// The Facebook Session sees every result first, then the local switch handles this
		// fragment's own request codes.
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
		
		SharedPreferences.Editor ed = mPref.edit();
		
		// Only RESULT_OK results are processed. Any other result code just dismisses the spinner.
		switch( resultCode ) 
		{
			case Activity.RESULT_OK:
		        
				switch( requestCode )
		        {
					// Takes the captured photo into a square crop of 300 by 300 pixels that
					// overwrites mPhotoUri. The crop result returns as
					// SELFIESWAP_CROP_FROM_CAMERA.
					case SELFIESWAP_FROM_CAMERA:
					{
						if( mPhotoUri == null ) 
						{
							Toast.makeText( getActivity(), getString( R.string.err_invalid_image_file ), Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							Intent intent = new Intent( "com.android.camera.action.CROP" );
							intent.setDataAndType( mPhotoUri, "image/*" );
						
							intent.putExtra( MediaStore.EXTRA_OUTPUT, mPhotoUri );
						
							intent.putExtra( "outputX", 300 );
							intent.putExtra( "outputY", 300 );
							intent.putExtra( "crop", "true" );
							intent.putExtra( "aspectX", 1 );
							intent.putExtra( "aspectY", 1 );
						
							startActivityForResult( intent, SELFIESWAP_CROP_FROM_CAMERA );
						}
						break;
					}
		        	// Same square crop as above. A null URI toasts and returns; otherwise the
		        	// result comes back as CROP_FROM_CAMERA.
		        	case PHOTO_FROM_CAMERA:		
		        	{	
		        		if( mPhotoUri == null ) 
						{
							Toast.makeText( getActivity(), getString( R.string.err_invalid_image_file ), Toast.LENGTH_SHORT ).show();
							return;
						}
						
						Intent intent = new Intent( "com.android.camera.action.CROP" );
						intent.setDataAndType( mPhotoUri, "image/*" );
						
						intent.putExtra( MediaStore.EXTRA_OUTPUT, mPhotoUri );

						intent.putExtra( "outputX", 300 );
						intent.putExtra( "outputY", 300 );
						intent.putExtra( "crop", "true" );
						intent.putExtra( "aspectX", 1 );
						intent.putExtra( "aspectY", 1 );
						
						startActivityForResult( intent, CROP_FROM_CAMERA );
		
		        		break;
		        	
		        	}
		        	// The picked image's file path is resolved, then copied into a fresh crop file
		        	// so that the crop writes to the copy, not to the original.
		        	case PHOTO_FROM_GALLERY:		
		        	{
		        		if( data != null ) 
						{
							mPhotoUri = data.getData();
						
							File original_file = getImageFile( mPhotoUri );
							mPhotoUri = WNUtility.createSaveCropFile();
							File cpoy_file = new File( mPhotoUri.getPath() );
							WNUtility.copyFile( original_file, cpoy_file );
						}
		        		
		        		// crop the picked image like a camera photo
		        		if( mPhotoUri == null ) 
						{
							Toast.makeText( getActivity(), getString( R.string.err_invalid_image_file ), Toast.LENGTH_SHORT ).show();
							return;
						}
						
						Intent intent = new Intent( "com.android.camera.action.CROP" );
						intent.setDataAndType( mPhotoUri, "image/*" );
						
						intent.putExtra( MediaStore.EXTRA_OUTPUT, mPhotoUri );

						intent.putExtra( "outputX", 300 );
						intent.putExtra( "outputY", 300 );
						intent.putExtra( "crop", "true" );
						intent.putExtra( "aspectX", 1 );
						intent.putExtra( "aspectY", 1 );
						
						startActivityForResult( intent, CROP_FROM_CAMERA );
		
		        		break;
		        	}
		        	// Opens SelfieWrite with the cropped file path. The bitmap is decoded only so
		        	// it can be logged.
		        	case CROP_FROM_CAMERA:	
		        	{	
		        		String sphoto_path = mPhotoUri.getPath();
						Bitmap sphoto = BitmapFactory.decodeFile( sphoto_path );
		
						WNUtility.log( "path : " + sphoto_path );
						WNUtility.log( "photo : " + sphoto );
						
					    Intent itm = new Intent( mContext, SelfieWrite.class );
					    itm.putExtra( "crop_path", sphoto_path );
				    	startActivity( itm );
		
		        		break;
		        	}
		        	// Opens SwapRequest with the cropped path, the owner id and swap_order "1".
		        	case SELFIESWAP_CROP_FROM_CAMERA:
		        	{
		        		String photo_path = mPhotoUri.getPath();
						Bitmap photo = BitmapFactory.decodeFile( photo_path );
		
						WNUtility.log( "path : " + photo_path );
						WNUtility.log( "photo : " + photo );
						
					    Intent it = new Intent( mContext, SwapRequest.class );
					    it.putExtra( "crop_path", photo_path );
					    it.putExtra( "fid", mFID );
					    it.putExtra( "swap_order", "1" );
	
				    	startActivity( it );
		        		
		        		break;
		        	}
		        	// Mirrors the swap request path for accepting, returning as
		        	// SELFIESWAPACCEPT_CROP_FROM_CAMERA.
		        	case SELFIESWAPACCEPT_FROM_CAMERA:
		        	{
		        		if( mPhotoUri == null ) 
						{
							Toast.makeText( getActivity(), getString( R.string.err_invalid_image_file ), Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							Intent intent = new Intent( "com.android.camera.action.CROP" );
							intent.setDataAndType( mPhotoUri, "image/*" );
						
							intent.putExtra( MediaStore.EXTRA_OUTPUT, mPhotoUri );
						
							intent.putExtra( "outputX", 300 );
							intent.putExtra( "outputY", 300 );
							intent.putExtra( "crop", "true" );
							intent.putExtra( "aspectX", 1 );
							intent.putExtra( "aspectY", 1 );
							
							startActivityForResult( intent, SELFIESWAPACCEPT_CROP_FROM_CAMERA );
						}
						
						break;
		        	}
		        	case SELFIESWAPACCEPT_CROP_FROM_CAMERA:
		        	{
		        		// Opens SwapAccept with the cropped path, the owner id and swap_order "2".
		        		String photo_paths = mPhotoUri.getPath();
						Bitmap photos = BitmapFactory.decodeFile( photo_paths );
		
						WNUtility.log( "path : " + photo_paths );
						WNUtility.log( "photo : " + photos );
						
					    Intent its = new Intent( mContext, SwapAccept.class );
					    its.putExtra( "crop_path", photo_paths );
					    its.putExtra( "fid", mFID );
					    its.putExtra( "swap_order", "2" );
	
				    	startActivity( its );
		        		
		        		break;
		        	}
		            // Twitter OAuth return: exchanges the verifier for an access token, saves it
		            // in mPref, posts the share text with mShortURL, and reports success or a
		            // generic error.
		            case 33000:
			        {
			        	try 
			        	{
			        		String pin = data.getStringExtra( "oauth_verifier" );
			        		mAccessToken = mTwitter.getOAuthAccessToken( mReqToken, pin );
						        	
			        		ed.putString( "twt_token", mAccessToken.getToken() );
			        		ed.putString( "twt_secret", mAccessToken.getTokenSecret() );
			        		ed.commit();
						        	
			        		String msg = String.format( getString( R.string.share_via_sns ), mName );
			        		mTwitter.updateStatus( msg + " " + mShortURL );
			        		
							Toast.makeText( getActivity(), getString( R.string.sns_share_done ), Toast.LENGTH_SHORT ).show();				        	
			        	} 
			        	catch( TwitterException e ) 
			        	{
			        		e.printStackTrace();
			        		Toast.makeText( getActivity(), getString( R.string.global_occur_error ), Toast.LENGTH_SHORT ).show();								
			        	}
		        			        	
			        	break;
			        }
			        default:
			        	break;
		       	}
		       	break;

			default:
				stopProgressbar();
				
				break;
		}
	}
	
	private File getImageFile( Uri uri ) 
	{
	    // Reads the DATA column, which holds the file path of a media store image.
	    String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
	    // With no URI the whole external image table is queried. Sorting by DATE_MODIFIED
	    // descending then makes the first row the most recently modified image.
	    if( uri == null ) 
	    {
	        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    }

	    Cursor mCursor = getActivity().getContentResolver().query( uri, projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
	    // Returns null when the query yields no cursor or no rows, closing any empty cursor first.
	    if( mCursor == null || mCursor.getCount() < 1 ) 
	    {
	        if( mCursor != null ) mCursor.close();
	        return null; // no cursor or no record
	    }
	    
	    int column_index = mCursor.getColumnIndexOrThrow( MediaStore.Images.ImageColumns.DATA );
	    mCursor.moveToFirst();

	    String path = mCursor.getString( column_index );

	    if( mCursor != null ) 
	    {
	    	mCursor.close();
	    }

	    return new File( path );
	}
	
    /**
     * Requests the post for the owner in mFID and the photo in mPID. The result is handled in
     * onReadPhotoListComplete.
     */
    private boolean readArticle() 
	{
		String url = "https://api.photoapp.example/user/selfie_listing";
		mHttpPost.setOnLoadCompleteListener( onReadPhotoListComplete );
		mRet = false;
		
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put( "mem_id", mFID );
		mPostParam.put( "photo_id", mPID );
	
		mHttpPost.connect(mID, mAccessKey, url, mPostParam);
		return mRet;
	}
    
    /**
     * Finds every run of the prefix followed by word characters and returns each as an [start,
     * end) pair. For "hi #sun #sea" with '#', the result is [3,7] and [8,12]. \w covers only ASCII
     * letters, digits and underscore, so "#café" matches just "#caf".
     */
    public ArrayList<int[]> getSpans(String body, char prefix) { 

        ArrayList<int[]> spans = new ArrayList<int[]>();
        
        // char plus String concatenates, so '#' gives the pattern "#\w+".
        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);
        
        // Check all occurrences
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }

        return spans;

    }

		/**
		 * Creates and shows a cancelable spinner only if none is open, so repeated calls do not
		 * stack dialogs. Cancelling interrupts mThread if alive and clears mProgDlg, but the
		 * pending request's callback still runs later.
		 */
		public void startProgressbar() 
		{
			if( mProgDlg == null )
			{
				mProgDlg = new ProgressDialog( getActivity(), R.style.MyTheme );
				mProgDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				mProgDlg.setMessage( getString( R.string.global_wait ) );
				mProgDlg.setCancelable( true );
				mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					public void onCancel( DialogInterface dialog ) 
					{
						if( (mThread != null) && mThread.isAlive() ) 
						{
							mThread.interrupt();
						}
						mProgDlg = null;
					}
				});
				mProgDlg.show();			
			}
		}

		/**
		 * Same spinner setup as startProgressbar. It is used when a video is tapped, and
		 * onPrepared closes it.
		 */
		public void startProgressbar_new() 
		{
			if( mProgDlg == null )
			{
				mProgDlg = new ProgressDialog( getActivity(), R.style.MyTheme );
				mProgDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
				mProgDlg.setMessage( getString( R.string.global_wait ) );
				mProgDlg.setCancelable( true );
				mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					public void onCancel( DialogInterface dialog ) 
					{
						if( (mThread != null) && mThread.isAlive() ) 
						{
							mThread.interrupt();
						}
						mProgDlg = null;
					}
				});
				mProgDlg.show();			
			}
		}
		
		/**
		 * Safe to call when no spinner is open. Nulling the field lets the next start create a new
		 * dialog.
		 */
		public void stopProgressbar() 
		{
			if( mProgDlg != null )
			{
				mProgDlg.dismiss();
				mProgDlg = null;
			}	
		}

		/**
		 * Follows the owner in mFID through follow/regist on its own WNHttpPost. The follow button
		 * handler has already switched the buttons to Following.
		 */
		private boolean addFollow() 
		{
			WNHttpPost httpPostFollow = new WNHttpPost( mContext );
			httpPostFollow.setOnLoadCompleteListener( onAddFollowComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "mem_id", mFID );
	
			httpPostFollow.connect( mID, mAccessKey, "https://api.photoapp.example/follow/regist", mPostParam );
			return mRet;
		}
		
		/**
		 * On success keeps Following shown; on failure toasts and restores Follow. st_followers is
		 * read when present but not kept.
		 */
		WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							if( json.has( "st_followers" ) )
							{
								json.getInt( "st_followers" );
							}
					
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					} 
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null ) 
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
					        mBtnFollow.setVisibility(View.VISIBLE);
				        	mBtnFollowing.setVisibility(View.GONE);
						} 
						else 
						{
					        mBtnFollow.setVisibility(View.GONE);
				        	mBtnFollowing.setVisibility(View.VISIBLE);
						}
					}
				});			
			}
		};	
		
		/**
		 * Posts the owner id to follow/unregist on its own WNHttpPost. The handler has already
		 * switched the buttons to Follow.
		 */
		private boolean addFollowing() 
		{
			WNHttpPost httpPostFollowing = new WNHttpPost( mContext );
			httpPostFollowing.setOnLoadCompleteListener( onAddFollowingComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "mem_id", mFID );
	
			httpPostFollowing.connect( mID, mAccessKey, "https://api.photoapp.example/follow/unregist", mPostParam );
			return mRet;
		}
		
		/**
		 * On failure Following is restored after the toast; on success Follow stays shown.
		 */
		WNHttpPost.OnLoadCompleted onAddFollowingComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							if( json.has( "st_followers" ) )
							{
								json.getInt( "st_followers" );
							}
					
							mRet = true;
						} 
						else
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}

					} 
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null )
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
					        mBtnFollow.setVisibility(View.GONE);
				        	mBtnFollowing.setVisibility(View.VISIBLE);
						} 
						else 
						{
					        mBtnFollow.setVisibility(View.VISIBLE);
				        	mBtnFollowing.setVisibility(View.GONE);
						}
					}
				});			
			}
		};	
		
		/**
		 * Sends the like through mHttpPost, and the reply is handled by onLikePhotoComplete.
		 */
		private boolean likePhoto( String pid ) 
		{
			mHttpPost.setOnLoadCompleteListener( onLikePhotoComplete );
			mRet = false;		
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", "" + pid );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/likes/like", mPostParam );
			
			return mRet;
		}
		
		
		/**
		 * Takes the new count from "likes" when present, otherwise mLikes keeps its previous
		 * value. The UI step then shows the liked icon and the count.
		 */
		WNHttpPost.OnLoadCompleted onLikePhotoComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							if( json.has( "likes" ) )
							{
								mLikes = json.getInt( "likes" );
							}
					
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					} 
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null ) 
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							mImgLike.setBackgroundResource(R.drawable.selfiepage_like_after);
		            		mLikesimg = true;
		    				mTxtLike.setText( Html.fromHtml( "" + mLikes + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>" ) );
						}
					}
				});				
			}
		};	
		
		/**
		 * Unlike counterpart of likePhoto, posting the same photo_id field to the unlike endpoint.
		 */
		private boolean unlikePhoto( String pid ) 
		{
			mHttpPost.setOnLoadCompleteListener( onUnlikePhotoComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", "" + pid );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/likes/unlike", mPostParam );
			
			return mRet;
		}
		
		
		/**
		 * On success shows the unliked icon and the count from mLikes, which is taken from "likes"
		 * when present.
		 */
		WNHttpPost.OnLoadCompleted onUnlikePhotoComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							if( json.has( "likes" ) )
							{
								mLikes = json.getInt( "likes" );
							}
					
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				} 
				else
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null )
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							mImgLike.setBackgroundResource(R.drawable.selfiepage_like_before);
		            		mLikesimg = false;
							mTxtLike.setText( Html.fromHtml( "" + mLikes + " <font color='#999999'>" + getString(R.string.profile_likes) + "</font>" ) );
						}
					}
				});			
			}
		};	
		
		
		/**
		 * Reports the photo pid of member fid. The callback toasts report_thanks on success or the
		 * error text.
		 */
		private boolean reportSelfie( String fid, String pid ) 
		{
			mHttpPost.setOnLoadCompleteListener( onReportUserComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", pid );
			mPostParam.put( "mem_id", fid );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/user/report", mPostParam );
			
			return mRet;
		}
		
		
		WNHttpPost.OnLoadCompleted onReportUserComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						}
						else
						{
							mErrMsg = URLDecoder.decode( json.getString("msg") );
						}
						
					} 
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				} 
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null ) 
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							mErrMsg = getString( R.string.report_thanks );
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						}
					}
				});			
			}
		};	
		
		/**
		 * Blocks member fid. On success the callback toasts global_complete and refreshes the
		 * reply list.
		 */
		private boolean blockUser( String fid ) 
		{
			mHttpPost.setOnLoadCompleteListener( onBlockUserComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "mem_id", fid );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/blocking/regist", mPostParam );
			
			return mRet;
		}
		
		
		WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						} 
						else
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					}
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false )
						{
							if( mErrMsg == null ) 
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						}
						else 
						{
							mErrMsg = getString( R.string.global_complete );
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
							mAdapter.notifyDataSetChanged();
						}
					}
				});			
			}
		};	
		
		/**
		 * Unblocks member fid, with the same callback handling as blockUser.
		 */
		private boolean unblockUser( String fid ) 
		{
			mHttpPost.setOnLoadCompleteListener( onUnBlockUserComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "mem_id", fid );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/blocking/unregist", mPostParam );
			
			return mRet;
		}
		
		
		WNHttpPost.OnLoadCompleted onUnBlockUserComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						} 
						else
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					}
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				} 
				else
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run()
					{
						stopProgressbar();
						
						if( mRet == false )
						{
							if( mErrMsg == null ) 
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						}
						else 
						{
							mErrMsg = getString( R.string.global_complete );
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
							mAdapter.notifyDataSetChanged();
						}
					}
				});			
			}
		};	
		
		
		/**
		 * Deletes photo pid. Unlike most request methods it returns nothing, and the outcome
		 * arrives only in onDeletePhotoComplete.
		 */
		private void deletePhoto( String pid )
		{
			mHttpPost.setOnLoadCompleteListener( onDeletePhotoComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", pid );
			
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/photo/unregist", mPostParam );
		}
		
		WNHttpPost.OnLoadCompleted onDeletePhotoComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					} 
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				} 
				else
				{
					mRet = false;
					mErrMsg = result;
				}

				if( getActivity() == null )
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						// Errors show as long toasts. On success the parent container pops this
						// fragment through popFragmentRefresh.
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null ) 
							{
								Toast.makeText( getActivity(), getString( R.string.global_occur_error ), Toast.LENGTH_LONG ).show();
							}
							else 
							{
								Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_LONG ).show();
							}
						} 
						else 
						{
							((BaseContainerFragment)getParentFragment()).popFragmentRefresh();

						}
					}
				});			
			}
		};	
		
		/**
		 * OK is attached as the negative button and starts the spinner and the delete. Cancel is
		 * the positive button. With exit true, either choice also finishes the host activity.
		 */
		private void showDeleteConfirm( final String npid, String str, boolean exit )
		{
			CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
			builder.setTitle( getString( R.string.global_notify ) );
			builder.setMessage( str );
			builder.setNegativeButton( 
				getString( R.string.global_ok ), 
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
						dialog.dismiss();
						
						startProgressbar();
						deletePhoto( npid );
						if( exit == true ) 
						{
							getActivity().finish();
						}
					}
				});
			builder.setPositiveButton( 
				getString( R.string.global_cancel ), 
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
						if( exit == true ) 
						{
							getActivity().finish();
						}
					}
				});
			builder.create().show();
		}
		
		/**
		 * Deletes reply cid of the photo in mPID. On success the callback reloads the replies from
		 * page 1.
		 */
		private void deleteComment( String cid )
		{
			mHttpPost.setOnLoadCompleteListener( onDeleteCommentComplete );
			mRet = false;
			
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", mPID );
			mPostParam.put( "comment_id", cid );
			
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/photo/del_comment", mPostParam );
		}
		
		WNHttpPost.OnLoadCompleted onDeleteCommentComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
						
					} 
					catch( JSONException e ) 
					{
						e.printStackTrace();
					}
				} 
				else
				{
					// A transport failure leaves mErrMsg null, so the UI step shows the generic
					// error.
					mRet = false;
				}

				if( getActivity() == null )
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						stopProgressbar();
						
						if( mRet == false ) 
						{
							if( mErrMsg == null ) 
							{
								Toast.makeText( getActivity(), getString( R.string.global_occur_error ), Toast.LENGTH_LONG ).show();
							}
							else 
							{
								Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_LONG ).show();
							}
						} 
						else 
						{
					    	// MODE_READ clears the list and reloads page 1, so the deleted reply
					    	// disappears.
					    	readComments(MODE_READ);
						}
					}
				});			
			}
		};	
		
		/**
		 * Same button layout as showDeleteConfirm, but confirming runs deleteComment with the
		 * given reply id.
		 */
		private void showDeleteCommentConfirm( final String ncid, String str, boolean exit )
		{
			CustomDialog.Builder builder = new CustomDialog.Builder( getActivity() );
			builder.setTitle( getString( R.string.global_notify ) );
			builder.setMessage( str );
			builder.setNegativeButton( 
				getString( R.string.global_ok ), 
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which ) 
					{
						dialog.dismiss();
						
						startProgressbar();
						deleteComment( ncid );
						if( exit == true ) 
						{
							getActivity().finish();
						}
					}
				});
			builder.setPositiveButton( 
				getString( R.string.global_cancel ), 
				new android.content.DialogInterface.OnClickListener() 
				{
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
						if( exit == true ) 
						{
							getActivity().finish();
						}
					}
				});
			builder.create().show();
		}
		
		/**
		 * Set when a next-page load starts and cleared in onCommentsListComplete, so repeated idle
		 * scrolls do not request the same page twice.
		 */
		boolean mIsLoading = false;
		
		/**
		 * When scrolling stops and more pages exist, loads the next page once the last visible
		 * position reaches cnt-1. Positions include the header: with 20 replies, position 19 is
		 * the 19th reply, so loading starts as the second-to-last reply comes into view.
		 */
		AbsListView.OnScrollListener OnListScroll	= new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged( AbsListView view, int scrollState ) 
			{
				if( mIsLoading )
				{
					return;
				}
				
				switch( scrollState )
				{	
					case SCROLL_STATE_IDLE:
					{	
						if( !mIsEnd )
						{
						    int cnt = mAdapter.getCount();
							if (cnt > 0)
							{
								int last = mList.getLastVisiblePosition();
								if (last >= (cnt-1))
								{
									mIsLoading = true;
									startProgressbar();
									readComments(MODE_READ_MORE);	
								}
							}
						}
						
						break;
					}
				}
			}

			@Override
			public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) 
			{
				
			}
		};
		
		/**
		 * Posts reply text cmt for photo pid. The result is handled in onSendReplyComplete.
		 */
		private boolean sendReply( String pid, String cmt ) 
		{
			mHttpPost.setOnLoadCompleteListener( onSendReplyComplete );
			mRet = false;		
			mErrMsg = null;
			
			mPostParam.clear();
			mPostParam.put( "photo_id", "" + pid );
			mPostParam.put( "contents", cmt );
	
			mHttpPost.connect( mID, mAccessKey, "https://api.photoapp.example/photo/reply/regist", mPostParam );
			
			return mRet;
		}

		WNHttpPost.OnLoadCompleted onSendReplyComplete = new WNHttpPost.OnLoadCompleted() 
		{
			@Override
			public void onResult( boolean bSuccess, String result ) 
			{
				if( bSuccess ) 
				{
					try 
					{
						JSONObject json = new JSONObject( result );
						int nCode = json.getInt( "code" );
						
						if( nCode == 0 ) 
						{
							mRet = true;
						} 
						else 
						{
							mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
						}
					} 
					catch( JSONException e )
					{
						e.printStackTrace();
					}
				}
				else 
				{
					mErrMsg = result;
				}

				if( getActivity() == null ) 
				{
					return;
				}
				
				getActivity().runOnUiThread( new Runnable() 
				{
					@Override
					public void run() 
					{
						// This step does not dismiss the spinner. On success the readComments call
						// below leads to onCommentsListComplete, which does.
						if( mRet == false ) 
						{
							if( mErrMsg == null )
							{
								mErrMsg = getString( R.string.global_occur_error );
							}
							
							Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
						} 
						else 
						{
							// Clears the input, hides the soft keyboard, and marks mReplyWrite so
							// the reload scrolls to the top reply.
							mEdtComment.setText( "" );

							// hide keyboard
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mEdtComment.getWindowToken(), 0);
							
							mReplyWrite = "Y";
					    	readComments(MODE_READ);
						}
					}
				});			
			}
		};	
		
	
	//reply
	
	private boolean verifyInput() 
	{
		// Rejects an empty or whitespace-only reply with a hint toast, since the text is checked
		// after trimming.
		boolean bSuccess = true;
		
		// comment
		String msg = "";
		if( mEdtComment.getText().toString().trim().length() < 1 ) 
		{
			msg = getString( R.string.input_hint_photo_you_think );
			Toast.makeText( getActivity(), msg, Toast.LENGTH_SHORT ).show();
			bSuccess = false;		
		}

		return bSuccess;
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() 
	{
		@Override
		public void onClick( View v ) 
		{
			// The trimmed text is read on every click, but only the send branch uses it.
			String cmt = mEdtComment.getText().toString().trim();
			
			switch( v.getId() ) 
			{	
				case R.id.btnSend:
				{
					if( verifyInput() ) 
					{
						startProgressbar();
						// Sends the reply for mPID once the input passes verifyInput.
						sendReply(mPID, cmt);
					}
					
					break;
				}
				case R.id.btnBack:
				{
					((BaseContainerFragment)getParentFragment()).popFragment();
					break;
				}
			}
		}
	};
	
	/**
	 * MODE_READ asks for page 1 and clears the rows first. MODE_READ_REFRESH asks for page 1 but
	 * keeps the rows. MODE_READ_MORE asks for the page after mCurrentPage, so with mCurrentPage 2
	 * it sends "3".
	 */
	private boolean readComments( int nMode ) 
	{
		mReadMode = nMode;
		
		String url = "https://api.photoapp.example/photo/reply";
		mHttpPost.setOnLoadCompleteListener( onCommentsListComplete );
		mRet = false;
		
		mErrMsg = null;
		
		mPostParam.clear();
		mPostParam.put( "photo_id", mPID );
		
		if( mReadMode == MODE_READ ) 
		{	
			mPostParam.put( "page", "1" );
			
			// Clearing only when rows exist avoids a needless notify on the first load.
			if( !mAdapter.isEmpty() ) 
			{ 
				mArticle.clear();
				mAdapter.notifyDataSetChanged();
			}
		} 
		else if( mReadMode == MODE_READ_REFRESH ) 
		{	
			mPostParam.put( "page", "1" );
		}
		else if( mReadMode == MODE_READ_MORE ) 
		{	
			mPostParam.put( "page", "" + ( mCurrentPage + 1 ) );
		}

		mHttpPost.connect( mID, mAccessKey, url, mPostParam );
		return mRet;
	};
	
	/**
	 * Builds an Article for each entry of reply_list and posts each add to the UI thread as it is
	 * built, then records the page number and end flag. The final UI step dismisses the spinner,
	 * clears mIsLoading and handles the scroll after a reply is posted.
	 */
	WNHttpPost.OnLoadCompleted onCommentsListComplete = new WNHttpPost.OnLoadCompleted() 
	{
		@Override
		public void onResult( boolean bSuccess, String result ) 
		{
			if( bSuccess ) 
			{
				try 
				{
					JSONObject json = new JSONObject( result );
					int nCode = json.getInt( "code" );
					
					if( nCode == 0 ) 
					{
						JSONArray jArr = new JSONArray( json.getString( "reply_list" ) );
						int nCnt = jArr.length();
						// An empty page counts as success, so no toast appears. page and b_end are
						// not read, so mCurrentPage and mIsEnd keep their earlier values.
						if(nCnt < 1)
						{
							// no data
							mRet = true;
							
							mErrMsg = mContext.getResources().getString( R.string.err_no_list );
						}
						else
						{
							for( int i=0; i<nCnt; i++ ) 
							{							
								JSONObject jRUser = jArr.getJSONObject( i ).getJSONObject( "user" );

								// Unlike the other fields, a "null" member id is kept as that
								// literal text. The adapter compares it with mID to decide whether
								// the delete button shows.
								String sReply_uid = jRUser.getString( "mem_id" );
								if( !"null".equals( sReply_uid ) ) 
								{
									sReply_uid = URLDecoder.decode( sReply_uid );
								}
								
								String sReply_name = jRUser.getString( "name" );
								if( !"null".equals( sReply_name ) ) 
								{
									sReply_name = URLDecoder.decode( sReply_name );
								} 
								else 
								{
									sReply_name = "";
								}
								
								String sReply_image = jRUser.getString( "image" );
								if( !"null".equals( sReply_image ) ) 
								{
									sReply_image = URLDecoder.decode( sReply_image );
								}
								else 
								{
									sReply_image = "";
								}
								
								// reply_id is read as a number and turned into a string, for
								// example 57 becomes "57".
								String sReply_id = jArr.getJSONObject( i ).getInt( "reply_id" ) + "";
								
								String sReply_contents = jArr.getJSONObject( i ).getString( "contents" );
								if( "null".equals( sReply_contents ) ) 
								{
									sReply_contents = "";
								} 
								else 
								{
									sReply_contents = URLDecoder.decode( sReply_contents );
								}
								
								String sReply_date = jArr.getJSONObject( i ).getString( "reg_date" );
								if( !"null".equals( sReply_date ) ) 
								{
									sReply_date = URLDecoder.decode( sReply_date );
								}
								else 
								{
									sReply_date = "";
								}
								
								final Article item = new Article( sReply_id, sReply_uid, sReply_image, sReply_name, sReply_date, sReply_contents );
								
								// In refresh mode each item is inserted at index 0 in arrival
								// order, so entries A, B, C end up as C, B, A at the top. Other
								// modes append in order.
								if( mReadMode == MODE_READ_REFRESH )
								{
									if( getActivity() == null ) 
									{
										return;
									}
									
									getActivity().runOnUiThread( new Runnable() 
									{
										@Override
										public void run() 
										{
											mArticle.add( 0, item );
											mAdapter.notifyDataSetChanged();
										}
									});
								}
								else 
								{
									if( getActivity() == null )
									{
										return;
									}
									
									getActivity().runOnUiThread( new Runnable() 
									{
										@Override
										public void run() 
										{
											mArticle.add( item );
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							}
							
							// Read after the loop. If either key is missing, the already queued
							// rows still appear, but mRet stays false and an error toast shows.
							mCurrentPage = json.getInt( "page" );
							
							mIsEnd = json.getBoolean( "b_end" );	
							mRet = true;
						}
					} 
					else 
					{
						mErrMsg = URLDecoder.decode( json.getString( "msg" ) );
					}
					
				} 
				catch( JSONException e ) 
				{
					e.printStackTrace();
				}
			}
			else 
			{
				mRet = false;
				mErrMsg = result;
			}

			if( getActivity() == null ) 
			{
				return;
			}
			
			getActivity().runOnUiThread( new Runnable() 
			{
				@Override
				public void run() 
				{
					stopProgressbar();
					mIsLoading = false;
					mAdapter.notifyDataSetChanged();
					
					if( mRet == false ) 
					{
						if( mErrMsg == null ) 
						{
							mErrMsg = getString( R.string.global_occur_error );
						}
						
						Toast.makeText( getActivity(), mErrMsg, Toast.LENGTH_SHORT ).show();
					}
					else
					{
						// Position 1 is the first reply row, because the header takes position 0.
						if (mReplyWrite.equals("Y"))
						{
							mList.smoothScrollToPosition(1);
							mReplyWrite = "N";
						}
					}
				}
			});						
		}
	};
	
	/**
	 * selfie settings menu dialog
	 */
	private void displayPhotoMenu( String checkblock, String mname )
	{
		// The owner comes from mFID and the photo from mPID. The name parameter only feeds the
		// email text.
		final String fid = mFID;
	  	final String sname = mname;
    	final String pid = mPID;    

	    ArrayList<String> menuList = new ArrayList<String>();
	    // Owners get a delete entry. Other viewers get report, plus block or unblock depending on
	    // checkblock. Every viewer then gets the Facebook, Twitter, email, copy-link and cancel
	    // entries.
	    if( (mID != null) && (mID.length() > 0) && mID.equals( fid )) 
	    {
	    	menuList.add( getString( R.string.profile_settings_delete ) );
	    }
	    else 
	    {
	    	menuList.add( getString( R.string.profile_settings_report ) );
		    	
	    	if( checkblock.equals("true") ) 
	    	{
	    		menuList.add( getString( R.string.profile_settings_blocked ) );
	    	}
	    	else 
	    	{
	    		menuList.add( getString( R.string.profile_settings_block ) );
	    	}
	    }
		menuList.add(getString(R.string.profile_settings_facebook));
		menuList.add(getString(R.string.profile_settings_twitter));
	    menuList.add( getString( R.string.profile_settings_email ) );
	    menuList.add( getString( R.string.profile_settings_link ) );
	    menuList.add( getString( R.string.profile_settings_cancel ) );
	    
	    final String[] dialog_list = (String[]) menuList.toArray( new String[menuList.size()] );    

	    AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
	    dialog.setItems( dialog_list, new DialogInterface.OnClickListener() 
	    {
	        public void onClick( DialogInterface dialog, int which ) 
	        {
	            // The chosen entry is identified by comparing its label with each string resource,
	            // which requires the labels to be distinct. The cancel entry matches none and only
	            // dismisses.
	            String dw = dialog_list[ which ];
	            
	            if( dw.equals( getString( R.string.profile_settings_delete ) ) ) 
	            {
	            	showDeleteConfirm( pid, getString( R.string.global_delete_question ), false );
	            } 
	            else if( dw.equals( getString( R.string.profile_settings_report ) ) ) 
	            {
	            	startProgressbar();
	            	reportSelfie(fid, pid);
	            }
	            else if( dw.equals( getString( R.string.profile_settings_block ) ) ) 
	            {
	            	startProgressbar();
	            	blockUser(fid);
	            }
	            else if( dw.equals( getString( R.string.profile_settings_blocked ) ) ) 
	            {
	            	startProgressbar();
	            	unblockUser(fid);
	            }
	            else if ( dw.equals( getString( R.string.profile_settings_facebook ) ) ) 
	            {
	            	FacebookShare(mContext, pid);
	            }
	            else if( dw.equals(getString( R.string.profile_settings_twitter) ) ) 
	            {
	            	TwitterShare();
	            }
	            else if( dw.equals( getString( R.string.profile_settings_email ) ) ) 
	            {
		            // The "message/rfc822" type limits the chooser to email apps. The body holds
		            // the owner's name and the post link, and a missing email app produces a toast
		            // instead of an exception.
		            Intent i = new Intent( Intent.ACTION_SEND );
		        	i.setType( "message/rfc822" );
		        	i.putExtra( Intent.EXTRA_SUBJECT, getString( R.string.share_via_email_subject ) );
		        	i.putExtra( Intent.EXTRA_TEXT, String.format(getString( R.string.share_via_email_text ), sname, "http://www.photoshare.example/ss/" + pid ) );
		        	try 
		        	{
		        	    startActivity( Intent.createChooser( i, getString( R.string.profile_settings_email )) );
		        	} 
		        	catch( ActivityNotFoundException ex ) 
		        	{
		        		Toast.makeText( getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT ).show();
		        	}
	            }
	            else if( dw.equals( getString( R.string.profile_settings_link ) ) ) 
	            {
		        	// Copies the post link through the text-only android.text.ClipboardManager.
		        	String url = "http://www.photoshare.example/ss/" + pid;

		        	ClipboardManager clip = (ClipboardManager) getActivity().getSystemService( Context.CLIPBOARD_SERVICE );
		            clip.setText( url );
		            
		        	Toast.makeText( getActivity(), getString( R.string.clipboard_success ), Toast.LENGTH_SHORT ).show();
	            }
	            dialog.dismiss();
	        }
	    });
	    dialog.show();  
	}
	
	/**
	 * Sends the share message as plain text. If an installed app's package name starts with the
	 * Twitter app's package name, the intent is pinned to it; otherwise the system resolves the
	 * implicit intent.
	 */
	private void TwitterShare()
	{
		String message = String.format( getString( R.string.share_via_sns ), mName ) + " " + mShortURL;
		
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_SEND );
		
		intent.putExtra( Intent.EXTRA_TEXT, message );
		intent.setType("text/plain");
		
		// prefer the official Twitter app if installed
		boolean AppFound = false;
		List resolveInfoList = getActivity().getPackageManager().queryIntentActivities( intent, 0 );
		for( ResolveInfo info : (List<ResolveInfo>) resolveInfoList )
		{
			if( info.activityInfo.packageName.toLowerCase().startsWith( "com.twitter.android" ) )
			{
				intent.setPackage( info.activityInfo.packageName );
				AppFound = true;
				break;
			}
		}
		startActivity( intent );
	}
	
	/**
	 * Shares the post link as text, with the formatted message as the subject. Without the
	 * Facebook app the intent is replaced by a browser view of Facebook's web sharer, with the
	 * link appended.
	 */
	private void FacebookShare(Context context, String pid )
	{
		String mPID = pid;
		String URL = "http://www.photoshare.example/ss/" + mPID;
        String mySharedLink = URL;
        String mySubject =  String.format( getString( R.string.share_via_sns ), mName ) + " " + URL;

        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_SUBJECT, mySubject );
        intent.putExtra( Intent.EXTRA_TEXT, mySharedLink );
        // See if official Facebook app is found
        boolean fbAppFound = false;
        List resolveInfoList = getActivity().getPackageManager().queryIntentActivities( intent, 0 );
        for( ResolveInfo info : (List<ResolveInfo>) resolveInfoList )
        	{
            if( info.activityInfo.packageName.toLowerCase().startsWith( "com.facebook.katana" ) )
            	{
                intent.setPackage( info.activityInfo.packageName );
                fbAppFound = true;
                break;
            	}
        	}
        // otherwise fall back to the web sharer

        if(!fbAppFound)
        	{
        		String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + mySharedLink;
           		intent = new Intent( Intent.ACTION_VIEW, Uri.parse( sharerUrl ) );
        	}

        startActivity(intent);
	}
	
	/**
	 * Hands the fragment to the parent BaseContainerFragment, passing true. The parent must be a
	 * BaseContainerFragment, or the cast fails.
	 */
	private void replaceSlideFragment( Fragment fragment )
	{
	    ((BaseContainerFragment)getParentFragment()).replaceSlideFragment( fragment, true );
	}
	
	private void replaceSlideFragmentTag( Fragment fragment, String tag )
	{
	    ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag( fragment, true, tag );
	}
	
	/**
	 * One reply row as parsed in onCommentsListComplete: reply id, author member id, avatar
	 * address, author name, date and text.
	 */
	class Article 
    { 
        String Reply_id;		
		String Reply_uid;		
		String Reply_image;
		String Reply_name;
		String Reply_date;
		String Reply_contents;
		
		Article( String sReply_id, String sReply_uid, String sReply_image, String sReply_name, String sReply_date, String sReply_contents ) 
		{
			Reply_id = sReply_id;
			Reply_uid = sReply_uid;
			Reply_image = sReply_image;
			Reply_name = sReply_name;
			Reply_date = sReply_date;
			Reply_contents = sReply_contents;
		}
    } 
	
	/**
	 * List adapter over the shared mArticle list, inflating the given row layout and reusing rows
	 * through ViewHolder.
	 */
	class ArticleAdapter extends BaseAdapter 
	{
		Context mainContext; 
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
        int layout;
 
		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) 
		{ 
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}
 
		public int getCount() 
		{
			return arSrc.size();
		}
 
		public Object getItem(int position) 
		{
			return arSrc.get(position);
		}
 
		public long getItemId(int position) 
		{
			// The row position doubles as the id, since replies have no numeric id here.
			return position;
		}
		
		public String getID(int position)
		{
			return arSrc.get(position).Reply_uid;
		}
		
		public String getName(int position)
		{
			return arSrc.get(position).Reply_name;
		}
		
		/**
		 * Recycled rows keep their ViewHolder in the view tag, so lookups happen only when a row
		 * is first inflated. All text, the avatar, the listeners and the delete button's
		 * visibility are reset for the current position on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			
		    if (convertView == null) 
		    {
		    	convertView = Inflater.inflate(layout, parent, false);

		    	holder = new ViewHolder();
		    	
		    	holder.txtComments_imgProfile = (ImageView)convertView.findViewById( R.id.txtComments_imgProfile );
		    	holder.txtComments_name = (TextView)convertView.findViewById( R.id.txtComments_name );
		    	holder.txtComments_date = (TextView)convertView.findViewById( R.id.txtComments_date );
		    	holder.txtComments_contents = (TextView)convertView.findViewById( R.id.txtComments_contents );
		    	holder.btnDelete = (Button)convertView.findViewById( R.id.btnDelete );

		    	convertView.setTag(holder);
		    }
		    else 
		    {
		        holder = (ViewHolder) convertView.getTag();
		    }
			
		    holder.txtComments_name.setTag( position ); 
		    holder.txtComments_imgProfile.setTag( position ); 

			//profile img
		    final String img = arSrc.get(position).Reply_image;
		    // Avatars are drawn rounded with a corner radius of 300 over the round frame
		    // placeholder and cached on disc. Rows with no avatar address show the empty350_m
		    // drawable instead.
		    DisplayImageOptions options = new DisplayImageOptions.Builder()
		         .displayer(new RoundedBitmapDisplayer(300))
		         .showImageOnLoading(R.drawable.photo_round_frame)
		         .cacheOnDisc( true )
		         .build();
			if( (img != null) && !"null".equals( img ) && (img.length()>0) ) 
			{
				ImageLoader.getInstance().displayImage( img, holder.txtComments_imgProfile, options );
			} 
			else 
			{
				holder.txtComments_imgProfile.setImageResource( R.drawable.empty350_m );
			}
		    // Reply avatars use the same 62-based size as the owner avatar in the header.
		    holder.txtComments_imgProfile.setLayoutParams( new LinearLayout.LayoutParams( mPWidth, mPHeight ) );
		    holder.txtComments_name.setText( arSrc.get(position).Reply_name );
		    holder.txtComments_date.setText( arSrc.get(position).Reply_date );
		    holder.txtComments_contents.setText( arSrc.get(position).Reply_contents );
		    
			final String comments_fid = arSrc.get(position).Reply_uid;
			final String comments_nick = arSrc.get(position).Reply_name;
		    final String comments_id = arSrc.get(position).Reply_id;
		    
	        holder.txtComments_name.setOnClickListener( new View.OnClickListener() 
	        {
	        	@Override
	        	public void onClick( View v ) 
	        	{
					Fragment profileviewfragment = new ProfileView();
				    Bundle profileviewbundle = new Bundle();

				    profileviewbundle.putString( "fid", comments_fid );
				    profileviewbundle.putString( "nick", comments_nick );
				    profileviewfragment.setArguments( profileviewbundle ); 
					replaceSlideFragment( profileviewfragment );
	        	}
	        });		
	        
	        // The delete button shows only on the viewer's own replies. Since it is hidden
	        // otherwise, a listener left from a recycled row cannot be pressed.
	        if( mID.equals(comments_fid) ) 
	        {
	        	holder.btnDelete.setVisibility( View.VISIBLE );
	        }
	        else
	        {
	        	holder.btnDelete.setVisibility( View.GONE );
	        }

	        if( mID.equals(comments_fid) ) 
	        {
	        	holder.btnDelete.setOnClickListener( new View.OnClickListener() 
	        	{
	        		@Override
	        		public void onClick( View v ) 
	        		{
	        			showDeleteCommentConfirm( comments_id, getString( R.string.global_delete_question ), false );
	        		}
	        	});
	        }	        
	        // Tapping a reply avatar, like tapping the name, opens ProfileView for that reply's
	        // author.
	        holder.txtComments_imgProfile.setOnClickListener(new View.OnClickListener() 
	        {
	        	public void onClick(View v) 
	        	{
					Fragment profileviewfragment = new ProfileView();
				    Bundle profileviewbundle = new Bundle();

				    profileviewbundle.putString( "fid", comments_fid );
				    profileviewbundle.putString( "nick", comments_nick );
				    profileviewfragment.setArguments( profileviewbundle ); 
					replaceSlideFragment( profileviewfragment );
	        	}
	        });
			   
			return convertView;
		}
	}

	/**
	 * Per-row cache of the child views that getView looks up once per inflated row.
	 */
	static class ViewHolder
	{
		ImageView txtComments_imgProfile;
    	TextView txtComments_name;
    	TextView txtComments_date;
    	TextView txtComments_contents;
    	Button btnDelete;
    	TextView header;
	}
}
