/*
 * Holds one post parsed from its reply JSON and keeps that JSON so the post can cross a Parcel as
 * a single string. setData reads every field and builds Topic, Metadata and the ContentImgText
 * array only when their JSON parts exist; the Parcel constructor calls setData again on the parsed
 * string. The media URLs (images_url, mould_voice, each pic) sit in private fields and are handed
 * out only through getters that pass them, with the caller's map, to AquaPaas.replaceServer.
 */
package com.syterix.mylibaquapaas.announcement;

import android.os.Parcel;
import android.os.Parcelable;

import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibbase.JSONUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A post of an announcement topic: {id, title, description, images_url, topic{ext_id,
 * last_publish_time}, metadata{source, mould_voice, mould_content_img_text[{text, pic}]}}. The body
 * is a list of HTML texts with pictures; mould_voice, where given, is a recording of the post. It
 * travels in Bundles as its JSON.
 */
public class Post implements Parcelable {
    public String id;
    public String title;
    public String description;
    public ImagesUrl images_url;
    public Topic topic;
    public Metadata metadata;
    /**
     * The object last given to setData; writeToParcel sends only this, so fields changed by hand
     * after setData are not carried across a Parcel.
     */
    private JSONObject json;

    public Post() {
    }

    public static class ImagesUrl {
        private final String url;

        ImagesUrl(String url) {
            this.url = url;
        }

        public String getUrl(Map<String, String> serverReplace) {
            return AquaPaas.replaceServer(url, serverReplace);
        }
    }

    public static class Topic {
        /** "yyyy-MM-ddTHH:mm:ssZ". */
        public String last_publish_time;
    }

    public static class Metadata {
        public String source;
        public ContentImgText[] mould_content_img_text;
        private String mould_voice;

        public String get_mould_voice(Map<String, String> serverReplace) {
            return AquaPaas.replaceServer(mould_voice, serverReplace);
        }

        public static class ContentImgText {
            /** HTML. */
            public String text;
            private String pic;

            public String getPic(Map<String, String> serverReplace) {
                return AquaPaas.replaceServer(pic, serverReplace);
            }
        }
    }

    public void setData(JSONObject json) {
        this.json = json;
        id = JSONUtils.getString(json, "id", null);
        title = JSONUtils.getString(json, "title", null);
        description = JSONUtils.getString(json, "description", null);
        String imagesUrl = JSONUtils.getString(json, "images_url", null);
        images_url = imagesUrl != null ? new ImagesUrl(imagesUrl) : null;
        JSONObject topicJson = JSONUtils.getJSONObject(json, "topic");
        // Reset first so a Post reused for another JSON drops its old topic when the new JSON has
        // none; metadata below is reset the same way.
        topic = null;
        if (topicJson != null) {
            topic = new Topic();
            topic.last_publish_time = JSONUtils.getString(topicJson, "last_publish_time", null);
        }
        JSONObject metadataJson = JSONUtils.getJSONObject(json, "metadata");
        metadata = null;
        if (metadataJson != null) {
            metadata = new Metadata();
            metadata.source = JSONUtils.getString(metadataJson, "source", null);
            metadata.mould_voice = JSONUtils.getString(metadataJson, "mould_voice", null);
            JSONArray contents = JSONUtils.getJSONArray(metadataJson, "mould_content_img_text");
            if (contents != null) {
                // Sized from the array, so an empty array gives an empty content list, while a
                // missing array leaves the field null.
                metadata.mould_content_img_text = new Metadata.ContentImgText[contents.length()];
                for (int i = 0; i < contents.length(); i++) {
                    Metadata.ContentImgText content = new Metadata.ContentImgText();
                    // Each element is looked up once for text and once for pic, with null as the
                    // default for a missing key.
                    content.text = JSONUtils.getString(JSONUtils.getJSONObject(contents, i), "text", null);
                    content.pic = JSONUtils.getString(JSONUtils.getJSONObject(contents, i), "pic", null);
                    metadata.mould_content_img_text[i] = content;
                }
            }
        }
    }

    protected Post(Parcel in) {
        // When the string yields no object, setData is skipped and every field stays null.
        JSONObject parcelled = JSONUtils.string2JSONObject(in.readString());
        if (parcelled != null) {
            setData(parcelled);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A post never filled by setData writes a null string.
        dest.writeString(json != null ? json.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always creates a plain Post, so a subclass sent through a Parcel comes back as Post.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
