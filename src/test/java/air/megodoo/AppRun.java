/*
 * Walks the app's screens from launch and records each one. It starts the server, builds
 * LoadingActivity through its setup, then loops: it pauses, records the current screen, and opens
 * whatever Intent the app started next. show() lists visible texts through collectTexts and draws
 * the decor view into a numbered PNG.
 */
package air.megodoo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's run command: starts the stand-in server, launches LoadingActivity as the launcher
 * would and follows the screens the app opens, printing each one's visible texts and writing a PNG
 * of it under target/screens/. Not a test: surefire runs it only when named with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		AppDriver.startServer();
		Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// Ends after ten screens, or when no new screen is started within 5 s, so a screen that
		// never moves on cannot hang the walk.
		for (int n = 1; screen != null && n <= 10; n++) {
			// A condition that is never true turns this into a plain pause, so the screen has time
			// to load before it is captured.
			AppDriver.await(() -> false, 1500);
			show(n, screen);
			Intent next = AppDriver.nextStarted(5000);
			screen = next == null ? null : AppDriver.open(next);
		}
	}

	private static void show(int n, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen " + n + ": " + activity.getClass().getSimpleName() + texts);
		// A decor view not yet laid out reports 0 by 0, and Bitmap.createBitmap rejects a zero
		// size, so each side is kept at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		// The two-digit step, as in 01-LoadingActivity.png, keeps the files in screen order.
		File png = new File(dir, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + png.getAbsolutePath());
	}

	private static void collectTexts(View view, StringBuilder out) {
		// Returning here also skips every child, so texts inside a hidden group are never listed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  text: ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
