/*
 * Drives the drawing screen through its buttons, dialogs and touches on a Robolectric phone that
 * reports GL ES 2.0, then reads the renderer's and the view's state. setUp builds a fresh activity
 * for each test and takes the private renderer by reflection. The click, press and stroke helpers
 * each end with awaitGl, so work queued on the GL thread, and anything it posts back to the UI,
 * has run before assertions read fields. Dialogs are found through Robolectric's latest-dialog
 * shadows, and gallery results come from cursors set on the shadow content resolver.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.awaitGl;
import static com.DrareZa.TestSupport.background;
import static com.DrareZa.TestSupport.field;
import static com.DrareZa.TestSupport.idle;
import static com.DrareZa.TestSupport.startDrawing;
import static com.DrareZa.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.DorviVia.GlowDraw.R;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ZFirePathActivityTest {

	/**
	 * The activity, view and renderer are replaced before every test.
	 */
	private ZFirePathActivity activity;
	private ZFirePathGLSurfaceView view;
	private ZFirePathRenderer renderer;

	@Before
	public void setUp() {
		// startDrawing sets the device's GL ES version before building the screen, then idles the
		// main looper.
		activity = startDrawing();
		view = activity.findViewById(R.id.gl_surface_view);
		// mRenderer is private, so it is read by reflection.
		renderer = field(activity, "mRenderer");
	}

	/**
	 * The button's handler may queue work on the GL thread. awaitGl waits for that work so the
	 * renderer's fields are settled before they are read.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		awaitGl(view);
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(); // the dialog hands the click on through the main looper
		awaitGl(view);
	}

	/** A finger put down at (x, y) that moves by (dx, dy) and is lifted. */
	private void stroke(float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
		awaitGl(view);
	}

	private DataSource sound(int id) {
		// The URI must match what the view loads into its MediaPlayer, or the shadow treats it as
		// a different source.
		return DataSource.toDataSource(activity, Uri.parse("android.resource://com.DorviVia.GlowDraw/" + id));
	}

	@Test
	public void touchesBecomeMirroredStrokesAndPlayTheStyleSounds() {
		for (int id : new int[] { R.raw.stroke, R.raw.stroke1 }) {
			// The sounds are registered with a 100 ms duration and no preparation delay, so the
			// player can load them.
			ShadowMediaPlayer.addMediaInfo(sound(id), new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		// Floats keep the expected coordinate divisions below in floating point.
		float w = view.getWidth(), h = view.getHeight();
		click(R.id.button_symmetry); // mirrored
		// Symmetry is now mode 1, mirrored. The touch-down loads the first stroke sound.
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(sound(R.raw.stroke), shadowOf((MediaPlayer) field(view, "mPlayer")).getDataSource());
		touch(view, MotionEvent.ACTION_MOVE, 100, 150);
		touch(view, MotionEvent.ACTION_MOVE, 103, 153); // within the touch interval
		touch(view, MotionEvent.ACTION_UP, 103, 153);
		awaitGl(view);
		// Only the move to (100, 150) became a point. It is stored as x / w and 1 − y / h, so y
		// runs upward. In mirror mode it gets a partner at 1 − x, which gives one stroke of two
		// points.
		assertEquals(1, renderer.mStrokes.size());
		ZFirePathRenderer.Stroke stroke = renderer.mStrokes.get(0);
		assertEquals(2, stroke.points.size());
		assertEquals(100 / w, stroke.points.get(0).x, 1e-6);
		assertEquals(1 - 150 / h, stroke.points.get(0).y, 1e-6);
		assertEquals(1 - 100 / w, stroke.points.get(1).x, 1e-6);
		assertEquals(1 - 150 / h, stroke.points.get(1).y, 1e-6);

		stroke(50, 50, 0, 0); // a tap
		// The next touch-down loads stroke1 instead. A tap with no movement adds no stroke.
		assertEquals(sound(R.raw.stroke1), shadowOf((MediaPlayer) field(view, "mPlayer")).getDataSource());
		assertEquals(1, renderer.mStrokes.size());

		click(R.id.button_symmetry);
		// Three clicks in total give mode 3. Each point then gets three mirrors, and the fourth
		// point is flipped on both axes: (1 − 100 / w, 150 / h).
		click(R.id.button_symmetry); // four-way
		stroke(100, 100, 0, 50);
		assertEquals(4, renderer.mStrokes.get(1).points.size());
		assertEquals(1 - 100 / w, renderer.mStrokes.get(1).points.get(3).x, 1e-6);
		assertEquals(150 / h, renderer.mStrokes.get(1).points.get(3).y, 1e-6);

		view.destroy(); // as the screen's onDestroy does
		// Touching after destroy must not throw.
		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
	}

	@Test
	public void styleButtonCyclesTheFourteenStylesWithImageAndPresetColour() {
		// images[i] and colours[i] are what the button and renderer show after the (i + 1)th
		// click. The fourteenth click wraps back to style 0, which is white with the style1 image.
		int[] images = { R.drawable.style2, R.drawable.style3_squares, R.drawable.style4_sparks, R.drawable.style5_triangle,
				R.drawable.style6, R.drawable.style07, R.drawable.style08, R.drawable.style09, R.drawable.style10,
				R.drawable.style11, R.drawable.style12, R.drawable.style13, R.drawable.style14, R.drawable.style1 };
		int[] colours = { Color.rgb(0, 255, 0), Color.rgb(0, 188, 255), Color.rgb(222, 0, 255), Color.rgb(255, 188, 0),
				Color.rgb(255, 5, 205), Color.rgb(0, 202, 255), Color.rgb(255, 5, 205), Color.rgb(52, 254, 25),
				Color.rgb(255, 116, 0), Color.rgb(0, 255, 255), Color.rgb(255, 116, 0), Color.rgb(255, 5, 205),
				Color.rgb(255, 188, 0), Color.WHITE };
		for (int i = 0; i < 14; i++) {
			click(R.id.button_style);
			assertEquals((i + 1) % 14, renderer.mStyle);
			assertEquals(images[i], background(activity.findViewById(R.id.button_style)));
			assertEquals(colours[i], renderer.mColor);
			if (i == 5) { // style 5 to 6 in direction mode: the slider moves to size
				assertEquals(2, renderer.mStyleSlider);
				assertEquals(R.drawable.size, background(activity.findViewById(R.id.button_style_slider)));
			}
		}
	}

	/**
	 * The fourth click returns to mode 0, whose image is symmetry_off.
	 */
	@Test
	public void styleColourButtonCyclesFourModesWithTheirImages() {
		int[] images = { R.drawable.colorcycle, R.drawable.rainbow, R.drawable.truerainbow, R.drawable.symmetry_off };
		for (int i = 0; i < 4; i++) {
			click(R.id.button_style_color);
			assertEquals((i + 1) % 4, renderer.mStyleColor);
			assertEquals(images[i], background(activity.findViewById(R.id.button_style_color)));
		}
	}

	@Test
	public void sliderModeButtonAndAngleSliderDriveDegreeSizeAndDistance() {
		SeekBar slider = activity.findViewById(R.id.angle_slider);
		// In the starting slider mode 0, progress goes straight into the degree.
		slider.setProgress(45);
		awaitGl(view);
		assertEquals(45, renderer.mDegree, 0);

		int[] images = { R.drawable.direction_all, R.drawable.size, R.drawable.size_all, R.drawable.direction };
		for (int i = 0; i < 4; i++) {
			click(R.id.button_style_slider);
			assertEquals((i + 1) % 4, renderer.mStyleSlider);
			assertEquals(images[i], background(activity.findViewById(R.id.button_style_slider)));
		}
		click(R.id.button_style_slider);
		click(R.id.button_style_slider); // size
		// Integer division gives 300 / 8 = 37, so the width is mWidthMax × 67 / 75.
		slider.setProgress(300);
		awaitGl(view);
		assertEquals(renderer.mWidthMax * (300 / 8 + 30) / 75f, renderer.mStrokeWidth, 1e-4);

		for (int i = 0; i < 6; i++) {
			// Six clicks reach style 6. The slider mode stays at 2, the size mode it already had.
			click(R.id.button_style); // to the first sprite style
		}
		// Sprite styles cycle the slider through 3, 4 and back to 2 instead of 0 to 3.
		int[] sprite = { 3, 4, 2 };
		for (int mode : sprite) {
			click(R.id.button_style_slider);
			assertEquals(mode, renderer.mStyleSlider);
		}
		click(R.id.button_style_slider);
		click(R.id.button_style_slider); // distance
		assertEquals(R.drawable.distance, background(activity.findViewById(R.id.button_style_slider)));
		slider.setProgress(200);
		// 200 / 8 = 25, so touches must be about 25 / 480 of the view's width apart. No awaitGl is
		// needed because this field lives on the view.
		assertEquals(view.getWidth() * (200 / 8) / 480f, (float) field(view, "mTouchInterval"), 1e-4);
	}

	@Test
	public void undoRedoAndReplayButtonsFollowTheStrokes() {
		View undo = activity.findViewById(R.id.button_undo);
		View redo = activity.findViewById(R.id.button_redo);
		View replay = activity.findViewById(R.id.button_replay);
		// With no strokes, undo, redo and replay all start disabled.
		assertFalse(undo.isEnabled() || redo.isEnabled() || replay.isEnabled());
		stroke(100, 100, 0, 50);
		assertTrue(undo.isEnabled() && replay.isEnabled());
		assertEquals(R.drawable.undo, background(undo));
		assertEquals(R.drawable.redo_grey, background(redo));

		click(R.id.button_undo);
		assertEquals(0, renderer.mStrokes.size());
		// The undone stroke moves to the redo list, and the buttons switch to their grey images.
		assertEquals(1, renderer.mRedos.size());
		assertFalse(undo.isEnabled() || replay.isEnabled());
		assertEquals(R.drawable.undo_grey, background(undo));
		assertEquals(R.drawable.replay_grey, background(replay));
		assertTrue(redo.isEnabled());

		click(R.id.button_redo);
		assertEquals(1, renderer.mStrokes.size());
		assertTrue(undo.isEnabled() && replay.isEnabled());
		assertFalse(redo.isEnabled());

		click(R.id.button_replay);
		assertTrue(replay.isEnabled());
		// Replay leaves its button enabled and sets the first point's age to -1.
		assertEquals(-1, renderer.mStrokes.get(0).points.get(0).age);
	}

	@Test
	public void clearAsksFirstUnlessItsBoxIsUnticked() {
		stroke(100, 100, 0, 50);
		click(R.id.button_clear);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView()).setChecked(false); // don't ask again
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, renderer.mStrokes.size());

		stroke(100, 100, 0, 50);
		click(R.id.button_clear);
		assertEquals(0, renderer.mStrokes.size());
		// The second clear empties the strokes with no new dialog, so the latest dialog is still
		// the first one.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * The background dialog holds radio buttons. Ticking one and confirming picks the image or
	 * colour path.
	 */
	private void chooseBackground(int radio) {
		click(R.id.button_bg_image);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) shadowOf(dialog).getView().findViewById(radio)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void backgroundImageComesFromTheGalleryPick() throws Exception {
		File jpeg = new File(activity.getCacheDir(), "bg.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri picked = Uri.parse("content://gallery/images/7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		row.setResults(new Object[][] { { jpeg.getPath() } });
		// id 7 resolves to the JPEG's path, id 9 to a cursor with no rows, and id 8 has no cursor
		// at all.
		shadowOf(activity.getContentResolver()).setCursor(picked, row);
		Uri empty = Uri.parse("content://gallery/images/9");
		shadowOf(activity.getContentResolver()).setCursor(empty, new RoboCursor());

		chooseBackground(R.id.radio_bg_image);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/8")));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(empty)); // no path: no image
		awaitGl(view);
		// Neither the unknown URI nor the row-less one set a background.
		assertEquals(null, renderer.mBgBitmap);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		awaitGl(view);
		// The picked picture is scaled to the renderer's width and height.
		assertEquals(renderer.mWidth, renderer.mBgBitmap.getWidth());
		assertEquals(renderer.mHeight, renderer.mBgBitmap.getHeight());
	}

	/** Touches the open colour picker's ring at the given angle, then its disc. */
	static void pickColour(double degrees) {
		// The colour picker is the dialog content's first child. r is half its width, taken as the
		// centre and radius.
		View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		float r = picker.getWidth() / 2f;
		// 0.9 r keeps the touch inside the ring. Android's y grows downward, so angles turn
		// clockwise.
		float x = r + (float) Math.cos(Math.toRadians(degrees)) * r * 0.9f;
		float y = r + (float) Math.sin(Math.toRadians(degrees)) * r * 0.9f;
		touch(picker, MotionEvent.ACTION_DOWN, x, y);
		// A second press on the centre disc confirms the colour chosen on the ring.
		touch(picker, MotionEvent.ACTION_DOWN, r, r);
		touch(picker, MotionEvent.ACTION_UP, r, r);
	}

	@Test
	public void pickedColoursBecomeStrokeAndBackgroundColours() {
		// Mode 1 is set first, to show that a picked colour drops back to mode 0 with the
		// symmetry_off image.
		click(R.id.button_style_color);
		click(R.id.button_stroke_color);
		pickColour(0);
		awaitGl(view);
		assertEquals(Color.RED, renderer.mColor);
		assertEquals(0, renderer.mStyleColor);
		assertEquals(R.drawable.symmetry_off, background(activity.findViewById(R.id.button_style_color)));

		chooseBackground(R.id.radio_bg_color);
		// 120° on the ring gives pure green as the background colour.
		pickColour(120);
		awaitGl(view);
		assertEquals(Color.GREEN, renderer.mBgColor);
	}

	@Test
	public void saveWritesTheFrameAsAJpegInExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.button_save);
		// The name must be "dorvivia" followed by a date and time stamp with .jpg, and exactly one
		// such file may exist.
		File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("dorvivia\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		assertEquals(1, saved.length);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the bounds are decoded, which is enough to compare size.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved[0].getPath(), bounds);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// 0xFFD8 is the JPEG start-of-image marker.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
		assertEquals(renderer.mWidth, bounds.outWidth);
		assertEquals(renderer.mHeight, bounds.outHeight);
		assertEquals("Snapshot was Saved in GALLERY!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsAreShownSavedAppliedAndReadBack() {
		click(R.id.button_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View settings = shadowOf(dialog).getView();
		SeekBar timer = settings.findViewById(R.id.timer);
		CheckBox sound = settings.findViewById(R.id.audio_checkbox);
		CheckBox unlimited = settings.findViewById(R.id.particlelife_checkbox);
		// These are the first-run defaults: timer 7, sound on, unlimited off, clear confirmation
		// on.
		assertEquals(7, timer.getProgress());
		assertTrue(sound.isChecked());
		assertFalse(unlimited.isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.settings_checkbox_clearconfirm)).isChecked());

		timer.setProgress(2);
		sound.setChecked(false);
		unlimited.setChecked(true);
		// Ticking unlimited disables the timer slider.
		assertFalse(timer.isEnabled());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Progress 2 applies as three tenths of mTimerMax, floored at mTimerMin.
		int life = Math.max(renderer.mTimerMin, renderer.mTimerMax * 3 / 10);
		assertEquals(life, renderer.mLife);
		assertTrue(renderer.mUnlimited);
		assertFalse((boolean) field(view, "mSoundEnabled"));

		click(R.id.button_settings);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView().findViewById(R.id.audio_checkbox)).setChecked(true);
		// The sound box applies at once, before any button is pressed.
		assertTrue((boolean) field(view, "mSoundEnabled"));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Cancel puts sound back to its saved value, which is off.
		assertFalse((boolean) field(view, "mSoundEnabled"));

		ZFirePathActivity again = startDrawing();
		ZFirePathRenderer restored = field(again, "mRenderer");
		// The saved settings are restored through the GL thread, so they must be awaited before
		// reading.
		awaitGl(again.findViewById(R.id.gl_surface_view));
		assertEquals(life, restored.mLife);
		assertTrue(restored.mUnlimited);
	}

	@Test
	public void symmetryMoreButtonsPredrawnAndRowTwo() {
		int[] images = { R.drawable.symmetry_v, R.drawable.symmetry_h, R.drawable.symm_vh, R.drawable.symm_d, R.drawable.symmetry_off };
		for (int i = 0; i < 5; i++) {
			click(R.id.button_symmetry);
			// Five clicks cycle modes 1, 2, 3, 4 and back to 0, and images[i] is the image after
			// the (i + 1)th click.
			assertEquals((i + 1) % 5, (int) field(view, "mSymmetryMode"));
			assertEquals(images[i], background(activity.findViewById(R.id.button_symmetry)));
		}
		View row2 = activity.findViewById(R.id.horizontalscrollview_buttonsrow2);
		assertEquals(View.VISIBLE, row2.getVisibility());
		click(R.id.button_more_buttons);
		assertEquals(View.INVISIBLE, row2.getVisibility());
		click(R.id.button_more_buttons);
		// Row two is shown again by the second click, but drawing a stroke hides it.
		stroke(100, 100, 0, 50);
		assertEquals(View.INVISIBLE, row2.getVisibility());

		click(R.id.button_predrawn);
		assertTrue(renderer.mPredrawn);
		assertEquals(R.drawable.play, background(activity.findViewById(R.id.button_predrawn)));
		click(R.id.button_more_buttons);
		stroke(100, 100, 0, 50);
		// While predrawn is on, a stroke leaves row two visible.
		assertEquals(View.VISIBLE, row2.getVisibility());
		click(R.id.button_predrawn);
		assertFalse(renderer.mPredrawn);
		assertEquals(R.drawable.pencil, background(activity.findViewById(R.id.button_predrawn)));
	}

	@Test
	public void shareAndTheSettingsPreviewOpenThePreview() {
		click(R.id.button_share);
		assertEquals(ZPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		click(R.id.button_settings);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.preview_btn).performClick();
		// The preview button alone starts nothing. The preview opens only once the settings dialog
		// is confirmed.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ZPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bannerTakesTheUnitKeyOnlyWhileAdsAreOn() {
		LinearLayout admob = activity.findViewById(R.id.admob);
		// The banner's AdView takes the configured unit key.
		assertEquals(DorviViaConfig.ADMOB_ADS_UNITKEY, field((AdView) admob.getChildAt(0), "adUnitId"));
		DorviViaConfig.ADS = 0;
		try {
			assertEquals(0, ((LinearLayout) startDrawing().findViewById(R.id.admob)).getChildCount());
		} finally {
			// ADS is static, so it is restored even if the assertion fails, to keep later tests on
			// the default.
			DorviViaConfig.ADS = 1;
		}
	}
}
