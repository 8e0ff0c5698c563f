/*
 * Gathers device and app details as strings. Every getter catches any exception and returns ""
 * plus the value, so the result is never Java null. A failure before assignment gives "", and a
 * null value gives the text "null". For example, a TelephonyManager that returns no device id
 * makes getDeviceId return "null". isWebcastingCapable depends only on whether /proc/cpuinfo lists
 * the NEON feature.
 */
package air.megodoo.utils;

import air.megodoo.AppApplication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class AppMetaData {

	public static String getDeviceId() {
		String dev_id = "";

		try {
			TelephonyManager telephonyManager = (TelephonyManager) AppApplication
					.getInstance().getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);
			dev_id = telephonyManager.getDeviceId();
		} catch (Exception e) {
		}

		return "" + dev_id;
	}

	public static String getAndroidId() {
		String and_id = "";

		try {
			and_id = Settings.Secure.getString(AppApplication
					.getInstance().getApplicationContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		return "" + and_id;
	}

	public static String getAppVersion() {
		String app_v = "";

		try {
			PackageInfo pInfo = AppApplication.getInstance()
					.getApplicationContext().getPackageManager()
					.getPackageInfo(AppApplication.getInstance()
							.getApplicationContext().getPackageName(), 0);
			app_v = pInfo.versionName;
		} catch (Exception e) {
		}

		return "" + app_v;
	}
	
	public static String getDeviceName(){
		String name = "";
		
		try{
			name = Build.MODEL;
		}catch(Exception e){
			
		}
		
		return "" + name;
	}
	
	public static String getAppLocale(){
		String app_l = "";
		
		try{
			app_l = Locale.getDefault().toString();
		}catch(Exception e){
			
		}
		
		return "" + app_l;
	}
	
	public static String getAndroidVersion(){
		String and_v = "";
		
		try{
			// The pieces are joined with "|". For example, SDK 17, release "4.2.2" and codename
			// "REL" give "API17|4.2.2|<incremental>|REL".
			and_v = "API" + Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE + "|" + Build.VERSION.INCREMENTAL + "|" + Build.VERSION.CODENAME;
		}catch(Exception e){
			
		}
		return "" + and_v;
	}
	
	public static boolean isWebcastingCapable(){
		return AppMetaData.hasNeon();
	}
	
	/**
	 * Returns true only when one line of /proc/cpuinfo contains both "Features" and "neon". A
	 * missing or unreadable file gives false.
	 */
	private static boolean hasNeon() {
		final File f = new File("/proc/cpuinfo");
		boolean hasNeon = false;
		if (f.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
				String line = null;
				while (null!=(line = br.readLine())) {
					if (line.contains("Features") && line.contains("neon")) {
						hasNeon = true;
						break;
					}
				}
				// br is cleared after a normal close so the finally block closes the reader only
				// when reading stopped on an exception.
				br.close();
				br = null;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != br) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return hasNeon;
	}

}
