// Stand-in for OpenTok's Stream: what a connection publishes to its session.
package com.opentok.android;

public class Stream {
	private final String mStreamId;
	private final Connection mConnection;
	private final String mName;

	Stream(String streamId, Connection connection, String name) {
		mStreamId = streamId;
		mConnection = connection;
		mName = name;
	}

	public String getStreamId() {
		return mStreamId;
	}

	public Connection getConnection() {
		return mConnection;
	}
}
