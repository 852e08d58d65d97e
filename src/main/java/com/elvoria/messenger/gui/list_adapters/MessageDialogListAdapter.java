/*
 * Turns a list of messages into chat rows for a ListView. Each row holds an incoming and an
 * outgoing bubble, each in a normal and an "active" (highlighted) variant, and getView shows only
 * one of the four. getView fills a recycled row through its ViewHolder, then the add* helpers
 * append geo, photo, video, doc, audio and forwarded-message views to both content layouts of the
 * chosen side. Those views are cached in taggedCache under the message id plus a part suffix, and
 * each carries that id so clearLayout can strip views left by another message. A row touch
 * listener flips the highlight and fires synthetic item clicks: id -1 toggles selection in
 * checkedPositions and id -2 copies the text. Callers that prepend messages must use
 * notifyDataSetChanged(true) so the checked positions stay aligned.
 */
package com.elvoria.messenger.gui.list_adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerAttachments;
import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.api.entity.attachments.ApiPhoto;
import com.elvoria.messenger.api.entity.attachments.ApiVideo;
import com.elvoria.messenger.gui.activities.DialogActivity;
import com.elvoria.messenger.gui.activities.VideoPlayerActivity;
import com.elvoria.messenger.gui.gallery.VkGallery;
import com.elvoria.messenger.gui.tagged_views.ButtonTagged;
import com.elvoria.messenger.gui.tagged_views.ImageViewTagged;
import com.elvoria.messenger.gui.tagged_views.Tagged;
import com.elvoria.messenger.gui.tagged_views.TextViewTagged;
import com.elvoria.messenger.gui.utils.FwdMessage;
import com.elvoria.messenger.player.AudioPlayer;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.LazyLoad;
import com.elvoria.messenger.util.ListTaskExecutor;
import com.elvoria.messenger.util.UtilsActions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The touch and selection state is shared by every row, so only one gesture is tracked at a time,
 * and getView resets it on each bind.
 */
public class MessageDialogListAdapter extends ArrayAdapter<ApiMessage> {

	/**
	 * The owning activity, used for system services, resources, starting activities, reporting the
	 * selection count and looking up senders in its users map.
	 */
	private DialogActivity context;
	/**
	 * The same list handed to ArrayAdapter; getView indexes it directly by position, so the two
	 * always see the same data.
	 */
	private List<ApiMessage> objects;
	/**
	 * The list this adapter fills; reDraw rebinds its visible children, and the touch listener
	 * sends synthetic clicks through it.
	 */
	private ListView ourListView;
	/**
	 * True once the highlight has been flipped in the current gesture, so further ACTION_MOVE
	 * events do not flip it back.
	 */
	private boolean alreadyChanged;
	/**
	 * Time of the last ACTION_DOWN in milliseconds; -1 means no gesture, and Long.MAX_VALUE marks
	 * a long press already handled.
	 */
	private long touchStart;
	/**
	 * Holds list positions, not message ids, which is why prepending messages has to shift every
	 * entry.
	 */
	private Set<Integer> checkedPositions; // Не очищаем при dataSetChanged
	/**
	 * A single params object shared by every image and button this adapter creates, so a margin
	 * change here affects all of them.
	 */
	private LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private View.OnTouchListener onViewTouchListener;
	/**
	 * Avatar bitmaps keyed by user id; it is filled on the UI thread once a background load
	 * finishes.
	 */
	private HashMap<Integer, Bitmap> avatars = new HashMap<Integer, Bitmap>();
	/**
	 * Item count at the last notifyDataSetChanged(boolean), used as the baseline for shifting
	 * selections.
	 */
	private int oldCount;
	/**
	 * Created on the thread that builds the adapter, so work posted here runs on that thread; this
	 * is how results from worker threads reach the views.
	 */
	private Handler handler;

	/**
	 * Child views made for messages, under keys such as mid + "PHOTO_IMG_" + index (for example
	 * "57PHOTO_IMG_0"). Because every suffix starts with letters, keys from different message ids
	 * cannot collide. Entries are reused so a rebind does not reload images.
	 */
	private Map<String, Tagged> taggedCache;
	/**
	 * One touch listener per row view, so a recycled row keeps the listener that is bound to its
	 * own holder.
	 */
	private Map<View, View.OnTouchListener> onTouchListenersCache;

