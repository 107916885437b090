/*
 * Shows the premium-services screen, whose rows open purchase activities, and runs a free-share
 * reward flow. After a login check it posts to free_purchase_check. The returned review_check and
 * share_days decide what the share and review rows do. A share with a negative day count downloads
 * a promo image, offers a share menu, sends an intent, then reports the share through
 * free_purchase_share with gubun "S". The review row reports gubun "R" and opens the store
 * listing. Both requests share mRet, mErrMsg and mPostParam, which each request resets before
 * connecting.
 */
package com.jaldarix.selfiex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to sit inside a BaseContainerFragment, since back navigation and fragment swaps cast
 * getParentFragment() to that type.
 */
public class PremiumService extends Fragment
{
	private Context mContext;

	private LinearLayout mLayTitle;
	private TextView mTxtTitle;
	private Button mBtnBack;

	/**
	 * Outcome of the latest server request; reset to false before each connect and set true only
	 * when the reply's code is 0.
	 */
	private boolean mRet = false;
	/**
	 * Text for the error toast; null makes the read callback fall back to the generic error
	 * string.
	 */
	private String mErrMsg;

	/**
	 * Both filled by splitting the stored access key on commas; every request sends them.
	 */
	private String mID;
	private String mAccessKey;

	/**
	 * Reused by both requests and cleared before each, so a stale gubun never leaks into the read
	 * request.
	 */
	private HashMap<String, String> mPostParam = new HashMap<String, String>();
	private WNHttpPost mHttpPost;

	private ProgressDialog mProgDlg = null;
	private SharedPreferences mPref = null;
	private Thread mThread = null;

	/**
	 * Local path of the promo image, set inside the download task before the copy starts and read
	 * by the image share.
	 */
	private String mSharePath = null;

	/**
	 * Sent as gubun: "S" after a share, "R" after the review row; callers set it before posting.
	 */
	private String mGubun = "S";
	private String mReviewCheck = "N";
	private String mShareCheck = "N";
	/**
	 * Kept as the server's string; the share rows parse it as an int, so it must stay numeric. The
	 * default "0" leads to the days dialog, not the share menu.
	 */
	private String mShareDays = "0";

