package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.LocationSource;
import com.jaldarix.selfiex.helper.MessageDbAdapter;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieTalk extends Activity {

    /**
     * Synchronized blocks below lock on this interned string literal, so every block in the
     * process that locks on "msg_lock" shares one lock. Reassigning this non-final field would
     * change the object later handlers lock on.
     */
    private static String CHAT_MSG_LOCK = "msg_lock";
	
	private Context mContext;
	private String mCID; 
	private String mID; 
	
	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;
	private ListView mListArticle;
	
	private TextView mTxtNewMsg;
	private EmojiconEditText mEdtPost;

	final String MSG_TYPE_TEXT = "0";
	final String MSG_TYPE_PHOTO = "1";
	final String MSG_TYPE_LOCATION = "2";
	final String MSG_TYPE_NEW_ATTENDER = "5";
	final String MSG_TYPE_LEAVE = "6";
	
	private final int EXCHANGE_PHOTO_NONE = 1;
	private int mExchangeMode = EXCHANGE_PHOTO_NONE;
	
	private final boolean MSG_SPEED_UP = true;
	private final boolean SOCKET_LOCAL_TEST = false;
    private boolean USE_SOCKET_ENCRYPT = true;
    private final boolean SOCKET_LOAD_TEST = false;
	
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
	
	private Thread mThread = null;
	
	private String mChatName = "Selfie X";
    
	private InputMethodManager mIme = null;
	private ProgressDialog mProgDlg = null;
	private boolean mRet = true;
	
	private SharedPreferences mPref = null;
	
	private String mErrMsg = null;
	private String mFID = "";
	
	private WNImageDownloader mImgDownloader = new WNImageDownloader();
	private WNImageDownloaderRounded mImgDownloaderRounded = new WNImageDownloaderRounded();
	
	private String mLatestMID = "0";
	private WNUtility mWNU = new WNUtility();
	private boolean mDBRet = true;
	private MessageDbAdapter mDbHelper = null;

	private Uri mPhotoUri = null;
	private int mCurrentAttach = -1;
	
	private File mFilePhoto = null;
	
	private Integer mMsgIndex = 0;
	private String mMsgContent = "";
	
	private int mMsgSelected = -1;
	
	private String mChatBGPath = null;
	
	private ArrayList<Integer> mSearchList = new ArrayList<Integer>();
	private int mSearchPos = 0;
	
	private boolean mIsUseSocket = false;
	
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    private HashMap<String, String> mFileParam = new HashMap<String, String>();
    
    private String mChatTitle = "";
    
    private boolean mIsExchangable = false;
    
    private LocationSource.OnLocationChangedListener mLocListener = null;
    private double mLatitude = 0;
    private double mLongitude = 0;
    private String mLocationCID = "";
    
	boolean mPushRet = false;
    String mPushErrMsg = null;
    private String rcvType = null;
    private String rcvNick = null;
    private String rcvMsg = null;
    
    private ArrayList<String> mMissedMID = new ArrayList<String>();
    private boolean mIsDownloadingOldMsg = false;
    
    private AbsListView.OnScrollListener OnListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 0 is SCROLL_STATE_IDLE. The banner is hidden once scrolling stops with the last row
			// visible.
			if (scrollState == 0) {
				if (view.getLastVisiblePosition() == (mListArticle.getCount()-1)) {
					mTxtNewMsg.setVisibility(View.GONE);
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
    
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
				// Empty input sends nothing; whitespace-only input is still sent.
				if (sMsg.length() > 0) {
					if (mIsUseSocket) {
						addMyMsg(sMsg);
					} else {
						addMyMsg(sMsg);
					}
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
	 * Each case index must match the item order of the attach menu dialog.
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
				// With no rows loaded, the list is refilled from the local DB instead of the
				// server.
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
				// Delete-all needs at least one row; with none, only a notice is shown.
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
			// The dialog is dismissed for every choice, including those that open another dialog.
			dialog.dismiss();
		}
	};
	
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
				@Override
				public void run() {
					stopProgressbar();
					
					if (!mRet) {
						// Falls back to a generic message when neither the server nor the
						// transport gave one.
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// mErrMsg is reused to carry the success text.
						mErrMsg = getString(R.string.global_complete);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	};
	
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
						// The swap fields are read only when swapped_check is present. Otherwise
						// the defaults "N"/"N"/"0" apply, and the no-selfie alert is shown.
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
							// With a selfie and a payment, "1" and "2" only show the server
							// message. "0" starts a swap, asking first unless the don't-show
							// preference is set.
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
	
	private DialogInterface.OnClickListener onMenuClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only choice 0 (resend) needs a connection; when offline, the failed row is kept. For
			// any other choice the row is removed without being resent.
			if ((which == 0) && (!WNUtility.isConnected(mContext))) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.err_internet_no_connection),
						Toast.LENGTH_SHORT).show();
			} else {
				// The text is read before the row is removed, so it can be resent as a new
				// message.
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
	
	WNSocket.OnLoadCompleted onCallChatRoomComplete = new WNSocket.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						
						// Only the first entry of msg_list is used. An empty array throws
						// JSONException, which leaves mPushRet as it was.
						String sType = jArr.getJSONObject(0).getString("type");
						String sMID = jArr.getJSONObject(0).getString("msg_id");
						
						String sMsg = jArr.getJSONObject(0).getString("msg");
						// Android's org.json getString returns the text "null" for a JSON null, so
						// each field is compared against that string before URL-decoding.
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
								
								sPhoto = WNUtility.convertPicPath(sPhoto, 200);
								listThumb.add(sPhoto);
							}
						}
						
						ArrayList<String> listLoc = new ArrayList<String>();
						
						// The socket payload must always carry a location object, because
						// getJSONObject throws if it is missing. The HTTP reads look for it only
						// on type MSG_TYPE_LOCATION.
						JSONObject loc = jArr.getJSONObject(0).getJSONObject("location");
						String sAddress = loc.getString("address");
						// listLoc holds [address, latitude, longitude], with coordinates kept as
						// strings. It is filled only when an address is present and stays empty
						// otherwise.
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
						
						// The socket payload uses first_name/last_name, "msg" and "time". The HTTP
						// payloads below use "name", "contents" and "reg_date".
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
							
							cnt = mAdapter.getCount();
							
							if (cnt > 1) {
								String prevMid = mAdapter.getMId(cnt-1);
								if (prevMid != null){
									// Integer.valueOf throws NumberFormatException on a
									// non-numeric id, and neither catch clause below handles it.
									int mid = Integer.valueOf(prevMid);
									if (mid > Integer.valueOf(mLatestMID)) mLatestMID = ""+mid;
								}
							}
						}

						// Recording the last socket message enables the banner decision in
						// onReadMessageCompleted.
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
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mIsDownloadingOldMsg = false;
					stopProgressbar();
	
					if (!mPushRet) {
						if (mPushErrMsg != null) {
							Toast.makeText(getApplicationContext(), mPushErrMsg, Toast.LENGTH_SHORT).show();
						}
						
						// A failed push leaves b_msg_update set, so the next successful read runs
						// the queued follow-up read.
						SharedPreferences.Editor editor = mPref.edit();
						editor.putBoolean("b_msg_update", true);
						editor.commit();
					} else {
						// Same threshold as the HTTP read, but without the minimum row count. With
						// 3 rows and the last visible 0, the banner still shows (0 < 1).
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
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgressbar();
					// This notify runs after the add posted earlier, so the adapter already
					// contains the new row.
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
	 * onReadMessageCompleted branches on this field, so it must hold the mode of the request that
	 * is completing.
	 */
	int mReadMode = MODE_MSG_GET_NEW;
	
	boolean mIsViewing = false;
	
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
						// A chat_id that differs from mCID means the reply belongs to another
						// room. Its messages are ignored, but the read still counts as successful.
						if ((cid != null) && (!cid.equals("null"))) {
							if (!cid.equals(mCID)) {
								bExit = true;
								WNUtility.log(" readMessage() EXIT : read cid - "+cid+", mCID - "+mCID);
							}
						}
						
						if (mReadMode == MODE_MSG_GET_ALL) {
							// runOnUiThread posts from this worker thread run in order on the UI
							// thread, so this clear runs before the adds posted further down. A
							// read in MODE_MSG_GET_ALL then replaces the list instead of appending
							// to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mArticle.clear();
								}
							});
						}
						
						JSONArray jArr = new JSONArray(json.getString("msg_list"));
						int nCnt = jArr.length();
						
						boolean isReceiveMyMsg = false;
						// An empty list means this is the first fill. The user's own messages are
						// kept then; on later reads they are skipped.
						if (mAdapter.isEmpty()) isReceiveMyMsg = true;

						if ((nCnt < 1) || bExit) {
							bRet = true;
						} else {
							// The rcv* fields are set only by the socket handler. Until a socket
							// message has arrived, the list always jumps to the bottom instead of
							// showing the new-message banner.
							if ((rcvType == null) || (rcvNick == null) || (rcvMsg == null)) {
								mIsViewing = false;
							} else {
								int lastPos = mListArticle.getLastVisiblePosition();
								int listCnt = mListArticle.getCount();
								// The user counts as reading older rows when there are more than 4
								// rows and the last visible row is at least two above the end. For
								// example, with 10 rows, last visible 7 shows the banner (7 < 8),
								// while last visible 8 scrolls down.
								if ((listCnt > 4) && (lastPos < listCnt-2)) {
									mIsViewing = true;
								} else {
									mIsViewing = false;
								}
							}
							
							// DB writes happen only in the GET_NEW modes and are grouped in one
							// transaction. Other modes only change the list.
							if ((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) WNUtility.startTransaction(mContext);
							
							for (int i=0; i<nCnt; i++) {
								String sMID = jArr.getJSONObject(i).getString("msg_id").toString();
								String sType = jArr.getJSONObject(i).getString("type").toString();
								
								JSONObject user = jArr.getJSONObject(i).getJSONObject("user");
								String sID = user.getString("mem_id");
								if (!sID.equals("null")) {
									sID = URLDecoder.decode(sID, "UTF-8");
									
									// In the two GET_NEW modes, the user's own text, photo and
									// location messages are dropped. Those arrive through the send
									// handlers, which update the list and the local DB themselves.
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
									}
								});
								
								// Once mDBRet is false, later inserts are skipped until something
								// sets it back to true. A SQLException counts as a failed insert.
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
							
							// The transaction is committed only if every insert in this batch
							// succeeded; otherwise it is closed with false.
							if ((mReadMode == MODE_MSG_GET_NEW) || (mReadMode == MODE_MSG_GET_NEW_EXCEPT_ME)) {
								if (mDBRet) WNUtility.stopTransaction(true); else WNUtility.stopTransaction(false);						
							}

							SharedPreferences.Editor editor = mPref.edit();
							editor.putBoolean("update_last_msg", true);
							editor.commit();
							
							int count = mAdapter.getCount();
							String no = null;
							
							// mLatestMID only moves forward: it takes the last row's id when that
							// id is numerically larger. For example, "120" with a last id of 125
							// becomes "125", and stays "120" when the last id is 118. With fewer
							// than two rows it is left unchanged.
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
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared whether or not the read succeeded, so another load can start.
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
		    					// TRANSCRIPT_MODE_NORMAL makes the list follow new rows only while
		    					// its last row is visible, so a user reading older rows is not
		    					// pulled down.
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
		    			
		    			// b_msg_update is set to true whenever a read fails. After the next
		    			// successful read it is cleared, and if it had been set, one follow-up
		    			// read runs for a queued chat id. mRequestCID is cleared so that follow-up
		    			// happens only once.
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
	 * Chat id to read again once a pending b_msg_update has been cleared. It is null when nothing
	 * is queued.
	 */
	String mRequestCID = null;
	
	private ArrayList<Integer> mMemberList = new ArrayList<Integer>();
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
		}
	};
	
    int mMyMsgMode = 1;
	int mMyMsgIdx = 0;
	
	{
	onSendMyMsgComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			// The lock covers only the parsing in this method. The posted Runnable runs later on
			// the UI thread without holding it.
			synchronized (CHAT_MSG_LOCK) {
				if ((result != null) && (bSuccess) ) {
					try {
						JSONObject json = new JSONObject(result);
						int nCode = json.getInt("code");
						if (nCode == 0) {
							mSentMsgID = json.getString("msg_id");
							int mid = Integer.valueOf(mSentMsgID);
							// getLatestMsgID must return a numeric string. The stored id is
							// replaced only by a larger server id.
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
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopProgressbar();
						
						if (!mMyMsgRet) {
							// Marking the row as not sent shows the imgNotSent icon; tapping it
							// sets mMsgIndex and opens displayMenu to resend or delete.
							mAdapter.setSentFlag(mMyMsgIdx, false);
							View child = mAdapter.getView(mMyMsgIdx, null, mListArticle);
							ImageView img = (ImageView)child.findViewById(R.id.imgNotSent);
							img.setVisibility(View.VISIBLE);
							
							mAdapter.notifyDataSetChanged();
							
							if (mMyMsgErr == null) mMyMsgErr = getString(R.string.global_occur_error);
							WNUtility.log(mMyMsgErr);
						} else {
							// Replaces the local id of the pending row with the server's id before
							// the message is stored. Photo and location lists are null because
							// this path sends text only.
							mAdapter.setMId(mMyMsgIdx, mSentMsgID);
							
							// mMyMsg and mMyMsgIdx must still describe the message that this reply
							// answers.
							boolean ret = WNUtility.insertChatMsg(mContext, 
									mAdapter.getType(mMyMsgIdx), mSentMsgID, mID, mAdapter.getNick(mMyMsgIdx), mAdapter.getProfile(mMyMsgIdx), mMyMsg, null, null, null, mAdapter.getTime(mMyMsgIdx), mCID);
							if (!ret) mDBRet = false;
						}
					}
				});
			}
		}
	};
	}
	
	String mMyMsg = null;
	{
	mMyMsgRet = false;
	}
	String mMyMsgErr = null;
	{
	mSentMsgID = "0";
	mSentNick = null;
	}
	
	{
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
					// userMap must hold "attach". The temporary upload file is deleted whether the
					// upload succeeded or not.
					File attach = new File(dataMap.get("attach"));
					String s1 = dataMap.get("cid");
					if (attach.exists()) {
						attach.delete();
						WNUtility.log("sendMsgWithPhoto() : "+attach.getPath()+" file deleted.");
					}
					
					stopProgressbar();
					
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// On success, the stored message is fetched by id and appended, rather
						// than built locally.
						readOneMessage(sSentMsgId);
						mPhotoUri = null;
					}
				}
			});
		}
	};
	
	mAttachFile = null;
	mPhotoCID = null;
	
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
					// mAttachFile must be set before the upload starts. It is deleted on both
					// success and failure.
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
						// The server message is only logged here, so the toast shows whatever
						// mErrMsg already held, or the generic error.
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
						// b_chat_quit and chat_id are written first so that other screens reading
						// these preferences can see which room was left. Integer.valueOf needs a
						// numeric mCID.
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
						// Derives the profile path without its last "_" suffix, keeping the
						// extension. For example, "p/abc_s.jpg" becomes "p/abc.jpg". A name with a
						// dot but no "_" makes substring throw StringIndexOutOfBoundsException.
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
				// The photo views carry their URL in the tag. The viewer opens only for a
				// non-empty URL that contains a dot.
				String sPhotoUrl = (String)v.getTag();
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
	
	onMessageLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.txtMsg:
			case R.id.txtMyMsg:
				// Message text views carry their adapter position in the tag as an Integer.
				int nPos = (Integer)v.getTag();
				mMsgContent = mAdapter.getMsg(nPos);
				mMsgSelected = nPos;
				
				// Rows with empty text get no menu. A JSON null body was stored as " ", which has
				// length 1, so it still gets one.
				if (mMsgContent.length() > 0) displayMsgMenu();
				break;
			default: break;
			}
			
    		return false;
        }
    };
    
    onMsgMenuClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case 0:
            	// The CLIPBOARD_SERVICE object is an android.content.ClipboardManager, which
            	// extends this android.text class, so the cast holds.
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
				// A null result, or a failed transport, is a failure even if a JSON body could
				// have been parsed.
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
						// Without a server message, the generic error text is shown.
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
}
