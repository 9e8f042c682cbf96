/*
 * Robolectric tests drive ZPreviewActivity through its buttons against JPEG snapshots written to
 * Robolectric's external storage. They check which picture the preview ImageView shows as next and
 * previous step through the snapshots, what delete removes and what share sends. The Facebook post
 * path is followed through its sign-in and permission requests: grant answers each request with
 * chosen permissions, and a post that goes through is kept under the cache dir as facebook/<id>,
 * which the tests read back. setUp signs everyone out and mounts storage before each test. The
 * last two tests call FacebookUtils.publishMeFeed and Utils.getBitmapBytes directly.
 */
package com.DrareZa;

import static com.DrareZa.TestSupport.idle;
import static com.DrareZa.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.DorviVia.GlowDraw.R;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZPreviewActivityTest {

	/**
	 * Filled by openWithSnapshots: index i holds the file 10 × (i + 1) px wide, so index 2 is the
	 * widest and the newest.
	 */
	private final File[] snapshots = new File[3];

	@Before
	public void setUp() throws Exception {
		// Session keeps its active session in a static field, which can outlive a single test;
		// reflection sets it to null so every test begins with no session.
		Field active = Session.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		active.set(null, null); // no one signed in yet
		// Marked mounted before each test so the external storage directory counts as available
		// media.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Three snapshots 10, 20 and 30 px wide, the widest the newest, and a file of another app. */
	private ZPreviewActivity openWithSnapshots() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		for (int i = 0; i < 3; i++) {
			// The names are dorvivia0, firepath1 and dorvivia2, so both prefixes are among the
			// files the preview lists.
			snapshots[i] = new File(storage, (i == 1 ? "firepath" : "dorvivia") + i + ".jpg");
			try (FileOutputStream out = new FileOutputStream(snapshots[i])) {
				Bitmap.createBitmap(10 * (i + 1), 15, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Times one minute apart from the same base make file 2 the newest and file 0 the
			// oldest.
			snapshots[i].setLastModified(1_000_000_000_000L + i * 60_000L);
		}
		// The walk in the first test reaches only three positions, so this 30 px copy, named
		// other.jpg, is never among them.
		Files.copy(snapshots[2].toPath(), new File(storage, "other.jpg").toPath());
		return Robolectric.setupActivity(ZPreviewActivity.class);
	}

	private static int shownWidth(ZPreviewActivity preview) {
		// The casts expect the preview to hold a BitmapDrawable; any other drawable throws
		// ClassCastException and fails the test.
		return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_imageview)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void snapshotsNewestFirstStepDeleteAndShare() throws Exception {
		ZPreviewActivity preview = openWithSnapshots();
		// Three next clicks, then four previous: 30 → 20 → 10, a next on the oldest stays at 10,
		// then back 20 → 30, and a previous on the newest stays at 30.
		int[] widths = { 30, 20, 10, 10, 20, 30, 30 };
		for (int i = 0; i < widths.length; i++) {
			assertEquals(widths[i], shownWidth(preview));
			preview.findViewById(i < 3 ? R.id.next_btn : R.id.previous_btn).performClick();
		}
		// The loop ends on the 30 px file, snapshots[2], so delete removes it and the preview
		// moves to the 20 px one.
		preview.findViewById(R.id.delete_btn).performClick();
		assertFalse(snapshots[2].exists());
		assertEquals(20, shownWidth(preview));

		preview.findViewById(R.id.share_btn).performClick();
		// The share goes out wrapped in a chooser whose EXTRA_INTENT carries the shown file's
		// file: Uri as EXTRA_STREAM.
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(snapshots[1]), share.getParcelableExtra(Intent.EXTRA_STREAM));

		preview.findViewById(R.id.delete_btn).performClick();
		preview.findViewById(R.id.delete_btn).performClick(); // the last one
		// With the three snapshots deleted, the drawable holds no bitmap even after a previous
		// click.
		preview.findViewById(R.id.previous_btn).performClick();
		assertNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_imageview)).getDrawable()).getBitmap());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy decoder makes up a picture for any path
	public void nextStepsOverAnUndecodableSnapshot() throws Exception {
		// Written before the activity opens, with the current time, which is later than the three
		// fixed times; after one next the preview shows a decodable 30 px picture.
		Files.write(new File(Environment.getExternalStorageDirectory(), "dorvivia9.jpg").toPath(), new byte[] { 1, 2, 3 });
		ZPreviewActivity preview = openWithSnapshots();
		preview.findViewById(R.id.next_btn).performClick();
		assertEquals(30, shownWidth(preview));
	}

	@Test
	public void deleteWithNoSnapshotSaysSo() {
		// No files are written here, so the activity opens with nothing to delete.
		ZPreviewActivity preview = Robolectric.setupActivity(ZPreviewActivity.class);
		preview.findViewById(R.id.delete_btn).performClick();
		assertEquals("No File Selected!", ShadowToast.getTextOfLatestToast());
	}

	private static void post(ZPreviewActivity preview, String caption) {
		preview.findViewById(R.id.posttofacebook_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.edittext_facebookcaption)).setText(caption);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers the sign-in or permission screen that the activity asked for, granting these. */
	private static void grant(Activity activity, String... permissions) {
		// Takes the activity's latest startActivityForResult, requires Session.REQUEST_CODE, and
		// answers it RESULT_OK with the given names in EXTRA_PERMISSIONS.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Session.REQUEST_CODE, asked.requestCode);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(Session.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions))));
	}

	@Test
	public void postAsksForSignInThenKeepsThePhotoWithItsCaption() throws Exception {
		ZPreviewActivity preview = openWithSnapshots();
		post(preview, "my fire");
		// With no session the first post shows this toast and starts the sign-in request that
		// grant then answers.
		assertEquals("No Session", ShadowToast.getTextOfLatestToast());
		grant(preview, "publish_actions");
		post(preview, "my fire");
		String done = preview.getString(R.string.fbookdone);
		idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The cache holds no earlier posts, so the first kept post gets id 1 (0 files listed + 1).
		byte[] kept = Files.readAllBytes(new File(preview.getCacheDir(), "facebook/1").toPath());
		// Bytes 1 to 3 of a PNG signature read PNG, so the picture was sent PNG-encoded.
		assertEquals("PNG", new String(kept, 1, 3, "US-ASCII"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(kept, 0, kept.length, bounds);
		// 30 × 15 is the newest snapshot, the one shown when the activity opens.
		assertEquals(30, bounds.outWidth);
		assertEquals(15, bounds.outHeight);
	}

	@Test
	public void signedInWithoutPublishActionsAsksForItAndShowsTheGraphError() throws Exception {
		ZPreviewActivity preview = openWithSnapshots();
		post(preview, "my fire");
		// This signs in with no permissions granted, so the next post has to ask for
		// publish_actions.
		grant(preview);
		post(preview, "my fire");
		ShadowActivity.IntentForResult asked = shadowOf(preview).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("publish_actions"), asked.intent.getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
		idleUntil(() -> "Posting needs the publish_actions permission".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post writes no file.
		assertFalse(new File(preview.getCacheDir(), "facebook/1").exists());
	}

	@Test
	public void feedPostKeepsTheFieldsItWasGiven() throws Exception {
		Activity activity = Robolectric.setupActivity(ZPreviewActivity.class); // hands the sign-in on
		// The first call only starts sign-in; after grant, the second call posts.
		FacebookUtils.publishMeFeed(activity, "GlowDraw", "fire", null, "http://sketchapp.example", null);
		grant(activity, "publish_actions");
		FacebookUtils.publishMeFeed(activity, "GlowDraw", "fire", null, "http://sketchapp.example", null);
		idleUntil(() -> "1".equals(ShadowToast.getTextOfLatestToast())); // the post's id
		String kept = new String(Files.readAllBytes(new File(activity.getCacheDir(), "facebook/1").toPath()), "UTF-8");
		// With no picture parameter, the post is kept as key=value lines, one per Bundle entry.
		assertTrue(kept.contains("name=GlowDraw\n") && kept.contains("caption=fire\n") && kept.contains("link=http://sketchapp.example\n"));
		// A description parameter would appear as a description= line, so none was sent.
		assertFalse(kept.contains("description"));
	}

	@Test
	public void bitmapBytesTakeTheFormatAsked() {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		byte[] jpeg = Utils.getBitmapBytes(bitmap, Bitmap.CompressFormat.JPEG, 50);
		// A JPEG stream opens with the start-of-image marker FF D8.
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
		// A PNG stream opens with byte 0x89, followed by the ASCII letters PNG.
		assertEquals("PNG", new String(Utils.getBitmapBytes(bitmap, Bitmap.CompressFormat.PNG, 90), 1, 3));
	}
}
