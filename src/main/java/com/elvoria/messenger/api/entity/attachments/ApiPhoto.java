/*
 * Describes one photo attachment as an ApiAttachment subclass holding an owner id, a pid and four
 * image URL fields (src, src_big, src_xbig, src_xxbig), each bound to JSON by SerializedName. It
 * offers an empty constructor and a full one, setters to fill fields one at a time, and
 * getPhotoObject to reach the photo fields from a base reference.
 */
package com.elvoria.messenger.api.entity.attachments;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.api.entity.ApiAttachment;

public class ApiPhoto extends ApiAttachment {

    @SerializedName("owner_id")
    private int ownerId;
    @SerializedName("pid")
    private int pid;
    @SerializedName("src")
    private String src;
    @SerializedName("src_big")
    private String srcBig;
    @SerializedName("src_xbig")
    private String srcXBig;
    @SerializedName("src_xxbig")
    private String srcXXBig;

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setSrcBig(String srcBig) {
        this.srcBig = srcBig;
    }

    public void setSrcXBig(String srcXBig) {
        this.srcXBig = srcXBig;
    }

    @Override
    public String toString() {
        return "ApiAttachment-Photo{" +
                "\n\townerId=" + ownerId + "," +
                " \n\tpid=" + pid + "," +
                " \n\tsrc='" + src + '\'' + ", " +
                "\n\tsrcBig='" + srcBig + '\'' + "," +
                " \n\tsrcXBig='" + srcXBig + '\'' + "," +
                " \n\tsrcXXBig='" + srcXXBig + '\'' +
                "\n}";
    }

    public void setSrcXXBig(String srcXXBig) {
        this.srcXXBig = srcXXBig;
    }

    /**
     * Leaves every field at its default, type included, until setters fill it; only the other
     * constructor calls setType.
     */
    public ApiPhoto() {
    }

    /**
     * Any of the four URLs may be null; getters return them as given, with no fallback from one
     * size field to another.
     */
    public ApiPhoto(String type, int ownerId, int pid, String src, String srcBig, String srcXBig, String srcXXBig) {
        setType(type);
        this.ownerId = ownerId;
        this.pid = pid;
        this.src = src;
        this.srcBig = srcBig;
        this.srcXBig = srcXBig;
        this.srcXXBig = srcXXBig;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getPid() {
        return pid;
    }

    public String getSrc() {
        return src;
    }

    public String getSrcBig() {
        return srcBig;
    }

    public String getSrcXBig() {
        return srcXBig;
    }

    public String getSrcXXBig() {
        return srcXXBig;
    }

    /**
     * Returns this typed as ApiPhoto, so no cast is needed after a base-class call.
     */
    @Override
    public ApiPhoto getPhotoObject() {
        return this;
    }
}
