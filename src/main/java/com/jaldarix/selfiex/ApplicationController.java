/*
 * Sets up app-wide state when the process starts: a static list of live activities kept by
 * lifecycle callbacks, and a single initialisation of the shared ImageLoader. It also hands out
 * lazily built, cached objects behind synchronized getters: one analytics Tracker per TrackerName
 * and one socket.io Socket. The system property selfiex.backend can redirect backend addresses.
 * toBackend rewrites request URLs onto that base, and the socket URL is derived from the same base
 * or, when it is unset, from CmdURL.DOMAIN.
 */
package com.jaldarix.selfiex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationController extends Application {
	private static final String PROPERTY_ID = "UA-00000000-1";
	// socket.io port of the backend host; with the setting, the stand-in's base port + 1
	private static final int SOCKET_PORT = 3000;

	public enum TrackerName {
		APP_TRACKER
	}

	// every activity between its onCreate and onDestroy; WNUtility.removeAllActivity finishes them
	static ArrayList<Activity> sOpenActivities = new ArrayList<Activity>();

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private Socket mSocket;

	@Override
	public void onCreate() {
		super.onCreate();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				sOpenActivities.add(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				sOpenActivities.remove(activity);
			}
		});

		// most screens display through ImageLoader.getInstance() without initialising it themselves
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * Creates a tracker on the first request for a name and returns that same tracker afterwards.
	 * Every tracker gets the one PROPERTY_ID, and the method is synchronized so two threads asking
	 * at once cannot create two trackers.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		Tracker t = mTrackers.get(trackerId);
		if (t == null) {
			t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return t;
	}

	/**
	 * Built once from socketUrl and reused by every caller. A malformed URL surfaces here as an
	 * unchecked RuntimeException.
	 */
	public synchronized Socket getSocket() {
		if (mSocket == null) {
			try {
				mSocket = IO.socket(socketUrl());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return mSocket;
	}

	private static String socketUrl() throws URISyntaxException {
		String base = backendBase();
		if (base == null) {
			URI domain = new URI(CmdURL.DOMAIN);
			return domain.getScheme() + "://" + domain.getHost() + ":" + SOCKET_PORT;
		}
		URI uri = new URI(base);
		int port = uri.getPort();
		if (port < 0) {
			port = "https".equals(uri.getScheme()) ? 443 : 80;
		}
		return uri.getScheme() + "://" + uri.getHost() + ":" + (port + 1);
	}

	private static String backendBase() {
		String base = System.getProperty("selfiex.backend");
		if (base == null || base.length() == 0) {
			return null;
		}
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	/**
	 * With the system property selfiex.backend set, returns url with its scheme, host and port
	 * replaced by that base URL; otherwise url unchanged.
	 */
	public static String toBackend(String url) {
		String base = backendBase();
		if (base == null || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		start += 3;
		int end = url.length();
		for (int i = start; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		return base + url.substring(end);
	}
}
