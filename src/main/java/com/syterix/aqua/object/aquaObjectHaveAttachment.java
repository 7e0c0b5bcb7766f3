package com.syterix.aqua.object;

import com.syterix.aqua.aqua;

import org.json.JSONObject;

/**
 * An aqua object whose creation is a queued task (AquaObjectHaveAttachmentService), kept in
 * aqua.databaseEx as its toJSONObject() until the upload has succeeded.
 */
public class aquaObjectHaveAttachment extends aquaObject {

	/** Rebuilds a stored task from its toJSONObject(). */
	public aquaObjectHaveAttachment(aqua a, JSONObject json) {
		super(a, json);
	}
}
