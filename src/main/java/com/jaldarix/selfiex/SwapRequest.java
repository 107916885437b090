/*
 * Lets the user preview a cropped photo, or a frame taken from a video, under fourteen preset GPU
 * filters, pick a "second" value from a list, and upload the result as a swap request. onCreate
 * reads the intent extras and decodes the source. It gives every thumbnail view a 180x180 copy
 * with its own preset filter, then posts a location update whose reply sets the premium/VIP
 * display flag. Each filter handler renders the full-size source through the same preset and saves
 * a JPEG, repointing mFileName, so sendSwap uploads the most recently saved result. A successful
 * upload stores a preference flag and shows a notice; pressing OK on it requests an interstitial
 * ad only for users who are neither premium nor VIP, then finishes the activity. Every request
 * method clears and refills the shared parameter maps before connecting.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDilationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class SwapRequest extends Activity {
	
	final int COIN_RECHARGE						= 1;
	/**
	 * Initialising from a static final declared further down is legal because compile-time
	 * constants are resolved before any instance field is set.
	 */
	private int mWriteMode                      = WRITE_MODE_TIMELINE;
	static final int WRITE_MODE_TIMELINE		= 11;
	static final int WRITE_MODE_QUESTION		= 12;
	static final int WRITE_MODE_COMMENT			= 13;
	static final int WRITE_MODE_REPLY			= 14;
	static final int WRITE_MODE_ADMIN_MSG 		= 15;
	static final int WRITE_EMAIL	 	 		= 16;
	
	private final int MAX_BODY_LEN              = 300;
	
	private final int MODE_MAIN_MENU            = 1;
	private final int MODE_FROM_CAMERA          = 2;
	private final int MODE_FROM_GALLERY         = 3;
	private final int MODE_FROM_THUMB_VIEW      = 4;
	/**
	 * Request code for the list picker opened by btnSecond; onActivityResult matches it to copy
	 * the picked value onto the button.
	 */
	private final int LIST_SELECT_SECOND        = 5;
	
	private Activity mContext                   = null;
	private Thread mThread						= null;
	
	/**
	 * Shared by sendSwap and SwapCheckLater, each of which installs its own completion listener
	 * right before connecting; gpsupdate uses a separate instance so its listener never replaces
	 * these.
	 */
	private WNHttpPost mHttpPost;

	private boolean mRet = false;
	private boolean mGpsRet = false;
	private String mErrMsg;
	
	/**
	 * Taken from the "fid" extra and sent as mem_id in both swap requests; it stays null when the
	 * extra is absent.
	 */
	private String mFID = null;
	/**
	 * Added to the upload only when non-empty; SwapCheckLater sends it unconditionally.
	 */
	private String mSwapID = null;
	
	private String mSwapORDER = null;
	
	private String mSwapTIME = null;
	private String mSwapIMAGE = null;
	
    private String mID;
    private String mAccessKey = null;
    
    private Double mLatit = (double) 0;
    private Double mLongit = (double) 0;
    private String mAddress = null;
    
    private String mLink;
	
	private ArrayList<String> mTagList = new ArrayList<String>();
	
	/**
	 * Reused by every request; each request method clears it first so keys from an earlier request
	 * never leak into the next one.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	/**
	 * Holds the upload's field name ("photo" or "video") mapped to the local file path.
	 */
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	
	/**
	 * Filled from the upload reply's swap_info object with "name" and "swap_time", with a literal
	 * "null" replaced by an empty string.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * Carries the "premium" and "vip" flags from the location reply thread to the UI-thread
	 * runnable that combines them.
	 */
	private HashMap<String, String> mUpdateMap = new HashMap<String, String>();
	
	/**
	 * Null means no dialog is on screen; startProgressbar checks this so repeated taps do not
	 * stack dialogs.
	 */
	private ProgressDialog mProgDlg = null;
	
    private SharedPreferences mPref	= null;
    
    private boolean mIsMe = false;
    
    private String mFileName = null;
    private Uri mPhotoUri = null;
    private File mFileAttach = null;
    
    private String mFid = null;
    private String mName = "";
    
    /**
     * Defaults to "1" when the intent has no "kind" extra; "2" selects video handling both when
     * decoding the source and when naming the upload field.
     */
    private String mSwapKind = "1";
    
    private EditText mWriteTag;
    private Button mBtnClose;
    private Button mBtnSend;
    private Button mBtnSecond;
	
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private TextView mTxtCount;
    
	private LinearLayout mLayGallery;

	private ArrayList<Bitmap> mListThumb;
	private ArrayList<String> mListPhoto;
	private Gallery mGalPhoto;
	
	private TextView mTxtPhotoCount;
	
	private GPUImageView mGPUImageView;
	private GPUImageFilter mFilter;
	private LinearLayout mLayAttach;
	private Bitmap mSourceBitmap = null;
	
	/**
	 * The preview is square: both sides equal the screen width in pixels.
	 */
	private int mIVWidth, mIVHeight;
	
	/**
	 * "Y" when either mDisplay1 (premium) or mDisplay2 (VIP) is "Y"; guidePopup requests an ad
	 * only while this is "N", so a missing or failed location reply leaves ads on.
	 */
	private String   mDisplay  = "N";
	private String   mDisplay1 = "N";
	private String   mDisplay2 = "N";
	
	/** Millennial Media interstitial placement id. **/
    public static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    /** This is an interstitial ad which to be used to display Millennial interstitial ad. **/
    private InterstitialAd interstitialAd;
	
	/** A tag which is used for logging. **/
    public static final String TAG = "SwapRequest";

	private GPUImageView CONTRAST;  
	
	private GPUImageView GAMMA;  
	
	private GPUImageView PIXELATION;  
	
	private GPUImageView HUE;  
	
	private GPUImageView GRAYSCALE;  
	
	private GPUImageView SEPIA;  
	
	private GPUImageView SHARPEN;  
	
	private GPUImageView HIGHLIGHT_SHADOW;  
	
	private GPUImageView MONOCHROME;  
	
	private GPUImageView VIGNETTE;  
	
	private GPUImageView TONE_CURVE;  
	
	private GPUImageView LOOKUP_AMATORKA;  
	
	private GPUImageView DILATION;  
	
	private GPUImageView LEVELS_FILTER_MIN;  
	
	/**
	 * Full-size source that every filter handler renders from; it is the same object as
	 * mSourceBitmap.
	 */
	private Bitmap myBitmap;
	
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.swap_request);
		
		// Obtain the shared Tracker instance.
		ApplicationController application = (ApplicationController) getApplication();
	    // One screen-view hit is sent per creation, named with TAG.
	    Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
	    
	    t.setScreenName(TAG);
	    t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		
		mHttpPost = new WNHttpPost(this);
		
		// Initialised here, before guidePopup can create an InterstitialAd instance.
		MMSDK.initialize(mContext);

	    //=============================================================
		//	Intent 값 먼저 받기
		//=============================================================
	    
		Intent i = getIntent();
		
		// Each extra is optional; an absent one leaves the field at its declared default.
		if(i.hasExtra("fid")) {
			mFID = i.getStringExtra("fid");
		}
		if(i.hasExtra("swap_order")) {
			mSwapORDER = i.getStringExtra("swap_order");
		}
		if(i.hasExtra("kind")) {
			mSwapKind = i.getStringExtra("kind");
		}
		
		// Kind "2" means crop_path names a video, so the preview is a mini thumbnail frame taken
		// from it; any other kind decodes crop_path as an image. mSourceBitmap must be non-null, because
		// createScaledBitmap below needs a bitmap.
		if(mSwapKind.equals("2")) {
			mFileName = i.getStringExtra("crop_path");
			mSourceBitmap = ThumbnailUtils.createVideoThumbnail(mFileName, MediaStore.Video.Thumbnails.MINI_KIND);
		} else {
			mFileName = i.getStringExtra("crop_path");
			mSourceBitmap = BitmapFactory.decodeFile(mFileName);
		}
		// Leaving here with finish and return keeps every later step, including the 180x180
		// scaling, from running on a null bitmap.
		if(mSourceBitmap == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        
		//=============================================================
		//	Title View
		//=============================================================
		
        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText(getString(R.string.swap_write_title));
        
        mBtnClose = (Button) findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(onButtonClick);
        
        mBtnSend = (Button) findViewById(R.id.btnSend);
        mBtnSend.setVisibility(View.VISIBLE);
        mBtnSend.setOnClickListener(onButtonClick);
        
        mWriteTag = (EditText) findViewById(R.id.writeTag);
        
        mBtnSecond = (Button) findViewById(R.id.btnSecond);
        
        mBtnSecond.setOnClickListener(onButtonClick);
        
        mGPUImageView = (GPUImageView) findViewById(R.id.imgSelfie);
        
        
        CONTRAST = (GPUImageView) findViewById(R.id.CONTRAST);
        
        GAMMA = (GPUImageView) findViewById(R.id.GAMMA);
        
        PIXELATION = (GPUImageView) findViewById(R.id.PIXELATION);
        
        HUE = (GPUImageView) findViewById(R.id.HUE);
        
        GRAYSCALE = (GPUImageView) findViewById(R.id.GRAYSCALE);
        
        SEPIA = (GPUImageView) findViewById(R.id.SEPIA);
        
        SHARPEN = (GPUImageView) findViewById(R.id.SHARPEN);
        
        HIGHLIGHT_SHADOW = (GPUImageView) findViewById(R.id.HIGHLIGHT_SHADOW);
        
        MONOCHROME = (GPUImageView) findViewById(R.id.MONOCHROME);
        
        VIGNETTE = (GPUImageView) findViewById(R.id.VIGNETTE);
        
        TONE_CURVE = (GPUImageView) findViewById(R.id.TONE_CURVE);
        
        LOOKUP_AMATORKA = (GPUImageView) findViewById(R.id.LOOKUP_AMATORKA);
        
        DILATION = (GPUImageView) findViewById(R.id.DILATION);
        
        LEVELS_FILTER_MIN = (GPUImageView) findViewById(R.id.LEVELS_FILTER_MIN);
        
        // The named preference file supplies the location values that gpsupdate sends and receives
        // the b_selfieswap_update flag after a successful upload.
        mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
        String sKey = WNUtility.getAccessKey(this);
		// Without a stored key, Login is started but this activity stays open, and none of the
		// image setup or the location update runs.
		if(sKey == null) {
			Intent login = new Intent(this, Login.class);
			startActivity(login);
		} else {
			// The stored key is "id,key": for "u42,abc" mID becomes "u42" and mAccessKey "abc",
			// and both are passed to every request made here.
			String[] aUI = sKey.split(",");
	        mID = aUI[0];
	        mAccessKey = aUI[1];
	        
	        DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        
	        // On a 1080-pixel-wide screen both values are 1080, giving the 1080x1080 layout
	        // applied to the preview further down.
	        mIVWidth = dm.widthPixels;
	        mIVHeight = mIVWidth;
	        
	        Bitmap selectedImage = mSourceBitmap;

    		// Every filter handler renders from the full-size crop, so the file they save and later
    		// upload is full size; the filter thumbnails show a 180x180 copy.
    		myBitmap = mSourceBitmap;
            
	        // Scaling ignores aspect ratio, so a 640x480 frame becomes a squashed 180x180
	        // thumbnail.
	        selectedImage = Bitmap.createScaledBitmap(mSourceBitmap, 180, 180, true);
	        
			// The large preview shows the full-size bitmap; the thumbnails below all share the one
			// scaled copy.
			mGPUImageView.setImage(mSourceBitmap);
			
			CONTRAST.setImage(selectedImage);
			
			GAMMA.setImage(selectedImage);
			
			PIXELATION.setImage(selectedImage);
			
			HUE.setImage(selectedImage);
			
			GRAYSCALE.setImage(selectedImage);
			
			SEPIA.setImage(selectedImage);
			
			SHARPEN.setImage(selectedImage);
			
			HIGHLIGHT_SHADOW.setImage(selectedImage);
			
			MONOCHROME.setImage(selectedImage);
			
			VIGNETTE.setImage(selectedImage);
			
			TONE_CURVE.setImage(selectedImage);
			
			LOOKUP_AMATORKA.setImage(selectedImage);
			
			DILATION.setImage(selectedImage);
			
			LEVELS_FILTER_MIN.setImage(selectedImage);
			
			// Every thumbnail uses the same parameters as the handler of the same name further
			// down, so each thumbnail previews what tapping it saves; change the two together.
			GPUImageContrastFilter cfilter = new GPUImageContrastFilter(2.0f);  
			CONTRAST.setFilter(cfilter);  
			
			GPUImageGammaFilter gfilter = new	GPUImageGammaFilter(2.0f);
			GAMMA.setFilter(gfilter);
			
			GPUImagePixelationFilter pfilter = new	GPUImagePixelationFilter();
			PIXELATION.setFilter(pfilter);

			// Rotates hue by 90 degrees.
			GPUImageHueFilter huefilter = new GPUImageHueFilter(90.0f);
			HUE.setFilter(huefilter);

			GPUImageGrayscaleFilter gsfilter = new GPUImageGrayscaleFilter();
			GRAYSCALE.setFilter(gsfilter);

			GPUImageSepiaFilter sfilter = new GPUImageSepiaFilter();
			SEPIA.setFilter(sfilter);
			
			GPUImageSharpenFilter filter = new GPUImageSharpenFilter();
			filter.setSharpness(2.0f);
			SHARPEN.setFilter(filter);
			
			GPUImageHighlightShadowFilter hfilter = new GPUImageHighlightShadowFilter(0.0f, 1.0f);
			HIGHLIGHT_SHADOW.setFilter(hfilter);
			
			// Full intensity, tinting toward the RGBA colour given.
			GPUImageMonochromeFilter mfilter = new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
			MONOCHROME.setFilter(mfilter);
			
			GPUImageVignetteFilter vfilter = null;  
			
			PointF centerPoint = new PointF();  
			
			centerPoint.x = 0.5f;  
			
			centerPoint.y = 0.5f;  
			
			// Centre (0.5, 0.5) is the image middle in normalised coordinates; the black vignette
			// starts at 0.3 and reaches full strength at 0.75 of that distance.
			vfilter = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);  
			
			VIGNETTE.setFilter(vfilter);  
			
			GPUImageToneCurveFilter filter1 = new	GPUImageToneCurveFilter();
			// The curve is parsed from the raw resource stream each time a tone-curve filter is
			// built.
			InputStream inputStream = mContext.getResources().openRawResource(R.raw.tone_cuver_sample);
			filter1.setFromCurveFileInputStream(inputStream);
			TONE_CURVE.setFilter(filter1);
			
			GPUImageLookupFilter filter2 = new GPUImageLookupFilter(); 
			// The lookup filter needs its colour table bitmap before it can be attached to a view.
			filter2.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
			LOOKUP_AMATORKA.setFilter(filter2);
	
			DILATION.setFilter(new GPUImageDilationFilter());
			
			GPUImageLevelsFilter filter3 = new GPUImageLevelsFilter(); 
			filter3.setMin(0, 3f, 1f);
			LEVELS_FILTER_MIN.setFilter(filter3);
			
			// Applied after the image and filters are set, making the preview a square as wide as
			// the screen.
			mGPUImageView.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));

		    // Runs only in the logged-in branch, since it needs mID and mAccessKey.
		    gpsupdate();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Report the activity start to Analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses any progress dialog so it does not outlive the window; a later callback's
		// stopProgressbar then finds it null and does nothing.
		stopProgressbar();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// btnClose also routes here, so both exits use the slide-out-bottom transition.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}
	
	/**
	 * Every request on this screen shares mErrMsg; the send requests also share mRet, which each
	 * send method resets before connecting, while the location update keeps its result in
	 * mGpsRet. UI-side work is posted with runOnUiThread rather than done in the
	 * callback directly.
	 */
	private WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess == true)
			{
				try {
					JSONObject json = new JSONObject(result);
					// Code 0 marks success; any other code carries a URL-encoded message in "msg".
					int nCode = json.getInt("code");
					if(nCode == 0) 
					{
						mGpsRet = true;
						
						String sDisplay1 = "N";
						if(json.has("is_premium")) {
							sDisplay1 = json.getString("is_premium");
							// The server may send the literal text "null"; it is mapped to "N" so
							// the later equals checks never see it. A value of "Y" decodes to
							// itself.
							if(!sDisplay1.equals("null")) {
								sDisplay1 = URLDecoder.decode(sDisplay1);
							} else {
								sDisplay1 = "N";
							}
						}
						mUpdateMap.put("premium", sDisplay1);
						
						String sDisplay2 = "N";
						if(json.has("is_vip")) {
							sDisplay2 = json.getString("is_vip");
							if(!sDisplay2.equals("null")) {
								sDisplay2 = URLDecoder.decode(sDisplay2);
							} else {
								sDisplay2 = "N";
							}
						}
						mUpdateMap.put("vip", sDisplay2);
						
						
					}
					else 
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mGpsRet = false;
				mErrMsg = result;
			}
			runOnUiThread( new Runnable() {
				public void run() {
					if(mGpsRet == false) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
					} else {
						
						
						mDisplay1 = mUpdateMap.get("premium");
						mDisplay2 = mUpdateMap.get("vip");
						// For premium "N" and vip "Y", mDisplay becomes "Y" and guidePopup will
						// skip the ad request.
						if (mDisplay1.equals("Y") || mDisplay2.equals("Y")) {
							mDisplay = "Y";
						} else {
							mDisplay = "N";
						}
					}
				}				
			});			
		}
	};
	
	private WNHttpPost.OnLoadFileCompleted onSendSwapComplete = new WNHttpPost.OnLoadFileCompleted()
	{
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) 
		{
			if(bSuccess == true)
			{
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) 
					{
						// From here json refers to the nested swap_info object, not the outer
						// reply.
						json = json.getJSONObject("swap_info");
						
						String sName = json.getString("name");
						if(!sName.equals("null")) {
							sName = URLDecoder.decode(sName);
						} else {
							sName = "";
						}
						mProfileMap.put("name", sName);
						
						String sSwapTime = json.getString("swap_time");
						if(!sSwapTime.equals("null")) {
							sSwapTime = URLDecoder.decode(sSwapTime);
						} else {
							sSwapTime = "";
						}
						mProfileMap.put("swap_time", sSwapTime);
						
						// Set only after both fields parse; a missing field throws JSONException,
						// mRet stays false and the error toast is shown.
						mRet = true;
					}
					else 
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread( new Runnable() {
				public void run() {
					// The dialog opened by the send button is closed whether the upload succeeded
					// or not.
					stopProgressbar();
					
					if(mRet == false) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						
						SharedPreferences.Editor edit = mPref.edit();
		                // commit writes synchronously, so the flag is stored before the notice
		                // appears.
		                edit.putBoolean("b_selfieswap_update", true);
		                edit.commit();
						
						String msg = getString(R.string.selfieswap_request_send_alert);
						// exit is false here; the OK handler finishes the activity in either case.
						guidePopup(msg, false);
					}
				}				
			});			
		}
	};
	
	private WNHttpPost.OnLoadCompleted onSwapCheckLaterComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, String result) 
		{
			if(bSuccess == true)
			{
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if(nCode == 0) 
					{
						// Success has no UI effect beyond closing the progress dialog; only
						// failures produce a toast.
						mRet = true;
					}
					else 
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread( new Runnable() {
				public void run() {
					stopProgressbar();
					
					if(mRet == false) {
						if(mErrMsg == null) {
							mErrMsg = getString(R.string.global_occur_error);
						}
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}				
			});			
		}
	};
	
	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btnSend:
					// The dialog is dismissed by the upload callback or by onStop.
					startProgressbar();
					sendSwap();
					break;
				case R.id.btnClose:
					onBackPressed();
					break;
				case R.id.btnSecond:
					Intent intent = new Intent(mContext, CommonList.class);
					// The list screen is opened with mode 16 and answers with a "second" extra,
					// read in onActivityResult.
					intent.putExtra("mode", 16);
					startActivityForResult(intent, LIST_SELECT_SECOND);
					break;
				default:
					break;
			}
		}
	};
	
	private boolean gpsupdate() {
		// A separate instance keeps this listener from replacing the one sendSwap installs on
		// mHttpPost.
		WNHttpPost httpPost2 = new WNHttpPost(mContext);
		httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		
		// Each missing preference is sent as an empty string rather than omitted.
		String longit = mPref.getString("longit", "");
		String latit = mPref.getString("latit", "");
		String localcode = mPref.getString("localcode", "");
		String country = mPref.getString("country", "");
		String city = mPref.getString("city", "");
		
		mPostParam.put("longit", longit);
		mPostParam.put("latit", latit);
		mPostParam.put("localcode", localcode);
		mPostParam.put("country", country);
		mPostParam.put("city", city);
		
		String sAddress = "https://api.photoshare.example/user/gps_update";
		
		httpPost2.connect(mID, mAccessKey, sAddress, mPostParam);
		return mRet;
	}
	
	 /**
     * Requests an interstitial ad from Millennial SDK. Ad loaded will result in onLoaded callback.
     * Failure to load ads result in onLoadFailed callback.
     */
    private void requestAd() {
        // Does nothing until guidePopup has created the instance; a successful load reaches
        // onLoaded, which posts showAd.
        if(interstitialAd != null) {
            InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();
            interstitialAd.load(mContext, interstitialAdMetadata);
        }
    }
    
    /**
     * Shows the loaded interstitial ad.
     */
    private void showAd() {
        if (interstitialAd != null) {

            // Immersive mode comes from the default preferences, not mPref, keyed by a string
            // resource and defaulting to false.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            InterstitialAd.DisplayOptions displayOptions = new InterstitialAd.DisplayOptions()
                    .setImmersive(prefs.getBoolean(getResources().getString(R.string.immersive_mode_key), false));

            try {
                // show can throw MMException; it is logged and the activity carries on.
                interstitialAd.show(mContext, displayOptions);
            } catch (MMException e) {
                Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
        }
    }
	
	private boolean sendSwap() 
	{
		// mFileName is the original crop path unless a filter handler has saved a photo; after one
		// saves, it points to the most recently saved filtered JPEG, and that file is uploaded.
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();
		
		// mem_id is sent even when mFID is null.
		mPostParam.put("mem_id", mFID);
		
		// swap_order is omitted when null or empty, so the server sees no key rather than an empty
		// value.
		if(mSwapORDER != null && mSwapORDER.length() > 0) {
			mPostParam.put("swap_order", mSwapORDER);
		}

		if(mSwapID != null && mSwapID.length() > 0) {
			mPostParam.put("swap_id", mSwapID);
		}
		
		// Whatever text the button shows is sent, including its initial label if nothing was
		// picked from the list.
		mPostParam.put("second", mBtnSecond.getText().toString());
		mPostParam.put("kind", mSwapKind);
		
		// Kind "2" uploads under the field "video", any other kind under "photo", mirroring how
		// onCreate decoded the source.
		if(mSwapKind.equals("2")) {
			mFileParam.put("video", mFileName);
		} else {
			mFileParam.put("photo", mFileName);
		}
		
		// The reply arrives in onSendSwapComplete, which closes the progress dialog and reports
		// the outcome.
		mHttpPost.sendFile(mID, mAccessKey, "https://api.photoshare.example/swapped/swap_regist", mPostParam, mFileParam, null);
		return mRet;
	}
	
	private boolean SwapCheckLater()
	{
		// Replaces any plain-load listener on the shared mHttpPost; the file-upload listener set
		// by sendSwap is a separate slot.
		mHttpPost.setOnLoadCompleteListener(onSwapCheckLaterComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();
		
		mPostParam.put("mem_id", mFID);
		mPostParam.put("swap_id", mSwapID);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoshare.example/swapped/swapped_check_later", mPostParam);
		return mRet;
	}
	
	 public void startProgressbar() {
	        if(mProgDlg == null) {
	        	mProgDlg = new ProgressDialog(SwapRequest.this, R.style.MyTheme);
	        	mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	mProgDlg.setMessage(getString(R.string.global_wait));
	            mProgDlg.setCancelable(true);
	            // Cancelling clears mProgDlg so the next startProgressbar builds a fresh dialog.
	            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
	    		{
					@Override
					public void onCancel(DialogInterface dialog) {
						if(mThread != null && mThread.isAlive() == true) {
							mThread.interrupt();
						}
						mProgDlg = null;
					}
	    			
	    		});
	            mProgDlg.show();
	        }
	    }
	 
    /**
     * Unlike startProgressbar, cancelling here leaves mProgDlg set, so no new dialog can appear
     * until stopProgressbar runs.
     */
    public void startProgressbar_new() {
    	if(mProgDlg == null) {
        	mProgDlg = new ProgressDialog(SwapRequest.this, R.style.MyTheme);
        	mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null && mThread.isAlive() == true) {
						mThread.interrupt();
					}
				}
    			
    		});
	    	mProgDlg.show();
        }
    }
    
    /**
     * With no dialog showing, nothing happens, so the callbacks and onStop can both call it.
     */
    public void stopProgressbar() {
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
    
    /**
     * Shows a notice with a single OK button; pressing it starts the ad flow and then finishes the
     * activity.
     */
    private void guidePopup(String str, final boolean exit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					try {
			            // Create the interstitial.
						interstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);
			            // onLoaded posts showAd to the UI thread; every other callback only logs.
			            interstitialAd.setListener(new InterstitialAd.InterstitialListener() {

			                @Override
			                public void onLoaded(InterstitialAd ad) {
			                	runOnUiThread(new Runnable() {
		    						@Override
		    						public void run() {
		    							showAd();

			                			Log.i(TAG, "Interstitial loaded successfully.");
		    						}
		    					});

			                    Log.i(TAG, "Interstitial Ad loaded.");
			                }

			                @Override
			                public void onShown(InterstitialAd ad) {
			                	runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Log.i(TAG, "Interstitial shown.");
									}
								});
			                	

			                    Log.i(TAG, "Interstitial Ad loaded.");
			                }

			                @Override
			                public void onLoadFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus) {
			                	Log.i(TAG, "Interstitial Ad load failed.");
			                }

			                @Override
			                public void onShowFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus errorStatus){
			                	Log.i(TAG, "Interstitial Ad show failed.");
			                }

			                @Override
			                public void onClicked(InterstitialAd ad) {

			                	Log.i(TAG, "Interstitial Ad clicked.");
			                }

			                @Override
			                public void onAdLeftApplication(InterstitialAd ad) {
			                	Log.i(TAG, "Interstitial Ad left application.");
			                }

			                @Override
			                public void onClosed(InterstitialAd ad) {
			                	Log.i(TAG, "Interstitial Ad closed.");
			                }

			                @Override
			                public void onExpired(InterstitialAd ad){
			                	Log.i(TAG, "Interstitial Ad expired.");
			                }
			            });
			            // Requested only for users who are neither premium nor VIP, as combined
			            // from the location reply.
			            if (mDisplay.equals("N")) {
			            	requestAd();
						}
			        }
			        catch (MMException e) {
			            Log.e(TAG, "Error creating interstitial ad", e);
			        }

					// finish runs right after the request is made, before any ad has loaded.
					finish();
					
					if(exit)
					{
						finish();
					}
				}
			});
		
		builder.create().show();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK reaches the switch: a cancel for LIST_SELECT_SECOND returns in the first
		// branch, and a cancel for MODE_MAIN_MENU fails the second check.
		if(resultCode == RESULT_CANCELED && requestCode != MODE_MAIN_MENU) {
			return;
		} else if(resultCode != RESULT_OK) {
			return;
		}
		
		switch(requestCode)
		{
			case LIST_SELECT_SECOND:
				
				// The chosen text becomes the button label, which sendSwap later uploads as
				// "second".
				mBtnSecond.setText(data.getStringExtra("second"));
				
				break;
		}
	}
	
	/**
	 * Each call writes to a new path from WNUtility.createSaveCropFile as a JPEG at quality 100,
	 * and repoints mFileName to it only after the write succeeds. If the write fails, mFileName
	 * keeps its previous path.
	 */
	private void savefilteredimage(Bitmap mBitmap) {
   	 
		// mPhotoUri is reassigned on each call even if the write then fails.
		mPhotoUri = WNUtility.createSaveCropFile();
		String sPath = mPhotoUri.getPath();
		
		File file = new File(sPath);
		
        FileOutputStream fos;
        try {
			fos = new FileOutputStream(file);
			// compress returns false when encoding fails; the stream is still flushed and closed
			// before the result is checked.
			boolean bSaved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			fos.flush();
			fos.close();
			if(bSaved) {
				mFileName = sPath;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Every filter handler follows this order: set the preview filter, render the full-size
	 * myBitmap through a new GPUImage with its own filter instance, then save.
	 * getBitmapWithFilterApplied blocks the calling thread until the render finishes.
	 */
	public void CONTRAST(View v) {
		
		mGPUImageView.setFilter(new GPUImageContrastFilter(2.0f));
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageContrastFilter(2.0f));
		Bitmap myBitmap1 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap1);
        
	}
	
	public void GAMMA(View v) {
		
		mGPUImageView.setFilter(new GPUImageGammaFilter(2.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageGammaFilter(2.0f));
		Bitmap myBitmap2 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap2);
        
	}
	
	public void PIXELATION(View v) {
		
		mGPUImageView.setFilter(new GPUImagePixelationFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImagePixelationFilter());
		Bitmap myBitmap3 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap3);
        
	}
	
	public void HUE(View v) {
		
		mGPUImageView.setFilter(new GPUImageHueFilter(90.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageHueFilter(90.0f));
		Bitmap myBitmap4 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap4);
        
	}
	
	public void GRAYSCALE(View v) {
		
		mGPUImageView.setFilter(new GPUImageGrayscaleFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageGrayscaleFilter());
		Bitmap myBitmap5 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap5);
        
	}
	
	public void SEPIA(View v) {
		
		mGPUImageView.setFilter(new GPUImageSepiaFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageSepiaFilter());
		Bitmap myBitmap6 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap6);
        
	}
	
	public void SHARPEN(View v) {
		
		// The sharpness of 2.0 must match both the thumbnail set up in onCreate and the offscreen
		// render below.
		GPUImageSharpenFilter filter = new GPUImageSharpenFilter();
		filter.setSharpness(2.0f);
		
		mGPUImageView.setFilter(filter);
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		// The offscreen render gets its own sharpen filter, as in the other handlers.
		GPUImageSharpenFilter gpuFilter = new GPUImageSharpenFilter();
		gpuFilter.setSharpness(2.0f);
		gpuImage.setFilter(gpuFilter);
		Bitmap myBitmap7 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap7);
        
	}
	
	public void HIGHLIGHT_SHADOW(View v) {
		
		mGPUImageView.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
		Bitmap myBitmap8 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap8);
        
	}
	
	public void MONOCHROME(View v) {
		
		mGPUImageView.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
		Bitmap myBitmap9 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap9);
        
	}

	public void VIGNETTE(View v) {
		
		GPUImageVignetteFilter filter = null;  
		
		// One PointF serves both vignette filters, so changing the centre here changes both the
		// preview and the saved render.
		PointF centerPoint = new PointF();  
		
		centerPoint.x = 0.5f;  
		
		centerPoint.y = 0.5f;  
		
		filter = new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);  
		
		mGPUImageView.setFilter(filter);  
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
		Bitmap myBitmap10 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap10);
        
	}
	
	public void TONE_CURVE(View v) {
		
		GPUImageToneCurveFilter filter1 = new	GPUImageToneCurveFilter();
		// The curve resource is opened and parsed twice, once for the preview filter and once for
		// the offscreen filter.
		InputStream inputStream = mContext.getResources().openRawResource(R.raw.tone_cuver_sample);
		filter1.setFromCurveFileInputStream(inputStream);
		
		mGPUImageView.setFilter(filter1);
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageToneCurveFilter filter2 = new	GPUImageToneCurveFilter();
		filter2.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		gpuImage.setFilter(filter2);
		Bitmap myBitmap11 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap11);

        
	}
	
	public void LOOKUP_AMATORKA(View v) {
		
		GPUImageLookupFilter filter1 = new GPUImageLookupFilter(); 
		// The lookup table is decoded separately for the preview and for the offscreen render.
		filter1.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		
		mGPUImageView.setFilter(filter1);  
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLookupFilter filter2 = new GPUImageLookupFilter(); 
		filter2.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		gpuImage.setFilter(filter2);
		Bitmap myBitmap12 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap12);
        
	}
	
	public void DILATION(View v) {
		
		mGPUImageView.setFilter(new GPUImageDilationFilter());
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageDilationFilter());
		Bitmap myBitmap13 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap13);
        
	}
	
	public void LEVELS_FILTER_MIN(View v) {
		
		GPUImageLevelsFilter filter1 = new GPUImageLevelsFilter(); 
		// Uses the same setMin arguments as the thumbnail built in onCreate.
		filter1.setMin(0, 3f, 1f);
		
		mGPUImageView.setFilter(filter1);  
		
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLevelsFilter filter2 = new GPUImageLevelsFilter(); 
		filter2.setMin(0, 3f, 1f);
		gpuImage.setFilter(filter2);
		Bitmap myBitmap14 = gpuImage.getBitmapWithFilterApplied();
		
		savefilteredimage(myBitmap14);
        
	}
	
}
