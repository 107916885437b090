/*
 * Sends form-encoded and multipart POST requests on a new background thread for each call, and
 * reports the outcome through one of two callback interfaces. The constructor builds the
 * Accept-Language and User-Agent headers once, from the app version, OS build, locale and a
 * country read from the SIM or the network, and every request carries them. connect returns the
 * response text, connect2 saves the response body to a fixed file on external storage and returns
 * its path, and sendFile uploads files with extra form parts and hands caller data back unchanged.
 * Each call first stores its arguments and clears the shared result fields, and the worker thread
 * then reads and fills those fields, so one instance serves one request at a time. The matching
 * listener must be set before a call, because the worker invokes it without a null check and on
 * the worker thread.
 */
package com.jaldarix.selfiex;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WNHttpPost {
	private final boolean TEST_MODE = false;

	/**
	 * Callback for connect, connect2 and sendTestData: ret is true on success, and result is then
	 * the response text or the saved file path; on failure result is an error message.
	 */
	public interface OnLoadCompleted {
		public void onResult(boolean ret, String result);
	}

	/**
	 * Callback for sendFile, which returns the same ret and result as OnLoadCompleted plus the
	 * userData map given to sendFile, unchanged.
	 */
	public interface OnLoadFileCompleted {
		public void onResult(boolean ret, String result,
							 HashMap<String, String> item);
	}

	private OnLoadCompleted onCompleteListener = null;
	private OnLoadFileCompleted onFileCompleteListener = null;
	private DefaultHttpClient mClient = null;
	private DefaultHttpClient mFileClient = null;
	private String mUserAgent;
	private String mAcceptLanguage;
	private String mID;
	private String mAccessKey;
	private String mUrl = null;
	/**
	 * Private copy of the caller's parameters, made on each call so later changes to the caller's
	 * map do not reach the worker thread.
	 */
	private HashMap<String, String> mParam;
	private HashMap<String, String> mVmFileMap;
	/**
	 * Stored by reference, not copied, so the worker reads the caller's map as it is when the
	 * upload runs.
	 */
	private HashMap<String, String> mFileMap;
	private Context mContext = null;
	/**
	 * Outcome fields are shared by all three request methods; each call resets them, and its
	 * worker thread sets them before it invokes the listener.
	 */
	private boolean mRet;
	private String mErrMsg;
	private String mResult;
	private Thread mThd = null;

	public WNHttpPost(Context context) {
		super();
		mContext = context;

		// Both header strings include getUserCountry, which can return null; String.format then
		// writes the text "null" in place of the country.
		mUserAgent = String.format("SelfieSwap/%s Android/%s-%s/%s_%s",
				WNUtility.getAppVersion(mContext), Build.VERSION.RELEASE,
				Build.HARDWARE,
				mContext.getResources().getConfiguration().locale.getLanguage(),
				getUserCountry(mContext));

		// The %1$s argument is used twice, so language "ko" and country "KR" give "ko-KR,ko": the
		// regional tag first, then the bare language as a fallback.
		mAcceptLanguage = String.format("%1$s-%2$s,%1$s", mContext
						.getResources().getConfiguration().locale.getLanguage(),
				getUserCountry(mContext));

		Log.d("WNHttpPost", "Accept-Language: " + mAcceptLanguage);
		Log.d("WNHttpPost", "User-Agent: " + mUserAgent);
	}

	// set listener method
	public void setOnLoadCompleteListener(OnLoadCompleted listener) {
		onCompleteListener = listener;
	}

	public void setOnLoadFileCompleteListener(OnLoadFileCompleted listener) {
		onFileCompleteListener = listener;
	}

	/**
	 * Tries the SIM country first, and then the network country on non-CDMA phones, accepting only
	 * two-letter codes and upper-casing them. It returns null when neither code is usable or when
	 * any exception occurs, including a missing telephony service.
	 */
	public static String getUserCountry(final Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) { // SIM country
				// code is
				// available
				return simCountry.toUpperCase(Locale.US);
			} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not
				// a
				// CDMA
				// phone
				final String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					// network country code is available
					return networkCountry.toUpperCase(Locale.US);
				}
			}
		} catch (final Exception e) {
		}
		return null;
	}

	public void disconnect() {

	}

	// post 방식으로 서버와 연결한다.
	public void connect(String userId, String accesKey, String url,
						HashMap<String, String> param) {
		// Arguments go into fields because the anonymous Runnable reads them later on the worker
		// thread; a null param throws here, on the caller's thread, before any thread starts.
		mID = userId;
		mAccessKey = accesKey;
		mUrl = url;
		mParam = new HashMap<String, String>(param);
		mRet = false;
		mErrMsg = null;
		mResult = null;

		// A relative path, such as "photo/list", gets the fixed API base put in front of it, and
		// any value starting with "http", https included, is used as given.
		if (!mUrl.startsWith("http")) {
			mUrl = "https://api.service.example/" + mUrl;
		}

		mThd = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mContext != null) {
					// A new client is created for each request and shut down after it, so no
					// connection is reused between calls.
					mClient = new DefaultHttpClient();
					try {
						HttpParams httpParam = mClient.getParams();

						// Connect and read timeouts are both 10 * 1000 = 10000 ms; hitting either
						// is mapped to the no-connection message below.
						HttpConnectionParams.setConnectionTimeout(httpParam,
								10 * 1000);
						HttpConnectionParams.setSoTimeout(httpParam, 10 * 1000);

						HttpPost httpPost = new HttpPost(ApplicationController.toBackend(mUrl));
						Log.i("http module host = ", mUrl);

						httpPost.addHeader("Accept-Language", mAcceptLanguage);
						httpPost.addHeader("User-Agent", mUserAgent);

						Vector<NameValuePair> nameValues = new Vector<NameValuePair>();

						// 인증용 아이디 추가
						if (mID != null && mID.length() > 0)
							nameValues.add(new BasicNameValuePair("user_id", mID));
						if (mAccessKey != null && mAccessKey.length() > 0)
							nameValues.add(new BasicNameValuePair(
									"access_key", mAccessKey));

						// 파라메터들을 추가한다.
						Iterator iter = mParam.keySet().iterator();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							String val = mParam.get(key);
							nameValues.add(new BasicNameValuePair(key, val));

							// Values under the keys "uid" and "pwd" are still sent; only their
							// logging is skipped.
							if (!"uid".equals(key) && !"pwd".equals(key)) {
								Log.i("wnhttppost", key + "=" + val);
							}
						}

						// request 값을 설정한다.
						HttpEntity entity = new UrlEncodedFormEntity(nameValues, "UTF-8");
						httpPost.setEntity(entity);

						// Post전송
						HttpResponse response = mClient.execute(httpPost);

						StatusLine s_line = response.getStatusLine();
						int nResult = s_line.getStatusCode();

						// Only status 200 counts as success; any other code, even another 2xx, is
						// reported as failure with the code and the status line, for example "404
						// HTTP/1.1 404 Not Found".
						if (nResult == 200) {
							// response값을 읽는다.
							HttpEntity resEntity = response.getEntity();

							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(resEntity.getContent(),
											"UTF-8"));

							String line = null;
							// readLine drops line terminators, so a multi-line body reaches the
							// listener joined into one line.
							while ((line = reader.readLine()) != null)
								sb.append(line);

							mResult = sb.toString();
							mRet = true;
						} else {
							mRet = false;

							String err = String.format("%d %s", nResult,
									s_line.toString());
							WNUtility.log(err);
							mErrMsg = err;
						}
					} catch (UnknownHostException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_server);
					} catch (SocketTimeoutException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_connection);
					} catch (ConnectTimeoutException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_connection);
					} catch (IOException e) {
						mErrMsg = e.toString();
						WNUtility.log(e.toString());

					} catch (Exception e) {
						mErrMsg = e.toString();
						WNUtility.log(e.toString());

					}
					// Shutdown runs after the try and catches and before the callback, so
					// connections are released on success and on failure alike.
					mClient.getConnectionManager().shutdown();

					if (mContext != null) {
						if (mRet) {
							onCompleteListener.onResult(true, mResult);
						} else {
							// When no specific message was set, the listener still gets the
							// generic error string rather than null.
							if (mErrMsg == null) {
								mErrMsg = mContext.getString(R.string.global_occur_error);
							}
							onCompleteListener.onResult(false, mErrMsg);
						}
					}
				}
			}
		});
		mThd.start();
	} // end of connect

	/**
	 * Sends the same form request as connect, but streams the response body into a file and
	 * reports that file's path as the result.
	 */
	public void connect2(String userId, String accesKey, String url,
						 HashMap<String, String> param) {
		mID = userId;
		mAccessKey = accesKey;
		mUrl = url;
		mParam = new HashMap<String, String>(param);
		mRet = false;
		mErrMsg = null;
		mResult = null;

		if (!mUrl.startsWith("http")) {
			mUrl = "https://api.service.example/" + mUrl;
		}

		mThd = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mContext != null) {
					mClient = new DefaultHttpClient();
					FileOutputStream fos = null;
					try {
						HttpParams httpParams = mClient.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams,
								10 * 1000);
						HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);

						HttpPost httpPost = new HttpPost(ApplicationController.toBackend(mUrl));
						Log.i("http module host = ", mUrl);

						httpPost.addHeader("Accept-Language", mAcceptLanguage);
						httpPost.addHeader("User-Agent", mUserAgent);

						Vector<NameValuePair> nameValues = new Vector<NameValuePair>();

						// 인증용 아이디 추가
						if (mID != null && mID.length() > 0)
							nameValues.add(new BasicNameValuePair("user_id", mID));
						if (mAccessKey != null && mAccessKey.length() > 0)
							nameValues.add(new BasicNameValuePair(
									"access_key", mAccessKey));

						// 파라메터들을 추가한다.
						Iterator iter = mParam.keySet().iterator();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							String val = mParam.get(key);
							nameValues.add(new BasicNameValuePair(key, val));

							if (!"uid".equals(key) && !"pwd".equals(key)) {
								Log.i("wnhttppost", key + "=" + val);
							}

						}

						// request 값을 설정한다.
						HttpEntity entity = new UrlEncodedFormEntity(nameValues, "UTF-8");
						httpPost.setEntity(entity);

						// Post전송
						HttpResponse response = mClient.execute(httpPost);

						// mp3 파일 임시 경로 지정
						File newPathData = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/SelfieSwap/vm/dl/");
						if (newPathData.isDirectory() == false) {
							newPathData.mkdir();
						}
						// The fixed file name means each download overwrites the previous one.
						File pFile = new File(newPathData, "vm_download.mp3");
						fos = new FileOutputStream(pFile);

						// InputStream을 통해 데이터 읽어 오는 부분
						InputStream is = response.getEntity().getContent();
						// getContentLength returns -1 when the length is unknown; the value is
						// only logged and does not limit the copy loop.
						int contentSize = (int) response.getEntity().getContentLength();
						Log.i("WNHttpPost", "-- Content size = [" + contentSize + "] ---");

						BufferedInputStream bis = new BufferedInputStream(is, 2048);

						// 버퍼 단위로 읽어서 fos에 Write 합니다.
						byte[] buffer = new byte[2048];
						int bufferLength = 0;

						// read returns -1 at end of stream, which ends the loop; each pass writes
						// only the bufferLength bytes actually read.
						while ((bufferLength = bis.read(buffer)) > 0) {
							fos.write(buffer, 0, bufferLength);
						}
						// Concatenating with "" turns the File into its path string, which becomes
						// the success result.
						mResult = pFile + "";
						mRet = true;

					} catch (UnknownHostException e) {
						mErrMsg = mContext.getString(R.string.err_internet_no_server);
					} catch (SocketTimeoutException e) {
						mErrMsg = mContext.getString(R.string.err_internet_no_connection);
					} catch (ConnectTimeoutException e) {
						mErrMsg = mContext.getString(R.string.err_internet_no_connection);
					} catch (IOException e) {
						mErrMsg = e.toString();
						WNUtility.log(e.toString());
					} catch (Exception e) {
						mErrMsg = e.toString();
						WNUtility.log(e.toString());

					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							// A failed close turns an already successful download into a failure;
							// mErrMsg is still null then, so the generic error message is
							// reported.
							mRet = false;
						}// fos close
					}

					mClient.getConnectionManager().shutdown();

					if (mContext != null) {
						if (mRet) {
							onCompleteListener.onResult(true, mResult);
						} else {
							if (mErrMsg == null) {
								mErrMsg = mContext
										.getString(R.string.global_occur_error);
							}
							onCompleteListener.onResult(false, mErrMsg);
						}
					}
				}
			}
		});
		mThd.start();
	} // end of connect2

	// 파일을 multipart POST로 보낸다
	public void sendFile(String userId, String accesKey, String url,
						 HashMap<String, String> param, HashMap<String, String> fileMap,
						 final HashMap<String, String> userData) {
		mID = userId;
		mAccessKey = accesKey;
		mUrl = url;
		mParam = new HashMap<String, String>(param);
		mFileMap = fileMap;
		mRet = false;
		mErrMsg = null;
		mResult = null;

		if (!mUrl.startsWith("http")) {
			mUrl = "https://api.service.example/" + mUrl;
		}

		mThd = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mContext != null) {
					mFileClient = new DefaultHttpClient();
					try {
						HttpParams httpParam = mFileClient.getParams();

						HttpConnectionParams.setConnectionTimeout(httpParam,
								10 * 1000);
						HttpConnectionParams.setSoTimeout(httpParam, 10 * 1000);

						HttpPost httpPost = new HttpPost(ApplicationController.toBackend(mUrl));
						Log.i("http module host = ", mUrl);

						httpPost.addHeader("Accept-Language", mAcceptLanguage);
						httpPost.addHeader("User-Agent", mUserAgent);

						MultipartEntity mpEntity = new MultipartEntity();

						// 인증용 아이디 추가
						if (mID != null) {
							mpEntity.addPart("user_id", new StringBody(mID));
						}
						if (mAccessKey != null) {
							mpEntity.addPart("access_key", new StringBody(mAccessKey));
						}

						// 파라메터들을 추가한다.
						Iterator itParam = mParam.keySet().iterator();
						while (itParam.hasNext()) {
							String key = (String) itParam.next();
							String val = mParam.get(key);
							mpEntity.addPart(key, new StringBody(val, Charset.forName("UTF-8")));
						}

						// 파일을 추가한다
						if (mFileMap != null) {
							Iterator itFiles = mFileMap.keySet().iterator();
							while (itFiles.hasNext()) {
								String key = (String) itFiles.next();
								String sFile = mFileMap.get(key);

								if (sFile != null) {
									File photo = new File(sFile);

									MimeTypeMap myMime = MimeTypeMap
											.getSingleton();
									// The extension is the text after the last dot, so "a.b.png"
									// gives "png", and a name with no dot yields the whole name.
									String myExt = photo.getName().substring(
											photo.getName().lastIndexOf(".") + 1);
									String myType = myMime
											.getMimeTypeFromExtension(myExt);
									// A missing MIME type, or a generic one such as
									// application/octet-stream (it contains "oct"), is replaced
									// from the extension: png and gif become image/png and
									// image/gif, jpg and jpeg become image/jpeg, and mp3 becomes
									// audio/mpeg.
									if (myType == null
											|| "".equals(myType)
											|| myType.contains("oct")) {
										// matches needs the whole extension to match and is
										// case-sensitive, so "PNG" fails every pattern and the
										// file is skipped through continue.
										if (myExt.matches("(png|gif)"))
											myType = "image/" + myExt;
										else if (myExt.matches("(jpg|jpeg)"))
											myType = "image/jpeg";
										else if (myExt.matches("(mp3)"))
											myType = "audio/mpeg";
										else
											continue;
									}
									ContentBody foto = null;
									foto = new FileBody(photo, myType);
									mpEntity.addPart(key, foto);

								}

							}
							// setEntity is inside the fileMap check, so with a null fileMap the
							// POST is sent with no body, and the credential and parameter parts
							// are not sent.
							httpPost.setEntity(mpEntity);
						}
						// Post전송
						HttpResponse response = mFileClient.execute(httpPost);

						StatusLine s_line = response.getStatusLine();
						int nResult = s_line.getStatusCode();

						if (nResult == 200) {
							// response값을 읽는다.
							HttpEntity resEntity = response.getEntity();

							StringBuilder sb = new StringBuilder();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(resEntity.getContent(),
											"UTF-8"));

							String line = null;
							while ((line = reader.readLine()) != null)
								sb.append(line);

							mResult = sb.toString();
							mRet = true;
						} else {
							mRet = false;

							String err = String.format("%d %s", nResult,
									s_line.toString());
							WNUtility.log(err);
							mErrMsg = err;
						}
					} catch (UnknownHostException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_server);
					} catch (SocketTimeoutException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_connection);
					} catch (ConnectTimeoutException e) {
						mErrMsg = mContext
								.getString(R.string.err_internet_no_connection);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					mFileClient.getConnectionManager().shutdown();

					if (mContext != null) {
						if (mRet) {
							onFileCompleteListener.onResult(true, mResult, userData);
						} else {
							if (mErrMsg == null) {
								mErrMsg = mContext
										.getString(R.string.global_occur_error);
							}
							onFileCompleteListener.onResult(false, mErrMsg, userData);
						}
					}

				}// if (mContext != null)
			}
		});
		mThd.start();
	}

	/**
	 * Reports success with a null result to onCompleteListener straight away, without using url or
	 * the network.
	 */
	private void sendTestData(String url) {
		String result = null;

		onCompleteListener.onResult(true, result);
	}

}
