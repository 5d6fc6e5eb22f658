/*
 * Receives a request's outcome: code 1000 with the parsed object, or a LetvDataHull dataType with
 * a null object.
 */
package com.letv.coresdk.async;

/**
 * 异步请求结果回调，在主线程执行
 */
public interface TaskCallBack {
	void callback(int code, String msg, String errorCode, Object object);
}
