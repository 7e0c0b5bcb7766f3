/*
 * Callback receiving an event type, an error code and a message.
 */
package com.syterix.mylibstbngb;

public interface NGBOnErrorListener {
	void onError(int _eventType, int _errorCode, String _errorMessage);
}
