/*
 * Robolectric tests of message attachments, each run signed in. One test checks that a dialog
 * shows every kind of attachment and launches the matching viewer or intent. Another attaches
 * gallery and camera photos, sends them and checks that the other account downloads exactly those
 * bytes. A third picks a place on the map and sends its coordinates. open sets the dialog and list
 * fields that every helper reads, so it comes first in each test. Slow work is awaited through
 * Harness.waitFor, with a check that returns true once the expected state is seen.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.PlacePickerActivity;
import com.elvoria.messenger.gui.activities.VideoPlayerActivity;
import com.elvoria.messenger.gui.gallery.VkGallery;
import com.elvoria.messenger.gui.utils.Marker;
import com.elvoria.messenger.util.UtilsActions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {
	private DialogActivity dialog;
	private ListView list;

	@Before
	public void openWork() throws Exception {
		// Runs before each test, so each one starts from the same signed-in account.
		Harness.launchSignedIn("anna", "anna-pass");
	}

	/**
	 * Opens a dialog by user id, chat id, chat member list and title, and keeps its message list
	 * for the lookups below.
	 */
	private void open(int uid, int chatId, String chatActive, String title) throws Exception {
		dialog = Harness.openDialog(uid, chatId, chatActive, title);
		list = (ListView) dialog.findViewById(R.id.dialogList);
	}

	/**
	 * The views of the list row whose message body matches, found through Harness.position.
	 */
	private List<View> content(String body) throws Exception {
		return Harness.content(list, Harness.position(list, body));
	}

	/**
	 * Keeps the views of the given type in their order, so get(1) below is the second picture of a
	 * row.
	 */
	private static <T extends View> List<T> of(List<View> views, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (View v : views)
			if (type.isInstance(v))
				found.add(type.cast(v));
		return found;
	}

	/**
	 * Button extends TextView, so button labels are among the texts too.
	 */
	private static List<String> texts(List<View> views) {
		List<String> found = new ArrayList<String>();
		for (TextView t : of(views, TextView.class))
			found.add(t.getText().toString());
		return found;
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so it returns null if the click
	 * started nothing, and each intent is seen once.
	 */
	private Intent tap(View view) {
		view.performClick();
		return shadowOf(dialog).getNextStartedActivity();
	}

	/**
	 * True only once every picture has a drawable; an empty list is ready at once.
	 */
	private static void waitForPictures(List<ImageView> pictures) throws InterruptedException {
		Harness.waitFor("the pictures", () -> {
			for (ImageView p : pictures)
				if (p.getDrawable() == null)
					return false;
			return true;
		});
	}

	/**
	 * xhdpi makes the density 2, so the 11 dp author text checked at the end is 22 px.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void messagesShowEachKindOfAttachment() throws Exception {
		open(1, 1, "2,3", "Weekend trip");

		List<View> photos = content("Photos from Sunday");
		waitForPictures(of(photos, ImageView.class));
		assertTrue(texts(photos).contains("2 photos"));
		// Tapping the second picture opens the gallery at that picture's large source, with the
		// other photo's data in the json extra.
		Intent gallery = tap(of(photos, ImageView.class).get(1));
		assertEquals(VkGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals("http://cs.vk.me/files/photo2_102_b.png", gallery.getStringExtra("startSrcBig"));
		assertTrue(gallery.getStringExtra("json").contains("photo2_101_b.png"));

		List<View> media = content("And the video &amp; a song");
		waitForPictures(of(media, ImageView.class));
		assertTrue(texts(media).containsAll(Arrays.asList("video", "The Rivers", "Morning", "Evening")));
		assertEquals(2, of(media, SeekBar.class).size());
		ImageView video = of(media, ImageView.class).get(0);
		// The intent that ends this wait was taken off the queue inside the check, so the one
		// asserted on is either the next queued intent or that of a fresh tap.
		Harness.waitFor("the video's files", () -> tap(video) != null);
		Intent player = shadowOf(dialog).getNextStartedActivity();
		player = player != null ? player : tap(video);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("http://cs.vk.me/files/video2_301_mp4_240.mp4", player.getStringExtra("240"));
		assertEquals("http://cs.vk.me/files/video2_301_mp4_360.mp4", player.getStringExtra("360"));

		List<View> plan = content("Plan attached");
		assertTrue(texts(plan).containsAll(Arrays.asList("plan.txt", "2 documents", "video")));
		// The document without a picture is a button that opens its file. The image document is
		// the second picture, and the first picture is tapped until it opens the external video
		// page.
		Button txt = of(plan, Button.class).get(0);
		assertEquals(Uri.parse("http://cs.vk.me/files/doc3_401.txt"), tap(txt).getData());
		waitForPictures(of(plan, ImageView.class));
		ImageView concert = of(plan, ImageView.class).get(0);
		assertEquals(Uri.parse("http://cs.vk.me/files/doc3_402.png"), tap(of(plan, ImageView.class).get(1)).getData());
		Harness.waitFor("the external video", () -> {
			Intent external = tap(concert);
			return external != null && Uri.parse("http://cs.vk.me/files/concert.html").equals(external.getData());
		});

		List<View> place = content("Where do we meet?");
		waitForPictures(of(place, ImageView.class));
		// The place name appears later, so the row is looked up again on each check; an exception,
		// such as a row not yet found, counts as not ready.
		Harness.waitFor("the place name", () -> {
			try {
				return texts(content("Where do we meet?")).contains("Palace Square");
			} catch (Exception e) {
				return false;
			}
		});
		// A tap on the place picture opens a geo: intent with the message's coordinates as the
		// query.
		assertEquals(Uri.parse("geo:0,0?q=59.9386,30.3141"), tap(of(place, ImageView.class).get(0)).getData());

		Harness.waitFor("the forwarded message", () -> {
			try {
				List<String> fwd = texts(content("See you there"));
				return fwd.containsAll(Arrays.asList("1 forwarded message", "Boris", "Photos from Sunday",
						dialog.getString(R.string.attachments)));
			} catch (Exception e) {
				return false;
			}
		});
		List<View> fwd = content("See you there");
		TextView author = of(fwd, TextView.class).get(texts(fwd).indexOf("Boris"));
		// 11 dp at the xhdpi density of 2 is 22 px, checked within half a pixel.
		assertEquals(11 * dialog.getResources().getDisplayMetrics().density, author.getTextSize(), 0.5);
	}

	/**
	 * A 64 × 48 PNG of one colour; each test picture has its own colour, so the byte hashes
	 * compared below tell them apart.
	 */
	private static File picture(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Answers the attach menu's second item, tapped in its popup window, with a content uri whose
	 * cursor row holds the file's path; a null file gives a null path. Each call uses its own id,
	 * so it gets a new uri and cursor.
	 */
	private void pickFromGallery(final File file, int id) {
		Uri uri = Uri.parse("content://gallery.test/images/" + id);
		// the gallery's answer: the picture's path in its one row
		shadowOf(dialog.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return file == null ? null : file.getPath();
			}

			public void close() {
			}
		});
		dialog.findViewById(R.id.dialog_attach_button).performClick();
		Harness.tapInWindow(dialog.findViewById(R.id.dialog_attach_2));
		Intent chooser = shadowOf(dialog).getNextStartedActivityForResult().intent;
		shadowOf(dialog).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The device's media store, as far as the platform asks it when a camera intent is started. */
	public static class MediaStoreProvider extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sends the attached photos alone, picks next (if given) for the next draft while they upload,
	 * and returns the bytes of the pictures the other user receives.
	 */
	private Set<Integer> sendAndReceive(File next) throws Exception {
		// Holding the server keeps the upload pending. The finally releases it even if the pick
		// throws, so later steps never run against a held server.
		if (next != null)
			Harness.holdServer(true); // the upload waits, as on a slow network, while next is picked
		dialog.findViewById(R.id.dialog_send_button).performClick();
		// The adapter's item at count - 2 is taken as the message just sent, here and in the other
		// tests.
		final ApiMessage sent = (ApiMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
		if (next != null)
			try {
				pickFromGallery(next, 10);
			} finally {
				Harness.holdServer(false);
			}
		Harness.waitFor("the sent message", () -> sent.getSentState() == 1);
		// Reads the message as the receiving account and downloads each source address. Splitting
		// on the "src":" key leaves chunks that begin with the address and end at its closing
		// quote; the chunk not starting with http is the text before the first key.
		String history = Harness.api(Harness.login("boris", "boris-pass"), "messages.getById", "mids",
				String.valueOf(sent.getMid()));
		// A set of hashes, so a picture sent twice counts once, and the result compares directly
		// with bytesOf.
		Set<Integer> received = new HashSet<Integer>();
		for (String src : history.split("\"src\":\""))
			if (src.startsWith("http"))
				received.add(Arrays.hashCode(new URL(src.substring(0, src.indexOf('"'))).openStream().readAllBytes()));
		return received;
	}

	private static Set<Integer> bytesOf(File file) throws Exception {
		return new HashSet<Integer>(Arrays.asList(Arrays.hashCode(Files.readAllBytes(file.toPath()))));
	}

	@Test
	public void galleryAndCameraPhotosAreUploadedAndSent() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		open(2, 0, null, "Boris Ivanov");
		LinearLayout strip = (LinearLayout) ((ViewGroup) dialog.findViewById(R.id.dialog_attach_scroll)).getChildAt(0);
		File beach = picture(new File(dialog.getCacheDir(), "beach.png"), Color.BLUE);
		pickFromGallery(beach, 7);
		// The strip holds three other children, so one picked photo makes four, and removing it
		// through the entry's second child makes three again.
		assertEquals(4, strip.getChildCount());
		assertNotNull(((ImageView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getDrawable());
		((ViewGroup) strip.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(3, strip.getChildCount());
		// a gallery entry with no file behind it attaches nothing
		pickFromGallery(null, 9);
		assertEquals(3, strip.getChildCount());

		dialog.findViewById(R.id.dialog_attach_1).performClick();
		Intent camera = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes the photo into the file the app named for it
		File[] named = new File(Environment.getExternalStorageDirectory(), ".vkmessenger").listFiles((d, n) -> n.startsWith("picture"));
		File shot = picture(named[0], Color.GREEN);
		Set<Integer> shotBytes = bytesOf(shot);
		shadowOf(dialog).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(4, strip.getChildCount());
		assertEquals(shotBytes, sendAndReceive(null));

		pickFromGallery(beach, 8);
		// a photo picked for the next message while this one uploads goes with the next one
		File sea = picture(new File(dialog.getCacheDir(), "sea.png"), Color.CYAN);
		// The first send must deliver only beach's bytes, and the second, with no new pick, only
		// sea's.
		assertEquals(bytesOf(beach), sendAndReceive(sea));
		assertEquals(bytesOf(sea), sendAndReceive(null));
		// a cancelled camera attaches nothing to the next message
		dialog.findViewById(R.id.dialog_attach_1).performClick();
		shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		((TextView) dialog.findViewById(R.id.dialog_message_body)).setText("No shot after all");
		dialog.findViewById(R.id.dialog_send_button).performClick();
		assertNull(((ApiMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2)).getAttachments());

		// a photo whose upload fails is told of
		pickFromGallery(beach, 11);
		// The server is restarted in finally, so a failed wait still leaves it running for the
		// steps after.
		Harness.stopServer();
		try {
			dialog.findViewById(R.id.dialog_send_button).performClick();
			Harness.waitFor("the notice", () -> dialog.getString(R.string.network_problem_login).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Harness.startServer();
		}
		// with no storage to keep them in, the camera is not started and a gallery photo is not attached
		ShadowEnvironment.setExternalStorageDirectory(new File(dialog.getCacheDir(), "unmounted/sdcard").toPath());
		// Drains the for-result intents queued so far, so the check after the camera tap sees only
		// what that tap started.
		while (shadowOf(dialog).getNextStartedActivityForResult() != null)
			; // what the steps above started
		dialog.findViewById(R.id.dialog_attach_1).performClick();
		assertNull(shadowOf(dialog).getNextStartedActivityForResult());
		pickFromGallery(beach, 12);
		assertEquals(3, strip.getChildCount());
	}

	@Test
	public void aPlacePickedOnTheMapIsSentWithTheMessage() throws Exception {
		open(2, 0, null, "Boris Ivanov");
		dialog.findViewById(R.id.dialog_attach_3).performClick();
		Intent pick = shadowOf(dialog).getNextStartedActivityForResult().intent;
		PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, pick).setup().get();
		MapView map = (MapView) picker.findViewById(R.id.map_view);
		long now = SystemClock.uptimeMillis();
		// A press and a release 2 px apart make a tap at (150, 300).
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 152, 301, 0));
		// The expected point lies 48 dp above the touch, converted with UtilsActions.getDip: 48 px
		// at 160 dpi.
		GeoPoint point = map.getProjection().fromPixels(150, 300 - UtilsActions.getDip(48));
		assertEquals(1, ((Marker) map.getOverlays().get(0)).size());

		picker.findViewById(R.id.choose_button).performClick();
		// The picker ends with result code 11 and the coordinates as decimal-degree strings,
		// compared with the point's microdegrees divided by 1E6.
		assertEquals(11, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(point.getLatitudeE6() / 1E6, Double.parseDouble(result.getStringExtra("lat")), 1E-9);
		assertEquals(point.getLongitudeE6() / 1E6, Double.parseDouble(result.getStringExtra("long")), 1E-9);

		shadowOf(dialog).receiveResult(pick, 11, result);
		ViewGroup strip = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_attach_scroll)).getChildAt(0);
		ImageView map0 = (ImageView) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		Harness.waitFor("the map picture", () -> map0.getDrawable() != null);
		dialog.findViewById(R.id.dialog_send_button).performClick();
		final ApiMessage sent = (ApiMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
		Harness.waitFor("the sent place", () -> sent.getSentState() == 1);
		String history = Harness.api(Harness.login("boris", "boris-pass"), "messages.getById", "mids",
				String.valueOf(sent.getMid()));
		// The receiving account's copy has a coordinates field that starts with the sent latitude.
		assertTrue(history.contains("\"coordinates\":\"" + result.getStringExtra("lat")));
		// The row is expected to show the fallback text that LazyLoad.setLocationName uses when
		// neither the message nor the Geocoder names the place.
		Harness.waitFor("the unknown place", () -> {
			try {
				return texts(Harness.content(list, list.getAdapter().getCount() - 2)).contains(dialog.getString(R.string.unknown_place));
			} catch (Exception e) {
				return false;
			}
		});
	}
}
