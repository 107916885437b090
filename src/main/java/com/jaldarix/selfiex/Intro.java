/*
 * Startup screen that restores the saved user record, decides where the user goes next, and may
 * log in silently before opening the main screen. onCreate reads the stored comma-separated
 * record, copies it into the working fields with decodeData, and compares the saved subscriber ID
 * with the one the phone reports now. A saved ID, a network connection and a matching subscriber
 * ID start a background login POST. Its callback fills the fields from the JSON reply, writes them
 * back through encodeData and WNUtility.updateUserInfo, and then picks the next screen on the UI
 * thread. Otherwise the user goes straight to MainActivity as a guest, or to Login.
 */
package com.jaldarix.selfiex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Settings;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Intro extends FragmentActivity {
    private Context         mContext;
    private DefaultHttpClient mClient;
    private final int       INTRO_TIME_DELAY = 5000;
    private Handler         mHandler;
    private Thread          mThread = null;
    private ProgressBar     mProgress;
    /**
     * Each value has a plain field and an Encoded field; decodeData copies Encoded to plain and
     * encodeData copies plain to Encoded, so in this code both hold the same text.
     */
    private String          mID = null;
    private String          mIDEncoded = null;
    private String          mName = null;
    private String          mEmail = "";
    private String          mNameEncoded = null;
    private String          mPW = null;
    private String          mPWEncoded = null;
    private String          mLang = null;
    /**
     * mSavedIMSI comes from the stored record and mNowIMSI from TelephonyManager; the silent login
     * runs only when the two are equal.
     */
    private String          mSavedIMSI = null;
    private String          mSavedIMSIEncoded = null;
    private String          mNowIMSI = null;
    private String          mAccessKey = null;
    private String          mAccessKeyEncoded = null;
    ChannelsDbAdapter mDbHelper;
    /**
     * mRet and mErrMsg are reset in startHiddenLogin, written by the login callback and read by
     * the Runnable it posts to the UI thread.
     */
    private boolean         mRet = false;
    private WNHttpPost      mHttpPost;
    private HttpURLConnection conn = null;
    private String          mErrMsg = null;
    /**
     * Both values are handed to MainActivity as the app_update and app_version extras; on the
     * guest path they keep their defaults of false and "".
     */
    private boolean         mIsUpdateApp = false;
    private String          mNewAppVer = "";
    private SharedPreferences mPref;
    private String          mGender = null;
    private boolean         mIsMember = false;
    private String          mLogoURL = "";

    /**
     * Shared by every request this screen sends, so startHiddenLogin clears it before adding the
     * parameters for its own request.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);

        // Track screen view with Google Analytics
        Tracker t = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
        t.setScreenName("Intro");
        t.send(new HitBuilders.AppViewBuilder().build());

        mProgress = (ProgressBar) findViewById(R.id.wheel);
        mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.wheel));

        mContext = this;

        // One poster is created here; startHiddenLogin attaches its listener before each connect
        // call.
        mHttpPost = new WNHttpPost(this);

        // show progressbar
        startProgressbar();

        // The database file is copied first so that openDB below finds it.
        WNUtility wnu = new WNUtility();
        wnu.copyDBFile(mContext);

        // open the db
        WNUtility.openDB(this);

        // load saved user info
        String sUI = WNUtility.getUserInfo(mContext);
        // No saved record: every field is blank, so the mID.equals("") check below sends the user
        // to the main screen as a guest. mSavedIMSI stays null here.
        if (sUI == null) {
            mIDEncoded = "";
            mPWEncoded = "";
            mAccessKeyEncoded = "";
            mSavedIMSIEncoded = "";
            mNameEncoded = "";
            mID = "";
            mPW = "";
            mAccessKey = "";
            mName = "";
        } else {

            // The record must hold at least five fields, in the same order the login callback
            // writes them with updateUserInfo: ID, password, access key, subscriber ID, name.
            String[] aUI = sUI.split(",".toString());

            mIDEncoded = aUI[0];
            mPWEncoded = aUI[1];
            mAccessKeyEncoded = aUI[2];
            mSavedIMSIEncoded = aUI[3];
            mNameEncoded = aUI[4];
        }

        // set default preference
        mPref = getSharedPreferences("com.jaldarix.selfiex", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        if (!mPref.contains("sound")) {
            editor.putString("sound", "default");
        }
        if (!mPref.contains("unit")) {
            editor.putString("unit", "Meters");
        }
        editor.commit();

        // Only a stored record needs copying; the no-record branch above has already set the
        // working fields.
        if (sUI != null) {
            decodeData();
        }

        // get current imsi
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId can return null, for example when there is no SIM. The value is turned
        // into "" so the equals checks below can run on it.
        mNowIMSI = tm.getSubscriberId();
        if (mNowIMSI == null)
            mNowIMSI = "";

        // network check
        boolean isConnected = WNUtility.isConnected(this);

        // create default folder
        WNUtility.makeDefaultFolder();

        // check isConnected
        if (isConnected && !mID.equals("") && mNowIMSI.equals(mSavedIMSI)) {
            // hidden login
            mIsMember = true;

            // The request runs asynchronously, so this catch only covers a failure while the
            // request is being started; its outcome is routed by onStartHiddenLoginComplete.
            try {
                startHiddenLogin("https://api.photoapp.example/user/login");
            } catch (Exception e) {
                mContext.startActivity(new Intent(mContext, Login.class));
            }
        } else {
            // Going offline shows a toast, and the code still falls through to the checks below.
            if (isConnected == false) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.err_internet_no_connection),
                        Toast.LENGTH_SHORT).show();
            }

            // No saved ID: open MainActivity as a guest and close Intro, so Back does not return
            // here.
            if (mID.equals("")) {
                mIsMember = false;
                initMain();
                finish();

            } else if (!mNowIMSI.equals(mSavedIMSI)) {
                // A saved ID with a different SIM needs a fresh login. Intro is not finished on
                // this path.
                mContext.startActivity(new Intent(mContext, Login.class));
            }
        }
    }// end onCreate()

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the wheel whenever the screen leaves view, for example after another activity has
        // been started.
        stopProgressbar();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Facebook install and app-event reporting are refreshed on every resume.
        Settings.setShouldAutoPublishInstall(true);
        Settings.setAppVersion(WNUtility.getAppVersion(getApplicationContext()));
        AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.app_id_facebook));
    }

    // Copy the stored user data into the working fields
    private boolean decodeData() {
        // Returns true only when all five stored fields are non-empty. The checks are nested, so
        // the first empty field blanks its own value and the later fields keep their old values.
        // For example, an empty stored access key sets mAccessKey to "" and leaves mSavedIMSI
        // null; the IMSI comparison in onCreate then fails and Login opens.
        boolean ret = false;

        if (!mIDEncoded.equals("")) {
            try {
                mID = mIDEncoded;
            } catch (Exception e) {
                e.printStackTrace();
                mID = "";
            }

            if (mID == null)
                mID = "";

            if (!mPWEncoded.equals("")) {
                try {
                    mPW = mPWEncoded;
                } catch (Exception e) {
                    e.printStackTrace();
                    mPW = "";
                }

                if (mPW == null)
                    mPW = "";

                if (!mAccessKeyEncoded.equals("")) {
                    try {
                        mAccessKey = mAccessKeyEncoded;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mAccessKey = "";
                    }

                    if (mAccessKey == null)
                        mAccessKey = "";

                    if (!mSavedIMSIEncoded.equals("")) {
                        try {
                            mSavedIMSI = mSavedIMSIEncoded;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mSavedIMSI = "";
                        }

                        if (mSavedIMSI == null)
                            mSavedIMSI = "";

                        if (!mNameEncoded.equals("")) {
                            try {
                                mName = mNameEncoded;
                            } catch (Exception e) {
                                e.printStackTrace();
                                mName = "";
                            }

                            if (mID == null)
                                mName = "";

                            ret = true;

                        } else
                            mName = "";

                    } else
                        mSavedIMSI = "";

                } else
                    mAccessKey = "";

            } else
                mPW = "";

        } else
            mID = "";
        
        return ret;
    }

    @Override
    public void onBackPressed () {
        finish();
    }

    public void startProgressbar() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void stopProgressbar() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Each working field is copied to its Encoded twin, and an empty value gives "". The login
     * callback does not change mPW or mSavedIMSI, so the values loaded from storage are written
     * back unchanged.
     */
    private boolean encodeData() {
        if (!mID.equals("")) {
            try {
                mIDEncoded = mID;
            } catch (Exception e) {
                e.printStackTrace();
                mIDEncoded = "";
            }

            if (mIDEncoded == null)
                mIDEncoded = "";
        } else
            mIDEncoded = "";

        if (!mPW.equals("")) {
            try {
                mPWEncoded = mPW;
            } catch (Exception e) {
                e.printStackTrace();
                mPWEncoded = "";
            }

            if (mPWEncoded == null)
                mPWEncoded = "";
        } else
            mPWEncoded = "";

        if (!mSavedIMSI.equals("")) {
            try {
                mSavedIMSIEncoded = mSavedIMSI;
            } catch (Exception e) {
                e.printStackTrace();
                mSavedIMSIEncoded = "";
            }

            if (mSavedIMSIEncoded == null)
                mSavedIMSIEncoded = "";
        } else
            mSavedIMSIEncoded = "";

        if (!mAccessKey.equals("")) {
            try {
                mAccessKeyEncoded = mAccessKey;
            } catch (Exception e) {
                e.printStackTrace();
                mAccessKeyEncoded = "";
            }

            if (mAccessKeyEncoded == null)
                mAccessKeyEncoded = "";
        } else
            mAccessKeyEncoded = "";

        if (!mName.equals("")) {
            try {
                mNameEncoded = mName;
            } catch (Exception e) {
                e.printStackTrace();
                mNameEncoded = "";
            }

            if (mNameEncoded == null)
                mNameEncoded = "";
        } else
            mNameEncoded = "";

        return true;
    }

    /**
     * The listener is set before connect so the reply reaches onStartHiddenLoginComplete. The
     * value returned is mRet at the moment connect returns; the result itself comes through the
     * callback.
     */
    private boolean startHiddenLogin(String addr) {
        String sURL = addr;
        mHttpPost.setOnLoadCompleteListener(onStartHiddenLoginComplete);

        mRet = false;
        mErrMsg = null;

        mPostParam.clear();
        mPostParam.put("pwd", mPW);
        if (mID.contains("@")) {
            mPostParam.put("size", "A");
        }
        // The email saved by an earlier successful login is sent as uid when one exists.
        String email = mPref.getString("email", "");
        if (email.length() > 0) {
            mPostParam.put("uid", email);    
        }
        mHttpPost.connect(null, null, sURL, mPostParam);

        return mRet;
    }

    WNHttpPost.OnLoadCompleted onStartHiddenLoginComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A code of 0 means the login succeeded; any other code sends the server's msg
                    // to the error path.
                    if (json.getInt("code") == 0) {
                        // When the reply has no version, "1.0.0" is used for the comparison and
                        // for the extra passed on.
                        if (json.isNull("version")) {
                            mNewAppVer = "1.0.0";
                        } else {
                            mNewAppVer = json.getString("version");
                        }

                        String nowAppVer = WNUtility.getAppVersion(mContext);

                        if (!mNewAppVer.equals(nowAppVer)) {
                            try {
                            StringTokenizer st = new StringTokenizer( mNewAppVer, ".");
                            ArrayList<Integer> newVer = new ArrayList<Integer>();
                            while( st.hasMoreTokens() )  {
                                newVer.add(Integer.parseInt(st.nextToken()));
                            }

                            st = new StringTokenizer( nowAppVer, ".");
                            ArrayList<Integer> nowVer = new ArrayList<Integer>();
                            while( st.hasMoreTokens() )  {
                                nowVer.add(Integer.parseInt(st.nextToken()));
                            }

                            // Only three-part versions are compared. Each part is packed into one
                            // number as major<<16 + minor<<8 + patch, so "1.2.3" gives 65536+512+3
                            // = 66051. The update flag is set only when the server's number is
                            // higher.
                            if (newVer.size() == 3 && nowVer.size() == 3) {
                                long nVer = (newVer.get(0) << 16) + (newVer.get(1) << 8) + newVer.get(2);
                                WNUtility.log(nVer+"");
                                long oVer = (nowVer.get(0) << 16) + (nowVer.get(1) << 8) + nowVer.get(2);
                                WNUtility.log(oVer+"");
                                if (nVer > oVer) {
                                    mIsUpdateApp = true;    
                                } else {
                                    mIsUpdateApp = false;    
                                }
                            } else {
                                mIsUpdateApp = false;
                            }
                            } catch (NumberFormatException e) {
                                mIsUpdateApp = false;
                            }
                        } else {
                            mIsUpdateApp = false;
                        }

                        // The swapped count from status is stored below as the swap_count
                        // preference.
                        JSONObject status = json.getJSONObject("status");
                        int swapped = status.getInt("swapped");

                        mID = URLDecoder.decode(String.valueOf(json.getInt("user_id")));
                        mAccessKey = json.getString("access_key");
                        String Name = URLDecoder.decode(json.getString("name"));
                        // A name the server sends as the text "null" becomes a single space before
                        // it is URL-encoded into mName.
                        if (Name.equals("null")) {
                            Name = " ";
                        }
                        mName = URLEncoder.encode(Name);
                        mEmail = json.getString("email");
                        // An email of "null" is stored as that text and is not decoded.
                        if (!mEmail.equals("null")) {
                            mEmail = URLDecoder.decode(mEmail);
                        }
                        mGender = URLDecoder.decode(json.getString("gender"));

                        // encodeData must run before updateUserInfo so that the values just
                        // received are the ones saved.
                        encodeData();

                        WNUtility.updateUserInfo(mContext, mIDEncoded, mPWEncoded, mAccessKeyEncoded, mSavedIMSIEncoded, mNameEncoded);

                        SharedPreferences.Editor editor = mPref.edit();
                        editor.putInt("swap_count", swapped);
                        editor.putString("email", mEmail);
                        editor.commit();

                        mRet = true;
                    } else {
                        // If the server sent no msg field, getString throws JSONException; that
                        // leaves mErrMsg null and mRet false, so Login opens without a toast.
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A transport failure passes its result text on as the error message.
                mRet = false;
                mErrMsg = result;
            }

            // The next step starts activities and changes views, so it is posted to the UI thread
            // whichever thread delivered the reply.
            Intro.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (mRet == false) {
                      stopProgressbar();
                      threadCallbackError();
                    } else {
                      // A gender that is missing or the text "null" sends the user to the profile
                      // step.
                      if (mGender == null || mGender.equals("null")) {
                        threadCallbackProfile();
                      } else { 
                        threadCallback();
                      }
                    }
                }
            });
        }
    };
    
    /**
     * The toast appears only when there is a message; Login opens in every case.
     */
    private void threadCallbackError() {
        if (mErrMsg != null) {
            Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
        }
        mContext.startActivity(new Intent(mContext, Login.class));
    }

    /**
     * Same as initMain, plus a gcm_action extra of "ProfileActivity" that tells MainActivity which
     * screen to open.
     */
    private void threadCallbackProfile() {
        requestRegID();
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("app_update", mIsUpdateApp);
        intent.putExtra("app_version", mNewAppVer);
        intent.putExtra("gcm_action", "ProfileActivity");
        
        mContext.startActivity(intent);
        finish();
    }

    private void threadCallback() {
        // init main screen
        requestRegID();
        initMain();
    }
    
    /**
     * Used both after a successful silent login and on the guest path. It closes Intro so that
     * Back leaves the app instead of returning to the splash.
     */
    private void initMain() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("app_update", mIsUpdateApp);
        intent.putExtra("app_version", mNewAppVer);
        mContext.startActivity(intent);
        finish();
    }

    /**
     * The worker thread only posts registerGCM back to the UI thread, so registration runs on the
     * main thread. Because the thread is a daemon, it does not keep the process alive.
     */
    private void requestRegID() {
        Thread thd = new Thread(new Runnable() {
            public void run() {
                Intro.this.runOnUiThread(new Runnable() {
                    public void run() {
                        registerGCM();

                    }
                });
            }
        });
        mThread = thd;
        thd.setDaemon(true);
        thd.start();
    }

    /**
     * If the device has no registration ID yet, it registers with GCM. Otherwise it sends the
     * existing ID, with OS code "G", to the server under the logged-in user's ID and access key.
     * The empty listener means the reply is ignored.
     */
    public void registerGCM() {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) {
            // Google API Project Number
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            HashMap<String, String> param = new HashMap();// register the device id with the server

            WNHttpPost api = new WNHttpPost(this);
            api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {
                @Override
                public void onResult(boolean bSuccess, String result) {
                }
            });
            param.put("m_did", regId);
            param.put("m_os", "G");

            api.connect(mID, mAccessKey, "https://api.photoapp.example/user/device", param);
        }
    }

    /**
     * Builds the older C2DM register intent. The PendingIntent identifies this app to the service,
     * and the sender extra names the account that will send messages.
     */
    public void startBRService() {
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(), 0);
        regIntent.putExtra("app", pi);
        regIntent.putExtra("sender", "support@photoapp.example");
        startService(regIntent);
    }
}// end of class
