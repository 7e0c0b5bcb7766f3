/*
 * Models an application user stored as a CDMI object under the user root folder. setByJSONObject
 * maps metadata keys onto public fields, and toJSONObject maps them back. The role and the
 * add/remove permission lists are resolved against the static roleList and permissionList into a
 * comma-delimited permission string and a per-module bitmask object; getRoleList and
 * getPermissionList must therefore have filled those lists before a user is parsed, or no rights
 * are resolved. The online methods issue CDMI queries to load three lists of related users and
 * groups, which are replaced in place and copied out under each list's lock. The async constructor
 * and the avatar upload run on shared thread pools and report back through Handler messages.
 */
package com.syterix.aqua.appobject;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.aqua.AquaDefaultValue;
import com.syterix.aqua.ProgressCallBack;
import com.syterix.aqua.aqua;
import com.syterix.aqua.aquaQuery;
import com.syterix.aqua.list.aquaBaseList;
import com.syterix.aqua.object.aquaAttachmentObject;
import com.syterix.aqua.object.aquaObject;
import com.syterix.aqua.object.attachmentFile;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.TimeUtil;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibpinyin.Pinyin4j;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user object whose constructors register needFields as the metadata to fetch and set the object
 * type to a plain CDMI object. The instance state is filled by setByJSONObject, either from a
 * server load or from a JSON object that is passed in.
 */
public class AppUser extends aquaObject {
	
	private static Logger Log = Logger.getLogger(AppUser.class);
	
	/**
	 * The two pinyin keys are not in needFields. setByJSONObject writes them into metadata when it
	 * derives them from the name, and the sort comparators below read the full-pinyin key from
	 * metadata.
	 */
	public static final String SELF_USER_NAME_INITIAL_PINGYIN = "user_name_initial_pingyin";
	public static final String SELF_USER_NAME_FULL_PINGYIN = "user_name_full_pingyin";
	public static final String META_USER_ID = "user_ID";
	public static final String META_USER_NAME = "user_name";
	public static final String META_USER_NAME_EN = "user_name_en";
	public static final String META_USER_GENDER = "user_gender";
	public static final String META_USER_PHONE = "user_phone";
	public static final String META_USER_MAIL = "user_mail";
	public static final String META_USER_ADDRESS = "user_address";
	public static final String META_USER_ROUTING_KEY = "user_routingKey";
	public static final String META_USER_STATE = "user_userState";
	public static final String META_USER_ROLE = "user_role";
	/**
	 * Both keys hold comma-separated permission ids. setByJSONObject applies the added ids after
	 * the role's ids, and then applies the removed ids last.
	 */
	public static final String META_USER_ADD_PERMISSIONS = "user_newright";
	public static final String META_USER_REMOVE_PERMISSIONS = "user_deleteright";
	/**
	 * This value is stored wrapped in commas, for example ",id,". That lets the "contains" query
	 * in getSubordinateUserListOnline match a whole id and not a substring of a longer one.
	 */
	public static final String META_USER_LEADER_OBJECTID = "user_leaderId";
	public static final String META_USER_GROUP_OBJECTID = "user_groupObjectId";
	public static final String META_USER_SERVICE_TYPE ="user_serviceType";
	public final static String META_USER_ORGANIZATIOHN ="user_organization";
	public final static String META_USER_CLASSGROUPOID ="user_classgroupOID";
	//用户 账号协议 版本号
	public static final String META_USER_AGREEMENT_VERSION = "user_agreement_version"; 
	public static final  String META_USER_AGREEMENT_TIME = "user_agreement_time";
	
	/**
	 * These three keys carry the nested lists as JSON arrays inside metadata. They are written by
	 * toJSONObject and read back by setByJSONObject.
	 */
	public final static String SELF_USER_SUBORDINATE_LIST = "user_subordinate_user_list";
	public final static String SELF_USER_SUB_GROUP_USER_LIST = "user_sub_group_user_list";
	public final static String SELF_USER_SUB_GROUP_LIST = "user_sub_group_list";
	
	public String Id = null;
	public String name = null;
	public String name_en = null;
	public String nameInitialPinyin = null;
	public String nameFullPinyin = null;
	public String gender = null;
	public String phone = null;
	public String mail = null;
	public String address = null;
	public String routingKey = null;
	/**
	 * Holds STATE_INACTIVE or STATE_ACTIVE. The subordinate and group-member queries only return
	 * users whose state equals STATE_ACTIVE.
	 */
	public int state = 0;
	public String classGroupOId = null;
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public String role = null;
	/**
	 * Each permission id is held wrapped in commas. For example, a role granting "a,b" builds
	 * ",a,,b,", which the final replace in setByJSONObject collapses to ",a,b,".
	 * checkHasPermission then searches for ",b,".
	 */
	private String mPermissions = "";
	public String addPermissions = null;
	public String removePermissions = null;
	/**
	 * Maps a module name to an int bitmask. The masks from each granted permission are OR-ed in,
	 * and the masks of removed permissions are cleared. The object is rebuilt on every
	 * setByJSONObject call.
	 */
	protected JSONObject rights = new JSONObject();
	
	public String agreement_time = null;
	public String agreement_version = null;

	public String leaderObjectId = null;
	public String groupObjectId = null;
	public String organization = null;
	public boolean isCustomerService = false;
	public int serviceType = 0;
	/**
	 * These lists are shared by every AppUser. They are filled only by getRoleList and
	 * getPermissionList. While they are empty, addRoleRight, addPermissionRight and
	 * deletePermissionRight change nothing.
	 */
	public static final ArrayList<AppRole> roleList = new ArrayList<AppRole>();
	public static final ArrayList<AppPermission> permissionList = new ArrayList<AppPermission>();
	public static Map<String,Map<String,Integer>> AuthorizeMap;
	
	
	/**
	 * Each of these three lists is cleared and refilled in place by its online loader or by
	 * setByJSONObject. The getters hand out copies taken under the list's own lock.
	 */
	private final ArrayList<AppUser> SubordinateUserList = new ArrayList<AppUser>();
	private final ArrayList<AppUser> SubGroupUserList = new ArrayList<AppUser>();
	private final ArrayList<AppUserGroup> SubGroupList = new ArrayList<AppUserGroup>();
	