	/**
	 * Rows come in pairs, and both rows of a pair run the same click branch and change visibility
	 * together.
	 */
	private LinearLayout mLayVideoChat;
	private LinearLayout mLayVideoChat2;
	private LinearLayout mLayDisplay;
	private LinearLayout mLayDisplay2;
	private LinearLayout mLay24Share;
	private LinearLayout mLay24Share2;
	private LinearLayout mLay24Review;
	private LinearLayout mLay24Review2;
	private LinearLayout mLayPremium;
	private LinearLayout mLayPremium2;
	private LinearLayout mLayVip;
	private LinearLayout mLayVip2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.premium_service, container, false);

		com.google.android.gms.analytics.Tracker t = ((ApplicationController) getActivity().getApplication()).getTracker(ApplicationController.TrackerName.APP_TRACKER);
		t.setScreenName("Premium Service");
		t.send(new HitBuilders.AppViewBuilder().build());

		mContext = getActivity();

		mHttpPost = new WNHttpPost(getActivity());

		mPref = getActivity().getSharedPreferences("com.jaldarix.selfiex", 0);

		// access key
		String sKey = WNUtility.getAccessKey(getActivity());
		// Without a stored key the login screen starts and this fragment is popped; the view
		// returns before any row is bound, so no listener or request is set up.
		if (sKey == null)
		{
			// go to login
			Intent login = new Intent(mContext, Login.class);
			startActivity(login);
			((BaseContainerFragment) getParentFragment()).popFragment();
			return view;
		}

		// At least one comma is needed, or reading aUI[1] throws ArrayIndexOutOfBoundsException.
		String[] aUI = sKey.split(",");
		mID = aUI[0];
		mAccessKey = aUI[1];

		mLayTitle = (LinearLayout) view.findViewById(R.id.title_layout);
		mLayTitle.setVisibility(View.VISIBLE);

		mTxtTitle = (TextView) view.findViewById(R.id.title);
		mTxtTitle.setText(R.string.premium_services);

		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(onButtonClick);


		mLayVideoChat = (LinearLayout) view.findViewById(R.id.layVideoChat);          mLayVideoChat.setOnClickListener(onButtonClick);
		mLayVideoChat2 = (LinearLayout) view.findViewById(R.id.layVideoChat2);        mLayVideoChat2.setOnClickListener(onButtonClick);
		mLayDisplay = (LinearLayout) view.findViewById(R.id.layDisplay);              mLayDisplay.setOnClickListener(onButtonClick);
		mLayDisplay2 = (LinearLayout) view.findViewById(R.id.layDisplay2);            mLayDisplay2.setOnClickListener(onButtonClick);
		mLay24Share = (LinearLayout) view.findViewById(R.id.lay24Share);              mLay24Share.setOnClickListener(onButtonClick);
		mLay24Share2 = (LinearLayout) view.findViewById(R.id.lay24Share2);            mLay24Share2.setOnClickListener(onButtonClick);
		mLay24Review = (LinearLayout) view.findViewById(R.id.lay24Review);            mLay24Review.setOnClickListener(onButtonClick);
		mLay24Review2 = (LinearLayout) view.findViewById(R.id.lay24Review2);          mLay24Review2.setOnClickListener(onButtonClick);
		mLayPremium = (LinearLayout) view.findViewById(R.id.layPremium);              mLayPremium.setOnClickListener(onButtonClick);
		mLayPremium2 = (LinearLayout) view.findViewById(R.id.layPremium2);            mLayPremium2.setOnClickListener(onButtonClick);
		mLayVip = (LinearLayout) view.findViewById(R.id.layVip);                      mLayVip.setOnClickListener(onButtonClick);
		mLayVip2 = (LinearLayout) view.findViewById(R.id.layVip2);                    mLayVip2.setOnClickListener(onButtonClick);

		// Until the reply arrives, the share and review fields keep their defaults, so an early
		// tap on the share row sees share_days "0".
		readArticle();

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics sees this screen's start and stop.
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btnBack:
				((BaseContainerFragment) getParentFragment()).popFragment();
				break;

			case R.id.layVideoChat:
			case R.id.layVideoChat2:
				Intent intent = new Intent(mContext, VideoChatPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				break;

			case R.id.layDisplay:
			case R.id.layDisplay2:
				intent = new Intent(mContext, DisplayPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				break;

			case R.id.lay24Share:
			case R.id.lay24Share2:
				// Only a negative count opens the share menu. For example, share_days "-1" shows
				// the menu, while "3" shows free_share_days formatted with 3 in a dialog.
				if (Integer.parseInt(mShareDays) < 0)
				{
					displayPhotoMenu();
				}
				else
				{
					String msg = String.format(getString(R.string.free_share_days), mShareDays);
					showShareDialog(msg, false);
				}
				break;

			case R.id.lay24Review:
			case R.id.lay24Review2:
				// The review report is posted and the rows swap back to the share pair right away,
				// without waiting for the server's reply.
				mGubun = "R";
				putFreeSelfieShare();
				mLay24Share.setVisibility(View.VISIBLE);
				mLay24Share2.setVisibility(View.VISIBLE);
				mLay24Review.setVisibility(View.GONE);
				mLay24Review2.setVisibility(View.GONE);

				Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
				marketLaunch.setData(Uri.parse("market://details?id=com.jaldarix.selfiex"));
				startActivity(marketLaunch);
				break;

			case R.id.layPremium:
			case R.id.layPremium2:
				intent = new Intent(mContext, PremiumPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				break;

			case R.id.layVip:
			case R.id.layVip2:
				intent = new Intent(mContext, VipPurchaseActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
				break;
			}
		}
	};

	/**
	 * Posts an empty parameter map with the stored ID and key; the state is applied in
	 * onReadArticleComplete, and callers here ignore the returned value.
	 */
	private boolean readArticle()
	{
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onReadArticleComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();

		httpPost.connect(mID, mAccessKey, "https://api.service.example/swapped/free_purchase_check", mPostParam);

		return mRet;
	}

	/**
	 * On code 0, copies the three decoded flags; any other code keeps the server's msg. A
	 * JSONException leaves mRet false and mErrMsg null, so the generic error string is toasted.
	 */
	WNHttpPost.OnLoadCompleted onReadArticleComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = (int) json.getInt("code");
					if (nCode == 0)
					{
						// The one-argument decode uses the platform default charset.
						mReviewCheck = URLDecoder.decode(json.getString("review_check"));
						mShareCheck = URLDecoder.decode(json.getString("share_check"));
						mShareDays = URLDecoder.decode(json.getString("share_days"));
						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}

			// The UI step is skipped once the fragment is detached, because getString and the
			// toast need an attached activity.
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!mRet)
						{
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);

							Toast.makeText(mContext, mErrMsg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	};

	/**
	 * Sends whatever mGubun holds when called, so callers must assign mGubun first.
	 */
	private boolean putFreeSelfieShare()
	{
		WNHttpPost httpPost = new WNHttpPost(mContext);
		httpPost.setOnLoadCompleteListener(onPutFreeSelfieShareComplete);
		mRet = false;
		mErrMsg = null;

		mPostParam.clear();
		mPostParam.put("gubun", mGubun);

		httpPost.connect(mID, mAccessKey, "https://api.service.example/swapped/free_purchase_share", mPostParam);

		return mRet;
	}

	/**
	 * Unlike the read callback, it shows no toast; it records the outcome and closes the progress
	 * dialog.
	 */
	WNHttpPost.OnLoadCompleted onPutFreeSelfieShareComplete = new WNHttpPost.OnLoadCompleted()
	{
		public void onResult(boolean bSuccess, String result)
		{
			if (bSuccess)
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int nCode = (int) json.getInt("code");
					if (nCode == 0)
					{
						mRet = true;
					}
					else
					{
						mErrMsg = URLDecoder.decode(json.getString("msg"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				mRet = false;
				mErrMsg = result;
			}

			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Both this and the download task use mProgDlg, so this also closes the
						// download spinner if it is still showing.
						stopProgressbar();

						if (!mRet)
						{
							if (mErrMsg == null)
								mErrMsg = getString(R.string.global_occur_error);
						}
						else
						{
							String msg = getString(R.string.vc_item_share);
						}
					}
				});
			}
		}
	};

	/**
	 * Builds a one-button notify dialog whose OK button only dismisses it.
	 */
	private void showDialog(String str, boolean exit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);

		builder.setNegativeButton(getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Starts the promo download and shows the menu at once, without waiting for the file. The
	 * Cancel item matches neither branch and only dismisses.
	 */
	private void displayPhotoMenu()
	{
		new DownloadFileAsync().execute("http://www.promo.example/images/video_chat_share.png");

		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add(getString(R.string.profile_settings_facebook));
		menuList.add(getString(R.string.profile_settings_instagram));
		menuList.add(getString(R.string.profile_settings_cancel));
		final String[] dialog_list = menuList.toArray(new String[menuList.size()]);

		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setItems(dialog_list, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String dw = dialog_list[which];
				// Choices are matched by label text, so the Facebook and Instagram labels must
				// differ for both branches to be reachable.
				if (dw.equals(getString(R.string.profile_settings_facebook)))
				{
					FacebookShare();
				}
				else if (dw.equals(getString(R.string.profile_settings_instagram)))
				{
					InstagramShare();
				}
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}

	/**
	 * Sends the downloaded image with ACTION_SEND, then reports the share and updates the rows. If
	 * no resolved activity matches the package prefix, the intent stays unpinned and the system
	 * picks a handler.
	 */
	private void InstagramShare()
	{
		// mSharePath must be set by the download task by now; new File(null) throws
		// NullPointerException.
		File media = new File(mSharePath);
		Uri uri = Uri.fromFile(media);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		boolean AppFound = false;
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList)
		{
			// Matching is a lowercase prefix test on each resolved package name, and the first
			// match wins.
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.instagram.android"))
			{
				intent.setPackage(info.activityInfo.packageName);
				AppFound = true;
				break;
			}
		}

		startActivity(intent);

		mGubun = "S";
		putFreeSelfieShare();

		// review_check "N" swaps the share rows for the review rows, "Y" restores the share rows,
		// and any other value leaves visibility unchanged.
		if (mReviewCheck.equals("N"))
		{
			mLay24Share.setVisibility(View.GONE);
			mLay24Share2.setVisibility(View.GONE);
			mLay24Review.setVisibility(View.VISIBLE);
			mLay24Review2.setVisibility(View.VISIBLE);
		}
		else if (mReviewCheck.equals("Y"))
		{
			mLay24Share.setVisibility(View.VISIBLE);
			mLay24Share2.setVisibility(View.VISIBLE);
			mLay24Review.setVisibility(View.GONE);
			mLay24Review2.setVisibility(View.GONE);
		}
	}

	/**
	 * Shares a fixed promo link as plain text, pinned to the matching app when it resolves, then
	 * reports the share exactly as the image share does.
	 */
	private void FacebookShare()
	{
		String message = getString(R.string.vc_purchase_share);
		String url = "http://www.promo.example/vc";

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject carries the message followed by the link, while the text carries only the
		// link.
		intent.putExtra(Intent.EXTRA_SUBJECT, message + " " + url);
		intent.putExtra(Intent.EXTRA_TEXT, url);

		boolean fbAppFound = false;
		List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : resolveInfoList)
		{
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))
			{
				intent.setPackage(info.activityInfo.packageName);
				fbAppFound = true;
				break;
			}
		}

		// no Facebook app: fall back to the web sharer
		if (fbAppFound == false)
		{
			String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
		}

		startActivity(intent);

		// Sent only after the intent starts; the server is told of the share whether or not the
		// user completes it.
		mGubun = "S";
		putFreeSelfieShare();

		if (mReviewCheck.equals("N"))
		{
			mLay24Share.setVisibility(View.GONE);
			mLay24Share2.setVisibility(View.GONE);
			mLay24Review.setVisibility(View.VISIBLE);
			mLay24Review2.setVisibility(View.VISIBLE);
		}
		else if (mReviewCheck.equals("Y"))
		{
			mLay24Share.setVisibility(View.VISIBLE);
			mLay24Share2.setVisibility(View.VISIBLE);
			mLay24Review.setVisibility(View.GONE);
			mLay24Review2.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the free-days message in the same one-button notify dialog; OK only dismisses it.
	 */
	private void showShareDialog(String str, boolean exit)
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle(getString(R.string.global_notify));
		builder.setMessage(str);

		builder.setNegativeButton(getString(R.string.global_ok), new android.content.DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Downloads one URL into the thumbnail folder while the progress spinner shows. It returns
	 * null on success and "error" after any exception, and onPostExecute reads that result.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			startProgressbar();
		}

		@Override
		protected String doInBackground(String... aurl)
		{
			InputStream is = null;
			FileOutputStream outStream = null;
			try
			{
				int count;

				String VideoURL = aurl[0];

				URL url = new URL(VideoURL);
				// Takes the text after the last slash; for example,
				// ".../images/video_chat_share.png" gives video_chat_share.png, joined to
				// THUMBNAIL_DIR with the platform separator.
				String fileName = VideoURL.substring(VideoURL.lastIndexOf('/') + 1);
				mSharePath = WNUtility.THUMBNAIL_DIR + File.separator + fileName;

				WNUtility.log("async=" + mSharePath);

				URLConnection ucon = url.openConnection();
				// Allows up to 30 seconds to connect and 5 seconds per read before a timeout
				// exception ends the copy with "error".
				ucon.setReadTimeout(5000);
				ucon.setConnectTimeout(30000);

				// Define InputStreams to read from the URLConnection.
				is = ucon.getInputStream();
				// Reads through a 5 KB buffered stream into a 5 KB array; each write uses only
				// count bytes, so a short final read isn't padded.
				BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
				outStream = new FileOutputStream(mSharePath);
				byte[] buff = new byte[1024 * 5];

				// Read bytes (and store them) until there is nothing more to read(-1)
				while ((count = inStream.read(buff)) != -1)
				{
					outStream.write(buff, 0, count);
				}

				// Close file and input stream
				outStream.flush();
				// Closed here on success; the finally block closes quietly again and also covers
				// every exception path.
				outStream.close();
				inStream.close();
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				WNUtility.closeQuietly(outStream);
				WNUtility.closeQuietly(is);
			}
			// Reached only after the catch, since the success path returns null.
			return "error";
		}

		@Override
		protected void onPostExecute(String unused)
		{
			stopProgressbar();
			// Toasts only for a non-null result and only while the fragment is attached.
			if (unused != null && getActivity() != null)
				Toast.makeText(mContext, getString(R.string.global_occur_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows at most one spinner; a call while mProgDlg is non-null does nothing.
	 */
	public void startProgressbar()
	{
		if (mProgDlg == null)
		{
			mProgDlg = new ProgressDialog(mContext, R.style.MyTheme);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgDlg.setMessage(getString(R.string.global_wait));
			mProgDlg.setCancelable(true);
			mProgDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if ((mThread != null) && mThread.isAlive())
					{
						mThread.interrupt();
					}
					// Clearing the field on cancel lets the next start create a new dialog instead
					// of reusing a cancelled one.
					mProgDlg = null;
				}
			});
			mProgDlg.show();
		}
	}

	/**
	 * Safe to call when no dialog is showing; it also clears the field so a later start creates a
	 * new dialog.
	 */
	public void stopProgressbar()
	{
		if (mProgDlg != null)
		{
			mProgDlg.dismiss();
			mProgDlg = null;
		}
	}

	/**
	 * Passes the fragment to the parent container with true as the second argument.
	 */
	private void replaceSlideFragment(Fragment fragment)
	{
		((BaseContainerFragment) getParentFragment()).replaceSlideFragment(fragment, true);
	}

	/**
	 * Same as replaceSlideFragment, but passes the tag on to the parent container.
	 */
	private void replaceSlideFragmentTag(Fragment fragment, String tag)
	{
		((BaseContainerFragment) getParentFragment()).replaceSlideFragmentTag(fragment, true, tag);
	}
}
