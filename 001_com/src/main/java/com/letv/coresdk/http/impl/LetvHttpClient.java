/*
 * Sends one HTTP request described by a LetvHttpBaseUrlBuilder and wraps the outcome in a
 * LetvDataHull. requestData picks the GET or POST path in LetvHttpHandler by the builder's type
 * field. A null builder gets dataType 260 and an unknown type gets 261, and neither case makes a
 * request. An IOException during transfer does not propagate: the returned hull carries
 * CONNECTED_FAIL instead.
 */
package com.letv.coresdk.http.impl;

import com.letv.coresdk.http.LetvHttpHandler;
import com.letv.coresdk.http.LetvHttpLog;
import com.letv.coresdk.http.bean.LetvDataHull;

import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;

public class LetvHttpClient extends LetvHttpHandler {
	public LetvDataHull requestData(LetvHttpBaseUrlBuilder httpParameter, Proxy proxy, int readTimeOut, int connectTimeOut, boolean isGzip, HashMap<String, String> header, String cookie) {
		LetvDataHull hull = null;
		if (httpParameter == null) {
			hull = new LetvDataHull();
			// 参数错误
			hull.dataType = 260;
			LetvHttpLog.e("Parameter is null");
			return hull;
		}
		if (httpParameter.type == LetvHttpBaseUrlBuilder.Type.GET) {
			hull = doGet(httpParameter, proxy, readTimeOut, connectTimeOut, isGzip, header, cookie);
		} else if (httpParameter.type == LetvHttpBaseUrlBuilder.Type.POST) {
			hull = doPost(httpParameter, proxy, readTimeOut, connectTimeOut, isGzip, header, cookie);
		} else {
			hull = new LetvDataHull();
			// 请求方式错误
			hull.dataType = 261;
			LetvHttpLog.e("RequestMethod is error");
			return hull;
		}
		// Reached only on the GET and POST paths, so the two early-error hulls keep whatever
		// default requestType LetvDataHull has.
		hull.requestType = httpParameter.type;
		return hull;
	}

	private LetvDataHull doGet(LetvHttpBaseUrlBuilder httpParameter, Proxy proxy, int readTimeOut, int connectTimeOut, boolean isGzip, HashMap<String, String> header, String cookie) {
		LetvDataHull dataHull = new LetvDataHull();
		try {
			// The URL is built before the request, but requestUrl is only recorded when the
			// request returns without an IOException.
			String url = httpParameter.buildUrl();
			String response = super.doGet(url, proxy, readTimeOut, connectTimeOut, isGzip, header, cookie);
			dataHull.sourceData = response;
			dataHull.requestUrl = url;

		} catch (IOException e) {
			e.printStackTrace();
			// 连接失败
			dataHull.dataType = LetvDataHull.CONNECTED_FAIL;
			LetvHttpLog.e("connected is fail"); 
		}
		return dataHull;
	}

	private LetvDataHull doPost(LetvHttpBaseUrlBuilder httpParameter, Proxy proxy, int readTimeOut, int connectTimeOut, boolean isGzip, HashMap<String, String> header, String cookie) {
		LetvDataHull dataHull = new LetvDataHull();
		try {
			// buildUrl gives the target and buildParameter's text becomes the body; unlike the GET
			// path, requestUrl is not filled here.
			String response = super.doPost(httpParameter.buildUrl(), httpParameter.buildParameter().toString(), proxy, readTimeOut, connectTimeOut, isGzip, header, cookie);
			dataHull.sourceData = response;
		} catch (IOException e) {
			e.printStackTrace();
			// 连接失败
			dataHull.dataType = LetvDataHull.CONNECTED_FAIL;
			LetvHttpLog.e("connected is fail");
		}
		return dataHull;
	}
}
