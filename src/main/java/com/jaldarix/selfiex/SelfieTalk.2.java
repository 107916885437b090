package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaldarix.selfiex.helper.MessageDbAdapter;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SelfieTalk extends Activity {
	private SharedPreferences mPref;

	private ListView mListArticle;

	private LinearLayout mLayTitle;
	private Bundle mChannelInfo;
	private TextView mTxtTitle, mTxtNewMsg;
	private Button mBtnBack, mBtnAttach;
	private ImageView mBtnPost, mImgBG;
	private EmojiconEditText mEdtPost;
	private ImageView mEmojiButton;

	private ArrayList<Article> mArticle;
	private ArticleAdapter mAdapter;

	private String mFID, mChatName;
	private boolean mRet, mIsUseSocket = false;

	private String mID, mAccessKey, mErrMsg;
	private WNHttpPost mHttpPost;
	private HashMap<String, String> mPostParam;

	private String mCID;
	private Context mContext;

	private int mIVWidth, mIVHeight;

	private Uri mPhotoUri;

	private MessageDbAdapter mDbHelper;

	private boolean mIsExchangable;

	private AbsListView.OnScrollListener OnListScrollListener;
	private View.OnClickListener OnButtonClick;
	private DialogInterface.OnClickListener onAttachClick;
	WNHttpPost.OnLoadCompleted onBlockUserComplete;
	WNHttpPost.OnLoadCompleted onSelfieswapCheckComplete;
	WNHttpPost.OnLoadCompleted onAddFollowComplete;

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

		String sKey = WNUtility.getAccessKey(this);
		if (sKey == null) {
			// Without a key, the chat-room context is cleared, the app's launch screen is started,
			// and this activity finishes.
			WNUtility.CHAT_ROOM_CONTEXT = null;
			Intent i = getPackageManager().getLaunchIntentForPackage(
					"com.jaldarix.selfiex");
			startActivity(i);
			finish();
		} else {
			// Registers this activity as the current chat room in WNUtility.CHAT_ROOM_CONTEXT.
			WNUtility.CHAT_ROOM_CONTEXT = this;
			// The stored access key holds the member id and the key joined by a comma. A value
			// without a comma makes aUI[1] throw ArrayIndexOutOfBoundsException.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both sides come from the same value of 53, so the image cell is square.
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

		// Caps a typed message at 1000 characters.
		mEdtPost.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				1000) });

		mBtnPost = (ImageView) findViewById(R.id.btnPost);
		mBtnPost.setOnClickListener(OnButtonClick);

		mTxtNewMsg = (TextView) findViewById(R.id.txtNew);
		mTxtNewMsg.setOnClickListener(OnButtonClick);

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
			mDbHelper = new MessageDbAdapter(this).open();
			mChannelInfo = mDbHelper.getChannelInfor(mCID);
		} catch (java.sql.SQLException e1) {
			e1.printStackTrace();
		}

		// mFID is the partner's member id from the channel info, turned into a string. It is the
		// "mem_id" sent by blockUser, SelfieswapCheck and addFollow, and the "fid" passed to
		// SwapCamera.
		mFID = mChannelInfo.getInt("user_mem_id") + "";
		mTxtTitle.setText(mChannelInfo.getString("user_first_name"));

		getChatInfo(mCID);
		mBtnAttach.setVisibility(View.VISIBLE);

		// Android always calls onResume after onCreate. Raising b_msg_update here makes onResume
		// clear the flag and call readMessage(mCID, 2) once after the local messages are shown.
		SharedPreferences.Editor edit = mPref.edit();
		edit.putBoolean("b_msg_update", true);
		edit.commit();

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
				// Action 0 is ACTION_DOWN. One synthetic delete key press is sent to the edit box,
				// as if typed on the soft keyboard.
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
						// The edit box must hold focus before showSoftInput, or the keyboard will
						// not open for it.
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

	@Override
	protected void onNewIntent(Intent intent) {
		WNUtility.log("onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);

		String cid = intent.getStringExtra("chat_id");

		boolean bNewChatId = false;

		// The incoming intent must carry "chat_id". A null id throws here, before any view is
		// touched.
		if (!cid.equals(mCID)) {
			bNewChatId = true;
		}

		// The new-message badge is hidden on every new intent, whether or not the chat changed.
		mTxtNewMsg.setText("");
		mTxtNewMsg.setVisibility(View.GONE);

		if (bNewChatId) {

			mCID = cid;

			HashMap<String, String> ret = getChatInfo(mCID);
			// An empty chat-info map means the chat cannot be exchanged.
			if (ret.size() < 1) {
				mIsExchangable = false;
			}
			// onNewIntent runs before onResume, so this flag makes the next onResume reload the
			// newly opened chat.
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

	@Override
	protected void onResume() {
		WNUtility.log("onResume");
		super.onResume();

		SharedPreferences.Editor edit = mPref.edit();
		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		// The flag is consumed here, so each raise causes exactly one readMessage call.
		if (bUpdateMsg) {
			edit.putBoolean("b_msg_update", false);
			edit.commit();

			readMessage(mCID, 2);
		} else {
			WNUtility.log("onResume() - not call readMessage()");
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// b_chat_msg_update is set on every back press, just before the activity closes.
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
		long time = System.currentTimeMillis();

		String sTime = WNUtility.getGMTFromMilli(mContext, time);
		// When WNUtility.getGMTFromMilli returns the literal text "null", the timestamp is left
		// empty instead of being converted to local time.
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
		// The article is shown before it is sent. Its position, count minus one, is passed to the
		// sender to identify this row. For example, with 4 rows already present, the new row is
		// index 4.
		mArticle.add(item);
		mAdapter.notifyDataSetChanged();
		mListArticle.setSelection(mListArticle.getCount() - 1);

		boolean bUpdateMsg = mPref.getBoolean("b_msg_update", false);
		// When an update is pending, messages are read before this one is sent.
		if (bUpdateMsg) {
			readMessage(mCID, 4);
		}

		if (mIsUseSocket) {
			// The index assumes the adapter count equals mArticle's size, with the new article
			// last.
			SocketThread thread = new SocketThread(msg,mAdapter.getCount() - 1);
			thread.start();
		} else {
			sendMyMsg(msg, mAdapter.getCount() - 1);
		}
	}

	boolean mIsNeedCrop;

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

					// Request code 31 marks the gallery result. The camera uses 30.
					startActivityForResult(intent, 31);

					break;
				case 1:
					// Start Camera
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// When WNUtility.isCameraCompatible is false, EXTRA_OUTPUT gets the media
					// store URI as a string. Otherwise the photo goes to a timestamped .jpg in a
					// SelfieX folder on external storage.
					if (!WNUtility.isCameraCompatible()) {
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI
										.toString());
					} else {

						// Save photo to temp file
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						String mFileName = timeStampFormat.format(new Date(System.currentTimeMillis()));

						// mPhotoUri is kept in a field so the file can still be found when the
						// camera result returns.
						mPhotoUri = Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ java.io.File.separator
								+ "SelfieX", mFileName + ".jpg"));

						i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					}
					startActivityForResult(i, 30);
					break;
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void displayAttachMenu() {
		// onAttachClick receives the position in this list, from 0 for selfieswap to 7 for cancel.
		// Reordering entries changes which action runs.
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

	private boolean blockUser() {
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		// mRet and mErrMsg are reset to false and null before the request. The method returns mRet
		// as it stands when connect returns. The completion listener handles the server's reply.
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey,
				"https://api.photoapp.example/blocking/regist", mPostParam);

		return mRet;
	}

	private boolean SelfieswapCheck() {
		this.mRet = false;
		// A separate WNHttpPost is used here, so the listener on the shared mHttpPost is not
		// replaced. mPostParam is still shared with the other requests.
		final WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onSelfieswapCheckComplete);

		this.mPostParam.clear();
		this.mPostParam.put("mem_id", mFID);

		httpPost.connect(mID, this.mAccessKey,
				"https://api.photoapp.example/swapped/swapped_check",
				this.mPostParam);

		return this.mRet;
	}

	private void SelfieswapStart() {
		Intent intent = new Intent(mContext, SwapCamera.class);
		intent.putExtra("fid", this.mFID);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
	}

	/**
	 * Both buttons start the swap camera. The positive one also stores
	 * b_swapmessagedontshow_update as true first.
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

	private void showSelfieswapNoSelfieAlert(String msg, boolean cancelable) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.global_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						// After OK, the user is taken to BottomCamera.
						Intent intent = new Intent(mContext, BottomCamera.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_bottom,
								R.anim.hold);
					}
				});

		builder.create().show();
	}

	private void showSelfieswapNoPaymentAlert(String msg, boolean cancelable) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);

		builder.setMessage(msg);
		// Close only dismisses. The neutral and positive buttons open the premium and VIP purchase
		// screens.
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

	private boolean addFollow() {
		// Replaces whatever completion listener mHttpPost had, so the follow reply goes to
		// onAddFollowComplete.
		mHttpPost.setOnLoadCompleteListener(onAddFollowComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey,
				"https://api.photoapp.example/follow/regist", mPostParam);

		return mRet;
	}
}
