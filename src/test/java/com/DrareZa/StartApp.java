/*
 * Walks the launch path once and saves pictures of it. It builds the splash from a launcher
 * intent, draws its decor view into a bitmap and saves that as a PNG. It then lets 1.5 s pass,
 * checks that home was started, and builds home from that same intent so it gets the extras the
 * splash set. Native graphics mode is needed for the drawing to produce real pixels.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the phone: the launcher's splash, then the home screen it
 * opens 1.5 s later. What each screen shows is written to target/screens/<Activity>.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * idle runs pending layout and drawing first. The bitmap takes the decor view's laid-out size,
	 * so a zero size would make createBitmap fail. mkdirs creates target/screens if it is absent,
	 * and an existing file of the same class name is overwritten.
	 */
	private static void screenshot(Activity activity) throws Exception {
		idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: " + file.getAbsolutePath());
	}

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
		screenshot(intro);

		// 1500 ms matches the splash delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// Home is built from the started intent, not a fresh one, so it opens as the splash asked.
		screenshot(Robolectric.buildActivity(HomeActivity.class, next).setup().get());
	}
}
