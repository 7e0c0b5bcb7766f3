package com.syterix.aqua.list;

import android.text.TextUtils;

import com.syterix.aqua.aqua;
import com.syterix.aqua.aquaQuery;
import com.syterix.aqua.object.aquaObject;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibxhr.XHRequest;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of the objects stored in one folder, read a page at a time with a CDMI query.
 */
public abstract class aquaBaseList {
	/** Objects per page. */
	public static final int PAGE_SIZE = 100;
	protected final aqua mAqua;
	private final String mFolderPath;
	private final String[] mNeedFields;
	private final ArrayList<aquaObject> mList = new ArrayList<aquaObject>();

	protected aquaBaseList(aqua a, String folderPath, String[] needFields) {
		mAqua = a;
		mFolderPath = folderPath;
		mNeedFields = needFields;
	}

	/** Makes the list's item from one object of the query result. */
	protected abstract aquaObject createItem(JSONObject object);

	/**
	 * Reads one page (the first is 1) of the folder's objects into the list.
	 */
	public synchronized XHResult get(boolean synchronous, int page) {
		XHResult r = new XHResult(false);
		aquaQuery query = new aquaQuery(aqua.CONTENT_TYPE_OBJECT);
		query.setRootCondition(0, "parentURI", "==", mAqua.formatPath(mFolderPath));
		query.setMetadataNeedAllFields(mNeedFields);
		JSONObject json = query.toCdmiQueryJSONObject();
		JSONUtils.put(json, "offset", (Math.max(page, 1) - 1) * PAGE_SIZE);
		JSONUtils.put(json, "limit", PAGE_SIZE);
		xhr.xhrParameter p = mAqua.getRequestParameter("PUT", "/cdmi_query", null, json, query.getContentType(), false);
		xhr.xhrResponse response;
		if (synchronous) {
			response = xhr.requestToServer(p);
		} else {
			XHRequest request = new XHRequest(p);
			request.start();
			response = request.response;
		}
		r.setResponse(response);
		if (response != null && response.code == 200 && !TextUtils.isEmpty(response.result)) {
			JSONArray objects = JSONUtils.getJSONArray(JSONUtils.string2JSONObject(response.result), "objects");
			if (objects != null) {
				mList.clear();
				for (int i = 0; i < objects.length(); i++) {
					JSONObject object = objects.optJSONObject(i);
					if (object != null) {
						mList.add(createItem(object));
					}
				}
				r.setIsSuccess(true);
			}
		}
		return r;
	}

	public synchronized ArrayList<aquaObject> getList() {
		return new ArrayList<aquaObject>(mList);
	}

	/**
	 * Orders strings made by Pinyin4j.getPinyinEx ("PINYIN|original"): by the pinyin, ignoring
	 * case, then by the whole string, so names that read alike still keep a fixed order.
	 */
	public static int comparePinyin(String left, String right) {
		String l = left != null ? left : "";
		String r = right != null ? right : "";
		String lKey = l.contains("|") ? l.substring(0, l.indexOf("|")) : l;
		String rKey = r.contains("|") ? r.substring(0, r.indexOf("|")) : r;
		int ret = lKey.compareToIgnoreCase(rKey);
		return ret != 0 ? ret : l.compareTo(r);
	}
}
