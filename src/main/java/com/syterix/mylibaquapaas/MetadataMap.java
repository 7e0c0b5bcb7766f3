package com.syterix.mylibaquapaas;

import com.syterix.mylibbase.MyHashMap;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The metadata of an AquaPaaS object (a node's metadata_public, a user's metadata): names to
 * values, read as text.
 */
public class MetadataMap extends MyHashMap<String, Object> {
    public MetadataMap() {
    }

    /** The members of json; none when json is null. */
    public MetadataMap(JSONObject json) {
        if (json != null) {
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                put(name, json.opt(name));
            }
        }
    }

    /** The value as text; null when there is none. */
    public String getString(String name) {
        Object value = get(name);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }
}
