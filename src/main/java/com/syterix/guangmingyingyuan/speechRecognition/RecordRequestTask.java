/*
 * Streams recorded audio to a storage service while recording is still going, then reports the
 * stored file's GET address through a handler. The constructor queues one job on the shared pool.
 * That job logs in if needed, creates the object, opens a chunked HTTP PUT and drains bufferList
 * until isStopRecord is set and the list is empty. Other threads fill bufferList and set the flags
 * inherited from RequestTask, and setting isIgnoreResult ends the upload early. Unless an
 * unchecked exception escapes, the job sends one result message, with an empty path when no 2xx
 * response was handled.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syterix.aqua.object.aquaObject;
import com.syterix.guangmingyingyuan.SettingDefaultValue;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.XHResult;
import com.syterix.mylibxhr.xhr;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class RecordRequestTask extends RequestTask{
	private static final Logger Log = Logger.getLogger(RecordRequestTask.class);
	private String fileName;
	public RecordRequestTask(final int taskId, final Handler handler){
		// The nanoTime suffix keeps successive tasks of the same user from writing to the same
		// object name.
		fileName = UnionData.aquaPaaSUser.user_name + "_" + System.nanoTime() + ".pcm";
		sendMessageHandler.setHandler(handler);
		this.taskId = taskId;
		fixedThreadHttpConnectPool.execute(new Runnable() {
			@Override
			public void run() {
				// When the result is already ignored or there is no client, everything below is
				// skipped and only the empty-path message at the end is sent.
				if(!isIgnoreResult.get() && null != UnionData._aqua ){
					if(UnionData._aqua.hasLogin() || UnionData._aqua.login(SettingDefaultValue.AquaUserName, SettingDefaultValue.AquaUserPassword)){
						//上传文件,创建对象,类型audio/pcm
						aquaObject ao = new aquaObject(UnionData._aqua);
						BufferedReader bufferedReader = null;   
				        BufferedOutputStream out = null;	
				        HttpURLConnection urlConnection = null;
				        String url = "";
				        // The empty object is created first with type audio/pcm, and the PUT below
				        // writes its content; a failed creation skips the upload.
				        XHResult result = ao.createCDMIObject(SettingDefaultValue.AquaUploadPath + fileName, "audio/pcm", null, true);
						if(null != result && result.isSuccess()){
							// The client supplies the URL and headers for the PUT, so this raw
							// connection carries the same request headers the client would send.
							xhr.xhrParameter xhrParameterObj = UnionData._aqua.getRequestParameter("PUT", SettingDefaultValue.AquaUploadPath + fileName, null, null, "application/octet-stream", true);
							// The label lets the isIgnoreResult checks jump straight to the
							// finally cleanup without waiting for or reading the response.
							upload: try {
								url = xhrParameterObj.url;
								Log.info("url=" + url);
								URL murl = new URL(url);
								murl.getHost(); 
								urlConnection = (HttpURLConnection) murl.openConnection();
								urlConnection.setRequestMethod("PUT");
								for(int i = 0; i < xhrParameterObj.requestHeaders.size(); i++){
									urlConnection.setRequestProperty(xhrParameterObj.requestHeaders.get(i).get("field"), xhrParameterObj.requestHeaders.get(i).get("value"));
								}
								urlConnection.setRequestProperty("Transfer-Encoding", "chunked");
								urlConnection.setConnectTimeout(5000); 
								urlConnection.setReadTimeout(5000);
								urlConnection.setDoOutput(true);
								urlConnection.setDoInput(true);
								// Chunked streaming lets bytes go out before the total length is
								// known, which is needed because recording may still be adding
								// chunks; 0 picks the default chunk size.
								urlConnection.setChunkedStreamingMode(0);
								out = new BufferedOutputStream(urlConnection.getOutputStream());
								// The loop ends when the task is ignored, or when recording has
								// stopped and every queued chunk has been sent; between passes it
								// sleeps 5 ms.
								while(!isIgnoreResult.get() && (!isStopRecord.get() || bufferList.size() > 0)){
									while(!isIgnoreResult.get() && bufferList.size() > 0){
										byte[] buffer = null;
										// The producer adds from another thread, so the size is
										// checked again under the lock before removing the oldest
										// chunk.
										synchronized(bufferList){
											if(bufferList.size() > 0){
												buffer = bufferList.remove(0);
											}
										}
										if(null != buffer && !isIgnoreResult.get()){
											out.write(buffer);
											out.flush();
											Log.info("上传buffer.length=" + buffer.length);
										}
									}
									if(isIgnoreResult.get()){
										break;
									}
									try {
										Thread.sleep(5);
									} catch (InterruptedException e) {
										ConfigureLog4J.printStackTrace(e, Log);
									}
								}
								if(isIgnoreResult.get()){
									break upload;
								}
								// Writing an empty array sends no bytes; the request body is
								// completed when getResponseCode is called below.
								byte[] buffer = new byte[0];
								out.write(buffer);
								out.flush();
                                Log.info("上传完成");
								if(isIgnoreResult.get()){
									break upload;
								}
								Log.info("获取结果");
								int responseCode = urlConnection.getResponseCode(); 
								Log.info("responseCode:" + responseCode);
								String responseBody = "";
								// getErrorStream is non-null only for an error response with a
								// body; otherwise the normal response body is read.
								if(null != urlConnection.getErrorStream()){
					                bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));  
									String line = null;
									while((line = bufferedReader.readLine()) != null){
										responseBody += "\n" + line;
									}
									Log.info("err:" + responseBody);
								}else if(null != urlConnection.getInputStream()){
									bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));  
									char[] cacheArray = new char[1024 * 100];
									int length = bufferedReader.read(cacheArray);
					                while (length > 0) {
					                	responseBody += new String(cacheArray, 0, length);
					            		length = bufferedReader.read(cacheArray);
					                }
									Log.info("result:" + responseBody);
								}
								// Checking the flag and sending while holding isIgnoreResult's
								// monitor means code that sets the flag under the same monitor
								// sees either no result or one already sent.
								synchronized(isIgnoreResult){
									if(!isIgnoreResult.get()){
										synchronized(isFinished){
											isFinished.set(true);
										}
										// Only a 2xx response sends the real path; any other code
										// leaves sendResult false, so the fallback below reports
										// an empty path.
										if(responseCode >= 200 && responseCode < 300){
											//创建文件成功
							                Message msg = new Message();    
							                msg.what = RecordRequestTask.this.taskId;    
							                Bundle bundle = new Bundle();   
							                bundle.putInt("code", SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECORD_RESULT);   
							                bundle.putString("record_file_path", UnionData._aqua.formatRequestURI("GET", SettingDefaultValue.AquaUploadPath + fileName));
							                msg.setData(bundle);    
							                sendMessageHandler.sendMessage(msg);
							                sendResult = true;
										}
									}
								}
							} catch (MalformedURLException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							} catch (ProtocolException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							} catch (IOException e) {
								ConfigureLog4J.printStackTrace(e, Log);
							} finally{
								Log.info("任务完成");				
								// Pending chunks are dropped whether the upload finished, failed
								// or was ignored, and each stream and connection is closed
								// independently so one failure does not skip the others.
								bufferList.clear();
			                    if(bufferedReader!=null)  
			                    {  
			                        try {
										bufferedReader.close();
									} catch (IOException e) {
										ConfigureLog4J.printStackTrace(e, Log);
									}  
			                        bufferedReader = null;  
			                    }  
			                    if(out!=null)  
			                    {  
			                        try {
			                            out.close();   
									} catch (IOException e) {
										ConfigureLog4J.printStackTrace(e, Log);
									}  
			                        out = null;  
			                    }  
			                    if(urlConnection!=null)  
			                    {  
			                    	urlConnection.disconnect();  
			                        urlConnection = null;  
			                    }  
							}
						}
					}
				}
				// Fallback for login failure, creation failure, exceptions, ignored tasks and
				// non-2xx responses: the handler still receives a result, with an empty path.
				if(!sendResult){
	                Message msg = new Message();    
	                msg.what = RecordRequestTask.this.taskId;    
	                Bundle bundle = new Bundle();   
	                bundle.putInt("code", SpeechRecognition.TASK_HANDLER_DTAT_CODE_RECORD_RESULT);   
	                bundle.putString("record_file_path", "");
	                msg.setData(bundle);    
	                sendMessageHandler.sendMessage(msg);
	                sendResult = true;
				}
				// Set at the very end so the flag reads true once the job is over, whatever the
				// reason it ended.
				synchronized(isStopRecord){
					isStopRecord.set(true);
				}
			}
		});
	}
}
