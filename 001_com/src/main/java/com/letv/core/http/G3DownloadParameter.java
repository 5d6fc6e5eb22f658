/*
 * Parameters for the G3 request; combineCommonParams adds format=1 and returns this for chaining.
 */
package com.letv.core.http;

import com.letv.coresdk.http.impl.LetvBaseParameter;

/**
 * G3调度请求参数：format=1 要求以json返回节点列表
 */
public class G3DownloadParameter extends LetvBaseParameter {
	private static final long serialVersionUID = 1L;

	public LetvBaseParameter combineCommonParams() {
		put("format", "1");
		return this;
	}
}
