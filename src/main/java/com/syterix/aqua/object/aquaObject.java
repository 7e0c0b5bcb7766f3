/*
 * Keeps the client-side state of one stored object, addressed by a slash path or by a bare object
 * ID, and reads, creates, modifies, renames, moves and deletes it on the server with request
 * parameters built by the shared aqua instance. Fields are filled by setByJSONObject, either from
 * a server reply or from JSON saved earlier by toJSONObject, which also carries the local upload
 * progress, step and status. Most operations first call setPathAndName to split the path into
 * parentURI and objectName, or to record an ID. They then send a GET, PUT or DELETE directly or
 * through XHRequest and wrap the response in an XHResult. Each Handler overload packs its
 * arguments into MyRunnable, runs the synchronous form on aqua.fixedThreadPool, and posts the
 * result's toMessage to the handler. Many methods are synchronized because they share
 * updateMetadata, objectID and the path fields.
 */
package com.syterix.aqua.object;

import android.os.Handler;
import android.text.TextUtils;

import com.syterix.aqua.ProgressCallBack;
import com.syterix.aqua.aqua;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * aqua对象类，用于存储上传中数据及获取服务器对象
 * <p>
 * 获取服务器对象需要用到的父类
 *
 */
public class aquaObject {
	private static Logger Log = Logger.getLogger(aquaObject.class);
	/** 自身UUID字段名 */
	public static final String ATTR_OBJECT_ID = "objectID";
	/** 自身名字字段名 */
	public static final String ATTR_OBJECT_NAME = "objectName";
	/** 自身范围字段名 */
	public static final String ATTR_DOMAIN_URI = "domainURI";
	/** doc的value字段名 */
	public static final String ATTR_VALUE = "value";
	/** 自身MetaData字段名 */
	public static final String ATTR_METADATA = "metadata";
	/** 自身父级路径字段名 */
	public static final String ATTR_PARENT_URI = "parentURI";
	/** 自身的版本号字段名 */
	public static final String ATTR_VERSION = "version";
	/** 自身的类型字段名 */
	public static final String ATTR_OBJECT_TYPE = "objectType";
	/** 自身修改时间字段名 */
	public static final String META_CDMI_MTIME = "cdmi_mtime";
	/** 自身大小字段名 */
	public static final String META_CDMI_SIZE = "cdmi_size";
	/** 自身创建时间字段名 */
	public static final String META_CDMI_CTIME = "cdmi_ctime";
	/** 自身所有者字段名 */
	public static final String META_CDMI_OWNER = "cdmi_owner";
	/** 需要回传的数据列表 */
	public final ArrayList<String> needMetadatas;
	/** 自身修改的数据信息 */
	public JSONObject updateMetadata = null;
	/** 用于本地存储的自身上传进度字段名 */
	public static final String SELF_ATTR_UPLOAD_PROGRESS = "_upload_progress";
	/** 用于本地存储的自身上传进度 */
	public int uploadProgress = 0;
	/** 用于本地存储的自身已上传块字段名 */
	public static final String SELF_ATTR_UPLOAD_STEP = "_upload_step";
	/** 用于本地存储的自身已上传块数 */
	public long uploadStep = 0;
	/** 用于本地存储的自身上传状态字段名 */
	public static final String SELF_ATTR_UPLOAD_STATUS = "_upload_status";
	/** 用于本地存储的自身上传进行中状态 */
	public static final int UPLOAD_STATUS_UPLOADING = 1;
	/** 用于本地存储的自身上传完成状态 */
	public static final int UPLOAD_STATUS_COMPLETE = 2;
	/** 用于本地存储的自身上传失败状态 */
	public static final int UPLOAD_STATUS_FAILED = 3;
	/** 用于本地存储的自身上传暂停状态 */
	public static final int UPLOAD_STATUS_PAUSE = 4;
	/** 用于本地存储的自身上传状态 */
	public int uploadStatus = 0;
	/** 用于本地存储的自身的需要回传的数据列表字段名 */
	public static final String SELF_ATTR_NEED_METADATAS = "_need_metadatas";
	/** 用于本地存储的自身的修改的数据信息字段名 */
	public static final String SELF_ATTR_UPDATE_METADATA = "_update_metadata";
	/** 用于本地存储的自身类型字段名 */
	public static final String SELF_TYPE = "type";
	/** 创建操作 */
	public static final int OPTION_CREATE = 1;
	/** 修改操作 */
	public static final int OPTION_MODIFY = 2;
	/** aqua 本地 */
	public final aqua mAqua;
	/** 自身MIME类型 */
	public String objectType;
	/** 自身UUID */
	public String objectID = null;
	/** 自身名字 */
	public String objectName;
	/** 自身范围 */
	public String domainURI;
	/** 自身父级路径 */
	public String parentURI;
	/** 自身的版本号 */
	public String version;
	/** doc的value字段 */
	public String value;
	/** 自身MetaData */
	public JSONObject metadata;
	/** 自身创建时间 */
	public String cdmi_ctime;
	/** 自身创建时间 */
	public long ctime = 0;
	/** 自身修改时间 */
	public String cdmi_mtime;
	/** 自身修改时间 */
	public long mtime = 0;
	/** 自身大小 */
	public long cdmi_size;
	/** 自身所有者 */
	public String cdmi_owner;
	/** 是否需要得到value字段 */
	public boolean needValue;
	/** 用于本地存储是否上传暂停 */
	public boolean uploadIsPause = false;

