package com.elvoria.messenger.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.controllers.ControllerFriend;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.gui.async_tasks.PullRefresh;
import com.elvoria.messenger.gui.list_adapters.DialogListAdapter;
import com.elvoria.messenger.gui.list_adapters.FriendListAdapter;
import com.elvoria.messenger.longpoll.LongpollConnectionService;
import com.elvoria.messenger.longpoll.LongpollUpdate;
import com.elvoria.messenger.longpoll.Refreshable;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Settings;
import com.elvoria.messenger.util.UtilsActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Main screen: the conversation list with its search box and pull to refresh, and the friends
 * list, switched by the two tab buttons.
 */
public class WorkActivity extends Activity implements Refreshable {
	/**
	 * Static and set by onResume and onPause: true while this screen is paused.
	 */
	public static boolean isInBackground = false;

	/**
	 * Created with the activity, so it posts onto the thread that owns the views. The loader
	 * thread makes every list and view change through it.
	 */
	private Handler handler = new Handler();

	private View messagesScreen;
	private View friendsScreen;
	private ListView dialogsList;
	private ListView friendsList;
	private TextView messagesCounter;
	private TextView friendsCounter;
	private EditText searchBox;

	/** The dialogs shown: the copy of Globals.dialogs that the search box filters. */
	private List<ApiMessage> listDialogs = new ArrayList<ApiMessage>();
	private DialogListAdapter dialogAdapter;
	private FriendListAdapter friendAdapter;

