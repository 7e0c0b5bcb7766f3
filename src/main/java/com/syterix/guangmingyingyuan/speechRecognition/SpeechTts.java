/*
 * Turns text into speech by splitting it into short segments and playing them one at a time.
 * Segments go either through the platform TextToSpeech engine, when init succeeded, or through an
 * HTTP service whose response bytes are written to an AudioTrack as 8 kHz mono 16-bit PCM.
 * spoken() stops the current job, builds the matching job, stores it in textToSpoken and runs it
 * on a single-thread executor. pause, resume, isPlaying and stop then act on that stored job by
 * sequence number, where -1 matches any. Progress reaches the caller's Callback on the main
 * looper: SPOKEN before each segment, then COMPLETED, USER_STOP, BROKEN or ERROR.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibbase.MyObject;
import com.syterix.mylibbase.UrlDeal;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * 语音合成部分：<br>
 * 1、单独的类，能独立运行<br>
 * 2、支持暂停、继续、结束操作<br>
 */
public class SpeechTts {
	private static Logger Log = Logger.getLogger(SpeechTts.class);
	/**
	 * Shared engine, replaced by each init call and set to null when initialization reports ERROR.
	 */
	private static TextToSpeech mTts;
	/**
	 * Created on the first HTTP playback and reused by every later AudioTrackSpeake job.
	 */
	private static AudioTrack audioTrack;
	/**
	 * One worker thread, so a new job's run starts only after the previous job's run has returned.
	 */
	private static final ExecutorService singleThreadSpeech = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("AquaDaasSpeechTts"));
	/**
	 * Minimum buffer for 8000 Hz mono 16-bit output; also used as the read chunk size and the
	 * write block size during playback.
	 */
	private static final int bufferSize = AudioTrack.getMinBufferSize(8000,
			AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Built by setSpeechTtsAddress so that it ends in "text=" and the encoded segment can be
	 * appended directly.
	 */
	public static String getUrl ;
	/**
	 * Caps segment length only in AudioTrackSpeake; engine segments are limited by marks and line
	 * breaks alone.
	 */
	private static final int MAX_TTS_CHAR_LEN = 300;
	public static String speechTtsAddress;
	//每个汉字编码16进制的最大长度
	private static final int EACH_CHINESE_TO_UNICODE_CHAR_LEN = 9;
	//需要调动Get语音合成的最大url长度
	private static final int MAX_GET_URL_LENGHT = 8182;

	/**
	 * 初始化语音(一般在应用初始化的时候调用)
	 * @param context 上下文
	 * @param waitInitSuccess 是否等待初始化成功
	 */
	public static void init(Context context, boolean waitInitSuccess){
		// Locking on mTtsInitSuccess lets wait() below release the monitor so onInit can enter it
		// and call notifyAll.
		synchronized (mTtsInitSuccess) {
			// Shuts down the old engine and clears the flag, so isAvailable and spoken fall back
			// to the HTTP path until the new onInit reports success.
			if(mTts != null){
				mTts.shutdown();
				mTts = null;
				mTtsInitSuccess.set(false);
			}
			mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					synchronized (mTtsInitSuccess) {
						// The flag is raised only if mTts was not cleared in the meantime;
						// statuses other than SUCCESS and ERROR leave it as it is.
						if (status == TextToSpeech.SUCCESS && mTts != null) {
							Log.info("mTts.getDefaultEngine()=" + mTts.getDefaultEngine());
							mTts.setSpeechRate(1.0f);
							mTtsInitSuccess.set(true);
						} else if (status == TextToSpeech.ERROR) {
							if (mTts != null) {
								mTts.shutdown();
								mTts = null;
							}
							mTtsInitSuccess.set(false);
						}
						mTtsInitSuccess.notifyAll();
					}
				}
			});
			if(waitInitSuccess){
				try {
					// Waits at most three seconds and reports nothing back; callers must check
					// isAvailable to learn the outcome.
					mTtsInitSuccess.wait(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void setSpeechTtsAddress(String speechTtsAddressParam){
		speechTtsAddress=speechTtsAddressParam;
		// For example "a/tts" gives "a/tts?text=", while "a/tts?x=1" gives "a/tts?x=1&text="; a
		// null address throws NullPointerException at contains.
		getUrl=speechTtsAddress+(speechTtsAddress.contains("?")?"&":"?")+"text=";
	}
	/**
	 * SPOKEN arrives through onSpoken with the segment text and its "start_end" offsets; every
	 * other code arrives through onCallback.
	 */
	public interface Callback {
		int SPOKEN = 200;
		int ERROR = -1;
		int COMPLETED = 1000;
		int USER_STOP = 1001;
		int BROKEN = 1002;
		void onSpoken(int seq, String words, String index);
		void onCallback(int seq, int calbackId);
	}
	/**
	 * "." and ":" are matched by regex rather than indexOf, so a mark between digits or next to
	 * another dot, as in 3.14 or 12:30, never splits a segment.
	 */
	private static final String[] BREAK_UP_MARK = {"......", "...", ".","。", ",","，", "!","！", "?","？", ":","：", "、","；", ";", ")", "）","——", " "};
	/**
	 * Base job: words holds the segments, indexs holds the parallel "start_end" offsets into the
	 * original text, and spokenIndex is the cursor that survives pause and resume.
	 */
	private abstract static class TextToSpoken extends MyRunnable {
		/**
		 * Incremented without locking; constructors run only inside SpeechTts.spoken while it
		 * holds the textToSpoken lock.
		 */
		protected static int nextSeq = 0;
		protected JSONArray words = null;
		protected JSONArray indexs = null;
		/**
		 * Volatile because the caller's thread sets these flags while the worker thread or the
		 * engine's listener reads them.
		 */
		protected volatile boolean isStop = false;
		protected volatile boolean isPause = false;
		protected boolean error = false;
		protected int spokenIndex = 0;
		protected Callback callback;
		/**
		 * Delivers callbacks on the main thread; when callback is null, the messages are dropped.
		 */
		protected final Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (callback != null) {
					if (msg.what == Callback.SPOKEN) {
						callback.onSpoken(seq, msg.getData().getString("words"), msg.getData().getString("index"));
					} else {
						callback.onCallback(seq, msg.what);
					}
				}
				return false;
			}
		});
		protected int seq = nextSeq++;

		/**
		 * Subclasses split the text in their own constructors.
		 */
		TextToSpoken(String text, Callback callback){
			this.callback = callback;
		}
		protected abstract void stop();
		protected abstract void pause();
		protected abstract void resume();

		protected abstract boolean isPlaying();
	}

	public static boolean isAvailable(){
		return mTtsInitSuccess.get() || !TextUtils.isEmpty(speechTtsAddress);
	}

	/**
	 * Engine-backed job: each speak call plays one segment, and onDone starts the next one.
	 */
	private static class TTSpeake extends TextToSpoken {
		/**
		 * Holds "seq_start_end" for the segment being spoken; listener events carrying any other
		 * id, such as those of an older job, are ignored.
		 */
		protected String utteranceId = null;
		public TTSpeake(String text, Callback callback) {
			super(text, callback);
			// spoken() never builds a job for empty text, so words is set whenever this
			// constructor is reached from there.
			if(!TextUtils.isEmpty(text)){
				words = new JSONArray();
				indexs = new JSONArray();
				text = text + "";
				// i marks the end of the current paragraph, one past its newline, so the newline
				// stays at the end of that paragraph's last segment.
				int i = text.indexOf("\n", 0);
				if(i < 0){
					i = text.length();
				}else{
					i += 1;
				}
				int off = 0;
				// The outer loop walks the paragraphs; the inner loop cuts the remaining [off, i)
				// at its earliest mark until the paragraph is used up.
				while(off < i){
					while(i > off){
						String segment = text.substring(off, i);
						int cutIndex = i - off;
						// Each mark yields its first position plus its length, and the smallest
						// wins; a mark at position 0 is skipped. For "你好，世界。", "，" gives 3 and "。"
						// gives 6, so the segments are "你好，" and "世界。".
						for(String mark : BREAK_UP_MARK){
							if(mark.equals(".")){
								int index = 0;
								Pattern p = Pattern.compile("[^0-9,^\\.]\\.[^0-9,^\\.]");
								Matcher m = p.matcher(segment);
								if(m.find()){
									// end()-1 is the index of the character after the dot, so the
									// cut falls just after it: in "ab.cd" the match "b.c" ends at
									// 4, which keeps "ab.".
									index = m.end() - 1;
								}
								if(index > 0 && index < cutIndex){
									cutIndex = index;
								}
							}else if(mark.equals(":")){
								int index = 0;
								Pattern p = Pattern.compile("[^0-9,^\\.]\\:[^0-9,^\\.]");
								Matcher m = p.matcher(segment);
								if (m.find()){
									index = m.end() - 1;
								}
								if(index > 0 && index < cutIndex){
									cutIndex = index;
								}
							}else{
								int index = segment.indexOf(mark);
								//代表找到该字符，位置大于0，否则为0
								if(index > 0){
									index += mark.length();
									if(index > 0 && index < cutIndex){
										cutIndex = index;
									}
								}
							}
						}
						//在最靠前的标志处截断，未找到标志时保持整段
						if(cutIndex > 0){
							segment = segment.substring(0, cutIndex);
						}
						JSONUtils.put(words, segment);
						JSONUtils.put(indexs, off + "_" + (off + segment.length()));
						off += segment.length();
					}
					// For "ab\ncd" the first paragraph is [0,3), giving "ab\n" with "0_3"; no
					// further newline, so i becomes 5 and "cd" gets "3_5".
					i = text.indexOf("\n", off);
					if(i < off){
						i = text.length();
					}else{
						i += 1;
					}
				}
			}
			Log.info(words.length() + words.toString());
			Log.info(indexs.length() + indexs.toString());
		}
		@Override
		public void run() {
			// Returns with no callback if the engine is not ready or every segment has already
			// been spoken.
			if(!mTtsInitSuccess.get() || words == null || words.length() <= spokenIndex){
				return;
			}
			error = false;
			// Set on the shared engine each time, so only the most recently run job receives
			// progress events.
			mTts.setOnUtteranceProgressListener(utteranceProgressListener);
			spoken();
		}
		private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
				Log.info("UtteranceProgressListener(onStart)utteranceId=" + utteranceId);
			}
			@Override
			public void onDone(String utteranceId) {
				Log.info("UtteranceProgressListener(onDone)utteranceId=" + utteranceId);
				// Runs on the engine's callback thread, not the executor; it advances the cursor
				// and either reports COMPLETED or speaks the next segment.
				if(!TextUtils.isEmpty(TTSpeake.this.utteranceId) && TTSpeake.this.utteranceId.contentEquals(utteranceId)) {
					spokenIndex++;
					if (spokenIndex >= words.length()) {
						callbackHandler.sendEmptyMessage(Callback.COMPLETED);
					} else {
						spoken();
					}
				}
			}

			@Deprecated
			@Override
			public void onError(String utteranceId) {
				Log.info("UtteranceProgressListener(onError)utteranceId=" + utteranceId);
				if(!TextUtils.isEmpty(TTSpeake.this.utteranceId) && TTSpeake.this.utteranceId.contentEquals(utteranceId)) {
					error = true;
					// ERROR is sent once; the job is marked paused without advancing, so resume()
					// re-runs from the failed segment.
					if(!isPause && !isStop){
						isPause = true;
						callbackHandler.sendEmptyMessage(Callback.ERROR);
					}
				}
			}

			@Override
			public void onRangeStart(String utteranceId, int start, int end, int frame) {
				super.onRangeStart(TTSpeake.this.utteranceId, start,end,frame);
				Log.info("UtteranceProgressListener(onRangeStart)utteranceId=" + utteranceId);
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				super.onStop(TTSpeake.this.utteranceId, interrupted);
				Log.info("UtteranceProgressListener(onStop)utteranceId=" + utteranceId);
				// pause() and stop() set their flag before stopping the engine, so only
				// interruptions from elsewhere report BROKEN; the job is then marked paused so
				// resume can replay the segment.
				if(!TextUtils.isEmpty(TTSpeake.this.utteranceId) && TTSpeake.this.utteranceId.contentEquals(utteranceId) && !isPause && !isStop) {
					isPause = true;
					callbackHandler.sendEmptyMessage(Callback.BROKEN);
				}
			}

			@Override
			public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat, int channelCount) {
				super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
			}

			/**
			 * @param utteranceId
			 * @param errorCode Can be - * {@link android.speech.tts.TextToSpeech#ERROR_SYNTHESIS},
			 * {@link android.speech.tts.TextToSpeech#ERROR_OUTPUT} or * {@link
			 * android.speech.tts.TextToSpeech#ERROR_NETWORK}. This parameter was only added for API
			 * level 21+.
			 */
			@Override
			public void onError(String utteranceId, int errorCode) {
				super.onError(TTSpeake.this.utteranceId, errorCode);
				Log.info("UtteranceProgressListener(onError)utteranceId=" + utteranceId);
				if(!TextUtils.isEmpty(TTSpeake.this.utteranceId) && TTSpeake.this.utteranceId.contentEquals(utteranceId)) {
					error = true;
					if(!isPause && !isStop){
						isPause = true;
						callbackHandler.sendEmptyMessage(Callback.ERROR);
					}
				}
			}
		};
		/**
		 * Posts SPOKEN for each segment it visits and skips empty or newline-only segments,
		 * sending COMPLETED if the skipped one was last. It speaks the first real segment and then
		 * breaks.
		 */
		private void spoken() {
			while(spokenIndex < words.length() && !isStop && !isPause){
				String tmp = JSONUtils.getString(words, spokenIndex);
				Message message = new Message();
				message.what = Callback.SPOKEN;
				Bundle bundle = new Bundle();
				message.setData(bundle);
				bundle.putString("words", tmp);
				bundle.putString("index", JSONUtils.getString(indexs, spokenIndex));
				callbackHandler.sendMessage(message);

				if(TextUtils.isEmpty(tmp) || tmp.equals("\n")){
					spokenIndex++;
					if(spokenIndex == words.length()){
						callbackHandler.sendEmptyMessage(Callback.COMPLETED);
					}
					continue;
				}else if(isStop || isPause){
					// Continuing re-tests the loop condition, which now fails, so nothing is
					// spoken.
					continue;
				}
				tmp = tmp.replace("\n", "");
				Log.info("run play tts text=%s", tmp);
				HashMap<String, String> myHashRender = new HashMap();
				// Assigned before speak so that onDone for this segment can match it.
				utteranceId = seq + "_" +JSONUtils.getString(indexs, spokenIndex);
				myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
				// QUEUE_FLUSH discards anything still queued on the shared engine.
				mTts.speak(tmp, TextToSpeech.QUEUE_FLUSH, myHashRender);
				break;
			}
		}
		@Override
		protected void stop() {
			// The flag is set before mTts.stop() so the resulting onStop is not reported as
			// BROKEN.
			isStop = true;
			mTts.stop();
			callbackHandler.sendEmptyMessage(Callback.USER_STOP);
		}
		@Override
		protected void pause() {
			// spokenIndex is not advanced, so resume repeats the interrupted segment from its
			// start.
			isPause = true;
			mTts.stop();
		}
		@Override
		protected void resume() {
			if(isPause){
				isPause = false;
				// Resubmits this same job; run continues from spokenIndex.
				singleThreadSpeech.execute(this);
			}
		}
		@Override
		protected boolean isPlaying() {
			// Reflects the engine as a whole, which is briefly not speaking between segments.
			return mTts.isSpeaking();
		}
	}

	/**
	 * HTTP-backed job: fetches audio for each segment and plays it, blocking on the executor
	 * thread.
	 */
	private static class AudioTrackSpeake extends TextToSpoken {
		public AudioTrackSpeake(String text, Callback callback) {
			super(text, callback);
			if(!TextUtils.isEmpty(text)){
				words = new JSONArray();
				indexs = new JSONArray();
				text = text + "";
				int i = text.indexOf("\n", 0);
				//每个段落
				if(i < 0){
					i = text.length();
				}else{
					i += 1;
				}
				int off = 0;
				while(off < i){
					// A paragraph remainder of up to 300 characters is kept whole; a longer one is
					// cut at the latest mark in its first 300 characters. With a 500-character
					// paragraph and a last "，" at 250, the cut falls at 251, and the remaining 249
					// characters form one segment.
					if((off + MAX_TTS_CHAR_LEN) < i){
						String segment = text.substring(off, off + MAX_TTS_CHAR_LEN);
						int cutIndex = 0;
						for(String mark : BREAK_UP_MARK){
							if(mark.equals(".")){
								int index = 0;
								Pattern p = Pattern.compile("[^0-9,^\\.]\\.[^0-9,^\\.]");
								Matcher m = p.matcher(segment);
								// Keeps the last match, unlike TTSpeake, which keeps the first.
								while(m.find()){
									index = m.end() - 1;
								}
								if(index > cutIndex){
									cutIndex = index;
								}
							}else if(mark.equals(":")){
								int index = 0;
								Pattern p = Pattern.compile("[^0-9,^\\.]\\:[^0-9,^\\.]");
								Matcher m = p.matcher(segment);
								while (m.find()){
									index = m.end() - 1;
								}
								if(index > cutIndex){
									cutIndex = index;
								}
							}else{
								int index = segment.lastIndexOf(mark);
								//代表找到该字符，位置大于0
								if(index > 0){
									index += mark.length();
									//如果找到标志的位置比之前找的位置靠后，就重新设定
									if(index > 0 && index > cutIndex){
										cutIndex = index;
									}
								}
							}
						}
						//仍然未找到标志，就直接从最大长度处跳出
						if(cutIndex > 0){
							segment = segment.substring(0, cutIndex);
						}
						JSONUtils.put(words, segment);
						JSONUtils.put(indexs, off + "_" + (off + segment.length()));
						off += segment.length();
					}else{
						JSONUtils.put(words, text.substring(off, i));
						JSONUtils.put(indexs, off + "_" + i);
						off = i;
					}
					i = text.indexOf("\n", off);
					if(i < off){
						i = text.length();
					}else{
						i += 1;
					}
				}
			}
			Log.info(words.length() + words.toString());
			Log.info(indexs.length() + indexs.toString());
		}

		@Override
		public void run() {
			if(TextUtils.isEmpty(speechTtsAddress)|| words == null || words.length() <= spokenIndex){//speechTtsAddress为空时不操作
				return;
			}
			error = false;
			// Handles segments in order until all are done, or a stop, pause or error ends the
			// loop.
			while(spokenIndex < words.length() && !isStop && !isPause && !error){
				String tmp = JSONUtils.getString(words, spokenIndex);
				Message message = new Message();
				message.what = Callback.SPOKEN;
				Bundle bundle = new Bundle();
				message.setData(bundle);
				bundle.putString("words", tmp);
				bundle.putString("index", JSONUtils.getString(indexs, spokenIndex));
				callbackHandler.sendMessage(message);
				// Skipped empty or newline-only segments still get a SPOKEN message and advance
				// the cursor.
				if(!TextUtils.isEmpty(tmp) && !tmp.equals("\n") && !isStop && !isPause) {
					tmp = tmp.replace("\n", "");
					Log.info("run play tts text=%s", tmp);
					String url;
					String type;
					// Budgets nine URL characters per text character. Segments hold at most 300
					// characters, so 2700 plus the prefix length stays under 8182 and GET is used
					// unless the prefix exceeds 5481 characters.
					if(tmp.length()*EACH_CHINESE_TO_UNICODE_CHAR_LEN+getUrl.length()<MAX_GET_URL_LENGHT){
						type = "GET";
						url = getUrl + UrlDeal.encodeURIComponent(tmp);
					}else{
						type = "POST";
						url = speechTtsAddress;
					}
					Log.info("%s url = %s", type, url);
					HttpURLConnection connection = null;
					BufferedReader err = null;
					DataInputStream in = null;
					String errStr = "";
					try {
						connection = (HttpURLConnection) (new URL(url).openConnection());
						//连接超时（毫秒）
						connection.setConnectTimeout(3000);
						// Connection attempts fail after 3 seconds and stalled reads after 5
						// seconds, both as IOException.
						connection.setReadTimeout(5000);
						connection.setRequestMethod(type);
						connection.setRequestProperty("Connection", "keep-alive");
						if(type.equals("GET")){
							connection.connect();
						}else if(type.equals("POST")) {
							connection.setDoOutput(true);
							connection.setDoInput(true);
							// The POST body is the raw segment text, written with the platform
							// default charset.
							PrintWriter out = new PrintWriter(connection.getOutputStream());
							out.print(tmp);
							out.flush();
							out.close();
						}
						// Checked again after the request, so a pause or stop during the network
						// wait skips playback.
						if(!isStop && !isPause){
							Log.info("获取结果");
							int responseCode = connection.getResponseCode();
							Log.info("responseCode:" + responseCode);
							// A non-null error stream counts as failure; its body is logged, and
							// the loop ends with ERROR.
							if(connection.getErrorStream() != null){
								err = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
								String errLine = null;
								while ((errLine = err.readLine()) != null) {
									errStr += ("\n" + errLine);
								}
								Log.info("err:" + errStr);
								error = true;
							}else if(!isStop && !isPause){
								if(audioTrack != null){
									// Stops the shared track before reuse so that it restarts
									// cleanly at play().
									audioTrack.stop();
								}else{
									audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
								}
								in = new DataInputStream(connection.getInputStream());
								if(!isStop && !isPause){
									audioTrack.play();
									byte[] bytes = new byte[bufferSize];
									//用来保存播放的byte
									byte[] tmpBytes = new byte[bufferSize];
									int tmpIndex = 0;
									int readLen = 0;
									// Pause and stop are checked between reads, so playback halts
									// within one chunk.
									while((readLen = in.read(bytes)) != -1 && !isStop && !isPause){
										Log.info("bytes.length=" + bytes.length + ";len=" + readLen);
										for(int i=0; i<readLen; i++){
											tmpBytes[tmpIndex++] = bytes[i];
											if(tmpIndex == bufferSize){
												audioTrack.write(tmpBytes, 0, bufferSize);
												tmpIndex = 0;
											}
										}
										Log.info("tmpLen=" + tmpIndex);
									}
									if(tmpIndex < bufferSize && tmpIndex > 0 && !isStop && !isPause){
										audioTrack.write(tmpBytes, 0, tmpIndex);
									}
									// In stream mode, stop lets the data already written finish
									// playing.
									audioTrack.stop();
								}
							}
						}
					}  catch (IOException e) {
						ConfigureLog4J.printStackTrace(e, Log);
						// Connection failures and timeouts end the loop, and ERROR is posted
						// below.
						error = true;
					}
					if (connection != null) {
						connection.disconnect();
					}
					if(err != null){
						try {
							err.close();
						} catch (IOException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
					if(in != null){
						try {
							in.close();
						} catch (IOException e) {
							ConfigureLog4J.printStackTrace(e, Log);
						}
					}
				}
				if(isPause || isStop){
					// Breaks before advancing, so resume replays this segment from the start.
					break;
				}
				spokenIndex++;
			}
			// Error takes priority and sends ERROR; otherwise a stop sends USER_STOP and a
			// finished list sends COMPLETED, while a pause sends nothing.
			if(!error){
				if(isStop){
					callbackHandler.sendEmptyMessage(Callback.USER_STOP);
				}else if(spokenIndex >= words.length()){
					callbackHandler.sendEmptyMessage(Callback.COMPLETED);
				}
			}else{
				callbackHandler.sendEmptyMessage(Callback.ERROR);
			}
		}
		@Override
		protected void stop() {
			// Only raises the flag; the worker notices between reads or before the next segment.
			isStop = true;
		}
		@Override
		protected void pause() {
			isPause = true;
		}
		@Override
		protected void resume() {
			if(isPause){
				isPause = false;
				singleThreadSpeech.execute(this);
			}
		}
		@Override
		protected boolean isPlaying() {
			// Reports only the pause flag, not whether audio is being written at that moment.
			return isPause?false:true;
		}
	}

	/**
	 * Holds the current job; every public control method reads or replaces it under this lock.
	 */
	private static final MyObject<TextToSpoken> textToSpoken = new MyObject();
	/**
	 * Serves both as the engine-ready flag and as the monitor that init waits on.
	 */
	private static final AtomicBoolean mTtsInitSuccess = new AtomicBoolean(false);
	/**
	 * 开始播放Speech<br>
	 * 播放时会先停止之前的播放<br>
	 * @param text 要播放的Speech文字
	 * @param aCallback 播放回调
	 * @return 播放序号
	 */
	public static int spoken(String text, Callback aCallback){
		// Returns -1 when text is empty or neither path is available; otherwise returns the new
		// job's sequence number.
		int seq = -1;
		if(TextUtils.isEmpty(text) || !SpeechTts.isAvailable()){
			return seq;
		}
		synchronized (textToSpoken) {
			TextToSpoken tmp = textToSpoken.get();
			if (tmp != null) {
				// The old job is only flagged, so its run may still be finishing; the new job is
				// queued behind it on the single thread.
				tmp.stop();
			}
			// The engine is preferred whenever it initialized; the HTTP path is used otherwise.
			if(mTtsInitSuccess.get()) {
				tmp = new TTSpeake(text, aCallback);
			}else{
				tmp = new AudioTrackSpeake(text, aCallback);
			}
			seq = tmp.seq;
			textToSpoken.set(tmp);
			singleThreadSpeech.execute(tmp);
		}
		return seq;
	}

	/**
	 * Returns true whenever a job matches, whether or not it was playing; -1 matches the current
	 * job.
	 */
	public static synchronized boolean pause(int seq){
		boolean isPause = false;
		synchronized (textToSpoken) {
			TextToSpoken tmp = textToSpoken.get();
			if (tmp != null && (seq == -1 || tmp.seq == seq)) {
				tmp.pause();
				isPause = true;
			}
		}
		return isPause;
	}

	/**
	 * Returns true for a matching job even if it was not paused, in which case nothing is
	 * resubmitted.
	 */
	public static synchronized boolean resume(int seq){
		boolean isResume = false;
		synchronized (textToSpoken) {
			TextToSpoken tmp = textToSpoken.get();
			if (tmp != null && (seq == -1 || tmp.seq == seq)) {
				tmp.resume();
				isResume = true;
			}
		}
		return isResume;
	}

	/**
	 * Returns false when there is no current job or its sequence number differs.
	 */
	public static synchronized boolean isPlaying(int seq){
		boolean isPlaying = false;
		synchronized (textToSpoken) {
			TextToSpoken tmp = textToSpoken.get();
			if (tmp != null && (seq == -1 || tmp.seq == seq)) {
				isPlaying = tmp.isPlaying();
			}
		}
		return isPlaying;
	}

	/**
	 * Clears the current job on a match. It also returns true when no job exists, and false only
	 * when a different job is current.
	 */
	public static synchronized boolean stop(int seq){
		boolean isStop = false;
		synchronized (textToSpoken) {
			TextToSpoken tmp = textToSpoken.get();
			if (tmp != null) {
				if(seq == -1 || tmp.seq == seq){
					tmp.stop();
					textToSpoken.set(null);
					isStop = true;
				}
			}else{
				isStop = true;
			}
		}
		return isStop;
	}

}
