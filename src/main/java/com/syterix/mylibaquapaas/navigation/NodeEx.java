package com.syterix.mylibaquapaas.navigation;

import com.syterix.mylibaquapaas.MetadataMap;
import com.syterix.mylibbase.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a navigation tree: a folder, or an entry pointing at a movie (metadata_public
 * ProviderId and ProviderAssetId). rawJson is the node's JSON as the server gave
 * it, which getString, getInt and getJSONObject read by dotted paths such as
 * "children.0.metadata_public.ProviderId".
 */
public class NodeEx {
    public String name;
    public String title;
    /** Null unless the node was asked for with its children. */
    public ArrayList<NodeEx> children;
    public MetadataMap metadata_public = new MetadataMap();
    public JSONObject rawJson;

    public NodeEx() {
    }

    /** Takes over node's fields; the children list and the JSON are shared, the metadata copied. */
    public void copy(NodeEx node) {
        name = node.name;
        title = node.title;
        children = node.children;
        metadata_public = new MetadataMap();
        metadata_public.putAll(node.metadata_public);
        rawJson = node.rawJson;
    }

    /** Fills the fields, the children's too, from the node's JSON. */
    public void setData(JSONObject json) {
        rawJson = json;
        name = JSONUtils.getString(json, "name", null);
        title = JSONUtils.getString(json, "title", null);
        metadata_public = new MetadataMap(JSONUtils.getJSONObject(json, "metadata_public"));
        JSONArray childArray = JSONUtils.getJSONArray(json, "children");
        children = null;
        if (childArray != null) {
            children = new ArrayList<NodeEx>();
            for (int i = 0; i < childArray.length(); i++) {
                NodeEx child = new NodeEx();
                child.setData(JSONUtils.getJSONObject(childArray, i));
                children.add(child);
            }
        }
    }

    public String getString(String path) {
        return JSONUtils.getStringEx(rawJson, path);
    }

    /** def when the value is missing or no integer. */
    public int getInt(String path, int def) {
        try {
            return Integer.parseInt(getString(path));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A copy of the object at path; null when there is none. */
    public JSONObject getJSONObject(String path) {
        String json = getString(path);
        return json != null && json.startsWith("{") ? JSONUtils.string2JSONObject(json) : null;
    }
}
