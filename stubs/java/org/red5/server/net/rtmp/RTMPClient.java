/*
 * Stand-in for red5's RTMPClient (old Android port of the red5 RTMP client, which no Maven
 * registry serves). It opens no socket: host, port and application are ignored, and every call
 * goes to InProcessServer, which answers on its worker thread as the network would.
 */
package org.red5.server.net.rtmp;

import java.util.HashMap;
import java.util.Map;

import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.service.IPendingServiceCallback;
import org.red5.server.so.IClientSharedObject;

public class RTMPClient {

	volatile RTMPConnection conn;
	volatile Object serviceProvider;
	private final Map<String, IClientSharedObject> sharedObjects = new HashMap<String, IClientSharedObject>();

	public RTMPClient() {
	}

	public void connect(String server, int port, String application,
			IPendingServiceCallback connectCallback) {
		conn = new RTMPConnection(this);
		InProcessServer.connect(conn, connectCallback);
	}

	/**
	 * Calls made while not connected are dropped, as the real client does.
	 */
	public void invoke(String method, Object[] params,
			IPendingServiceCallback callback) {
		if (conn != null)
			InProcessServer.invoke(method, params, callback);
	}

	/**
	 * The server then reports the close through connectionClosed.
	 */
	public void disconnect() {
		RTMPConnection c = conn;
		conn = null;
		if (c != null)
			InProcessServer.disconnect(c);
	}

	public void connectionClosed(RTMPConnection conn, RTMP state) {
	}

	public void setServiceProvider(Object serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public synchronized IClientSharedObject getSharedObject(String name,
			boolean persistent) {
		IClientSharedObject so = sharedObjects.get(name);
		if (so == null) {
			so = new InProcessServer.SharedObject(name);
			sharedObjects.put(name, so);
		}
		return so;
	}

	public IRTMPConnManager getConnManager() {
		return new IRTMPConnManager() {
			public RTMPConnection getConnection() {
				return conn;
			}
		};
	}
}
