/*
 * Represents one message or dialog entry as Gson maps it from the API, together with client-side
 * fields: a cached avatar bitmap, a display title, image URLs and sending state. Identity rests on
 * mid alone, because equals, hashCode and compareTo all use it. Sorting therefore gives descending
 * mid, and a hash set keeps one copy per mid. The long constructor rebuilds a message from flat
 * values, with attachments, forwarded messages and geo given as JSON text. update copies only the
 * API-mapped fields, so the local state survives a refresh.
 */
package com.elvoria.messenger.api.entity;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.LazyLoad;

import java.util.Arrays;

public class ApiMessage implements Comparable<ApiMessage> {

    @SerializedName("uid")
    private int uid;

    @SerializedName("mid")
    private int mid;

    @SerializedName("date")
    private long date;

    @SerializedName("read_state")
    private int readState;

    @SerializedName("out")
    private int out;

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("attachments")
    private ApiAttachment[] attachments;

    @SerializedName("fwd_messages")
    private ApiMessage[] fwdMessages;

    @SerializedName("chat_id")
    private int chatId;

    @SerializedName("chat_active")
    private String chatActive;

    @SerializedName("users_count")
    private int usersCount;

    @SerializedName("admin_id")
    private int adminId;

    @SerializedName("geo")
    private ApiGeo geo;

    /**
     * The cached bitmap is filled on first use by getListAva from imageUrls.
     */
    private Bitmap listAva;

    private String realTitle;

    private String imageUrls;

    /**
     * guid, sentState and imagesToSend change only through their setters; neither update nor the
     * long constructor touches them.
     */
    private int guid;

    private int sentState;

    private int imagesToSend;

    /**
     * Kept separately from the attachments array and never derived from it; the field is public
     * and also has a setter.
     */
    public boolean haveAttachments;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setHaveAttachments(boolean haveAttachments) {
        this.haveAttachments = haveAttachments;
    }

    public boolean isHaveAttachments() {
        return haveAttachments;
    }

    public void setImagesToSend(int imagesToSend) {
        this.imagesToSend = imagesToSend;
    }

    public int getImagesToSend() {
        return imagesToSend;
    }

    public void setSentState(int sentState) {
        this.sentState = sentState;
    }

    public int getSentState() {
        return sentState;
    }

    public void setGuid(int guid) {
        this.guid = guid;
    }

    public int getGuid() {
        return guid;
    }

    /**
     * Copies the fourteen API-mapped fields by reference, so the arrays and geo are shared with
     * other. listAva, realTitle, imageUrls, guid, sentState, imagesToSend and haveAttachments are
     * left unchanged.
     */
    public void update(ApiMessage other) {
        this.uid = other.uid;
        this.mid = other.mid;
        this.date = other.date;
        this.readState = other.readState;
        this.out = other.out;
        this.title = other.title;
        this.body = other.body;
        this.attachments = other.attachments;
        this.fwdMessages = other.fwdMessages;
        this.chatId = other.chatId;
        this.chatActive = other.chatActive;
        this.usersCount = other.usersCount;
        this.adminId = other.adminId;
        this.geo = other.geo;
    }

    @Override
    public String toString() {
        // The arrays are wrapped with Arrays.asList so that each element prints through its own
        // toString.
        return "ApiDialog{" +
                "uid=" + uid +
                ", mid=" + mid +
                ", date=" + date +
                ", readState=" + readState +
                ", out=" + out +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", attachments=" + (attachments == null ? null : Arrays.asList(attachments)) +
                ", fwdMessages=" + (fwdMessages != null ? Arrays.asList(fwdMessages) : null) +
                ", chatId=" + chatId +
                ", chatActive='" + chatActive + '\'' +
                ", usersCount=" + usersCount +
                ", adminId=" + adminId +
                ", listAva=" + listAva +
                ", realTitle='" + realTitle + '\'' +
                ", imageUrls='" + imageUrls + '\'' +
                ", geo='" + geo + '\'' +
                '}';
    }

    public void setListAva(Bitmap listAva) {
        this.listAva = listAva;
    }

    public void setRealTitle(String realTitle) {
        this.realTitle = realTitle;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }

    public int getMid() {
        return mid;
    }

    public long getDate() {
        return date;
    }

    public int getReadState() {
        return readState;
    }

    public int getOut() {
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiMessage that = (ApiMessage) o;

        // Only mid is compared, so two objects with different bodies but the same mid are equal,
        // and all messages that have no mid yet share the default of 0.
        return mid == that.mid;

    }

    @Override
    public int hashCode() {
        // Returning mid keeps hashCode consistent with equals.
        return mid;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public ApiAttachment[] getAttachments() {
        return attachments;
    }

    public ApiMessage[] getFwdMessages() {
        return fwdMessages;
    }

    public int getChatId() {
        return chatId;
    }

    public String getChatActive() {
        return chatActive;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public int getAdminId() {
        return adminId;
    }

    /**
     * The first call loads the bitmap through LazyLoad.getUserPic and caches it. If the load
     * throws, the exception propagates and the cache stays empty, so the next call tries again.
     */
    public Bitmap getListAva() throws Exception {
        return listAva != null ? listAva : (listAva = LazyLoad.getUserPic(imageUrls));
    }

    public Bitmap tryToGetListAva() {
        // Never starts a load; returns the cached bitmap, or null if there is none.
        return listAva != null ? listAva : null;
    }

    public String getRealTitle() {
        return realTitle;
    }

    public String getImageUrls() {
        return imageUrls;
    }

    public int getUid() {
        return uid;
    }

    public ApiMessage() {

    }

    /**
     * mid comes before uid in this parameter list, which is the reverse of the field order.
     */
    public ApiMessage(int mid, int uid, long date, int readState, int out, String title, String body,
                      String attachments, String fwdMessages, int chatId, String chatActive, int usersCount, int adminId, String realTitle, String imageUrls, String geo) {
        this.uid = uid;
        this.mid = mid;
        this.date = date;
        this.readState = readState;
        this.out = out;
        this.title = title;
        this.body = body;
        // Attachments, forwarded messages and geo arrive as JSON text and are parsed here; when
        // Gson is given a null string it returns null, so these fields are then null.
        this.attachments = ApiAttachment.fromJson(attachments);
        this.fwdMessages = Globals.gson.fromJson(fwdMessages, ApiMessage[].class);
        this.chatId = chatId;
        this.chatActive = chatActive;
        this.usersCount = usersCount;
        this.adminId = adminId;
        this.realTitle = realTitle;
        this.imageUrls = imageUrls;
        this.geo = ApiGeo.fromJson(geo);
    }

    @Override
    public int compareTo(ApiMessage message) {
        // Sorts by descending mid: for mids 10 and 12, compareTo called on 10 returns 12 - 10 = 2,
        // which puts 12 first. The plain subtraction requires the difference to fit in an int.
        return message.getMid() - getMid();
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public void setOut(int out) {
        this.out = out;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAttachments(ApiAttachment[] attachments) {
        this.attachments = attachments;
    }

    public void setFwdMessages(ApiMessage[] fwdMessages) {
        this.fwdMessages = fwdMessages;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public void setChatActive(String chatActive) {
        this.chatActive = chatActive;
    }

    public void setUsersCount(int usersCount) {
        this.usersCount = usersCount;
    }

    public void setAdminId(int adminId) {
        this.adminId = adminId;
    }

    public void setGeo(ApiGeo geo) {
        this.geo = geo;
    }

    public ApiGeo getGeo() {
        return geo;
    }

}
