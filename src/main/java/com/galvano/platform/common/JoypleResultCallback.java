/*
 * Receives a JoypleResult when an asynchronous operation finishes, whether success or failure.
 */
package com.galvano.platform.common;

public interface JoypleResultCallback<T> {

	void onResult(JoypleResult<T> result);
}
