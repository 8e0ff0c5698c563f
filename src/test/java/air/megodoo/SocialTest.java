/*
 * Signs in and links social networks against StubServer by playing the app's screens. Each flow
 * goes from LoadingActivity to the chooser, then the login or registration screen, then a network
 * button, and ends in an authorization activity holding a WebView. redirect skips the provider's
 * page by handing the app's WebViewClient the callback URL, whose code or token the server turns
 * into an account named "<network> user <code>". ljSubmit and message cover the native LiveJournal
 * form and the dialogs the app shows. Backend.twAuthUrlReply is static and shared, so the test
 * that sets it clears it in finally.
 */
package air.megodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.megodoo.widget.WallItemView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.Backend;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * A Facebook callback URL prefix; a test appends the code, for example FB + "fb-new".
	 */
	private static final String FB = "https://www.facebook.com/connect/login_success.html?code=";
	private AppApplication app;

	@Before
	public void setUp() {
		// Every test starts with the server running and keeps the application instance for reading
		// stored values and the session cookie.
		AppDriver.startServer();
		app = AppApplication.getInstance();
	}

	@Test
	public void facebookSignInMakesANewAccountAndOpensTheWall() {
		// No account exists for code fb-new, so the server must create one; the cookie then
		// identifies the new user.
		redirect(fromLoginScreen(R.id.registration_button, RegistrationActivity.class, R.id.btn_fb), FB + "fb-new");
		AppDriver.follow(TabbedWallActivity.class, 10000);
		Backend.User u = StubServer.sessionUser(app.getCookie());
		assertEquals("fc user fb-new", u.sn.get("fc").userName);
		// The registration event is sent in the background, so the check is awaited and matched on
		// this user's id as text.
		assertTrue(AppDriver.await(() -> StubServer.events().stream()
				.anyMatch(e -> "SN_REGISTRATION".equals(e.get("event")) && e.get("user_id").equals("" + u.id)), 5000));
	}

	@Test
	public void vkontakteSignInLogsAKnownUserInWithItsToken() {
		Backend.User u = StubServer.addUser("vk@example.org", "pw", "vk");
		StubServer.linkNetwork(u, "vk", "vk-known");
		// The VK code travels in the URL fragment after "#"; the known code must log in the
		// existing user and store that user's token.
		redirect(fromLoginScreen(R.id.login_button, LoginActivity.class, R.id.btn_vk), "http://api.vk.com/blank.html#code=vk-known");
		AppDriver.follow(TabbedWallActivity.class, 10000);
		assertEquals(u.token, app.getStringValue("token"));
		assertSame(u, StubServer.sessionUser(app.getCookie()));
	}

	@Test
	public void liveJournalFormChecksItsFieldsShowsServerErrorsAndLogsIn() {
		Backend.User u = StubServer.addUser("lj@example.org", "pw", "lj");
		StubServer.linkNetwork(u, "lj", "ljuser");
		u.sn.get("lj").password = "ljpw";
		Activity lj = fromLoginScreen(R.id.login_button, LoginActivity.class, R.id.btn_lj);
		// Empty fields are caught by the app before any request. An empty login reports the login
		// field; an empty password reports the password field.
		ljSubmit(lj, "", "x");
		assertEquals(app.getString(R.string.empty_field) + " " + app.getString(R.string.login), message());
		ljSubmit(lj, "ljuser", "");
		assertEquals(app.getString(R.string.empty_field) + " " + app.getString(R.string.password), message());
		// A server error shows its message.
		ljSubmit(lj, "ljuser", "bad");
		// The server refuses "bad" for this account and the app shows the server's message as it
		// is.
		assertEquals("Wrong password", message());
		ljSubmit(lj, "ljuser", "ljpw");
		AppDriver.follow(TabbedWallActivity.class, 10000);
		assertSame(u, StubServer.sessionUser(app.getCookie()));
	}

	@Test
	public void settingsLinkTwitterAfterUnlinkAndPostingFlagAgreeWithTheServer() {
		Backend.User u = StubServer.addUser("sn@example.org", "secret", "sn");
		StubServer.linkNetwork(u, "vk", "vk-sn");
		StubServer.linkNetwork(u, "lj", "lj-sn");
		TabbedWallActivity wall = AppDriver.onWallAs("sn@example.org", "secret");
		wall.findViewById(R.id.click_settings).performClick();
		// The settings activity is built by hand from the started intent so the test keeps its
		// controller and can pause and resume it around the Twitter screen.
		ActivityController<TabbedSettingsActivity> c = Robolectric.buildActivity(TabbedSettingsActivity.class,
				AppDriver.nextStarted(3000)).setup();
		TabbedSettingsActivity s = c.get();
		s.getActionBar().getTabAt(2).select();
		// The condition never holds, so this simply lets 300 ms pass while the network tab loads.
		AppDriver.await(() -> false, 300);
		assertEquals("vk user vk-sn", ((TextView) s.findViewById(R.id.vk_name)).getText().toString());

		// Turning posting off shows the disabled icon at once, and the server's mustPost flag for
		// vk must become 0.
		s.findViewById(R.id.vk_enabled).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.vk_disabled).getVisibility());
		assertTrue(AppDriver.await(() -> u.sn.get("vk").mustPost == 0, 5000));
		s.findViewById(R.id.ljournal_logout_button).performClick();
		assertTrue(AppDriver.await(() -> !u.sn.containsKey("lj"), 5000));

		s.findViewById(R.id.twitter_login_button).performClick();
		// Settings is paused while the Twitter screen is in front and resumed once that screen
		// finishes, as on a device.
		c.pause();
		Activity tw = AppDriver.open(AppDriver.nextStarted(2000));
		twitter(tw);
		assertTrue(AppDriver.await(tw::isFinishing, 10000));
		c.resume();
		// The session check after linking re-read the list from the server.
		assertEquals(u.sn.get("tw").userName, ((TextView) s.findViewById(R.id.tw_name)).getText().toString());
		// After the re-read, Twitter is linked, VK stays off, and LiveJournal shows as unlinked
		// with its login button back.
		assertEquals(View.VISIBLE, s.findViewById(R.id.tw_enabled).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.vk_disabled).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.ljournal_login_button).getVisibility());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.lj_enabled).getVisibility());
	}

	@Test
	public void firstRunChainWalksTheStoredNetworksThenOpensTheWall() {
		// The device keeps the network list of an earlier session.
		StringBuilder list = new StringBuilder();
		// Builds a JSON array of five unauthorized networks: the first entry opens "[" and the
		// rest start with ",", giving "[{fc},{vk},{tw},{lj},{od}" before "]" is added.
		for (String net : new String[] { "fc", "vk", "tw", "lj", "od" })
			list.append(list.length() == 0 ? "[" : ",").append("{\"socNet\":\"" + net
					+ "\",\"mustPost\":0,\"isAuth\":0,\"userName\":\"\",\"userPhoto\":\"\"}");
		app.putValue(AppApplication.USER_SN_LIST_JSON, list + "]");
		redirect(fromLoginScreen(R.id.registration_button, RegistrationActivity.class, R.id.btn_od),
				"http://api.vk.com/blank.html?code=od-chain");
		// The app must open the remaining networks in this order (Facebook, VK, Twitter,
		// LiveJournal) after "od" and only then the wall. Each screen is played as its provider
		// would.
		redirect(AppDriver.follow(AuthorizationFacebookActivity.class, 10000), FB + "fb-chain");
		redirect(AppDriver.follow(AuthorizationVkontakteActivity.class, 10000), "http://api.vk.com/blank.html#code=vk-chain");
		twitter(AppDriver.follow(AuthorizationTwitterActivity.class, 10000));
		ljSubmit(AppDriver.follow(AuthorizationLJournalActivity.class, 10000), "lj-chain", "pw");
		AppDriver.follow(TabbedWallActivity.class, 10000);
		// All five networks, including od, must end up linked to the signed-in user on the server.
		assertEquals(Set.of("fc", "vk", "tw", "lj", "od"), StubServer.sessionUser(app.getCookie()).sn.keySet());
	}

	@Test
	public void dimmedNetworkIconOnThePostScreenLinksTheNetworkAndTicksIt() {
		Backend.User u = StubServer.addUser("post@example.org", "pw", "post");
		StubServer.linkNetwork(u, "fc", "fb-post");
		StubServer.addPost(u, "mine", null);
		redirect(fromLoginScreen(R.id.login_button, LoginActivity.class, R.id.btn_fb), FB + "fb-post");
		TabbedWallActivity wall = AppDriver.follow(TabbedWallActivity.class, 10000);
		View[] row = new View[1];
		// Rows load in the background, so the first WallItemView in the tab is awaited; the
		// one-slot array carries it out of the lambda.
		assertTrue(AppDriver.await(() -> (row[0] = find(wall.findViewById(R.id.tab_content))) != null, 10000));
		row[0].findViewById(R.id.subscribe).performClick();
		ActivityController<ChangePostActivity> c = Robolectric.buildActivity(ChangePostActivity.class,
				AppDriver.nextStarted(3000)).setup();
		ImageView vk = c.get().findViewById(R.id.vk_icon);
		// An unlinked network shows a half-transparent icon (alpha 127); after linking it must be
		// opaque (255) and ticked.
		assertEquals(127, vk.getDrawable().getAlpha());
		vk.performClick();
		c.pause();
		// Tapping the dimmed icon opens the VK sign-in; the post screen is paused meanwhile and
		// resumed once sign-in finishes.
		Activity auth = AppDriver.open(AppDriver.nextStarted(2000));
		redirect(auth, "http://api.vk.com/blank.html#code=vk-post");
		assertTrue(AppDriver.await(auth::isFinishing, 10000));
		c.resume();
		assertEquals(255, vk.getDrawable().getAlpha());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.vk_icon_shad).getVisibility());
		assertEquals("vk user vk-post", u.sn.get("vk").userName);
	}

	@Test
	public void okPageLoadsOverHttpsAndALeftFacebookPageStopsPolling() {
		Activity login = loginScreen(R.id.login_button, LoginActivity.class);
		login.findViewById(R.id.btn_od).performClick();
		WebView ok = AppDriver.open(AppDriver.nextStarted(2000)).findViewById(R.id.web);
		// The last loaded URL doubles as the failure message, so a wrong scheme shows what was
		// loaded.
		assertTrue(shadowOf(ok).getLastLoadedUrl(), shadowOf(ok).getLastLoadedUrl().startsWith("https://"));
		// Threads alive before the Facebook screen are recorded, so the new polling thread can be
		// picked out afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		login.findViewById(R.id.btn_fb).performClick();
		ActivityController<AuthorizationFacebookActivity> fb = Robolectric
				.buildActivity(AuthorizationFacebookActivity.class, AppDriver.nextStarted(2000)).setup();
		List<Thread> polling = new ArrayList<>(Thread.getAllStackTraces().keySet());
		// java.util.Timer names its thread "Timer-" with a number, so the only new thread with
		// that prefix is the screen's polling timer.
		polling.removeIf(t -> before.contains(t) || !t.getName().startsWith("Timer-"));
		assertEquals(1, polling.size());
		fb.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fb.pause().stop().destroy();
		// Leaving with Back and destroying the screen must stop that timer, so its thread ends.
		assertTrue(AppDriver.await(() -> !polling.get(0).isAlive(), 3000));
	}

	@Test
	public void twitterPageOpensThoughTheReplyHasANullMessageAndAFailedReplyShowsItsMessage() {
		TabbedSettingsActivity s = ProfileSettingsTest.settings(AppDriver.onWallAs("twurl@example.org", "pw"));
		s.getActionBar().getTabAt(2).select();
		AppDriver.await(() -> false, 300);
		String url = "https://app.example/api2/sn-get-tw-auth-url?oauth_token=t&oauth_verifier=v";
		try {
			// Overrides the server's reply to the Twitter URL request: a success whose
			// errorMessage is null must still load the returned URL.
			Backend.twAuthUrlReply = "{\"success\":true,\"errorCode\":0,\"errorMessage\":null,\"data\":{\"url\":\"" + url + "\"}}";
			s.findViewById(R.id.twitter_login_button).performClick();
			WebView web = AppDriver.open(AppDriver.nextStarted(2000)).findViewById(R.id.web);
			assertTrue(AppDriver.await(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 5000));
			Backend.twAuthUrlReply = "{\"success\":false,\"errorCode\":1,\"errorMessage\":\"Twitter is down\",\"data\":null}";
			// Cleared so message() cannot return a dialog left from before this tap.
			ShadowAlertDialog.reset();
			s.findViewById(R.id.twitter_login_button).performClick();
			AppDriver.open(AppDriver.nextStarted(2000));
			assertEquals("Twitter is down", message());
		} finally {
			// Cleared even on failure, so later tests get the server's normal reply.
			Backend.twAuthUrlReply = null;
		}
	}

	private static View find(View v) {
		// A depth-first search that returns the first WallItemView found in v or its descendants;
		// the loop stops once r is set. It returns null when there is none.
		View r = v instanceof WallItemView ? v : null;
		for (int i = 0; r == null && v instanceof ViewGroup g && i < g.getChildCount(); i++)
			r = find(g.getChildAt(i));
		return r;
	}

	/** Starts the app and taps the network's button on the login or registration screen. */
	private static Activity fromLoginScreen(int chooserButton, Class<? extends Activity> screen, int button) {
		// The network button starts the authorization screen, which is opened from the queue of
		// started intents.
		loginScreen(chooserButton, screen).findViewById(button).performClick();
		return AppDriver.open(AppDriver.nextStarted(2000));
	}

	/** Starts the app and opens the login or registration screen from the chooser. */
	private static Activity loginScreen(int chooserButton, Class<? extends Activity> screen) {
		// Starts from the splash screen, as a real launch does, so the session check runs before
		// the chooser appears.
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Activity chooser = AppDriver.follow(RequestLoginActivity.class, 6000);
		// As a user does, waits for the session check's spinner to go before tapping.
		assertTrue(AppDriver.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		chooser.findViewById(chooserButton).performClick();
		return AppDriver.follow(screen, 2000);
	}

	/** Plays the sign-in page: the WebView is sent to the URL the page would redirect to. */
	private static void redirect(Activity a, String url) {
		// Calling shouldOverrideUrlLoading directly loads no page; the app reacts to the URL
		// exactly as if the provider had redirected there.
		WebView web = a.findViewById(R.id.web);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** Twitter's page: the stand-in server's sign-in URL is already the callback the page would load. */
	private static void twitter(Activity tw) {
		WebView web = tw.findViewById(R.id.web);
		// The app loads the Twitter URL only after the server's reply, so this waits for a URL to
		// appear before using it as the redirect.
		assertTrue(AppDriver.await(() -> shadowOf(web).getLastLoadedUrl() != null, 5000));
		redirect(tw, shadowOf(web).getLastLoadedUrl());
	}

	/** Fills and sends the LiveJournal form. */
	private static void ljSubmit(Activity lj, String login, String password) {
		// Clears earlier dialogs so message() reports only what this submit causes.
		ShadowAlertDialog.reset();
		((EditText) lj.findViewById(R.id.login)).setText(login);
		((EditText) lj.findViewById(R.id.password)).setText(password);
		lj.findViewById(R.id.login_button).performClick();
	}

	/** The message of the next message dialog the app shows, or null. */
	private static String message() {
		// ProgressDialog is a subclass of AlertDialog, so spinners are excluded and the wait is
		// for a message dialog. After 5 s with none, the method returns null.
		AppDriver.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}
}
