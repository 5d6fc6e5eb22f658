/*
 * Base for app requests; subclasses supply getRequestUrl and parseData.
 */
package com.letv.core.http;

import android.content.Context;

import com.letv.coresdk.async.LetvHttpAsyncRequest;
import com.letv.coresdk.async.TaskCallBack;

/**
 * 业务请求的基类
 */
public abstract class LetvHttpBaseRequest extends LetvHttpAsyncRequest {
	public LetvHttpBaseRequest(Context context, TaskCallBack callBack) {
		super(context, callBack);
	}
}
