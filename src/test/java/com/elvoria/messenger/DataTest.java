package com.elvoria.messenger;

import static org.junit.Assert.assertEquals;

import com.elvoria.messenger.api.entity.ApiAttachment;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.util.DBAccessManager;
import com.elvoria.messenger.util.ExecuteApi;
import com.elvoria.messenger.util.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@Test
	public void executeDialogsDropTheCountAndGetTitlesAndPictures() {
		List<ApiMessage> dialogs = ExecuteApi.dialogs("{\"response\":[[2,"
				+ "{\"mid\":9,\"uid\":7,\"date\":1,\"read_state\":1,\"out\":0,\"title\":\" ... \",\"body\":\"hi\"},"
				+ "{\"mid\":8,\"uid\":7,\"date\":1,\"read_state\":1,\"out\":1,\"title\":\"Team\",\"body\":\"yo\","
				+ "\"chat_id\":3,\"chat_active\":\"7,9\",\"users_count\":3,\"admin_id\":7}],"
				+ "[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_medium_rec\":\"http://p/7\"}],"
				+ "[{\"uid\":7,\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"photo_medium_rec\":\"http://p/7\"},"
				+ "{\"uid\":9,\"first_name\":\"Bo\",\"last_name\":\"Ng\",\"photo_medium_rec\":\"http://p/9\"}]]}");
		assertEquals(2, dialogs.size());
		assertEquals("Ann Lee", dialogs.get(0).getRealTitle());
		assertEquals("http://p/7", dialogs.get(0).getImageUrls());
		assertEquals("Team", dialogs.get(1).getRealTitle());
		assertEquals("http://p/7,http://p/9", dialogs.get(1).getImageUrls());
	}

	@Test
	public void aDialogWithAttachmentsAndGeoSurvivesTheDatabase() {
		Globals.dbAccessManager = new DBAccessManager(RuntimeEnvironment.getApplication());
		ApiMessage dialog = Globals.gson.fromJson("{\"mid\":5,\"uid\":2,\"date\":10,\"read_state\":0,\"out\":0,"
				+ "\"title\":\" ... \",\"body\":\"all kinds\",\"attachments\":["
				+ "{\"type\":\"photo\",\"photo\":{\"pid\":1,\"owner_id\":2,\"src\":\"http://s/1\",\"src_big\":\"http://b/1\"}},"
				+ "{\"type\":\"video\",\"video\":{\"vid\":3,\"owner_id\":2,\"title\":\"Holiday\",\"image\":\"http://i/3\"}},"
				+ "{\"type\":\"audio\",\"audio\":{\"aid\":4,\"owner_id\":2,\"artist\":\"A\",\"title\":\"T\",\"url\":\"http://a/4\"}},"
				+ "{\"type\":\"doc\",\"doc\":{\"did\":6,\"owner_id\":2,\"title\":\"plan.txt\",\"ext\":\"txt\",\"url\":\"http://d/6\"}}],"
				+ "\"geo\":{\"type\":\"point\",\"coordinates\":\"59.9 30.3\",\"place_name\":\"Square\"}}", ApiMessage.class);
		dialog.setRealTitle("Boris Ivanov");
		dialog.setImageUrls("http://p/2");
		Globals.dbAccessManager.refreshDialogsTable(Collections.singletonList(dialog));

		ApiMessage back = Globals.dbAccessManager.getAllDialogsFromCache().get(0);
		ApiAttachment[] attachments = back.getAttachments();
		assertEquals(4, attachments.length);
		assertEquals("http://b/1", attachments[0].getPhotoObject().getSrcBig());
		assertEquals("Holiday", attachments[1].getVideoObject().getTitle());
		assertEquals("http://a/4", attachments[2].getAudioObject().getUrl());
		assertEquals("txt", attachments[3].getDocObject().getExt());
		assertEquals("photo video audio doc", attachments[0].getType() + " " + attachments[1].getType() + " "
				+ attachments[2].getType() + " " + attachments[3].getType());
		assertEquals(59.9, back.getGeo().getLatitude(), 0);
		assertEquals("Square", back.getGeo().getPlaceName());
		assertEquals("Boris Ivanov", back.getRealTitle());
		assertEquals("http://p/2", back.getImageUrls());
		assertEquals("all kinds", back.getBody());
	}
}
