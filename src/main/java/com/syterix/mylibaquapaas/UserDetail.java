/*
 * Holds the nick name and metadata of a user's record; setData overwrites both from a reply's
 * JSON, replacing the metadata map on each call.
 */
package com.syterix.mylibaquapaas;

import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/** A user's record: {user_id, user_name, nick_name, metadata{...}}. */
public class UserDetail {
    public String nick_name;
    public MetadataMap metadata;

    public UserDetail() {
    }

    public void setData(JSONObject json) {
        nick_name = JSONUtils.getString(json, "nick_name", null);
        metadata = new MetadataMap(JSONUtils.getJSONObject(json, "metadata"));
    }
}
