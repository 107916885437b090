/*
 * Shows a saved photo in a square GPU-rendered preview beside fourteen smaller GPUImageView
 * thumbnails, each showing the photo through one fixed filter, and passes the chosen result on to
 * SelfieWrite. onCreate needs a stored access key (otherwise it opens Login and finishes), decodes
 * the file named by the "savepath" extra once, and gives that bitmap to every view. Each public
 * handler named after a thumbnail puts that filter on the preview, renders the same filter
 * offscreen over the original bitmap, and saves a JPEG, moving mPath to it. Send forwards mPath,
 * so SelfieWrite receives the last file saved. The static imgCrop helpers build a Processor
 * command using a native library path and creation_time metadata.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

/**
 * Call order matters: onCreate fills myBitmap and mPath, which the click listener and every filter
 * handler read afterwards.
 */
public class ImageViewerActivity extends Activity {
	private SharedPreferences mPref = null;
	private Context mContext;
	private WNHttpPost mHttpPost;
	
    /**
     * Large preview; its image stays the original decoded bitmap while its filter is swapped by
     * each filter handler.
     */
    private GPUImageView mGPUImageView;
 
    /**
     * Thumbnail views, each given the original bitmap and one fixed filter in onCreate; each name
     * matches a public handler below that applies the same filter to the preview.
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
    private Button mBtnClose;
    private Button mBtnBack;
    private Button mBtnSend;
    
    private GPUImageFilter mFilter;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    /**
     * Filled from the stored access key: the first and second comma-separated fields.
     */
    private String mID = null;
    private String mAccessKey = null;
    /**
     * Path forwarded on Send: starts as the "savepath" intent extra and is replaced by each
     * filtered JPEG that is written successfully.
     */
    private String mPath = null;
    /**
     * Original decoded photo; stays null when the file is missing, and then every filter handler
     * returns at once. Every offscreen render starts from this bitmap.
     */
    private Bitmap myBitmap ;
    /**
     * Uri of the most recent save target from WNUtility.createSaveCropFile().
     */
    private Uri mPhotoUri = null;
    /**
     * Both are set to the screen width, so the preview is square; e.g. a display 1080 pixels wide
     * gives a 1080×1080 preview.
     */
    private int mIVWidth=0,mIVHeight=0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		
		// Get the Analytics Tracker
	    Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
	    // Set screen name.
	    t.setScreenName("Image Filter");
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());
	    

    	// Kept so the anonymous click listener and the filter handlers can build Intents and open
    	// resources.
    	mContext = this;
    	// 3. Http Connect 객체 생성
    	mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
		
		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		
		// 8. 취소 버튼 설정.
		mBtnClose = (Button) findViewById(R.id.btnClose);
		// Only Back and Send are shown, and both route to onButtonClick.
		mBtnClose.setVisibility(View.GONE);
		
		// 9. Back 버튼 설정.
		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(onButtonClick);
		mBtnBack.setVisibility(View.VISIBLE);
		
		// 10. Send 버튼 설정.
		mBtnSend = (Button) findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(onButtonClick);
		mBtnSend.setVisibility(View.VISIBLE);
		
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.selfie_write_title);

		
		// With no stored key the user goes to Login and this activity finishes; nothing in the
		// else branch runs, so myBitmap stays null and mPath stays unset.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null){
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}else{
			// Expected key format is "id,key"; e.g. "abc,123" gives mID "abc" and mAccessKey
			// "123".
			String[] userParts = sKey.split(",");
	    	mID = userParts[0];
	    	mAccessKey = userParts[1];
	    	
			DisplayMetrics dm = new DisplayMetrics();  
		    getWindowManager().getDefaultDisplay().getMetrics(dm);  
		    int tIVWidth = dm.widthPixels;  
		    mIVWidth = tIVWidth;  
		    mIVHeight = tIVWidth;  
		    
		    Intent InsertDB = getIntent();
		    // The path supplied by the starting activity is also the value Send forwards if no
		    // filter is ever saved.
		    mPath=InsertDB.getStringExtra("savepath");
	        	
	        final File imgFile = new  File(mPath);
	        // Width and height are both the screen width computed above, so the preview is square.
	        mGPUImageView = (GPUImageView)findViewById(R.id.imageview);
	        mGPUImageView.setLayoutParams(new LinearLayout.LayoutParams(
	        	mIVWidth, mIVHeight));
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

	        // If the file is absent, no view gets an image and myBitmap stays null, so filter taps
	        // do nothing and Send forwards the untouched path.
	        if(imgFile.exists()){
		        	                 
	            // The photo is decoded once, and that one bitmap is given to the preview and all
	            // fourteen thumbnails.
	            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	            Bitmap selectedImage=myBitmap;
	            mGPUImageView.setImage(selectedImage);	        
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
	            
		        // Each thumbnail's filter parameters are repeated in the handler of the same name
		        // below; change both together or the thumbnail will not match the saved result.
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
		        MONOCHROME.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
		        // Centre (0.5, 0.5) is the middle of the image in normalised coordinates; the
		        // vignette colour is black, with start 0.3 and end 0.75.
		        PointF centerPoint = new PointF();
		        centerPoint.x = 0.5f;
		        centerPoint.y = 0.5f;
		        VIGNETTE.setFilter(new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
		        GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
		        // The tone curve is read from a raw resource stream.
		        toneCurveFilter.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
		        TONE_CURVE.setFilter(toneCurveFilter);
		        GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
		        // The lookup filter takes its colour table from a drawable bitmap.
		        amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		        LOOKUP_AMATORKA.setFilter(amatorka);
		        DILATION.setFilter(new GPUImageDilationFilter());
		        GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
		        levelsFilter.setMin(0.0f, 3.0f, 1.0f);	                
		        LEVELS_FILTER_MIN.setFilter(levelsFilter);
	        	} 

		}
	}
    
	/**
	 * Event Listener
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view's id; any other id is ignored.
			switch (v.getId()) {
			// Send 클릭
			case R.id.btnSend:
				// Crop Image Path
				String svideo_path = mPath;
				
				// SelfieWrite 실행.
				Intent itm = new Intent(mContext, SelfieWrite.class);
				// CROP 이미지 전송
				itm.putExtra("crop_path", svideo_path);
				// Forwards mPath under "crop_path", so SelfieWrite gets the last filtered JPEG
				// saved, or the original photo if none was saved; "kind" is always "1" from this
				// screen.
				itm.putExtra("kind", "1");
				startActivity(itm);
				// The transition is set after startActivity and before finish so that SelfieWrite
				// slides in over this screen.
				ImageViewerActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				finish();
				break;
				
			case R.id.btnBack:
				// 왼쪽 버튼 눌렀을 때
				onBackPressed();
				break;
			}
		}
	};



	@Override
	public void onStart() {
	    // Paired with reportActivityStop in onStop so analytics see when the screen is visible.
	    super.onStart();
	    // The activity is about to become visible.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	    // The activity is no longer visible (it is now "stopped")
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    
	}
	
	@Override
	public void onBackPressed() {
		// The title-bar Back button also ends up here through onButtonClick; the slide-out
		// transition is set after finishing so it applies to this exit.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	/**
	 * Passes mPath as both the input and the output path of the static imgCrop.
	 */
	private void imgCrop()
	{
		// 현재 이미지 리사이징
		imgCrop(ImageViewerActivity.this, mPath, mPath );
	}
	
	public static int imgCrop(Context paramContext, String mInput ,String mOutput)
	{
	    // Builds one Processor command in order: input path, setScale, creation_time metadata,
	    // then output path; the int returned is whatever processToOutput returns.
	    return new Processor(getEncodingLibraryPath(paramContext), paramContext ).newCommand()
	            .addInputPath(mInput)
	            .setScale()
	            .setMetaData( getMetaData() )
	            .processToOutput( mOutput );
	}

	public static String getEncodingLibraryPath( Context context )
	{
	    // Points at libencoding.so inside the app's native library directory.
	    return context.getApplicationInfo().nativeLibraryDir + "/libencoding.so";
	}
	
	private static HashMap<String, String> getMetaData()
	{
	    HashMap<String, String> metaData = new HashMap<String, String>();

	    // The timestamp joins year, month, day, hour, minute, second and milliseconds with
	    // underscores, then appends the zone offset from pattern Z (for example "+0900").
	    metaData.put("creation_time", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSSZ").format(new Date()));

	    return metaData;
	}

	
	/**
	 * Writes the bitmap as a JPEG at quality 100, the top of Bitmap.compress's 0–100 range, to the
	 * path returned by WNUtility.createSaveCropFile().
	 */
	private void savefilteredimage(Bitmap mBitmap)
	{  
		// 필터 적용된 사진을 새 파일로 저장
		mPhotoUri = WNUtility.createSaveCropFile();
		// mPath is updated only after the write succeeds. If the write fails, mPath keeps the
		// previous file, and the exception is only printed.
		String path = mPhotoUri.getPath();
		File file = new File(path);
		try {
			FileOutputStream fos = new FileOutputStream(file);
	        // compress returns false when the bitmap could not be written; that result decides
	        // below whether mPath moves.
	        boolean written = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.flush();
	        fos.close();
	        if (written) {
	        	mPath = path;
	        }
    		}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

	}
	/**
	 * Puts contrast 2.0 on the preview, then renders the same filter offscreen and saves it. The
	 * GPUImage is local, so each tap uses a new renderer whose getBitmapWithFilterApplied returns
	 * the rendered bitmap directly.
	 */
	public void CONTRAST(View v)
    {
		if (myBitmap == null) return;
		mGPUImageView.setFilter(new GPUImageContrastFilter(2.0f));
		// The offscreen render starts from the original myBitmap, not the preview, so a second tap
		// replaces the first rather than stacking: contrast then gamma saves a gamma-only image.
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageContrastFilter(2.0f));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);

    }

    /**
     * Gamma 2.0, matching the GAMMA thumbnail; saved the same way as CONTRAST.
     */
    public void GAMMA(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageGammaFilter(2.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageGammaFilter(2.0f));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);

    }

    /**
     * Pixelation with the filter's default settings for both preview and saved file.
     */
    public void PIXELATION(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImagePixelationFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImagePixelationFilter());
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Hue filter built with 90.0 for both preview and saved file, as on the thumbnail.
     */
    public void HUE(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageHueFilter(90.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageHueFilter(90.0f));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Grayscale with default settings; the saved file replaces any earlier filter's output as
     * mPath.
     */
    public void GRAYSCALE(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageGrayscaleFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageGrayscaleFilter());
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Sepia with default settings for both preview and saved file.
     */
    public void SEPIA(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageSepiaFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageSepiaFilter());
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    public void SHARPEN(View v)
    {
    	if (myBitmap == null) return;
    	// The offscreen render gets its own sharpen filter with the same sharpness as the preview.
    	GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
        sharpness.setSharpness(2.0f);
    	// The preview gets its own sharpen instance, set to sharpness 2.0 as on the thumbnail.
    	mGPUImageView.setFilter(sharpness);
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        GPUImageSharpenFilter gpuSharpness = new GPUImageSharpenFilter();
        gpuSharpness.setSharpness(2.0f);
        gpuImage.setFilter(gpuSharpness);
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Highlight/shadow filter built with (0.0, 1.0), the same arguments as the thumbnail.
     */
    public void HIGHLIGHT_SHADOW(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageHighlightShadowFilter(0.0f, 1.0f));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Intensity 1.0 with RGBA colour {0.6, 0.45, 0.3, 1.0}, the same as the MONOCHROME thumbnail.
     */
    public void MONOCHROME(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);

    }

    /**
     * Same centre, black colour, 0.3 start and 0.75 end as the VIGNETTE thumbnail; the one PointF
     * is passed to both filters.
     */
    public void VIGNETTE(View v)
    {
    	if (myBitmap == null) return;
    	PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
    	mGPUImageView.setFilter(new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * The curve resource is opened twice so that each filter instance reads its own fresh stream.
     */
    public void TONE_CURVE(View v)
    {
    	if (myBitmap == null) return;
    	GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
    	mGPUImageView.setFilter(toneCurveFilter);
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageToneCurveFilter gpuToneCurveFilter = new GPUImageToneCurveFilter();
		gpuToneCurveFilter.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
        gpuImage.setFilter(gpuToneCurveFilter);
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * The lookup drawable is decoded twice, once for the preview filter and once for the offscreen
     * one.
     */
    public void LOOKUP_AMATORKA(View v)
    {
    	if (myBitmap == null) return;
    	GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
        amatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		mGPUImageView.setFilter(amatorka);
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
		GPUImageLookupFilter gpuAmatorka = new GPUImageLookupFilter();
		gpuAmatorka.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
		gpuImage.setFilter(gpuAmatorka);
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Dilation with default settings for both preview and saved file.
     */
    public void DILATION(View v)
    {
    	if (myBitmap == null) return;
    	mGPUImageView.setFilter(new GPUImageDilationFilter());
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setImage(myBitmap);
        gpuImage.setFilter(new GPUImageDilationFilter());
        Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied();
        savefilteredimage(filteredBitmap);
    }

    /**
     * Levels with setMin(0.0, 3.0, 1.0), repeated on a second instance for the offscreen render,
     * matching the thumbnail.
     */
    public void LEVELS_FILTER_MIN(View v)
    {
    	if (myBitmap == null) return;
    	GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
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
