/*
 * Stand-in for red5's IClientSharedObject (old Android port of the red5 RTMP client, which no
 * Maven registry serves). Implemented by the in-process server stand-in.
 */
package org.red5.server.so;

import org.red5.server.net.rtmp.RTMPConnection;

public interface IClientSharedObject extends ISharedObjectBase {

	void addSharedObjectListener(ISharedObjectListener listener);

	void connect(RTMPConnection conn);

	void setAttribute(String name, Object value);
}
