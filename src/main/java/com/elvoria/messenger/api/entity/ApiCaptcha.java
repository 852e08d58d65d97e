package com.elvoria.messenger.api.entity;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;

/**
 * The server's request for a captcha: its id and the picture to show.
 */
public class ApiCaptcha {

    @SerializedName("captcha_sid")
    private String captchaSid;

    @SerializedName("captcha_img")
    private String captchaImg;

    /**
     * Parsed with the shared Globals.gson, so its attachment handler and Bitmap exclusion apply
     * here too.
     */
    public static ApiCaptcha fromJson(String json) {
        return Globals.gson.fromJson(json, ApiCaptcha.class);
    }

    public String getCaptchaSid() {
        return captchaSid;
    }

    public String getCaptchaImg() {
        return captchaImg;
    }
}
