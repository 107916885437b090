/*
 * Shows a cropped photo, or a frame from a video, that arrives by Intent in a large preview with a
 * strip of filter thumbnails, lets the user apply a filter and pick a "second" value, then uploads
 * the file with form fields. onCreate reads the extras and builds the previews. It also splits the
 * stored access key into a user id and a key that every request sends. Each filter handler
 * re-renders the full-size source offscreen and points mFileName at the saved JPEG, so the send
 * button uploads the filtered file. The upload listener parses the JSON reply and, on the UI
 * thread, offers a dialog that opens SwapView or posts a check-later request; mRet and mErrMsg are
 * reset before each request and read by its listener.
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
import android.provider.MediaStore;
import android.util.DisplayMetrics;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class SwapAccept extends Activity {
	final int COIN_RECHARGE = 1;
	static final int WRITE_MODE_TIMELINE = 11;
	static final int WRITE_MODE_QUESTION = 12;
	static final int WRITE_MODE_COMMENT = 13;
	static final int WRITE_MODE_REPLY = 14;
	static final int WRITE_MODE_ADMIN_MSG = 15;
    /**
     * WRITE_EMAIL is passed as the "mode" extra when the second button opens CommonList.
     */
    static final int WRITE_EMAIL = 16;
	
	private int mWriteMode = WRITE_MODE_TIMELINE;
	
	private LinearLayout mLayTitle;
	private LinearLayout mLayAttach;
	private LinearLayout mLayGallery;
	private TextView mTxtTitle;
	private TextView mTxtCount;
	private EditText mWriteTag;
	private Button mBtnSend;
	private Button mBtnSecond;
	
	private final int MAX_BODY_LEN = 300;
	private TextView mTxtPhotoCount;
	private Gallery	mGalPhoto;
	
	private final int MODE_MAIN_MENU = 1;
	private final int MODE_FROM_CAMERA = 2;
	private final int MODE_FROM_GALLERY = 3;
	private final int MODE_FROM_THUMB_VIEW = 4;
	/**
	 * Request code for CommonList; onActivityResult matches it to copy the returned "second" extra
	 * onto mBtnSecond.
	 */
	private final int LIST_SELECT_SECOND = 5;
	
	private Activity mContext = null;
	/**
	 * Interrupted by a cancelled progress dialog when it is set and still alive.
	 */
	private Thread	 mThread = null;
	
	/**
	 * Shared between a request method and its listener: each request resets it to false, the
	 * listener sets it to true only on code 0, and the UI runnable reads it to choose between a
	 * toast and the follow-up.
	 */
	private boolean mRet = false;
	/**
	 * Left null on success and on a JSON parse failure; the UI runnable swaps null for the generic
	 * error string.
	 */
	private String	mErrMsg;
	/**
	 * Taken from the "fid" extra; sent as mem_id in both requests and passed on to SwapView.
	 */
	private String mFID = null;
	/**
	 * Starts from the optional "swap_id" extra and is replaced by the swap_id the server returns
	 * after a successful upload.
	 */
	private String mSwapID = null;
	private String mSwapORDER = null;
	/**
	 * Filled only from the upload reply and handed to SwapView as "swap_time".
	 */
	private String mSwapTIME = null;
	private String mSwapIMAGE = null;

	/**
	 * Second half of the comma-separated key from WNUtility.getAccessKey; sent with every request.
	 */
	private String mAccessKey = null;
    private Double mLatit = 0.0;
    private Double mLongit = 0.0;
    private String mAddress = null;
	
	private String mLink = null;
	
	private ArrayList<String> mTagList = new ArrayList<String>();
	
	/**
	 * One instance serves both requests, so each request method sets its own listener on it before
	 * sending.
	 */
	private WNHttpPost mHttpPost;
	/**
	 * Cleared and refilled by each request method; it holds form fields only.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Maps the form field name ("video" or "photo") to the local file path to upload.
	 */
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Written by the upload listener before runOnUiThread, then read by the posted runnable.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * Null whenever no spinner is shown; both start methods create a dialog only while it is null,
	 * so repeated calls do not stack dialogs.
	 */
	private ProgressDialog mProgDlg = null;
	
	private SharedPreferences mPref = null;
	
	private boolean mIsMe = false;
	
    /**
     * Path of the file that sendSwap uploads: the crop_path extra at first, then each JPEG that
     * savefilteredimage writes.
     */
    private String mFileName = null;
    private Uri mPhotoUri = null;
    private File mFileAttach = null;
    
	private int mMyCoins = 0;
	
	private String mFid = null;
	private String mName = "";
	/**
	 * First half of the comma-separated access key.
	 */
	private String mID;

	/**
	 * "2" means the file is a video: its preview comes from a video thumbnail and sendSwap uploads
	 * it as "video"; any other value means a photo uploaded as "photo".
	 */
	private String mSwapKind = "2";

	private int mIVWidth;
	private int mIVHeight;
	private Bitmap mSourceBitmap = null;
	private Button mBtnClose;

	/**
	 * The same bitmap object as mSourceBitmap, kept as the input for every offscreen filter
	 * render.
	 */
	private Bitmap myBitmap;

	private ArrayList<Bitmap> mListThumb;
	private ArrayList<String> mListPhoto;
	/**
	 * mGPUImageView is the large preview; the rest are thumbnails whose field names match both
	 * their layout ids and the public handler methods below.
	 */
	private GPUImageView mGPUImageView , CONTRAST ,GAMMA, PIXELATION, HUE ,GRAYSCALE ,SEPIA ,SHARPEN ,
	HIGHLIGHT_SHADOW ,MONOCHROME ,VIGNETTE , TONE_CURVE ,LOOKUP_AMATORKA ,DILATION ,LEVELS_FILTER_MIN ;
	private GPUImageFilter mFilter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swap_accept);
        
        // Sends one screen view hit each time the activity is created.
        Tracker t = ((ApplicationController)getApplication()).getTracker(
                ApplicationController.TrackerName.APP_TRACKER);
            t.setScreenName("SwapAccept");
            t.send(new HitBuilders.AppViewBuilder().build());
        
		mContext = this;
    	// Http 처리용 클래스
    	mHttpPost = new WNHttpPost(this);
    	
        // Every extra is optional; a missing one leaves the field null, or "2" for mSwapKind.
        Intent intent = getIntent();
		if (intent.hasExtra("fid"))
    	{
        	mFID = intent.getStringExtra("fid");
    	}
        if (intent.hasExtra("swap_order"))
    	{
        	mSwapORDER = intent.getStringExtra("swap_order");
    	}
        if (intent.hasExtra("kind"))
    	{
        	mSwapKind = intent.getStringExtra("kind");
    	}
        if (intent.hasExtra("swap_id"))
    	{
        	mSwapID = intent.getStringExtra("swap_id");
    	}
		// "2" is also the default when no kind extra is given. For it, crop_path is read as a
		// video and the preview is a frame from ThumbnailUtils at MINI_KIND; any other kind decodes
		// crop_path as an image file.
		if (mSwapKind.equals("2"))
		{
			mFileName = intent.getStringExtra("crop_path");	//  crop 된사진
			mSourceBitmap = ThumbnailUtils.createVideoThumbnail(mFileName, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		else
		{
			mFileName = intent.getStringExtra("crop_path");	//  crop 된사진
			mSourceBitmap = BitmapFactory.decodeFile(mFileName);
		}
		// Null when the file cannot be decoded or no video frame can be taken. The return stops
		// the view setup below from ever using a null bitmap.
		if (mSourceBitmap == null)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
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

		mGPUImageView = (GPUImageView)findViewById(R.id.imgSelfie);
		CONTRAST = (GPUImageView)findViewById(R.id.CONTRAST);
		GAMMA = (GPUImageView)findViewById(R.id.GAMMA);
		PIXELATION = (GPUImageView)findViewById(R.id.PIXELATION);
		HUE = (GPUImageView)findViewById(R.id.HUE);
		GRAYSCALE = (GPUImageView)findViewById(R.id.GRAYSCALE);
		SEPIA = (GPUImageView)findViewById(R.id.SEPIA);
		SHARPEN = (GPUImageView)findViewById(R.id.SHARPEN);
		HIGHLIGHT_SHADOW = (GPUImageView)findViewById(R.id.HIGHLIGHT_SHADOW);
		MONOCHROME = (GPUImageView)findViewById(R.id.MONOCHROME);
		VIGNETTE = (GPUImageView)findViewById(R.id.VIGNETTE);
		TONE_CURVE = (GPUImageView)findViewById(R.id.TONE_CURVE);
		LOOKUP_AMATORKA = (GPUImageView)findViewById(R.id.LOOKUP_AMATORKA);
		DILATION = (GPUImageView)findViewById(R.id.DILATION);
		LEVELS_FILTER_MIN = (GPUImageView)findViewById(R.id.LEVELS_FILTER_MIN);


        // Store the prefs for Users shared with other Activities
   		mPref = getSharedPreferences("com.jaldarix.selfiex", Activity.MODE_PRIVATE);
   		
    	// Get the AccessKey of current user
    	String sKey = WNUtility.getAccessKey(this);
    	// With no stored key the login screen is started, but this activity stays open and the
    	// previews, filters and preview size below are all skipped.
    	if (sKey == null)
    	{
    		// Launch the Login screen
    		Intent login = new Intent(this, Login.class);
    		startActivity(login);
    	}
    	else
    	{
    		// UID,AccessKey
    		String[] aUI = sKey.split(",");
    		mID = aUI[0];
    		mAccessKey = aUI[1];
    		
    		// 이미지 크기 사이즈 설정
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The preview is a square whose side is the screen width: on a 1080-pixel-wide screen
            // it is 1080 by 1080, applied at the end of this block.
            final int IV_WIDTH = dm.widthPixels;
            final int IV_HEIGHT = IV_WIDTH;
            mIVWidth = IV_WIDTH;
            mIVHeight = IV_HEIGHT;

			// 180×180 copy for the filter thumbnails; the source aspect ratio is not kept. The
			// filter handlers render the saved file from the full-size source.
			myBitmap = mSourceBitmap;
            Bitmap selectedImage = Bitmap.createScaledBitmap(mSourceBitmap, 180, 180, true);
    	    // Only the main preview gets the full-size bitmap.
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

			// These filter settings are repeated in the matching click handler; the thumbnail only
			// shows what a tap will produce if both stay equal.
			CONTRAST.setFilter( new GPUImageContrastFilter(2.0f));
			GAMMA.setFilter( new GPUImageGammaFilter(2.f));
			PIXELATION.setFilter(new GPUImagePixelationFilter());
			HUE.setFilter(new GPUImageHueFilter(90.f));
			GRAYSCALE.setFilter(new GPUImageGrayscaleFilter());
			SEPIA.setFilter(new GPUImageSepiaFilter());
			GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
			sharpness.setSharpness(2.0f);
			SHARPEN.setFilter(sharpness);
			HIGHLIGHT_SHADOW.setFilter(new GPUImageHighlightShadowFilter(0.f,1.f));
			MONOCHROME.setFilter(new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.f }));
			PointF centerPoint = new PointF();
			centerPoint.x = 0.5f;
			centerPoint.y = 0.5f;
			VIGNETTE.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
			GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
			// The tone curve is read from a raw resource stream.
			toneCurveFilter
					.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
			TONE_CURVE.setFilter(toneCurveFilter);
			GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
			// The lookup filter takes its colour table from a drawable decoded here.
			amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
			LOOKUP_AMATORKA.setFilter(amatorka);
			DILATION.setFilter(new GPUImageDilationFilter());
			GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
			levelsFilter.setMin(0.0f, 3.0f, 1.0f);
			LEVELS_FILTER_MIN.setFilter(levelsFilter);


	        // LinearLayout params, so the preview's parent has to be a LinearLayout.
	        mGPUImageView.setLayoutParams(new LinearLayout.LayoutParams(IV_WIDTH, IV_HEIGHT));
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Dismisses a spinner left from a pending request so the dialog does not outlive the
    	// visible activity.
    	stopProgressbar();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	@Override
	public void onBackPressed()
	{
		// overridePendingTransition comes after finish so the slide-out-bottom exit animation
		// replaces the default one.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

    
    // 완료되었을때
    WNHttpPost.OnLoadFileCompleted onSendSwapComplete = new WNHttpPost.OnLoadFileCompleted() {
    	
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if (bSuccess)
	    	{
				try {
					JSONObject json = new JSONObject(result);
					// Code 0 means success and carries a swap_info object; any other code carries
					// a URL-encoded msg.
					int nCode = json.getInt("code");
		    		if (nCode == 0)
		    		{
		    			json = json.getJSONObject("swap_info");
		    			
		    			String sName = json.getString("name");
		    			// A missing field arrives as the text "null" and becomes an empty string;
		    			// anything else is URL-decoded, so "a+b" becomes "a b".
		    			if (!sName.equals("null"))
		    				sName = URLDecoder.decode(sName);
		    			else
		    				sName = "";
		    			mProfileMap.put("name", sName);
		    			
		    			String sSwapTime = json.getString("swap_time");
		    			if (!sSwapTime.equals("null"))
		    				sSwapTime = URLDecoder.decode(sSwapTime);
		    			else
		    				sSwapTime = "";
		    			mProfileMap.put("swap_time", sSwapTime);
		    			
		    			String sSwapId = json.getString("swap_id");
		    			if (!sSwapId.equals("null"))
		    				sSwapId = URLDecoder.decode(sSwapId);
		    			else
		    				sSwapId = "";
		    			mProfileMap.put("swap_id", sSwapId);
		    			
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
			
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stopProgressbar();
					
					if (mRet == false)
			    	{
			    		// Load failed
			    		if (mErrMsg == null)
			    			mErrMsg = getString(R.string.global_occur_error); 
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
			    	}
			    	else
			    	{
			    		mName = mProfileMap.get("name");
			    		mSwapTIME = mProfileMap.get("swap_time");
						mSwapID = mProfileMap.get("swap_id");
			    		
			    		// Sets two update flags in the shared preferences file for other screens
			    		// to read; commit writes them before the popup appears.
			    		SharedPreferences.Editor editor = mPref.edit();
			    		editor.putBoolean("b_selfieswap_update", true);
			    		editor.putBoolean("b_swapaccept_update", true);
			    		editor.commit();

						// The popup appears only when the reply has a non-empty swap_id; otherwise
						// the spinner just stops and no message is shown.
						if (mSwapID!= null && mSwapID.length() > 0)
		    			{
			    			String msg = String.format(getString(R.string.selfieswap_request_arrived), mName);
			    			swapPopup(msg, false);
		    			}
			    	}
				}
			});
		}
    	
    };
    
    // 하고싶지만 나중에
    WNHttpPost.OnLoadCompleted onSwapCheckLaterComplete = new WNHttpPost.OnLoadCompleted() {
    	
		@Override
		public void onResult(boolean bSuccess, String result ) {
			if (bSuccess)
	    	{
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
		    		if (nCode == 0)
		    		{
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
			
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					stopProgressbar();
					
					if (mRet == false)
			    	{
			    		// Load failed
			    		if (mErrMsg == null)
			    			mErrMsg = getString(R.string.global_occur_error); 
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
			    	}
				}
			});
		}
    	
    };
	
	private boolean sendSwap()
	{
		// Set on every call because SwapCheckLater puts a different listener on the same
		// mHttpPost.
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapComplete);
		
		mRet = false;
    	mErrMsg = null;
    	
    	// Set the post params
		mPostParam.clear();
		mFileParam.clear();

		mPostParam.put("mem_id", mFID);
		// swap_id is sent only when one came in the Intent or from an earlier reply.
		if (mSwapID != null && mSwapID.length() > 0)
			mPostParam.put("swap_id", mSwapID);
		mPostParam.put("swap_order", "2");
		// The label of the second button, which onActivityResult sets from CommonList's result.
		mPostParam.put("second", mBtnSecond.getText().toString());
		mPostParam.put("kind", mSwapKind);

		// The upload field name follows mSwapKind, so a video is never sent under "photo".
		if (mSwapKind.equals("2"))
		{
			mFileParam.put("video", mFileName);
		}
		else
		{
			mFileParam.put("photo", mFileName);
		}
		
		// The result arrives later through onSendSwapComplete, which stops the spinner started by
		// the send button.
		mHttpPost.sendFile(mID, mAccessKey, "https://api.photoshare.example/swapped/swap_regist", mPostParam, mFileParam, null);
		
		return mRet;
	}
	
	// 하고싶지만 나중에
	private boolean SwapCheckLater()
	{
		// Posts the mem_id and the swap_id taken from the upload reply; the reply goes to
		// onSwapCheckLaterComplete.
		mHttpPost.setOnLoadCompleteListener(onSwapCheckLaterComplete);
		
		mRet = false;
    	mErrMsg = null;
    	
    	// Set the post params
		mPostParam.clear();
		mFileParam.clear();
		mPostParam.put("mem_id", mFID);
		mPostParam.put("swap_id", mSwapID);
		
		mHttpPost.connect(mID, mAccessKey, "https://api.photoshare.example/swapped/swapped_check_later", mPostParam);
		
		return mRet;
	}
    
    /**
     * On cancel the listener interrupts mThread if it is running and clears mProgDlg, so the next
     * call builds a fresh dialog.
     */
    public void startProgressbar() {
    	if (mProgDlg == null)
    	{
    		mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null)
					{
						if (mThread.isAlive())
						{
							mThread.interrupt();
						}
					}
					mProgDlg = null;
				}
			});
            mProgDlg.show();
    	}
    }
    /**
     * Same as startProgressbar except that cancelling does not clear mProgDlg. After a cancel,
     * calls to either start method do nothing until stopProgressbar runs.
     */
    public void startProgressbar_new() {
    	if (mProgDlg == null)
    	{
    		mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mThread != null)
					{
						if (mThread.isAlive())
						{
							mThread.interrupt();
						}
					}
				}
			});
            mProgDlg.show();
    	}
    }
 
    /**
     * Does nothing when no dialog is held, so onStop and every listener can call it whether or not
     * a spinner is showing.
     */
    public void stopProgressbar()
    {
    	if (mProgDlg != null)
    	{
        	mProgDlg.dismiss();
        	mProgDlg = null;
    	}
    }
    
    /**
     * One listener for the close, send and second buttons, dispatched by view id.
     */
    Button.OnClickListener onButtonClick = new Button.OnClickListener() {
     	
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.btnClose:
				onBackPressed();
				break;
			// The spinner goes up before the request and is dismissed by onSendSwapComplete.
			case R.id.btnSend:
				// Show progress
				startProgressbar();
				// Send write contents
				sendSwap();	// 보낼꺼
				break;
			case R.id.btnSecond:
				// 관련 주제 Activity 호출
				Intent intentWork = new Intent(mContext, CommonList.class);
				intentWork.putExtra("mode", WRITE_EMAIL);
				startActivityForResult(intentWork, LIST_SELECT_SECOND);
				break;
			}
		}
    };
    
	/**
	 * Both buttons finish this activity. The negative one posts a check-later request first; the
	 * positive one opens SwapView with fid, swap_id and swap_time.
	 */
	private void swapPopup(String message, boolean exit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);
		
		builder.setNegativeButton(getString(R.string.selfieswap_request_check_later), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// finish is called right after the request starts, so onSwapCheckLaterComplete may
				// run after the activity has finished.
				startProgressbar();
				SwapCheckLater();
				dialog.dismiss();
				finish();
			}
		});
		
		builder.setPositiveButton(getString(R.string.selfieswap_request_check_it_out), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent view = new Intent(mContext, SwapView.class);
				view.putExtra("fid", mFID);
				view.putExtra("swap_id", mSwapID);
				view.putExtra("swap_time", mSwapTIME);
				startActivity(view);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);

				finish();
			}
		});
		
		builder.create().show();
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || resultCode != RESULT_CANCELED)
        if (resultCode == RESULT_OK)
        {
	    	switch (requestCode)
	    	{
	    	case LIST_SELECT_SECOND:
	    		// The chosen value becomes the button label, which sendSwap later sends as
	    		// "second".
	    		mBtnSecond.setText(data.getStringExtra("second"));
	    		break;
	    	}
        }
    }
    
	/**
	 * Writes the bitmap as a JPEG at quality 100 to a new path from WNUtility.createSaveCropFile
	 * and points mFileName at it, so the next send uploads this file instead of the crop_path one.
	 * mFileName is replaced only after the write succeeds, so if opening or writing fails it keeps
	 * its previous path; errors are only printed.
	 */
	private void savefilteredimage(Bitmap mBitmap){

		// A new target path is made on every call, so each filter tap writes its own file.
		mPhotoUri = WNUtility.createSaveCropFile();
		String sPath = mPhotoUri.getPath();

		File file = new File(sPath);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			boolean bSaved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			if (bSaved) {
				mFileName = sPath;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each filter handler is public and takes a View, the signature Android needs for an onClick
	 * named in the layout. The preview applies the filter to the full source bitmap, and the saved
	 * file is rendered from myBitmap, the same full-size source. The settings here match the
	 * thumbnail set up in onCreate; change both together.
	 */
	public void CONTRAST(View v) {
		mGPUImageView.setFilter(new GPUImageContrastFilter(2.0f));

		GPUImage gpuImage = new GPUImage(this);
		// Every handler renders from the unfiltered myBitmap, so tapping two filters in a row
		// saves only the last one, not both stacked.
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageContrastFilter(2.0f));
		// The render happens offscreen and returns a new full-size bitmap; the preview at the top
		// of the method only changes what is drawn.
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void GAMMA(View v) {
	// Gamma 2.0, the same value as the GAMMA thumbnail in onCreate.
	mGPUImageView.setFilter(new GPUImageGammaFilter(2.f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageGammaFilter(2.f));
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void PIXELATION(View v) {
	// Default pixelation settings, matching the thumbnail, which also uses the no-argument
	// constructor.
	mGPUImageView.setFilter(new GPUImagePixelationFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImagePixelationFilter());
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void HUE(View v) {
	// A hue value of 90, the same as the HUE thumbnail.
	mGPUImageView.setFilter(new GPUImageHueFilter(90.f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageHueFilter(90.f));
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void GRAYSCALE(View v) {
	// No settings; the preview and the saved file use two separate default instances.
	mGPUImageView.setFilter(new GPUImageGrayscaleFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageGrayscaleFilter());
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void SEPIA(View v) {
	// Default sepia settings for both the preview and the saved render.
	mGPUImageView.setFilter(new GPUImageSepiaFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageSepiaFilter());
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void SHARPEN(View v) {
		// The preview and the offscreen render each get their own sharpen filter at 2.0.
		GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
		sharpness.setSharpness(2.0f);
		mGPUImageView.setFilter(sharpness);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageSharpenFilter gpuSharpness = new GPUImageSharpenFilter();
		gpuSharpness.setSharpness(2.0f);
		gpuImage.setFilter(gpuSharpness);
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void HIGHLIGHT_SHADOW(View v) {
	// The arguments 0 and 1 match the HIGHLIGHT_SHADOW thumbnail.
	mGPUImageView.setFilter(new GPUImageHighlightShadowFilter(0.f,1.f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageHighlightShadowFilter(0.f,1.f));
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void MONOCHROME(View v) {
		// Intensity 1.0 with a four-component colour array, written out again for the offscreen
		// filter below.
		mGPUImageView.setFilter(new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.f }));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageMonochromeFilter(1.0f, new float[] { 0.6f, 0.45f, 0.3f, 1.f }));
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void VIGNETTE(View v) {
	// The centre (0.5, 0.5) is the middle of the image in normalized coordinates and is shared by
	// both vignette filters, along with a black colour and the 0.3 and 0.75 range.
	PointF centerPoint = new PointF();
		centerPoint.x = 0.5f;
		centerPoint.y = 0.5f;
	mGPUImageView.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	/**
	 * Two separate filters are built, each reading the curve resource itself, so the preview and
	 * the offscreen render never share an instance; LOOKUP_AMATORKA and LEVELS_FILTER_MIN do the
	 * same, as does SHARPEN.
	 */
	public void TONE_CURVE(View v) {
		GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		toneCurveFilter
				.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		mGPUImageView.setFilter(toneCurveFilter);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageToneCurveFilter gpuToneCurveFilter = new GPUImageToneCurveFilter();
		gpuToneCurveFilter.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		gpuImage.setFilter(gpuToneCurveFilter);
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void LOOKUP_AMATORKA(View v) {
		GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
		// The lookup drawable is decoded twice, once for the preview filter and once for the
		// render filter.
		amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		mGPUImageView.setFilter(amatorka);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLookupFilter gpuLookupFilter = new GPUImageLookupFilter();
		gpuLookupFilter.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		gpuImage.setFilter(gpuLookupFilter);
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}

	public void DILATION(View v) {
	// Default dilation settings, matching the DILATION thumbnail.
	mGPUImageView.setFilter(new GPUImageDilationFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		gpuImage.setFilter(new GPUImageDilationFilter());
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}
	public void LEVELS_FILTER_MIN(View v) {
		GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
		// The three values match the LEVELS_FILTER_MIN thumbnail and are set again on the
		// offscreen filter below.
		levelsFilter.setMin(0.0f, 3.0f, 1.0f);
		mGPUImageView.setFilter(levelsFilter);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLevelsFilter gpuLevelsFilter = new GPUImageLevelsFilter();
		gpuLevelsFilter.setMin(0.0f, 3.0f, 1.0f);
		gpuImage.setFilter(gpuLevelsFilter);
		Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(filteredBitmap);
	}
}
