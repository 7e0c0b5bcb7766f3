/*
 * Maps a user group, stored on the server as a CDMI object, between its public fields and the JSON
 * "metadata" object handled by the superclass. Both constructors fix the metadata key list and the
 * object type. The JSON constructor fills fields through setByJSONObject, which strips outer
 * commas from ID lists and derives pinyin for the name when it is absent. toJSONObject writes the
 * fields back into the superclass output. The static getSubGroupObjectID adds descendant group IDs
 * to a caller's list by repeating cdmi_query requests until a round finds no new group.
 */
package com.syterix.aqua.appobject;

import com.syterix.aqua.AquaDefaultValue;
import com.syterix.aqua.aqua;
import com.syterix.aqua.aquaQuery;
import com.syterix.aqua.object.aquaObject;
import com.syterix.mylibpinyin.Pinyin4j;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUserGroup extends aquaObject
{
	/**
	 * Used only to print stack traces of JSON failures in this class.
	 */
	private static Logger Log = Logger.getLogger(AppUserGroup.class);

	/**
	 * Metadata keys: setByJSONObject reads each one into the field of matching meaning, and
	 * toJSONObject writes it back.
	 */
	public static final String META_GROUP_NAME = "group_name";
	public static final String META_GROUP_LEADEROBJECTID = "group_leaderObjectID";
	public static final String META_GROUP_COMPANY = "group_company";
	public static final String META_GROUP_PARENT_GROUP_OBJECTID = "group_parentgroupObjectID";
	public static final String META_GROUP_PHONE = "group_phone";
	public static final String META_GROUP_ADDR = "group_addr";
	public static final String META_GROUP_TYPE = "group_type";
	public static final String META_GROUP_CREATETIME = "group_createtime";
	public static final String META_GROUP_MAIL = "group_mail";
	public static final String META_GROUP_DESC = "group_desc";
	public static final String META_GROUP_DISPLAY_SEQ = "group_display_seq";
	
	public static final String META_GROUP_CLASS_YEAR = "group_class_year";
	public static final String META_GROUP_CLASS_DISPLAYORDER = "group_class_displayorder";
	public static final String META_GROUP_CLASS_GRADE = "group_class_grade";
	public static final String META_GROUP_CLASS_ABBR = "group_class_abbr";
	public static final String META_GROUP_CLASS_COLOR = "group_class_color";
	public static final String META_GROUP_COURSEID = "group_courseID";
	
	/**
	 * These keys are not in needFields; setByJSONObject computes their values from the name when
	 * the stored metadata lacks them.
	 */
	public static final String SELF_GROUP_NAME_INITIAL_PINGYIN = "self_group_name_initial_pingyin";
	public static final String SELF_GROUP_NAME_FULL_PINGYIN = "self_group_name_full_pingyin";
	
	/**
	 * Passed to setNeedMetadatas by both constructors and used as the requested field list of
	 * every query in getSubGroupObjectID.
	 */
	public static final String[] needFields = {META_GROUP_NAME, META_GROUP_LEADEROBJECTID
			, META_GROUP_PHONE, META_GROUP_ADDR, META_GROUP_COMPANY, META_GROUP_PARENT_GROUP_OBJECTID,
			META_GROUP_TYPE,META_GROUP_DISPLAY_SEQ,META_GROUP_CREATETIME,META_GROUP_MAIL,META_GROUP_DESC,META_GROUP_CLASS_YEAR,META_GROUP_CLASS_GRADE,
			META_GROUP_CLASS_ABBR,META_GROUP_CLASS_COLOR,META_GROUP_COURSEID,META_GROUP_CLASS_DISPLAYORDER};

	public String name = null;
	public String nameInitialPinyin = null;
	public String nameFullPinyin = null;
	public String company = null;
	public String leaderObjectId = null;
	/**
	 * After setByJSONObject this holds the stored text with one leading and one trailing comma
	 * removed, for example "a,b" from ",a,b,".
	 */
	public String parentGroupObjectID = null;
	/**
	 * Defaults to GROUP_TYPE_GENERAL, and toJSONObject writes it even when it was never set.
	 */
	public int type = 0;
	public String createTime = null;
	public String phone = null;
	public String mail = null;
	public String addr = null;
	public String description = null;
	public String displaySeq = null;
	public String group_class_year = null;
	public String group_class_displayorder = null;
	public String group_class_grade = null;
	public String group_class_abbr = null;
	public String group_class_color = null;
	public String group_courseID = null;
	
	/**
	 * Values for type; GROUP_TYPE_ALL is 99, outside the 0 to 5 range of the others.
	 */
	public static final int GROUP_TYPE_GENERAL = 0;
	public static final int GROUP_TYPE_COMMUNICATION = 1;
	public static final int GROUP_TYPE_MEETING = 2;
	public static final int GROUP_TYPE_COMMUNICATION_MEETING = 3;
	public static final int GROUP_TYPE_CLASS = 4;
	public static final int GROUP_TYPE_subject = 5;
	public static final int GROUP_TYPE_ALL = 99;

	/**
	 * Pinyin fields stay null here; they are derived only when setByJSONObject runs.
	 */
	public AppUserGroup(aqua aqua, String name)
	{
		super(aqua);
		setNeedMetadatas(needFields);
		objectType = "application/cdmi-object";
		this.name = name;
	}

	/**
	 * The boolean from setByJSONObject is discarded, so if parsing fails the fields keep their
	 * defaults.
	 */
	public AppUserGroup(aqua aqua, JSONObject group)
	{
		super(aqua);
		setNeedMetadatas(needFields);
		objectType = "application/cdmi-object";
		setByJSONObject(group);
	}

	/**
	 * Adds the group fields to the superclass JSON. It returns that JSON unchanged if it is null
	 * or has no "metadata" key. A null field adds no key.
	 */
	public JSONObject toJSONObject()
	{
		JSONObject jsObject = super.toJSONObject();
		if (jsObject != null)
		{
			try
			{
				if (jsObject.has("metadata"))
				{
					JSONObject metadata = jsObject.getJSONObject("metadata");
					// Written unconditionally, unlike the other fields.
					metadata.put(AppUserGroup.META_GROUP_TYPE, type);
					if (name != null)
					{
						metadata.put(AppUserGroup.META_GROUP_NAME, name);
					}
					if (nameInitialPinyin != null)
					{
						metadata.put(SELF_GROUP_NAME_INITIAL_PINGYIN, nameInitialPinyin);
					}
					if (nameFullPinyin != null)
					{
						metadata.put(SELF_GROUP_NAME_FULL_PINGYIN, nameFullPinyin);
					}
					if (company != null)
					{
						metadata.put(AppUserGroup.META_GROUP_COMPANY, company);
					}
					if (leaderObjectId != null)
					{
						metadata.put(AppUserGroup.META_GROUP_LEADEROBJECTID, leaderObjectId);
					}
					if (parentGroupObjectID != null)
					{
						metadata.put(AppUserGroup.META_GROUP_PARENT_GROUP_OBJECTID, parentGroupObjectID);
					}
					
					if(createTime != null){
						metadata.put(AppUserGroup.META_GROUP_CREATETIME, createTime);
					}
					
					if(phone != null){
						metadata.put(AppUserGroup.META_GROUP_PHONE, phone);
					}
					
					if(mail != null){
						metadata.put(AppUserGroup.META_GROUP_MAIL, mail);
					}
					
					if(addr != null){
						metadata.put(AppUserGroup.META_GROUP_ADDR, addr);
					}
					
					if(description != null){
						metadata.put(AppUserGroup.META_GROUP_DESC, description);
					}
					
					if(displaySeq != null){
						metadata.put(AppUserGroup.META_GROUP_DISPLAY_SEQ, displaySeq);
					}
					
					if(group_class_year != null){
						metadata.put(AppUserGroup.META_GROUP_CLASS_YEAR, group_class_year);
					}
					
					if(group_class_displayorder != null){
						metadata.put(AppUserGroup.META_GROUP_CLASS_DISPLAYORDER, group_class_displayorder);
					}
					
					if(group_class_grade != null){
						metadata.put(AppUserGroup.META_GROUP_CLASS_GRADE, group_class_grade);
					}
					
					if(group_class_abbr != null){
						metadata.put(AppUserGroup.META_GROUP_CLASS_ABBR, group_class_abbr);
					}
					
					if(group_class_color != null){
						metadata.put(AppUserGroup.META_GROUP_CLASS_COLOR, group_class_color);
					}
					
					if(group_courseID != null){
						metadata.put(AppUserGroup.META_GROUP_COURSEID, group_courseID);
					}
				}
			} catch (JSONException e)
			{
				// The exception is logged and the partly filled object is still returned.
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return jsObject;
	}

	/**
	 * Reads group fields from the inherited metadata only when the superclass parse returns true,
	 * and returns that same result. A key that is missing or JSON null leaves the field's earlier
	 * value in place.
	 */
	public boolean setByJSONObject(JSONObject jsObject)
	{
		boolean result = super.setByJSONObject(jsObject);
		if (result)
		{
			try
			{
				if (metadata != null)
				{
					if (metadata.has(AppUserGroup.META_GROUP_NAME) && !metadata.isNull(AppUserGroup.META_GROUP_NAME))
					{
						name = metadata.getString(AppUserGroup.META_GROUP_NAME);
					}
					if (metadata.has(SELF_GROUP_NAME_INITIAL_PINGYIN) && !metadata.isNull(SELF_GROUP_NAME_INITIAL_PINGYIN))
					{
						nameInitialPinyin = metadata.getString(SELF_GROUP_NAME_INITIAL_PINGYIN);
					}
					if (metadata.has(SELF_GROUP_NAME_FULL_PINGYIN) && !metadata.isNull(SELF_GROUP_NAME_FULL_PINGYIN))
					{
						nameFullPinyin = metadata.getString(SELF_GROUP_NAME_FULL_PINGYIN);
					}
					// Must follow the reads of name and the stored pinyin so that stored values
					// win. The computed value is also put into metadata.
					if (name != null && nameInitialPinyin == null)
					{
						nameInitialPinyin = Pinyin4j.getPinyinEx(name, Pinyin4j.Mode.INITIAL);
						metadata.put(SELF_GROUP_NAME_INITIAL_PINGYIN, nameInitialPinyin);
					}
					if (name != null && nameFullPinyin == null)
					{
						nameFullPinyin = Pinyin4j.getPinyinEx(name, Pinyin4j.Mode.FULL);
						metadata.put(SELF_GROUP_NAME_FULL_PINGYIN, nameFullPinyin);
					}
					if (metadata.has(AppUserGroup.META_GROUP_COMPANY) && !metadata.isNull(AppUserGroup.META_GROUP_COMPANY))
					{
						company = metadata.getString(AppUserGroup.META_GROUP_COMPANY);
					}
					if (metadata.has(AppUserGroup.META_GROUP_LEADEROBJECTID)
							&& !metadata.isNull(AppUserGroup.META_GROUP_LEADEROBJECTID))
					{
						leaderObjectId = metadata.getString(AppUserGroup.META_GROUP_LEADEROBJECTID);
						// Removes at most one comma from each end: ",a,b," becomes "a,b", but
						// ",,a" becomes ",a". An empty string is kept as is.
						if(leaderObjectId != null && leaderObjectId.length() > 0){
							//去掉前后的‘,’
							if(leaderObjectId.indexOf(",") == 0){
								leaderObjectId = leaderObjectId.substring(1);
							}
							if(leaderObjectId.endsWith(",")){
								// Because endsWith matched, lastIndexOf(",") is length minus one,
								// so only the final character is cut.
								leaderObjectId = leaderObjectId.substring(0,leaderObjectId.lastIndexOf(","));
							}
						}
					}
					if (metadata.has(AppUserGroup.META_GROUP_PARENT_GROUP_OBJECTID)
							&& !metadata.isNull(AppUserGroup.META_GROUP_PARENT_GROUP_OBJECTID))
					{
						parentGroupObjectID = metadata.getString(AppUserGroup.META_GROUP_PARENT_GROUP_OBJECTID);
						if(parentGroupObjectID != null && parentGroupObjectID.length() > 0){
							//去掉前后的‘,’
							if(parentGroupObjectID.indexOf(",") == 0){
								parentGroupObjectID = parentGroupObjectID.substring(1);
							}
							if(parentGroupObjectID.endsWith(",")){
								parentGroupObjectID = parentGroupObjectID.substring(0,parentGroupObjectID.lastIndexOf(","));
							}
						}
					}
					// An empty string leaves type unchanged. optInt yields 0 for text that does
					// not parse as an integer, so "abc" sets type to GENERAL.
					if (metadata.has(AppUserGroup.META_GROUP_TYPE)
							&& !metadata.isNull(AppUserGroup.META_GROUP_TYPE) && metadata.getString(META_GROUP_TYPE).length() > 0)
					{
						type = metadata.optInt(META_GROUP_TYPE);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CREATETIME)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CREATETIME))
					{
						createTime = metadata.getString(AppUserGroup.META_GROUP_CREATETIME);
					}
					if (metadata.has(AppUserGroup.META_GROUP_PHONE)
							&& !metadata.isNull(AppUserGroup.META_GROUP_PHONE))
					{
						phone = metadata.getString(AppUserGroup.META_GROUP_PHONE);
					}
					if (metadata.has(AppUserGroup.META_GROUP_MAIL)
							&& !metadata.isNull(AppUserGroup.META_GROUP_MAIL))
					{
						mail = metadata.getString(AppUserGroup.META_GROUP_MAIL);
					}
					if (metadata.has(AppUserGroup.META_GROUP_ADDR)
							&& !metadata.isNull(AppUserGroup.META_GROUP_ADDR))
					{
						addr = metadata.getString(AppUserGroup.META_GROUP_ADDR);
					}
					if (metadata.has(AppUserGroup.META_GROUP_DESC)
							&& !metadata.isNull(AppUserGroup.META_GROUP_DESC))
					{
						description = metadata.getString(AppUserGroup.META_GROUP_DESC);
					}
					if (metadata.has(AppUserGroup.META_GROUP_DISPLAY_SEQ)
							&& !metadata.isNull(AppUserGroup.META_GROUP_DISPLAY_SEQ))
					{
						displaySeq = metadata.getString(AppUserGroup.META_GROUP_DISPLAY_SEQ);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CLASS_YEAR)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CLASS_YEAR))
					{
						group_class_year = metadata.getString(AppUserGroup.META_GROUP_CLASS_YEAR);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CLASS_DISPLAYORDER)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CLASS_DISPLAYORDER))
					{
						group_class_displayorder = metadata.getString(AppUserGroup.META_GROUP_CLASS_DISPLAYORDER);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CLASS_GRADE)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CLASS_GRADE))
					{
						group_class_grade = metadata.getString(AppUserGroup.META_GROUP_CLASS_GRADE);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CLASS_ABBR)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CLASS_ABBR))
					{
						group_class_abbr = metadata.getString(AppUserGroup.META_GROUP_CLASS_ABBR);
					}
					if (metadata.has(AppUserGroup.META_GROUP_CLASS_COLOR)
							&& !metadata.isNull(AppUserGroup.META_GROUP_CLASS_COLOR))
					{
						group_class_color = metadata.getString(AppUserGroup.META_GROUP_CLASS_COLOR);
					}
					if (metadata.has(AppUserGroup.META_GROUP_COURSEID)
							&& !metadata.isNull(AppUserGroup.META_GROUP_COURSEID))
					{
						group_courseID = metadata.getString(AppUserGroup.META_GROUP_COURSEID);
					}
				}
			} catch (JSONException e)
			{
				// Fields after the failing key are skipped, but the method still returns true
				// because result came from the superclass.
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return result;
	}
	
	/**
	 * Grows the given list in place with the IDs of groups whose parent metadata contains ",id,"
	 * for some ID already in the list, then repeats for each newly found group. A null or empty
	 * list is returned untouched. Being static synchronized, concurrent calls run one at a time.
	 */
	public static synchronized ArrayList<String> getSubGroupObjectID(aqua hzCloud, ArrayList<String> parentGroupObjectIDArray,boolean synchronous){
		if(parentGroupObjectIDArray != null && parentGroupObjectIDArray.size() > 0){
			aquaQuery groupQuery = new aquaQuery("application/cdmi-object");
            for(int i = 0; i < parentGroupObjectIDArray.size(); i++){
				// Each index i pairs a parent-folder condition on the group root path with a
				// metadata condition for one parent ID. The ID is wrapped in commas so that
				// "contains" cannot match an ID that is only a substring of another.
				groupQuery.setRootCondition(i, "parentURI", "==", hzCloud.formatPath(AquaDefaultValue.GroupRootFolderPath));
				groupQuery.setMetadataCondition(i, META_GROUP_PARENT_GROUP_OBJECTID, "contains", "," + parentGroupObjectIDArray.get(i) + ",");
			}
			groupQuery.setMetadataNeedAllFields(needFields);
			xhr.xhrParameter para = hzCloud.getRequestParameter("PUT", "/cdmi_query", null
					, groupQuery.toCdmiQueryJSONObject(), groupQuery.getContentType(), false);
			xhr.xhrResponse resp = null;
			if (synchronous)
			{
				// The synchronous path blocks on requestToServer. The other path starts an
				// XHRequest and reads its response field right after start().
				resp = xhr.requestToServer(para);
			} else
			{
				XHRequest request = new XHRequest(para);
				request.start();
				resp = request.response;
			}
			// Keep querying for child groups of newly found groups until no new ones appear
			while (resp != null && resp.code == 200 && resp.result != null && resp.result.length() > 0)
			{
				try {
					JSONObject res = new JSONObject(resp.result);
					// The loop ends when the reply has a zero count or no objects array.
					if(res.has("count") && res.getInt("count") > 0 && res.has("objects") && !res.isNull("objects")){
						JSONArray groups = res.getJSONArray("objects");
						if(groups.length() > 0){
							aquaQuery hzCloudGroupQuery = new aquaQuery("application/cdmi-object");
							hzCloudGroupQuery.setMetadataNeedAllFields(needFields);
							boolean hasNewCondition = false;
							for(int i = 0; i < groups.length(); i++){
								JSONObject group = groups.getJSONObject(i);
								if(group.has("objectID") && !group.isNull("objectID")){
									// A linear scan over the growing list. Each round either adds
									// at least one unseen ID or breaks, so parent links that form
									// a cycle cannot loop forever.
									boolean notInParentGroupObjectID = true;
									for(int j = 0; j < parentGroupObjectIDArray.size(); j++){
										if(parentGroupObjectIDArray.get(j).compareTo(group.getString("objectID")) == 0){
											notInParentGroupObjectID = false;
											break;
										}
									}
									if(notInParentGroupObjectID){
										parentGroupObjectIDArray.add(group.getString("objectID"));
										// The condition index is the position in the reply, so
										// indices have gaps where a group was already known.
										hzCloudGroupQuery.setRootCondition(i, "parentURI", "==", hzCloud.formatPath(AquaDefaultValue.GroupRootFolderPath));
										hzCloudGroupQuery.setMetadataCondition(i, META_GROUP_PARENT_GROUP_OBJECTID, "contains", "," + group.getString("objectID") + ",");
										hasNewCondition = true;
									}
								}
							}
							if(hasNewCondition){
								xhr.xhrParameter groupPara = hzCloud.getRequestParameter("PUT", "/cdmi_query", null
										, hzCloudGroupQuery.toCdmiQueryJSONObject(), hzCloudGroupQuery.getContentType(), false);
								// Cleared before the new request, so a failed request ends the
								// loop through the null check.
								resp = null;
								if (synchronous)
								{
									resp = xhr.requestToServer(groupPara);
								} else
								{
									XHRequest request = new XHRequest(groupPara);
									request.start();
									resp = request.response;
								}
							}
							else{
								// Every returned group was already in the list, so the search is
								// finished.
								break;
							}
						}
						else{
							break;
						}
					}
					else{
						break;
					}
				}
				catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
					// A malformed reply stops the search, and the IDs found so far are kept.
					break;
				}
			}
		}
		// The same list object the caller passed: the original parent IDs first, then descendant
		// IDs in discovery order.
		return parentGroupObjectIDArray;
	}
}
