/*
 * Runs one side of a timed one-to-one random video chat. It asks the server for the chat's session
 * id, token and remaining seconds, connects an OpenTok session and publishes the camera. It then
 * shows the partner's stream under overlay menus, a countdown and a short chat list. Control
 * passes from onCreate to readArticle and onReadArticleComplete, then to sessionConnect,
 * onConnected and onStreamReceived, which starts the timers; partner signals and dialog buttons
 * drive the ending. Every HTTP call except join-out shares one WNHttpPost, and all of them share
 * one parameter map, so each call sets its completion listener and refills the map just before
 * connecting.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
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

public class PublishRandomActivity extends Activity implements PublisherKit.PublisherListener, Session.ReconnectionListener, Session.SignalListener, Session.SessionListener {

    private final static String TAG = "PublishRandomActivity";
    private Activity mContext;
    private WNHttpPost mHttpPost;
    /**
     * Caps how many partner streams are subscribed; onStreamReceived ignores a new stream once
     * three are held.
     */
    private final int MAX_NUM_SUBSCRIBERS = 3;
    private LinearLayout mPublisherViewContainer;
    private FrameLayout mSubscriberViewContainer;
    private Session mSession;
    private Publisher mPublisher;
    private LinearLayout mLayMessageBox,mLayTopMenu, mLayLeftTime, mLayBottomMenu, mLayBottomChat, mLayWaiting;
    private Button mBtnClose, mBtnChat, mBtnBlock;
    private ImageView mBtnChatSend, mEmojiButton;
    private Button mBtnChatClose;
    private TextView mTxtLeftTime, mTxtWaiting;
    private EmojiconEditText mEdtMessage;
    private ArrayList<Article> mArticle;
    private ArticleAdapter mAdapter;
    private ListView mList;
    private String mErrMsg;
    private InputMethodManager mKeyboard;
    private final int MODE_NONE=99;
    private final int MODE_READ=0;
    private final int MODE_READ_REFRESH=1;
    private final int MODE_READ_MORE=2;
    private int mReadMode= MODE_NONE;
    private SharedPreferences mPref=null;
    private String mSessionId =null;
    private String mToken = null;
    /**
     * Success flag shared by the requests and their completion callbacks; each request except
     * join-out resets it to false, the matching callback sets it, and the callback's UI-thread
     * part branches on it.
     */
    private boolean mRet=false;
    private Thread mThread=null;
    private Thread mNewThread=null;
    private boolean mIsEnd=true;
    private int mCurrentPage=0;
    private boolean mIsLoading=false;
    private ProgressDialog mProgDlg=null;
    private VCProgressDialog mNewProgDlg=null;
    /**
     * Filled by onReadArticleComplete on the callback side and read back in its UI-thread
     * runnable: session id, token, remaining seconds and the partner's id, name, photo and
     * country.
     */
    private HashMap<String, String> mPublishMap = new HashMap<>();
    /**
     * Reused request body for every post; each request clears it first so keys from an earlier
     * call do not travel with the next one.
     */
    private HashMap<String, String> mPostParam = new HashMap<>();
    /**
     * Carries the next-chat fields parsed by onFinishBroadcastingComplete from the response
     * handling to its UI-thread runnable.
     */
    private HashMap<String, String> mRandomMap = new HashMap<>();
    private Handler mHandler = new Handler();
    /**
     * Drives the once-per-second countdown started by timeStart; it is cancelled on leaving, in
     * onDestroy, when the count reaches zero and when the end timer fires.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * One-shot timer that fires when the remaining seconds run out; timeCheck replaces and
     * schedules it.
     */
    private Timer timerCheck;
    /**
     * One-shot 15-second timer started after publishing; onStreamReceived cancels it, otherwise it
     * shows the no-response dialog.
     */
    Timer timerResponse;
    TimerTask timerTaskResponse;
    /**
     * Created while the activity is constructed on the main thread, so Update can post view
     * changes from the Timer thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * Seconds left in the countdown; timeStart loads it from mRemainTime and each tick lowers it
     * by one.
     */
    private int timer_sec = 60;
    /**
     * Remaining chat seconds as a decimal string: "-1" until the publish response sets it, then
     * kept in step with the countdown and sent by the finish and join-out requests.
     */
    private String mRemainTime = "-1", timer_sec_str = "0h 0m 0s";
    /**
     * Time of the latest chat list update; a delayed clear empties the list only if no newer
     * message moved this forward within 10 seconds.
     */
    private long chat_time = 0;
    private ImageView mImgProfile;
    /**
     * Exit state read by onBackPressed: "1" leaves at once, "5" means the partner ended the chat,
     * and any other value, including the initial "3", asks for confirmation first.
     */
    private String mIsFinish = "3";
    /**
     * mID, mAccessKey and mNAME come from the stored access key, mFID and mFName from the publish
     * response, and mVID, mUserName and mUserPic from the launch intent; the response's uno later
     * replaces mVID.
     */
    private String mID = null;
    private String mAccessKey = null;
    private String mNAME = null;
    private String mFID = null;
    private String mFName = null;
    private String mVID = null;
    private String mUserName = null;
    private String mUserPic = null;

    /**
     * Subscribers are kept as a list for counting and teardown, and keyed by stream so that
     * onStreamDropped can find the one to remove.
     */
    private ArrayList<Subscriber> mSubscribers = new ArrayList<>();
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();
    private TimerTask second;

    /**
     * Sets up tracking and preferences. When a stored access key exists, it also wires the views,
     * emoji input and chat controls, then shows the waiting dialog and asks the server for the
     * chat session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publishrandomactivity);

        View rootView = findViewById(R.id.root_view);

        // Records a screen view named "Publish View" with the app tracker.
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Publish View");
        t.send(new HitBuilders.AppViewBuilder().build());

        mContext = this;

        mHttpPost = new WNHttpPost(this);
        // Opened privately under the package name; onBackPressed and onDestroy write
        // b_publishfinish_update into it.
        mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor;
        editor = mPref.edit();

        // get the access key
        String sKey = WNUtility.getAccessKey(this);
        // Without a stored key only the login screen is started; the rest of setup, including the
        // server request, is skipped and the view fields stay null.
        if (sKey == null) {
            // if the access key does not exist, go to login activity to get the access key
            Intent login = new Intent(mContext, Login.class);
            startActivity(login);
        } else {
            // if the access key exists, get the user id and access key
            String[] aUI = sKey.split(",");

            mID = aUI[0];
            mAccessKey = aUI[1];
            mNAME = aUI[3];

            try {
                // If decoding fails, the name keeps its raw stored value.
                mNAME = URLDecoder.decode(mNAME, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The extras identify the chat and the partner whose name and picture appear in the
            // waiting text and progress dialog; a missing extra leaves the field null, and
            // String.format then prints "null" for the name.
            Intent i = getIntent();
            if (i.hasExtra("vc_id")) {
                mVID = i.getStringExtra("vc_id");
            }
            if (i.hasExtra("userName")) {
                mUserName = i.getStringExtra("userName");
            }
            if (i.hasExtra("userPic")) {
                mUserPic = i.getStringExtra("userPic");
            }

            mPublisherViewContainer = (LinearLayout) findViewById(R.id.publisherview);
            mSubscriberViewContainer = (FrameLayout) findViewById(R.id.subscriberview);
            mKeyboard = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            mLayTopMenu = (LinearLayout) findViewById(R.id.layTopMenu);
            mLayLeftTime = (LinearLayout) findViewById(R.id.layLeftTime);
            mLayBottomMenu = (LinearLayout) findViewById(R.id.layBottomMenu);
            mLayMessageBox = (LinearLayout) findViewById(R.id.layMessageBox);
            mList = (ListView) findViewById(R.id.listview);
            mLayBottomChat = (LinearLayout) findViewById(R.id.layBottomChat);
            mLayWaiting = (LinearLayout) findViewById(R.id.layWaiting);

            mEmojiButton = (ImageView) findViewById(R.id.emoji_btn);
            mEdtMessage = (EmojiconEditText) findViewById(R.id.edtMessage);
            mTxtLeftTime = (TextView) findViewById(R.id.txtLeftTime);
            mTxtWaiting = (TextView) findViewById(R.id.txtWaiting);
            String msg = String.format(getString(R.string.rtc_vc_random_waiting), mUserName);
            mTxtWaiting.setText(msg);

            mBtnChat = (Button) findViewById(R.id.btnChat);
            // All five buttons share onButtonClick, which dispatches on the view id.
            mBtnChat.setOnClickListener(onButtonClick);

            mBtnBlock = (Button) findViewById(R.id.btnBlock);
            mBtnBlock.setOnClickListener(onButtonClick);

            mBtnClose = (Button) findViewById(R.id.btnClose);
            mBtnClose.setOnClickListener(onButtonClick);

            mBtnChatSend = (ImageView) findViewById(R.id.btnChatSend);
            mBtnChatSend.setOnClickListener(onButtonClick);

            mBtnChatClose = (Button) findViewById(R.id.btnChatClose);
            mBtnChatClose.setOnClickListener(onButtonClick);

            // One popup instance is shared by the listeners below and the emoji button handler,
            // which reads its showing and keyboard state.
            final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);

            //Will automatically set size according to the soft keyboard size
            popup.setSizeForSoftKeyboard();

            //Set on emoji clicked listener
            popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    mEdtMessage.append(emojicon.getEmoji());
                }
            });

            //Set on backspace clicked listener
            popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    // A synthetic KEYCODE_DEL press makes the edit text delete the character
                    // before the cursor, as a real backspace would.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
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
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                    mEdtMessage.dispatchKeyEvent(event);
                }
            });

            //On emoji button clicked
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
                            mEdtMessage.requestFocus();
                            popup.showAtBottomPending();
                            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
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

            // All three callbacks apply one rule: nonblank text shows the send button and hides
            // the chat-close button, otherwise the reverse; text of only spaces trims to length 0
            // and shows close. beforeTextChanged sees the text before the edit, so the final state
            // comes from the later two callbacks.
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


            // The list starts empty; chat responses append to it, and the adapter is rebuilt
            // around it each time.
            mArticle = new ArrayList<>();
            // The waiting dialog stays up until the session connects, the session reports an error
            // or the activity stops; readArticle then requests the session data.
            new_startProgressbar();
            readArticle();

        }
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Leaving happens only with state "1": it sends join_out to the partner, disconnects, stores
     * b_publishfinish_update, cancels the countdown and slides out. With "5" the countdown stops
     * and a finished dialog offers the exit; any other state shows the exit confirmation.
     */
    @Override
    public void onBackPressed() {
        if (mIsFinish.equals("1")) {
            if (mSession != null) {
                mSession.sendSignal("join_out", "join_out");
                mSession.disconnect();
            }

            super.onBackPressed();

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
    /**
     * Resumes the session and re-attaches the publisher view removed in onPause; the getParent
     * check avoids adding a view that already has a parent, which Android rejects with
     * IllegalStateException.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        if (mSession != null) {
            mSession.onResume();

            if (mPublisher != null && mPublisher.getView().getParent() == null) {
                mPublisherViewContainer.addView(mPublisher.getView());
            }
        }
    }

    /**
     * Pauses the session and detaches the publisher's view so onResume can attach it again.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();

        if (mSession != null) {
            mSession.onPause();

            if (mPublisher != null) {
                mPublisherViewContainer.removeView(mPublisher.getView());
            }
        }
    }

    /**
     * Dismisses both progress dialogs so none outlives the window; the session is disconnected
     * here only when the activity is finishing, not on a plain stop.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onPause");

        super.onStop();
        stopProgressbar();
        new_stopProgressbar();

        if (isFinishing()) {
            if (mSession != null) {
                mSession.disconnect();
            }
        }

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Disconnects, stores the same preference flag as onBackPressed, and cancels both the
     * countdown and the end timer so that no further scheduled task runs against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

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
        if (timerCheck != null) {
            timerCheck.cancel();
        }
        finish();

        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    /**
     * Creates and connects the session only once. It needs mSessionId and mToken, which
     * onReadArticleComplete sets just before calling it. All three listeners are attached before
     * connect, and onConnected continues the flow.
     */
    private void sessionConnect() {
        if (mSession == null) {
            mSession = new Session(mContext, "YOUR_OPENTOK_API_KEY", mSessionId);
            mSession.setSessionListener(this);
            mSession.setReconnectionListener(this);
            mSession.setSignalListener(this);
            mSession.connect(mToken);
        }
    }

    /**
     * Runs once the session is joined. It drops the waiting dialog, publishes the camera into the
     * publisher container and stacks the overlays with the waiting panel visible. It then tells
     * the server and the partner that this side joined, and starts the 15-second response timer.
     */
    @Override
    public void onConnected(Session session) {
        new_stopProgressbar();
        // initialize Publisher and set this object to listen to Publisher events
        mPublisher = new Publisher(mContext, "publisher");
        mPublisher.setPublisherListener(this);
        mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        mPublisherViewContainer.addView(mPublisher.getView());

        // Removing and re-adding each overlay moves it to the end of the FrameLayout's children,
        // so it is drawn above any video view added earlier; removeView on a view that is not a
        // child does nothing.
        mLayTopMenu.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayTopMenu);
        mSubscriberViewContainer.addView(mLayTopMenu);

        mLayBottomMenu.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayBottomMenu);
        mSubscriberViewContainer.addView(mLayBottomMenu);

        mLayMessageBox.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayMessageBox);
        mSubscriberViewContainer.addView(mLayMessageBox);

        // The chat input bar starts hidden; the chat button swaps it in for the bottom menu.
        mLayBottomChat.setVisibility(View.GONE);
        mSubscriberViewContainer.removeView(mLayBottomChat);
        mSubscriberViewContainer.addView(mLayBottomChat);

        mLayWaiting.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayWaiting);
        mSubscriberViewContainer.addView(mLayWaiting);

        mSession.publish(mPublisher);
        onLectureJoinIn();
        timeResponseCheck();
        mSession.sendSignal("join_in", "join_in");
    }

    /**
     * Reports leaving to the server with the current remaining seconds, removes the publisher view
     * and clears both references. With mSession null, the delayed dialog runnables skip their
     * exit, and a later sessionConnect would build a new session.
     */
    @Override
    public void onDisconnected(Session session) {
        Log.d(TAG, "onDisconnected: disconnected from session " + session.getSessionId());
        onLectureJoinOut();
        // remove publisher and subscriber views from view hierarchy
        if (mPublisher != null) {
            mPublisherViewContainer.removeView(mPublisher.getView());
        }

        mPublisher = null;
        mSession = null;
    }

    /**
     * A session error is only logged and closes the waiting dialog; the screen stays open.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in session " +
                session.getSessionId());
        new_stopProgressbar();
    }

    // SUBSCRIBER LISTENERS
    // Invoked by session
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        // Subscribes to a partner stream. With three subscribers already, 3 + 1 > 3, and the
        // stream is only announced in a toast. Otherwise the video view is added, the overlays are
        // restacked above it, the waiting panel goes, and the no-response timer is cancelled. The
        // end timer and countdown then start from mRemainTime, followed by a congratulation
        // dialog.
        Log.d(TAG, "onStreamReceived: New stream " + stream.getStreamId() + " in session " +
                session.getSessionId());
        // max_num of subscribers is hard coded to 3
        if ( mSubscribers.size() + 1 > MAX_NUM_SUBSCRIBERS ) {
            Toast.makeText(this, "New subscriber ignored. MAX_NUM_SUBSCRIBERS limit reached.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // initialize Subscriber and set this object to listen to Subscriber events
        Subscriber subscriber = new Subscriber(mContext, stream);
        mSession.subscribe(subscriber);
        mSubscribers.add(subscriber);
        mSubscriberStreams.put(stream, subscriber);
        subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");

        mSubscriberViewContainer.addView(subscriber.getView());

        mLayTopMenu.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayTopMenu);
        mSubscriberViewContainer.addView(mLayTopMenu);

        mLayBottomMenu.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayBottomMenu);
        mSubscriberViewContainer.addView(mLayBottomMenu);

        mLayMessageBox.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.removeView(mLayMessageBox);
        mSubscriberViewContainer.addView(mLayMessageBox);

        mLayBottomChat.setVisibility(View.GONE);
        mSubscriberViewContainer.removeView(mLayBottomChat);
        mSubscriberViewContainer.addView(mLayBottomChat);

        mLayWaiting.setVisibility(View.GONE);
        mSubscriberViewContainer.removeView(mLayWaiting);

        // Cancelling here keeps the no-response dialog from appearing after the partner has
        // arrived; the null check covers a stream that arrives before timeResponseCheck has run.
        if (timerResponse != null) {
            timerResponse.cancel();
        }

        // Both timers read the same mRemainTime, so the end timer fires at about the moment the
        // displayed countdown reaches zero.
        timeCheck();
        timeStart();
        String msg = String.format(getString(R.string.rtc_congrats), mFName);
        showConfirmDialog(msg, false);
    }
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.d(TAG, "onStreamDropped: Stream " + stream.getStreamId() +
                " dropped from session " + session.getSessionId());
        // A stream that was never subscribed, such as one refused by the limit, is not in the map
        // and is skipped.
        Subscriber subscriber = mSubscriberStreams.get(stream);
        if (subscriber == null) {
            return;
        }
        mSubscribers.remove(subscriber);
        mSubscriberStreams.remove(stream);
        // remove view from the interface
        mSubscriberViewContainer.removeView(subscriber.getView());
    }

    // PUBLISHER LISTENERS
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamCreated: Own stream " + stream.getStreamId() + " created");
    }
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        Log.d(TAG, "onStreamDestroyed: Own stream " + stream.getStreamId() + " destroyed");
    }
    /**
     * A publisher error ends the screen: the user is pointed to logcat and the activity finishes.
     */
    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {
        Log.d(TAG, "onError: Error (" + opentokError.getMessage() + ") in publisher");
        Toast.makeText(this, "Session error. See the logcat please.", Toast.LENGTH_LONG).show();
        finish();
    }
    // disconnect session which disconnects publisher and subscriber streams as well as publisher
    // and subscriber views
    private void disconnectSession() {
        // Unsubscribes and destroys each held subscriber, then removes, unpublishes and destroys
        // the publisher before disconnecting. The subscriber list and map are not cleared here,
        // and a call after onDisconnected has cleared mSession returns at once.
        if (mSession == null) {
            return;
        }
        if (mSubscribers.size() > 0 ) {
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

    /**
     * Used when the partner ended the chat: OK reports the finish with the remaining seconds, then
     * finishes directly instead of going through onBackPressed.
     */
    private void showDialogFinish(String str, boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onFinishBroadcasting();

                        dialog.dismiss();
                        finish();

                        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
                    }

                });

        builder.create().show();
    }

    /**
     * Cancel only closes the dialog; the block button posts the block request for the partner's
     * id, and the response ends the chat through showFinishDialog.
     */
    private void showBlockDialog(String str, boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                }).setPositiveButton(getString(R.string.global_block),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        onBlock();
                    }

                });

        builder.create().show();
    }

    /**
     * Confirming sets state "1" first so that the final onBackPressed takes the leaving branch
     * instead of reopening this dialog; the vc_finish signal makes the partner's side switch to
     * its finished state.
     */
    private void showExitDialog(String str, boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                }).setPositiveButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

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

    /**
     * Shown when 60 seconds remain. The positive button has the "no" label and sends
     * gift_video_chat, which gives the partner a gift offer. The negative "yes" button announces
     * the purchase in chat and leaves for the purchase screen after 5 seconds. Returning early
     * while finishing avoids showing a dialog on a closing window.
     */
    private void showRunningOutSoonDialog(String str, boolean exit) {
        if (mContext.isFinishing()) {
            return;
        }

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setPositiveButton(getString(R.string.global_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        mSession.sendSignal("gift_video_chat", "gift_video_chat");

                    }

                }).setNegativeButton(getString(R.string.global_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        String msg = String.format(getString(R.string.vc_about_to_purchase), mNAME);
                        // The chat signal uses sender id "0" followed by the URL-encoded text, in
                        // the same separator format that sendChatMessage uses.
                        mSession.sendSignal("chat", "0/////" + java.net.URLEncoder.encode(msg));
                        presentMessage("0", msg);

                        final long purchase_time = System.currentTimeMillis();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                long cur_time = System.currentTimeMillis();
                                // The cast applies to the millisecond difference before the
                                // division, so 5000 to 5999 ms elapsed gives 5; only that exact
                                // value lets the leave-and-purchase branch run.
                                int time_term = (int) (cur_time - purchase_time) / 1000;
                                if (time_term == 5) {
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

    /**
     * Shown after the partner sends gift_video_chat. Yes ends the chat with a lecture_finish
     * signal and opens the gift purchase screen with the partner's id and name as extras; no only
     * closes the dialog.
     */
    private void showGiftVideoChatDialog(String str, boolean exit) {
        if (mContext.isFinishing()) {
            return;
        }

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setPositiveButton(getString(R.string.global_no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                }).setNegativeButton(getString(R.string.global_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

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

    /**
     * Shown when this side's end timer fires. Both buttons leave, and OK also opens the purchase
     * screen. If untouched, the dialog closes itself after 5 seconds and leaves, but only while
     * mSession is still set.
     */
    private void showTimeFinishDialog(String str, boolean exit) {
        if (mContext.isFinishing()) {
            return;
        }

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        mIsFinish = "1";
                        onBackPressed();
                    }

                });

        builder.setPositiveButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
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

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    shownDialog.dismiss();
                    mIsFinish = "1";
                    onBackPressed();
                }
            }
        }, 5000);
    }

    /**
     * Used when the partner signals lecture_finish or time_finish. Yes, or the 5-second timeout
     * while a session exists, reports the finish to the server and leaves.
     */
    private void showTimeDialog(String str, boolean exit) {
        if (mContext.isFinishing()) {
            return;
        }

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        onFinishBroadcasting();
                        mIsFinish = "1";
                        onBackPressed();
                    }

                });

        final CustomDialog shownDialog = builder.create();
        shownDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    shownDialog.dismiss();
                    onFinishBroadcasting();
                    mIsFinish = "1";
                    onBackPressed();
                }
            }
        }, 5000);
    }

    /**
     * Shown when no partner stream arrived within 15 seconds; OK, or the same 5-second timeout,
     * leaves.
     */
    private void showTimeResponseDialog(String str, boolean exit) {
        if (mContext.isFinishing()) {
            return;
        }

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        mIsFinish = "1";
                        onBackPressed();
                    }

                });

        final CustomDialog shownDialog = builder.create();
        shownDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    shownDialog.dismiss();
                    mIsFinish = "1";
                    onBackPressed();
                }
            }
        }, 5000);
    }

    /**
     * Reports the end of the chat with the current remaining seconds and chat id. The response may
     * name another waiting chat, which the callback opens in a new instance of this activity. The
     * listener is set on the shared poster right before connect because the next request replaces
     * it.
     */
    private boolean onFinishBroadcasting() {
        mHttpPost.setOnLoadCompleteListener(onFinishBroadcastingComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("remain_time", mRemainTime);
        mPostParam.put("vc_id", mVID);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/vc_new_random_finish", mPostParam);

        return mRet;
    }

    /**
     * Tells the server this side joined chat mVID; the response only updates mRet and mErrMsg.
     */
    private boolean onLectureJoinIn() {
        mHttpPost.setOnLoadCompleteListener(onLectureJoinComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("uno", mVID);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/vc_join_in", mPostParam);

        return mRet;
    }

    /**
     * Uses its own poster with an empty listener, so leaving does not replace the listener of the
     * shared poster; it still overwrites the shared parameter map and returns mRet unchanged.
     */
    private boolean onLectureJoinOut() {
        WNHttpPost httpPost = new WNHttpPost(mContext);
        httpPost.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {

            @Override
            public void onResult(boolean bSuccess, String result) {
            }

        });
        mPostParam.clear();
        mPostParam.put("uno", mVID);
        mPostParam.put("remain_time", mRemainTime);
        httpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/vc_join_out", mPostParam);

        return mRet;
    }

    /**
     * Requests the session data for mVID; onReadArticleComplete then either connects the session
     * or shows the payment alert.
     */
    private boolean readArticle() {
        mHttpPost.setOnLoadCompleteListener(onReadArticleComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("vc_id", mVID);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/publish_new_random", mPostParam);

        return mRet;
    }

    /**
     * OK sets the leave state and exits through onBackPressed.
     */
    private void showVCRequestAlert(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext).setMessage(str).setPositiveButton(getString(R.string.global_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

                mIsFinish = "1";
                onBackPressed();
            }

        });

        builder.create().show();
    }

    /**
     * Shown when the server reports zero seconds left. Close leaves through onBackPressed.
     * Add-time finishes directly and opens the purchase screen, skipping the join_out signal and
     * the preference write that onBackPressed performs.
     */
    private void showVCPaymentAlert(String str, boolean exit) {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext).setMessage(str).setNegativeButton(getString(R.string.global_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

                mIsFinish = "1";
                onBackPressed();
            }

        }).setPositiveButton(getString(R.string.global_add_time), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

                finish();

                Intent intent = new Intent(mContext, VideoChatPurchaseActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
            }

        });

        builder.create().show();
    }

    /**
     * Starts a one-shot 15000 ms timer whose task moves to the UI thread before showing the
     * no-response dialog. onStreamReceived cancels it when the partner appears. Each call replaces
     * the field, so only the latest timer can be cancelled through it.
     */
    private void timeResponseCheck() {
        timerResponse = new Timer();
        timerTaskResponse = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = String.format(getString(R.string.vc_no_response), mFName);
                        showTimeResponseDialog(msg, false);
                        timerResponse.cancel();
                    }
                });
            }
        };

        long TimerTerm = 15000;
        timerResponse.schedule(timerTaskResponse, TimerTerm);
    }

    /**
     * Cancels any earlier end timer and schedules one run after mRemainTime seconds. When it fires
     * while a session exists, it signals time_finish to the partner, reports the finish and shows
     * the time-finish dialog, then stops the per-second countdown.
     */
    private void timeCheck() {
        if (timerCheck != null) {
            timerCheck.cancel();
        }
        timerCheck = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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

        // "300" gives 300000 ms. The product is computed in int, so values above 2147483 seconds
        // overflow before widening to long, and a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        long TimerTerm = Integer.parseInt(mRemainTime) * 1000;
        timerCheck.schedule(timerTask, TimerTerm);
    }

    /**
     * Counts down once per second from mRemainTime on a Timer thread, with the first tick
     * immediate. Each tick formats the value (3725 seconds gives "1h 02m 05s") and hands it to
     * Update. It then decrements and writes the value, clamped at 0, back to mRemainTime for the
     * finish and join-out requests. At zero it shows "0h 0m 0s" and cancels after that tick.
     */
    public void timeStart() {
        timer_sec = Integer.parseInt(mRemainTime);

        second = new TimerTask() {
            @Override
            public void run() {
                int mHour = timer_sec / 3600;
                int mMin = (timer_sec % 3600) / 60;
                int mSec = timer_sec % 60;

                if (timer_sec == 0) {
                    timer_sec_str = "0h 0m 0s";
                    timer.cancel();
                } else {
                    timer_sec_str = mHour + "h " + String.format("%02d", mMin) + "m " + String.format("%02d", mSec) + "s";
                }
                Update();
                timer_sec--;
                mRemainTime = Math.max(timer_sec, 0) + "";
            }
        };

        // Cancelling any earlier countdown keeps two tasks from lowering timer_sec at the same
        // time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(second, 0, 1000);
    }

    /**
     * Called on the Timer thread, so it snapshots timer_sec before the caller decrements it and
     * posts the view changes to the main-thread handler. A snapshot of 60 belongs to the tick that
     * displays "0h 01m 00s", and that tick raises the running-out dialog.
     */
    protected void Update() {
        final int currentSec = timer_sec;
        Runnable updater = new Runnable() {
            public void run() {
                mLayLeftTime.setVisibility(View.VISIBLE);
                mTxtLeftTime.setText(timer_sec_str);
                WNUtility.log("str="+timer_sec_str);

                if (currentSec == 60) {
                    String msg = getString(R.string.rtc_running_out);
                    showRunningOutSoonDialog(msg, false);
                }
            }
        };

        handler.post(updater);
    }

    /**
     * Only a literally empty string is refused here; blank text is stopped earlier by
     * validateChat. Clearing the field afterwards also flips the buttons back through the text
     * watcher.
     */
    public void onClickChatSend() {
        if (mEdtMessage.getText().toString().compareTo("") == 0) {
            Log.i(TAG, "Cannot Send - Empty String Message");
        } else {
            Log.i(TAG, "Sending a chat message");
            sendChatMessage(mEdtMessage.getText().toString());
            mEdtMessage.setText("");
        }
    }

    /**
     * Sends "<own id>/////<URL-encoded text>" as a chat signal, which onSignalReceived splits on
     * the same separator, then records the message through presentMessage; it needs a connected
     * mSession.
     */
    public void sendChatMessage(String message) {
        mSession.sendSignal("chat", mID + "/////" + java.net.URLEncoder.encode(message));
        presentMessage(mID, message);
    }

    private void presentMessage(String who, String message) {
        presentText(who, message);
    }

    /**
     * Posts the trimmed message with the sender id and chat id; onPresentTextComplete adds the
     * chat record the server returns, not the local text, to the list.
     */
    private boolean presentText(String who, String message) {
        final String sMessage = message.trim();
        final String sId = who;

        mHttpPost.setOnLoadCompleteListener(onPresentTextComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", sId);
        mPostParam.put("uno", mVID);
        mPostParam.put("message", sMessage);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/vc_chat_send", mPostParam);

        return mRet;
    }

    /**
     * Same request body as presentText, but for a message received from the partner and sent to
     * the chatting-list request; onPresentTextListComplete appends the returned record.
     */
    private boolean presentTextList(String who, String message) {
        final String sMessage = message.trim();
        final String sId = who;

        mHttpPost.setOnLoadCompleteListener(onPresentTextListComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", sId);
        mPostParam.put("uno", mVID);
        mPostParam.put("message", sMessage);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/opentok/vc_chatting_list", mPostParam);

        return mRet;
    }

    /**
     * Asks the server to block the partner mFID; onBlockUserComplete shows the outcome.
     */
    private boolean onBlock() {
        mHttpPost.setOnLoadCompleteListener(onBlockUserComplete);

        mRet = false;
        mErrMsg = null;
        mPostParam.clear();
        mPostParam.put("mem_id", mFID);
        mHttpPost.connect(mID, mAccessKey, "https://api.app.example/blocking/regist", mPostParam);

        return mRet;
    }

    private View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnClose:
                    showExitDialog(getString(R.string.publish_exit_chat), false);
                    break;
                // Opening chat swaps the bottom menu for the input bar and asks for the keyboard
                // on the message field.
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
                    // After a send the field is empty, so the close button replaces the send
                    // button.
                    if (validateChat()) {
                        onClickChatSend();
                        mBtnChatSend.setVisibility(View.GONE);
                        mBtnChatClose.setVisibility(View.VISIBLE);
                    }
                    break;
                // Closing chat restores the bottom menu and hides the keyboard using the field's
                // window token.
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

    /**
     * Rejects text that is empty after trimming, such as "   ", with an error dialog; any other
     * text passes.
     */
    private boolean validateChat() {
        String sChat = mEdtMessage.getText().toString().trim();

        if (TextUtils.isEmpty(sChat)) {
            showDialog(getString(R.string.err_enter_chat), false);
            return false;
        } else {
            return true;
        }
    }

    // Prepare progress dialog
    public void new_startProgressbar() {
        // The null check stops a second call from stacking another dialog. The dialog shows the
        // partner's name and picture over a transparent window. Cancelling it interrupts
        // mNewThread if that thread is alive and clears the field so that a later call can create
        // a fresh dialog.
        if (mNewProgDlg == null) {
            mNewProgDlg = new VCProgressDialog(this, mUserName, mUserPic);
            mNewProgDlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mNewProgDlg.setCancelable(true);
            mNewProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (mNewThread != null && mNewThread.isAlive()) {
                        mNewThread.interrupt();
                    }
                    mNewProgDlg = null;
                }
            });
            mNewProgDlg.show();
        }
    }

    // Close progress dialog
    private void new_stopProgressbar() {
        // Clearing the field lets new_startProgressbar show the dialog again later; with no dialog
        // showing, the call does nothing.
        if (mNewProgDlg != null) {
            mNewProgDlg.dismiss();
            mNewProgDlg = null;
        }
    }

    // Prepare progress dialog
    public void startProgressbar() {
        // Same pattern as the partner dialog, with a plain spinner and the wait text; cancelling
        // it interrupts mThread if that thread is alive.
        if (mProgDlg == null) {
            mProgDlg = new ProgressDialog(this,R.style.MyTheme);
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

    // Close progress dialog
    private void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    private void showDialog(String str, boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

        builder.create().show();
    }

    private void showConfirmDialog(String str, boolean exit) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

        builder.create().show();
    }

    /**
     * Shown after a successful block. OK sets the leave state, reports the finish, signals
     * lecture_finish so the partner's side shows its time dialog, and exits; mSession must still
     * be set here.
     */
    private void showFinishDialog(String str, boolean exit) {

        final CustomDialog.Builder builder = new CustomDialog.Builder(this).setMessage(str).setNegativeButton(getString(R.string.global_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        mIsFinish = "1";
                        onFinishBroadcasting();
                        mSession.sendSignal("lecture_finish", "lecture_finish");
                        onBackPressed();
                    }

                });

        builder.create().show();
    }

    /**
     * Reconnection events are accepted but change nothing on screen.
     */
    @Override
    public void onReconnecting(Session session) {
    }

    @Override
    public void onReconnected(Session session) {
    }

    /**
     * Dispatches on the signal type. Each handler compares the sender's connection id with this
     * side's id, so it reacts only to the partner. Most handlers also split the sender's
     * connection data on "///" and each part on "=", so "a=x///b=y" gives "x" and "y". Data
     * without those separators throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onSignalReceived(Session session, String type, String data, Connection connection) {
        if (type != null && "chat".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            // chat data is "<user id>/////<message>"
            String Data = data;
            // A message without the separator yields a single element, and reading index 1 then
            // throws ArrayIndexOutOfBoundsException.
            String[] idmessage = Data.split("/////");
            String user_id = idmessage[0];
            String message = URLDecoder.decode(idmessage[1]);
            WNUtility.log("user_id="+user_id);

            // Only the partner's message is posted here; this side's own message was already
            // posted by sendChatMessage when it was sent.
            if (!cid.equals(mycid)) {
                presentTextList(user_id, message);
            }
        } else if (type != null && "join_in".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();
        } else if (type != null && "lecture_finish".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            String User = connection.getData();
            WNUtility.log("User="+User.toString());

            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];

            String sname = Name.split("=")[1].trim();
            String suid = Uid.split("=")[1].trim();

            // The partner ended the chat, so the time dialog reports the finish and leaves.
            if (!cid.equals(mycid)) {
                String msg = String.format(getString(R.string.vc_finished), mFName);
                showTimeDialog(msg, false);
            }
        } else if (type != null && "join_out".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            String User = connection.getData();

            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];

            String sname = Name.split("=")[1].trim();
            String suid = Uid.split("=")[1].trim();
        } else if (type != null && "gift_video_chat".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            String User = connection.getData();

            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];

            String sname = Name.split("=")[1].trim();
            String suid = Uid.split("=")[1].trim();

            // The partner chose "no" in its running-out dialog, and this side is offered to gift
            // the chat.
            if (!cid.equals(mycid)) {
                String msg = String.format(getString(R.string.vc_gift), mFName, mFName);
                showGiftVideoChatDialog(msg, false);
            }
        } else if (type != null && "vc_finish".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            String User = connection.getData();
            WNUtility.log("User="+User.toString());

            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];

            String sname = Name.split("=")[1].trim();
            String suid = Uid.split("=")[1].trim();

            // When the partner confirmed its exit, state "5" makes onBackPressed stop the
            // countdown and show the finished dialog instead of asking to exit.
            if (!cid.equals(mycid)) {
                mIsFinish = "5";
                onBackPressed();
            }
        } else if (type != null && "time_finish".equals(type)) {
            String mycid = mSession.getConnection().getConnectionId();
            String cid = connection.getConnectionId();

            String User = connection.getData();
            WNUtility.log("User="+User.toString());

            String[] UserValues = User.split("///");
            String Name = UserValues[0];
            String Uid = UserValues[1];

            String sname = Name.split("=")[1].trim();
            String suid = Uid.split("=")[1].trim();

            // The partner's end timer fired first, so this side shows the time dialog that reports
            // the finish and leaves.
            if (!cid.equals(mycid)) {
                String msg = String.format(getString(R.string.rtc_time_finish_you), mFName, mFName);
                showTimeDialog(msg, false);
            }
        }
    }

    /**
     * One chat line holding sender id, name, photo address and message text, each already
     * URL-decoded by the callback that builds it.
     */
    class Article {
        String Id;
        String Name;
        String Photo;
        String Message;

        Article(String sID, String sName, String sPhoto, String sMessage) {
            Id=sID;
            Name=sName;
            Photo=sPhoto;
            Message=sMessage;
        }
    }

    /**
     * List adapter over the chat lines; both callbacks build it with mArticle, so arSrc and the
     * mArticle read by getItem are the same list.
     */
    class ArticleAdapter extends BaseAdapter
    {
        Context mainContext;
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc)
        {
            mainContext=context;
            Inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc=aarSrc;
            layout=alayout;
        }

        public int getCount()
        {
            return arSrc.size();
        }

        public Object getItem(int position)
        {
            return mArticle.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public String  getID(int position) {
            return arSrc.get(position).Id;
        }

        /**
         * Reuses the row's ViewHolder when the list recycles a view. An empty photo, or the text
         * "null", shows the default picture. Otherwise the image loader shows the photo rounded
         * with radius 300, with a frame while loading and disc caching on. The row text is "name :
         * message".
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                convertView = Inflater.inflate(layout, parent, false);
                holder = new ViewHolder();

                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
                holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String img = arSrc.get(position).Photo;
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(300))
                    .showImageOnLoading(R.drawable.photo_round_frame)
                    .cacheOnDisc(true)
                    .build();

            if (holder.imgProfile.getTag() == null || !holder.imgProfile.getTag().equals(img)) {
                if (img.length() < 1 || img.equals("null")) {
                    holder.imgProfile.setImageResource(R.drawable.empty120_m);
                } else {
                    ImageLoader.getInstance().displayImage(img, holder.imgProfile, options);
                }
            }
            holder.imgProfile.setTag(position);
            holder.txtMessage.setText(arSrc.get(position).Name + " : " + arSrc.get(position).Message);

            return convertView;
        }
    }

    /**
     * Row views cached in the row's tag so that getView skips findViewById when a row is reused.
     */
    static class ViewHolder {
        ImageView imgProfile;
        TextView txtMessage;
    }

    /**
     * With code 0, it URL-decodes check, vc_id, userName and userPic, maps the text "null" to "N"
     * for check and "" for the others, and stores them in mRandomMap. On the UI thread, a check of
     * "Y" with a non-empty vc_id starts another instance of this activity for that chat. A failure
     * only fills mErrMsg.
     */
    WNHttpPost.OnLoadCompleted onFinishBroadcastingComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        String sCheck = json.getString("check");
                        if (!sCheck.equals("null")) {
                            sCheck = URLDecoder.decode(sCheck);
                        } else {
                            sCheck = "N";
                        }
                        mRandomMap.put("random_check", sCheck);

                        String sVid = json.getString("vc_id");
                        if (!sVid.equals("null")) {
                            sVid = URLDecoder.decode(sVid);
                        } else {
                            sVid = "";
                        }
                        mRandomMap.put("random_vc_id", sVid);

                        String sUserName = json.getString("userName");
                        if (!sUserName.equals("null")) {
                            sUserName = URLDecoder.decode(sUserName);
                        } else {
                            sUserName = "";
                        }
                        mRandomMap.put("random_userName", sUserName);

                        String sUserPic = json.getString("userPic");
                        if (!sUserPic.equals("null")) {
                            sUserPic = URLDecoder.decode(sUserPic);
                        } else {
                            sUserPic = "";
                        }
                        mRandomMap.put("random_userPic", sUserPic);

                        mRet = true;
                    } else {
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
                        mRet = false;
                    }
                } catch (JSONException e) {
                    // A malformed body or missing key leaves mRet false, as the request reset it,
                    // so the UI part takes the failure path.
                    e.printStackTrace();
                }
            } else {
                mRet = false;
                mErrMsg = result;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }
                    } else {
                        String sCheck = mRandomMap.get("random_check");
                        String sVid = mRandomMap.get("random_vc_id");
                        String userName = mRandomMap.get("random_userName");
                        String userPic = mRandomMap.get("random_userPic");

                        if (sCheck.equals("Y") && !sVid.equals("")) {
                            Intent intent = new Intent(mContext, PublishRandomActivity.class);
                            intent.putExtra("vc_id", sVid);
                            intent.putExtra("userName", userName);
                            intent.putExtra("userPic", userPic);
                            startActivity(intent);

                            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
                        }
                    }
                }

            });
        }

    };

    /**
     * Records success or the decoded error message; its UI-thread part does nothing.
     */
    WNHttpPost.OnLoadCompleted onLectureJoinComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        mRet = true;
                    } else {
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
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

                @Override
                public void run() {
                }

            });
        }

    };


    /**
     * Parses the chat setup. uno replaces mVID; session_id and token are URL-decoded unless they
     * are "null"; vc_remain_time is kept as sent. The nested user object supplies the partner's
     * id, name and optional photo and country. On failure, a toast and onBackPressed follow, which
     * in the initial state opens the exit dialog.
     */
    WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        mVID = json.getString("uno");

                        String sSid = json.getString("session_id");
                        if (!sSid.equals("null")) {
                            sSid = URLDecoder.decode(sSid);
                        }

                        String sToken = json.getString("token");
                        if (!sToken.equals("null")) {
                            sToken = URLDecoder.decode(sToken);
                        }

                        String Vc_remain_time = json.getString("vc_remain_time");

                        mPublishMap.put("Uno", mVID);
                        mPublishMap.put("session_id", sSid);
                        mPublishMap.put("token", sToken);
                        mPublishMap.put("Vc_remain_time", Vc_remain_time);

                        // From here json is the nested user object, so the following keys are read
                        // from it.
                        json = json.getJSONObject("user");

                        String sMemId = json.getString("mem_id");
                        mFID = sMemId;
                        mPublishMap.put("mem_id", sMemId);

                        String sName = json.getString("name");
                        if (!sName.equals("null")) {
                            sName = URLDecoder.decode(sName);
                        } else {
                            sName = "";
                        }
                        mFName = sName;
                        mPublishMap.put("name", sName);

                        String sPhoto = json.getString("profile_image");
                        // With a "null" photo, the image key is left out of mPublishMap.
                        if (!sPhoto.equals("null")) {
                            sPhoto = URLDecoder.decode(sPhoto);
                            mPublishMap.put("image", sPhoto);
                        }

                        String sCountry = "";
                        if (json.has("country")) {
                            sCountry = json.getString("country");
                            if (!sCountry.equals("null")) {
                                sCountry = URLDecoder.decode(sCountry);
                            } else {
                                sCountry = "";
                            }
                        }
                        mPublishMap.put("country", sCountry);

                        mRet = true;
                    } else {
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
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
                @Override
                public void run() {
                    if (!mRet) {
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(mContext, mErrMsg, Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    } else {
                        mSessionId = mPublishMap.get("session_id");
                        mToken = mPublishMap.get("token");
                        mRemainTime = mPublishMap.get("Vc_remain_time");
                        // 3725 seconds gives 1 hour with remainder 125, then 2 minutes and 5
                        // seconds, shown without padding as "1h 2m 5s"; a non-numeric value throws
                        // NumberFormatException here.
                        int seconds = Integer.parseInt(mRemainTime);
                        int hr = seconds / 3600;
                        int rem = seconds % 3600;
                        int mn = rem / 60;
                        int sec = rem % 60;

                        String hrStr = hr+"";
                        String mnStr = mn+"";
                        String secStr = sec+"";
                        String RemainTime = hrStr + "h " + mnStr + "m " + secStr + "s";

                        mLayLeftTime.setVisibility(View.VISIBLE);
                        mTxtLeftTime.setText(RemainTime);

                        // With zero seconds the session is never connected, and the payment alert
                        // is shown instead.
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

    /**
     * Turns the server's record of a sent message into an Article. The UI part rebuilds the
     * adapter, drops the oldest line once four are counted, and schedules a clear 10 seconds
     * later.
     */
    WNHttpPost.OnLoadCompleted onPresentTextComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        json = json.getJSONObject("chat");

                        String sId = json.getString("mem_id");
                        sId = URLDecoder.decode(sId);

                        String sPhoto = json.getString("image");
                        if (sPhoto.equals("null")) {
                            sPhoto = "";
                        } else {
                            sPhoto = URLDecoder.decode(sPhoto);
                        }

                        String sName = json.getString("first_name");
                        sName = URLDecoder.decode(sName);

                        String sMessage = json.getString("message");
                        sMessage = URLDecoder.decode(sMessage);

                        Article item = new Article(sId, sName, sPhoto, sMessage);
                        mArticle.add(item);

                        mRet = true;
                    } else {
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mRet = false;
                mErrMsg = result;
            }
            
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter = new ArticleAdapter(mContext, R.layout.publish_chat_cell, mArticle);
                    mList.setAdapter(mAdapter);

                    int chatCount = mAdapter.getCount();

                    WNUtility.log("chatcount="+chatCount);

                    // The count is taken before removal, so with four lines the first is removed
                    // and three remain; each successful response adds at most one line, so the
                    // list never holds more than four.
                    if (chatCount > 3) {
                        mArticle.remove(0);
                    }
                    mAdapter.notifyDataSetChanged();

                    final Handler handler = new Handler();

                    // chat_time is shared by both chat callbacks, and a later message moves it
                    // forward. With messages at 0 s and 4 s, the run at 10 s sees 6 s elapsed and
                    // skips, and the run at 14 s sees 10 s and clears every line.
                    chat_time = System.currentTimeMillis();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long cur_time = System.currentTimeMillis();
                            int time_term = (int) (cur_time - chat_time) / 1000;
                            if (time_term >= 10) {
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
     * Same parsing, three-line trimming and delayed clear as onPresentTextComplete, applied to
     * messages received from the partner.
     */
    WNHttpPost.OnLoadCompleted onPresentTextListComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        json = json.getJSONObject("chat");

                        String sId = json.getString("mem_id");
                        sId = URLDecoder.decode(sId);

                        String sPhoto = json.getString("image");
                        if (sPhoto.equals("null")) {
                            sPhoto = "";
                        } else {
                            sPhoto = URLDecoder.decode(sPhoto);
                        }

                        String sName = json.getString("first_name");
                        sName = URLDecoder.decode(sName);

                        String sMessage = json.getString("message");
                        sMessage = URLDecoder.decode(sMessage);

                        Article item = new Article(sId, sName, sPhoto, sMessage);
                        mArticle.add(item);

                        mRet = true;
                    } else {
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mRet = false;
                mErrMsg = result;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mAdapter = new ArticleAdapter(mContext, R.layout.publish_chat_cell, mArticle);
                    mList.setAdapter(mAdapter);

                    int chatCount = mAdapter.getCount();

                    WNUtility.log("chatcount="+chatCount);

                    if (chatCount > 3) {
                        mArticle.remove(0);
                    }
                    mAdapter.notifyDataSetChanged();

                    final Handler handler = new Handler();

                    chat_time = System.currentTimeMillis();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long cur_time = System.currentTimeMillis();
                            int time_term = (int) (cur_time - chat_time) / 1000;
                            if (time_term >= 10) {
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
     * The progress dialog is closed first in every case. A failed transport keeps mRet false from
     * onBlock and shows the error; a success passes the blocked message to showFinishDialog, which
     * ends the chat.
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
                        mErrMsg = json.getString("msg");
                        mErrMsg = URLDecoder.decode(mErrMsg);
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
                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        showDialog(mErrMsg, false);
                    } else {
                        mErrMsg = getString(R.string.global_blocked);
                        showFinishDialog(mErrMsg, false);
                    }
                }

            });
        }

    };
}
