package air.megodoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import air.megodoo.data.cache.WallItemCache;
import air.megodoo.utils.AuthCheckerTask;
import air.megodoo.utils.NetworkConnection;
import air.megodoo.utils.UploadManager;
import stub.server.StubServer;

/**
 * Drives the app under Robolectric as the phone would: the stand-in server is up, the main looper
 * runs while the app's own threads work, and each activity the app starts is created in turn.
 */
public final class AppDriver {

	/** The application of the test that freshProcess last ran for; each test gets a new one. */
	private static Object lastProcess;

	/** The windows of that test: Robolectric gives each test a new WindowManagerGlobal. */
	private static WindowManagerGlobal lastWindows;

	private AppDriver() {
	}

	public static void startServer() {
		freshForThisTest();
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs freshProcess once in each test, at the first call that starts the server or a screen. */
	private static void freshForThisTest() {
		if (RuntimeEnvironment.getApplication() != lastProcess) {
			freshProcess();
		}
	}

	/**
	 * Forgets what a new process would not have: the wall caches (and their auto-update) and the
	 * uploads in memory, which static fields keep from one test to the next.
	 */
	public static void freshProcess() {
		stopSessionCheckers(lastProcess);
		lastProcess = RuntimeEnvironment.getApplication();
		// The windows of earlier tests' screens would otherwise still lay out on this test's looper.
		// An earlier test's are stopped, which skips their layout: their looper queue is gone, so
		// they cannot be removed.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		if (lastWindows != null && lastWindows != windows) {
			lastWindows.setStoppedState(null, true);
		}
		lastWindows = windows;
		for (String name : windows.getViewRootNames()) {
			windows.removeView(windows.getRootView(name), true);
		}
		try {
			Field f = WallItemCache.class.getDeclaredField("caches");
			f.setAccessible(true);
			for (Object c : ((Map<?, ?>) f.get(null)).values())
				((WallItemCache) c).stopAutoupdate();
			((Map<?, ?>) f.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (UploadManager m = UploadManager.getInstance(); m.getUploadsCount() > 0;)
			m.onComplete(m.getUpload(0));
	}

	/**
	 * The silent re-login checkers an earlier test's process started poll every 60 s through the
	 * current application, and would rewrite this test's session state; a new process has none.
	 */
	private static void stopSessionCheckers(Object earlier) {
		AuthCheckerTask.in_progress = false;
		if (!(earlier instanceof AppApplication)) {
			return;
		}
		try {
			Field listeners = NetworkConnection.class.getDeclaredField("listeners");
			Field started = AuthCheckerTask.class.getDeclaredField("started");
			listeners.setAccessible(true);
			started.setAccessible(true);
			for (Object l : new ArrayList<Object>((List<?>) listeners.get(((AppApplication) earlier).getNetworkConnection()))) {
				if (l instanceof AuthCheckerTask) {
					started.setBoolean(l, false);
					synchronized (l) {
						l.notifyAll();
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the app with a new account on the server, logs in through its login screen as a user
	 * would, and returns the wall it opens.
	 */
	public static TabbedWallActivity onWallAs(String email, String password) {
		startServer();
		StubServer.addUser(email, password, email.substring(0, email.indexOf('@')));
		Robolectric.buildActivity(LoadingActivity.class).setup();
		RequestLoginActivity request = follow(RequestLoginActivity.class, 6000);
		request.findViewById(R.id.login_button).performClick();
		LoginActivity login = follow(LoginActivity.class, 2000);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return follow(TabbedWallActivity.class, 10000);
	}

	/** Runs the main looper until the condition holds; false when it didn't within the time. */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The next activity the app starts, within the time, or null. */
	public static Intent nextStarted(long millis) {
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Creates, starts and resumes the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		freshForThisTest();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Follows the app to the next screen it opens, asserting it is of the given class. */
	public static <T extends Activity> T follow(Class<T> expected, long millis) {
		Intent next = nextStarted(millis);
		if (next == null) {
			throw new AssertionError("no screen opened, expected " + expected.getSimpleName());
		}
		if (!expected.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("opened " + next.getComponent().getClassName() + ", expected " + expected.getName());
		}
		return open(next);
	}
}
