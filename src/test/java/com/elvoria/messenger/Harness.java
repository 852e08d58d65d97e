package com.elvoria.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvoria.R;

import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.StartActivity;
import com.elvoria.messenger.gui.activities.WorkActivity;
import com.elvoria.messenger.util.Net;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the VK stand-in (stubs/vk) as its own process, started once per run, the other
 * party's API calls, and the app's screens as the launcher opens them.
 */
public class Harness {
	/**
	 * The process this class started. It stays null when a server was already listening.
	 */
	private static Process server;

	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Starts the stand-in unless one already listens. */
	public static synchronized void startServer() throws Exception {
		if (listening())
			return;
		// The source file runs with the JVM running the tests. Its output goes to
		// target/vk-stub.log, which the startup error points to.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/vk/VkServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/vk-stub.log")).start();
		// The process is destroyed when the test JVM exits, so it does not outlive the run.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Startup gets 60 s, but the wait fails at once if the process has already died.
		long end = System.currentTimeMillis() + 60000;
		while (!listening()) {
			if (System.currentTimeMillis() > end || !server.isAlive())
				throw new IllegalStateException("the VK stand-in did not start, see target/vk-stub.log");
			Thread.sleep(200);
		}
	}

	/** Stops the stand-in this run started, from whichever test sandbox started it. */
	public static synchronized void stopServer() throws Exception {
		// Every child of this JVM is destroyed, not only server. That field can be null in a
		// sandbox other than the one that started the process.
		ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		// The loop waits until the port closes, so the caller sees the server truly down.
		while (listening())
			Thread.sleep(100);
	}

	/** Holds the stand-in this run started still, or lets it go on again. */
	public static void holdServer(boolean hold) throws Exception {
		// SIGSTOP freezes the process with its port still open, so requests hang instead of
		// failing. SIGCONT resumes it. This relies on a kill command being present.
		for (ProcessHandle child : ProcessHandle.current().children().toList())
			new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", String.valueOf(child.pid())).start().waitFor();
	}

	/** Logs in over https as the app does, for acting as the other party. */
	public static ApiAccount login(String user, String password) throws Exception {
		return ApiAccount.fromJson(Net.request("https://oauth.vk.com/token/?grant_type=password&username="
				+ user + "&password=" + password));
	}

	/** An API call of the other party, over https; params as "name", "value" pairs. */
	public static String api(ApiAccount account, String method, String... params) throws Exception {
		StringBuilder url = new StringBuilder("https://api.vk.com/method/" + method + "?access_token="
				+ account.getAccessToken());
		// Params go in name/value pairs. An odd count throws at params[i + 1]. Only values are
		// URL-encoded.
		for (int i = 0; i < params.length; i += 2)
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		return Net.request(url.toString());
	}

	/** Runs the main looper and waits, up to 30 s, until done holds. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Each round runs main-looper tasks due within 100 ms, then sleeps 20 ms so background
		// threads can progress. The whole wait gives up after 30 s.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** A finger's tap at the centre of view, dispatched to its window, once the window is laid out. */
	public static void tapInWindow(View view) {
		// Idling first completes layout so the location and size are current.
		ShadowLooper.idleMainLooper();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a view at (10, 40) with size 100×60 is tapped at (60, 70).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View window = view.getRootView();
		long now = SystemClock.uptimeMillis();
		// The tap goes to the root view so hit-testing chooses the target. UP follows 50 ms after
		// DOWN, which keeps it a tap.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The activity that from has started, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
		// This throws if from has started nothing since the last call.
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent, so the controller matches whatever activity was
		// actually started.
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	/** StartActivity as the launcher starts it, then the screen it opens. */
	public static <T extends Activity> ActivityController<T> launch() throws Exception {
		return follow(Robolectric.buildActivity(StartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
	}

	/** With the stand-in up and the user's account saved, the start and the WorkActivity it opens. */
	public static ActivityController<WorkActivity> launchSignedIn(String user, String password) throws Exception {
		startServer();
		saveAccount(user, password);
		return launch();
	}

	/** Logs in and saves the account as the login screen does, so that the next start opens WorkActivity. */
	public static ApiAccount saveAccount(String user, String password) throws Exception {
		ApiAccount account = login(user, password);
		// The file name and key are the ones the app reads on start. commit writes them before the
		// next launch reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("VKMPrefsFile", 0).edit()
				.putString("vkaccount_json", account.toJson()).commit();
		return account;
	}
	/** A conversation with the extras the conversation list puts, once its history shows. */
	public static DialogActivity openDialog(int uid, int chatId, String chatActive, String title) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("chat_id", chatId)
				.putExtra("chat_active", chatActive).putExtra("uid", uid).putExtra("title", title)
				.putExtra("ava", "http://cs.vk.me/u/" + uid + "_100r.png");
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
		ListView list = (ListView) dialog.findViewById(R.id.dialogList);
		// The history counts as shown once the list is visible with more than two rows.
		waitFor("the history", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 2);
		return dialog;
	}

	/** The list position of the first message with this body. */
	public static int position(ListView list, String body) {
		// The search starts at 1, so row 0 is never cast to ApiMessage. When no body matches, the
		// loop runs past the adapter and throws.
		int position = 1;
		while (!body.equals(((ApiMessage) list.getAdapter().getItem(position)).getBody()))
			position++;
		return position;
	}

	/** The shown content views of the message at this list position: its pictures, texts and players. */
	public static List<View> content(final ListView list, final int position) throws Exception {
		// Only visible rows have child views, and getChildAt counts from the first visible
		// position.
		list.setSelection(position);
		waitFor("the row", () -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		ApiMessage message = (ApiMessage) list.getAdapter().getItem(position);
		List<View> views = new ArrayList<View>();
		// Messages with out == 1 keep their content in the out container, all others in the in
		// container.
		collect(row.findViewById(message.getOut() == 1 ? R.id.messages_dialog_list_out_content
				: R.id.messages_dialog_list_in_content), views);
		return views;
	}

	/**
	 * Depth first, with each parent listed before its children.
	 */
	private static void collect(View view, List<View> into) {
		into.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), into);
	}
}
