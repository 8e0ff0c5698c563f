/*
 * Stand-in for red5's ISharedObjectBase (old Android port of the red5 RTMP client, which no Maven
 * registry serves).
 */
package org.red5.server.so;

public interface ISharedObjectBase {

	Object getAttribute(String name);
}