	/**
	 * These are the metadata keys requested by every user query in this class. The pinyin keys and
	 * the nested-list keys are absent, so they come back only when the server object already
	 * stores them.
	 */
	public final static String[] needFields = new String[] { META_USER_ID, META_USER_NAME, META_USER_NAME_EN, META_USER_GENDER, META_USER_PHONE,
			META_USER_MAIL, META_USER_ADDRESS, META_USER_ROUTING_KEY, META_USER_ORGANIZATIOHN, META_USER_ROLE,META_USER_ADD_PERMISSIONS,META_USER_REMOVE_PERMISSIONS, 
			META_USER_LEADER_OBJECTID, META_USER_SERVICE_TYPE, META_USER_STATE, META_USER_GROUP_OBJECTID,META_USER_CLASSGROUPOID,META_USER_AGREEMENT_TIME,META_USER_AGREEMENT_VERSION };

	
	/**
	 * A null argument is ignored, so the previous map stays in place.
	 */
	public static  void setAuthorizeMap(Map<String,Map<String,Integer>> map){
		if(map != null) AuthorizeMap = map;
	}
	
	public static XHResult getRoleList(aqua mAqua, boolean isSync) {
		XHResult xhResult = new XHResult();
		if(mAqua != null && mAqua.hasLogin()) {
			AppRoleList roleist = new AppRoleList(mAqua);
			// A successful load replaces the entries of the static roleList. With a null
			// or logged-out aqua, no request is made and a new XHResult is returned.
			xhResult = roleist.get(isSync, 1);
			if(xhResult.isSuccess()) {
				// The list is cleared only after a successful load. A failed request keeps the old
				// roles, while a successful but empty result leaves the list empty. The raw list
				// elements are cast to AppRole.
				ArrayList tempList = roleist.getList();
				roleList.clear();
				if(tempList != null && tempList.size() > 0) {
					for(int i = 0; i < tempList.size(); i++) {
						roleList.add((AppRole)tempList.get(i));
					}
				}
			}
		}
		
		return xhResult;
	}
	
	public static XHResult getPermissionList(aqua mAqua, boolean isSync) {
		XHResult xhResult = new XHResult();
		if(mAqua != null && mAqua.hasLogin()) {
			AppPermissionList permissionlist = new AppPermissionList(mAqua);
			// A successful load replaces the entries of the static permissionList. With a
			// null or logged-out aqua, no request is made and a new XHResult is returned.
			xhResult = permissionlist.get(isSync, 1);
			if(xhResult.isSuccess()) {
				// The same replace-on-success rule applies as in getRoleList. A failure keeps the
				// previous permissions, and the elements are cast to AppPermission.
				ArrayList tempList = permissionlist.getList();
				permissionList.clear();
				if(tempList != null && tempList.size() > 0) {
					for (int i = 0; i < tempList.size(); i++) {
						permissionList.add((AppPermission)tempList.get(i));
					}
				}
			}
		}
		
		return xhResult;
	}

	/**
	 * Creates an empty user with no server call. The fields stay at their defaults until
	 * setByJSONObject or a load runs.
	 */
	public AppUser(aqua mAqua) {
		super(mAqua);
		setNeedMetadatas(needFields);
		this.objectType = "application/cdmi-object";
	}

	/**
	 * Empty or null arguments are skipped. The user id also becomes objectName, which later builds
	 * the avatar path. The load then runs on aqua.fixedThreadPool, and its result is sent as a
	 * message through the runnable's handler.
	 */
	public AppUser(aqua mAqua, String ObjectID, String user_id, String user_routingKey, Handler handler) {
		super(mAqua);
		setNeedMetadatas(needFields);
		this.objectType = "application/cdmi-object";
		if (ObjectID != null && ObjectID.length() > 0) {
			this.objectID = ObjectID;
		}
		if (user_id != null && user_id.length() > 0) {
			this.Id = user_id;
			this.objectName = user_id;
		}
		if (user_routingKey != null && user_routingKey.length() > 0) {
			this.routingKey = user_routingKey;
		}
		aqua.fixedThreadPool.execute(new MyRunnable(handler) {
			@Override
			public void run() {
				XHResult xhResult = new XHResult();
				// The lookup order is the object ID first, then the path built from the user root
				// folder plus the user id, and last a query on the routing key. When all three are
				// null, the new XHResult is sent without any request being made.
				if (AppUser.this.objectID != null) {
					xhResult = AppUser.this.get(AppUser.this.objectID, true);
				} else if (AppUser.this.Id != null) {
					xhResult = AppUser.this.get(AppUser.this.mAqua.formatPath(AquaDefaultValue.UserRootFolderPath) + AppUser.this.Id, true);
				} else if (AppUser.this.routingKey != null) {
					xhResult = AppUser.this.getUserByRoutingKey(true);
				}
				wHandler.sendMessage(xhResult.toMessage());
			}
		});
	}

	/**
	 * Builds a user straight from server JSON. This constructor is used for query results and for
	 * the entries of the nested lists, each of which is parsed recursively.
	 */
	public AppUser(aqua mAqua, JSONObject object) {
		super(mAqua);
		setNeedMetadatas(needFields);
		this.objectType = "application/cdmi-object";
		setByJSONObject(object);
	}
	
	/**
	 * Loads the user at the user root folder path plus mApuid, passing isSync through to get. With
	 * a null aqua, no load is attempted and the user stays empty.
	 */
	public AppUser(aqua mAqua, String mApuid, boolean isSync) {
		super(mAqua);
		setNeedMetadatas(needFields);
		this.objectType = "application/cdmi-object";
		if (this.mAqua != null) {
			get(this.mAqua.formatPath(AquaDefaultValue.UserRootFolderPath) + mApuid, isSync);
		}
	}
	
