/*
 * Lets the user pick one of fourteen GPU filters for an image or video-thumbnail frame and then
 * uploads it as a swap with a chosen "second" value. onCreate loads the source bitmap from the
 * launching intent, shows it full size, and shows a 180x180 copy under each filter preview.
 * Tapping a filter method previews it on the main view, renders it onto the full-size bitmap and
 * writes a JPEG, which moves mFileName to that file. The send button posts mFileName and the form
 * fields through WNHttpPost; onSendSwapComplete reads the JSON reply and, on success, opens
 * FriendSwapContacts with the returned swap id.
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

/**
 * Screen for choosing a filter and a "second" value before registering a swap; image state,
 * request fields and reply state all live in fields shared by the handlers below.
 */
public class SwapFriends extends Activity {
	static final int WRITE_MODE_TIMELINE = 11;		// 타임라인 글쓰기
	static final int WRITE_MODE_QUESTION = 12;		// 질문글
	static final int WRITE_MODE_COMMENT = 13;		// 댓글
	static final int WRITE_MODE_REPLY = 14;			// 답글
	static final int WRITE_MODE_ADMIN_MSG = 15;		// 친구메시지
	static final int WRITE_EMAIL = 16;				// 이멜전송
	/**
	 * Large square preview; every filter method replaces its filter, so it always shows the last
	 * filter picked.
	 */
	private GPUImageView mGPUImageView;
	private GPUImageFilter mFilter;
	/**
	 * Fixed-filter thumbnail views; each gets the same filter and parameters as the public method
	 * of the same name, so a thumbnail matches what that method saves.
	 */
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
	private ArrayList<Bitmap> mListThumb;
	private ArrayList<String> mListPhoto;
    /**
     * Request code that onActivityResult exempts from its early return on RESULT_CANCELED.
     */
    final int COIN_RECHARGE = 1;
	private int mWriteMode = 11;
	private final int MAX_BODY_LEN = 300;
	private final int MODE_MAIN_MENU = 1;
	private final int MODE_FROM_CAMERA = 2;
	private final int MODE_FROM_GALLERY = 3;
	private final int MODE_FROM_THUMB_VIEW = 4;
	/**
	 * Request code for the CommonList pick started by btnSecond; its result becomes the button
	 * text.
	 */
	private final int	LIST_SELECT_SECOND =	5;

	private Activity mContext = null;
	private ProgressDialog mProgDlg = null;
	private Thread mThread = null;
	/**
	 * Set by onSendSwapComplete and read by its UI-thread runnable to choose between the error
	 * toast and opening FriendSwapContacts.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	private String mFID = null;
	/**
	 * Filled from a successful reply; once set, later sends include it as "swap_id".
	 */
	private String mSwapID = null;
	/**
	 * Optional intent extra; stays null when absent and is then left out of the post.
	 */
	private String mSwapORDER = null;
	private String mAccessKey = null;
	/**
	 * "1" means a still image and "2" a video; it picks how the source is decoded and the upload
	 * field name.
	 */
	private String mSwapKind;
	private Double mLatit = 0.0;
	private Double mLongit = 0.0;
	private String mAddress = null;
	private String mLink = null;
	private ArrayList<String> mTagList = new ArrayList<String>();
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	private WNHttpPost mHttpPost;
	private SharedPreferences	mPref =	null;
	private String mID;
	private boolean mIsMe = false;
	
	/**
	 * Path of the file to upload: first the intent's crop_path, then each filter tap moves it to
	 * the newest saved JPEG.
	 */
	private String	mFileName =	null;
	private Uri		mPhotoUri =	null;
	private File	mFileAttach	= null;
	private LinearLayout mLayTitle;
	private TextView    mTxtTitle;
	private Button      mBtnClose;
	private Button      mBtnSend;
	private EditText    mWriteTag;
	private Gallery		mGalPhoto;
	
	private int			mMyCoins = 0;
	
	private String		mFid		=	null;
	private String		mName		=	"";
	
	private Bitmap      mSourceBitmap	=	null;
	/**
	 * Full-size bitmap that every filter method renders from, so repeated taps never stack filters
	 * on top of each other.
	 */
	private Bitmap		myBitmap;
	/**
	 * Its label is the "second" value posted by sendSwap; onActivityResult sets it from the
	 * CommonList pick.
	 */
	private Button		mBtnSecond;
	
