/*
 * Exercises the media inside one signed-in conversation: the photo gallery opened from a tapped
 * picture with its paging and pinch zoom, the video player's choice of quality, and audio that
 * streams through a local proxy before playing from the saved file. views finds the views of the
 * message with a given body, photoTapped clicks one of its pictures and returns the intent the
 * chat starts, and gallery and player build the target activity from such an intent. drag and
 * pinch feed synthetic touch sequences to a view, while source and stream show what the media
 * player was given and read from the proxy the way a player would.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvoria.R;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.VideoPlayerActivity;
import com.elvoria.messenger.gui.gallery.HorizontalPager;
import com.elvoria.messenger.gui.gallery.PinchZoom.GestureImageView;
import com.elvoria.messenger.gui.gallery.VkGallery;
import com.elvoria.messenger.gui.tagged_views.ButtonTagged;
import com.elvoria.messenger.player.AudioPlayer;
import com.elvoria.messenger.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private DialogActivity chat;
	private ListView list;

	@Before
	public void openChat() throws Exception {
		Harness.launchSignedIn("anna", "anna-pass");
		chat = Harness.openDialog(1, 1, "2,3", "Weekend trip");
		list = (ListView) chat.findViewById(R.id.dialogList);
	}

	/**
	 * Finds the list position of the message with that body, then the views that make up its row.
	 */
	private List<View> views(String body) throws Exception {
		return Harness.content(list, Harness.position(list, body));
	}

	private VkGallery gallery(Intent intent) {
		return Robolectric.buildActivity(VkGallery.class, intent).setup().get();
	}

	/**
	 * Only ImageViews are counted, so n is an index among the message's pictures; seen++ == n
	 * compares before incrementing, so n = 1 picks the second picture. getNextStartedActivity
	 * removes the intent it returns.
	 */
	private Intent photoTapped(int n) throws Exception {
		int seen = 0;
		for (View v : views("Photos from Sunday"))
			if (v instanceof android.widget.ImageView && seen++ == n) {
				v.performClick();
				return shadowOf(chat).getNextStartedActivity();
			}
		// Reached when the message has fewer than n + 1 pictures.
		throw new AssertionError("no photo " + n);
	}

	/**
	 * One press at fromX, four moves in equal steps and a release at toX, all at y = 100 and 10 ms
	 * apart; from 20 to 80 the moves land at 35, 50, 65 and 80.
	 */
	private static void drag(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** Two fingers at distance from, then at distance to, about x = 150. */
	private static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The two pointers get ids 0 and 1 so the multi-touch events below can tell the fingers
		// apart.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		p[0].id = 0;
		p[1].id = 1;
		// The first finger goes down alone on the left point before the second one joins.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150 - from / 2, 100, 0));
		// ACTION_POINTER_DOWN carries pointer index 1 in its index bits, with a pointer count of
		// 2, so the second finger joins at the starting distance.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, p, coords(from), 0, 0, 1, 1, 0, 0, 0, 0));
		// Both fingers move to distance to; the scale change is the ratio to / from, so 50 to 150
		// is a factor of 3.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2, p, coords(to), 0, 0, 1, 1, 0, 0, 0, 0));
		// The second finger lifts first, then the first one, closing the gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, p, coords(to), 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150 - to / 2, 100, 0));
	}

	/**
	 * Places the two fingers symmetrically about x = 150 at y = 100; a distance of 50 gives x =
	 * 125 and 175.
	 */
	private static MotionEvent.PointerCoords[] coords(float distance) {
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		c[0].x = 150 - distance / 2;
		c[1].x = 150 + distance / 2;
		c[0].y = c[1].y = 100;
		return c;
	}

	@Test
	public void galleryStartsOnTheTappedPhotoCountsSwipesAndCloses() throws Exception {
		// Tapping the second picture opens on screen 1 with the counter "2 from 2".
		VkGallery gallery = gallery(photoTapped(1));
		HorizontalPager pager = (HorizontalPager) gallery.findViewById(R.id.galleryPager);
		TextView counter = (TextView) gallery.findViewById(R.id.galleryTopPanelText);
		assertEquals(1, pager.getCurrentScreen());
		assertEquals("2 from 2", counter.getText().toString());
		// Waits for the loader to be hidden and the second page's image to be set, so the drags
		// act on a loaded pager.
		Harness.waitFor("the pictures", () -> gallery.findViewById(R.id.galleryLoader).getVisibility() == View.GONE
				&& ((GestureImageView) pager.getChildAt(1)).getDrawable() != null);

		int width = pager.getWidth();
		// A drag of a tenth of the width stays on the page, one of six tenths to the right pages
		// back to screen 0 with scroll 0, another right drag on the first page stays there, and a
		// left drag returns to screen 1 with scroll equal to one width.
		drag(pager, width * 0.2f, width * 0.3f);
		assertEquals(1, pager.getCurrentScreen());
		drag(pager, width * 0.2f, width * 0.8f);
		assertEquals(0, pager.getCurrentScreen());
		assertEquals("1 from 2", counter.getText().toString());
		assertEquals(0, pager.getScrollX());
		drag(pager, width * 0.2f, width * 0.8f);
		assertEquals(0, pager.getCurrentScreen());
		drag(pager, width * 0.8f, width * 0.2f);
		assertEquals("2 from 2", counter.getText().toString());
		assertEquals(width, pager.getScrollX());

		// The back button and the top panel both close the gallery; an empty JSON array and text
		// that is not JSON each make it finish at once.
		gallery.findViewById(R.id.galleryBack).performClick();
		assertTrue(gallery.isFinishing());
		VkGallery again = gallery(photoTapped(0));
		assertEquals("1 from 2", ((TextView) again.findViewById(R.id.galleryTopPanelText)).getText().toString());
		again.findViewById(R.id.topPanelGallery).performClick();
		assertTrue(again.isFinishing());
		assertTrue(gallery(new Intent().putExtra("json", "[]")).isFinishing());
		assertTrue(gallery(new Intent().putExtra("json", "{not json")).isFinishing());
	}

	@Test
	public void pinchZoomStaysWithinItsScalesPansWithoutPagingAndResetsOnPageChange() throws Exception {
		VkGallery gallery = gallery(photoTapped(0));
		HorizontalPager pager = (HorizontalPager) gallery.findViewById(R.id.galleryPager);
		GestureImageView photo = (GestureImageView) pager.getChildAt(0);
		// Scale follows the ratio of distances: 50 to 150 gives 3; 20 to 400 would give 60 but is
		// held at 5; from 5, 200 to 20 would give 0.5 but is held at 1.
		pinch(pager, 50, 150);
		assertEquals(3, photo.getScaleX(), 0.01);
		pinch(pager, 20, 400);
		assertEquals(5, photo.getScaleX(), 0.01);
		pinch(pager, 200, 20);
		assertEquals(1, photo.getScaleX(), 0.01);

		// At scale 2, a left drag of 0.2 width pans the photo by the same amount and the pager
		// stays on screen 0.
		pinch(pager, 50, 100);
		assertEquals(2, photo.getScaleX(), 0.01);
		int width = pager.getWidth();
		drag(pager, width * 0.6f, width * 0.4f);
		assertEquals(0, pager.getCurrentScreen());
		assertEquals(-width * 0.2f, photo.getTranslationX(), 1);

		// A drag of 0.85 width still pages to screen 1, and the photo left behind is back at scale
		// 1 with no translation.
		drag(pager, width * 0.9f, width * 0.05f);
		assertEquals(1, pager.getCurrentScreen());
		assertEquals(1, photo.getScaleX(), 0.01);
		assertEquals(0, photo.getTranslationX(), 0.01);
	}

	private VideoPlayerActivity player(Intent intent) {
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
	}

	@Test
	public void videoPlayerPlaysOneQualityAsksForSeveralAndClosesOnErrors() {
		// A single quality plays straight away, with the video view on that url and started.
		VideoPlayerActivity one = player(new Intent().putExtra("360", "http://cs.vk.me/files/v_360.mp4"));
		VideoView video = (VideoView) one.findViewById(R.id.videoplayer_videoview);
		assertEquals("http://cs.vk.me/files/v_360.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// Two qualities bring up a list of their keys, 240 and 720; picking item 1 plays the 720
		// url.
		VideoPlayerActivity several = player(new Intent().putExtra("240", "http://cs.vk.me/files/v_240.mp4")
				.putExtra("720", "http://cs.vk.me/files/v_720.mp4"));
		ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("240", "720"), Arrays.asList(ask.getItems()));
		ask.clickOnItem(1);
		VideoView chosen = (VideoView) several.findViewById(R.id.videoplayer_videoview);
		assertEquals("http://cs.vk.me/files/v_720.mp4", shadowOf(chosen).getVideoURIString());

		// An error from the video view finishes the activity with the video_play_failed toast; an
		// intent with no qualities finishes at once.
		shadowOf(chosen).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(several.isFinishing());
		assertEquals(several.getString(R.string.video_play_failed), ShadowToast.getTextOfLatestToast());

		assertTrue(player(new Intent()).isFinishing());
	}

	/**
	 * The player changes from one track to the next, so each check reads the current one anew.
	 */
	private static MediaPlayer current() {
		return AudioPlayer.getMediaPlayer();
	}

	/** What the media player was told to play: a url, or "file" and the hash of the file's bytes. */
	private static String source(MediaPlayer player) {
		// getDataSource is null until a source has been set on the player.
		DataSource source = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
		if (source == null)
			return null;
		try {
			// The text is read from DataSource's private field by reflection; if the field is
			// missing, the AssertionError fails the test.
			Field text = DataSource.class.getDeclaredField("dataSource");
			text.setAccessible(true);
			return (String) text.get(source);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The media player's request to the proxy, as it starts streaming: the answer's head is read,
	 * the track is left unread, and the small receive buffer holds the proxy's download back.
	 */
	private static Socket stream(String proxied) throws Exception {
		URL at = new URL(proxied);
		Socket socket = new Socket();
		socket.setReceiveBufferSize(4096);
		socket.connect(new InetSocketAddress(at.getHost(), at.getPort()));
		// Only the request line and a blank line are sent, with no Host header.
		socket.getOutputStream().write(("GET " + at.getFile() + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
		// Reads one byte at a time and counts how many characters of CR LF CR LF match in a row,
		// starting over at 0 on a mismatch, so the socket is left at the first byte of the body.
		for (int end = 0; end < 4; )
			end = socket.getInputStream().read() == "\r\n\r\n".charAt(end) ? end + 1 : 0;
		return socket;
	}

	@Test
	public void audioStreamsThroughTheProxyPlaysSeeksInsideTheBufferAndResets() throws Exception {
		// A file-descriptor source is turned into "file " plus a hash of its bytes, so the source
		// of a player that plays the saved file can be compared with what the server serves.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return "file " + Arrays.hashCode(new FileInputStream(fd).readAllBytes());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		List<View> views = views("And the video &amp; a song");
		List<Button> controls = new ArrayList<Button>();
		List<SeekBar> bars = new ArrayList<SeekBar>();
		// The play buttons are the Buttons that are not ButtonTagged; index 0 of controls and bars
		// belongs to the first track and index 1 to the second.
		for (View v : views) {
			if (v instanceof Button && !(v instanceof ButtonTagged))
				controls.add((Button) v);
			if (v instanceof SeekBar)
				bars.add((SeekBar) v);
		}
		// a stream that fails to load once loads on the next tap
		int[] loads = {0};
		// The first load gets no media info and so fails; later loads get a 2000 ms track with no
		// preparation delay. The counter lives in an array so the lambda can change it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> loads[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
		controls.get(0).performClick();
		// After the failed load the button is back to the play picture, and the second tap shows
		// pause at once.
		Harness.waitFor("the failed load", () -> controls.get(0).getBackground() == Globals.drawableCache.get(R.drawable.audio_play));
		controls.get(0).performClick();
		assertTrue(controls.get(0).getBackground() == Globals.drawableCache.get(R.drawable.audio_pause));
		String url = "http://cs.vk.me/files/audio2_201.mp3";
		// The source ends with "/" and the track url, that is, the proxy's address followed by the
		// real url; exceptions thrown while the player is being set up count as not ready yet.
		Harness.waitFor("the stream", () -> {
			try {
				return source(current()) != null && source(current()).endsWith("/" + url);
			} catch (Exception e) {
				return false;
			}
		});
		Harness.waitFor("playback", () -> current().isPlaying());

		SeekBar bar = bars.get(0);
		Harness.waitFor("the seek listener", () -> shadowOf(bar).getOnSeekBarChangeListener() != null);
		// After a seek to 90, the position stays below 1800 ms, 90% of the 2000 ms track, so the
		// player does not jump that far ahead.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90, true);
		ShadowLooper.idleMainLooper();
		assertTrue(current().getCurrentPosition() < 1800);

		// the first track's stream has begun, not ended, when the second track is played
		Socket first = stream(source(current()));
		// Playing the second track resets the first: the play picture, progress 0, and the player
		// moved to the second url.
		controls.get(1).performClick();
		String url2 = "http://cs.vk.me/files/audio2_202.mp3";
		Harness.waitFor("the first player reset", () -> controls.get(0).getBackground() == Globals.drawableCache.get(R.drawable.audio_play)
				&& bar.getProgress() == 0 && source(current()).endsWith("/" + url2));
		byte[] served = new URL(url).openStream().readAllBytes();
		// The open first-track request still receives every byte the server serves for that url.
		assertTrue(Arrays.equals(served, first.getInputStream().readAllBytes()));
		// After the looper runs, the player is still on the second url, so the end of the first
		// stream does not take it back.
		ShadowLooper.idleMainLooper();
		assertTrue(source(current()).endsWith("/" + url2));

		// the second track's download is saved and handed to its own player
		MediaPlayer streaming = current();
		byte[] served2 = new URL(url2).openStream().readAllBytes();
		// The two tracks differ, so a matching hash below can only come from the second track.
		assertFalse(Arrays.equals(served, served2));
		assertTrue(Arrays.equals(served2, stream(source(streaming)).getInputStream().readAllBytes()));
		SeekBar bar2 = bars.get(1);
		// When the download is complete, the secondary progress fills the bar and a new player
		// takes over, reading the saved file whose hash matches the second track's bytes.
		Harness.waitFor("the saved file", () -> current() != streaming && bar2.getSecondaryProgress() == bar2.getMax());
		assertEquals("file " + Arrays.hashCode(served2), source(current()));
		// Seeking to 50 on the saved file lands within 150 ms of 1000 ms of the 2000 ms track;
		// playback then runs to the end and the button returns to play.
		shadowOf(bar2).getOnSeekBarChangeListener().onProgressChanged(bar2, 50, true);
		Harness.waitFor("the seek", () -> Math.abs(current().getCurrentPosition() - 1000) < 150);
		Harness.waitFor("progress", () -> bar2.getProgress() >= 50);
		Harness.waitFor("the end of the second track", () -> controls.get(1).getBackground() == Globals.drawableCache.get(R.drawable.audio_play));
	}
}
