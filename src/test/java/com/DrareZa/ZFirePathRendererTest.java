/*
 * Exercises the renderer directly, without a GL surface. Each test calls the touch, style and
 * timer methods on its own thread, then builds one frame's vertex array with onDrawFrame(null).
 * Vertices are read back FLOATS_PER_VERTEX floats at a time: x and y first, then red, green and
 * blue scaled to 0 to 1, then further values per particle. The listener given to the constructor
 * records every stroke-count change as "strokes/redos", so the whole undo history compares as one
 * string.
 */
package com.DrareZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ZFirePathRendererTest {

	private static final int F = ZFirePathRenderer.FLOATS_PER_VERTEX;
	private final List<String> changes = new ArrayList<String>();
	/**
	 * 60 is the timer minimum, 30 the maximum stroke width, and 320 × 480 the renderer's size in
	 * pixels.
	 */
	private final ZFirePathRenderer renderer = new ZFirePathRenderer(RuntimeEnvironment.getApplication(),
			(size, redo) -> changes.add(size + "/" + redo), 400, 60, 30, 320, 480);

	/**
	 * One updateTouchDown starts a stroke and each x, y pair adds a point. With no pairs the call
	 * is a tap.
	 */
	private void stroke(float... xy) {
		renderer.updateTouchDown();
		for (int i = 0; i < xy.length; i += 2) {
			renderer.updateTouchPoint(xy[i], xy[i + 1]);
		}
	}

	private int frame() {
		renderer.onDrawFrame(null);
		// mVertexCount is the number of vertices that frame produced.
		return renderer.mVertexCount;
	}

	private float vertex(int index, int component) {
		return renderer.mVertices[index * F + component];
	}

	@Test
	public void strokesJoinAtTheirFirstPointAndMoveBetweenUndoAndRedo() {
		stroke(); // a tap
		assertEquals(0, renderer.mStrokes.size());
		stroke(.1f, .1f, .2f, .2f);
		stroke(.5f, .5f);
		assertEquals(2, renderer.mStrokes.get(0).points.size());
		assertTrue(renderer.undo());
		assertFalse(renderer.undo());
		assertFalse(renderer.undo());
		assertTrue(renderer.redo());
		assertFalse(renderer.redo());
		renderer.undo();
		stroke(.3f, .3f); // a new stroke empties the redo list
		assertFalse(renderer.redo());
		renderer.clearAll();
		// Tap adds nothing. Two strokes give 1/0 and 2/0. Each undo moves one stroke to redo, 1/1
		// then 0/2, and returns whether another undo remains. The third undo changes nothing. Redo
		// mirrors this: 1/1, then 2/0. Undo gives 1/1, a new stroke clears redo to 2/0, and
		// clearAll gives 0/0.
		assertEquals("[1/0, 2/0, 1/1, 0/2, 1/1, 2/0, 1/1, 2/0, 0/0]", changes.toString());
	}

	@Test
	public void pointsBurnForTheirLifeUnlessParticleLifeIsUnlimited() {
		renderer.changeFireTimer(1);
		// 1 × 400 / 10 = 40 is below the 60 minimum, so 60 is used. At 5 the life is 5 × 400 / 10
		// = 200 frames.
		assertEquals(60, renderer.mLife); // timerMin
		renderer.changeFireTimer(5);
		assertEquals(200, renderer.mLife);
		renderer.changeStyle(6); // one sprite a point
		stroke(.5f, .5f);
		for (int i = 0; i < 200; i++) {
			assertEquals(1, frame());
		}
		// A point shows for exactly 200 frames, then drops out.
		assertEquals(0, frame());
		renderer.enableUnlimitedParticleLife(true);
		// Turning on unlimited life brings the burnt-out point back.
		assertEquals(1, frame());
		stroke(.4f, .4f);
		for (int i = 0; i < 300; i++) {
			assertEquals(2, frame());
		}
	}

	@Test
	public void replayAndPredrawnShowOneMorePointEachFrame() {
		renderer.changeStyle(6);
		stroke(.1f, .1f, .2f, .2f);
		stroke(.3f, .3f);
		assertEquals(3, frame());
		assertTrue(renderer.replay());
		// Replay restarts at the first point, x = .1, and adds one point per frame until all three
		// show.
		assertEquals(1, frame());
		assertEquals(.1f, vertex(0, 0), 0);
		assertEquals(2, frame());
		assertEquals(3, frame());

		renderer.clearAll();
		assertFalse(renderer.replay());
		renderer.togglePredrawn();
		stroke(.1f, .1f, .2f, .2f);
		for (int i = 0; i < 500; i++) {
			assertEquals(2, frame()); // plain dots that never burn out
		}
		// In predrawn mode component 5 holds .5. When predrawn is switched off it becomes 1 and
		// the stroke replays from its first point.
		assertEquals(.5f, vertex(0, 5), 0);
		renderer.togglePredrawn();
		assertEquals(1, frame());
		assertEquals(1f, vertex(0, 5), 0);
		assertEquals(2, frame());
	}

	@Test
	public void fireParticlesRiseTowardsTheDegreeFadingAndShrinking() {
		renderer.changeFireDegree(0);
		stroke(.5f, .5f);
		for (int i = 0; i < 20; i++) {
			frame();
		}
		// After 20 frames the single point has produced its full FIRE_PARTICLES particles.
		assertEquals(ZFirePathRenderer.FIRE_PARTICLES, renderer.mVertexCount);
		for (int k = 1; k < renderer.mVertexCount; k++) {
			// At degree 0 each later particle lies further along +x at the same y, and has smaller
			// components 5 and 6.
			assertTrue(vertex(k, 0) > vertex(k - 1, 0));
			assertEquals(.5f, vertex(k, 1), 1e-6);
			assertTrue(vertex(k, 5) < vertex(k - 1, 5));
			assertTrue(vertex(k, 6) < vertex(k - 1, 6));
		}
	}

	private int colour(int vertex) {
		return Color.rgb(Math.round(vertex(vertex, 2) * 255), Math.round(vertex(vertex, 3) * 255), Math.round(vertex(vertex, 4) * 255));
	}

	@Test
	public void styleColourPicksTheStrokeColourOrHuesByTimeStrokeOrParticle() {
		renderer.changeStyle(6);
		renderer.changeColor(Color.BLUE);
		// Mode 0 steps to 1.
		assertEquals(1, renderer.changeStyleColor());
		stroke(.1f, .1f);
		renderer.setStyleColor(2);
		stroke(.1f, .1f, .2f, .2f);
		// After 2, the next step is 3. Each stroke keeps the colour mode it was drawn with, so the
		// four strokes show modes 1, 2, 3 and 0.
		assertEquals(3, renderer.changeStyleColor());
		renderer.changeStyle(0);
		stroke(.5f, .5f);
		renderer.setStyleColor(0);
		stroke(.9f, .9f);
		frame();
		int cycled = colour(0);
		frame();
		assertNotEquals(cycled, colour(0)); // 1: turns with time
		assertNotEquals(colour(1), colour(2)); // 2: steps along the stroke
		assertNotEquals(colour(3), colour(4)); // 3: each particle its own
		// Mode 0 uses the stroke colour unchanged.
		assertEquals(Color.BLUE, colour(5));
	}

	@Test
	public void sliderModesCycleAndReachEveryStrokeOnlyInTheirAllModes() {
		assertEquals(1, renderer.changeStyleSlider());
		assertEquals(2, renderer.changeStyleSlider());
		assertEquals(3, renderer.changeStyleSlider());
		assertEquals(0, renderer.changeStyleSlider());
		renderer.changeStyle(6);
		renderer.setStyleSlider(2);
		// In sprite style 6 the cycle from 2 runs 3, 4 and back to 2.
		assertEquals(3, renderer.changeStyleSlider());
		assertEquals(4, renderer.changeStyleSlider());
		assertEquals(2, renderer.changeStyleSlider());

		stroke(.5f, .5f);
		renderer.changeSize(75); // mode 2: new strokes only
		assertEquals(30, renderer.mStrokeWidth, 0);
		assertEquals(30 / 320f, renderer.getSize(), 1e-6);
		// The earlier stroke keeps its starting width of 41 / 75 of the maximum, because mode 2
		// changes new strokes only.
		assertEquals(30 * 41 / 75f, renderer.mStrokes.get(0).width, 1e-4);
		renderer.setStyleSlider(3);
		renderer.changeSize(30);
		// Mode 3 reaches existing strokes: 30 × 30 / 75 = 12.
		assertEquals(12, renderer.mStrokes.get(0).width, 1e-4);

		renderer.setStyleSlider(0);
		renderer.changeFireDegree(10);
		// Mode 0 leaves the stroke at its starting degree of 90, while mode 1 sets every stroke's
		// degree.
		assertEquals(90, renderer.mStrokes.get(0).degree, 0);
		renderer.setStyleSlider(1);
		renderer.changeFireDegree(20);
		assertEquals(20, renderer.mStrokes.get(0).degree, 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy decoder makes up a picture for any path
	public void backgroundIsTheDecodedPictureOrNone() throws Exception {
		File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.RED);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		renderer.changeBackground(jpeg.getPath());
		// The 60 × 40 picture is stretched to the renderer's 320 × 480, so its centre stays red.
		assertTrue(Color.red(renderer.mBgBitmap.getPixel(160, 240)) > 240);
		assertEquals(320, renderer.mBgBitmap.getWidth());
		assertEquals(480, renderer.mBgBitmap.getHeight());
		// With false, the colour changes but the picture is kept. With true, the picture is
		// dropped.
		renderer.changeBgColor(Color.RED, false);
		assertEquals(Color.RED, renderer.mBgColor);
		assertEquals(320, renderer.mBgBitmap.getWidth());
		renderer.changeBgColor(Color.RED, true);
		assertNull(renderer.mBgBitmap);
		renderer.changeBackground(jpeg.getPath());
		// Both an empty path and a missing file leave no picture.
		renderer.changeBackground("");
		assertNull(renderer.mBgBitmap);
		renderer.changeBackground(jpeg.getPath() + ".missing");
		assertNull(renderer.mBgBitmap);

		// ReadScreen returns a bitmap the size of the renderer.
		Bitmap screen = renderer.ReadScreen();
		assertEquals(320, screen.getWidth());
		assertEquals(480, screen.getHeight());
	}
}
