/*
 * Receives GCM push messages and turns them into in-app chat updates, broadcasts or system
 * notifications. onRegistered sends the new device token to the server when an access key is
 * stored. onMessage opens the channel database adapter and reads the "msg" extra as JSON.
 * checkChatMessage routes chat types by foreground activity and keyguard state and sends the other
 * types to sendNoti. sendNoti decodes type-specific fields into instance fields, builds a
 * PendingIntent to MainActivity, posts the notification, then plays an alert or sets preference
 * flags. The mDbHelper field is shared by these methods, and several branches close it and set it
 * to null once a message is handled.
 */
package com.jaldarix.selfiex;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;
import com.jaldarix.selfiex.helper.StringUtil;

import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	/**
	 * Holds the latest registration id from GCM; it is static and package-visible, so other
	 * classes in the package read the same value once onRegistered stores it.
	 */
	static String registration_id;
	/**
	 * Raw JSON of the last received message, taken from the "msg" extra; onMessage overwrites it
	 * on every delivery and passes it on as a parameter.
	 */
	private static String c2dm_msg = "";

	/**
	 * mID and mAccessKey come from splitting the stored access key on commas, e.g. "17,abc" gives
	 * mID "17" and mAccessKey "abc"; each method that needs them re-reads the key first.
	 */
	private String mID;
	private String mAccessKey;
	/**
	 * The fields from mMessage to mCID hold the decoded payload of the message being handled;
	 * sendNoti fills them in its first switch and reads them in the second, and they keep their
	 * values between messages.
	 */
	private String mMessage;
	private String mFID;
	private String mSID;
	private String mPID;
	private String mNAME;
	private String mCID;
	private String mVID;
	private String mClassName;
	/**
	 * Channel row loaded from the database for the chat id of an incoming chat message.
	 */
	Bundle mChannelInfo;

	private boolean mRet;

	/**
	 * Shared database adapter, opened lazily in onMessage and getChatInfo; code that uses it must
	 * reopen it when it is null, because branches that finish a message close it and clear it.
	 */
	ChannelsDbAdapter mDbHelper;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Stores the new registration id, then, only if an access key is stored, posts it as "m_did"
	 * with "m_os" set to "G" to the device endpoint; with no key nothing is sent.
	 */
	@Override
	protected void onRegistered(Context context, final String registrationId) {
		WNUtility.log("GCM Device registered: regId = " + registrationId);
		registration_id = registrationId;
		String sKey = WNUtility.getAccessKey(context);
		if (sKey != null) {
			WNUtility.log("GCM request to Update DEVICE Token.");
			// The key has the form "id,key": index 0 is the user id and index 1 the access key
			// that authenticates the request.
			String szData[] = sKey.split(",");
			mID = szData[0];
			mAccessKey = szData[1];
			WNUtility.log("GCM already registered - " + registrationId);
			HashMap<String, String> param = new HashMap<String, String>();
			WNHttpPost api = new WNHttpPost(GCMIntentService.this);
			// The response is ignored, so a failed token update is neither reported nor retried
			// here.
			api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
				@Override
				public void onResult(boolean bSuccess, String strResult) { }
			});
			param.put("m_did", registrationId);
			param.put("m_os", "G");
			api.connect(mID, mAccessKey, "https://api.service.example/user/device", param);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		WNUtility.log("GCM Device unregistered");
		// The library's registered-on-server flag is cleared only when it was set, so a repeated
		// unregister callback only logs.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		WNUtility.log("GCM Received message");
		// The adapter is opened lazily, so a later message reuses it if no branch closed it; a
		// failed open is only printed, leaving mDbHelper null.
		try {
			if (mDbHelper == null)
				mDbHelper = new ChannelsDbAdapter(context).open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The "msg" extra carries the whole push payload as a JSON string, with the type code
		// under "k".
		c2dm_msg = intent.getExtras().getString("msg");
		// Messages that arrive while no user info is stored are dropped after logging.
		if(WNUtility.getUserInfo(context) == null) {
			WNUtility.log("Chat : No User Info.");
		} else {
			// The sound setting is loaded before routing so that playMsgAlert, which reads
			// mMsgSound, uses the current choice; getChatInfo also writes through the mPref set
			// here.
			mPref = context.getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
			mMsgSound = mPref.getString(SettingNotification.PREF_SOUND, "default");
			checkChatMessage(context, c2dm_msg);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		WNUtility.log("GCM Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		WNUtility.log("GCM Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		WNUtility.log("GCM Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Chat messages are handed to the app when a chat screen is in front and the device is
	 * unlocked; otherwise they set update flags and, for some chat types, post a notification.
	 * Every other type goes straight to sendNoti, and malformed JSON is printed and the message
	 * dropped.
	 */
	private void checkChatMessage(Context context, String c2dm_msg) {
		try {
			JSONObject jsonObj = new JSONObject(c2dm_msg);
			int nType = jsonObj.getInt("k");
			// Types 30, 210, 211, 212, 215 and 216 are the chat types; on the paths in this
			// method, 215 and 216 never produce a notification.
			if (nType == 30 || nType == 210 || nType == 211 || nType == 212 || nType == 215 || nType == 216) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Only the top task is requested, and the class name of its top activity decides
				// the route below.
				List<ActivityManager.RunningTaskInfo> Info = am.getRunningTasks(1);
				ComponentName topActivity = Info.get(0).topActivity;
				mClassName = topActivity.getClassName();
				// The open chat room registers its Context here, and it is cast to SelfieTalk so
				// the message can be handed to it directly.
				Context c = WNUtility.CHAT_ROOM_CONTEXT;
				SelfieTalk chatRoom = null;
				if (c != null) {
					chatRoom = (SelfieTalk) c;
					chatRoom.getChatID();
				}
				// This local mCID shadows the field of the same name, so the field keeps its
				// earlier value.
				String mCID = jsonObj.getString("c");
				String mMID = jsonObj.getString("m");
				// The channel row is read before any branch below closes the adapter, since it can
				// no longer be queried after the close.
				mChannelInfo = mDbHelper.getChannelInfor(mCID);
				KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				// True while the keyguard restricts input, e.g. the screen is locked; then even an
				// open chat screen falls through to the update-flag path.
				boolean bOff = km.inKeyguardRestrictedInputMode();
				// With the chat room in front, the adapter is released first, the device vibrates,
				// and the room loads the message by its chat id and message id.
				if (mClassName.equals("com.jaldarix.selfiex.SelfieTalk") && !bOff) {
					if (mDbHelper != null) {
						mDbHelper.close();
						mDbHelper = null;
					}
					playMsgVib(context);
					chatRoom.callChatRoom(mCID, mMID);
				} else if (mClassName.equals("com.jaldarix.selfiex.SelfieTalkList") && !bOff) {
					if (mDbHelper != null) {
						mDbHelper.close();
						mDbHelper = null;
					}

					// The chat list screen gets the raw JSON through a broadcast whose action
					// equals its class name, so it can refresh without a notification.
					Intent intent = new Intent();
					intent.setAction("com.jaldarix.selfiex.SelfieTalkList");
					intent.putExtra("message", c2dm_msg);
					sendBroadcast(intent);
				} else {
					// Text, photo, location and type 30 commit both update flags synchronously
					// before the notification is posted.
					if (nType == 30 || nType == 210 || nType == 211 || nType == 212) {
						SharedPreferences pref = context.getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = pref.edit();
						prefEditor.putBoolean("b_msg_update", true);
						prefEditor.putBoolean("b_chat_update", true);
						prefEditor.commit();
						sendNoti(context, c2dm_msg);
					} else if (nType == 215 || nType == 216) {
						SharedPreferences pref = context.getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = pref.edit();
						prefEditor.putBoolean("b_chat_update", true);
						prefEditor.commit();
						if (mDbHelper != null) {
							mDbHelper.close();
							mDbHelper = null;
						}
					}
				}
			} else
				sendNoti(context, c2dm_msg);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Type codes matched against the "k" field; each value selects which fields are decoded, which
	 * screen the notification opens, and whether an alert plays.
	 */
	private final int NOTI_NEW_SELFIE = 10;
	private final int NOTI_REQUESTED_SELFIE = 20;
	private final int NOTI_NEW_MESSAGE = 30;
	private final int NOTI_SELFIE_COMMENT = 40;
	private final int NOTI_SELFIE_LIKE = 50;
	private final int NOTI_SELFIE_INVITE_JOIN = 60;
	private final int NOTI_REACTION = 80;
	private final int NOTI_ADMIN = 90;
	private final int NOTI_NEAR_SELFIE_REGIST = 101;
	private final int NOTI_CREATE_ACCOUNT = 102;
	private final int NOTI_COME_HANG = 103;
	private final int NOTI_NEAR_CREATE_ACCOUNT = 104;
	private final int NOTI_SWAP_WITH_ME_APPROVAL = 110;
	private final int NOTI_SWAP_WITH_ME_EXPIRED = 111;
	private final int NOTI_FACEHISTORY_ALERT = 120;
	private final int NOTI_FACEHISTORY_MISSED_ALERT = 121;
	private final int NOTI_VIP_ALERT = 130;
	private final int NOTI_VIP_48_ALERT = 131;
	private final int NOTI_VIP_24_ALERT = 132;
	private final int NOTI_VIDEO_CHAT_GIFT = 146;
	private final int NOTI_NO_CHAT_CREATE = 201;
	private final int NOTI_NO_CHAT_EVALUATE_ME = 202;
	private final int NOTI_NO_CHAT_TEXT = 210;
	private final int NOTI_NO_CHAT_PHOTO = 211;
	private final int NOTI_NO_CHAT_LOCATION = 212;
	private final int NOTI_NO_CHAT_ENTER = 215;
	private final int NOTI_NO_CHAT_LEAVE = 216;

	private final int NOTI_NO_EXCHANGE_START = 220;
	private final int NOTI_NO_EXCHANGE_PHOTO_YES = 221;
	private final int NOTI_NO_EXCHANGE_PHOTO_NO = 222;
	private final int NOTI_NO_EXCHANGE_PHOTO_SEND = 230;
	private final int NOTI_NO_EXCHANGE_PHOTO_COMPLETE = 240;
	private final int NOTI_NO_EXCHANGE_LOCATION_YES = 251;
	private final int NOTI_NO_EXCHANGE_LOCATION_NO = 252;
	private final int NOTI_NO_EXCHANGE_LOCATION_SEND = 260;
	private final int NOTI_NO_EXCHANGE_LOCATION_COMPLETE = 270;

	/**
	 * Handles one message in three passes over the type code: decode its fields, build the
	 * PendingIntent for a tap, then post the notification and play an alert or set the "new_home"
	 * and "new_talk" flags. It returns early without a notification when no access key is stored,
	 * JSON errors are printed, and the adapter is closed at the end.
	 */
	private void sendNoti(Context context, String c2dm_msg) {
		Log.i(TAG, " sendNoti");
		try {
			JSONObject jsonObj = new JSONObject(c2dm_msg);
			int nType = jsonObj.getInt("k");

			int nID = 0;
			switch (nType) {
			case NOTI_NEW_SELFIE:
				// The one-argument URLDecoder.decode uses the platform default charset and turns
				// "+" into a space, so "Hi%21+you" becomes "Hi! you".
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mSID = URLDecoder.decode(jsonObj.getString("s"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				break;
			case NOTI_REQUESTED_SELFIE:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_NEW_MESSAGE:
				mCID = jsonObj.getString("c");
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_SELFIE_COMMENT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mPID = URLDecoder.decode(jsonObj.getString("p"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_SELFIE_LIKE:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mPID = URLDecoder.decode(jsonObj.getString("p"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_SELFIE_INVITE_JOIN:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_REACTION:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mPID = URLDecoder.decode(jsonObj.getString("p"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_ADMIN:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_NEAR_SELFIE_REGIST:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mPID = URLDecoder.decode(jsonObj.getString("p"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_CREATE_ACCOUNT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_COME_HANG:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_NEAR_CREATE_ACCOUNT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				mFID = URLDecoder.decode(jsonObj.getString("u"));
				mNAME = URLDecoder.decode(jsonObj.getString("name"));
				break;
			case NOTI_SWAP_WITH_ME_APPROVAL:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_SWAP_WITH_ME_EXPIRED:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_FACEHISTORY_ALERT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_FACEHISTORY_MISSED_ALERT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_VIP_ALERT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_VIP_48_ALERT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_VIP_24_ALERT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			case NOTI_VIDEO_CHAT_GIFT:
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			// Chat types 201 to 270 have no case above and land here, which is how mCID is set for
			// their chat intent; optString yields null when "c" is missing, while a missing "m"
			// throws and drops the message.
			default:
				mCID = jsonObj.optString("c", null);
				mMessage = URLDecoder.decode(jsonObj.getString("m"));
				break;
			}

			Notification noti;
			// The cast binds before the mask, so the low 32 bits of the clock are kept and then
			// cut to 28 bits, giving 0 to 268435455; e.g. 0x9ABCDEF0 becomes 0x0ABCDEF0. nID
			// serves as both notification id and request code, so a new notification does not
			// replace an earlier one or, through FLAG_UPDATE_CURRENT, rewrite its extras, unless
			// two messages map to the same value.
			nID = (int) System.currentTimeMillis() & 0xfffffff;
			NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Without a stored access key the method stops here and posts nothing.
			String sKey = WNUtility.getAccessKey(this);
			if (sKey == null) {
				return;
			}
			String szData[] = sKey.split(",");
			mID = szData[0];
			mAccessKey = szData[1];

			PendingIntent content = null;

			// Every branch opens MainActivity with NEW_TASK, which starting an activity from a
			// service requires, and with CLEAR_TOP plus SINGLE_TOP so an existing MainActivity is
			// brought forward and receives the intent in onNewIntent; the "gcm_action" extra names
			// the screen to show.
			switch (nType) {
			case NOTI_NEW_SELFIE: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("swap_id", mSID);
				intentPush.putExtra("gcm_action", "SwapView");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_REQUESTED_SELFIE: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("gcm_action", "ProfileView");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_SELFIE_COMMENT:
			case NOTI_SELFIE_LIKE: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("pid", mPID);
				intentPush.putExtra("nick", mNAME);
				intentPush.putExtra("gcm_action", "SelfieList");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_NEW_MESSAGE: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("chat_id", mCID);
				intentPush.putExtra("gcm_action", "SelfieTalk");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_NEAR_SELFIE_REGIST: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("pid", mPID);
				intentPush.putExtra("nick", mNAME);
				intentPush.putExtra("gcm_action", "SelfieList");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_CREATE_ACCOUNT:
			case NOTI_NEAR_CREATE_ACCOUNT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("gcm_action", "ProfileView");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_SELFIE_INVITE_JOIN: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("gcm_action", "ProfileView");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_REACTION: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("fid", mFID);
				intentPush.putExtra("pid", mPID);
				intentPush.putExtra("nick", mNAME);
				intentPush.putExtra("gcm_action", "ReactionView");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			// Admin and come-hang messages, like the default case, carry no ids and just open the
			// main screen.
			case NOTI_ADMIN: {
				Intent intentPush = new Intent(context, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "Main");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			case NOTI_COME_HANG: {
				Intent intentPush = new Intent(context, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "Main");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			// Swap, face-history, VIP and video-chat types pass only a "gcm_action", with no ids.
			case NOTI_SWAP_WITH_ME_APPROVAL: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "SwapWithMe");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_SWAP_WITH_ME_EXPIRED: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "AddYourSelfieHere");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_FACEHISTORY_ALERT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "FaceHistory");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_FACEHISTORY_MISSED_ALERT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "FaceHistory");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_VIP_ALERT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "Vip");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_VIP_48_ALERT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "VipPurchase");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_VIP_24_ALERT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "VipPurchase");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			case NOTI_VIDEO_CHAT_GIFT: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "VideoChatList");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);;
			}
			break;
			// All chat and exchange types open the chat screen for the channel held in mCID.
			case NOTI_NO_CHAT_CREATE:
			case NOTI_NO_CHAT_TEXT:
			case NOTI_NO_CHAT_PHOTO:
			case NOTI_NO_CHAT_LOCATION:
			case NOTI_NO_CHAT_LEAVE:
			case NOTI_NO_EXCHANGE_PHOTO_YES:
			case NOTI_NO_EXCHANGE_PHOTO_NO:
			case NOTI_NO_EXCHANGE_PHOTO_SEND:
			case NOTI_NO_EXCHANGE_PHOTO_COMPLETE:
			case NOTI_NO_EXCHANGE_LOCATION_YES:
			case NOTI_NO_EXCHANGE_LOCATION_NO:
			case NOTI_NO_EXCHANGE_LOCATION_SEND:
			case NOTI_NO_EXCHANGE_LOCATION_COMPLETE: {
				Intent intentPush = new Intent(this, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("chat_id", mCID);
				intentPush.putExtra("gcm_action", "SelfieTalk");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			// Types with no case here, such as 202 and 220, open the main screen.
			default: {
				Intent intentPush = new Intent(context, MainActivity.class);
				intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPush.putExtra("gcm_action", "Main");
				content = PendingIntent.getActivity(context, nID, intentPush, PendingIntent.FLAG_UPDATE_CURRENT);
			}
				break;
			}

			// Auto-cancel removes the notification once it is tapped, and maximum priority with
			// the big-text style lets a long message show in full when expanded.
			noti = new Notification.Builder(getApplicationContext())
					.setContentTitle(getString(R.string.app_name))
					.setContentText(mMessage)
					.setSmallIcon(R.drawable.app_icon)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(content)
					.setPriority(Notification.PRIORITY_MAX)
					.setTicker(mMessage)
					.setStyle(new Notification.BigTextStyle().bigText(mMessage))
					.build();
			NM.notify(nID, noti);
			SharedPreferences pref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = pref.edit();
			boolean bTalkNoti = pref.getBoolean("set_timeline", false);
            boolean bChatNoti = pref.getBoolean("set_safechat", false);
            boolean bAlwaysVibr = pref.getBoolean("set_always", false);
            boolean bHotlineAlarm = pref.getBoolean("set_hotline", false);

			// Types 10 to 60 play the alert and set "new_home" (30 also sets "new_talk"), chat and
			// exchange types set both flags without a sound, and the remaining types, default
			// included, only play the alert.
			switch(nType) {
			case NOTI_NEW_SELFIE:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.commit();
				break;
			case NOTI_REQUESTED_SELFIE:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.commit();
				break;
			case NOTI_NEW_MESSAGE:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.putBoolean("new_talk", true);
				prefEditor.commit();
				break;
			case NOTI_SELFIE_COMMENT:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.commit();
				break;
			case NOTI_SELFIE_LIKE:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.commit();
				break;
			case NOTI_SELFIE_INVITE_JOIN:
				playMsgAlert(context);
				prefEditor.putBoolean("new_home", true);
				prefEditor.commit();
				break;
			case NOTI_REACTION:
			case NOTI_ADMIN:
				playMsgAlert(context);
				break;
			case NOTI_NEAR_SELFIE_REGIST:
				playMsgAlert(context);
				break;
			case NOTI_CREATE_ACCOUNT:
				playMsgAlert(context);
				break;
			case NOTI_COME_HANG:
				playMsgAlert(context);
				break;
			case NOTI_NEAR_CREATE_ACCOUNT:
				playMsgAlert(context);
				break;
			case NOTI_SWAP_WITH_ME_APPROVAL:
				playMsgAlert(context);
				break;
			case NOTI_SWAP_WITH_ME_EXPIRED:
				playMsgAlert(context);
				break;
			case NOTI_FACEHISTORY_ALERT:
				playMsgAlert(context);
				break;
			case NOTI_FACEHISTORY_MISSED_ALERT:
				playMsgAlert(context);
				break;
			case NOTI_VIP_ALERT:
				playMsgAlert(context);
				break;
			case NOTI_VIP_48_ALERT:
				playMsgAlert(context);
				break;
			case NOTI_VIP_24_ALERT:
				playMsgAlert(context);
				break;
			case NOTI_VIDEO_CHAT_GIFT:
				playMsgAlert(context);
				break;
			case NOTI_NO_CHAT_CREATE:
			case NOTI_NO_CHAT_TEXT:
			case NOTI_NO_CHAT_PHOTO:
			case NOTI_NO_CHAT_LOCATION:
			case NOTI_NO_CHAT_LEAVE:
			case NOTI_NO_EXCHANGE_PHOTO_YES:
			case NOTI_NO_EXCHANGE_PHOTO_NO:
			case NOTI_NO_EXCHANGE_PHOTO_SEND:
			case NOTI_NO_EXCHANGE_PHOTO_COMPLETE:
			case NOTI_NO_EXCHANGE_LOCATION_YES:
			case NOTI_NO_EXCHANGE_LOCATION_NO:
			case NOTI_NO_EXCHANGE_LOCATION_SEND:
			case NOTI_NO_EXCHANGE_LOCATION_COMPLETE: {
				prefEditor.putBoolean("new_home", true);
				prefEditor.putBoolean("new_talk", true);
				prefEditor.commit();
			}
				break;
			default:
				playMsgAlert(context);
				break;
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}

		// Clearing the adapter makes the next onMessage open a fresh one.
		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * Compares the current local time, packed as hours times 100 plus minutes, with a window given
	 * in the same form; e.g. 22:30 becomes 2230.
	 */
	private boolean isInAlertTime(Context c, int nSTime, int nETime) {
		String time = WNUtility.getFormattedDateFromMilli(c, System.currentTimeMillis(), "HH:mm");
		int h = Integer.parseInt(time.split(":")[0]);
		int m = Integer.parseInt(time.split(":")[1]);
		int nNowTime = (h * 100) + (m);

		// An end at or after the start is an inclusive same-day window; otherwise the window wraps
		// past midnight, e.g. start 2200 and end 700 accept 2330 and 130 but not 1200.
		if (nETime >= nSTime) {
			if (nETime >= nNowTime && nNowTime >= nSTime) {
				return true;
			}
		} else {
			if ((nNowTime >= nSTime && nNowTime <= 2359) || (nNowTime >= 0 && nNowTime <= nETime)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Logs the result code once a PendingIntent sent with this callback has been delivered.
	 */
	public PendingIntent.OnFinished onFinished = new PendingIntent.OnFinished() {
        @Override
        public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode,
                                   String resultData, Bundle resultExtras){
            WNUtility.log("===== Broadcast onSendFinished() : code = " + String.valueOf(resultCode));
        }
	};

	/**
	 * Vibration happens only while one of the two vibration flags is true; mMsgSound holds the
	 * chosen sound value, where "default" means the system notification sound.
	 */
	private boolean mIsMsgVib = false;
	private boolean mIsMsgSound = false;
	private SharedPreferences mPref;
	private String mMsgSound = "default";
	private boolean mIsInChatMsgVib = false;

	/**
	 * Follows the ringer mode: silent does nothing, vibrate mode vibrates only when a vibration
	 * flag is set, and normal mode plays a sound.
	 */
	private void playMsgAlert(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (mIsMsgVib == true || mIsInChatMsgVib == true) {
				Vibrator vibe = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
				// Timings in milliseconds: wait 50, vibrate 200, pause 100, vibrate 200; the
				// repeat index -1 plays the pattern once.
				long pattern[] = {50, 200, 100, 200};
				vibe.vibrate(pattern, -1);
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			if (mMsgSound.equals("default")) {
				Uri notification = RingtoneManager.getActualDefaultRingtoneUri(c.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(c.getApplicationContext(), notification);
				r.play();
			} else {
				String[] aList = c.getResources().getStringArray(R.array.setting_alert_value);
				int cnt = aList.length;
				int nIdx = 0;
				// The loop stops at the first entry equal to the stored sound, or leaves nIdx
				// equal to the array length when none matches.
				for (nIdx = 0; nIdx < cnt; nIdx++) {
					if (mMsgSound.equals(aList[nIdx])) {
						break;
					}
				}

				// The raw sound ss4 is played for any non-default choice, and the completion
				// listener releases each player so every alert frees its native resources.
				MediaPlayer mp= MediaPlayer.create(c, R.raw.ss4);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				break;
			}
		}
	}

	/**
	 * Unlike playMsgAlert this never plays a sound: normal and vibrate modes both vibrate when a
	 * vibration flag is set, and silent mode does nothing.
	 */
	private void playMsgVib(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_NORMAL:
		case AudioManager.RINGER_MODE_VIBRATE:
			if (mIsMsgVib == true || mIsInChatMsgVib == true) {
				Vibrator vibe = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
				long pattern[] = {50, 200, 100, 200};
				vibe.vibrate(pattern, -1);
			}
			break;
		}
	}

	String mErrMsg = null;

	/**
	 * Posts the chat id to the channels endpoint; on success it stores the returned channel list,
	 * sets "b_chat_update" and sends the given intent. It returns false when no access key is
	 * stored and the mRet field otherwise.
	 */
	private boolean getChatInfo(final Context c, final String cid, final Intent intent) {
		Log.i(TAG, "getChatInfo");
		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			return false;
		}
		String szData[] = sKey.split(",");
		mID = szData[0];
		mAccessKey = szData[1];
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", cid);

		WNHttpPost mHttpPost = new WNHttpPost(c);
		mHttpPost.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
			@Override
			public void onResult(boolean bSuccess, String strResult) {
				// Only a response with code 0 and a "ch_list" key changes the database, but the
				// flag and broadcast follow any successful parse; mPref must already be set, as
				// onMessage does.
				if (bSuccess == true) {
					try {
						if (mDbHelper == null)
							mDbHelper = new ChannelsDbAdapter(c).open();
						final JSONObject resp = StringUtil.parserJSONObject(strResult);
						int nResult = resp.getInt("code");

						if (nResult == 0 && resp.has("ch_list")) {
							mDbHelper.insert(resp);
						}
						mDbHelper.close();
						mDbHelper = null;
						SharedPreferences.Editor prefEditor = mPref.edit();
						prefEditor.putBoolean("b_chat_update", true);
						prefEditor.commit();
						if (intent != null)
							sendBroadcast(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				// Covers a failed request and the exceptions above, which can skip the close
				// inside the try block.
				if (mDbHelper != null) {
					mDbHelper.close();
				}
			}
		});
		mHttpPost.connect(mID, mAccessKey, "https://api.service.example/chat/channels", mPostParam);
		return mRet;
	}
}
