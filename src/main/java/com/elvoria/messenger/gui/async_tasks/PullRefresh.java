/*
 * Refreshes the conversation list on a background thread by passing Globals.dialogs and the given
 * list to ControllerDialogs.updateDialogs, then calls pullRefreshCompleted on the activity from
 * the UI thread. An IOException is only logged, so the completion callback still fires after a
 * failed refresh.
 */
package com.elvoria.messenger.gui.async_tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.elvoria.messenger.api.controllers.ControllerDialogs;
import com.elvoria.messenger.api.entity.ApiMessage;
import com.elvoria.messenger.gui.activities.WorkActivity;
import com.elvoria.messenger.util.Globals;

import java.io.IOException;
import java.util.List;

public class PullRefresh extends AsyncTask<Void, Void, Void> {
    private WorkActivity activity;
    private boolean isAccValid = true;
    private List<ApiMessage> listDialogs;

    public PullRefresh(WorkActivity activity, List<ApiMessage> listDialogs) {
        this.activity = activity;
        this.listDialogs = listDialogs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ControllerDialogs.updateDialogs(Globals.dialogs, listDialogs);
        } catch (IOException e) {
            Log.d("vkmdebug", "", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.pullRefreshCompleted();
        super.onPostExecute(result);
    }
}
