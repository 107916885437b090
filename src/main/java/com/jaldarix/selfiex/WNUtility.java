/*
 * Static helpers with shared static state. Folder paths under external storage are fixed once at
 * class load. The member record lives in its own prefs file and is read back as comma-joined
 * strings. A single cached SQLite handle, sDB, serves the chat_room table. A counter keeps temp
 * file names distinct. getDB opens the database lazily and every chat helper goes through it.
 * startTransaction and stopTransaction must be paired on that same cached handle. The file, image,
 * date, device and UI helpers share no state apart from the folder paths.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WNUtility {

	private static final String TAG = "SelfieX";

	// folders
	public static String SELFIESWAP_DIR;
	public static String THUMBNAIL_DIR;
	public static String SHARE_DIR;
	public static String CACHE_DIR;
	private static String TEMP_DIR;

	static {
		// Every folder sits under the external storage root; the dot-prefixed subfolders hold
		// thumbnails, share files, cache and temp files.
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		SELFIESWAP_DIR = root + File.separator + "SelfieX";
		THUMBNAIL_DIR = SELFIESWAP_DIR + File.separator + ".thumbnail";
		SHARE_DIR = SELFIESWAP_DIR + File.separator + ".share";
		CACHE_DIR = SELFIESWAP_DIR + File.separator + ".cache";
		TEMP_DIR = SELFIESWAP_DIR + File.separator + ".temp";
	}

	public static Context CHAT_ROOM_CONTEXT = null;
	public static Context CHAT_CONTEXT = null;

	// member record (its own prefs file, so clearing the app prefs leaves it to deleteUserInfo)
	private static final String MEMBER_PREFS = "com.jaldarix.selfiex.member";

	// local chat db
	private static final String DB_NAME = "selfiex_001.db";
	/**
	 * Opened lazily by getDB and reused until it is closed or its path differs.
	 */
	private static SQLiteDatabase sDB = null;

	private static final String SERVER_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private static final byte[] AES_KEY = "SelfieX.AES.key!".getBytes();

	/**
	 * Appended to temp file names so two files created in the same millisecond still differ;
	 * guarded by newTempFile's lock.
	 */
	private static int sFileSeq = 0;

	// //////////////////////////////////////
	// member record //
	// //////////////////////////////////////
	private static SharedPreferences memberPrefs(Context ctx) {
		return ctx.getSharedPreferences(MEMBER_PREFS, Context.MODE_PRIVATE);
	}

	// The name is kept URL-encoded, so it never holds a ',' and is never empty
	// (callers split the record on ',' and read the name as the last field).
	private static String encodeName(String name) {
		// Null and empty names become " ", which encodes to "+". That is why the readers below
		// default the name to "+".
		if (name == null || name.length() == 0) name = " ";
		// Text made only of unreserved characters and %XX escapes is kept as is, so an
		// already-encoded name is not encoded twice. Otherwise "Ann, Bo" becomes "Ann%2C+Bo".
		if (!name.matches("([A-Za-z0-9.*_+\\-]|%[0-9A-Fa-f]{2})*")) {
			try {
				name = URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				name = name.replace(",", "%2C");
			}
		}
		return name;
	}

	private static String nv(String s) {
		return s == null ? "" : s;
	}

	public static void updateUserInfo(Context ctx, String id, String pw, String accessKey, String imsi, String name) {
		SharedPreferences.Editor editor = memberPrefs(ctx).edit();
		editor.putString("id", nv(id));
		editor.putString("pw", nv(pw));
		editor.putString("access_key", nv(accessKey));
		editor.putString("imsi", nv(imsi));
		editor.putString("name", encodeName(name));
		editor.commit();
	}

	public static void updateUserName(Context ctx, String id, String name) {
		SharedPreferences pref = memberPrefs(ctx);
		// Only the logged-in member's own record is renamed; when logged out or for another id
		// nothing changes.
		if (!pref.contains("id") || !pref.getString("id", "").equals(id)) return;
		pref.edit().putString("name", encodeName(name)).commit();
	}

	// "id,pw,access_key,imsi,name" or null
	public static String getUserInfo(Context ctx) {
		SharedPreferences pref = memberPrefs(ctx);
		if (!pref.contains("id")) return null;
		// Stored values hold no ',' only where encodeName applies, so callers rely on the name
		// being the last field.
		return pref.getString("id", "") + "," + pref.getString("pw", "") + "," + pref.getString("access_key", "") + ","
				+ pref.getString("imsi", "") + "," + pref.getString("name", "+");
	}

	// "id,access_key,imsi,name" or null
	public static String getAccessKey(Context ctx) {
		SharedPreferences pref = memberPrefs(ctx);
		if (!pref.contains("id")) return null;
		// Callers split on ',' and read index 0 as the id and index 1 as the access key; an empty
		// key still leaves an empty field in place.
		return pref.getString("id", "") + "," + pref.getString("access_key", "") + "," + pref.getString("imsi", "") + ","
				+ pref.getString("name", "+");
	}

	// the decoded display name, or null when logged out
	public static String getUserName(Context ctx) {
		SharedPreferences pref = memberPrefs(ctx);
		if (!pref.contains("id")) return null;
		String name = pref.getString("name", "");
		try {
			// A malformed %-escape makes decode throw, and the stored text is returned raw.
			return URLDecoder.decode(name, "UTF-8");
		} catch (Exception e) {
			return name;
		}
	}

	public static void deleteUserInfo(Context ctx) {
		// Clears every key in the member file, including fb_token; "id" disappears, so all the
		// readers above return null.
		memberPrefs(ctx).edit().clear().commit();
	}

	public static void updateFBToken(Context ctx, String token) {
		memberPrefs(ctx).edit().putString("fb_token", token).commit();
	}

	// //////////////////////////////////////
	// local chat db //
	// //////////////////////////////////////
	private static synchronized SQLiteDatabase getDB(Context ctx) {
		String path = ctx.getDatabasePath(DB_NAME).getPath();
		// The database is reopened when it was never opened, has been closed, or the context's
		// database path differs from the open one. The "if not exists" schema makes reopening
		// harmless.
		if (sDB == null || !sDB.isOpen() || !path.equals(sDB.getPath())) {
			sDB = ctx.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			sDB.execSQL("create table if not exists chat_room (type text, msg_id text, id text, nick text, p_pic text, "
					+ "msg text, photo text not null default '', thumb text not null default '', "
					+ "location text not null default '', date text, chat_id text)");
		}
		return sDB;
	}

	// No packaged db exists: creating the file with its schema is enough.
	public void copyDBFile(Context ctx) {
		getDB(ctx);
	}

	public static void openDB(Context ctx) {
		getDB(ctx);
	}

	private static String jsonList(String key, ArrayList<String> list) throws JSONException {
		// A null or empty list is stored as "", matching the column defaults; otherwise it becomes
		// {"key":[...]}.
		if (list == null || list.size() < 1) return "";
		JSONObject json = new JSONObject();
		json.put(key, new JSONArray(list));
		return json.toString();
	}

	public static boolean insertChatMsg(Context ctx, String type, String msgId, String memId, String nick, String img,
			String msg, ArrayList<String> photos, ArrayList<String> thumbs, ArrayList<String> loc, String time,
			String chatId) {
		try {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("msg_id", msgId);
			values.put("id", memId);
			values.put("nick", nick);
			values.put("p_pic", img);
			values.put("msg", msg);
			values.put("photo", jsonList("photo_array", photos));
			values.put("thumb", jsonList("thumb_array", thumbs));
			values.put("location", jsonList("loc_array", loc));
			values.put("date", time);
			values.put("chat_id", chatId);
			// insert returns -1 on failure, which becomes false; any exception is logged and also
			// returns false.
			return getDB(ctx).insert("chat_room", null, values) != -1;
		} catch (Exception e) {
			log(e.toString());
			return false;
		}
	}

	public static void startTransaction(Context ctx) {
		getDB(ctx).beginTransaction();
	}

	public static void stopTransaction(boolean commit) {
		SQLiteDatabase db = sDB;
		// Does nothing when there is no open transaction on the cached handle. Without
		// setTransactionSuccessful, endTransaction rolls the work back.
		if (db == null || !db.isOpen() || !db.inTransaction()) return;
		if (commit) db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void deleteMsg(Context ctx, String chatId, String msgId) {
		getDB(ctx).delete("chat_room", "chat_id = ? and msg_id = ?", new String[] { chatId, msgId });
	}

	public static void deleteChat(Context ctx, String chatId) {
		getDB(ctx).delete("chat_room", "chat_id = ?", new String[] { chatId });
	}

	public static void deleteMsgAll(Context ctx) {
		getDB(ctx).delete("chat_room", null, null);
	}

	// what the local store holds for the chat: empty when nothing
	public static HashMap<String, String> getChatInfo(Context ctx, String chatId) {
		HashMap<String, String> info = new HashMap<String, String>();
		Cursor c = null;
		try {
			// Returns count and highest numeric msg_id in one query; the map is filled only when
			// at least one row exists.
			c = getDB(ctx).rawQuery("select count(*), max(cast(msg_id as integer)) from chat_room where chat_id = ?",
					new String[] { chatId });
			if (c.moveToFirst() && c.getInt(0) > 0) {
				info.put("chat_id", chatId);
				info.put("msg_count", String.valueOf(c.getInt(0)));
				info.put("last_msg_id", String.valueOf(c.getLong(1)));
			}
		} catch (Exception e) {
			log(e.toString());
		} finally {
			if (c != null) c.close();
		}
		return info;
	}

	// //////////////////////////////////////
	// files and images //
	// //////////////////////////////////////
	public static void makeDefaultFolder() {
		// mkdirs is a no-op for folders that already exist.
		new File(SELFIESWAP_DIR).mkdirs();
		new File(THUMBNAIL_DIR).mkdirs();
		new File(SHARE_DIR).mkdirs();
		new File(CACHE_DIR).mkdirs();
		new File(TEMP_DIR).mkdirs();
	}

	public static String getDefaultFolder() {
		new File(SELFIESWAP_DIR).mkdirs();
		return SELFIESWAP_DIR;
	}

	private static synchronized Uri newTempFile(String prefix, String ext) {
		File dir = new File(TEMP_DIR);
		dir.mkdirs();
		// Names look like "crop_<millis>_0.jpg"; the method is synchronized so the counter cannot
		// repeat.
		String name = prefix + System.currentTimeMillis() + "_" + (sFileSeq++) + ext;
		return Uri.fromFile(new File(dir, name));
	}

	public static Uri createSaveCropFile() {
		return newTempFile("crop_", ".jpg");
	}

	public static Uri createSaveVideoFile() {
		return newTempFile("video_", ".mp4");
	}

	public static boolean copyFile(File src, File dst) {
		// A missing source or a directory returns false before anything is opened.
		if (src == null || dst == null || !src.isFile()) return false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read reports end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			log(e.toString());
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	// A resized JPEG copy (longest side at most 1024) in dstPath, or in a new crop file when dstPath is null.
	public static File changePicSize(String path, String dstPath) {
		if (path == null) return null;
		// Accepts plain paths or file: URIs; a URI with no path returns null.
		if (path.startsWith("file:")) path = Uri.parse(path).getPath();
		if (path == null) return null;

		File src = new File(path);
		// A missing or empty file has length 0 and gives null.
		if (src.length() < 1) return null;

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bfo);
		int maxSize = Math.max(bfo.outWidth, bfo.outHeight);
		int sample = 1;
		while (maxSize / (sample * 2) >= 1024) sample *= 2;
		bfo.inJustDecodeBounds = false;
		bfo.inSampleSize = sample;

		// Null here means the file could not be decoded as an image.
		Bitmap bmp = BitmapFactory.decodeFile(path, bfo);
		if (bmp == null) return null;
		bmp = resizeBitmapImage(bmp, 1024);

		// A new crop file in TEMP_DIR is used when no destination is given; any existing file is
		// overwritten.
		File dst = new File(dstPath != null ? dstPath : createSaveCropFile().getPath());
		if (!saveBitmap(dst.getPath(), bmp, Bitmap.CompressFormat.JPEG, 80, true)) return null;
		return dst;
	}

	public static Bitmap resizeBitmapImage(Bitmap bmp, int maxSide) {
		if (bmp == null) return null;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// Returned unchanged when both sides already fit.
		if (w <= maxSide && h <= maxSide) return bmp;
		if (w >= h) {
			// The long arithmetic avoids int overflow. 2000x1500 with maxSide 1024 gives 1024x768,
			// and very thin images keep at least 1 px on the short side.
			h = Math.max(1, (int) ((long) h * maxSide / w));
			w = maxSide;
		} else {
			w = Math.max(1, (int) ((long) w * maxSide / h));
			h = maxSide;
		}
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	public static String getRealImagePathFromURI(Context ctx, Uri uri) {
		if (uri == null) return null;
		// File URIs map straight to their path; other URIs are looked up through the MediaStore
		// DATA column. A failed lookup or an empty result gives null.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			log(e.toString());
		} finally {
			if (c != null) c.close();
		}
		return null;
	}

	// The camera app is asked to write the photo into the file Uri given as EXTRA_OUTPUT.
	public static boolean isCameraCompatible() {
		return true;
	}

	private static boolean saveBitmap(String path, Bitmap bmp, Bitmap.CompressFormat format, int quality, boolean overwrite) {
		if (path == null || bmp == null) return false;
		File file = new File(path);
		// When overwrite is false an existing file is left untouched and false is returned.
		if (file.exists()) {
			if (!overwrite) return false;
			file.delete();
		}
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// The result of compress decides success; with quality 100 for JPEG the file is as
			// large as the format allows.
			return bmp.compress(format, quality, os);
		} catch (IOException e) {
			log(e.toString());
			return false;
		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException e) {
			}
		}
	}

	public static boolean saveCropFile(String path, Bitmap bmp) {
		return saveBitmap(path, bmp, Bitmap.CompressFormat.JPEG, 100, true);
	}

	public static boolean saveBitmapToJPG(String path, Bitmap bmp, boolean overwrite) {
		return saveBitmap(path, bmp, Bitmap.CompressFormat.JPEG, 100, overwrite);
	}

	public static boolean saveBitmapToPNG(String path, Bitmap bmp, boolean overwrite) {
		return saveBitmap(path, bmp, Bitmap.CompressFormat.PNG, 100, overwrite);
	}

	// The server keeps one file per photo: every size variant is the same URL.
	public static String convertPicPath(String url, int size) {
		return url;
	}

	// //////////////////////////////////////
	// dates //
	// //////////////////////////////////////
	private static String localDate(Context ctx, Date date) {
		return android.text.format.DateFormat.getDateFormat(ctx).format(date);
	}

	// server GMT time "yyyy/MM/dd HH:mm:ss[ GMT]" -> local "<date> <time>"
	public static String getLocalFromGMT(Context ctx, String gmt) {
		if (gmt == null) return null;
		String s = gmt.trim();
		// Accepts the time with or without a trailing " GMT", parses it as GMT and formats it in
		// the device's date and time format. Unparsable text is returned unchanged.
		if (s.endsWith(" GMT")) s = s.substring(0, s.length() - 4);
		SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		in.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date date = in.parse(s);
			return localDate(ctx, date) + " " + android.text.format.DateFormat.getTimeFormat(ctx).format(date);
		} catch (ParseException e) {
			log(e.toString());
			return gmt;
		}
	}

	public static String getGMTFromMilli(Context ctx, long millis) {
		// The output uses the same GMT "yyyy/MM/dd HH:mm:ss" form the server sends.
		SimpleDateFormat out = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
		out.setTimeZone(TimeZone.getTimeZone("GMT"));
		return out.format(new Date(millis));
	}

	public static String getTodayWithLocalFormat(Context ctx) {
		return localDate(ctx, new Date());
	}

	public static String getFormattedDateFromMilli(Context ctx, long millis, String pattern) {
		// Formats in the device's default time zone, with US names for months and days.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	// metres
	public static Double getDistanceFromGPS(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine distance on a sphere of radius 6371 km; one degree of latitude comes out at
		// about 111195 m.
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// //////////////////////////////////////
	// device, network and app //
	// //////////////////////////////////////
	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// False when there is no connectivity service or no active network.
		return ni != null && ni.isConnected();
	}

	public static String getAppVersion(Context ctx) {
		try {
			String ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			if (ver != null) return ver;
		} catch (PackageManager.NameNotFoundException e) {
			log(e.toString());
		}
		// Falls back to "0.0.0" when the package or its version name is missing.
		return "0.0.0";
	}

	public static String getSystemCountry(Context ctx) {
		Locale loc = ctx.getResources().getConfiguration().locale;
		String country = (loc != null) ? loc.getCountry() : "";
		// Uses the configuration's country, then the default locale's, upper-cased; it is empty
		// when neither has one.
		if (country == null || country.length() == 0) country = Locale.getDefault().getCountry();
		return country == null ? "" : country.toUpperCase(Locale.US);
	}

	public static byte[] encryptAES(String s) throws Exception {
		// AES in ECB mode with PKCS5 padding, so 16 bytes of input give 32 bytes of output because
		// a full pad block is added.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
		return cipher.doFinal(s.getBytes("UTF-8"));
	}

	// //////////////////////////////////////
	// UI and other //
	// //////////////////////////////////////
	public static void log(String msg) {
		Log.d(TAG, msg == null ? "null" : msg);
	}

	// dp -> px (both names)
	public static int DPFromPixel(Context ctx, int dp) {
		// Rounds to the nearest pixel; 10 dp at density 1.5 gives 15 px.
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static int PixelFromDP(Context ctx, int dp) {
		return DPFromPixel(ctx, dp);
	}

	public static void showConfirm1(Context ctx, String message, String buttonLabel) {
		// A message dialog with a single button that only dismisses it.
		CustomDialog.Builder builder = new CustomDialog.Builder(ctx);
		builder.setMessage(message);
		builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public static void removeAllActivity() {
		// Iterates over a copy, so the loop is unaffected if finishing an activity changes
		// sOpenActivities.
		ArrayList<Activity> list = new ArrayList<Activity>(ApplicationController.sOpenActivities);
		for (Activity a : list) {
			if (!a.isFinishing()) a.finish();
		}
	}

	public static String makeFullName(String first, String last) {
		// Null parts count as empty, so ("  Ann ", null) gives "Ann" and two empty parts give "".
		first = (first == null) ? "" : first.trim();
		last = (last == null) ? "" : last.trim();
		if (first.length() == 0) return last;
		if (last.length() == 0) return first;
		return first + " " + last;
	}
}
