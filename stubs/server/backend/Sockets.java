// Stand-in for the app's backend: its socket.io side (netty-socketio), which binds each socket to the member
// that joins with socket_join {uid} and emits the events the app listens to, to the member they concern.
// It offers long-polling alone: with the upgrade to websocket, a socket_join sent as the upgrade ran was at times lost.
package backend;

import java.util.Map;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;

public class Sockets {

	private final SocketIOServer mServer;

	private Sockets(int port) {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(port);
		config.setTransports(Transport.POLLING);
		mServer = new SocketIOServer(config);
		mServer.addEventListener("socket_join", Map.class, new DataListener<Map>() {
			public void onData(SocketIOClient client, Map data, AckRequest ack) {
				Object uid = data.get("uid");
				if (uid != null) {
					client.joinRoom("uid:" + uid);
				}
			}
		});
	}

	static Sockets start(Backend b, int port) {
		Sockets s = new Sockets(port);
		s.mServer.start();
		return s;
	}

	void stop() {
		mServer.stop();
	}

	/** Whether the member has a socket joined. */
	public boolean online(int uid) {
		return !mServer.getRoomOperations("uid:" + uid).getClients().isEmpty();
	}

	/** Emits an event with a JSON object payload to every socket of the member. */
	public void emit(int uid, String event, Map<String, Object> data) {
		mServer.getRoomOperations("uid:" + uid).sendEvent(event, data);
	}
}
