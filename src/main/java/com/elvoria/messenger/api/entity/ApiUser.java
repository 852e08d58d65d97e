/*
 * Holds one user record mapped from JSON by the SerializedName keys, plus an avatar bitmap that is
 * fetched on demand and cached in the object. fromJson fills an existing instance from a JSON
 * string, toJson writes it back through the shared Globals.gson, and equality and hashing use uid
 * alone.
 */
package com.elvoria.messenger.api.entity;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;
import com.elvoria.messenger.util.LazyLoad;

public class ApiUser {
    @SerializedName("uid")
    private int uid;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("photo")
    private String photo;
    @SerializedName("photo_medium")
    private String photoMedium;
    @SerializedName("photo_big")
    private String photoBig;

    /**
     * Cached avatar; null until getListAva loads one or setListAva stores one.
     */
    private Bitmap listAva;

    private int isFriend;

    /**
     * The first call loads the medium photo through LazyLoad.getUserPic, and later calls reuse the
     * cache. If the load throws or returns null, nothing is cached and the next call loads again.
     */
    public Bitmap getListAva() throws Exception {
        if (listAva == null)
            listAva = LazyLoad.getUserPic(getPhotoMedium());
        return listAva;
    }

    /**
     * Never loads, so it does not throw and may return null.
     */
    public Bitmap tryGetListAva() {
        return listAva;
    }

    public void setListAva(Bitmap listAva) {
        this.listAva = listAva;
    }

    public int getFriend() {
        return isFriend;
    }

    public int getUid() {
        return uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoBig() {
        return photoBig;
    }

    public String getPhotoMedium() {
        return photoMedium;
    }

    public String toJson() {
        return Globals.gson.toJson(this);
    }

    @Override
    public String toString() {
        return "ApiUser{" +
                "uid='" + uid + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", photo='" + photo + '\'' +
                ", photoMedium='" + photoMedium + '\'' +
                ", photoBig='" + photoBig + '\'' +
                '}';
    }

    /**
     * Parses into a temporary object and copies its fields into this one, returning this; isFriend
     * and the cached avatar keep their old values.
     */
    public ApiUser fromJson(String json) {
        final ApiUser tmp = Globals.gson.fromJson(json, ApiUser.class);
        this.uid = tmp.getUid();
        this.firstName = tmp.getFirstName();
        this.lastName = tmp.getLastName();
        // Photo URLs may arrive with escaped slashes
        this.photo = tmp.getPhoto().replace("\\/", "/");
        this.photoMedium = tmp.getPhotoMedium().replace("\\/", "/");
        this.photoBig = tmp.getPhotoBig().replace("\\/", "/");
        return this;
    }

    public ApiUser() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiUser apiUser = (ApiUser) o;

        // Two records with the same uid but different names compare equal.
        return uid == apiUser.uid;

    }

    @Override
    public int hashCode() {
        // Uses uid directly so it agrees with equals.
        return uid;
    }

    public ApiUser(int uid, String firstName, String lastName, String photo, String photoMedium, String photoBig, int isFriend) {
        this.uid = uid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photo = photo;
        this.photoMedium = photoMedium;
        this.photoBig = photoBig;
        this.isFriend = isFriend;
    }
}
