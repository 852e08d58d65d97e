/*
 * Looks up user profiles through the users.get API method, and no method lets an exception escape:
 * each one catches every failure and falls back to a default. getUser writes a fresh result into
 * the local store through Globals.dbAccessManager.refreshUser. When the network step fails,
 * getUser reads the stored copy instead, so it needs that store to be set up. getUsers falls back
 * to an empty array and isUserOnline to false.
 */
package com.elvoria.messenger.api.controllers;

import com.elvoria.messenger.api.ApiRequestHelper;
import com.elvoria.messenger.api.entity.ApiUser;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.Net;

import java.util.HashMap;

public class ControllerUser {

    public static ApiUser getUser(String uid) {
        ApiUser ret_value = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Every occurrence of "id" is removed, so "id42" and "42" both send 42.
            params.put("uids", uid.replace("id", ""));
            params.put("fields", "photo,photo_medium,photo_big");
            String request = Net
                    .request(ApiRequestHelper.buildApiRequest("users.get", params));
            // Only the first element of the response is used; an empty response makes the [0]
            // index throw, which leads to the stored-copy fallback.
            ret_value = new ApiUser().fromJson(ApiRequestHelper.convertJsonToElements(request)[0]);
            Globals.dbAccessManager.refreshUser(ret_value);
        } catch (Exception e) {
            try {
                ret_value = Globals.dbAccessManager.getUser(Integer.parseInt(uid.replace("id", "")));
            } catch (Exception e1) {
                // If the stored lookup also fails, for example because the id is not numeric, an
                // empty ApiUser is returned rather than null.
                ret_value = new ApiUser();
            }
        }
        return ret_value;
    }

    public static ApiUser[] getUsers(String[] uids) {
        ApiUser[] ret_value;
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < uids.length; i++) {
                builder.append(uids[i].replace("id", ""));
                // Commas go only between ids, so ["id1","2"] becomes "1,2".
                if (i != uids.length - 1) {
                    builder.append(",");
                }
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uids", builder.toString());
            params.put("fields", "photo,photo_medium,photo_big");
            String request = Net
                    .request(ApiRequestHelper.buildApiRequest("users.get", params));
            String json = ApiRequestHelper.convertJsonToArray(request);
            ret_value = Globals.gson.fromJson(json, ApiUser[].class);
        } catch (Exception e) {
            ret_value = new ApiUser[]{};
        }
        return ret_value;
    }

    public static boolean isUserOnline(int uid) {
        boolean ret_value = false;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uids", String.valueOf(uid));
            params.put("fields", "online");
            String request = Net
                    .request(ApiRequestHelper.buildApiRequest("users.get", params));
            // Takes the single character four places from the end of the raw body; a body ending
            // in "online":1}]} gives "1". Any other layout gives a different character and so
            // false, and a body shorter than four characters throws and also gives false.
            String tmp = request.substring(request.length() - 4, request.length() - 3);
            ret_value = tmp.equals("1");
        } catch (Exception e) {

        }
        return ret_value;
    }

}
