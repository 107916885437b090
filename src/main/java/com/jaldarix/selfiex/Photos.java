/*
 * Runs a square camera screen where the user takes a selfie or picks a gallery image, then crops
 * it to a 300x300 JPEG and hands that file to PhotosViewerActivity. The camera's lifecycle follows
 * the surface callbacks: surfaceCreated opens the front camera, surfaceChanged sets orientation
 * and starts the preview, and surfaceDestroyed releases it, while switchCamera reopens it
 * directly. A capture goes from the touch listener through mPicture, which mirrors front-camera
 * frames, rotates them, saves them and launches the system crop action. Both the crop and the
 * gallery pick write to gallery.jpg under WNUtility.SHARE_DIR with request code IMG_FROM_GALLERY,
 * so onActivityResult handles both the same way. The fields camera, mCameraFacing and
 * mTakingPicture are shared by every handler, and each handler checks camera for null before using
 * it.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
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
import java.util.HashMap;
import java.util.List;

public class Photos extends Activity implements SurfaceHolder.Callback {
	/**
	 * Request code used for both the gallery pick and the crop after a capture; onActivityResult
	 * acts on no other code.
	 */
	private final int IMG_FROM_GALLERY = 10;
	private final int IMG_FROM_CAMERA = 20;

	private boolean mRet = false;

	private Context mContext;
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
	private ProgressDialog mProgDlg = null;
	private HashMap<String,String> mPostParam = new HashMap<String,String>();
	private HashMap<String,String> mFileParam = new HashMap<String,String>();
	private String mFileName = null;
	private Uri mPhotoUri = null;
	/**
	 * Records which way the open camera faces; mPicture mirrors only front frames, and
	 * switchCamera shows the flash button only for the back camera.
	 */
	private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
	private boolean flash_on = false;
	private boolean isRecording = false;
	/**
	 * Blocks a second takePicture while one is pending; onPictureTaken, surfaceDestroyed and
	 * switchCamera clear it.
	 */
	private boolean mTakingPicture = false;
	private boolean mRecordingVideoRunning = false;
	/**
	 * The flash toggle and the gallery button respond only while this is 0; switchCamera dims the
	 * gallery button when it is 1.
	 */
	private int takemode = 0;
	volatile boolean runAudioThread = true;

	private String TAG = "selfieswap_picturetaken";

	private String mID;
	private String mAccessKey;
	private String mCid = null;
	private String mJid = null;
	private String mTempId = null;
	private String mErrMsg = null;
	private String mMODE = null;
	/**
	 * Both sides take the screen width, so the preview and its surface are square.
	 */
	private int mIVWidth = 0;
	private int mIVHeight = 0;

	private LinearLayout mLayTitle = null;
	private Button mBtnClose = null;
	private TextView mTxtTitle = null;
	private SurfaceView surfaceView;
	private SurfaceView surfaceViewsub;
	private SurfaceHolder surfaceHolder;
	private SurfaceHolder surfaceHoldersub;
	private Button captureButton;
	private Button turningButton;
	private Button flashButton;
	private Button galleryButton;
	private Camera camera;
	private int mCameraRotation;
	private Camera.Parameters param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos);

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex",Context.MODE_PRIVATE);

		ApplicationController application = (ApplicationController)getApplication();
		Tracker mTracker = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		mTracker.setScreenName("Photos");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		Intent i = getIntent();
		mMODE = i.getStringExtra("mode");
		mTempId = i.getStringExtra("temp_id");
		mJid = i.getStringExtra("job_id");
		mCid = i.getStringExtra("chat_id");

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mBtnClose = (Button) findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(onButtonClick);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(R.string.profile_title);

		// The stored key must hold the ID and the access key separated by a comma; with no key the
		// user goes to Login and none of the camera UI below is wired.
		String sKey = WNUtility.getAccessKey(this);
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			finish();
		}
		else {
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mIVWidth = dm.widthPixels;
			mIVHeight = mIVWidth;

			surfaceView = (SurfaceView)findViewById(R.id.surfaceview_main);
			surfaceHolder = surfaceView.getHolder();
			// Registering this activity ties camera open, preview and release to the surface
			// callbacks below.
			surfaceHolder.addCallback(this);
			surfaceView.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));

			captureButton = (Button)findViewById(R.id.main_capture);
			// A touch listener fires on ACTION_DOWN, so the picture is taken on press, not on
			// release.
			captureButton.setOnTouchListener(new View.OnTouchListener(){

				// Plays the key-click sound effect at the moment the shutter fires.
				private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
					@Override
					public void onShutter() {
						AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 
						mgr.playSoundEffect(AudioManager.FX_KEY_CLICK); 
					}
				};

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(camera != null && !mTakingPicture) {
							mTakingPicture = true;
							camera.takePicture(shutterCallback, null, mPicture);
						}
						break;
					default:
						break;
					}
					// Consuming every event stops any click handling on this button.
					return true;
				}
			});


			flashButton = (Button)findViewById(R.id.main_flash);
			flashButton.setBackgroundResource(R.drawable.flash_off);
			flashButton.setVisibility(View.INVISIBLE);
			flashButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Toggles between OFF and TORCH, so the light stays on continuously instead of
					// firing only at capture; the button starts invisible.
					if(takemode == 0){
						if(flash_on){
							Camera.Parameters mCameraParameter = camera.getParameters();
							mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(mCameraParameter);
							flash_on = false;
							flashButton.setBackgroundResource(R.drawable.flash_off);
						}else if(!flash_on){
							Camera.Parameters mCameraParameter = camera.getParameters();
							mCameraParameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(mCameraParameter);
							flash_on = true;
							flashButton.setBackgroundResource(R.drawable.flash_on);
						}
					}
				}
			});

			turningButton = (Button)findViewById(R.id.main_turning);
			turningButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Switching is ignored while mRecordingVideoRunning is true or no camera is
					// open.
					if(!mRecordingVideoRunning){
						if(camera != null)
							switchCamera();
					}
				}
			});

			galleryButton = (Button)findViewById(R.id.main_gallery);
			galleryButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(camera != null && takemode == 0){
						gallery();
					}
				}
			});

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		// Adds the slide-out-right exit animation after the activity finishes.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		int result = 0;
		// Converts the display rotation into degrees, with any unknown value treated as 0.
		int displayRotation = ((Activity)mContext).getWindowManager().getDefaultDisplay().getRotation();

		 Log.i("TAG", "Surface changed");

		 switch (displayRotation) {
		 	case Surface.ROTATION_0:	mCameraRotation = 0; break;
		 	case Surface.ROTATION_90: mCameraRotation = 90; break;
		 	case Surface.ROTATION_180: mCameraRotation = 180; break;
		 	case Surface.ROTATION_270: mCameraRotation = 270; break;

		 	default: mCameraRotation = 0; break;
		 }

		 // Preview orientation for a portrait sensor, e.g. ROTATION_0 gives 90, ROTATION_90 gives
		 // (90-90+360)%360 = 0 and ROTATION_270 gives 180; camera facing is not taken into
		 // account.
		 result = (90 - mCameraRotation + 360) % 360;
		 Log.i("TAG", "mCameraRotation = " + result);

		 // If the camera failed to open, the preview is never started.
		 if(camera == null) return;
		 camera.setDisplayOrientation(result);
		 // The preview starts here rather than in surfaceCreated because surfaceChanged follows
		 // creation once the surface has its size.
		 camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("TAG", "Surface created");

		try {
			// Opens the front camera only when none is open; if that fails, camera stays null and
			// every button handler's null check turns it into a no-op.
			if(camera == null) {
				camera = getCameraInstance(Camera.CameraInfo.CAMERA_FACING_FRONT);
				mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
				if(camera == null) {
					return;
				}
				param = camera.getParameters();
				// Fixes portrait output: both the display orientation and the picture rotation
				// parameter are set to 90 degrees before the parameters are applied.
				param.set("orientation", "portrait");
				camera.setDisplayOrientation(90);
				param.setRotation(90);
				param.setFlashMode("off");
				param.setColorEffect("none");
				param.getSupportedPictureSizes();
				param.set("zsl", "on");
				camera.setParameters(param);
 
				// Binds the preview to this surface; an IOException is only printed and the
				// preview is left unbound.
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
		e.printStackTrace();
		}
	}

    /**
     * Returns null without a camera; otherwise returns the camera's picture sizes after filtering
     * them.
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
     * Removes each picture size whose width/height ratio is not within 0.05 of some preview size's
     * ratio; e.g. 1600x1200 (1.333) is kept if 640x480 (1.333) is a preview size, and 1920x1080
     * (1.778) is removed when no 16:9 preview exists.
     */
    private void checkSupportedPictureSizeAtPreviewSize(List<Camera.Size> pictureSizes) {

        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

        // Iterates from the end so removing an index does not shift entries that are still to be
        // checked.
        for (int indexOfPicture = pictureSizes.size() - 1; indexOfPicture >= 0; indexOfPicture--) {

            Camera.Size pictureSize = pictureSizes.get(indexOfPicture);
            double pictureRatio = (double)pictureSize.width / (double)pictureSize.height;
            boolean isUsablePicture = false;

            for (int indexOfPreview = previewSizes.size() - 1; indexOfPreview >= 0; indexOfPreview--) {

                Camera.Size previewSize = previewSizes.get(indexOfPreview);
                double previewRatio = (double)previewSize.width / (double)previewSize.height;
                if (Math.abs(pictureRatio - previewRatio) < 0.05) {
                    isUsablePicture = true;
                    break;
                }
            }
            if (!isUsablePicture) {
                pictureSizes.remove(indexOfPicture);
                WNUtility.log("remove picture size : " + pictureSize.width + ", " + pictureSize.height);
            }
        }
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.e("TAG", "Surface Destroyed");
		// Releasing frees the device, and nulling the field makes the next surfaceCreated open a
		// camera again.
		if(camera != null){
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// Resets the guard so the next camera starts ready to capture.
		mTakingPicture = false;
	}

	/**
	 * Checks every camera's facing and opens a match, setting its display orientation to 90;
	 * returns null when no camera faces that way or Camera.open throws a RuntimeException, which
	 * is only logged.
	 */
	private Camera getCameraInstance(int camface) { 
		Camera cam = null;

		Camera.CameraInfo info = new Camera.CameraInfo();
		int numCams = Camera.getNumberOfCameras();
		for(int camIdx = 0; camIdx < numCams; camIdx++)	{
			Camera.getCameraInfo(camIdx, info);
			if(info.facing == camface)	{
				try {
					cam = Camera.open(camIdx);
					cam.setDisplayOrientation(90);
				}
				catch (RuntimeException e)
				{
					Log.e(TAG, "error");
				}
			}
		}

		return cam;
	}

	/**
	 * Receives the JPEG bytes from takePicture, turns them into an upright (and, for the front
	 * camera, mirrored) bitmap, saves it, then starts the crop.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

		// Clears the guard first, so the capture button works again even if saving fails below.
		mTakingPicture = false;
		// Target file for the full-size photo, which is later given to the crop action as its
		// input.
		mPhotoUri = WNUtility.createSaveCropFile();

		Bitmap mbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		Bitmap rotatedbitmap = null;

		Matrix mat = new Matrix();

        mbitmap.getWidth();
        mbitmap.getHeight();

		// mirror the front camera image horizontally
		if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Row-major 3x3 matrix that scales x by -1, flipping the image horizontally; it is
			// applied before the 90-degree rotation.
			float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
			Matrix matrixMirrorY = new Matrix();
			matrixMirrorY.setValues(mirrorY);
			mat.postConcat(matrixMirrorY);
		}

        mat.postRotate(90);
        
    	// With the rotation, width and height swap: e.g. a 640x480 frame becomes 480x640; the
    	// filter flag smooths the resampling.
    	rotatedbitmap = Bitmap.createBitmap(mbitmap, 0, 0, mbitmap.getWidth(), mbitmap.getHeight(), mat, true);

    	mbitmap = rotatedbitmap;

    	String photoPath = mPhotoUri.getPath();
		File pictureFile = new File(photoPath);
        try {
			// The finally block closes the stream even if compress or flush throws; on failure a
			// toast is shown and the preview, which stops after takePicture, is restarted so the
			// user can try again.
			FileOutputStream fos = new FileOutputStream(pictureFile);
			try {
				mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
        } catch (FileNotFoundException e) {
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

        // Recreates gallery.jpg empty so that the crop action has an output target;
        // onActivityResult later checks that this file exists.
        File file = new File(WNUtility.SHARE_DIR + File.separator + "gallery.jpg");
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();

			Uri outUri = Uri.fromFile(file);
			// Asks the system crop action for a 1:1 crop of the saved photo, scaled to 300x300 and
			// written as JPEG to gallery.jpg.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mPhotoUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("output", outUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, IMG_FROM_GALLERY);
		} catch(IOException e) {
			WNUtility.log(e.getMessage());
		}
    }
	};
		
	/**
	 * Only the close button is handled, and it behaves like the back key.
	 */
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnClose:
					 onBackPressed();
					 break;
			}
		}
	};

	MediaPlayer.OnVideoSizeChangedListener mSizeChange = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		}
	};

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
		}
	};
        
    /**
     * Opens an image picker with the same crop extras as the capture path, writing a 300x300
     * square JPEG to gallery.jpg; deleting the old file first means a leftover image from an
     * earlier run is not picked up.
     */
    public void gallery() {
		File file = new File(WNUtility.SHARE_DIR + File.separator + "gallery.jpg");
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();

			Uri outUri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("output", outUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, IMG_FROM_GALLERY);
		} catch(IOException e) {
			WNUtility.log(e.getMessage());
		}
	}

	/**
	 * Releases the current camera and opens the one facing the other way; if none faces that way,
	 * it flips back and reopens the original facing.
	 */
	public void switchCamera(){
		if(camera != null){
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		mTakingPicture = false;
		mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Log.e(TAG, "surfaceCreated, mCameraFacing : " + mCameraFacing);
		camera = getCameraInstance(mCameraFacing);
		if(camera == null) {
			// No camera faces that way: reopen the one that was in use.
			mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			camera = getCameraInstance(mCameraFacing);
		}
		// When neither facing can be opened, camera stays null and the handlers that check it do
		// nothing.
		if(camera == null) return;
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			// If the preview cannot be bound to the surface, the camera is released and left null.
			camera.release();
			camera = null;
			return;
		}

		// Repeats surfaceChanged's orientation math, because no surface callback fires when only
		// the camera changes.
		int result = 0;
		int displayRotation = ((Activity)mContext).getWindowManager().getDefaultDisplay().getRotation();

		 switch (displayRotation) {
		 	case Surface.ROTATION_0:	mCameraRotation = 0; break;
		 	case Surface.ROTATION_90: mCameraRotation = 90; break;
		 	case Surface.ROTATION_180: mCameraRotation = 180; break;
		 	case Surface.ROTATION_270: mCameraRotation = 270; break;

		 	default: mCameraRotation = 0; break;
		 }

		 result = (90 - mCameraRotation + 360) % 360;

		 // The flash is offered only on the back camera and only while takemode is 0.
		 if(mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && takemode == 0)
			 flashButton.setVisibility(View.VISIBLE);
		 else
			 flashButton.setVisibility(View.INVISIBLE);
		 
		 if(takemode == 1){
			 // An alpha of 80 out of 255 dims the gallery button.
			 galleryButton.getBackground().setAlpha(80);
		 }else if(takemode == 0){
			 galleryButton.getBackground().setAlpha(255);
		 }
		 
		 camera.setDisplayOrientation(result);
		 camera.startPreview();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Null-tolerant release helper that does not touch this activity's fields.
	 */
	public static void releaseCamera(Camera c) 
	{         
		if (c != null) c.release();        
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("photos.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		super.onActivityResult(requestCode, resultCode, data);

		// Opens the viewer only for an OK result with non-null data and an existing gallery.jpg,
		// passing its path and the incoming mode, then finishes this screen.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case IMG_FROM_GALLERY:
					if(data != null) {
						String photo_path = WNUtility.SHARE_DIR + File.separator + "gallery.jpg";
						File f = new File(photo_path);
						if(f.exists() == true) {
							Intent it = new Intent(mContext, PhotosViewerActivity.class);
							it.putExtra("savepath", photo_path);
							it.putExtra("mode", mMODE);
							startActivity(it);
							finish();
							overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Reads the DATA column sorted by DATE_MODIFIED descending, so a null uri (the whole external
	 * images table) yields the most recently modified image; returns null when the cursor is null
	 * or empty.
	 */
	private File getImageFile(Uri uri) {
		String[] projection = {
			MediaStore.Images.Media.DATA
		};

		File file = null;

		if(uri == null) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if(mCursor != null && mCursor.getCount() >= 1) {
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();

			String path = mCursor.getString(column_index);

			if(mCursor != null) {
				mCursor.close();
			}

			file = new File(path);
		}

		return file;
	}

	/**
	 * Shows a single spinner at a time; cancelling it interrupts mThread if it is alive and clears
	 * mProgDlg so that the next call builds a new dialog.
	 */
	public void startProgressbar() {

		if(mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);

			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mThread != null) {
						if(mThread.isAlive()) {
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
	 * Safe to call repeatedly: a dialog that was already dismissed or cancelled leaves mProgDlg
	 * null, so nothing happens.
	 */
	public void stopProgressbar() {
		if(mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
}
