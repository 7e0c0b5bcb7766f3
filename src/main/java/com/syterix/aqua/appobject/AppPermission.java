package com.syterix.aqua.appobject;

import com.syterix.aqua.aqua;
import com.syterix.aqua.object.aquaObject;
import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/**
 * A permission stored under AquaDefaultValue.PermissionRootFolderPath. Its id is the object's
 * name; its right maps a module name to the bit mask the permission grants.
 */
public class AppPermission extends aquaObject {
	public static final String META_PERMISSION_RIGHT = "permission_right";
	public String id;
	public JSONObject right;

	public AppPermission(aqua a, JSONObject json) {
		super(a);
		setByJSONObject(json);
		id = objectName;
		right = JSONUtils.string2JSONObject(JSONUtils.getString(metadata, META_PERMISSION_RIGHT));
	}
}
