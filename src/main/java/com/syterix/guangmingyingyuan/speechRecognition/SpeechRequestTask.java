/*
 * Runs one streaming speech recognition session on background threads. The constructor builds a
 * session id and, on a pool thread, asks SPEECH_COOKIE_ADDRESS for cookies. It then starts two
 * workers that share the cookie, the session id and the flags isIgnoreResult, isStopRecord and
 * isFinished. The upload worker streams audio from bufferList in a chunked POST and posts the
 * final result. The polling worker keeps asking SPEECH_ASR_ADDRESS for partial text until a flag
 * is set. Results reach the caller as Messages whose what is taskId and whose Bundle "code" tells
 * partial from final.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.mylibbase.DeviceUtils;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.xhr;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRequestTask extends RequestTask {
	private static final Logger Log = Logger.getLogger(SpeechRequestTask.class);

	/**
	 * Stays null unless the cookie request returns Set-Cookie headers; both workers add it as a
	 * Cookie header only when it is non-empty.
	 */
	private String cookie = null;
    /**
     * The same id is sent by both workers, so the upload and the polls name one server session.
     */
    private final String sessionid;
	/**
	 * Added to the upload URL only when it is non-empty.
	 */
	private String appid;

	/**
	 * The static addresses must be set before construction, because the workers read them when
	 * they start.
	 */
	public SpeechRequestTask(Context context, String appid, int taskId, Handler sendHandler) {
		sessionid = System.nanoTime() + "_" + DeviceUtils.getDeviceId(context) + "_" + DeviceUtils.getWLANMACAddress();
		sendMessageHandler.setHandler(sendHandler);
		this.appid = appid;
		this.taskId = taskId;

		fixedThreadHttpConnectPool2.execute(new MyRunnable(this) {
			@Override
			public void run() {
				SpeechRequestTask task = (SpeechRequestTask) obj;
				xhr.xhrParameter xhrPara = new xhr.xhrParameter();
				xhrPara.url = SPEECH_COOKIE_ADDRESS;
				xhrPara.useCookie = true;
				xhr.xhrResponse response = xhr.requestToServer(xhrPara);
				if (response != null && response.headerFields != null) {
					List<String> cookies = response.headerFields.get("Set-Cookie");
					if (cookies != null && cookies.size() > 0) {
						// Joins all the headers with ";". For example, "a=1" and "b=2" give
						// ";a=1;b=2", and substring(1) turns that into "a=1;b=2".
						task.cookie = "";
						for (int i = 0; i < cookies.size(); i++) {
							task.cookie += ";" + cookies.get(i);
						}
						task.cookie = cookie.substring(1);
						Log.info("task.cookie set, length=" + task.cookie.length());
					}
				}
				// Both workers start only after the cookie request returns, so they see the
				// cookie. If that request fails, they still run, without a cookie.
				streamBufferUpload();
				getAsr();
			}
		});
	}//构造函数

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		bufferList.clear();
	}//finalize

	/**
	 * 获取语音识别
	 */
	private void getAsr() {
		// If no polling address is set, no partial results are sent; only the final result from
		// the upload arrives.
		if (!TextUtils.isEmpty(SPEECH_ASR_ADDRESS)) {
			fixedThreadHttpConnectPool2.execute(new MyRunnable(this) {
				@Override
				public void run() {
					SpeechRequestTask task = (SpeechRequestTask) obj;
					xhr.xhrParameter xhrPara = new xhr.xhrParameter();
					xhrPara.url = SPEECH_ASR_ADDRESS;
					if (!TextUtils.isEmpty(task.cookie)) {
						xhrPara.requestHeaders = new ArrayList<>();
						HashMap<String, String> para = new HashMap<String, String>();
						para.put("field", "Cookie");
						para.put("value", task.cookie);
						xhrPara.requestHeaders.add(para);
					}
					// Joins the query with "&" when the URL already has a query, and with "?"
					// otherwise.
					if (xhrPara.url.contains("?")) {
						xhrPara.url += "&sessionid=" + UrlDeal.encodeURIComponent(task.sessionid) + "&uid=" +
								UrlDeal.encodeURIComponent(UnionData.aquaPaaSUser.user_name);
					} else {
						xhrPara.url += "?sessionid=" + UrlDeal.encodeURIComponent(task.sessionid) + "&uid=" +
								UrlDeal.encodeURIComponent(UnionData.aquaPaaSUser.user_name);
					}
					// Starting at 0 makes the first poll fire at once.
					long getAsrTime = 0;
					while (!task.isIgnoreResult.get() && !task.isStopRecord.get() && !task.isFinished.get()) {
						// Sends at most one request per 100 ms and checks every 20 ms. The
						// request's own time can stretch the gap further.
						if (System.currentTimeMillis() - getAsrTime >= 100) {
							getAsrTime = System.currentTimeMillis();
							xhr.xhrResponse response = xhr.requestToServer(xhrPara);
							if (response != null && response.code >= 200 && response.code < 300 &&
									!TextUtils.isEmpty(response.result)) {
								try {
									JSONObject responseJSONObj = new JSONObject(response.result);
									String result = JSONUtils.getString(responseJSONObj, "result");
									if (!TextUtils.isEmpty(result)) {
										// Checks the flags again while holding the locks. The
										// upload thread sets isFinished under the isIgnoreResult
										// lock, so no partial result can be posted after the
										// session is marked finished.
										synchronized (task.isStopRecord) {
											synchronized (task.isIgnoreResult) {
												if (!task.isIgnoreResult.get() && !task.isStopRecord.get() && !task.isFinished.get()) {
													Message message = new Message();
													message.what = taskId;
													Bundle bundle = new Bundle();
													message.setData(bundle);
													bundle.putInt("code", SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECOGNIZING);
													bundle.putString("asr", result);
													sendMessageHandler.sendMessage(message);
												}
											}
										}
									}
								} catch (JSONException e) {
									ConfigureLog4J.printStackTrace(e, Log);
								}
							}
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
			});
		}
	}//getAsr

	/**
	 * 流式上传和结果接收
	 */
	private void streamBufferUpload() {
		fixedThreadHttpConnectPool.execute(new MyRunnable(this) {
			@Override
			public void run() {
				SpeechRequestTask task = (SpeechRequestTask) obj;
				// If the result was already ignored, nothing is sent, and the finally block below
				// does not run either.
				if (!task.isIgnoreResult.get()) {
					HttpURLConnection conn = null;
					BufferedOutputStream bos = null;
					BufferedReader reader = null;
					// 以分块POST方式流式上传录音数据，上传结束后读取识别结果
					try {
						String addressTemp = SPEECH_ADDRESS;
						if (addressTemp.contains("?")) {
							addressTemp += "&sessionid=" + UrlDeal.encodeURIComponent(task.sessionid) + "&uid=" +
									UrlDeal.encodeURIComponent(UnionData.aquaPaaSUser.user_name);
						} else {
							addressTemp += "?sessionid=" + UrlDeal.encodeURIComponent(task.sessionid) + "&uid=" +
									UrlDeal.encodeURIComponent(UnionData.aquaPaaSUser.user_name);
						}
						// Every upload asks for nlu and passes a fixed siteid. Together with "?"
						// or "&" above, this keeps the query well formed.
						addressTemp += "&nlu=1";
						addressTemp += "&siteid=guangmingyingyuan";
						if (!TextUtils.isEmpty(appid)) {
							addressTemp += "&appid=" + appid;
						}
						Log.info("SPEECH_ADDRESS url = " + addressTemp);
						URL aURL = new URL(addressTemp);
						String SERVERHOST = aURL.getHost();
						// 上面为主机名
						conn = (HttpURLConnection) aURL.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "keep-alive");
						conn.setRequestProperty("Transfer-Encoding", "chunked");
						if (!TextUtils.isEmpty(task.cookie)) {
							conn.setRequestProperty("Cookie", task.cookie);
						}
						// A stalled connect or read gives up after 5 s and ends in the IOException
						// path.
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.setDoOutput(true);
						conn.setDoInput(true);

						// A chunk length of 0 lets HttpURLConnection use its default chunk size,
						// so audio can be sent before its total length is known.
						conn.setChunkedStreamingMode(0);
						bos = new BufferedOutputStream(conn.getOutputStream());
						// 建立了连接，设置post头，并且建立输出流，准备输出
						while (!task.isIgnoreResult.get() && (!task.isStopRecord.get() || task.bufferList.size() > 0)) {
							while (!task.isIgnoreResult.get() && task.bufferList.size() > 0) {
								byte[] buffer = null;
								// The size is checked again under the list's lock, because the
								// list may change between the outer check and the remove.
								synchronized (bufferList) {
									if (bufferList.size() > 0) {
										buffer = bufferList.remove(0);
									}
								}
								if (buffer != null && !task.isIgnoreResult.get()) {
									bos.write(buffer);
									bos.flush();
									Log.info("上传buffer.length=" + buffer.length);
								}
							}
							if (!task.isIgnoreResult.get()) {
								try {
									// A short sleep keeps the loop from spinning while it waits
									// for more audio.
									Thread.sleep(5);
								} catch (InterruptedException e) {
									ConfigureLog4J.printStackTrace(e, Log);
								}
							}
						}
						if (!task.isIgnoreResult.get()) {
							bos.write(new byte[0]);
							bos.flush();
							Log.info("上传完成");
							// 输出数据结束
							if (!task.isIgnoreResult.get()) {
								Log.info("获取结果");
								// Ends the request and blocks until the server replies. The wait
								// is bounded by the 5 s read timeout.
								int responseCode = conn.getResponseCode();
								Log.info("responseCode:" + responseCode);
								String result = "";
								// An error reply is read line by line, each line with a "\n" in
								// front, and only logged. It still goes through the same JSON
								// parse below.
								if (conn.getErrorStream() != null) {
									reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
									String line = "";
									while ((line = reader.readLine()) != null) {
										result += "\n" + line;
									}
									Log.info("err:" + result);
								} else if (conn.getInputStream() != null) {
									reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
									// Reads in blocks of up to 102400 chars until read returns -1.
									char[] tempBuffer = new char[1024 * 100];
									int len = reader.read(tempBuffer);
									while (len > 0) {
										result += new String(tempBuffer, 0, len);
										len = reader.read(tempBuffer);
									}
									Log.info("result:" + result);
								}
								// Holding this lock makes marking the session finished and posting
								// the final result one step with respect to the poller.
								synchronized (task.isIgnoreResult) {
									if (!task.isIgnoreResult.get()) {
										synchronized (task.isFinished) {
											task.isFinished.set(true);
										}
										// For example, {"rawtext":"hi","payload":{...}} posts
										// asr="hi" and intent_json set to the payload's text. A
										// missing or empty rawtext posts nothing here.
										if (!TextUtils.isEmpty(result)) {
											try {
												JSONObject responseJSONObj = new JSONObject(result);
												String rawtext = JSONUtils.getString(responseJSONObj, "rawtext");
												JSONObject payload = JSONUtils.getJSONObject(responseJSONObj, "payload");
												if (!TextUtils.isEmpty(rawtext)) {
													Message message = new Message();
													message.what = taskId;
													Bundle bundle = new Bundle();
													bundle.putInt("code", SpeechRecognition.TASK_HANDLER_DTAT_CODE_ASR_RESULT);
													bundle.putString("asr", rawtext);
													if (payload != null) {
														bundle.putString("intent_json", payload.toString());
													}
													message.setData(bundle);
													sendMessageHandler.sendMessage(message);
													// Stops the finally block from posting a second,
													// empty result.
													sendResult = true;
												}
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
										}
									}
								}
							}
						}
					} catch (MalformedURLException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					} catch (ProtocolException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					} catch (IOException e) {
						ConfigureLog4J.printStackTrace(e, Log);
					} finally {
						Log.info("任务完成");
						// When no final result was posted (empty text, bad JSON, ignored
						// mid-upload, or an I/O error), posts an empty "asr". This way the
						// receiver still gets an ASR_RESULT.
						if (!sendResult) {
							Message message = new Message();
							message.what = taskId;
							Bundle bundle = new Bundle();
							bundle.putInt("code", SpeechRecognition.TASK_HANDLER_DTAT_CODE_ASR_RESULT);
							bundle.putString("asr", "");
							message.setData(bundle);
							sendMessageHandler.sendMessage(message);
							sendResult = true;
						}
						synchronized (task.isStopRecord) {
							// Setting the stop flag also ends the polling loop in getAsr.
							task.isStopRecord.set(true);
						}
						// Throws away audio that was never uploaded, for example after an error or
						// an ignore.
						task.bufferList.clear();
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							}
						}
						if (bos != null) {
							try {
								bos.close();
							} catch (IOException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}
		});
	}//streamBufferUpload

	/**
	 * Upload endpoint shared by all tasks. It must not be null, because contains is called on it.
	 */
	static public String SPEECH_ADDRESS;
	/**
	 * Polling endpoint for partial results. If it is empty, polling is skipped.
	 */
	static public String SPEECH_ASR_ADDRESS;
	/**
	 * Endpoint queried once per task, only for its Set-Cookie headers.
	 */
	static public String SPEECH_COOKIE_ADDRESS;
}
