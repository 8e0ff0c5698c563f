package air.megodoo.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One location request: the first fix from GPS or the network wins. If none arrives within
 * TIMEOUT, the newest last known location is delivered instead, or null. The result is delivered
 * once, on the main thread or on the timer's thread.
 */
public class MyLocation {

	/**
	 * Callers poll for five seconds per round, so the fallback must come before that.
	 */
	private static final long TIMEOUT = 3000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager lm;
	private LocationResult locationResult;
	private Timer timer;
	private boolean delivered = false;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Returns false when no provider could be asked; the last known location (or null) is then
	 * delivered at once.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		boolean requested = request(LocationManager.GPS_PROVIDER);
		requested = request(LocationManager.NETWORK_PROVIDER) || requested;
		if (!requested) {
			deliver(getLastKnown());
			return false;
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				deliver(getLastKnown());
			}
		}, TIMEOUT);
		return true;
	}

	private boolean request(String provider) {
		try {
			if (lm.isProviderEnabled(provider)) {
				lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				return true;
			}
		} catch (Exception ex) {
			// No such provider, or no location permission.
		}
		return false;
	}

	/**
	 * The newer of the GPS and network last known locations.
	 */
	private Location getLastKnown() {
		Location gps = lastKnown(LocationManager.GPS_PROVIDER);
		Location net = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (gps == null) {
			return net;
		}
		if (net == null) {
			return gps;
		}
		return gps.getTime() >= net.getTime() ? gps : net;
	}

	private Location lastKnown(String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (Exception ex) {
			return null;
		}
	}

	private synchronized void deliver(Location location) {
		if (delivered) {
			return;
		}
		delivered = true;
		if (timer != null) {
			timer.cancel();
		}
		try {
			lm.removeUpdates(listener);
		} catch (Exception ex) {
		}
		locationResult.gotLocation(location);
	}
}
