/*
 * Holds the credentials from a login (access token, expiry, user id and secret), all kept as
 * strings. fromJson parses a token response with org.json, and toJson writes the same four keys
 * back, so a stored account can be read again by fromJson. Both methods log failures and return
 * null instead of throwing.
 */
package com.elvoria.messenger.api.entity;

import android.util.Log;

import org.json.JSONObject;

public class ApiAccount {

    /**
     * These key names are shared by toJson and fromJson, so changing one changes both the stored
     * format and what a login response must contain.
     */
    private static final String accessTokenSerializedName = "access_token";
    private static final String expiresInSerializedName = "expires_in";
    private static final String userIdSerializedName = "user_id";
    private static final String secretSerializedName = "secret";

    private String accessToken;

    private String expiresIn;

    private String userId;

    private String secret;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiAccount that = (ApiAccount) o;

        // Each field is compared in a null-safe way, and two nulls count as equal.
        if (accessToken != null ? !accessToken.equals(that.accessToken) : that.accessToken != null) return false;
        if (expiresIn != null ? !expiresIn.equals(that.expiresIn) : that.expiresIn != null) return false;
        if (secret != null ? !secret.equals(that.secret) : that.secret != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;

        return true;
    }

    @Override
    public String toString() {
        return "ApiAccount{" +
                "accessToken='" + accessToken + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                ", userId='" + userId + '\'' +
                ", secret='" + secret + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Combines token, expiry and user id with the multiplier 31. secret is left out, which
        // still agrees with equals because equal accounts hash alike. All three fields must be
        // non-null here, or a NullPointerException is thrown.
        int result = accessToken.hashCode();
        result = 31 * result + expiresIn.hashCode();
        result = 31 * result + userId.hashCode();
        return result;
    }

    public ApiAccount() {

    }

    public ApiAccount(String accessToken, String expiresIn, String userId) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getUserId() {
        return userId;
    }

    public String toJson() {
        String ret_value = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put(accessTokenSerializedName, accessToken);
            obj.put(expiresInSerializedName, expiresIn);
            obj.put(userIdSerializedName, userId);
            // org.json's put removes the key when the value is null, so an account built without a
            // secret is written without the secret key.
            obj.put(secretSerializedName, secret);
            ret_value = obj.toString();
        } catch (Exception e) {
            Log.d("vkmdebug", "", e);
        }
        return ret_value;
    }

    public String getSecret() {
        return secret;
    }

    public ApiAccount(String accessToken, String expiresIn, String userId, String secret) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.userId = userId;
        this.secret = secret;
    }

    public static ApiAccount fromJson(String json) {
        ApiAccount ret_value = null;
        try {
            JSONObject obj = new JSONObject(json);
            ret_value = new ApiAccount();
            // get throws when a key is missing, and toString turns numeric values, such as an
            // expires_in of 0, into their decimal text.
            ret_value.accessToken = obj.get(accessTokenSerializedName).toString();
            ret_value.expiresIn = obj.get(expiresInSerializedName).toString();
            // secret is required as well, so a response or stored string that lacks it makes the
            // whole parse fail.
            ret_value.secret = obj.get(secretSerializedName).toString();
            ret_value.userId = obj.get(userIdSerializedName).toString();
        } catch (Exception e) {
            Log.d("vkmdebug", "", e);
            // A missing key or malformed input always gives null, never a half-filled account.
            ret_value = null;
        }
        return ret_value;
    }
}
