/*
 * Plays the video whose address arrives in the "videourl" extra, in a square VideoView as wide as
 * the screen, with standard media controls. A spinner from startProgressbar_new covers the wait
 * until the player reports it is prepared. The close button or the back key leaves with a
 * slide-out animation, and without a stored access key the user is sent to Login instead.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VideoViewerActivity extends Activity {

    private Context mContext;
    private SharedPreferences mPref = null;
    private String mID;
    private String mAccessKey;
    private Button mBtnSend;
    private Button mBtnClose;
    private Button mBtnBack;

    private WNHttpPost mHttpPost;
    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Bitmap myBitmap;

    private String mPath;

    private int mIVWidth;
    private int mIVHeight;

    private Uri mPhotoUri = null;

    private ProgressDialog mProgDlg = null;
    private Thread mThread = null;

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoview);
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Video View");
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;
        mHttpPost = new WNHttpPost(this);
        mPref = this.getSharedPreferences("com.jaldarix.selfiex", 0);

        mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);

        mBtnClose = (Button) findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(onButtonClick);
        mBtnClose.setVisibility(View.VISIBLE);

        // Only fields 0 and 1 of the comma-separated key, the member id and the access key, are
        // kept here.
        String sKey = WNUtility.getAccessKey(this);
        if (sKey == null) {
            Intent it = new Intent(mContext, Login.class);
            startActivity(it);
            finish();
        } else {
            String[] aUI = sKey.split(",");
            mID = aUI[0];
            mAccessKey = aUI[1];

            // Reads the current display size in pixels; on a screen 1080 pixels wide the view
            // below is laid out at 1080 by 1080, whatever the video's own shape.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Square view sized to the screen width
            mIVWidth = dm.widthPixels;
            mIVHeight = dm.widthPixels;

            String mPath = getIntent().getStringExtra("videourl");

            mVideoView = (VideoView) findViewById(R.id.videoview);
            mVideoView.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));

            String sVideo = mPath;
            // The spinner is shown before the URI is set and stays until onPrepared dismisses it,
            // the user cancels it or onStop clears it.
            startProgressbar_new();
            // The MediaController gives the view play, pause and seek controls.
            mVideoView.setMediaController(new MediaController(mContext));
            mVideoView.setVideoURI(Uri.parse(sVideo));

            // A view that is already playing is paused and rewound to the start before playback is
            // requested.
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.pause();
                mVideoView.seekTo(0);
            }

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    stopProgressbar();
                }
            });

            mVideoView.setOnCompletionListener(mComplete);
            // Playback is requested at once; VideoView begins playing when the media is prepared.
            mVideoView.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the loading spinner if the activity stops before the video is prepared.
        stopProgressbar();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    MediaPlayer.OnCompletionListener mComplete = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
        }
    };

    @Override
    public void onBackPressed() {
        // After the default back handling, finish plus the slide-out animation gives the exit
        // transition.
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Close takes the same path as the back key.
                case R.id.btnClose:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Shows at most one cancellable spinner. Cancelling interrupts mThread if it is alive and
     * clears mProgDlg, so another spinner can be created.
     */
    public void startProgressbar() {
        if (mProgDlg == null) {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);

            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mThread != null && mThread.isAlive())
                        mThread.interrupt();
                    mProgDlg = null;
                }
            });
            mProgDlg.show();
        }
    }

    /**
     * Same spinner as startProgressbar, but cancelling only interrupts mThread and keeps mProgDlg
     * set. A later stopProgressbar from onPrepared or onStop therefore still dismisses and clears
     * it, and until then no new spinner is created.
     */
    public void startProgressbar_new() {
        if (mProgDlg == null) {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);

            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mThread != null && mThread.isAlive())
                        mThread.interrupt();
                }
            });
            mProgDlg.show();
        }
    }

    /**
     * Does nothing when no spinner is held, so onPrepared and onStop can both call it.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }
}
