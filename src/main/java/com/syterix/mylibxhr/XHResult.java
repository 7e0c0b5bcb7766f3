package com.syterix.mylibxhr;

import android.os.Message;

import com.syterix.mylibprintlog.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of a request: a success flag the caller decides, and the reply it rests on.
 */
public class XHResult {
	private static final Logger Log = Logger.getLogger(XHResult.class);
	private boolean isSuccess;
	private xhr.xhrResponse response = null;

	public XHResult() {
		this(false);
	}

	public XHResult(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setResponse(xhr.xhrResponse response) {
		this.response = response;
	}

	public xhr.xhrResponse toXHRResponse() {
		return response;
	}

	/** A reply with a 2xx code. */
	public boolean isResponseSuccess() {
		return response != null && response.code >= 200 && response.code < 300;
	}

	/** The reply's code, or -1 without a reply. */
	public int getCode() {
		return response != null ? response.code : -1;
	}

	/** The reply's body, or its code when the body is empty. */
	public String getDetailMessage() {
		if (response == null) {
			return "no response";
		}
		return response.result != null && !response.result.isEmpty() ? response.result : "code=" + response.code;
	}

	/**
	 * The reply's headers under lower-case names, each a String[] of its values (null without a
	 * reply), as Callback.success(T, JSONObject) passes them on.
	 */
	public JSONObject getResponseHeader() {
		if (response == null || response.headerFields == null) {
			return null;
		}
		JSONObject header = new JSONObject();
		for (Map.Entry<String, List<String>> e : response.headerFields.entrySet()) {
			try {
				header.put(e.getKey().toLowerCase(), e.getValue().toArray(new String[0]));
			} catch (JSONException ex) {
				Log.info("getResponseHeader skips " + e.getKey());
			}
		}
		return header;
	}

	/** what is 1 for success and 0 otherwise, arg1 the code, obj this result. */
	public Message toMessage() {
		Message msg = new Message();
		msg.what = isSuccess ? 1 : 0;
		msg.arg1 = getCode();
		msg.obj = this;
		return msg;
	}
}
