package com.elvoria.messenger.api.controllers;

import com.elvoria.messenger.api.entity.ApiAccount;
import com.elvoria.messenger.exceptions.AuthException;
import com.elvoria.messenger.exceptions.CaptchaNeededException;
import com.elvoria.messenger.util.Net;

import java.io.IOException;
import java.net.URLEncoder;

public class ControllerLogin {

    /**
     * Exchanges a username and password for an account token through the password grant; captcha
     * holds the "&captcha_sid=..&captcha_key=.." parameters of a retry, or "". Returns null when the
     * response body cannot be read as an account.
     */
    public static ApiAccount doLogin(String username, String password, String captcha) throws AuthException, IOException,
            CaptchaNeededException {
        // The username and password are URL-encoded so that characters such as '&' or '=' in a
        // password cannot split the query string; the captcha parameters come ready-made.
        String response = Net
                .request("https://oauth.vk.com/token/?grant_type=password&client_id=" +
                        URLEncoder.encode("YOUR_CLIENT_ID", "UTF-8") +
                        "&scope=notify,friends,photos,audio,video,messages,notifications,offline,docs,nohttps&client_secret=YOUR_CLIENT_SECRET&username=" +
                        URLEncoder.encode(username, "UTF-8") +
                        "&password=" +
                        URLEncoder.encode(password, "UTF-8") + captcha
                );

        // 1: captcha required, 2: authorization failed
        if (Net.errorCheck(response) == 1) {
            throw new CaptchaNeededException(response);
        } else if (Net.errorCheck(response) == 2) {
            throw new AuthException();
        }
        // Reached only when errorCheck reports neither a captcha nor an auth failure.
        ApiAccount account = ApiAccount.fromJson(response);
        return account;
    }
}
