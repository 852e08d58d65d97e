/*
 * Describes one document attachment as an ApiAttachment subclass whose fields are bound to JSON
 * keys by SerializedName. It is a plain value holder: the constructor records the type through the
 * base class and copies each value unchanged, setters overwrite single fields, and nothing is
 * validated or derived.
 */
package com.elvoria.messenger.api.entity.attachments;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.api.entity.ApiAttachment;

public class ApiDoc extends ApiAttachment {

    @SerializedName("owner_id")
    private int ownerId;
    @SerializedName("title")
    private String title;
    @SerializedName("url")
    private String url;
    @SerializedName("did")
    private int did;
    @SerializedName("size")
    private int size;
    @SerializedName("thumb")
    private String thumb;
    @SerializedName("ext")
    private String ext;

    @Override
    public String toString() {
        // Multi-line text with one tab-indented field per line; null strings print as null inside
        // the quotes.
        return "ApiAttachment-Doc{" +
                "\n\townerId=" + ownerId + "," +
                " \n\ttitle='" + title + '\'' + ", " +
                "\n\turl='" + url + '\'' + "," +
                " \n\tdid=" + did + ", " +
                "\n\tsize=" + size + ", " +
                "\n\tthumb='" + thumb + '\'' + ", " +
                "\n\text='" + ext + '\'' +
                "\n}";
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getDid() {
        return did;
    }

    public int getSize() {
        return size;
    }

    public String getThumb() {
        return thumb;
    }

    public String getExt() {
        return ext;
    }

    /**
     * Takes values as given; no field is checked, so a null title, url, thumb or ext stays null.
     */
    public ApiDoc(String type, int ownerId, String title, String url, int did, int size, String thumb, String ext) {
        setType(type);
        this.ownerId = ownerId;
        this.title = title;
        this.url = url;
        this.did = did;
        this.size = size;
        this.thumb = thumb;
        this.ext = ext;
    }

    /**
     * Returns this typed as ApiDoc, so callers holding the base ApiAttachment can read document
     * fields without a cast.
     */
    @Override
    public ApiDoc getDocObject() {
        return this;
    }
}
