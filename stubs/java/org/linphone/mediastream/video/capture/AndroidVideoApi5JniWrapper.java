/*
 * Stand-in for linphone's AndroidVideoApi5JniWrapper (JNI glue of the native mediastreamer2 camera
 * engine, published only in linphone's own repository). It only keeps the SDK version it is given.
 */
package org.linphone.mediastream.video.capture;

public class AndroidVideoApi5JniWrapper {

	public static int sdkVersion;

	public static void setAndroidSdkVersion(int version) {
		sdkVersion = version;
	}
}
