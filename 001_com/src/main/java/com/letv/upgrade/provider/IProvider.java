/*
 * Contract for providers: request() starts a query, and onGettingResult receives its outcome.
 */
package com.letv.upgrade.provider;

public interface IProvider {

	public void request();

	/**
	 * 请求结果回调
	 */
	public void onGettingResult(int code, String msg, String errorCode,
			Object... result);
}
