package com.syterix.aqua.object;

import com.syterix.aqua.ProgressCallBack;
import com.syterix.aqua.aqua;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * An aqua object whose value is a local file, uploaded in steps of UPLOAD_STEP_SIZE bytes. Each
 * step is a PUT of the bytes with a Content-Range; uploadStep counts the steps done, so a failed
 * upload goes on from the first missing step.
 */
public class aquaAttachmentObject extends aquaObject {
	private static Logger Log = Logger.getLogger(aquaAttachmentObject.class);
	/** 每次上传的字节数 */
	public static final int UPLOAD_STEP_SIZE = 64 * 1024;
	public final attachmentFile mFile;

	public aquaAttachmentObject(aqua a, attachmentFile file) {
		super(a);
		mFile = file;
	}

	/** Steps needed for the whole file; an empty file takes one step. */
	public long getUploadStepCount() {
		long length = mFile != null && mFile.file != null ? mFile.file.length() : 0;
		return Math.max(1, (length + UPLOAD_STEP_SIZE - 1) / UPLOAD_STEP_SIZE);
	}

	/**
	 * Before the first step the object is created (OPTION_CREATE, with its parent container when
	 * missing) or its metadata replaced (OPTION_MODIFY), with the file's size so the server sizes
	 * the value, and the file's kind and name. Progress is reported after each step.
	 */
	public synchronized XHResult uploadInThread(int option, String pathAndName, JSONObject metadata, String mimetype,
			ProgressCallBack<aquaObject> back, long stepCount) {
		XHResult r = new XHResult(false);
		String path = setPathAndName(pathAndName);
		if (mFile == null || mFile.file == null || !mFile.file.isFile() || path == null) {
			return r;
		}
		long length = mFile.file.length();
		if (uploadStep == 0) {
			JSONObject meta = metadata != null ? metadata : new JSONObject();
			JSONUtils.put(meta, META_CDMI_SIZE, length);
			JSONUtils.put(meta, "file_type", mFile.type);
			JSONUtils.put(meta, "file_name", mFile.name);
			String mime = mimetype != null ? mimetype : "application/octet-stream";
			r = option == OPTION_MODIFY ? modifyCDMIMetadata(path, meta, mime, true) : createCDMIObject(path, mime, meta, true);
			if (!r.isSuccess()) {
				return r;
			}
		}
		try (RandomAccessFile in = new RandomAccessFile(mFile.file, "r")) {
			while (uploadStep < stepCount) {
				if (uploadIsPause) {
					r.setIsSuccess(false);
					return r;
				}
				long start = uploadStep * UPLOAD_STEP_SIZE;
				byte[] block = new byte[(int) Math.max(0, Math.min(UPLOAD_STEP_SIZE, length - start))];
				in.seek(start);
				in.readFully(block);
				if (block.length > 0 && !putBlock(path, block, start, length)) {
					r.setIsSuccess(false);
					return r;
				}
				uploadStep++;
				uploadProgress = (int) (uploadStep * 100 / stepCount);
				if (back != null) {
					back.progress(uploadProgress, this);
				}
			}
			r.setIsSuccess(true);
		} catch (IOException e) {
			ConfigureLog4J.printStackTrace(e, Log);
			r.setIsSuccess(false);
		}
		return r;
	}

	private boolean putBlock(String path, byte[] block, long start, long total) throws IOException {
		xhr.xhrParameter p = mAqua.getRequestParameter("PUT", path, null, null, "application/octet-stream", false);
		HttpURLConnection connection = (HttpURLConnection) new URL(p.url).openConnection();
		try {
			connection.setRequestMethod("PUT");
			for (int i = 0; i < p.requestHeaders.size(); i++) {
				connection.setRequestProperty(p.requestHeaders.get(i).get("field"), p.requestHeaders.get(i).get("value"));
			}
			connection.setRequestProperty("Content-Range", "bytes " + start + "-" + (start + block.length - 1) + "/" + total);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(block.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(block);
			}
			int code = connection.getResponseCode();
			Log.info("putBlock start=" + start + ", length=" + block.length + ", code=" + code);
			return code >= 200 && code < 300;
		} finally {
			connection.disconnect();
		}
	}
}
