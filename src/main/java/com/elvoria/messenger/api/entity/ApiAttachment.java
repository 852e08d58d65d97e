/*
 * Models one message attachment as a type tag plus one payload slot for each kind (audio, video,
 * photo, doc), and converts arrays of attachments to and from JSON through Globals.gson. The
 * nested AttachmentJsonHandler maps between the wire shape {"type": t, t: {...}} and the payload
 * class chosen by t, and it sets the tag on the result. getType can also derive the tag from the
 * runtime class when no tag is set. The getXObject accessors return a slot only when the tag
 * matches.
 */
package com.elvoria.messenger.api.entity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.elvoria.messenger.api.entity.attachments.ApiAudio;
import com.elvoria.messenger.api.entity.attachments.ApiDoc;
import com.elvoria.messenger.api.entity.attachments.ApiPhoto;
import com.elvoria.messenger.api.entity.attachments.ApiVideo;
import com.elvoria.messenger.util.Globals;

import java.lang.reflect.Type;

public class ApiAttachment {

    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String PHOTO = "photo";
    public static final String DOC = "doc";

    private String type;

    private ApiAudio audio;
    private ApiDoc doc;
    private ApiPhoto photo;
    private ApiVideo video;

    public static String toJson(ApiAttachment[] attachments) {
        return Globals.gson.toJson(attachments);
    }

    public static ApiAttachment[] fromJson(String json) {
        return Globals.gson.fromJson(json, ApiAttachment[].class);
    }

    /**
     * Fills the tag from the runtime subclass on first call and caches it; an instance of the base
     * class gets "".
     */
    public String getType() {
        if (type == null) {
            if (this instanceof ApiAudio) {
                type = AUDIO;
            } else if (this instanceof ApiVideo) {
                type = VIDEO;
            } else if (this instanceof ApiPhoto) {
                type = PHOTO;
            } else if (this instanceof ApiDoc) {
                type = DOC;
            } else {
                type = "";
            }
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ApiPhoto getPhotoObject() {
        // This reads the type field directly instead of calling getType(), so the tag must already
        // be set by the deserializer or by setType, or a NullPointerException is thrown; the same
        // holds for the three accessors below.
        return type.equals(PHOTO) ? photo : null;
    }

    public ApiVideo getVideoObject() {
        return type.equals(VIDEO) ? video : null;
    }

    public ApiDoc getDocObject() {
        return type.equals(DOC) ? doc : null;
    }

    public ApiAudio getAudioObject() {
        return type.equals(AUDIO) ? audio : null;
    }

    public static class AttachmentJsonHandler implements JsonDeserializer<ApiAttachment>,
            JsonSerializer<ApiAttachment> {

        /**
         * These fully qualified names are loaded by reflection in deserialize and must match the
         * attachment classes' real package.
         */
        private static final String
                video = "com.elvoria.messenger.api.entity.attachments.ApiVideo",
                audio = "com.elvoria.messenger.api.entity.attachments.ApiAudio",
                doc = "com.elvoria.messenger.api.entity.attachments.ApiDoc",
                photo = "com.elvoria.messenger.api.entity.attachments.ApiPhoto";

        @Override
        public ApiAttachment deserialize(JsonElement json, Type type, JsonDeserializationContext
                jsonDeserializationContext)
                throws JsonParseException {
            ApiAttachment tmp = null;
            // An element whose text is shorter than three characters, such as {}, yields null
            // instead of an attachment.
            if (json.toString().length() < 3) {
                return tmp;
            }
            JsonObject object = json.getAsJsonObject();
            // A missing or non-primitive type member makes this cast or the getAsString call fail.
            JsonPrimitive prim = (JsonPrimitive) object.get("type");
            String className = prim.getAsString();
            String instance = null;
            Class clazz = null;
            if (className.equals(AUDIO)) {
                className = audio;
                instance = AUDIO;
            } else if (className.equals(VIDEO)) {
                className = video;
                instance = VIDEO;
            } else if (className.equals(DOC)) {
                className = doc;
                instance = DOC;
            } else if (className.equals(PHOTO)) {
                className = photo;
                instance = PHOTO;
            }
            // An unrecognised type string is kept as the class name itself and instance stays
            // null, so Class.forName normally fails and a JsonParseException is thrown.
            try {
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new JsonParseException(e.getMessage());
            }
            // The payload is read from the member named after the type, so
            // {"type":"photo","photo":{...}} turns the inner object into an ApiPhoto.
            tmp = jsonDeserializationContext.deserialize(object.get(instance), clazz);
            // The tag is set explicitly so that the getXObject comparisons work on the returned
            // object.
            if (instance.equals(AUDIO)) {
                tmp.setType(AUDIO);
            } else if (instance.equals(VIDEO)) {
                tmp.setType(VIDEO);
            } else if (instance.equals(DOC)) {
                tmp.setType(DOC);
            } else if (instance.equals(PHOTO)) {
                tmp.setType(PHOTO);
            }
            return tmp;
        }

        @Override
        public JsonElement serialize(ApiAttachment src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject retValue = new JsonObject();
            String className = null;
            // The tag comes from the runtime class, in the reverse of deserialize's mapping.
            if (src instanceof ApiVideo) {
                className = VIDEO;
            } else if (src instanceof ApiPhoto) {
                className = PHOTO;
            } else if (src instanceof ApiDoc) {
                className = DOC;
            } else if (src instanceof ApiAudio) {
                className = AUDIO;
            }
            retValue.addProperty("type", className);
            JsonElement elem = context.serialize(src);
            // The payload is nested under a member named after the tag, which is the layout
            // deserialize reads back.
            retValue.add(className, elem);
            return retValue;
        }
    }
}
