/*
 * LetvHttpAsyncRequest passes its SUCCESS, CONNECT_ERROR or PARSE_ERROR code as exception.
 */
package com.letv.component.core.async;

/**
 * 请求结果回调：exception为0表示成功，data为解析结果
 */
public interface TaskCallBack {
	void callback(int exception, String errorMsg, Object data);
}
