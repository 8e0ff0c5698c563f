/*
 * Stand-in for red5's client connection manager (old Android port of the red5 RTMP client, which
 * no Maven registry serves). It hands out the client's current connection.
 */
package org.red5.server.net.rtmp;

public interface IRTMPConnManager {

	RTMPConnection getConnection();
}
