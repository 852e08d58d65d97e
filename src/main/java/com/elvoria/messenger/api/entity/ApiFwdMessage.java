/*
 * Returns fixed values for forwarded-message JSON whatever the input: toJson gives an empty string
 * and fromJson gives null.
 */
package com.elvoria.messenger.api.entity;

public class ApiFwdMessage {
    public static String toJson(ApiFwdMessage[] messages) {
        return "";
    }

    public static ApiFwdMessage[] fromJson(String json) {
        return null;
    }
}
