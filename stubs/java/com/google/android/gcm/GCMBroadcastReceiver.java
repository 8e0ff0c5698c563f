/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (Google's cloud messaging service is
 * not rebuilt and its library is not served). It starts the app's service that declares the GCM
 * action in the manifest (found through the PackageManager, not by a fixed class name).
 * sendMessage is the hook for handing in a push message, since no server can send one.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveService(service, 0);
		if (info != null)
			service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		context.startService(service);
	}

	/**
	 * Hands a push message with these extras to the app, as Google's servers would.
	 */
	public static void sendMessage(Context context, Bundle extras) {
		deliver(context, new Intent(GCMRegistrar.RECEIVE).putExtras(extras));
	}

	/**
	 * Delivers the intent to this receiver later on the main thread, as a broadcast would be.
	 */
	static void deliver(final Context context, final Intent intent) {
		final Context app = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new GCMBroadcastReceiver().onReceive(app, intent);
			}
		});
	}
}
