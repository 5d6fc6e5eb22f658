package com.letv.component.feedback.datautils;

/**
 * Callback that hands a single string result to its implementer.
 */
public interface getResultCallback {
	public void response(String result);
}
