/*
 * Runs the "With Friends" screen: it records an analytics screen view, reads the stored id and
 * access key, and on the cheese button starts the swap camera, first showing a notice unless the
 * user chose not to see it again. onActivityResult drives a photo chain. A camera or gallery
 * result goes to the system crop action, which writes a 300 by 300 square back to mPhotoUri, and
 * the crop result opens SwapFriends or SelfieWrite with that file's path. mPhotoUri is shared
 * across these steps and must be set before any crop result arrives. A spinner tracked in mProgDlg
 * is closed on stop and on any non-OK result.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

public class WithFriends extends Fragment {
	/**
	 * These request codes pair each startActivityForResult with its branch in onActivityResult, so
	 * each must stay distinct.
	 */
	private final int SELFIESWAP_FROM_CAMERA = 10;
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 13;
	private final int SELFIESWAP_CROP_FROM_CAMERA = 14;
	private final int SELFIESWAPACCEPT_FROM_CAMERA = 15;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 16;
	
	private Context mContext;
	private Button mBtnCheese;
	private TextView mTxtTitle;
	
	private LinearLayout mLayTitle;
	private SharedPreferences mPref;	

	private Thread mThread = null;
	private WNHttpPost mHttpPost;
	
	private String mID = null;
	private String mEmail = null;
	private String mLang = null;
	private String mAccessKey = null;
	private Uri mPhotoUri = null;
	
	private ProgressDialog mProgDlg = null;
	private boolean mRet = true;
	private String mErrMsg = null;
	private HashMap<String,String> mPostParam = new HashMap<String,String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View view = inflater.inflate(R.layout.with_friends, container, false);
		
        Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);

        // Set screen name.
        t.setScreenName("With Friends");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
		
        	mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());		
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
		mPref.edit();
		
		// The stored key holds "id,accessKey". With none, the login screen opens and the view is
		// returned with its title and button left unset, so the cheese button gets no listener.
		String sKey = WNUtility.getAccessKey(getActivity());
    	if(sKey == null)
    	{
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
    	}
		// split(",") puts the id at index 0 and the access key at index 1, so the key must contain
		// at least one comma.
		String[] userInfo = sKey.split(",");
		mID = userInfo[0];
		mAccessKey = userInfo[1];
		
		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);
		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(getString(R.string.with_friends_title));
	    
	    mBtnCheese = (Button) view.findViewById(R.id.btnCheese);
	    mBtnCheese.setOnClickListener(onButtonClick);

		return view; 
	}
	

	@Override
	public void onStart() {
		super.onStart();

	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();		
		// Dismisses any spinner so the dialog does not outlive the visible screen.
		stopProgressbar();

		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	/**
	 * Returns a File for the DATA column of the first row; for a single-item uri this is the
	 * picked image's path on disk.
	 */
	private File getImageFile(Uri uri) {
		File file = null;
		String[] projection = {
			MediaStore.Images.Media.DATA
		};
		
		// A null uri falls back to the whole external images table, where the descending sort by
		// modification date makes the first row the most recently modified image.
		if(uri == null)
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor mCursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        // A null cursor or an empty result yields null instead of a File; the cursor is still
        // closed when it exists.
        if(mCursor == null || mCursor.getCount() < 1) {
            if(mCursor != null)
                mCursor.close();
            return null; // no cursor or no record
        }
 
        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();
 
        String path = mCursor.getString(column_index);
 
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
 
        file = new File(path);
        return file;
	}
	
	/**
	 * Started with startActivity, so the swap camera's outcome never reaches this fragment's
	 * onActivityResult.
	 */
	private void SelfieswapStart() {
		Intent intent;
		intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("type", "Friends");
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}
	
	/**
	 * Both buttons start the swap camera, but only the positive one saves
	 * "b_swapmessagedontshow_update", so the notice is skipped on later clicks. When exit is true,
	 * the host activity is finished after the launch.
	 */
	private void showSelfieswapAlert(String message, final boolean exit) {
		CustomDialog.Builder builder= new CustomDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(message);

		builder.setNegativeButton(getString(R.string.selfieswap_request_alert_neutral),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SelfieswapStart();
					if(exit) {
						getActivity().finish();
					}
				}
			});	
		
		builder.setPositiveButton( getString(R.string.selfieswap_request_alert_negative),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences.Editor editor = mPref.edit();
					editor.putBoolean("b_swapmessagedontshow_update", true);
					editor.commit();
					
					SelfieswapStart();
					if(exit) {
						getActivity().finish();
					}
				}
			});
				
		builder.create().show();
	}
	
	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnCheese:
			{
				// True means the user asked not to see the notice again, so the camera opens
				// straight away.
				boolean allowMessage = mPref.getBoolean("b_swapmessagedontshow_update", false);

				if(allowMessage) {
					SelfieswapStart();
				} else {
					String msg = getString(R.string.selfieswap_request_alert);
					showSelfieswapAlert(msg, false);
				}

			}
			break;
			}
		}
	};
	
	public void startProgressbar() {
	    // The null check makes repeated calls show a single dialog.
	    if(mProgDlg == null) {
	    	mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mProgDlg.setMessage(getString(R.string.global_wait));
		    
		    mProgDlg.setCancelable(true);
		    mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling interrupts any worker thread still running and clears mProgDlg,
					// so the next startProgressbar builds a new dialog.
					if(mThread != null && mThread.isAlive()) {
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result stops the spinner and returns here, so none of the branches
		// below run.
		if(resultCode != getActivity().RESULT_OK) {
			stopProgressbar();
			return;
		}
		switch(requestCode) {
		 case SELFIESWAP_FROM_CAMERA :{

			// mPhotoUri must have been set before the camera was launched, or there is no file to
			// crop.
			if(mPhotoUri == null) {
	    		Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	        // The crop action reads and writes mPhotoUri (the "output" extra), asks for a 1:1
	        // square scaled to 300 by 300, and reports back under SELFIESWAP_CROP_FROM_CAMERA.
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
	        		 		
		case PHOTO_FROM_CAMERA: {
			if(mPhotoUri == null) {
	    		Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
	        Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(mPhotoUri, "image/*");
	        intent.putExtra("output", mPhotoUri);
	        intent.putExtra("outputX", 300);
	        intent.putExtra("outputY", 300);
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);        	        	
	        intent.putExtra("aspectY", 1);
	        // The crop is the same, but its result goes to CROP_FROM_CAMERA, which leads to
	        // SelfieWrite instead of SwapFriends.
	        startActivityForResult(intent, CROP_FROM_CAMERA);
		}
		break;
		
		case PHOTO_FROM_GALLERY :
		{
			// The picked content uri is resolved to a file path and copied into a new file from
			// createSaveCropFile, so the crop overwrites the copy and not the gallery original.
			if(data != null) {
				mPhotoUri = data.getData();
				File original_file = getImageFile(mPhotoUri);
				mPhotoUri = WNUtility.createSaveCropFile();
				File cpoy_file = new File(mPhotoUri.getPath());
				WNUtility.copyFile(original_file, cpoy_file);
			}
			
			// If no data came back, any earlier mPhotoUri is cropped; without one, an error toast
			// ends the flow.
			if(mPhotoUri == null) {
	    		Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	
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
		
		
		case SELFIESWAP_CROP_FROM_CAMERA : {

			// mPhotoUri now names the square file written by the crop action; its path goes to
			// SwapFriends with swap_order "1".
			String photo_path = mPhotoUri.getPath();
			Bitmap photo = BitmapFactory.decodeFile(photo_path);

			WNUtility.log("path : " + photo_path);
			WNUtility.log("photo : " + photo);

			final Intent swapIntent  = new Intent(mContext, SwapFriends.class); 
			swapIntent.putExtra("crop_path",  photo_path);
			swapIntent.putExtra("swap_order", "1");
			startActivity(swapIntent);
			
		}
		break;
		
		case CROP_FROM_CAMERA : {

			// This path is the crop output, passed to SelfieWrite as "crop_path"; the decoded
			// bitmap appears only in the log line.
			String sphoto_path = mPhotoUri.getPath();
			Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);
			
			WNUtility.log("path : " + sphoto_path);
			WNUtility.log("photo : " + sphoto);
			
			final Intent writeIntent  = new Intent(mContext, SelfieWrite.class); 
			writeIntent.putExtra("crop_path",  sphoto_path);
			startActivity(writeIntent);
		}
		break;
		}
	}

}
