package com.da.tumblpager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.TumblrStandIn;

/**
 * Starts the app under Robolectric, its host here, as the system would start the launcher
 * activity, and writes what the window shows (with the terms dialog of a first start drawn on
 * top) to target/screenshot.png. The Tumblr API stand-in serves what the app then asks for (the
 * standin.data property names its folder, by default stubs/data). Not a test: the name keeps it
 * out of the test command.
 * Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class Launch {

	@Test
	public void start() throws Exception {
		TumblrStandIn.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs what the start posted to the main looper, such as showing the terms dialog, so both
		// are ready to draw.
		ShadowLooper.idleMainLooper();

		View window = activity.getWindow().getDecorView();
		// The decor view has its size after setup; the qualifiers fix the screen at 400 by 860 dp.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		window.draw(canvas);

		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			// Black at alpha 120 of 255 dims the screen behind the dialog.
			canvas.drawARGB(120, 0, 0, 0);
			// Centres the dialog: a 1000 px screen and an 800 px dialog shift it by 100 px.
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f,
					(screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}

		File out = new File("target/screenshot.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality of 100 does not change the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot written to " + out.getAbsolutePath());
	}
}
