/*
 * Lists the device contacts that have phone numbers, lets the user filter them by name, and sends
 * an SMS invite to a chosen number. onCreate reads the stored access key and starts a worker
 * thread that queries the contacts provider. The thread posts each matching row to the UI thread,
 * where it is added to mArticle, which ArticleAdapter renders. Tapping a row either goes straight
 * to getShortURL or first asks which of two numbers to use; the WNHttpPost callback then opens the
 * messaging app with the invite text. The worker and the UI runnables share mRet, mErrMsg and
 * mThread, and cancelling the progress dialog interrupts the current worker.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen holding the contact list, the search box and the invite flow; every view and result field
 * below is owned by this one instance.
 */
public class FriendInviteContacts extends Activity {

    private LinearLayout mLayTitle;
    private TextView mTxtTitle;
    private Button mBtnBack;

    private EditText mEdtSearch;
    private Button mBtnSearch;

    private ListView mListArticle;
    private ArticleAdapter mAdapter;
    private ArrayList<Article> mArticle;

    private final int MODE_LIST_ALL = 1;
    private final int MODE_SEARCH = 2;
    private int mCurrentMode = 0;

    /**
     * Numbers of the tapped contact, kept while the number chooser is open so onTelMenuClick can
     * pick one by index.
     */
    private String mTel1;
    private String mTel2;

    private String mID;
    private String mGID;
    private String mFID;
    private String mFGID;

    /**
     * Most recently started loader thread; the progress dialog's cancel listener interrupts it.
     */
    private Thread mThread = null;
    private InputMethodManager mIme = null;
    private ProgressDialog mProgDlg = null;
    private WNHttpPost mHttpPost;

