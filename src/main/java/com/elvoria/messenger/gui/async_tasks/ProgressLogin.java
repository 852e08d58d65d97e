/*
 * Runs a login request off the UI thread behind a non-cancelable progress dialog and hands the
 * outcome to the LoginActivity. onPreExecute posts a runnable to the handler that builds and shows
 * the dialog. onPostExecute posts another runnable that dismisses it, after continueLogin returns.
 * Both runnables share the dialog field and go through the same handler, so the dismiss is queued
 * behind the show. Failures come back as an ApiAccount whose second constructor argument names the
 * case.
 */
package com.elvoria.messenger.gui.async_tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.elvoria.R;
import com.elvoria.messenger.api.controllers.ControllerLogin;
import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.exceptions.AuthException;
import com.elvoria.messenger.exceptions.CaptchaNeededException;
import com.elvoria.messenger.gui.activities.LoginActivity;

import java.io.IOException;

public class ProgressLogin extends AsyncTask<String, Void, ApiAccount> {
    private LoginActivity activity;
    private ProgressDialog dialog;
    private Handler handler;

    public ProgressLogin(LoginActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute () {
        handler.post(new Runnable() {
            public void run() {
                dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getResources().getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    @Override
    protected ApiAccount doInBackground(String... params) {
        ApiAccount account = null;
        // Fewer than two parameters skip the request, so continueLogin receives null.
        if (params.length > 1) {
            String login = params[0];
            String password = params[1];

            try {
                // The third parameter is optional; without it an empty string is passed.
                account = ControllerLogin.doLogin(login, password, params.length > 2 ? params[2] : "");
            } catch (AuthException e) {
                account = new ApiAccount("", "auth", "");
            } catch (IOException e) {
                account = new ApiAccount("", "net", "");
            } catch (CaptchaNeededException e) {
                // Only the captcha case carries data back: the captcha JSON goes in the first
                // argument.
                account = new ApiAccount(e.getCaptchaJson(), "captcha", "");
            }
        }
        return account;
    }

    @Override
    protected void onPostExecute(final ApiAccount success) {
        activity.continueLogin(success);
        try {
            handler.post(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            });
        } catch (Exception ex) {
            Log.d("vkmdebug", "", ex);
        }
    }
}
