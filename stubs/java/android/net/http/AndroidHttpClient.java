// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK): only the close() ImageViewer calls.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;

public class AndroidHttpClient {
	private final DefaultHttpClient mClient = new DefaultHttpClient();

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}
