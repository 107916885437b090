/*
 * Shows one reaction video from the server and lets the viewer replay it, open a chat with its
 * sender, block that sender, or share it. onCreate reads the intent extras and the stored access
 * key, wires the buttons, and calls reactionView. The request's callback fills mProfileMap, then
 * on the UI thread sets the title, loads the still image and starts playback. All three server
 * requests share one WNHttpPost, one parameter map and the mRet/mErrMsg result fields; each
 * request first swaps in its own completion listener. Sharing to Facebook or Instagram needs a
 * local copy of the video, which DownloadFileAsync writes and records in mShareVideoPath before
 * the share intent is built.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactionView extends Activity  {
	// View
	private Button mBtnClose2, mBtnChat, mBtnBlock, mBtnPlay, mBtnShare;
	private ImageView mImgSelfie;
	private VideoView mVideoView;
	
	CountDownTimer timer = null;
	
	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnClose;
	
	// Global Data	
	private String mID = "";
	/**
	 * Second comma-separated part of the stored access key. Together with mID, the first part, it
	 * is passed to every mHttpPost.connect call.
	 */
	private String mAccessKey = null;
	/**
	 * Member id of the other user, taken from the "fid" extra. It is sent as mem_id when loading
	 * the reaction, creating a chat and blocking.
	 */
	private String mFID = "";
	private String mName = "";
	private String mCmt = "";
	/**
	 * Set from chat_id only after chat creation returns code 0, then handed to SelfieTalk.
	 */
	private String mCID; // chat_id
	/**
	 * Starts as the "reaction_id" extra and is replaced by the server's value once the reaction
	 * loads. It forms the public share link.
	 */
	private String mReactionID = null;
	/**
	 * Empty until onReactionViewComplete succeeds; it then holds the decoded video URL used for
	 * playback and for downloading.
	 */
	private String mReactionVideo = "";
	private String mCheckBlock = null;
	final String MSG_TYPE_TEXT = "0";
	
	private int mIVHeight;
	private int mIVWidth;

	/**
	 * A single instance carries every request. Each request method sets its listener before
	 * connect, so a result goes to whichever listener was set last.
	 */
	private WNHttpPost mHttpPost;
	private Activity mContext = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private HashMap<String, String> mFileParam = new HashMap<String, String>();
	/**
	 * Decoded fields of the reaction_view response, keyed by name, reaction_id, reaction_video,
	 * reaction_image, reaction_ticket and secret_album. The UI runnable reads them.
	 */
	private HashMap<String, String> mProfileMap = new HashMap<String, String>();
	/**
	 * Outcome of the most recent request. Each request method resets it to false before connect,
	 * and the completion runnable reads it.
	 */
	private boolean mRet = false;
	private String mErrMsg;
	/**
	 * Null means no spinner is showing, which lets startProgressbar ignore repeat calls.
	 */
	private ProgressDialog mProgDlg = null;
	/**
	 * Local path of the downloaded video. It is reset to null whenever a download starts and set
	 * only after the file is fully written.
	 */
	private String mShareVideoPath = null;
	
	/**
	 * Without a stored access key this only starts Login and builds no views. Otherwise it wires
	 * every button and begins loading the reaction.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reactionview);
		
	    // Obtain the shared Tracker instance.
	    ApplicationController application = (ApplicationController) getApplication();
	    Tracker t = application.getTracker(ApplicationController.TrackerName.APP_TRACKER);
	    t.setScreenName("ReactionView");
	    t.send(new HitBuilders.AppViewBuilder().build());
		 
	    Intent i = getIntent();
	    if(i.hasExtra("fid"))
    	{
			mFID = i.getStringExtra("fid");
    	}
	    if(i.hasExtra("reaction_id"))
    	{
	    	mReactionID = i.getStringExtra("reaction_id"); 
    	}
	    if(i.hasExtra("name"))
	    {
	    	mName = i.getStringExtra("name"); 
	    }
	    
		mContext = this;
		mHttpPost = new WNHttpPost(this);
		
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		mPref.edit();
		
		String sKey;
		sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			// forward to Login
			Intent login = new Intent(mContext, Login.class);
	    	startActivity(login);
		} else {
			// exist key
			String [] parts = sKey.split(",");
			mID = parts[0];
			mAccessKey = parts[1];

			DisplayMetrics dm = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
			mLayTitle.setVisibility(View.VISIBLE);
			mTxtTitle = (TextView)findViewById(R.id.title);
			// The title first uses the name from the intent. onReactionViewComplete overwrites it
			// with the server's name.
			mName = String.format(getString(R.string.reaction_view_title), mName);
			mTxtTitle.setText(mName);
			mBtnClose = (Button)findViewById(R.id.btnClose);
			// The layout has two close buttons. Only btnClose2 is shown and given the listener.
			mBtnClose.setVisibility(View.INVISIBLE);
			mBtnClose2 = (Button) findViewById(R.id.btnClose2);
			mBtnClose2.setVisibility(View.VISIBLE);
			mBtnClose2.setOnClickListener(onButtonClick);
	
			mImgSelfie = (ImageView) findViewById(R.id.imgSelfie);
			mVideoView = (VideoView) findViewById(R.id.videoview);
			mBtnPlay = (Button) findViewById(R.id.btnPlay);
			mBtnPlay.setOnClickListener(onButtonClick);
			mBtnChat = (Button) findViewById(R.id.btnChat);
			mBtnChat.setOnClickListener(onButtonClick);
			mBtnShare = (Button) findViewById(R.id.btnShare);
			mBtnShare.setOnClickListener(onButtonClick);
			mBtnBlock = (Button) findViewById(R.id.btnBlock);
			mBtnBlock.setOnClickListener(onButtonClick);
			
			// The spinner stays up through the request. It is dismissed by the completion
			// runnable, or later by the video's onPrepared.
			startProgressbar();
			reactionView();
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
		// Dismissing the spinner here means no dialog stays attached to a stopped activity.
		stopProgressbar();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
       	finish();
       	overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
    }
	
	/**
	 * One listener serves every button and dispatches on the view id.
	 */
	View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnClose2:
				onBackPressed();
				break;
			case R.id.btnShare:
				displayPhotoMenu();
				break;
			case R.id.btnChat:
				// The spinner is dismissed in onStartChatComplete, on both success and failure.
				startProgressbar();
				startChat();
				break;
			case R.id.btnBlock:		
				// Only a confirmation is shown here; the block request is sent only from the
				// dialog's yes button.
				showAlert(getString(R.string.global_block_this_user), false);

				break;
			case R.id.btnPlay:
				// The action buttons are hidden while the video plays, and the completion listener
				// below restores them.
				mBtnPlay.setVisibility (View.GONE);				
				mBtnChat.setVisibility (View.GONE);
				mBtnShare.setVisibility (View.GONE);
				mBtnBlock.setVisibility (View.GONE);
				
				startProgressbar();
				
				mVideoView.setVisibility(View.VISIBLE);
				mImgSelfie.setVisibility(View.GONE);
				mVideoView.setVideoURI(Uri.parse(mReactionVideo));
				
				// If an earlier run is still playing, it is paused and rewound to the start before
				// a new start.
				if(mVideoView != null && mVideoView.isPlaying())
			    {
			        mVideoView.pause();
			        mVideoView.seekTo(0);
			    }
				
				// The spinner shown above is dismissed once the player has buffered enough to
				// begin.
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		        {
		            @Override
		            public void onPrepared(MediaPlayer mp)
		            {			            	
		            	stopProgressbar();
		            }
		        });
				
				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			        {
			            @Override
			            public void onCompletion(MediaPlayer mp)
			            {		            	
			            	mVideoView.setVisibility(View.GONE);
							mImgSelfie.setVisibility(View.VISIBLE);
							mBtnPlay.setVisibility (View.VISIBLE);			            	
			            	mBtnChat.setVisibility (View.VISIBLE);
							mBtnShare.setVisibility (View.VISIBLE);
							mBtnBlock.setVisibility (View.VISIBLE);	
			            }
			        });
				
				mVideoView.start();		
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Posts mem_id to the chat creation endpoint; onStartChatComplete handles the response. The
	 * value returned is whatever mRet holds right after connect.
	 */
	private boolean startChat() {
		mHttpPost.setOnLoadCompleteListener(onStartChatComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("mem_id", mFID); // string
		
		mHttpPost.connect(mID, mAccessKey, "https://api.server.example/chat/create", mPostParam);
		
		return mRet;			
	}
	
/**
 * Posts mem_id to the blocking endpoint; onBlockUserComplete handles the response and shows the
 * result as a toast.
 */
private boolean blockUser() {
		
		
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		
		mPostParam.put("mem_id", mFID); // string
		
		mHttpPost.connect(mID, mAccessKey, "https://api.server.example/blocking/regist", mPostParam);
		
		return mRet;			
	}

/**
 * The negative button carries the "yes" label and starts the block request; the positive button
 * carries "no" and only closes the dialog.
 */
private void showAlert(String message, boolean exit) {
	
	
	CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
	builder.setMessage(message);
	builder.setNegativeButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
			startProgressbar();
			blockUser();
			
			
		}
	});
	
	builder.setPositiveButton(getString(R.string.global_no), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {			
			dialog.dismiss();
		}
	});

	builder.create().show();
}

	
	/**
	 * A download with only the URL starts at once, so the file may be ready before a choice is
	 * made. With no second argument, onPostExecute shares nothing. Menu choices are matched by
	 * their label text.
	 */
	private void displayPhotoMenu() {
		
		new DownloadFileAsync().execute(mReactionVideo);
    	
		final ArrayList<String> menuList = new ArrayList<String>();
        menuList.add( getString(R.string.profile_settings_facebook) );
        menuList.add( getString(R.string.profile_settings_twitter) );
        menuList.add( getString(R.string.profile_settings_instagram) );
        menuList.add( getString(R.string.profile_settings_link) );
        menuList.add( getString(R.string.profile_settings_cancel) );
        final String[] dialog_list = menuList.toArray(new String[menuList.size()]);
        	
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String dw = dialog_list[which];
					
				if (dw.equals(getString(R.string.profile_settings_facebook))) {
					// If no local copy exists yet, a second download is started carrying the
					// label, and onPostExecute calls FacebookShare when it finishes. Note that
					// onPreExecute clears mShareVideoPath.
					if (mShareVideoPath == null) {
						new DownloadFileAsync().execute(mReactionVideo, dw);
					} else {
						FacebookShare();
					}
				}else if (dw.equals(getString(R.string.profile_settings_twitter))){
					// Twitter receives only text and a link, so no download is needed.
					TwitterShare();
				}else if (dw.equals(getString(R.string.profile_settings_instagram))){
					if (mShareVideoPath == null) {
						new DownloadFileAsync().execute(mReactionVideo, dw);
					} else {
						InstagramShare();
					}
				}else if (dw.equals(getString(R.string.profile_settings_link))){
					// Copies the public share link to the clipboard instead of launching another
					// app.
					String url = "http://www.share.example/rv/" + mReactionID;
					
					ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(url);
					Toast.makeText(mContext, getString(R.string.clipboard_success), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		}).create();
		
		dialog.show();
	}
	
	/**
	 * Sends the share message and link as plain text. If a Twitter package is among the handlers,
	 * the intent is pinned to it; otherwise it stays implicit and the system chooses a handler.
	 */
	private void TwitterShare() {
		String message = getString(R.string.reaction_share);
		String url = "http://www.share.example/rv/" + mReactionID;
		
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + url);
        intent.setType("text/plain");
        
        boolean AppFound = false;
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
        {
        	if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android"))
        	{
        		intent.setPackage(info.activityInfo.packageName);
        		AppFound = true;
        		break;
        	}
        }
        
        startActivity(intent);  	
	}
	
	/**
	 * Shares the downloaded file as a file URI with a video MIME type. The intent is pinned to an
	 * Instagram package when one is found among the handlers.
	 */
	private void InstagramShare() {
		
		File media = new File(mShareVideoPath);
        Uri uri = Uri.fromFile(media);
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        
        boolean AppFound = false;
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
        {
        	if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android"))
        	{
        		intent.setPackage(info.activityInfo.packageName);
        		AppFound = true;
        		break;
        	}
        }
		
		startActivity(intent);  
	}
	
	private void FacebookShare() {
		
			
		// Registering the downloaded file in MediaStore yields a content URI, which is what the
		// share intent attaches.
		ContentValues content = new ContentValues(4);
	    content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
	              System.currentTimeMillis() / 1000);
	    content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	    content.put(MediaStore.Video.Media.DATA, mShareVideoPath);
	    ContentResolver resolver = getBaseContext().getContentResolver();
	    Uri uri = resolver
	            .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);

		
	    String message = getString(R.string.reaction_share);
	    String url = "http://www.share.example/rv/" + mReactionID;
	    
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        
        intent.putExtra(Intent.EXTRA_SUBJECT, message);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        
        boolean fbAppFound = false;
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfoList)
        {
        	if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
        	{
        		intent.setPackage(info.activityInfo.packageName);
        		fbAppFound = true;
        		break;
        	}
        }
        
        // With no Facebook app installed, the video intent is replaced by a browser view of the
        // web sharer that carries only the link.
        if (!fbAppFound)
        {
        	String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
        }
        
		startActivity(intent);  	
	}
	
			
	/**
	 * Code 0 stores chat_id and sets mRet. Any other code decodes the server's msg. A malformed
	 * response leaves mRet false and mErrMsg null, so the generic error string is shown.
	 */
	WNHttpPost.OnLoadCompleted onStartChatComplete = new WNHttpPost.OnLoadCompleted() {

		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mCID = json.getString("chat_id");
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				mErrMsg = result;
			}

			// UI work is posted to the main thread because this callback may run on another
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {                
						Intent intent = new Intent(mContext, SelfieTalk.class);
						intent.putExtra("chat_id",mCID);
						startActivity(intent);
		        		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
					}
				}
			});

		}
	};
	
	
	
	/**
	 * Same parsing as chat creation, except success only shows the blocked toast. It reports
	 * success only when the server returns code 0.
	 */
	WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
		
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {	
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.global_blocked), Toast.LENGTH_SHORT).show();
						
					}
				}
			});
		}
	};
	
	/**
	 * Posts mem_id and reaction_id; onReactionViewComplete parses the reply and starts playback.
	 */
	private boolean reactionView() {		
		
		mHttpPost.setOnLoadCompleteListener(onReactionViewComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("mem_id", mFID); // string
		mPostParam.put("reaction_id", mReactionID); // string
		
		mHttpPost.connect(mID, mAccessKey, "https://api.server.example/video/reaction_view", mPostParam);
		
		return mRet;	
	}
	
	WNHttpPost.OnLoadCompleted onReactionViewComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						// Each field below is read with getString or getInt, which throw for a
						// missing key, so one absent field aborts the whole parse and leaves mRet
						// false.
						json = json.getJSONObject("reaction_view");
		
						String sName = json.getString("name");
						// The server sends a literal "null" string for empty values. These become
						// "" here, or "N" for secret_album.
						if (!sName.equals("null"))
							sName = URLDecoder.decode(sName);
						else
							sName = "";
						mProfileMap.put("name", sName);
		
						String sMemID = json.getString("mem_id");
						
						String sKIND = json.getString("kind");
						if (!sKIND.equals("null"))
							sKIND = URLDecoder.decode(sKIND);
						
						String sPRESENT = json.getString("present");
						if (!sPRESENT.equals("null"))
							sPRESENT = URLDecoder.decode(sPRESENT);
						
						String sReactionId = json.getString("reaction_id");
						if (!sReactionId.equals("null"))
							sReactionId = URLDecoder.decode(sReactionId);
						else
							sReactionId= "";
						mProfileMap.put("reaction_id", sReactionId);
						
						String sReactionVideo = json.getString("video");
						if (!sReactionVideo.equals("null"))
							sReactionVideo = URLDecoder.decode(sReactionVideo);
						else
							sReactionVideo = "";
						mProfileMap.put("reaction_video", sReactionVideo);
		
						String sReactionImage = json.getString("image");
						if (!sReactionImage.equals("null"))
							sReactionImage = URLDecoder.decode(sReactionImage);
						else
							sReactionImage = "";
						mProfileMap.put("reaction_image", sReactionImage);
						
						// The ticket count is read as an int and stored as text; for example, 3
						// becomes "3".
						int sReactionTicket = json.getInt("ticket");
						String sTICKET = String.valueOf(sReactionTicket);
						mProfileMap.put("reaction_ticket", sTICKET);
					
						String sSecretAlbum = json.getString("secret_album");
						if (!sSecretAlbum.equals("null"))
							sSecretAlbum = URLDecoder.decode(sSecretAlbum);
						else
							sSecretAlbum = "N";
						mProfileMap.put("secret_album", sSecretAlbum);	
						
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				mRet = false;
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if (!mRet) {
						if (mErrMsg == null)
							mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {

						// These values are applied on the UI thread only after a fully successful
						// parse.
						mReactionID = mProfileMap.get("reaction_id");
						String sReactionVideo = mProfileMap.get("reaction_video");
						String sName = String.format(ReactionView.this.getString(R.string.reaction_view_title), mProfileMap.get("name"));
						mTxtTitle.setText(sName);
					
						mReactionVideo = sReactionVideo;
						
						String simg = null;
						simg = mProfileMap.get("reaction_image");
						
						// The image is loaded only when a non-empty URL arrived; otherwise the
						// view keeps its previous content.
						if (simg != null && !simg.equals("null") && simg.length() > 0)
						{
							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.loading350) // default
									.cacheOnDisc(true)
									.build();
							ImageLoader.getInstance().displayImage(simg, mImgSelfie, options);
						}
							
						// Playback starts automatically after loading, following the same steps as
						// the play button.
						startProgressbar();
						
						mVideoView.setVisibility(View.VISIBLE);
						mImgSelfie.setVisibility(View.GONE);
						mVideoView.setVideoURI(Uri.parse(mReactionVideo));
						
						if(mVideoView != null && mVideoView.isPlaying())
					    {
					        mVideoView.pause();
					        mVideoView.seekTo(0);
					    }
						
						mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				        {
				            @Override
				            public void onPrepared(MediaPlayer mp)
				            {			            	
				            	stopProgressbar();
				            }
				        });
						
						mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					        {
					            @Override
					            public void onCompletion(MediaPlayer mp)
					            {		            	
					            	mVideoView.setVisibility(View.GONE);
									mImgSelfie.setVisibility(View.VISIBLE);
									mBtnPlay.setVisibility (View.VISIBLE);			            	
					            	mBtnChat.setVisibility (View.VISIBLE);
									mBtnShare.setVisibility (View.VISIBLE);
									mBtnBlock.setVisibility (View.VISIBLE);	
					            }
					        });
						
						mVideoView.start();
					}
				}
			});
		}
	};
	
			
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Calling this again while a spinner is up does nothing. Cancelling by the user clears
	 * mProgDlg so the next call creates a new dialog, and interrupts mThread if it is alive.
	 */
	public void startProgressbar() {
		if (mProgDlg != null) {
			return;
		}
		mProgDlg = new ProgressDialog(this, R.style.MyTheme);
		mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgDlg.setMessage(getString(R.string.global_wait));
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
	
	/**
	 * Safe to call when no spinner exists; it only dismisses and clears a showing one.
	 */
	private void stopProgressbar() {
        if (mProgDlg != null) {
        	mProgDlg.dismiss();
        	mProgDlg = null;
        }
	}
	
	/**
	 * The first argument is the video URL. The optional second argument is the chosen menu label,
	 * which is returned so onPostExecute knows which share to run.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mShareVideoPath = null;
	        startProgressbar();
	    }
	    
	    @Override
	    protected String doInBackground(String... urls) {
	        try {
	        	String VideoURL = urls[0];

	        	URL url = new URL(VideoURL); 
	            // The file name is the text after the last slash. For example, ".../v/abc.mp4" is
	            // written as "abc.mp4" under WNUtility.THUMBNAIL_DIR.
	            String fileName = VideoURL.substring(VideoURL.lastIndexOf('/') + 1);
	            String path = WNUtility.THUMBNAIL_DIR + File.separator + fileName;
	            WNUtility.log("async=" + path);
	           
	            URLConnection ucon = url.openConnection();
		        // Each read may wait up to 5 seconds; connecting may take up to 30 seconds.
		        ucon.setReadTimeout(5000);
		        ucon.setConnectTimeout(30000);
		       
		        InputStream is = ucon.getInputStream();
		        BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
		        FileOutputStream outStream = null;
		        try {
		        outStream = new FileOutputStream(path);
		        byte[] buff = new byte[5 * 1024];
		       
		        //Read bytes (and store them) until there is nothing more to read(-1)
		        int len;
		        // Copies in 5 KB chunks until read returns -1 at end of stream.
		        while ((len = inStream.read(buff)) != -1)
		        {
		            outStream.write(buff,0,len);
		        }
		       
		        //clean up
		        outStream.flush();
		        outStream.close();
		        inStream.close();
		        } finally {
		        	// Runs on both the normal and the exception path, so the streams are released
		        	// even when the copy fails partway.
		        	WNUtility.closeQuietly(outStream);
		        	WNUtility.closeQuietly(inStream);
		        }
		        // Set only after a complete copy. Any exception is swallowed and leaves the path
		        // null.
		        mShareVideoPath = path;
	        } catch (Exception e) {}
	            // The label is returned whether or not the download succeeded; onPostExecute
	            // checks mShareVideoPath to tell the two cases apart.
	            return urls.length > 1 ? urls[1] : null;
	    }
	    
	    @Override
	    protected void onPostExecute(String unused) {
	    		stopProgressbar();
	    		// An error is shown only when a share was requested and no file was written; a
	    		// failed prefetch with no label stays silent.
	    		if (unused != null && mShareVideoPath == null) {
	    			Toast.makeText(mContext, getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
	    		} else if (getString(R.string.profile_settings_facebook).equals(unused)) {
	    			FacebookShare();
	    		} else if (getString(R.string.profile_settings_instagram).equals(unused)) {
	    			InstagramShare();
	    		}
	    }

	}
	
}
