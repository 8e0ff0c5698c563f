/*
 * Robolectric tests of the account screens: the session check at start, registration, login,
 * password restore, silent re-login and logout, each run against StubServer. setUp starts the
 * server through AppDriver, which first clears what an earlier test left in static state, and then
 * takes the app singleton whose cookie and stored values the tests set and assert. A test starts
 * LoadingActivity, then uses AppDriver.follow to open each screen the app starts, in order, and
 * clicks its views. The helpers below share that flow: start and chooser reach the chooser screen,
 * fill types into the form, and tapForDialog reads the dialog a click brings up.
 */
package air.megodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import air.megodoo.data.cache.WallItemCache;
import air.megodoo.db.DatabaseHelper;
import air.megodoo.utils.AuthCheckerTask;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private AppApplication app;

	@Before
	public void setUp() {
		// Must come before the app is read, as it resets the per-process static state (wall
		// caches, uploads, older session checkers) once per test.
		AppDriver.startServer();
		app = AppApplication.getInstance();
		// A new process has no re-login check running.
		AuthCheckerTask.in_progress = false;
	}

	@Test
	public void sessionCheckWithoutSessionClearsCookieAndOffersRegistrationAndLogin() {
		// A cookie whose session the server does not hold; the start check then empties it, as
		// asserted next.
		app.setCookie("SID=0;");
		RequestLoginActivity request = start();
		assertEquals("", app.getCookie());
		request.findViewById(R.id.registration_button).performClick();
		RegistrationActivity reg = AppDriver.follow(RegistrationActivity.class, 2000);
		// Opening registration finishes the chooser, so the back key on registration must bring up
		// a new chooser, which chooser() follows.
		assertTrue(request.isFinishing());
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chooser().findViewById(R.id.login_button).performClick();
		AppDriver.follow(LoginActivity.class, 2000);
	}

	@Test
	public void backClosesTheScreenItIsPressedOnThoughLaterOnesOpened() {
		start().findViewById(R.id.registration_button).performClick();
		RegistrationActivity reg1 = AppDriver.follow(RegistrationActivity.class, 2000);
		reg1.findViewById(R.id.login).performClick();
		LoginActivity login1 = AppDriver.follow(LoginActivity.class, 2000);
		login1.findViewById(R.id.create).performClick();
		RegistrationActivity reg2 = AppDriver.follow(RegistrationActivity.class, 2000);
		reg2.findViewById(R.id.login).performClick();
		LoginActivity login2 = AppDriver.follow(LoginActivity.class, 2000);
		// Back is pressed from the newest screen to the oldest, and each screen must finish
		// itself, not only the one on top.
		for (Activity a : new Activity[] { login2, reg2, login1, reg1 }) {
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(a.getClass().getSimpleName(), a.isFinishing());
		}
	}

	@Test
	public void registrationOpensTheWallAndItsSessionPassesTheCheckOnRestart() {
		start().findViewById(R.id.registration_button).performClick();
		RegistrationActivity reg = AppDriver.follow(RegistrationActivity.class, 2000);
		reg.findViewById(R.id.show_password).performClick();
		// show_password switches both password fields to plain text.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) reg.findViewById(R.id.password)).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) reg.findViewById(R.id.password_again)).getInputType());
		fill(reg, "reg@example.org", "pw1", "pw1");
		reg.findViewById(R.id.next_button).performClick();
		AppDriver.follow(TabbedWallActivity.class, 10000);
		Backend.User u = StubServer.findUserByEmail("reg@example.org");
		// The cookie the app kept after registering is a live server session of the new account.
		assertSame(u, StubServer.sessionUser(app.getCookie()));
		assertTrue(AppDriver.await(() -> hasEvent("REGISTRATION", u), 5000));

		// The next start has no stored password: the session check passes on the cookie alone
		// and stores the profile.
		u.name = "Reg Name";
		// Restarting the app goes through the chooser and on to the wall once the cookie passes
		// the check.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(RequestLoginActivity.class, 6000);
		AppDriver.follow(TabbedWallActivity.class, 10000);
		assertEquals("Reg Name", app.getMegodooUser().getUserName());
		assertEquals("reg@example.org", app.getStringValue(AppApplication.USER_LOGIN));
		assertTrue(AppDriver.await(() -> hasEvent("INSTALL", u), 5000));
	}

	@Test
	public void registrationChecksEachFieldAndShowsTheServersError() {
		StubServer.addUser("taken@example.org", "pw", "taken");
		start().findViewById(R.id.registration_button).performClick();
		RegistrationActivity reg = AppDriver.follow(RegistrationActivity.class, 2000);
		String err = reg.getString(R.string.error) + ": ", empty = reg.getString(R.string.empty_field) + " ";
		// Each row is email, password, repeat and the expected "title: message". Each row fills
		// one more field correctly than the row before, so each one reaches the next check; the
		// last one reaches the server, whose text ends with a line break.
		String[][] cases = { { "", "", "", err + empty + reg.getString(R.string.email) },
				{ "mail", "", "", err + reg.getString(R.string.incorrect_email) },
				{ "a@example.org", "", "", err + empty + reg.getString(R.string.password) },
				{ "a@example.org", "pw", "", err + reg.getString(R.string.please_repeate_password) },
				{ "a@example.org", "pw", "px", err + reg.getString(R.string.defferent_passwords) },
				{ "taken@example.org", "pw", "pw", "Registration failed: This e-mail is already registered\n" } };
		for (String[] c : cases) {
			fill(reg, c[0], c[1], c[2]);
			// For the first row the dialog's title is R.string.error and its message is
			// empty_field, a space and the email label, which joined by ": " gives err + empty +
			// email.
			assertEquals(c[3], tapForDialog(reg, R.id.next_button));
		}
	}

	@Test
	public void loginStoresCredentialsAndCookieAndARestartOpensTheWall() {
		AppDriver.onWallAs("login@example.org", "pw");
		assertEquals("login@example.org", app.getStringValue(AppApplication.USER_LOGIN));
		assertEquals("pw", app.getStringValue(AppApplication.PASSWORD));
		assertSame(StubServer.findUserByEmail("login@example.org"), StubServer.sessionUser(app.getCookie()));
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(TabbedWallActivity.class, 6000);
	}

	@Test
	public void loginChecksTheFieldsAndShowsTheServersError() {
		StubServer.addUser("known@example.org", "right", "known");
		start().findViewById(R.id.login_button).performClick();
		LoginActivity login = AppDriver.follow(LoginActivity.class, 2000);
		String err = login.getString(R.string.error) + ": ", empty = login.getString(R.string.empty_field) + " ";
		String[][] cases = { { "", "", err + empty + login.getString(R.string.email) },
				{ "mail", "", err + login.getString(R.string.incorrect_email) },
				{ "known@example.org", "", err + empty + login.getString(R.string.password) },
				{ "known@example.org", "wrong", login.getString(R.string.code2) + ": Wrong e-mail or password" } };
		for (String[] c : cases) {
			// null leaves the repeat field alone, as the login screen is not given one.
			fill(login, c[0], c[1], null);
			assertEquals(c[2], tapForDialog(login, R.id.login_button));
		}
		// No failed attempt left a cookie behind.
		assertEquals("", app.getCookie());
		login.findViewById(R.id.create).performClick();
		AppDriver.follow(RegistrationActivity.class, 2000);
	}

	@Test
	public void restoreSendsANewPasswordToAKnownAddressOnly() {
		Backend.User u = StubServer.addUser("lost@example.org", "old", "lost");
		start().findViewById(R.id.login_button).performClick();
		AppDriver.follow(LoginActivity.class, 2000).findViewById(R.id.forgot_password).performClick();
		RestoreActivity restore = AppDriver.follow(RestoreActivity.class, 2000);
		fill(restore, "nobody@example.org", null, null);
		restore.findViewById(R.id.send_button).performClick();
		// An unknown address gets the not-sent toast and the screen stays open for another try.
		assertTrue(AppDriver.await(() -> restore.getString(R.string.password_not_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(restore.isFinishing());
		fill(restore, "lost@example.org", null, null);
		restore.findViewById(R.id.send_button).performClick();
		assertTrue(AppDriver.await(() -> restore.getString(R.string.password_sent).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(restore.isFinishing());
		// Only the known address got a new password on the server.
		assertNotEquals("old", u.password);
	}

	@Test
	public void silentReloginByStoredCredentialsOrToken() {
		Backend.User u = StubServer.addUser("silent@example.org", "pw", "silent");
		// First round: the stored login and password must bring back a session of u.
		app.putValue(AppApplication.USER_LOGIN, u.email);
		app.putValue(AppApplication.PASSWORD, "pw");
		onWallWithDroppedSession();
		assertTrue(AppDriver.await(() -> StubServer.sessionUser(app.getCookie()) == u, 5000));
		// Second round: with the password empty, the stored token alone must do it.
		app.putValue(AppApplication.PASSWORD, "");
		app.putValue(AppApplication.TOKEN, u.token);
		onWallWithDroppedSession();
		assertTrue(AppDriver.await(() -> StubServer.sessionUser(app.getCookie()) == u, 5000));
	}

	@Test
	public void silentReloginThatFailsLogsOut() {
		// The stored token names no account any more.
		app.putValue(AppApplication.TOKEN, "0");
		onWallWithDroppedSession();
		// A failed re-login ends on the chooser screen.
		chooser();
		assertFalse(app.isAuth());
		assertEquals("", app.getCookie());
	}

	@Test
	public void logoutFromSettingsEndsTheSessionAndClearsTheStoredLoginAndWall() {
		Backend.User next = StubServer.addUser("next@example.org", "pw", "next");
		// A post of the next account, so the wall after the next login can be checked to hold only
		// it.
		StubServer.addPost(next, "next's post", null);
		TabbedWallActivity wall = WallTest.wallWithPost("out@example.org");
		// Kept to check at the end that logout ended this session on the server too.
		String cookie = app.getCookie();
		wall.findViewById(R.id.click_settings).performClick();
		TabbedSettingsActivity settings = AppDriver.follow(TabbedSettingsActivity.class, 2000);
		// The logout button is added after the settings screen loads, so it is awaited.
		assertTrue(AppDriver.await(() -> settings.findViewById(R.id.logout_button) != null, 5000));
		settings.findViewById(R.id.logout_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.confirm_logout), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RequestLoginActivity request = chooser();
		assertTrue(wall.isFinishing());
		assertFalse(app.isAuth());
		assertEquals("", app.getCookie());
		assertNull(StubServer.sessionUser(cookie));
		// Logout must also empty the local wall_item table.
		Cursor rows = DatabaseHelper.getInstance().getCursor("wall_item", null);
		assertEquals(0, rows.getCount());
		rows.close();
		// The next account's first load is a whole one, with none of the last account's posts.
		request.findViewById(R.id.login_button).performClick();
		LoginActivity login = AppDriver.follow(LoginActivity.class, 2000);
		fill(login, "next@example.org", "pw", null);
		WallTest.andWait("ME", () -> {
			login.findViewById(R.id.login_button).performClick();
			AppDriver.follow(TabbedWallActivity.class, 10000);
		});
		assertEquals(List.of("next's post"), WallTest.titles(WallItemCache.getCacheForType("ME")));
	}

	/**
	 * Starts the app, logged in, with a session the server has dropped. The server is held until
	 * the wall is open, as a phone opens it before the check's two requests are answered.
	 */
	private void onWallWithDroppedSession() {
		app.setCookie("SID=0;");
		// Holding the Backend lock keeps the server from answering until the wall is open;
		// releasing it lets the check's requests through.
		synchronized (Backend.class) {
			Robolectric.buildActivity(LoadingActivity.class).setup();
			AppDriver.follow(TabbedWallActivity.class, 6000);
		}
	}

	private static boolean hasEvent(String name, Backend.User u) {
		// Any one recorded event with this name, the user's id as a string and platform ANDROID is
		// enough.
		for (Map<String, String> e : StubServer.events())
			if (name.equals(e.get("event")) && String.valueOf(u.id).equals(e.get("user_id")) && "ANDROID".equals(e.get("platform")))
				return true;
		return false;
	}

	/** The app's start without a stored login, up to the chooser's buttons. */
	private static RequestLoginActivity start() {
		Robolectric.buildActivity(LoadingActivity.class).setup();
		return chooser();
	}

	private static RequestLoginActivity chooser() {
		RequestLoginActivity r = AppDriver.follow(RequestLoginActivity.class, 6000);
		// The chooser's layout turns visible only after the start check has finished, which can
		// take several seconds.
		assertTrue(AppDriver.await(() -> r.findViewById(R.id.layout).getVisibility() == View.VISIBLE, 10000));
		return r;
	}

	/**
	 * A null field is left as it is.
	 */
	private static void fill(Activity a, String email, String password, String again) {
		((EditText) a.findViewById(R.id.email)).setText(email);
		if (password != null)
			((EditText) a.findViewById(R.id.password)).setText(password);
		if (again != null)
			((EditText) a.findViewById(R.id.password_again)).setText(again);
	}

	/** Taps the view and returns "title: message" of the next dialog the app shows. */
	private static String tapForDialog(Activity a, int id) {
		// Kept so that only a dialog shown after the click counts; the ProgressDialog shown while
		// a request runs is skipped too.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		assertTrue(AppDriver.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before && !(d instanceof ProgressDialog);
		}, 10000));
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// For example a title "Error" and message "X" give "Error: X", the form the cases above
		// are built in.
		return d.getTitle() + ": " + d.getMessage();
	}
}
