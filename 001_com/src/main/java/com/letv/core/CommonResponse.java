/*
 * Generic reply wrapper: the status and payload are set from the response, and the LetvBaseBean
 * checks read them.
 */
package com.letv.core;

import com.letv.core.http.LetvBaseBean;

/**
 * 接口通用返回结构：{"resultStatus":1,"data":{...}}
 */
public class CommonResponse<T> implements LetvBaseBean<T> {
	public static final int STATUS_OK = 1;

	private int resultStatus;
	private T data;

	public int getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(int resultStatus) {
		this.resultStatus = resultStatus;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public boolean isSuccess() {
		// Only status 1 is success; an absent status stays 0 and fails.
		return resultStatus == STATUS_OK;
	}

	@Override
	public boolean isDataValid() {
		// Independent of the status, so callers check both.
		return data != null;
	}
}
