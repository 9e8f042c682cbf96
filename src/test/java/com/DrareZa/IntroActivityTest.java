/*
 * Checks the launcher splash on a Robolectric phone. The main looper's clock is advanced by hand,
 * which shows that home opens only once 1.5 s have passed, and that a back press during the splash
 * stops it from opening.
 */
package com.DrareZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Test
	public void splashOpensHomeAfterOneAndAHalfSecondsAndFinishes() {
		IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
		// 1400 ms is just short of the delay, so nothing may have started yet and the splash must
		// still be open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(intro).getNextStartedActivity());
		assertFalse(intro.isFinishing());

		// The extra 100 ms brings the clock to 1500 ms, which is when the posted start runs and
		// the splash finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent started = shadowOf(intro).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	@Test
	public void backDuringTheSplashClosesItAndHomeNeverOpens() {
		IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
		// The key event is sent to onKeyDown directly, as the back key would be, while the delayed
		// start is still pending.
		intro.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(intro.isFinishing());
		// Three seconds is well past the 1.5 s delay, so any start that was still pending would
		// have fired by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
