package air.megodoo.utils.rtmp;

import android.util.Log;

import java.util.Map;

import org.red5.server.net.rtmp.RTMPClient;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.service.IPendingServiceCall;
import org.red5.server.service.IPendingServiceCallback;

/**
 * Abstract RTMP client that records whether the server accepted the "connect" call, and reports
 * connect and close to subclasses through onConnected and onDisconnected.
 */
public abstract class RtmpConnection extends RTMPClient implements IPendingServiceCallback{

	private static final String TAG = "RTMPConnection";

	private String host = "203.0.113.10";
	private int port = 1935;
	private String app = "app-live";
	private boolean connected = false;

	/**
	 * Construct with default parameters
	 */
	public RtmpConnection() {
		super();
	}

	/**
	 * Construct with custom connection parameters
	 */
	public RtmpConnection(String host, int port, String app) {
		super();
		this.host = host;
		this.port = port;
		this.app = app;
	}

	/**
	 * Check is connected
	 */
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Connect to server
	 */
	public void connect() {
		// This object is passed as the callback, so the server's answer to connect arrives in
		// resultReceived.
		super.connect(host, port, app, this);
	}

	/**
	 * Connect in new Thread
	 */
	public void doConnect() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a fresh thread so the caller does not wait on connect.
				connect();
			}
		})).start();
	}

	// *********Callbacks************

	@Override
	public void resultReceived(IPendingServiceCall call) {
		// Only a "connect" result whose status code is success marks the connection open; a
		// rejected or failed connect and other call results are ignored.
		if("connect".equals(call.getServiceMethodName()) && call.getResult() instanceof Map
				&& "NetConnection.Connect.Success".equals(((Map<?, ?>) call.getResult()).get("code"))) {
			Log.i(TAG, "Connection success");
			connected = true;
			onConnected();
		}
	}

	@Override
	public void connectionClosed(RTMPConnection conn, RTMP state) {
		// The base client handles the close first, then the flag is cleared and subclasses are
		// notified.
		super.connectionClosed(conn, state);
		Log.i(TAG, "Connection closed");
		connected = false;
		onDisconnected();
	}

	public abstract void onConnected();
	
	public abstract void onDisconnected();

}
