/*
 * Opens the colour picker with Robolectric's native graphics so that real drawn pixels can be
 * compared. It checks that touching the hue ring sets the disc to the colour drawn at that spot.
 * It checks that lifting a finger on the disc passes that colour to the listener and closes the
 * dialog. It also checks that touches elsewhere change nothing.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.idle;
import static com.DrareZa.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to compare the picked colours with the ring
public class ColorPickerDialogTest {

	/**
	 * The listener adds every colour it is given to this list, so its size counts the picks.
	 */
	private final List<Integer> picked = new ArrayList<Integer>();
	private ColorPickerDialog dialog;
	private View picker;
	private float r;

	@Before
	public void setUp() {
		dialog = new ColorPickerDialog(Robolectric.setupActivity(Activity.class), picked::add, Color.WHITE, 1.5f);
		dialog.show();
		idle();
		picker = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		r = picker.getWidth() / 2f;
		// At zoom 1.5 the view measures 2 × 100 × 1.5 = 300 px, so r is 150. The ring then spans
		// 102 to 150 px from the centre, and the disc has a radius of 48 px.
		assertEquals(150, r, 0);
	}

	private Bitmap drawn() {
		Bitmap bitmap = Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888);
		picker.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Allows 12 per channel because the ring's sweep gradient blends between seven hues and the
	 * edges are anti-aliased, while the disc is filled with one exact hue.
	 */
	private static void assertClose(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 12);
		assertEquals(Color.green(expected), Color.green(actual), 12);
		assertEquals(Color.blue(expected), Color.blue(actual), 12);
	}

	/** Touches (x, y) and returns the colour of the disc then. */
	private int touchAt(float x, float y) {
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		touch(picker, MotionEvent.ACTION_UP, x, y);
		// The centre pixel lies in the disc, so it shows the disc's current colour.
		return drawn().getPixel((int) r, (int) r);
	}

	@Test
	public void ringTouchesGiveTheHuesDrawnThereAndTheDiscHandsItOn() {
		Bitmap ring = drawn();
		// Both places are about 127 px from the centre, inside the ring, at angles of 0° and 135°
		// (y points down).
		float[][] places = { { r + .85f * r, r }, { r - .6f * r, r + .6f * r } };
		int[] discs = new int[2];
		for (int i = 0; i < 2; i++) {
			discs[i] = touchAt(places[i][0], places[i][1]);
			assertClose(ring.getPixel((int) places[i][0], (int) places[i][1]), discs[i]);
		}
		// Two different hues show that the disc follows each touch rather than keeping its first
		// colour.
		assertNotEquals(discs[0], discs[1]);
		assertTrue(picked.isEmpty());
		touchAt(r, r);
		assertEquals(1, picked.size());
		assertClose(discs[1], picked.get(0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void touchesOutsideTheRingAndDiscChangeNothing() {
		// The corner is about 209 px from the centre, outside the ring.
		assertEquals(Color.WHITE, touchAt(2, 2));
		assertEquals(Color.WHITE, touchAt(r + .4f * r, r)); // between the disc and the ring
		assertTrue(picked.isEmpty() && dialog.isShowing());
	}
}
