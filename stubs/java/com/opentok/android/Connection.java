// Stand-in for OpenTok's Connection: one client's connection to a session, with the data its token carried.
package com.opentok.android;

public class Connection {
	private final String mConnectionId;
	private final String mData;

	Connection(String connectionId, String data) {
		mConnectionId = connectionId;
		mData = data;
	}

	public String getConnectionId() {
		return mConnectionId;
	}

	public String getData() {
		return mData;
	}
}
