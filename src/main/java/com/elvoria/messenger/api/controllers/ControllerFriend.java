/*
 * Fetches a friend list through the friends.get API method, in three overloads that differ only in
 * which paging and ordering parameters they add. Each one builds a parameter map and turns it into
 * a request with ApiRequestHelper.buildApiRequest. It sends that request with Net.request, cuts
 * the response down to its JSON array with convertJsonToArray, and lets the shared Globals.gson
 * map the array onto ApiUser objects. Exceptions from the network call and the helpers reach the
 * caller unchanged.
 */
package com.elvoria.messenger.api.controllers;

import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.exceptions.AuthException;
import com.elvoria.messenger.exceptions.CaptchaNeededException;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Net;

import java.io.IOException;
import java.util.HashMap;

public class ControllerFriend {

    public static ApiUser[] getFriends() throws IOException, CaptchaNeededException, AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The three photo fields are requested so that each returned ApiUser carries its photo
        // URLs.
        params.put("fields", "photo,photo_medium,photo_big");
        String request = Net
                .request(ApiRequestHelper.buildApiRequest("friends.get", params));
        String json = ApiRequestHelper.convertJsonToArray(request);
        ApiUser[] retValue = Globals.gson.fromJson(json, ApiUser[].class);
        return retValue;
    }

    public static ApiUser[] getFriends(int count, int offset) throws IOException, CaptchaNeededException, AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fields", "photo,photo_medium,photo_big");
        // No range check is made here; count and offset go out as decimal strings, so count 20
        // becomes "20", and the server decides what they mean.
        params.put("count", String.valueOf(count));
        params.put("offset", String.valueOf(offset));

        String request = Net
                .request(ApiRequestHelper.buildApiRequest("friends.get", params));
        String json = ApiRequestHelper.convertJsonToArray(request);
        ApiUser[] retValue = Globals.gson.fromJson(json, ApiUser[].class);
        return retValue;
    }

    public static ApiUser[] getFriends(String order, int count, int offset) throws IOException, CaptchaNeededException,
            AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fields", "photo,photo_medium,photo_big");
        params.put("count", String.valueOf(count));
        params.put("offset", String.valueOf(offset));
        // order is stored unchanged, and a null order puts a null value into the map; how that
        // value is encoded is left to buildApiRequest.
        params.put("order", order);
        String req = Net
                .request(ApiRequestHelper.buildApiRequest("friends.get", params));
        String json = ApiRequestHelper.convertJsonToArray(req);
        ApiUser[] retValue = Globals.gson.fromJson(json, ApiUser[].class);
        return retValue;
    }
}
