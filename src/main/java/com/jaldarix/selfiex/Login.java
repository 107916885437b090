/*
 * Signs a user in, either with an email and password typed on screen or through a Facebook
 * session, and then sends them on to the next screen. Both paths end in startLogIn, which posts
 * parameters to the login endpoint through WNHttpPost. onStartLogInComplete parses the reply and
 * stores the profile and credentials; then, on the UI thread, it starts GCM registration and opens
 * ProfileActivity when the server gave no gender, or MainActivity otherwise. While resumed, the
 * activity also listens for location fixes, stores the coordinates in shared preferences and
 * reverse-geocodes them, and the Facebook login sends those stored values. The fields mRet and
 * mErrMsg carry each request's outcome from the network callback to the UI runnable.
 */
package com.jaldarix.selfiex;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.LocationSource;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;
import com.jaldarix.selfiex.helper.StringUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener to receive fixes from LocationManager, and LocationSource so a map
 * can receive those same fixes through the listener it passes to activate.
 */
public class Login extends FragmentActivity implements LocationListener, LocationSource {

    private static final List<String> PERMISSIONS = Arrays.asList("email", "user_about_me", "user_friends");

    /**
     * Chooses which parameter set startLogIn builds: normal login sends only uid and pwd, while
     * Facebook login also sends the profile, the token and the cached location.
     */
    private final int LOGIN_TYPE_NORMAL = 0;
    private final int LOGIN_TYPE_FACEBOOK = 1;
    /**
     * Request code checked in onActivityResult; a RESULT_OK for it logs in with the stored
     * Facebook token, or opens a new Facebook session when no token and expiry are stored.
     */
    private final int TERM_AGREE_FOR_FACEBOOK = 4;

    private EditText edtEmail;
    private EditText edtPwd;
    private TextView txtForgot;
    private Button btnLogin;
    private Button btnSignup;
    private LoginButton btnFacebook;
    private Context mContext;
    private SharedPreferences mPref;
    private LocationManager mLocManager;
    /**
     * Holds the registration thread started by requestRegID, so that cancelling the progress
     * dialog can interrupt it.
     */
    private Thread mThread;

    // Normal login
    private String mID = null;
    private String mEmail = null;
    private String mIDEncoded = null;
    private String mName = null;
    private String mNameEncoded = null;
    private String mPW = null;
    private String mPWEncoded = null;
    private String mLang = null;
    /**
     * Subscriber id from TelephonyManager, replaced by an empty string when the device returns
     * none, because encodeData calls equals on it.
     */
    private String mNowIMSI = null;
    private String mIMSIEncoded = null;
    /**
     * Taken from the login reply and later passed to WNHttpPost.connect with mID for the device
     * and geocode requests.
     */
    private String mAccessKey = null;
    private String mAccessKeyEncoded = null;
    private String mLogoURL = "";
    private String mGender = null;

    // Facebook
    private Facebook mFacebook = null;
    private String mFBId = null;
    private String mFBName = null;
    private String mFBPic = null;
    private String mFBFName = null;
    private String mFBLName = null;
    private String mFBEmail = null;

    /**
     * At most one dialog exists at a time; startProgressbar does nothing while this is non-null,
     * and stopProgressbar or cancelling sets it back to null.
     */
    private ProgressDialog mProgDlg = null;
    /**
     * Outcome of the latest request, written by the network callbacks and read in their
     * runOnUiThread runnables; startLogIn resets both before each request.
     */
    private boolean mRet = true;
    private String mErrMsg = null;

    private WNHttpPost mHttpPost;
    ChannelsDbAdapter mDbHelper;

    private boolean mIsUpdateApp = false;
    private String mNewAppVer = "";

    /**
     * Reused for every login request and cleared in startLogIn, so no key left from an earlier
     * attempt is sent.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();

    protected Boolean mRequestingLocationUpdates;
    private String mCity = "";
    private String mCountry = "";
    private String mLocalcode = "";
    private double mLatitude = 0, mLongitude = 0;

    /**
     * Listener handed over by a map through activate; onLocationChanged forwards every fix to it
     * while it is set.
     */
    private OnLocationChangedListener mLocListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        mContext = this;

