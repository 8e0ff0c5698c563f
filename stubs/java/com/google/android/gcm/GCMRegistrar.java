/*
 * Stand-in for the GCM client library's GCMRegistrar (Google's cloud messaging service is not
 * rebuilt and its library is not served). Registering makes up an id at once and hands it to the
 * app's service through GCMBroadcastReceiver, as Google's servers would; the id is kept in
 * SharedPreferences like the real library keeps it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(REGISTRATION);
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		GCMBroadcastReceiver.deliver(context, intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(REGISTRATION);
		intent.putExtra("unregistered", context.getPackageName());
		GCMBroadcastReceiver.deliver(context, intent);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
