/*
 * Lists the permission objects of the permissions folder, one AppPermission per query result.
 */
package com.syterix.aqua.appobject;

import com.syterix.aqua.AquaDefaultValue;
import com.syterix.aqua.aqua;
import com.syterix.aqua.list.aquaBaseList;
import com.syterix.aqua.object.aquaObject;

import org.json.JSONObject;

/** The permissions in AquaDefaultValue.PermissionRootFolderPath. */
public class AppPermissionList extends aquaBaseList {

	public AppPermissionList(aqua a) {
		// Asks the query for the permission_right metadata, which AppPermission parses into its
		// right.
		super(a, AquaDefaultValue.PermissionRootFolderPath, new String[] { AppPermission.META_PERMISSION_RIGHT });
	}

	@Override
	protected aquaObject createItem(JSONObject object) {
		return new AppPermission(mAqua, object);
	}
}
