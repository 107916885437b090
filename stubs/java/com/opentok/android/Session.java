// Stand-in for OpenTok's Session: the sessions of this process, keyed by session id; a connection's data comes from its token.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Session {

	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);

		void onError(Session session, OpentokError exception);
	}

	public interface ReconnectionListener {
		void onReconnecting(Session session);

		void onReconnected(Session session);
	}

	public interface SignalListener {
		void onSignalReceived(Session session, String type, String data, Connection connection);
	}

	// Every connected Session object of this process, per session id.
	private static final HashMap<String, ArrayList<Session>> sSessions = new HashMap<String, ArrayList<Session>>();

	private final Context mContext;
	private final String mApiKey;
	private final String mSessionId;
	private SessionListener mSessionListener;
	private ReconnectionListener mReconnectionListener;
	private SignalListener mSignalListener;
	private Connection mConnection;
	private volatile boolean mConnected;
	private PublisherKit mPublisher;
	private final ArrayList<SubscriberKit> mSubscribers = new ArrayList<SubscriberKit>();

	public Session(Context context, String apiKey, String sessionId) {
		mContext = context;
		// Stored but never read here; the library sends it to the server when connecting.
		mApiKey = apiKey;
		mSessionId = sessionId;
	}

	public void setSessionListener(SessionListener listener) {
		mSessionListener = listener;
	}

	/**
	 * Kept but never called here, since no network connection exists to lose.
	 */
	public void setReconnectionListener(ReconnectionListener listener) {
		mReconnectionListener = listener;
	}

	public void setSignalListener(SignalListener listener) {
		mSignalListener = listener;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * The token is not checked and no server is contacted; joining only adds this object to the
	 * in-process list for its session id, so only sessions in this process see each other, unlike
	 * the library.
	 */
	public void connect(String token) {
		final ArrayList<Stream> streams = new ArrayList<Stream>();
		synchronized (sSessions) {
			if (mConnected)
				return;
			// The connection id is random and the data is read from a data= field of the token,
			// whereas the library gets both from the server.
			mConnection = new Connection(UUID.randomUUID().toString(), dataFromToken(token));
			mConnected = true;
			ArrayList<Session> sessions = sSessions.get(mSessionId);
			if (sessions == null) {
				sessions = new ArrayList<Session>();
				sSessions.put(mSessionId, sessions);
			}
			for (Session other : sessions) {
				if (other.mPublisher != null && other.mPublisher.mStream != null)
					streams.add(other.mPublisher.mStream);
			}
			sessions.add(this);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mConnected && mSessionListener != null)
					mSessionListener.onConnected(Session.this);
			}
		});
		for (Stream stream : streams)
			postStreamReceived(this, stream);
	}

	public void disconnect() {
		final PublisherKit publisher;
		final Stream stream;
		ArrayList<Session> others;
		synchronized (sSessions) {
			if (!mConnected)
				return;
			mConnected = false;
			ArrayList<Session> sessions = sSessions.get(mSessionId);
			sessions.remove(this);
			if (sessions.isEmpty())
				sSessions.remove(mSessionId);
			others = new ArrayList<Session>(sessions);
			publisher = mPublisher;
			stream = publisher != null ? publisher.mStream : null;
			if (publisher != null)
				publisher.mStream = null;
			mPublisher = null;
			mSubscribers.clear();
		}
		if (stream != null) {
			postStreamDestroyed(publisher, stream);
			for (Session other : others)
				postStreamDropped(other, stream);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (mSessionListener != null)
					mSessionListener.onDisconnected(Session.this);
			}
		});
	}

	public void publish(PublisherKit publisher) {
		final Stream stream;
		ArrayList<Session> others;
		synchronized (sSessions) {
			if (!mConnected) {
				postError("Not connected to the session");
				return;
			}
			stream = new Stream(UUID.randomUUID().toString(), mConnection, publisher.mName);
			publisher.mStream = stream;
			mPublisher = publisher;
			others = othersOf(this);
		}
		postStreamCreated(publisher, stream);
		for (Session other : others)
			postStreamReceived(other, stream);
	}

	public void unpublish(PublisherKit publisher) {
		final Stream stream;
		ArrayList<Session> others;
		synchronized (sSessions) {
			if (mPublisher != publisher || publisher.mStream == null)
				return;
			stream = publisher.mStream;
			publisher.mStream = null;
			mPublisher = null;
			others = othersOf(this);
		}
		postStreamDestroyed(publisher, stream);
		for (Session other : others)
			postStreamDropped(other, stream);
	}

	public void subscribe(SubscriberKit subscriber) {
		synchronized (sSessions) {
			if (!mConnected) {
				postError("Not connected to the session");
				return;
			}
			// Only recorded: no stream is received and no subscriber callback fires, unlike the
			// library.
			mSubscribers.add(subscriber);
		}
	}

	public void unsubscribe(SubscriberKit subscriber) {
		synchronized (sSessions) {
			mSubscribers.remove(subscriber);
		}
	}

	public void sendSignal(final String type, final String data) {
		final Connection from;
		ArrayList<Session> targets;
		synchronized (sSessions) {
			if (!mConnected) {
				postError("Not connected to the session");
				return;
			}
			from = mConnection;
			targets = new ArrayList<Session>(sSessions.get(mSessionId));
		}
		for (final Session target : targets) {
			post(new Runnable() {
				@Override
				public void run() {
					if (target.mConnected && target.mSignalListener != null)
						target.mSignalListener.onSignalReceived(target, type, data, from);
				}
			});
		}
	}

	public void onPause() {
		// The real session pauses its video here; the plain views have none.
	}

	public void onResume() {
		// The real session resumes its video here; the plain views have none.
	}

	private static ArrayList<Session> othersOf(Session session) {
		ArrayList<Session> others = new ArrayList<Session>(sSessions.get(session.mSessionId));
		others.remove(session);
		return others;
	}

	private static String dataFromToken(String token) {
		if (token != null) {
			for (String part : token.split("&")) {
				if (part.startsWith("data=")) {
					try {
						return URLDecoder.decode(part.substring(5), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return "";
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private void postError(final String message) {
		post(new Runnable() {
			@Override
			public void run() {
				if (mSessionListener != null)
					mSessionListener.onError(Session.this, new OpentokError(message));
			}
		});
	}

	private static void postStreamReceived(final Session session, final Stream stream) {
		post(new Runnable() {
			@Override
			public void run() {
				if (session.mConnected && session.mSessionListener != null)
					session.mSessionListener.onStreamReceived(session, stream);
			}
		});
	}

	private static void postStreamDropped(final Session session, final Stream stream) {
		post(new Runnable() {
			@Override
			public void run() {
				if (session.mConnected && session.mSessionListener != null)
					session.mSessionListener.onStreamDropped(session, stream);
			}
		});
	}

	private static void postStreamCreated(final PublisherKit publisher, final Stream stream) {
		post(new Runnable() {
			@Override
			public void run() {
				if (publisher.mListener != null)
					publisher.mListener.onStreamCreated(publisher, stream);
			}
		});
	}

	private static void postStreamDestroyed(final PublisherKit publisher, final Stream stream) {
		post(new Runnable() {
			@Override
			public void run() {
				if (publisher.mListener != null)
					publisher.mListener.onStreamDestroyed(publisher, stream);
			}
		});
	}
}
