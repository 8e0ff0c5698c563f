/*
 * Stand-in for red5's IAttributeStore (old Android port of the red5 RTMP client, which no Maven
 * registry serves). The app uses it as a parameter type only.
 */
package org.red5.server;

public interface IAttributeStore {
}
