/*
 * Records microphone audio on one background thread and hands the captured 16-bit PCM buffers to a
 * request task, which either runs speech recognition or keeps the recording, depending on the
 * caller's choice. Call init with a Context first: without one, hasMIC returns false and
 * startRecord returns -1. startRecord stops any earlier recording, registers a Task and queues a
 * recordRunnable, and stopRecord raises the stop flag of every registered task. Progress reaches
 * the caller's Handler as Messages whose what is the task id and whose data holds a code under the
 * "code" key.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.syterix.guangmingyingyuan.fragment.BaseFragment;
import com.syterix.guangmingyingyuan.fragment.MovieDetailFragment;
import com.syterix.guangmingyingyuan.fragment.NewsDetailFragment;
import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;
import com.syterix.mylibbase.thread.MyRunnable;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeechRecognition {
	private static final Logger Log = Logger.getLogger(SpeechRecognition.class);
	private static Context mContext = null;
	/**
	 * A single worker thread runs the runnables one after another, so a new recording starts only
	 * after the previous runnable has released the microphone.
	 */
	private static final ExecutorService singleThreadAudioRecord = Executors.newSingleThreadExecutor(new MyDefaultThreadFactory("SpeechRecognition_AudioRecord"));
	private static final int SAMPLE_RATE_IN_HZ = 16000;
	/**
	 * The minimum buffer size for 16 kHz mono 16-bit input sets both the AudioRecord buffer and
	 * the size of each read chunk.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Shared by all runs; each run releases any leftover instance before it creates its own.
	 */
	private static AudioRecord audioRecord;
	public static final String TASK_HANDLER_DTAT_CODE = "code";
	/*
	 * 发送给 Handler 的 code
	 * 
	 * **/
	/**
	 * 开始录音
	 */
	public static final int TASK_HANDLER_DTAT_CODE_START_RECORD = 1;
	/**
	 * 停止录音
	 */
	public static final int TASK_HANDLER_DTAT_CODE_STOP_RECORD = 2;
	/**
	 * 正在辨识
	 */
	public static final int TASK_HANDLER_DTAT_CODE_RECOGNIZING = 3;
	/**
	 * 辨识完成
	 */
	public static final int TASK_HANDLER_DTAT_CODE_ASR_RESULT = 4;
	/**
	 * 录音返回结果
	 */
	public static final int TASK_HANDLER_DTAT_CODE_RECORD_RESULT = 5;
	public static final String TASK_HANDLER_DTAT_ASR = "asr";
	public static final String TASK_HANDLER_DTAT_INTENT_JSON = "intent_json";
	public static final String TASK_HANDLER_DTAT_RECORD_FILE_PATH = "record_file_path";

	/**
	 * stop is volatile because stopRecord sets it on the caller's thread while the recording
	 * thread polls it in its read loop.
	 */
	private static class Task {
		volatile boolean stop = false;
		int id;
		boolean recognition;
		WeakHandler weakHandler;
		/**
		 * Ids count up from 0 in construction order; startRecord creates tasks inside its
		 * synchronized block.
		 */
		static int _id = 0;

		Task(boolean recognition, Handler handler) {
			id = _id++;
			this.recognition = recognition;
			weakHandler = new WeakHandler(handler);
		}
	}

	/**
	 * Holds the tasks started since the last stopRecord, which marks them stopped and clears the
	 * list.
	 */
	private static final ArrayList<Task> recordRunnableTasks = new ArrayList<SpeechRecognition.Task>();
	/**
	 * After a recording's first buffer, this holds only that recording's request task, because
	 * older entries are flagged to ignore their results and removed.
	 */
	private static final ArrayList<RequestTask> requestTasks = new ArrayList<RequestTask>();

	public static void init(Context context) {
		if (null != context) {
			mContext = context;
		}
	}

	/**
	 * Returns "movie_detail" or "info_detail" when the current fragment class matches one of the
	 * two detail fragments, and null for any other, empty or missing name.
	 */
	protected static String getAppid() {
		String appid = null;
		String className = BaseFragment.getFragmentClassName();
		if (!TextUtils.isEmpty(className) && className.contentEquals(MovieDetailFragment.class.getName())) {
			appid = "movie_detail";
		}else if (!TextUtils.isEmpty(className) && className.contentEquals(NewsDetailFragment.class.getName())) {
			appid = "info_detail";
		}
		return appid;
	}

	private static class recordRunnable extends MyRunnable {
		public recordRunnable(Task t) {
			obj = t;
		}

		@Override
		public void run() {
			Task task = (Task) obj;
			// The task may have been stopped while it waited in the queue; report the stop and
			// never open the microphone.
			if (task.stop) {
				sendStopRecordMessage(task);
				return;
			}
			if (null != audioRecord) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
				try {
					audioRecord.release();
				} catch (Exception e) {
					ConfigureLog4J.printStackTrace(e, Log);
				}
				audioRecord = null;
			}
			// Checked again because releasing the old recorder takes time, during which stopRecord
			// may have run.
			if (task.stop) {
				sendStopRecordMessage(task);
				return;
			}
			RequestTask requestTask = null;
			try {
				audioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				audioRecord.startRecording();
				Log.info("recordRunnable ar.startRecording()");
				Log.info("task.id=" + task.id);
				while (!task.stop) {
					// A fresh array on each read, since the request task's list keeps the array
					// itself.
					byte[] buffer = new byte[bufferSize];
					int len = audioRecord.read(buffer, 0, bufferSize);
					if (len > 0) {
						// The request task is created on the first read that returns data, so a
						// recording that yields nothing never creates one.
						if (null == requestTask) {
							synchronized (requestTasks) {
								for (RequestTask rTask : requestTasks) {
									synchronized (rTask.isIgnoreResult) {
										rTask.isIgnoreResult.set(true);
									}

								}
								requestTasks.clear();
 
								requestTask = task.recognition ? new SpeechRequestTask(mContext, getAppid(), task.id, task.weakHandler.getHander()) : new RecordRequestTask(task.id, task.weakHandler.getHander());
								requestTasks.add(requestTask);
								synchronized (requestTask.bufferList) {
									requestTask.bufferList.add(buffer);
								}
								// START_RECORD is sent once per task, after its first buffer has
								// been queued.
								Message msg = new Message();
								msg.what = task.id;
								Bundle data = new Bundle();
								data.putInt(TASK_HANDLER_DTAT_CODE, TASK_HANDLER_DTAT_CODE_START_RECORD);
								msg.setData(data);
								task.weakHandler.sendMessage(msg);
							}
						} else {
							synchronized (requestTask.bufferList) {
								requestTask.bufferList.add(buffer);
							}
						}
					}
				}
			} catch (Exception e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} finally {
				// Tells the request task that no more buffers will arrive.
				if (null != requestTask) {
					synchronized (requestTask.isStopRecord) {
						requestTask.isStopRecord.set(true);
					}
				}
				Log.info("recordRunnable ar.stop()");
				if (null != audioRecord) {
					try {
						audioRecord.stop();
					} catch (Exception e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
					try {
						audioRecord.release();
					} catch (Exception e) {
						ConfigureLog4J.printStackTrace(e, Log);
					}
					audioRecord = null;
				}
				// Setting stop here lets sendStopRecordMessage report STOP_RECORD even when the
				// loop ended by an exception.
				task.stop = true;
				sendStopRecordMessage(task);
			}
		}
	}

	/**
	 * 启动录音
	 * 
	 * 需要 <uses-permission android:name="android.permission.RECORD_AUDIO"/>
	 * 
	 * @param handler
	 *            录音与语音识别信息 返回回调
	 * @return 任务 id，无法录音时为 -1
	 */
	public static int startRecord(Handler handler) {
		return startRecord(true, handler);
	}

	/**
	 * 启动录音
	 * 
	 * 需要 <uses-permission android:name="android.permission.RECORD_AUDIO"/>
	 * 
	 * @param recognition
	 *            是否进行语音辨识
	 * @param handler
	 *            录音与语音识别信息 返回回调
	 * @return 任务 id，无法录音时为 -1
	 */
	public static int startRecord(boolean recognition, Handler handler) {
		Log.info(">>>>>>>>>>>>>>>>>>>startRecord()recognition=" + recognition);
		// Stopping first ends any current recording; its runnable finishes before the new one runs
		// on the single thread.
		stopRecord();
		if (hasMIC() && null != handler) {
			synchronized (recordRunnableTasks) {
				Task rTask = new Task(recognition, handler);
				recordRunnableTasks.add(rTask);
				singleThreadAudioRecord.execute(new recordRunnable(rTask));
				// The id returns at once, before recording starts, and matches msg.what of every
				// message for this task.
				return rTask.id;
			}
		} else {
			return -1;
		}
	}

	private static void sendStopRecordMessage(Task task) {
		// No message is sent for a null task or one that is still running.
		if (null != task && task.stop) {
			Message msg = new Message();
			msg.what = task.id;
			Bundle data = new Bundle();
			data.putInt(TASK_HANDLER_DTAT_CODE, TASK_HANDLER_DTAT_CODE_STOP_RECORD);
			msg.setData(data);
			task.weakHandler.sendMessage(msg);
		}
	}

	/**
	 * 停止录音
	 */
	public static void stopRecord() {
		Log.info(">>>>>>>>>>>>>>>>>>>stopRecord");
		synchronized (recordRunnableTasks) {
			for (Task task : recordRunnableTasks) {
				task.stop = true;
			}
			// Runnables keep their own reference to each task, so clearing the list does not hide
			// the stop flag from them.
			recordRunnableTasks.clear();
		}
	}

	public static boolean hasMIC() {
		boolean result = false;
		if (null != mContext) {
			result = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
			Log.info("hasMIC 自带麦克风=" + result);
		}
		return result;
	}
}
