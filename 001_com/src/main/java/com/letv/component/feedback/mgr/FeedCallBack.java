package com.letv.component.feedback.mgr;

/**
 * Callback interface that delivers one string result to the caller's implementation.
 */
public interface FeedCallBack {
	/**
	 * 默认回调接口
	 */
	public void response(String result);
}
