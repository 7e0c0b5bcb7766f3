package com.syterix.mylibxhr;

import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

/**
 * Runs xhr.requestToServer on a thread of its own, so it may be called from the main thread, and
 * waits for it: response is set when start() returns.
 */
public class XHRequest {
	private static final Logger Log = Logger.getLogger(XHRequest.class);
	private final xhr.xhrParameter parameter;
	public volatile xhr.xhrResponse response = null;

	public XHRequest(xhr.xhrParameter parameter) {
		this.parameter = parameter;
	}

	public void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				response = xhr.requestToServer(parameter);
			}
		}, "XHRequest");
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			ConfigureLog4J.printStackTrace(e, Log);
			Thread.currentThread().interrupt();
		}
	}
}
