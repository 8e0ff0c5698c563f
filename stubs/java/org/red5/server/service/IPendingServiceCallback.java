/*
 * Stand-in for red5's IPendingServiceCallback (old Android port of the red5 RTMP client, which no
 * Maven registry serves).
 */
package org.red5.server.service;

public interface IPendingServiceCallback {

	void resultReceived(IPendingServiceCall call);
}
