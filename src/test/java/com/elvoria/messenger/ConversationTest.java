/*
 * Robolectric tests that run DialogActivity against a live server through Harness, with anna
 * signed in on the device and boris acting as the other party over the API. Each test calls open
 * first, which fills the shared dialog and list fields, and the helpers read the list through its
 * adapter. The adapter puts a loader header at position 0 and a status footer at its last
 * position, so shown message i sits at adapter position i + 1. Waits use Harness.waitFor, which
 * runs the main looper, because history, avatars, read marks and typing all arrive asynchronously.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.JsonHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
	/**
	 * The other party's account, used to send, mark read and report typing as boris through
	 * Harness.api.
	 */
	private ApiAccount boris;
	/**
	 * Null until a test calls open; every helper below depends on it and on list.
	 */
	private DialogActivity dialog;
	private ListView list;

	/**
	 * launchSignedIn comes first because it starts the server that boris's login then needs.
	 */
	@Before
	public void openWork() throws Exception {
		Harness.launchSignedIn("anna", "anna-pass");
		boris = Harness.login("boris", "boris-pass");
	}

	/**
	 * Returns only once Harness.openDialog sees the list visible with more than header and footer,
	 * so at least one message is shown.
	 */
	private void open(int uid, int chatId, String chatActive, String title) throws Exception {
		dialog = Harness.openDialog(uid, chatId, chatActive, title);
		list = (ListView) dialog.findViewById(R.id.dialogList);
	}

	/** The messages shown, oldest first: the loader header and the status footer left out. */
	private List<ApiMessage> messages() {
		List<ApiMessage> shown = new ArrayList<ApiMessage>();
		// Skips the header and footer: with 17 adapter items, positions 1 to 15 give 15 messages.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++)
			shown.add((ApiMessage) list.getAdapter().getItem(i));
		return shown;
	}

	private ApiMessage last() {
		// Calls messages() twice, so each call re-reads the adapter; an empty conversation makes
		// this get(-1) throw.
		return messages().get(messages().size() - 1);
	}

	/** The row of the shown message at index i, scrolled into view. */
	private View row(int i) throws Exception {
		// Adds one for the header row.
		list.setSelection(i + 1);
		Harness.waitFor("the row", () -> list.getFirstVisiblePosition() <= i + 1 && list.getLastVisiblePosition() >= i + 1);
		// Child views cover only the visible range, so the index is relative to the first visible
		// position: with first visible 10 and i = 12, child 3 is returned.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private String fromBoris(String text) throws Exception {
		String mid = Harness.api(boris, "messages.send", "uid", "1", "message", text);
		// Keeps only the digits of the send response, so an answer of {"response":42} gives "42".
		return mid.replaceAll("\\D", "");
	}

	private void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, and the touch lands 5 px inside the view's top-left
		// corner.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
	}

	@Test
	public void historyOldestFirstOlderPageOnScrollTitleOnlineAndAvatar() throws Exception {
		// Twenty messages, more than the 15 the first page shows, so an older page exists to load.
		for (int i = 0; i < 20; i++)
			fromBoris("page " + i);
		open(2, 0, null, "Boris Ivanov");
		assertEquals(15, messages().size());
		assertEquals("page 19", last().getBody());
		// Strictly rising mids mean oldest first with no duplicates.
		for (int i = 1; i < messages().size(); i++)
			assertTrue(messages().get(i - 1).getMid() < messages().get(i).getMid());
		assertEquals("Boris Ivanov", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogOnlineIndicatorChat).getVisibility());
		assertNotNull(((ImageView) dialog.findViewById(R.id.dialogAvatar)).getDrawable());
		// The first page is also written to the cache for uid 2, chat 0.
		assertEquals(15, Globals.dbAccessManager.getMessagesInDialog(2, 0, 15, false).size());

		// a message selected before one more arrives is still the one selected once the older page loads
		ApiMessage picked = last();
		// Tapping a row with a down and an up selects it.
		View pickedRow = row(messages().size() - 1);
		touch(pickedRow, MotionEvent.ACTION_DOWN);
		touch(pickedRow, MotionEvent.ACTION_UP);
		fromBoris("page 20");
		Harness.waitFor("the new message", () -> "page 20".equals(last().getBody()));

		// Scrolling to the header is what loads the older page; more than 16 means the 15 shown,
		// page 20 and at least one older message.
		list.setSelection(0);
		Harness.waitFor("the older page", () -> messages().size() > 16);
		for (int i = 1; i < messages().size(); i++)
			assertTrue(messages().get(i - 1).getMid() < messages().get(i).getMid());
		// After the older page shifts every index, the selection still follows the same message,
		// and the newer message stays unselected.
		assertEquals(View.VISIBLE, row(messages().indexOf(picked)).findViewById(R.id.messages_dialog_list_in_active).getVisibility());
		assertEquals(View.GONE, row(messages().size() - 1).findViewById(R.id.messages_dialog_list_in_active).getVisibility());
	}

	@Test
	public void chatShowsMemberCountAndAuthorsAvatars() throws Exception {
		open(1, 1, "2,3", "Weekend trip");
		assertEquals("3", ((Button) dialog.findViewById(R.id.dialogChatControl)).getText().toString());
		int incoming = -1;
		// Keeps overwriting, so incoming ends as the index of the newest incoming message.
		for (int i = 0; i < messages().size(); i++)
			if (messages().get(i).getOut() == 0)
				incoming = i;
		final View row = row(incoming);
		final ImageView ava = (ImageView) row.findViewById(R.id.dialog_friend_ava);
		// The avatar is loaded asynchronously, so its drawable only appears after the looper runs.
		Harness.waitFor("the author's avatar", () -> ava.getVisibility() == View.VISIBLE && ava.getDrawable() != null);
		// rebinding the row, as reDraw does, shows the kept avatar at once
		list.getAdapter().getView(incoming + 1, row, list);
		assertEquals(View.VISIBLE, ava.getVisibility());
	}

	@Test
	public void shownIncomingMessagesAreMarkedReadOnTheServer() throws Exception {
		// nanoTime makes the body unique, so the later lookup matches only this message.
		String mid = fromBoris("Read me " + System.nanoTime());
		open(2, 0, null, "Boris Ivanov");
		Harness.waitFor("the read mark", () -> {
			try {
				// Polls the server, not the screen, and treats any failed call as not yet read.
				return Harness.api(boris, "messages.getById", "mids", mid).contains("\"read_state\":1");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void sendingShowsAtOnceThenTheSentMarkAndRefusesEmptyOrTooOften() throws Exception {
		open(2, 0, null, "Boris Ivanov");
		EditText body = (EditText) dialog.findViewById(R.id.dialog_message_body);
		View send = dialog.findViewById(R.id.dialog_send_button);
		int before = messages().size();
		send.performClick();
		// With an empty body, a click adds no row.
		assertEquals(before, messages().size());

		ApiMessage refused = new ApiMessage();
		refused.setChatId(99);
		refused.setBody("To a chat I am not in");
		// Passes a message for chat 99 straight to Globals.lcs before the real send below.
		Globals.lcs.sendMessage(refused);
		String text = "Hello " + System.nanoTime();
		body.setText(text);
		send.performClick();
		final ApiMessage sending = last();
		assertEquals(text, sending.getBody());
		// State 2 is the row as shown at once; the wait below expects it to turn to 1 once the
		// server has the message.
		assertEquals(2, sending.getSentState());
		Harness.waitFor("the sent mark", () -> sending.getSentState() == 1);
		assertTrue(sending.getMid() < 1000000000);
		// Confirms from boris's side that the text reached the server.
		assertTrue(Harness.api(boris, "messages.getHistory", "uid", "1", "count", "5").contains(text));
		ImageView indicator = (ImageView) row(messages().indexOf(sending)).findViewById(R.id.messages_dialog_sent_indicator);
		assertEquals(View.VISIBLE, indicator.getVisibility());

		// Three sends in a row with no wait between them trip the too_often toast.
		for (int i = 0; i < 3; i++) {
			body.setText("Quick " + i);
			send.performClick();
		}
		assertEquals(dialog.getString(R.string.too_often), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receivesMessagesReadMarksAndTypingLive() throws Exception {
		open(2, 0, null, "Boris Ivanov");
		String text = "Live " + System.nanoTime();
		fromBoris(text);
		Harness.waitFor("the new message", () -> text.equals(last().getBody()));

		((EditText) dialog.findViewById(R.id.dialog_message_body)).setText("Mine " + System.nanoTime());
		dialog.findViewById(R.id.dialog_send_button).performClick();
		final ApiMessage mine = last();
		Harness.waitFor("the sent mark", () -> mine.getSentState() == 1);
		// Stays 0 until boris marks it read on the server.
		assertEquals(0, mine.getReadState());
		Harness.api(boris, "messages.markAsRead", "mids", String.valueOf(mine.getMid()));
		Harness.waitFor("the read flag", () -> mine.getReadState() == 1);
		View element = row(messages().indexOf(mine)).findViewById(R.id.messages_dialog_list_element);
		// A colour of 0 is a fully transparent background once the message is read.
		assertEquals(0, ((ColorDrawable) element.getBackground()).getColor());

		// The footer is the last child only while the list is scrolled to its end, which it still
		// is after the send.
		final TextView status = (TextView) list.getChildAt(list.getChildCount() - 1);
		Harness.api(boris, "messages.setActivity", "uid", "1", "type", "typing");
		Harness.waitFor("the typing status", () -> dialog.getString(R.string.typing_message).equals(status.getText().toString()));
		// Moves the shadow clock 6100 ms so the typing status can expire without a real wait.
		ShadowSystemClock.advanceBy(Duration.ofMillis(6100));
		Harness.waitFor("the status cleared", () -> status.getText().length() == 0);
	}

	@Test
	public void tapsSelectCancelClearsAndALongPressCopies() throws Exception {
		open(2, 0, null, "Boris Ivanov");
		View top = dialog.findViewById(R.id.dialogTopPanelSelected);
		View first = row(messages().size() - 1);
		touch(first, MotionEvent.ACTION_DOWN);
		touch(first, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, top.getVisibility());
		// The forward button's text ends with the count of selected messages.
		assertTrue(((Button) dialog.findViewById(R.id.topForward)).getText().toString().endsWith(" 1"));
		View second = row(messages().size() - 2);
		touch(second, MotionEvent.ACTION_DOWN);
		touch(second, MotionEvent.ACTION_UP);
		assertTrue(((Button) dialog.findViewById(R.id.topForward)).getText().toString().endsWith(" 2"));
		ShadowLooper.idleMainLooper();
		// Idling lays out again, after which the list starts right below the selection panel.
		assertEquals(top.getBottom(), list.getTop());
		// Tapped through the root window, so the cancel button is reached by hit testing as a real
		// finger would be.
		Harness.tapInWindow(dialog.findViewById(R.id.topCancel));
		assertEquals(View.GONE, top.getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogTopPanel).getVisibility());

		View pressed = row(messages().size() - 1);
		touch(pressed, MotionEvent.ACTION_DOWN);
		// A real 800 ms hold before the moves, so the press counts as long.
		Thread.sleep(800);
		touch(pressed, MotionEvent.ACTION_MOVE);
		touch(pressed, MotionEvent.ACTION_MOVE);
		ClipboardManager clipboard = (ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(last().getBody(), clipboard.getText().toString());
		assertEquals(dialog.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
		// the finger still moves a little, then lifts: one copy, and nothing gets selected
		touch(pressed, MotionEvent.ACTION_MOVE);
		touch(pressed, MotionEvent.ACTION_MOVE);
		touch(pressed, MotionEvent.ACTION_UP);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(View.GONE, top.getVisibility());
	}

	@Test
	public void historyComesFromTheCacheUntilTheServerHasANewerMessage() throws Exception {
		// Anna's newest message with uid 3, read from the server, then given a different body in
		// the cache so the source of the next read can be told apart.
		String json = Harness.api(Harness.login("anna", "anna-pass"), "messages.getHistory", "uid", "3", "count", "1");
		ApiMessage newest = Globals.gson.fromJson(JsonHandler.objectToObject(json), ApiMessage.class);
		newest.setBody("as cached");
		Globals.dbAccessManager.refreshMessage(newest);
		// The server's newest message is the cached one, so the cached body comes back.
		assertEquals("as cached", ControllerDialogs.getMessagesInDialog(3, 15, 0, false).get(0).getBody());

		// A newer message from clara makes the server's newest differ from the cache, so the
		// controller returns fresh history and rewrites the cache.
		Harness.api(Harness.login("clara", "clara-pass"), "messages.send", "uid", "1", "message", "newer");
		List<ApiMessage> fresh = ControllerDialogs.getMessagesInDialog(3, 15, 0, false);
		assertEquals("newer", fresh.get(0).getBody());
		assertEquals("newer", Globals.dbAccessManager.getMessagesInDialog(3, 0, 1, false).get(0).getBody());
	}
}
