/*
 * Robolectric unit tests of the parsing, merging and storage helpers, fed literal JSON and built
 * entities, with no server. The dialogs response, long poll updates and JsonHandler cuts are
 * checked on hand-written payloads, and a dialog with every attachment kind and a geo point is
 * written to the database and read back. One test builds its own DBAccessManager on the
 * Robolectric application, so the database exists without starting any screen.
 */
package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.util.DBAccessManager;
import com.elvoria.messenger.util.ExecuteApi;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.JsonHandler;
import com.elvoria.messenger.util.ListData;
import com.elvoria.messenger.util.UtilsActions;
import com.elvoria.messenger.longpoll.LongpollAnswer;
import com.elvoria.messenger.longpoll.LongpollUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Test
	public void executeDialogsDropTheCountAndGetTitlesAndPictures() {
		// Three arrays: the dialogs with a leading count of 2, the profiles of one-to-one
		// partners, and the members of chats.
		List<ApiMessage> dialogs = ExecuteApi.dialogs("{\"response\":[[2,"
				+ "{\"mid\":9,\"uid\":7,\"date\":1,\"read_state\":1,\"out\":0,\"title\":\" ... \",\"body\":\"hi\"},"
				+ "{\"mid\":8,\"uid\":7,\"date\":1,\"read_state\":1,\"out\":1,\"title\":\"Team\",\"body\":\"yo\","
				+ "\"chat_id\":3,\"chat_active\":\"7,9\",\"users_count\":3,\"admin_id\":7}],"
				+ "[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_medium_rec\":\"http://p/7\"}],"
				+ "[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_medium_rec\":\"http://p/7\"},"
				+ "{\"uid\":9,\"first_name\":\"Bo\",\"last_name\":\"Ng\",\"photo_medium_rec\":\"http://p/9\"}]]}");
		assertEquals(2, dialogs.size());
		// The " ... " title of a one-to-one dialog is replaced by the partner's first and last
		// name.
		assertEquals("Ann Lee", dialogs.get(0).getRealTitle());
		assertEquals("http://p/7", dialogs.get(0).getImageUrls());
		assertEquals("Team", dialogs.get(1).getRealTitle());
		// A chat keeps its own title and joins its active members' photos, 7 then 9, with a comma.
		assertEquals("http://p/7,http://p/9", dialogs.get(1).getImageUrls());
	}

	@Test
	public void aDialogWithAttachmentsAndGeoSurvivesTheDatabase() {
		// Built on the Robolectric application so the test gets its own database.
		Globals.dbAccessManager = new DBAccessManager(RuntimeEnvironment.getApplication());
		ApiMessage dialog = Globals.gson.fromJson("{\"mid\":5,\"uid\":2,\"date\":10,\"read_state\":0,\"out\":0,"
				+ "\"title\":\" ... \",\"body\":\"all kinds\",\"attachments\":["
				+ "{\"type\":\"photo\",\"photo\":{\"pid\":1,\"owner_id\":2,\"src\":\"http://s/1\",\"src_big\":\"http://b/1\"}},"
				+ "{\"type\":\"video\",\"video\":{\"vid\":3,\"owner_id\":2,\"title\":\"Holiday\",\"image\":\"http://i/3\"}},"
				+ "{\"type\":\"audio\",\"audio\":{\"aid\":4,\"owner_id\":2,\"artist\":\"A\",\"title\":\"T\",\"url\":\"http://a/4\"}},"
				+ "{\"type\":\"doc\",\"doc\":{\"did\":6,\"owner_id\":2,\"title\":\"plan.txt\",\"ext\":\"txt\",\"url\":\"http://d/6\"}}],"
				+ "\"geo\":{\"type\":\"point\",\"coordinates\":\"59.9 30.3\",\"place_name\":\"Square\"}}", ApiMessage.class);
		// Title and image URLs are not in the JSON, so setting them here tests that they are
		// stored too.
		dialog.setRealTitle("Boris Ivanov");
		dialog.setImageUrls("http://p/2");
		Globals.dbAccessManager.refreshDialogsTable(Collections.singletonList(dialog));

		// Only one dialog was written, so it is the first read back.
		ApiMessage back = Globals.dbAccessManager.getAllDialogsFromCache().get(0);
		ApiAttachment[] attachments = back.getAttachments();
		assertEquals(4, attachments.length);
		assertEquals("http://b/1", attachments[0].getPhotoObject().getSrcBig());
		assertEquals("Holiday", attachments[1].getVideoObject().getTitle());
		assertEquals("http://a/4", attachments[2].getAudioObject().getUrl());
		assertEquals("txt", attachments[3].getDocObject().getExt());
		// The attachments come back in the order they were stored.
		assertEquals("photo video audio doc", attachments[0].getType() + " " + attachments[1].getType() + " "
				+ attachments[2].getType() + " " + attachments[3].getType());
		// The latitude is the first number of "59.9 30.3", compared exactly.
		assertEquals(59.9, back.getGeo().getLatitude(), 0);
		assertEquals("Square", back.getGeo().getPlaceName());
		assertEquals("Boris Ivanov", back.getRealTitle());
		assertEquals("http://p/2", back.getImageUrls());
		assertEquals("all kinds", back.getBody());
	}
	/**
	 * A message with only its mid set, enough for merging by mid.
	 */
	private static ApiMessage message(int mid) {
		ApiMessage message = new ApiMessage();
		message.setMid(mid);
		return message;
	}

	@Test
	public void addedMessagesKeepTheConversationOldestFirstWithoutDuplicates() {
		List<ApiMessage> shown = new ArrayList<ApiMessage>(Arrays.asList(message(3), message(4)));
		// Merging 5, 4, 2 into 3, 4 drops the second 4, puts 2 before and 5 after.
		ListData.addMessages(shown, Arrays.asList(message(5), message(4), message(2)));
		assertEquals("[2, 3, 4, 5]", mids(shown));
	}

	private static String mids(List<ApiMessage> list) {
		List<Integer> mids = new ArrayList<Integer>();
		for (ApiMessage m : list)
			mids.add(m.getMid());
		return mids.toString();
	}

	@Test
	public void messageBodiesGetLineBreaksAndDecodedEntities() {
		// A br tag becomes a newline and entities decode, the numeric &#33; giving "!".
		assertEquals("a\nb & \"c\" <d> !", UtilsActions.prepareMessageBody("a<br>b &amp; &quot;c&quot; &lt;d&gt; &#33;"));
		// Null gives an empty string, not an exception.
		assertEquals("", UtilsActions.prepareMessageBody(null));
	}

	@Test
	public void longPollUpdatesDecodeFlagsAndAttachments() {
		// Update codes: 4 is a new message, 3 a flag drop, 61 typing started; the first number
		// after each code is the mid or the uid.
		LongpollAnswer answer = LongpollAnswer.fromJson("{\"ts\":7,\"updates\":[[4,12,3,2,100,\" ... \",\"hi\"],"
				+ "[4,13,16385,2000000001,101,\"Trip\",\"yo\",{\"from\":\"3\"}],[3,12,1,2],[61,2,1],"
				+ "[4,14,1024,2,102,\" ... \",\"high flag only\"]]}");
		LongpollUpdate sent = LongpollAnswer.newMessageUpdate(answer.getUpdates()[0]);
		// Flags 3 is 1 + 2, so the first two flag bits are set.
		assertTrue(sent.getFlags()[0] && sent.getFlags()[1]);
		assertEquals(2, sent.getUid());
		assertFalse(sent.getAttachments());
		LongpollUpdate inChat = LongpollAnswer.newMessageUpdate(answer.getUpdates()[1]);
		// 16385 is 16384 + 1: bit 0 is set, bit 1 is not.
		assertTrue(inChat.getFlags()[0]);
		assertFalse(inChat.getFlags()[1]);
		assertTrue(inChat.getAttachments());
		// A chat message keeps its uid as given, here 2000000001.
		assertEquals(2000000001, inChat.getUid());
		// Flags 1 on a drop update sets only the first flag, for mid 12.
		LongpollUpdate read = LongpollAnswer.dropFlagsUpdate(answer.getUpdates()[2]);
		assertEquals(12, read.getMid());
		assertTrue(read.getFlags()[0]);
		assertEquals(2, LongpollAnswer.textEnterBegin(answer.getUpdates()[3]).getUid());
		assertEquals(7, answer.getTs());
		boolean[] highOnly = LongpollAnswer.newMessageUpdate(answer.getUpdates()[4]).getFlags();
		// 1024 is 2 to the 10th, so bits 0, 1 and 9 all stay clear.
		assertFalse(highOnly[0] || highOnly[1] || highOnly[9]);
	}
	@Test
	public void jsonHandlerCutsTheResponse() {
		// The leading count 2 is dropped from the response array.
		assertEquals("[{\"a\":1},{\"b\":2}]", JsonHandler.objectOfArrayToArray("{\"response\":[2,{\"a\":1},{\"b\":2}]}"));
		// With no leading count the array is returned as it is.
		assertEquals("[{\"a\":1}]", JsonHandler.objectOfArrayToArray("{\"response\":[{\"a\":1}]}"));
		assertEquals("{\"x\":1}", JsonHandler.objectToObject("{\"response\":{\"x\":1}}"));
		// An array answer with a leading number yields the object after it.
		assertEquals("{\"x\":2}", JsonHandler.objectToObject("{\"response\":[1,{\"x\":2}]}"));
		// Each inner array of the response comes back as its own JSON string.
		assertEquals(Arrays.asList("[null,5]", "[null,7]"),
				JsonHandler.objectOfArraysToListOfArrays("{\"response\":[[null,5],[null,7]]}"));
	}
}
