/*
 * Stand-in for red5's RTMPConnection (old Android port of the red5 RTMP client, which no Maven
 * registry serves). No socket: it only ties a client to the in-process server stand-in.
 */
package org.red5.server.net.rtmp;

public class RTMPConnection {

	final RTMPClient client;

	RTMPConnection(RTMPClient client) {
		this.client = client;
	}
}
