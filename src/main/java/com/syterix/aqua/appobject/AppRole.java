package com.syterix.aqua.appobject;

import com.syterix.aqua.aqua;
import com.syterix.aqua.object.aquaObject;
import com.syterix.mylibbase.JSONUtils;

import org.json.JSONObject;

/**
 * A role stored under AquaDefaultValue.RoleRootFolderPath. Its id is the object's name and its
 * permissions are the ids of AppPermission objects, joined with ",".
 */
public class AppRole extends aquaObject {
	public static final String META_ROLE_PERMISSION = "role_permission";
	public String id;
	public String permission;

	public AppRole(aqua a, JSONObject json) {
		super(a);
		setByJSONObject(json);
		id = objectName;
		permission = JSONUtils.getString(metadata, META_ROLE_PERMISSION);
	}
}
