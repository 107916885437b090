/*
 * Runs the publishing side of a one-to-one OpenTok video chat with the member passed in the
 * intent, with a paid time limit and a small text chat laid over the video. onCreate reads the
 * stored access key and posts to the new_publish endpoint. Its reply supplies the session id,
 * token and remaining seconds, and a nonzero balance leads to sessionConnect. onConnected
 * publishes the camera, reports joining and starts a 15-second no-answer timer; when the peer's
 * stream arrives, the countdown and end-of-time tasks start on the shared timer. Peer signals open
 * dialogs that set mIsFinish, which onBackPressed reads to decide whether to leave.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends Activity implements 
	PublisherKit.PublisherListener, Session.ReconnectionListener, Session.SignalListener, Session.SessionListener {

	private static final String TAG = "PublishActivity";
	/**
	 * Upper bound on subscribed remote streams; onStreamReceived refuses a new stream once the
	 * subscriber list already holds this many.
	 */
	private final int MAX_NUM_SUBSCRIBERS = 3;
	private final int MODE_NONE = 99;
	private final int MODE_READ = 0;
	private final int MODE_READ_REFRESH = 1;
	private final int MODE_READ_MORE = 2;
	private int mReadMode = MODE_NONE;

	private Activity mContext;

	/**
	 * Shared HTTP client: each request method installs its own completion listener before
	 * connecting, so the listener in place when a reply arrives decides how that reply is parsed.
	 */
	private WNHttpPost mHttpPost;
	private SharedPreferences mPref = null;
	private String mSessionId = null;
	private String mToken = null;
	/**
	 * Result flag shared by every request: reset to false before each connect and set by the
	 * matching completion listener. The request methods return it right after connect, so they
	 * return whatever it holds at that moment.
	 */
	private boolean mRet = false;
	/**
	 * Error text for the last failed request, either decoded from the reply's "msg" field or taken
	 * from the raw result passed on transport failure.
	 */
	private String mErrMsg;
	private Thread mThread = null;
	private boolean mIsEnd = true;
    private int mCurrentPage = 0;
	private boolean mIsLoading = false;

	private ProgressDialog mProgDlg = null;
	/**
	 * Values parsed from the new_publish reply, stored on the reply thread and read back on the UI
	 * thread under the same keys.
	 */
	private HashMap<String, String> mPublishMap = new HashMap<String, String>();
	/**
	 * Parameter map reused by every request; each request method clears it first so keys from an
	 * earlier request are not sent again.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private Handler mHandler = new Handler();
	/**
	 * Handler that Update uses to move countdown text changes off the timer thread onto the thread
	 * the activity was built on.
	 */
	private final Handler handler = new Handler();
	/**
	 * Seconds left in the visible countdown, loaded from mRemainTime by timeStart and decremented
	 * once per tick.
	 */
	private int timer_sec = 60;
	/**
	 * Formatted countdown text; for 3725 seconds the tick builds "1h 02m 05s" (3725 / 3600 = 1,
	 * 125 / 60 = 2, 125 % 60 = 5).
	 */
	private String timer_sec_str = "0h 0m 0s";
	/**
	 * Time of the latest chat list refresh; each delayed clear empties the list only if 10 seconds
	 * have passed since this value.
	 */
	private long chat_time = 0;
	/**
	 * Exit state read by onBackPressed: "1" lets the activity close, "5" shows the finished
	 * dialog, and any other value asks for confirmation. It starts at "3", so a first back press
	 * asks.
	 */
	private String mIsFinish = "3";
	/**
	 * Remaining chat seconds as a decimal string: "-1" until the new_publish reply fills it, then
	 * kept current by the countdown and sent with the finish and join-out requests.
	 */
	private String mRemainTime = "-1";

	/**
	 * mID and mAccessKey come from the stored access key, mFID and mFName from the intent extras,
	 * and mUno from the new_publish reply, which is then sent with the join and chat requests.
	 */
	private String mID = null;
	private String mAccessKey = null;
	private String mNAME = null;
	private String mFID = null;
	private String mFName = null;
	private String mUno = null;

	private Session mSession;
	private Publisher mPublisher;
	private ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();
	/**
	 * Maps each subscribed stream to its subscriber so onStreamDropped can find the one to remove
	 * from both collections and from the view container.
	 */
	private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<Stream, Subscriber>();

	private LinearLayout mPublisherViewContainer;
	/**
	 * Frame that stacks the remote video and the overlay layouts; later children draw above
	 * earlier ones, which the re-adding in onConnected and onStreamReceived relies on.
	 */
	private FrameLayout mSubscriberViewContainer;

	private ListView mList;
	private ArrayList <Article> mArticle;
	private ArticleAdapter mAdapter;
	private LinearLayout mLayTopMenu;
	private LinearLayout mLayLeftTime;
	private LinearLayout mLayBottomMenu;
	private LinearLayout mLayMessageBox;
	private LinearLayout mLayBottomChat;
	private LinearLayout mLayWaiting;
	private Button mBtnChat;
	private Button mBtnBlock;
	private Button mBtnClose;
	private ImageView mBtnChatSend;
	private Button mBtnChatClose;
	private InputMethodManager mKeyboard;
	private TextView mTxtLeftTime;
	private TextView mTxtWaiting;
	private EmojiconEditText mEdtMessage;
	private ImageView mEmojiButton;
	private ImageView mImgProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.publishactivity);

		View rootView = findViewById(R.id.root_view);

		// Trackers
		Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		// Records a screen view for this activity with the application's tracker.
		t.setScreenName("Publish View");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = this;
		mHttpPost = new WNHttpPost(this);
		mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
		mPref.edit();
		String sKey = WNUtility.getAccessKey(this);

		// Without a stored access key the login screen is started and nothing below runs, so no
		// views are bound and no request is sent.
		if (sKey == null) {
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		} else {
			// The access key is a comma-separated record whose fields 0, 1 and 3 are used as
			// member id, access key and URL-encoded name, so it needs at least four fields or the
			// indexing throws.
			String[] aUI = sKey.split(",");
			mID = aUI[0];
			mAccessKey = aUI[1];
			mNAME = aUI[3];
			try {
				// On the unsupported-encoding path the still-encoded name stays in mNAME.
				mNAME = URLDecoder.decode(mNAME, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// If an extra is missing, the matching field stays null and String.format prints it as
			// "null" in the messages built from it.
			Intent i = getIntent();
			if (i.hasExtra("mem_id"))
				mFID = i.getStringExtra("mem_id");
			if (i.hasExtra("mem_name"))
				mFName = i.getStringExtra("mem_name");

			mPublisherViewContainer = (LinearLayout) findViewById(R.id.publisherview);
			mSubscriberViewContainer = (FrameLayout) findViewById(R.id.subscriberview);

			mKeyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			mLayTopMenu = (LinearLayout) findViewById(R.id.layTopMenu);
			mLayLeftTime = (LinearLayout) findViewById(R.id.layLeftTime);
			mLayBottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
			mLayMessageBox = (LinearLayout) findViewById(R.id.layMessageBox);
			mList = (ListView)findViewById(R.id.listview);
			mLayBottomChat = (LinearLayout) findViewById(R.id.layBottomChat);
			mLayWaiting = (LinearLayout) findViewById(R.id.layWaiting);

			mEmojiButton = (ImageView) findViewById(R.id.emoji_btn);
			mEdtMessage = (EmojiconEditText) findViewById(R.id.edtMessage);

			mTxtLeftTime = (TextView) findViewById(R.id.txtLeftTime);

			mTxtWaiting = (TextView) findViewById(R.id.txtWaiting);
			String msg = String.format(getString(R.string.rtc_vc_waiting), mFName);
			mTxtWaiting.setText(msg);

			mBtnChat = (Button) findViewById(R.id.btnChat);
			mBtnChat.setOnClickListener(onButtonClick);

			mBtnBlock = (Button) findViewById(R.id.btnBlock);
			mBtnBlock.setOnClickListener(onButtonClick);

			mBtnClose = (Button) findViewById(R.id.btnClose);
			mBtnClose.setOnClickListener(onButtonClick);

			mBtnChatSend =(ImageView) findViewById(R.id.btnChatSend);
			mBtnChatSend.setOnClickListener(onButtonClick);

			mBtnChatClose = (Button) findViewById(R.id.btnChatClose);
			mBtnChatClose.setOnClickListener(onButtonClick);

			// Emoji popup anchored to the root view; the listeners below insert emoji, delete
			// characters and keep the toggle button's icon in step with what is on screen.
			final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
			//Will automatically set size according to the soft keyboard size
			popup.setSizeForSoftKeyboard();

			//On emoji clicked, add it to edittext
			popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

				@Override
				public void onEmojiconClicked(Emojicon emojicon) {
					mEdtMessage.append(emojicon.getEmoji());
				}
			});

			//On backspace clicked, emulate the KEYCODE_DEL key event
			popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

				@Override
				public void onEmojiconBackspaceClicked(View v) {
					// Builds a delete key press and hands it to the edit text so a backspace tap
					// in the popup is handled like the delete key.
					KeyEvent event = new KeyEvent(
							0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
					mEdtMessage.dispatchKeyEvent(event);
				}
			});

			//If the emoji popup is dismissed, change emojiButton to smiley icon
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					changeEmojiKeyboardIcon(mEmojiButton, R.drawable.smiley);
				}
			});

			//If the text keyboard closes, also dismiss the emoji popup
			popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

				@Override
				public void onKeyboardOpen(int keyBoardHeight) {

				}

				@Override
				public void onKeyboardClose() {
					// Dismisses the popup along with the soft keyboard so it does not stay open on
					// its own after the keyboard closes.
					if (popup.isShowing())
						popup.dismiss();
				}
			});

			//On emoji clicked, add it to edittext
			popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

				@Override
				public void onEmojiconClicked(Emojicon emojicon) {
					mEdtMessage.append(emojicon.getEmoji());
				}
			});

			//On backspace clicked, emulate the KEYCODE_DEL key event
			popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

				@Override
				public void onEmojiconBackspaceClicked(View v) {
					KeyEvent event = new KeyEvent(
							0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
					mEdtMessage.dispatchKeyEvent(event);
				}
			});

			// To toggle between text keyboard and emoji keyboard keyboard(Popup)
			mEmojiButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//If popup is not showing => emoji keyboard is not visible, we need to show it
					if (!popup.isShowing()) {

						//If keyboard is visible, simply show the emoji popup
						if (popup.isKeyBoardOpen()) {
							popup.showAtBottom();
							changeEmojiKeyboardIcon(mEmojiButton, R.drawable.ic_action_keyboard);
						}

						//else, open the text keyboard first and immediately after that show the emoji popup
						else {
							mEdtMessage.setFocusableInTouchMode(true);
							// requesting for change to focus of chat edittext
							mEdtMessage.requestFocus();
							// Queues the popup to appear once the soft keyboard requested on the
							// next line has opened.
							popup.showAtBottomPending();
							final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.showSoftInput(mEdtMessage, InputMethodManager.SHOW_IMPLICIT);
							changeEmojiKeyboardIcon(mEmojiButton, R.drawable.ic_action_keyboard);
						}
					}

					//If popup is showing, simply dismiss it to show the undelying text keyboard
					else {
						popup.dismiss();
					}
				}
			});

			// Each of the three callbacks recomputes from the trimmed text, so input that is only
			// spaces counts as empty and keeps the close button shown instead of send.
			mEdtMessage.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int textLength = mEdtMessage.getText().toString().trim().length();
					if (textLength > 0) {
						mBtnChatSend.setVisibility(View.VISIBLE);
						mBtnChatClose.setVisibility(View.GONE);
					} else {
						mBtnChatSend.setVisibility(View.GONE);
						mBtnChatClose.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					int textLength = mEdtMessage.getText().toString().trim().length();
					if (textLength > 0) {
						mBtnChatSend.setVisibility(View.VISIBLE);
						mBtnChatClose.setVisibility(View.GONE);
					} else {
						mBtnChatSend.setVisibility(View.GONE);
						mBtnChatClose.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					int textLength = mEdtMessage.getText().toString().trim().length();
					if (textLength > 0) {
						mBtnChatSend.setVisibility(View.VISIBLE);
						mBtnChatClose.setVisibility(View.GONE);
					} else {
						mBtnChatSend.setVisibility(View.GONE);
						mBtnChatClose.setVisibility(View.VISIBLE);
					}
				}
			});

			// The list must exist before any chat reply is handled, since each adapter built later
			// wraps this same list.
			mArticle = new ArrayList<Article>();

			// The spinner stays up until onConnected, onError, onStop or the block reply dismisses
			// it.
			startProgressbar();
			// First request of the chain: its reply decides between the payment alert and
			// connecting to the session.
			readArticle();
        }
    }

	private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setImageResource(drawableResourceId);
	}

	@Override
	public void onBackPressed() {
		// Leaving path: signals join_out to the peer, disconnects, flags a refresh in preferences,
		// cancels the timers and closes with the slide-out animation.
		if (mIsFinish.equals("1")) {
			if (mSession != null) {
				mSession.sendSignal("join_out", "join_out");
				mSession.disconnect();
			}

			super.onBackPressed();

			// Preference flag also written in onDestroy, so it is set however the activity ends.
			SharedPreferences.Editor editor = mPref.edit();
			editor.putBoolean("b_publishfinish_update", true);
			editor.commit();

			if (timer != null) {
				timer.cancel();
			}

			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
		} else if (mIsFinish.equals("5")) {
			if (timer != null) {
				timer.cancel();
			}

			String msg = String.format(getString(R.string.vc_finished), mFName);
			showDialogFinish(msg, false);
		} else {
			// Any other state asks for confirmation; confirming sets "1" and calls back into this
			// method to take the leaving path.
			showExitDialog(getString(R.string.publish_exit_chat), false);
		}
	}
	
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// The session is told about the lifecycle change, and the publisher view removed in
		// onPause is added back only when it has no parent, so it is never added twice.
		if (mSession != null) {
			mSession.onResume();

			if (mPublisher != null && mPublisher.getView().getParent() == null) {
				mPublisherViewContainer.addView(mPublisher.getView());
			}
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		if (mSession != null) {
			mSession.onPause();

			if (mPublisher != null) {
				// Detaches the camera view while paused; onResume reattaches it.
				mPublisherViewContainer.removeView(mPublisher.getView());
			}
		}
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onPause");
		super.onStop();

		stopProgressbar();

		// Disconnects only when the activity is finishing, so going to the background keeps the
		// session open.
		if (isFinishing()) {
			if (mSession != null) {
				mSession.disconnect();
			}
		}

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Disconnect leads to onDisconnected, which sends the join-out request and clears the
		// session and publisher references.
		if (mSession != null) {
			mSession.disconnect();
		}
		
		super.onDestroy();

		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean("b_publishfinish_update", true);
		editor.commit();

		if (timer != null) {
			timer.cancel();
		}

		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	private void sessionConnect() {
		// At most one session is created: while mSession is set, further calls do nothing, and
		// onDisconnected clears it. Listeners are registered before connect so every callback of
		// this connection reaches this activity.
		if (mSession == null) {
			mSession = new Session(mContext, "YOUR_OPENTOK_API_KEY", mSessionId);
			mSession.setSessionListener(this);
			mSession.setReconnectionListener(this);
			mSession.setSignalListener(this);
			mSession.connect(mToken);
		}
	}

	@Override // Session.SessionListener methods
	public void onConnected(Session session) {
		// Runs once the connection is up: the spinner closes, the camera publisher is created and
		// its view is placed in the publisher container.
		stopProgressbar();

		mPublisher = new Publisher(mContext, "publisher");
		mPublisher.setPublisherListener(this);
		mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
		mPublisherViewContainer.addView(mPublisher.getView());

        // mLayTopMenu
		mLayTopMenu.setVisibility(View.VISIBLE);
		// Each overlay is removed and re-added so it sits above views already in the frame;
		// removing first avoids adding a view that still has a parent. The waiting layout stays
		// visible until the peer's stream arrives.
		mSubscriberViewContainer.removeView(mLayTopMenu);
		mSubscriberViewContainer.addView(mLayTopMenu);

		// mLayBottomMenu
		mLayBottomMenu.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayBottomMenu);
		mSubscriberViewContainer.addView(mLayBottomMenu);

		// mLayMessageBox
		mLayMessageBox.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayMessageBox);
		mSubscriberViewContainer.addView(mLayMessageBox);

		// mLayBottomChat
		mLayBottomChat.setVisibility(View.GONE);
		mSubscriberViewContainer.removeView(mLayBottomChat);
		mSubscriberViewContainer.addView(mLayBottomChat);

		// mLayWaiting
		mLayWaiting.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayWaiting);
		mSubscriberViewContainer.addView(mLayWaiting);

		// Publishes the camera, reports the join to the server, starts the 15-second no-answer
		// timer and then tells the peer this side has joined.
		mSession.publish(mPublisher);
		onLectureJoinIn();

		timeResponseCheck();

		mSession.sendSignal("join_in", "join_in");
	}

	@Override
	public void onDisconnected(Session session) {
		Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
		// Reports leaving to the server, then drops the publisher view and both references so a
		// later sessionConnect can build a fresh session.
		onLectureJoinOut();

		if (mPublisher != null) {
			mPublisherViewContainer.removeView(mPublisher.getView());
		}

		mPublisher = null;
		mSession = null;
	}

	@Override
	public void onError(Session session, OpentokError opentokError) {
		Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " + session.getSessionId());
		// Session errors only close the spinner; the activity stays open.
		stopProgressbar();
	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " + session.getSessionId());

		// With a limit of 3, a fourth stream is refused with a toast while three are held, and it
		// is never added to the map.
		if (mSubscribers.size() + 1 > MAX_NUM_SUBSCRIBERS) {
			Toast.makeText(this, "New subscriber ignored. MAX_NUM_SUBSCRIBERS limit reached.", Toast.LENGTH_LONG).show();
			return;
		}

		Subscriber subscriber = new Subscriber(mContext, stream);
		mSession.subscribe(subscriber);
		mSubscribers.add(subscriber);
		mSubscriberStreams.put(stream, subscriber);

		subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
		// The remote video is added first and the overlays re-added after it so they draw on top
		// of the video.
		mSubscriberViewContainer.addView(subscriber.getView());

		// mLayTopMenu
		mLayTopMenu.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayTopMenu);
		mSubscriberViewContainer.addView(mLayTopMenu);

		// mLayBottomMenu
		mLayBottomMenu.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayBottomMenu);
		mSubscriberViewContainer.addView(mLayBottomMenu);

		// mLayMessageBox
		mLayMessageBox.setVisibility(View.VISIBLE);
		mSubscriberViewContainer.removeView(mLayMessageBox);
		mSubscriberViewContainer.addView(mLayMessageBox);

		// mLayBottomChat
		mLayBottomChat.setVisibility(View.GONE);
		mSubscriberViewContainer.removeView(mLayBottomChat);
		mSubscriberViewContainer.addView(mLayBottomChat);

		// mLayWaiting
		mLayWaiting.setVisibility(View.GONE);
		// The waiting message is hidden and taken out of the frame because the peer has answered.
		mSubscriberViewContainer.removeView(mLayWaiting);

		// Cancelling the no-answer timer keeps its dialog from ending a chat that has started.
		if (timerResponse != null) {
			timerResponse.cancel();
		}

		// Order matters: timeCheck replaces the shared timer and timeStart schedules the countdown
		// on that new timer, so one cancel stops both. In the reverse order timeCheck would cancel
		// the countdown just scheduled.
		timeCheck();
		timeStart();

		String msg = String.format(getString(R.string.rtc_congrats), mFName);
		showConfirmDialog(msg, false);
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() + " dropped from session " + session.getSessionId());

		// Streams never subscribed, such as one refused at the limit, map to null and are ignored
		// here.
		Subscriber subscriber = mSubscriberStreams.get(stream);
		if (subscriber != null) {
			mSubscribers.remove(subscriber);
			mSubscriberStreams.remove(stream);

			mSubscriberViewContainer.removeView(subscriber.getView());
		}
	}

	@Override // PublisherListener methods
	public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
		Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");
	}

	@Override
	public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
		Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
	}

	@Override
	public void onError(PublisherKit publisherKit, OpentokError opentokError) {
		Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");
		// A publisher error closes the activity right away, with no server report.
		Toast.makeText(this, "Session error. See the logcat please.", Toast.LENGTH_LONG).show();
		finish();
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches every overlay button: the chat button swaps the bottom menu for the chat
			// bar and opens the keyboard, chat close reverses that, and send posts the typed
			// message.
			switch (v.getId()) {
			case R.id.btnClose:
				showExitDialog(getString(R.string.publish_exit_chat), false);
				break;

			case R.id.btnChat:
				mLayBottomMenu.setVisibility(View.GONE);
				mLayBottomChat.setVisibility(View.VISIBLE);
				mKeyboard.showSoftInput(mEdtMessage, 0);
				break;

			case R.id.btnBlock:
				String msg = String.format(getString(R.string.rtc_block), mFName);
				showBlockDialog(msg, false);
				break;

			case R.id.btnChatSend:
				if (validateChat()) {
					onClickChatSend();
					// onClickChatSend has emptied the edit text, so send is hidden and close shown
					// again.
					mBtnChatSend.setVisibility(View.GONE);
					mBtnChatClose.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.btnChatClose:
				mLayBottomMenu.setVisibility(View.VISIBLE);
				mLayBottomChat.setVisibility(View.GONE);
				mKeyboard.hideSoftInputFromWindow(mEdtMessage.getWindowToken(), 0);
				break;

			default:
				break;
			}
		}
	};

	private void disconnectSession() {
		if (mSession != null) {
			// Tears down in order: unsubscribes and destroys each subscriber, then removes,
			// unpublishes and destroys the publisher before disconnecting.
			if (mSubscribers.size() > 0) {
				for (Subscriber subscriber : mSubscribers) {
					if (subscriber != null) {
						mSession.unsubscribe(subscriber);
						subscriber.destroy();
					}
				}
			}

			if (mPublisher != null) {
				mPublisherViewContainer.removeView(mPublisher.getView());
				mSession.unpublish(mPublisher);
				mPublisher.destroy();
				mPublisher = null;
			}
			mSession.disconnect();
		}
	}

	/**
	 * Shared by the end-of-time task from timeCheck and the countdown task from timeStart;
	 * cancelled on the exit paths in onBackPressed and onDestroy.
	 */
	Timer timer;
	TimerTask timerTask;
	/**
	 * One-shot no-answer timer from timeResponseCheck, cancelled in onStreamReceived when the
	 * peer's stream arrives.
	 */
	Timer timerResponse;
	TimerTask timerTaskResponse;

	private TimerTask second;

	private void showDialogFinish(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK closes the activity directly with the slide-out animation, without passing
				// through onBackPressed.
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
			}
		});

		builder.create().show();
	}

	private void showBlockDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.global_block), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming sends the block request; its reply then shows either an error or the
				// blocked dialog.
				onBlock();
			}
		});

		builder.create().show();
	}

	private void showExitDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// "1" is set before onBackPressed so that call takes the leaving path; vc_finish
				// lets the peer end its side, and the finish request posts the remaining seconds.
				mIsFinish = "1";

				if (mSession != null) {
					mSession.sendSignal("vc_finish", "vc_finish");
				}

				onFinishBroadcasting();
				onBackPressed();
			}
		});

		builder.create().show();
	}

	private void showRunningOutSoonDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		// The button labelled no sends gift_video_chat, which makes the peer offer a gift of time;
		// the button labelled yes announces the purchase in chat and leaves for the purchase
		// screen.
		builder.setPositiveButton(getString(R.string.global_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				mSession.sendSignal("gift_video_chat", "gift_video_chat");
			}
		});
		builder.setNegativeButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				String msg = String.format(getString(R.string.vc_about_to_purchase), mNAME);
				// Chat signals carry "<id>/////<URL-encoded text>"; id "0" marks a message built
				// by the app rather than typed by a member.
				mSession.sendSignal("chat", "0/////" + java.net.URLEncoder.encode(msg));

				presentMessage("0", msg);

				// After 5000 ms the runnable takes whole elapsed seconds, e.g. 5003 ms gives 5,
				// and only when that value is 5 does it end the chat, signal lecture_finish and
				// open the purchase screen.
				final long purchase_time = System.currentTimeMillis();
				new Handler().postDelayed(new Runnable() {
					public void run() {
						long cur_time = System.currentTimeMillis();
						int elapsed_time = (int) (cur_time - purchase_time) / 1000;

						if (elapsed_time == 5) {
							mIsFinish = "1";
							mSession.sendSignal("lecture_finish", "lecture_finish");

							onFinishBroadcasting();
							onBackPressed();

							Intent intent = new Intent(mContext, VideoChatPurchaseActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
						}
					}
				}, 5000);
			}
		});

		builder.create().show();
	}

	private void showGiftVideoChatDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setPositiveButton(getString(R.string.global_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Yes ends the chat, tells the peer, posts the finish and opens the gift purchase
				// screen with the same member id and name as extras.
				mIsFinish = "1";
				mSession.sendSignal("lecture_finish", "lecture_finish");

				onFinishBroadcasting();
				onBackPressed();

				Intent intent = new Intent(mContext, VideoChatPurchaseGiftActivity.class);
				intent.putExtra("mem_id", mFID);
				intent.putExtra("mem_name", mFName);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});

		builder.create().show();
	}

	private void showTimeFinishDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Cancel and OK both end the chat; OK also opens the purchase screen.
				mIsFinish = "1";
				onBackPressed();
			}
		});

		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				mIsFinish = "1";
				onBackPressed();

				Intent intent = new Intent(mContext, VideoChatPurchaseActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});

		final CustomDialog shownDialog = builder.create();
		shownDialog.show();

		// Closes the dialog and leaves after 5 seconds unless the user acted first; once
		// onDisconnected has cleared mSession the delayed step does nothing.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mSession != null) {
					shownDialog.dismiss();

					mIsFinish = "1";
					onBackPressed();
				}
			}
		}, 5000);
	}

	private void showTimeDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mIsFinish = "1";
				onBackPressed();
			}
		});

		final CustomDialog shownDialog = builder.create();
		shownDialog.show();

		// Same 5-second auto-leave as the time-finish dialog, guarded by mSession in the same way.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mSession != null) {
					shownDialog.dismiss();

					mIsFinish = "1";
					onBackPressed();
				}
			}
		}, 5000);
	}

	private void showTimeResponseDialog(String str, boolean exit) {
		// Skips the dialog when the activity is already closing, so nothing is shown over a window
		// on its way out.
		if (!mContext.isFinishing()) {
			final CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage(str);
			builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mIsFinish = "1";
					onBackPressed();
				}
			});

			final CustomDialog shownDialog = builder.create();
			shownDialog.show();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (mSession != null) {
						shownDialog.dismiss();

						mIsFinish = "1";
						onBackPressed();
					}
				}
			}, 5000);
		}
	}

	// 서버전송 //////////////////////////////////////////////////////////////
	WNHttpPost.OnLoadCompleted onFinishBroadcastingComplete = new WNHttpPost.OnLoadCompleted() {
		// Only records the result in mRet and mErrMsg; the UI step does nothing. On a JSON error
		// both keep the values set before the request.
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						mRet = false;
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

				}
			});
		}
	};

	// 서버전송 //////////////////////////////////////////////////////////////
	WNHttpPost.OnLoadCompleted onLectureJoinComplete = new WNHttpPost.OnLoadCompleted() {
		// Shared by the join-in and join-out requests; like the finish listener it only records
		// the result.
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {
						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						mRet = false;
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

				}
			});
		}
	};

	/**
	 * Posts the current remaining seconds to the finish endpoint through the shared client.
	 */
	private boolean onFinishBroadcasting() {
		mHttpPost.setOnLoadCompleteListener(onFinishBroadcastingComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("remain_time", mRemainTime);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_finish", mPostParam);

		return mRet;
	}

	private boolean onLectureJoinIn() {
		// Sends the uno received from the new_publish reply, so it depends on that reply having
		// been parsed first.
		mHttpPost.setOnLoadCompleteListener(onLectureJoinComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("uno", mUno);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_join_in", mPostParam);

		return mRet;
	}

	private boolean onLectureJoinOut() {
		// Uses its own client so this request does not replace the listener on the shared client,
		// though it still shares mRet, mErrMsg and the parameter map.
		WNHttpPost httpPost2 = new WNHttpPost(mContext);

		httpPost2.setOnLoadCompleteListener(onLectureJoinComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("uno", mUno);
		mPostParam.put("remain_time", mRemainTime);

		httpPost2.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_join_out", mPostParam);

		return mRet;
	}

	private boolean readArticle() {
		// Asks the server to open a publish with the partner's member id; the reply handler
		// continues the setup.
		mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/new_publish", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {

						// getInt and getString throw if a key is missing, so the reply must carry
						// uno, session_id, token, vc_remain_time, vc_remain_time_str and a user
						// object, or parsing stops with mRet false.
						int Uno = json.getInt("uno");
						mUno = Integer.toString(Uno);

						String sSid = json.getString("session_id");
						// JSON null comes back from getString as the text "null", so the value is
						// decoded only when it is a real string.
						if (sSid.equals("null") == false)
							sSid = URLDecoder.decode(sSid);

						String sToken = json.getString("token");
						if (sToken.equals("null") == false)
							sToken = URLDecoder.decode(sToken);

						String Vc_remain_time = json.getString("vc_remain_time");
						json.getString("vc_remain_time_str");

						mPublishMap.put("Uno", String.valueOf(Uno));
						mPublishMap.put("session_id", sSid);
						mPublishMap.put("token", sToken);
						mPublishMap.put("Vc_remain_time", Vc_remain_time);

						JSONObject json2 = json.getJSONObject("user");

						String sMemId = json2.getString("mem_id");
						mPublishMap.put("mem_id", sMemId);

						// Name
						String sName = json2.getString("name");
						if (sName.equals("null") == false)
							sName = URLDecoder.decode(sName);
						else
							sName = "";
						mPublishMap.put("name", sName);

						// Image
						String sPhoto = json2.getString("profile_image");
						// The image key is stored only for a real value, so the map may have no
						// "image" entry.
						if (sPhoto.equals("null") == false) {
							sPhoto = URLDecoder.decode(sPhoto);
							mPublishMap.put("image", sPhoto);
						}

						// Country
						String sCountry = "";
						// Country is optional: missing or null leaves an empty string.
						if (json2.has("country")) {
							sCountry = json2.getString("country");
							if (sCountry.equals("null") == false)
								sCountry = URLDecoder.decode(sCountry);
							else
								sCountry = "";
						}
						mPublishMap.put("country", sCountry);

						mRet = true;
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
						mRet = false;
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
					// On failure a toast shows the error and onBackPressed runs; mIsFinish still
					// holds its first value, so the exit confirmation appears.
					if (!mRet) {
						if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);

                        Toast.makeText(mContext, mErrMsg, Toast.LENGTH_SHORT).show();

                        onBackPressed();
					} else {
						mSessionId = mPublishMap.get("session_id");
						mToken = mPublishMap.get("token");

						mRemainTime = mPublishMap.get("Vc_remain_time");
						// Splits the remaining seconds into hours, minutes and seconds with no
						// zero padding, e.g. 3725 gives "1h 2m 5s"; parseInt throws if the value
						// is not a whole number.
						int seconds = Integer.parseInt(mRemainTime);
						int hr = seconds / 3600;
						int rem = seconds % 3600;
						int mn = rem / 60;
						int sec = rem % 60;

						String hrStr = ((hr < 10) ? "" : "") + hr;
						String mnStr = (mn < 10 ? "" : "") + mn;
						String secStr = (sec < 10 ? "" : "") + sec;

						String RemainTime = hrStr + "h " + mnStr + "m " + secStr + "s";

						mLayLeftTime.setVisibility(View.VISIBLE);
						mTxtLeftTime.setText(RemainTime);

						// A zero balance shows the payment alert instead of connecting; any other
						// value goes on to sessionConnect.
						if (seconds == 0) {
							String msg = String.format(getString(R.string.video_chat_payment), mPublishMap.get("name"));
							showVCPaymentAlert(msg, false);
						} else {
							sessionConnect();
						}
					}
				}
			});
		}
	};

	private void showVCRequestAlert(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage(str);
		builder.setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK ends the chat by setting "1" and taking the leaving path.
				mIsFinish = "1";
				onBackPressed();
			}
		});

		builder.create().show();
	}

	private void showVCPaymentAlert(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Close leaves through onBackPressed; add time closes the activity and opens the
				// purchase screen.
				mIsFinish = "1";
				onBackPressed();
			}
		});

		builder.setPositiveButton(getString(R.string.global_add_time), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();

				Intent intent = new Intent(mContext, VideoChatPurchaseActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
			}
		});

		builder.create().show();
	}

	private void timeResponseCheck() {
		// One-shot 15000 ms timer started after joining. If the peer's stream has not arrived and
		// cancelled it by then, the no-answer dialog appears and leads out of the chat.
		timerResponse = new Timer();
		timerTaskResponse = new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						String msg = String.format(getString(R.string.vc_no_response_request), mFName);
						showTimeResponseDialog(msg, false);

						// Ends the timer's thread after the single run.
						timerResponse.cancel();
					}
				});
			}
		};
		long millis = 1000 * 15;
		timerResponse.schedule(timerTaskResponse, millis);
	}

	private void timeCheck() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
						// When the time runs out while connected: time_finish tells the peer, the
						// finish request posts, and the time-finish dialog offers more time or
						// auto-leaves after 5 seconds.
						if (mSession != null) {
							mSession.sendSignal("time_finish", "time_finish");
							onFinishBroadcasting();

							String msg = String.format(getString(R.string.rtc_time_finish), mFName);
							showTimeFinishDialog(msg, false);
						}

						timer.cancel();
                    }
                });
            }
        };
        // Fires once after the remaining time, e.g. "300" gives 300 * 1000 = 300000 ms.
        long millis = Integer.parseInt(mRemainTime) * 1000;
        timer.schedule(timerTask, millis);
    }

	public void timeStart() {
		// Schedules a tick at once and then every 1000 ms on the shared timer. Each tick formats
		// the text, hands it to Update, counts down by one and copies the count into mRemainTime,
		// never below 0.
		timer_sec = Integer.parseInt(mRemainTime);
		second = new TimerTask() {

			@Override
			public void run() {
				int mHour = timer_sec / 3600; // 시간
				int mMin = timer_sec % 3600 / 60; // 분
				int mSec = timer_sec % 60; // 초

				// At zero the text shows all zeros and only this task is cancelled; the timer
				// itself keeps running.
				if (timer_sec == 0) {
					timer_sec_str = "0h 0m 0s";
					cancel();
				} else {
					// Minutes and seconds are zero-padded here, e.g. 65 seconds gives "0h 01m
					// 05s".
					timer_sec_str = "" + mHour + "h " + String.format("%02d", mMin) + "m "
							+ String.format("%02d", mSec) + "s";
				}
				Update();

				timer_sec--;
				mRemainTime = "" + Math.max(timer_sec, 0);
			}
		};
		// The timer normally exists already, created by timeCheck just before.
		if (timer == null)
			timer = new Timer();
		timer.schedule(second, 0, 1000);

	}
	
	protected void Update() {
		// Captures the count before the tick decrements it, so the running-out dialog appears on
		// the tick that shows 60 seconds left.
		final int sec = timer_sec;
		Runnable updater = new Runnable() {
			public void run() {
				mLayLeftTime.setVisibility(View.VISIBLE);
				mTxtLeftTime.setText(timer_sec_str);
				WNUtility.log("str="+timer_sec_str);

				if (sec == 60) {
					showRunningOutSoonDialog(getString(R.string.rtc_running_out), false);
				}
			}
		};

		// TimerTask runs on the timer's background thread, so the view changes are posted to the
		// handler instead of being made here.
		handler.post(updater);
	}

	public void onClickChatSend() {

		// Compares the raw text; validateChat has already rejected blank input before this runs.
		if (mEdtMessage.getText().toString().compareTo("") == 0) {
			Log.i(TAG, "Cannot Send - Empty String Message");
		} else {
			Log.i(TAG, "Sending a chat message");
			sendChatMessage(mEdtMessage.getText().toString());
			mEdtMessage.setText("");
		}
	}

	public void sendChatMessage(String message) {
		String user_id = mID;

		// URL-encoding turns "/" into "%2F", so the message cannot contain the "/////" separator
		// that the receiver splits on.
		mSession.sendSignal("chat", user_id + "/////" + java.net.URLEncoder.encode(message));
		presentMessage(user_id, message);
	}

	private void presentMessage(String who, String message) {
        presentText(who, message);
    }

	/**
	 * Posts the trimmed message to the chat-send endpoint; the line appears in the list only after
	 * the server echoes it back.
	 */
	private boolean presentText(String who, String message) {
		String sMessage = message.trim();
		String sId = who;

		mHttpPost.setOnLoadCompleteListener(onPresentTextComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", sId);
		mPostParam.put("uno", mUno);
		mPostParam.put("message", sMessage);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_chat_send", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onPresentTextComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) { 

						JSONObject json2 = json.getJSONObject("chat");
                        String sId = URLDecoder.decode(json2.getString("mem_id"));
                        String sPhoto = json2.getString("image");
                        if (sPhoto.equals("null")) sPhoto = "";
                        else sPhoto = URLDecoder.decode(sPhoto);
                        String sName = URLDecoder.decode(json2.getString("first_name"));
						String sMessage = URLDecoder.decode(json2.getString("message"));

                        // Appends the chat record echoed by the server to the shared list.
                        Article item = new Article(sId, sName, sPhoto, sMessage);
                        mArticle.add(item);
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
					// Rebuilds the adapter on the shared list and trims the oldest entry when
					// there are more than 3, so a fourth message leaves three lines.
					mAdapter = new ArticleAdapter(mContext, R.layout.publish_chat_cell, mArticle);
                    mList.setAdapter(mAdapter);
					int chatcount = mAdapter.getCount();
					WNUtility.log("chatcount="+chatcount);
					if (chatcount > 3) {
						mArticle.remove(0);
					}
					mAdapter.notifyDataSetChanged();
					// Every refresh resets chat_time, so only the most recent delayed check sees
					// 10 seconds pass. With messages at 0 s and 4 s, the check at 10 s finds 6 and
					// skips, while the one at 14 s finds 10 and clears.
					chat_time = System.currentTimeMillis();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							long cur_time = System.currentTimeMillis();
							int elapsed_time = (int) (cur_time - chat_time) / 1000;
							if (elapsed_time >= 10) {
								Log.i("Test", "Timer start");
								mArticle.clear();
								mAdapter.notifyDataSetChanged();
							}
						}
					}, 10000);
				}
			});
		}
	};

	/**
	 * Used for messages received from the peer over signals; same request shape as presentText but
	 * sent to the chatting-list endpoint.
	 */
	private boolean presentTextList(String who, String message) {
		String sMessage = message.trim();
		String sId = who;

		mHttpPost.setOnLoadCompleteListener(onPresentTextListComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", sId);
		mPostParam.put("uno", mUno);
		mPostParam.put("message", sMessage);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/opentok/vc_chatting_list", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onPresentTextListComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if (nCode == 0) {

						JSONObject json2 = json.getJSONObject("chat");
                        String sId = URLDecoder.decode(json2.getString("mem_id"));
                        String sPhoto = json2.getString("image");
                        if (sPhoto.equals("null")) sPhoto = "";
                        else sPhoto = URLDecoder.decode(sPhoto);
                        String sName = URLDecoder.decode(json2.getString("first_name"));
						String sMessage = URLDecoder.decode(json2.getString("message"));

                        // Same parsing as onPresentTextComplete: the echoed record becomes one
                        // entry in the shared list.
                        Article item = new Article(sId, sName, sPhoto, sMessage);
                        mArticle.add(item);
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
					// Same trimming to three lines and 10-second clearing as
					// onPresentTextComplete, sharing chat_time with it.
					mAdapter = new ArticleAdapter(mContext, R.layout.publish_chat_cell, mArticle);
                    mList.setAdapter(mAdapter);
					int chatcount = mAdapter.getCount();
					WNUtility.log("chatcount="+chatcount);
					if (chatcount > 3) {
						mArticle.remove(0);
					}
					mAdapter.notifyDataSetChanged();
					chat_time = System.currentTimeMillis();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							long cur_time = System.currentTimeMillis();
							int elapsed_time = (int) (cur_time - chat_time) / 1000;
							if (elapsed_time >= 10) {
								Log.i("Test", "Timer start");
								mArticle.clear();
								mAdapter.notifyDataSetChanged();
							}
						}
					}, 10000);
				}
			});
		}
	};

	private boolean onBlock() {
		// Posts the partner's member id to the blocking endpoint.
		mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);
		mRet = false;
		mErrMsg = null;
		mPostParam.clear();
		mPostParam.put("mem_id", mFID);

		mHttpPost.connect(mID, mAccessKey, "https://api.videochat.example/blocking/regist", mPostParam);

		return mRet;
	}

	WNHttpPost.OnLoadCompleted onBlockUserComplete = new WNHttpPost.OnLoadCompleted() {
		@Override
		public void onResult(boolean bSuccess, String result) {
			if (bSuccess == true) {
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
					// Closes any spinner, then shows either the error or the blocked dialog, whose
					// OK ends the chat.
					stopProgressbar();

					if (!mRet) {
                        if (mErrMsg == null) mErrMsg = getString(R.string.global_occur_error);
                        showDialog(mErrMsg, false);
                    } else {
						mErrMsg = getString(R.string.global_blocked);
						showFinishDialog(mErrMsg, false);
					}
                }
            });
		}
	};

	private boolean validateChat() {
		boolean bValidate = false;
		// Trimmed check, so input that is only spaces is refused with a dialog.
		String sChat = mEdtMessage.getText().toString().trim();

		if (TextUtils.isEmpty(sChat)) {
			showDialog(getString(R.string.err_enter_chat), false);
		} else {
			bValidate = true;
		}

		return bValidate;
	}

	public void startProgressbar() {

		// Only one spinner exists at a time. Cancelling it interrupts mThread if that thread is
		// running and clears the field, so the next call builds a new dialog.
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

	private void stopProgressbar() {
		if (mProgDlg != null) {
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	private void showDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void showConfirmDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void showFinishDialog(String str, boolean exit) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(str);
		builder.setNegativeButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Ends the chat: marks it finished, posts the finish, tells the peer with
				// lecture_finish and leaves through onBackPressed.
				mIsFinish = "1";
				onFinishBroadcasting();
				mSession.sendSignal("lecture_finish", "lecture_finish");
				onBackPressed();
			}
		});

		builder.create().show();
	}

	@Override
	public void onReconnecting(Session session) {

	}

	@Override
	public void onReconnected(Session session) {

	}

	@Override
	public void onSignalReceived(Session session, String type, String data,
			Connection connection) {
		String mycid, cid;
		// Signals this client sends also come back to it, so each branch compares connection ids
		// and acts only on the peer's signals.
		if(type != null && "chat".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();

            String Data = data;
            // The chat payload must contain the "/////" separator, since index 1 is read; the part
            // after it is decoded back to the typed text.
            String[] idmessage = Data.split("/////");
            String user_id = idmessage[0];
            String message = URLDecoder.decode(idmessage[1]);

            WNUtility.log("user_id="+user_id);

            if(!cid.equals(mycid)) {
				presentTextList(user_id, message);
            }
        } else if(type != null && "join_in".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
        } else if(type != null && "lecture_finish".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
            // Connection data is read as two "///" parts, each with an "=", so data without them
            // makes the indexing throw.
            String User = connection.getData();
            WNUtility.log("User="+User.toString());
            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];
            Name.split("=")[1].trim();
            Uid.split("=")[1].trim();

            if(!cid.equals(mycid)) {
				String msg = String.format(getString(R.string.vc_finished), mFName);
				// The peer ended the lecture: the finished dialog auto-leaves after 5 seconds and
				// the finish is posted from this side too.
				showTimeDialog(msg, false);
                onFinishBroadcasting();
            }
        } else if(type != null && "join_out".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
            String User = connection.getData();
            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];
            Name.split("=")[1].trim();
            Uid.split("=")[1].trim();
        } else if(type != null && "gift_video_chat".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
            String User = connection.getData();
            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];
            Name.split("=")[1].trim();
            Uid.split("=")[1].trim();
            // The peer chose to gift time, so this side is offered the gift purchase screen.
            if(!cid.equals(mycid)) {
            	String msg = String.format(getString(R.string.vc_gift), mFName, mFName);
				showGiftVideoChatDialog(msg, false);
            }
        } else if(type != null && "vc_finish".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
            String User = connection.getData();
            WNUtility.log("User="+User.toString());
            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];
            Name.split("=")[1].trim();
            Uid.split("=")[1].trim();

            if(!cid.equals(mycid)) {
                onFinishBroadcasting();

                // The peer ended the chat: "5" makes onBackPressed stop the countdown and show the
                // finished dialog before closing.
                mIsFinish = "5";
                onBackPressed();
            }
        } else if(type != null && "time_finish".equals(type) ){
            mycid = mSession.getConnection().getConnectionId();
            cid = connection.getConnectionId();
            String User = connection.getData();
            WNUtility.log("User="+User.toString());
            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];
            Name.split("=")[1].trim();
            Uid.split("=")[1].trim();

            if(!cid.equals(mycid)) {
				String msg = String.format(getString(R.string.rtc_time_finish_you), mFName, mFName);
				// The peer's time ran out; the dialog tells this user and leaves after 5 seconds.
				showTimeDialog(msg, false);
				onFinishBroadcasting();
            }
        }
	}

	/**
	 * One chat line as echoed by the server: sender id, name, photo URL or empty string, and
	 * message text.
	 */
	class Article {

		String Id;
		String Name;
		String Photo;
		String Message;

		Article(String sID, String sName, String sPhoto, String sMessage) {
			Id = sID;
			Name = sName;
			Photo = sPhoto;
			Message = sMessage;
		}
	}

	/**
	 * Caches a row's views in the row's tag so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
        ImageView imgProfile;
        TextView txtMessage;
    }

    /**
     * Wraps the list it is given, which is mArticle, so changes to mArticle show after
     * notifyDataSetChanged.
     */
    class ArticleAdapter extends BaseAdapter {
        Context mainContext;
        LayoutInflater Inflater;
        ArrayList <Article> arSrc;
        int layout;

        public ArticleAdapter (Context context, int alayout, ArrayList <Article> aarSrc) {
            mainContext = context;
            Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        public int getCount() {
            return arSrc.size();
        }

        public Object getItem(int position) {
            return mArticle.get(position);
        }

        public String getID(int position) {
            return arSrc.get(position).Id;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no recycled view to reuse, then fills the photo and
         * the "name : message" text for the position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();

                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
                holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String img = arSrc.get(position).Photo;
            // The displayer rounds with a radius of 300, shows a frame while loading and caches on
            // disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(300))
                    .showImageOnLoading(R.drawable.photo_round_frame).cacheOnDisc(true).build();
            if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
                // An empty or "null" photo shows the default picture instead of starting a load.
                if (img.length() >= 1 && !img.equals("null")) {
                    ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
                } else {
                    holder.imgProfile.setImageResource(R.drawable.empty120_m);
                }
            }
            holder.imgProfile.setTag(position);

            holder.txtMessage.setText(arSrc.get(position).Name + " : " + arSrc.get(position).Message);

            return convertView;
        }
    }
}
