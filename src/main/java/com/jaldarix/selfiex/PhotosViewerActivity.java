/*
 * Shows the photo at the path passed in the launching intent, lets the user pick one of fourteen
 * GPUImage filters, and saves the filtered result as the new profile photo. onCreate first needs a
 * stored access key; without one it opens Login and finishes. With a key it decodes the file into
 * myBitmap, shows it in the large mGPUImageView, and gives each of the fourteen small preview
 * views that same bitmap and a fixed filter. A tap on a preview runs the handler of the same name:
 * it applies the same filter to the main view, renders a filtered copy offscreen, and writes it to
 * a new JPEG whose path replaces mPath. Send then stores mPath in the shared preferences and
 * closes the screen.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * Filter handlers and savefilteredimage share two fields: myBitmap, the decoded original that
 * every filter starts from, and mPath, which the Send button stores.
 */
public class PhotosViewerActivity extends Activity {
    /**
     * Set to this activity in onCreate, so the listener and the handlers can reach resources and
     * dialogs.
     */
    private Context mContext = null;
    private WNHttpPost mHttpPost = null;
    /**
     * Read only by the progress dialog's cancel listener, which interrupts it if it is still
     * alive.
     */
    private Thread mThread = null;
    private ProgressDialog mProgDlg = null;
    private SharedPreferences mPref = null;
    /**
     * Holds the Uri of the file written by the most recent call to savefilteredimage, whether or
     * not the JPEG write succeeded.
     */
    private Uri mPhotoUri = null;
    
    private Button mBtnClose = null;
    private Button mBtnBack = null;
    private Button mBtnSend = null;
    private TextView mTxtTitle = null;
    private LinearLayout mLayTitle = null;
    
    private GPUImageView mGPUImageView;
    /**
     * Both sides are set to the screen width in pixels, which makes the main preview square.
     */
    private int mIVWidth, mIVHeight;
    /**
     * Stays null when the file at mPath does not exist, and each filter handler then returns at
     * once.
     */
    private Bitmap myBitmap;

    private GPUImageFilter mFilter;
    
