package com.syterix.aqua;

/**
 * Reports the progress of an upload, in percent, together with the object being uploaded.
 */
public interface ProgressCallBack<T> {
	void progress(int percent, T obj);
}
