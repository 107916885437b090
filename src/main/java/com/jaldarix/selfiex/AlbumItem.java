/*
 * Shows one album entry as a square picture with a play button for its video, and lets the user
 * delete the entry. onCreateView reads the album id and a name from the fragment arguments and
 * splits the stored access key into a user id and a key. It then sizes the picture and video views
 * to the screen width, shows a progress dialog and posts album_item; onAlbumItemComplete parses
 * the reply and, on the UI thread, sets the title and loads the image. Playing swaps the picture
 * for the VideoView until playback ends, and a confirmed delete posts album_delete and then
 * replaces this fragment with AlbumList. Both requests share mHttpPost, mPostParam, mRet and
 * mErrMsg, so each one sets its own listener and clears the parameters before it connects.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem extends Fragment {
    final int CUSTOM_FREQ_SOAP = 2;

	/**
	 * First part of the stored access key. It is sent with every request.
	 */
	private String	mID = "";
	/**
	 * Second part of the stored access key. It stays null when onCreateView finds no stored key.
	 */
	private String	mAccessKey = null;
	private WNHttpPost	mHttpPost;
    private String mFID = "";
	private String	mErrMsg;
    /**
     * Taken from the "aid" argument and sent as album_id by both albumItem and albumDelete. It
     * stays null if the argument is missing.
     */
    private String mAlbumID = null;
    /**
     * Set only on the success path of onAlbumItemComplete. While it is null, PlayVideo just closes
     * the dialog and returns.
     */
    private String mVideoPath = null;
    private String mName = "";
	
	private Activity mContext = null;;
	private SharedPreferences mPref = null;
	/**
	 * Request parameters reused by both requests and cleared before each one.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	/**
	 * Holds the fields of the last entry in sub_list, because every pass of the parsing loop
	 * overwrites the same keys.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * Written by the completion listeners. albumItem and albumDelete return whatever it holds at
	 * the moment connect returns.
	 */
	private boolean mRet = false;
	/**
	 * A null value means no dialog is open. Both start methods create a dialog only while it is
	 * null and stopProgressbar sets it back to null, so at most one dialog exists at a time.
	 */
	private ProgressDialog mProgDlg = null;
	private Thread	mThread = null;

    private TextView mTxtTitle;
    private Button mBtnBack;
    private ImageView mAlbumPic;
    private Button mBtnVideoPlay;
    private VideoView mVideoView;
    private LinearLayout mLayTitle;
    private int mIVWidth, mIVHeight; // album image size
    private Button mBtnDelete;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.albumitem, container, false);
        // Google Analytics
        Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("AlbumItem");
        t.send(new HitBuilders.AppViewBuilder().build());

        // A missing "aid" leaves mAlbumID null, and a missing "mname" keeps the empty default.
        Bundle bundle = getArguments();
        if ( bundle.getString("aid") != null ) {
            mAlbumID = bundle.getString("aid");
        }
        if ( bundle.getString("mname") != null ) {
            mName = bundle.getString("mname");
        }
		mContext = getActivity();
		mHttpPost = new WNHttpPost(getActivity());
		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", getActivity().MODE_PRIVATE);
		SharedPreferences.Editor ed = mPref.edit();
		// get Access Token, ID
		String sKey = WNUtility.getAccessKey(getActivity());
		// Without a stored key, Login is opened and the inflated view is returned with no
		// listeners wired and no request sent.
		if(sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			return view;
		}
        
		// The key is stored as "id,accessKey". For example, "u1,k9" gives mID "u1" and mAccessKey
		// "k9".
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both views are made square at full screen width. For example, a width of 1080 gives
        // 1080x1080.
        int tIVWidth = dm.widthPixels;
        mIVWidth= tIVWidth;
        mIVHeight = tIVWidth;

        mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);
        mTxtTitle = (TextView)view.findViewById(R.id.title);
        // This first title uses the argument name. onAlbumItemComplete replaces it with the name
        // returned by the server.
        mName = String.format(getString(R.string.reaction_view_title), mName);
        mTxtTitle.setText(mName);
        mBtnBack= (Button)view.findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(onButtonClick);

        mAlbumPic = (ImageView) view.findViewById(R.id.albumPic);
        mBtnVideoPlay = (Button)view.findViewById(R.id.videoplay);
        mBtnVideoPlay.setOnClickListener(onButtonClick);
        mVideoView = (VideoView) view.findViewById(R.id.videoview);
        mBtnDelete = (Button)view.findViewById(R.id.btnDelete);
        mBtnDelete.setOnClickListener(onButtonClick);

        mAlbumPic.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
        mVideoView.setLayoutParams(new FrameLayout.LayoutParams(mIVWidth, mIVHeight));
		
		// The dialog is closed by the UI runnable in onAlbumItemComplete, or by onStop.
		startProgressbar();

        albumItem();

		return view;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
		// Report the activity start to Analytics
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Closes any open progress dialog so it is not left showing after the fragment stops.
	    stopProgressbar();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}	

	/**
	 * Starts the album_item request. The reply is handled by onAlbumItemComplete.
	 */
	private boolean	albumItem()
	{
		// The listener must be set before connect, because albumDelete uses the same mHttpPost
		// with a different listener.
		mHttpPost.setOnLoadCompleteListener(onAlbumItemComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
        mPostParam.put("album_id", mAlbumID);
		mHttpPost.connect(mID, mAccessKey, "https://api.app-backend.example/swapped/album_item", mPostParam);
		return mRet;
	}

    private View.OnClickListener onButtonClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.videoplay:
                    // The dialog is closed when the video is prepared, or at once if there is no
                    // video path.
                    startProgressbar_new();
                    PlayVideo();
                    break;

                case R.id.btnDelete:
                    // Passing false means neither button finishes the activity.
                    showDeleteConfirm(getString(R.string.global_delete_question), false);
                    break;
                
                case R.id.btnBack:
                    // 백버튼
                    ((BaseContainerFragment)getParentFragment()).popFragment();
                    break;
            }
        }
    };

	// url information load Completion!
	WNHttpPost.OnLoadCompleted onAlbumItemComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void	onResult(boolean bSuccess, String result)
		{
			// On failure, the result text itself becomes the error message.
			if(bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					// A code of 0 marks success. Any other code shows the URL-decoded "msg"
					// instead.
					if(nCode == 0) {
                        JSONArray jArr = json.getJSONArray("sub_list");
						int nCnt = jArr.length();
						// mRet is set true here, so the UI runnable takes the success path and
						// err_no_list is never shown as a toast.
						if(nCnt < 1) {
							mRet = true;
							mErrMsg = getResources().getString(R.string.err_no_list);
						}
						else {

                            String str;
                            int i= 0;
                            // Each pass writes the same map keys, so only the last entry of
                            // sub_list stays in mProfileMap.
                            for(i = 0; i < nCnt; i++) {

                                str = jArr.getJSONObject(i).getString("album_id");
                                // The server sends the literal text "null" for a missing value.
                                // Only real values are URL-decoded.
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }
                                mProfileMap.put("album_id", str);

                                str = jArr.getJSONObject(i).getString("album_kind");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }

                                str = jArr.getJSONObject(i).getString("album_image");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                    // The decoded image path goes through convertPicPath with 200
                                    // before it is stored. A "null" image becomes an empty string.
                                    str = WNUtility.convertPicPath(str, 200);
                                }
                                else {
                                    str = "";
                                }
                                mProfileMap.put("album_image", str);

                                str = jArr.getJSONObject(i).getString("album_video");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }
                                else {
                                    str = "";
                                }
                                mProfileMap.put("album_video", str);

                                JSONObject jRUser = jArr.getJSONObject(i).getJSONObject("user");
                                str = jRUser.getString("mem_id");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }

                                str = jRUser.getString("name");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }
                                mProfileMap.put("name", str);

                                str = jArr.getJSONObject(i).getString("reg_date");
                                if(!str.equals("null")) {
                                    str = URLDecoder.decode(str);
                                }
                            }
                            mRet = true;
                        }
					}
					else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				mRet = false;
				mErrMsg = result;
			}
			// Views may only be touched on the main thread. When the fragment is detached,
			// getActivity is null and no UI work is done.
			if(getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						// A null message falls back to the generic error text before the toast is
						// shown.
						if(!mRet) {
							if(mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
						else {
                            String sName = mProfileMap.get("name");
                            String sPhoto = mProfileMap.get("album_image");
                            String sId = mProfileMap.get("album_id");
                            mVideoPath = mProfileMap.get("album_video");
                            WNUtility.log("name=" + sName);

                            // The title is set again from the server's name. For example, a null
                            // name from the map would be formatted as "null".
                            mName = String.format(getString(R.string.reaction_view_title), sName);
                            mTxtTitle.setText(mName);
                            // considerExifParams makes the image loader follow the EXIF
                            // orientation of the photo.
                            DisplayImageOptions options = new DisplayImageOptions.Builder().considerExifParams(true).build();
                            ImageLoader.getInstance().displayImage(sPhoto, mAlbumPic, options);
						}
					}
				});
			}
		}
	};
	/**
	 * When playback ends, this hides the VideoView and shows the picture and play button again.
	 */
	MediaPlayer.OnCompletionListener mComplete = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mAlbumPic.setVisibility(View.VISIBLE);
            mBtnVideoPlay.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Hides the picture and play button, plays mVideoPath in the VideoView, and relies on
     * mComplete to restore the picture afterwards.
     */
    public void PlayVideo() {
        String sVideo = mVideoPath;
        if(sVideo == null) {
            stopProgressbar();
            return;
        }

        mAlbumPic.setVisibility(View.INVISIBLE);
        mBtnVideoPlay.setVisibility(View.INVISIBLE);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(Uri.parse(sVideo));
        if(mVideoView!= null && mVideoView.isPlaying()) {
            mVideoView.pause();
            mVideoView.seekTo(0);
        }
        // The progress dialog opened by the play button closes once the media is prepared.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                stopProgressbar();
            }
        });
        mVideoView.setOnCompletionListener(mComplete);
        mVideoView.start();
    }

    /**
     * Starts the album_delete request for mAlbumID. The reply is handled by onAlbumDeleteComplete.
     */
    private boolean	albumDelete()
    {
        mHttpPost.setOnLoadCompleteListener(onAlbumDeleteComplete);
        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("album_id", mAlbumID);
        mHttpPost.connect(mID, mAccessKey, "https://api.app-backend.example/swapped/album_delete", mPostParam);
        return mRet;
    }
    WNHttpPost.OnLoadCompleted onAlbumDeleteComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void	onResult(boolean bSuccess, String result)
        {
            // This uses the same reply handling as album_item: a failed request uses the result as
            // the message, and a code of 0 means success.
            if(bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");
                    if(nCode == 0) {
                        mRet = true;
                    }
                    else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                mRet = false;
                mErrMsg = result;
            }
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressbar();
                        if(!mRet) {
                            if(mErrMsg == null)
                                mErrMsg = getString(R.string.global_occur_error);
                            Toast.makeText(getActivity(), mErrMsg, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // After a successful delete, the parent container shows a new
                            // AlbumList in place of this fragment.
                            Fragment AlbumListfragment = new AlbumList();
                            replaceSlideFragment(AlbumListfragment);
                        }
                    }
                });
            }
        }
    };

    /**
     * The confirm action ("OK") is attached to the negative button and the cancel action to the
     * positive button. bExit finishes the activity after either choice.
     */
    private void showDeleteConfirm(String message, final boolean bExit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_ok), new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog opens before the request and is closed by onAlbumDeleteComplete.
                startProgressbar();
                albumDelete();
                if(bExit)
                    getActivity().finish();
            }
        });
        builder.setPositiveButton(getString(R.string.global_cancel), new  DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(bExit)
                    getActivity().finish();
            }
        });
        builder.create().show();
    }

	@Override
	public void	onDestroy() {
		super.onDestroy();
	}
	/**
	 * Shows a cancelable spinner if none is open. Cancelling it interrupts mThread when that
	 * thread is alive, and clears mProgDlg so the next call creates a new dialog.
	 */
	public void	startProgressbar()
    {
        if(mProgDlg == null) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    if(mThread != null &&mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }
    /**
     * Built the same way as startProgressbar. It is used by the play button.
     */
    public void startProgressbar_new() {
        if(mProgDlg == null) {
            mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    if(mThread != null &&mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }
    /**
     * Does nothing when no dialog is open, so onStop and the listeners can all call it.
     */
    private void    stopProgressbar()
    {
        if(mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
    /**
     * Passes the fragment and true to the parent BaseContainerFragment, which must be the parent's
     * type for the cast to succeed.
     */
    private void replaceSlideFragment(Fragment fragment){
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragment(fragment, true);
    }
    private void replaceSlideFragmentTag(Fragment fragment, String tag){
        ((BaseContainerFragment)getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
    }
}
