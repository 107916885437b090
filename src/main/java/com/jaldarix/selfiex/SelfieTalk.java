/*
 * Runs a one-to-one chat screen: on start it fills the list from the messages stored in the local
 * chat_room table, then asks the chat server for newer ones and appends them to mArticle, which
 * ArticleAdapter draws as text, photo, location or leave-notice rows. Outgoing text is added to
 * the list at once and then sent over HTTP, or by SocketThread when mIsUseSocket is set; the
 * server's message id is written back into that row, and the message is passed to
 * WNUtility.insertChatMsg. Several requests share mRet and mErrMsg: the request method clears
 * them, the matching callback fills them, and a runOnUiThread step shows a toast or updates the
 * list. The shared preference flag b_msg_update queues one more server read when a read is already
 * running or has failed, and onResume or the end of a read consumes it. The attach menu also
 * drives follow, block, location sending, clearing and leaving the chat, plus a swap check that
 * leads into the camera and crop chains handled in onActivityResult.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.LocationSource;
import com.jaldarix.selfiex.helper.MessageDbAdapter;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All row state lives in mArticle, and the adapter reads that same list object, so any change to
 * mArticle must be followed by notifyDataSetChanged on the UI thread before the ListView shows it.
 */
public class SelfieTalk extends Activity {

    /**
     * Monitor for the send-reply path: the wrapper built in sendMyMsg and onSendMyMsgComplete hold
     * it while they set and read the mMyMsg* fields, and onEmptyMsgComplete holds it too, so those
     * steps do not interleave. Because it is a string literal, it is the same interned object
     * wherever the text msg_lock is locked.
     */
    private static String CHAT_MSG_LOCK = "msg_lock";
	
	private Context mContext;
	/**
	 * Chat id of the open chat, taken from the chat_id intent extra; onNewIntent replaces it when
	 * another chat arrives, and every server call and local query here is keyed by it.
	 */
	private String mCID; 
	/**
	 * Own member id, the part before the comma of the stored access key; rows whose sender id
	 * equals it are drawn as own messages and skipped by getLatestMsgID.
	 */
	private String mID; 
	
	/**
	 * Backing list of rows; ArticleAdapter keeps the same list object, so adding or removing here
	 * is what the ListView shows after notifyDataSetChanged.
	 */
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private ListView mListArticle;
	
	/**
	 * Banner announcing a message that arrived while the user was scrolled up; tapping it, or
	 * scrolling until the last row is visible, hides it.
	 */
	private TextView mTxtNewMsg;
	private EmojiconEditText mEdtPost;

	/**
	 * Message type codes as the server sends them in the type field; getView and displayNewMsgView
	 * compare against the same literal strings, and type 6 rows render as a leave notice.
	 */
	final String MSG_TYPE_TEXT = "0";
	final String MSG_TYPE_PHOTO = "1";
	final String MSG_TYPE_LOCATION = "2";
	final String MSG_TYPE_NEW_ATTENDER = "5";
	final String MSG_TYPE_LEAVE = "6";
	
	private final int EXCHANGE_PHOTO_NONE = 1;
	private int mExchangeMode = EXCHANGE_PHOTO_NONE;
	
	private final boolean MSG_SPEED_UP = true;
	private final boolean SOCKET_LOCAL_TEST = false;
    private final boolean SOCKET_LOAD_TEST = false;
	
	/**
	 * Read modes and request codes. readMessage stores its mode in mReadMode for
	 * onReadMessageCompleted; the camera, gallery, crop and swap codes come back to
	 * onActivityResult; the values 22 and 23 are also the background modes that changePicSize
	 * checks.
	 */
	private final int MODE_PERSON_ADD = 0; 
    private final int MODE_MSG_GET_ALL = 1; 
    private final int MODE_MSG_GET_NEW = 2; 
    private final int MODE_MSG_GET_REFRESH = 3;
    private final int MODE_MSG_GET_NEW_EXCEPT_ME = 4;
	private final int MODE_ATTENDER_LIST = 10;
	private final int MODE_MSG_DEL_EMPTY = 11;
	private final int MODE_MSG_DEL_QUIT = 12;
	private final int MODE_ATTACH_FROM_CAMERA = 20;
	private final int MODE_ATTACH_FROM_GALLERY = 21;
	private final int MODE_SET_BG_FROM_GALLERY = 22;
	private final int MODE_SET_BG_FROM_CAMERA = 23;
	private final int MODE_IMAGE_FROM_CAMERA = 30;
	private final int MODE_IMAGE_FROM_GALLERY = 31;
	private final int MODE_IMAGE_CROP = 32;
	private final int MODE_CAMERA_CROP = 33;
	private final int MODE_LOAD_MAP = 40;
	private final int CALL_SUB_MENU = 41;
	private final int CALL_SAFE_POPUP = 42;
	private final int CALL_REPUTATION = 43;
	private final int MODE_SEND_MY_PHOTO = 44;
	private final int SELECT_REPORT = 45;
	private final int SELECT_ATTENDER_FOR_BLOCK = 46;
	private final int SELECT_ATTENDER_FOR_REPORT = 47;
	private final int SELFIESWAP_FROM_CAMERA = 50;
	private final int PHOTO_FROM_CAMERA = 51;
	private final int PHOTO_FROM_GALLERY = 52;
	private final int CROP_FROM_CAMERA = 53;
	private final int SELFIESWAP_CROP_FROM_CAMERA = 54;
	private final int SELFIESWAPACCEPT_FROM_CAMERA = 55;
	private final int SELFIESWAPACCEPT_CROP_FROM_CAMERA = 56;
	
	/**
	 * Last background thread started by emptyMsgFromDB; cancelling a progress dialog interrupts it
	 * while it is still alive.
	 */
	private Thread mThread = null;
	
	private String mChatName = "Selfie X";
    
	private InputMethodManager mIme = null;
	private ProgressDialog mProgDlg = null;
	/**
	 * Shared success flag: a request method sets it false, its callback sets it true on code 0,
	 * and the callback's UI step reads it. A second request started before the first reply arrives
	 * resets the flag for both.
	 */
	private boolean mRet = true;
	
	private SharedPreferences mPref = null;
	
	/**
	 * Error text of the current request: the server's URL-decoded msg field or the raw failure
	 * result. null makes the UI step fall back to global_occur_error.
	 */
	private String mErrMsg = null;
	/**
	 * Member id of the other chat member, read from the channel info in onCreate; follow, block
	 * and swap requests send it as mem_id, and the swap screens get it as fid.
	 */
	private String mFID = "";
	
	private WNImageDownloader mImgDownloader = new WNImageDownloader();
	private WNImageDownloaderRounded mImgDownloaderRounded = new WNImageDownloaderRounded();
	
	/**
	 * Highest message id seen, kept as a decimal string, with "0" meaning none. readMessageFromDB
	 * resets and recomputes it, and each later reply raises it only when its own id is larger.
	 */
	private String mLatestMID = "0";
	private WNUtility mWNU = new WNUtility();
	/**
	 * Stays true while local inserts succeed; the first failed insert sets it false, which stops
	 * further inserts and makes a read close its transaction with stopTransaction(false).
	 * readMessageFromDB and emptyMsgFromDB set it true again.
	 */
	private boolean mDBRet = true;
	private MessageDbAdapter mDbHelper = null;

	/**
	 * Uri of the image in flight between activity results: the camera output file, the picked
	 * gallery item or the crop copy. The crop cases read it back, so it must not change between a
	 * request and its result.
	 */
	private Uri mPhotoUri = null;
	private int mCurrentAttach = -1;
	
	private File mFilePhoto = null;
	
	/**
	 * Row of the failed message whose not-sent icon was tapped; onMenuClick resends or drops that
	 * row.
	 */
	private Integer mMsgIndex = 0;
	private String mMsgContent = "";
	
	/**
	 * Row picked by a long press, or -1 when none; deleteMsg uses it and sets it back to -1
	 * afterwards.
	 */
	private int mMsgSelected = -1;
	
	private String mChatBGPath = null;
	
	private ArrayList<Integer> mSearchList = new ArrayList<Integer>();
	private int mSearchPos = 0;
	
	/**
	 * Chooses the transport in addMyMsg: SocketThread when true, sendMyMsg over HTTP when false.
	 */
	private boolean mIsUseSocket = false;
	
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mFileParam = new HashMap<String, String>();
    
    private String mChatTitle = "";
    
    private boolean mIsExchangable = false;
    
    private LocationSource.OnLocationChangedListener mLocListener = null;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private String mLocationCID = "";
    
	/**
	 * Outcome of onCallChatRoomComplete, kept apart from mRet; mPushErrMsg holds its error text
	 * for the toast.
	 */
	boolean mPushRet = false;
    String mPushErrMsg = null;
    /**
     * Type, sender name and text of the last message delivered through onCallChatRoomComplete.
     * displayNewMsgView shows them in the banner and then clears all three, and
     * onReadMessageCompleted treats any null among them as nothing to announce.
     */
    private String rcvType = null;
    private String rcvNick = null;
    private String rcvMsg = null;
    
    private ArrayList<String> mMissedMID = new ArrayList<String>();
    /**
     * True while readMessageFromDB runs or a readMessage request waits for its reply. While it is
     * set, readMessage only raises b_msg_update; both read callbacks clear it in their UI step.
     */
    private boolean mIsDownloadingOldMsg = false;
    
