/*
 * Tests the main screen after signing in: the conversation list with its rows and search box, the
 * cached list with the server down, pull to refresh, the friends tab with its counters, and how a
 * new message is shown, counted and notified. openWork waits until at least three dialogs are
 * shown and the first has its title, so each test starts from a loaded list. shown reads the
 * dialogs from the adapter, row finds a laid-out row by its title, and send posts a message as
 * another user through the API so it reaches the signed-in user as new. The tests read and change
 * the app's Globals: its dialogs, account, and database manager.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.UtilsActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in a sandbox of its own (native graphics, which no other test class asks for), so that the
 * app's static state is that of a fresh start: no conversation has been shown before these tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkTest {
	/**
	 * Kept so the notification test can pause and resume the activity itself.
	 */
	private ActivityController<WorkActivity> controller;
	private WorkActivity work;
	private ListView dialogs;

	@Before
	public void openWork() throws Exception {
		controller = Harness.launchSignedIn("anna", "anna-pass");
		work = controller.get();
		dialogs = (ListView) work.findViewById(R.id.ptrlist_dialogs_list);
		// A non-null real title on the first dialog means titles have been filled in, not just the
		// rows loaded.
		Harness.waitFor("the server's dialogs", () -> shown().size() >= 3 && Globals.dialogs.get(0).getRealTitle() != null);
	}

	/** The dialogs the list shows, the search box row left out. */
	private List<ApiMessage> shown() {
		List<ApiMessage> list = new ArrayList<ApiMessage>();
		// Starts at 1 because position 0 is the search box row.
		for (int i = 1; i < dialogs.getAdapter().getCount(); i++)
			list.add((ApiMessage) dialogs.getAdapter().getItem(i));
		return list;
	}

	/**
	 * Only the laid-out children are searched, so a row scrolled out of view gives null.
	 */
	private View row(String title) {
		for (int i = 0; i < dialogs.getChildCount(); i++) {
			TextView t = (TextView) dialogs.getChildAt(i).findViewById(R.id.dialog_list_title);
			if (t != null && t.getText().toString().equals(title))
				return dialogs.getChildAt(i);
		}
		return null;
	}

	private String send(String user, String password, int to, String text) throws Exception {
		// Logs in as the sender and calls messages.send with the receiver's uid; callers add
		// System.nanoTime to the text so a body match finds this message and not an earlier one.
		Harness.api(Harness.login(user, password), "messages.send", "uid", String.valueOf(to), "message", text);
		return text;
	}

	@Test
	public void conversationListShowsTitlesTextsTimesAvatarsAndATapOpensTheDialog() throws Exception {
		Harness.waitFor("the rows", () -> row("Clara Petrova") != null && row("Weekend trip") != null);
		View clara = row("Clara Petrova");
		// The body keeps the &quot; entities as received, and the time reads as two digits, a
		// colon or dot, and two digits.
		assertEquals("Are you coming to the &quot;meeting&quot;?",
				((TextView) clara.findViewById(R.id.dialog_list_body_text_out)).getText().toString());
		assertTrue(((TextView) clara.findViewById(R.id.dialog_list_time)).getText().toString().matches("\\d\\d[:.]\\d\\d"));
		Harness.waitFor("the avatars", () -> row("Clara Petrova").findViewById(R.id.dialog_list_ava).getVisibility() == View.VISIBLE
				&& row("Weekend trip").findViewById(R.id.dialog_list_ava).getVisibility() == View.VISIBLE);

		int position = dialogs.getPositionForView(row("Clara Petrova"));
		// The click passes the row's list position; the intent then carries uid 3, chat_id 0, the
		// title and the avatar url.
		dialogs.performItemClick(row("Clara Petrova"), position, position);
		Intent chat = shadowOf(work).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(3, chat.getIntExtra("uid", 0));
		assertEquals(0, chat.getIntExtra("chat_id", -1));
		assertEquals("Clara Petrova", chat.getStringExtra("title"));
		assertEquals("http://cs.vk.me/u/3_100r.png", chat.getStringExtra("ava"));
	}

	@Test
	public void cachedDialogsShowWithoutTheServer() throws Exception {
		ActivityController<WorkActivity> again;
		// With the server stopped, a fresh launch still fills at least four adapter items, the
		// search row plus three dialogs, and the first shown dialog is one of Globals.dialogs.
		Harness.stopServer();
		try {
			again = Harness.launch();
			ListView list = (ListView) again.get().findViewById(R.id.ptrlist_dialogs_list);
			Harness.waitFor("the cached dialogs", () -> list.getAdapter().getCount() >= 4);
			assertTrue(Globals.dialogs.contains(shown().get(0)));
		} finally {
			// The server is restarted even if the waits above fail.
			Harness.startServer();
		}
		// the restarted stand-in has forgotten the session; the long-poll service, started while
		// the server was away, asks for its server every 5 s
		Globals.account = Harness.saveAccount("anna", "anna-pass");
		// Seven seconds cover more than one of the 5 s requests, so the service has reached the
		// server again.
		Thread.sleep(7000);
		// With the screen paused, the new message has to show up as a notification.
		again.pause();
		send("boris", "boris-pass", 1, "Back at " + System.nanoTime());
		Harness.waitFor("the notification once the server is back", () -> shadowOf((NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size() > 0);
	}

	@Test
	public void searchBoxFiltersByTitle() throws Exception {
		EditText search = (EditText) work.findViewById(R.id.ptr_list_search_box);
		int all = shown().size();
		// "bor" leaves only one dialog, Boris Ivanov; clearing the box brings back the full count.
		search.setText("bor");
		assertEquals(1, shown().size());
		assertEquals("Boris Ivanov", shown().get(0).getRealTitle());
		search.setText("");
		assertEquals(all, shown().size());
	}

	@Test
	public void pullToRefreshMovesNewMessagesDialogsToTheTopAndSavesThem() throws Exception {
		Globals.lcs.removeActivity(work);
		// A dialog with uid 99 is put into the cache; after the refresh no cached dialog may carry
		// its body.
		ApiMessage gone = new ApiMessage();
		gone.setUid(99);
		gone.setBody("Deleted elsewhere");
		Globals.dbAccessManager.refreshDialog(gone);
		String fromClara = send("clara", "clara-pass", 1, "Clara at " + System.nanoTime());
		String fromBoris = send("boris", "boris-pass", 1, "Boris at " + System.nanoTime());

		// The pull presses 5 px below the top of child 1 and drags down 80 dip; Boris's message
		// was sent last, so his dialog must come first and Clara's second.
		float y = dialogs.getChildAt(1).getTop() + 5;
		long now = SystemClock.uptimeMillis();
		dialogs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, y, 0));
		dialogs.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, y + UtilsActions.getDip(80), 0));
		dialogs.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, y + UtilsActions.getDip(80), 0));

		Harness.waitFor("the refreshed order", () -> fromBoris.equals(shown().get(0).getBody()));
		assertEquals("Boris Ivanov", shown().get(0).getRealTitle());
		assertEquals(fromClara, shown().get(1).getBody());
		assertEquals("Clara Petrova", shown().get(1).getRealTitle());
		boolean saved = false;
		for (ApiMessage dialog : Globals.dbAccessManager.getAllDialogsFromCache()) {
			saved |= fromBoris.equals(dialog.getBody());
			assertFalse(gone.getBody().equals(dialog.getBody()));
		}
		assertTrue(saved);
	}

	@Test
	public void friendsListCountersAndATapOpensADialog() throws Exception {
		ListView friends = (ListView) work.findViewById(R.id.ptrlist_friends);
		// The friends tab is shown at once; the friends, the counter of 2 and the avatars arrive
		// later, hence the waits.
		work.findViewById(R.id.friendsButton).performClick();
		assertEquals(View.VISIBLE, work.findViewById(R.id.friends_screen).getVisibility());
		Harness.waitFor("the friends", () -> friends.getAdapter().getCount() == 2
				&& "2".equals(((TextView) work.findViewById(R.id.friendsCounter)).getText().toString()));
		Harness.waitFor("their rows and avatars", () -> friends.getChildCount() == 2
				&& friends.getChildAt(1).findViewById(R.id.friend_list_ava).getVisibility() == View.VISIBLE);
		assertEquals("Clara Petrova", ((TextView) friends.getChildAt(1).findViewById(R.id.friend_list_name)).getText().toString());
		assertTrue(((ImageView) friends.getChildAt(1).findViewById(R.id.friend_list_ava)).getDrawable() != null);

		friends.performItemClick(friends.getChildAt(1), 1, 1);
		Intent chat = shadowOf(work).getNextStartedActivity();
		// The intent's uid is the one of the tapped friend's ApiUser.
		assertEquals(((ApiUser) friends.getAdapter().getItem(1)).getUid(), chat.getIntExtra("uid", 0));
		assertEquals("Clara Petrova", chat.getStringExtra("title"));

		// The messages counter must equal the number of incoming (out 0) and unread (read state 0)
		// dialogs; at least one is needed so the match is not a trivial 0.
		int unread = 0;
		for (ApiMessage dialog : Globals.dialogs)
			if (dialog.getOut() == 0 && dialog.getReadState() == 0)
				unread++;
		assertTrue(unread > 0);
		assertEquals(String.valueOf(unread), counter());

		// Refreshing with {2} and then {2, 3} leaves two friends, so uid 2 is not counted twice.
		Globals.dbAccessManager.refreshFriendList(new int[]{2});
		Globals.dbAccessManager.refreshFriendList(new int[]{2, 3});
		assertEquals(2, Globals.dbAccessManager.getFriendsNumber());
	}

	private String counter() {
		return ((TextView) work.findViewById(R.id.messagesCounter)).getText().toString();
	}

	@Test
	public void aNewMessageShowsLiveIsCountedUntilReadAndNotifiesWhenBothScreensAreAway() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the work screen is paused the new message brings a notification; after resume it
		// is shown live at the top, still unread.
		controller.pause();
		String live = send("boris", "boris-pass", 1, "Away at " + System.nanoTime());
		Harness.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() > 0);
		controller.resume();
		Harness.waitFor("the live update", () -> live.equals(shown().get(0).getBody()));
		assertEquals(0, shown().get(0).getReadState());
		// The expected counter once this message is read: one less than now.
		String after = String.valueOf(Integer.parseInt(counter()) - 1);

		Intent boris = new Intent(work, DialogActivity.class).putExtra("uid", 2).putExtra("title", "Boris Ivanov");
		// Opening Boris's dialog marks his message read, which lowers the counter and sets read
		// state 1 in the list.
		ActivityController<DialogActivity> chat = Robolectric.buildActivity(DialogActivity.class, boris).setup();
		Harness.waitFor("the read mark", () -> after.equals(counter()) && shown().get(0).getReadState() == 1);

		// With both screens paused and old notifications cleared, another message has to bring a
		// new notification.
		chat.pause();
		controller.pause();
		notifications.cancelAll();
		send("boris", "boris-pass", 1, "Away again at " + System.nanoTime());
		Harness.waitFor("the notification again", () -> shadowOf(notifications).getAllNotifications().size() > 0);
	}
}