	/**
	 * Only empties needMetadatas before the base finalizer runs; the list is final, so it is never
	 * replaced.
	 */
	protected void finalize() throws Throwable {
		needMetadatas.clear();
		super.finalize();
	}

	/**
	 * Leaves every field null or zero with an empty needMetadatas, so isEmpty is true until an
	 * objectID arrives through a fetch or setByJSONObject.
	 */
	public aquaObject(aqua a) {
		objectType = null;
		objectName = null;
		domainURI = null;
		parentURI = null;
		version = null;
		value = null;
		metadata = null;
		cdmi_ctime = null;
		ctime = 0;
		cdmi_mtime = null;
		mtime = 0;
		cdmi_size = 0;
		cdmi_owner = null;
		needValue = false;
		needMetadatas = new ArrayList<String>();
		mAqua = a;
	}

	/**
	 * 通过json数据创建对象
	 * 
	 * @param a
	 *            aqua 本地
	 * @param json
	 *            对象数据信息
	 */
	public aquaObject(aqua a, JSONObject json) {
		// Reads both CDMI attributes and the underscore-prefixed local fields, so it accepts a
		// server reply as well as the output of toJSONObject. The boolean from setByJSONObject is
		// dropped, so JSON without objectType still yields an object.
		objectType = null;
		objectName = null;
		domainURI = null;
		parentURI = null;
		version = null;
		value = null;
		metadata = null;
		cdmi_ctime = null;
		ctime = 0;
		cdmi_mtime = null;
		mtime = 0;
		cdmi_size = 0;
		cdmi_owner = null;
		needValue = false;
		needMetadatas = new ArrayList<String>();
		mAqua = a;
		setByJSONObject(json);
	}

	/**
	 * 创建对象并从服务器获取数据
	 * 
	 * @param a
	 *            aqua 本地
	 * @param path
	 *            对象路径/对象UUID
	 * @param needMetadata
	 *            所需元数据
	 * @param synchronous
	 *            是否同步
	 */
	public aquaObject(aqua a, String path, String[] needMetadata,
			boolean synchronous) {
		objectType = null;
		objectName = null;
		domainURI = null;
		parentURI = null;
		version = null;
		value = null;
		metadata = null;
		cdmi_ctime = null;
		ctime = 0;
		cdmi_mtime = null;
		mtime = 0;
		cdmi_size = 0;
		cdmi_owner = null;
		needValue = false;
		needMetadatas = new ArrayList<String>();
		mAqua = a;
		// The required metadata must be set before get, because get builds its field list from
		// needMetadatas through getNeedMetadataString.
		setNeedMetadatas(needMetadata);
		if (!TextUtils.isEmpty(path)) {
			get(path, synchronous);
		}
	}

