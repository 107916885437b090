/*
 * Shows the user's chat channels in a list backed by a local database cursor, refreshing it from a
 * remote channel-list request and from broadcast messages. onCreateView reads the stored access
 * key and opens the channel database. It then starts a fetch and binds a SimpleCursorAdapter, and
 * each successful fetch inserts rows and requeries the cursor so the list redraws. While the
 * fragment is resumed, a receiver for pushed messages bumps a known channel's badge or fetches an
 * unknown one. Tapping a row opens that chat, and a picked gallery or camera image goes through a
 * square crop before its path is passed to a writer screen.
 */
package com.jaldarix.selfiex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jaldarix.selfiex.helper.ChannelsDbAdapter;
import com.jaldarix.selfiex.helper.DateUtil;
import com.jaldarix.selfiex.helper.DiskFileCache;
import com.jaldarix.selfiex.helper.StringUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieTalkList extends Fragment
{
	static final String TAG = "Selfie-Talk-List";
	/**
	 * Gates the cursor and database cleanup in onDestroy and the requery in
	 * notifyDataAdapterChanged; with false, both are skipped.
	 */
	static final boolean USE_DB = true;
	private LinearLayout mLayTitle;
	private TextView mTxtGuide;
	private TextView mTxtTitle;
	private ListView mListArticle;
	private SimpleCursorAdapter dataAdapter;
	private DiskFileCache imageDownloaderRounded;
	/**
	 * Filled from the two halves of the stored access key and sent with every channel-list
	 * request.
	 */
	private String mID;
	private String mAccessKey;
	/**
	 * Side length for each row's avatar, taken from WNUtility.DPFromPixel for 62; the same value
	 * is used for width and height.
	 */
	private int mIVWidth;
	private int mIVHeight;
	private ChannelsDbAdapter mDbHelper;

	/**
	 * Request codes routed through onActivityResult; gallery and camera results both lead to a
	 * crop, whose result comes back as CROP_FROM_CAMERA.
	 */
	private final int PHOTO_FROM_CAMERA = 11;
	private final int PHOTO_FROM_GALLERY = 12;
	private final int CROP_FROM_CAMERA = 15;

	private WNImageDownloaderRounded  mImgDownloaderRounded = new WNImageDownloaderRounded();
	
	private Context mContext = null;
	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;
	/**
	 * Image being cropped; after a gallery pick it points to the copy made at
	 * WNUtility.createSaveCropFile, and the crop writes its output back to this same URI.
	 */
	private Uri mPhotoUri = null;

	/**
	 * Pull-to-refresh calls readChatList, and the fetch callback clears the refreshing spinner.
	 */
	SwipeRefreshLayout mPullRefreshScrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.selfietalklist, container, false);

		// Initialize a Tracker.
		Tracker t = ((ApplicationController)getActivity().getApplication()).getTracker(
				ApplicationController.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("SelfieTalk List");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();
		getActivity().getIntent();
			
		// With no stored key, the chat context is cleared and the Login screen is started.
		String sKey = WNUtility.getAccessKey(getActivity());
		if (sKey == null)
		{
			WNUtility.CHAT_CONTEXT = null;
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
		}
		
		imageDownloaderRounded = new DiskFileCache(getActivity());

		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);
				
		try {
			// Opened once here and closed in onDestroy; the list cursor and every channel insert
			// or update go through this adapter.
			mDbHelper = new ChannelsDbAdapter(getActivity()).open();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		WNUtility.CHAT_CONTEXT = getActivity();
		// access key is stored as "id,key"
		String[] aUI = sKey.split(",");			
		// Splitting "42,abc" gives mID "42" and mAccessKey "abc".
		mID = aUI[0];
		mAccessKey = aUI[1];

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		mIVWidth = WNUtility.DPFromPixel(mContext, 62);
		mIVHeight = WNUtility.DPFromPixel(mContext, 62);

		mLayTitle = (LinearLayout)view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtGuide = (TextView)view.findViewById(R.id.txtGuide);
		// Stays hidden until a fetch finishes with an empty adapter.
		mTxtGuide.setVisibility(View.GONE);
		
		mTxtTitle = (TextView)view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.selfietalk_title);
		
		mListArticle = (ListView)view.findViewById(R.id.lstBoard);
		
		mPullRefreshScrollView = (SwipeRefreshLayout)view.findViewById(R.id.main_scroll);
		mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
			{
				readChatList();
			}
		});

		// The fetch completes asynchronously, so the adapter built next shows the rows already in
		// the database and is requeried when the response arrives.
		readChatList();

		displayListviewChannels();
		
		return view;
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	     
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	    
		stopProgressbar();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("main.onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		super.onActivityResult(requestCode, resultCode, data);
		mPref.edit();
		
		switch (requestCode)
		{
			// A gallery pick is resolved to a file path and copied into a new crop file, so the
			// crop edits the copy and not the chosen image.
			case PHOTO_FROM_GALLERY:
				if (data != null)
				{	

					mPhotoUri = data.getData();
					
					File original_file = getImageFile(mPhotoUri);
					mPhotoUri = WNUtility.createSaveCropFile();
					File cpoy_file = new File(mPhotoUri.getPath());

					
					WNUtility.copyFile(original_file, cpoy_file);

				}
				// falls through to crop the copied image

			case PHOTO_FROM_CAMERA:
				
				// When mPhotoUri is null, only an error toast is shown and no crop starts.
				if(mPhotoUri == null)
				{
				
				Toast.makeText(getActivity(), getString(R.string.err_invalid_image_file), Toast.LENGTH_SHORT).show();
				
				}else 
				{
					// The extras ask for a 1:1 aspect and a 300 by 300 output, written to the same
					// URI the crop reads from.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mPhotoUri, "image/*");
					intent.putExtra("output", mPhotoUri);
					intent.putExtra("outputX", 300);
					intent.putExtra("outputY", 300);
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
		
					startActivityForResult(intent, CROP_FROM_CAMERA);
					
				}
				break;
				
			case CROP_FROM_CAMERA:
				
				// Only the cropped file's path is passed to SelfieWrite; the decoded bitmap is
				// just logged.
				String photo_path = mPhotoUri.getPath();
				
				Bitmap photo = BitmapFactory.decodeFile(photo_path);
	
	
				WNUtility.log("path : " + photo_path);
				WNUtility.log("photo : " + photo);

				Intent it = new Intent(mContext, SelfieWrite.class);

				it.putExtra("crop_path", photo_path );

				startActivity(it);

			break;
		
		}
	}
	
	/**
	 * Returns the file for the DATA column of the first row of a MediaStore query on uri, sorted
	 * newest-modified first. With a null uri the whole external images table is queried, so the
	 * most recently modified image is returned. With no rows, the result is null.
	 */
	private File getImageFile(Uri uri)
	{
		File file = null;
		
		String[] projection =
		{	MediaStore.Images.Media.DATA
		};
		
		Uri images = uri;
		
		if (uri == null)
		{
			images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor mCursor = getActivity().getContentResolver().query(images, projection, null, null, android.provider.MediaStore.Images.Media.DATE_MODIFIED +" desc");
		
		if (mCursor != null && mCursor.getCount() >= 1)
		{
			int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mCursor.moveToFirst();
			String path = mCursor.getString(column_index);
	
			if (mCursor!=null)
				mCursor.close();
				
			file = new File(path);
		}

		return file;
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		if (USE_DB)
		{
			// The adapter's cursor is closed before the database helper, since the cursor reads
			// from that database.
			if (dataAdapter != null)
			{
				getActivity().stopManagingCursor(dataAdapter.getCursor());
				dataAdapter.getCursor().close();
				dataAdapter = null;
			}
			if (mDbHelper != null)
				mDbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Registered again in onResume, so the receiver only runs while the fragment is resumed.
		getActivity().unregisterReceiver(mMessageReceiver);
		stopProgressbar();
	}

	@Override
	public void onResume()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaldarix.selfiex.SelfieTalkList");
		getActivity().registerReceiver(mMessageReceiver, filter);
		final SharedPreferences.Editor editer = mPref.edit();
		// The b_chat_msg_update flag is cleared before the refetch, so one set flag triggers
		// exactly one refetch.
		if (mPref.getBoolean("b_chat_msg_update", false))
		{
			editer.putBoolean("b_chat_msg_update", false);
			editer.commit();
			readChatList();
		}

		// Builds a new adapter only when none exists; otherwise the existing cursor is requeried.
		if (dataAdapter == null)
			displayListviewChannels();
		else
			notifyDataAdapterChanged();

		Log.i(TAG, "onResume");
		
		super.onResume();
	}

	/**
	 * Requeries the cursor and redraws on the UI thread, so network and broadcast callbacks can
	 * call it; once the fragment is detached it does nothing.
	 */
	private void notifyDataAdapterChanged()
	{
		if (USE_DB && getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					CursorAdapter adapter = dataAdapter;
					adapter.getCursor().requery();
					adapter.notifyDataSetChanged(); 
				}
			});
		}
	}

	/**
	 * Maps each column in from, by position, to the view id in to; the binder below decides how
	 * each value is shown.
	 */
	private void displayListviewChannels()
	{
		Log.i(TAG, "displayListviewChannels");
		String[] from;

		from = new String[]
		{ "user_photo",
				"badge",
				"user_first_name",
				"last_modify",
				"last_msg" };
		
		int[] to = new int[] { R.id.imgIcon,
				R.id.txtNew,
				R.id.txtNick,
				R.id.txtDate,
				R.id.txtLMsg };

		// A previous cursor is closed before the new adapter replaces it.
		if (dataAdapter != null)
			dataAdapter.getCursor().close();

		Cursor cursor = mDbHelper.fetchAllChannels(false);

		dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.selfietalklist_cell,
				cursor, from, to);

		dataAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				// An empty photo shows the placeholder; otherwise the URL is set as the view's tag
				// and the rounded downloader loads it. Either way the view is sized to mIVWidth by
				// mIVHeight.
				if (view.getId() == R.id.imgIcon)
				{
					String user_photo = StringUtil.unescape(cursor.getString(columnIndex));
					ImageView iv = ((ImageView) view);
					if (user_photo == null || user_photo.equals(""))
					{
						iv.setImageResource(R.drawable.empty140_m);
					}
					else
					{
						iv.setTag(user_photo);
						mImgDownloaderRounded.download(user_photo, iv);
					}
					iv.setLayoutParams(new LinearLayout.LayoutParams(mIVWidth, mIVHeight));					
				}
				else if (view.getId() == R.id.txtNew)
				{
					TextView badge = ((TextView)view);
					// A badge of 0 hides the view; a badge of 3 shows "3".
					badge.setVisibility(cursor.getInt(columnIndex) > 0 ? View.VISIBLE : View.GONE);
					badge.setText("" + cursor.getInt(columnIndex));
				}
				else if (view.getId() == R.id.txtLMsg)
				{
						String Msg = StringUtil.unescape(cursor.getString(columnIndex));
						((TextView) view).setText(Msg);
				}
				else if (view.getId() == R.id.txtNick)
				{
					// Joins the first-name column with the column right after it in the cursor, so
					// "first" and "last" give "first last"; this relies on the column order
					// fetchAllChannels returns.
					String user_name = StringUtil.unescape(cursor.getString(columnIndex)) + " " + StringUtil.unescape(cursor.getString(columnIndex+1));
					((TextView) view).setText(user_name);
				}
				else if (view.getId() == R.id.txtDate)
				{
					// Reads the timeStamp column by name instead of the mapped last_modify column,
					// and formats it as milliseconds.
					Long timeStamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
					((TextView) view).setText(DateUtil.NewUnixTimeMillis2DateTimeFormat(timeStamp));
				}
				// Returning true for every view stops the adapter's default binding, so a mapped
				// view not handled above is left as it is.
				return true;
			}
		});

		mListArticle.setAdapter(dataAdapter);
		mListArticle.setOnItemClickListener(OnItemClick);
	}

	private void readChatList()
	{
		HashMap<String, String> param = new HashMap<String, String>();
		// An empty map fetches the full channel list; the receiver passes a chat_id when a message
		// arrives for a channel missing from the database.
		readChatList(param);
	}
	
	private void readChatList(HashMap<String, String> param)
	{
		// Shows the shared spinner, then posts the credentials and param to the channel-list
		// endpoint and handles the reply in the listener.
		startProgressbar();
		WNHttpPost api = new WNHttpPost(getActivity());
		api.connect(mID, mAccessKey, "https://api.chatservice.example/chat/channels", param);
		api.setOnLoadCompleteListener(new WNHttpPost.OnLoadCompleted() {

			@Override
			public void onResult(boolean bSuccess, String result) 
			{
				// msg starts as the raw result, so a failed request toasts whatever text came
				// back; on success it becomes the server's msg field.
				String msg = result;
				if (bSuccess)
				{
					try
					{
						JSONObject json = StringUtil.parserJSONObject(result);
						int nCode = json.getInt("code");
						msg = json.getString("msg");
						// Only code 0 writes the JSON into the database, and the list is requeried
						// only when insert returns true.
						if (nCode == 0)
						{
							if (mDbHelper.insert(json))
								notifyDataAdapterChanged();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						msg = mContext.getString(R.string.global_occur_error);
					}
				}
				final String err = msg;

				// A response that arrives after the fragment is detached is dropped before any
				// view is touched.
				if (getActivity() == null) 
					return;

				getActivity().runOnUiThread(new Runnable()
				{
					public void run() 
					{
						stopProgressbar();
						mPullRefreshScrollView.setRefreshing(false); 
						// The guide text appears only when the cursor has no rows after this
						// fetch.
						if (dataAdapter.isEmpty()) mTxtGuide.setVisibility(View.VISIBLE);
						else mTxtGuide.setVisibility(View.GONE); 

						if (err != null && !err.equals(""))
							Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});		
	}

    private View.OnClickListener onButtonClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			}
		}
    };
	    
	/**
	 * Shows at most one spinner: a call while one is showing does nothing. Cancelling it
	 * interrupts mThread if it is alive and clears mProgDlg, so a later call can show a new one.
	 */
	public void startProgressbar()
	{
		if (mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(getActivity(), R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
				
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mThread != null && mThread.isAlive())
					{
						mThread.interrupt();
					}
					mProgDlg = null; 
				}
			});			
			mProgDlg.show();
		}
	}
	
	public void stopProgressbar()
	{
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}
	
    /**
     * Handles pushed JSON carrying a channel id under "c". A known channel gets its badge
     * incremented and its timeStamp set to now, while an unknown one triggers a fetch for that
     * chat_id.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final SharedPreferences.Editor editer = mPref.edit();
			WNUtility.log("test11");
			String message = intent.getStringExtra("message");
			try
			{
				JSONObject json = new JSONObject(message);
				if (json.has("c"))
				{
					// An empty Bundle means the channel is not in the local database.
					Bundle info = mDbHelper.getChannelInfor(json.getString("c"));
					if (!info.isEmpty())
					{
						// Clears new_hotline or new_safechat, depending on the channel's b_hotline
						// value.
						if (info.getBoolean("b_hotline", false))
						{
							editer.putBoolean("new_hotline", false);
						}
						else
						{
							editer.putBoolean("new_safechat", false);
						}
						ContentValues values = new ContentValues();
						// A stored badge of 2 becomes 3.
						values.put("badge", info.getInt("badge") + 1);
						values.put("timeStamp", System.currentTimeMillis());
						// reload the whole list when no channel row was updated
						if (1 > mDbHelper.update("Channels", values, "chat_id=" + DatabaseUtils.sqlEscapeString(json.getString("c"))) )
							readChatList();
						else
							notifyDataAdapterChanged();
					}
					else
					{
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("chat_id", json.getString("c"));
						readChatList(param);
					}
				}
			}
			catch (JSONException e)
			{
				Log.d(TAG, "Got message: " + message);
				e.printStackTrace();
			}
			
			// Committed even when parsing failed, in which case the editor holds no changes.
			editer.commit();	
		}
	};
	
	private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener()
	{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
			// The clicked position indexes the adapter's cursor directly, and chat_id is read by
			// name from that row.
			Cursor cursor = dataAdapter.getCursor();
			cursor.moveToPosition(position);
        	
			String chat_id = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
			Intent intent = new Intent(mContext, SelfieTalk.class);
			intent.putExtra("chat_id", chat_id);
			startActivity(intent);
			// Called right after startActivity, so the chat screen slides in from the right while
			// this one holds.
			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
	};
}