    /**
     * Result state shared by both loaders and the short URL callback; each operation resets mRet
     * and mErrMsg before it starts, and a UI runnable reads them afterwards.
     */
    private String mAccessKey = null;
    private boolean mRet = false;
    private String mErrMsg = null;
    /**
     * Link appended to the invite SMS; the server's shorturl replaces it unless the server sends
     * the literal text "null".
     */
    private String mShortURL = "http://m.photoapp.example";
    /**
     * Parameter map reused for every publish request; getShortURL clears it before filling it.
     */
    private HashMap<String, String> mPostParam = new HashMap<String, String>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friend_invite_contacts);
        mHttpPost = new WNHttpPost(this);

        mLayTitle = (LinearLayout)findViewById(R.id.title_layout);
        mLayTitle.setVisibility(View.VISIBLE);

        mTxtTitle = (TextView)findViewById(R.id.title);
        mTxtTitle.setText(R.string.group_invite_contacts);

        mBtnBack = (Button)findViewById(R.id.btnBack);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(OnButtonClick);

        mListArticle = (ListView)findViewById(R.id.lstBoard);
        mListArticle.setOnItemClickListener(OnItemClick);
        mListArticle.setScrollingCacheEnabled(true);

        mEdtSearch = (EditText)findViewById(R.id.edtSearch);

        mBtnSearch = (Button)findViewById(R.id.btnSearch);
        mBtnSearch.setOnClickListener(OnButtonClick);

        mCurrentMode = MODE_LIST_ALL;

        mArticle = new ArrayList<Article>();
        mAdapter = new ArticleAdapter(this ,R.layout.friend_invite_contacts_cell , mArticle);
        mListArticle.setAdapter(mAdapter);

        // The stored key has the form "id,key", so splitting on the comma gives the user id at
        // index 0 and the access key at index 1; for example "u42,abc" gives mID "u42" and
        // mAccessKey "abc". When no key is stored, the login screen is started and no contacts are
        // loaded.
        String sKey = WNUtility.getAccessKey(this);

        if (sKey == null) {
            Intent login = new Intent(this, Login.class);
            startActivity(login);
        } else {
            String[] aUI = sKey.split(",");

            mID = aUI[0];
            mAccessKey = aUI[1];
            mIme = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            // The progress dialog is shown before the worker starts, and the worker's final UI
            // runnable dismisses it.
            startProgressbar();
            getContactsList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopProgressbar();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finish() is called explicitly so the slide-out
        // animation can be applied right after it.
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }

    private View.OnClickListener OnButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnBack:
                    onBackPressed();
                    break;

                case R.id.btnSearch:
                    String sKey = mEdtSearch.getText().toString();

                    // Empty search text only shows a toast and starts no thread, so the current
                    // list stays as it is.
                    if (sKey.length() < 1) {
                        String sErr = getString(R.string.err_no_input);
                        Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
                    } else {
                        startProgressbar();
                        mCurrentMode = MODE_SEARCH;
                        searchContacts();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            String sTel1 = mAdapter.getTel1(position);
            String sTel2 = mAdapter.getTel2(position);

            // A contact with only one number has sTel2 null, so it skips the chooser and the
            // invite goes straight to sTel1.
            if (sTel1 == null || sTel2 == null) {
                startProgressbar();
                getShortURL(sTel1);
            } else {
                mTel1 = sTel1;
                mTel2 = sTel2;

                selectNumber(sTel1, sTel2);
            }
        }
    };

    /**
     * Loads every contact on a daemon worker thread, sorted by display name with localized
     * collation. For each contact flagged with a phone number, a second query reads its Phone rows
     * and keeps the first and, if present, the second number. Columns are read by projection
     * index: 1 is PHOTO_ID, 2 is DISPLAY_NAME and 3 is HAS_PHONE_NUMBER.
     */
    private void getContactsList() {
        mRet = false;
        mErrMsg = null;

        Thread thd = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor contacts = null;
                try {
                    final Uri people = ContactsContract.Contacts.CONTENT_URI;
                    final String[] projection = new String[] {
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                    };
                    final String[] selectionArgs = null;
                    final String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                    contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);

                    contacts.moveToFirst();

                    // mArticle backs the adapter, so it is changed only on the UI thread. Because
                    // this clear is posted before any add from the same thread, it runs first and
                    // removes rows from an earlier load.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mArticle.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    if (contacts.moveToFirst()) {
                        final int nID = contacts.getColumnIndex(ContactsContract.Contacts._ID);

                        do {
                            // This is the cancel point: once the thread is interrupted, the loop
                            // stops and the rows posted so far remain in the list.
                            if (mThread.interrupted()) break;

                            int id = contacts.getInt(nID);
                            String phoneChk = contacts.getString(3);

                            // HAS_PHONE_NUMBER is read as a string; only "1" counts, so contacts
                            // without numbers never reach the per-contact Phone query.
                            if (phoneChk.equals("1")) {
                                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                           null,
                                                                           ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                                                           null, null);
                                // A contact flagged as having a phone but returning no Phone rows
                                // is skipped without adding a row.
                                if (!phones.moveToFirst()) {
                                    phones.close();
                                    continue;
                                }

                                String sTel1 = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                String sTel2 = null;
                                if (phones.moveToNext()) {
                                    sTel2 = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                }
                                phones.close();

                                final String sPic = contacts.getString(1);
                                final String sName = contacts.getString(2);
                                final Article item = new Article(sPic, sName, sTel1, sTel2);

                                // Each row is posted on its own, so the list fills while the
                                // cursor is still being walked.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mArticle.add(item);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } while (contacts.moveToNext());

                        contacts.close();
                        // mRet becomes true only after the walk finishes; a provider with no
                        // contacts at all instead sets the err_no_contacts message.
                        mRet = true;
                    } else {
                        mErrMsg = getString(R.string.err_no_contacts);
                    }
                } catch (Exception ex) {
                    // The exception's text becomes the toast message shown by the final UI
                    // runnable.
                    mErrMsg = ex.toString();
                } finally {
                    if (contacts != null) {
                        contacts.close();
                    }
                }

                // Final UI step for every outcome: it refreshes the list, dismisses the progress
                // dialog and hides the keyboard, then shows a toast when mRet is false, falling
                // back to global_occur_error if no message was set.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        stopProgressbar();
                        mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);

                        if (mRet == false) {
                            if (mErrMsg == null) {
                                mErrMsg = getString(R.string.global_occur_error);
                            }

                            Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        mThread = thd;
        thd.setDaemon(true);
        thd.start();
    }

    /**
     * Same walk as getContactsList, but it keeps only contacts whose display name contains the
     * search text. The text is read from the edit box on the worker thread when the walk begins.
     */
    private void searchContacts() {
        mRet = false;
        mErrMsg = null;

        Thread thd = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor contacts = null;
                try {
                    final Uri people = ContactsContract.Contacts.CONTENT_URI;
                    final String[] projection = new String[] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.PHOTO_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER
                    };
                    final String[] selectionArgs = null;
                    final String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                    contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);

                    contacts.moveToFirst();
                    String sKey = mEdtSearch.getText().toString();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mArticle.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    if (contacts.moveToFirst()) {
                        final int nID = contacts.getColumnIndex(ContactsContract.Contacts._ID);

                        do {
                            if (mThread.interrupted()) break;

                            int id = contacts.getInt(nID);
                            String phoneChk = contacts.getString(3);
                            String sName = contacts.getString(2);

                            // contains is case-sensitive and matches any substring: "Kim" matches
                            // "Kim Lee" and "Lee Kim" but not "kim lee".
                            if (phoneChk.equals("1") && sName.contains(sKey)) {
                                Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                           null,
                                                                           ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                                                                           null, null);
                                if (!phones.moveToFirst()) {
                                    phones.close();
                                    continue;
                                }

                                // "data1" is the column name behind Phone.NUMBER, so this reads
                                // the same value as the full list does.
                                String sTel1 = phones.getString(phones.getColumnIndex("data1"));
                                String sTel2 = null;
                                if (phones.moveToNext()) {
                                    sTel2 = phones.getString(phones.getColumnIndex("data1"));
                                }
                                phones.close();

                                final String sPic = contacts.getString(1);
                                final Article item = new Article(sPic, sName, sTel1, sTel2);

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mArticle.add(item);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } while (contacts.moveToNext());

                        contacts.close();
                        mRet = true;
                    } else {
                        mErrMsg = getString(R.string.err_no_contacts);
                    }
                } catch (Exception ex) {
                    mErrMsg = ex.toString();
                } finally {
                    if (contacts != null) {
                        contacts.close();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        stopProgressbar();
                        mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);

                        if (mRet == false) {
                            if (mErrMsg == null) {
                                mErrMsg = getString(R.string.global_occur_error);
                            }

                            Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        mThread = thd;
        thd.setDaemon(true);
        thd.start();
    }

    /**
     * which is the tapped item's index in the array built by selectNumber, so 0 sends to mTel1 and
     * 1 sends to mTel2.
     */
    private DialogInterface.OnClickListener onTelMenuClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case 0:
                    getShortURL(mTel1);
                    break;

                case 1:
                    getShortURL(mTel2);
                    break;

                default:
                    break;
            }

            // dialog의 객체는 dialog 인자를 통해서 얻는다.
            dialog.dismiss();
        }
    } ;

    /**
     * Shows both numbers as dialog items in the order Tel1, Tel2; that order is what lets
     * onTelMenuClick map the index back to mTel1 or mTel2.
     */
    private void selectNumber(String Tel1, String Tel2) {
        String[] dialog_number = {Tel1, Tel2};

        // Tel1과 Tel2를 알림창의 목록형태로 보여주고, 선택시 초대문자보내기를 수행한다.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.group_invite_select_tel));
        dialog.setItems(dialog_number, onTelMenuClick);
        dialog.show();
    }

    /**
     * Keeps at most one dialog open: a call made while one is showing does nothing. Cancelling it
     * interrupts the running loader and clears the reference, so the next call builds a new
     * dialog.
     */
    public void startProgressbar() {
        if (mProgDlg == null) {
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
    }

    /**
     * Safe to call repeatedly; after the first dismiss the reference is null and later calls do
     * nothing.
     */
    public void stopProgressbar() {
        if (mProgDlg != null) {
            mProgDlg.dismiss();
            mProgDlg = null;
        }
    }

    static class ViewHolder {
        ImageView img;
    }

    /**
     * One list row: the PHOTO_ID value as a string, the display name, and up to two numbers, with
     * Tel2 null when the contact has only one.
     */
    class Article {
        String Img;
        String Name;
        String Tel1;
        String Tel2;

        Article(String sImg, String sName, String sTel1, String sTel2) {
            Img = sImg;
            Name = sName;
            Tel1 = sTel1;
            Tel2 = sTel2;
        }
    }

    /**
     * Reads the activity's list directly rather than a copy, so rows added to mArticle appear
     * after notifyDataSetChanged.
     */
    class ArticleAdapter extends BaseAdapter {
        Context maincon;
        LayoutInflater Inflater;
        ArrayList<Article> arSrc;
        int layout;

        public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
            maincon = context;
            Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arSrc = aarSrc;
            layout = alayout;
        }

        public int getCount() {
            return arSrc.size();
        }

        /**
         * Returns the row's name rather than the Article; getItemId below simply uses the position
         * as the id.
         */
        public String getItem(int position) {
            return arSrc.get(position).Name;
        }

        public long getItemId(int position) {
            return position;
        }

        public String getName(int position) {
            return arSrc.get(position).Name;
        }

        public String getTel1(int position) {
            return arSrc.get(position).Tel1;
        }

        public String getTel2(int position) {
            return arSrc.get(position).Tel2;
        }

        /**
         * Reuses convertView when the list supplies one and inflates the cell layout only when it
         * is null. A null photo id shows the empty120_m placeholder, and a null number shows the
         * global_no_input text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = Inflater.inflate(layout, parent, false);
            }

            ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon);
            String sImg = arSrc.get(position).Img;

            if (sImg == null) {
                imgIcon.setImageResource(R.drawable.empty120_m);
            }

            TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
            txtName.setText(arSrc.get(position).Name);

            TextView txtTel1 = (TextView)convertView.findViewById(R.id.txtTel1);
            String sTel1 = arSrc.get(position).Tel1;

            if (sTel1 != null) {
                txtTel1.setText(sTel1);
            } else {
                txtTel1.setText(getString(R.string.global_no_input));
            }

            TextView txtTel2 = (TextView)convertView.findViewById(R.id.txtTel2);
            String sTel2 = arSrc.get(position).Tel2;

            if (sTel2 != null) {
                txtTel2.setText(sTel2);
            } else {
                txtTel2.setText(getString(R.string.global_no_input));
            }

            return convertView;
        }
    }

    /**
     * Starts the invite publish request: it registers the completion callback, stores the target
     * number in mTelNo, and posts iv_type "1" with the user id and access key. The invite outcome
     * is reported through onGetShortURLComplete, which sends the SMS.
     */
    private boolean getShortURL(String sTelNo) {
        mHttpPost.setOnLoadCompleteListener(onGetShortURLComplete);

        mRet = false;
        mErrMsg = null;
        mTelNo = sTelNo;

        mPostParam.clear();
        mPostParam.put("iv_type", "1");
        mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/invite/publish", mPostParam);

        return mRet;
    }

    /**
     * Number the pending invite is addressed to; the callback reads it when it builds the SMS
     * intent.
     */
    String mTelNo = null;

    /**
     * Handles the publish response. Transport success with code 0 sets mRet, and a nonzero code
     * sets the URL-decoded "msg" as the error. A transport failure uses the raw result text as the
     * error. A JSON parse error only prints a stack trace and leaves mRet false, so the generic
     * error toast appears.
     */
    WNHttpPost.OnLoadCompleted onGetShortURLComplete = new WNHttpPost.OnLoadCompleted() {
        @Override
        public void onResult(boolean bSuccess, String result) {
            if (bSuccess) {
                try {
                    JSONObject json = new JSONObject(result);
                    int nCode = json.getInt("code");

                    if (nCode == 0) {
                        mRet = true;
                        String sURL = json.getString("shorturl");

                        // shorturl이 "null"이면 mShortURL을 바꾸지 않는다
                        if (!sURL.equals("null")) {
                            mShortURL = URLDecoder.decode(sURL);
                        }
                    } else {
                        mErrMsg = URLDecoder.decode(json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mErrMsg = result;
            }

            // The progress dialog, toast and activity start are UI work, so this part is posted
            // with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressbar();

                    if (mRet == false) {

                        if (mErrMsg == null) {
                            mErrMsg = getString(R.string.global_occur_error);
                        }

                        Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // Opens the messaging app with the recipient in "address" and a body made
                        // of the invite text, a space and mShortURL.
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        String smsBody = getString(R.string.invite_sms_body) + " " + mShortURL;
                        sendIntent.putExtra("sms_body", smsBody);
                        sendIntent.putExtra("address", mTelNo);
                        sendIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(sendIntent);
                    }
                }
            });
        }
    };
}
