/*
 * Drives the home screen with Robolectric. It covers the padded carousel of link icons and how
 * their sizes follow the scroll position, the store links with their web fallback, and the square
 * button that opens the drawing screen. It also covers the rate prompt reached by presses of the
 * menu key. The rate-prompt test relies on the launch count and the "don't show again" flag being
 * kept in shared preferences from one activity to the next within the test.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.idle;
import static com.DrareZa.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.DorviVia.GlowDraw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private HomeActivity home;

	@Before
	public void setUp() {
		home = Robolectric.setupActivity(HomeActivity.class);
		idle();
	}

	private View icon(int index) {
		return ((LinearLayout) home.findViewById(R.id.layoutHyperLinks)).getChildAt(index);
	}

	/**
	 * Presses at (5, 5), moves to x = outX and lifts there. With outX = 5 the touch stays on the
	 * view.
	 */
	private static void tap(View view, float outX) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_MOVE, outX, 5);
		touch(view, MotionEvent.ACTION_UP, outX, 5);
	}

	@Test
	public void carouselHoldsPadsAndLinksResizedAroundTheCentreAndOpensTheStore() {
		int pads = HomeActivity.mDummyCountOnOneSide;
		assertTrue(pads > 0);
		LinearLayout links = home.findViewById(R.id.layoutHyperLinks);
		// Six link icons, with the same number of empty pads on each side, so that the end links
		// can still be scrolled to the centre.
		assertEquals(2 * pads + 6, links.getChildCount());
		for (int i = 0; i < links.getChildCount(); i++) {
			boolean link = i >= pads && i < pads + 6;
			assertEquals(link, ((ClickEffectImageView) icon(i)).getDrawable() != null);
		}
		// the first scroll puts the middle two links in the centre
		int full = HomeActivity.mCenterIconSize;
		assertEquals(full, icon(pads + 2).getLayoutParams().width);
		assertEquals(full, icon(pads + 3).getLayoutParams().width);
		assertTrue(icon(pads).getLayoutParams().width < full);
		home.findViewById(R.id.scroll_view).scrollTo(0, 0);
		// With the scroll at 0 the first link is centred and at full size, while the links further
		// away shrink.
		assertEquals(full, icon(pads).getLayoutParams().width);
		assertTrue(icon(pads + 3).getLayoutParams().width < full);

		tap(icon(pads), 5);
		assertEquals("market://details?id=com.DoodleColor.KidsColoring", shadowOf(home).getNextStartedActivity().getDataString());
		// Moving to x = 500 is expected to leave the icon, so no click fires and nothing starts.
		tap(icon(pads + 1), 500); // left the icon: no click
		assertNull(shadowOf(home).getNextStartedActivity());

		// with no store app, the store's web page
		shadowOf(home.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
		tap(icon(pads + 1), 5);
		assertEquals("http://play.google.com/store/apps/details?id=com.DoodleText",
				shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void squareButtonOpensTheDrawingScreen() {
		home.findViewById(R.id.btn_square).performClick();
		assertEquals(ZFirePathActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Presses a key six times without a prompt; the seventh shows it. */
	private static AlertDialog promptOnSeventhKey(HomeActivity home) {
		// Each of the seven presses reuses the same key event.
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		for (int i = 0; i < 6; i++) {
			home.onKeyDown(KeyEvent.KEYCODE_MENU, key);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// The seventh press is expected to return true and leave a prompt showing.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_MENU, key));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Please rate our App!", ((TextView) shadowOf(prompt).getCustomTitleView()).getText());
		return prompt;
	}

	@Test
	public void ratePromptFromTheSeventhKeyRateEndsItLaterStartsTheCountAgain() {
		AlertDialog prompt = promptOnSeventhKey(home);
		assertEquals("Later!", prompt.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// The test expects Later! to dismiss the prompt and finish the activity. AppRater also
		// resets the stored count to 0, so the next activity again needs seven presses.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(home.isFinishing());
		assertFalse(prompt.isShowing());
		// Clears the latest dialog so that the assertNull checks in promptOnSeventhKey start
		// fresh.
		ShadowAlertDialog.reset();

		HomeActivity again = Robolectric.setupActivity(HomeActivity.class);
		prompt = promptOnSeventhKey(again);
		// Rate! stores the "don't show again" flag before it opens the store.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.DorviVia.GlowDraw", shadowOf(again).getNextStartedActivity().getDataString());
		assertTrue(again.isFinishing());
		ShadowAlertDialog.reset();

		HomeActivity rated = Robolectric.setupActivity(HomeActivity.class);
		for (int i = 0; i < 10; i++) {
			rated.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		// Because of the flag stored by Rate!, init returns at once, and ten presses show no
		// prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
