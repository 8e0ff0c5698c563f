/*
 * Checks both ways the app leaves its splash screen, against a server started before each test.
 * With no stored login, the loader animates and, after at least 3 s, the splash finishes and
 * RequestLoginActivity opens. With a stored login and password, the app goes straight to
 * TabbedWallActivity.
 */
package air.megodoo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		AppDriver.startServer();
	}

	@Test
	public void freshInstallShowsLoaderThenRequestLogin() {
		long start = System.currentTimeMillis();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertNotNull(loading.findViewById(R.id.loader).getAnimation());
		RequestLoginActivity request = AppDriver.follow(RequestLoginActivity.class, 10000);
		// The splash waits 3 s before it moves on.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertTrue(loading.isFinishing());
		// Polled for up to 10 s rather than checked once, so the test does not depend on when the
		// button becomes visible.
		assertTrue(AppDriver.await(() -> request.findViewById(R.id.registration_button).getVisibility() == View.VISIBLE, 10000));
	}

	@Test
	public void storedLoginOpensTheWall() {
		AppApplication.getInstance().putValue(AppApplication.USER_LOGIN, "start@example.org");
		AppApplication.getInstance().putValue(AppApplication.PASSWORD, "secret");
		Robolectric.buildActivity(LoadingActivity.class).setup();
		AppDriver.follow(TabbedWallActivity.class, 6000);
	}
}
