// Host part of the start and the tests: what the device and the store would do around the app under Robolectric.
// It starts the backend stand-in, points the app at it (the setting), binds the billing stand-in, launches the
// manifest's launcher activity and hands on each activity the app starts, and reads what a screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreService;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.Backend;

public class Host {

	private static final Map<Activity, ActivityController<? extends Activity>> sControllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Starts a backend stand-in on a free port and points the app (and the device's network) at it. */
	public static Backend startBackend() throws Exception {
		Network.install();
		Backend b = Backend.start(0);
		System.setProperty("selfiex.backend", b.baseUrl());
		return b;
	}

	/** Binds the store's billing service the app asks for: the stand-in, which answers unpaid. */
	public static void bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		bindStore(new StoreService.Unpaid(app));
	}

	public static void bindStore(IInAppBillingService.Stub store) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StoreService.bindIntent(),
				new ComponentName("com.android.vending", StoreService.class.getName()), store);
	}

	/**
	 * Launches the manifest's launcher activity, in a new process: the Facebook SDK has no active session yet, and its
	 * token cache is this app's (Robolectric renews the app, not a library's static fields).
	 */
	public static Activity launch() throws Exception {
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/**
	 * Creates, starts and resumes the activity an intent names, as the system would: the app holds the manifest's
	 * INTERNET permission, granted at install, and an activity started for a result gets its caller's package.
	 */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
		Map<?, ?> sent = ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "intentRequestCodeMap");
		Object forResult = sent.get(new Intent.FilterComparison(intent));
		if (forResult != null && (Integer) ReflectionHelpers.getField(forResult, "requestCode") >= 0) {
			shadowOf(controller.get()).setCallingPackage(app.getPackageName());
		}
		controller.setup();
		sControllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Brings a started activity back to the front once the screens over it have closed: paused, stopped, restarted, resumed. */
	public static void resume(Activity a) {
		sControllers.get(a).pause().stop().restart().resume();
	}

	/**
	 * Facebook's login page, which each of the SDK's logins started from caller shows in a web dialog, the last started
	 * on top: the browser opens the top one's on the stand-in and hands the redirect it gets to the dialog; or the person
	 * closes each (cancel), top first. Each login's result goes back to caller.
	 */
	public static void facebookLogin(Activity caller, boolean cancel) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> logins = new ArrayList<Intent>();
		for (Intent i = nextStarted(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			Assert.assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
			logins.add(i);
		}
		Assert.assertFalse("no Facebook login started", logins.isEmpty());
		for (int k = logins.size() - 1; k >= 0 && (cancel || k == logins.size() - 1); k--) {
			final Dialog before = ShadowDialog.getLatestDialog();
			Activity login = start(logins.get(k));
			Assert.assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof WebDialog;
				}
			}));
			Dialog page = ShadowDialog.getLatestDialog();
			if (cancel) {
				page.cancel();
			} else {
				WebView web = find(page.getWindow().getDecorView(), WebView.class);
				HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
				c.setInstanceFollowRedirects(false);
				shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
			}
			idle(100);
			Assert.assertTrue(login.isFinishing());
			shadowOf(caller).receiveResult(logins.get(k), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		}
	}

	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), c);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper for about ms of app time, letting background replies land. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Runs the main looper until the condition holds (true) or about 10 s of app time pass (false); on a busy machine
	 * it then waits on in real time, up to 30 s in all, for background replies, without moving the app's clock further.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		for (int i = 0; i < 500 || System.currentTimeMillis() < deadline; i++) {
			if (condition.call()) {
				return true;
			}
			if (i < 500) {
				idle(20);
			} else {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		return condition.call();
	}

	/**
	 * Waits until a screen's requests are done: the app's screens send them one at a time through one WNHttpPost (their
	 * mHttpPost), and one sent before the last finished would take over its listener, so a person waits for the screen.
	 */
	public static void settle(final Object screen) throws Exception {
		Callable<Boolean> quiet = new Callable<Boolean>() {
			public Boolean call() {
				Thread t = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mHttpPost"), "mThd");
				return t == null || !t.isAlive();
			}
		};
		for (int i = 0; i < 3; i++) {
			waitFor(quiet);
			idle(60);
		}
	}

	/** The next activity the app started, or null; waits for it up to about 10 s. */
	public static Intent nextStarted() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** A form POST to the backend stand-in, as another member's device would send it; returns its reply. */
	public static JSONObject post(Backend b, String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(b.baseUrl() + "/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.hasNext() ? in.next() : "");
	}

	/**
	 * A multipart POST to the backend stand-in, as a member's device uploads: its credentials, the text parts, then each
	 * file part given as part name, file name and bytes; returns the reply.
	 */
	public static JSONObject upload(Backend b, String path, String userId, String accessKey, String[] keyValues, Object... files)
			throws Exception {
		String boundary = "----host" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		List<String> texts = new ArrayList<String>(Arrays.asList("user_id", userId, "access_key", accessKey));
		texts.addAll(Arrays.asList(keyValues));
		for (int i = 0; i + 1 < texts.size(); i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + texts.get(i) + "\"\r\n\r\n" + texts.get(i + 1)
					+ "\r\n").getBytes("UTF-8"));
		}
		for (int i = 0; i + 2 < files.length; i += 3) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + files[i] + "\"; filename=\"" + files[i + 1]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write((byte[]) files[i + 2]);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(b.baseUrl() + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		c.getOutputStream().write(body.toByteArray());
		Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.hasNext() ? in.next() : "");
	}

	/** A small JPEG picture of one colour, as a camera would hand over. */
	public static byte[] jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Signs a member up over HTTP (password "secret1") with a name and gender set; returns the signup reply. */
	public static JSONObject member(Backend b, String email, String name) throws Exception {
		JSONObject m = post(b, "user/signup", "uid", email, "pwd", "secret1", "pwd2", "secret1");
		post(b, "user/profile/setting", "user_id", m.getString("user_id"), "access_key", m.getString("access_key"),
				"name", name, "gender", "M", "birthday", "1990");
		return m;
	}

	/** From the start as a guest to the Login screen (through a member-only tab), then logs in; returns the next screen. */
	public static Activity login(String email, String pwd) throws Exception {
		launch();
		Activity main = start(nextStarted());
		touchTab(main, 1);
		Activity login = start(nextStarted());
		((EditText) login.findViewById(com.jaldarix.selfiex.R.id.edtID)).setText(email);
		((EditText) login.findViewById(com.jaldarix.selfiex.R.id.edtPwd)).setText(pwd);
		login.findViewById(com.jaldarix.selfiex.R.id.btnLogin).performClick();
		return start(nextStarted());
	}

	/** Taps a tab of MainActivity's tab bar. */
	public static void touchTab(Activity main, int index) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		View tab = tabs.getTabWidget().getChildAt(index);
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(100);
	}

	/** Follows the next activity the app started, which must be of the given class. */
	public static Activity next(Class<? extends Activity> c) throws Exception {
		Intent i = nextStarted();
		Assert.assertNotNull("nothing started, expected " + c.getSimpleName(), i);
		Assert.assertEquals(c.getName(), i.getComponent().getClassName());
		return start(i);
	}

	/** Waits until the latest toast shows the text. */
	public static void waitToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		Assert.assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The texts a screen shows, top to bottom, one line each (edit fields as [text]), after the pages it shows. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		if (a instanceof FragmentActivity) {
			pages(((FragmentActivity) a).getSupportFragmentManager(), sb);
		}
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void pages(FragmentManager fm, StringBuilder sb) {
		for (Fragment f : fm.getFragments()) {
			if (f != null && f.isVisible()) {
				sb.append('(').append(f.getClass().getSimpleName()).append(")\n");
				pages(f.getChildFragmentManager(), sb);
			}
		}
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			sb.append('[').append(((EditText) v).getText()).append("]\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), sb);
			}
		}
	}
}