	/**
	 * 创建对象并从服务器获取数据
	 * 
	 * @param a
	 *            aqua 本地
	 * @param objectType
	 *            对象的MIME类型
	 * @param path
	 *            对象路径/对象UUID
	 * @param needMetadata
	 *            所需元数据
	 * @param synchronous
	 *            是否同步
	 */
	public aquaObject(aqua a, String objectType, String path,
			String[] needMetadata, boolean synchronous) {
		this.objectType = null;
		objectName = null;
		domainURI = null;
		parentURI = null;
		version = null;
		value = null;
		metadata = null;
		cdmi_ctime = null;
		ctime = 0;
		cdmi_mtime = null;
		mtime = 0;
		cdmi_size = 0;
		cdmi_owner = null;
		needValue = false;
		needMetadatas = new ArrayList<String>();
		mAqua = a;
		setNeedMetadatas(needMetadata);
		// objectType is stored only when both path and type are non-empty. Otherwise it stays null
		// and nothing is fetched, even if a path was given.
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(objectType)) {
			this.objectType = objectType;
			get(path, synchronous);
		}
	}

	/**
	 * 设置所需元数据
	 * 
	 * @param needMetadata
	 *            所需元数据
	 */
	public void setNeedMetadatas(String[] needMetadata) {
		// A null array leaves the current list untouched. A non-null array replaces it, and an
		// empty array simply clears it.
		if (needMetadata != null) {
			needMetadatas.clear();
			Collections.addAll(needMetadatas, needMetadata);
		}
	}

	/**
	 * 向所需元数据中加入元数据
	 * 
	 * @param needMetadata
	 *            所需元数据
	 */
	public void addNeedMetadatas(String[] needMetadata) {
		// Appends only names not already in the list, compared as exact strings. For example,
		// adding ["a","b"] to ["b"] gives ["b","a"]; a name repeated within the input is added
		// only once.
		boolean flag = false;

		if (needMetadata != null) {
			for (int i = 0; i < needMetadata.length; i++) {
				flag = false;
				for (int j = 0; j < needMetadatas.size(); j++) {
					if (needMetadata[i].compareTo(needMetadatas.get(j)) == 0) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					needMetadatas.add(needMetadata[i]);
				}
			}
		}
	}

	/**
	 * 获取自身对应服务器URL
	 * 
	 * @return 获取自身对应服务器URL
	 */
	public String getURL() {
		String path = "";
		// The URL needs a non-empty objectID and both path parts. Otherwise the empty string is
		// logged and returned.
		if (!isEmpty() && objectName != null && parentURI != null) {
			path = mAqua.formatRequestURI("GET", parentURI + objectName);
		}
		Log.info("getURL = " + path);
		return path;
	}

	/**
	 * 设置自身的路径及名字
	 * 
	 * @param pathAndName
	 *            自身路径
	 * @return aqua返回的当前路径
	 */
	public synchronized String setPathAndName(String pathAndName) {
		// Normalises the object's location and returns the request path, or null when nothing is
		// known. A path containing "/" sets parentURI and objectName. A string without "/" is
		// taken as an object ID.
		if (pathAndName != null) {
			if (pathAndName.contains("/")) {
				// Trailing slash means a container. Trace for "/a/b/": parentURI becomes "/a/b",
				// objectName becomes "b" and then "b/", and parentURI is cut to "/a/".
				if (pathAndName.endsWith("/")) {
					parentURI = pathAndName.substring(0,
							pathAndName.length() - 1);
					objectName = parentURI.substring(parentURI.lastIndexOf("/") + 1);
					objectName = objectName + "/";
					parentURI = parentURI.substring(0,
							parentURI.lastIndexOf("/") + 1);
				} else {
					// Trace for "/a/c.txt": parentURI is "/a/" and objectName is "c.txt".
					parentURI = pathAndName.substring(0,
							pathAndName.lastIndexOf("/") + 1);
					objectName = pathAndName.substring(pathAndName
							.lastIndexOf("/") + 1);
				}
				// An existing objectType is kept; only a null type is guessed from the trailing
				// slash.
				if (objectType == null) {
					if (pathAndName.endsWith("/"))
						objectType = "application/cdmi-container";
					else
						objectType = "application/cdmi-object";
				}
				// Nulling the argument makes the fallback below rebuild the returned path from
				// parentURI and objectName, so "/a/b/" comes back as "/a/" + "b/".
				pathAndName = null;
			} else {
				// For example, "abc" stores objectID "abc" and returns "/cdmi_objectid/abc".
				// parentURI and objectName are left as they were.
				objectID = pathAndName;
				pathAndName = "/cdmi_objectid/" + objectID;
				if (objectType == null)
					objectType = "application/cdmi-object";
			}
		}
		// A null argument reuses the current state: parentURI plus objectName if both are known,
		// else the ID path when objectID is non-empty, else null.
		if (pathAndName == null || pathAndName.length() == 0) {
			if (parentURI != null && objectName != null) {
				pathAndName = parentURI + objectName;
			} else {
				if (!isEmpty()) {
					pathAndName = "/cdmi_objectid/" + objectID;
				}
			}
		}
		return pathAndName;
	}

	/**
	 * 通过自身路径获取数据
	 * 
	 * @param pathAndName
	 *            自身路径
	 * @param synchronous
	 *            是否同步获取
	 * @return 获取结果
	 */
	public XHResult get(String pathAndName, boolean synchronous) {
		// The GET asks for the fields listed by getNeedMetadataString and sends the current
		// objectType. r becomes successful only when the response succeeds, has a body, and
		// setByJSONObject ends with a non-null objectType.
		pathAndName = setPathAndName(pathAndName);
		xhr.xhrResponse response = null;
		XHResult r = new XHResult(false);
		xhr.xhrParameter p = mAqua.getRequestParameter("GET", pathAndName,
				getNeedMetadataString(), null, objectType, false);
		if (mAqua != null) {
			if (synchronous) {
				response = xhr.requestToServer(p);
			} else {
				XHRequest request = new XHRequest(p);
				request.start();
				response = request.response;
			}
		}
		r.setResponse(response);
		// An empty body or unparsable JSON leaves r unsuccessful; a parse error is only logged.
		if (r.isResponseSuccess() && !TextUtils.isEmpty(response.result)) {
			try {
				JSONObject json = new JSONObject(response.result);
				r.setIsSuccess(setByJSONObject(json));
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return r;
	}

	/**
	 * 将自身转换为json数据
	 * 
	 * @return 自身的json数据
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// The class name is stored under "type", next to the upload progress, step and status,
			// which are always written.
			json.put(SELF_TYPE, this.getClass().getName());
			json.put(SELF_ATTR_UPLOAD_PROGRESS, uploadProgress);
			json.put(SELF_ATTR_UPLOAD_STEP, uploadStep);
			json.put(SELF_ATTR_UPLOAD_STATUS, uploadStatus);
			// Null fields are left out, so feeding this JSON back to setByJSONObject leaves those
			// fields unchanged rather than clearing them.
			if (objectType != null) {
				json.put(ATTR_OBJECT_TYPE, objectType);
			}
			if (objectID != null) {
				json.put(ATTR_OBJECT_ID, objectID);
			}
			if (objectName != null) {
				json.put(ATTR_OBJECT_NAME, objectName);
			}
			if (parentURI != null) {
				json.put(ATTR_PARENT_URI, parentURI);
			}
			if (domainURI != null) {
				json.put(ATTR_DOMAIN_URI, domainURI);
			}
			if (version != null) {
				json.put(ATTR_VERSION, version);
			}
			if (needMetadatas != null) {
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < needMetadatas.size(); i++) {
					jsonArray.put(needMetadatas.get(i));
				}
				json.put(SELF_ATTR_NEED_METADATAS, jsonArray);
			}
			if (updateMetadata != null) {
				json.put(SELF_ATTR_UPDATE_METADATA, updateMetadata);
			}
			// The cdmi_* values are written into this object's own metadata field, so calling this
			// method also changes that field.
			if (metadata == null) {
				metadata = new JSONObject();
			}
			json.put(ATTR_METADATA, metadata);
			if (cdmi_ctime != null) {
				metadata.put(META_CDMI_CTIME, cdmi_ctime);
			}
			if (cdmi_owner != null) {
				metadata.put(META_CDMI_OWNER, cdmi_owner);
			}
			if (cdmi_mtime != null) {
				metadata.put(META_CDMI_MTIME, cdmi_mtime);
			}
			// cdmi_size is always written, as 0 when it was never set.
			metadata.put(META_CDMI_SIZE, cdmi_size);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return json;
	}

	/**
	 * 将json数据转换为自身的内容
	 * 
	 * @param json
	 *            自身的json数据
	 * @return 转换是否成功
	 */
	public boolean setByJSONObject(JSONObject json) {
		// Each key is applied only when present and not JSON null, so absent keys keep their
		// earlier values. A JSONException part way through leaves the earlier fields updated and
		// returns false.
		boolean isSuccess = false;
		if (json != null) {
			try {
				if (json.has(SELF_ATTR_NEED_METADATAS)
						&& !json.isNull(SELF_ATTR_NEED_METADATAS)) {
					JSONArray jsonArray = json
							.getJSONArray(SELF_ATTR_NEED_METADATAS);
					// A present list replaces needMetadatas entirely instead of merging.
					needMetadatas.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						needMetadatas.add(jsonArray.getString(i));
					}
				}
				if (json.has(SELF_ATTR_UPLOAD_PROGRESS)
						&& !json.isNull(SELF_ATTR_UPLOAD_PROGRESS)) {
					uploadProgress = json.getInt(SELF_ATTR_UPLOAD_PROGRESS);
				}
				if (json.has(SELF_ATTR_UPLOAD_STEP)
						&& !json.isNull(SELF_ATTR_UPLOAD_STEP)) {
					uploadStep = json.getLong(SELF_ATTR_UPLOAD_STEP);
				}
				if (json.has(SELF_ATTR_UPLOAD_STATUS)
						&& !json.isNull(SELF_ATTR_UPLOAD_STATUS)) {
					uploadStatus = json.getInt(SELF_ATTR_UPLOAD_STATUS);
				}
				if (json.has(SELF_ATTR_UPDATE_METADATA)
						&& !json.isNull(SELF_ATTR_UPDATE_METADATA)) {
					updateMetadata = json
							.getJSONObject(SELF_ATTR_UPDATE_METADATA);
				}
				// objectType is read before objectName so that the container check below sees the
				// new type.
				if (json.has(ATTR_OBJECT_TYPE)
						&& !json.isNull(ATTR_OBJECT_TYPE)) {
					objectType = json.getString(ATTR_OBJECT_TYPE);
				}
				if (json.has(ATTR_OBJECT_ID) && !json.isNull(ATTR_OBJECT_ID)) {
					objectID = json.getString(ATTR_OBJECT_ID);
				}
				if (json.has(ATTR_OBJECT_NAME)
						&& !json.isNull(ATTR_OBJECT_NAME)) {
					objectName = json.getString(ATTR_OBJECT_NAME);
					// A container name gets a trailing slash, so "docs" becomes "docs/" and
					// matches what setPathAndName produces for container paths.
					if (objectType != null
							&& objectType
									.compareTo("application/cdmi-container") == 0
							&& objectName.lastIndexOf("/") != (objectName
									.length() - 1))
						objectName = objectName + "/";
				}
				if (json.has(ATTR_DOMAIN_URI) && !json.isNull(ATTR_DOMAIN_URI)) {
					domainURI = json.getString(ATTR_DOMAIN_URI);
				}
				if (json.has(ATTR_PARENT_URI) && !json.isNull(ATTR_PARENT_URI)) {
					parentURI = json.getString(ATTR_PARENT_URI);
				}
				if (json.has(ATTR_VERSION) && !json.isNull(ATTR_VERSION)) {
					version = json.getString(ATTR_VERSION);
				}
				if (json.has(ATTR_VALUE) && !json.isNull(ATTR_VALUE)) {
					value = json.getString(ATTR_VALUE);
				}
				if (json.has(ATTR_METADATA) && !json.isNull(ATTR_METADATA)) {
					metadata = json.getJSONObject(ATTR_METADATA);
				}
				// The cdmi_* fields and the ctime/mtime numbers are derived from metadata, which
				// may be the earlier map when the JSON has none. The times are converted by
				// aqua.aquaTimeToLong.
				if (metadata != null) {
					if (metadata.has(META_CDMI_CTIME)
							&& !metadata.isNull(META_CDMI_CTIME)) {
						cdmi_ctime = metadata.getString(META_CDMI_CTIME);
						ctime = aqua.aquaTimeToLong(cdmi_ctime);
					}
					if (metadata.has(META_CDMI_MTIME)
							&& !metadata.isNull(META_CDMI_MTIME)) {
						cdmi_mtime = metadata.getString(META_CDMI_MTIME);
						mtime = aqua.aquaTimeToLong(cdmi_mtime);
					}
					if (metadata.has(META_CDMI_SIZE)
							&& !metadata.isNull(META_CDMI_SIZE)) {
						cdmi_size = metadata.getLong(META_CDMI_SIZE);
					}
					if (metadata.has(META_CDMI_OWNER)
							&& !metadata.isNull(META_CDMI_OWNER)) {
						cdmi_owner = metadata.getString(META_CDMI_OWNER);
					}
				}
				// Success depends only on objectType being non-null, which may come from an
				// earlier call rather than this JSON.
				if (objectType != null) {
					isSuccess = true;
				}
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
		}
		return isSuccess;
	}

	/**
	 * 获取所需元数据
	 * 
	 * @return 所需元数据
	 */
	public String getNeedMetadataString() {
		// Builds the semicolon-separated field list for GET. For example, with needValue false and
		// needMetadatas ["tag"] the result is
		// "objectType;objectID;parentURI;domainURI;objectName;metadata:cdmi_ctime;metadata:cdmi_mtime;metadata:cdmi_owner;metadata:cdmi_size;metadata:tag".
		String s = null;

		if (needMetadatas != null) {
			// value is requested only after modifyCDMIMetadata has been given a value, which sets
			// needValue and never resets it.
			if (needValue) {
				s = ATTR_OBJECT_TYPE + ";" + ATTR_OBJECT_ID + ";"
						+ ATTR_PARENT_URI + ";" + ATTR_DOMAIN_URI + ";"
						+ ATTR_OBJECT_NAME + ";" + ATTR_VALUE + ";";
			} else {
				s = ATTR_OBJECT_TYPE + ";" + ATTR_OBJECT_ID + ";"
						+ ATTR_PARENT_URI + ";" + ATTR_DOMAIN_URI + ";"
						+ ATTR_OBJECT_NAME + ";";
			}
			s = s + ATTR_METADATA + ":" + META_CDMI_CTIME + ";"
					+ ATTR_METADATA + ":" + META_CDMI_MTIME + ";"
					+ ATTR_METADATA + ":" + META_CDMI_OWNER + ";"
					+ ATTR_METADATA + ":" + META_CDMI_SIZE;
			for (int i = 0; i < needMetadatas.size(); i++) {
				s = s + ";" + ATTR_METADATA + ":" + needMetadatas.get(i);
			}
		}
		return s;
	}

	/**
	 * 判断自身是否为空
	 * 
	 * @return 是否为空
	 */
	public boolean isEmpty() {
		// Only objectID counts, so an object with a known path but no ID is still empty.
		return TextUtils.isEmpty(objectID);
	}

	/**
	 * 重命名
	 * 
	 * @param newName
	 *            新名字
	 * @param synchronous
	 *            是否同步
	 * @return 重命名结果
	 */
	public XHResult rename(String newName, boolean synchronous) {
		xhr.xhrResponse response = null;
		XHResult r = new XHResult(false);
		// Requires an ID, both path parts and a non-empty name whose trailing slash matches the
		// type. A container name must end in "/", and a data object name must not.
		if (objectID != null
				&& parentURI != null
				&& objectName != null
				&& !TextUtils.isEmpty(newName)
				&& ((objectType.compareTo("application/cdmi-container") == 0 && newName
						.endsWith("/"))
				|| (objectType.compareTo("application/cdmi-object") == 0 && !newName
						.endsWith("/")))) {
			JSONObject json = new JSONObject();
			try {
				// The move source drops the first character of parentURI. For example, parentURI
				// "/a/" and name "b" give "a/b", while the PUT goes to parentURI plus newName.
				json.put("move", parentURI.substring(1) + objectName);
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			xhr.xhrParameter p = mAqua.getRequestParameter("PUT", parentURI
					+ newName, null, json, objectType, false);
			if (synchronous) {
				response = xhr.requestToServer(p);
			} else {
				XHRequest request = new XHRequest(p);
				request.start();
				response = request.response;
			}
			r.setResponse(response);
			// Only 201 counts as success. objectName is then updated locally, and objectID and
			// parentURI are left unchanged.
			if (response != null && response.code == 201) {
				objectName = newName;
				r.setIsSuccess(true);
			}
		}
		return r;
	}

	/**
	 * 重命名
	 * 
	 * @param newName
	 *            新名字
	 * @param h
	 *            处理线程回调
	 */
	public void rename(String newName, Handler h) {
		// Applies the same checks as the synchronous rename. If they fail, nothing is queued and
		// the handler never gets a message.
		if (objectID != null
				&& parentURI != null
				&& objectName != null
				&& !TextUtils.isEmpty(newName)
				&& ((objectType.compareTo("application/cdmi-container") == 0 && newName
						.endsWith("/"))
				|| (objectType.compareTo("application/cdmi-object") == 0 && !newName
						.endsWith("/")))) {
			aqua.fixedThreadPool.execute(new MyRunnable(newName, h) {

				public void run() {
					String pathAndName = (String) obj;
					// Runs the synchronous rename on a pool thread and posts its result to the
					// handler.
					wHandler.sendMessage(rename(pathAndName, true).toMessage());
				}
			});
		}
	}

	/**
	 * 移动自身到指定位置
	 * 
	 * @param newPathAndName
	 *            指定位置 路径
	 * @param synchronous
	 *            是否同步移动
	 * @return 移动结果
	 */
	public XHResult moveTo(String newPathAndName, boolean synchronous) {
		// newPathAndName is joined directly to objectName, so it needs a trailing slash. For
		// example, "/b/" and "c.txt" give "/b/c.txt". Unlike rename, the move source keeps the
		// full current path with its leading slash.
		xhr.xhrResponse response = null;
		XHResult r = new XHResult(false);
		if (!TextUtils.isEmpty(newPathAndName)) {
			JSONObject json = new JSONObject();
			try {
				json.put("move", parentURI + objectName);
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			xhr.xhrParameter p = mAqua.getRequestParameter("PUT", newPathAndName
					+ objectName, null, json, objectType, false);
			if (synchronous) {
				response = xhr.requestToServer(p);
			} else {
				XHRequest request = new XHRequest(p);
				request.start();
				response = request.response;
			}
			r.setResponse(response);
			// Success is 201 only. parentURI is not changed locally after a move.
			if (response != null && response.code == 201) {
				r.setIsSuccess(true);
			}
		}
		return r;
	}

	/**
	 * 创建CDMI对象
	 * 
	 * @param pathAndName
	 *            对象路径
	 * @param metadata
	 *            元数据
	 * @param synchronous
	 *            是否同步
	 * @return 创建结果
	 */
	public synchronized XHResult createCDMIObject(String pathAndName,
			JSONObject metadata, boolean synchronous) {
		// A null mimetype adds no mimetype key to updateMetadata.
		return createCDMIObject(pathAndName, null, metadata, synchronous);
	}

	/**
	 * 创建CDMI对象
	 * 
	 * @param pathAndName
	 *            对象路径
	 * @param mimetype
	 *            对象MIME类型
	 * @param metadata
	 *            元数据
	 * @param synchronous
	 *            是否同步
	 * @return 创建结果
	 */
	public synchronized XHResult createCDMIObject(String pathAndName,
			String mimetype, JSONObject metadata, boolean synchronous) {
		// The path and changes are recorded first because _upload takes both from the object's
		// state. updateMetadata is merged rather than cleared, so keys from earlier calls are sent
		// too.
		setPathAndName(pathAndName);
		setUpdateMetadata(null, mimetype, metadata);
		XHResult r = new XHResult();
		boolean reCreate = true;
		int m = 0;
		xhr.xhrResponse response = null;
		// 创建失败时先创建父级容器再重试一次
		while (reCreate && ++m < 3) {
			r = _upload(OPTION_CREATE, synchronous);
			if (r.getCode() == 201 || r.getCode() == 204) {
				reCreate = false;
			} else {
				reCreate = true;
				JSONObject json = new JSONObject();
				xhr.xhrParameter p = mAqua.getRequestParameter("PUT", parentURI,
						null, json, "application/cdmi-container", false);
				response = xhr.requestToServer(p);
				if (response != null
						&& (response.code == 201 || response.code == 204))
					reCreate = true;
				else
					reCreate = false;
			}
		}
		return r;
	}

	/**
	 * 创建CDMI对象
	 * 
	 * @param pathAndName
	 *            对象路径
	 * @param metadata
	 *            元数据
	 * @param mimetype
	 *            对象MIME类型
	 * @param h
	 *            处理线程回调
	 */
	public synchronized void createCDMIObject(final String pathAndName,
			final JSONObject metadata, final String mimetype, Handler h) {
		// The arguments travel through MyRunnable's single obj as JSON. A null argument is not
		// stored, so has() is false in run and the matching local stays null.
		JSONObject json = new JSONObject();
		try {
			json.put("pathAndName", pathAndName);
			json.put("metadata", metadata);
			json.put("_mimetype", mimetype);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		aqua.fixedThreadPool.execute(new MyRunnable(json, h) {

			public void run() {
				JSONObject json = (JSONObject) obj;
				String p = null;
				JSONObject m = null;
				String t = null;
				try {
					if (json.has("pathAndName")) {
						p = json.getString("pathAndName");
					}
					if (json.has("metadata")) {
						m = json.getJSONObject("metadata");
					}
					if (json.has("_mimetype")) {
						t = json.getString("_mimetype");
					}
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
				// Calls the synchronous create on the pool thread, so the retry loop runs there
				// too, and posts the result.
				wHandler.sendMessage(createCDMIObject(p, t, m, true).toMessage());
			}
		});
	}

	/**
	 * 修改自身信息
	 * 
	 * @param version
	 *            版本号
	 * @param mime
	 *            MIME类型
	 * @param metadata
	 *            metadata
	 * @return 自身修改的数据信息
	 */
	public synchronized JSONObject setUpdateMetadata(String version,
			String mime, JSONObject metadata) {
		// Merges rather than replaces: only non-null arguments overwrite, and earlier keys remain
		// until updateMetadata is reassigned. The MIME type is kept under "mimetype", a key that
		// setByJSONObject does not read.
		try {
			if (updateMetadata == null)
				updateMetadata = new JSONObject();
			if (mime != null)
				updateMetadata.put("mimetype", mime);
			if (version != null)
				updateMetadata.put("version", version);
			if (metadata != null)
				updateMetadata.put("metadata", metadata);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		return updateMetadata;
	}

	/**
	 * 修改自身信息
	 * 
	 * @param metadata
	 *            metadata
	 * @param synchronous
	 *            是否同步
	 * @return 修改结果
	 */
	public synchronized XHResult modifyCDMIMetadata(JSONObject metadata,
			boolean synchronous) {
		// These overloads fill the unused arguments with null, so no version or value is sent and
		// the current path is reused when pathAndName is null.
		return modifyCDMIMetadata(null, metadata, null, null, null,
				synchronous);
	}

	/**
	 * 修改自身信息
	 * 
	 * @param metadata
	 *            metadata
	 * @param mime
	 *            MIME类型
	 * @param synchronous
	 *            是否同步
	 * @return 修改结果
	 */
	public synchronized XHResult modifyCDMIMetadata(JSONObject metadata,
			String mime, boolean synchronous) {
		return modifyCDMIMetadata(null, metadata, null, mime, null, synchronous);
	}

	/**
	 * 修改自身信息
	 * 
	 * @param pathAndName
	 *            路径
	 * @param metadata
	 *            metadata
	 * @param mime
	 *            MIME类型
	 * @param synchronous
	 *            是否同步
	 * @return 修改结果
	 */
	public synchronized XHResult modifyCDMIMetadata(String pathAndName,
			JSONObject metadata, String mime, boolean synchronous) {
		return modifyCDMIMetadata(pathAndName, metadata, null, mime, null,
				synchronous);
	}

	/**
	 * 修改自身信息
	 * 
	 * @param pathAndName
	 *            路径
	 * @param metadata
	 *            metadata
	 * @param version
	 *            版本号
	 * @param mime
	 *            MIME类型
	 * @param value
	 *            value字段值
	 * @param synchronous
	 *            是否同步
	 * @return 修改结果
	 */
	public synchronized XHResult modifyCDMIMetadata(String pathAndName,
			JSONObject metadata, String version, String mime, String value,
			boolean synchronous) {
		// A non-empty value is sent in updateMetadata and also switches needValue on, so later
		// GETs request the value field.
		setPathAndName(pathAndName);
		setUpdateMetadata(version, mime, metadata);
		if (!TextUtils.isEmpty(value)) {
			needValue = true;
			try {
				updateMetadata.put(ATTR_VALUE, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return _upload(OPTION_MODIFY, synchronous);
	}

	/**
	 * 修改自身信息
	 * 
	 * @param pathAndName
	 *            路径
	 * @param metadata
	 *            metadata
	 * @param mime
	 *            MIME类型
	 * @param h
	 *            处理线程回调
	 */
	public synchronized void modifyCDMIMetadata(String pathAndName,
			JSONObject metadata, String mime, Handler h) {
		// Passes a null version to the Handler overload below.
		modifyCDMIMetadata(pathAndName, metadata, null, mime, h);
	}

	/**
	 * 修改自身信息
	 * 
	 * @param pathAndName
	 *            路径
	 * @param metadata
	 *            metadata
	 * @param version
	 *            版本号
	 * @param mime
	 *            MIME类型
	 * @param h
	 *            处理线程回调
	 */
	public synchronized void modifyCDMIMetadata(final String pathAndName,
			final JSONObject metadata, final String version,
			final String mime, Handler h) {
		// The async form has no value argument, so it always passes null to the synchronous call
		// and never changes needValue.
		JSONObject json = new JSONObject();
		try {
			json.put("pathAndName", pathAndName);
			json.put("metadata", metadata);
			json.put("_version", version);
			json.put("_mimetype", mime);
		} catch (JSONException e) {
			ConfigureLog4J.printStackTrace(e, Log);
		}
		aqua.fixedThreadPool.execute(new MyRunnable(json, h) {

			public void run() {
				JSONObject json = (JSONObject) obj;
				String p = null;
				JSONObject m = null;
				String t = null;
				String v = null;
				try {
					if (json.has("pathAndName")) {
						p = json.getString("pathAndName");
					}
					if (json.has("metadata")) {
						m = json.getJSONObject("metadata");
					}
					if (json.has("_version")) {
						v = json.getString("_version");
					}
					if (json.has("_mimetype")) {
						t = json.getString("_mimetype");
					}
				} catch (JSONException e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
				wHandler.sendMessage(modifyCDMIMetadata(p, m, v, t, null, true).toMessage());
			}
		});
	}

	/**
	 * 删除自身
	 * 
	 * @param synchronous
	 *            是否同步
	 * @return 删除结果
	 */
	public synchronized XHResult deleteCDMIObject(boolean synchronous) {
		// A null path makes setPathAndName fall back to the current path or the ID path.
		return deleteCDMIObject(null, synchronous);
	}

	/**
	 * 删除自身
	 * 
	 * @param path
	 *            路径
	 * @param h
	 *            处理线程回调
	 */
	public synchronized void deleteCDMIObject(String path, Handler h) {
		// Runs the synchronous delete on a pool thread and posts its result to the handler.
		aqua.fixedThreadPool.execute(new MyRunnable(path, h) {

			public void run() {
				String Path = (String) obj;
				wHandler.sendMessage(deleteCDMIObject(Path, true).toMessage());
			}
		});
	}

	/**
	 * 删除自身
	 * 
	 * @param pathAndName
	 *            路径
	 * @param synchronous
	 *            是否同步
	 * @return 删除结果
	 */
	public synchronized XHResult deleteCDMIObject(String pathAndName,
			boolean synchronous) {
		XHResult r = new XHResult(false);
		pathAndName = setPathAndName(pathAndName);
		// When no path can be resolved, no request is sent and the result stays unsuccessful.
		if (!TextUtils.isEmpty(pathAndName)) {
			xhr.xhrParameter p = mAqua.getRequestParameter("DELETE", pathAndName,
					null, null, objectType, false);
			xhr.xhrResponse response = null;
			if (synchronous) {
				response = xhr.requestToServer(p);
			} else {
				XHRequest request = new XHRequest(p);
				request.start();
				response = request.response;
			}
			r.setResponse(response);
			// Only 204 is success. It clears objectID, so isEmpty becomes true, but parentURI and
			// objectName are kept.
			if (response != null && response.code == 204) {
				objectID = null;
				r.setIsSuccess(true);
			}
		}
		return r;
	}

	/**
	 * 执行上传任务
	 * 
	 * @param option
	 *            任务类型
	 * @param synchronous
	 *            是否同步
	 * @return 上传结果
	 */
	private synchronized XHResult _upload(int option, boolean synchronous) {
		XHResult r = new XHResult(false);
		// The path comes only from the current state, so callers must call setPathAndName first.
		String pathAndName = setPathAndName(null);
		if (!TextUtils.isEmpty(pathAndName)) {
			String m = null;
			try {
				// For a modify, the field list names each top-level key of updateMetadata and each
				// metadata sub-key as "metadata:key". For example,
				// {"mimetype":..,"metadata":{"tag":..}} gives ";mimetype;metadata:tag", and the
				// leading ";" is cut off. A create sends no field list.
				if (option == OPTION_MODIFY && updateMetadata != null) {
					m = "";
					JSONArray keys = updateMetadata.names();
					if (keys != null) {
						for (int i = 0; i < keys.length(); i++) {
							if (keys.getString(i).compareTo(ATTR_METADATA) != 0)
								m = m + ";" + keys.getString(i);
							else {
								JSONObject meta = updateMetadata
										.getJSONObject(ATTR_METADATA);
								JSONArray metas = meta.names();
								if (metas != null) {
									for (int j = 0; j < metas.length(); j++) {
										m += ";" + ATTR_METADATA + ":"
												+ metas.getString(j);
									}
								}
							}
						}
					}
					if (!TextUtils.isEmpty(m))
						m = m.substring(1);
				}
			} catch (JSONException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			}
			xhr.xhrParameter p = mAqua.getRequestParameter("PUT", pathAndName, m,
					updateMetadata, objectType, false);
			xhr.xhrResponse response = null;
			if (synchronous) {
				response = xhr.requestToServer(p);
			} else {
				XHRequest request = new XHRequest(p);
				request.start();
				response = request.response;
			}
			r.setResponse(response);
			if (r.isResponseSuccess()) {
				// A 201 with a body refreshes the object from the server reply. A 204 applies
				// updateMetadata itself through setByJSONObject, so a "metadata" entry replaces
				// the local metadata map. Any other code leaves r unsuccessful.
				if (r.getCode() == 201 && !TextUtils.isEmpty(response.result)) {
					try {
						JSONObject json = new JSONObject(response.result);
						r.setIsSuccess(setByJSONObject(json));
					} catch (JSONException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
				} else if (r.getCode() == 204) {
					r.setIsSuccess(setByJSONObject(updateMetadata));
				}
			}
		}
		return r;
	}

	/**
	 * 执行上传任务
	 * 
	 * @param option
	 *            任务类型
	 * @param back
	 *            上传进度回调
	 * @return 上传结果
	 */
	public synchronized XHResult uploadInThread(int option,
			ProgressCallBack<aquaObject> back) {
		// Reports 0 before the blocking upload and 100 only on success, with no steps in between.
		// It runs on the caller's thread.
		if (back != null)
			back.progress(0, this);
		XHResult r = _upload(option, true);
		if (r.isSuccess() && back != null)
			back.progress(100, this);
		return r;
	}
}