    private AbsListView.OnScrollListener OnListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The banner is hidden once scrolling stops with the last row visible.
			if (scrollState == SCROLL_STATE_IDLE) {
				if (view.getLastVisiblePosition() == (mListArticle.getCount()-1)) {
					mTxtNewMsg.setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
    
    /**
     * Handles the back, attach, send and banner controls. A send with empty text does nothing;
     * addMyMsg itself picks the transport, so both send branches make the same call.
     */
    private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.btnAttach:
				displayAttachMenu();
				break;
			case R.id.btnPost:
				String sMsg = mEdtPost.getText().toString();
				if (sMsg.length() > 0) {
					if (mIsUseSocket) {
						addMyMsg(sMsg);
					} else {
						addMyMsg(sMsg);
					}
					// The field is cleared only after addMyMsg has copied the text into a new row.
					mEdtPost.setText("");
				}
				break;
			case R.id.txtNew:
				mTxtNewMsg.setText("");
				mTxtNewMsg.setVisibility(View.GONE);
				break;
			default: break;
			}
			
		}
	};
	
	boolean mIsNeedCrop = true;
	
	/**
	 * Indexes follow the item order built in displayAttachMenu: 0 swap check, 1 follow, 2 send
	 * location, 3 refresh, 4 block, 5 clear records, 6 leave chat. Index 7, the cancel item,
	 * reaches the default case and only dismisses.
	 */
	private DialogInterface.OnClickListener onAttachClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				SelfieswapCheck();
				break;
			case 1:
				startProgressbar();
				addFollow();
				break;
			case 2:
				if (!WNUtility.isConnected(mContext)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.err_internet_no_connection),
							Toast.LENGTH_SHORT).show();
				} else {
					showLocationConfirm(
							getString(R.string.global_location_send_confirm),
							false);
				}
				break;
			case 3:
				// Refresh with an empty list reloads from the database and, through the second
				// argument of readMessageFromDB, asks the server for new messages once the load
				// succeeds; with rows present it asks the server directly, starting after the
				// latest id.
				if (mAdapter.getCount() < 1) {
					readMessageFromDB(mCID, true);
					break;
				}
				startProgressbar();
				readMessage(mCID, MODE_MSG_GET_NEW);
				break;
			case 4:
				startProgressbar();
				blockUser();
				break;
			case 5:
				// Clearing is refused when there are no rows. Otherwise the local rows are deleted
				// first, and emptyMsgFromDB calls emptyMsg only after that delete succeeds.
				if (mAdapter.getCount() < 1) {
					String sMsg = getString(R.string.chat_msg_no_list);
					Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
					break;
				}
				startProgressbar(0);
				emptyMsgFromDB(MODE_MSG_DEL_EMPTY);
				break;
			case 6:
				showConfirm(getString(R.string.chat_quit_confirm), false);
				break;
			default: break;
			}
			// Reached for every item, including those that started a request, so the menu closes
			// before any reply arrives.
			dialog.dismiss();
		}
	};
	
	/**
	 * Reply to blockUser: code 0 sets mRet; any other code keeps mRet false and keeps the decoded
	 * server message for the toast. A JSON error leaves mRet false and mErrMsg null, which shows
	 * the generic error text.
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
			
			// On success the toast reuses mErrMsg for the global_complete text, so mErrMsg no
			// longer holds an error after this step.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Reply to SelfieswapCheck. The three flags start as N, N and "0" and are replaced only when
	 * the reply carries swapped_check, so a code-0 reply without it is handled as "no selfie". On
	 * code 0 the server message is kept for the toasts of the swapped_check 1 and 2 cases.
	 */
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			String selfieswapCheckSelfie = "N";
			String selfieswapCheckPayment = "N";	
			String selfieswapCheck = "0";
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						if(json.has("swapped_check")){
							selfieswapCheckSelfie = json.getString("is_selfie");
							selfieswapCheckPayment = json.getString("is_payment");
							selfieswapCheck = json.getString("swapped_check");;
						}
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			final String bSelfieswapCheckSelfie = selfieswapCheckSelfie;
			final String bSelfieswapCheckPayment = selfieswapCheckPayment;
			final String bSelfieswapCheck = selfieswapCheck;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// Decision order: no selfie opens the alert leading to BottomCamera; selfie
					// without payment opens the purchase alert; with both Y, swapped_check 0
					// starts a swap and 1 or 2 only shows the server message. Example: is_selfie
					// Y, is_payment Y, swapped_check 0 and b_swapmessagedontshow_update false lead
					// to showSelfieswapAlert; with that preference true, SelfieswapStart runs at
					// once.
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						if(bSelfieswapCheckSelfie.equals("N")){
							String msg = getString(R.string.selfieswap_request_no_selfie);
							showSelfieswapNoSelfieAlert(msg, false);
						}else if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("N")){
							String msg = getString(R.string.selfieswap_request_no_payment);
							showSelfieswapNoPaymentAlert(msg, false);
						}else if(bSelfieswapCheckSelfie.equals("Y") && bSelfieswapCheckPayment.equals("Y")){
							if(bSelfieswapCheck.equals("1")){
								Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
							}else if(bSelfieswapCheck.equals("0")){
								
								boolean b_swapmessagedontshow_update = mPref.getBoolean("b_swapmessagedontshow_update", false);
								if(b_swapmessagedontshow_update){
									SelfieswapStart();
								}else{
									String msg = getString(R.string.selfieswap_request_alert);
									showSelfieswapAlert(msg, false);
								}
							}else if(bSelfieswapCheck.equals("2")){
								Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
	};
	
	/**
	 * Reply to addFollow; success shows nothing, and only a failure produces a toast with the
	 * server message or the generic error text.
	 */
	WNHttpPost.OnLoadCompleted onAddFollowComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						if (json.has("st_followers")) {
							json.getInt("st_followers");
						}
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
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
	/**
	 * Menu for a failed message: item 0 resends, item 1 deletes. A resend without a connection
	 * shows a toast and leaves the dialog and the row as they are. Otherwise the row at mMsgIndex
	 * is removed from the shown list for both items, and a resend appends the same text again as a
	 * new row at the end through addMyMsg.
	 */
	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ((which == 0) && (!WNUtility.isConnected(mContext))) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.err_internet_no_connection),
						Toast.LENGTH_SHORT).show();
			} else {
				// The text is read before the row is removed, because removal shifts every later
				// row down by one.
				String sMsg = mAdapter.getMsg(mMsgIndex);
				if (mArticle.remove(mArticle.get(mMsgIndex))) {
					mAdapter.notifyDataSetChanged();
				}
				
				WNUtility.log("List Count : "+mAdapter.getCount());
				WNUtility.log("Msg Index : "+String.valueOf(mMsgIndex));
				
				switch(which) {
					case 0: 
						addMyMsg(sMsg);
						break;
					default: break;
				}
				dialog.dismiss();
			}
		}
	};
	
	/**
	 * Handles one message delivered through WNSocket; only the first entry of msg_list is read.
	 * The row is appended unless its id equals the last row's id, is passed to insertChatMsg while
	 * mDBRet holds, and its type, sender and text are kept for the new-message banner.
	 */
	WNSocket.OnLoadCompleted onCallChatRoomComplete = new WNSocket.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						
						String sType = jArr.getJSONObject(0).getString("type");
						String sMID = jArr.getJSONObject(0).getString("msg_id");
						
						String sMsg = jArr.getJSONObject(0).getString("msg");
						// getString returns the text null for a JSON null, so each field is
						// compared with that string before decoding; a missing body becomes a
						// single space.
						if (!sMsg.equals("null")) {
							sMsg = URLDecoder.decode(sMsg, "UTF-8");
						} else {
							sMsg = " ";
						}
						
						ArrayList<String> listPhoto = new ArrayList<String>();
						ArrayList<String> listThumb = new ArrayList<String>();
						
						JSONArray aPhoto = jArr.getJSONObject(0).getJSONArray("image_list");
						for (int idx=0; idx<aPhoto.length(); idx++) {
							String sPhoto = aPhoto.getString(idx);
							if (!sPhoto.equals("null")) {
								sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
								listPhoto.add(sPhoto);
								
								// Each full photo URL also yields a thumbnail path through
								// WNUtility.convertPicPath with 200, so listPhoto and listThumb
								// stay index-aligned; getView shows the thumbnails and tags each
								// slot with the full URL at the same index.
								sPhoto = WNUtility.convertPicPath(sPhoto, 200);
								listThumb.add(sPhoto);
							}
						}
						
						ArrayList<String> listLoc = new ArrayList<String>();
						
						JSONObject loc = jArr.getJSONObject(0).getJSONObject("location");
						String sAddress = loc.getString("address");
						// A location row carries three entries in this order: decoded address,
						// latitude, longitude. getView shows entry 0 and the location click
						// handlers parse entries 1 and 2; a null address leaves the list empty.
						if (!sAddress.equals("null")) {
							sAddress = URLDecoder.decode(sAddress, "UTF-8");
							listLoc.add(sAddress);
							listLoc.add(loc.getString("latit"));
							listLoc.add(loc.getString("longit"));
						}
						
						String sTime = jArr.getJSONObject(0).getString("time");
						if (!sTime.equals("null")) {
							sTime = URLDecoder.decode(sTime, "UTF-8");
							sTime = WNUtility.getLocalFromGMT(mContext, sTime);
						} else {
							sTime = "";
						}
						
						JSONObject user = jArr.getJSONObject(0).getJSONObject("user");
						
						String sID = user.getString("mem_id");
						if (!sID.equals("null")) sID = URLDecoder.decode(sID, "UTF-8");
						
						String sFName = user.getString("first_name");
						if (!sFName.equals("null")) {
							sFName = URLDecoder.decode(sFName, "UTF-8");
						} else {
							sFName = "";
						}
						
						String sLName = user.getString("last_name");
						if (!sLName.equals("null")) {
							sLName = URLDecoder.decode(sLName, "UTF-8");
						} else {
							sLName = "";
						}
						
						String sNick = WNUtility.makeFullName(sFName, sLName);
						
						String sImg = user.getString("image").toString();
						if (!sImg.equals("null")) sImg = URLDecoder.decode(sImg, "UTF-8");
						
						final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
						
						String no = null;
						int cnt = mAdapter.getCount();
						if (cnt > 0) no = mAdapter.getMId(mAdapter.getCount()-1);
						
						// Skip a message that is already the last one in the list
						if ((cnt <= 0) || (no == null) || (no.equals("null")) || (!sMID.equals(no))) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mArticle.add(item);
									mAdapter.notifyDataSetChanged();
								}
							});

							if (mDBRet) {
								if (!WNUtility.insertChatMsg(mContext, sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, mCID)) {
									mDBRet = false;
								}
							}
							
							// mLatestMID only grows, and only when at least two rows exist: ids
							// are compared as integers, so a last row with id 105 raises a stored
							// "99" to "105", while a last id of 80 leaves it unchanged.
							cnt = mAdapter.getCount();
							
							if (cnt > 1) {
								String prevMid = mAdapter.getMId(cnt-1);
								if (prevMid != null){
									int mid = Integer.valueOf(prevMid);
									if (mid > Integer.valueOf(mLatestMID)) mLatestMID = ""+mid;
								}
							}
						}

						rcvType = sType;
						rcvNick = sNick;
						rcvMsg = sMsg;
						
						mPushRet = true;
					} else {
						mPushErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mPushErrMsg = result;
			}
			
			// The UI step ends the read state. On failure it raises b_msg_update so the next
			// onResume or read completion reads again. On success the banner appears when the last
			// visible row is more than two above the end, for example 20 rows with row 16 last
			// visible, since 16 < 18; otherwise the banner is hidden.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsDownloadingOldMsg = false;
					stopProgressbar();
	
					if (!mPushRet) {
						if (mPushErrMsg != null) {
							Toast.makeText(getApplicationContext(), mPushErrMsg, Toast.LENGTH_SHORT).show();
						}
						
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_msg_update", true);
						editor.commit();
					} else {
						int lastPos = mListArticle.getLastVisiblePosition();
						int listCnt = mListArticle.getCount();
						if (lastPos < listCnt-2) {
							displayNewMsgView();
						} else if (mTxtNewMsg.getVisibility() != View.GONE) {
							mTxtNewMsg.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};
	
	/**
	 * Reply to readOneMessage, which runs after a photo or location was sent. The single returned
	 * message is appended, passed to insertChatMsg while mDBRet holds, and may raise mLatestMID.
	 * Only the fields of its own type are read: contents for text, image_list for photo, location
	 * for location.
	 */
	WNHttpPost.OnLoadCompleted onReadOneMessageComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						String sType = jArr.getJSONObject(0).getString("type");
						String sMID = jArr.getJSONObject(0).getString("msg_id");
						
						JSONObject user = jArr.getJSONObject(0).getJSONObject("user");
						String sID = user.getString("mem_id");
						if (!sID.equals("null")) sID = URLDecoder.decode(sID, "UTF-8");
						
						String sName = user.getString("name");
						if (!sName.equals("null")) {
							sName = URLDecoder.decode(sName, "UTF-8");
						} else {
							sName = "";
						}
						final String sNick = sName;
						
						String sImg = user.getString("image");
						if (!sImg.equals("null")) sImg = URLDecoder.decode(sImg, "UTF-8");
						
						String sMsg = "";
						if (sType.equals(MSG_TYPE_TEXT)) {
							sMsg = jArr.getJSONObject(0).getString("contents");
							if (!sMsg.equals("null")) {
								sMsg = URLDecoder.decode(sMsg, "UTF-8");
							} else {
								sMsg = " ";
							}
						}
						
						ArrayList<String> listPhoto = new ArrayList<String>();
						ArrayList<String> listThumb = new ArrayList<String>();
						
						if (sType.equals(MSG_TYPE_PHOTO)) {
							JSONArray aPhoto = jArr.getJSONObject(0).getJSONArray("image_list");
							for (int idx=0; idx<aPhoto.length(); idx++) {
								String sPhoto = aPhoto.getString(idx);
								if (!sPhoto.equals("null")) {
									sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
									listPhoto.add(sPhoto);
									
									sPhoto = WNUtility.convertPicPath(sPhoto, 200);
									listThumb.add(sPhoto);
								}
							}
						}
						
						ArrayList<String> listLoc = new ArrayList<String>();
						
						if (sType.equals(MSG_TYPE_LOCATION)) {
							JSONObject loc = jArr.getJSONObject(0).getJSONObject("location");
							String sAddress = loc.getString("address");
							if (!sAddress.equals("null")) {
								sAddress = URLDecoder.decode(sAddress, "UTF-8");
								listLoc.add(sAddress);
								listLoc.add(loc.getString("latit"));
								listLoc.add(loc.getString("longit"));
							}
						}
						
						// reg_date comes as GMT and is turned into local time by
						// WNUtility.getLocalFromGMT; a missing date gives an empty time, which
						// getView shows as it is.
						String sTime = jArr.getJSONObject(0).getString("reg_date").toString();
						if (!sTime.equals("null")) {
							sTime = URLDecoder.decode(sTime, "UTF-8");
							sTime = WNUtility.getLocalFromGMT(mContext, sTime);
						} else {
							sTime = "";
						}
						
						final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mArticle.add(item);
								mAdapter.notifyDataSetChanged();
							}
						});

						if (mDBRet) {
							if (!WNUtility.insertChatMsg(mContext, sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, mCID)) {
								mDBRet = false;
							}
						}
						
						int cnt = mAdapter.getCount();
						String no = null;
						
						if (cnt > 1) {
							no = mAdapter.getMId(cnt-1);
							if (no != null){
								int mid = Integer.valueOf(no);
								if (mid > Integer.valueOf(mLatestMID)) mLatestMID = ""+mid;
							}
						}
						
						mRet = true;
						cnt = mAdapter.getCount();
						WNUtility.log(String.format("List MSG Count = %d", cnt));
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					WNUtility.log(e.getMessage());
				} catch (UnsupportedEncodingException e) {
					WNUtility.log(e.getMessage());
				}
			} else {
				mErrMsg = result;
			}
			
			// notifyDataSetChanged runs here again after the posted append, and on success the
			// banner is hidden whatever it showed before.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					if (!mRet) {
						if (mErrMsg != null) {
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					} else {
						
						if (mTxtNewMsg.getVisibility() != View.GONE) {
							mTxtNewMsg.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}; 

	/**
	 * Mode of the read in flight, set by readMessage and read by onReadMessageCompleted.
	 * readMessage refuses to start a second read while one runs, so the mode matches the reply
	 * being handled.
	 */
	int mReadMode = MODE_MSG_GET_NEW;
	
	/**
	 * True when the user was scrolled away from the end as a batch arrived, so the UI step shows
	 * the banner instead of jumping to the last row.
	 */
	boolean mIsViewing = false;
	
	/**
	 * Reply to readMessage. A chat_id in the reply that differs from mCID ends the read without
	 * touching the list, so a late reply for a chat left through onNewIntent is dropped.
	 * MODE_MSG_GET_ALL empties the list first; the two new-message modes skip the user's own text,
	 * photo and location rows unless the list was empty, because addMyMsg already shows those
	 * rows, and they wrap their local inserts in one transaction.
	 */
	WNHttpPost.OnLoadCompleted onReadMessageCompleted = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			boolean bRet = false;
			String sErr = null;
			
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						String cid = "";
						
						if (json.has("chat_id")) cid = json.getString("chat_id");
						
						boolean bExit = false;
						if ((cid != null) && (!cid.equals("null"))) {
							if (!cid.equals(mCID)) {
								bExit = true;
								WNUtility.log(" readMessage() EXIT : read cid - "+cid+", mCID - "+mCID);
							}
						}
						
						if (mReadMode == MODE_MSG_GET_ALL) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mArticle.clear();
									mAdapter.notifyDataSetChanged();
								}
							});
						}
						
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						int nCnt = jArr.length();
						
						boolean isReceiveMyMsg = false;
						if (mAdapter.isEmpty()) isReceiveMyMsg = true;

						// An empty batch or a reply for another chat still counts as success, so
						// the UI step scrolls, hides the banner where needed and consumes
						// b_msg_update.
						if ((nCnt < 1) || bExit) {
							bRet = true;
						} else {
							// mIsViewing needs pending banner data, more than four rows, and a
							// last visible row more than two above the end. Example: 10 rows with
							// row 6 last visible gives 6 < 8, so true; with 4 rows it is false
							// whatever the scroll position.
							if ((rcvType == null) || (rcvNick == null) || (rcvMsg == null)) {
								mIsViewing = false;
							} else {
								int lastPos = mListArticle.getLastVisiblePosition();
								int listCnt = mListArticle.getCount();
								if ((listCnt > 4) && (lastPos < listCnt-2)) {
									mIsViewing = true;
								} else {
									mIsViewing = false;
								}
							}
							
							// Only the two new-message modes open a transaction and insert rows;
							// the other modes change the shown list only.
							if ((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) WNUtility.startTransaction(mContext);
							
							for (int i=0; i<nCnt; i++) {
								String sMID = jArr.getJSONObject(i).getString("msg_id").toString();
								String sType = jArr.getJSONObject(i).getString("type").toString();
								
								JSONObject user = jArr.getJSONObject(i).getJSONObject("user");
								String sID = user.getString("mem_id");
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID, "UTF-8");
									
									// isReceiveMyMsg is fixed before the loop, so on an empty list
									// every own message of the batch is kept rather than only the
									// first.
									if ((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) {
										if ((sType.equals(MSG_TYPE_TEXT) || sType.equals(MSG_TYPE_PHOTO) || sType.equals(MSG_TYPE_LOCATION))
										&&(sID.equals(mID) && (!isReceiveMyMsg))) continue;
									}
								}
								
								String sName = user.getString("name");
								if (!sName.equals("null")) {
									sName = URLDecoder.decode(sName, "UTF-8");
								} else {
									sName = "";
								}
								final String sNick = sName;
								
								String sImg = user.getString("image");
								if (!sImg.equals("null")) sImg = URLDecoder.decode(sImg, "UTF-8");
								
								String sMsg = "";
								
								if (jArr.getJSONObject(i).has("contents")) {
									sMsg = jArr.getJSONObject(i).getString("contents");
									if (!sMsg.equals("null")) {
										sMsg = URLDecoder.decode(sMsg, "UTF-8");
									} else {
										sMsg = " ";
									}
								}
								
								ArrayList<String> listPhoto = new ArrayList<String>();
								ArrayList<String> listThumb = new ArrayList<String>();
								
								if (sType.equals(MSG_TYPE_PHOTO)) {
									JSONArray aPhoto = jArr.getJSONObject(i).getJSONArray("image_list");
									for (int idx=0; idx<aPhoto.length(); idx++) {
										String sPhoto = aPhoto.getString(idx);
										if (!sPhoto.equals("null")) {
											sPhoto = URLDecoder.decode(sPhoto, "UTF-8");
											listPhoto.add(sPhoto);
											
											sPhoto = WNUtility.convertPicPath(sPhoto, 200);
											listThumb.add(sPhoto);
										}
									}
								}
								
								ArrayList<String> listLoc = new ArrayList<String>();
								
								if (sType.equals(MSG_TYPE_LOCATION)) {
									JSONObject loc = jArr.getJSONObject(i).getJSONObject("location");
									String sAddress = loc.getString("address");
									if (!sAddress.equals("null")) {
										sAddress = URLDecoder.decode(sAddress, "UTF-8");
										listLoc.add(sAddress);
										listLoc.add(loc.getString("latit"));
										listLoc.add(loc.getString("longit"));
									}
								}
								
								String sTime = jArr.getJSONObject(i).getString("reg_date");
								if (!sTime.equals("null")) {
									sTime = URLDecoder.decode(sTime, "UTF-8");
									sTime = WNUtility.getLocalFromGMT(mContext, sTime);
								} else {
									sTime = "";
								}
								
								final Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, true);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
								
								// An insert that throws SQLException counts as failed too; after
								// the first failure no more rows of the batch are inserted, and
								// stopTransaction(false) closes the transaction.
								if (((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) && mDBRet) {
									try {
										if (!WNUtility.insertChatMsg(mContext, sType, sMID, sID, sNick, sImg, sMsg, listPhoto, listThumb, listLoc, sTime, mCID)) {
											mDBRet = false;
										}
									} catch (SQLException e) {
										mDBRet = false;
									}
								}
							}
							
							if ((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) {
								if (mDBRet) WNUtility.stopTransaction(true); else WNUtility.stopTransaction(false);						
							}

							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("update_last_msg", true);
							editor.commit();
							
							int count = mAdapter.getCount();
							String no = null;
							
							if (count > 1) {
								no = mAdapter.getMId(count-1);
								if (no != null){
									int mid = Integer.valueOf(no);
									if (mid > Integer.valueOf(mLatestMID)) mLatestMID = ""+mid;
								}
							}
							
							bRet = true;
							count = mAdapter.getCount();
						}
					} else {
						sErr = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				sErr = result;
			}
			
			final boolean RET = bRet;
			final String ERR = sErr;
			// On failure b_msg_update is raised so the read is retried later. On success
			// MODE_MSG_GET_ALL scrolls to the last row; the other modes show the banner when
			// mIsViewing, else scroll to the end. The flag's previous value decides whether one
			// follow-up read starts for mRequestCID, which is then cleared so the follow-up runs
			// once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsDownloadingOldMsg = false;
					stopProgressbar();
					mAdapter.notifyDataSetChanged();

					if (!RET) {
						if (ERR != null) {
							Toast.makeText(getApplicationContext(), ERR, Toast.LENGTH_SHORT).show();
						}
						
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_msg_update", true);
						editor.commit();
					} else {
						
						int listCnt = mListArticle.getCount();
			    		
		    			if (mReadMode == MODE_MSG_GET_ALL) {
		    				if (listCnt > 0) {
		    					mListArticle.setSelection(listCnt-1);
		    					mListArticle.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		    				}
		    				if (mTxtNewMsg.getVisibility() != View.GONE) {
								mTxtNewMsg.setVisibility(View.GONE);
							}
		    			} else {
		    				if (mIsViewing) {
		    					displayNewMsgView();
		    				} else {
		    					if (mTxtNewMsg.getVisibility() != View.GONE) {
									mTxtNewMsg.setVisibility(View.GONE);
								}
								if (listCnt > 0) {
									mListArticle.setSelection(listCnt-1);
									mListArticle.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
								}
		    				}
		    			}
		    			
		    			boolean oldFlag = mPref.getBoolean("b_msg_update", false);
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_msg_update", false);
						editor.commit();
						
						if (oldFlag) {
							if (mRequestCID != null) readMessage(mRequestCID, MODE_MSG_GET_NEW);
							mRequestCID = null;
						}
					}
				}
			});
		}
	};
	
	/**
	 * Chat id handed to the running readMessage; the follow-up read in onReadMessageCompleted uses
	 * it and then sets it back to null.
	 */
	String mRequestCID = null;
	
	private ArrayList<Integer> mMemberList = new ArrayList<Integer>();
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
		}
	};
	
    int mMyMsgMode = 1;
	/**
	 * Row index of the sent message whose reply is being handled, set under CHAT_MSG_LOCK by the
	 * wrapper in sendMyMsg just before onSendMyMsgComplete runs.
	 */
	int mMyMsgIdx = 0;
	
	{
	// These instance initializer blocks assign listener fields declared further down. Java runs
	// field initializers and initializer blocks in text order, and the later declarations carry no
	// initializer, so nothing resets the values set here; giving one of those declarations an
	// initializer would overwrite the listener.
	onSendMyMsgComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// Handles the reply for one sent text. Code 0 stores msg_id in mSentMsgID, raises
			// mLatestMID when that id exceeds getLatestMsgID, and sets update_last_msg. Example:
			// msg_id 120 against a latest id of 118 gives mLatestMID "120"; msg_id 110 leaves it
			// unchanged.
			synchronized (CHAT_MSG_LOCK) {
				if ((result != null) && (bSuccess) ) {
					try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mSentMsgID = json.getString("msg_id");
							int mid = Integer.valueOf(mSentMsgID);
							if (mid > Integer.valueOf(getLatestMsgID())) mLatestMID = ""+mid;
							mMyMsgRet = true;
							
							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("update_last_msg", true);
							editor.commit();
						} else {
							mMyMsgErr = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					mMyMsgErr = result;
				}
				
				// This reply's own result and message: a reply to a later message may change the
				// fields before the UI step runs.
				final boolean myMsgRet = mMyMsgRet;
				final String sentMsgID = mSentMsgID;
				final String myMsg = mMyMsg;
				final int myMsgIdx = mMyMsgIdx;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						// On failure the row keeps its null id and is flagged not sent, so getView
						// shows the not-sent icon that opens the resend menu. On success the
						// server id is written into the row and the message goes to insertChatMsg
						// with no photo, thumbnail or location lists.
						if (!myMsgRet) {
							mAdapter.setSentFlag(myMsgIdx, false);
							View child = mAdapter.getView(myMsgIdx, null, mListArticle);
							ImageView img = (ImageView)child.findViewById(R.id.imgNotSent);
							img.setVisibility(View.VISIBLE);
							
							mAdapter.notifyDataSetChanged();
							
							if (mMyMsgErr == null) mMyMsgErr = getString(R.string.global_occur_error);
							WNUtility.log(mMyMsgErr);
						} else {
							mAdapter.setMId(myMsgIdx, sentMsgID);
							
							boolean ret = WNUtility.insertChatMsg(mContext, 
									mAdapter.getType(myMsgIdx), sentMsgID, mID, mAdapter.getNick(myMsgIdx), mAdapter.getProfile(myMsgIdx), myMsg, null, null, null, mAdapter.getTime(myMsgIdx), mCID);
							if (!ret) mDBRet = false;
						}
					}
				});
			}
		}
	};
	}
	
	/**
	 * Text of the sent message whose reply is being handled; the wrapper in sendMyMsg sets it
	 * under CHAT_MSG_LOCK.
	 */
	String mMyMsg = null;
	{
	// mMyMsgRet starts false here; its declaration further down has no initializer, so this value
	// stands.
	mMyMsgRet = false;
	}
	String mMyMsgErr = null;
	{
	// The last sent message id starts as "0"; the HTTP send replies and SocketThread overwrite it
	// with the server's msg_id.
	mSentMsgID = "0";
	mSentNick = null;
	}
	
	{
	// Reply to sendMsgWithPhoto. The resized file named by the attach entry of the user map is
	// deleted whatever the outcome, and on success readOneMessage fetches the stored message, so
	// the photo row is built from the server's data.
	onSendPhotoComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			String sentMsgId = "";
			if ((result != null) && (bSuccess)) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						sentMsgId = json.getString("msg_id");
						int mid = Integer.valueOf(mSentMsgID);
						if (mid > Integer.valueOf(getLatestMsgID())) mLatestMID = ""+mid;
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			final HashMap<String, String> dataMap = userMap;
			final String sSentMsgId = sentMsgId;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					File attach = new File(dataMap.get("attach"));
					if (attach.exists()) {
						attach.delete();
						WNUtility.log("sendMsgWithPhoto() : "+attach.getPath()+" file deleted.");
					}
					
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						readOneMessage(sSentMsgId);
						mPhotoUri = null;
					}
				}
			});
		}
	};
	
	// mAttachFile and mPhotoCID start empty; sendMyPhoto sets both before its upload.
	mAttachFile = null;
	mPhotoCID = null;
	
	// Reply to sendMyPhoto. It works like onSendPhotoComplete, but the file to delete comes from
	// mAttachFile and the new id is kept in mSentMsgID before readOneMessage fetches that message.
	onSendMyPhotoComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			if ((result != null) && (bSuccess)) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mSentMsgID = json.getString("msg_id");
						int mid = Integer.valueOf(mSentMsgID);
						if (mid > Integer.valueOf(getLatestMsgID())) mLatestMID = ""+mid;
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAttachFile.exists()) {
						mAttachFile.delete();
						WNUtility.log("sendMsgWithPhoto() : "+mAttachFile.getPath()+" file deleted.");
					}
					
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						readOneMessage(mSentMsgID);
						mPhotoUri = null;
					}
				}
			});
		}
	};
	
	// Reply to sendMyLocation. The location was not added to the list before sending, so on code 0
	// readOneMessage fetches the stored row, after the new id has raised mLatestMID when larger.
	onSendMyLocationComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			String sentMsgID = "";
			if ((result != null) && (bSuccess)) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						sentMsgID = json.getString("msg_id");
						int mid = Integer.valueOf(sentMsgID);
						if (mid > Integer.valueOf(getLatestMsgID())) mLatestMID = ""+mid;
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			final String msg_id = sentMsgID;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						readOneMessage(msg_id);
						mPhotoUri = null;
					}
				}
			});
		}
	};
	
	// Reply to emptyMsg, which runs only after emptyMsgFromDB has removed the local rows; success
	// also empties the shown list and confirms with a toast.
	onEmptyMsgComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			synchronized (CHAT_MSG_LOCK) {
				if (bSuccess) {
					try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mRet = true;
						} else {
							mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					mErrMsg = result;
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mRet) {
							if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							mArticle.clear();
							mAdapter.notifyDataSetChanged();
							mErrMsg = getString(R.string.chat_msg_del_all_done);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};
	
	// Reply to quitChat. A non-zero code is only logged, and quitChat cleared mErrMsg, so the
	// failure toast shows the generic text. On success b_chat_quit and the chat id are saved, the
	// channel is marked left through mDbHelper, the helper is closed and the screen finishes.
	onQuitChatComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						Log.i("Error Msg", "[err.msg] =" + URLDecoder.decode(json.getString("msg")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_chat_quit", true);
						editor.putString("chat_id", mCID);
						editor.commit();
						mDbHelper.leave(Integer.valueOf(mCID));
						mDbHelper.close();
						finish();
					}
				}
			});
		}
	};
	
	// Shared click handler for the not-sent icon, the sender icon and the ten photo slots. Their
	// tags differ: the not-sent icon and the sender icon carry the row position as an Integer,
	// while photo slots carry the full photo URL that getView stores.
	onImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgNotSent:
				mMsgIndex = (Integer)v.getTag();
				displayMenu();
				break;
			case R.id.imgIcon:
				int nPos = (Integer)v.getTag();
				
				String sProfile = mAdapter.getProfile(nPos);
				final String sID = mAdapter.getID(nPos);
				String sMediumPath = null;
				
				if (sProfile != null) {
					if (sProfile.length() > 0) {
						int nDotIdx = sProfile.lastIndexOf(".");
						if (nDotIdx != -1) {
							String sExt = sProfile.substring(nDotIdx+1, sProfile.length());
							sMediumPath = sProfile.substring(0, sProfile.lastIndexOf("_"))+"."+sExt;
						}
					}
				}
				break;
				
			case R.id.imgPhoto1:
			case R.id.imgPhoto2:
			case R.id.imgPhoto3:
			case R.id.imgPhoto4:
			case R.id.imgPhoto5:
			case R.id.imgMyPhoto1:
			case R.id.imgMyPhoto2:
			case R.id.imgMyPhoto3:
			case R.id.imgMyPhoto4:
			case R.id.imgMyPhoto5:
				String sPhotoUrl = (String)v.getTag();
				// A photo URL opens ImageViewer only when it is non-empty and contains a dot.
				if (sPhotoUrl != null) {
					if (sPhotoUrl.length() > 0) {
						int nDotIdx = sPhotoUrl.lastIndexOf(".");
						if (nDotIdx != -1) {
							Intent intent = new Intent(SelfieTalk.this, ImageViewer.class);
							intent.putExtra("img_url", sPhotoUrl);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					}
				}
				break;
			default: break;
			}
		}
	};
	
	// A long press on a text bubble keeps its text and row for the copy/delete menu; empty text
	// opens no menu. Returning false leaves the event unconsumed.
	onMessageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.txtMsg:
			case R.id.txtMyMsg:
				int nPos = (Integer)v.getTag();
				mMsgContent = mAdapter.getMsg(nPos);
				mMsgSelected = nPos;
				
				if (mMsgContent.length() > 0) displayMsgMenu();
				break;
			default: break;
			}
			
    		return false;
        }
    };
    
    // Item 0 copies the text kept by the long press to the clipboard; item 1 asks for confirmation
    // before deleteMsg removes the row in mMsgSelected.
    onMsgMenuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
            	ClipboardManager cboard = (ClipboardManager) SelfieTalk.this.getSystemService(Activity.CLIPBOARD_SERVICE);
            	cboard.setText(mMsgContent);
            	Toast.makeText(getApplicationContext(), getString(R.string.global_clipboard_copy_done), Toast.LENGTH_SHORT).show();
                break;
            case 1:
            	showDeleteConfirm(getString(R.string.global_delete_question), false);
                break;
            default:
                break;
            }
            dialog.dismiss();
        }
    };
    
    onImageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.imgPhoto1:
			case R.id.imgPhoto2:
			case R.id.imgPhoto3:
			case R.id.imgPhoto4:
			case R.id.imgPhoto5:
			case R.id.imgMyPhoto1:
			case R.id.imgMyPhoto2:
			case R.id.imgMyPhoto3:
			case R.id.imgMyPhoto4:
			case R.id.imgMyPhoto5:
				int nPos = (Integer)v.getTag();
				mMsgSelected = nPos;
				displayPhotoMenu();
				break;
			default: break;
			}
			
    		return false;
        }
    };
    
    // Single-item menu: index 0 asks for confirmation before the row in mMsgSelected is deleted.
    onPhotoMenuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
            	showDeleteConfirm(getString(R.string.global_delete_question), false);
                break;
            default:
                break;
            }
            dialog.dismiss();
        }
    };
    
    // Reply handler for sendExchangeAction: success is silent, and failure shows the server
    // message or the generic text. It keeps its outcome in locals, so mRet and mErrMsg are left
    // untouched.
    onSendExchangeActionComplete = new WNHttpPost.OnLoadFileCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result, HashMap<String, String> userMap) {
			boolean ret = false;
			String err = null;
			if ((result != null) && (bSuccess)) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						ret = true;
					} else {
						err = URLDecoder.decode(json.getString("msg"), "UTF-8");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				ret = false;
				err = result;
			}
			
			final boolean bRet = ret;
			final String sErr = err;
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					
					if (!bRet) {
						if (sErr == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	};
	}

	private LinearLayout mLayTitle;
	private Bundle mChannelInfo;
	private TextView mTxtTitle;
	private Button mBtnBack, mBtnAttach;
	private ImageView mBtnPost, mImgBG;
	private ImageView mEmojiButton;
	private WNHttpPost mHttpPost;

	/**
	 * Sets up the screen in order: intent chat id, stored access key, views and adapter, local
	 * channel info, local messages, then the emoji popup. The network read is left to onResume
	 * through b_msg_update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfietalk);
		View rootView = findViewById(R.id.root_view);

		mContext = SelfieTalk.this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex",
				android.content.Context.MODE_PRIVATE);

		mCID = getIntent().getStringExtra("chat_id");

		// The stored key has the form id,key: "42,abc" gives mID "42" and mAccessKey "abc".
		// Without a stored key the app's launch intent is started and this screen finishes;
		// WNUtility.CHAT_ROOM_CONTEXT is cleared or set to this instance to match.
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			WNUtility.CHAT_ROOM_CONTEXT = null;
			Intent i = getPackageManager().getLaunchIntentForPackage(
					"com.jaldarix.selfiex");
			startActivity(i);
			finish();
		} else {
			WNUtility.CHAT_ROOM_CONTEXT = this;
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Size of the sender icon on rows from other members, from WNUtility.DPFromPixel with 53
		// for both sides; getView uses it as the icon's layout width and height.
		mIVWidth = WNUtility.DPFromPixel(mContext, 53);
		mIVHeight = WNUtility.DPFromPixel(mContext, 53);

		mLayTitle = (LinearLayout) findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) findViewById(R.id.title);
		mTxtTitle.setText(mChatName);

		mBtnBack = (Button) findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(OnButtonClick);

		mImgBG = (ImageView) findViewById(R.id.imgBG);

		mListArticle = (ListView) findViewById(R.id.lstBoard);

		mBtnAttach = (Button) findViewById(R.id.btnAttach);
		mBtnAttach.setOnClickListener(OnButtonClick);

		mEdtPost = (EmojiconEditText) findViewById(R.id.edtPost);
		mEmojiButton = (ImageView) findViewById(R.id.emoji_btn);

		// Caps typed text at 1000 characters.
		mEdtPost.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1000) });

		mBtnPost = (ImageView) findViewById(R.id.btnPost);
		mBtnPost.setOnClickListener(OnButtonClick);

		mTxtNewMsg = (TextView) findViewById(R.id.txtNew);
		mTxtNewMsg.setOnClickListener(OnButtonClick);

		// The adapter receives the same list object as mArticle, so both see every change made
		// through either.
		mArticle = new ArrayList<Article>();
		mAdapter = new ArticleAdapter(SelfieTalk.this, R.layout.selfietalk_cell,
				mArticle);
		mListArticle.setAdapter(mAdapter);
		mListArticle.setFastScrollEnabled(true);

		mListArticle.setOnScrollListener(OnListScrollListener);

		// Google Analytics
		Tracker t = ((ApplicationController) getApplication())
				.getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("SelifeTalk");
		t.send(new HitBuilders.AppViewBuilder().build());

		try {
			// mDbHelper stays open for the activity's life; onDestroy closes it, and
			// onQuitChatComplete closes it before finishing.
			mDbHelper = new MessageDbAdapter(this).open();
			mChannelInfo = mDbHelper.getChannelInfor(mCID);
		} catch (java.sql.SQLException e1) {
			e1.printStackTrace();
		}

		// mFID comes from user_mem_id of the channel row and the title from user_first_name,
		// replacing the default mChatName set just above.
		mFID = mChannelInfo.getInt("user_mem_id") + "";
		mTxtTitle.setText(mChannelInfo.getString("user_first_name"));

		getChatInfo(mCID);
		mBtnAttach.setVisibility(View.VISIBLE);

		// Android always calls onResume after onCreate. Raising b_msg_update here makes onResume
		// clear the flag and call readMessage(mCID, MODE_MSG_GET_NEW) once after the local
		// messages are shown.
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("b_msg_update", true);
		edit.commit();

		// Local messages fill the list now; passing false leaves the server read to onResume.
		readMessageFromDB(mCID, false);

		// emoji keyboard set up
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
		// Will automatically set size according to the soft keyboard size
		popup.setSizeForSoftKeyboard();

		// If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				changeEmojiKeyboardIcon(mEmojiButton, R.drawable.smiley);
			}
		});

		// If the text keyboard closes, also dismiss the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				if (popup.isShowing())
					popup.dismiss();
			}
		});

		// On emoji clicked, add it to edittext
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				mEdtPost.append(emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				KeyEvent event = new KeyEvent(0, 0, 0,
						KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
						KeyEvent.KEYCODE_ENDCALL);
				mEdtPost.dispatchKeyEvent(event);
			}
		});

		// Set on emojiButton to open/close emoji popup
		mEmojiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!popup.isShowing()) {

					// If keyboard is visible, simply show the emoji popup
					if (popup.isKeyBoardOpen()) {
						popup.showAtBottom();
						changeEmojiKeyboardIcon(mEmojiButton,
								R.drawable.ic_action_keyboard);
					}

					// else, open the text keyboard first and immediately after
					// that show the emoji popup
					else {
						mEdtPost.setFocusableInTouchMode(true);
						mEdtPost.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(mEdtPost,
								InputMethodManager.SHOW_IMPLICIT);
						changeEmojiKeyboardIcon(mEmojiButton,
								R.drawable.ic_action_keyboard);
					}
				}

				// If popup is showing, simply dismiss it to show the
				// undelying text keyboard
				else {
					popup.dismiss();
				}
			}
		});
	}

	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged,
			int drawableResourceId) {
		iconToBeChanged.setImageResource(drawableResourceId);
	}

	/**
	 * Reuses this screen for another chat. The banner is cleared; for a different id, mCID is
	 * switched, b_msg_update raised and local messages reloaded, and because Android calls
	 * onResume after onNewIntent, that onResume then reads from the server. mIsExchangable is set
	 * false when no chat info is stored for the new id.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		WNUtility.log("onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);

		String cid = intent.getStringExtra("chat_id");

		boolean bNewChatId = false;

		if (!cid.equals(mCID)) {
			bNewChatId = true;
		}

		mTxtNewMsg.setText("");
		mTxtNewMsg.setVisibility(View.GONE);

		if (bNewChatId) {

			mCID = cid;

			HashMap<String, String> ret = getChatInfo(mCID);
			if (ret.size() < 1) {
				mIsExchangable = false;
			}
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean("b_msg_update", true);
			edit.commit();

			readMessageFromDB(cid, false);
		} else {
			boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
			if (bUpdateMsg) {

				SharedPreferences.Editor edit = mPref.edit();
				edit.putBoolean("b_msg_update", true);
				edit.commit();
			}

		}
	}

	/**
	 * Dismisses a shown dialog before the window goes away and closes mDbHelper when it was
	 * opened.
	 */
	@Override
	public void onDestroy() {
		stopProgressbar();

		if (mDbHelper != null) {
			mDbHelper.close();
		}

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		WNUtility.log("onRestart()");
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopProgressbar();

	}

	/**
	 * Consumes b_msg_update: a raised flag is cleared first and one readMessage for new messages
	 * follows, so a resume without a raised flag does not read again.
	 */
	@Override
	protected void onResume() {
		WNUtility.log("onResume");
		super.onResume();

		SharedPreferences.Editor edit = mPref.edit();
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if (bUpdateMsg) {
			edit.putBoolean("b_msg_update", false);
			edit.commit();

			readMessage(mCID, MODE_MSG_GET_NEW);
		} else {
			WNUtility.log("onResume() - not call readMessage()");
		}

	}

	/**
	 * Raises b_chat_msg_update before finishing with the slide-out animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("b_chat_msg_update", true);
		edit.commit();

		this.finish();
		SelfieTalk.this
				.overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	@Override
	protected void onStop() {
		
		super.onStop();

		stopProgressbar();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Shows the text at once as an own text row with a null id and the sent flag true, scrolls to
	 * it, and then sends it. The row's position, count minus one at this moment, is how the reply
	 * finds the row later. If b_msg_update is raised, a read that leaves out own rows starts
	 * first.
	 */
	private void addMyMsg(String msg) {
		String sType = "0";
		String sMID = null;
		String sID = mID;
		String sNick = "";
		String sImg = null;
		String sMsg = msg;
		ArrayList<String> aPhoto = new ArrayList<String>();

		ArrayList<String> aThumb = new ArrayList<String>();
		ArrayList<String> aLoc = new ArrayList<String>();
		// The current time goes to GMT and back so the row's time has the same local format as
		// times from the server; if the GMT form is the text null, the time is empty.
		long time = System.currentTimeMillis();

		String sTime = WNUtility.getGMTFromMilli(mContext, time);
		if (!sTime.equals("null")) {
			sTime = WNUtility.getLocalFromGMT(mContext, sTime);
		} else {
			sTime = "";
		}

		Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, aPhoto,
				aThumb, aLoc, sTime, true);

		if (mTxtNewMsg.getVisibility() != View.GONE) {
			mTxtNewMsg.setVisibility(View.GONE);
		}
		mArticle.add(item);
		mAdapter.notifyDataSetChanged();
		mListArticle.setSelection(mListArticle.getCount() - 1);

		// The flag stays raised here; onReadMessageCompleted clears it when the read succeeds.
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		if (bUpdateMsg) {
			readMessage(mCID, MODE_MSG_GET_NEW_EXCEPT_ME);
		}

		if (mIsUseSocket) {
			SocketThread thread = new SocketThread(msg,mAdapter.getCount() - 1);
			thread.start();
		} else {
			sendMyMsg(msg, mAdapter.getCount() - 1);
		}
	}

	// Shows a dialog to pick a photo from the gallery (item 0) or take one
	// with the camera (item 1); bNeedCrop is kept in mIsNeedCrop
	private void displayPhotoMenu(final boolean bNeedCrop) {

		this.mIsNeedCrop = bNeedCrop;
		String[] dialog_list = { getString(R.string.global_select_picture),
				getString(R.string.global_take_picture) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(
				R.string.global_menu_title));
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {

				case 0:
					// Start Gallery
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");

					// Request code MODE_IMAGE_FROM_GALLERY marks the gallery result. The camera
					// uses MODE_IMAGE_FROM_CAMERA.
					startActivityForResult(intent, MODE_IMAGE_FROM_GALLERY);

					break;
				case 1:
					// Start Camera
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// When WNUtility.isCameraCompatible is false, the capture gets the media
					// store's image URI text as output and mPhotoUri keeps its value;
					// onActivityResult then takes the bitmap from the data extra and inserts it
					// into the media store. Otherwise the photo goes to a timestamped jpg in a
					// SelfieX folder on external storage, whose Uri is kept in mPhotoUri.
					if (!WNUtility.isCameraCompatible()) {
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI
										.toString());
					} else {

						// Save photo to temp file
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						String mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));

						mPhotoUri = Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ java.io.File.separator
								+ "SelfieX", mFileName + ".jpg"));

						i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					}
					startActivityForResult(i, MODE_IMAGE_FROM_CAMERA);
					break;
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Item order must match the indexes handled in onAttachClick; the last, cancel item falls to
	 * its default case.
	 */
	private void displayAttachMenu() {
		String[] dialog_list = { getString(R.string.chat_menu_selfieswap),
				getString(R.string.chat_menu_follow),
				getString(R.string.chat_menu_send_location),

				getString(R.string.chat_menu_refresh),
				getString(R.string.chat_menu_block),
				getString(R.string.chat_menu_clear_records),
				getString(R.string.chat_menu_delete_chat),
				getString(R.string.global_cancel) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setItems(dialog_list, onAttachClick);
		dialog.show();
	}

	/**
	 * Posts mem_id=mFID through the shared mHttpPost, whose listener is switched to
	 * onBlockUserComplete first. Returns mRet as it stands when connect returns; the outcome
	 * itself arrives in the callback.
	 */
	private boolean blockUser() {
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey,
				"https://api.photoapp.example/blocking/regist", mPostParam);

		return mRet;
	}

	/**
	 * Asks the server whether a swap with mFID can start. A fresh WNHttpPost is used, so the
	 * listener of the shared mHttpPost is left alone; the decision is made in
	 * onSelfieswapCheckComplete.
	 */
	private boolean SelfieswapCheck() {
		this.mRet = false;
		this.mErrMsg = null;
		final WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onSelfieswapCheckComplete);

		this.mPostParam.clear();
		this.mPostParam.put("mem_id", mFID);

		httpPost.connect(mID, this.mAccessKey,
				"https://api.photoapp.example/swapped/swapped_check",
				this.mPostParam);

		return this.mRet;
	}

	/**
	 * Opens SwapCamera with the other member's id in fid.
	 */
	private void SelfieswapStart() {
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", this.mFID);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	/**
	 * Both buttons start the swap; the positive one also saves b_swapmessagedontshow_update, which
	 * makes onSelfieswapCheckComplete skip this alert on later checks.
	 */
	private void showSelfieswapAlert(String msg, boolean cancelable) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(msg);
		builder.setNegativeButton(
				getString(R.string.selfieswap_request_alert_neutral),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						SelfieswapStart();
					}
				});
		builder.setPositiveButton(
				getString(R.string.selfieswap_request_alert_negative),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();

						SharedPreferences.Editor edit = mPref.edit();
						edit.putBoolean("b_swapmessagedontshow_update", true);
						edit.commit();
						SelfieswapStart();
					}
				});

		builder.create().show();
	}

	/**
	 * The only button opens BottomCamera.
	 */
	private void showSelfieswapNoSelfieAlert(String msg, boolean cancelable) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						Intent intent = new Intent(mContext, BottomCamera.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_bottom,
								R.anim.hold);
					}
				});

		builder.create().show();
	}

	/**
	 * Three choices: close, or open PremiumPurchaseActivity or VipPurchaseActivity.
	 */
	private void showSelfieswapNoPaymentAlert(String msg, boolean cancelable) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

		builder.setMessage(msg);
		builder.setNegativeButton(getString(R.string.global_popup_close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNeutralButton(getString(R.string.global_popup_premium),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent(mContext,
								PremiumPurchaseActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.hold);
					}
				});
		builder.setPositiveButton(getString(R.string.global_popup_vip),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Intent intent = new Intent(mContext,
								VipPurchaseActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.hold);
					}
				});

		builder.create().show();
	}

	/**
	 * Same pattern as blockUser: the shared mHttpPost gets onAddFollowComplete and posts
	 * mem_id=mFID.
	 */
	private boolean addFollow() {
		mHttpPost.setOnLoadCompleteListener(onAddFollowComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey,
				"https://api.photoapp.example/follow/regist", mPostParam);

		return mRet;
	}

    /**
     * Part after the comma of the stored key; every request sends it together with mID.
     */
    private String mAccessKey;


    /**
     * The OK action sits on the negative button: it deletes the chat through WNUtility.deleteChat,
     * then emptyMsgFromDB removes the local rows and, if that succeeds, quitChat informs the
     * server. bExit makes either button also finish the screen.
     */
    private void showConfirm(final String message, final boolean bExit) {

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(getString(R.string.global_notify));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                WNUtility.deleteChat(mContext, mCID);
                startProgressbar(0);
                emptyMsgFromDB(MODE_MSG_DEL_QUIT);

                if (bExit) {
                    finish();
                }
            }
        });
        builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (bExit) {
                    finish();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Menu for a failed message; item order matches onMenuClick: 0 resend, 1 delete.
     */
    private void displayMenu() {
        String[] dialog_list = new String[] {
        getString(R.string.chat_resend_msg),
                getString(R.string.global_delete)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
        dialog.setItems(dialog_list, onMenuClick);

        dialog.show();
    }

    /**
     * Results other than RESULT_OK are ignored, and each OK result records its request code in
     * mCurrentAttach. The chains run through mPhotoUri: a capture or pick case starts a crop under
     * its own request code, and the matching crop case reads the output back and opens the next
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File filePhoto;
        
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            mCurrentAttach = requestCode;

            String sFile = null;
            String sPhoto;

            switch (requestCode) {
                // Getting File from Album and Sending it to Server
                case MODE_ATTACH_FROM_GALLERY:
                    // A gallery attach is resized through WNUtility.changePicSize and uploaded; a
                    // null result of the resize shows an error instead of sending.
                    mPhotoUri = data.getData();
                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                   
                    sPhoto = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                    filePhoto = WNUtility.changePicSize(sPhoto, null);
                    if (filePhoto != null) {
                        startProgressbar();
                        sendMsgWithPhoto(filePhoto);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Taking Photo with Camera and Sending it to Server
                case MODE_ATTACH_FROM_CAMERA:
                    
                    if (!WNUtility.isCameraCompatible()) {
                        Bitmap bm = (Bitmap) data.getExtras().get("data");

                        // --- getting image uri with insert image ---
                        String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                        mPhotoUri = Uri.parse(sImg);
                    }
                    
                    if (mPhotoUri != null) {
                        sFile = mPhotoUri.getPath();
                    	filePhoto = WNUtility.changePicSize(sFile, null);
                        startProgressbar();
                        sendMsgWithPhoto(filePhoto);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Get Geo Location and Send
                case MODE_LOAD_MAP:
                    // The map result carries address, latitude and longitude; missing coordinates
                    // default to 0.0, so the values sent are then "0.0".
                    if (resultCode == Activity.RESULT_OK) {
                        String address = data.getStringExtra("address");
                        String m_latit = data.getDoubleExtra("latitude", 0.0) + "";
                        String m_longit = data.getDoubleExtra("longitude", 0.0) + "";

                        startProgressbar();
                        sendMyLocation(address, m_latit, m_longit);
                    }
                    break;

                // Taking Photo with Camera, cropped when needed
                case MODE_IMAGE_FROM_CAMERA:

                    if (!WNUtility.isCameraCompatible()) {
                        Bitmap bm = (Bitmap) data.getExtras().get("data");

                        // --- getting image uri with insert image ---
                        String sImg = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
                        mPhotoUri = Uri.parse(sImg);
                    }

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With mIsNeedCrop, the photo goes to a 350x350 square crop that returns the
                    // bitmap in the "data" extra. Camera photos come back as MODE_CAMERA_CROP and
                    // album photos as MODE_IMAGE_CROP.
                    if (mIsNeedCrop) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mPhotoUri, "image/*");

                        intent.putExtra("outputX", 350);
                        intent.putExtra("outputY", 350);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, MODE_CAMERA_CROP);
                    } else {
                        String sPhoto1 = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                        if (sPhoto1 != null) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                // Picking Photo from Album, cropped when needed
                case MODE_IMAGE_FROM_GALLERY:

                    mPhotoUri = data.getData();

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (mIsNeedCrop) {
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mPhotoUri, "image/*");

                        intent.putExtra("outputX", 350);
                        intent.putExtra("outputY", 350);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("scale", true);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, MODE_IMAGE_CROP);
                    } else {
                        String sPhoto1 = WNUtility.getRealImagePathFromURI(SelfieTalk.this, mPhotoUri);
                        if (sPhoto1 != null) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case MODE_IMAGE_CROP:

                    // The crop returns the bitmap itself in the data extra; without extras nothing
                    // is saved.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // MODE_IMAGE_CROP and MODE_CAMERA_CROP both save the returned bitmap to
                        // the same fixed file, so each crop replaces the previous one. A partly
                        // written file is removed when saving fails.
                        String sCropFile = "/data/data/com.jaldarix.selfiex/crop.jpg";
                        Bitmap imgCrop = (Bitmap) extras.getParcelable("data");

                        if (WNUtility.saveCropFile(sCropFile, imgCrop)) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();

                            File file = new File(sCropFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    break;

                case MODE_CAMERA_CROP:

                    // remove the captured original once it has been cropped
                    File captureFile = new File(mPhotoUri.getPath());
                    if (captureFile.exists()) {
                        captureFile.delete();
                    }

                    Bundle extras1 = data.getExtras();
                    if (extras1 != null) {
                        String sCropFile = "/data/data/com.jaldarix.selfiex/crop.jpg";
                        Bitmap imgCrop = (Bitmap) extras1.getParcelable("data");

                        if (WNUtility.saveCropFile(sCropFile, imgCrop)) {
                            startProgressbar(0);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
                            File file = new File(sCropFile);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                    break;

                case MODE_SEND_MY_PHOTO:
                    if (mPhotoUri != null) {
                        sFile = mPhotoUri.getPath();
                        filePhoto = WNUtility.changePicSize(sFile, null);
                        sendExchangeAction(mExchangeMode, false, filePhoto.getAbsolutePath(), null);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // crop the picture for a swap request
                case SELFIESWAP_FROM_CAMERA:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(mPhotoUri, "image/*");
                    // The crop result is written back to mPhotoUri, so cases CROP_FROM_CAMERA,
                    // SELFIESWAP_CROP_FROM_CAMERA and SELFIESWAPACCEPT_CROP_FROM_CAMERA read
                    // the cropped image from mPhotoUri's path. mPhotoUri must not change between
                    // the crop request and its result.
                    intent.putExtra("output", mPhotoUri);
                    intent.putExtra("outputX", 300);
                    intent.putExtra("outputY", 300);
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);

                    startActivityForResult(intent, SELFIESWAP_CROP_FROM_CAMERA);

                    break;

                // album: copy the picked image into the crop file, then crop it
                case PHOTO_FROM_GALLERY:

                    // The picked image is copied into a fresh crop file and mPhotoUri is switched
                    // to it. The crop in case PHOTO_FROM_CAMERA writes its output back to that
                    // Uri, so it overwrites the copy and leaves the album original alone.
                    if (data != null) {
                        mPhotoUri = data.getData();
                        File original_file = getImageFile(mPhotoUri);
                        mPhotoUri = WNUtility.createSaveCropFile();
                        File cpoy_file = new File(mPhotoUri.getPath());
                        WNUtility.copyFile(original_file, cpoy_file);
                    }
                    // falls through

                // crop the picture for writing a selfie
                case PHOTO_FROM_CAMERA:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent1 = new Intent("com.android.camera.action.CROP");
                    intent1.setDataAndType(mPhotoUri, "image/*");
                    intent1.putExtra("output", mPhotoUri);
                    intent1.putExtra("outputX", 300);
                    intent1.putExtra("outputY", 300);
                    intent1.putExtra("crop", "true");
                    intent1.putExtra("aspectX", 1);
                    intent1.putExtra("aspectY", 1);

                    startActivityForResult(intent1, CROP_FROM_CAMERA);

                    break;

                // cropped picture: open the selfie editor
                case CROP_FROM_CAMERA:
                    // Relies on mPhotoUri still pointing at the crop output written by case
                    // PHOTO_FROM_CAMERA or PHOTO_FROM_GALLERY.
                    String sphoto_path = mPhotoUri.getPath();
                    Bitmap sphoto = BitmapFactory.decodeFile(sphoto_path);

                    WNUtility.log("path : " + sphoto_path);
                    WNUtility.log("photo : " + sphoto);

                    Intent itm = new Intent(mContext, SelfieWrite.class);
                    itm.putExtra("crop_path", sphoto_path);
                    startActivity(itm);

                    break;

                // cropped picture: open the swap request
                case SELFIESWAP_CROP_FROM_CAMERA:
                    String photo_path = mPhotoUri.getPath();
                    Bitmap photo = BitmapFactory.decodeFile(photo_path);

                    WNUtility.log("path : " + photo_path);
                    WNUtility.log("photo : " + photo);

                    Intent it = new Intent(mContext, SwapRequest.class);
                    it.putExtra("crop_path", photo_path);
                    it.putExtra("fid", mFID);

                    // "1" marks the requesting side of a swap; case SELFIESWAPACCEPT_CROP_FROM_CAMERA
                    // sends "2" for the accepting side.
                    it.putExtra("swap_order", "1");

                    startActivity(it);

                    break;

                // crop the picture for accepting a swap
                case SELFIESWAPACCEPT_FROM_CAMERA:

                    if (mPhotoUri == null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent ints1 = new Intent("com.android.camera.action.CROP");
                    ints1.setDataAndType(mPhotoUri, "image/*");
                    ints1.putExtra("output", mPhotoUri);
                    ints1.putExtra("outputX", 300);
                    ints1.putExtra("outputY", 300);
                    ints1.putExtra("crop", "true");
                    ints1.putExtra("aspectX", 1);
                    ints1.putExtra("aspectY", 1);

                    startActivityForResult(ints1, SELFIESWAPACCEPT_CROP_FROM_CAMERA);

                    break;

                // cropped picture: open the swap accept screen
                case SELFIESWAPACCEPT_CROP_FROM_CAMERA:
                    String photo_paths = mPhotoUri.getPath();
                    Bitmap photos = BitmapFactory.decodeFile(photo_paths);

                    WNUtility.log("path : " + photo_paths);
                    WNUtility.log("photo : " + photos);

                    Intent its = new Intent(mContext, SwapAccept.class);
                    its.putExtra("crop_path", photo_paths);
                    its.putExtra("fid", mFID);
                    its.putExtra("swap_order", "2");

                    startActivity(its);

                    break;

            } // End Switch-case
        } // End RESULT_OK
    }

    /**
     * Looks up the file path of an image Uri in the media store's DATA column. A null Uri means
     * the whole external image collection sorted newest first, so the first row is the latest
     * image; no rows returns null.
     */
    private File getImageFile(Uri uri) {

        File mPhotoFile = null;

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor mCursor = null;

        if (uri == null)
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mCursor = getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        if (mCursor == null || mCursor.getCount() < 1)
            return null;

        int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        mCursor.moveToFirst();

        String path = mCursor.getString(column_index);

        if (mCursor != null)
            mCursor.close();

        return mPhotoFile = new File(path);
    }

    /**
     * Writes a JPEG copy at quality 80 into WNUtility.SHARE_DIR under the same file name,
     * replacing an existing one, and returns it; it returns null when the source is empty, the
     * path has no slash, the file cannot be created, or compressing fails. Modes 22 and 23 add _bg
     * before the extension: photo.jpg becomes photo_bg.jpg.
     */
    private File changePicSize(String sFile, int mode) {

        File photo = null;
        File newPhoto = null;
        File fileRet = null;
        OutputStream os = null;
        String fileName;
        
        try {
            photo = new File(sFile);
    
            if (photo.length() < 1) {
                return null;
            }
    
            int idx = sFile.lastIndexOf("/");
            if (idx == -1) {
                return null;
            }
    
            fileName = sFile.substring(idx + 1, sFile.length());
    
            if (mode == 22 || mode == 23) {
                fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_bg." + fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
            }
    
            newPhoto = new File(WNUtility.SHARE_DIR + "/" + fileName);
    
            if (newPhoto.exists()) {
                newPhoto.delete();
            }
    
            if (!newPhoto.createNewFile()) {
                return null;
            }
            os = new FileOutputStream(newPhoto);
    
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            Bitmap bmp = null;
    
            // check photo's size
            // if photo is 100k or smaller, re-encode it without scaling
            if (photo.length() <= 1024 * 100) {
                bmp = BitmapFactory.decodeFile(sFile, bfo);
                if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                    fileRet = newPhoto;
                }
    
                return fileRet;
            }
    
            // Files above 102400 bytes with at least 786432 pixels are decoded at a reduced sample
            // size taken from the longer side. Example: 3264 by 2448 has longer side 3264, so
            // inSampleSize is 3264 / 1024 = 3, and the decoded bitmap is then handed to
            // resizeBitmapImage with 1024.
            int nMaxPicSize = 1024 * 768; // max resolution
            bfo.inJustDecodeBounds = true;
    
            // Only decode the image bounds (without allocating the bitmap)
            BitmapFactory.decodeFile(sFile, bfo);
    
            if (bfo.outHeight * bfo.outWidth >= nMaxPicSize) { // When this image has at least 1024 * 768 pixels
                int maxSize = bfo.outHeight > bfo.outWidth ? bfo.outHeight : bfo.outWidth;
                if (maxSize > 1024) {
                    bfo.inSampleSize = maxSize / 1024;
                } else {
                    bfo.inSampleSize = 1024 / maxSize;
                }
            }
    
            bfo.inJustDecodeBounds = false;
            bfo.inPurgeable = true;
            bfo.inDither = true;
    
            bmp = BitmapFactory.decodeFile(sFile, bfo);
    
            bmp = WNUtility.resizeBitmapImage(bmp, 1024);
    
            if (bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                fileRet = newPhoto;
            } // end if
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including the early return for small files,
            // because that return also passes through finally.
            try {
                if (os != null) {
                    os.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return fileRet;
    }


    public String getChatID() {
        return mCID;
    }

    /**
     * Starts a new-message read; the request is built for mCID, while sCID is kept as mRequestCID
     * for a follow-up read.
     */
    public void callChatRoom(String sCID, String sMID) {
        readMessage(sCID, MODE_MSG_GET_NEW); // reads on from the latest message
    }

    /**
     * Fetches one message by id with chat_id and msg_id; onReadOneMessageComplete appends it to
     * the list.
     */
    private boolean readOneMessage(String mid) {
        WNHttpPost httpPost = new WNHttpPost(this);
        httpPost.setOnLoadCompleteListener(onReadOneMessageComplete);
        mRet = false;
        mErrMsg = null;

        HashMap<String, String> mPostParam = new HashMap<String, String>();
        mPostParam.clear();
        mPostParam.put("chat_id", mCID);
        mPostParam.put("msg_id", mid);

        httpPost.connect(mID, mAccessKey, "https://api.chat-service.example/chat/recv", mPostParam);

        return mRet;
    }

    /**
     * Shows the sender name and text of the last delivered message in the banner, for text, photo
     * and location types only; a photo shows the global_picture text instead. The three rcv fields
     * are cleared afterwards, so each delivered message fills the banner once.
     */
    private void displayNewMsgView() {
        if (rcvType != null && rcvNick != null && rcvMsg != null) {
            if (!(rcvType.equals("0") || rcvType.equals("1") || rcvType.equals("2")))
                return;

            String sNick = rcvNick;
            if (sNick.length() > 5) {
                sNick.subSequence(0, 5);
            }

            if (rcvType.equals("1")) {
                rcvMsg = getString(R.string.global_picture);
            }

            mTxtNewMsg.setText(rcvNick + " : " + rcvMsg);
            mTxtNewMsg.setVisibility(View.VISIBLE);

            rcvType = null;
            rcvNick = null;
            rcvMsg = null;
        }
    }

    /**
     * Starts one server read at a time. While a read or a database load runs, the call only raises
     * b_msg_update, which the running read's completion turns into one follow-up read. Otherwise
     * it records the mode and chat id, marks the read as running and asks for messages after
     * start_id.
     */
    private boolean readMessage(String sReqCID, int nMode) {
        WNUtility.log("readMessage()");
        boolean result = true;

        if (mIsDownloadingOldMsg == true) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("b_msg_update", true);
            editor.commit();
        } else {
            mIsDownloadingOldMsg = true;
            mRequestCID = sReqCID;

            mRet = false;
            mErrMsg = null;
            mReadMode = nMode;

            WNHttpPost httpPost = new WNHttpPost(this);
            httpPost.setOnLoadCompleteListener(onReadMessageCompleted);

            HashMap<String, String> mPostParam = new HashMap<String, String>();
            mPostParam.clear();
            mPostParam.put("chat_id", mCID);

            // MODE_MSG_GET_ALL reads from start_id "0". Other modes read from start_id "0" when
            // the list is empty, and otherwise from the latest shown message id.
            if (nMode == MODE_MSG_GET_ALL) {
                mPostParam.put("start_id", "0");
            } else {
                Integer cnt = mAdapter.getCount();
                if (cnt.intValue() < 1) {
                    mPostParam.put("start_id", "0");
                } else {
                    // Example: rows from others with ids 90 and 95 plus an own row with id 97 give
                    // start_id "95", because getLatestMsgID skips own rows.
                    String sLastID = getLatestMsgID();
                    mPostParam.put("start_id", sLastID);
                }
            }

            httpPost.connect(mID, mAccessKey, "https://api.chat-service.example/chat/recv", mPostParam);

            result = mRet;
        }

        return result;
    }

	/**
	 * Replaces the list with the stored rows of chat cid in stored order, rebuilding photo,
	 * thumbnail and location lists from their JSON columns under photo_array, thumb_array and
	 * loc_array, and sets mLatestMID to the highest stored id. Rows without an id are shown but
	 * not counted: ids 3, null, 12 and 7 give "12". Any exception ends the load with the rows read
	 * so far and a toast.
	 */
	private void readMessageFromDB(String cid, boolean isCallReadMsg) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		WNUtility.log("readMessageFromDB()");
		String sql;
		// Marked as loading so a readMessage call meanwhile only raises b_msg_update; the mark is
		// cleared after the database is closed.
		mIsDownloadingOldMsg = true;
		mRet = false;
		mErrMsg = null;
		mLatestMID = "0";

		try {
			db = mContext.openOrCreateDatabase("selfiex_001.db", Context.MODE_PRIVATE, null);
			sql = "select type,msg_id,id,nick,p_pic,msg,photo,thumb,location,date from chat_room where chat_id = ?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(cid) });
			mArticle.clear();
			int nCnt = cursor.getCount();
			int nLastID = 0;

			if (nCnt < 1) {
				mRet = true;
				mLatestMID = "0";
			} else {
				if (cursor.moveToFirst()) {
					do {
						String sType = cursor.getString(0);
						String sMID = cursor.getString(1);
						String sID = cursor.getString(2);
						String sNick = cursor.getString(3);
						String sImg = cursor.getString(4);
						String sMsg = cursor.getString(5);
						String sPhoto = cursor.getString(6);
						ArrayList<String> aPhoto = new ArrayList<String>();

						if (sPhoto.length() > 0) {
							JSONObject jPhoto = new JSONObject(sPhoto);
							JSONArray jArrPhoto = jPhoto.optJSONArray("photo_array");

							for (int idx = 0; idx < jArrPhoto.length(); idx++)
								aPhoto.add(jArrPhoto.get(idx).toString());
						}

						String sThumb = cursor.getString(7);
						ArrayList<String> aThumb = new ArrayList<String>();

						if (sThumb.length() > 0) {
							JSONObject jThumb = new JSONObject(sThumb);
							JSONArray jArrThumb = jThumb.optJSONArray("thumb_array");

							for (int idx = 0; idx < jArrThumb.length(); idx++)
								aThumb.add(jArrThumb.get(idx).toString());
						}

						String sLoc = cursor.getString(8);
						ArrayList<String> aLoc = new ArrayList<String>();

						if (sLoc.length() > 0) {
							JSONObject jLoc = new JSONObject(sLoc);
							JSONArray jArrLoc = jLoc.optJSONArray("loc_array");

							for (int idx = 0; idx < jArrLoc.length(); idx++)
								aLoc.add(jArrLoc.get(idx).toString());
						}

						String sTime = cursor.getString(9);
						Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, aPhoto, aThumb, aLoc, sTime,
								true);
						mArticle.add(item);

						if (sMID == null)
							continue;

						int mid = Integer.valueOf(sMID);

						if (mid > nLastID)
							nLastID = mid;
					} while (cursor.moveToNext());
				}

				mLatestMID = "" + nLastID;
				mRet = true;
			}
		}

		catch (Exception e) {
			e.printStackTrace();
			WNUtility.log("readMessageFromDB() - " + e.toString());
		}

		finally {
			if (cursor != null)
				cursor.close();

			if (db != null)
				db.close();
		}

		mIsDownloadingOldMsg = false;
		mAdapter.notifyDataSetChanged();

		if (!mRet) {
			stopProgressbar();

			if (mErrMsg == null)
				mErrMsg = getString(R.string.global_occur_error);

			Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
		} else {
			Integer cnt = mAdapter.getCount();

			if (cnt > 0) {
				mListArticle.setSelection(cnt - 1);
				mListArticle.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			}

			mDBRet = true;

			// With isCallReadMsg the server read starts only after a successful load, so start_id
			// comes from the loaded rows.
			if (isCallReadMsg) {
				startProgressbar();
				readMessage(cid, MODE_MSG_GET_NEW);
			}
		}
	}

	/**
	 * Shows a cancelable spinner unless a dialog is already shown; cancelling interrupts mThread
	 * while it is alive and forgets the dialog so a new one can be shown later.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
	 * Does nothing when no dialog is shown; otherwise dismisses it and clears mProgDlg so the next
	 * start creates a new one.
	 */
	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Variant with a message resource id, where 0 means the default wait text. This dialog is not
	 * cancelable by the user, so it stays until stopProgressbar runs.
	 */
	public void startProgressbar(int strID) {
		String userMsg;

		if (mProgDlg == null) {
			if (strID == 0)
				userMsg = getString(R.string.global_wait);
			else
				userMsg = getString(strID);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mThread != null && mThread.isAlive())
						mThread.interrupt();
				}
			};

			// indeterminate progress dialog
			mProgDlg = ProgressDialog.show(this, null, userMsg, true, false, cancelListener);
		}
	}
	/**
	 * Assigned in an instance initializer above; these declarations have no initializer, so they
	 * keep that value.
	 */
	WNHttpPost.OnLoadCompleted onSendMyMsgComplete;
	boolean mMyMsgRet;

	// //////////////////////////////////////
	// Send My Message//
	// //////////////////////////////////////
	private boolean sendMyMsg(final String msg, final int idx) {
		WNHttpPost httpPost = new WNHttpPost(this);
		// The reply is handed to onSendMyMsgComplete with the fields set to this message, so a
		// second message sent before it arrives does not change the row that it updates.
		httpPost.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String result) {
				synchronized (CHAT_MSG_LOCK) {
					mMyMsgRet = false;
					mMyMsgErr = null;
					mMyMsg = msg;
					mMyMsgIdx = idx;
					onSendMyMsgComplete.onResult(bSuccess, result);
				}
			}
		});
		// The return value is mMyMsgRet as it stands when connect returns; the outcome is
		// otherwise delivered to onSendMyMsgComplete.
		mMyMsgRet = false;

		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mPostParam.put("msg", msg);
		// m_type 0 marks a text message; photos are sent with 1 and locations with 2, the same
		// codes as MSG_TYPE_TEXT, MSG_TYPE_PHOTO and MSG_TYPE_LOCATION.
		mPostParam.put("m_type", "0");
		httpPost.connect(mID, mAccessKey, "https://api.chatservice.example/chat/send", mPostParam);
		return mMyMsgRet;
	}

	// //////////////////////////////////////
	// Send Message with Photo//
	// //////////////////////////////////////
	private boolean sendMsgWithPhoto(File photo) {
		// Uploads the resized file as photo1 with m_type 1; the user map carries the file's
		// absolute path under attach, which onSendPhotoComplete uses to delete the file once the
		// upload ends.
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadFileCompleteListener(onSendPhotoComplete);
		HashMap<String, String> userMap = new HashMap<String, String>();
		mRet = false;
		mErrMsg = null;
		userMap.put("cid", mCID);
		userMap.put("attach", photo.getAbsolutePath());

		String sFilePath = photo.getPath();
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mPostParam.put("m_type", "1");
		HashMap<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("photo1", sFilePath);
		httpPost.sendFile(mID, mAccessKey, "https://api.chatservice.example/chat/send", mPostParam, fileMap, userMap);

		return mRet;
	}

	File mAttachFile;
	String mPhotoCID;
	WNHttpPost.OnLoadFileCompleted onSendPhotoComplete;

	// //////////////////////////////////////
	// Send my photo//
	// //////////////////////////////////////
	private boolean sendMyPhoto(File photo) {
		// Uploads the file as pic without a user map; onSendMyPhotoComplete finds the file to
		// delete through mAttachFile instead.
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadFileCompleteListener(onSendMyPhotoComplete);

		mRet = false;
		mErrMsg = null;
		mPhotoCID = mCID;
		mAttachFile = photo;

		String sFilePath = photo.getPath();
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		HashMap<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("pic", sFilePath);
		httpPost.sendFile(mID, mAccessKey, "https://api.chatservice.example/", mPostParam, fileMap, null);

		return mRet;
	}

	WNHttpPost.OnLoadFileCompleted onSendMyPhotoComplete;

	// //////////////////////////////////////
	// Send my location//
	// //////////////////////////////////////
	private boolean sendMyLocation(String address, String latit, String longit) {
		// Sends the address and coordinates as m_type 2; no row is added until readOneMessage runs
		// after the reply.
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onSendMyLocationComplete);
		mRet = false;
		mErrMsg = null;
		mLocationCID = mCID;

		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mPostParam.put("m_type", "2");
		mPostParam.put("address", address);
		mPostParam.put("latit", latit);
		mPostParam.put("longit", longit);
		httpPost.connect(mID, mAccessKey, "https://api.chatservice.example/chat/send", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onSendMyLocationComplete;

	// //////////////////////////////////////
	// API: Clear chat //
	// //////////////////////////////////////
	private boolean emptyMsg() {
		// Asks the server to clear the chat; it is called only after the local rows are gone.
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onEmptyMsgComplete);
		mRet = false;
		mErrMsg = null;

		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		httpPost.connect(mID, mAccessKey, "https://api.chatservice.example/chat/clear", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onEmptyMsgComplete;

	// //////////////////////////////////////
	// Empty Msg From DB//
	// //////////////////////////////////////
	private void emptyMsgFromDB(int mode) {
		mRet = false;
		mErrMsg = null;

		final int nMode = mode;
		// The delete runs off the UI thread; MODE_MSG_DEL_EMPTY then calls emptyMsg,
		// MODE_MSG_DEL_QUIT calls quitChat, and any other mode only clears local rows. The local
		// delete always comes before the server call.
		Thread thd = new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db = null;
				String sql;

				try {
					db = mContext.openOrCreateDatabase("selfiex_001.db", Context.MODE_PRIVATE, null);
					// The delete runs inside a transaction, and mRet becomes true only after
					// setTransactionSuccessful.
					db.beginTransaction();
					sql = "delete from chat_room where chat_id = ?";
					db.execSQL(sql, new Object[] { String.valueOf(mCID) });
					db.setTransactionSuccessful();
					mRet = true;
				}

				finally {
					db.endTransaction();
				}

				db.close();
				runOnUiThread(new Runnable() {
					public void run() {
						if (!mRet) {
							stopProgressbar();

							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);

							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							mDBRet = true;

							if (nMode == MODE_MSG_DEL_EMPTY)
								emptyMsg();
							else if (nMode == MODE_MSG_DEL_QUIT)
								quitChat();
						}
					}
				});
			}
		});

		// Kept in mThread so cancelling a progress dialog can interrupt it; as a daemon thread it
		// does not keep the process alive.
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	// //////////////////////////////////////
	// API: Leave chat //
	// //////////////////////////////////////
	private boolean quitChat() {
		// Tells the server the user leaves the chat; onQuitChatComplete finishes the screen on
		// success.
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onQuitChatComplete);
		mRet = false;
		mErrMsg = null;

		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		httpPost.connect(mID, mAccessKey, "https://api.chatservice.example/chat/leave", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onQuitChatComplete;

	// //////////////////////////////////////
	// Show Delete Confirm Dialog//
	// //////////////////////////////////////
	private void showDeleteConfirm(String str, boolean exit) {
		// OK, on the negative button, deletes the row in mMsgSelected; cancel keeps it. Both
		// buttons also finish the screen when exit is true.
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteMsg();

				if (bExit)
					finish();
			}
		});
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (bExit)
					finish();
			}
		});
		builder.create().show();
	}

	// //////////////////////////////////////
	// Display Message Menu Dialog//
	// //////////////////////////////////////
	private void displayMsgMenu() {
		// Item order matches onMsgMenuClick: 0 copy, 1 delete.
		String[] dialog_list = { getString(R.string.global_copy), getString(R.string.global_delete) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onMsgMenuClick);
		dialog.show();
	}

	// //////////////////////////////////////
	// Display Photo Menu Dialog//
	// //////////////////////////////////////
	private void displayPhotoMenu() {
		String[] dialog_list = { getString(R.string.global_delete) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.global_menu_title));
		dialog.setItems(dialog_list, onPhotoMenuClick);
		dialog.show();
	}

	private DialogInterface.OnClickListener onMsgMenuClick;

	private DialogInterface.OnClickListener onPhotoMenuClick;

	// //////////////////////////////////////
	// getLatestMsgID//
	// //////////////////////////////////////
	private String getLatestMsgID() {
		// Returns the highest id among others' messages in the last 40 rows, skipping rows without
		// an id. If none is found, the last row's id is used, and "0" when the list is empty or
		// that id is null. Example: with 50 rows, rows 10 to 49 are scanned; if all are own
		// messages and the last has id 130, the result is "130".
		int cnt = mAdapter.getCount();
		String s;
		long maxID = 0;

		if (cnt < 1)
			s = maxID + "";
		else {
			int start = 0;

			if (cnt > 40)
				start = cnt - 40;

			for (int idx = start; idx < cnt; idx++) {
				String sMid = mAdapter.getMId(idx);

				if (sMid == null || sMid.length() < 1)
					continue;

				String sID = mAdapter.getID(idx);

				if (sID.equals(mID))
					continue; // skip my message

				long mid = Long.parseLong(sMid);

				if (mid > maxID)
					maxID = mid;
			}

			if (maxID == 0) {
				String sMid = mAdapter.getMId(mAdapter.getCount() - 1);

				if (sMid != null)
					maxID = Long.parseLong(sMid);
			}

			s = maxID + "";
		}

		return s;
	}

	// //////////////////////////////////////
	// saveChat //
	// //////////////////////////////////////
	private void saveChat() {
		// Writes each row as time, [nick] and text separated by tabs, with line breaks inside a
		// row turned into spaces and each line ended by CRLF, to Chat_Backup_ plus a timestamp in
		// WNUtility.SELFIESWAP_DIR. Without mounted external storage only a toast appears; an
		// existing file of the same name is replaced.
		long milli = System.currentTimeMillis();
		String name = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyyyMMdd-HHmmss");
		String sFile = WNUtility.SELFIESWAP_DIR + File.separator + "Chat_Backup_" + name + ".txt";
		boolean bRet = false;
		String alert, state;
		state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		} else {
			startProgressbar(0);
			File file = new File(sFile);

			if (file.exists())
				file.delete();

			FileWriter fw = null;

			try {
				fw = new FileWriter(file);
				int cnt = mAdapter.getCount();

				for (int idx = 0; idx < cnt; idx++) {
					String msg = String.format("%s\t[%s]\t\t%s", mAdapter.getTime(idx), mAdapter.getNick(idx),
							mAdapter.getMsg(idx));
					msg = msg.replace("\r", " ");
					msg = msg.replace("\n", " ");
					msg += "\r\n";
					fw.write(msg);
				}

				fw.flush();
				bRet = true;
			}

			catch (IOException e) {
			}

			finally {
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}

				stopProgressbar();

				if (bRet)
					alert = file.getAbsolutePath() + " " + getString(R.string.global_save_done);
				else
					alert = getString(R.string.global_occur_error);

				Toast.makeText(mContext, alert, Toast.LENGTH_LONG).show();
			}
		}
	}

	// //////////////////////////////////////
	// deleteMsg//
	// //////////////////////////////////////
	private void deleteMsg() {
		// Removes the row in mMsgSelected from local storage by its id and then from the list; any
		// failure is only logged, and mMsgSelected returns to -1 either way.
		if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			String mid = mAdapter.getMId(mMsgSelected);
			WNUtility.deleteMsg(mContext, mCID, mid);
			mArticle.remove(mMsgSelected);
			mAdapter.notifyDataSetChanged();
		}

		catch (IndexOutOfBoundsException e) {
			WNUtility.log(e.getMessage());
		}

		catch (SQLException e) {
			WNUtility.log(e.getMessage());
		}

		catch (Exception e) {
			WNUtility.log(e.getMessage());
		}

		finally {
			mMsgSelected = -1;
		}
	}

	// //////////////////////////////////////
	// showLocationConfirm//
	// //////////////////////////////////////
	private void showLocationConfirm(String str, boolean exit) {
		// OK opens the map picker through getCurrentLocationWithCell; its result comes back to
		// onActivityResult as MODE_LOAD_MAP and is sent by sendMyLocation.
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getCurrentLocationWithCell();

				if (bExit)
					finish();
			}
		});
		builder.setPositiveButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (bExit)
					finish();
			}
		});

		builder.create().show();
	}

	/**
	 * Needs the GPS check to pass; the variant below only needs a network connection. Both use
	 * request code MODE_LOAD_MAP.
	 */
	private void getCurrentLocation() {
		if (chkGpsService()) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP);
		}
	}

	private void getCurrentLocationWithCell() {
		if (WNUtility.isConnected(mContext)) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, MODE_LOAD_MAP);
		} else
			Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT)
					.show();
	}


    /**
     * Chooses the framing and port in SocketThread: encrypted bytes behind a two-byte length
     * prefix when true, a plain JSON line when false.
     */
    private boolean USE_SOCKET_ENCRYPT = false; // SOCKET ENCRYPT AES
    private String mSentMsgID; // message id of sent message
    private String mSentNick; // nick of sent message

    /**
     * Returns true when the allowed location providers setting lists gps; otherwise shows a dialog
     * whose OK button opens the location settings, and returns false.
     */
    private boolean chkGpsService() { // check gps provider
        boolean res = false;
        String gs = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        Log.w("chkGpsService", "get GPs Service");
        if (gs.indexOf("gps", 0) < 0) {
            Log.w("chkGpsService", "status: off");
            AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
            gsDialog.setTitle(getString(R.string.global_notify));
            gsDialog.setMessage(getString(R.string.map_goto_gps_menu));
            gsDialog.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                }
            });

            gsDialog.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            gsDialog.create().show();
        } else {

            Log.w("chkGpsService", "status: on");

            res = true;
        }

        return res;
    }

    WNHttpPost.OnLoadFileCompleted onSendExchangeActionComplete;

    private void sendExchangeAction(int nAct, boolean useGPS, String txtMsg, ArrayList<String> aPhoto) {
        WNHttpPost http = new WNHttpPost(mContext);

        http.setOnLoadFileCompleteListener(onSendExchangeActionComplete);

        HashMap<String, String> paramArray = new HashMap<String, String>();
        paramArray.clear();

        HashMap<String, String> fileArray = new HashMap<String, String>();
        fileArray.clear();

        paramArray.put("chat_id", mCID);

    }

    /**
     * Returns the stored chat info for key through WNUtility.getChatInfo; onNewIntent treats an
     * empty map as no stored info.
     */
    private HashMap<String, String> getChatInfo(String key) {
        HashMap<String, String> res = WNUtility.getChatInfo(mContext, key);

        return res;
    }

    /**
     * Adapter over the shared article list. Each getter reads one field of the row at an index and
     * throws for an index outside the list; getItem returns the row's message id rather than the
     * row.
     */
    class ArticleAdapter extends BaseAdapter {

        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;
        Context mainContext;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            mainContext = context;

            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            arSrc = aarSrc;

            layout = alayout;

        }

        public String getID(int i) {
            return arSrc.get(i).ID;
        }

        public String getType(int i) {
            return arSrc.get(i).Type;
        }

        /**
         * Used by the send replies to give a row added by addMyMsg its server id.
         */
        public String getMId(int i) { return arSrc.get(i).MID; }

        public void setMId(int i, String mid) { arSrc.get(i).MID = mid; }


        public ArrayList<String> getPhotoUrl(int i) {
            return arSrc.get(i).Photo;
        }

        public ArrayList<String> getThumbUrl(int i) {
            return arSrc.get(i).Thumb;
        }

        public ArrayList<String> getLocation(int i) {
            return arSrc.get(i).Location;
        }

        public String getMsg(int i) { return arSrc.get(i).Msg; }

        public int getCount() {
            return arSrc.size();
        }

        public String getItem(int position) {
            return arSrc.get(position).MID;
        }

        public long getItemId(int position) {
            return position;
        }

        public String getNick(int i) {
            return arSrc.get(i).Nick;
        }

        public String getProfile(int i) {
            return arSrc.get(i).Img;
        }


        public String getTime(int i){ return arSrc.get(i).Time; }

        /**
         * false makes getView show the not-sent icon on own rows.
         */
        public void setSentFlag( int i, boolean bSent){ arSrc.get(i).isSent = bSent; }

        /**
         * Reuses a recycled row's ViewHolder, or inflates the layout and builds one. Visibility is
         * then set for the row's type and sender, with every part of the cell set in the text,
         * photo and location branches because a recycled view keeps the state of the row it showed
         * before; type 6 and unknown types switch only the two message layouts.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewholder;

            // Get today to format the time in article
            String sToday = WNUtility.getTodayWithLocalFormat(mContext);

            // Get type of current article
            String sType = arSrc.get(position).Type;

            // Get ID of the sender
            String sId = arSrc.get(position).ID;

            // Listeners are attached once, when a view is created; they read the row from the
            // view's tag, so they stay correct after the view is recycled.
            if (view == null) {
                view = Inflater.inflate(layout, parent, false);

                // Create viewholder object for using findViewById() function less
                viewholder = new ViewHolder();

                //***********************************************************************//
                // ** Get items for each type and store them in the view holder object

                // Items for the case of normal message or photo
                viewholder.listPhoto = new ArrayList<ImageView>();
                viewholder.listMyPhoto = new ArrayList<ImageView>();

                // ******************** Message and photo items ******************** //
                viewholder.layMyMsg   = (RelativeLayout)view.findViewById(R.id.mymsg_layout);
                viewholder.txtMyMsg   = (TextView)view.findViewById(R.id.txtMyMsg);
                viewholder.txtMyMsg.setOnLongClickListener(onMessageLongClick);

                viewholder.layMsg   = (RelativeLayout)view.findViewById(R.id.msg_layout);
                viewholder.txtMsg   = (EmojiconTextView)view.findViewById(R.id.txtMsg);
                viewholder.txtMsg.setOnLongClickListener(onMessageLongClick);

                viewholder.layPhoto  = (LinearLayout)view.findViewById(R.id.photo_layout);
                viewholder.imgPhoto1   = (ImageView)view.findViewById(R.id.imgPhoto1);
                viewholder.imgPhoto1.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto1);

                viewholder.imgPhoto2   = (ImageView)view.findViewById(R.id.imgPhoto2);
                viewholder.imgPhoto2.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto2);

                viewholder.imgPhoto3   = (ImageView)view.findViewById(R.id.imgPhoto3);
                viewholder.imgPhoto3.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto3);

                viewholder.imgPhoto4   = (ImageView)view.findViewById(R.id.imgPhoto4);
                viewholder.imgPhoto4.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto4);

                viewholder.imgPhoto5   = (ImageView)view.findViewById(R.id.imgPhoto5);
                viewholder.imgPhoto5.setOnClickListener(onImageClick);
                viewholder.listPhoto.add(viewholder.imgPhoto5);

                viewholder.layLocation = (LinearLayout)view.findViewById(R.id.loc_layout);
                viewholder.txtLocation = (TextView)view.findViewById(R.id.txtLocation);
                viewholder.txtLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Just handle if the click is on the view location text
                        if (v.getId() == R.id.txtLocation) {
                            // Get the article with current position.
                            Integer nPos = (Integer) v.getTag();

                            // Obtain address and geographical coordinates of the location.
                            String address = arSrc.get(nPos).Location.get(0);
                            // Entries 1 and 2 of the location list are latitude and longitude as
                            // text; the map opens in view mode at those coordinates with the
                            // address from entry 0.
                            Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
                            Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));

                            // Open the map with this location
                            final Intent i = new Intent(mContext, Map.class);
                            i.putExtra("mode", "view");			// Activity mode
                            i.putExtra("address", address);		// Obtained address
                            i.putExtra("latitude", latit);		// Obtained latitude
                            i.putExtra("longitude", longit);	// Obtained longitude

                            startActivity(i);
                        }
                    }
                });

                // ******************** Items for messages of the current user ******************** //
                viewholder.layMyPhoto  = (LinearLayout)view.findViewById(R.id.myphoto_layout);
                viewholder.imgMyPhoto1   = (ImageView)view.findViewById(R.id.imgMyPhoto1);
                viewholder.imgMyPhoto1.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto1);

                viewholder.imgMyPhoto2   = (ImageView)view.findViewById(R.id.imgMyPhoto2);
                viewholder.imgMyPhoto2.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto2);

                viewholder.imgMyPhoto3   = (ImageView)view.findViewById(R.id.imgMyPhoto3);
                viewholder.imgMyPhoto3.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto3);

                viewholder.imgMyPhoto4   = (ImageView)view.findViewById(R.id.imgMyPhoto4);
                viewholder.imgMyPhoto4.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto4);

                viewholder.imgMyPhoto5   = (ImageView)view.findViewById(R.id.imgMyPhoto5);
                viewholder.imgMyPhoto5.setOnClickListener(onImageClick);
                viewholder.listMyPhoto.add(viewholder.imgMyPhoto5);

                viewholder.layMyLocation = (LinearLayout)view.findViewById(R.id.myloc_layout);
                viewholder.txtMyLocation = (TextView)view.findViewById(R.id.txtMyLocation);
                viewholder.txtMyLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Just handle if the click is on the view location text
                        if (v.getId() == R.id.txtMyLocation) {
                            // Get the article with current position.
                            Integer nPos = (Integer)v.getTag();

                            // Obtain address and geographical coordinates of the location.
                            String address = arSrc.get(nPos).Location.get(0);
                            Double latit = Double.parseDouble(arSrc.get(nPos).Location.get(1));
                            Double longit = Double.parseDouble(arSrc.get(nPos).Location.get(2));

                            final Intent i = new Intent(mContext, Map.class);
                            i.putExtra("mode", "view");			// Activity mode
                            i.putExtra("address", address);		// Obtained address
                            i.putExtra("latitude", latit);		// Obtained latitude
                            i.putExtra("longitude", longit);	// Obtained longitude

                            startActivity(i);
                        }
                    }
                });

                // Icons for ** ALL CELL TYPES **
                viewholder.imgIcon    = (ImageView)view.findViewById(R.id.imgIcon);
                viewholder.txtNick    = (TextView)view.findViewById(R.id.txtNick);
                viewholder.txtNoti    = (TextView)view.findViewById(R.id.txtNoti);
                viewholder.txtTime 	   = (TextView)view.findViewById(R.id.txtTime);
                viewholder.txtMyTime   = (TextView)view.findViewById(R.id.txtMyTime);
                viewholder.imgNotSent = (ImageView)view.findViewById(R.id.imgNotSent);
                viewholder.imgNotSent.setOnClickListener(onImageClick);
                //***********************************************************************//

                view.setTag(viewholder);
            }
            else {
                viewholder = (ViewHolder)view.getTag();
            }

            // Position tags are set on every bind, because a recycled view may have shown another
            // row and its listeners read the row from these tags.
            viewholder.txtMsg.setTag(Integer.valueOf(position));
            viewholder.txtMyMsg.setTag(Integer.valueOf(position));
            viewholder.txtLocation.setTag(Integer.valueOf(position));
            viewholder.txtMyLocation.setTag(Integer.valueOf(position));

            viewholder.imgIcon.setTag(Integer.valueOf(position));
            viewholder.imgNotSent.setTag(Integer.valueOf(position));

            // Items are visible are different for each cell type, both case by cases visible/gone
            if(sType.equals("0")) {
                if (sId.equals(mID)) {
                    // Message sent by the current user
                    // - Layout for my message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.VISIBLE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Message sent by another user
                    // - No layout for my message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.VISIBLE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("1")) {
                if (sId.equals(mID)) {
                    // Photo sent by the current user
                    // - Layout for my photo message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.VISIBLE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's photo message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Photo sent by another user
                    // - No layout for my photo message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's photo message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.VISIBLE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("2")) {
                if (sId.equals(mID)) {
                    // Location info sent by the current user
                    // - Layout for my location message
                    viewholder.layMyMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - No layout for other's location message
                    viewholder.layMsg.setVisibility(View.GONE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.GONE);
                    viewholder.txtLocation.setVisibility(View.GONE);

                    viewholder.layMyLocation.setVisibility(View.VISIBLE);
                    viewholder.txtMyLocation.setVisibility(View.VISIBLE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
                else {
                    // Location info sent by another user
                    // - No layout for my location message
                    viewholder.layMyMsg.setVisibility(View.GONE);
                    viewholder.txtMyMsg.setVisibility(View.GONE);

                    viewholder.layMyPhoto.setVisibility(View.GONE);
                    viewholder.imgMyPhoto1.setVisibility(View.GONE);
                    viewholder.imgMyPhoto2.setVisibility(View.GONE);
                    viewholder.imgMyPhoto3.setVisibility(View.GONE);
                    viewholder.imgMyPhoto4.setVisibility(View.GONE);
                    viewholder.imgMyPhoto5.setVisibility(View.GONE);

                    // - Layout for other's location message
                    viewholder.layMsg.setVisibility(View.VISIBLE);
                    viewholder.txtMsg.setVisibility(View.GONE);

                    viewholder.layPhoto.setVisibility(View.GONE);
                    viewholder.imgPhoto1.setVisibility(View.GONE);
                    viewholder.imgPhoto2.setVisibility(View.GONE);
                    viewholder.imgPhoto3.setVisibility(View.GONE);
                    viewholder.imgPhoto4.setVisibility(View.GONE);
                    viewholder.imgPhoto5.setVisibility(View.GONE);

                    viewholder.layLocation.setVisibility(View.VISIBLE);
                    viewholder.txtLocation.setVisibility(View.VISIBLE);

                    viewholder.layMyLocation.setVisibility(View.GONE);
                    viewholder.txtMyLocation.setVisibility(View.GONE);

                    // - No other noti
                    viewholder.txtNoti.setVisibility(View.GONE);
                    viewholder.imgNotSent.setVisibility(View.GONE);
                }
            }
            else if (sType.equals("6")) {
                // Notice of a user leaving the talk
                viewholder.layMsg.setVisibility(View.GONE);
                viewholder.layMyMsg.setVisibility(View.GONE);
                viewholder.txtNoti.setVisibility(View.VISIBLE);
            }
            else {
                viewholder.layMsg.setVisibility(View.GONE);
                viewholder.layMyMsg.setVisibility(View.GONE);
            }

            // Place data in each appropriate cell depending on the cell type
            if (sType.equals("0")) {
                // Obtain text and its sender
                String sMsg = arSrc.get(position).Msg;

                String sTime =  arSrc.get(position).Time;
                // Times from today drop the date part: when the time contains today's date, that
                // date and the following space are removed, so only the clock part is shown.
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    viewholder.txtMyMsg.setText(sMsg);
                    viewholder.txtMyTime.setText(sTime);

                    // Own rows show the not-sent icon when the sent flag is false; tapping it
                    // opens the resend menu through onImageClick.
                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                        viewholder.imgNotSent.setOnClickListener(onImageClick);
                    }
                }
                else {
                    viewholder.txtMsg.setText(sMsg);
                    viewholder.txtTime.setText(sTime);

                    // Obtain and display URL of icon image
                    String sImg = arSrc.get(position).Img;
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloaderRounded.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("1")) {
                // Obtain URL of images
                ArrayList<String> aPhoto = arSrc.get(position).Thumb;

                String sTime = arSrc.get(position).Time;
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    // Slots are filled in order, one per thumbnail; each slot's tag gets the
                    // full-size URL at the same index, which onImageClick opens.
                    for (int idx = 0; idx < aPhoto.size(); idx++) {
                        viewholder.listMyPhoto.get(idx).setVisibility(View.VISIBLE);

                        // Remove the background image from the ImageView
                        viewholder.listMyPhoto.get(idx).setBackgroundDrawable(null);
                        viewholder.listMyPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));

                        // Display images
                        mImgDownloader.download(aPhoto.get(idx), viewholder.listMyPhoto.get(idx));
                    }

                    viewholder.txtMyTime.setText(sTime);

                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    for (int idx = 0; idx < aPhoto.size(); idx++) {
                        viewholder.listPhoto.get(idx).setVisibility(View.VISIBLE);

                        // Remove the background image from the ImageView
                        viewholder.listPhoto.get(idx).setBackgroundDrawable(null);
                        viewholder.listPhoto.get(idx).setTag(arSrc.get(position).Photo.get(idx));

                        // Display images
                        mImgDownloader.download(aPhoto.get(idx), viewholder.listPhoto.get(idx));
                    }

                    viewholder.txtTime.setText(sTime);

                    // Display icon image
                    String sImg = arSrc.get(position).Img;
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloader.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("2")) {
                // Obtain location names
                ArrayList<String> aLoc = arSrc.get(position).Location;

                String sTime = arSrc.get(position).Time;
                if (sTime.contains(sToday)) sTime = sTime.replace(sToday + " ", "");

                if (sId.equals(mID)) {
                    if (aLoc.size() > 0) viewholder.txtMyLocation.setText(aLoc.get(0));

                    viewholder.txtMyTime.setText(sTime);

                    boolean bSent = arSrc.get(position).isSent;
                    if (bSent == true) {
                        viewholder.imgNotSent.setVisibility(View.GONE);
                    }
                    else {
                        viewholder.imgNotSent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (aLoc.size() > 0) viewholder.txtLocation.setText(aLoc.get(0));

                    viewholder.txtTime.setText(sTime);

                    // Display icon image
                    String sImg = arSrc.get(position).Img;
                    if (sImg.equals("null")) viewholder.imgIcon.setImageResource(R.drawable.empty120_m);
                    else mImgDownloaderRounded.download(sImg, viewholder.imgIcon);

                    // Define the size of ImageView
                    viewholder.imgIcon.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));
                    String sNick = arSrc.get(position).Nick;
                    viewholder.txtNick.setText(sNick);
                }
            }
            else if (sType.equals("6")) {
                String sNickTmp = arSrc.get(position).Nick;
                // Names longer than 10 characters are cut to their first 10 before going into the
                // chat_noti_quit text.
                if (sNickTmp.length() > 10) sNickTmp = sNickTmp.substring(0, 10);

                // For the case a user left the talk
                viewholder.txtNoti.setText(String.format(getString(R.string.chat_noti_quit), sNickTmp));
            }

            return view;
        }
    }

    /**
     * Caches the views of one row layout so binding does not search the view tree again; listPhoto
     * and listMyPhoto hold the five photo slots in order for index access.
     */
    static class ViewHolder {
        RelativeLayout layMyMsg;
        TextView txtMyMsg;
        LinearLayout layMyPhoto;
        ImageView imgMyPhoto1;
        ImageView imgMyPhoto2;
        ImageView imgMyPhoto3;
        ImageView imgMyPhoto4;
        ImageView imgMyPhoto5;
        ArrayList<ImageView> listMyPhoto;
        LinearLayout layMyLocation;
        TextView txtMyLocation;

        RelativeLayout layMsg;
        EmojiconTextView txtMsg;
        LinearLayout layPhoto;
        ImageView imgPhoto1;
        ImageView imgPhoto2;
        ImageView imgPhoto3;
        ImageView imgPhoto4;
        ImageView imgPhoto5;
        ArrayList<ImageView> listPhoto;
        LinearLayout layLocation;
        TextView txtLocation;
        ImageView imgIcon;
        TextView txtNick;
        TextView txtNoti;
        TextView txtTime;


        TextView txtMyTime;
        ImageView imgNotSent;

        ViewHolder() {
            this.layMyMsg = null;
            this.txtMyMsg = null;
            this.layMyPhoto = null;
            this.imgMyPhoto1 = null;
            this.imgMyPhoto2 = null;
            this.imgMyPhoto3 = null;
            this.imgMyPhoto4 = null;
            this.imgMyPhoto5 = null;
            this.layMyLocation = null;
            this.txtMyLocation = null;

            this.layMsg = null;
            this.txtMsg = null;
            this.layPhoto = null;
            this.imgPhoto1 = null;
            this.imgPhoto2 = null;
            this.imgPhoto3 = null;
            this.imgPhoto4 = null;
            this.imgPhoto5 = null;
            this.layLocation = null;
            this.txtLocation = null;
            this.imgIcon = null;
            this.txtNick = null;
            this.txtNoti = null;
            this.txtTime = null;

            this.txtMyTime = null;
            this.imgNotSent = null;

        }

    }

    /**
     * Sends one text message over a socket instead of HTTP and records the result on row mListIdx:
     * on success the row gets the server id and the message goes to insertChatMsg; on failure the
     * row is flagged not sent. The thread's own mRet and mErrMsg hide the activity fields of the
     * same name.
     */
    class SocketThread extends Thread {
        private String mMessage;
        private boolean mRet = false;
        private String mErrMsg = null;
        private int mListIdx;
        private Socket mSocket = null;

        public SocketThread( String message, int rowIndex){ mMessage = message; mListIdx = rowIndex; }

        public void run() {
            JSONObject json = null;
            // Each field is URL-encoded before it goes into the JSON request; an encoding or JSON
            // error leaves nothing to send.
            try{ // request
                json = new JSONObject();
                json.put("id", URLEncoder.encode(mID, "UTF-8"));
                json.put("access_key", URLEncoder.encode(mAccessKey, "UTF-8"));
                json.put("chat_id", URLEncoder.encode(mCID, "UTF-8"));
                json.put("msg", URLEncoder.encode(mMessage, "UTF-8"));
            }
            catch ( JSONException e) {
                e.printStackTrace();
                json = null;
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                json = null;
            }


            String strBuf = "";
            byte[] bBuf = null;
            if(json!=null) {
                strBuf = json.toString();

                if (USE_SOCKET_ENCRYPT) {
                    try {
                        bBuf = WNUtility.encryptAES(strBuf);
                    } catch (Exception e) { WNUtility.log(e.toString()); }
                }
                else {
                    bBuf = strBuf.getBytes();
                }
            }

            BufferedWriter bw = null;
            BufferedOutputStream bos = null;
            InputStream inFromServer = null;

            try {
                // A new socket is made on each run, because mSocket starts null and finally closes
                // and clears it.
                if(mSocket==null) {
                    if(USE_SOCKET_ENCRYPT) mSocket = new Socket("talk-server.example", 33662);
                    else mSocket = new Socket("talk-server.example", 33661);
                }
                if (mSocket.isClosed()) {
                    InetSocketAddress sockaddr;
                    if ( USE_SOCKET_ENCRYPT) sockaddr = new InetSocketAddress("talk-server.example", 33662);
                    else sockaddr = new InetSocketAddress("talk-server.example", 33661);

                    // This method will block no more than timeout ms. If the timeout occurs, SocketTimeoutException is thrown.
                    mSocket.setSoTimeout(10000);
                    mSocket.connect(sockaddr, 5000);
                }

                if ( USE_SOCKET_ENCRYPT)bos = new BufferedOutputStream(mSocket.getOutputStream());
                else bw = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream()));



                if(USE_SOCKET_ENCRYPT) {
                    // two-byte big-endian length prefix before the encrypted payload
                    byte[] bSize = new byte[2];
                    // Example: a 300-byte payload gives the length bytes 0x01 and 0x2C.
                    bSize[0] = (byte) ((bBuf.length & 0xFF00) >> 8);
                    bSize[1] = (byte) (bBuf.length & 0xFF);

                    bos.write(bSize);
                    bos.write(bBuf);
                    bos.flush();
                }
                else {
                    bw.write(strBuf);
                    bw.newLine();
                    bw.flush();
                }


                // Reads one reply of at most 500 bytes and parses it as JSON carrying code, msg_id
                // and nick.
                inFromServer = mSocket.getInputStream();
                byte[] buffer = new byte[500];
                inFromServer.read(buffer);
                String szResult = new String(buffer);

                try {
                    json = new JSONObject( szResult );
                    if(json.getInt("code")==0){

                        mSentMsgID = json.getString( "msg_id" );
                        int idx = Integer.valueOf(mSentMsgID);
                        int lastIdx = Integer.valueOf(getLatestMsgID());

                        if( idx  > lastIdx) mLatestMID = (idx) + "";

                        mSentNick = json.getString( "nick" );

                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putBoolean("update_last_msg",true);
                        editor.commit();

                        mRet = true;
                    }
                    else mErrMsg = URLDecoder.decode(json.getString("msg"), "UTF-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

            } catch (SocketException se) {
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mSocket = null;
                }
                WNUtility.log(se.toString());
            } catch (IOException e) {
                WNUtility.log(e.toString());
            } catch (Exception  e1) {
                WNUtility.log(e1.toString());
            } finally {
                try {
                    if(USE_SOCKET_ENCRYPT) {
                        if (bos != null) {
                            bos.close();
                        }
                    }
                    else {
                        if (bw != null) {
                            bw.close();
                        }
                    }

                    if (inFromServer != null) {
                        inFromServer.close();
                    }

                    if (mSocket != null) {
                        mSocket.close();
                    }
                    mSocket = null;

                } catch (IOException e) { }
            }

            if ( !mRet ) {

                mAdapter.setSentFlag(mListIdx, false);
                final View selectedItem=mAdapter.getView(mListIdx, null, mListArticle);
                ImageView img = (ImageView)selectedItem.findViewById(R.id.imgNotSent);
                img.setVisibility(View.VISIBLE);

                runOnUiThread(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

                if(mErrMsg==null) mErrMsg = getString(R.string.global_occur_error);
                WNUtility.log(mErrMsg );
            }
            else {

                mAdapter.setMId(mListIdx, mSentMsgID);

                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
                // A missing nick in the reply falls back to the nick stored in the row.
                if (mSentNick == null || mSentNick.equals("null") )mSentNick =  mAdapter.getNick(mListIdx);

                if(!WNUtility.insertChatMsg(mContext, mAdapter.getType(mListIdx), mSentMsgID, mID, mSentNick, mAdapter.getProfile(mListIdx), mMessage, mAdapter.getPhotoUrl(mListIdx), mAdapter.getThumbUrl(mListIdx), mAdapter.getLocation(mListIdx), mAdapter.getTime(mListIdx), mCID)) mDBRet = false;
            }
        }
    }
    private int         mIVHeight;						    // Height of icon images
    private int         mIVWidth;						        // Width of icon images
    private View.OnClickListener onImageClick;				// Click listener for images
    private View.OnLongClickListener onMessageLongClick;		// Long click listener for messages
    private View.OnLongClickListener onImageLongClick;

    // Article object for displayed message
    class Article {
        // Type & Content of Article
        String Type;
        /**
         * Server message id; null for a row added by addMyMsg until the send reply sets it.
         */
        String MID;

        // For displaying message
        String ID;
        String Nick;
        String Img;
        String Msg;
        String Time;
        ArrayList<String> Photo;
        ArrayList<String> Thumb;
        ArrayList<String> Location;

        /**
         * false marks an own message whose send failed; getView then shows the not-sent icon.
         */
        boolean isSent;

        Article(String sType, String sMID, String sID, String sNick, String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb, ArrayList aLoc, String sTime, boolean bSent) {
            Type = sType;
            MID = sMID;
            ID = sID;
            Nick = sNick;
            Img = sImg;
            Msg = sMsg;
            Photo = aPhoto;
            Thumb = aThumb;
            Location = aLoc;
            Time = sTime;

            isSent = bSent;
        }
    }}
