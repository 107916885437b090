package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Toast;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfieTalk extends Activity {
	private ListView mListArticle;
	private ArticleAdapter mAdapter;
	private ArrayList<Article> mArticle;
	private Context mContext;
	private Thread mThread;
	private ProgressDialog mProgDlg;
	private boolean mRet;
	private String mErrMsg;
	private WNUtility mWNU;
	private boolean mDBRet;

	private String mCID;
	private String mLatestMID;
	private String mID;
	private String mAccessKey;
	private int mMsgSelected;
	private boolean mIsDownloadingOldMsg;

	private HashMap<String, String> mPostParam;

	private String mLocationCID;

	class Article {
		String Type;
		String MID;
		String ID;
		String Nick;
		String Img;
		String Msg;
		ArrayList<String> Photo;
		ArrayList<String> Thumb;
		ArrayList<String> Location;
		String Time;
		boolean isSent;

		Article(String sType, String sMID, String sID, String sNick,
				String sImg, String sMsg, ArrayList aPhoto, ArrayList aThumb,
				ArrayList aLoc, String sTime, boolean bSent) {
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
	}

	private void readMessageFromDB(String cid, boolean isCallReadMsg) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		WNUtility.log("readMessageFromDB()");
		String sql;
		mIsDownloadingOldMsg = true;
		mRet = false;
		mErrMsg = null;
		mLatestMID = "0";

		try {
			db = mContext.openOrCreateDatabase("selfiex_001.db", Context.MODE_PRIVATE, null);
			sql = "select type,msg_id,id,nick,p_pic,msg,photo,thumb,location,date from chat_room where chat_id = ?";
			cursor = db.rawQuery(sql, new String[] { String.valueOf(cid) });
			// The list is cleared before any row is read, so a failure part-way leaves only the
			// rows read so far; the adapter is still notified after the finally block.
			mArticle.clear();
			int nCnt = cursor.getCount();
			int nLastID = 0;

			// An empty chat counts as success with latest id "0".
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

						// Photo, thumb and location columns hold JSON objects wrapping an array
						// ("photo_array", "thumb_array", "loc_array"); an empty string means none.
						// A parse failure lands in the catch below, like any other row error.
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
						// Rows loaded from the database are always marked as sent.
						Article item = new Article(sType, sMID, sID, sNick, sImg, sMsg, aPhoto, aThumb, aLoc, sTime,
								true);
						mArticle.add(item);

						// A row without a message id is still listed but is left out of the
						// highest-id scan; a non-numeric id throws and ends the whole load with
						// mRet false.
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
				// Jumps to the newest message and keeps the list scrolled to the bottom as items
				// are added.
				mListArticle.setSelection(cnt - 1);
				mListArticle.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			}

			mDBRet = true;

			// Only after a successful local load does it start the progress dialog and call
			// readMessage.
			if (isCallReadMsg) {
				startProgressbar();
				readMessage(cid, 2);
			}
		}
	}

	public void startProgressbar() {
		// A dialog is created only when none is showing, so repeated calls show one dialog.
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Small_Inverse);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			// Cancelling interrupts any running worker and clears mProgDlg so the next call builds
			// a fresh dialog.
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

	public void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	public void startProgressbar(int strID) {
		String userMsg;

		if (mProgDlg == null) {
			// A strID of 0 selects the default wait text.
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

	int mMyMsgIdx;
	WNHttpPost.OnLoadCompleted onSendMyMsgComplete;
	String mMyMsg;
	boolean mMyMsgRet;
	String mMyMsgErr;

	// //////////////////////////////////////
	// Send My Message//
	// //////////////////////////////////////
	private boolean sendMyMsg(String msg, int idx) {
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onSendMyMsgComplete);
		// The return value is mMyMsgRet as it stands when connect returns; the outcome is
		// otherwise delivered to onSendMyMsgComplete. Message and index are kept in fields so they
		// outlive this call.
		mMyMsgRet = false;
		mMyMsgErr = null;
		mMyMsg = msg;
		mMyMsgIdx = idx;

		// This local shadows the field of the same name, which stays untouched; clear() on the new
		// map has no effect.
		HashMap<String, String> mPostParam = new HashMap<String, String>();
		mPostParam.clear();
		mPostParam.put("chat_id", mCID);
		mPostParam.put("msg", msg);
		// m_type is "0" for text, "1" for a photo and "2" for a location, all sent to the same
		// chat/send endpoint.
		mPostParam.put("m_type", "0");
		httpPost.connect(mID, mAccessKey, "https://api.chatservice.example/chat/send", mPostParam);
		return mMyMsgRet;
	}

	// //////////////////////////////////////
	// Send Message with Photo//
	// //////////////////////////////////////
	private boolean sendMsgWithPhoto(File photo) {
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadFileCompleteListener(onSendPhotoComplete);
		HashMap<String, String> userMap = new HashMap<String, String>();
		mRet = false;
		mErrMsg = null;
		userMap.put("cid", mCID);
		// userMap goes to sendFile as extra data alongside the post, carrying the chat id and the
		// file's absolute path.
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
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadFileCompleteListener(onSendMyPhotoComplete);

		mRet = false;
		mErrMsg = null;
		// The chat id and file are captured at send time in fields, apart from mCID.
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
		WNHttpPost httpPost = new WNHttpPost(this);
		httpPost.setOnLoadCompleteListener(onSendMyLocationComplete);
		mRet = false;
		mErrMsg = null;
		// The chat id is captured at send time in mLocationCID, apart from mCID.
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
		// The delete runs off the UI thread; mode 11 then calls emptyMsg, mode 12 calls quitChat,
		// and any other mode only clears local rows. The local delete always comes before the
		// server call.
		Thread thd = new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db = null;
				String sql;

				try {
					db = mContext.openOrCreateDatabase("selfiex_001.db", Context.MODE_PRIVATE, null);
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
				// The result is handled on the UI thread because it touches dialogs, toasts and
				// further requests.
				runOnUiThread(new Runnable() {
					public void run() {
						if (!mRet) {
							stopProgressbar();

							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);

							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						} else {
							mDBRet = true;

							if (nMode == 11)
								emptyMsg();
							else if (nMode == 12)
								quitChat();
						}
					}
				});
			}
		});

		// Stored so cancelling the progress dialog can interrupt it; as a daemon it does not keep
		// the process alive.
		mThread = thd;
		thd.setDaemon(true);
		thd.start();
	}

	// //////////////////////////////////////
	// API: Leave chat //
	// //////////////////////////////////////
	private boolean quitChat() {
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
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		// The negative button carries the OK label and performs the delete; the positive button is
		// Cancel. With exit set, the activity finishes either way.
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
		int cnt = mAdapter.getCount();
		String s;
		long maxID = 0;

		if (cnt < 1)
			s = maxID + "";
		else {
			// Only the last 40 items are scanned; with 100 items, indexes 60 to 99 are checked.
			// The user's own messages and items with empty ids are skipped.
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

			// When no other user's message is found in that range, the last item's id is used,
			// even if it is the user's own. An empty list gives "0".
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
		long milli = System.currentTimeMillis();
		String name = WNUtility.getFormattedDateFromMilli(mContext, milli, "yyyyMMdd-HHmmss");
		// The name has the form Chat_Backup_yyyyMMdd-HHmmss.txt under WNUtility.SELFIESWAP_DIR, so
		// files saved in the same second overwrite one another.
		String sFile = WNUtility.SELFIESWAP_DIR + File.separator + "Chat_Backup_" + name + ".txt";
		boolean bRet = false;
		String alert, state;
		state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(getApplicationContext(), getString(R.string.err_no_sdcard), Toast.LENGTH_SHORT).show();
		} else {
			startProgressbar(0);
			File file = new File(sFile);

			// An existing file of the same name is removed first.
			if (file.exists())
				file.delete();

			FileWriter fw = null;

			try {
				fw = new FileWriter(file);
				int cnt = mAdapter.getCount();

				for (int idx = 0; idx < cnt; idx++) {
					String msg = String.format("%s\t[%s]\t\t%s", mAdapter.getTime(idx), mAdapter.getNick(idx),
							mAdapter.getMsg(idx));
					// Carriage returns and newlines inside a message become spaces so each message
					// takes exactly one CRLF-terminated line.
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
		// -1 means no message is selected.
		if (mMsgSelected == -1) {
			String msg = getString(R.string.global_occur_error);
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// The stored row is deleted before the list item, so a database error leaves the list
			// unchanged.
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
			// Reset in every case so a stale index is never reused for a later delete.
			mMsgSelected = -1;
		}
	}

	// //////////////////////////////////////
	// showLocationConfirm//
	// //////////////////////////////////////
	private void showLocationConfirm(String str, boolean exit) {
		final boolean bExit = exit;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);
		// As in the delete dialog, the negative button is OK and starts the location lookup.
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
	 * request code 40.
	 */
	private void getCurrentLocation() {
		if (chkGpsService()) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, 40);
		}
	}

	private void getCurrentLocationWithCell() {
		if (WNUtility.isConnected(mContext)) {
			Intent intent = new Intent(mContext, Map.class);
			startActivityForResult(intent, 40);
		} else
			Toast.makeText(getApplicationContext(), getString(R.string.err_internet_no_connection), Toast.LENGTH_SHORT)
					.show();
	}
}
