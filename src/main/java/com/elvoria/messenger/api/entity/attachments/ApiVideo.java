/*
 * Describes one video attachment as an ApiAttachment subclass with metadata, preview image URLs,
 * counters and links bound to JSON by SerializedName. files is kept as an untyped Object, so its
 * shape is decided by whoever sets it, and refreshFiles and setFiles both replace it. The full
 * constructor records the type through the base class and copies each argument unchanged, and
 * getVideoObject returns the same instance typed as ApiVideo.
 */
package com.elvoria.messenger.api.entity.attachments;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.api.entity.ApiAttachment;

public class ApiVideo extends ApiAttachment {

    @SerializedName("owner_id")
    private int ownerId;
    @SerializedName("duration")
    private int duration;
    @SerializedName("title")
    private String title;
    @SerializedName("url")
    private String url;
    @SerializedName("vid")
    private int vid;
    @SerializedName("description")
    private String description;
    @SerializedName("image")
    private String image;
    @SerializedName("image_big")
    private String imageBig;
    @SerializedName("image_small")
    private String imageSmall;
    @SerializedName("views")
    private int views;
    @SerializedName("date")
    private int date;
    /**
     * Typed Object, so Gson fills it with whatever generic structure it builds for the JSON value
     * (maps, lists, numbers or strings), and callers must check its runtime type before use.
     */
    @SerializedName("files")
    private Object files;
    @SerializedName("player")
    private String player;
    @SerializedName("link")
    private String link;

    @Override
    public String toString() {
        // files is printed through its own toString, so a map or list shows its contents and null
        // prints as null.
        return "ApiAttachment-Video{" +
                "\n\townerId=" + ownerId + "," +
                " \n\tduration=" + duration + "," +
                " \n\ttitle='" + title + '\'' + ", " +
                "\n\turl='" + url + '\'' + "," +
                " \n\tvid=" + vid + ", " +
                "\n\tdescription='" + description + '\'' + ", " +
                "\n\timage='" + image + '\'' + ", " +
                "\n\timageBig='" + imageBig + '\'' + ", " +
                "\n\timageSmall='" + imageSmall + '\'' + ", " +
                "\n\tviews=" + views + ", " +
                "\n\tdate=" + date + ", " +
                "\n\tfiles=" + files + "," +
                " \n\tplayer='" + player + '\'' + ", " +
                "\n\tlink='" + link + '\'' +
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

    public void setVid(int vid) {
        this.vid = vid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageBig(String imageBig) {
        this.imageBig = imageBig;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setFiles(Object files) {
        this.files = files;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    public void setLink(String link) {
        this.link = link;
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

    public int getVid() {
        return vid;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getImageBig() {
        return imageBig;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public int getViews() {
        return views;
    }

    public int getDate() {
        return date;
    }

    public Object getFiles() {
        return files;
    }

    public String getPlayer() {
        return player;
    }

    public String getLink() {
        return link;
    }

    /**
     * Same effect as setFiles: the previous files value is replaced, not merged.
     */
    public void refreshFiles(Object o) {
        this.files = o;
    }

    /**
     * Fifteen arguments in field order after type; swapping two of the same type, such as image
     * and imageBig or views and date, still compiles, so callers must match the order exactly.
     */
    public ApiVideo(String type, int ownerId, int duration, String title, String url, int vid, String description, String image, String imageBig, String imageSmall, int views, int date, Object files, String player, String link) {
        setType(type);
        this.ownerId = ownerId;
        this.duration = duration;
        this.title = title;
        this.url = url;
        this.vid = vid;
        this.description = description;
        this.image = image;
        this.imageBig = imageBig;
        this.imageSmall = imageSmall;
        this.views = views;
        this.date = date;
        // Stores the reference passed in, so later changes made to that object through another
        // reference show here too.
        this.files = files;
        this.player = player;
        this.link = link;
    }

    /**
     * Returns this typed as ApiVideo, letting code that holds an ApiAttachment read video fields
     * directly.
     */
    @Override
    public ApiVideo getVideoObject() {
        return this;
    }
}