	/**
	 * Returns the bitmask stored for the module. It returns 0 when the module is missing or its
	 * value is an empty string, and also when getInt fails, in which case the exception is logged.
	 * For example, with rights {"doc":5}, getModuleRight("doc") returns 5.
	 */
	public int getModuleRight(String mModuleName) {
		int moduleRight = 0;
		try {
			if (rights != null && rights.has(mModuleName) && rights.getString(mModuleName).length()>0) {
				moduleRight = rights.getInt(mModuleName);
			}
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return moduleRight;
	}

	/**
	 * The surrounding commas make this an exact id match. Asking for "role_teacher" does not match
	 * ",role_teacherx,". An empty permission string returns false.
	 */
	public boolean checkHasPermission(String permission) {
		return mPermissions.contains("," + permission + ",");
	}

	/* 是否是教师 */
	public boolean checkIsTeacher() {				
		return (checkHasPermission("role_teacher")||checkHasPermission("role_adminteacher"));
	}
	
	/**
	 * Uses the first roleList entry whose id equals uRole. Its comma-separated permission string
	 * is split, and each id is appended to mPermissions even when permissionList has no entry for
	 * it. Each id is then passed to addPermissionRight so its module bits are added.
	 */
	private void addRoleRight(String uRole) {
		if (uRole != null && uRole.length() > 0 && roleList != null && roleList.size() > 0) {
			String mp = null;
			for (int i = 0; i < roleList.size(); i++) {
				if (roleList.get(i).id != null && roleList.get(i).id.compareTo(uRole) == 0) {
					mp = roleList.get(i).permission;
					break;
				}
			}
			if (mp != null && mp.length() > 0) {
				String[] prmArr = mp.split(",");
				for (int j = 0; j < prmArr.length; j++) {
					// This check skips ids that are already present, so a permission shared by
					// several roles is listed once.
					if(TextUtils.isEmpty(mPermissions)||!mPermissions.contains("," + prmArr[j] + ",")){
						mPermissions += ("," + prmArr[j] + ",");
					}
					addPermissionRight(prmArr[j]);
				}
			}
		}
	}
	
	/**
	 * Looks up the first permissionList entry with this id. The id is added to mPermissions only
	 * if such an entry exists. Each non-empty module value in that entry's right is then OR-ed
	 * into rights. For example, rights {"doc":1} combined with right {"doc":4,"mail":2} gives
	 * {"doc":5,"mail":2}.
	 */
	private void addPermissionRight(String uPermission) {
		if (uPermission != null && uPermission.length() > 0 && permissionList != null && permissionList.size() > 0) {
			JSONObject mRight = null;
			for (int i = 0; i < permissionList.size(); i++) {
				if (permissionList.get(i).id != null && permissionList.get(i).id.compareTo(uPermission) == 0) {
					mRight = permissionList.get(i).right;
					if(TextUtils.isEmpty(mPermissions)||!mPermissions.contains("," + uPermission + ",")){
						mPermissions += ("," + uPermission + ",");
					}
					break;
				}
			}
			if (mRight != null) {
				try {
					JSONArray jar = mRight.names();
					for (int j = 0; j < jar.length(); j++) {
						if (mRight.has(jar.getString(j)) && !mRight.isNull(jar.getString(j)) && mRight.getString(jar.getString(j)).length() > 0) {
							// An existing non-empty value is combined with a bitwise OR. Otherwise
							// the permission's value is stored as it is.
							if (rights.has(jar.getString(j)) && !rights.isNull(jar.getString(j)) && rights.getString(jar.getString(j)).length() > 0) {
								rights.put(jar.getString(j), mRight.getInt(jar.getString(j)) | rights.getInt(jar.getString(j)));
							} else {
								rights.put(jar.getString(j), mRight.getInt(jar.getString(j)));
							}
						}
					}
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
	}
	
	/**
	 * Removes the id from mPermissions and clears its bits from every module that already has a
	 * non-empty value. For example, doc 5 with a removed mask of 4 becomes 5 & ~4 = 1. Modules
	 * missing from rights stay missing.
	 */
	private void deletePermissionRight(String uPermission) {
		if (uPermission != null && uPermission.length() > 0 && permissionList != null && permissionList.size() > 0) {
			JSONObject mRight = null;
			for (int i = 0; i < permissionList.size(); i++) {
				if (permissionList.get(i).id != null && permissionList.get(i).id.compareTo(uPermission) == 0) {
					mRight = permissionList.get(i).right;
					if(!TextUtils.isEmpty(mPermissions)&&mPermissions.contains("," + uPermission + ",")){
						mPermissions = mPermissions.replace("," + uPermission + ",","");
					}
					break;
				}
			}
			if (mRight != null) {
				try {
					JSONArray jar = mRight.names();
					for (int j = 0; j < jar.length(); j++) {
						if (mRight.has(jar.getString(j)) && !mRight.isNull(jar.getString(j)) && mRight.getString(jar.getString(j)).length() > 0
								&& rights.has(jar.getString(j)) && !rights.isNull(jar.getString(j))
								&& rights.getString(jar.getString(j)).length() > 0) {
							rights.put(jar.getString(j), rights.getInt(jar.getString(j)) & ~mRight.getInt(jar.getString(j)));
						}
					}
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
	}
	
	/**
	 * Returns a snapshot taken under the list's lock. Callers can iterate over it while an online
	 * reload clears and refills the original list.
	 */
	public ArrayList<AppUser> getSubordinateUserList() {
		ArrayList<AppUser> list = new ArrayList<AppUser>();
		synchronized (SubordinateUserList) {
			list.addAll(SubordinateUserList);
		}
		return list;
	}
	
	public ArrayList<AppUser> getSubGroupUserList() {
		ArrayList<AppUser> list = new ArrayList<AppUser>();
		synchronized (SubGroupUserList) {
			list.addAll(SubGroupUserList);
		}
		return list;
	}

	public ArrayList<AppUserGroup> getSubGroupList() {
		ArrayList<AppUserGroup> list = new ArrayList<AppUserGroup>();
		synchronized (SubGroupList) {
			list.addAll(SubGroupList);
		}
		return list;
	}

	/**
	 * Empties the three nested lists before the parent's finalizer runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(SubordinateUserList != null){
			SubordinateUserList.clear();
		}
		if(SubGroupUserList != null){
			SubGroupUserList.clear();
		}
		if(SubGroupList != null){
			SubGroupList.clear();
		}
		super.finalize();
	}

	/**
	 * Sends a PUT to /cdmi_query for objects whose parent is the user root folder and whose
	 * routing key equals this.routingKey. Only the first object in the result is parsed into this
	 * user.
	 */
	private XHResult getUserByRoutingKey(boolean isSync) {
		XHResult xhResult = new XHResult();
		xhr.xhrResponse response = null;
		aquaQuery query = new aquaQuery("application/cdmi-object");
		query.setRootCondition(0, "parentURI", "==", this.mAqua.formatPath(AquaDefaultValue.UserRootFolderPath));
		query.setMetadataCondition(0, META_USER_ROUTING_KEY, "==", this.routingKey);
		query.setMetadataNeedAllFields(needFields);
		xhr.xhrParameter p = this.mAqua.getRequestParameter("PUT", "/cdmi_query", null, query.toCdmiQueryJSONObject(), query.getContentType(), false);
		if (isSync) {
			response = xhr.requestToServer(p);
		} else {
			XHRequest request = new XHRequest(p);
			request.start();
			response = request.response;
		}
		// While a response exists, it is attached and the result is marked failed. The result
		// becomes a success only if a 200 response with a non-empty body contains at least one
		// object and setByJSONObject accepts the first one.
		if (response != null) {
			xhResult.setResponse(response);
			xhResult.setIsSuccess(false);
		}
		if (response != null && response.code == 200) {
			if (!TextUtils.isEmpty(response.result)) {
				try {
					JSONObject jsonObject = new JSONObject(response.result);
					if (jsonObject.has("count") && jsonObject.getInt("count") > 0 && jsonObject.has("objects") && !jsonObject.isNull("objects")) {
						JSONArray array = jsonObject.getJSONArray("objects");
						if (array.length() > 0) {
							xhResult.setIsSuccess(setByJSONObject(array.getJSONObject(0)));
						}
					}
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
			}
		}
		return xhResult;
	}
	
	@Override
	public JSONObject toJSONObject() {
		// Extends the metadata that the parent produced. state is always written, and most other
		// fields only when they are non-null. The agreement fields are written only when they are
		// non-empty.
		JSONObject returnObject = super.toJSONObject();
		if (returnObject != null) {
			try {
				if (returnObject.has("metadata")) {
					JSONObject metadata = returnObject.getJSONObject("metadata");
					
					metadata.put(META_USER_STATE, this.state);
					
					if (Id != null) {
						metadata.put(META_USER_ID, Id);
					}
					if (name != null) {
						metadata.put(META_USER_NAME, name);
					}
					if (name_en != null) {
						metadata.put(META_USER_NAME_EN, name_en);
					}
					if(nameInitialPinyin != null){
						metadata.put(SELF_USER_NAME_INITIAL_PINGYIN, nameInitialPinyin);
					}
					if(nameFullPinyin != null){
						metadata.put(SELF_USER_NAME_FULL_PINGYIN, nameFullPinyin);
					}
					if (gender != null) {
						metadata.put(META_USER_GENDER, gender);
					}
					if (phone != null) {
						metadata.put(META_USER_PHONE, phone);
					}
					if (mail != null) {
						metadata.put(META_USER_MAIL, mail);
					}
					if (address != null) {
						metadata.put(META_USER_ADDRESS, address);
					}
					if (role != null) {
						metadata.put(META_USER_ROLE, role);
					}
					if (addPermissions != null) {
						metadata.put(META_USER_ADD_PERMISSIONS, addPermissions);
					}
					if (removePermissions != null) {
						metadata.put(META_USER_REMOVE_PERMISSIONS, removePermissions);
					}
					if (leaderObjectId != null) {
						// The id is wrapped in commas again, reversing the trimming done in
						// setByJSONObject. For example, "u1" is written as ",u1,".
						metadata.put(META_USER_LEADER_OBJECTID, "," + leaderObjectId + ",");
					}
					// A serviceType of 0 or less is left out of the metadata altogether.
					if (serviceType > 0) {
						metadata.put(META_USER_SERVICE_TYPE, serviceType);
					}
					if (this.groupObjectId != null) {
						// groupObjectId may hold several ids. For example, "g1,g2" is written as
						// ",g1,g2,", so a "contains ,g2," query matches it.
						metadata.put(META_USER_GROUP_OBJECTID, "," + this.groupObjectId + ",");
					}
					if (this.classGroupOId != null) {
						metadata.put(META_USER_CLASSGROUPOID, this.classGroupOId);
					}
					if (organization != null) {
						metadata.put(META_USER_ORGANIZATIOHN, organization);
					}
					if (routingKey != null) {
						metadata.put(META_USER_ROUTING_KEY, routingKey);
					}
					
					// Each nested entry is serialized through its own toJSONObject, so nested
					// lists are written recursively. Of the three lists, only SubGroupList is
					// walked under its lock.
					if (SubordinateUserList != null) {
						JSONArray subordinateUserListJsonArray = new JSONArray();
						for (int i = 0; i < SubordinateUserList.size(); i++) {
							subordinateUserListJsonArray.put(SubordinateUserList.get(i).toJSONObject());
						}
						metadata.put(SELF_USER_SUBORDINATE_LIST, subordinateUserListJsonArray);
					}
					
					if (SubGroupUserList != null) {
						JSONArray subGroupUserListJsonArray = new JSONArray();
						for (int j = 0; j < SubGroupUserList.size(); j++) {
							subGroupUserListJsonArray.put(SubGroupUserList.get(j).toJSONObject());
						}
						metadata.put(SELF_USER_SUB_GROUP_USER_LIST, subGroupUserListJsonArray);
					}
					
					if (SubGroupList != null) {
						JSONArray subGroupListJsonArray = new JSONArray();
						synchronized (SubGroupList) {
							for (int k = 0; k < SubGroupList.size(); k++) {
								subGroupListJsonArray.put(SubGroupList.get(k).toJSONObject());
							}
						}
						metadata.put(SELF_USER_SUB_GROUP_LIST, subGroupListJsonArray);
					}
					if(!TextUtils.isEmpty(this.agreement_time))
					{
						metadata.put(META_USER_AGREEMENT_TIME, this.agreement_time);
					}
					if (!TextUtils.isEmpty(this.agreement_version)) {
						metadata.put(META_USER_AGREEMENT_VERSION, this.agreement_version);
					}	
				}
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return returnObject;
	}
	
	@Override
	public boolean setByJSONObject(JSONObject object) {
		// Fields are read only after the parent's parse succeeds. A key that is absent or null
		// leaves the current field value as it is. A JSONException stops the parsing of the later
		// fields, but the method still returns the parent's result.
		boolean isSuccess = super.setByJSONObject(object);
		if (isSuccess) {
			try {
				if (metadata != null) {
					// state is read only when its string form is non-empty. getInt also accepts
					// numeric strings.
					if (metadata.has(META_USER_STATE) && !metadata.isNull(META_USER_STATE) && metadata.getString(META_USER_STATE).length() > 0) {
						this.state = metadata.getInt(META_USER_STATE);
					}
					if (metadata.has(META_USER_ID) && !metadata.isNull(META_USER_ID)) {
						this.Id = metadata.getString(META_USER_ID);
					}
					if (metadata.has(META_USER_NAME) && !metadata.isNull(META_USER_NAME)) {
						this.name = metadata.getString(META_USER_NAME);
					}
					if (metadata.has(META_USER_NAME_EN) && !metadata.isNull(META_USER_NAME_EN)) {
						this.name_en = metadata.getString(META_USER_NAME_EN);
					}
					if(metadata.has(SELF_USER_NAME_INITIAL_PINGYIN) && !metadata.isNull(SELF_USER_NAME_INITIAL_PINGYIN)) {
						this.nameInitialPinyin = metadata.getString(SELF_USER_NAME_INITIAL_PINGYIN);
					}
					if(metadata.has(SELF_USER_NAME_FULL_PINGYIN) && !metadata.isNull(SELF_USER_NAME_FULL_PINGYIN)){
						this.nameFullPinyin = metadata.getString(SELF_USER_NAME_FULL_PINGYIN);
					}
					// When metadata has no pinyin for the name, it is derived from the name and
					// written back into metadata. The pinyin sort comparators read metadata, so
					// this gives every parsed user a sort key.
					if(name != null && nameInitialPinyin == null){
						nameInitialPinyin = Pinyin4j.getPinyinEx(name, Pinyin4j.Mode.INITIAL);
						metadata.put(SELF_USER_NAME_INITIAL_PINGYIN, nameInitialPinyin);
					}
					if(name != null && nameFullPinyin == null){
						nameFullPinyin = Pinyin4j.getPinyinEx(name, Pinyin4j.Mode.FULL);
						metadata.put(SELF_USER_NAME_FULL_PINGYIN, nameFullPinyin);
					}
					if (metadata.has(META_USER_GENDER) && !metadata.isNull(META_USER_GENDER)) {
						this.gender = metadata.getString(META_USER_GENDER);
					}
					if (metadata.has(META_USER_PHONE) && !metadata.isNull(META_USER_PHONE)) {
						this.phone = metadata.getString(META_USER_PHONE);
					}
					if (metadata.has(META_USER_MAIL) && !metadata.isNull(META_USER_MAIL)) {
						this.mail = metadata.getString(META_USER_MAIL);
					}
					if (metadata.has(META_USER_ADDRESS) && !metadata.isNull(META_USER_ADDRESS)) {
						this.address = metadata.getString(META_USER_ADDRESS);
					}
					if (metadata.has(META_USER_ROUTING_KEY) && !metadata.isNull(META_USER_ROUTING_KEY)) {
						this.routingKey = metadata.getString(META_USER_ROUTING_KEY);
					}
					if (metadata.has(META_USER_CLASSGROUPOID) && !metadata.isNull(META_USER_CLASSGROUPOID)) {
						this.classGroupOId = metadata.getString(META_USER_CLASSGROUPOID);
					}
					// Only a non-empty value replaces the current agreement time or version.
					if(!TextUtils.isEmpty(JSONUtils.getString(metadata, META_USER_AGREEMENT_TIME)))
					{
						agreement_time = metadata.getString(META_USER_AGREEMENT_TIME);
					}
					if (!TextUtils.isEmpty(JSONUtils.getString(metadata, META_USER_AGREEMENT_VERSION))) {
						agreement_version = metadata.getString(META_USER_AGREEMENT_VERSION);
					}
					
					// The rights and the permission string are reset before they are rebuilt. The
					// order is: role grants first, then added permissions, then removed
					// permissions. A removed permission therefore clears bits that a role granted.
					this.rights = new JSONObject();
					mPermissions = "";
					if (metadata.has(META_USER_ROLE) && !metadata.isNull(META_USER_ROLE)) {
						this.role = metadata.getString(META_USER_ROLE);
						String roles[] = this.role.split(",");
						for (int i = 0; i < roles.length; i++) {
							addRoleRight(roles[i]);
						}
					}
					if (metadata.has(META_USER_ADD_PERMISSIONS) && !metadata.isNull(META_USER_ADD_PERMISSIONS)) {
						this.addPermissions = metadata.getString(META_USER_ADD_PERMISSIONS);
						String prms[] = this.addPermissions.split(",");
						for (int i = 0; i < prms.length; i++) {
							addPermissionRight(prms[i]);
						}
					}
					if (metadata.has(META_USER_REMOVE_PERMISSIONS) && !metadata.isNull(META_USER_REMOVE_PERMISSIONS)) {
						this.removePermissions = metadata.getString(META_USER_REMOVE_PERMISSIONS);
						String prms[] = this.removePermissions.split(",");
						for (int i = 0; i < prms.length; i++) {
							deletePermissionRight(prms[i]);
						}
					}
					// Adjacent entries such as ",a,,b," become ",a,b,". The lookups by ",id,"
					// match before and after this collapse.
					mPermissions = mPermissions.replace(",,", ",");
					// An empty string is skipped here because getInt would throw on it and cut the
					// parsing short.
					if(metadata.has(META_USER_SERVICE_TYPE)&&!metadata.isNull(META_USER_SERVICE_TYPE)&&!metadata.getString(META_USER_SERVICE_TYPE).equals("")){
						this.serviceType = metadata.getInt(META_USER_SERVICE_TYPE);
					}
					// Strips the wrapping commas and empty items from the group ids. For example,
					// ",g1,,g2," splits into "", "g1", "", "g2", which is rebuilt as ",g1,g2" and
					// then trimmed to "g1,g2".
					if (metadata.has(META_USER_GROUP_OBJECTID) && !metadata.isNull(META_USER_GROUP_OBJECTID)) {
						groupObjectId = metadata.getString(META_USER_GROUP_OBJECTID);
						if (!TextUtils.isEmpty(groupObjectId)) {
							String tempId[] = groupObjectId.split(",");
							groupObjectId = "";
							for (String ID : tempId) {
								if (!TextUtils.isEmpty(ID)) {
									groupObjectId += "," + ID;
								}
							}
							if (!TextUtils.isEmpty(groupObjectId)) {
								groupObjectId = groupObjectId.substring(1);
							}
						}
					}
					// Removes one leading comma and one trailing comma, so ",u1," becomes "u1".
					// Inner commas stay.
					if((metadata.has(META_USER_LEADER_OBJECTID)&&!metadata.isNull(META_USER_LEADER_OBJECTID)&&!metadata.getString(META_USER_LEADER_OBJECTID).equals(""))){
						leaderObjectId = metadata.getString(META_USER_LEADER_OBJECTID);
						if(leaderObjectId != null && leaderObjectId.length() > 0){
							if(leaderObjectId.indexOf(",") == 0){ 
								leaderObjectId = leaderObjectId.substring(1); //去掉第一个,
							}
							if(leaderObjectId.endsWith(",")){
								leaderObjectId = leaderObjectId.substring(0, leaderObjectId.lastIndexOf(","));  //去掉最后一个,
							}
						}
					} 
					if (metadata.has(META_USER_ORGANIZATIOHN) && !metadata.isNull(META_USER_ORGANIZATIOHN)) {
						this.organization = metadata.getString(META_USER_ORGANIZATIOHN);
					}
					// Each nested list is replaced only when its key is present. Its entries are
					// built through the JSON constructors, which parse any deeper lists in turn.
					if (SubordinateUserList != null && metadata.has(SELF_USER_SUBORDINATE_LIST) && !metadata.isNull(SELF_USER_SUBORDINATE_LIST)) {
						JSONArray subordinateUserListJsonArray = metadata.getJSONArray(SELF_USER_SUBORDINATE_LIST);
						SubordinateUserList.clear();
						for (int i = 0; i < subordinateUserListJsonArray.length(); i++) {
							SubordinateUserList.add(new AppUser(mAqua, subordinateUserListJsonArray.getJSONObject(i)));
						}
					}
					if (SubGroupUserList != null && metadata.has(SELF_USER_SUB_GROUP_USER_LIST) && !metadata.isNull(SELF_USER_SUB_GROUP_USER_LIST)) {
						JSONArray subGroupUserListJsonArray = metadata.getJSONArray(SELF_USER_SUB_GROUP_USER_LIST);
						SubGroupUserList.clear();
						for(int j = 0; j < subGroupUserListJsonArray.length(); j++) {
							SubGroupUserList.add(new AppUser(mAqua, subGroupUserListJsonArray.getJSONObject(j)));
						}
					}
					if (SubGroupList != null && metadata.has(SELF_USER_SUB_GROUP_LIST) && !metadata.isNull(SELF_USER_SUB_GROUP_LIST)) {
						JSONArray subGroupListJsonArray = metadata.getJSONArray(SELF_USER_SUB_GROUP_LIST);
						SubGroupList.clear();
						for (int k = 0; k < subGroupListJsonArray.length(); k++) {
							SubGroupList.add(new AppUserGroup(mAqua, subGroupListJsonArray.getJSONObject(k)));
						}
					}
				}
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return isSuccess;
	}
	
	/**
	 * Returns false at once for an empty user. If groups are already cached, message 0 is sent
	 * with no reload. Otherwise a background load runs, and it sends what 0 on success or what 1
	 * on failure, after clearing the list.
	 */
	public boolean getSubGroupList(Handler handler) {
		boolean isSuccess = !isEmpty();
		if (isSuccess) {
			isSuccess = SubGroupList != null;
			if (isSuccess) {
				if (SubGroupList.size() == 0) {
					aqua.fixedThreadPool.execute(new MyRunnable(handler) {
						@Override
						public void run() {
							// A new Message has what 0, so a successful load sends 0 without
							// setting it.
							Message message = new Message();
							boolean tempIsSuccess = false;
							if (!AppUser.this.isEmpty() && !TextUtils.isEmpty(AppUser.this.objectID)) {
								tempIsSuccess = AppUser.this.getSubGroupListOnline(true).isSuccess();
								if (!tempIsSuccess) {
									synchronized (AppUser.this.SubGroupList) {
										AppUser.this.SubGroupList.clear();
									}
								}
							}
							if (!tempIsSuccess) {
								message.what = 1;
							}
							wHandler.sendMessage(message);
						}
					});
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
			}
		}
		return isSuccess;
	}
	
	/**
	 * Clears the list, then queries the group root folder for groups whose group_leaderObjectID
	 * contains ",objectID,". Any 200 response with a non-empty body counts as a success, even when
	 * it contains no groups.
	 */
	public synchronized XHResult getSubGroupListOnline(boolean isSync) {
		XHResult xhResult = new XHResult();
		xhResult.setIsSuccess(!isEmpty());
		xhr.xhrResponse response = null;
		if (xhResult.isSuccess()) {
			xhResult.setIsSuccess(false);
			if (this.objectID != null) {
				synchronized (SubGroupList) {
					SubGroupList.clear();
				}
				aquaQuery query = new aquaQuery("application/cdmi-object");
				query.setRootCondition(0, "parentURI", "==", this.mAqua.formatPath(AquaDefaultValue.GroupRootFolderPath));
				query.setMetadataCondition(0, "group_leaderObjectID", "contains", "," + this.objectID + ",");
				query.setMetadataNeedAllFields(AppUserGroup.needFields);
				xhr.xhrParameter p = mAqua.getRequestParameter("PUT", "/cdmi_query", null, query.toCdmiQueryJSONObject(), query.getContentType(), false);
				if (isSync) {
					response = xhr.requestToServer(p);
				} else {
					XHRequest request = new XHRequest(p);
					request.start();
					response = request.response;
				}
				if (response != null) {
					xhResult.setResponse(response);
					xhResult.setIsSuccess(false);
				}
				if (response != null && response.code == 200) {
					if (!TextUtils.isEmpty(response.result)) {
						xhResult.setIsSuccess(true);
						try {
							JSONObject jsonObject = new JSONObject(response.result);
							if (jsonObject.has("count") && jsonObject.getInt("count") > 0 && jsonObject.has("objects") && !jsonObject.isNull("objects")) {
								JSONArray objects = jsonObject.getJSONArray("objects");
								if (objects.length() > 0) {
									synchronized (SubGroupList) {
										for(int i = 0; i < objects.length(); i++){
											JSONObject object = objects.getJSONObject(i);
											if (object.has("objectID") && !object.isNull("objectID")) {
												AppUserGroup userGroup = new AppUserGroup(mAqua, object);
												SubGroupList.add(userGroup);
											}
										}
										// Sorts on group_display_seq as plain strings, with a
										// missing value treated as "". For example, "10" sorts
										// before "9".
										Collections.sort(SubGroupList, new Comparator<aquaObject>(){
											@Override
											public int compare(aquaObject arg0, aquaObject arg1) {
												String group_display_seqL = (arg0 != null && arg0.metadata != null && arg0.metadata.has("group_display_seq") && !arg0.metadata.isNull("group_display_seq")) ? JSONUtils.getString(arg0.metadata, "group_display_seq") : "";
												String group_display_seqR = (arg1 != null && arg1.metadata != null && arg1.metadata.has("group_display_seq") && !arg1.metadata.isNull("group_display_seq")) ? JSONUtils.getString(arg1.metadata, "group_display_seq") : "";
												return group_display_seqL.compareTo(group_display_seqR);
											}	
										});
									}
								}
							}
						} catch (JSONException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
			}
		}
		return xhResult;
	}
	
	/**
	 * Runs in two stages. It first finds the groups this user leads and expands their ids through
	 * AppUserGroup.getSubGroupObjectID. It then queries active users who belong to any of those
	 * groups. This user is left out, and the rest are sorted by full pinyin.
	 */
	public synchronized XHResult getSubGroupUserListOnline(boolean isSync) {
		XHResult xhResult = new XHResult();
		xhResult.setIsSuccess(!isEmpty());
		xhr.xhrResponse response = null;
		if (xhResult.isSuccess()) {
			xhResult.setIsSuccess(false);
			if (this.objectID != null) {
				SubGroupUserList.clear();
				ArrayList<String> subGroupObjectIDs = new ArrayList<String>();
				aquaQuery query = new aquaQuery("application/cdmi-object");
				query.setRootCondition(0, "parentURI", "==", this.mAqua.formatPath(AquaDefaultValue.GroupRootFolderPath));
				query.setMetadataCondition(0, "group_leaderObjectID", "contains", "," + this.objectID + ",");
				query.setMetadataNeedAllFields(AppUserGroup.needFields);
				xhr.xhrParameter p = mAqua.getRequestParameter("PUT", "/cdmi_query", null, query.toCdmiQueryJSONObject(), query.getContentType(), false);
				if (isSync) {
					response = xhr.requestToServer(p);
				} else {
					XHRequest request = new XHRequest(p);
					request.start();
					response = request.response;
				}
				if (response != null) {
					xhResult.setResponse(response);
					xhResult.setIsSuccess(false);
				}
				if (response != null && response.code == 200) {
					if (!TextUtils.isEmpty(response.result)) {
						xhResult.setIsSuccess(true);
						try {
							JSONObject jsonObject = new JSONObject(response.result);
							if (jsonObject.has("count") && jsonObject.getInt("count") > 0 && jsonObject.has("objects") && !jsonObject.isNull("objects")) {
								JSONArray objects = jsonObject.getJSONArray("objects");
								if (objects.length() > 0) {
									for(int i = 0; i < objects.length(); i++){
										JSONObject object = objects.getJSONObject(i);
										if(object.has("objectID")&&!object.isNull("objectID")){
											subGroupObjectIDs.add(object.getString("objectID"));
										}
									}
									if (subGroupObjectIDs.size() > 0) {
										subGroupObjectIDs = AppUserGroup.getSubGroupObjectID(mAqua, subGroupObjectIDs, isSync);
									}
								}
							}
						} catch (JSONException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
				
				// One condition set is built per group id at index k. Each set requires the user
				// root folder as parent, a group field containing ",id,", and the active state.
				// The result is reset to failed so that it reflects this second query. When no
				// groups were found, the first query's outcome is returned.
				if (subGroupObjectIDs.size() > 0) {
					xhResult.setIsSuccess(false);
					aquaQuery tempQuery = new aquaQuery("application/cdmi-object");
					tempQuery.setMetadataNeedAllFields(needFields);
					for(int k = 0; k < subGroupObjectIDs.size(); k++){
						tempQuery.setRootCondition(k, "parentURI", "==", this.mAqua.formatPath(AquaDefaultValue.UserRootFolderPath));
						tempQuery.setMetadataCondition(k, META_USER_GROUP_OBJECTID, "contains", "," + subGroupObjectIDs.get(k) + ",");
						tempQuery.setMetadataCondition(k, META_USER_STATE, "==", STATE_ACTIVE+"");
					}
					xhr.xhrParameter xhParameter = this.mAqua.getRequestParameter("PUT", "/cdmi_query", null, tempQuery.toCdmiQueryJSONObject(),
							tempQuery.getContentType(), false);
					if (isSync) {
						response = xhr.requestToServer(xhParameter);
					} else {
						XHRequest request = new XHRequest(xhParameter);
						request.start();
						response = request.response;
					}
					if (response != null) {
						xhResult.setResponse(response);
						xhResult.setIsSuccess(false);
					}
					if (response != null && response.code == 200) {
						if (!TextUtils.isEmpty(response.result)) {
							xhResult.setIsSuccess(true);
							try {
								JSONObject jsonObject = new JSONObject(response.result);
								if (jsonObject.has("count") && jsonObject.getInt("count") > 0 && jsonObject.has("objects") && !jsonObject.isNull("objects")) {
									JSONArray objects = jsonObject.getJSONArray("objects");
									for(int i = 0; i < objects.length(); i++){
										JSONObject object = objects.getJSONObject(i);
										AppUser appUser = new AppUser(mAqua, object);
										// Compares objectIDs to keep the current user out of their
										// own member list.
										if (!appUser.isEmpty() && appUser.objectID.compareTo(this.objectID)!=0) {
											SubGroupUserList.add(appUser);
										}
									}
									Collections.sort(SubGroupUserList, new Comparator<aquaObject>(){
										@Override
										public int compare(aquaObject arg0, aquaObject arg1) {
											String user_name_full_pingyinL = (arg0 != null && arg0.metadata != null 
													&& arg0.metadata.has(AppUser.SELF_USER_NAME_FULL_PINGYIN) && !arg0.metadata.isNull(AppUser.SELF_USER_NAME_FULL_PINGYIN)) 
													? JSONUtils.getString(arg0.metadata, AppUser.SELF_USER_NAME_FULL_PINGYIN) : "";
											String user_name_full_pingyinR = (arg1 != null && arg1.metadata != null 
													&& arg1.metadata.has(AppUser.SELF_USER_NAME_FULL_PINGYIN) && !arg1.metadata.isNull(AppUser.SELF_USER_NAME_FULL_PINGYIN)) 
													? JSONUtils.getString(arg1.metadata, AppUser.SELF_USER_NAME_FULL_PINGYIN) : "";
											return aquaBaseList.comparePinyin(user_name_full_pingyinL, user_name_full_pingyinR);
										}
									});
								}
							} catch (JSONException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							}
						}
					}
				}
			}
		}
		return xhResult;
	}
	
	/**
	 * Queries active users in the user root folder whose leader field contains ",objectID,". This
	 * relies on the comma wrapping written by toJSONObject. Entries that parse as empty are
	 * dropped, and the rest are sorted by full pinyin.
	 */
	public synchronized XHResult getSubordinateUserListOnline(boolean isSync) {
		XHResult xhResult = new XHResult();
		xhResult.setIsSuccess(!isEmpty());
		xhr.xhrResponse response = null;
		if (xhResult.isSuccess()) {
			xhResult.setIsSuccess(false);
			if (this.objectID != null) {
				SubordinateUserList.clear();
				aquaQuery query = new aquaQuery("application/cdmi-object");
				query.setRootCondition(0, "parentURI", "==", this.mAqua.formatPath(AquaDefaultValue.UserRootFolderPath));
				query.setMetadataCondition(0, META_USER_LEADER_OBJECTID, "contains", "," + this.objectID + ",");
				query.setMetadataCondition(0, META_USER_STATE, "==", STATE_ACTIVE+"");
				query.setMetadataNeedAllFields(needFields);
				xhr.xhrParameter p = mAqua.getRequestParameter("PUT", "/cdmi_query", null, query.toCdmiQueryJSONObject(), query.getContentType(), false);
				if (isSync) {
					response = xhr.requestToServer(p);
				} else {
					XHRequest request = new XHRequest(p);
					request.start();
					response = request.response;
				}
				if (response != null) {
					xhResult.setResponse(response);
					xhResult.setIsSuccess(false);
				}
				if (response != null && response.code == 200) {
					if (!TextUtils.isEmpty(response.result)) {
						xhResult.setIsSuccess(true);
						try {
							JSONObject jsonObject = new JSONObject(response.result);
							if (jsonObject.has("count") && jsonObject.getInt("count") > 0 && jsonObject.has("objects") && !jsonObject.isNull("objects")) {
								JSONArray objects = jsonObject.getJSONArray("objects");
								for(int i = 0; i < objects.length(); i++){
									JSONObject object = objects.getJSONObject(i);
									AppUser appUser = new AppUser(mAqua, object);
									if (!appUser.isEmpty()) {
										SubordinateUserList.add(appUser);
									}
								}
								// Uses aquaBaseList.comparePinyin on the full-pinyin metadata,
								// with a missing value treated as "".
								Collections.sort(SubordinateUserList, new Comparator<aquaObject>(){
									@Override
									public int compare(aquaObject arg0, aquaObject arg1) {
										String user_name_full_pingyinL = (arg0 != null && arg0.metadata != null 
												&& arg0.metadata.has(AppUser.SELF_USER_NAME_FULL_PINGYIN) && !arg0.metadata.isNull(AppUser.SELF_USER_NAME_FULL_PINGYIN)) 
												? JSONUtils.getString(arg0.metadata, AppUser.SELF_USER_NAME_FULL_PINGYIN) : "";
										String user_name_full_pingyinR = (arg1 != null && arg1.metadata != null 
												&& arg1.metadata.has(AppUser.SELF_USER_NAME_FULL_PINGYIN) && !arg1.metadata.isNull(AppUser.SELF_USER_NAME_FULL_PINGYIN)) 
												? JSONUtils.getString(arg1.metadata, AppUser.SELF_USER_NAME_FULL_PINGYIN) : "";
										return aquaBaseList.comparePinyin(user_name_full_pingyinL, user_name_full_pingyinR);
									}
								});
							}
						} catch (JSONException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
			}
		}
		return xhResult;
	}

	/**
	 * Returns null when objectName is null. Otherwise the URL points at the avatar root folder
	 * plus objectName, which is the name that uploadAvatar renames the new file to.
	 */
	public String getAvatarURL() {
		String url = null;
		if (objectName != null) {
			url = mAqua.formatRequestURI("GET", mAqua.formatPath(AquaDefaultValue.UserAvatarRootFolderPath) + objectName);
		}
		return url;
	}

	/**
	 * Does nothing, and sends no message, when the file is null or does not exist. Otherwise the
	 * upload runs on the attachment task pool. A failed upload sends what 1. After the upload, the
	 * result of the rename step is sent as a message.
	 */
	public void uploadAvatar(final File file, final ProgressCallBack<aquaObject> mPCB, final Handler handler) {
		if (file != null && file.exists()) {
			attachmentFile attafile = new attachmentFile(file, "other", objectName);
			JSONObject jsonObj = new JSONObject();
			try {
				// The file and the progress callback reach the runnable through this JSONObject,
				// which the runnable reads back from obj.
				jsonObj.put("_file", attafile);
				jsonObj.put("uploadProgressCallBack", mPCB);
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			aqua.createAquaObjectHaveAttachmentTaskThreadPool.execute(new MyRunnable(jsonObj, handler) {
				@Override
				public void run() {
					JSONObject obj = (JSONObject)this.obj;
					if (obj != null) {
						try {
							attachmentFile thisUploadFile = (attachmentFile)obj.get("_file");
							ProgressCallBack thisUploadProgressCallBack = (ProgressCallBack)obj.opt("uploadProgressCallBack");
							aquaAttachmentObject attaAquaObj = new aquaAttachmentObject(AppUser.this.mAqua, thisUploadFile);
							String name = AppUser.this.objectName + "_" + TimeUtil.aquaCurrentTimeMillis();
							// The new file goes first to a timestamped name. The current avatar is
							// deleted only after the upload has succeeded, and the new file is then
							// renamed to objectName.
							String newPath = AppUser.this.mAqua.formatPath(AquaDefaultValue.UserAvatarRootFolderPath) + name;
							attaAquaObj.setPathAndName(newPath);
							attaAquaObj.uploadStatus = aquaObject.UPLOAD_STATUS_UPLOADING;
							XHResult xhResult = attaAquaObj.uploadInThread(aquaObject.OPTION_CREATE, newPath, null, null, thisUploadProgressCallBack,
									attaAquaObj.getUploadStepCount());
							if (xhResult.isSuccess()) {
								attaAquaObj.uploadStatus = aquaObject.UPLOAD_STATUS_COMPLETE;
							} else {
								attaAquaObj.uploadStatus = aquaObject.UPLOAD_STATUS_FAILED;
								wHandler.sendEmptyMessage(1);
								return;
							}
							// The result of the delete is not checked, so the rename runs even
							// when no earlier avatar existed.
							new aquaObject(AppUser.this.mAqua).deleteCDMIObject(AppUser.this.mAqua.formatPath(AquaDefaultValue.UserAvatarRootFolderPath) + AppUser.this.objectName, true);
							xhResult = attaAquaObj.rename(AppUser.this.objectName, true);
							// If the rename fails, the timestamped upload is removed. The previous
							// avatar has already been deleted by that point.
							if (!xhResult.isSuccess()) {
								attaAquaObj.deleteCDMIObject(true);
							}
							wHandler.sendMessage(xhResult.toMessage());
						} catch (JSONException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
			});
		}
	}

	/**
	 * Only non-null arguments are put into the update, so the keys for null arguments are not
	 * sent. The update goes through modifyCDMIMetadata, which reports to the handler.
	 */
	public synchronized void modify(String user_name_en, String user_mail, String user_phone, String user_gender, Handler handler) {
		JSONObject temp = new JSONObject();
		try {
			if (user_mail != null) {
				temp.put(META_USER_MAIL, user_mail);
			}
			if (user_phone != null) {
				temp.put(META_USER_PHONE, user_phone);
			}
			if (user_gender != null) {
				temp.put(META_USER_GENDER, user_gender);
			}
			if (user_name_en != null) {
				temp.put(META_USER_NAME_EN, user_name_en);
			}
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		super.modifyCDMIMetadata(null, temp, null, handler);
	}
	
	/**
	 * Replaces the placeholders for the user's organization, objectID and class group. A
	 * placeholder stays in the path when its value is null, or when the class group is empty. A
	 * null path gives "". For example, "/o/${userOrganization}/${userObjectID}" with organization
	 * "x" and objectID "42" becomes "/o/x/42".
	 */
	public String formatPath(String path){
		String formatPath = "";
		if(path != null){
			formatPath = path;
			if(this.organization != null){
				formatPath = formatPath.replace("${userOrganization}", this.organization);
			}
			
			if(this.objectID != null){
				formatPath = formatPath.replace("${userObjectID}", this.objectID);
			}
			if (!TextUtils.isEmpty(classGroupOId)) {
				formatPath = formatPath.replace("${classGroupOId}", classGroupOId);
			}
		}
		return formatPath;
	}
}
