/*
 * Describes one audio attachment as an ApiAttachment subclass whose fields map to JSON keys
 * through SerializedName. The constructor records the type through the base class and settles the
 * artist name, while getters and setters expose each field one at a time.
 */
package com.elvoria.messenger.api.entity.attachments;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.api.entity.ApiAttachment;

public class ApiAudio extends ApiAttachment {

    @SerializedName("owner_id")
    private int ownerId;
    @SerializedName("duration")
    private int duration;
    @SerializedName("title")
    private String title;
    @SerializedName("url")
    private String url;
    @SerializedName("aid")
    private int aid;
    @SerializedName("artist")
    private String artist;

    @Override
    public String toString() {
        // Produces multi-line text with one tab-indented field per line; null strings print as
        // null inside the quotes.
        return "ApiAttachment-Audio{" +
                "\n\townerId=" + ownerId + "," +
                " \n\tduration=" + duration + "," +
                " \n\ttitle='" + title + '\'' + ", " +
                "\n\turl='" + url + '\'' + "," +
                " \n\taid=" + aid + ", " +
                "\n\tartist='" + artist + '\'' +
                "\n}";
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getAid() {
        return aid;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * The performer argument is not stored on its own; it only fills artist.
     */
    public ApiAudio(String type, int ownerId, int duration, String title, String url, int aid, String performer, String artist) {
        setType(type);
        this.ownerId = ownerId;
        this.duration = duration;
        this.title = title;
        this.url = url;
        this.aid = aid;
        // Fall back to the performer when no artist is given
        if (artist != null)
            this.artist = artist;
        else
            this.artist = performer;
    }

    /**
     * Returns this typed as ApiAudio, so a caller holding an ApiAttachment can reach the audio
     * fields without a cast.
     */
    @Override
    public ApiAudio getAudioObject() {
        return this;
    }
}