	private boolean isRefreshing;
	private float dragStartY = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work);

		messagesScreen = findViewById(R.id.messages_screen);
		friendsScreen = findViewById(R.id.friends_screen);
		dialogsList = (ListView) findViewById(R.id.ptrlist_dialogs_list);
		friendsList = (ListView) findViewById(R.id.ptrlist_friends);
		messagesCounter = (TextView) findViewById(R.id.messagesCounter);
		friendsCounter = (TextView) findViewById(R.id.friendsCounter);
		messagesCounter.setTypeface(Globals.getCounter());
		friendsCounter.setTypeface(Globals.getCounter());

		((Button) findViewById(R.id.messagesButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				messagesScreen.setVisibility(View.VISIBLE);
				friendsScreen.setVisibility(View.GONE);
			}
		});
		((Button) findViewById(R.id.friendsButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				friendsScreen.setVisibility(View.VISIBLE);
				messagesScreen.setVisibility(View.GONE);
			}
		});

		// The search box is the list's one header row, as DialogListAdapter's i-1 expects
		View header = getLayoutInflater().inflate(R.layout.ptr_list_searchbox, null);
		searchBox = (EditText) header.findViewById(R.id.ptr_list_search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				showDialogs();
			}
		});
		dialogsList.addHeaderView(header);
		dialogAdapter = new DialogListAdapter(this, 0, listDialogs, dialogsList);
		dialogsList.setAdapter(dialogAdapter);
		dialogsList.setOnTouchListener(new PullDown());

		friendAdapter = new FriendListAdapter(this, 0, Globals.friends, friendsList);
		friendsList.setAdapter(friendAdapter);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The friends list has no header row, so position indexes Globals.friends
				// directly.
				ApiUser friend = Globals.friends.get(position);
				Intent chat = new Intent(WorkActivity.this, DialogActivity.class);
				chat.putExtra("uid", friend.getUid());
				chat.putExtra("title", friend.getFirstName() + " " + friend.getLastName());
				chat.putExtra("ava", friend.getPhotoMedium());
				startActivity(chat);
			}
		});

		// Only one long poll service is kept: the old one is killed before the new one registers
		// this screen.
		if (Globals.lcs != null)
			Globals.lcs.kill();
		Globals.lcs = new LongpollConnectionService(getApplicationContext());
		Globals.lcs.addActivity(this);

		load();
	}

	/** The cached lists first, then the server's, each saved back to the database. */
	private void load() {
		new Thread(new Runnable() {
			public void run() {
				final List<ApiMessage> cachedDialogs = Globals.dbAccessManager.getAllDialogsFromCache();
				Collections.sort(cachedDialogs);
				final List<ApiUser> cachedFriends = Globals.dbAccessManager.getAllFriendsFromCache();
				handler.post(new Runnable() {
					public void run() {
						// The lists are replaced in place because the adapters hold these same
						// list objects.
						replace(Globals.dialogs, cachedDialogs);
						replace(Globals.friends, cachedFriends);
						// Set once the cached lists are on screen, before any server answer
						// arrives.
						Settings.setDBsLoaded(true);
						showDialogs();
						showFriends();
					}
				});
				// Each server fetch has its own try, so a failure loading dialogs still lets the
				// friends load.
				try {
					final List<ApiMessage> dialogs = ControllerDialogs.getDialogs();
					// Saved to the database before being shown, so the next start's cache holds
					// this answer.
					Globals.dbAccessManager.refreshDialogsTable(dialogs);
					handler.post(new Runnable() {
						public void run() {
							replace(Globals.dialogs, dialogs);
							showDialogs();
						}
					});
				} catch (Exception e) {
					Log.d("vkmdebug", "", e);
				}
				try {
					ApiUser[] friends = ControllerFriend.getFriends();
					int[] uids = new int[friends.length];
					for (int i = 0; i < friends.length; i++)
						uids[i] = friends[i].getUid();
					Globals.dbAccessManager.refreshFriends(friends);
					Globals.dbAccessManager.refreshFriendList(uids);
					// Read back from the database after saving, so the list shows what the cache
					// holds.
					final List<ApiUser> saved = Globals.dbAccessManager.getAllFriendsFromCache();
					handler.post(new Runnable() {
						public void run() {
							replace(Globals.friends, saved);
							showFriends();
						}
					});
				} catch (Exception e) {
					Log.d("vkmdebug", "", e);
				}
			}
		}).start();
	}

	/**
	 * Keeps the list object itself, so any adapter built on it sees the new content.
	 */
	private static <T> void replace(List<T> list, List<T> with) {
		list.clear();
		list.addAll(with);
	}

	/** Shows the dialogs whose title holds the search text, and counts the unread ones. */
	private void showDialogs() {
		// The search is trimmed and case-insensitive; an empty search shows every dialog. Unread
		// dialogs are counted over all dialogs, not only the shown ones.
		String search = searchBox.getText().toString().trim().toLowerCase();
		listDialogs.clear();
		int unread = 0;
		for (ApiMessage dialog : Globals.dialogs) {
			if (search.length() == 0
					|| dialog.getRealTitle() != null && dialog.getRealTitle().toLowerCase().contains(search))
				listDialogs.add(dialog);
			// Counted as unread: incoming (out 0) and not yet read (read state 0).
			if (dialog.getOut() == 0 && dialog.getReadState() == 0)
				unread++;
		}
		dialogAdapter.notifyDataSetChanged();
		messagesCounter.setText(String.valueOf(unread));
		// The counter is hidden at zero.
		messagesCounter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	private void showFriends() {
		friendAdapter.notifyDataSetChanged();
		// The friend count comes from the database, not from the size of the list.
		friendsCounter.setText(String.valueOf(Globals.dbAccessManager.getFriendsNumber()));
	}

	/**
	 * isRefreshing stops a second PullRefresh from starting until pullRefreshCompleted clears it.
	 */
	private void startPullRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			new PullRefresh(this, listDialogs).execute();
		}
	}

	public void pullRefreshCompleted() {
		isRefreshing = false;
		showDialogs();
	}

	/** A downward drag that starts at the top of the list pulls it to refresh. */
	private class PullDown implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			// At top means the first row is visible and not scrolled above the list's edge. An
			// empty list counts as at top.
			boolean atTop = dialogsList.getFirstVisiblePosition() == 0
					&& (dialogsList.getChildCount() == 0 || dialogsList.getChildAt(0).getTop() >= 0);
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// -1 means no pull in progress; only a press that starts at the top can begin one.
				dragStartY = atTop ? event.getY() : -1;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// A pull of more than 60 dip starts the refresh. The reset makes one drag trigger
				// it only once.
				if (dragStartY >= 0 && event.getY() - dragStartY > UtilsActions.getDip(60)) {
					dragStartY = -1;
					startPullRefresh();
				}
			} else {
				dragStartY = -1;
			}
			// Returns false so the list still scrolls and handles taps.
			return false;
		}
	}

	@Override
	public void refresh(final LongpollUpdate update) {
		// Code 4 reloads the dialogs through a pull refresh. Code 3 with its first flag set marks
		// the dialog with that mid as read. Both run through the handler so the views are changed
		// on their own thread.
		if (update != null && update.getEventCode() == 4)
			handler.post(new Runnable() {
				public void run() {
					startPullRefresh();
				}
			});
		else if (update != null && update.getEventCode() == 3 && update.getFlags()[0])
			handler.post(new Runnable() {
				public void run() {
					for (ApiMessage dialog : Globals.dialogs)
						if (dialog.getMid() == update.getMid()) {
							dialog.setReadState(1);
							Globals.dbAccessManager.refreshMessage(dialog);
						}
					showDialogs();
				}
			});
	}

	@Override
	public void onResume() {
		super.onResume();
		isInBackground = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		isInBackground = true;
	}
}
