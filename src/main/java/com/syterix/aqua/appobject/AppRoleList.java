/*
 * Lists the role objects of the roles folder, one AppRole per query result.
 */
package com.syterix.aqua.appobject;

import com.syterix.aqua.AquaDefaultValue;
import com.syterix.aqua.aqua;
import com.syterix.aqua.list.aquaBaseList;
import com.syterix.aqua.object.aquaObject;

import org.json.JSONObject;

/** The roles in AquaDefaultValue.RoleRootFolderPath. */
public class AppRoleList extends aquaBaseList {

	public AppRoleList(aqua a) {
		// Requests role_permission metadata so each AppRole gets its permission ids.
		super(a, AquaDefaultValue.RoleRootFolderPath, new String[] { AppRole.META_ROLE_PERMISSION });
	}

	@Override
	protected aquaObject createItem(JSONObject object) {
		return new AppRole(mAqua, object);
	}
}