        // One poster shared by every login attempt; startLogIn sets its completion listener again
        // before each request.
        mHttpPost = new WNHttpPost(this);

        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Login");
        t.send(new HitBuilders.AppViewBuilder().build());

        mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        edtEmail = (EditText) findViewById(R.id.edtID);
        edtPwd = (EditText) findViewById(R.id.edtPwd);

        txtForgot = (TextView) findViewById(R.id.txtForgot);
        txtForgot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ForgotPassword.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
            }
        });

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(OnLoginClick);

        btnSignup = (Button) findViewById(R.id.btnSingnup);
        btnSignup.setOnClickListener(OnSignupClick);

        btnFacebook = (LoginButton) findViewById(R.id.btnFacebook);
        btnFacebook.setReadPermissions(Arrays.asList("email"));
        btnFacebook.setOnClickListener(OnLoginClick);

        // Same preference file that the location, geocode, Facebook and login code read and write
        // under keys such as latit, city, fb_token and email.
        mPref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mNowIMSI = tm.getSubscriberId();
        // getSubscriberId can return null, for example when no SIM is present, so an empty string
        // is stored instead.
        if (mNowIMSI == null) {
            mNowIMSI = "";
        }

        // Only warns here; each button click checks connectivity again before it does any network
        // work.
        boolean isConnected = WNUtility.isConnected(this);
        if (!isConnected) {
            String sMsg = getString(R.string.err_internet_no_connection);
            Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
        }

        try {
            WNUtility.openDB(this);
            // If opening fails, the exception is only printed and mDbHelper stays null.
            mDbHelper = new ChannelsDbAdapter(this).open();
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (mDbHelper != null)
            mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any spinner when the activity leaves the screen so the dialog is not left
        // showing.
        stopProgressbar();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        // After finishing, it returns to MainActivity; FLAG_ACTIVITY_CLEAR_TOP brings back an
        // existing instance and removes any activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses GPS when it is enabled and falls back to the network provider otherwise; updates
        // arrive at most every 400 ms and after at least 1 metre of movement.
        String provider = LocationManager.GPS_PROVIDER;
        if (!mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        mLocManager.requestLocationUpdates(provider, 400, 1, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops fixes while the activity is paused; onResume registers again, so geocoding can
        // repeat after each resume.
        mLocManager.removeUpdates(this);
    }

    private View.OnClickListener OnLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Shared by the email login button and the Facebook button, so both are blocked when
            // there is no connection.
            boolean isConnected = WNUtility.isConnected(mContext);
            if (!isConnected) {
                String sMsg = getString(R.string.err_internet_no_connection);
                Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                switch (v.getId()) {
                    case R.id.btnLogin: {
                        // The email is trimmed, but the password is kept exactly as typed, so
                        // surrounding spaces in a password count.
                        mEmail = edtEmail.getText().toString().trim();
                        mPW = edtPwd.getText().toString();

                        if (mEmail.length() < 1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_email_invalid), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (mPW.length() < 1) {
                            Toast.makeText(getApplicationContext(), getString(R.string.err_passwd_invalid), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The spinner shown here is dismissed by onStartLogInComplete on the UI
                        // thread, whether the login succeeds or fails.
                        startProgressbar();
                        startLogIn("https://api.app.example/user/login", LOGIN_TYPE_NORMAL);
                        break;
                    }
                    case R.id.btnFacebook: {
                        // Opens a new Facebook session; the login request is sent later, from
                        // mHandler, once the Graph user data has arrived.
                        callFacebookLogin();
                        break;
                    }
                }
            }
            catch ( Exception e ) {
                // Any exception is only printed, and the user sees no message.
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener OnSignupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                boolean isConnected = WNUtility.isConnected(mContext);
                if (!isConnected) {
                    String sMsg = getString(R.string.err_internet_no_connection);
                    Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = new Intent(Login.this, Signup.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
                    // Finishing here removes the login screen from the back stack once signup has
                    // started.
                    finish();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Facebook's authorize code passes whatever its result code is, because the session has to
        // see cancellations too; every other request code is handled only with RESULT_OK.
        if (resultCode == RESULT_OK || requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            switch (requestCode) {
                // The result for this request code is handed to the active Facebook session, which
                // then runs the status callback set in callFacebookLogin. Other request codes reach
                // this switch only with RESULT_OK.
                case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
                    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                    return;
                case TERM_AGREE_FOR_FACEBOOK:
                    // A stored token counts as usable when both the token and a non-zero expiry
                    // were saved by a previous session callback.
                    String sToken = mPref.getString("fb_token", null);
                    long expire = mPref.getLong("fb_expire", 0);

                    if (sToken == null || expire == 0) {
                        callFacebookLogin();
                    }
                    else {
                        startProgressbar();
                        startLogIn("https://api.app.example/user/login", LOGIN_TYPE_FACEBOOK) ;
                    }
                    break;
            }
        }
    }

    public void callFacebookLogin() {

        // Each call creates a fresh session and makes it the active one, replacing any earlier
        // session that onActivityResult would otherwise forward to.
        Session s = new Session(this);
        Session.setActiveSession(s);

        Session.OpenRequest request = new Session.OpenRequest(this);

        request.setPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_birthday"));

        request.setCallback(new Session.StatusCallback() {

            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                // The status callback can also run for states that are not open, such as a failed
                // or closed session; those are ignored here.
                if (session.isOpened()) {

                    // The token and its expiry are saved before the Graph request, so that
                    // TERM_AGREE_FOR_FACEBOOK and startLogIn can read them later.
                    WNUtility.updateFBToken(mContext, session.getAccessToken());
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putString("fb_token", session.getAccessToken());
                    editor.putLong("fb_expire", session.getExpirationDate().getTime());
                    editor.commit();

                    // make request to the /me API
                    Request meRequest = Request.newMeRequest(session, new Request.GraphUserCallback() {

                        // callback after Graph API response with user object
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {

                                WNUtility.log("user=" + user.toString());

                                mFBId = user.getId();
                                mFBName = user.getName();
                                // The picture URL is built from the user id rather than taken from
                                // the picture field in the response.
                                mFBPic = "https://graph.facebook.com/" + user.getId() + "/picture";
                                mFBFName = user.getFirstName();
                                mFBLName = user.getLastName();
                                // Email is read from the raw map and is null when the user did not
                                // grant the email permission; the null is then put into the login
                                // parameters.
                                mFBEmail = (String) user.asMap().get("email");

                                // The Graph callback hands off through mHandler, which starts the
                                // spinner and the Facebook login request.
                                mHandler.sendMessage(Message.obtain(mHandler, 4161));
                            }
                        }
                    });

                    Bundle params = new Bundle();
                    // Asks the /me request for these fields explicitly.
                    params.putString("fields", "name, email, picture,locale,gender");
                    meRequest.setParameters(params);
                    meRequest.executeAsync();
                }
            }
        });

        // The request's callback runs once the Facebook login activity returns through
        // onActivityResult.
        s.openForRead(request);
    }

    public void startProgressbar() {
        if (mProgDlg == null) {
            mProgDlg = new ProgressDialog(this, R.style.MyTheme);
            mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgDlg.setMessage(getString(R.string.global_wait));
            mProgDlg.setCancelable(true);
            mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Interrupts the registration thread, if one is still running, when the user
                    // dismisses the spinner.
                    if (mThread != null && mThread.isAlive()) {
                        mThread.interrupt();
                    }
                    // Clearing the field lets the next startProgressbar call build a new dialog.
                    mProgDlg = null;
                }
            });

            mProgDlg.show();
        }
    }

    public void stopProgressbar() {
        if (mProgDlg != null ) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    /**
     * Created as the activity is constructed, so it is tied to the main thread's looper, and its
     * messages run on the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Facebook user data received
                case 4161:
                    // Handles message 4161, which the Graph /me callback sends once the Facebook
                    // user fields are filled in.
                    startProgressbar();
                    startLogIn("https://api.app.example/user/login", LOGIN_TYPE_FACEBOOK);
                    break;
            }
        }
    };

    /**
     * Fills the Encoded fields that WNUtility.updateUserInfo stores, turning empty input into
     * empty output. mID, mPW, mNowIMSI, mAccessKey and mName must all be non-null, since equals is
     * called on each of them.
     */
    private boolean encodeData() {
        if (!mID.equals("")) {
            try {
                mIDEncoded = mID;
            }
            catch (Exception e) {
                e.printStackTrace();
                mIDEncoded = "";
            }

            if (mIDEncoded == null) {
                mIDEncoded = "";
            }
        }
        else {
            mIDEncoded = "";
        }

        // For a Facebook login, mPW holds the Facebook id, set in startLogIn.
        if (!mPW.equals("")) {
            try {
                mPWEncoded = mPW;
            }
            catch (Exception e) {
                e.printStackTrace();
                mPWEncoded = "";
            }
            if (mPWEncoded == null) {
                mPWEncoded = "";
            }
        }
        else {
            mPWEncoded = "";
        }

        if (!mNowIMSI.equals("")) {
            try {
                mIMSIEncoded = mNowIMSI;
            }
            catch (Exception e) {
                e.printStackTrace();
                mIMSIEncoded = "";
            }

            if (mIMSIEncoded == null) {
                mIMSIEncoded = "";
            }
        }
        else {
            mIMSIEncoded = "";
        }

        if (!mAccessKey.equals("")) {
            try {
                mAccessKeyEncoded = mAccessKey;
            }
            catch (Exception e) {
                e.printStackTrace();
                mAccessKeyEncoded = "";
            }

            if (mAccessKeyEncoded == null) {
                mAccessKeyEncoded = "";
            }
        }
        else {
            mAccessKeyEncoded = "";
        }

        // Only the name is URL-encoded as UTF-8; for example, "Ann Lee" becomes "Ann+Lee". The
        // other fields are copied unchanged.
        if (!mName.equals("")) {
            try {
                mNameEncoded = URLEncoder.encode(mName, "UTF-8");
            }
            catch (Exception e) {
                e.printStackTrace();
                mNameEncoded = "";
            }

            if (mNameEncoded == null) {
                mNameEncoded = "";
            }
        }
        else {
            mNameEncoded = "";
        }

        // Always returns true; the caller ignores the value.
        return true;
    }

    /**
     * The geocoding request in onLocationChanged uses its own client and params. The login
     * listener is set on mHttpPost again for every call.
     */
    private boolean startLogIn(String addr, int loginType) {

        // Resetting mRet to false means that a reply which never sets it, such as one that fails
        // to parse, ends as a failed login.
        String sURL = addr;
        mHttpPost.setOnLoadCompleteListener(onStartLogInComplete);
        mRet = false;
        mErrMsg = null;

        // These values come from onLocationChanged and the geocode callback, and default to empty
        // strings when no fix or lookup has been stored yet.
        String longit = mPref.getString("longit", "");
        String latit = mPref.getString("latit", "");
        String localcode = mPref.getString("localcode", "");
        String country = mPref.getString("country", "");
        String city = mPref.getString("city", "");

        mPostParam.clear();

        switch (loginType) {
            case LOGIN_TYPE_NORMAL: {
                mPostParam.put("uid", mEmail);
                mPostParam.put("pwd", mPW);

                break;
            }
            case LOGIN_TYPE_FACEBOOK: {
                mPostParam.put("sns", "facebook");
                mPostParam.put("sns_id", mFBId);
                mPostParam.put("name", mFBName);
                mPostParam.put("email", mFBEmail);
                mPostParam.put("image", mFBPic);
                mPostParam.put("code", "null");
                // Token saved by the session callback in callFacebookLogin; it is empty if none
                // was ever stored.
                mPostParam.put("access_token", mPref.getString("fb_token", ""));
                mPostParam.put("longit", longit);
                mPostParam.put("latit", latit);
                mPostParam.put("localcode", localcode);
                mPostParam.put("country", country);
                mPostParam.put("city", city);

                // Uses the Facebook id as the password so that encodeData and updateUserInfo have
                // a non-null value to save for Facebook users.
                mPW = mFBId;

                break;
            }
        }

        // Send data
        mHttpPost.connect(null, null, sURL, mPostParam);

        return mRet;
    }

    /**
     * Runs when the login request finishes. A code of 0 stores the profile, the app-version flag
     * and the user credentials; any other code takes its message from msg. The final routing then
     * happens on the UI thread.
     */
    WNHttpPost.OnLoadCompleted onStartLogInComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {

            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);

                    int iCode = json.getInt("code");
                    if (iCode == 0) {
                        // Stores the whole reply as the profile row, using the open database
                        // adapter from onCreate.
                        mDbHelper.setProfile(StringUtil.parserJSONObject(result), "");

                        // A reply without a version is treated as 1.0.0 for the update check.
                        if (json.has("version"))
                            mNewAppVer = json.getString("version");
                        else
                            mNewAppVer = "1.0.0";

                        String nowAppVer = WNUtility.getAppVersion(mContext);
                        if (mNewAppVer.equals(nowAppVer)) {
                            mIsUpdateApp = false;
                        }
                        else {
                            try {
                            // Splits each version on dots into integers; for example, 1.2.3 gives
                            // [1, 2, 3]. A part that is not a number ends in the
                            // NumberFormatException branch.
                            StringTokenizer st = new StringTokenizer(mNewAppVer, ".");
                            ArrayList<Integer> newVer = new ArrayList<Integer>();
                            while (st.hasMoreTokens()) {
                                newVer.add(Integer.parseInt(st.nextToken()));
                            }

                            st = new StringTokenizer(nowAppVer, ".");
                            ArrayList<Integer> nowVer = new ArrayList<Integer>();
                            while (st.hasMoreTokens()) {
                                nowVer.add(Integer.parseInt(st.nextToken()));
                            }

                            if (newVer.size() == 3 && nowVer.size() == 3) {
                                // Packs three parts into a single number for comparison: 1.3.0
                                // gives 65536 + 768 = 66304, while 1.2.3 gives 65536 + 512 + 3 =
                                // 66051, so 1.3.0 sets mIsUpdateApp.
                                long nVer = (newVer.get(0) << 16) + (newVer.get(1) << 8) + (newVer.get(2));

                                WNUtility.log("" + nVer);

                                long oVer = (nowVer.get(0) << 16) + (nowVer.get(1) << 8) + (nowVer.get(2));

                                WNUtility.log("" + oVer);

                                if (nVer > oVer)
                                    mIsUpdateApp = true;
                                else
                                    mIsUpdateApp = false;
                            }
                            else {
                                // If either version does not have exactly three parts, no update
                                // is flagged.
                                mIsUpdateApp = false;
                            }
                            } catch (NumberFormatException e) {
                                mIsUpdateApp = false;
                            }
                        }

                        // The numeric user_id is turned into the string id that encodeData and the
                        // device request use.
                        mID = URLDecoder.decode(String.valueOf(json.getInt("user_id")));
                        mAccessKey = json.getString("access_key");
                        mName = URLDecoder.decode(json.getString("name"));
                        mEmail = json.getString("email");
                        // A JSON null email is read as the text "null"; that text is kept and
                        // stored as is, while a real address is URL-decoded.
                        if (!mEmail.equals("null"))
                            mEmail = URLDecoder.decode(mEmail);
                        mGender =  URLDecoder.decode(json.getString("gender"));

                        // Runs after mID, mAccessKey and mName are filled in from the reply,
                        // because encodeData calls equals on them.
                        encodeData();

                        // Save login information
                        WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mIMSIEncoded, mNameEncoded);

                        // The email is saved separately in preferences, next to the credentials
                        // that updateUserInfo stores.
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("email", mEmail);
                        editor.commit();
                        // Closes the adapter here once the profile is stored; onDestroy calls
                        // close again.
                        mDbHelper.close();
                        mRet = true;

                    } else {
                        // The server's error text is URL-decoded and shown by the UI runnable.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    // On a parse error, mRet stays false from startLogIn and mErrMsg stays null,
                    // so the generic error string is shown.
                    e.printStackTrace();
                }

            }
            else {
                mRet = false;
                mErrMsg = result;
            }

            // The rest touches views and starts activities, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    stopProgressbar();
                    if (!mRet) {
                        if (mErrMsg == null)
                            mErrMsg = getString(R.string.global_occur_error);
                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // A missing gender, either null or the text "null", sends the user to
                        // complete the profile; otherwise the user goes to the main screen.
                        if (mGender == null || mGender.equals("null"))
                            threadCallbackProfile();
                        else
                            threadCallback();
                    }
                }
            });
        }
    };

    /**
     * Route taken after a login that returned a gender: starts GCM registration, sets the unit
     * default, then opens the main screen.
     */
    private void threadCallback() {
        requestRegID();

        SharedPreferences pref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String country = WNUtility.getSystemCountry(mContext);
        boolean isMeter = true;
        // Devices reporting GB or US default to non-metric units.
        if (country.equals("GB") || country.equals("US")) {
            isMeter = false;
        }
        // Writes the stored value back when one already exists, so the country-based default
        // applies only the first time.
        editor.putBoolean(SettingNotification.PREF_UNIT_METER, pref.getBoolean(SettingNotification.PREF_UNIT_METER, isMeter));
        editor.commit();

        initMain();
    }

    /**
     * Same as threadCallback, except that it opens ProfileActivity, so a user without a gender
     * fills in the profile first.
     */
    private void threadCallbackProfile() {
        requestRegID();

        SharedPreferences pref = getSharedPreferences("com.jaldarix.selfiex", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String country = WNUtility.getSystemCountry(mContext);
        boolean isMeter = true;
        if (country.equals("GB") || country.equals("US")) {
            isMeter = false;
        }
        editor.putBoolean(SettingNotification.PREF_UNIT_METER, pref.getBoolean(SettingNotification.PREF_UNIT_METER, isMeter));
        editor.commit();

        Intent intent = new Intent(mContext, ProfileActivity.class);
        startActivity(intent);
        finish();
        // Uses the same hold animation as the forgot-password and signup screens, but slides this
        // screen out to the right.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    private void initMain() {

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP returns to an existing MainActivity and removes the activities above it, and
        // finish then drops the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // GCM
    private void requestRegID() {

        // The thread only posts registerGCM back to the UI thread, so the registration itself runs
        // on the main thread. The thread reference is kept in mThread.
        Thread thd = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        registerGCM();
                    }
                });

            }
        });

        mThread = thd;
        // As a daemon, the thread does not keep the process alive on its own.
        thd.setDaemon(true);
        thd.start();
    }

    public void registerGCM()
    {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest permissions was properly set
        GCMRegistrar.checkManifest(this);

        String regId = GCMRegistrar.getRegistrationId(this);

        // An empty registration id means none is stored yet, so the device registers with GCM;
        // otherwise the id is reported to the server.
        if (regId.equals(""))
        {
            // Registers with GCM when no registration id is stored yet.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        }
        else
        {
            WNUtility.log("GCM already registered - " + regId);

            // Sends the existing id to the device endpoint, authenticated with mID and mAccessKey
            // from the login reply; the result is ignored.
            HashMap<String, String> param = new HashMap<String, String>();
            WNHttpPost api = new WNHttpPost(this);

            api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {

                @Override
                public void onResult(boolean bSuccess, String result) {

                }
            });

            param.put("m_did", regId);
            param.put("m_os", "G");

            api.connect(mID, mAccessKey, "https://api.app.example/user/device", param);
        }
    }

    public void startBRService() {
        // Builds the older C2DM registration intent; the PendingIntent extra identifies this app
        // to the registration service.
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        regIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        regIntent.putExtra("sender", "support@app.example");
        startService(regIntent);
    }

    /* Geocoder Code */
    private Address address;
    private List<Address> addresses;
    private Geocoder mGeocoder;

    private Address addressDefault;
    private List<Address> addressesDefault;
    private Geocoder mGeocoderDefault;
    private boolean mGeoRet = false;

    /**
     * Called after a successful geocode, so location updates stop until the next onResume.
     */
    private void cancelLocUpdate() {
        if (mLocManager != null)
            mLocManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {

        // Forwards the fix to the map layer first, when one is attached through activate.
        if (mLocListener != null)
            mLocListener.onLocationChanged(location);

        double latit = location.getLatitude();
        double longit = location.getLongitude();

        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();

        SharedPreferences.Editor editor = mPref.edit();
        // Coordinates are stored as text, which is the form startLogIn reads back and sends for a
        // Facebook login.
        editor.putString("latit", "" + mLatitude);
        editor.putString("longit", "" + mLongitude);
        editor.commit();

        WNHttpPost geoPost = new WNHttpPost(Login.this);
        // Each fix starts its own reverse-geocode request on a new poster, separate from
        // mHttpPost, which carries the login.
        geoPost.setOnLoadCompleteListener(onListenGeocodeComplete);
        // Everything the geocode lookup needs is in the URL query, so its params are empty.
        geoPost.connect(mID, mAccessKey, "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latit + "," + longit +"&sensor=false&language=en_US", new HashMap<String, String>());
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // A map calls this to receive fixes; deactivate clears the listener, after which fixes are
        // no longer forwarded.
        mLocListener = listener;
    }

    @Override
    public void deactivate() {
        mLocListener = null;
    }

    /**
     * Parses the reverse-geocode reply. On status OK it keeps city, country and country code from
     * the first result, and the UI runnable saves them and stops location updates.
     */
    WNHttpPost.OnLoadCompleted onListenGeocodeComplete = new WNHttpPost.OnLoadCompleted() {

        @Override
        public void onResult(boolean bSuccess, String result) {
            // Starts as false, so a failed request or a parse error leaves the stored city and
            // country unchanged and keeps updates running.
            mGeoRet = false;
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);

                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("OK")) {
                        // Only the first result is read; its address_components list is scanned by
                        // each component's types.
                        JSONArray address_components = json.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                        for (int i = 0; i < address_components.length(); i++) {
                            JSONArray typesArray = address_components.getJSONObject(i).getJSONArray("types");
                            for (int j = 0; j < typesArray.length(); j++) {
                                // A component typed locality gives the city, and one typed country
                                // gives both names; for example, types ["country", "political"]
                                // set mCountry from long_name and mLocalcode from short_name.
                                if (typesArray.get(j).toString().equalsIgnoreCase("locality")) {
                                    mCity = address_components.getJSONObject(i).getString("long_name");
                                } else if (typesArray.get(j).toString().equalsIgnoreCase("country")) {
                                    mCountry = address_components.getJSONObject(i).getString("long_name");
                                    mLocalcode = address_components.getJSONObject(i).getString("short_name");
                                }
                            }
                        }
                        // The lookup keeps its own flag, separate from the login result.
                        mGeoRet = true;
                    }
                    else {
                        // A reply whose status is not OK writes its msg into the same mErrMsg that
                        // the login callback uses.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Also dismisses any login spinner, since both callbacks share the same dialog
                    // field.
                    stopProgressbar();
                    if (mGeoRet) {
                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putString("city", "" + mCity);
                        editor.putString("localcode", "" + mLocalcode);
                        editor.putString("country", "" + mCountry);
                        editor.commit();
                        cancelLocUpdate();
                    }
                }
            });

        }
    };
}
