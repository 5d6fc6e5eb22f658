/*
 * Carries one request's outcome between the network, cache and parse steps; dataType is
 * overwritten as each step succeeds or fails.
 */
package com.letv.coresdk.http.bean;

/**
 * 一次请求的结果：dataType 259成功，258连接失败，260参数错误，261请求方式错误，272解析失败
 */
public class LetvDataHull {
	public static final int CONNECTED_FAIL = 258;
	public static final int DATA_SUCCESS = 259;
	public static final int PARSE_ERROR = 272;

	public int dataType;
	public int requestType;
	public String sourceData;
	public String requestUrl;
	public String message;
	/** parseData的结果 */
	public LetvHttpBaseBean<?> dataEntity;
}
