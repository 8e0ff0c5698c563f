/*
 * Stand-in for red5's RTMP protocol state (old Android port of the red5 RTMP client, which no
 * Maven registry serves). The app uses it as a parameter type only.
 */
package org.red5.server.net.rtmp.codec;

public class RTMP {
}