	/**
	 * outListView must be non-null: the constructor installs the item click listener on it at
	 * once.
	 */
	public MessageDialogListAdapter(DialogActivity context, int textViewResourceId, List<ApiMessage> objects, ListView outListView) {
		super(context, textViewResourceId, objects);

		layoutParamsImage.setMargins(0, UtilsActions.getDip(2), 0, UtilsActions.getDip(5));
		layoutParamsText.setMargins(0, 0, 0, UtilsActions.getDip(5));
		taggedCache = new HashMap<String, Tagged>();
		onTouchListenersCache = new HashMap<View, View.OnTouchListener>();
		// Taken before any selection exists, so the first prepend shifts by the full number of new
		// items.
		oldCount = getCount();
		this.context = context;
		this.objects = objects;
		this.ourListView = outListView;
		handler = new Handler();
		checkedPositions = new HashSet<Integer>();

		// Ids -1 and -2 are never real item ids, since ArrayAdapter returns the position as the
		// id. They arrive only through performItemClick from viewOnTouchListener, so an ordinary
		// click with a non-negative id does nothing here.
		ourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				if (l == -1){

					// Toggles the position: a second tap on the same row removes it again.
					if (checkedPositions.contains(i)) {

						checkedPositions.remove(i);

					} else {

						checkedPositions.add(i);
					}

					// The activity receives the new count of checked rows, for example 2 after two
					// rows were tapped.
					context.setSelectedButton(checkedPositions.size());

				} else if (l == -2) {
					// Long press: vibrates for 30 ms, copies the raw body of the message at that
					// position and shows a toast. Any failure is logged and the press is otherwise
					// ignored.
					try {
						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(30);
						ClipboardManager cmanager = (ClipboardManager) context.getSystemService(DialogActivity.CLIPBOARD_SERVICE);
						cmanager.setText(objects.get(i).getBody());
						Toast.makeText(context, context.getResources().getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();

					} catch (Exception e) {
						Log.d("vkmdebug", "", e);
					}

				}
			}

		});
	}

	/**
	 * Only the set is emptied. Rows already on screen keep their highlighted look until they are
	 * bound again or reDraw runs.
	 */
	public void clearSelection() {

		checkedPositions.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A fresh row is inflated, its views are looked up once into a ViewHolder, and fonts and
		// line spacing are applied there.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.messages_dialog_list_element, null);
			holder = new ViewHolder();
			holder.inBody = (TextView) v.findViewById(R.id.messages_dialog_list_in_text);
			holder.outBody = (TextView) v.findViewById(R.id.messages_dialog_list_out_text);
			holder.inBodyActive = (TextView) v.findViewById(R.id.messages_dialog_list_in_text_active);
			holder.outBodyActive = (TextView) v.findViewById(R.id.messages_dialog_list_text_out_text_active);
			holder.in = (LinearLayout) v.findViewById(R.id.messages_dialog_list_in);
			holder.inActive = (LinearLayout) v.findViewById(R.id.messages_dialog_list_in_active);
			holder.out = (LinearLayout) v.findViewById(R.id.messages_dialog_list_out);
			holder.outActive = (LinearLayout) v.findViewById(R.id.messages_dialog_list_out_active);
			holder.inTime = (TextView) v.findViewById(R.id.messages_dialog_timestamp_in);
			holder.outTime = (TextView) v.findViewById(R.id.messages_dialog_timestamp_out);
			holder.element = (FrameLayout) v.findViewById(R.id.messages_dialog_list_element);
			holder.sentIndicator = (ImageView) v.findViewById(R.id.messages_dialog_sent_indicator);
			holder.inContent = (LinearLayout) v.findViewById(R.id.messages_dialog_list_in_content);
			holder.inActiveContent = (LinearLayout) v.findViewById(R.id.messages_dialog_list_in_active_content);
			holder.outContent = (LinearLayout) v.findViewById(R.id.messages_dialog_list_out_content);
			holder.outActiveContent = (LinearLayout) v.findViewById(R.id.messages_dialog_list_out_active_content);
			holder.ava = (ImageView) v.findViewById(R.id.dialog_friend_ava);


			holder.inTime.setTypeface(Globals.getHelvetica());
			holder.outTime.setTypeface(Globals.getHelvetica());

            holder.inBody.setTypeface(Globals.getHelvetica());
            holder.inBodyActive.setTypeface(Globals.getHelvetica());
            holder.outBody.setTypeface(Globals.getHelvetica());
            holder.outBodyActive.setTypeface(Globals.getHelvetica());

			// Every bubble and timestamp starts hidden; the code below reveals the one that
			// matches the message.
			holder.in.setVisibility(View.GONE);
			holder.out.setVisibility(View.GONE);
			holder.inActive.setVisibility(View.GONE);
			holder.outActive.setVisibility(View.GONE);

			holder.inTime.setVisibility(View.GONE);
			holder.outTime.setVisibility(View.GONE);

			holder.inBody.setLineSpacing(0, 1.1f);
			holder.inBodyActive.setLineSpacing(0, 1.1f);
			holder.outBody.setLineSpacing(0, 1.1f);
			holder.outBodyActive.setLineSpacing(0, 1.1f);

			v.setTag(holder);

		} else {

			// A recycled row may still show the previous message's bubble, indicator or avatar, so
			// all of them are hidden first. The whole element stays hidden until binding completes
			// at the end.
			holder = (ViewHolder) v.getTag();

			holder.element.setVisibility(View.GONE);
			holder.in.setVisibility(View.GONE);
			holder.out.setVisibility(View.GONE);
			holder.inActive.setVisibility(View.GONE);
			holder.outActive.setVisibility(View.GONE);
			holder.inTime.setVisibility(View.GONE);
			holder.outTime.setVisibility(View.GONE);
			holder.sentIndicator.setVisibility(View.GONE);
			holder.ava.setVisibility(View.GONE);

            holder.inBody.setLineSpacing(0, 1.1f);
            holder.inBodyActive.setLineSpacing(0, 1.1f);
            holder.outBody.setLineSpacing(0, 1.1f);
            holder.outBodyActive.setLineSpacing(0, 1.1f);
		}

		// For a null item the row is returned with its element hidden.
		final ApiMessage it = objects.get(position);
		if (it != null) {
            // The avatar view is tagged with the sender id, so a late avatar load can tell whether
            // the row still shows that sender.
            holder.ava.setTag(it.getUid());
            // Avatars appear only for incoming messages in a group chat (a non-zero chat id).
            // Loaded bitmaps are reused from the avatars map.
            if (it.getChatId() != 0 && it.getOut() == 0) {
                Bitmap tmp = avatars.get(it.getUid());
                if (tmp == null) {
                    final ViewHolder mHolder = holder;
                    // The bitmap is loaded by a worker task, then kept in avatars and set on the UI
                    // thread while the row still shows this author. Any exception, such as a missing
                    // user, is swallowed and leaves the avatar hidden.
                    ListTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Bitmap ava = LazyLoad.getUserPic(context.users.get(it.getUid()).getPhoto());
                                handler.post(new Runnable() {
                                    public void run() {
                                        avatars.put(it.getUid(), ava);
                                        if (!mHolder.ava.getTag().equals(it.getUid()))
                                            return; // the row shows another author's message now
                                        mHolder.ava.setImageBitmap(ava);
                                        mHolder.ava.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (Exception e) {}
                        }
                    });
                } else {
                    holder.ava.setImageBitmap(tmp);
                    holder.ava.setVisibility(View.VISIBLE);
                }
            }

            // First pass: drops children left in the four content layouts by the message this row
            // showed before.
            clearLayout(holder.inContent, it.getMid());
            clearLayout(holder.inActiveContent, it.getMid());
            clearLayout(holder.outContent, it.getMid());
            clearLayout(holder.outActiveContent, it.getMid());

            // The listener is looked up by the row view itself, so each recycled row gets one
            // listener that holds its own holder.
            View.OnTouchListener onTouch;
            onTouch = onTouchListenersCache.get(v);
            if (onTouch == null) {
                onTouch = new viewOnTouchListener(v, holder);
                onTouchListenersCache.put(v, onTouch);
            }
            v.setOnTouchListener(onTouch);

            // If a body contains "http", the four body TextViews get no row listener. Touches on
            // them then stay with the TextViews and do not drive highlight, selection or
            // long-press copy.
            if (!it.getBody().contains("http")) {
                holder.inBody.setOnTouchListener(onTouch);
                holder.inBodyActive.setOnTouchListener(onTouch);
                holder.outBody.setOnTouchListener(onTouch);
                holder.outBodyActive.setOnTouchListener(onTouch);
            } else {
                holder.inBody.setOnTouchListener(null);
                holder.inBodyActive.setOnTouchListener(null);
                holder.outBody.setOnTouchListener(null);
                holder.outBodyActive.setOnTouchListener(null);
            }

            // A non-null attachments array counts as content even when it is empty, so the content
            // layouts stay visible in that case.
            if (it.getGeo() == null && it.getAttachments() == null && it.getFwdMessages() == null) { // Прячем лэйаут, если ничего вообще нет.
                holder.inContent.setVisibility(View.GONE);
                holder.inActiveContent.setVisibility(View.GONE);
                holder.outContent.setVisibility(View.GONE);
                holder.outActiveContent.setVisibility(View.GONE);

            } else {
                holder.inContent.setVisibility(View.VISIBLE);
                holder.inActiveContent.setVisibility(View.VISIBLE);
                holder.outContent.setVisibility(View.VISIBLE);
                holder.outActiveContent.setVisibility(View.VISIBLE);
            }

			// Each bind of an unread incoming message starts a new thread to mark it read, for as
			// long as its read state stays 0.
			if (it.getOut() == 0 && it.getReadState() == 0) { // Если сообщение входящее и не прочитано

				new Thread(new Runnable() {
					public void run() {

						ControllerDialogs.markAsRead(it);
					}
				}).start();
			}

			// Kept so the touch listener, which outlives this bind, clicks the position this row
			// now shows.
			holder.position = position;

			final boolean isChecked = checkedPositions.contains(position);

			final ViewHolder mHolder = holder;  // Для работы в потоке

			// Resetting the gesture state here clears any press that was in progress before a
			// rebind, for example one from reDraw.
			touchStart = -1;
			alreadyChanged = false;

			// Times show as hours and minutes on a 24-hour clock.
			DateFormat format = new SimpleDateFormat("HH:mm");
			// The date is in seconds. The 1000L multiplier forces long arithmetic, so
			// 1,400,000,000 becomes 1,400,000,000,000 ms without int overflow.
			String timestamp = format.format(new Date(it.getDate() * 1000L));

			// Unread messages get a tinted background and darker timestamps; read ones get a
			// transparent background.
			if (it.getReadState() == 0) {

				mHolder.element.setBackgroundColor(Color.parseColor("#c1ccd7"));
				mHolder.outTime.setTextColor(Color.parseColor("#778899"));
				mHolder.inTime.setTextColor(Color.parseColor("#778899"));

			} else {

				mHolder.element.setBackgroundColor(Color.parseColor("#00000000"));
				mHolder.outTime.setTextColor(Color.parseColor("#8f9eac"));
				mHolder.inTime.setTextColor(Color.parseColor("#8f9eac"));

			}


			// Attachments are split by type string; any type other than these four is ignored, and
			// null entries are skipped.
			final List<ApiAttachment> photo = new ArrayList<ApiAttachment>();
			final List<ApiAttachment> video = new ArrayList<ApiAttachment>();
			final List<ApiAttachment> audio = new ArrayList<ApiAttachment>();
			final List<ApiAttachment> doc = new ArrayList<ApiAttachment>();

			if (it.getAttachments() != null) {

				for (ApiAttachment i : it.getAttachments()) {

					if (i != null) {

						if (i.getType().equals("photo")) {

							photo.add(i);

						} else if (i.getType().equals("video")) {

							video.add(i);

						} else if (i.getType().equals("audio")) {

							audio.add(i);

						} else if (i.getType().equals("doc")) {

							doc.add(i);

						}
					}
				}
			}

			// Only out == 1 is treated as outgoing; any other value renders as incoming.
			if (it.getOut() == 1) {

				mHolder.outTime.setVisibility(View.VISIBLE);
				mHolder.outTime.setText(timestamp);

				// When the prepared body is empty, both body views are hidden and the content gets
				// 7 dip of top padding instead of 0.
				if (UtilsActions.prepareMessageBody(it.getBody()).length() > 0) { // Если есть текст сообщения

					mHolder.outBody.setVisibility(View.VISIBLE);
					mHolder.outBodyActive.setVisibility(View.VISIBLE);
					mHolder.outBodyActive.setText(UtilsActions.prepareMessageBody(it.getBody()));
					mHolder.outBody.setText(UtilsActions.prepareMessageBody(it.getBody()));
					mHolder.outContent.setPadding(0, UtilsActions.getDip(0), 0, UtilsActions.getDip(2));
					mHolder.outActiveContent.setPadding(0, UtilsActions.getDip(0), 0, UtilsActions.getDip(2));


				} else { // Если текста нет

					mHolder.outBody.setVisibility(View.GONE);
					mHolder.outBodyActive.setVisibility(View.GONE);
					mHolder.outContent.setPadding(0, UtilsActions.getDip(7), 0, UtilsActions.getDip(2));
					mHolder.outActiveContent.setPadding(0, UtilsActions.getDip(7), 0, UtilsActions.getDip(2));
				}

				// A checked row shows the active variant, so a selection survives scrolling and
				// recycling.
				if (isChecked) {

					mHolder.outActive.setVisibility(View.VISIBLE);

				} else {

					mHolder.out.setVisibility(View.VISIBLE);
				}

				// Sent state 2 shows the loader drawable and 1 shows the sent mark. Any other
				// state clears the drawable and uses INVISIBLE, so the indicator keeps its space.
				if (it.getSentState() == 2) {

					mHolder.sentIndicator.setBackgroundResource(R.drawable.loader_grey);
					mHolder.sentIndicator.setVisibility(View.VISIBLE);

				} else if (it.getSentState() == 1) {

					mHolder.sentIndicator.setBackgroundResource(R.drawable.sent);
					mHolder.sentIndicator.setVisibility(View.VISIBLE);

				} else {

					mHolder.sentIndicator.setBackgroundDrawable(null);
					mHolder.sentIndicator.setVisibility(View.INVISIBLE);

				}

				// 100 ms later the indicator's background is started as an animation. When it is
				// not an AnimationDrawable, or there is none, the cast or call throws and is
				// ignored.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							((AnimationDrawable) mHolder.sentIndicator.getBackground()).start();
						} catch (Exception e) {

						}
					}

				} , 100);

				// Content is appended in this order, which is the order it appears in the bubble:
				// geo, photos, videos, docs, audio, then forwarded messages.
				if (it.getGeo() != null) {

					addGeo(holder.outContent, holder.outActiveContent, it);

				}

				if (it.getAttachments() != null) {

					if (photo.size() > 0) {

						addPhoto(holder.outContent, holder.outActiveContent, it, photo);
					}

					if (video.size() > 0) {

						addVideo(holder.outContent, holder.outActiveContent, it, video);
					}

					if (doc.size() > 0) {

						addDoc(holder.outContent, holder.outActiveContent, it, doc);
					}

					if (audio.size() > 0) {

						addAudio(holder.outContent, holder.outActiveContent, it, audio);
					}

				}

				// An empty forwarded array adds nothing, even though it made the content layouts
				// visible above.
				if (it.getFwdMessages() != null && it.getFwdMessages().length > 0) {

					addFwdMessages(holder.outContent, holder.outActiveContent, it);
				}

			} else { //in

				// Mirrors the outgoing branch, without the sent indicator.
				mHolder.inTime.setVisibility(View.VISIBLE);
				mHolder.inTime.setText(timestamp);

				if (UtilsActions.prepareMessageBody(it.getBody()).length() > 0) { // Если есть текст сообщения

					mHolder.inBody.setVisibility(View.VISIBLE);
					mHolder.inBodyActive.setVisibility(View.VISIBLE);
					mHolder.inBodyActive.setText(UtilsActions.prepareMessageBody(it.getBody()));
					mHolder.inBody.setText(UtilsActions.prepareMessageBody(it.getBody()));
					mHolder.inContent.setPadding(0, UtilsActions.getDip(0), 0, UtilsActions.getDip(2));
					mHolder.inActiveContent.setPadding(0, UtilsActions.getDip(0), 0, UtilsActions.getDip(2));

				} else { // Если текста нет

					mHolder.inBody.setVisibility(View.GONE);
					mHolder.inBodyActive.setVisibility(View.GONE);
					mHolder.inContent.setPadding(0, UtilsActions.getDip(7), 0, UtilsActions.getDip(2));
					mHolder.inActiveContent.setPadding(0, UtilsActions.getDip(7), 0, UtilsActions.getDip(2));
				}

				if (isChecked) {

					mHolder.inActive.setVisibility(View.VISIBLE);

				} else {

					mHolder.in.setVisibility(View.VISIBLE);
				}

				if (it.getGeo() != null) {

					addGeo(holder.inContent, holder.inActiveContent, it);
				}

				if (it.getAttachments() != null) {

					if (photo.size() > 0) {

						addPhoto(holder.inContent, holder.inActiveContent, it, photo);
					}

					if (video.size() > 0) {

						addVideo(holder.inContent, holder.inActiveContent, it, video);
					}

					if (doc.size() > 0) {

						addDoc(holder.inContent, holder.inActiveContent, it, doc);
					}

					if (audio.size() > 0) {

						addAudio(holder.inContent, holder.inActiveContent, it, audio);
					}

				}

				if (it.getFwdMessages() != null && it.getFwdMessages().length > 0) {

					addFwdMessages(holder.inContent, holder.inActiveContent, it);
				}

			}

			// Убирает элементы других сообщений
			clearLayout(holder.inContent, it.getMid());
			clearLayout(holder.inActiveContent, it.getMid());
			clearLayout(holder.outContent, it.getMid());
			clearLayout(holder.outActiveContent, it.getMid());

			// The element is shown only after all content is bound, so a half-filled row is never
			// visible.
			holder.element.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * Adds a header such as "3 " plus the fwd_many1 string, then one FwdMessage block per
	 * forwarded message, to both variants. Each piece is cached by message id and index, so the
	 * header text is set only when it is first created.
	 */
	private void addFwdMessages(LinearLayout layout, LinearLayout layoutActive, ApiMessage it) {

		ApiMessage[] fwd = it.getFwdMessages();

		TextViewTagged textViewTagged;
		textViewTagged = (TextViewTagged) taggedCache.get(it.getMid() + "FWD_TEXT");
		if (textViewTagged == null) {
			textViewTagged = createFwdMessageTextView(it.getMid(), false);
			textViewTagged.setText(fwd.length + " " + getFwdMessageString(fwd.length));
			taggedCache.put(it.getMid() + "FWD_TEXT", textViewTagged);
		}

		TextViewTagged textViewActive;
		textViewActive = (TextViewTagged) taggedCache.get(it.getMid() + "FWD_TEXT_ACTIVE");
		if (textViewActive == null) {
			textViewActive = createFwdMessageTextView(it.getMid(), true);
			textViewActive.setText(fwd.length + " " + getFwdMessageString(fwd.length));
			taggedCache.put(it.getMid() + "FWD_TEXT_ACTIVE", textViewActive);
		}

		addView(layout, textViewTagged);
		addView(layoutActive, textViewActive);

		// Starts at -1 so that the first forwarded message gets index 0 in its cache key.
		int number = -1;
		for (final ApiMessage aa : fwd) {

			number ++;

			FwdMessage fm;
			fm = (FwdMessage) taggedCache.get(it.getMid() + "FWD_MESSAGE" + number);
			if (fm == null) {
				fm = new FwdMessage(context, aa);
				fm.setMid(it.getMid());
				taggedCache.put(it.getMid() + "FWD_MESSAGE" + number, fm);
			}
			addView(layout, fm.getLayout());
			addView(layoutActive, fm.getLayoutActive());
		}
	}

	/**
	 * fromCache stays true only if all four geo views came from the cache. If any one is new, the
	 * place name and map image are requested again for both variants.
	 */
	private void addGeo(LinearLayout layout, LinearLayout layoutActive, final ApiMessage it) {

		ImageViewTagged imageView;
		boolean fromCache = true;
		imageView = (ImageViewTagged) taggedCache.get(it.getMid() + "GEO_IMG");
		if (imageView == null) {
			fromCache = false;
			imageView = createTaggedImageView(it.getMid());
			taggedCache.put(it.getMid() + "GEO_IMG", imageView);
		}

		ImageViewTagged imageViewActive;
		imageViewActive = (ImageViewTagged) taggedCache.get(it.getMid() + "GEO_IMG_ACTIVE");
		if (imageViewActive == null) {
			fromCache = false;
			imageViewActive = createTaggedImageView(it.getMid());
			taggedCache.put(it.getMid() + "GEO_IMG_ACTIVE", imageViewActive);
		}



		// Click listeners are set again on every bind; the new one replaces the previous one on
		// the same cached view.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The geo URI with a 0,0 center and a latitude,longitude query hands the point to
				// whatever app handles ACTION_VIEW for it.
				String coordinates = "geo:0,0?q=" + it.getGeo().getLatitude() + "," + it.getGeo().getLongitude() ;
				Uri latLng = Uri.parse(coordinates);
				Intent intent = new Intent(Intent.ACTION_VIEW, latLng);
				context.startActivity(intent);

			}

		});

		imageViewActive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String coordinates = "geo:0,0?q=" + it.getGeo().getLatitude() + "," + it.getGeo().getLongitude() ;
				Uri latLng = Uri.parse(coordinates);
				Intent intent = new Intent(Intent.ACTION_VIEW, latLng);
				context.startActivity(intent);

			}

		});


		TextViewTagged textViewTagged;
		textViewTagged = (TextViewTagged) taggedCache.get(it.getMid() + "GEO_TEXT");
		if (textViewTagged == null) {
			fromCache = false;
			textViewTagged = createTaggedTextView(it.getMid(), false);
			taggedCache.put(it.getMid() + "GEO_TEXT", textViewTagged);
		}

		TextViewTagged textViewActive;
		textViewActive = (TextViewTagged) taggedCache.get(it.getMid() + "GEO_TEXT_ACTIVE");
		if (textViewActive == null) {
			fromCache = false;
			textViewActive = createTaggedTextView(it.getMid(), true);
			taggedCache.put(it.getMid() + "GEO_TEXT_ACTIVE", textViewActive);
		}



		// The static map URL asks for a 300x300 image at zoom 14 centered on the message's
		// coordinates.
		if (!fromCache) {
			String url = "http://maps.google.com/maps/api/staticmap?center=" + it.getGeo().getLatitude() + "," + it.getGeo().getLongitude() + "&zoom=14&size=300x300&sensor=false";
			// Устанавливаем название места.
			LazyLoad.setLocationName(handler, it, textViewTagged, textViewActive);
			// Устанавливаем изображение карты.
			LazyLoad.set(url, handler, 273, null, imageView, imageViewActive);

		}

		// The map image goes above the place-name text in both variants.
		addView(layout, imageView);
		addView(layoutActive, imageViewActive);

		addView(layout, textViewTagged);
		addView(layoutActive, textViewActive);
	}

	/**
	 * Each photo gets a normal and an active image view under its index. The source is loaded into
	 * both only when either one had to be created.
	 */
	private void addPhoto(LinearLayout layout, LinearLayout layoutActive, final ApiMessage it, final List<ApiAttachment> photo) {

		int number = -1;
		for (final ApiAttachment i : photo) {

			number ++;

			ImageViewTagged imageView;
			boolean fromCache = true;
			imageView = (ImageViewTagged) taggedCache.get(it.getMid() + "PHOTO_IMG_" + number);
			if (imageView == null) {
				fromCache = false;
				imageView = createTaggedImageView(it.getMid());
				taggedCache.put(it.getMid() + "PHOTO_IMG_" + number, imageView);
			}

			ImageViewTagged imageViewActive;
			imageViewActive = (ImageViewTagged) taggedCache.get(it.getMid() + "PHOTO_IMG_ACTIVE_" + number);
			if (imageViewActive == null) {
				fromCache = false;
				imageViewActive = createTaggedImageView(it.getMid());
				taggedCache.put(it.getMid() + "PHOTO_IMG_ACTIVE_" + number, imageViewActive);
			}

			if (!fromCache) {
				LazyLoad.set(i.getPhotoObject().getSrc(), handler, 819, i,  imageView, imageViewActive);
			}

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, VkGallery.class);
					// The gallery receives every photo of this message as JSON, plus the big
					// source of the tapped photo to start from.
					intent.putExtra("json", Globals.gson.toJson(photo.toArray(new ApiPhoto[0])));
					intent.putExtra("startSrcBig", i.getPhotoObject().getSrcBig());
					context.startActivity(intent);
				}

			});

			imageViewActive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, VkGallery.class);
					intent.putExtra("json", Globals.gson.toJson(photo.toArray(new ApiPhoto[0])));
					intent.putExtra("startSrcBig", i.getPhotoObject().getSrcBig());
					context.startActivity(intent);
				}

			});

			addView(layout, imageView);
			addView(layoutActive, imageViewActive);
		}

		TextViewTagged textViewTagged;
		textViewTagged = (TextViewTagged) taggedCache.get(it.getMid() + "IMG_TEXT");
		if (textViewTagged == null) {
			textViewTagged = createTaggedTextView(it.getMid(), false);
			// The count prefix appears only above one: 1 photo gives just the single form, 3 gives
			// "3 " plus many1, and 5 gives "5 " plus many2.
			textViewTagged.setText((photo.size() > 1 ? photo.size() + " " : "") + getPhotoString(photo.size()));
			taggedCache.put(it.getMid() + "IMG_TEXT", textViewTagged);
		}

		TextViewTagged textViewActive;
		textViewActive = (TextViewTagged) taggedCache.get(it.getMid() + "IMG_TEXT_ACTIVE");
		if (textViewActive == null) {
			textViewActive = createTaggedTextView(it.getMid(), true);
			textViewActive.setText((photo.size() > 1 ? photo.size() + " " : "") + getPhotoString(photo.size()));
			taggedCache.put(it.getMid() + "IMG_TEXT_ACTIVE", textViewActive);
		}

		addView(layout, textViewTagged);
		addView(layoutActive, textViewActive);
	}

	/**
	 * Videos without file links are collected as "owner_vid" pairs joined by commas. For example,
	 * owner 5 with vids 7 and 9 gives "5_7,5_9".
	 */
	private void addVideo(LinearLayout layout, LinearLayout layoutActive, final ApiMessage it, final List<ApiAttachment> video) {

		int number = -1;
		final StringBuilder sb = new StringBuilder();

		for (final ApiAttachment i : video) {

			if (i.getVideoObject().getFiles() == null) { // У видео нет ссылок на файлы

				sb.append(i.getVideoObject().getOwnerId()).append("_").append(i.getVideoObject().getVid()).append(",");

			}
		}

		if (sb.length() > 0) { // Если есть видео без файлов, запрашиваем их
			// Removes the single trailing comma left by the loop.
			sb.replace(sb.length() - 1, sb.length(), ""); // Удаляет запятую в конце

			// The fetch runs off the UI thread. Matches by vid write the files into the message's
			// attachments, which are then stored again, and into the video list used here. The tap
			// handlers read the files at tap time, so they see the links once the fetch has
			// finished.
			new Thread(new Runnable() {
				public void run() {

					List<ApiVideo> tmp = ControllerAttachments.getVideos(sb.toString());
					for (ApiAttachment i : it.getAttachments()) {
						if (i.getType().equals("video")) {
							for (ApiVideo j : tmp) {
								if (j.getVideoObject().getVid() == i.getVideoObject().getVid()) {
									i.getVideoObject().refreshFiles(j.getVideoObject().getFiles()); // Меняет файлы видео
									Globals.dbAccessManager.refreshMessage(it);
									break;
								}
							}
						}
					}
					for (ApiAttachment i : video) {
						for (ApiVideo j : tmp) {
							if (i.getVideoObject().getVid() == j.getVideoObject().getVid()) {
								i.getVideoObject().setFiles(j.getVideoObject().getFiles()); // Меняет файлы видео
								break;
							}
						}
					}

				}

			}).start();

		}

		// Thumbnails are cached and loaded the same way as photos, keyed by video index.
		for (final ApiAttachment i : video) {

			number ++;

			ImageViewTagged imageView;
			boolean fromCache = true;
			imageView = (ImageViewTagged) taggedCache.get(it.getMid() + "VIDEO_IMG_" + number);
			if (imageView == null) {
				fromCache = false;
				imageView = createTaggedImageView(it.getMid());
				taggedCache.put(it.getMid() + "VIDEO_IMG_" + number, imageView);
			}

			ImageViewTagged imageViewActive;
			imageViewActive = (ImageViewTagged) taggedCache.get(it.getMid() + "VIDEO_IMG_ACTIVE_" + number);
			if (imageViewActive == null) {
				fromCache = false;
				imageViewActive = createTaggedImageView(it.getMid());
				taggedCache.put(it.getMid() + "VIDEO_IMG_ACTIVE_" + number, imageViewActive);
			}

			if (!fromCache) {
				LazyLoad.set(i.getVideoObject().getImage(), handler, 546, i,  imageView, imageViewActive);
			}

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The files are used only when they are a LinkedHashMap, so a tap before they
					// arrive does nothing. An "external" entry is opened as a link. Otherwise each
					// entry goes to the player under the last three characters of its key, for
					// example "mp4_480" becomes the extra "480".
					if (i.getVideoObject().getFiles() instanceof LinkedHashMap) {

						LinkedHashMap tmp = ((LinkedHashMap) i.getVideoObject().getFiles());
						if (tmp.keySet().contains("external")) { // Внешнее видео открываем по ссылке
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) tmp.get("external"))));
						} else {
							Intent intent = new Intent(context, VideoPlayerActivity.class);
							for (Object key : tmp.keySet()) {
								intent.putExtra(((String) key).substring(((String) key).length() - 3, ((String) key).length()), (String) tmp.get(key));
							}
							context.startActivity(intent);
						}
					}
				}

			});

			imageViewActive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Same handling for the active variant.
					if (i.getVideoObject().getFiles() instanceof LinkedHashMap) {

						LinkedHashMap tmp = ((LinkedHashMap) i.getVideoObject().getFiles());
						if (tmp.keySet().contains("external")) {
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) tmp.get("external"))));
						} else {
							Intent intent = new Intent(context, VideoPlayerActivity.class);
							for (Object key : tmp.keySet()) {
								intent.putExtra(((String) key).substring(((String) key).length() - 3, ((String) key).length()), (String) tmp.get(key));
							}
							context.startActivity(intent);
						}
					}
				}

			});

			addView(layout, imageView);
			addView(layoutActive, imageViewActive);
		}

		TextViewTagged textViewTagged;
		textViewTagged = (TextViewTagged) taggedCache.get(it.getMid() + "VIDEO_TEXT");
		if (textViewTagged == null) {
			textViewTagged = createTaggedTextView(it.getMid(), false);
			// Label rule as for photos: the count prefix appears only for more than one video.
			textViewTagged.setText((video.size() > 1 ? video.size() + " " : "") + getVideoString(video.size()));
			taggedCache.put(it.getMid() + "VIDEO_TEXT", textViewTagged);
		}

		TextViewTagged textViewActive;
		textViewActive = (TextViewTagged) taggedCache.get(it.getMid() + "VIDEO_TEXT_ACTIVE");
		if (textViewActive == null) {
			textViewActive = createTaggedTextView(it.getMid(), true);
			textViewActive.setText((video.size() > 1 ? video.size() + " " : "") + getVideoString(video.size()));
			taggedCache.put(it.getMid() + "VIDEO_TEXT_ACTIVE", textViewActive);
		}

		addView(layout, textViewTagged);
		addView(layoutActive, textViewActive);
	}

	/**
	 * Only docs with a non-zero owner id get views. png and jpg docs show a thumbnail image; all
	 * others show a titled button.
	 */
	private void addDoc(LinearLayout layout, LinearLayout layoutActive, final ApiMessage it, List<ApiAttachment> doc) {

		int number = -1;
		for (final ApiAttachment i : doc) {
			if (i.getDocObject().getOwnerId() != 0) {

				// The index counts only the included docs, so cache keys stay consecutive when a
				// doc is skipped.
				number ++;

				boolean fromCache = true;

				boolean isGraphic;
				if (i.getDocObject().getExt().equals("png") || i.getDocObject().getExt().equals("jpg")) {
					isGraphic = true;
				} else {
					isGraphic = false;
				}


				Tagged view;
				// The cached view's type is fixed by the first bind: an image view for graphic
				// docs and a button for others, under the same key.
				view = taggedCache.get(it.getMid() + "DOC_IMG_" + number);
				if (view == null) {
					fromCache = false;
					if (isGraphic) {
						view = createTaggedImageView(it.getMid());
					} else {
						view = createTaggedButton(it.getMid());
					}
					taggedCache.put(it.getMid() + "DOC_IMG_" + number, view);
				}

				Tagged viewActive;
				viewActive = taggedCache.get(it.getMid() + "DOC_IMG_ACTIVE_" + number);
				if (viewActive == null) {
					fromCache = false;
					if (isGraphic) {
						viewActive = createTaggedImageView(it.getMid());
					} else {
						viewActive = createTaggedButton(it.getMid());
					}
					taggedCache.put(it.getMid() + "DOC_IMG_ACTIVE_" + number, viewActive);
				}

				// The thumbnail is loaded, or the title set, only when a view was newly created;
				// cached views keep what they already show.
				if (isGraphic && !fromCache) {
					LazyLoad.set(i.getDocObject().getThumb(), handler, 1092, i,  (ImageView) view, (ImageView) viewActive);
				}

				if (!isGraphic && !fromCache) {
					((Button) view).setText(i.getDocObject().getTitle());
					((Button) viewActive).setText(i.getDocObject().getTitle());
				}

				((View) view).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Taps open the doc's URL with ACTION_VIEW.
						String url = i.getDocObject().getUrl();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);

					}

				});

				((View) viewActive).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String url = i.getDocObject().getUrl();
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);

					}

				});

				addView(layout, (View) view);
				addView(layoutActive, (View) viewActive);

			}

		}


		// The label counts every doc in the list, including any skipped for a zero owner id.
		TextViewTagged textViewTagged;
		textViewTagged = (TextViewTagged) taggedCache.get(it.getMid() + "DOC_TEXT");
		if (textViewTagged == null) {
			textViewTagged = createTaggedTextView(it.getMid(), false);
			textViewTagged.setText((doc.size() > 1 ? doc.size() + " " : "") + getDocString(doc.size()));
			taggedCache.put(it.getMid() + "DOC_TEXT", textViewTagged);
		}

		TextViewTagged textViewActive;
		textViewActive = (TextViewTagged) taggedCache.get(it.getMid() + "DOC_TEXT_ACTIVE");
		if (textViewActive == null) {
			textViewActive = createTaggedTextView(it.getMid(), true);
			textViewActive.setText((doc.size() > 1 ? doc.size() + " " : "") + getDocString(doc.size()));
			taggedCache.put(it.getMid() + "DOC_TEXT_ACTIVE", textViewActive);
		}

		addView(layout, textViewTagged);
		addView(layoutActive, textViewActive);
	}

	/**
	 * Перед аудиоплеерами добавляется невидимая кнопка шириной 5000, задающая ширину лэйаута.
	 */
	private void addAudio(LinearLayout layout, LinearLayout layoutActive, final ApiMessage it, List<ApiAttachment> audio) {

		// The width spacer is cached per message for each variant and has a height of 0, so it
		// only widens the layout.
		ButtonTagged audioWidther;
		audioWidther = (ButtonTagged) taggedCache.get(it.getMid() + "AUDIO_WIDTH");
		if (audioWidther == null) {
			audioWidther = new ButtonTagged(context);
			audioWidther.setMid(it.getMid());
			audioWidther.setLayoutParams(new LinearLayout.LayoutParams(5000, 0));
			taggedCache.put(it.getMid() + "AUDIO_WIDTH", audioWidther);
		}

		ButtonTagged audioWidtherActive;
		audioWidtherActive = (ButtonTagged) taggedCache.get(it.getMid() + "AUDIO_WIDTH_ACTIVE");
		if (audioWidtherActive == null) {
			audioWidtherActive = new ButtonTagged(context);
			audioWidtherActive.setMid(it.getMid());
			audioWidtherActive.setLayoutParams(new LinearLayout.LayoutParams(5000, 0));
			taggedCache.put(it.getMid() + "AUDIO_WIDTH_ACTIVE", audioWidtherActive);
		}


		addView(layout, audioWidther);
		addView(layoutActive, audioWidtherActive);

		int number = -1;

		// Each audio gets an AudioPlayer cached by message id and index, whose two layouts go to
		// the two content layouts.
		for (final ApiAttachment i : audio) {

			number ++;

			AudioPlayer ap;
			ap = (AudioPlayer) taggedCache.get(it.getMid() + "AUDIO" + number);
			if (ap == null) {
				ap = new AudioPlayer(context, i);
				ap.setMid(it.getMid());
				taggedCache.put(it.getMid() + "AUDIO" + number, ap);
			}
			addView(layout, ap.getLayout());
			addView(layoutActive, ap.getLayoutActive());
		}

	}

	/**
	 * Removes children whose message id differs from mid. A child that is not a Tagged view throws
	 * on the cast, the exception is caught, and that child is kept.
	 */
	private void clearLayout(LinearLayout layout, int mid) {

		for (int i = 0; i < layout.getChildCount(); i++) {
			try {
				View tmp = layout.getChildAt(i);
				if (((Tagged) tmp).getMid() != mid) {

					layout.removeView(tmp);

				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Добавляет View с проверкой по mid
	 */
	private void addView(LinearLayout layout, View toAdd) {

		// A null layout is ignored. The view's own message id decides which other children are
		// cleared out.
		if (layout != null) {

			int mid = ((Tagged) toAdd).getMid();

			clearLayout(layout, mid); // Убираем вьюшки других сообщений

			// A cached view may still be attached to another row's layout, and a View can have
			// only one parent, so it is detached before being added here.
			if (toAdd.getParent() != null) {
				((LinearLayout) toAdd.getParent()).removeView(toAdd); // Убираем из прежнего родителя
			}

			clearLayout(layout, mid); // Убираем вьюшки других сообщений

			layout.addView(toAdd);
			toAdd.invalidate();
		}
	}

	/**
	 * Image views are 170 dip wide, at least 117 dip high and centered. They are not focusable, so
	 * a focusable child does not take row clicks away from the ListView.
	 */
	private ImageViewTagged createTaggedImageView(int mid) {

		ImageViewTagged imageView = new ImageViewTagged(context);
		imageView.setLayoutParams(layoutParamsImage);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setAdjustViewBounds(true);
		imageView.setMinimumHeight(UtilsActions.getDip(117));
		imageView.setMinimumWidth(UtilsActions.getDip(170));
		imageView.setMaxWidth(UtilsActions.getDip(170));
		imageView.setMid(mid);
		imageView.setFocusable(false);
		return imageView;
	}

	/**
	 * Doc buttons are a fixed 170 x 41 dip, with a single ellipsized title line and the doc icon
	 * on the left.
	 */
	private ButtonTagged createTaggedButton(int mid) {

		ButtonTagged button = new ButtonTagged(context);
		button.setLayoutParams(layoutParamsImage);
		button.setWidth(UtilsActions.getDip(170));
		button.setMinWidth(UtilsActions.getDip(170));
		button.setMaxWidth(UtilsActions.getDip(170));
		button.setHeight(UtilsActions.getDip(41));
		button.setMinHeight(UtilsActions.getDip(41));
		button.setMaxHeight(UtilsActions.getDip(41));
		button.setMid(mid);
		button.setTextColor(Color.WHITE);
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.doc_icon, 0, 0, 0);
		button.setCompoundDrawablePadding(UtilsActions.getDip(8));
		button.setPadding(UtilsActions.getDip(8), 0, UtilsActions.getDip(8), 0);
		button.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc));
		button.setFocusable(false);

		final Button mButton = button;

		// Swaps in the pressed background on down and the normal one on up or cancel.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch (View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					mButton.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc_pressed));

				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

					mButton.setBackgroundDrawable(Globals.drawableCache.get(R.drawable.doc));

				}
				// Returning false lets the button's own click handling run after the background
				// swap.
				return false;
			}
		});

		return button;
	}

	/**
	 * Active text uses a light color for the highlighted bubble and normal text a dark one; size
	 * 16, centered, single line.
	 */
	private TextViewTagged createTaggedTextView(int mid, boolean active) {

		TextViewTagged textViewTagged = new TextViewTagged(context);
		textViewTagged.setLayoutParams(layoutParamsText);
		textViewTagged.setMid(mid);
		textViewTagged.setTypeface(Globals.getHelvetica());
		textViewTagged.setTextColor(active ? Color.parseColor("#aed4e9") : Color.parseColor("#4d565f"));
		textViewTagged.setTextSize(16);
		textViewTagged.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTagged.setSingleLine(true);
		textViewTagged.setFocusable(false);
		return textViewTagged;
	}

	/**
	 * Forwarded-message headers take their own colors and a fixed width of 270 dip.
	 */
	private TextViewTagged createFwdMessageTextView(int mid, boolean active) {

		TextViewTagged tmp = createTaggedTextView(mid, active);
		tmp.setTextColor(active ? Color.parseColor("#e3f0ff") : Color.parseColor("#2d63a0"));
		tmp.setLayoutParams(new LinearLayout.LayoutParams(UtilsActions.getDip(270), LinearLayout.LayoutParams.WRAP_CONTENT));
		tmp.setFocusable(false);
		return tmp;
	}

	/**
	 * Перерисовывает видимые элементы списка
	 */
	public void reDraw() {

		// Rebinds the visible rows in place by passing each existing child to getView. The child
		// index is the position minus the first visible position: with positions 10 to 14 on
		// screen, children 0 to 4 are rebound.
		int firstVisible;
		int lastVisible;
		int dif;
		ListView list = ourListView;
		firstVisible = list.getFirstVisiblePosition();
		dif = firstVisible;
		// When the last visible position equals the item count, it is clamped to count - 1, so
		// getView is never asked for an index past the list.
		if (list.getLastVisiblePosition() == getCount()) { // Не выходим за последний элемент адаптера
			lastVisible = getCount() - 1;
		} else {
			lastVisible = list.getLastVisiblePosition();
		}
		for (int i = firstVisible; i <= lastVisible; i++) {
			int d = i - dif;
			// A failure on one row is ignored, and the remaining rows are still rebound.
			try{
				View view = list.getChildAt(d);
				list.getAdapter().getView(i, view, list);
			}catch(Exception e)
			{}
		}
	}

	/**
	 * Сдвигает отмеченные позиции на число элементов, добавленных в начало
	 */
	public void notifyDataSetChanged(boolean isBegin) {
		// When isBegin is true, every checked position moves by the growth in count. For example,
		// with a previous count of 20, checked {3}, and 15 messages prepended, the count is 35,
		// the difference is 15, and the set becomes {18}.
		super.notifyDataSetChanged();
		if (isBegin) {

			int diff = getCount() - oldCount;
			HashSet<Integer> tmp = new HashSet<Integer>();
			for (Integer i : checkedPositions) {
				tmp.add(i + diff);
			}
			checkedPositions = tmp;
		}
		// Every refresh moves the baseline, so items appended at the end are not shifted over.
		oldCount = getCount();
	}

	/**
	 * Fields are filled once per inflated row. The position field is rewritten on each bind and
	 * read by that row's touch listener.
	 */
	private static class ViewHolder {

		LinearLayout in;
		LinearLayout inActive;
		LinearLayout out;
		LinearLayout outActive;
		TextView inBody;
		TextView outBody;
		TextView inBodyActive;
		TextView outBodyActive;
		TextView inTime;
		TextView outTime;
		FrameLayout element;
		ImageView sentIndicator;
		LinearLayout inContent;
		LinearLayout inActiveContent;
		LinearLayout outContent;
		LinearLayout outActiveContent;
		int position;
		ImageView ava;

	}

	/**
	 * Меняет бэкграунд при удержании пальца на View, обрабатывает выбор и долгое нажатие
	 */
	private class viewOnTouchListener implements View.OnTouchListener {

		/**
		 * Fixed at creation. The listener is cached per row view, so this holder always belongs to
		 * the row it receives events from.
		 */
		private ViewHolder mHolder;
		private View mV;

		public viewOnTouchListener(View v, ViewHolder holder) {

			mHolder = holder;
			mV = v;

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// A press only records its start time; nothing changes visually yet.
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // Если нажато
				touchStart = System.currentTimeMillis();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE && System.currentTimeMillis() - touchStart > 90 && !alreadyChanged) {

				// After more than 90 ms of movement, whichever bubble is visible swaps to its
				// other variant once as press feedback. alreadyChanged blocks any further swaps in
				// this gesture.
				if (mHolder.out.getVisibility() == View.VISIBLE) {
					mHolder.outActive.setVisibility(View.VISIBLE);
					mHolder.out.setVisibility(View.GONE);
				} else if (mHolder.outActive.getVisibility() == View.VISIBLE) {
					mHolder.out.setVisibility(View.VISIBLE);
					mHolder.outActive.setVisibility(View.GONE);
				} else if (mHolder.in.getVisibility() == View.VISIBLE) {
					mHolder.inActive.setVisibility(View.VISIBLE);
					mHolder.in.setVisibility(View.GONE);
				} else if (mHolder.inActive.getVisibility() == View.VISIBLE) {
					mHolder.in.setVisibility(View.VISIBLE);
					mHolder.inActive.setVisibility(View.GONE);
				}

				alreadyChanged = true;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE && System.currentTimeMillis() - touchStart > 700) { // Долгое нажатие

				touchStart = Long.MAX_VALUE; // handled: nothing more happens until the finger lifts
				// Setting touchStart to Long.MAX_VALUE makes the elapsed time negative, so neither
				// move branch fires again in this gesture.
				alreadyChanged = false;
				// Id -2 makes the item click listener vibrate and copy this row's text.
				ourListView.performItemClick(mV, mHolder.position, -2);

			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) { // Вызываем при отмене нажатия в ListView

				// Rebinding from checkedPositions undoes the press-feedback swap when the ListView
				// takes over the gesture, for example on scroll.
				reDraw();

			} else if (event.getAction() == MotionEvent.ACTION_UP) { // Если отпущено

				// After a long press the lift only removes the highlight; else it toggles selection
				if (touchStart == Long.MAX_VALUE)
					reDraw();
				else
					ourListView.performItemClick(mV, mHolder.position, -1);
				// Cleared after every lift, so the next gesture starts fresh.
				touchStart = -1;
				alreadyChanged = false;

			}
			// Every event is consumed, so the row's own click handling never runs; selection and
			// copy happen only through the synthetic item clicks above.
			return true;
		}

	}

	private String getPhotoString(int n) {
		// The plural form is chosen from the last digit: 1 gives the single form, 2 to 4 give the
		// first plural, and the rest give the second. The teens 11 to 14 take the second.
		int one = n % 100 / 10 == 1 ? 0 : n % 10;
		// For example, 3 gives many1, 12 gives many2 (a teen), 21 gives single, and 0 gives many2.
		return one == 1 ? context.getResources().getString(R.string.photos_single) :
				one > 1 && one < 5 ? context.getResources().getString(R.string.photos_many1) :
						context.getResources().getString(R.string.photos_many2);
	}

	/**
	 * Uses the same last-digit rule to choose among the video strings.
	 */
	private String getVideoString(int n) {
		int one = n % 100 / 10 == 1 ? 0 : n % 10;
		return one == 1 ? context.getResources().getString(R.string.videos_single) :
				one > 1 && one < 5 ? context.getResources().getString(R.string.videos_many1) :
						context.getResources().getString(R.string.videos_many2);
	}

	/**
	 * Uses the same last-digit rule to choose among the doc strings.
	 */
	private String getDocString(int n) {
		int one = n % 100 / 10 == 1 ? 0 : n % 10;
		return one == 1 ? context.getResources().getString(R.string.docs_single) :
				one > 1 && one < 5 ? context.getResources().getString(R.string.docs_many1) :
						context.getResources().getString(R.string.docs_many2);
	}

	/**
	 * Uses the same last-digit rule to choose among the forwarded-message strings.
	 */
	private String getFwdMessageString(int n) {
		int one = n % 100 / 10 == 1 ? 0 : n % 10;
		return one == 1 ? context.getResources().getString(R.string.fwd_single) :
				one > 1 && one < 5 ? context.getResources().getString(R.string.fwd_many1) :
						context.getResources().getString(R.string.fwd_many2);
	}
}
