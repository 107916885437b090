// Host part of the start and the tests: what the device and the store would do around the app under Robolectric.
// It starts the backend stand-in, points the app at it (the setting), binds the billing stand-in, launches the
// manifest's launcher activity and hands on each activity the app starts, and reads what a screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreService;

import backend.Backend;

public class Host {

	/** Starts a backend stand-in on a free port and points the app at it. */
	public static Backend startBackend() throws Exception {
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

	/** Launches the manifest's launcher activity. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Creates, starts and resumes the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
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

	/** Runs the main looper until the condition holds (true) or about 10 s pass (false). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return true;
			}
			idle(20);
		}
		return condition.call();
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