	/**
	 * Main preview size in pixels; both are set to the display width to make the view square.
	 */
	private int mIVWidth;
	private int mIVHeight;
	
	private TextView    mTxtCount;
	private TextView	mTxtPhotoCount;
	private LinearLayout mLayGallery;
	private LinearLayout mLayAttach;

	/**
	 * Builds the screen in a set order: analytics screen view, intent extras, source bitmap
	 * (finishing early if it can't be loaded), views, then login check and image setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swap_friends);
		// Get tracker.
		Tracker t = ((ApplicationController) getApplication()).getTracker(
				ApplicationController.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("SwapFriends");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		// Kept so the anonymous listeners and filter methods can start activities and read
		// resources.
		mContext = this;
		mHttpPost =	new	WNHttpPost(this);
		
		// 원본 이미지에 필터효과를 직접 적용하기 위함
		
		Intent i = getIntent();
		
	    // Both extras are optional; a missing extra leaves the field null.
	    if(i.hasExtra("swap_order")) {
	        mSwapORDER = i.getStringExtra("swap_order");
	    }
	    
	    if(i.hasExtra("kind")) {
	        mSwapKind = i.getStringExtra("kind");
	    }
	    
		// Kind "1" is a still image decoded from file, and kind "2" is a video whose mini
		// thumbnail is used as the image. mFileName and mSourceBitmap are set only for these two kinds.
		if (mSwapKind.equals("1")) {
			mFileName = i.getStringExtra("crop_path");
			mSourceBitmap = BitmapFactory.decodeFile(mFileName);	// 원본 필터이미지를 위함
		} else if (mSwapKind.equals("2")) {
			mFileName = i.getStringExtra("crop_path");
			mSourceBitmap = ThumbnailUtils.createVideoThumbnail(mFileName, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		// Null here covers an undecodable file, a failed video thumbnail, or a kind other than "1"
		// or "2"; the user sees the generic error and the screen closes before any view is
		// touched.
		if (mSourceBitmap == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

	    // 타이틀 바
	    mLayTitle      = (LinearLayout) findViewById(R.id.title_layout);
	    mLayTitle.setVisibility(View.VISIBLE);
	    mTxtTitle      = (TextView) findViewById(R.id.title);
	    mTxtTitle.setText(getString(R.string.swap_write_title));
	    mBtnClose      = (Button) findViewById(R.id.btnClose);
	    mBtnClose.setOnClickListener(this.onButtonClick);
	    mBtnSend       = (Button) findViewById(R.id.btnSend);
	    mBtnSend.setVisibility(View.VISIBLE);
	    mBtnSend.setOnClickListener(this.onButtonClick);
	    mWriteTag		= (EditText) findViewById(R.id.writeTag);		// 게시글 내용 입력
	    
	    mBtnSecond      = (Button) findViewById(R.id.btnSecond);
	    mBtnSecond.setOnClickListener(this.onButtonClick);
	    
		// One main preview plus fourteen thumbnails; every ID must exist in swap_friends or the
		// later setImage calls throw.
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

	    mPref       = getSharedPreferences("com.jaldarix.selfiex", 0);
	    
		// The stored key holds the user ID and access key joined by a comma; when none is stored,
		// Login is started and the image setup below is skipped.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			Intent login = new Intent(this, Login.class);
			startActivity(login);
		} else {
			// Example: "42,abc" gives mID "42" and mAccessKey "abc"; both go with every sendFile
			// call.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
    				    
		    // 게시글 영역 크기 조정함..
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// On a 1080-pixel-wide display the main preview becomes 1080x1080, applied by the
			// setLayoutParams call at the end.
			int tIVWidth = dm.widthPixels;
			mIVWidth = tIVWidth;
			mIVHeight = tIVWidth;			
			Bitmap selectedImage = mSourceBitmap;
			// The filter thumbnails show this 180x180 copy. The main view and every filter method
			// below work on the full-size mSourceBitmap, so the saved filtered file is full size.
			selectedImage = Bitmap.createScaledBitmap(mSourceBitmap, 180, 180, true);
			myBitmap = mSourceBitmap;	// 전역변수로 선언... 각 버튼 클리시 사용하기 위함...!!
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
			
			// Parameters here are duplicated in the filter methods below; change both places
			// together or thumbnails stop matching the saved result.
			CONTRAST.setFilter(new GPUImageContrastFilter(2.0f));
			GAMMA.setFilter(new GPUImageGammaFilter(2.0f));
			PIXELATION.setFilter(new GPUImagePixelationFilter());
			HUE.setFilter(new GPUImageHueFilter(90.0f));
			GRAYSCALE.setFilter(new GPUImageGrayscaleFilter());
			SEPIA.setFilter(new GPUImageSepiaFilter());
			GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
			sharpness.setSharpness(2.0f);
			SHARPEN.setFilter(sharpness);
			HIGHLIGHT_SHADOW.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
			MONOCHROME.setFilter(new GPUImageMonochromeFilter(
					1.0f,
					new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
			PointF centerPoint = new PointF();
			centerPoint.x = 0.5f;
			centerPoint.y = 0.5f;
			VIGNETTE.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f));
			GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
	        // The curve data is read from a raw resource, so that resource must be bundled with
	        // the app.
	        toneCurveFilter.setFromCurveFileInputStream(
	        		mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
			TONE_CURVE.setFilter(toneCurveFilter);
			GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
			amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
			LOOKUP_AMATORKA.setFilter(amatorka);
			DILATION.setFilter(new GPUImageDilationFilter());
			GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
			levelsFilter.setMin(0.0f, 3.0f, 1.0f);
			LEVELS_FILTER_MIN.setFilter(levelsFilter);
			
			mGPUImageView.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
		}		
	}

	/**
	 * Paired with reportActivityStop in onStop so analytics brackets the visible period of this
	 * screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Dismissing the dialog here stops a spinner from staying up after the screen goes to the
	 * background.
	 */
	@Override
	protected void onStop() {
	    super.onStop();

	    // 백그라운드로 전환시 프로그레스바 제거
	    stopProgressbar();
	    
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Plays a slide-out animation as the screen closes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
	}

