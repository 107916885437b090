/*
 * Runs a square camera screen that takes a photo on a tap, or records a clip of up to five seconds
 * while the capture button is held, then plays the clip back and uploads it. A photo is mirrored
 * when taken with the front camera, rotated, saved as a JPEG and handed to the next screen. A clip
 * is recorded by MediaRecorder, which borrows the same camera field the preview uses. The camera
 * is released after each clip and reopened on demand. The Send button picks one of three upload
 * requests from the "type" and "swap_order" extras. Those requests share mPostParam, mFileParam,
 * mRet and mErrMsg with their callbacks, so only one request should be in flight at a time. Each
 * callback parses the JSON reply and then updates the UI through runOnUiThread.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SwapCamera extends Activity implements SurfaceHolder.Callback{

	/**
	 * Used as the analytics screen name and as the log tag for most messages.
	 */
	public static final String TAG = "SwapCamera";

    /**
     * Both picture dimensions are set to the display width in onCreate, so the picture size search
     * in surfaceCreated aims at a square.
     */
    private int IMAGE_WIDTH = 0;
    private int IMAGE_HEIGHT = 0;

    /**
     * Request code passed to startActivityForResult when the image picker is opened.
     */
    private final int PHOTO_FROM_GALLERY = 10;
    private Context mContext;
	/**
	 * Member id and access key, split from the stored "id,key" string and sent with every request.
	 */
	private String mID;
	private String mAccessKey;
    /**
     * Side length of the square preview surface, in pixels, taken from the display width.
     */
    private int mIVWidth;
    private int mIVHeight;
    /**
     * Shared by the upload requests and the check-later request; each of them sets its own
     * completion listener before sending.
     */
    private WNHttpPost mHttpPost;
    /**
     * Built by prepareVideoRecorder for each clip and set back to null once recording stops or
     * preparation fails.
     */
    private MediaRecorder mMediaRecorder;
    private SharedPreferences mPref = null;
    private Uri mPhotoUri = null;
    /**
     * Location of the last recorded clip; mVideoPath is both the playback source and the file
     * uploaded under the "video" field.
     */
    private Uri mVideoUri = null;
    private String mVideoPath;
    private Camera.Parameters param;
	/**
	 * Display rotation in degrees, from 0 to 270, recomputed each time the preview is set up.
	 */
	private int mCameraRotation;
	/**
	 * A Camera.CameraInfo facing constant, 1 for front and 0 for back; switchCamera toggles it
	 * with 1 - value.
	 */
	private int mCameraFacing = 1;
    CountDownTimer mCountDown = null;
    private int maxProgress = 0;
    /**
     * Kept so a clip whose stop() fails can be deleted.
     */
    private File videofile;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Dialog creatingProgress;
	private SurfaceHolder surfaceHolder;
	private SurfaceHolder surfaceHoldersub;
	private SurfaceView surfaceView;
	private SurfaceView surfaceViewsub;
	private Camera camera;
	private MediaPlayer mPlayer;
	private Button mBtnClose;
	private TextView mBtnPhoto;
	private TextView mBtnVideo;
	private Button mBtnVideoCheck;
	private Button mBtnPhotoCheck;
	private Button mBtnSend;
	/**
	 * Replay button, shown once a clip has been recorded and hidden while it plays.
	 */
	private Button play;
	private Button flashButton;
	private Button captureButton;
	private Button turningButton;
	private String mFID = "";
	private String mType = "";
	/**
	 * "1" sends a new swap request and "2" answers one; any other value outside the friends flow
	 * selects no upload on Send.
	 */
	private String mSwapOrder = "1";
	private boolean flash_on = false;
	/**
	 * True only between MediaRecorder.start() and the first stop attempt, so touch-up and the
	 * timer's onFinish cannot both stop the same recording.
	 */
	private boolean isRecording = false;
	/**
	 * Blocks a second takePicture() call until the picture callback has run; it is also cleared
	 * whenever the camera is released.
	 */
	private boolean mTakingPicture = false;
	/**
	 * Set while a recorded clip is playing back; while set it blocks new captures, camera
	 * switching and the return to photo mode.
	 */
	private boolean mRecordingVideoRunning = false;
	/**
	 * 0 selects photo mode and 1 selects video mode.
	 */
	private int takemode = 0;
    volatile boolean runAudioThread = true;
	/**
	 * onPause finishes the activity while this is false.
	 */
	private boolean isFinalizing = false;
	/**
	 * Success flag written by the upload callbacks on their own thread and read afterwards inside
	 * runOnUiThread.
	 */
	private boolean mRet = false;
	private boolean mGpsRet = false;
	private String mErrMsg;
	/**
	 * Swap id returned by the server; the accept and friend replies fill it in, and later requests
	 * and screens pass it on.
	 */
	private String mSwapID = null;
    /**
     * Null whenever no wait dialog is showing, which keeps startProgressbar from stacking dialogs.
     */
    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;
    private String mName = "";
    private String mSwapTIME = null;
    ProgressBar progressBar;

    /**
     * Holds the "premium" and "vip" flags from the location update reply, each "Y" or "N".
     */
    private HashMap<String, String> mUpdateMap = new HashMap<String, String>();
	/**
	 * Request maps that are cleared and refilled for every request.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Fields copied out of an upload reply's "swap_info" object.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * "Y" when the member is premium or vip; only "N" leads guidePopup to request an interstitial
	 * ad.
	 */
	private String mDisplay = "N";
	private String mDisplay1 = "N";
	private String mDisplay2 = "N";

    private static final int MSG_PROGRESS = 1;

    /**
     * Placement identifier passed to the ad SDK when the interstitial is created.
     */
    public static final String PLACEMENT_ID = "YOUR_PLACEMENT_ID";

    /**
     * Created in guidePopup after a successful swap request, and shown as soon as it has loaded.
     */
    private InterstitialAd interstitialAd;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout must be set before any findViewById call below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.swap_camera);

        // Sends one screen-view hit to the app tracker under the TAG name.
        Tracker t = ((ApplicationController)getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;
        mHttpPost = new WNHttpPost(this);

        // The ad SDK is initialised here, before guidePopup can create an interstitial.
        MMSDK.initialize(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);

        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);

        mBtnClose = (Button)findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(onButtonClick);

        mBtnSend = (Button)findViewById(R.id.btnSend);
        mBtnSend.setOnClickListener(onButtonClick);

        // "fid" names the other member, "type" equal to "Friends" selects the friends flow, and
        // "swap_order" defaults to "1".
        Intent i = getIntent();
        if(i.hasExtra("fid"))
            mFID = i.getStringExtra("fid");
        if(i.hasExtra("type"))
            mType = i.getStringExtra("type");
        if(i.hasExtra("swap_order"))
            mSwapOrder = i.getStringExtra("swap_order");
        else
            mSwapOrder = "1";

        // Without a stored key the user goes to Login and this screen finishes; the surface
        // callback is then never registered, so the camera is never opened.
        String sKey = WNUtility.getAccessKey(this);
        if(sKey == null)
        {
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
            finish();
        }
        else
        {
            // The key must contain a comma: "42,abc" gives mID "42" and mAccessKey "abc".
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // A 1080-pixel-wide display gives a 1080 x 1080 target picture and preview surface.
            IMAGE_WIDTH = dm.widthPixels;
            IMAGE_HEIGHT = dm.widthPixels;
            mIVWidth = mIVHeight = dm.widthPixels;

            surfaceView = (SurfaceView)findViewById(R.id.surfaceview_main);
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            // The preview is forced square; the LayoutParams type requires the surface's parent to
            // be a FrameLayout.
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            maxProgress = progressBar.getMax();

            Resources res = getResources();
            Drawable style = res.getDrawable(R.drawable.style_progressbar);
            progressBar.setProgressDrawable(style);

            mBtnVideoCheck = (Button)findViewById(R.id.btnVideoCheck);
            mBtnVideo = (TextView)findViewById(R.id.btnVideo);
            mBtnVideo.setOnClickListener(onButtonClick);

            mBtnPhotoCheck = (Button)findViewById(R.id.btnPhotoCheck);
            mBtnPhoto = (TextView)findViewById(R.id.btnPhoto);
            mBtnPhoto.setOnClickListener(onButtonClick);

            // The screen starts in photo mode, with the selected mode label in yellow and the
            // other in white.
            mBtnVideoCheck.setVisibility(View.INVISIBLE);
            mBtnPhotoCheck.setVisibility(View.VISIBLE);
            mBtnVideo.setTextColor(Color.parseColor("#FFFFFF"));
            mBtnPhoto.setTextColor(Color.parseColor("#FFFF00"));

            play = (Button) findViewById(R.id.videoplay);

            captureButton = (Button)findViewById(R.id.main_capture);
            // Pressing and releasing this one button drives both modes: a tap takes a photo, and a
            // hold records until release or the time limit.
            captureButton.setOnTouchListener(new View.OnTouchListener() {

                // Plays the system key-click sound at the moment the shutter fires.
                private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

                    public void onShutter() {
                        AudioManager mgr = (AudioManager) getSystemService(AUDIO_SERVICE);
                        mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // On press, photo mode asks the open camera for a JPEG, and video mode starts
                    // a new recording.
                    if (MotionEvent.ACTION_DOWN == event.getAction()) {

                        mBtnSend.setVisibility(View.INVISIBLE);
                        if (takemode == 0) {
                            if (camera != null && !mTakingPicture) {
                                mTakingPicture = true;
                                camera.takePicture(shutterCallback, null, mPicture);
                            }
                        } else {
                            // Ignored while the previous clip is playing back.
                            if (mRecordingVideoRunning)
                                return true;

                            // Five-second limit with a tick every 100 ms.
                            mCountDown = new CountDownTimer(5000, 100) {
                                public void onTick(long millisUntilFinished) {
                                    // Progress is the elapsed time in tenths of a second, so it
                                    // runs from 0 to 50; with 3200 ms left it is (5000-3200)/100 =
                                    // 18.
                                    int progressBarStatus = (int)((5000-millisUntilFinished)/100);
                                    //Update the progressbar
                                    progressBar.setProgress(progressBarStatus);
                                }
                                // Runs when five seconds pass while the button is still held.
                                public void onFinish()
                                {
                                    // Time limit reached: stop the recording if it is still running
                                    if(!isRecording)
                                        return;

                                    // Cleared before stopping so a later touch-up returns early
                                    // instead of stopping again.
                                    isRecording = false;

                                    // Same stop sequence as on touch-up. The recorder hands the
                                    // camera back with lock(), then the camera itself is released
                                    // and set to null, so the next press or playback reopens it.
                                    try{
                                        mMediaRecorder.stop();
                                        Log.i("TAG", "record stop");
                                        mCountDown.cancel();
                                        progressBar.setProgress(0);
                                        progressBar.setVisibility(View.INVISIBLE);

                                        mBtnSend.setVisibility(View.VISIBLE);

                                        releaseMediaRecorder(mMediaRecorder, camera);

                                        camera.lock();

                                        releaseCamera(camera);
                                        camera = null;
                                        play.setVisibility(View.VISIBLE);
                                    }catch(RuntimeException e)
                                    {
                                        // MediaRecorder.stop() throws a RuntimeException when no
                                        // valid data was recorded; the partial file is then
                                        // deleted and an error toast is shown.
                                        mCountDown.cancel();
                                        progressBar.setProgress(0);
                                        progressBar.setVisibility(View.INVISIBLE);
                                        videofile.delete();
                                        Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
                                    }finally
                                    {
                                        // The field is always nulled here, so the next press
                                        // builds a fresh recorder.
                                        mMediaRecorder.release();
                                        mMediaRecorder = null;
                                    }
                                }
                            };

                            // prepareVideoRecorder reopens the camera and configures the recorder;
                            // start() is only valid after a successful prepare().
                            if (prepareVideoRecorder()) {

                                progressBar.setVisibility(View.VISIBLE);
                                play.setVisibility(View.INVISIBLE);

                                // The countdown and the flag start only after recording has begun.
                                mMediaRecorder.start();
                                Log.i("TAG", "record starting");

                                mCountDown.start();
                                isRecording = true;
                            } else {
                                // A failed prepare has already released the recorder, so only the
                                // field is cleared.
                                mMediaRecorder = null;
                            }
                        }
                    }
                    // On release, the recording is stopped unless a clip is playing back or
                    // nothing is being recorded, as in photo mode or after the timer has already
                    // stopped it.
                    if (MotionEvent.ACTION_UP == event.getAction()) {

                        if (mRecordingVideoRunning)
                            return true;

                        if(!isRecording)
                            return true;

                        // Mirrors the timer's onFinish: stop, reset the progress bar, show Send,
                        // and free the recorder and the camera so the camera can be reopened for
                        // playback or the next clip.
                        isRecording = false;
                        try{
                            mMediaRecorder.stop();
                            Log.i("TAG", "record stop");
                            mCountDown.cancel();
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);

                            mBtnSend.setVisibility(View.VISIBLE);

                            releaseMediaRecorder(mMediaRecorder, camera);

                            camera.lock();

                            releaseCamera(camera);
                            camera = null;
                            play.setVisibility(View.VISIBLE);
                        }catch(RuntimeException e)
                        {
                            // stop() right after start(), as with a very short press, throws; the
                            // partial file is deleted.
                            mCountDown.cancel();
                            progressBar.setProgress(0);
                            progressBar.setVisibility(View.INVISIBLE);
                            videofile.delete();
                            Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
                        }finally
                        {
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                        }

                    }

                    // Consuming every event keeps ACTION_UP coming to this listener after
                    // ACTION_DOWN.
                    return true;
                }
            });

            flashButton = (Button) findViewById(R.id.main_flash);
            flashButton.setBackgroundResource(R.drawable.flash_off);
            flashButton.setVisibility(View.INVISIBLE);
            // Toggles between the "off" and "torch" flash modes, which keeps the light on rather
            // than firing it with the shutter; this only acts in photo mode.
            flashButton.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    // Relies on an open camera; switchCamera shows this button only for the back
                    // camera in photo mode.
                    if (takemode == 0) {
                        if (flash_on) {
                            Camera.Parameters mCameraParameter = camera
                                    .getParameters();
                            mCameraParameter.setFlashMode("off");
                            camera.setParameters(mCameraParameter);
                            flash_on = false;
                            flashButton.setBackgroundResource(R.drawable.flash_off);
                        } else if (flash_on == false) {
                            Camera.Parameters mCameraParameter = camera
                                    .getParameters();
                            mCameraParameter.setFlashMode("torch");
                            camera.setParameters(mCameraParameter);
                            flash_on = true;
                            flashButton.setBackgroundResource(R.drawable.flash_on);
                        }
                    }
                }
            });

            turningButton = (Button) findViewById(R.id.main_turning);
            // Switching is refused during playback, and when no camera is open, for example after
            // a recording has released it.
            turningButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    if (mRecordingVideoRunning)
                        return;

                    if (camera != null)
                        switchCamera();

                }
            });

            // Runs last, once mID and mAccessKey are known.
            gpsupdate();

        }
	}

    @Override
    public void onStart() {
        super.onStart();

        // Lets the analytics library track this activity's start and stop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()	{
        super.onStop();

        // Dismisses any wait dialog so it does not outlive the stopped activity.
        stopProgressbar();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the override adds the slide-out-bottom exit
        // animation.
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }

    /**
     * Posts the location fields stored in preferences, each sent as an empty string when absent.
     * The reply is handled asynchronously by onGpsUpdateComplete, which writes mGpsRet, so the
     * mRet returned here is just the false value set below.
     */
    private boolean gpsupdate()
    {
        WNHttpPost httpPost2 = new WNHttpPost(mContext);
        httpPost2.setOnLoadCompleteListener(onGpsUpdateComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();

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

        httpPost2.connect(mID, mAccessKey, "https://api.sampleapp.example/user/gps_update", mPostParam);

        return mRet;
    }

    /**
     * Starts an asynchronous load; the listener set in guidePopup shows the ad once it has loaded.
     */
    private void requestAd()  {
        if (interstitialAd != null) {
            InterstitialAd.InterstitialAdMetadata interstitialAdMetadata = new InterstitialAd.InterstitialAdMetadata();
            interstitialAd.load(mContext, interstitialAdMetadata);
        }
    }

    /**
     * The immersive option comes from the default preferences; a failure to show is logged and
     * otherwise ignored.
     */
    private void showAd()  {
        if (interstitialAd != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            InterstitialAd.DisplayOptions displayOptions = new InterstitialAd.DisplayOptions()
                    .setImmersive(sharedPreferences.getBoolean(getResources().getString(R.string.immersive_mode_key), false));
            try {
                interstitialAd.show(mContext, displayOptions);
            } catch (MMException e) {
                Log.i(TAG, "Unable to show interstitial ad content, exception occurred");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Unable to show interstitial. Ad not loaded.");
        }
    }

    /**
     * Builds the recorder for one clip. The calls follow MediaRecorder's required order: camera,
     * sources, profile, size, preview, output file, then prepare(). Returns false if no camera
     * opens or prepare() throws.
     */
    private boolean prepareVideoRecorder() {

        // Any open camera is released and a fresh one is opened for the current facing.
        if (camera != null) {
            releaseCamera(camera);
        }

        camera = getCameraInstance(mCameraFacing);
        if (camera == null) return false;
        mMediaRecorder = new MediaRecorder();

        // The camera must be unlocked before the recorder can use it; releaseMediaRecorder locks
        // it again.
        camera.unlock();

        mMediaRecorder.setCamera(camera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Orientation hints make the file play upright for a portrait recording, 270 for the front
        // camera and 90 for the back.
        if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            mMediaRecorder.setOrientationHint(270);
        else if (mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK)
            mMediaRecorder.setOrientationHint(90);

        // A 480P profile, when one exists, replaces whatever getProfile picked.
        CamcorderProfile mProfile = getProfile(mCameraFacing);
        if (CamcorderProfile.hasProfile(mCameraFacing, CamcorderProfile.QUALITY_480P))
            mProfile = CamcorderProfile.get(mCameraFacing, CamcorderProfile.QUALITY_480P);

        mMediaRecorder.setProfile(mProfile);

        // Frame rate and size are fixed after the profile, so every clip requests 640 x 480 at 30
        // fps.
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(640, 480);

        mMediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

        // Each clip gets a new file; mVideoPath later feeds playback and upload.
        videofile = getOutputMediaFile("self");
        mVideoPath = videofile.toString();
        mMediaRecorder.setOutputFile(mVideoPath);

        // On failure the recorder is reset and released and the camera relocked; the caller then
        // nulls the field.
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder(mMediaRecorder, camera);
            return false;
        } catch (IOException e) {
            releaseMediaRecorder(mMediaRecorder, camera);
            return false;
        }
        return true;
    }

    /**
     * Prefers QCIF on API 15 and above when the device offers it. On API 11 to 14 it tries CIF,
     * then 480P. If nothing matched it falls back to QUALITY_LOW, so an API 21 device with QCIF
     * gets QCIF.
     */
    private CamcorderProfile getProfile(int cameraId) {

        CamcorderProfile profile = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 &&
                CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {

            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QCIF);
        } else if (Build.VERSION.SDK_INT >= 11) {

            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF);
            } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            }
        }

        if (profile == null) {
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
        }

        return profile;
    }

	/**
	 * Makes sure the SelfieX/temp folder under external storage exists, creating any missing
	 * parent folders.
	 */
	private void videoCrop()
	{
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String photoDir = sdcardPath + "/SelfieX/temp/";
		File f = new File(photoDir);
		if(!f.exists())	f.mkdirs();
	}

	/**
	 * Plays the last clip on the main surface. Any failure while setting up the player finishes
	 * the activity.
	 */
	public void playvideo(View v)
	{
        Log.i(TAG, "playVideo");

		play.setVisibility(View.INVISIBLE);

		// Set before playback so capture, camera switching and photo mode stay blocked until
		// mComplete clears it.
		mRecordingVideoRunning = true;

		// A kept player is reset to clear its previous data source before reuse.
		if(mPlayer == null)
			mPlayer = new MediaPlayer();
		else
			mPlayer.reset();
		try
		{
			mPlayer.setDataSource(mVideoPath);
			mPlayer.setDisplay(surfaceHolder);
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(mComplete);
			mPlayer.setOnVideoSizeChangedListener(mSizeChange);
		}
		catch(Exception e)
		{
			finish();
			return;
		}
		mPlayer.start();

        // The camera released after recording is reopened and previewed on the secondary holder
        // while the clip plays.
        if(camera == null)
        {
            camera = getCameraInstance(mCameraFacing);
            if(camera == null) return;

            try {
                camera.setPreviewDisplay(surfaceHoldersub);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        }
	}

    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("TAG", "Surface changed");

        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        mCameraRotation = 0;

        switch (rotation) {
            case Surface.ROTATION_0: mCameraRotation = 0; break;
            case Surface.ROTATION_90: mCameraRotation = 90; break;
            case Surface.ROTATION_180: mCameraRotation = 180; break;
            case Surface.ROTATION_270: mCameraRotation = 270; break;
        }

        // Converts display rotation into preview rotation for a portrait sensor: ROTATION_0 gives
        // 90, ROTATION_90 gives 0, ROTATION_270 gives (90-270+360)%360 = 180.
        int degrees = (90 - mCameraRotation + 360) % 360;

        Log.i("TAG", "mCameraRotation = " + degrees);
        if (camera == null) return;
        camera.setDisplayOrientation(degrees);

        Camera.Parameters param = camera.getParameters();

        List<Camera.Size> sizes = param.getSupportedPreviewSizes();
        // The supported preview size nearest to the surface's own width and height is chosen.
        Camera.Size optimalSize = getOptimalPreviewSize(sizes, width, height);
        param.setPreviewSize(optimalSize.width, optimalSize.height);

        camera.setParameters(param);

        camera.startPreview();

	}

	/**
	 * Always opens the front camera and resets mCameraFacing to match, even if the back camera was
	 * chosen before. The preview itself starts in surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        Log.i("TAG", "Surface created");

        camera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (camera == null) return;

        param = camera.getParameters();
        // Sets portrait orientation, rotates saved JPEGs by 90 degrees, turns the flash off and
        // clears colour effects.
        param.set("orientation", "portrait");
        camera.setDisplayOrientation(90);
        param.setRotation(90);
        param.setFlashMode("off");//切换flash状态
        param.setColorEffect("none");//切换特效
        List<Camera.Size> sizes = param.getSupportedPictureSizes();
        // Reuses the preview-size search on picture sizes, with the square display-width target.
        Camera.Size optimalSize = getOptimalPreviewSize(sizes, IMAGE_WIDTH, IMAGE_HEIGHT);
        param.setPictureSize(optimalSize.width, optimalSize.height);

        // A vendor-specific parameter key written directly into the parameter set.
        param.set("zsl", "on");
        camera.setParameters(param);
        try {

            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Picks a size in two passes. The first considers only sizes whose width/height ratio is
	 * within 0.05 of w/h and takes the one whose height is closest to h. If none qualifies, the
	 * second pass takes the closest height regardless of ratio. Ties keep the earlier entry. For a
	 * 1080 x 1080 target with only 1920x1080 and 1440x1080, no ratio is within 0.05 of 1.0, so the
	 * second pass returns whichever of them comes first. A null list returns null.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
   	 final double ASPECT_TOLERANCE = 0.05;
   	 double targetRatio = (double)w / h;
   	 if (sizes == null) return null;

   	 Camera.Size optimalSize = null;
   	 double minDiff = Double.MAX_VALUE;

   	 int targetHeight = h;

   	 //Try to find an size match aspect ratio and size
   	 for(Camera.Size size: sizes) {
   		 double ratio = (double)size.width / size.height;
   		 if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
   		 if(Math.abs(size.height - targetHeight) < minDiff) {
   			optimalSize = size;
   			minDiff = Math.abs(size.height - targetHeight);
   		 }
   	 }

   	 //Cannot find the one match the aspect ratio, ignore the requirement
   	 if(optimalSize == null) {
   		 minDiff = Double.MAX_VALUE;
   		 for(Camera.Size size: sizes) {
   			 if(Math.abs(size.height - targetHeight) < minDiff) {
   				optimalSize = size;
   				minDiff = Math.abs(size.height - targetHeight);
   			 }
   		 }
   	 }
     Log.i("optimal size", optimalSize.width + " x " + optimalSize.height);
   	 return optimalSize;
   }

	/**
	 * Returns the current camera's picture sizes, filtered to those with a matching preview aspect
	 * ratio, or null when no camera is open.
	 */
	public List<Camera.Size> getSupportedPictureSizes() {
	    if (camera == null) {
	        return null;
	    }

	    List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPictureSizes();
	    checkSupportedPictureSizeAtPreviewSize(pictureSizes);

	    return pictureSizes;
	}

	/**
	 * Removes, in place, each picture size that has no preview size within 0.05 of its aspect
	 * ratio. Iterating from the end keeps removals from shifting entries not yet visited.
	 */
	private void checkSupportedPictureSizeAtPreviewSize(List<Camera.Size> pictureSizes) {
		List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

		for (int indexOfPicture = pictureSizes.size() - 1; indexOfPicture >= 0; indexOfPicture--) {
			Camera.Size pictureSize = pictureSizes.get(indexOfPicture);
			double pictureRatio = (double)pictureSize.width / (double)pictureSize.height;
			boolean isUsablePicture = false;

			for (int indexOfPreview = previewSizes.size() - 1; indexOfPreview >= 0; indexOfPreview--) {
				Camera.Size previewSize = previewSizes.get(indexOfPreview);
				double previewRatio = (double)previewSize.width / (double)previewSize.height;

				final double aspectRatioOffset = 0.05;
				double diffOfRatio = Math.abs(pictureRatio-previewRatio);

				if (diffOfRatio < aspectRatioOffset) {
					isUsablePicture = true;
					break;
				}
			}

			if (!isUsablePicture) {
				pictureSizes.remove(indexOfPicture);
				WNUtility.log("remove picture size : " + pictureSize.width + ", " + pictureSize.height);
			}

			Log.d(TAG, "picture size : " + pictureSize.width + ", " + pictureSize.height );
		}
	}

	/**
	 * Stops the preview and releases the camera whenever the surface goes away, so the next
	 * surfaceCreated can open it again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("TAG", "Surface Destroyed");
        // 如果camera不为null   释放摄像头
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        mTakingPicture = false;
	}

	/**
	 * Scans every camera and opens one whose facing equals camface, setting portrait display
	 * orientation. Returns null when none matches or Camera.open throws, for example because the
	 * camera is in use.
	 */
	private Camera getCameraInstance(int camface) {
        Camera cam = null;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = 0;
        cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == camface ) {
                try {
                    cam = Camera.open(camIdx);
                    cam.setDisplayOrientation(90);
                } catch (RuntimeException e) {
                    Log.e(TAG, "error");
                }
            }
        }
        return cam;
	}

	/**
	 * Runs when takePicture delivers the JPEG. It saves a corrected copy and moves on to the
	 * screen chosen by type and swap order.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Cleared first so another picture can be taken even if saving fails.
			mTakingPicture = false;
			mPhotoUri = WNUtility.createSaveCropFile();


			Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

			Matrix matrix = new Matrix();
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();


			// Front-camera shots are mirrored horizontally: the matrix {-1,0,0, 0,1,0, 0,0,1} maps
			// x to -x before the 90-degree rotation.
			if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				float[]mirrorY={-1,0,0,0,1,0,0,0,1};

				Matrix matrixMirrorY = new Matrix();
				matrixMirrorY.setValues(mirrorY);

				matrix.postConcat(matrixMirrorY);
			}

			matrix.postRotate(90);

			// The transformed copy is built from the full decoded image with filtering enabled.
			Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix,true);

			Bitmap inBitmap = resizedBitmap;
			String path = mPhotoUri.getPath();
			File file=new File(path);
			try{
				FileOutputStream fos=new FileOutputStream(file);
				try {
					// Written at JPEG quality 100; on a write error the preview, which takePicture
					// stops, is restarted and the user stays on this screen.
					inBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}catch(FileNotFoundException e){
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
				camera.startPreview();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
				camera.startPreview();
				return;
			}

            // "Friends" goes to SwapFriends. Otherwise order "1" goes to SwapRequest and "2" to
            // SwapAccept, with the other member's fid. Outside the friends flow, only those two
            // orders pick a target activity.
            Intent itm = null;
            if(mType.equals("Friends"))
            {
                itm = new Intent(mContext, SwapFriends.class);
            }
            else
            {
                if(mSwapOrder.equals("1"))
                    itm = new Intent(mContext, SwapRequest.class);
                else if(mSwapOrder.equals("2"))
                    itm = new Intent(mContext, SwapAccept.class);

                itm.putExtra("fid", mFID);
            }
            itm.putExtra("crop_path", path);
            // Marks the media as a photo with kind "1"; the video uploads below send kind "2".
            itm.putExtra("kind", "1");
            itm.putExtra("swap_order", mSwapOrder);
            startActivity(itm);

            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}

	};

	/**
	 * Opens the system image picker; the pick comes back with request code PHOTO_FROM_GALLERY.
	 */
	public void gallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, PHOTO_FROM_GALLERY);
	}

	/**
	 * Releases the open camera and tries the opposite facing. If no camera faces that way, it
	 * reopens the previous one, and it gives up if neither opens. Preview orientation is then
	 * recomputed the same way as in surfaceChanged.
	 */
	public void switchCamera() {
        mBtnSend.setVisibility(View.INVISIBLE);
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		mTakingPicture = false;
		mCameraFacing = 1 - mCameraFacing;

        Log.i(TAG, "surfaceCreated, mCameraFacing : " + mCameraFacing );

		camera = getCameraInstance(mCameraFacing);
		if (camera == null) {
			// No camera faces that way: reopen the one that was in use.
			mCameraFacing = 1 - mCameraFacing;
			camera = getCameraInstance(mCameraFacing);
		}
		if (camera == null) return;

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            camera.release();
            camera = null;
            return;
        }
        Display display = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay();
        int rotation = display.getRotation();

        mCameraRotation = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                mCameraRotation = 0;
                break;
            case Surface.ROTATION_90:
                mCameraRotation = 90;
                break;
            case Surface.ROTATION_180:
                mCameraRotation = 180;
                break;
            case Surface.ROTATION_270:
                mCameraRotation = 270;
                break;
        }

        int degrees = (90 - mCameraRotation + 360) % 360;

        // Flash is offered only for the back camera, facing 0, in photo mode.
        if (mCameraFacing == 0 && takemode == 0) {
            flashButton.setVisibility(View.VISIBLE);
        } else {
            flashButton.setVisibility(View.INVISIBLE);
        }

        camera.setDisplayOrientation(degrees);

        camera.startPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Leaving the screen in any way, including starting the next activity, finishes it while
	 * isFinalizing is false.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!isFinalizing) {
			finish();
		}
    }

    /**
     * Resets and releases the recorder, then relocks the camera it borrowed. c must be non-null
     * whenever the recorder is.
     */
    public void releaseMediaRecorder(MediaRecorder mMediaRecorder, Camera c){

        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            c.lock();
        }
    }

	/**
	 * Creates a new video file location on each call and stores its URI in mVideoUri; idx has no
	 * effect on the result.
	 */
	public File getOutputMediaFile(String idx) {
        mVideoUri = WNUtility.createSaveVideoFile();
        String videopath_temp = mVideoUri.getPath();
		File mediaFile = new File(videopath_temp);

		return mediaFile;
	}
	
    /**
     * Releasing lets other apps open the camera; a null camera is ignored.
     */
    public static void releaseCamera(Camera c) {
        if (c != null) {
            c.release(); // release the camera for other applications
        }
    }

    /**
     * Handles the close, send, video-mode and photo-mode buttons.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId())
            {
                case R.id.btnClose:
                    onBackPressed();
                    break;
                // Shows the wait dialog, then sends the friends upload, the request upload (order
                // "1") or the accept upload (order "2").
                case R.id.btnSend:
                    if(mType.equals("Friends"))
                    {
                        startProgressbar();
                        sendSwapFriend();
                    }
                    else {
                        if(mSwapOrder.equals("1")) {
                            startProgressbar();
                            sendSwap();
                        }
                        else if(mSwapOrder.equals("2")) {
                            startProgressbar();
                            sendSwapAccept();
                        }
                    }
                    break;
                // Video mode hides the flash button, because torch control only applies to photo
                // mode.
                case R.id.btnVideo:
                    takemode = 1;

                    flashButton.setVisibility(View.INVISIBLE);

                    mBtnVideoCheck.setVisibility(View.VISIBLE);
                    mBtnPhotoCheck.setVisibility(View.INVISIBLE);
                    mBtnVideo.setTextColor(Color.parseColor("#FFFF00"));
                    mBtnPhoto.setTextColor(Color.parseColor("#FFFFFF"));

                    mBtnSend.setVisibility(View.INVISIBLE);
                    break;
                // Returning to photo mode is refused during playback. Otherwise it frees the
                // player and reopens the camera if recording released it.
                case R.id.btnPhoto:
                    if (mRecordingVideoRunning)
                        return;
                    takemode = 0;

                    mBtnVideoCheck.setVisibility(View.INVISIBLE);
                    mBtnPhotoCheck.setVisibility(View.VISIBLE);
                    mBtnVideo.setTextColor(Color.parseColor("#FFFFFF"));
                    mBtnPhoto.setTextColor(Color.parseColor("#FFFF00"));

                    mBtnSend.setVisibility(View.INVISIBLE);

                    play.setVisibility(View.INVISIBLE);
                    if (mPlayer != null)
                        mPlayer.release();

                    if (camera == null) {
                        camera = getCameraInstance(mCameraFacing);
                        if (camera == null) break;

                        try {
                            camera.setPreviewDisplay(surfaceHolder);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        camera.startPreview();
                    }
                    break;
            }
        }
    };

    
    /**
     * After playback ends, releases the camera opened in playvideo, unblocks the controls and
     * shows the replay button again.
     */
    MediaPlayer.OnCompletionListener mComplete = new MediaPlayer.OnCompletionListener() {
    	
    	public void onCompletion(MediaPlayer arg0)
    	{
    		if(camera != null)
    		{
                camera.stopPreview();
                camera.release();
                camera = null;
    		}
    		
    		mRecordingVideoRunning = false;
    		
    		mPlayer.release();
    		mPlayer = null;
    		play.setVisibility(View.VISIBLE);
        }
    };
    
    MediaPlayer.OnVideoSizeChangedListener mSizeChange = new MediaPlayer.OnVideoSizeChangedListener() {
		
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		}
	};

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        public void onPreviewFrame(byte[] data, Camera camera) {
        }

    };

    /**
     * Parses the location update reply. Code 0 yields the premium and vip flags, with a missing
     * field or the literal string "null" counting as "N". Any other code stores the URL-decoded
     * server message.
     */
    WNHttpPost.OnLoadCompleted onGpsUpdateComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(final boolean bSuccess, final String result) {
            if(bSuccess)
            {
                JSONObject json = null;
                int nCode;
                try {
                    json = new JSONObject(result);
                    nCode = json.getInt("code");
                    if (nCode == 0) {
                        mGpsRet = true;

                        String sDisplay;
                        if (json.has("is_premium")) {
                            sDisplay = json.getString("is_premium");
                            if (!sDisplay.equals("null"))
                                sDisplay = URLDecoder.decode(sDisplay);
                            else sDisplay = "N";
                        } else
                            sDisplay = "N";

                        mUpdateMap.put("premium", sDisplay);

                        if (json.has("is_vip")) {
                            sDisplay = json.getString("is_vip");
                            if (!sDisplay.equals("null"))
                                sDisplay = URLDecoder.decode(sDisplay);
                            else sDisplay = "N";
                        } else
                            sDisplay = "N";

                        mUpdateMap.put("vip", sDisplay);
                    } else
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                mGpsRet = false;
                mErrMsg = result;
            }
            // The display flag is computed on the UI thread. Premium "N" with vip "Y" gives
            // mDisplay "Y", so no ad is requested. A failure only sets a default message and shows
            // nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGpsRet == false) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                    } else {
                        mDisplay1 = mUpdateMap.get("premium");
                        mDisplay2 = mUpdateMap.get("vip");

                        if (mDisplay1.equals("Y") || mDisplay2.equals("Y"))
                            mDisplay = "Y";
                        else mDisplay = "N";
                    }
                }
            });
        }
    };

	/**
	 * Uploads the recorded clip as a new swap request to member mFID, with order "1" and kind "2",
	 * adding swap_id only when known. The result arrives in onSendSwapComplete, so the returned
	 * mRet is the false just set.
	 */
	private boolean sendSwap()
	{
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		mPostParam.put("mem_id", mFID);

		if(mSwapID != null && mSwapID.length() > 0)
			mPostParam.put("swap_id", mSwapID);

        mPostParam.put("swap_order", "1");

		mPostParam.put("kind", "2");
		mFileParam.put("video", mVideoPath);

		mHttpPost.sendFile(mID, mAccessKey, "https://api.sampleapp.example/swapped/swap_regist", mPostParam, mFileParam, null);

		return mRet;
	}

	/**
	 * Same upload as sendSwap but with order "2"; its reply is handled by
	 * onSendSwapAcceptComplete.
	 */
	private boolean sendSwapAccept()
	{
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapAcceptComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

		mPostParam.put("mem_id", mFID);

		if(mSwapID != null && mSwapID.length() > 0)
			mPostParam.put("swap_id", mSwapID);

        mPostParam.put("swap_order", "2");

		mPostParam.put("kind", "2");
		mFileParam.put("video", mVideoPath);

		mHttpPost.sendFile(mID, mAccessKey, "https://api.sampleapp.example/swapped/swap_regist", mPostParam, mFileParam, null);

		return mRet;
	}

	/**
	 * Friends upload: no member id, and the order from the intent when non-empty. The reply yields
	 * the swap id used to open FriendSwapContacts.
	 */
	private boolean sendSwapFriend()
	{
		mHttpPost.setOnLoadFileCompleteListener(onSendSwapFriendComplete);

		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mFileParam.clear();

        if(mSwapOrder != null && mSwapOrder.length() > 0)
            mPostParam.put("swap_order", mSwapOrder);

		mPostParam.put("kind", "2");
		mFileParam.put("video", mVideoPath);

		mHttpPost.sendFile(mID, mAccessKey, "https://api.sampleapp.example/swapped/swap_friends_regist", mPostParam, mFileParam, null);

		return mRet;
	}

    /**
     * Asks the server to postpone the swap identified by mFID and mSwapID; no file is sent.
     */
    private boolean SwapCheckLater()
    {
        mHttpPost.setOnLoadCompleteListener(onSwapCheckLaterComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mFileParam.clear();

        mPostParam.put("mem_id", mFID);
        mPostParam.put("swap_id", mSwapID);

        mHttpPost.connect(mID, mAccessKey, "https://api.sampleapp.example/swapped/swapped_check_later", mPostParam);

        return mRet;
    }

	/**
	 * On code 0, reads name and swap_time from "swap_info", turning the literal "null" into an
	 * empty string. A JSON error leaves mRet false, which then shows the generic error.
	 */
	WNHttpPost.OnLoadFileCompleted onSendSwapComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap)
		{
			if(bSuccess)
			{
				JSONObject json = null;
				int nCode;
				try
				{
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0)
					{
						// sent swap request
						json = json.getJSONObject("swap_info");

						String sName;
						sName = json.getString("name");
						if (!sName.equals("null"))
							sName = URLDecoder.decode(sName);
						else
							sName = "";
						mProfileMap.put("name", sName);

						String sSwapTime;
						sSwapTime = json.getString("swap_time");
						if (!sSwapTime.equals("null"))
							sSwapTime = URLDecoder.decode(sSwapTime);
						else
							sSwapTime = "";
						mProfileMap.put("swap_time", sSwapTime);

						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			// On the UI thread, hides the wait dialog. A failure shows a toast; a success sets the
			// b_selfieswap_update preference and shows the confirmation popup, whose OK button
			// closes this screen.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_selfieswap_update", true);
						editor.commit();

						String msg = getString(R.string.selfieswap_request_send_alert);
						guidePopup(msg, false);
					}
				}
			});
		}
	};

	/**
	 * Like onSendSwapComplete, but also reads swap_id from "swap_info".
	 */
	WNHttpPost.OnLoadFileCompleted onSendSwapAcceptComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap)
		{
			if(bSuccess)
			{
				JSONObject json = null;
				int nCode;
				try
				{
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0)
					{
						// sent swap accept
						json = json.getJSONObject("swap_info");

						String sName;
						sName = json.getString("name");
						if (!sName.equals("null"))
							sName = URLDecoder.decode(sName);
						else
							sName = "";
						mProfileMap.put("name", sName);

						String sSwapTime;
						sSwapTime = json.getString("swap_time");
						if (!sSwapTime.equals("null"))
							sSwapTime = URLDecoder.decode(sSwapTime);
						else
							sSwapTime = "";
						mProfileMap.put("swap_time", sSwapTime);

						String sSwapId;
						sSwapId = json.getString("swap_id");
						if (!sSwapId.equals("null"))
							sSwapId = URLDecoder.decode(sSwapId);
						else
							sSwapId = "";
						mProfileMap.put("swap_id", sSwapId);

						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
                        // The copied name, time and id feed the popup text and the SwapView
                        // extras.
                        mName = mProfileMap.get("name");
                        mSwapTIME = mProfileMap.get("swap_time");
                        mSwapID = mProfileMap.get("swap_id");

						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_selfieswap_update", true);
						editor.putBoolean("b_swapaccept_update", true);
						editor.commit();

						// The arrival popup appears only with a non-empty swap id; without one the
						// screen stays as it is after the dialog closes.
						if(mSwapID != null && mSwapID.length() > 0) {
							String msg = String.format(getString(R.string.selfieswap_request_arrived), mName);
							swapPopup(msg, false);
						}
					}
				}
			});
		}
	};

	/**
	 * Reads swap_id from the top level of the reply. A literal "null" keeps the previous mSwapID.
	 */
	WNHttpPost.OnLoadFileCompleted onSendSwapFriendComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap)
		{
			if(bSuccess)
			{
				JSONObject json = null;
				int nCode;
				try
				{
					json = new JSONObject(result);
					nCode = json.getInt("code");
					if (nCode == 0)
					{
						// sent friend request

						String sSwapID;
						sSwapID = json.getString("swap_id");
						if (!sSwapID.equals("null"))
							mSwapID = URLDecoder.decode(sSwapID);

						mRet = true;
					}
					else
						mErrMsg = URLDecoder.decode(json.getString("msg"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();

					if(mRet == false)
					{
						if(mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Success moves straight to the contact list for this swap and closes the
						// camera screen.
						Intent it = new Intent(mContext, FriendSwapContacts.class);
						it.putExtra("swap_id", mSwapID);
						startActivity(it);
						finish();
					}
				}
			});
		}
	};

    /**
     * Only failures are reported; a success just dismisses the wait dialog.
     */
    WNHttpPost.OnLoadCompleted onSwapCheckLaterComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(final boolean bSuccess, final String result) {
            if(bSuccess)
            {
                JSONObject json = null;
                int nCode;
                try {
                    json = new JSONObject(result);
                    nCode = json.getInt("code");
                    if (nCode == 0) {
                        mRet = true;

                    } else
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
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

                    if(mRet == false)
                    {
                        if(mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Shows one cancelable spinner at most. Cancelling interrupts mThread if it is running and
     * clears mProgDlg, so the next call shows a new dialog.
     */
    public void startProgressbar()
    {
        if(mProgDlg == null)
        {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mThread != null && mThread.isAlive())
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
     * Same as startProgressbar except that cancelling keeps mProgDlg set, so later calls show
     * nothing until stopProgressbar clears it.
     */
    public void startProgressbar_new()
    {
        if(mProgDlg == null)
        {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(mThread != null && mThread.isAlive())
                    {
                        mThread.interrupt();
                    }
                }
            });
            mProgDlg.show();
        }
    }

    public void stopProgressbar()
    {
        if(mProgDlg != null)
        {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * The OK button closes the dialog, builds an interstitial that shows itself on the UI thread
     * once loaded, loads it only when mDisplay is "N", and finishes the activity.
     */
    private void guidePopup(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);

        builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    interstitialAd = InterstitialAd.createInstance(PLACEMENT_ID);  // Pass in your placement ID
                    interstitialAd.setListener(new InterstitialAd.InterstitialListener() {  // Set the listener
                        @Override
                        public void onLoaded(InterstitialAd interstitialAd) { // Ad was loaded and ready to be shown.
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
                        public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
                            Log.i(TAG, "Interstitial Ad load failed.");
                        }

                        @Override
                        public void onShown(InterstitialAd interstitialAd) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Interstitial shown.");
                                }
                            });
                            Log.i(TAG, "Interstitial Ad loaded.");
                        }

                        @Override
                        public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) {
                            Log.i(TAG, "Interstitial Ad show failed.");
                        }

                        @Override
                        public void onClosed(InterstitialAd interstitialAd) {
                            Log.i(TAG, "Interstitial Ad closed.");
                        }

                        @Override
                        public void onClicked(InterstitialAd interstitialAd) {
                            Log.i(TAG, "Interstitial Ad clicked.");
                        }

                        @Override
                        public void onAdLeftApplication(InterstitialAd interstitialAd) {
                            Log.i(TAG, "Interstitial Ad left application.");
                        }

                        @Override
                        public void onExpired(InterstitialAd interstitialAd) {
                            Log.i(TAG, "Interstitial Ad expired.");
                        }
                    });

                    if(mDisplay.equals("N"))
                        requestAd();
                } catch (MMException e) {
                    Log.e(TAG, "Error creating interstitial ad", e);
                }

                finish();

                if(exit)
                    finish();
            }
        });

        builder.create().show();
    }

    /**
     * "Check later" sends SwapCheckLater and closes the screen. "Check it out" opens SwapView with
     * the fid, swap id and swap time, then closes this screen.
     */
    private void swapPopup(String str, final boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(str);

        builder.setNegativeButton(getString(R.string.selfieswap_request_check_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startProgressbar();
                SwapCheckLater();

                dialog.dismiss();
                finish();

            }
        });

        builder.setPositiveButton(getString(R.string.selfieswap_request_check_it_out), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Intent it = new Intent(mContext, SwapView.class);
                it.putExtra("fid", mFID);
                it.putExtra("swap_id", mSwapID);
                it.putExtra("swap_time", mSwapTIME);
                startActivity(it);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);

                finish();
            }
        });

        builder.create().show();
    }

}
