package com.syterix.aqua;

import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CDMI query sent with PUT /cdmi_query. Conditions given under the same index must all hold; an
 * object matches the query when the conditions of any one index hold. A condition is written as
 * "op value", e.g. "== /x/users/" or "contains ,a1,".
 */
public class aquaQuery {
	public static final String CONTENT_TYPE_QUERY = "application/cdmi-query";
	private final String mObjectType;
	private final TreeMap<Integer, JSONObject> scopes = new TreeMap<Integer, JSONObject>();
	private String[] needFields = null;

	public aquaQuery(String objectType) {
		mObjectType = objectType;
	}

	private JSONObject scope(int index) {
		JSONObject scope = scopes.get(index);
		if (scope == null) {
			scope = new JSONObject();
			if (!TextUtils.isEmpty(mObjectType)) {
				JSONUtils.put(scope, "objectType", "== " + mObjectType);
			}
			scopes.put(index, scope);
		}
		return scope;
	}

	public void setRootCondition(int index, String field, String op, String value) {
		JSONUtils.put(scope(index), field, op + " " + value);
	}

	public void setMetadataCondition(int index, String key, String op, String value) {
		JSONObject scope = scope(index);
		JSONObject metadata = scope.optJSONObject("metadata");
		if (metadata == null) {
			metadata = new JSONObject();
			JSONUtils.put(scope, "metadata", metadata);
		}
		JSONUtils.put(metadata, key, op + " " + value);
	}

	/** Metadata fields each found object carries in the result. */
	public void setMetadataNeedAllFields(String[] fields) {
		needFields = fields;
	}

	public JSONObject toCdmiQueryJSONObject() {
		JSONArray scopeArray = new JSONArray();
		// Without any condition the query matches every object of the type.
		if (scopes.isEmpty()) {
			scope(0);
		}
		for (JSONObject scope : scopes.values()) {
			scopeArray.put(scope);
		}
		JSONObject results = new JSONObject();
		for (String field : new String[] { "objectType", "objectID", "objectName", "parentURI", "domainURI" }) {
			JSONUtils.put(results, field, "");
		}
		if (needFields != null) {
			JSONObject metadata = new JSONObject();
			for (String field : needFields) {
				JSONUtils.put(metadata, field, "");
			}
			JSONUtils.put(results, "metadata", metadata);
		}
		JSONObject query = new JSONObject();
		JSONUtils.put(query, "cdmi_scope_specification", scopeArray);
		JSONUtils.put(query, "cdmi_results_specification", results);
		return query;
	}

	public String getContentType() {
		return CONTENT_TYPE_QUERY;
	}
}
