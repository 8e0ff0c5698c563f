/*
 * Stand-in for red5's IPendingServiceCall (old Android port of the red5 RTMP client, which no
 * Maven registry serves): the answer to one call.
 */
package org.red5.server.service;

public interface IPendingServiceCall {

	String getServiceMethodName();

	Object getResult();
}
