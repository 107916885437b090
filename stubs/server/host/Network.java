// Host part: the device's network. https requests for Facebook's hosts go to the backend stand-in (the setting
// selfiex.backend, read at each connection), through a connection that reads a GET as Android's does: the JDK's
// refuses to read one once chunked streaming is set, Android's sends it without a body. Other hosts keep what they do.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class Network implements URLStreamHandlerFactory {

	/** A URL made before the factory is set: new URLs made against it keep the JDK's own https handler. */
	private final URL mJdkHttps;

	private Network() throws MalformedURLException {
		mJdkHttps = new URL("https://localhost/");
	}

	/** Sets the device's network for this JVM; one set by an earlier sandbox stays, as it reads the setting anew. */
	public static void install() {
		try {
			URL.setURLStreamHandlerFactory(new Network());
		} catch (Error e) {
			// already set
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!"https".equals(protocol)) {
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				String backend = System.getProperty("selfiex.backend");
				if (backend == null || !(u.getHost().equals("facebook.com") || u.getHost().endsWith(".facebook.com"))) {
					return new URL(mJdkHttps, u.toString()).openConnection();
				}
				return new AndroidConnection(u, (HttpURLConnection) new URL(backend + u.getFile()).openConnection());
			}
		};
	}

	/** Android's reading of a connection over the JDK's: chunked streaming applies only once a body is written. */
	private static class AndroidConnection extends HttpURLConnection {
		private final HttpURLConnection mReal;
		private int mChunk = -1;

		AndroidConnection(URL url, HttpURLConnection real) {
			super(url);
			mReal = real;
		}

		@Override
		public void setChunkedStreamingMode(int chunkLen) {
			mChunk = chunkLen;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (mChunk >= 0) {
				mReal.setChunkedStreamingMode(mChunk);
			}
			return mReal.getOutputStream();
		}

		@Override
		public void setRequestMethod(String method) throws ProtocolException {
			super.setRequestMethod(method);
			mReal.setRequestMethod(method);
		}

		@Override
		public void setRequestProperty(String key, String value) {
			mReal.setRequestProperty(key, value);
		}

		@Override
		public void setDoOutput(boolean doOutput) {
			super.setDoOutput(doOutput);
			mReal.setDoOutput(doOutput);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			mReal.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			mReal.setReadTimeout(timeout);
		}

		@Override
		public void setInstanceFollowRedirects(boolean followRedirects) {
			mReal.setInstanceFollowRedirects(followRedirects);
		}

		@Override
		public void connect() throws IOException {
			mReal.connect();
		}

		@Override
		public void disconnect() {
			mReal.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return mReal.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return mReal.getErrorStream();
		}

		@Override
		public int getResponseCode() throws IOException {
			return mReal.getResponseCode();
		}

		@Override
		public String getHeaderField(String name) {
			return mReal.getHeaderField(name);
		}
	}
}
