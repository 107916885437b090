/*
 * Lists the device contacts that have phone numbers, lets the user filter them by name, and on a
 * pick sends a publish request for the swap, then opens the SMS composer with an invite text and
 * the returned short link. onCreate reads the stored access key and starts getContactsList on a
 * worker thread, and searchContacts runs the same query with a name filter. Both workers hand each
 * Article to the UI thread with runOnUiThread, so the list behind ArticleAdapter changes only
 * there. mRet and mErrMsg are shared status fields: each operation resets them, and its final UI
 * step reads them. mThread keeps the latest worker so that cancelling the progress dialog can
 * interrupt it.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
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

public class FriendSwapContacts extends Activity {
	private TextView mTxtTitle;
	private LinearLayout mLayTitle;
	private Button mBtnBack;
	private Button mBtnSearch;
	private ListView mListArticle;
	private EditText mEdtSearch;
	private ArticleAdapter mAdapter;
	/**
	 * This is the same list object handed to the adapter, so clearing or adding here changes what
	 * the ListView shows; it is changed only inside runOnUiThread blocks.
	 */
	private ArrayList<Article> mArticle;
	private WNHttpPost mHttpPost;
	/**
	 * mID and mAccessKey come from the stored key; mTel1 and mTel2 hold a contact's two numbers
	 * between the row tap and the choice made in the number dialog.
	 */
	private String mGID, mID, mFID, mFGID, mTel1, mTel2;
	
	private final int MODE_LIST_ALL = 1;
	private final int MODE_SEARCH = 2;
	/**
	 * Set to MODE_LIST_ALL in onCreate and to MODE_SEARCH before each search.
	 */
	private int mCurrentMode = 0;

	private Thread mThread = null;
	private InputMethodManager mIme = null;
	private ProgressDialog mProgDlg = null;
	private String mAccessKey = null;
	/**
	 * Written by whichever operation is running and read in its closing UI step to choose between
	 * a toast and the next action.
	 */
	private boolean mRet = false;
	private String mErrMsg = null;
	/**
	 * Default link; it stays in use when the server answers with the text "null" for shorturl.
	 */
	private String mShortURL = "http://m.photoapp.example";
	private String mSwapID = null;
	
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_invite_contacts);
		
		/* Create WNHttpPost Instance */
		mHttpPost = new WNHttpPost(this);

		/* getting Swap ID */
		Intent i = getIntent();
		// Without the extra, mSwapID stays null and is still put into the publish parameters.
		if ( i.hasExtra("swap_id") ) mSwapID = i.getStringExtra("swap_id");
		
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
		mAdapter = new ArticleAdapter(this, R.layout.friend_invite_contacts_cell, mArticle);
		mListArticle.setAdapter(mAdapter);

		/* Getting AccessKey */
		String sKey = WNUtility.getAccessKey(this);
	  	// A missing key opens Login, but this screen stays open with an empty list and mIme left
	  	// null.
	  	if ( sKey == null ) {
    		Intent login = new Intent(this, Login.class);
    		startActivity(login);
	  	} else {
	  		// The key is split on a comma: "42,abc" gives mID "42" and mAccessKey "abc"; a key
	  		// with no comma fails at aUI[1].
	  		String aUI[] = sKey.split(",");
	  		mID = aUI[0];
	  		mAccessKey = aUI[1];
	  		
	  		// Needed by the closing step of each worker, which hides the keyboard.
	  		mIme = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	  		
	  		// The dialog is shown before the thread starts, so cancelling it can interrupt the
	  		// worker.
	  		startProgressbar();
	  		getContactsList();
	  	}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here stops the dialog from outliving the visible screen; the worker thread
		// keeps running.
		stopProgressbar();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	/**
	 * Fills the list with every contact that has at least one phone row, keeping up to two numbers
	 * each, in localized name order.
	 */
	private void getContactsList() {
		mRet = false;
		mErrMsg = null;

	    Thread thd = new Thread(new Runnable() {
			public void run()
			{
				try {
					Uri people = Contacts.CONTENT_URI;
					String[] projection = {
						Contacts._ID,
			  			Contacts.PHOTO_ID,
			  			Contacts.DISPLAY_NAME,
			  			Contacts.HAS_PHONE_NUMBER
					};
					String[] selectionArgs = null;
					String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
					Cursor contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);
					contacts.moveToFirst();

					try {
					/* Clear ArrayList */
					runOnUiThread(new Runnable() {
						public void run() {
							mArticle.clear();
							mAdapter.notifyDataSetChanged();
						}
					});

					if ( contacts.moveToFirst() ) {
						int nID = contacts.getColumnIndex(Contacts._ID);
						
						do {
							// interrupted() also clears the flag; after a cancel the loop stops
							// early and mRet is still set true, so no error toast appears.
							if ( Thread.interrupted() ) break;
							int id = contacts.getInt(nID);
							// Index 3 is HAS_PHONE_NUMBER by the projection order, and "1" marks a
							// contact with numbers.
							String phoneChk = contacts.getString(3);
							if ( phoneChk.equals("1") ) {
								Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, "contact_id = " + id, null, null);
								// A contact with no phone rows is skipped; continue in a do-while
								// jumps to the moveToNext condition.
								if ( !phones.moveToFirst() ) { phones.close(); continue; }
								String sTel1, sTel2 = null;
								try {
									sTel1 = phones.getString(phones.getColumnIndex(Phone.NUMBER));
									// Only the first two phone rows are kept; with a single number
									// sTel2 stays null.
									if ( phones.moveToNext() ) sTel2 = phones.getString(phones.getColumnIndex(Phone.NUMBER));
								} finally {
									phones.close();
								}
								// Index 1 is PHOTO_ID and 2 is DISPLAY_NAME; a missing photo gives
								// null, which the adapter shows as a placeholder.
								String sPic = contacts.getString(1);
								String sName = contacts.getString(2);
								
								final Article item = new Article(sPic, sName, sTel1, sTel2);
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						} while ( contacts.moveToNext() );
						
						mRet = true;
					} else {
						// An empty contacts table is reported as an error rather than as an empty
						// list.
						mErrMsg = getString(R.string.err_no_contacts);
					}
					} finally {
						contacts.close();
					}
					
				} catch (Exception e) {
					// Any failure, such as a null cursor, becomes the toast text through
					// e.toString().
					mErrMsg = e.toString();
				}
		    	
		    	runOnUiThread(new Runnable() {
					public void run() {
						/* Notify to Adapter */
						mAdapter.notifyDataSetChanged();

						stopProgressbar();
						mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
						
						// When nothing set mErrMsg (for example mRet false with no message), the
						// generic error string is shown instead.
						if ( mRet == false ) {
							if ( mErrMsg == null ) mErrMsg =  getString(R.string.global_occur_error);
							Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	    
	    // Only the newest worker is kept, so a cancel interrupts this thread and not any earlier
	    // one.
	    mThread = thd;
	    // A daemon thread does not keep the process alive on its own.
	    thd.setDaemon(true);
	    thd.start();
	}

	/**
	 * Same flow as getContactsList, except that only contacts whose display name contains the
	 * search text are added.
	 */
	private void searchContacts() {
		mRet = false;
		mErrMsg = null;

	    Thread thd = new Thread(new Runnable() {
			public void run()
			{
				try {
					Uri people = Contacts.CONTENT_URI;
					String[] projection = {
						Contacts._ID,
			  			Contacts.PHOTO_ID,
			  			Contacts.DISPLAY_NAME,
			  			Contacts.HAS_PHONE_NUMBER
					};
					String[] selectionArgs = null;
					String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
					Cursor contacts = getContentResolver().query(people, projection, null, selectionArgs, sortOrder);
					contacts.moveToFirst();
					
					try {
					// Read once, so text typed after the search starts has no effect on this run.
					final String sKey = mEdtSearch.getText().toString();

					/* Clear ArrayList */
					runOnUiThread(new Runnable() {
						public void run() {
							mArticle.clear();
							mAdapter.notifyDataSetChanged();
						}
					});

					if ( contacts.moveToFirst() ) {
						int nID = contacts.getColumnIndex(Contacts._ID);
						
						do {
							if ( Thread.interrupted() ) break;
							int id = contacts.getInt(nID);
							String phoneChk = contacts.getString(3);
							String sName = contacts.getString(2); 
							// Case-sensitive substring match: "Ann" matches "Ann Lee" but not "ann
							// lee".
							if ( phoneChk.equals("1") && sName.contains(sKey) ) {
								Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, "contact_id = " + id, null, null);
								if ( !phones.moveToFirst() ) { phones.close(); continue; }
								String sTel1 = phones.getString(phones.getColumnIndex(Phone.NUMBER));
								String sTel2 = null;
								if ( phones.moveToNext() ) sTel2 = phones.getString(phones.getColumnIndex(Phone.NUMBER));
								phones.close();
								String sPic = contacts.getString(1);
								
								final Article item = new Article(sPic, sName, sTel1, sTel2);
								runOnUiThread(new Runnable() {
									public void run() {
										mArticle.add(item);
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						} while ( contacts.moveToNext() );
						
						mRet = true;
					} else {
						mErrMsg = getString(R.string.err_no_contacts);
					}
					} finally {
						contacts.close();
					}
					
				} catch (Exception e) {
					mErrMsg = e.toString();
				}
		    	
		    	runOnUiThread(new Runnable() {
					public void run() {
						/* Notify to Adapter */
						mAdapter.notifyDataSetChanged();

						stopProgressbar();
						mIme.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
						
						if ( mRet == false ) {
							if ( mErrMsg == null ) mErrMsg =  getString(R.string.global_occur_error);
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
	 * The tapped index goes to onTelMenuClick, which maps 0 to mTel1 and 1 to mTel2; callers must
	 * set those fields first.
	 */
	private void selectNumber(String Tel1, String Tel2)
	{
		final String dialog_number[] = new String[2]; 
		dialog_number[0] = Tel1;
		dialog_number[1] = Tel2;
		
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(this.getString(R.string.group_invite_select_tel));
        dialog.setItems(dialog_number, onTelMenuClick);
		dialog.show();
	}

	/**
	 * Shows at most one dialog; a call while one is showing does nothing.
	 */
	public void startProgressbar() {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(this.getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if ( mThread != null ) {
						if ( mThread.isAlive() ) mThread.interrupt();
					}
					// Cleared so that the next startProgressbar builds a new dialog and
					// stopProgressbar does not dismiss a cancelled one.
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

	private View.OnClickListener OnButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch ( v.getId() ) {
				case R.id.btnBack:
					onBackPressed();
					break;
				// Empty text is rejected with a toast before any dialog or thread starts.
				case R.id.btnSearch:
				{
					String sKey = mEdtSearch.getText().toString();
					if( sKey.length() < 1 ) {
		    			String sErr = getString(R.string.err_no_input);
		    			Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_SHORT).show();
		    			return;
					}
	
					startProgressbar();
					mCurrentMode = MODE_SEARCH;
					searchContacts();
					break;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			String sTel1 = mAdapter.getTel1(position);
			String sTel2 = mAdapter.getTel2(position);
			
			// When either number is missing, no chooser appears and sTel1 is used directly; for a
			// one-number contact sTel2 is null, so the invite goes to sTel1.
			if ( sTel1 == null || sTel2 == null ) {
				startProgressbar();
				getShortURL(sTel1);
			} else {
				// Stored because the dialog callback receives only the tapped index.
				mTel1 = sTel1;
				mTel2 = sTel2;
				selectNumber(sTel1, sTel2);
			}
		}
	};
	
	private DialogInterface.OnClickListener onTelMenuClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch ( which ) {
				case 0:
				{
					getShortURL(mTel1);
					break;
				}
				case 1:
				{
					getShortURL(mTel2);
					break;
				}
			}
			
			// Dismisses the chooser after the request has been started.
			dialog.dismiss();
		}
	};
	
	/**
	 * One list row: display name, photo id as text, and up to two phone numbers.
	 */
	class Article {
		String Name;
		String Img;
		String Tel1;
		String Tel2;

		Article(String sImg, String sName, String sTel1, String sTel2) {
			Img = sImg;
			Name = sName;
			Tel1 = sTel1;
			Tel2 = sTel2;
		}
	}

	static class ViewHolder {
		ImageView img;
	}	

	/**
	 * Reads directly from the activity's shared Article list; getItem returns the name and the
	 * item id is the position.
	 */
	class ArticleAdapter extends BaseAdapter {
		Context mainContext;
		LayoutInflater Inflater;
		ArrayList<Article> arSrc;
		int layout;

		public ArticleAdapter(Context context, int alayout, ArrayList<Article> aarSrc) {
			mainContext = context;
			Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			arSrc = aarSrc;
			layout = alayout;
		}

		public int getCount() {
			return arSrc.size();
		}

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

		public View getView(int position, View convertView, ViewGroup parent) {
		  	// A recycled row view is reused as is; only a missing one is inflated.
		  	if (convertView == null) {
			  	convertView = Inflater.inflate(layout, parent, false);
		  	}
		  	
		  	ImageView imgIcon = (ImageView)convertView.findViewById(R.id.imgIcon); 
			String sImg = arSrc.get(position).Img;
			// With no photo id the placeholder is set; a non-null id sets no image here.
			if ( sImg == null ) {
				imgIcon.setImageResource(R.drawable.empty120_m);
			}

			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			txtName.setText(arSrc.get(position).Name);
			
			TextView txtTel1 = (TextView)convertView.findViewById(R.id.txtTel1);
			String sTel1 = arSrc.get(position).Tel1;
			// A missing number shows the "no input" string, which also replaces text left in a
			// recycled row.
			if ( sTel1 != null ) txtTel1.setText(sTel1);
			else txtTel1.setText(getString(R.string.global_no_input));
			
			TextView txtTel2 = (TextView)convertView.findViewById(R.id.txtTel2);
			String sTel2 = arSrc.get(position).Tel2;
			if ( sTel2 != null ) txtTel2.setText(sTel2);
			else txtTel2.setText(getString(R.string.global_no_input));

			return convertView;
		}
	}
	
	/**
	 * Records the target number for the SMS step, resets the status fields and posts the swap
	 * publish request; the outcome arrives in onGetShortURLComplete.
	 */
	private boolean getShortURL(String sTelNo) {
		mHttpPost.setOnLoadCompleteListener(onGetShortURLComplete);
		mRet = false;
		mErrMsg = null;
		mTelNo = sTelNo;
		
		/* reset post paramter */
		mPostParam.clear();
		mPostParam.put("swap_type", "1");
		mPostParam.put("swap_id", mSwapID);

		mHttpPost.connect(mID, mAccessKey, "https://api.photoapp.example/swapped/publish", mPostParam);
		
		return mRet;
	}
	
	/**
	 * A code of 0 counts as success and may replace the default short link; any other code yields
	 * the server's decoded msg, and a JSON parse failure leaves mRet false so the generic error is
	 * shown.
	 */
	WNHttpPost.OnLoadCompleted onGetShortURLComplete = new WNHttpPost.OnLoadCompleted() {
		public void onResult(boolean bSuccess, String result){

			if ( bSuccess == true ) {
				try {
					JSONObject json = new JSONObject(result);
					int nCode = json.getInt("code");
					if ( nCode == 0 ) {
						mRet = true;
						
				    	String sURL = json.getString("shorturl");
				    	if ( !sURL.equals("null") ) mShortURL = URLDecoder.decode(sURL);
					} else {
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			} else {
				mErrMsg = result;
			}
			
			// The dialog, toast and SMS intent are handled on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					stopProgressbar();
					if ( mRet == false ) {
						if ( mErrMsg == null ) mErrMsg =  getString(R.string.global_occur_error);
						Toast.makeText(getApplicationContext(), mErrMsg, Toast.LENGTH_SHORT).show();
					} else {
						// For example, the body becomes the invite text, a space and the short
						// link, and the address is the number chosen earlier.
						Intent sendIntent = new Intent("android.intent.action.VIEW");  
						String smsBody = getString(R.string.swap_invite_sms_body) + " " + mShortURL;
						sendIntent.putExtra("sms_body", smsBody);
						sendIntent.putExtra("address", mTelNo);
						sendIntent.setType("vnd.android-dir/mms-sms");
						startActivity(sendIntent);
					}
				}
			});
		}
	};

	/**
	 * Set by getShortURL and read only when the SMS intent is built.
	 */
	String mTelNo = null;
}