    private String mMODE = null;
    /**
     * mID and mAccessKey come from splitting the stored access key; mPath starts as the intent's
     * "savepath" and later points at the newest saved filtered file.
     */
    private String mID = null, mAccessKey = null, mPath = null;
    
    
    /**
     * Preview views, one per filter, each named after the handler method that applies the same
     * filter to the main view.
     */
    private GPUImageView  CONTRAST,GAMMA, LEVELS_FILTER_MIN, PIXELATION, HUE, GRAYSCALE, SEPIA, SHARPEN, HIGHLIGHT_SHADOW, MONOCHROME, VIGNETTE, TONE_CURVE, LOOKUP_AMATORKA, DILATION;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photosvieweractivity);

        // Get the Google Tracker for your app.
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);

        // Tags the analytics screen view so hits from this activity are grouped under "Image
        // Filter".
        t.setScreenName("Image Filter");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        mContext = this;
        mHttpPost = new WNHttpPost(this);
        // Same preferences file that the Send button writes the profile-photo path into.
        mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
        
        // title bar
        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        
        mBtnClose = (Button) findViewById(R.id.btnClose);
        // Only Back and Send take part on this screen, so the close button is hidden.
        mBtnClose.setVisibility(View.GONE);
        
        mBtnBack = (Button) findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(onButtonClick);
        mBtnBack.setVisibility(View.VISIBLE);
        
        mBtnSend = (Button) findViewById(R.id.btnSend);
        mBtnSend.setOnClickListener(onButtonClick);
        mBtnSend.setVisibility(View.VISIBLE);
        
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText(R.string.profile_title);
        
        // 로그인 및 엑세스키 유효성 검사
        String sKey = WNUtility.getAccessKey(this);
        // A null key means no one is logged in; the activity hands over to Login and finishes, so
        // none of the view setup below runs.
        if ( sKey == null ) {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            finish();
        } else {
            // The key must hold at least one comma: for "abc,123", aUI[0] is "abc" (mID) and
            // aUI[1] is "123" (mAccessKey).
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];
            
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
             
            // Width is used for both sides: on a screen 1080 pixels wide the main view becomes
            // 1080 x 1080.
            final int tIVWidth = dm.widthPixels;
            mIVWidth = tIVWidth;
            mIVHeight = tIVWidth;
            
            Intent i = getIntent();
            mMODE = i.getStringExtra("mode");
            // The intent must carry "savepath"; it is the file shown here and the value Send
            // stores unless a filtered save replaces it.
            mPath = i.getStringExtra("savepath");
            
            File imgFile = new  File(mPath);

    		mGPUImageView = (GPUImageView) findViewById(R.id.imageview); // Reference your GPUImageView
    		// LinearLayout.LayoutParams here assumes the view's parent is a LinearLayout.
    		mGPUImageView.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight)); // Important: indicate which size
    		
    		/* 14 filter previews
    		 GPUImageContrastFilter - CONTRAST
    		 GPUImageGammaFilter - GAMMA
    		 GPUImageLevelsFilter - LEVELS_FILTER_MIN
    		 GPUImagePixelationFilter - PIXELATION
    		 GPUImageHueFilter - HUE
    		 GPUImageGrayscaleFilter - GRAYSCALE 
    		 GPUImageSepiaFilter - SEPIA
    		 GPUImageSharpenFilter - SHARPEN
    		 GPUImageHighlightShadowFilter - HIGHLIGHT_SHADOW
    		 GPUImageMonochromeFilter - MONOCHROME
    		 GPUImageVignetteFilter - VIGNETTE
    		 GPUImageToneCurveFilter - TONE_CURVE 
    		 GPUImageLookupFilter - LOOKUP_AMATORKA
    		 GPUImageDilationFilter - DILATION
    		 */
    		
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
    		
            // When the file is missing, nothing is decoded and every view stays empty; the
            // handlers check myBitmap for null for this reason.
            if(imgFile.exists()) {
                   myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                   
                   // One decoded Bitmap instance is shared by the main view and all fourteen
                   // previews, not a copy per view.
                   Bitmap selectedImage = myBitmap;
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
                   
                   // Each preview filter is built with the same parameters as its handler further
                   // down, so the thumbnail matches what a tap will save; a value changed in one
                   // place must be changed in the other.
                   GPUImageContrastFilter CONTRAST_F =new GPUImageContrastFilter(2.0f);
                   CONTRAST .setFilter(CONTRAST_F);
                   
                   GPUImageGammaFilter GAMMA_F = new  GPUImageGammaFilter(2.0f);
                   GAMMA.setFilter(GAMMA_F);
                   
                   GPUImagePixelationFilter PIXELATION_F = new GPUImagePixelationFilter();
                   PIXELATION.setFilter(PIXELATION_F);
                   
                   GPUImageHueFilter HUE_F = new GPUImageHueFilter(90);
                   HUE.setFilter(HUE_F);
                   
                   GPUImageGrayscaleFilter GRAYSCALE_F = new GPUImageGrayscaleFilter();
                   GRAYSCALE.setFilter(GRAYSCALE_F);
                   
                   GPUImageSepiaFilter SEPIA_F = new GPUImageSepiaFilter();
                   SEPIA.setFilter(SEPIA_F);
                   
                   GPUImageSharpenFilter SHARPEN_F = new GPUImageSharpenFilter();
                   SHARPEN_F.setSharpness(2f);
                   SHARPEN.setFilter(SHARPEN_F);
                   
                   // Built with shadows 0.0 and highlights 1.0, the same values HIGHLIGHT_SHADOW
                   // uses.
                   GPUImageHighlightShadowFilter HIGHLIGHT_SHADOW_F = new GPUImageHighlightShadowFilter(0.0f,1.0f);
                   HIGHLIGHT_SHADOW.setFilter(HIGHLIGHT_SHADOW_F);
                   
                   // Intensity 1.0 with an RGBA tint array; the MONOCHROME handler repeats the
                   // same values.
                   GPUImageMonochromeFilter MONOCHROME_F = new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
                   MONOCHROME.setFilter(MONOCHROME_F);
                   
                   PointF centerPoint = new PointF();
                   centerPoint.x = 0.5f;
                   centerPoint.y = 0.5f;
                   // Center (0.5, 0.5) is the middle of the image in normalized coordinates, with
                   // a black vignette colour and start/end distances 0.3 and 0.75.
                   GPUImageVignetteFilter VIGNETTE_F = new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
                   VIGNETTE.setFilter(VIGNETTE_F);
                   
                   GPUImageToneCurveFilter TONE_CURVE_F = new GPUImageToneCurveFilter();
                   // The curve is read from a raw resource stream, and this preview and the
                   // TONE_CURVE handler each open it again.
                   TONE_CURVE_F
                                   .setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
                   TONE_CURVE.setFilter(TONE_CURVE_F);
                   
                   GPUImageLookupFilter LOOKUP_AMATORKA_F = new GPUImageLookupFilter();
                   // The lookup filter needs a second bitmap, the lookup table decoded from a
                   // drawable, besides the photo.
                   LOOKUP_AMATORKA_F.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
                   LOOKUP_AMATORKA.setFilter(LOOKUP_AMATORKA_F);
                   
                   GPUImageDilationFilter DILATION_F = new GPUImageDilationFilter();
                   DILATION.setFilter(DILATION_F);
                   
                   GPUImageLevelsFilter LEVELS_FILTER_MIN_F = new GPUImageLevelsFilter();
                   // setMin takes the min, mid and max levels (0.0, 3.0, 1.0), the same values as
                   // LEVELS_FILTER_MIN.
                   LEVELS_FILTER_MIN_F.setMin(0.0f, 3.0f, 1.0f);
                   LEVELS_FILTER_MIN.setFilter(LEVELS_FILTER_MIN_F);
                   

            }
        }
    }
    
    @Override
    public void onStart() {
      super.onStart();
      
    
      // Paired with reportActivityStop in onStop so analytics can time the visible period of this
      // activity.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The transition that follows keeps the incoming screen in place (hold) and slides this
		// one out to the right.
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}
	
	/**
	 * Shared listener for the title-bar buttons, dispatched by view id; other ids fall through to
	 * default and do nothing.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnBack:
                // Back goes through onBackPressed so it gets the same slide-out transition as the
                // hardware back key.
                onBackPressed();
                break;
 
            case R.id.btnSend:
                // The dialog is shown while the preferences are written and dismissed before the
                // activity finishes.
                startProgressbar();
                
                // Writes a flag and the current mPath: the last filtered file saved without error,
                // or the original "savepath" if no filter save succeeded.
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("b_myphoto_update", true);
                editor.putString("myprofile_photo", mPath);
                // commit() writes synchronously, so the values are on disk before finish() below;
                // apply() would write in the background.
                editor.commit();

                // Dismissing here keeps the dialog from outliving the window of the finishing
                // activity.
                stopProgressbar();
                finish();
                // slide_in_right and hold are passed as enter and exit animations for the switch
                // back to the previous screen.
                overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                break;
                
            default:
                break;
           }
        }
    };


    private void imgCrop() {
        // Uses mPath as both input and output, so the result would overwrite the current photo
        // file.
        imgCrop(this, mPath, mPath);
    }

    /**
     * Builds a Processor from the encoding library path and context, then chains the input path,
     * setScale, a creation_time metadata map and the output path; the int from processToOutput is
     * returned unchanged.
     */
    public static int imgCrop(final Context context, final String mInput, final String mOutput) {
        final int result = new Processor(getEncodingLibraryPath(context), context)
                .newCommand()
                .addInputPath(mInput)
                .setScale()
                .setMetaData(getMetaData())
                .processToOutput(mOutput);
        return result;
    }

    public static String getEncodingLibraryPath(final Context context) {
        // Result is <nativeLibraryDir>/libencoding.so inside the app's native library folder.
        return context.getApplicationInfo().nativeLibraryDir + "/" + "libencoding.so";
    }

    private static HashMap<String, String> getMetaData() {
        final HashMap<String, String> metaData = new HashMap<String, String>();
        // The pattern gives year, month, day, hour, minute, second and millisecond joined by
        // underscores, then the zone offset such as +0000, using the device's default time zone
        // and locale.
        metaData.put("creation_time", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSSZ").format(new Date()));
        return metaData;
    }

    private void savefilteredimage(Bitmap mBitmap)
    {

    	// Every save gets a fresh file, and mPath is moved to it only once the write succeeds.
    	// Earlier outputs stay on disk.
    	mPhotoUri = WNUtility.createSaveCropFile();
        // The new file's location comes from WNUtility.createSaveCropFile; this method only writes
        // into it.
        String path = mPhotoUri.getPath();
   	    File file = new File(path);

        // Encode the file as a JPEG image.
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality; compress returns false if encoding fails,
            // and that result alone decides whether mPath moves.
            boolean saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,outStream);
            outStream.flush();
            outStream.close();
            // After a failed compress or an exception, mPath keeps its old value, so Send stores
            // the previous photo instead of a partial file.
            if (saved) {
                mPath = path;
            }
        } catch (FileNotFoundException e) {
            // Both failure paths only print the stack trace; nothing is reported to the user and
            // mPath stays as it was.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
	/**
	 * Creates and shows a dialog only if none is held, so repeated calls show one spinner.
	 */
	public void startProgressbar() {
        if (mProgDlg == null) {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            // The user may cancel with back or a touch outside; the cancel listener then
            // interrupts mThread and drops the reference.
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mThread != null && mThread.isAlive()) {
                        mThread.interrupt();
                    }
                    // Clearing mProgDlg lets the next startProgressbar build a fresh dialog and
                    // makes a later stopProgressbar do nothing.
                    mProgDlg = null;
                }
            });
            
            mProgDlg.show();
        }
    }
    
    public void stopProgressbar() {
        // The null check makes a second call, or a call after a cancel, a no-op.
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
    
    /**
     * Each handler takes a View, the signature Android requires for a layout onClick method, and
     * does two renders: a live filter on the main view, then a separate offscreen GPUImage render
     * whose bitmap is saved.
     */
    public void CONTRAST(View v){
        // Without a decoded photo there is nothing to filter or save, so the handler stops before
        // touching the views.
        if (myBitmap == null) return;
    	
    	// By using the GPUImageView Filter
    	
		mGPUImageView.setFilter(new GPUImageContrastFilter(2.0f));
		
		// By using the GPUImage Filter
		
		GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageContrastFilter(2.0f));
	    // The offscreen render starts from myBitmap, not the last saved file, so filters never
	    // stack: choosing SEPIA after GAMMA saves a sepia-only image.
	    Bitmap myBitmap1 = gpuImage.getBitmapWithFilterApplied();
	    // Each tap writes another file and moves mPath to it if the write succeeds, so the last
	    // successful filter is what Send stores.
	    savefilteredimage(myBitmap1);
    	
    }

    public void GAMMA(View v){
        if (myBitmap == null) return;
    	// Same 2.0 gamma as the GAMMA preview thumbnail set up in onCreate.
    	mGPUImageView.setFilter(new GPUImageGammaFilter(2.0f));
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageGammaFilter(2.0f));
	    Bitmap myBitmap2 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap2);
    }
    
    public void PIXELATION(View v){
        if (myBitmap == null) return;
    	// Default-constructed pixelation filter, matching the preview, which also uses the library
    	// default.
    	mGPUImageView.setFilter(new GPUImagePixelationFilter());
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImagePixelationFilter());
	    Bitmap myBitmap3 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap3);
    }
    
    public void HUE(View v){
        if (myBitmap == null) return;
    	// Rotates hue by 90, the value also given to the HUE preview.
    	mGPUImageView.setFilter(new GPUImageHueFilter(90));
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageHueFilter(90));
	    Bitmap myBitmap4 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap4);
    }
    
    public void GRAYSCALE(View v){
        if (myBitmap == null) return;
    	// Grayscale has no parameters, so the main view and the offscreen render always agree.
    	mGPUImageView.setFilter(new GPUImageGrayscaleFilter());
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageGrayscaleFilter());
	    Bitmap myBitmap5 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap5);
    }
    
    public void SEPIA(View v){
        if (myBitmap == null) return;
    	// Default sepia intensity, as in the preview.
    	mGPUImageView.setFilter(new GPUImageSepiaFilter());
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageSepiaFilter());
	    Bitmap myBitmap6 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap6);
    }
    
    public void SHARPEN(View v){
        if (myBitmap == null) return;
    	// Sharpness 2.0 must be set before the filter is applied, both here and on the offscreen
    	// copy below.
    	GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
        sharpness.setSharpness(2.0f);
        mGPUImageView.setFilter(sharpness);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    // A second instance is built here, as in the other handlers.
	    GPUImageSharpenFilter sharpness2 = new GPUImageSharpenFilter();
	    sharpness2.setSharpness(2.0f);
	    gpuImage.setFilter(sharpness2);
	    Bitmap myBitmap7 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap7);
    }
    
    public void HIGHLIGHT_SHADOW(View v){
        if (myBitmap == null) return;
    	// Shadows 0.0 and highlights 1.0, the same values as the preview.
    	GPUImageHighlightShadowFilter sharpness = new GPUImageHighlightShadowFilter(0.0f,1.0f);
        mGPUImageView.setFilter(sharpness);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageHighlightShadowFilter(0.0f,1.0f));
	    Bitmap myBitmap8 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap8);
    }
    
    public void MONOCHROME(View v){
        if (myBitmap == null) return;
    	// The offscreen filter repeats the same intensity and tint array, so the saved file
    	// matches the main view.
    	mGPUImageView.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
    	
        GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageMonochromeFilter(1.0f, new float[]{0.6f, 0.45f, 0.3f, 1.0f}));
	    Bitmap myBitmap9 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap9);
    }
    
    public void VIGNETTE(View v){
        if (myBitmap == null) return;
    	// One centerPoint object feeds both the main-view filter and the offscreen filter.
    	PointF centerPoint = new PointF();
        centerPoint.x = 0.5f;
        centerPoint.y = 0.5f;
        mGPUImageView.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
        
        GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageVignetteFilter(centerPoint, new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f));
	    Bitmap myBitmap10 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap10);
    }
    public void TONE_CURVE(View v){
        if (myBitmap == null) return;
    	// Loads the curve from the raw resource before the filter is applied; the offscreen copy
    	// opens the same resource again.
    	GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
        toneCurveFilter
                        .setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
        mGPUImageView.setFilter(toneCurveFilter);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    GPUImageToneCurveFilter toneCurveFilter2 = new GPUImageToneCurveFilter();
	    toneCurveFilter2.setFromCurveFileInputStream(mContext.getResources().openRawResource(R.raw.tone_cuver_sample));
	    gpuImage.setFilter(toneCurveFilter2);
	    Bitmap myBitmap11 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap11);
    }
    public void LOOKUP_AMATORKA(View v){
        if (myBitmap == null) return;
    	// The lookup table bitmap is decoded twice, once for the main view and once for the
    	// offscreen filter.
    	GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
        lookupFilter.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
        mGPUImageView.setFilter(lookupFilter);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    GPUImageLookupFilter lookupFilter2 = new GPUImageLookupFilter();
	    lookupFilter2.setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lookup_amatorka));
	    gpuImage.setFilter(lookupFilter2);
	    Bitmap myBitmap12 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap12);
    }
    public void DILATION(View v){
        if (myBitmap == null) return;
    	// Dilation uses library defaults in both renders and in the preview.
    	GPUImageDilationFilter toneCurveFilter = new GPUImageDilationFilter();
        mGPUImageView.setFilter(toneCurveFilter);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    gpuImage.setFilter(new GPUImageDilationFilter());
	    Bitmap myBitmap13 = gpuImage.getBitmapWithFilterApplied();
	    savefilteredimage(myBitmap13);
    }
    
    public void LEVELS_FILTER_MIN(View v){
        if (myBitmap == null) return;
    	GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
        // Same min, mid and max levels as the LEVELS_FILTER_MIN preview, so the main view, the
        // thumbnail and the saved file all match.
        levelsFilter.setMin(0.0f, 3.0f, 1.0f);
        mGPUImageView.setFilter(levelsFilter);
        
    	GPUImage gpuImage = new GPUImage(this);
	    gpuImage.setImage(myBitmap); // this loads image on the current thread, should be run in a thread
	    // The offscreen render gets its own levels filter with the same setMin call, so the saved
	    // JPEG matches the main view.
	    GPUImageLevelsFilter levelsFilter2 = new GPUImageLevelsFilter();
		levelsFilter2.setMin(0.0f, 3.0f, 1.0f);
	    gpuImage.setFilter(levelsFilter2);
	    Bitmap myBitmap14 = gpuImage.getBitmapWithFilterApplied();
	    // As in every handler, the result is saved to a new file and mPath moves there only if the
	    // JPEG write succeeds.
	    savefilteredimage(myBitmap14);
    }

}
