package com.elvoria.messenger.util;

import com.elvoria.messenger.api.entity.ApiMessage;

import java.util.Collections;
import java.util.List;

public class ListData {
	/**
	 * Adds the loaded messages that are not shown yet and keeps the conversation oldest first.
	 */
	public static void addMessages(List<ApiMessage> shown, List<ApiMessage> loaded) {
		// The lock is the list object itself, so any other code reading or changing shown must
		// synchronize on the same object.
		synchronized (shown) { // the long-poll thread searches the shown list meanwhile
			// Whether a message is already shown is decided by ApiMessage.equals, so only what it
			// treats as equal is skipped.
			for (ApiMessage message : loaded)
				if (!shown.contains(message))
					shown.add(message);
			// ApiMessage sorts newest first, so its reverse order is oldest first
			Collections.sort(shown, Collections.<ApiMessage>reverseOrder());
		}
	}
}
