/*
 * Holds the state shared by speech request tasks: two static pools of three threads each, a chunk
 * list filled by the recorder and drained by a task, and stop, ignore and finished flags.
 * Subclasses set taskId and the handler, then report through sendMessageHandler.
 */
package com.syterix.guangmingyingyuan.speechRecognition;

import com.syterix.mylibbase.handler.WeakHandler;
import com.syterix.mylibbase.thread.MyDefaultThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestTask {
	protected static final ExecutorService fixedThreadHttpConnectPool = Executors.newFixedThreadPool(3, new MyDefaultThreadFactory("SpeechRequestTask_HttpConnect"));
	protected static final ExecutorService fixedThreadHttpConnectPool2 = Executors.newFixedThreadPool(3, new MyDefaultThreadFactory("SpeechRequestTask_ASR_HttpConnect"));
	/**
	 * ArrayList is not thread-safe, so readers and writers synchronize on this list itself.
	 */
	public final ArrayList<byte[]> bufferList = new ArrayList<byte[]>();
	public final AtomicBoolean isStopRecord = new AtomicBoolean(false);
	public final AtomicBoolean isIgnoreResult = new AtomicBoolean(false);
	protected final AtomicBoolean isFinished = new AtomicBoolean(false);
	protected boolean sendResult = false;
	protected final WeakHandler sendMessageHandler = new WeakHandler();
	protected int taskId = -1;
}
