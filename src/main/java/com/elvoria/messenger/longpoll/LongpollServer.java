/*
 * Gson-mapped long poll address whose key, server and ts are read from JSON by fromJson through
 * the shared Globals.gson. ts is the only field with a setter, so callers can advance it while key
 * and server stay as read.
 */
package com.elvoria.messenger.longpoll;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;

/**
 * The long poll server's address, its key and the last event number seen.
 */
public class LongpollServer
{
    @SerializedName("key")
    private String key;
    @SerializedName("server")
    private String server;
    @SerializedName("ts")
    private int ts;

    public static LongpollServer fromJson(String json)
    {
        return Globals.gson.fromJson(json, LongpollServer.class);
    }

    public String getKey() {
        return key;
    }

    public String getServer() {
        return server;
    }

    public int getTs() {
        return ts;
    }

    public void setTs(int ts) {
        this.ts = ts;
    }
}
