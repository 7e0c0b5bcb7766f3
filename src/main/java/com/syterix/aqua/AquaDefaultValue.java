package com.syterix.aqua;

/**
 * Folders of the application objects. "${userRoot}" is replaced by aqua.formatPath with the root
 * taken from the domain URI, so "/cdmi_domains/x/" gives "/x/users/".
 */
public class AquaDefaultValue {
	public static String UserRootFolderPath = "${userRoot}/users/";
	public static String GroupRootFolderPath = "${userRoot}/groups/";
	public static String UserAvatarRootFolderPath = "${userRoot}/avatars/";
	public static String RoleRootFolderPath = "${userRoot}/roles/";
	public static String PermissionRootFolderPath = "${userRoot}/permissions/";
}
