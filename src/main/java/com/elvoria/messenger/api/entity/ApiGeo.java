/*
 * Holds a location as a raw coordinates string and a place name, read from the coordinates and
 * place_name JSON keys through Globals.gson. getLatitude and getLongitude split that string on a
 * space and parse the first and the second part. Both return 0 whenever the string is missing,
 * empty or cannot be parsed.
 */
package com.elvoria.messenger.api.entity;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.elvoria.messenger.util.Globals;

public class ApiGeo {

    @SerializedName("coordinates")
    private String coordinates;

    @SerializedName("place_name")
    private String placeName;

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public double getLatitude() {
        if (coordinates == null || coordinates.length() <= 0) {
            return 0;
        } else {
            try {
                // For "55.75 37.61" this gives 55.75; because failures also return 0, a failure
                // cannot be told apart from a real zero.
                double ret_value = Double.parseDouble(coordinates.split(" ")[0]);
                return ret_value;
            } catch (Exception e) {
                Log.d("vkmdebug", "", e);
            }
        }
        return 0;
    }

    public double getLongitude() {
        if (coordinates == null || coordinates.length() <= 0) {
            return 0;
        } else {
            try {
                // A string with no space has no index 1, so the exception is logged and 0 is
                // returned.
                double ret_value = Double.parseDouble(coordinates.split(" ")[1]);
                return ret_value;
            } catch (Exception e) {
                Log.d("vkmdebug", "", e);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return "ApiGeo{" +
                "coordinates='" + coordinates + '\'' +
                '}';
    }

    public String toJson() {
        return Globals.gson.toJson(this);
    }

    public static ApiGeo fromJson(String json) {
        return Globals.gson.fromJson(json, ApiGeo.class);
    }
}
