/*
 * Holds one movie's fields read from its JSON and carries them across a Parcel field by field.
 * setData fills the server fields and converts the tags and posterboard arrays with strings;
 * navi_path and lastviewposition are set by the app and left untouched by setData. writeToParcel
 * and the Parcel constructor must keep the same order, since each value is read back by position.
 * getPosterboard hands out the poster URLs only after passing them through AquaPaas.replaceServer
 * with the caller's map.
 */
package com.syterix.mylibaquapaas.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.syterix.mylibaquapaas.AquaPaas;
import com.syterix.mylibbase.JSONUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A VOD movie as the AquaPaaS describes it (doc_id is provider_id + "_" + provider_asset_id). It
 * travels in Bundles, so it is Parcelable.
 */
public class VODMovieEx implements Parcelable {
    public String doc_id;
    public String doc_type;
    public String id;
    public String title;
    public String title_brief;
    /** "narrator|writer". */
    public String title_sort_name;
    public String provider_id;
    public String provider_asset_id;
    public String director;
    /** Names joined with ",". */
    public String actors;
    public String description;
    public String[] tags;
    /** "pid_paid" of the bundle the movie belongs to, if any. */
    public String bundle_id;
    /** Set by the app: the navigation path the movie was reached by. */
    public String navi_path;
    /** Set by the app from the view history: the resume position in whole seconds. */
    public String lastviewposition;
    /**
     * Private so poster URLs are reached only through getPosterboard and its server map; null when
     * the JSON had no posterboard array.
     */
    private String[] posterboard;

    public VODMovieEx() {
    }

    /** The poster URLs, with serverReplace applied; empty when the movie has none. */
    public String[] getPosterboard(Map<String, String> serverReplace) {
        // A fresh array on each call, so the stored URLs are never changed; a movie without
        // posters gives length 0, not null.
        String[] urls = new String[posterboard != null ? posterboard.length : 0];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = AquaPaas.replaceServer(posterboard[i], serverReplace);
        }
        return urls;
    }

    /** Fills the fields from the movie's JSON. */
    public void setData(JSONObject json) {
        doc_id = JSONUtils.getString(json, "doc_id", null);
        doc_type = JSONUtils.getString(json, "doc_type", null);
        id = JSONUtils.getString(json, "id", null);
        title = JSONUtils.getString(json, "title", null);
        title_brief = JSONUtils.getString(json, "title_brief", null);
        title_sort_name = JSONUtils.getString(json, "title_sort_name", null);
        provider_id = JSONUtils.getString(json, "provider_id", null);
        provider_asset_id = JSONUtils.getString(json, "provider_asset_id", null);
        director = JSONUtils.getString(json, "director", null);
        actors = JSONUtils.getString(json, "actors", null);
        description = JSONUtils.getString(json, "description", null);
        // Null when the JSON has no tags array, and an empty array when it has [].
        tags = strings(JSONUtils.getJSONArray(json, "tags"));
        bundle_id = JSONUtils.getString(json, "bundle_id", null);
        posterboard = strings(JSONUtils.getJSONArray(json, "posterboard"));
    }

    /**
     * Keeps a missing array (null) apart from an empty one (length 0), a difference that
     * writeStringArray and createStringArray also keep across a Parcel.
     */
    private static String[] strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = JSONUtils.getString(array, i);
        }
        return strings;
    }

    protected VODMovieEx(Parcel in) {
        doc_id = in.readString();
        doc_type = in.readString();
        id = in.readString();
        title = in.readString();
        title_brief = in.readString();
        title_sort_name = in.readString();
        provider_id = in.readString();
        provider_asset_id = in.readString();
        director = in.readString();
        actors = in.readString();
        description = in.readString();
        tags = in.createStringArray();
        bundle_id = in.readString();
        // Read at the same position where writeToParcel writes them, between bundle_id and
        // posterboard; a new field must be added at the same position in both methods.
        navi_path = in.readString();
        lastviewposition = in.readString();
        posterboard = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(doc_id);
        dest.writeString(doc_type);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(title_brief);
        dest.writeString(title_sort_name);
        dest.writeString(provider_id);
        dest.writeString(provider_asset_id);
        dest.writeString(director);
        dest.writeString(actors);
        dest.writeString(description);
        dest.writeStringArray(tags);
        dest.writeString(bundle_id);
        dest.writeString(navi_path);
        dest.writeString(lastviewposition);
        dest.writeStringArray(posterboard);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Always builds a plain VODMovieEx, so a subclass sent through a Parcel comes back as the base
     * class without its own fields.
     */
    public static final Creator<VODMovieEx> CREATOR = new Creator<VODMovieEx>() {
        @Override
        public VODMovieEx createFromParcel(Parcel in) {
            return new VODMovieEx(in);
        }

        @Override
        public VODMovieEx[] newArray(int size) {
            return new VODMovieEx[size];
        }
    };
}
