/*
 * Reports whether an operation succeeded, with error text on failure.
 */
package com.evbetix.androidutility;

public interface MessageCallback {
	public void onCompletion(boolean isSuccess, String errorMessage);
}