	////////////////////////////////////////////////////////////////////////
	private WNHttpPost.OnLoadFileCompleted onSendSwapComplete = new WNHttpPost.OnLoadFileCompleted()
	{
		// Handles the upload result: success means a reply with code 0, which may carry a swap id;
		// the UI reaction is posted to the UI thread, whatever thread delivers the result.
		@Override
		public void onResult(	boolean									bSuccess,
								String									result,
								HashMap<String, String>					userMap)
		{

	        if (bSuccess) {
	            try {
					JSONObject json     =   new JSONObject(result);
					// Example: {"code":0,"swap_id":"17"} sets mSwapID to "17" and mRet to true;
					// any other code keeps mRet false and takes the URL-decoded "msg".
					int nCode      =   json.getInt("code");       // 결과코드 확인. 0이면 정상처리
					if (nCode == 0) {
					    String sSwapID = json.getString("swap_id");
					    // The server may send the literal text "null", which is kept out of
					    // mSwapID so later sends omit swap_id.
					    if (!sSwapID.equals("null")) {
					        mSwapID     =   URLDecoder.decode(sSwapID);
						}
					    mRet = true;
					} else {
					    mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
	            } catch (JSONException e) {
	                // A malformed reply leaves mRet false and mErrMsg null, so the user gets the
	                // generic error toast.
	                e.printStackTrace();
	            }
	        } else {
	            // On transport failure, result carries the error text that is shown as is.
	            mRet = false;
	            mErrMsg = result;
	        }

			// The dialog, toast and activity change must happen on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 프로그레스바 제거
					stopProgressbar();

					if (!mRet) {
						// Fallback for replies that failed without any message.
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// SwapID와 함께 FriendSwapContacts 호출하면서 Activity 종료
    					Intent it = new Intent(mContext, FriendSwapContacts.class);
    					// FriendSwapContacts gets the newly registered swap id to continue the
    					// flow.
    					it.putExtra("swap_id", mSwapID);
						startActivity(it);
						// Finishing after starting FriendSwapContacts means back from it does not return
						// to this screen.
						finish();
					}
				}
			});
		}
	};

	/**
	 * Builds the form and file fields and hands them to WNHttpPost; the outcome reaches the user
	 * through onSendSwapComplete, and onClick ignores the returned value.
	 */
	private boolean sendSwap()
	{
		// 서버로 글 데이터 전송.
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapComplete);

		// Resets reply state and clears both maps so values from a previous attempt do not leak
		// into this request.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		// Empty or null optional values are left out instead of being sent blank.
		if (mSwapORDER != null && mSwapORDER.length() > 0)
			mPostParam.put("swap_order", mSwapORDER);
		if (mSwapID != null && mSwapID.length() > 0)
			mPostParam.put("swap_id", mSwapID);

		// Posts the button label as is, so whatever text the button shows is what the server gets.
		mPostParam.put("second", mBtnSecond.getText().toString());
		mPostParam.put("kind", mSwapKind);
		// Kind "2" sends the file under "video", any other kind under "photo"; mFileName is the
		// newest filtered JPEG if a filter was tapped, otherwise the crop_path file.
		if (mSwapKind.equals("2"))
			mFileParam.put("video", mFileName);
		else
			mFileParam.put("photo", mFileName);

		// Credentials come from the access key parsed in onCreate.
		mHttpPost.sendFile(	mID, mAccessKey,
				"https://api.photoapp.example/swapped/swap_friends_regist",
				mPostParam, mFileParam, null);

		return mRet;
	}

	/**
	 * 프로그레스바 보이기..
	 */
	public void startProgressbar() {
		// Creates the dialog only when none exists, so repeated send taps do not stack spinners.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);					
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(this.getString(R.string.global_wait));
			// Cancelling interrupts mThread when it is alive and clears mProgDlg, so a later call
			// can show a new dialog.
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
	 * 프로그레스바 중단..
	 */
	public void stopProgressbar() {
		// Safe to call repeatedly: clearing the field makes a second call a no-op.
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	/**
	 * 버튼 클릭 리스너
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		// Dispatches by view ID to close, pick a second, or start the upload.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose:		// 종료버튼
				onBackPressed();
				break;

			// Opens CommonList in mode 16 (WRITE_EMAIL) with request code 5 (LIST_SELECT_SECOND);
			// the pick returns in onActivityResult.
			case R.id.btnSecond:
				Intent intent;
				intent = new Intent(mContext, CommonList.class);
				intent.putExtra("mode", WRITE_EMAIL);
				startActivityForResult(intent, LIST_SELECT_SECOND);
				break;

			// The spinner is shown before the request so it covers the whole upload;
			// onSendSwapComplete dismisses it.
			case R.id.btnSend:
				startProgressbar();
				sendSwap();
				break;
			}	
		}
	};

	/**
	 * Applies results from activities started here; only LIST_SELECT_SECOND is handled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results end here unless the request was COIN_RECHARGE; the next check still
		// ignores every result that is not RESULT_OK.
		if (requestCode != COIN_RECHARGE && resultCode == RESULT_CANCELED)
			return;
		if (resultCode != RESULT_OK)
			return;
		
		switch (requestCode) {
		case LIST_SELECT_SECOND:
			// Example: a pick returning "second" = "10" makes the button read "10", which sendSwap
			// then posts.
			mBtnSecond.setText(data.getStringExtra("second"));
			break;
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100 to a new path from WNUtility and points mPhotoUri
	 * and mFileName at it, so the next send uploads this file.
	 */
	private void savefilteredimage(Bitmap mBitmap) {
		//Save Filtered Image
		mPhotoUri    =   WNUtility.createSaveCropFile(); // 전역 변수에 저장 경로 Uri로 저장
	    mFileName    =   mPhotoUri.getPath();           // 전역 변수에 저장 경로 String로 저장

		File file = new File(mFileName);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			// I/O errors are only printed, so the user is not told when the write fails.
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 필터제목 클릭시 필터가 미리보기되게 하기 위함!!
	public void CONTRAST(View v) {
		// Previews the contrast filter on the main view, then renders the same filter onto the
		// full-size bitmap off screen and saves it; the View argument is not used, and the other
		// filter methods follow the same three steps.
		mGPUImageView.setFilter(new GPUImageContrastFilter(2.0f));

		// A separate GPUImage renders at the source bitmap's full size, independent of the
		// preview's on-screen size.
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageContrastFilter(2.0f));

		Bitmap myBitmap1;
		myBitmap1 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap1);
	}

	/**
	 * Same preview, render and save steps with gamma 2.0.
	 */
	public void GAMMA(View v) {
		mGPUImageView.setFilter(new GPUImageGammaFilter(2.0f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageGammaFilter(2.0f));

		Bitmap myBitmap2;
		myBitmap2 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap2);
	}

	public void PIXELATION(View v) {
		mGPUImageView.setFilter(new GPUImagePixelationFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImagePixelationFilter());

		Bitmap myBitmap3;
		myBitmap3 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap3);
	}

	public void HUE(View v) {
		mGPUImageView.setFilter(new GPUImageHueFilter(90.0f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageHueFilter(90.0f));

		Bitmap myBitmap4;
		myBitmap4 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap4);
	}

	public void GRAYSCALE(View v) {
		mGPUImageView.setFilter(new GPUImageGrayscaleFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageGrayscaleFilter());

		Bitmap myBitmap5;
		myBitmap5 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap5);
	}

	public void SEPIA(View v) {
		mGPUImageView.setFilter(new GPUImageSepiaFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageSepiaFilter());

		Bitmap myBitmap6;
		myBitmap6 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap6);
	}

	/**
	 * One sharpen filter object is used for both the preview and the off-screen render.
	 */
	public void SHARPEN(View v) {
		GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
		sharpness.setSharpness(2.0f);
		mGPUImageView.setFilter(sharpness);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(sharpness);

		Bitmap myBitmap7;
		myBitmap7 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap7);
	}

	/**
	 * Parameters match the HIGHLIGHT_SHADOW thumbnail set in onCreate.
	 */
	public void HIGHLIGHT_SHADOW(View v) {
		mGPUImageView.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));

		Bitmap myBitmap8;
		myBitmap8 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap8);
	}

	/**
	 * Intensity and colour array match the MONOCHROME thumbnail so the saved file looks like the
	 * preview.
	 */
	public void MONOCHROME(View v) {
		mGPUImageView.setFilter(new GPUImageMonochromeFilter(
				1.0f,
				new float[]{0.6f, 0.45f, 0.3f, 1.0f}));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageMonochromeFilter(
				1.0f,
				new float[]{0.6f, 0.45f, 0.3f, 1.0f}));

		Bitmap myBitmap9;
		myBitmap9 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap9);
	}

	/**
	 * Centre at 0.5,0.5, which is the image centre in normalized coordinates, with black colour
	 * and the thumbnail's start and end values.
	 */
	public void VIGNETTE(View v) {
		PointF centerPoint = new PointF();
		centerPoint.x = 0.5f;
		centerPoint.y = 0.5f;
		mGPUImageView.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f));

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f));

		Bitmap myBitmap10;
		myBitmap10 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap10);
	}

	/**
	 * The curve resource is read twice, once for the preview filter and once for the filter used
	 * to render the saved bitmap.
	 */
	public void TONE_CURVE(View v) {
		GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		toneCurveFilter.setFromCurveFileInputStream(
				mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		mGPUImageView.setFilter(toneCurveFilter);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageToneCurveFilter toneCurveFilter1 = new GPUImageToneCurveFilter();
		toneCurveFilter1.setFromCurveFileInputStream(
				mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		gpuImage.setFilter(toneCurveFilter1);

		Bitmap myBitmap11;
		myBitmap11 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap11);
	}

	/**
	 * The lookup bitmap is decoded twice, once for the preview filter and once for the render
	 * filter.
	 */
	public void LOOKUP_AMATORKA(View v) {
		GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
		amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		mGPUImageView.setFilter(amatorka);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLookupFilter amatorka1 = new GPUImageLookupFilter();
		amatorka1.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		gpuImage.setFilter(amatorka1);

		Bitmap myBitmap12;
		myBitmap12 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap12);
	}

	/**
	 * Same three steps with the default dilation filter.
	 */
	public void DILATION(View v) {
		mGPUImageView.setFilter(new GPUImageDilationFilter());

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);

		gpuImage.setFilter(new GPUImageDilationFilter());

		Bitmap myBitmap13;
		myBitmap13 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap13);
	}

	/**
	 * Both filter objects get the same setMin values as the LEVELS_FILTER_MIN thumbnail.
	 */
	public void LEVELS_FILTER_MIN(View v) {
		GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
		levelsFilter.setMin(0.0f, 3.0f, 1.0f);
		mGPUImageView.setFilter(levelsFilter);

		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLevelsFilter levelsFilter1 = new GPUImageLevelsFilter();
		levelsFilter1.setMin(0.0f, 3.0f, 1.0f);
		gpuImage.setFilter(levelsFilter1);
		Bitmap myBitmap14;
		myBitmap14 = gpuImage.getBitmapWithFilterApplied();

		savefilteredimage(myBitmap14);
	}
}
